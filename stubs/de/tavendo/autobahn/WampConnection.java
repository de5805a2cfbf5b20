package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the Autobahn Android WAMP v1 client: a WebSocket client (subprotocol "wamp")
 * that speaks WAMP v1 JSON messages and hands every result, error, event and close to its handler
 * on the Android main looper, as the original library does.
 */
public class WampConnection {

    /**
     * Only the message types this stub uses are listed here. Autobahn also offers prefix and
     * publish, but this stub never sends PREFIX (1) or PUBLISH (7) messages.
     */
    private static final int WELCOME = 0;
    private static final int CALL = 2;
    private static final int CALLRESULT = 3;
    private static final int CALLERROR = 4;
    private static final int SUBSCRIBE = 5;
    private static final int UNSUBSCRIBE = 6;
    private static final int EVENT = 8;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final AtomicInteger mNextCallId = new AtomicInteger();
    private final Map<String, Receiver<Wamp.CallHandler>> mCalls = new ConcurrentHashMap<>();
    private final Map<String, Receiver<Wamp.EventHandler>> mSubscriptions = new ConcurrentHashMap<>();
    private Handler mMainHandler;
    private WebSocketClient mClient;
    private volatile boolean mConnected = false;
    private volatile boolean mWelcomed = false;
    private volatile int mCloseCode = 0;

    /**
     * Where the answers of a call or the events of a topic go, and the type they are converted to.
     */
    private static class Receiver<H> {
        final Class<?> mType;
        final H mHandler;

        Receiver(Class<?> type, H handler) {
            mType = type;
            mHandler = handler;
        }
    }

    public void connect(String wsUri, final Wamp.ConnectionHandler handler) {
        mMainHandler = new Handler(Looper.getMainLooper());
        URI uri;
        try {
            uri = new URI(wsUri);
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("no host in " + wsUri);
            }
        } catch (Exception e) {
            post(() -> handler.onClose(Wamp.ConnectionHandler.CLOSE_CANNOT_CONNECT, e.getMessage()));
            return;
        }
        Draft_6455 draft = new Draft_6455(Collections.emptyList(),
                Collections.singletonList(new Protocol("wamp")));
        mClient = new WebSocketClient(uri, draft) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // the connection counts as open once the server's WELCOME arrives
            }

            @Override
            public void onMessage(String message) {
                try {
                    receive(message, handler);
                } catch (Exception e) {
                    mCloseCode = Wamp.ConnectionHandler.CLOSE_PROTOCOL_ERROR;
                    close();
                }
            }

            // Unlike Autobahn, which can reconnect and then reports CLOSE_RECONNECT, this stub
            // never reconnects. A close before WELCOME gives CLOSE_CANNOT_CONNECT and a later
            // close gives CLOSE_CONNECTION_LOST. Either is replaced by any code set earlier by
            // disconnect, a message that could not be handled, a failed send or a non-IO error.
            @Override
            public void onClose(int code, String reason, boolean remote) {
                int wampCode = mCloseCode;
                if (wampCode == 0) {
                    wampCode = mWelcomed ? Wamp.ConnectionHandler.CLOSE_CONNECTION_LOST
                            : Wamp.ConnectionHandler.CLOSE_CANNOT_CONNECT;
                }
                mConnected = false;
                final int closeCode = wampCode;
                post(() -> handler.onClose(closeCode, reason));
            }

            @Override
            public void onError(Exception ex) {
                if (mCloseCode == 0 && !(ex instanceof IOException)) {
                    mCloseCode = Wamp.ConnectionHandler.CLOSE_INTERNAL_ERROR;
                }
            }
        };
        mClient.connect();
    }

    private void receive(String message, final Wamp.ConnectionHandler handler) throws IOException {
        JsonNode msg = mMapper.readTree(message);
        switch (msg.get(0).getIntValue()) {
            case WELCOME:
                mWelcomed = true;
                mConnected = true;
                post(handler::onOpen);
                break;
            case CALLRESULT: {
                final Receiver<Wamp.CallHandler> call = mCalls.remove(msg.get(1).getTextValue());
                if (call != null) {
                    final Object result = mMapper.treeToValue(msg.get(2), call.mType);
                    post(() -> call.mHandler.onResult(result));
                }
                break;
            }
            case CALLERROR: {
                final Receiver<Wamp.CallHandler> call = mCalls.remove(msg.get(1).getTextValue());
                if (call != null) {
                    final String errorUri = msg.get(2).getTextValue();
                    final String errorDesc = msg.get(3).getTextValue();
                    post(() -> call.mHandler.onError(errorUri, errorDesc));
                }
                break;
            }
            case EVENT: {
                final String topicUri = msg.get(1).getTextValue();
                final Receiver<Wamp.EventHandler> subscription = mSubscriptions.get(topicUri);
                if (subscription != null) {
                    final Object event = mMapper.treeToValue(msg.get(2), subscription.mType);
                    post(() -> subscription.mHandler.onEvent(topicUri, event));
                }
                break;
            }
            default:
                throw new IOException("unexpected WAMP message " + message);
        }
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    private void send(Object... message) {
        try {
            mClient.send(mMapper.writeValueAsString(Arrays.asList(message)));
        } catch (Exception e) {
            mCloseCode = Wamp.ConnectionHandler.CLOSE_INTERNAL_ERROR;
            mClient.close();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        if (mClient != null) {
            mCloseCode = Wamp.ConnectionHandler.CLOSE_NORMAL;
            mConnected = false;
            mClient.close();
        }
    }

    public void call(String procUri, Class<?> resultType, Wamp.CallHandler handler, Object... args) {
        String callId = Integer.toString(mNextCallId.incrementAndGet());
        mCalls.put(callId, new Receiver<>(resultType, handler));
        List<Object> message = new ArrayList<>(Arrays.asList(CALL, callId, procUri));
        message.addAll(Arrays.asList(args));
        send(message.toArray());
    }

    public void subscribe(String topicUri, Class<?> eventType, Wamp.EventHandler handler) {
        mSubscriptions.put(topicUri, new Receiver<>(eventType, handler));
        send(SUBSCRIBE, topicUri);
    }

    public void unsubscribe(String topicUri) {
        if (mSubscriptions.remove(topicUri) != null) {
            send(UNSUBSCRIBE, topicUri);
        }
    }
}
