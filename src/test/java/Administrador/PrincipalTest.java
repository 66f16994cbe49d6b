/*
 * Drives the administrator program through its window. Most tests prepare an install folder with
 * Ambiente.instalacao, open Principal either by running main (inicia) or through Ambiente.janela
 * with a given Informacoes52, and click buttons by their text. They read the outcome from files
 * under the folder, from labels, or from the end of Ambiente.mensagens, which holds the dialog
 * texts in the order they appeared. Tests that need an outside service start a local HTTP server
 * from stubs on a fixed port and stop it in finally. The licence test also routes the program's
 * HTTP through a local proxy set by system properties and clears them afterwards.
 */
package Administrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Modelo.Informacoes52;

import java.awt.Frame;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ApiDados;
import stubs.ServidorLicenca;

public class PrincipalTest {

    /**
     * Starts the program as its users do and gives its window.
     */
    private static Principal inicia() throws Exception {
        // main replaces System.out and System.err, since text printed here reaches the log file
        // checked below, so both streams are kept to be put back.
        PrintStream saida = System.out;
        PrintStream erro = System.err;
        try {
            Principal.main(new String[0]);
            // This is printed while main's redirection is still in place, so it lands in the day's
            // LogAdministrador file that iniciaComConfiguracaoPadraoELog reads.
            System.out.println("Administrador iniciado");
        } finally {
            // The streams are restored in finally, even when main throws, so output from later
            // tests and from JUnit does not go into the log.
            System.setOut(saida);
            System.setErr(erro);
        }
        // The window may appear only after main returns, so this waits for a showing frame before
        // looking it up.
        Ambiente.espera(() -> Arrays.stream(Frame.getFrames()).anyMatch(Frame::isShowing));
        // This takes the first showing frame and casts it, so no other frame may be showing; a
        // window left open by an earlier test could be returned instead or fail the cast.
        return (Principal) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
    }

    @Test
    public void iniciaComConfiguracaoPadraoELog() throws Exception {
        File servidor = Ambiente.instalacao();
        Principal principal = inicia();
        assertEquals("SGP - Programa Administrador", principal.getTitle());
        // With nothing saved, startup writes a default bin/confBackup/servidor.conf and an
        // info.txt beginning with version=5.2.
        assertTrue(new File(servidor, "bin/confBackup/servidor.conf").exists());
        assertTrue(Files.readString(new File(servidor, "bin/conf/info.txt").toPath()).startsWith("version=5.2"));
        // The log is named after today's date in the dd-MM-yyyy pattern, day first.
        String log = Files.readString(new File(servidor, "bin/logs/LogAdministrador "
                + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".txt").toPath());
        assertTrue(log.contains("Administrador iniciado"));
        // tVerificaIniciado is running: the server is down, so it marks the adapter disconnected.
        Ambiente.espera(() -> new File(servidor, "bin/conf/flag").exists());
        // Closing the window here keeps a later inicia from finding this frame still showing.
        principal.dispose();
    }

    @Test
    public void iniciaComConfiguracaoGravada() throws Exception {
        Ambiente.instalacao();
        Informacoes52 informacoes = new Informacoes52();
        informacoes.setMsgUltBackup("Backup de teste");
        // The configuration is written before inicia, because the saved message is expected to be
        // loaded while main starts.
        FileUtils.gravarArqInf(informacoes);
        Principal principal = inicia();
        assertEquals("Backup de teste", principal.getInformacoes().getMsgUltBackup());
        principal.dispose();
    }

    @Test
    public void apagaSomenteLogsAntigosQuandoHaMaisQueOLimite() throws Exception {
        File pasta = Files.createTempDirectory("logs").toFile();
        for (int i = 0; i < 12; i++) {
            File log = new File(pasta, "log" + i);
            log.createNewFile();
            // File log<i> is dated i days back, at 86400000 ms a day, so log0 is new and log11 is
            // eleven days old.
            log.setLastModified(System.currentTimeMillis() - i * 86400000L);
        }
        // Twelve files with a limit of twelve are not more than the limit, so nothing is deleted.
        FileUtils.apagarArquivosAntigos(pasta, 12);
        assertEquals(12, pasta.list().length);
        // Twelve files now exceed ten, yet only the eleven-day-old log11 goes and eleven remain,
        // so the limit is not a count to trim the folder down to.
        FileUtils.apagarArquivosAntigos(pasta, 10);
        assertEquals(11, pasta.list().length);
        assertFalse(new File(pasta, "log11").exists());
    }

    @Test
    public void detectaESalvaJavaDoServico() throws Exception {
        File servidor = Ambiente.instalacao();
        Principal principal = Ambiente.janela(new Informacoes52());
        Ambiente.clica(principal, "Detectar");
        Ambiente.clica(principal, "Salvar");
        File conf = new File(servidor, "conf/wrapper.conf");
        // The expected line has a forward slash and a CRLF ending whatever the platform.
        String esperado = "wrapper.java.command=" + System.getProperty("java.home") + "/bin/java\r\n";
        assertTrue(Files.readString(conf.toPath()).contains(esperado));
        assertEquals("Diretório do java salvo com sucesso!", Ambiente.mensagens.get(Ambiente.mensagens.size() - 1));

        // The predicate accepts any field, so the first text field found is used; the install
        // folder is a directory the program must refuse as Java's.
        Ambiente.procura(principal, JTextField.class, c -> true).setText(servidor.getPath());
        Ambiente.clica(principal, "Salvar");
        assertEquals("Atenção diretório inválido!", Ambiente.mensagens.get(Ambiente.mensagens.size() - 1));
        // The refused save leaves the line written earlier untouched.
        assertTrue(Files.readString(conf.toPath()).contains(esperado));
    }

    @Test
    public void atualizaDadosPelaApi() throws Exception {
        Ambiente.instalacao();
        Principal principal = Ambiente.janela(new Informacoes52());
        // Nothing listens on port 17001 yet, so the label shows the API as stopped and the update
        // fails.
        assertTrue(Ambiente.procura(principal, JLabel.class, l -> l.getText().equals("API de dados: parada")) != null);
        Ambiente.clica(principal, "Atualizar dados");
        assertTrue(Ambiente.mensagens.get(Ambiente.mensagens.size() - 1).startsWith("Erro ao atualizar os dados: "));

        // A fresh temporary folder has no schema version file. The first /migrate/sgp call
        // therefore answers 200 and writes 1.4.0, and the second finds that version and answers
        // 204; the two messages below follow those answers.
        HttpServer api = ApiDados.iniciar(Files.createTempDirectory("api").toFile());
        try {
            Ambiente.clica(principal, "Atualizar dados");
            assertEquals("Dados atualizados com sucesso!", Ambiente.mensagens.get(Ambiente.mensagens.size() - 1));
            Ambiente.clica(principal, "Atualizar dados");
            assertEquals("Dados já estão atualizados", Ambiente.mensagens.get(Ambiente.mensagens.size() - 1));
            assertTrue(Ambiente.procura(principal, JLabel.class, l -> l.getText().equals("API de dados: em execução (versão 1.4.0)")) != null);
        } finally {
            // The server is stopped in finally so that port 17001 is free for the next test.
            api.stop(0);
        }
    }

    @Test
    public void licencaRecusadaPeloServidorDeLicencas() throws Exception {
        Ambiente.instalacao();
        Principal principal = Ambiente.janela(new Informacoes52());
        HttpServer licencas = ServidorLicenca.iniciar(17098);
        // These settings send the program's plain HTTP requests to the local server on 17098,
        // which refuses every licence whatever the key.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "17098");
        try {
            // This reply is given to each input prompt, and both prompts below receive it.
            Ambiente.resposta = "CHAVE-0001";
            // Only the texts added by this click are compared, from index antes on.
            int antes = Ambiente.mensagens.size();
            Ambiente.clica(principal, "Verificar licença");
            assertEquals(Arrays.asList("Chave da licença:", "UUID do REP:", "Licença inválida!"),
                    Ambiente.mensagens.subList(antes, Ambiente.mensagens.size()));
        } finally {
            // The properties are cleared so that later tests reach their servers directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            licencas.stop(0);
        }
    }
}
