package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's sign-in and Drive v3, on loopback. Sign-in: /o/oauth2/auth grants at once
 * (redirects to redirect_uri with a code) and /token hands out a bearer token. Drive: the files
 * live in FOLDER, a Drive folder being a subfolder; an id is the file's path under FOLDER in
 * Base64. It serves what StoreOnDrive calls: list by name, folder type and parent, create a
 * folder, resumable upload, download with Range, delete. Run as java stubs.DriveGoogle PORT FOLDER.
 */
public class DriveGoogle {

    private static final String TIPO_PASTA = "application/vnd.google-apps.folder";
    private static final Pattern CLAUSULA = Pattern.compile("(\\w+) = '([^']*)'|'([^']*)' in parents");

    private final Path raiz;
    private final Map<String, Path> envios = new ConcurrentHashMap<>();

    private DriveGoogle(Path raiz) {
        this.raiz = raiz;
    }

    public static HttpServer iniciar(int porta, File pasta) throws IOException {
        DriveGoogle drive = new DriveGoogle(pasta.toPath());
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/o/oauth2/auth", troca -> {
            String consulta = troca.getRequestURI().getQuery();
            String estado = consulta.contains("state=") ? "&" + consulta.replaceAll(".*(state=[^&]*).*", "$1") : "";
            troca.getResponseHeaders().add("Location", parametro(consulta, "redirect_uri") + "?code=" + UUID.randomUUID() + estado);
            responde(troca, 302, "");
        });
        servidor.createContext("/token", troca -> responde(troca, 200, "{\"access_token\": \"" + UUID.randomUUID()
                + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600, \"refresh_token\": \"" + UUID.randomUUID() + "\"}"));
        servidor.createContext("/drive/v3/files", drive::arquivos);
        servidor.createContext("/upload/drive/v3/files", drive::envio);
        servidor.start();
        return servidor;
    }

    private static String parametro(String consulta, String nome) {
        for (String par : consulta.split("&")) {
            if (par.startsWith(nome + "=")) {
                return java.net.URLDecoder.decode(par.substring(nome.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void responde(HttpExchange troca, int codigo, String json) throws IOException {
        troca.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ApiDados.responde(troca, codigo, json);
    }

    private String id(Path caminho) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raiz.relativize(caminho).toString().getBytes(StandardCharsets.UTF_8));
    }

    private Path caminho(String id) {
        return raiz.resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private JsonObject descricao(Path caminho) throws IOException {
        JsonObject arquivo = new JsonObject();
        arquivo.addProperty("id", id(caminho));
        arquivo.addProperty("name", caminho.getFileName().toString());
        if (Files.isDirectory(caminho)) {
            arquivo.addProperty("mimeType", TIPO_PASTA);
        } else {
            arquivo.addProperty("mimeType", "application/octet-stream");
            arquivo.addProperty("size", String.valueOf(Files.size(caminho)));
        }
        return arquivo;
    }

    /**
     * The JSON body of a request, which the client may send gzipped.
     */
    private static JsonObject metadados(HttpExchange troca) throws IOException {
        InputStream corpo = troca.getRequestBody();
        if ("gzip".equals(troca.getRequestHeaders().getFirst("Content-Encoding"))) {
            corpo = new GZIPInputStream(corpo);
        }
        return JsonParser.parseString(new String(corpo.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The folder of a new file: its first parent, or the root.
     */
    private Path pai(JsonObject metadados) {
        return metadados.has("parents") ? caminho(metadados.getAsJsonArray("parents").get(0).getAsString()) : raiz;
    }

    private void arquivos(HttpExchange troca) throws IOException {
        // Any Authorization header passes here, whereas Drive itself answers 401 to a token it did
        // not issue.
        if (troca.getRequestHeaders().getFirst("Authorization") == null) {
            responde(troca, 401, "{}");
            return;
        }
        String id = troca.getRequestURI().getPath().replaceFirst("^/drive/v3/files/?", "");
        switch (troca.getRequestMethod()) {
            case "GET":
                if (id.isEmpty()) {
                    lista(troca, parametro(troca.getRequestURI().getRawQuery(), "q"));
                } else {
                    // The file content is sent whatever the query, whereas Drive v3 returns the
                    // file's metadata at this address unless alt=media is asked for.
                    baixa(troca, caminho(id));
                }
                break;
            case "POST":
                JsonObject metadados = metadados(troca);
                // This always creates a folder and reuses an existing one of the same name,
                // whereas Drive creates an item of the given mimeType and allows several items
                // with one name.
                Path pasta = Files.createDirectories(pai(metadados).resolve(metadados.get("name").getAsString()));
                responde(troca, 200, descricao(pasta).toString());
                break;
            case "DELETE":
                Files.delete(caminho(id));
                responde(troca, 204, null);
                break;
            default:
                responde(troca, 405, "{}");
        }
    }

    private void lista(HttpExchange troca, String q) throws IOException {
        List<Path> encontrados;
        try (Stream<Path> todos = Files.walk(raiz)) {
            encontrados = todos.filter(p -> !p.equals(raiz)).collect(Collectors.toList());
        }
        Matcher clausula = CLAUSULA.matcher(q == null ? "" : q);
        // Only name =, mimeType = and 'id' in parents are read, all joined as if by and; other
        // fields, operators, or, not and trashed are ignored. The whole list comes back in one
        // response without nextPageToken, unlike Drive's query language and paging.
        while (clausula.find()) {
            String campo = clausula.group(1);
            String valor = clausula.group(2);
            Path pasta = clausula.group(3) == null ? null : caminho(clausula.group(3));
            encontrados.removeIf(p -> pasta != null ? !p.getParent().equals(pasta)
                    : campo.equals("name") ? !p.getFileName().toString().equals(valor)
                    : campo.equals("mimeType") && Files.isDirectory(p) != valor.equals(TIPO_PASTA));
        }
        JsonArray arquivos = new JsonArray();
        for (Path p : encontrados) {
            arquivos.add(descricao(p));
        }
        JsonObject resposta = new JsonObject();
        resposta.add("files", arquivos);
        responde(troca, 200, resposta.toString());
    }

    /**
     * Sends the whole file, or the part that a "Range: bytes=FIRST-LAST" header asks for.
     */
    private void baixa(HttpExchange troca, Path arquivo) throws IOException {
        byte[] dados = Files.readAllBytes(arquivo);
        String faixa = troca.getRequestHeaders().getFirst("Range");
        int codigo = 200;
        if (faixa != null && dados.length > 0) {
            String[] limites = faixa.replace("bytes=", "").split("-");
            int inicio = Integer.parseInt(limites[0]);
            int fim = limites.length > 1 ? Math.min(Integer.parseInt(limites[1]), dados.length - 1) : dados.length - 1;
            troca.getResponseHeaders().add("Content-Range", "bytes " + inicio + "-" + fim + "/" + dados.length);
            dados = java.util.Arrays.copyOfRange(dados, inicio, fim + 1);
            codigo = 206;
        }
        troca.sendResponseHeaders(codigo, dados.length == 0 ? -1 : dados.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(dados);
        }
    }

    /**
     * Resumable upload: the POST gives the session's address, each PUT brings the part that its
     * "Content-Range: bytes FIRST-LAST/TOTAL" names; 308 asks for the rest, 200 ends it.
     */
    private void envio(HttpExchange troca) throws IOException {
        String sessao = parametro(troca.getRequestURI().getQuery(), "upload_id");
        if (troca.getRequestMethod().equals("POST")) {
            JsonObject metadados = metadados(troca);
            sessao = UUID.randomUUID().toString();
            envios.put(sessao, pai(metadados).resolve(metadados.get("name").getAsString()));
            troca.getResponseHeaders().add("Location", "http://" + troca.getRequestHeaders().getFirst("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + sessao);
            responde(troca, 200, "{}");
            return;
        }
        Path destino = envios.get(sessao);
        Path parcial = destino.resolveSibling(destino.getFileName() + ".parcial");
        String[] faixa = troca.getRequestHeaders().getFirst("Content-Range").replace("bytes ", "").split("/");
        byte[] dados = troca.getRequestBody().readAllBytes();
        if (!faixa[0].equals("*")) {
            try (RandomAccessFile saida = new RandomAccessFile(parcial.toFile(), "rw")) {
                saida.seek(Long.parseLong(faixa[0].split("-")[0]));
                saida.write(dados);
            }
        }
        Files.write(parcial, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        long recebidos = Files.size(parcial);
        if (faixa[1].equals("*") || recebidos < Long.parseLong(faixa[1])) {
            // With nothing received, this still sends bytes=0--1, whereas Drive leaves the Range
            // header out in that case.
            troca.getResponseHeaders().add("Range", "bytes=0-" + (recebidos - 1));
            responde(troca, 308, null);
            return;
        }
        Files.move(parcial, destino, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        envios.remove(sessao);
        responde(troca, 200, descricao(destino).toString());
    }

    public static void main(String[] args) throws IOException {
        new File(args[1]).mkdirs();
        iniciar(Integer.parseInt(args[0]), new File(args[1]));
    }
}
