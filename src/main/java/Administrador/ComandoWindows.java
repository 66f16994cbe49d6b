/*
 * Runs the administrator's Windows commands. Install/start and uninstall/stop run batch files in
 * bin through cmd and scan their output for status words. The Java location and the service
 * dependency are saved by rewriting single entries of conf\wrapper.conf. Backup and restore go
 * through principal, disabling its backup buttons before handing off to RealizarBackup or
 * RestaurarBackup. Restoring goes in a fixed order: pick a .bkp file, confirm the warning, then
 * start the restore with the path in forward slashes.
 */
package Administrador;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ComandoWindows extends Comando {

    private final Principal principal;

    public ComandoWindows(Principal principal) {
        this.principal = principal;
    }

    @Override
    public boolean instalaStartServico() {
        System.out.println(System.getProperty("user.dir"));

        try {
            // cmd /c runs the batch file and exits. Because the script name is relative, setting
            // the working directory to bin lets cmd find it there.
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "installstartSGP.bat");
            pb.directory(new File(System.getProperty("user.dir") + "/bin"));
            Process p = pb.start();
            // The reader is closed on every return, so the script's output pipe is never left open.
            try (BufferedReader entrada = new BufferedReader(new InputStreamReader(p.getInputStream()))) {

                String retorno = "";
                // The first line that matches decides the result, and output after it is not read.
                // A line with "OK" gives true and "ERRO INICIANDO" gives false. An access-denied
                // line in English or Portuguese, matched case-insensitively, shows the permission
                // dialog and still gives true. If no line matches, the result is true.
                while ((retorno = entrada.readLine()) != null) {
                    if (retorno.contains("OK")) {
                        return true;
                    } else if (retorno.contains("ERRO INICIANDO")) {
                        return false;
                    } else if (retorno.toUpperCase().contains("ACCESS DENIED") || retorno.toUpperCase().contains("ACESSO NEGADO")) {
                        JOptionPane.showMessageDialog(principal, "Este procedimento não pode ser executado !\nFalta de permissão do usuário (Windows)!", "SGP - Programa Administrador", JOptionPane.INFORMATION_MESSAGE);
                        return true;
                    }
                }

                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean desinstalaParaServico() {
        // All output is read before the dialog is shown, so it appears at most once however many
        // lines report denied access. The method returns true even then.
        boolean exibeAviso = false;
        try {
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "uninstallstopSGP.bat");
            pb.directory(new File(System.getProperty("user.dir") + "/bin"));
            Process p = pb.start();
            BufferedReader entrada = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String retorno = "";
            while ((retorno = entrada.readLine()) != null) {
                if (retorno.toUpperCase().contains("ACCESS DENIED") || retorno.toUpperCase().contains("ACESSO NEGADO")) {
                    exibeAviso = true;
                }
            }

            if (exibeAviso) {
                JOptionPane.showMessageDialog(principal, "Este procedimento não pode ser executado !\nFalta de permissão do usuário (Windows)!", "SGP - Programa Administrador", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String autoDetectar() {
        // Returns the JVM's native-library folder, which salvarJava then checks for java.exe.
        return System.getProperty("sun.boot.library.path");
    }

    @Override
    public boolean salvarJava(String diretorio, String parTextoFinal) {
        File arquivo = new File(diretorio + "\\java.exe");
        if (arquivo.exists()) {
            // The key is 21 characters long, so the cut keeps only the value and its trailing
            // "\r". For example, "wrapper.java.command=C:\jre\bin\java\r\n" yields
            // "C:\jre\bin\java\r".
            String texto = parTextoFinal.substring(parTextoFinal.indexOf("wrapper.java.command=") + 21,
                    parTextoFinal.indexOf("\n", parTextoFinal.indexOf("wrapper.java.command=") + 21));
            // A literal replace is used, so backslashes in the path need no escaping. The added
            // "\r" restores the line ending that was cut along with the old value.
            parTextoFinal = parTextoFinal.replace(texto, arquivo.getParent() + "\\java\r");

            File file = new File(System.getProperty("user.dir") + "\\conf\\wrapper.conf");
            try {
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                out.write(parTextoFinal);
                out.close();
                JOptionPane.showMessageDialog(null, "Localização do java salvo com sucesso!", "SGP - Programa Administrador", JOptionPane.INFORMATION_MESSAGE);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }

        } else {
            JOptionPane.showMessageDialog(null, "Atenção, a localização do java está inválida!", "SGP - Programa Administrador", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    @Override
    public boolean salvarDependencia(String parTextoFinal, boolean usar) {
        // Here the cut starts at the key itself, so the whole line up to "\n" is replaced. For
        // example, "wrapper.ntservice.dependency.1=X\r" becomes
        // "wrapper.ntservice.dependency.1=\r" when usar is false.
        File file = new File(System.getProperty("user.dir") + "\\conf\\wrapper.conf");
        try {
            String texto = parTextoFinal.substring(parTextoFinal.indexOf("wrapper.ntservice.dependency.1="),
                    parTextoFinal.indexOf("\n", parTextoFinal.indexOf("wrapper.ntservice.dependency.1=")));
            if (usar) {
                parTextoFinal = parTextoFinal.replaceAll(texto, "wrapper.ntservice.dependency.1=MYSQLSGP\r");
            } else {
                parTextoFinal = parTextoFinal.replaceAll(texto, "wrapper.ntservice.dependency.1=\r");
            }

            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(parTextoFinal);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void realizarBackup() {
        // The buttons are disabled before the backup starts, so a second backup can't be launched
        // from the window while this one is created.
        principal.desabilitaBotoesBackup();
        new RealizarBackup(principal, true);
    }

    private void avisoRestauraBackup(JFileChooser j) throws HeadlessException {
        String[] opcoes = {"Sim", "Não. Cancelar"};
        int retorno = JOptionPane.showOptionDialog(principal, "ATENÇÃO!\n\nEste procedimento não deve ser executado sem a orientação do Suporte Técnico, pois executado sem a correta orientação,\n"
                + "poderá ocasionar a perda de dados de sua base ativa, sem a possibilidade de recuperação dos dados atuais.\n\n"
                + "Deseja continuar ?", "SGP", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, 0);
        // Only index 0 ("Sim") restores. Choosing "Não" gives 1, and closing the dialog gives -1,
        // so both leave the data untouched.
        if (retorno == 0) {
            principal.desabilitaBotoesBackup();
            new RestaurarBackup(principal, j.getSelectedFile().getPath().replace('\\', '/'));
        }
    }

    /**
     * Directories are always accepted so the user can browse into them. Files must end in ".bkp",
     * matched case-sensitively.
     */
    class MyFilter extends FileFilter {

        @Override
        public boolean accept(File file) {
            String filename = file.getName();
            if (!file.isDirectory()) {
                return filename.endsWith(".bkp");
            } else {
                return true;
            }
        }

        @Override
        public String getDescription() {
            return "*.bkp";
        }
    }

    @Override
    public void restaurarBackup() {
        JFileChooser j = new JFileChooser(principal.getInformacoes().getDirArmazenamento());
        // Removing the accept-all filter leaves MyFilter as the only choice, so only .bkp files
        // are listed.
        j.setAcceptAllFileFilterUsed(false);
        j.addChoosableFileFilter(new MyFilter());

        if (j.showOpenDialog(principal) == JFileChooser.APPROVE_OPTION) {
            // If the list of database versions is empty, choosing a file has no effect.
            if (!principal.getRestauraBkpVersoes().isEmpty()) {
                this.avisoRestauraBackup(j);
            }
        }
    }
}
