/*
 * Subclasses get a reader for conf/wrapper.conf under the working directory, plus three
 * Windows-only operations that here only show an information dialog. salvarDependencia also
 * returns false, so callers can tell that nothing was saved.
 */
package Administrador;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

/**
 * Base of the commands of each operating system. The service's settings are read the same way
 * everywhere; the NT service dependency and the backup scripts exist only on Windows.
 */
public abstract class Comando implements PacoteComandos {

    @Override
    public String carregaArquivoConf() {
        String texto = "";
        String textoFinal = "";
        try {
            // The path is resolved against the JVM's working directory, not the install folder. A
            // missing file returns an empty string, not an error.
            File file = new File(System.getProperty("user.dir") + "/conf/wrapper.conf");
            if (file.exists()) {
                BufferedReader entrada = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                while ((texto = entrada.readLine()) != null) {
                    // Lines are joined again with CRLF whatever the host's separator, so a file
                    // holding lines a and b comes back as a, CRLF, b, CRLF.
                    textoFinal += texto + "\r\n";
                }
                entrada.close();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return textoFinal;
    }

    @Override
    public boolean salvarDependencia(String textoFinal, boolean usar) {
        avisoSomenteWindows();
        // Returns false even after the dialog: nothing is written to the configuration on other
        // systems.
        return false;
    }

    @Override
    public void realizarBackup() {
        avisoSomenteWindows();
    }

    @Override
    public void restaurarBackup() {
        avisoSomenteWindows();
    }

    private void avisoSomenteWindows() {
        JOptionPane.showMessageDialog(null, "Este procedimento está disponível somente no Windows!", "SGP - Programa Administrador", JOptionPane.INFORMATION_MESSAGE);
    }
}
