/*
 * Static file helpers for the administrator. They pick the SGP data folder by Windows version,
 * delete folders recursively, and save an Informacoes52 to bin/conf/servidor.conf. That save also
 * writes a readable info.txt beside it and copies the file to bin/confBackup. They also write text
 * files and prune old files, which CustomOutputStream uses to keep its daily logs to a bounded
 * age.
 */
package Administrador;

import Modelo.Informacoes52;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {

    public static final String SEPARATOR = System.getProperty("file.separator");
    /**
     * Only the leading "major.minor" of os.version is parsed, so "6.1" and a Linux kernel's
     * "6.18.44-fc-v2836" both give a decimal.
     */
    private static Double versaoWindows = Double.parseDouble(System.getProperty("os.version").replaceAll("^(\\d+(\\.\\d+)?).*$", "$1"));

    /**
     * Versions 6.0 and above use ProgramData, so "6.1" gives %ProgramData%\SGP. Lower versions,
     * such as "5.1", use %APPDATA%\SGP.
     */
    public static String getDirDriveSGP() {
        if (versaoWindows >= 6.0) {//Windows Vista ou superior
            return System.getenv("ProgramData") + "\\SGP";
        } else {//Windows XP ou anterior
            return System.getenv("APPDATA") + "\\SGP";
        }
    }

    /**
     * Works depth-first: each child is removed before its parent. The first failure returns false
     * at once and leaves the remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * The steps run in order: serialize, then write info.txt, then copy to confBackup. An
     * exception in an earlier step skips the later ones. info.txt gets the servidor.conf file
     * path, and createFile writes into that file's parent, bin/conf.
     */
    public static void gravarArqInf(Informacoes52 informacoes) throws IOException, FileNotFoundException {
        File file = new File(System.getProperty("user.dir") + "/bin/conf/servidor.conf");
        FileOutputStream arquivoSaida = new FileOutputStream(file);
        ObjectOutputStream saida = new ObjectOutputStream(arquivoSaida);
        saida.writeObject(informacoes);
        saida.flush();
        saida.close();

        FileUtils.saveInfoTxt(informacoes, file.getAbsolutePath());
        copyFile(new File(System.getProperty("user.dir") + "/bin/conf/servidor.conf"), new File(System.getProperty("user.dir") + "/bin/confBackup/servidor.conf"));
    }

    /**
     * dir is a file path, and its contents are overwritten. Closing the PrintWriter also flushes
     * and closes the FileWriter it wraps.
     */
    public static void gravarMsgUltBackup(String texto, String dir) throws IOException, FileNotFoundException {
        FileWriter writer = new FileWriter(dir);
        writer.write(texto);
        PrintWriter saida = new PrintWriter(writer);
        saida.flush();
        saida.close();
    }

    public static void copyFile(File src, File dst) throws IOException {
        if (dst.exists()) {
            dst.delete();
        }

        // Both streams are closed even when the copy fails. The loop stops when read returns -1 at
        // end of file.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Four lines share the key "port=", so readers must rely on their order: RMI, equipment,
     * database, then clock.
     */
    public static void saveInfoTxt(Informacoes52 informacoes, String caminho) {
        String texto = "version=" + informacoes.getVersaoProgServidor();
        texto += getQuebraLinha(1) + "port=" + informacoes.getPortaRmi();
        texto += getQuebraLinha(1) + "port=" + informacoes.getPortaEquipamento();
        texto += getQuebraLinha(1) + "port=" + informacoes.getPortaBanco();
        texto += getQuebraLinha(1) + "port=" + informacoes.getPortaRelogio();
        createFile(texto, caminho, "info.txt");
    }

    /**
     * A qtd of zero or less returns an empty string.
     */
    public static String getQuebraLinha(int qtd) {
        String retorno = "";
        for (int i = 0; i < qtd; i++) {
            retorno += System.getProperty("line.separator");
        }
        return retorno;
    }

    /**
     * A missing path is created as a single directory level, using mkdir rather than mkdirs. An
     * existing file path resolves to its parent folder. Failures are logged, not thrown.
     */
    public static void createFile(String texto, String diretorio, String nomeArq) {
        try {
            File dir = new File(diretorio);
            if (!dir.exists()) {
                dir.mkdir();
            }

            String caminho;
            if (dir.isFile()) {
                caminho = dir.getParent();
            } else {
                caminho = dir.getAbsolutePath();
            }

            FileWriter writer = new FileWriter(new File(caminho + SEPARATOR + nomeArq));
            writer.write(texto);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*
     * qtd -> Refere-se a quantidade de dias que sera mantido no diretório (ex: 8 = vai manter no máximo os 8 ultimos dias)
     */
    public static synchronized void apagarArquivosAntigos(File diretorio, int qtd) {
        // Nothing is deleted until the folder holds more than qtd entries. After that, each file
        // is deleted if its age, plus one hour, in whole days is greater than qtd. For example,
        // with qtd 10, a file aged 10 days 23.5 hours counts as 11 days and is removed. A folder
        // that can't be listed gives a null array, and the exception that follows is caught and
        // reported below.
        try {
            File[] files = diretorio.listFiles();
            if (files.length > qtd) {
                for (int i = 0; i < files.length; i++) {
                    Date dArq = new Date(files[i].lastModified());
                    Date dHoje = new Date();

                    long dt = dHoje.getTime() - dArq.getTime() + 3600000; // Adiciona uma hora à idade do arquivo
                    int dias = (int) (dt / 86400000);

                    if (dias > qtd) {
                        files[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Falha ao apagar aquivos de log!");
            e.printStackTrace();
        }
    }
}
