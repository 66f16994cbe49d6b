/*
 * Restores the database from a chosen dump file on a thread started by the constructor. run
 * requires the configured database directory to exist and be writable, then feeds the file to the
 * mysql client through a batch script and waits for it. It sets the shared Informacoes52 status
 * and message from the exit code and shows a dialog on the event thread. The status file is then
 * rewritten and the backup buttons re-enabled; any exception instead shows an error dialog and
 * re-enables the buttons.
 */
package Administrador;

import Modelo.Informacoes52;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class RestaurarBackup extends Thread {

    private Principal principal;
    /**
     * Path of the dump file to restore, passed to the script as its last argument.
     */
    private String diretorio;

    public RestaurarBackup(Principal principal, String diretorio) {
        this.principal = principal;
        this.diretorio = diretorio;
        this.start();
    }

    @Override
    public void run() {
        // Stays false when the database directory is missing; no status is set then, and the
        // previous status is written back to the file.
        boolean podeExecutar = false;
        try {
            Informacoes52 informacoes = principal.getInformacoes();
            if (new File(informacoes.getDirBanco()).exists()) {
                // A directory that exists but cannot be written gets a failure status and a
                // message that reuses the backup wording.
                if (!new File(informacoes.getDirBanco()).canWrite()) {
                    informacoes.setStUltBakcup("0");
                    informacoes.setMsgUltBackup("ATENÇÃO! Não foi possível realizar o último backup às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " devido a falta de permissões de escrita no diretório configurado para armazenar os backups.");
                } else {
                    podeExecutar = true;
                }
            }
            if (podeExecutar) {
                // Same path rewriting as the backup: "/Servidor" in the working directory is
                // replaced by the MySQL folder name.
                File caminhoMysql = new File((System.getProperty("user.dir")).replace('\\', '/').replaceAll("/Servidor", "/Mysql Server 5.0") + "/bin/mysql");
                File caminhoDiretorio = new File(diretorio);
                System.out.println(System.getProperty("user.dir") + "\\bin\\RestauraBackupSGP.bat " + '\"' + caminhoMysql.getAbsolutePath() + "\" 2ª 3ª 4ª \"" + caminhoDiretorio.getAbsolutePath() + '\"');
                // Arguments are the client path, user, password, database name and dump file, and
                // the script is found in bin under the working directory.
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "RestauraBackupSGP.bat \"" + caminhoMysql.getAbsolutePath() + "\" root SENHA_BANCO SGP \"" + caminhoDiretorio.getAbsolutePath() + '\"');
                pb.directory(new File(System.getProperty("user.dir") + "\\bin"));
                // The error output is read with the rest, so the script never waits on a full pipe.
                pb.redirectErrorStream(true);
                // Once the script's output ends, its exit code tells whether the restore worked.
                Process processo = pb.start();
                BufferedReader entrada = new BufferedReader(new InputStreamReader(processo.getInputStream()));
                String retorno = "";
                while ((retorno = entrada.readLine()) != null) {
                    System.out.println(">" + retorno);
                }
                entrada.close();
                // waitFor can throw InterruptedException, which falls to the catch below like any
                // other failure.
                if (processo.waitFor() == 0) {
                    informacoes.setStUltBakcup("1");
                    informacoes.setMsgUltBackup("A restauração do banco de dados, realizada às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ", ocorreu com sucesso !");
                    // The dialog is shown on the event dispatch thread, so the status file and
                    // buttons below are updated without waiting for it.
                    EventQueue.invokeLater(() -> JOptionPane.showOptionDialog(principal, "A restauração do banco de dados foi realizada com sucesso !", "SGP", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, 0));
                } else {
                    informacoes.setStUltBakcup("0");
                    informacoes.setMsgUltBackup("ATENÇÃO! Não foi possível realizar a restauração do banco de dados às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ". O arquivo de backup ou a base de dados pode estar com problemas, entre em contato com o suporte técnico.");
                    EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(principal, "Não foi possível realizar a restauração do banco de dados !", "SGP", JOptionPane.ERROR_MESSAGE));
                }
            }
            //Atualiza o arquivo com o status do último backup           
            FileUtils.gravarMsgUltBackup(informacoes.getStUltBakcup() + informacoes.getMsgUltBackup(), System.getProperty("user.dir") + "/bin/conf/statusMsgBackup.txt");
            //Habilita os botões do backup de acordo com as mensagens correntes
            principal.habilitaBotoesBackup();
        } catch (Exception ex) {
            // The status file is left as it was, since writing it may be what failed.
            ex.printStackTrace();
            // The exception message is appended to the dialog text, which is queued on the event
            // thread like the other dialogs.
            EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(principal, "Não foi possível realizar a restauração do banco de dados !\n" + ex.getMessage(), "SGP", JOptionPane.ERROR_MESSAGE));
            principal.habilitaBotoesBackup();
        }
    }
}
