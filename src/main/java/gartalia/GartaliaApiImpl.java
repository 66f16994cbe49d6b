/*
 * Checks a license key against a remote HTTP service. isLicenseValid builds an encoded GET query,
 * getConnection sends it with the configured token in the Authorization header, and getStringData
 * reads the body. The boolean is then cut out of the raw JSON text by string search, not by a JSON
 * parser. A non-200 status or any exception yields false.
 */
package gartalia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class GartaliaApiImpl implements GartaliaApi {
    
    /**
     * The resource is appended to the shared base URL as is, so it must start with the path
     * separator and carry an already encoded query string.
     */
    private HttpURLConnection getConnection(String resource, String method) throws IOException {
        URL url = new URL(GartaliaProperties.BASE_URL + resource);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", GartaliaProperties.API_CLIENT_TOKEN);
        return connection;
    }

    /**
     * readLine strips line terminators, so the returned body is every line joined with no breaks,
     * decoded as UTF-8.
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
    public boolean isLicenseValid(String licenseKey, String repUuid) {
        HttpURLConnection conn = null;
        boolean isValid = false;
        try {
            // String.valueOf turns a null argument into the text "null" before encoding, so null
            // inputs still send a request instead of throwing.
            conn = this.getConnection(String.format("/verify?license=%s&rep_uuid=%s",
                    URLEncoder.encode(String.valueOf(licenseKey), "UTF-8"),
                    URLEncoder.encode(String.valueOf(repUuid), "UTF-8")), "GET");
            if (conn.getResponseCode() == 200) { // Success
                String response = this.getStringData(conn);
                // Example body {"is_valid":true,"x":1}: the key's index plus its 11-character
                // length points just past the colon, and the comma search then isolates "true".
                int indexIsValid = response.indexOf("\"is_valid\":") + "\"is_valid\":".length();
                int commaIndex = response.indexOf(',', indexIsValid);
                // When no comma follows the value, the slice runs to the end of the body.
                String isValidString = response.substring(indexIsValid, commaIndex != -1 ? commaIndex : response.length());
                // parseBoolean ignores case and returns false for any text other than "true", so
                // an unrecognised value counts as invalid.
                isValid = Boolean.parseBoolean(isValidString.trim());
                System.out.println("Is Valid: " + isValid);
            }
        } catch (Exception ex) {
            // The exception is printed and swallowed, so the method returns the false default.
            System.out.println(ex.getMessage());
        } finally {
            // conn stays null if building the URL or encoding failed, so it is disconnected only
            // when a connection was actually opened.
            if (conn != null) {
                conn.disconnect();
            }
        } 
        return isValid;
    }
}
