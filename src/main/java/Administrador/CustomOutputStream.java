package Administrador;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends everything written to System.out and System.err both to the original console and to one
 * log file per day.
 */
public class CustomOutputStream extends OutputStream {

    private PrintStream standardOut;
    private String nomeArqAtual;
    private File diretorio;
    private FileWriter fw;

    public CustomOutputStream(File diretorio) throws IOException {
        if (!diretorio.exists()) {
            diretorio.mkdir();
        }

        // The original stdout is kept before redirection. Writing to System.out here would
        // otherwise loop back into this stream.
        this.standardOut = System.out;
        //guarda a saída padrão para continuar escrevendo nela
        PrintStream printStream = new PrintStream(this);
        System.setOut(printStream);
        System.setErr(printStream);

        this.nomeArqAtual = this.getNomeArquivo();
        this.diretorio = diretorio;
        // Opened in append mode, so restarts on the same day add to that day's file.
        this.fw = new FileWriter(this.diretorio.getAbsolutePath() + System.getProperty("file.separator") + this.nomeArqAtual, true);
        FileUtils.apagarArquivosAntigos(diretorio, 10);
    }

    @Override
    public void write(int b) {
        // Every exception is discarded. Reporting it through System.out or System.err would
        // re-enter this stream.
        try {
            //grava a saida externa (mantendo a saida padrão)
            this.standardOut.write(b);

            //grava a saida em arquivo (caso seja mudança de data, mudar o arquivo)
            if (!this.nomeArqAtual.equals(this.getNomeArquivo())) {
                this.nomeArqAtual = this.getNomeArquivo();
                fw.close();
                fw = new FileWriter(this.diretorio.getAbsolutePath() + System.getProperty("file.separator") + this.nomeArqAtual, true);
                FileUtils.apagarArquivosAntigos(diretorio, 10);
            }

            this.fw.write(b);
            // 10 is '\n', so the file is flushed once per line.
            if (b == 10) {
                this.fw.flush();//força a gravação no disco a cada quebra de linha
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.fw.close();
    }

    public String getNomeArquivo() {
        return "LogAdministrador " + (new SimpleDateFormat("dd-MM-yyyy")).format(new Date()) + ".txt";
    }
}
