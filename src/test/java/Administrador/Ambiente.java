/*
 * Static setup runs once, when a test first touches the class. It starts DriveGoogle on port 17080
 * over a temporary folder, points StoreOnDrive there and resets the sign-in folder. It also
 * installs two helpers: a System.out wrapper that opens printed sign-in addresses, and a daemon
 * thread that answers each visible dialog once. Tests then call instalacao for a fresh working
 * directory, janela and clica to drive the window on the event thread, espera to poll, and banco
 * or executa to reach MariaDB and the shell. mensagens, resposta and arquivo carry data between
 * the tests and the answering thread.
 */
package Administrador;

import Modelo.Informacoes52;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.DriveGoogle;
import storeondrive.StoreOnDrive;

/**
 * What the tests share: an install folder of their own made from stubs/, the Drive stand-in, a
 * user who answers the program's dialogs and opens the sign-in address in a "browser", and MariaDB.
 */
public class Ambiente {

    /** What each dialog said, in order. */
    public static final List<String> mensagens = new CopyOnWriteArrayList<>();
    /** What the user types into input dialogs and picks in file choosers. */
    public static volatile String resposta = "";
    /**
     * File the answering thread selects in each file chooser; set it before the chooser opens.
     */
    public static volatile File arquivo;
    /**
     * Temporary folder given to DriveGoogle; tests put cloud files in its SGP subfolder and read
     * them back from there.
     */
    public static final File drive;
    /**
     * Weak keys let closed dialogs be collected, while a pane still on screen is answered only
     * once.
     */
    private static final Set<Object> respondidos = Collections.newSetFromMap(new WeakHashMap<>());

    static {
        try {
            drive = Files.createTempDirectory("drive").toFile();
            DriveGoogle.iniciar(17080, drive);
            // Must be set before any StoreOnDrive is built, because its constructor reads the
            // property.
            System.setProperty("storeondrive.rootUrl", "http://localhost:17080/");
            // Each run signs in anew.
            File login = new File(FileUtils.getDirDriveSGP());
            // Removing StoredCredential makes hasLoginDrive false until a test calls entraNoDrive.
            FileUtils.deleteDir(login);
            login.mkdirs();
            // StoreOnDrive reads client_secret.json from the login folder; its auth address must
            // start with the prefix the watcher below looks for.
            Files.copy(new File("stubs/client_secret.json").toPath(), new File(login, "client_secret.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        PrintStream saida = System.out;
        // Each byte still reaches the real System.out. Bytes are gathered into a line, and at each
        // newline a line starting with two spaces and the local auth address is taken as the
        // printed sign-in address.
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder linha = new StringBuilder();

            @Override
            public void write(int b) {
                saida.write(b);
                if (b != '\n') {
                    linha.append((char) b);
                } else if (linha.toString().startsWith("  http://localhost:17080/o/oauth2/auth?")) {
                    String endereco = linha.toString().trim();
                    // Fetched on a new thread so the printing thread, which goes on to wait for
                    // the sign-in, is not held up.
                    new Thread(() -> abre(endereco)).start();
                }
                if (b == '\n') {
                    linha.setLength(0);
                }
            }
        }, true));
        Thread usuario = new Thread(() -> {
            while (true) {
                try {
                    // invokeAndWait still runs while a modal dialog is open, because the dialog
                    // keeps dispatching events; as a daemon, this loop does not keep the JVM
                    // alive.
                    SwingUtilities.invokeAndWait(Ambiente::respondeDialogos);
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        usuario.setDaemon(true);
        usuario.start();
    }

    private static void abre(String endereco) {
        try {
            new URL(endereco).openStream().close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void respondeDialogos() {
        for (Window janela : Window.getWindows()) {
            if (!(janela instanceof JDialog) || !janela.isShowing()) {
                continue;
            }
            JOptionPane pane = procura(janela, JOptionPane.class, p -> true);
            JFileChooser seletor = procura(janela, JFileChooser.class, s -> true);
            // A pane is recorded and closed only the first time it is seen; its input is set
            // before its value, because setting the value closes the dialog.
            if (pane != null && respondidos.add(pane)) {
                mensagens.add(String.valueOf(pane.getMessage()));
                if (pane.getWantsInput()) {
                    pane.setInputValue(resposta);
                }
                // Uses the first custom option, or OK when the pane has the standard buttons.
                pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : (Object) JOptionPane.OK_OPTION);
            } else if (seletor != null && respondidos.add(seletor)) {
                seletor.setSelectedFile(arquivo);
                seletor.approveSelection();
            }
        }
    }

    public static <T extends Component> T procura(Container container, Class<T> tipo, Predicate<T> condicao) {
        // Searches depth first in component order; the first match wins, and null means none.
        for (Component componente : container.getComponents()) {
            if (tipo.isInstance(componente) && condicao.test(tipo.cast(componente))) {
                return tipo.cast(componente);
            }
            if (componente instanceof Container) {
                T achado = procura((Container) componente, tipo, condicao);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    public static JButton botao(Container container, String texto) {
        return procura(container, JButton.class, b -> b.getText().equals(texto));
    }

    /** The main window, made on the event dispatch thread as Swing asks. */
    public static Principal janela(Informacoes52 informacoes) throws Exception {
        Principal[] janela = new Principal[1];
        SwingUtilities.invokeAndWait(() -> janela[0] = new Principal(informacoes));
        return janela[0];
    }

    /** Clicks, on the event dispatch thread, and returns when the click's work and dialogs are done. */
    public static void clica(Container container, String texto) throws Exception {
        SwingUtilities.invokeAndWait(() -> botao(container, texto).doClick());
    }

    public static void espera(BooleanSupplier condicao) throws InterruptedException {
        // Polls up to 600 times at 100 ms, then checks once more, so a condition met during the
        // last sleep still passes.
        for (int i = 0; i < 600 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condicao.getAsBoolean()) {
            throw new AssertionError("a condição não se cumpriu em 60 s");
        }
    }

    /**
     * A new install folder "Servidor" from stubs/, with "Mysql Server 5.0" beside it, made the
     * working directory of the program.
     */
    public static File instalacao() throws Exception {
        File pasta = Files.createTempDirectory("sgp").toFile();
        // Needs a Unix cp; the two folders stay side by side, as the Informacoes52 defaults
        // expect.
        executa("cp", "-r", "stubs/Servidor", "stubs/Mysql Server 5.0", pasta.getPath());
        File servidor = new File(pasta, "Servidor");
        // The last entry resolves to the sibling folder, giving the default database path.
        for (String nome : new String[]{"bin/conf", "bin/confBackup", "Backup", "../Mysql Server 5.0/data"}) {
            new File(servidor, nome).mkdirs();
        }
        // On Linux "\" is a plain name character, so a path built as user.dir + "\bin" followed by
        // "/"-separated parts goes through this link to the real bin.
        Files.createSymbolicLink(new File(pasta, "Servidor\\bin").toPath(), new File(servidor, "bin").toPath());
        // Set after the copy, so Informacoes52 objects made afterwards derive their defaults from
        // this install.
        System.setProperty("user.dir", servidor.getPath());
        return servidor;
    }

    /** Runs a command and gives what it printed. */
    public static String executa(String... comando) throws Exception {
        Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process; the exit
        // code is ignored.
        String saida = new String(processo.getInputStream().readAllBytes());
        processo.waitFor();
        return saida;
    }

    /** Runs SQL on the database SGP, made with 1000 people when missing. */
    public static String banco(String sql) throws Exception {
        // MariaDB's seq_1_to_1000 fills pessoa with ids 1 to 1000, named "Pessoa 1" to "Pessoa
        // 1000"; an existing table is left as it is.
        executa("mariadb", "-e", "CREATE DATABASE IF NOT EXISTS SGP; CREATE TABLE IF NOT EXISTS SGP.pessoa "
                + "(id INT PRIMARY KEY, nome VARCHAR(60)) SELECT seq AS id, CONCAT('Pessoa ', seq) AS nome FROM SGP.seq_1_to_1000");
        // -N drops the column header, so a count comes back as just "1000".
        return executa("mariadb", "-N", "-e", sql, "SGP").trim();
    }

    /** Signs in to Drive the way the program does, through the stand-in. */
    public static void entraNoDrive() throws Exception {
        // Only the sign-in matters: the constructor writes StoredCredential, and the client itself
        // is dropped.
        new StoreOnDrive("SGP", new File(FileUtils.getDirDriveSGP()));
    }
}
