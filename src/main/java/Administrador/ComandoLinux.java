/*
 * Runs the administrator's Linux commands. Starting and stopping the service both run the
 * bin/startstoplinux script under the working directory and echo each line it prints. Saving the
 * Java location rewrites the wrapper.java.command entry in conf/wrapper.conf. Both service methods
 * return false only when an IOException is thrown, whatever the script prints.
 */
package Administrador;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;

public class ComandoLinux extends Comando {

    private Principal principal;

    public ComandoLinux(Principal principal) {
        this.principal = principal;
    }

    @Override
    public String autoDetectar() {
        // salvarJava looks for the java launcher inside the folder, which is java.home's bin.
        return System.getProperty("java.home") + "/bin";
    }

    @Override
    public boolean salvarJava(String diretorio, String textoFinal) {
        File arquivo = new File(diretorio + "/java");
        if (arquivo.exists()) {
            // The value runs from just after the 21-character key up to the next "\n". For
            // example, "wrapper.java.command=/opt/jdk/bin/java\r\n" gives "/opt/jdk/bin/java\r".
            // The text must hold the key with a line break after it.
            String texto = textoFinal.substring(textoFinal.indexOf("wrapper.java.command=") + 21,
                    textoFinal.indexOf("\n", textoFinal.indexOf("wrapper.java.command=") + 21));
            // The replacement ends in "\r" because the cut value kept the "\r" of a CRLF line.
            // quoteReplacement stops "$" or "\" in the path from being read as group references.
            textoFinal = textoFinal.replaceAll(Matcher.quoteReplacement(texto), arquivo.getParent().replace('\\', '/') + "/java\r");
            // The whole file is rewritten from textoFinal, since FileWriter here truncates rather
            // than appends.
            File file = new File(System.getProperty("user.dir") + "/conf/wrapper.conf");
            try {
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                out.write(textoFinal);
                out.close();
                JOptionPane.showMessageDialog(null, "Diretório do java salvo com sucesso!", "SGP - Programa Administrador", JOptionPane.INFORMATION_MESSAGE);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            JOptionPane.showMessageDialog(null, "Atenção diretório inválido!", "SGP - Programa Administrador", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }



    @Override
    public boolean instalaStartServico() {
        try {
            // The array form passes the script path as one argument, so spaces in user.dir do not
            // split it. Reading until readLine gives null drains the script's output before
            // returning.
            Process p = Runtime.getRuntime().exec(new String[]{System.getProperty("user.dir") + "/bin/startstoplinux", "start"});
            BufferedReader entrada = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String retorno = "";
            while ((retorno = entrada.readLine()) != null) {
                System.out.println("Retorno: " + retorno);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean desinstalaParaServico() {
        try {
            // Same as starting, with "stop" as the argument.
            Process p = Runtime.getRuntime().exec(new String[]{System.getProperty("user.dir") + "/bin/startstoplinux", "stop"});
            BufferedReader entrada = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String retorno = "";
            while ((retorno = entrada.readLine()) != null) {
                System.out.println("Retorno: " + retorno);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
