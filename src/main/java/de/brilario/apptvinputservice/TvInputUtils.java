package de.brilario.apptvinputservice;

import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * TvInput utils for inaris TvInput services
 */
public final class TvInputUtils {

    private static final String TAG = "TvInputUtils";

    public static final int DEFAULT_TIME = 1500;
    public static final int API_21 = 1;
    public static final int API_22 = 2;
    public static final int API_23 = 3;
    public static final int API_NOT_SUPPORTED = 0;

    /**
     * Method for thread sleeping time
     */
    public static void threadSleep(long aMs) {
        try {
            // If interrupted, the stack trace is printed and the method returns early; the
            // thread's interrupt flag is restored for the caller.
            Thread.sleep(aMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Method for return the first non-loopback ip address of this device
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only affects the hex digits of IPv6 addresses; IPv4 text
                        // stays the same.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For example, "FE80::1%WLAN0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%');
                                // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get ip exception.", ex);
        } // eat exceptions
        return "";
    }

    /**
     * Get current Android API version.
     *
     * @see #API_21
     * @see #API_22
     * @see #API_23
     * @see #API_NOT_SUPPORTED
     *
     * @return API version.
     */
    public static int getApiVersion(){
        int api = API_NOT_SUPPORTED;
        // API levels 21, 22 and 23 are recognised, and newer ones count as 23. Older levels give
        // API_NOT_SUPPORTED (0).
        switch (Build.VERSION.SDK_INT){
            case Build.VERSION_CODES.LOLLIPOP:
                api = API_21;
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                api = API_22;
                break;
            case Build.VERSION_CODES.M:
                api = API_23;
                break;
            default:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    api = API_23;
                break;
        }
        return api;
    }

}
