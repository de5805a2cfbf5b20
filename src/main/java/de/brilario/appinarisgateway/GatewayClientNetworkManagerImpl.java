package de.brilario.appinarisgateway;

import android.util.Log;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin proxy for the gateway RPC "NetworkManager:SetIpAddress". Only the most recent result
 * callback is kept.
 */
public class GatewayClientNetworkManagerImpl implements GatewayClientNetworkManager {
    private static final String TAG = "GtwClientNetworkManager";

    private WampConnection mConnection = null;
    private OnSetIpAddressCallback mOnSetIpAddressCallback = null;

    /**
     * Constructor.
     * @param aConnection WampConnection object
     */
    public GatewayClientNetworkManagerImpl(WampConnection aConnection) {
        mConnection = aConnection;
        // Construction itself requires a live connection, so an instance is never created while
        // disconnected.
        if (!mConnection.isConnected()) throw new Error("Client is not connected.");
        Log.i(TAG, "NetworkManager instantiated successfully.");
    } // GatewayClientNetworkManagerImpl()

    /**
     * Destroy all registrations.
     */
    @Override
    public void destroy() {
        // Later answers are dropped because the result handler checks this field.
        mOnSetIpAddressCallback = null;
    } // destroy()

    /**
     * Sets the network ip address at the gateway.
     *
     * @param aIpAddress ipAddress which should be set
     * @param onSetIpAddress Callback will be invoked by implementation
     */
    @Override
    public void setNetworkIpAddress(final String aIpAddress,
            final OnSetIpAddressCallback onSetIpAddress) {
        // Only logs. A null connection still fails on the next line with a NullPointerException.
        if (mConnection == null) Log.e(TAG, "invalid connection");
        if (!mConnection.isConnected()) throw new Error("Client is not connected.");

        Log.i(TAG, "Set ip address: " + aIpAddress);

        // Each answer goes to the callback of its own call; the stored one only tells whether the
        // manager was destroyed in the meantime.
        mOnSetIpAddressCallback = onSetIpAddress;
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(aIpAddress);
        mConnection.call("NetworkManager:SetIpAddress", List.class, new Wamp.CallHandler() {

            @Override
            public void onResult(Object result) {
                Log.i(TAG, "Set network ip success: " + result);
                if (mOnSetIpAddressCallback != null)
                    onSetIpAddress.onSetIpAddress(((List<Boolean>) result).get(0));
            } // onResult()

            @Override
            public void onError(String errorUri,
                    String errorDesc) {
                // An error is reported to the callback as a failed set.
                Log.e(TAG, "errorUri: " + errorUri + "\n" +
                        "errorDesc: " + errorDesc);
                if (mOnSetIpAddressCallback != null)
                    onSetIpAddress.onSetIpAddress(false);
            } // onError()
        }, rpcPayload);
    } // setNetworkIpAddress()
}
