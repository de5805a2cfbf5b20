package de.brilario.appinarisgateway;

/**
 * Client access to the gateway's network settings.
 */
public interface GatewayClientNetworkManager {
    /**
     * Destroy all registrations.
     */
    void destroy();

    /**
     * Method to set network ip address (IPV4).
     * @param aIpAddress ipAddress which should be set
     * @param onSetIpAddress Callback will be invoked by implementation
     */
    void setNetworkIpAddress(String aIpAddress, OnSetIpAddressCallback onSetIpAddress);

    /**
     * Interface definition to be called when ip address has been set.
     */
    interface OnSetIpAddressCallback {
        /**
         * Called when ip address has been set.
         *
         * @param aBoolSuccess true if ip adress has been set; otherwise false.
         */
        void onSetIpAddress(boolean aBoolSuccess);
    }
}
