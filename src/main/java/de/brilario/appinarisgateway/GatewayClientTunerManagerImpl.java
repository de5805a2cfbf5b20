/*
 * Sends a tuner's IP address to the gateway's TunerManager over an already connected WAMP
 * connection and reports the server's boolean answer through a callback. The callback is kept in a
 * field that destroy() clears, and results that arrive afterwards are logged but not delivered.
 */
package de.brilario.appinarisgateway;

import android.util.Log;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

public class GatewayClientTunerManagerImpl implements GatewayClientTunerManager {
    private final static String TAG = "GtwClientTunerManager";
    private WampConnection mWampConnection = null;
    private OnSetIpAddressCallback mOnSetIpAddressCallback;

    /**
     * Construction throws Error when the connection is not yet connected.
     */
    public GatewayClientTunerManagerImpl(WampConnection aConnection) {
        mWampConnection = aConnection;

        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "TunerManager instantiated successfully.");
    }

    @Override
    public void destroy() {
        mOnSetIpAddressCallback = null;
    }

    @Override
    public void setTunerIpAddress(int aTunerId, String aIpAddress, final OnSetIpAddressCallback onSetIpAddress) {
        if (mWampConnection == null) {
            Log.e(TAG, "invalid connection");
        }

        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Set ip address: " + aIpAddress + "at tuner id: " + aTunerId);

        // Each call overwrites this slot; every pending reply checks it but still calls its own
        // onSetIpAddress.
        mOnSetIpAddressCallback = onSetIpAddress;

        // Positional arguments: tuner id, then the address string.
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(aTunerId);
        rpcPayload.add(aIpAddress);

        mWampConnection.call("TunerManager:SetIpAddress", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "SetIpAddress success: " + aResult);

                if (mOnSetIpAddressCallback != null) {
                    // The reply's first element is the server's boolean, e.g. [true] reports true;
                    // a non-Boolean element throws ClassCastException in the handler.
                    onSetIpAddress.onSetIpAddress((Boolean) ((List) aResult).get(0));
                }
            }

            // An error is reported to the callback as a failed set.
            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
                if (mOnSetIpAddressCallback != null) {
                    onSetIpAddress.onSetIpAddress(false);
                }
            }
        }, rpcPayload);
    }
}
