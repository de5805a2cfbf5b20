/*
 * Runs the native engine as an Android service and connects it to the app. When the class loads,
 * it picks a platform suffix from the device manufacturer and loads the matching native libraries.
 * onStartCommand copies assets and starts the engine once, guarded by the static sInarisStarted
 * flag, and stopService and onDestroy shut it down. A connectivity receiver tracks the device IP
 * and reports each new address to one registered listener. Bound clients get the instance through
 * LocalBinder to hand over the dSub bitmap, its refresh callback and the video Surface.
 */
package de.brilario.inarisservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import de.brilario.apptvinputservice.TvInputUtils;

public class InarisService extends Service {
    /**
     * Static, so every instance in this process shares it; it turns true only after NativeInit
     * returns and false only after NativeDone.
     */
    private static boolean sInarisStarted = false;
    private static String sPlatform;
    private Bitmap mDSubBitmap = null;
    /**
     * Only one callback is held; each setDSubBitmap call replaces it, and null turns refreshes
     * into no-ops.
     */
    private InarisServiceInterface.onInvalidateDSubCallback mInvalidateDSubCallback = null;
    private Bitmap mBitmap = null;
    public static final String TAG = "ITVI InarisService";
    private InarisServiceUtils mInarisServiceUtils;
    /**
     * One binder per instance, so every bound client receives this same service object.
     */
    private IBinder mBinder = new LocalBinder();

    private static final String MARVELL_MANUFACTURER = "marvell";
    private static final String BROADCOM_MANUFACTURER = "BROADCOM";
    private static final String MARVELL_PLATFORM = "AndroidMVL88DE3214BG2Q4K";
    private static final String BROADCOM_PLATFORM = "AndroidBCM7252";
    private static final String INTEL_PLATFORM = "AndroidIntelx86";
    private String mOwnIp;

    private OnIpChangeDetected mOnIpChangeDetected;

    /**
     * Listener informed of IP address changes.
     */
    public interface OnIpChangeDetected {
        void onIpChangeDetected(String ownIp);
    }

    /**
     * Class allowing to get the current ITVI service instance.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service directly, so it only works for clients in the same
         * process.
         */
        public InarisService getServerInstance() {
            return InarisService.this;
        }
    }

    static {
        // Set the engine we need to use based on the hardware
        switch (Build.MANUFACTURER) {
            // The switch compares exact strings, so a manufacturer name in other capitalisation
            // falls through to the Intel default.
            case BROADCOM_MANUFACTURER:
                sPlatform = BROADCOM_PLATFORM;
                break;

            case MARVELL_MANUFACTURER:
                sPlatform = MARVELL_PLATFORM;
                break;

            default:
                sPlatform = INTEL_PLATFORM;
        }

        // Load the native libraries for the selected platform
        System.loadLibrary("InarisCommon" + sPlatform);
        // Each name gets the platform suffix (for example "InarisOsal" + "AndroidBCM7252") except
        // Jansson and upnp. A missing library throws UnsatisfiedLinkError during class
        // initialisation, which makes the service unusable.
        System.loadLibrary("InarisOsal" + sPlatform);
        System.loadLibrary("InarisRtspClient" + sPlatform);
        System.loadLibrary("InarisSatIpClient" + sPlatform);
        System.loadLibrary("InarisHal" + sPlatform);
        System.loadLibrary("InarisXmlParser" + sPlatform);
        System.loadLibrary("InarisXmlWriter" + sPlatform);
        System.loadLibrary("InarisLogManager" + sPlatform);
        System.loadLibrary("InarisSiReceiver" + sPlatform);
        System.loadLibrary("InarisDatabase" + sPlatform);
        System.loadLibrary("InarisCfgManager" + sPlatform);
        System.loadLibrary("InarisEventManager" + sPlatform);
        System.loadLibrary("InarisEpgManager" + sPlatform);
        System.loadLibrary("InarisPvrManager" + sPlatform);
        System.loadLibrary("InarisServiceManager" + sPlatform);
        System.loadLibrary("InarisMediaBrowser" + sPlatform);
        System.loadLibrary("InarisMediaProviders" + sPlatform);
        System.loadLibrary("InarisWebSocketServer" + sPlatform);
        System.loadLibrary("Jansson");
        System.loadLibrary("InarisRpcServer" + sPlatform);
        System.loadLibrary("InarisHttpServer" + sPlatform);
        System.loadLibrary("InarisMediaManager" + sPlatform);
        System.loadLibrary("InarisSessionManager" + sPlatform);
        System.loadLibrary("upnp");
        System.loadLibrary("InarisUpnp" + sPlatform);
        System.loadLibrary("AppInarisGateway" + sPlatform);
    }

    public InarisService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Set the dSub bitmap and the callback used to refresh its view
     */
    public void setDSubBitmap(int aSessionId, Bitmap aBitmap, InarisServiceInterface.onInvalidateDSubCallback onInvalidateDSub) {
        // aSessionId is not used. Only the latest bitmap and callback are kept.
        Log.v(TAG, "setDSubBitmap: " + aBitmap);
        if (aBitmap != null) {
            Log.v(TAG, "width: " + aBitmap.getWidth() + "height: " + aBitmap.getHeight());
        }
        mDSubBitmap = aBitmap;
        mInvalidateDSubCallback = onInvalidateDSub;
    }

    /**
     * Refresh the dSub surface view
     */
    private void invalidateDSubView() {
        if (mInvalidateDSubCallback != null) {
            mInvalidateDSubCallback.onInvalidateDSub();
        }
    }

    /**
     * @param w - this parameter currently doesn't seem to be used
     * @param h - this parameter currently doesn't seem to be used
     * @return the current dSub bitmap
     */
    public Bitmap createBitmap(int w, int h) {
        // Both size arguments are ignored. This returns the bitmap from setDSubBitmap, which is
        // null until that call.
        return mDSubBitmap;
    }

    /**
     * The bitmap and coordinates are ignored. It only asks the view to refresh, and only once a
     * dSub bitmap has been set.
     */
    public void drawBitmap(Bitmap aBitmap, int x, int y) {
        if (mDSubBitmap != null) {
            invalidateDSubView();
        }
    }

    public void destroyBitmap(Bitmap aBitmap) {
        // Clears mBitmap, not mDSubBitmap, so the dSub bitmap stays set.
        mBitmap = null;
    }

    // Native methods
    private native void NativeInit(String ownIp, String configPath);
    private native void NativeReInit(String ownIp);
    private native void NativeDone();
    private static native void NativeSetSurface(Surface surface);

    /**
     * Assumes the receiver runs on the main thread along with the other lifecycle callbacks that
     * change mOwnIp.
     */
    private BroadcastReceiver mNetworkChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Network change received !");

            String ip = TvInputUtils.getIPAddress(true);
            // Blank addresses and repeats of the current IP are ignored, so the listener hears
            // about real changes only. It is told the new address but does not restart the engine
            // itself.
            if (!ip.trim().equals("") && !ip.equals(mOwnIp)) {
                mOwnIp = ip;
                Log.i(TAG, "Own IP address: " + mOwnIp);
                if (mOnIpChangeDetected != null) {
                    mOnIpChangeDetected.onIpChangeDetected(mOwnIp);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "InarisService created.");
        if (mInarisServiceUtils == null) {
            mInarisServiceUtils = new InarisServiceUtils(this);
        }
        mOwnIp = TvInputUtils.getIPAddress(true);
        // Registered here and unregistered in onDestroy; this pairing keeps the receiver from
        // leaking past the service.
        registerReceiver(mNetworkChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.i(TAG, "Own IP address: " + mOwnIp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mInarisServiceUtils == null) {
            mInarisServiceUtils = new InarisServiceUtils(this);
        }
        // The flag is static, so a second start request, or a new instance in the same process,
        // skips copying and initialisation.
        if (!sInarisStarted) {
            // Copy the assets and the teletext engine file
            mInarisServiceUtils.copyAssets(false);
            // Asset copying has to finish before startInaris, because the engine reads its
            // configuration from the path built there.
            mInarisServiceUtils.copyTeletextEngineFile();
            // Start local Inaris service
            startInaris();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // start path again.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        stopInaris();
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInarisServiceUtils != null) {
            // Utils are dropped before stopInaris; startInaris must not run after this point,
            // because it reads mInarisServiceUtils.
            mInarisServiceUtils = null;
        }
        stopInaris();
        unregisterReceiver(mNetworkChanged);
        Log.i(TAG, "InarisService destroyed.");
    }

    public static boolean isStarted() {
        return sInarisStarted;
    }

    public void startInaris() {
        mOwnIp = TvInputUtils.getIPAddress(true);
        // Needs mInarisServiceUtils to be set, as onCreate and onStartCommand ensure. A config
        // path value of "x" becomes "/local/x/".
        NativeInit(mOwnIp, "/local/" + mInarisServiceUtils.getConfigFilePath() + "/");
        sInarisStarted = true;
    }

    public void stopInaris() {
        if (sInarisStarted) {
            // The flag check makes repeated stops safe: NativeDone runs at most once per start.
            NativeDone();
            sInarisStarted = false;
        }
    }

    /**
     * If the engine is running, it is stopped and started again; otherwise it is simply started.
     * Both branches refresh the IP first.
     */
    public void restartInaris() {
        if (!sInarisStarted) {
            startInaris();
        } else {
            stopInaris();
            startInaris();
        }
    }

    public void setOnIpChangeDetected(OnIpChangeDetected onIpChangeDetected) {
        mOnIpChangeDetected = onIpChangeDetected;
    }

    public void setSurfaceInaris(Surface surface) {
        // Static and native, so the Surface goes to the engine regardless of instance state.
        NativeSetSurface(surface);
    }
}
