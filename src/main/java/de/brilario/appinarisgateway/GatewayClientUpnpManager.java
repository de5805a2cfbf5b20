/*
 * Declares the UPnP manager's calls, which report through callbacks, and the numeric search states
 * the gateway publishes.
 */
package de.brilario.appinarisgateway;

import de.brilario.appinarisgateway.model.GatewayClientUpnpDevice;
import de.brilario.common.InvocationCallback;

import java.util.List;

public interface GatewayClientUpnpManager {
    /**
     * Search target for SAT>IP servers, meant to be passed to searchDevices.
     */
    static final String UPNP_SAT_IP_SERVER_SEARCH_TARGET = "urn:ses-com:device:SatIPServer:1";

    void destroy();

    void searchDevices(String aSearchTarget, InvocationCallback<Boolean> aOnResult);

    void getDevices(InvocationCallback<List<GatewayClientUpnpDevice>> aOnResult);

    void registerOnSearchStateChangedListener(OnSearchStateChangedCallback aCallback);

    void unregisterOnSearchStateChangedListener();

    enum UPNP_CONTROL_POINT_SEARCH_STATE {
        SEARCH_STATE_UNKNOWN(0),
        SEARCH_STATE_SEARCHING(1),
        SEARCH_STATE_COMPLETE(2),
        SEARCH_STATE_ERROR(3),;

        private final Integer valueInt;

        private UPNP_CONTROL_POINT_SEARCH_STATE(Integer aValueInt) {
            valueInt = aValueInt;
        }

        /**
         * Returns the numeric code, not the constant name, e.g. "2" for SEARCH_STATE_COMPLETE;
         * getEnum relies on this.
         */
        public String toString() {
            return valueInt.toString();
        }

        /**
         * Matches by comparing string forms of the codes: getEnum(3) yields SEARCH_STATE_ERROR, an
         * unlisted code such as 7 throws IllegalArgumentException, and null throws
         * NullPointerException.
         */
        public static UPNP_CONTROL_POINT_SEARCH_STATE getEnum(Integer value) {
            for (UPNP_CONTROL_POINT_SEARCH_STATE v : values())
                if (v.toString().equalsIgnoreCase(value.toString())) return v;
            throw new IllegalArgumentException();
        }
    }

    interface OnSearchStateChangedCallback {
        void onStateChanged(UPNP_CONTROL_POINT_SEARCH_STATE aState);
    }
}
