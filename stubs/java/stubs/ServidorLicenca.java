package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licence server (gartalia): it answers every request, the licence check
 * included, with a refusal ("is_valid": false), whatever the key. The program reaches it as its
 * HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT). Run as java stubs.ServidorLicenca PORT.
 */
public class ServidorLicenca {

    public static HttpServer iniciar(int porta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", troca -> ApiDados.responde(troca, 200,
                "{\"is_valid\": false, \"message\": \"Licença inválida\"}"));
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws IOException {
        iniciar(Integer.parseInt(args[0]));
    }
}
