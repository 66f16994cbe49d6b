/*
 * Exercises the SGP service from the administrator side. The tests start and stop the service
 * through Principal's buttons or through ComandoWindows, then wait for the status labels or check
 * the install folder's files and the Windows service list. The server started here reads its ports
 * from bin/conf/servidor.conf and writes c to bin/conf/flag once its equipment port is open. Tests
 * that expect a successful start write their configuration first with FileUtils.gravarArqInf.
 */
package Administrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Modelo.Informacoes52;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.Test;

public class ServicoTest {

    /**
     * This is true when some label in the window reads exactly texto.
     */
    private static boolean mostra(Principal principal, String texto) {
        return Ambiente.procura(principal, JLabel.class, l -> l.getText().equals(texto)) != null;
    }

    @Test
    public void iniciaMonitoraDesconectaEParaOServico() throws Exception {
        File servidor = Ambiente.instalacao();
        Ambiente.banco("SELECT 1");
        Informacoes52 informacoes = new Informacoes52();
        FileUtils.gravarArqInf(informacoes);
        Principal principal = Ambiente.janela(informacoes);
        // This starts the status checker on this window; the label waits below depend on it to
        // update the labels.
        new tVerificaIniciado(principal);
        try {
            Ambiente.clica(principal, "Iniciar serviço");
            Ambiente.espera(() -> mostra(principal, "Servidor SGP: em execução") && mostra(principal, "MySQL: em execução")
                    && mostra(principal, "Adaptador: conectado") && mostra(principal, "Web service: em execução")
                    && mostra(principal, "Porta do equipamento: em execução"));

            Ambiente.clica(principal, "Desconectar adaptador");
            Ambiente.espera(() -> mostra(principal, "Adaptador: desconectado"));
        } finally {
            // The service is stopped in finally so that it ends even when a wait fails, which
            // frees its ports for later tests.
            Ambiente.clica(principal, "Parar serviço");
        }
        Ambiente.espera(() -> mostra(principal, "Servidor SGP: parado") && mostra(principal, "Porta do equipamento: parada")
                && mostra(principal, "Web service: parado"));
        // Stopping the service also removes its pid file.
        assertFalse(new File(servidor, "bin/servidor.pid").exists());
    }

    @Test
    public void comandoWindowsIniciaEParaOServicoPeloCmd() throws Exception {
        File servidor = Ambiente.instalacao();
        Informacoes52 informacoes = new Informacoes52();
        FileUtils.gravarArqInf(informacoes);
        ComandoWindows comando = new ComandoWindows(Ambiente.janela(informacoes));
        try {
            assertTrue(comando.instalaStartServico());
            // The server writes c here only after its equipment port is open, so this shows it
            // really started.
            assertEquals("c", Files.readString(new File(servidor, "bin/conf/flag").toPath()));
            // NET START lists the running Windows services, so this test needs Windows.
            assertTrue(Ambiente.executa("NET", "START").contains("Servidor SGP"));
        } finally {
            assertTrue(comando.desinstalaParaServico());
        }
        assertFalse(Ambiente.executa("NET", "START").contains("Servidor SGP"));
    }

    @Test
    public void comandoWindowsReconheceFalhaEFaltaDePermissao() throws Exception {
        // Without bin/conf/servidor.conf the server cannot start.
        File servidor = Ambiente.instalacao();
        ComandoWindows comando = new ComandoWindows(Ambiente.janela(new Informacoes52()));
        // No servidor.conf was written here, so the start fails and false is returned.
        assertFalse(comando.instalaStartServico());

        // The install script is replaced by one that only prints the refusal text. The method
        // still returns true, but it reports the missing permission as its first new dialog.
        Files.writeString(new File(servidor, "bin/installstartSGP.bat").toPath(), "echo Acesso negado.\n");
        int antes = Ambiente.mensagens.size();
        assertTrue(comando.instalaStartServico());
        assertTrue(Ambiente.mensagens.get(antes).startsWith("Este procedimento não pode ser executado !"));
    }
}
