/*
 * HTTP client for a local service that uses Basic authentication. getConnection builds each
 * request from the shared base URL and credential constants, and getStringData reads the response
 * body. getApiVersion and getApiIsRunning rethrow failures to their callers. updateSchema instead
 * turns every outcome, errors included, into a message string. Each call opens its own connection
 * and disconnects it in finally.
 */
package zallalio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Base64;

public class ZallalioApiImpl implements ZallalioApi {
    
    private HttpURLConnection getConnection(String resource, String method) throws IOException {
        URL url = new URL(ZallalioProperties.BASE_URL + resource);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Basic credentials are "username:password" in Base64. getBytes uses the JVM's default
        // charset, so non-ASCII credentials depend on that setting.
        String encodedAuth = Base64.getEncoder().encodeToString(
            (ZallalioProperties.API_USERNAME + ":" + ZallalioProperties.API_PASSWORD).getBytes()
        );
        connection.setRequestProperty("Authorization", "Basic " + encodedAuth);
        return connection;
    }

    /**
     * Returns the body as UTF-8 with its line breaks removed, because readLine drops terminators.
     */
    private String getStringData(HttpURLConnection conn) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    @Override
    public String getApiVersion() throws Exception {
        HttpURLConnection conn = null;
        // "0.0.0" is returned unchanged when the server answers with any status other than 200.
        String response = "0.0.0";
        try {
            conn = getConnection("/api/info/version", "GET");
            if (conn.getResponseCode() == 200) {
                response = getStringData(conn);
            }
        } catch (Exception ex) {
            // Rethrowing passes the original exception to the caller unchanged, while the finally
            // block still disconnects.
            throw ex;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    @Override
    public boolean getApiIsRunning() throws Exception {
        HttpURLConnection conn = null;
        boolean isRunning = false;
        try {
            conn = getConnection("/api/info/healthcheck", "GET");
            if (conn.getResponseCode() == 200) {
                String resp = getStringData(conn);
                // Only the exact body "pong" counts as running. A trailing newline is already
                // stripped by getStringData, but spaces or a JSON wrapper would not match.
                if (resp.equals("pong")) {
                    isRunning = true;
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return isRunning;
    }

    @Override
    public String updateSchema() {
        HttpURLConnection conn = null;
        // This default message remains for any status other than 200 or 204.
        String response = "Não processado!";
        try {
            conn = getConnection("/migrate/sgp", "GET");
            if (conn.getResponseCode() == 200) {
                response = "Dados atualizados com sucesso!";
            }
            // HttpURLConnection caches the status code, so this second check makes no second
            // request.
            if (conn.getResponseCode() == 204) {
                response = "Dados já estão atualizados";
            }
        } catch (Exception ex) {
            // Failures become a message that includes the exception text, so this method reports
            // errors without throwing.
            response = "Erro ao atualizar os dados: " + ex.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }
}
