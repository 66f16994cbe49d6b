/*
 * Runs the backup and restore paths end to end against a fresh install, MariaDB and the Drive
 * server set up by Ambiente. Results are judged by the status files in bin/conf, the dumps on disk
 * and in the cloud folder, the dialog texts Ambiente records, and query results. Status text
 * begins with "1" on success and "0" on failure. Tests that wait on dialog messages note the count
 * first and read only the messages added after it.
 */
package Administrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Modelo.Informacoes52;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BackupTest {

    /**
     * A missing or unreadable file gives "", so the startsWith checks fail instead of throwing.
     */
    private static String status(File servidor, String nome) {
        try {
            return Files.readString(new File(servidor, "bin/conf/" + nome).toPath());
        } catch (java.io.IOException ex) {
            return "";
        }
    }

    @Test
    public void dependenciaDoMysqlSomenteNoWindows() throws Exception {
        File servidor = Ambiente.instalacao();
        Principal principal = Ambiente.janela(new Informacoes52());
        // Built directly so the Windows code runs on any host, while principal keeps the command
        // for the host's own system.
        ComandoWindows comando = new ComandoWindows(principal);
        // ComandoWindows writes user.dir + "\conf\wrapper.conf", a name of its own on Linux.
        File conf = new File(servidor.getPath() + "\\conf\\wrapper.conf");
        assertTrue(comando.salvarDependencia(comando.carregaArquivoConf(), true));
        String texto = Files.readString(conf.toPath());
        // Lines are joined with "\r\n", so the dependency line sits between its neighbours with
        // that separator; turning it off leaves the key with an empty value.
        assertTrue(texto.contains("\r\nwrapper.ntservice.dependency.1=MYSQLSGP\r\nwrapper.ntservice.starttype="));
        assertTrue(comando.salvarDependencia(texto, false));
        assertTrue(Files.readString(conf.toPath()).contains("\r\nwrapper.ntservice.dependency.1=\r\nwrapper.ntservice.starttype="));

        // On a non-Windows host the checkbox goes through principal's own command, which is
        // expected to answer with the Windows-only notice.
        SwingUtilities.invokeAndWait(() -> Ambiente.procura(principal, JCheckBox.class, c -> true).doClick());
        assertEquals("Este procedimento está disponível somente no Windows!", Ambiente.mensagens.get(Ambiente.mensagens.size() - 1));
    }

    @Test
    public void realizaBackupEnviaParaNuvemEApagaOsAntigos() throws Exception {
        File servidor = Ambiente.instalacao();
        Ambiente.banco("SELECT 1");
        Ambiente.entraNoDrive();
        Principal principal = Ambiente.janela(new Informacoes52());
        assertTrue(principal.hasLoginDrive());
        // Ten older dumps; the oldest is also in the cloud.
        File pastaNuvem = new File(Ambiente.drive, "SGP");
        pastaNuvem.mkdirs();
        // i from 10 to 19 gives ten names; i = 10 gives SGP010120201000005.2.bkp, the oldest,
        // which is also put in the cloud below.
        for (int i = 10; i < 20; i++) {
            new File(servidor, "Backup/SGP01012020" + i + "00005.2.bkp").createNewFile();
        }
        new File(pastaNuvem, "SGP010120201000005.2.bkp").createNewFile();
        // A folder of the user's own, with a short name, is left alone.
        new File(servidor, "Backup/Antigos").mkdir();

        new RealizarBackup(principal, true).join();

        assertTrue(status(servidor, "statusMsgBackup.txt").startsWith("1O último backup local, realizado às "));
        assertTrue(status(servidor, "statusMsgBackupNuvem.txt").startsWith("1Backup em nuvem realizado com sucesso! "));
        // Leaving out the seeded names keeps only the new dump.
        File[] dumps = new File(servidor, "Backup").listFiles((pasta, nome) -> nome.endsWith(".bkp") && !nome.startsWith("SGP01012020"));
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].length() > 11264);
        assertArrayEquals(Files.readAllBytes(dumps[0].toPath()), Files.readAllBytes(new File(pastaNuvem, dumps[0].getName()).toPath()));
        // Eleven entries: the nine seeded dumps left, the new one, and the Antigos folder.
        assertEquals(11, new File(servidor, "Backup").list().length);
        assertFalse(new File(servidor, "Backup/SGP010120201000005.2.bkp").exists());
        // The cloud copy is polled for up to 60 s instead of checked at once.
        Ambiente.espera(() -> !new File(pastaNuvem, "SGP010120201000005.2.bkp").exists());
    }

    @Test
    public void backupSemODumpDoMysqlFalha() throws Exception {
        File servidor = Ambiente.instalacao();
        Ambiente.executa("rm", "-r", servidor.getParent() + "/Mysql Server 5.0");
        new RealizarBackup(Ambiente.janela(new Informacoes52()), true).join();
        assertTrue(status(servidor, "statusMsgBackup.txt").startsWith("0ATENÇÃO! Não foi possível realizar o último backup às "));
    }

    @Test
    public void restauraBackupEscolhido() throws Exception {
        File servidor = Ambiente.instalacao();
        Ambiente.banco("SELECT 1");
        Principal principal = Ambiente.janela(new Informacoes52());
        new RealizarBackup(principal, true).join();
        // pessoa is replaced by a table without nome, so the count of 1000 names below is only
        // possible after the restore.
        Ambiente.banco("DROP TABLE pessoa; CREATE TABLE pessoa (id INT)");

        // The fresh Backup folder holds only the dump just made, which the answering thread picks
        // in the chooser.
        Ambiente.arquivo = new File(servidor, "Backup").listFiles()[0];
        int antes = Ambiente.mensagens.size();
        SwingUtilities.invokeAndWait(() -> new ComandoWindows(principal).restaurarBackup());
        // Two messages are expected: the warning before restoring, then the result.
        Ambiente.espera(() -> Ambiente.mensagens.size() > antes + 1);
        assertTrue(Ambiente.mensagens.get(antes).startsWith("ATENÇÃO!"));
        assertEquals("A restauração do banco de dados foi realizada com sucesso !", Ambiente.mensagens.get(antes + 1));
        Ambiente.espera(() -> status(servidor, "statusMsgBackup.txt").startsWith("1A restauração do banco de dados, realizada às "));
        assertEquals("1000", Ambiente.banco("SELECT COUNT(nome) FROM pessoa"));
    }

    @Test
    public void restauracaoQueFalhaNaoEhMostradaComoSucesso() throws Exception {
        File servidor = Ambiente.instalacao();
        Ambiente.banco("SELECT 1");
        File invalido = new File(servidor, "Backup/SGP0101202012000005.2.bkp");
        // The database rejects this content, so the restore has to report failure.
        Files.writeString(invalido.toPath(), "ISTO NAO E SQL;\n");
        int antes = Ambiente.mensagens.size();
        new RestaurarBackup(Ambiente.janela(new Informacoes52()), invalido.getPath()).join();
        assertTrue(status(servidor, "statusMsgBackup.txt").startsWith("0ATENÇÃO! Não foi possível realizar a restauração do banco de dados às "));
        Ambiente.espera(() -> Ambiente.mensagens.size() > antes);
        assertEquals("Não foi possível realizar a restauração do banco de dados !", Ambiente.mensagens.get(antes));
    }

    @Test
    public void restauraDaNuvem() throws Exception {
        File servidor = Ambiente.instalacao();
        Ambiente.entraNoDrive();
        File pastaNuvem = new File(Ambiente.drive, "SGP");
        Ambiente.executa("rm", "-rf", pastaNuvem.getPath());
        pastaNuvem.mkdirs();
        // A small dump beside the large one gives the table two rows, so the test must pick the
        // right row.
        Files.writeString(new File(pastaNuvem, "SGP0201202408300005.2.bkp").toPath(), "SELECT 1;\n");
        byte[] dump = new byte[1500000];
        new Random(1).nextBytes(dump);
        // 1 500 000 random bytes become about 3 000 000 hex characters, which the table is
        // expected to show as "3 MB ".
        dump = ("DROP TABLE IF EXISTS nuvem; CREATE TABLE nuvem (dados LONGBLOB);\nINSERT INTO nuvem VALUES (0x"
                + new java.math.BigInteger(1, dump).toString(16) + ");\n").getBytes();
        Files.write(new File(pastaNuvem, "SGP0301202409450005.2.bkp").toPath(), dump);
        Ambiente.banco("SELECT 1");
        Principal principal = Ambiente.janela(new Informacoes52());

        // invokeLater lets the test thread go on to poll for the window.
        SwingUtilities.invokeLater(() -> new RestaurarNuvem(principal));
        Ambiente.espera(() -> Arrays.stream(Window.getWindows()).anyMatch(j -> j instanceof RestaurarNuvem && j.isShowing()));
        RestaurarNuvem janela = (RestaurarNuvem) Arrays.stream(Window.getWindows()).filter(j -> j instanceof RestaurarNuvem && j.isShowing()).findFirst().get();
        JTable tabela = Ambiente.procura(janela, JTable.class, t -> true);
        Ambiente.espera(() -> tabela.getRowCount() == 2);
        // Row order is not fixed, so the row is found by file name.
        int linha = tabela.getValueAt(0, 0).equals("SGP0301202409450005.2.bkp") ? 0 : 1;
        assertEquals("03/01/24 09:45:00 ", tabela.getValueAt(linha, 1));
        assertEquals("3 MB ", tabela.getValueAt(linha, 2));

        // Clicking with no row selected must only warn.
        Ambiente.clica(janela, "Restaurar");
        assertEquals("Selecione um arquivo primeiro!", Ambiente.mensagens.get(Ambiente.mensagens.size() - 1));

        SwingUtilities.invokeAndWait(() -> tabela.setRowSelectionInterval(linha, linha));
        Ambiente.clica(janela, "Restaurar");
        Ambiente.espera(() -> status(servidor, "statusMsgBackup.txt").startsWith("1A restauração"));
        assertArrayEquals(dump, Files.readAllBytes(new File(servidor, "Backup/SGP0301202409450005.2.bkp").toPath()));
        JProgressBar barra = Ambiente.procura(janela, JProgressBar.class, b -> true);
        // A full bar shows that the download reached completion.
        assertEquals(barra.getMaximum(), barra.getValue());
        assertTrue(Ambiente.mensagens.contains("Download concluído!\nAguarde a restauração do backup!"));
        assertEquals("1", Ambiente.banco("SELECT COUNT(*) FROM nuvem"));
    }
}
