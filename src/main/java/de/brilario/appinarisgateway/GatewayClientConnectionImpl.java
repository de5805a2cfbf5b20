package de.brilario.appinarisgateway;

import android.util.Log;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

/**
 * @see GatewayClientConnection
 *
 */
public class GatewayClientConnectionImpl implements GatewayClientConnection {

    /**
     * Logging tag
     */
    private static final String TAG = "GtwClientConnection";

    /**
     * WampConnection Object holding all WAMP metadata.
     */
    private WampConnection mWampConnection = null;

    /**
     * Connected Status
     */
    private boolean mConnected = false;

    /**
     * Connection String
     */
    private String mConnectionString = "";

    /**
     * Service Manager Object
     */
    private GatewayClientServiceManager mServiceManager = null;

    /**
     * Session Manager Object
     */
    private GatewayClientSessionManager mSessionManager = null;

    /**
     * Epg Manager Object
     */
    private GatewayClientEpgManager mEpgManager = null;

    /**
     * Tuner Manager Object
     */
    private GatewayClientTunerManager mTunerManager = null;

    /**
     * Network Manager Object
     */
    private GatewayClientNetworkManager mNetworkManager = null;

    /**
     * UPnP Manager Object
     */
    private GatewayClientUpnpManager mUpnpManager = null;

    /**
     * Connect Callback Object
     */
    private OnConnectCallback mOnConnectCallback = null;

    /**
     * @see GatewayClientConnection
     */
    public GatewayClientConnectionImpl() {
        // The fields already hold these values from their initializers, so a new instance starts
        // disconnected with no managers and no callback.
        mConnectionString = "";
        mWampConnection = null;
        mConnected = false;
        mServiceManager = null;
        mSessionManager = null;
        mEpgManager = null;
        mTunerManager = null;
        mNetworkManager = null;
        mUpnpManager = null;
        Log.i(TAG, "Initiated Connection successfully.");
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public void connect(final String aHost, final int aPort, final String aClientName, final OnConnectCallback onConnect) {
        Log.i(TAG, "Establishing a new connection: connect(" + aHost +", " + String.valueOf(aPort) + ", " + aClientName + ").");
        // The callback is stored before the mConnected check, so even a rejected second connect()
        // replaces it, and later onClose events of the live connection go to the new callback.
        mOnConnectCallback = onConnect;

        // When a connection is already open, the caller gets onConnect(false) synchronously and
        // the existing connection is left untouched.
        if (mConnected){
            Log.e(TAG, "Connection already established.");
            if (mOnConnectCallback != null) {
                mOnConnectCallback.onConnect(false);
            }
        }
        else {
            // An earlier WampConnection, still opening or closed, is disconnected and replaced;
            // this is reached only when mConnected is false. Its handler no longer counts.
            mConnectionString = "ws://" + aHost + ":" + Integer.toString(aPort);
            Log.i(TAG, "Connecting to gateway: " + mConnectionString);
            if (mWampConnection != null) {
                mWampConnection.disconnect();
            }
            // The handler keeps this local reference so it can tell whether it still belongs to
            // the current connection when its events arrive.
            final WampConnection wampConnection = new WampConnection();
            mWampConnection = wampConnection;
            mWampConnection.connect(mConnectionString, new Wamp.ConnectionHandler() {
                @Override
                public void onOpen() {
                    // Example: connect() to A, then connect() to B before A opens; A's late onOpen
                    // sees A != mWampConnection (B) and returns, so it neither sets mConnected nor
                    // calls back.
                    if (wampConnection != mWampConnection) {
                        return;
                    }
                    // mConnected becomes true only here, so isConnected() stays false until the
                    // server has accepted the connection.
                    mConnected = true;
                    if (mOnConnectCallback != null) {
                        mOnConnectCallback.onConnect(true);
                    }
                }
                @Override
                public void onClose(int code,
                        String reason) {
                    Log.i(TAG, "Connection.onClose(" + String.valueOf(code) + ", " + reason + ").");
                    if (wampConnection != mWampConnection) {
                        return;
                    }
                    mConnected = false;

                    // The managers are only dropped, not destroyed, because their unsubscribe
                    // calls need an open connection; mWampConnection stays set, so the next
                    // connect() disconnects it before replacing it.
                    mServiceManager = null;
                    mSessionManager = null;
                    mEpgManager = null;
                    mTunerManager = null;
                    mNetworkManager = null;
                    mUpnpManager = null;

                    // Close codes reported by the WAMP connection handler
                    switch (code) {
                    case Wamp.ConnectionHandler.CLOSE_NORMAL:
                        Log.i(TAG, "Connection was closed normally.");
                        break;
                    case Wamp.ConnectionHandler.CLOSE_CANNOT_CONNECT:
                        Log.e(TAG, "Connection could not be established in the first place.");
                        break;
                    case Wamp.ConnectionHandler.CLOSE_CONNECTION_LOST:
                        Log.w(TAG, "A previously established connection was lost unexpected.");
                        break;
                    case Wamp.ConnectionHandler.CLOSE_PROTOCOL_ERROR:
                        Log.e(TAG, "The connection was closed because a protocol violation occurred.");
                        break;
                    case Wamp.ConnectionHandler.CLOSE_INTERNAL_ERROR:
                        Log.e(TAG, "Internal error.");
                        break;
                    case Wamp.ConnectionHandler.CLOSE_SERVER_ERROR:
                        Log.e(TAG, "Server returned error while connecting.");
                        break;
                    case Wamp.ConnectionHandler.CLOSE_RECONNECT:
                        Log.w(TAG, "Server connection lost, scheduled reconnect.");
                        break;
                    // Any other code is logged as unknown but is still forwarded to onClose below.
                    default:
                        Log.e(TAG, "Unknown Status.");
                        break;
                    }

                    // State is cleared before the caller hears the code, so isConnected() called
                    // inside onClose already returns false.
                    if (mOnConnectCallback != null) {
                        mOnConnectCallback.onClose(code);
                    }
                }
            });
        }
    }

    /**
     * @see GatewayClientConnection
     */
     @Override
    public boolean disconnect() {
        // The result is true only when an open connection was closed; cancelling a connection that
        // is still opening still returns false.
        boolean status = false;
        Log.i(TAG, "Closing connection: disconnect().");

        if (!mConnected){
            Log.e(TAG, "No gateway connection.");
            // A connection still opening is closed, and its callback dropped, so it never reports.
            if (mWampConnection != null) {
                mOnConnectCallback = null;
                mWampConnection.disconnect();
                // With the field cleared, the identity check in this connection's onClose fails
                // and the handler returns without touching state.
                mWampConnection = null;
            }
        }
        else{
            // The managers are destroyed while mConnected is still true and mWampConnection is
            // still set, because the managers' destroy() unsubscribes only while the connection
            // is open.
            if (mServiceManager != null){
                mServiceManager.destroy();
                mServiceManager = null;
            }

            if (mSessionManager != null){
                mSessionManager.destroy();
                mSessionManager = null;
            }

            if (mEpgManager != null){
                mEpgManager.destroy();
                mEpgManager = null;
            }

            if (mTunerManager != null){
                mTunerManager.destroy();
                mTunerManager = null;
            }

            if (mNetworkManager != null){
                mNetworkManager.destroy();
                mNetworkManager = null;
            }

            if (mUpnpManager != null){
                mUpnpManager.destroy();
                mUpnpManager = null;
            }

            mOnConnectCallback = null;
            mConnected = false;
            mWampConnection.disconnect();
            // Nulling the field makes the onClose that follows this disconnect fail the identity
            // check, and the callback is already null, so the caller gets no onClose for a
            // disconnect it asked for.
            mWampConnection = null;
            status = true;
        }
        return status;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public boolean isConnected(){
        // A false result is also written to the error log, so polling this while disconnected
        // fills the log.
        boolean status = false;

        if (!mConnected){
            Log.e(TAG, "No gateway connection.");
        }
        else{
            status = true;
        }

        return status;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public GatewayClientServiceManager getServiceManager() {
        // The same instance is returned on every call until disconnect() or onClose clears the
        // cache; it keeps the WampConnection that was current when it was built.
        if (mServiceManager == null){
            mServiceManager = new GatewayClientServiceManagerImpl(mWampConnection);
        }
        return mServiceManager;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public GatewayClientSessionManager getSessionManager() {
        if (mSessionManager == null) {
            mSessionManager = new GatewayClientSessionManagerImpl(mWampConnection);
        }
        return mSessionManager;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public GatewayClientEpgManager getEpgManager() {
        // The EPG manager constructor throws Error when the connection is not open, so this getter
        // should be used only after onConnect(true).
        if (mEpgManager == null){
            mEpgManager = new GatewayClientEpgManagerImpl(mWampConnection);
        }
        return mEpgManager;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public GatewayClientTunerManager getTunerManager() {
        if (mTunerManager == null){
            mTunerManager = new GatewayClientTunerManagerImpl(mWampConnection);
        }
        return mTunerManager;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public GatewayClientNetworkManager getNetworkManager() {
        if (mNetworkManager == null) {
            mNetworkManager = new GatewayClientNetworkManagerImpl(mWampConnection);
        }
        return mNetworkManager;
    }

    /**
     * @see GatewayClientConnection
     */
    @Override
    public GatewayClientUpnpManager getUpnpManager() {
        // Like the other getters, a manager created here is destroyed by disconnect() only if it
        // is still cached at that time.
        if (mUpnpManager == null) {
            mUpnpManager = new GatewayClientUpnpManagerImpl(mWampConnection);
        }
        return mUpnpManager;
    }
}
