/*
 * Issues remote procedure calls to a gateway's SessionManager over a shared WAMP connection and
 * hands the answers to caller-supplied callbacks. Each public method first requires a live
 * connection, throwing Error otherwise. It then stores its callback in a per-operation field,
 * builds a positional argument list and sends the call. The result handler unpacks the reply list
 * and invokes the callback only while that field is non-null. Because the gate reads the shared
 * field rather than the handler's own argument, destroy() suppresses every reply still in flight,
 * and a newer call of the same method replaces the field that older pending replies are checked
 * against.
 */
package de.brilario.appinarisgateway;

import android.util.Log;

import de.brilario.appinarisgateway.GatewayClientSession.SESSION_TYPE;
import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

public class GatewayClientSessionManagerImpl implements GatewayClientSessionManager {
    private final static String TAG = "GtwClientSessionManager";
    private WampConnection mWampConnection = null;
    /**
     * One slot per operation; each is set when that operation starts and cleared by destroy(), and
     * a non-null value is what lets a pending reply reach its callback.
     */
    private OnCreateCallback mOnCreateCallback = null;
    private OnDestroyCallback mOnDestroyCallback = null;
    private OnGetSessionsCallback mOnGetSessionsCallback = null;
    private OnGetSessionByIdCallback mOnGetSessionByIdCallback = null;
    private OnGetUtcTimeCallback mOnGetUtcTimeCallback = null;
    private OnGetCoreVersionCallback mOnGetCoreVersionCallback = null;
    private OnCreateMediaBrowserCallback mOnCreateMediaBrowserCallback = null;
    private OnDestroyMediaBrowserCallback mOnDestroyMediaBrowserCallback = null;


    /**
     * Requires an already connected WampConnection and fails with Error otherwise; the same
     * connection is passed on to every session and media browser object this manager creates.
     */
    public GatewayClientSessionManagerImpl(WampConnection aConnection) {
        mWampConnection = aConnection;

        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "SessionManager instantiated successfully.");
    }

    @Override
    public void destroy() {
        // Only callbacks are dropped; no remote call is cancelled, so replies that still arrive
        // are logged but reach no callback.
        mOnCreateCallback = null;
        mOnDestroyCallback = null;
        mOnGetSessionsCallback = null;
        mOnGetSessionByIdCallback = null;
        mOnGetUtcTimeCallback = null;
        mOnGetCoreVersionCallback = null;
        mOnCreateMediaBrowserCallback = null;
        mOnDestroyMediaBrowserCallback = null;
    }

    @Override
    public void createSession(String aSessionName, SESSION_TYPE aSessionType, final OnCreateCallback onCreate) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Creating new gateway session...");
        Log.i(TAG, "Session name is set to: " + aSessionName);
        Log.i(TAG, "Session type is set to: " + aSessionType);
        Log.i(TAG, "Application type set to: SESSION_TYPE." + aSessionType.toString());

        mOnCreateCallback = onCreate;

        // Positional arguments: session name, session type, then the client's API version
        // constant.
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(aSessionName);
        rpcPayload.add(aSessionType);
        rpcPayload.add(GatewayClientConnection.API_VERSION);

        mWampConnection.call("SessionManager:CreateSession", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                // A reply such as [7] yields a session with id 7 bound to this connection, name
                // and type; a reply that is not a list with an Integer first element throws inside
                // the handler.
                GatewayClientSession session = new GatewayClientSessionImpl(mWampConnection, (Integer) ((List) aResult).get(0), aSessionName, aSessionType);

                // Gated on the field, not on onCreate: after destroy() the session object is still
                // built but never handed out.
                if (mOnCreateCallback != null) {
                    onCreate.onCreate(session);
                }

                Log.i(TAG, "CreateSession success: " + aResult);
            }

            // Failures are only logged; the callback has no form for a failure, so it is not
            // invoked.
            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    @Override
    public void destroySession(GatewayClientSession aSession, final OnDestroyCallback onDestroy) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Closing gateway session (id: " + aSession.getId() + ")");

        mOnDestroyCallback = onDestroy;

        // The only argument is the session's id.
        List<Integer> rpcPayload = new ArrayList<Integer>();
        rpcPayload.add(aSession.getId());

        mWampConnection.call("SessionManager:DestroySession", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "DestroySession success: " + aResult);

                //clean up objects
                aSession.destroy();

                // The local session is torn down before the callback runs; the reply's first
                // element is the server's boolean outcome, e.g. [true] reports true.
                if (mOnDestroyCallback != null) {
                    onDestroy.onDestroy((Boolean) ((List) aResult).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
                // A failed call is reported as false, and the local session is left intact because
                // its destroy() runs only on success.
                if (mOnDestroyCallback != null) {
                    onDestroy.onDestroy(false);
                }
            }
        }, rpcPayload);
    }

    @Override
    public void getSessions(final OnGetSessionsCallback onGetSessions) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Call: getSessions");

        // GetSessions takes a single null argument, so the list holds that one null rather than
        // being empty.
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add((Object) null);

        mOnGetSessionsCallback = onGetSessions;

        mWampConnection.call("SessionManager:GetSessions", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "GetSessions success: " + aResult);

                if (mOnGetSessionsCallback != null) {
                    // The whole reply list goes to the callback unparsed, so its element format is
                    // whatever the server sends.
                    onGetSessions.onGetSessions((List) aResult);
                }
            }

            // Errors are only logged; the callback is never told, as in the other getters here.
            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    @Override
    public void getSessionById(int aSessionId, final OnGetSessionByIdCallback onGetSessionById) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Call: getSessionById.");

        mOnGetSessionByIdCallback = onGetSessionById;

        // The only argument is the requested session id.
        List<Integer> rpcPayload = new ArrayList<Integer>();
        rpcPayload.add(aSessionId);

        mWampConnection.call("SessionManager:GetSessionById", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "GetSessionById success: " + aResult);

                if (mOnGetSessionByIdCallback != null) {
                    // As with GetSessions, the raw reply list is passed on.
                    onGetSessionById.onGetSessionById((List) aResult);
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    @Override
    public void getUtcTime(final OnGetUtcTimeCallback onGetUtcTime) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Call: getUtcTime.");

        mOnGetUtcTimeCallback = onGetUtcTime;

        // No argument list is passed to this call, unlike most calls here.
        mWampConnection.call("SessionManager:GetUtcTime", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "GetUtcTime success: " + aResult);

                if (mOnGetUtcTimeCallback != null) {
                    // The first element must arrive as an Integer, e.g. [1234] delivers 1234; any
                    // other type throws ClassCastException.
                    onGetUtcTime.onGetUtcTime((Integer) ((List) aResult).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        });
    }

    @Override
    public void getCoreVersion(final OnGetCoreVersionCallback onGetCoreVersion) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Call: getCoreVersion");

        mOnGetCoreVersionCallback = onGetCoreVersion;

        mWampConnection.call("SessionManager:GetCoreVersion", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "GetCoreVersion success: " + aResult);

                if (mOnGetCoreVersionCallback != null) {
                    // The first element is taken as the version string and must be a String.
                    onGetCoreVersion.onGetCoreVersion((String) ((List) aResult).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        });
    }

    @Override
    public void createMediaBrowser(String aName, final OnCreateMediaBrowserCallback aCallback) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Creating new gateway media browser name:" + aName);

        mOnCreateMediaBrowserCallback = aCallback;

        // The only argument is the browser name.
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(aName);

        mWampConnection.call("SessionManager:CreateMediaBrowser", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                // Same shape as session creation: reply [3] gives a media browser with id 3, built
                // even when the callback slot was cleared.
                GatewayClientMediaBrowser mediaBrowser = new GatewayClientMediaBrowserImpl(mWampConnection, (Integer) ((List) aResult).get(0), aName);

                if (mOnCreateMediaBrowserCallback != null) {
                    aCallback.onCreate(mediaBrowser);
                }

                Log.i(TAG, "CreateMediaBrowser success: " + aResult);
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    @Override
    public void destroyMediaBrowser(GatewayClientMediaBrowser aMediaBrowser, final OnDestroyMediaBrowserCallback aCallback) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        Log.i(TAG, "Destory media browser object (id: " + aMediaBrowser.getMediaBrowserId() + ")");

        mOnDestroyMediaBrowserCallback = aCallback;

        List<Integer> rpcPayload = new ArrayList<Integer>();
        rpcPayload.add(aMediaBrowser.getMediaBrowserId());

        mWampConnection.call("SessionManager:DestroyMediaBrowser", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object aResult) {
                Log.i(TAG, "DestroyMediaBrowser success: " + aResult);

                //unregister onStateChangedListener
                aMediaBrowser.unregisterOnStateChangedListener();

                // The browser's state listener is unregistered on success before the callback
                // fires; on error it stays registered and the callback receives false.
                if (mOnDestroyMediaBrowserCallback != null) {
                    aCallback.onDestroy((Boolean) ((List) aResult).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
                if (mOnDestroyMediaBrowserCallback != null) {
                    aCallback.onDestroy(false);
                }
            }
        }, rpcPayload);
    }
}
