/*
 * Contract for checking whether a license key is valid for a given repUuid.
 */
package gartalia;

public interface GartaliaApi {
    public boolean isLicenseValid(String licenseKey, String repUuid);
}
