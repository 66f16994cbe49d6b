/*
 * One handler at the root checks the Authorization header before the path, so a wrong credential
 * gets 401 even for unknown paths. Empty or null bodies are sent with length -1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import zallalio.ZallalioProperties;

/**
 * Stand-in for the data API (zallalio) on localhost:17001. It asks for Basic authentication with
 * ZallalioProperties' user and password; /api/info/version gives its version,
 * /api/info/healthcheck gives "pong", and /migrate/sgp brings the schema version kept in FOLDER
 * up to date (200) or finds nothing to do (204). Run as java stubs.ApiDados FOLDER.
 */
public class ApiDados {

    public static final String VERSAO = "1.4.0";

    public static HttpServer iniciar(File pasta) throws IOException {
        String autorizacao = "Basic " + Base64.getEncoder().encodeToString(
                (ZallalioProperties.API_USERNAME + ":" + ZallalioProperties.API_PASSWORD).getBytes());
        Path esquema = new File(pasta, "versao-esquema.txt").toPath();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 17001), 0);
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            if (!autorizacao.equals(troca.getRequestHeaders().getFirst("Authorization"))) {
                responde(troca, 401, "");
            } else if (caminho.equals("/api/info/version")) {
                responde(troca, 200, VERSAO);
            } else if (caminho.equals("/api/info/healthcheck")) {
                responde(troca, 200, "pong");
            } else if (caminho.equals("/migrate/sgp")) {
                if (Files.exists(esquema) && Files.readString(esquema).equals(VERSAO)) {
                    responde(troca, 204, null);
                } else {
                    Files.writeString(esquema, VERSAO);
                    responde(troca, 200, "");
                }
            } else {
                responde(troca, 404, "");
            }
        });
        servidor.start();
        return servidor;
    }

    static void responde(HttpExchange troca, int codigo, String texto) throws IOException {
        byte[] dados = texto == null ? new byte[0] : texto.getBytes(StandardCharsets.UTF_8);
        troca.sendResponseHeaders(codigo, dados.length == 0 ? -1 : dados.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(dados);
        }
    }

    public static void main(String[] args) throws IOException {
        new File(args[0]).mkdirs();
        iniciar(new File(args[0]));
    }
}
