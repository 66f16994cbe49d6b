/*
 * Base URL and Authorization token that GartaliaApiImpl reads for every request.
 */
package gartalia;

public class GartaliaProperties {
    public static final String BASE_URL = "http://license-server.example:9998/api/v1/license";
    public static final String API_CLIENT_TOKEN = "YOUR_API_CLIENT_TOKEN";
}
