package de.brilario.appinarisgateway;

import android.util.Log;

import de.brilario.appinarisgateway.model.GatewayClientMedia;
import de.brilario.common.InvocationCallback;
import de.brilario.exception.InarisException;
import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side proxy for one server-side media browser instance. Every call is sent over the shared
 * WAMP connection with the browser ID as its first argument, and the result reaches whatever
 * callback was stored last.
 */
public class GatewayClientMediaBrowserImpl implements GatewayClientMediaBrowser {

    private static final String TAG = "GtwClientMediaBrowser";

    /**
     * Set once in the constructor and never replaced. Every public method except getMediaBrowserId
     * and destroy dereferences it, so it must not be null.
     */
    private WampConnection mWampConnection = null;
    /**
     * Sent as the first payload element of every RPC so the server can tell which of its browser
     * instances is meant.
     */
    private int mMediaBrowserId = 0;

    private OnStateChangedCallback mStateChangedCallback = null;

    /**
     * Only one pending browse callback is kept. A second browse before the first answer arrives
     * replaces it, and both answers then go to the newer callback.
     */
    private InvocationCallback<Boolean> mBrowseInvocationCallback = null;
    /**
     * Same rule as for browse: a later getResult call replaces the callback that earlier pending
     * answers will reach.
     */
    private InvocationCallback<List<GatewayClientMedia>> mGetResultInvocationCallback = null;

    /**
     * Constructor.
     *
     * @param aConnection     WampConnection object
     * @param aMediaBrowserId instance ID created by server side returned by
     *                        {@link de.brilario.appinarisgateway.GatewayClientSessionManager#createMediaBrowser}
     * @param aName           name of this instance (not used)
     */
    public GatewayClientMediaBrowserImpl(WampConnection aConnection, int aMediaBrowserId, String aName) {
        mWampConnection = aConnection;
        mMediaBrowserId = aMediaBrowserId;
    } // GatewayClientMediaBrowserImpl()

    /**
     * Destroy callback registrations.
     */
    public void destroy() {
        // Unregistering throws an Error when the connection is already down; there the state
        // callback is only dropped.
        if (mWampConnection.isConnected()) {
            unregisterOnStateChangedListener();
        }
        mStateChangedCallback = null;

        // Clearing these makes any answer that arrives after destroy be logged and dropped instead
        // of delivered.
        mBrowseInvocationCallback = null;
        mGetResultInvocationCallback = null;
    } // destroy()

    /**
     * Returns the internal ID of the media browser instance. The ID is created by server side.
     *
     * @return a numeric ID representing an instance of the gateway core component MediaBrowser.
     */
    @Override
    public int getMediaBrowserId() {
        return mMediaBrowserId;
    } // getMediaBrowserId()

    /**
     * Use the media browser to browse for content.
     *
     * @param aStartIndex index of the first item to be selected
     * @param aCount      number of items to be selected
     * @param aOnResult   Callback to notify if the operation succeed.
     *                    The callback has one argument aBoolSuccess
     *                    - true if list of media content could be browsed, else false
     */
    @Override
    public void browse(final int aStartIndex,
                       final int aCount,
                       final InvocationCallback<Boolean> aOnResult) {
        // Fails fast with an Error, not an exception, so ordinary catch (Exception) blocks do not
        // catch it.
        if (!mWampConnection.isConnected()) throw new Error("Client is not connected.");

        Log.i(TAG, "Call: MediaBrowser.browse(" + String.valueOf(aStartIndex) + ", " + String.valueOf(aCount) + ").");

        // Stored in a field rather than captured by the handler, so destroy can stop later
        // delivery.
        mBrowseInvocationCallback = aOnResult;

        // Positional payload whose order is fixed: browser ID, start index, count. For example,
        // start 20 and count 10 send [id, 20, 10].
        final List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(mMediaBrowserId);
        rpcPayload.add(aStartIndex);
        rpcPayload.add(aCount);
        // The result is requested as a List. The server's boolean answer is expected as its first
        // element.
        mWampConnection.call("MediaBrowser:Browse", List.class, new Wamp.CallHandler() {

            @Override
            public void onResult(Object result) {
                Log.i(TAG, "MediaBrowser:browse success: " + result);
                // The handler reads the field at answer time, not at call time, so it reaches
                // whichever callback is current then.
                if (mBrowseInvocationCallback != null)
                    mBrowseInvocationCallback.completed(((List<Boolean>) result).get(0));
            } // onResult()

            @Override
            public void onError(String errorUri,
                                String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\n" +
                        "errorDesc: " + errorDesc);
                // The message repeats the original start index and count so the failure can be
                // matched to its request.
                if (mBrowseInvocationCallback != null)
                    mBrowseInvocationCallback.failed(new InarisException("MediaBrowser.browse(" +
                            String.valueOf(aStartIndex) + ", " + String.valueOf(aCount) + ") failed, " +
                            "errorUri: " + errorUri + "\n" + "errorDesc: " + errorDesc));
            } // onError()
        }, rpcPayload);
    } // browse()

    /**
     * Get the result(s) of a previous browse command.
     * Entries with one element use it as both values of the media item; entries with two
     * elements use them in order. Other entries are skipped.
     *
     * @param aOnResult on success
     *                  aList list of the results
     */
    @Override
    public void getResult(final InvocationCallback<List<GatewayClientMedia>> aOnResult) {
        if (!mWampConnection.isConnected()) throw new Error("Client is not connected.");

        Log.i(TAG, "Call: MediaBrowser.getResult().");

        // Replaces any callback still waiting from an earlier getResult call.
        mGetResultInvocationCallback = aOnResult;

        final List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(mMediaBrowserId);
        mWampConnection.call("MediaBrowser:GetResult", List.class, new Wamp.CallHandler() {

            @Override
            public void onResult(Object result) {
                Log.i(TAG, "MediaBrowser.getResult success: " + result);

                // Built fresh for each answer. An empty server list gives an empty list to the
                // callback, not null.
                List<GatewayClientMedia> list = new ArrayList<GatewayClientMedia>();
                // Each entry must itself be a List of Strings. Any other element type throws a
                // ClassCastException inside the handler.
                for (Object mediaObject : (List) result) {
                    List mediaObjectList = (List) mediaObject;
                    switch (mediaObjectList.size()) {
                        // A single string fills both fields of the media item. For example, ["a"]
                        // becomes GatewayClientMedia("a", "a").
                        case 1:
                            list.add(new GatewayClientMedia((String) mediaObjectList.get(0), (String) mediaObjectList.get(0)));
                            break;
                        case 2:
                            list.add(new GatewayClientMedia((String) mediaObjectList.get(0), (String) mediaObjectList.get(1)));
                            break;
                        // Entries with zero or more than two elements are logged and dropped, so
                        // the delivered list can be shorter than the server's.
                        default:
                            Log.e(TAG, "Invalid object received.");
                            break;
                    }
                }

                if (mGetResultInvocationCallback != null) mGetResultInvocationCallback.completed(list);
            } // onResult()

            @Override
            public void onError(String errorUri,
                                String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\n" +
                        "errorDesc: " + errorDesc);
                if (mGetResultInvocationCallback != null)
                    mGetResultInvocationCallback.failed(new InarisException("MediaBrowser.getResult() failed, " +
                            "errorUri: " + errorUri + "\n" + "errorDesc: " + errorDesc));
            } // onError()
        }, rpcPayload);
    } // getResult()

    /**
     * Register a {@link de.brilario.appinarisgateway.GatewayClientMediaBrowser.OnStateChangedCallback}-callback.
     * It will be called on every state change of the current media browser.
     * The callback will be registered for the topic "MediaBrowser:StateChanged".
     * Published events on this topic will create a mapped {@link List} containing the
     * oldState and newState of the current media browser instance:
     * List.at(0): int: oldState state before the state has changed
     * List.at(1): int: newState state after the state has changed
     *
     * @param aCallback the callback to be called on every state change
     */

    @Override
    public void registerOnStateChangedListener(OnStateChangedCallback aCallback) {
        if (!mWampConnection.isConnected()) throw new Error("Client is not connected.");

        // The field is set before subscribing so the first event can already reach it. A later
        // register replaces the callback without unsubscribing first.
        mStateChangedCallback = aCallback;

        // The topic carries no browser ID, so events for every media browser on this connection
        // reach this handler.
        mWampConnection.subscribe("MediaBrowser:StateChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                Log.i(TAG, "StateChanged topic: " + topicUri + ", event: " + event);
                if (mStateChangedCallback != null) {
                    // Expects a list whose first two elements are Integers: old state, then new
                    // state. Fewer elements throw inside the handler.
                    MEDIA_BROWSER_STATE oldState = MEDIA_BROWSER_STATE.getEnum((Integer) ((List) event).get(0));
                    MEDIA_BROWSER_STATE newState = MEDIA_BROWSER_STATE.getEnum((Integer) ((List) event).get(1));
                    mStateChangedCallback.onStateChanged(oldState, newState);
                }
            } // onEvent()
        });

        Log.i(TAG, "MediaBrowser:StateChanged registered.");
    } // registerOnStateChangedListener()

    /**
     * Unregister an already registered callback.
     */
    @Override
    public void unregisterOnStateChangedListener() {
        // Called from destroy only while the connection is live.
        if (!mWampConnection.isConnected()) throw new Error("Client is not connected.");

        if (mStateChangedCallback != null) mStateChangedCallback = null;

        // Unsubscribes by topic name only, which removes this connection's subscription to the
        // topic, not just this instance's.
        mWampConnection.unsubscribe("MediaBrowser:StateChanged");

        Log.i(TAG, "MediaBrowser:OnStateChanged unregistered.");
    } // unregisterOnStateChangedListener()

} // GatewayClientMediaBrowserImpl
