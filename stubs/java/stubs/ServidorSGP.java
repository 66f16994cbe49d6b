package stubs;

import Modelo.Informacoes52;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import webService.ConexaoWS;

/**
 * Stand-in for the SGP server, as the administrator sees it: it publishes webService.ConexaoWS at
 * http://host:portaRmi/SGPWS, accepts connections on portaEquipamento and keeps the adapter's
 * state in bin/conf/flag ("c" connected, "d" disconnected). The ports come from the install
 * folder's bin/conf/servidor.conf. The folder's scripts start it: java stubs.ServidorSGP FOLDER.
 */
public class ServidorSGP {

    private static File flag;

    @WebService(endpointInterface = "webService.ConexaoWS", targetNamespace = "http://webService/",
            serviceName = "ConexaoWSImplService", portName = "ConexaoWSImplPort")
    public static class ConexaoWSImpl implements ConexaoWS {

        @Override
        public String testeProgramaAdministrador() {
            return "OK";
        }

        @Override
        public void desconectAdaptador() {
            gravaFlag("d");
        }
    }

    private static void gravaFlag(String estado) {
        try {
            Files.writeString(flag.toPath(), estado);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        Informacoes52 informacoes;
        try (ObjectInputStream entrada = new ObjectInputStream(new FileInputStream(new File(args[0], "bin/conf/servidor.conf")))) {
            informacoes = (Informacoes52) entrada.readObject();
        }
        flag = new File(args[0], "bin/conf/flag");
        Endpoint.publish("http://0.0.0.0:" + informacoes.getPortaRmi() + "/SGPWS", new ConexaoWSImpl());
        try (ServerSocket equipamento = new ServerSocket(informacoes.getPortaEquipamento())) {
            gravaFlag("c");
            while (true) {
                equipamento.accept().close();
            }
        }
    }
}
