/*
 * Base URL and the Basic authentication username and password read by ZallalioApiImpl.
 */
package zallalio;

public class ZallalioProperties {
    public static final String BASE_URL = "http://localhost:17001";
    public static final String API_USERNAME = "YOUR_API_USERNAME";
    public static final String API_PASSWORD = "YOUR_API_PASSWORD";
}
