package de.tavendo.autobahn;

/**
 * Replacement for the WAMP v1 client interface of the Autobahn Android library, which no registry
 * serves: the handler types the gateway client library implements, with the close codes that
 * {@link ConnectionHandler#onClose} reports.
 */
public interface Wamp {

    interface ConnectionHandler {
        int CLOSE_NORMAL = 1;
        int CLOSE_CANNOT_CONNECT = 2;
        int CLOSE_CONNECTION_LOST = 3;
        int CLOSE_PROTOCOL_ERROR = 4;
        int CLOSE_INTERNAL_ERROR = 5;
        int CLOSE_SERVER_ERROR = 6;
        int CLOSE_RECONNECT = 7;

        void onOpen();

        void onClose(int code, String reason);
    }

    interface CallHandler {
        void onResult(Object result);

        void onError(String errorUri, String errorDesc);
    }

    interface EventHandler {
        void onEvent(String topicUri, Object event);
    }
}
