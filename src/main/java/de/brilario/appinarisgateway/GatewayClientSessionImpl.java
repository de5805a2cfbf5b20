/*
 * Wraps one gateway session that runs on a WAMP connection from the Autobahn library. Each request
 * method sends a Session:* remote call, usually carrying this session's id, and passes the first
 * element of the returned list to the caller's callback. Each register method subscribes to a
 * Session:* topic, filters or normalizes every event list, and passes it on. Every request and
 * register or unregister method first checks the connection and throws Error if it is down. Each
 * request or event kind keeps its callback in a single field that the async handler reads only
 * when the reply or event arrives. destroy unsubscribes the six topics and then clears every
 * request callback.
 */
package de.brilario.appinarisgateway;

import android.util.Log;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

public class GatewayClientSessionImpl implements GatewayClientSession {
    private static final String TAG = "GtwClientSession";

    /**
     * The constructor replaces the instance created here, so every remote call and subscription
     * uses the connection passed in. Nothing in this class closes that connection.
     */
    private WampConnection mWampConnection = new WampConnection();

    /**
     * Sent as the first call argument by every request except sendPushContentEvent, and compared
     * against ids in incoming events to decide which events reach the callbacks.
     */
    private final int mId;
    private final String mName;
    private final SESSION_TYPE mSessionType;

    /**
     * Event callbacks, one per topic. Each topic handler reads its field when an event arrives, so
     * nulling a field, as the unregister methods do, makes later events for that topic a no-op
     * apart from logging.
     */
    private OnPushContentEventCallback mOnPushContentEvent = null;
    private OnSessionChangedCallback mOnSessionChanged = null;
    private OnSourceChangedCallback mOnSourceChanged = null;
    private OnApplicationChangedCallback mOnApplicationChanged = null;
    private OnStreamingStateChangedCallback mOnStreamingStateChanged = null;
    private OnBoundaryChangedCallback mOnBoundaryChanged = null;

    /**
     * Request callbacks, one per call kind. Each field holds only the most recent caller's
     * callback, so if two calls of the same kind are outstanding, both replies go to the later
     * callback.
     */
    private OnGetApplicationCallback mOnGetApplicationCallback = null;
    private OnSetApplicationCallback mOnSetApplicationCallback = null;
    private OnGetSourceCallback mOnGetSourceCallback = null;
    private OnSetSourceCallback mOnSetSourceCallback = null;
    private OnPlayCallback mOnPlayCallback = null;
    private OnStopCallback mOnStopCallback = null;
    private OnPauseCallback mOnPauseCallback = null;
    private OnGetPositionCallback mOnGetPositionCallback = null;
    private OnSetPositionCallback mOnSetPositionCallback = null;
    private OnSetSubtitleStcCallback mOnSetSubtitleStcCallback = null;
    private OnGetDurationCallback mOnGetDurationCallback = null;
    private OnGetStreamingStateCallback mOnGetStreamingStateCallback = null;
    private OnStartTeletextCallback mOnStartTeletextCallback = null;
    private OnStopTeletextCallback mOnStopTeletextCallback = null;
    private OnSendPushContentEventCallback mOnSendPushContentEventCallback = null;

    /**
     * aId stays fixed for the object's life and is what isMyId compares against. The connection
     * must be connected before any request or registration, because each of them checks it first.
     */
    public GatewayClientSessionImpl(WampConnection aConnection, int aId, String aName, SESSION_TYPE aSessionType) {
        mId = aId;
        mWampConnection = aConnection;
        mName = aName;
        mSessionType = aSessionType;
    }

    /**
     * Unsubscribing comes first, and each unregister throws Error when the connection is down. On
     * a disconnected connection, destroy therefore stops at the first unregister and the request
     * callbacks below stay set. Once the fields are cleared, replies to calls still in flight find
     * null and are only logged.
     */
    @Override
    public void destroy() {
        // unsubscribe all registered events
        unregisterOnPushContentEvent();
        unregisterOnSessionChanged();
        unregisterOnSourceChanged();
        unregisterOnApplicationChanged();
        unregisterOnStreamingStateChanged();
        unregisterOnBoundaryChanged();

        // delete all callback references
        mOnGetApplicationCallback = null;
        mOnSetApplicationCallback = null;
        mOnGetSourceCallback = null;
        mOnSetSourceCallback = null;
        mOnPlayCallback = null;
        mOnStopCallback = null;
        mOnPauseCallback = null;
        mOnGetPositionCallback = null;
        mOnSetPositionCallback = null;
        mOnSetSubtitleStcCallback = null;
        mOnGetDurationCallback = null;
        mOnGetStreamingStateCallback = null;
        mOnStartTeletextCallback = null;
        mOnStopTeletextCallback = null;
        mOnSendPushContentEventCallback = null;
    }

    /**
     * checks if the parameter session id is own session id
     *
     * @param aSessionId Session id to check
     * @return true - if session id is my session id
     *         false - if session id is not my session id
     */
    @Override
    public boolean isMyId(int aSessionId) {
        // A plain int comparison. The event handlers unbox event ids from Integer before calling
        // it, so a null id in an event throws NullPointerException in the handler.
        return mId == aSessionId;
    }

    /**
     * delivers this session id
     *
     * @return this session id
     */
    @Override
    public int getId() {
        return mId;
    }

    // Get Application
    @Override
    public void getApplication(OnGetApplicationCallback onGetApplication) {
        // Throws Error rather than an Exception, so a catch (Exception e) around these methods
        // does not catch it. The same check opens every request and register method below.
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.getApplication");
        // Stored before the call is sent so the handler can find it whenever the reply arrives.
        // The handler reads this field, not the parameter, so a later getApplication call
        // redirects this reply.
        mOnGetApplicationCallback = onGetApplication;

        // The payload is the one-element list [mId], for example [5] for session 5.
        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        // The reply is decoded as a List and only element 0 is used. Here it is a string that
        // APPLICATION_TYPE.getEnum turns into the enum passed to the callback.
        mWampConnection.call("Session:GetApplication", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {

                Log.i(TAG, "Call: GetApplication success:" + result);

                if (mOnGetApplicationCallback != null) {
                    mOnGetApplicationCallback.onGetApplication(APPLICATION_TYPE.getEnum((String)((List) result).get(0)));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                // Errors are only logged and the stored callback is not invoked, so a caller
                // waiting on it hears nothing on failure. Every request handler below behaves the
                // same way.
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Set Application
    @Override
    public void setApplication(APPLICATION_TYPE aApplicationType, OnSetApplicationCallback onSetApplication) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.setApplication");
        mOnSetApplicationCallback = onSetApplication;

        // The payload is [mId, application name], where the name comes from the enum's toString.
        // aApplicationType must be non-null because toString is called on it.
        List<Object> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);
        rpcPayload.add(aApplicationType.toString());


        mWampConnection.call("Session:SetApplication", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "SetApplication success: " + result);

                if (mOnSetApplicationCallback != null) {
                    // Unlike getApplication, this passes the reply's first element on as a raw
                    // String without mapping it to an enum.
                    mOnSetApplicationCallback.onSetApplication((String)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Get Source
    @Override
    public void getSource(OnGetSourceCallback onGetSource) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.getSource");
        mOnGetSourceCallback = onGetSource;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        // The source comes back as a String in element 0 and reaches the callback unchanged.
        mWampConnection.call("Session:GetSource", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "GetSource success: " + result);

                if (mOnGetSourceCallback != null) {
                    mOnGetSourceCallback.onGetSource((String)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Set Source
    @Override
    public void setSource(String aSource, OnSetSourceCallback onSetSource) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.setSource" + aSource);
        mOnSetSourceCallback = onSetSource;

        // The payload is [mId, aSource]. aSource is added exactly as given, null included.
        List<Object> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);
        rpcPayload.add(aSource);

        mWampConnection.call("Session:SetSource", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "SetSource success: " + result);

                if (mOnSetSourceCallback != null) {
                    // The reply's first element must be a Boolean. Any other type makes this cast
                    // throw ClassCastException inside the handler, and the callback is not called.
                    // The same holds for every Boolean reply below.
                    mOnSetSourceCallback.onSetSource((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Call Play
    @Override
    public void play(OnPlayCallback onPlay) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.Play");
        mOnPlayCallback = onPlay;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        // Play, stop and pause share one shape: the payload is [mId] and the reply's first element
        // is cast to Boolean. Each uses its own callback field.
        mWampConnection.call("Session:Play", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "Play success: " + result);

                if (mOnPlayCallback != null) {
                    mOnPlayCallback.onPlay((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Call Stop
    @Override
    public void stop(OnStopCallback onStop) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.Stop");
        mOnStopCallback = onStop;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        // Same flow as play but on Session:Stop. Because the callback fields are separate, a
        // pending play reply still reaches the play callback.
        mWampConnection.call("Session:Stop", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "Stop success: " + result);

                if (mOnStopCallback != null) {
                    mOnStopCallback.onStop((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Pause
    @Override
    public void pause(OnPauseCallback onPause) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.Pause");
        mOnPauseCallback = onPause;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        // Same flow as play and stop, on Session:Pause with mOnPauseCallback.
        mWampConnection.call("Session:Pause", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "Pause success: " + result);

                if (mOnPauseCallback != null) {
                    mOnPauseCallback.onPause((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Get Position
    @Override
    public void getPosition(OnGetPositionCallback onGetPosition) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.getPosition");
        mOnGetPositionCallback = onGetPosition;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        mWampConnection.call("Session:GetPosition", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "GetPosition success: " + result);

                if (mOnGetPositionCallback != null) {
                    // The position is cast to Integer, so the reply must decode as an Integer. A
                    // value decoded as Long or Double fails the cast, whereas getDuration accepts
                    // any Number.
                    mOnGetPositionCallback.onGetPosition((Integer)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Set Position
    @Override
    public void setPosition(long aPosition, OnSetPositionCallback onSetPosition) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.setPosition");
        mOnSetPositionCallback = onSetPosition;

        List<Object> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);
        // aPosition is boxed to Long, so the payload is [Integer mId, Long position], for example
        // [5, 120000L].
        rpcPayload.add(aPosition);

        mWampConnection.call("Session:SetPosition", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "SetPosition success: " + result);

                if (mOnSetPositionCallback != null) {
                    mOnSetPositionCallback.onSetPosition((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Set Subtitle STC
    @Override
    public void setSubtitleStc(long aStc, OnSetSubtitleStcCallback onSetSubtitleStc) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.setSubtitleStc");
        mOnSetSubtitleStcCallback = onSetSubtitleStc;

        List<Object> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);
        // Same payload shape as setPosition: [mId, aStc], with the long boxed as Long.
        rpcPayload.add(aStc);

        mWampConnection.call("Session:SetSubtitleStc", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "SetSubtitleStc success: " + result);

                if (mOnSetSubtitleStcCallback != null) {
                    mOnSetSubtitleStcCallback.onSetSubtitleStc((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Get Duration
    @Override
    public void getDuration(OnGetDurationCallback onGetDuration) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.getDuration");
        mOnGetDurationCallback = onGetDuration;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        mWampConnection.call("Session:GetDuration", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "GetDuration success: " + result);

                if (mOnGetDurationCallback != null) {
                    // Number.longValue accepts an Integer, Long or Double reply. A Double is
                    // truncated, so 95.7 becomes 95.
                    mOnGetDurationCallback.onGetDuration(((Number) ((List) result).get(0)).longValue());
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Get Streaming State
    @Override
    public void getStreamingState(OnGetStreamingStateCallback onGetStreamingState) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.getStreamingState");
        mOnGetStreamingStateCallback = onGetStreamingState;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        mWampConnection.call("Session:GetStreamingState", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "GetStreamingState success: " + result);

                if (mOnGetStreamingStateCallback != null) {
                    // The state string in element 0 is mapped through STREAMING_STATE.getEnum
                    // before it reaches the callback.
                    mOnGetStreamingStateCallback.onGetStreamingState(STREAMING_STATE.getEnum((String)((List) result).get(0)));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Start Teletext
    @Override
    public void startTeletext(String aPath, OnStartTeletextCallback onStartTeletext) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.startTeletext");
        mOnStartTeletextCallback = onStartTeletext;

        List<Object> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);
        // The payload is [mId, aPath], with aPath added as given.
        rpcPayload.add(aPath);

        mWampConnection.call("Session:StartTeletext", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "StartTeletext success: " + result);

                if (mOnStartTeletextCallback != null) {
                    mOnStartTeletextCallback.onStartTeletext((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Stop Teletext
    @Override
    public void stopTeletext(OnStopTeletextCallback onStopTeletext) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.stopTeletext");
        mOnStopTeletextCallback = onStopTeletext;

        List<Integer> rpcPayload = new ArrayList<>();
        rpcPayload.add(mId);

        // No path is sent; the payload is just [mId]. The reply is handled like the other Boolean
        // replies.
        mWampConnection.call("Session:StopTeletext", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "StopTeletext success: " + result);

                if (mOnStopTeletextCallback != null) {
                    mOnStopTeletextCallback.onStopTeletext((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    /**
     * Unlike the other requests, the payload starts with aDestinationSessionId instead of mId, in
     * this order: destination, application name, streaming state name, source, position boxed as
     * Long, comment, force. aApplication and aStreamingState must be non-null because toString is
     * called on both.
     */
    @Override
    public void sendPushContentEvent(int aDestinationSessionId, APPLICATION_TYPE aApplication, STREAMING_STATE aStreamingState, String aSource, long aPosition, String aComment, boolean aForce, OnSendPushContentEventCallback onSendPushContentEvent) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: Session.sendPushContentEvent");
        mOnSendPushContentEventCallback = onSendPushContentEvent;

        List<Object> rpcPayload = new ArrayList<>();
        rpcPayload.add(aDestinationSessionId);
        rpcPayload.add(aApplication.toString());
        rpcPayload.add(aStreamingState.toString());
        rpcPayload.add(aSource);
        rpcPayload.add(aPosition);
        rpcPayload.add(aComment);
        rpcPayload.add(aForce);

        mWampConnection.call("Session:SendPushContentEvent", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                Log.i(TAG, "SendPushContentEvent success: " + result);

                if (mOnSendPushContentEventCallback != null) {
                    mOnSendPushContentEventCallback.onSendPushContentEvent((Boolean)((List) result).get(0));
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\nerrorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    // Register the OnPushContentEvent event
    @Override
    public void registerOnPushContentEvent(OnPushContentEventCallback onPushContentEvent) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        // Set before subscribing so that the first event delivered already finds the callback.
        mOnPushContentEvent = onPushContentEvent;

        mWampConnection.subscribe("Session:OnPushContentEvent", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                // The handler reads the event list as index 0 sender id, index 1 destination id,
                // index 2 application and index 3 streaming state. It keeps events addressed to
                // this session, plus events with destination 0 from any other sender. With mId 5:
                // [3,5,...] and [3,0,...] are delivered, while [5,0,...] and [3,7,...] are
                // dropped.
                Log.i(TAG, "OnPushContentEvent topic: " + topicUri + ", event: " + event);

                // check if we send the PushContent by our self
                if (isMyId((Integer)((List) event).get(1)) || (
                        0 == (Integer)((List) event).get(1) &&
                        !isMyId((Integer)((List) event).get(0))
                        )) {
                    // Elements 2 and 3 are rewritten in place to their getEnum(...).toString()
                    // form. The callback therefore receives the same list object the library
                    // delivered, already mutated.
                    if (mOnPushContentEvent != null) {
                        ((List) event).set(2, APPLICATION_TYPE.getEnum((String) ((List) event).get(2)).toString());
                        ((List) event).set(3, STREAMING_STATE.getEnum((String) ((List) event).get(3)).toString());

                        mOnPushContentEvent.onPushContentEvent((List) event);
                    }
                }
            }
        });

        Log.i(TAG, "Session:OnPushContentEvent registered.");
    }

    // Unregister the OnPushContentEvent event
    @Override
    public void unregisterOnPushContentEvent() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        // The callback is cleared before unsubscribing, so an event delivered in between finds a
        // null field and is dropped. Every unregister method below follows this order.
        if (mOnPushContentEvent != null) {
            mOnPushContentEvent = null;
        }

        // The subscription is removed by topic name alone; no handler reference is passed.
        mWampConnection.unsubscribe("Session:OnPushContentEvent");

        Log.i(TAG, "Session:OnPushContentEvent unregistered.");
    }

    // Register the SessionChanged event
    @Override
    public void registerOnSessionChanged(OnSessionChangedCallback onSessionChanged) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        mOnSessionChanged = onSessionChanged;

        // SessionChanged events are not filtered by sender. Each one reaches the callback once a
        // callback is set.
        mWampConnection.subscribe("Session:SessionChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                Log.i(TAG, "SessionChanged topic: " + topicUri + ", event: " + event);

                if (mOnSessionChanged != null) {
                    ((List) event).set(1, SESSION_STATE.getEnum((String) ((List) event).get(1)).toString());
                    mOnSessionChanged.onSessionChanged((List) event);
                }
            }
        });

        Log.i(TAG, "Session:SessionChanged registered.");
    }

    // Unregister the SessionChanged event
    @Override
    public void unregisterOnSessionChanged() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        if (mOnSessionChanged != null) {
            mOnSessionChanged = null;
        }

        // Cleared by destroy as the second of its six unsubscribes.
        mWampConnection.unsubscribe("Session:SessionChanged");

        Log.i(TAG, "Session:SessionChanged unregistered.");
    }

    // Register the SourceChanged event
    @Override
    public void registerOnSourceChanged(OnSourceChangedCallback onSourceChanged) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        mOnSourceChanged = onSourceChanged;

        mWampConnection.subscribe("Session:SourceChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                // Events whose index 0 equals this session's id are dropped, so changes this
                // session sent itself do not come back. With mId 5, [5,...] is skipped and [3,...]
                // is delivered unchanged.
                Log.i(TAG, "SourceChanged topic: " + topicUri + ", event: " + event);

                // check if we send the SourceChanged by our self
                if (mOnSourceChanged != null && !isMyId((Integer)((List) event).get(0))) {
                    mOnSourceChanged.onSourceChanged((List) event);
                }
            }
        });

        Log.i(TAG, "Session:SourceChanged registered.");
    }

    // Unregister the SourceChanged event
    @Override
    public void unregisterOnSourceChanged() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        if (mOnSourceChanged != null) {
            mOnSourceChanged = null;
        }

        // Called by destroy; unsubscribes regardless of whether registerOnSourceChanged ran
        // before.
        mWampConnection.unsubscribe("Session:SourceChanged");

        Log.i(TAG, "Session:SourceChanged unregistered.");
    }

    // Register the ApplicationChanged event
    @Override
    public void registerOnApplicationChanged(OnApplicationChangedCallback onApplicationChanged) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        mOnApplicationChanged = onApplicationChanged;

        mWampConnection.subscribe("Session:ApplicationChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                // Uses the same sender filter as SourceChanged. Element 1 is also normalized in
                // place through APPLICATION_TYPE.getEnum before the list is passed on.
                Log.i(TAG, "ApplicationChanged topic: " + topicUri + ", event: " + event);

                // check if we send the ApplicationChanged by our self
                if (mOnApplicationChanged != null && !isMyId((Integer)((List) event).get(0))) {
                    ((List) event).set(1, APPLICATION_TYPE.getEnum((String) ((List) event).get(1)).toString());
                    mOnApplicationChanged.onApplicationChanged((List) event);
                }
            }
        });

        Log.i(TAG, "Session:ApplicationChanged registered.");
    }

    // Unregister the ApplicationChanged event
    @Override
    public void unregisterOnApplicationChanged() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        if (mOnApplicationChanged != null) {
            mOnApplicationChanged = null;
        }

        // The same clear-then-unsubscribe order as the other unregister methods.
        mWampConnection.unsubscribe("Session:ApplicationChanged");

        Log.i(TAG, "Session:ApplicationChanged unregistered.");
    }

    // Register the StreamingStateChanged event
    @Override
    public void registerOnStreamingStateChanged(OnStreamingStateChangedCallback onStreamingStateChanged) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        mOnStreamingStateChanged = onStreamingStateChanged;

        mWampConnection.subscribe("Session:StreamingStateChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                // Uses the same sender filter. Element 1 is normalized in place through
                // STREAMING_STATE.getEnum before delivery.
                Log.i(TAG, "StreamingStateChanged topic: " + topicUri + ", event: " + event);

                // check if we send the StreamingStateChanged by our self
                if (mOnStreamingStateChanged != null && !isMyId((Integer)((List) event).get(0))) {
                    ((List) event).set(1, STREAMING_STATE.getEnum((String) ((List) event).get(1)).toString());
                    mOnStreamingStateChanged.onStreamingStateChanged((List) event);
                }
            }
        });

        Log.i(TAG, "Session:StreamingStateChanged registered.");
    }

    // Unregister the StreamingStateChanged event
    @Override
    public void unregisterOnStreamingStateChanged() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        if (mOnStreamingStateChanged != null) {
            mOnStreamingStateChanged = null;
        }

        // Called by destroy before the boundary topic, which is the last to be unsubscribed.
        mWampConnection.unsubscribe("Session:StreamingStateChanged");

        Log.i(TAG, "Session:StreamingStateChanged unregistered.");
    }

    // Register the BoundaryChanged event
    @Override
    public void registerOnBoundaryChanged(OnBoundaryChangedCallback onBoundaryChanged) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        mOnBoundaryChanged = onBoundaryChanged;

        mWampConnection.subscribe("Session:BoundaryChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                // BoundaryChanged is not filtered by sender, like SessionChanged. Element 1 is
                // normalized in place through BOUNDARY.getEnum.
                Log.i(TAG, "BoundaryChanged topic: " + topicUri + ", event: " + event);

                if (mOnBoundaryChanged != null) {
                    ((List) event).set(1, BOUNDARY.getEnum((String) ((List) event).get(1)).toString());
                    mOnBoundaryChanged.onBoundaryChanged((List) event);
                }
            }
        });

        Log.i(TAG, "Session:BoundaryChanged registered.");
    }

    // Unregister the BoundaryChanged event
    @Override
    public void unregisterOnBoundaryChanged() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        if (mOnBoundaryChanged != null) {
            mOnBoundaryChanged = null;
        }

        // This is the final unsubscribe that destroy performs before it clears the request
        // callbacks.
        mWampConnection.unsubscribe("Session:BoundaryChanged");

        Log.i(TAG, "Session:BoundaryChanged unregistered.");
    }
}
