/*
 * Declares the tuner manager calls, setting a tuner's address with a boolean result callback.
 */
package de.brilario.appinarisgateway;

public interface GatewayClientTunerManager {
    void setTunerIpAddress(int aTunerId, String aIpAddress, OnSetIpAddressCallback onSetIpAddress);

    void destroy();

    interface OnSetIpAddressCallback {
        void onSetIpAddress(boolean aValue);
    }
}
