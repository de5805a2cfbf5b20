package de.brilario.appinarisgateway;

import de.brilario.appinarisgateway.model.GatewayClientMedia;
import de.brilario.common.InvocationCallback;

import java.util.List;

/**
 * Inaris Gateway client media browser functions.
 *
 */
public interface GatewayClientMediaBrowser {
    /**
     * Callback for media browser state change.
     */
    public interface OnStateChangedCallback {
        /**
         * Invoked when the browser's state has changed.
         *
         * @param oldState
         *          The old state.
         * @param newState
         *          The new state.
         */
        public void onStateChanged(MEDIA_BROWSER_STATE oldState, MEDIA_BROWSER_STATE newState);
    }

    /**
     * Media Browser States
     */
    public enum MEDIA_BROWSER_STATE {
        /**
         * Object was just created, no data available
         */
        INIT(0),

        /**
         * Data is being received asynchronous
         */
        PROCESSING(1),

        /**
         * All data has been received
         */
        FINISHED(2),

        /**
         * Browser needs to be updated
         */
        UPDATE_REQUIRED(3),

        /**
         * An error occurred
         */
        ERROR(4);

        /**
         * The numeric code is the text that toString() returns, so for example PROCESSING prints
         * as "1" and not as its name.
         */
        private final Integer valueInt;
        private MEDIA_BROWSER_STATE(Integer aValueInt) { valueInt = aValueInt; }
        @Override
        public String toString() { return valueInt.toString(); }

        /**
         * The lookup compares decimal strings, so getEnum(2) returns FINISHED. An unknown code
         * throws IllegalArgumentException, and a null value throws NullPointerException.
         */
        public static MEDIA_BROWSER_STATE getEnum(Integer value) {
            for (MEDIA_BROWSER_STATE v : values()) {
                if (v.toString().equalsIgnoreCase(value.toString())) return v;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Destroy media browser instance.
     */
    public void destroy();

    /**
     * Get current media browser identifier.
     *
     * @return integer holding the media browser identifier
     */
    public int getMediaBrowserId();

    /**
     * Get the current media browser result.
     *
     * @param callback
     *          Callback function receiving the list of media objects.
     */
    public void getResult(InvocationCallback<List<GatewayClientMedia>> callback);

    /**
     * Browse the media source.
     *
     * @param aStartIndex
     *          The first index which will be returned.
     * @param aCount
     *          The number of maximal returned media objects.
     * @param callback
     *          Callback function for the result.
     */
    public void browse(int aStartIndex, int aCount, InvocationCallback<Boolean> callback);

    /**
     * Register a callback to get invoked when the state of media browser has changed.
     *
     * @param listener
     *          Listener for on state changed callback.
     */
    public void registerOnStateChangedListener(OnStateChangedCallback listener);

    /**
     * Unregister callback to get invoked when the state of media browser has changed.
     */
    public void unregisterOnStateChangedListener();

}
