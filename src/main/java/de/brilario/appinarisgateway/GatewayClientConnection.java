package de.brilario.appinarisgateway;

/**
 * A Connection to the Dream Inaris Gateway WAMP Server.
 *
 */
public interface GatewayClientConnection {

    /**
     * Inaris Gateway client API version.
     */
    public final String API_VERSION = "0.20.00";

    /**
     * Inaris Gateway client version.
     */
    public final String INARIS_GATEWAY_CLIENT_VERSION = "dev." + API_VERSION;

    /**
     * Callback for connect result.
     */
    public interface OnConnectCallback
    {
        /**
         * Invoked when a connection has been established.
         *
         * @param aSuccess
         *          {@code TRUE} on success, {@code FALSE} otherwise.
         */
        void onConnect(boolean aSuccess);

        /**
         * Invoked when the connection was closed.
         *
         * @param code  Close code as reported by the WAMP connection handler.
         */
        void onClose(int code);
    }

    /**
     * Establish a connection to an Inaris Gateway WAMP Server and and assign
     * the OnConnect callback. This operation is asynchronous.
     *
     * @param aHost
     *          Hostname.
     * @param aPort
     *          Port.
     * @param aClientName
     *          Name of client.
     * @param onConnect
     *          Callback object, which gets invoked on Socket Event.
     */
    public void connect(String aHost, int aPort, String aClientName, OnConnectCallback onConnect);

    /**
     * Disconnect from the Inaris Gateway WAMP Server.
     *
     * @return {@code TRUE} if disconnected, {@code FALSE} otherwise
     */
    public boolean disconnect();

    /**
     * Get flag if there is an established connection.
     *
     * @return {@code TRUE} if connected, {@code FALSE} otherwise
     */
    public boolean isConnected();

    /**
     * Access Inaris Gateway service functions.
     *
     * @return Inaris Gateway service functions.
     */
    public GatewayClientServiceManager getServiceManager();

    /**
     * Access Inaris Gateway tuner functions
     *
     * @return Inaris Gateway tuner functions.
     */
    public GatewayClientTunerManager getTunerManager();

    /**
     * Access Inaris Gateway electronic program guide functions.
     *
     * @return Inaris Gateway electronic program guide functions.
     */
    public GatewayClientEpgManager getEpgManager();

    /**
     * Access Inaris Gateway session functions.
     *
     * @return Inaris Gateway session functions.
     */
    public GatewayClientSessionManager getSessionManager();

    /**
     * Access Inaris Gateway network functions.
     *
     * @return Inaris Gateway network functions.
     */
    public GatewayClientNetworkManager getNetworkManager();

    /**
     * Access Inaris Gateway UPnP functions.
     *
     * @return Inaris Gateway UPnP functions.
     */
    public GatewayClientUpnpManager getUpnpManager();

}
