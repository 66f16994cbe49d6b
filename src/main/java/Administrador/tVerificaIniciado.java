/*
 * Polls the state of the local SGP services once a second on its own thread and reports it to
 * Principal through its status methods. Each pass reads the output of the Windows "NET START"
 * command for the server and database service names. When the server is absent, the pass writes
 * "d" to a flag file, then reads that flag to report the connection state. On the first pass and
 * every sixth pass after it, it also builds a web service proxy from the local WSDL and probes the
 * equipment port with a socket. The loop never ends; errors are printed and the next pass follows.
 */
package Administrador;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import webService.ConexaoWS;

/**
 * Verifica se o serviço está acessível através dos comandos cmd
 *
 */
public class tVerificaIniciado extends Thread {

    private final Principal principal;
    /**
     * Written by this thread and read by others through isRodando, hence volatile; holds the
     * result of the latest finished pass.
     */
    private volatile boolean rodando = false;
    /**
     * Only this thread reads or writes it.
     */
    private boolean rodandoMysql = false;

    /**
     * Construtor da classe
     *
     * @param principal Modal principal passado como parâmetro
     */
    public tVerificaIniciado(Principal principal) {
        this.principal = principal;
        // The thread starts itself, so constructing the object is enough to begin polling;
        // principal is assigned first, so run never sees it null.
        this.start();
    }

    /**
     * Verifica se servidor SGP está em execução
     *
     * @return boolean
     */
    public boolean isRodando() {
        return rodando;
    }

    /**
     * Faz a cada segundo a verificação se o serviço está em execução, assim
     * como verifica se os serviços de conexão à internet, equipamento e mysql
     * estão em execução através dos comandos do sistema
     */
    @Override
    public void run() {
        String retorno = "";
        String texto;
        String server;
        String linkWS;
        String os = System.getProperty("os.name");
        // The path is relative to the working directory. The file is read on each pass and
        // overwritten with "d" whenever the server is not listed.
        File fileFlag = new File(System.getProperty("user.dir") + "/bin/conf/flag");
        BufferedReader entrada;
        // Starting at 6 makes the first pass run the web service and equipment checks at once.
        // After that, loops is reset to 0 and incremented on each pass, reaching 6 again six
        // passes later.
        int loops = 6;
        while (true) {
            // The pass finds the server in a local flag, so isRodando keeps the last pass's answer
            // while this one runs.
            boolean servidorListado = false;
            // Reset on each pass so that a database service that has stopped turns its indicator
            // off.
            rodandoMysql = false;
            try {
                try {
                    Process pr = Runtime.getRuntime().exec("NET START");
                    entrada = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                    // NET START prints one started service per line, and the names are compared
                    // trimmed and without regard to case.
                    while ((retorno = entrada.readLine()) != null) {
                        if (retorno.trim().equalsIgnoreCase("Servidor SGP")) {
                            servidorListado = true;
                        }
                        if (retorno.trim().equalsIgnoreCase("MYSQLSGP")) {
                            rodandoMysql = true;
                        }
                    }
                    entrada.close();
                    rodando = servidorListado;
                    if (!rodando) {
                        try {
                            // Writing "d" makes the flag read further down report disconnected
                            // while the server is down.
                            try (BufferedWriter out = new BufferedWriter(new FileWriter(fileFlag))) {
                                out.write("d");
                                out.flush();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Thread.yield();
                        principal.parado();
                        Thread.yield();
                        rodando = false;
                        rodandoMysql = false;
                        Thread.yield();
                    } else {
                        principal.rodando();
                    }

                    if (rodandoMysql) {
                        principal.mysqlRodando();
                    } else {
                        principal.mysqlParado();
                    }

                    if (fileFlag.exists()) {
                        BufferedReader in = new BufferedReader(new FileReader(fileFlag));
                        // Every line triggers a status call, so with several lines the last one
                        // decides. Any line other than "c" counts as disconnected, and an empty
                        // file changes nothing.
                        while ((texto = in.readLine()) != null) {
                            if (texto.equalsIgnoreCase("c")) {
                                principal.conectado();
                            } else {
                                principal.desconectado();
                            }
                        }
                        in.close();
                    }

                    if (loops == 6) {
                        try {
                            server = InetAddress.getLocalHost().getHostAddress();
                            // The host is the machine's own address and the port comes from
                            // getPortaRmi; for example, port 9000 gives a link ending in
                            // ":9000/SGPWS?wsdl".
                            linkWS = String.format("http://%s:%s/SGPWS?wsdl", server, principal.getInformacoes().getPortaRmi());
                            URL urlWS = new URL(linkWS);
                            QName qnameWS = new QName("http://webService/", "ConexaoWSImplService");
                            // Service.create fetches the WSDL from this URL, so an unreachable
                            // service fails here and lands in the catch below.
                            Service serviceWS = Service.create(urlWS, qnameWS);
                            QName qname2WS = new QName("http://webService/", "ConexaoWSImplPort");
                            ConexaoWS ws = serviceWS.getPort(qname2WS, ConexaoWS.class);
                            principal.setConexaoWS(ws);
                            principal.rodandoWebservice();
                        } catch (Exception e) {
                            e.printStackTrace();
                            principal.rodandoWebservice();
                        }
                        // A successful connect counts as running, and try-with-resources closes
                        // the socket at once. Any failure, refused or otherwise, reports the
                        // equipment as stopped.
                        try (Socket s = new Socket("localhost", principal.getInformacoes().getPortaEquipamento())) {
                            principal.equipRodando();
                        } catch (Exception e) {
                            principal.equipParado();
                        }
                        loops = 0;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Incremented even when the pass failed with an IOException, so the periodic
                // checks keep their six-pass rhythm.
                loops++;
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
