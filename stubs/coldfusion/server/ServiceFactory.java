// Stand-in for the ColdFusion runtime's service factory. It is not part of the app server: a test
// application carries it so the server's licence hand-over (WebAppEngine.ContextInitHelper) has a
// licence service to call.
package coldfusion.server;

/**
 * Hands out the licence service, the only service the app server uses.
 */
public class ServiceFactory {

    private static final LicenseService licenseService = new LicenseService();

    public static LicenseService getLicenseService() {
        return licenseService;
    }

    /**
     * Records the licence key it is given.
     */
    public static class LicenseService {

        private volatile String licenseKey;

        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        public String getLicenseKey() {
            return licenseKey;
        }
    }
}
