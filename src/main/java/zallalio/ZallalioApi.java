/*
 * Contract for reading the service version and health, and for triggering a schema update.
 */
package zallalio;

public interface ZallalioApi {
    public String getApiVersion() throws Exception;
    public boolean getApiIsRunning() throws Exception;
    public String updateSchema();
}
