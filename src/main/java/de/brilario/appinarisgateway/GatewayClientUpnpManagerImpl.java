/*
 * Drives a gateway's UPnP control point over WAMP: remote calls start a device search and fetch
 * the devices found, and a topic subscription reports search progress. Results go to
 * InvocationCallback objects, which are completed on success and failed with an InarisException on
 * error. Each callback is also kept in a field whose non-null value gates delivery, so destroy()
 * clearing them silences replies still in flight.
 */
package de.brilario.appinarisgateway;

import android.util.Log;

import de.brilario.appinarisgateway.model.GatewayClientUpnpDevice;
import de.brilario.common.InvocationCallback;
import de.brilario.exception.InarisException;
import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

public class GatewayClientUpnpManagerImpl implements GatewayClientUpnpManager {
    private final static String TAG = "GtwClientUpnpManager";
    private WampConnection mWampConnection = null;

    private OnSearchStateChangedCallback mSearchStateChangedCallback = null;
    private InvocationCallback<Boolean> mSearchDevicesInvocationCallback = null;
    private InvocationCallback<List<GatewayClientUpnpDevice>> mGetDevicesInvocationCallback = null;

    /**
     * Unlike the other managers, construction does not check the connection; each method checks it
     * instead.
     */
    public GatewayClientUpnpManagerImpl(WampConnection aConnection) {
        mWampConnection = aConnection;
    }

    @Override
    public void destroy() {
        // Unregistering throws Error on a closed connection; there the callback is only dropped.
        if (mWampConnection.isConnected()) {
            unregisterOnSearchStateChangedListener();
        }
        mSearchStateChangedCallback = null;
        mSearchDevicesInvocationCallback = null;
        mGetDevicesInvocationCallback = null;
    }

    @Override
    public void searchDevices(String aSearchTarget, final InvocationCallback<Boolean> aOnResult) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Call: UpnpManager:SearchDevices(" + aSearchTarget + ").");

        // Overwritten on every search; the reply handler checks this field but completes its own
        // aOnResult.
        mSearchDevicesInvocationCallback = aOnResult;

        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(aSearchTarget);

        mWampConnection.call("UpnpManager:SearchDevices", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "UpnpManager:SearchDevices success: " + aResult);

                if (mSearchDevicesInvocationCallback != null) {
                    // The first reply element is the server's boolean answer to starting the
                    // search, e.g. [true] completes with true.
                    aOnResult.completed((Boolean) ((List) aResult).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);

                if (mSearchDevicesInvocationCallback != null) {
                    aOnResult.failed(new InarisException("UpnpManager:SearchDevices(" + aSearchTarget + ") failed, errorUri: " + errorUri + "\nerrorDesc: " + errorDesc));
                }
            }
        }, rpcPayload);
    }

    @Override
    public void getDevices(final InvocationCallback<List<GatewayClientUpnpDevice>> aOnResult) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Call: UpnpManager:GetDevices().");

        mGetDevicesInvocationCallback = aOnResult;

        // GetDevices is sent an empty argument list.
        List<Object> rpcPayload = new ArrayList<Object>();

        mWampConnection.call("UpnpManager:GetDevices", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "UpnpManager:GetDevices success: " + aResult);

                List<GatewayClientUpnpDevice> list = new ArrayList<>();

                // Each device arrives as a list of one or two strings; entries of any other size
                // are logged and skipped, so the result can be shorter than the reply.
                for (Object deviceObject : (List) aResult) {
                    List deviceObjectList = (List) deviceObject;

                    switch (deviceObjectList.size()) {
                        case 1:
                            // With one element the same string fills both fields, e.g. ["a"] gives
                            // a device built from ("a", "a").
                            list.add(new GatewayClientUpnpDevice((String) deviceObjectList.get(0), (String) deviceObjectList.get(0)));
                            break;
                        case 2:
                            list.add(new GatewayClientUpnpDevice((String) deviceObjectList.get(0), (String) deviceObjectList.get(1)));
                            break;
                        default:
                            Log.e(TAG, "Invalid object received.");
                            break;
                    }
                }

                // The parsed list is built even when the slot was cleared, but it is delivered
                // only while the slot is non-null.
                if (mGetDevicesInvocationCallback != null) {
                    aOnResult.completed(list);
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);

                if (mGetDevicesInvocationCallback != null) {
                    aOnResult.failed(new InarisException("UpnpManager:GetDevices() failed, errorUri: " + errorUri + "\nerrorDesc: " + errorDesc));
                }
            }
        }, rpcPayload);
    }

    @Override
    public void registerOnSearchStateChangedListener(OnSearchStateChangedCallback aCallback) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        // The handler reads this field at each event, so clearing it stops delivery while the
        // subscription still exists.
        mSearchStateChangedCallback = aCallback;

        // Subscribes to the search state topic; events carry a list whose first element is the
        // numeric state.
        mWampConnection.subscribe("UpnpManager:SearchStateChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                Log.i(TAG, "StateChanged topic: " + topicUri + ", event: " + event);

                if (mSearchStateChangedCallback != null) {
                    // An event of [1] maps to SEARCH_STATE_SEARCHING; a code outside 0 to 3 makes
                    // getEnum throw inside the handler.
                    UPNP_CONTROL_POINT_SEARCH_STATE searchState = UPNP_CONTROL_POINT_SEARCH_STATE.getEnum((Integer) ((List) event).get(0));

                    mSearchStateChangedCallback.onStateChanged(searchState);
                }
            }
        });
        Log.i(TAG, "Upnp:SearchStateChanged registered.");
    }

    @Override
    public void unregisterOnSearchStateChangedListener() {
        // Requires a live connection, which is why destroy() checks before calling this.
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        /* Free reference */
        if (mSearchStateChangedCallback != null) {
            mSearchStateChangedCallback = null;
        }

        // Removes the subscription by topic name after the callback slot is cleared, so any event
        // handled in between is ignored.
        mWampConnection.unsubscribe("UpnpManager:SearchStateChanged");
        Log.i(TAG, "Upnp:SearchStateChanged unregistered.");
    }
}
