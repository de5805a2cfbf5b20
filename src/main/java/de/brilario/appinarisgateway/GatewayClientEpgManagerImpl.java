/*
 * Wraps EPG remote procedure calls and event subscriptions over a WampConnection handed in by the
 * connection object. Each get method checks that the connection is open, sends a positional list
 * payload to an "EpgManager:" procedure and turns reply lists into GatewayClientProgram objects
 * through toGatewayProgram. The register methods subscribe to server topics and forward events to
 * a stored callback that is read when each event arrives. destroy() unsubscribes while the
 * connection is open and nulls every stored callback, so replies and events arriving afterwards
 * are dropped. The constructor and every public method but destroy() throw Error when the
 * connection is not open.
 */
package de.brilario.appinarisgateway;

import android.util.Log;

import de.brilario.appinarisgateway.model.GatewayClientProgram;
import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * @see de.brilario.appinarisgateway.GatewayClientEpgManager
 *
 */
public class GatewayClientEpgManagerImpl implements GatewayClientEpgManager {

    /**
     * Logging tag
     */
    private static final String TAG = "GtwEpgManager";

    /**
     * WampConnection Object holding the connection metadata.
     */
    private WampConnection mWampConnection = null;

    /**
     * On Now Next Updated Callback Object
     */
    private OnNowNextUpdateChangedCallback mOnNowNextUpdateChanged = null;

    /**
     * On Schedule Updated Callback Object
     */
    private OnScheduleUpdateChangedCallback mOnScheduleUpdateChanged = null;

    /**
     * On Program Now Callback Object
     */
    private OnGetProgNowCallback mOnGetProgNowCallback = null;

    /**
     * On Program Next Callback Object
     */
    private OnGetProgNextCallback mOnGetProgNextCallback = null;

    /**
     * On Program At Time Callback Object
     */
    private OnGetProgAtCallback mOnGetProgAtCallback = null;

    /**
     * On Program List Callback Object
     */
    private OnGetProgListCallback mOnGetProgListCallback = null;

    /**
     * @see GatewayClientEpgManager
     */
    public GatewayClientEpgManagerImpl(WampConnection aConnection) {
        // The connection is shared with the connection object; this class subscribes and
        // unsubscribes on it but never disconnects it.
        mWampConnection = aConnection;

        // Error is not an Exception, so a catch (Exception) around manager creation does not stop
        // this failure.
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "EpgManager instantiated successfully.");
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void destroy() {
        // Both unregister calls throw Error when the connection is closed, so on a closed
        // connection the event callbacks are only dropped.
        if (mWampConnection.isConnected()) {
            unregisterOnNowNextUpdateChanged();
            unregisterOnScheduleUpdateChanged();
        }
        // With the fields null, replies still in flight fail their null check in onResult and are
        // dropped, and event handlers stop forwarding.
        mOnNowNextUpdateChanged = null;
        mOnScheduleUpdateChanged = null;
        mOnGetProgNowCallback = null;
        mOnGetProgNextCallback = null;
        mOnGetProgAtCallback = null;
        mOnGetProgListCallback = null;
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void getProgNow(final int aServiceId, final OnGetProgNowCallback onGetProgNow) {

        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: getProgNow");

        // Each reply goes to the callback of its own request; the stored one only tells whether
        // the manager was destroyed in the meantime.
        mOnGetProgNowCallback = onGetProgNow;
        // The payload is the positional list [serviceId]; the gateway procedure gets no other
        // arguments.
        List<Integer> rpcPayload = new ArrayList<Integer>();
        rpcPayload.add(aServiceId);
        mWampConnection.call("EpgManager:GetProgNow", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                // A null reply, or one arriving after destroy(), is dropped silently and the
                // caller's callback is never invoked.
                if (result != null && mOnGetProgNowCallback != null) {
                    List programObject = (List) result;
                    // An empty result carries no program
                    if (programObject.size() != 0) {
                        onGetProgNow.onGetProgNow(toGatewayProgram(aServiceId, programObject));
                    }
                }
            }
            @Override
            public void onError(String errorUri, String errorDesc) {
                // Errors are only logged; the callback is not invoked, so the caller cannot tell a
                // failed call from one that returned no program.
                Log.e(TAG, "errorUri: " + errorUri + "\n" +
                        "errorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void getProgNext(final int aServiceId, final OnGetProgNextCallback onGetProgNext) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: getProgNext");

        // A later getProgNext overwrites this field, but the reply still goes to the callback
        // captured by this request's handler.
        mOnGetProgNextCallback = onGetProgNext;
        List<Integer> rpcPayload = new ArrayList<Integer>();
        rpcPayload.add(aServiceId);

        mWampConnection.call("EpgManager:GetProgNext", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                if (result != null && mOnGetProgNextCallback != null) {
                    List programObject = (List) result;
                    // An empty result carries no program
                    if (programObject.size() != 0) {
                        onGetProgNext.onGetProgNext(toGatewayProgram(aServiceId, programObject));
                    }
                }
            }
            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\n" +
                        "errorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void getProgAt(final int aServiceId, long aDateTime, int aOffset, final OnGetProgAtCallback onGetProgAt) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: getProgAt");

        mOnGetProgAtCallback = onGetProgAt;

        // The payload order is [serviceId, dateTime, offset]; aDateTime is sent as given, while
        // times in the reply are scaled by 1000 in toGatewayProgram.
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(Integer.valueOf(aServiceId));
        rpcPayload.add(aDateTime);
        rpcPayload.add(Integer.valueOf(aOffset));

        mWampConnection.call("EpgManager:GetProgAt", List.class, new Wamp.CallHandler() {
            @Override
             public void onResult(Object result) {
                 if (result != null && mOnGetProgAtCallback != null) {
                     List programObject = (List) result;
                     // An empty result carries no program
                     if (programObject.size() != 0) {
                         // aServiceId from the request, not from the reply, becomes the service id
                         // of the program.
                         onGetProgAt.onGetProgAt(toGatewayProgram(aServiceId, programObject));
                     }
                 }
            }
            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG, "errorUri: " + errorUri + "\n" +
                           "errorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void getProgList(final int aServiceId, long aStartDateTime, long aEndDateTime, final OnGetProgListCallback onGetProgList) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        Log.i(TAG, "Call: getProgList");

        mOnGetProgListCallback = onGetProgList;

        // The payload order is [serviceId, startDateTime, endDateTime], both times sent without
        // conversion.
        List<Object> rpcPayload = new ArrayList<Object>();
        rpcPayload.add(Integer.valueOf(aServiceId));
        rpcPayload.add(aStartDateTime);
        rpcPayload.add(aEndDateTime);

        mWampConnection.call("EpgManager:GetProgList", List.class, new Wamp.CallHandler() {
            @Override
            public void onResult(Object result) {
                // Unlike the single-program calls, a null reply still reaches the callback, as an
                // empty list.
                if (mOnGetProgListCallback != null) {
                    // An empty (null) result is an empty list
                    List programObjects = result != null ? (List) result : new ArrayList();
                    List<GatewayClientProgram> programs = new ArrayList<GatewayClientProgram>();
                    // Every element must itself be a list in the layout toGatewayProgram reads; a
                    // non-list element throws ClassCastException inside the handler and no list is
                    // delivered.
                    for (Object programObject : programObjects) {
                        programs.add(toGatewayProgram(aServiceId, (List) programObject));
                    }
                    onGetProgList.onGetProgList(programs);
                }
            }
            @Override
            public void onError(String errorUri, String errorDesc) {
                Log.e(TAG,"errorUri: " + errorUri + "\n" +
                          "errorDesc: " + errorDesc);
            }
        }, rpcPayload);
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void registerOnScheduleUpdateChanged(OnScheduleUpdateChangedCallback onScheduleUpdateChanged) {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        // Registering again replaces the stored callback, so events go only to the most recent
        // one.
        mOnScheduleUpdateChanged = onScheduleUpdateChanged;
        /**
         * Event Handler
         */
        mWampConnection.subscribe("EpgManager:ScheduleUpdateChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                Log.i(TAG, "ScheduleUpdateChanged topic: " + topicUri + ", event: " + event);
                // The field is read when the event arrives, so after unregister or destroy()
                // events are only logged.
                if (mOnScheduleUpdateChanged != null) {
                    // The event is passed on as the raw list with no check of its element types.
                    mOnScheduleUpdateChanged.onScheduleUpdateChanged((List) event);
                }
            }
        });

        Log.i(TAG, "EpgManager:ScheduleUpdateChanged registered.");
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void unregisterOnScheduleUpdateChanged() {
        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }
        if (mOnScheduleUpdateChanged != null) {
            mOnScheduleUpdateChanged = null;
        }

        // The topic is unsubscribed even when no callback was stored, unlike
        // unregisterOnNowNextUpdateChanged, which unsubscribes only when one is set.
        mWampConnection.unsubscribe("EpgManager:ScheduleUpdateChanged");
        Log.i(TAG, "EpgManager:ScheduleUpdateChanged unregistered.");
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void registerOnNowNextUpdateChanged(OnNowNextUpdateChangedCallback onNowNextUpdateChanged) {

        if (!mWampConnection.isConnected()) {
            throw new Error("Client is not connected.");
        }

        mOnNowNextUpdateChanged = onNowNextUpdateChanged;
        /*
         * Event Handler for on Now Next Updated
         */
        mWampConnection.subscribe("EpgManager:NowNextUpdateChanged", List.class, new Wamp.EventHandler() {
            @Override
            public void onEvent(String topicUri, Object event) {
                Log.i(TAG, "NowNextUpdateChanged topic: " + topicUri + ", event: " + event);
                if (mOnNowNextUpdateChanged != null) {
                    List eventList = (List) event;
                    // Only the first element of the event list is passed on, cast to Integer; an
                    // empty event list throws IndexOutOfBoundsException inside the handler.
                    mOnNowNextUpdateChanged.onNowNextUpdateChanged((Integer)eventList.get(0));
                }
            }
        });
        Log.i(TAG, "EpgManager:NowNextUpdateChanged registered.");
    }

    /**
     * @see de.brilario.appinarisgateway.GatewayClientEpgManager
     */
    @Override
    public void unregisterOnNowNextUpdateChanged() {

        if (!mWampConnection.isConnected()){
            throw new Error("Client is not connected.");
        }
        // When no callback is stored, as after destroy() or a second call, nothing is unsubscribed
        // and the call only logs.
        if (mOnNowNextUpdateChanged != null) {
            mOnNowNextUpdateChanged = null;
            mWampConnection.unsubscribe("EpgManager:NowNextUpdateChanged");
        }
        Log.i(TAG, "EpgManager:NowNextUpdateChanged unregistered.");
    }

    /**
     * Creates a new {@link GatewayClientProgram} of {@code programObject} and sets the list types.
     *
     * @param serviceId
     *          serviceId to set
     * @param programObject
     *          List, which contains the program object
     *
     * @return  new {@link GatewayClientProgram} with set values
     */
    private GatewayClientProgram toGatewayProgram(final int serviceId, final List programObject) {
        // Reply layout read here: element 0 parsed to Integer, elements 1 to 3 as strings,
        // elements 4 and 5 as times in seconds, element 6 a list of genres and element 8 the
        // minimum age; element 7 is not read. Example: 4 = 3600 and 5 = 7200 become 3600000 and
        // 7200000.
        int minAge = 0;
        List<Integer> inarisGenres = new ArrayList<Integer>();

        try {
            // Element 8 is trimmed and parsed, so " 12 " gives 12; a non-numeric value such as
            // "abc" is logged and leaves minAge at 0.
            minAge = Integer.valueOf(programObject.get(8).toString().trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Min age could not be extracted !!", e);
        }

        // Every genre must already be an Integer; any other element type throws ClassCastException
        // and no program is built.
        for (Object genre : (List) programObject.get(6)) {
            inarisGenres.add((Integer) genre);
        }

        // Times are delivered in seconds and converted to milliseconds
        return new GatewayClientProgram(Integer.valueOf(programObject.get(0).toString().trim()),
                Integer.valueOf(serviceId),
                String.valueOf(programObject.get(1)),
                String.valueOf(programObject.get(2)),
                String.valueOf(programObject.get(3)),
                Long.valueOf(Long.valueOf(programObject.get(4).toString()) * 1000),
                Long.valueOf(Long.valueOf(programObject.get(5).toString()) * 1000),
                inarisGenres,
                Integer.valueOf(minAge));
    }
}
