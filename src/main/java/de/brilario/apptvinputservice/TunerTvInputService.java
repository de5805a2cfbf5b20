/*
 * Supplies live TV to the Android TV input framework by driving a gateway connection and a local
 * media player for each session. The service reads preferences and starts InarisService if it is
 * not running. Each session from onCreateSession opens its own gateway connection. On connect, the
 * session binds InarisService and TvInputEpgDataService, sets the tuner address and creates a
 * gateway session, whose streaming URL it rewrites for the player. A tune stores the channel URI
 * and checks the running program's rating off the main thread. It then either blocks the content,
 * or posts a task that stops the old stream, sets and plays the new gateway source and prepares
 * the player; the player's callbacks report video and audio state to the framework. Teletext, an
 * optional network debug list on the overlay and an optional channel-change test engine hang off
 * the same session and are torn down in onRelease.
 */
package de.brilario.apptvinputservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.media.tv.TvTrackInfo;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.brilario.appinarisgateway.GatewayClientConnection;
import de.brilario.appinarisgateway.GatewayClientConnectionImpl;
import de.brilario.appinarisgateway.GatewayClientServiceManager;
import de.brilario.appinarisgateway.GatewayClientSession;
import de.brilario.appinarisgateway.GatewayClientSessionManager;
import de.brilario.appinaristestengine.TvInputTestEngineChannels;
import de.brilario.appplayer.Player;
import de.brilario.appplayer.PlayerIjk;
import de.brilario.appplayer.PlayerVlc;
import de.brilario.apptvinputservice.model.TvInputChannel;
import de.brilario.apptvinputservice.model.TvInputProgram;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TunerTvInputService extends TvInputService {

    public static final String TAG = "TunerTvInputService";

    /**
     * Created in onCreate. Every session reads its server address, player choice and feature
     * switches from it, so sessions must not be built before onCreate has run.
     */
    private TvInputPreferences mTvInputPreferences;
    /**
     * Shared by the service and its sessions: onCreate starts InarisService with it when that
     * service is not running, onConnect binds with it, and onClose may start the service again
     * with it.
     */
    private Intent mInarisServiceIntent;

    /**
     * Teletext mode, read once in onCreate and compared with OFF, OVERLAY and ACTIVITY. Any value
     * other than OFF makes each new gateway session start teletext.
     */
    private String mTeletextDisplay;

    /**
     * Teletext display modes. Most comparisons ignore case, but the overlay toggle in onKeyDown
     * matches OVERLAY exactly.
     */
    public static final String OFF = "Off";
    public static final String OVERLAY = "Overlay";
    public static final String ACTIVITY = "Activity";

    /**
     * Feeds the overlay's debug list with Wi-Fi and traffic lines, recomputed every
     * UPDATE_INTERVAL ms on the creating thread's Handler. While it lives it holds a
     * high-performance Wi-Fi lock, and release must be called to drop the lock and stop the
     * refresh loop.
     */
    private class DebugListAdapter extends ArrayAdapter<String> {

        private final static String TAG = "DebugListAdapter";

        /**
         * Milliseconds between refreshes, so the interval used in the rate calculation is normally
         * about 500 ms.
         */
        private final static int UPDATE_INTERVAL = 500;

        private final WifiManager mWifiManager;
        private final ConnectivityManager mConnectivityManager;
        private final WifiManager.WifiLock mWifiLock;
        private List<String> mValues;
        private final Runnable mUpdater;
        private final Handler mHandler;
        /**
         * Previous byte counters and time stamp; each rate is the difference to these. On the
         * first call all three are zero, so the first sample measures from the epoch and its rates
         * come out near zero.
         */
        private long rx = 0;
        private long tx = 0;
        private long ticks = 0;
        /**
         * crx and ctx are ring buffers holding the last MAX_TRACES receive and transmit rates;
         * traceNo points at the newest slot.
         */
        private final static int MAX_TRACES = 100;
        private int traceNo = 0;
        private float crx[] = new float[MAX_TRACES];
        private float ctx[] = new float[MAX_TRACES];
        private ListView mDebugView = null;
        private Context context = null;
        private TextView myView = null;

        /**
         * Fills the list once synchronously, so getCount is right before the first scheduled
         * refresh, then acquires the lock and schedules the update loop.
         */
        public DebugListAdapter(Context aContext, int resourceId,View aOverlayView) {
            super(aContext,resourceId);
            context = aContext;
            mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WiFi SAT>IP Streaming");
            // Held until release; if that call is skipped, the lock stays acquired after the
            // session ends.
            mWifiLock.acquire();
            mDebugView = (ListView) aOverlayView.findViewById(R.id.debugView);
            mValues = new ArrayList<>();
            checkNetwork();
            mHandler = new Handler();
            // Reposts itself before notifying the list, so refreshes continue every interval until
            // release removes the callback.
            mUpdater = new Runnable() {
                public void run() {
                    checkNetwork();
                    mHandler.postDelayed(mUpdater, UPDATE_INTERVAL);
                    notifyDataSetChanged();
                }
            };
            mHandler.postDelayed(mUpdater, UPDATE_INTERVAL);
        }

        /**
         * Called from SessionImpl.onRelease; removing the callback ends the self-reposting
         * updater.
         */
        public void release() {
            mWifiLock.release();
            mHandler.removeCallbacks(mUpdater);
        }

        /**
         * Size and items come from mValues, which checkNetwork rebuilds on every tick, so the base
         * adapter's own storage stays empty.
         */
        @Override
        public int getCount() {
            return mValues.size();
        }

        @Override
        public String getItem(int position) {
            return mValues.get(position);
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent)
        {
            // With android.R.layout.simple_list_item_1 the base row is a TextView, which the cast
            // relies on; each row gets the translucent debug background.
            View lView = super.getView(aPosition, aConvertView, aParent);
            lView.setBackgroundColor(getResources().getColor(R.color.debug_transparent));
            myView = (TextView)lView;
            return lView;
        }

        /**
         * Rebuilds mValues from Wi-Fi info, the active network and this app's traffic counters.
         * Any exception, such as getActiveNetworkInfo returning null when there is no active
         * network, replaces the list with the single line "no Network".
         */
        private void checkNetwork() {
            try {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                int theRSSI = wifiInfo.getRssi();
                // Maps the RSSI to one of five buckets, 0 to 4.
                int theLevel = WifiManager.calculateSignalLevel(theRSSI, 5);
                // WifiInfo stores the IPv4 address lowest byte first, so appending the low byte
                // and shifting right yields dotted order: 0x0201A8C0 becomes 192.168.1.2.
                int ip = wifiInfo.getIpAddress();
                StringBuffer lSB = new StringBuffer();
                lSB.append(ip & 0xFF).append('.');
                ip = ip >>> 8;
                lSB.append(ip & 0xFF).append('.');
                ip = ip >>> 8;
                lSB.append(ip & 0xFF).append('.');
                ip = ip >>> 8;
                lSB.append(ip & 0xFF);
                String info = mConnectivityManager.getActiveNetworkInfo().getTypeName();
                long currentTicks = System.currentTimeMillis();
                // Per-UID counters cover all traffic of this app, not only the stream.
                long currentRx = TrafficStats.getUidRxBytes(getContext().getApplicationInfo().uid);
                long currentTx = TrafficStats.getUidTxBytes(getContext().getApplicationInfo().uid);
                float interval = (float) (currentTicks - ticks);
                // Pre-increment then wrap, so slots fill 1 to 99 and then 0; traceNo always names
                // the slot just written.
                if (++traceNo == MAX_TRACES) {
                    traceNo = 0;
                }
                // bytes per millisecond to Mbit/s
                crx[traceNo] = (currentRx - rx) / interval / 131.072F;
                ctx[traceNo] = (currentTx - tx) / interval / 131.072F;
                rx = currentRx;
                tx = currentTx;
                ticks = currentTicks;
                mValues.clear();
                // After the three shifts ip holds only the last octet, so the Wi-Fi lines appear
                // when that octet is non-zero; otherwise only the active network's type name is
                // shown.
                if (ip > 0) {
                    mValues.add(wifiInfo.getSSID() + " " + lSB.toString());
                    mValues.add("Signallevel: " + theLevel + " out of 5");
                    mValues.add("Linkspeed: " + String.valueOf(wifiInfo.getLinkSpeed()) + " Mbps");
                }
                else {
                    mValues.add(info);
                }
                // Shows the newest transmit rate with two decimals.
                mValues.add("Streaming: " + String.format("%.2f", ctx[traceNo]) + " Mbps");
            } catch (Exception ex) {
                mValues.clear();
                mValues.add("no Network");
            }
        }
    }


    /**
     * One TV input session, owning a gateway connection, a gateway session, a player and an
     * overlay, and acting as the player's prepared and stopped callback. Calls arrive from the
     * framework and from asynchronous gateway, player and service callbacks. The chain connect,
     * create session, set application must finish before a tune can play, and a non-null
     * mGatewayPlayUrl marks that point.
     */
    private class SessionImpl extends TvInputService.Session implements Player.OnPlayerPreparedCallback,Player.OnPlayerStoppedCallback {

        public static final String TAG = "SessionImpl";

        /**
         * Number of consecutive close events after which onClose forces a middleware restart; a
         * successful connect or the restart resets the count.
         */
        public static final int RECONNECT_TRY_LIMIT = 2;

        private final TvInputManager mTvInputManager;

        private final Set<TvContentRating> mUnlockedRatings;

        private final String mInputId;
        /**
         * Created in onConnect from the service manager; null until the first connect succeeds.
         */
        private TvInputTrackInfoManager mTrackInfoManager;

        private Player mMediaPlayer;
        private Surface mSurface;
        private InarisService mInarisService;
        private Intent mEpgDataServiceIntent;
        private TvInputEpgDataService mTvInputEpgDataService;
        private TvInputTestEngineChannels mTestEngineChannels;
        private TvInputChannel mChannel;

        private GatewayClientConnection mGateway;
        private GatewayClientSessionManager mSessionManager;
        private GatewayClientServiceManager mServiceManager;
        private GatewayClientSession mGatewaySession;

        /**
         * Streaming URL from the live application, rewritten to the configured server address.
         * onTune only starts a tune once it is set.
         */
        private String mGatewayPlayUrl;

        /**
         * Last volume from the framework, kept even while no player exists.
         */
        private float mVolume;

        /**
         * Channel requested by the last onTune. It survives a block, so an unblock or a late
         * session setup can tune the same channel again.
         */
        private Uri mCurrentChannelUri;

        /**
         * Audio track id and gateway PID picked by onSelectTrack. onTune resets them to null and
         * -1, meaning no explicit choice, and onPlayerPlaying reapplies them after each start.
         */
        private String mAudioTrackId;
        private int mAudioPid;

        /**
         * Counts close events since the last successful connect or middleware restart.
         */
        private int mReconnectedTimes = 0;

        /**
         * Created on the thread that builds the session. mTuneTask is posted here, so tuning runs
         * on that thread even when the rating check ran on a background task.
         */
        private final Handler mHandler;
        private final View mOverlayView;

        private boolean mCaptionEnabled = false;

        private ListView mDebugView = null;

        private DebugListAdapter mDebugListAdapter;

        /**
         * Bound in onConnect. While bound, the IP-change listener keeps the gateway's network
         * address current, and onSetSurface passes surfaces to the service.
         */
        private final ServiceConnection mInarisServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mInarisService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                InarisService.LocalBinder localBinder = (InarisService.LocalBinder)service;
                mInarisService = localBinder.getServerInstance();
                mInarisService.setOnIpChangeDetected(new InarisService.OnIpChangeDetected() {
                    @Override
                    public void onIpChangeDetected(String newIp) {
                        if (mGateway != null && mGateway.isConnected()) {
                            // Sends the address from TvInputUtils.getIPAddress(true), and only
                            // while the gateway is connected, so a change during a reconnect is
                            // not forwarded here.
                            mGateway.getNetworkManager().setNetworkIpAddress(TvInputUtils.getIPAddress(true), null);
                        }
                    }
                });
            }
        };

        /**
         * Bound in onConnect, after the gateway is connected, because onServiceConnected hands the
         * gateway's EPG manager to the service. On disconnect, loading is stopped and the
         * reference is dropped.
         */
        private final ServiceConnection mTvInputEpgDataServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mTvInputEpgDataService != null) {
                    mTvInputEpgDataService.stopDataLoading();
                    mTvInputEpgDataService = null;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                TvInputEpgDataService.LocalBinder localBinder = (TvInputEpgDataService.LocalBinder)service;
                mTvInputEpgDataService = localBinder.getInstance();
                mTvInputEpgDataService.startDataLoading(mGateway.getEpgManager());
                // Asks the service to announce the channel list right after loading starts.
                mTvInputEpgDataService.notifyChannelsChange();
            }
        };

        /**
         * Registered in onConnect for blocked-rating and parental-control changes. Each change
         * re-runs the rating check for the current channel, here directly on the receiver's
         * thread.
         */
        private final BroadcastReceiver mParentalControlsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                tuneByContent();
            }
        };

        /**
         * Resolves the current URI to a channel through the EPG service and tunes it; without a
         * bound service or a URI it does nothing. onTune and onRelease remove pending posts, so a
         * stale tune does not run.
         */
        private final Runnable mTuneTask = new Runnable() {
            @Override
            public void run() {
                if (mTvInputEpgDataService != null) {
                    if (mCurrentChannelUri != null) {
                        tune(mTvInputEpgDataService.getChannel(mCurrentChannelUri));
                    }
                }
            }
        };

        /**
         * Shared by the first connect and every reconnect, so each success repeats the whole setup
         * below.
         */
        private final GatewayClientConnection.OnConnectCallback onConnectCallback = new GatewayClientConnection.OnConnectCallback() {
            @Override
            public void onConnect(boolean aResult) {
                // A failed connect does nothing here; retries come only through onClose.
                if (aResult) {
                    Log.i(TAG, "Session connected to InarisService.");
                    mReconnectedTimes = 0;
                    mSessionManager = mGateway.getSessionManager();
                    mServiceManager = mGateway.getServiceManager();
                    // The bindings, the receiver, the tuner address and the gateway session all
                    // need live managers, so they are set up here and not in the constructor.
                    bindService(mInarisServiceIntent,mInarisServiceConnection,Context.BIND_AUTO_CREATE);
                    bindService(mEpgDataServiceIntent,mTvInputEpgDataServiceConnection,Context.BIND_AUTO_CREATE);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(TvInputManager.ACTION_BLOCKED_RATINGS_CHANGED);
                    intentFilter.addAction(TvInputManager.ACTION_PARENTAL_CONTROLS_ENABLED_CHANGED);
                    registerReceiver(mParentalControlsBroadcastReceiver, intentFilter);
                    String lAddress = mTvInputPreferences.getSatIpAddress();
                    // An empty address only shows a toast; it is still passed on to tuner 0.
                    if (lAddress.equals(""))
                        Toast.makeText(TunerTvInputService.this, getResources().getText(R.string.satip_address_not_set), Toast.LENGTH_SHORT).show();
                    mGateway.getTunerManager().setTunerIpAddress(0, lAddress, null);
                    // createGatewaySession skips creation while mGatewaySession is set; onClose
                    // clears it so a reconnect builds a fresh one.
                    createGatewaySession("TvInputSession", GatewayClientSession.SESSION_TYPE.TV);
                    setTrackInfoManager(new TvInputTrackInfoManager(mServiceManager));
                }
            }

            @Override
            public void onClose(int aCode) {
                Log.i(TAG, "onClose received with code: " + aCode);
                // Only codes 2 and 3 lead to a reconnect; any other code is only logged.
                if (aCode == 2 || aCode == 3) {
                    mReconnectedTimes++;
                    // The gateway session went with the lost connection; onConnect creates a new one.
                    mGatewaySession = null;
                    // A restart is forced when the service reports that it has stopped, or when
                    // the retry count reaches RECONNECT_TRY_LIMIT. Before the service is bound
                    // (the first connect failed), it is started instead, which starts the middleware.
                    if (!InarisService.isStarted() || mReconnectedTimes == RECONNECT_TRY_LIMIT) {
                        Log.w(TAG, "Restarting Inaris Middleware: reconnect limit reached !");
                        if (mInarisService != null) {
                            mInarisService.stopInaris();
                            TvInputUtils.threadSleep(600);
                            mInarisService.startInaris();
                        } else {
                            startService(mInarisServiceIntent);
                        }
                        mReconnectedTimes = 0;
                    }
                    // Short pause, then a reconnect to the same address, port and client name with
                    // this callback. Example with RECONNECT_TRY_LIMIT 2 and the service running:
                    // the first close sets the count to 1 and only reconnects; the second makes it
                    // 2, restarts the middleware, resets the count to 0 and then reconnects.
                    TvInputUtils.threadSleep(300);
                    mGateway.connect(getServerIp(),4712,"TVI",onConnectCallback);
                }
            }
        };

        /**
         * Stores the manager, subscribes it to component changes and forwards every created track
         * list to the framework; onRelease undoes both.
         */
        private void setTrackInfoManager(TvInputTrackInfoManager aManager) {
            mTrackInfoManager = aManager;
            mTrackInfoManager.registerComponentsChange();
            mTrackInfoManager.setOnTracksCreatedListener(new TvInputTrackInfoManager.OnTracksCreatedListener() {
                @Override
                public void onTracksCreated(List<TvTrackInfo> aList) {
                    Log.i(TAG,"onTracksCreated for " + String.valueOf(mCurrentChannelUri) + " : list: " + aList);
                    notifyTracksChanged(aList);
                }
            });
        }

        /**
         * Builds the session synchronously and starts the gateway connect, whose result arrives
         * later in onConnectCallback. mTvInputPreferences must already be set by the service's
         * onCreate.
         */
        public SessionImpl(Context aContext,String aInputId) {
            super(aContext);
            Log.i(TAG,"SessionImpl called.");
            mInputId = aInputId;
            mHandler = new Handler();
            LayoutInflater lInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated once here and handed to the framework by onCreateOverlayView; teletext and
            // the debug list draw into it.
            mOverlayView = lInflater.inflate(R.layout.overlay_view, null);
            // Starts TvInputEpgDataService if it is not running, so the bind in onConnect finds
            // it.
            if (mEpgDataServiceIntent == null) {
                mEpgDataServiceIntent = new Intent(TunerTvInputService.this, TvInputEpgDataService.class);
                if (!TvInputEpgDataService.isStarted()) {
                    Log.w(TAG,"EpgDataService was not running !!!");
                    startService(mEpgDataServiceIntent);
                }
            }
            createGatewayConnection();
            // Read by the rating check on a background task, changed on the main thread.
            mUnlockedRatings = Collections.synchronizedSet(new HashSet<TvContentRating>());
            mTvInputManager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
            // "IJK" selects PlayerIjk; "VLC" and any other value select PlayerVlc.
            String lPlayer = mTvInputPreferences.getPlayerSelection();
            switch (lPlayer) {
                case "IJK":
                    mMediaPlayer = new PlayerIjk();
                    break;
                case "VLC":
                    mMediaPlayer = new PlayerVlc();
                    break;
                default:
                    mMediaPlayer = new PlayerVlc();
            }
            setOverlayViewEnabled(true);
            // The channel-change test engine and the debug list are optional, and each is created
            // only when its preference is on.
            if (mTvInputPreferences.getInarisChannelChangeTest() && mTestEngineChannels == null) {
                mTestEngineChannels = new TvInputTestEngineChannels(aContext,mInputId,this);
                mTestEngineChannels.startChannelChange(true);
            }
            if (mTvInputPreferences.getPlayerInfo() && mDebugListAdapter == null) {
                mDebugView = (ListView) mOverlayView.findViewById(R.id.debugView);
                mDebugListAdapter = new DebugListAdapter(TunerTvInputService.this, android.R.layout.simple_list_item_1, mOverlayView);
                mDebugView.setAdapter(mDebugListAdapter);
            }

            Log.i(TAG,"SessionImpl done.");
        }

        /**
         * Each session gets its own connection; the connect result is delivered to
         * onConnectCallback.
         */
        private void createGatewayConnection() {
            mGateway = new GatewayClientConnectionImpl();
            mGateway.connect(getServerIp(),4712,"TVI",onConnectCallback);
        }

        /**
         * mGateway is null afterwards, so callers must not use it again.
         */
        private void destroyGatewayConnection() {
            mGateway.disconnect();
            mGateway = null;
        }

        /**
         * Asynchronous chain: create the session, set the live application, then rewrite the
         * returned streaming URL and, if onTune already stored a channel, run the rating check and
         * tune. Teletext is started on the new session unless the mode is OFF.
         */
        private void createGatewaySession(final String aSessionName,final GatewayClientSession.SESSION_TYPE aSessionType) {
            Log.i(TAG,"gatewayCreateSession called.");
            if (mGatewaySession == null) {
                mSessionManager.createSession(aSessionName, aSessionType, new GatewayClientSessionManager.OnCreateCallback() {
                    @Override
                    public void onCreate(GatewayClientSession aSession) {
                        mGatewaySession = aSession;
                        mGatewaySession.setApplication(GatewayClientSession.APPLICATION_TYPE.LIVE,new GatewayClientSession.OnSetApplicationCallback() {
                            @Override
                            public void onSetApplication(String aStreamingUrl) {
                                String lServerIp = mTvInputPreferences.getServerIpAddress();
                                if (!lServerIp.equals("localhost")) {
                                    mGatewayPlayUrl = aStreamingUrl.replaceAll("0.0.0.0", lServerIp);
                                } else {
                                    mGatewayPlayUrl = aStreamingUrl.replaceAll("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b","127.0.0.1");
                                }
                                Log.i(TAG, "gatewayCreateSession done.");
                                // Covers an onTune that arrived before the URL existed; that call
                                // returned false without tuning.
                                if (mCurrentChannelUri != null)
                                    tuneByContent();
                            }
                        });
                        // Teletext is started right after setApplication is sent, without waiting
                        // for its callback, and the app's data directory is passed to the gateway
                        // session.
                        if (mTeletextDisplay != null && !mTeletextDisplay.equalsIgnoreCase(OFF))  {
                            mGatewaySession.startTeletext(getApplicationInfo().dataDir,new GatewayClientSession.OnStartTeletextCallback() {
                                @Override
                                public void onStartTeletext(boolean bResult) {
                                    if (bResult) {
                                        Log.i(TAG,"Teletext started.");
                                    } else {
                                        Log.w(TAG,"Teletext did not started.");
                                    }
                                }
                            });
                        }
                   }
                });
            }
        }

        /**
         * The receiver and the bindings, in place once a connect succeeded (mSessionManager set),
         * are always undone. The gateway session is destroyed first when there is one on a live
         * connection; otherwise the connection is closed at once.
         */
        private void destroyGatewaySession() {
            Log.i(TAG,"destroyGatewaySession called.");
            if (mSessionManager != null) {
                unregisterReceiver(mParentalControlsBroadcastReceiver);
                if (mTvInputEpgDataService != null) {
                    mTvInputEpgDataService.stopDataLoading();
                    unbindService(mTvInputEpgDataServiceConnection);
                    mTvInputEpgDataService = null;
                }
                // Stops TvInputEpgDataService itself, not only the binding, and clears the intent.
                if (mEpgDataServiceIntent != null) {
                    stopService(mEpgDataServiceIntent);
                    mEpgDataServiceIntent = null;
                }
                if (mInarisService != null) {
                    mInarisService.setOnIpChangeDetected(null);
                    unbindService(mInarisServiceConnection);
                }
            }
            // When a session exists on a live connection, teardown completes in onDestroy whatever
            // its result. The early return leaves the connection open until that callback clears
            // the managers and disconnects.
            if (mGateway.isConnected()) {
                if (mGatewaySession != null) {
                    if (mTeletextDisplay != null && !mTeletextDisplay.equalsIgnoreCase(OFF)) {
                        mGatewaySession.stopTeletext(null);
                    }
                    mSessionManager.destroySession(mGatewaySession, new GatewayClientSessionManager.OnDestroyCallback() {
                        @Override
                        public void onDestroy(boolean aResult) {
                            mGatewaySession = null;
                            mSessionManager = null;
                            mServiceManager = null;
                            destroyGatewayConnection();
                            Log.i(TAG, "destroyGatewaySession done.");
                        }
                    });
                    return;
                }
            }
            mSessionManager = null;
            mServiceManager = null;
            destroyGatewayConnection();
        }

        /**
         * Returns an empty string when preferences are missing, and that string is then used as
         * the connect address.
         */
        private String getServerIp() {
            if (mTvInputPreferences == null)  {
                Log.e(TAG, "mTvInputPreferences variable was null");
                return "";
            }
            return mTvInputPreferences.getServerIpAddress();
        }

        /**
         * Teardown order: gateway side first, then overlay and video state, player, surface,
         * teletext, debug list, track manager, pending tune and test engine. The gateway teardown
         * may still be finishing asynchronously when this returns.
         */
        @Override
        public void onRelease() {
            Log.i(TAG, "onRelease called.");
            destroyGatewaySession();
            setOverlayViewEnabled(false);
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
            if (mMediaPlayer != null) {
                Log.i(TAG, "release media player");
                // Passing the session as the stop callback makes onPlayerStopped report the video
                // as unavailable.
                mMediaPlayer.stop(this);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mUnlockedRatings != null)
                mUnlockedRatings.clear();
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            if (TvInputTeletext.isRunning()) {
                Log.i(TAG,"close teletext");
                TvInputTeletext.closeTeletext();
            }
            // Drops the Wi-Fi lock and stops the debug refresh loop.
            if (mDebugListAdapter != null)
                mDebugListAdapter.release();
            if (mTrackInfoManager != null) {
                mTrackInfoManager.setOnTracksCreatedListener(null);
                mTrackInfoManager.unregisterComponentsChange();
            }
            if (mHandler != null)
                mHandler.removeCallbacks(mTuneTask);
            // The test engine is stopped and cleared only while a channel change is still
            // scheduled.
            if (mTestEngineChannels != null && mTestEngineChannels.isChannelChangeScheduled()) {
                mTestEngineChannels.stopChannelChange();
                mTestEngineChannels = null;
            }
            Log.i(TAG, "onRelease done");
        }

        @Override
        public void onSurfaceChanged(int format, int width, int height) {
            Log.i(TAG, "onSurfaceChanged called, format: " + format + " ,width: " + width + " ,height: " + height);
            // The player receives the new geometry before the framework's default handling.
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurfaceChanges(format, width, height);
            }
            super.onSurfaceChanged(format, width, height);
        }

        @Override
        public boolean onSetSurface(Surface aSurface) {
            Log.i(TAG, "onSetSurface(" + aSurface + ")");
            boolean lResult = false;
            // Returns true only when a player exists and the surface is non-null; a null surface
            // leaves mSurface and the player unchanged and returns false.
            if (mMediaPlayer != null) {
                if (aSurface != null) {
                    mSurface = aSurface;
                    mMediaPlayer.setSurface(mSurface);
                    // InarisService receives the surface only if it is bound at this moment;
                    // onServiceConnected does not pass a surface later.
                    if (mInarisService != null)
                        mInarisService.setSurfaceInaris(mSurface);
                    lResult =  true;
                }
            }
            return lResult;
        }

        @Override
        public void onSetStreamVolume(float aVolume) {
            Log.i(TAG, "onSetStreamVolume called.");
            mVolume = aVolume;
            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(mVolume);
            }
        }

        /**
         * Stores the channel, then, on a connected gateway, stops the current gateway stream,
         * stops the player and starts the new source from the stop callback, so the old stream is
         * down before the new one is set. A null channel only clears mChannel.
         */
        private void tune(TvInputChannel aChannel) {
            mChannel = aChannel;
            if (mGateway != null && mChannel != null && mGateway.isConnected()) {
                mGatewaySession.stop(new GatewayClientSession.OnStopCallback() {
                    @Override
                    public void onStop(boolean aResult) {
                        if (!aResult)
                            Log.w(TAG,"Gateway stop failed.");
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop(SessionImpl.this);
                            gatewayPlaySource();
                        }
                   }
                });
            }
        }

        /**
         * Sets the gateway source to "dvb:" plus the channel id, e.g. "dvb:42" for id 42, then
         * plays it and points the player at mGatewayPlayUrl. The track manager hears of the
         * channel change whether or not setSource succeeded. Play runs only on success, and the
         * player is prepared only when play succeeded and the URL is set.
         */
        private void gatewayPlaySource() {
            Log.i(TAG,"gatewayPlaySource called.");
            if (mChannel != null && mGatewaySession != null) {
                mGatewaySession.setSource("dvb:" + mChannel.mId, new GatewayClientSession.OnSetSourceCallback() {
                    @Override
                    public void onSetSource(boolean aResult) {
                        mTrackInfoManager.notifyChannelChange();
                        if (aResult) {
                            mGatewaySession.play(new GatewayClientSession.OnPlayCallback() {
                                @Override
                                public void onPlay(boolean aResult) {
                                    if (aResult && mGatewayPlayUrl != null) {
                                        if (mMediaPlayer != null) {
                                            try {
                                                mMediaPlayer.setChannel(mChannel);
                                                mMediaPlayer.setSource(mGatewayPlayUrl);
                                                // Preparation is asynchronous; onPlayerPrepared
                                                // continues the chain.
                                                mMediaPlayer.prepare(SessionImpl.this);
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                                            }
                                       }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * NEW_TASK is needed because the activity is started from a service context.
         * REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
         */
        private  void startTeletextActivity() {
            Intent intent = new Intent(TunerTvInputService.this, TvInputTeletextActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        /**
         * Starts playback. Once playing, the stored audio PID and track are reapplied, video is
         * announced and, in ACTIVITY mode, the teletext activity opens. This runs both after a
         * tune and after the re-prepare in onSelectTrack.
         */
        @Override
        public void onPlayerPrepared(boolean aResult) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start(new Player.OnPlayerPlayingCallback() {
                    @Override
                    public void onPlayerPlaying(boolean aResult) {
                        if (aResult) {
                            if (mAudioPid != -1)
                                mMediaPlayer.setAudioPid(mAudioPid);
                            if (null != mAudioTrackId) {
                                notifyTrackSelected(TvTrackInfo.TYPE_AUDIO,mAudioTrackId);
                            }
                            notifyVideoAvailable();
                            if (mTeletextDisplay != null && mTeletextDisplay.equalsIgnoreCase(ACTIVITY)) {
                                startTeletextActivity();
                            }
                        }
                    }
                });
                // Logged when start is requested, before the playing callback arrives.
                Log.i(TAG,"Channel change finished.");
            }
        }

        /**
         * Every player stop, including the one before each tune and the one in onRelease, reports
         * the video as unavailable for tuning.
         */
        @Override
        public void onPlayerStopped(boolean aResult) {
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
        }

        /**
         * Decides from the running program's rating whether to block or play the current channel.
         * It runs on an AsyncTask from onTune, and directly from the broadcast receiver and from
         * onSetApplication.
         */
        private void tuneByContent() {
            Log.i(TAG, "tuneByContent called");
            TvContentRating  lRating = null;
            if (mTvInputEpgDataService != null && mCurrentChannelUri != null) {
                TvInputProgram lRunningProgram = mTvInputEpgDataService.getRunningProgram(mCurrentChannelUri);
                // A program with id -1 or an empty rating string counts as unrated and is never
                // blocked. A flattened rating has the form domain/system/rating, such as
                // com.android.tv/US_TV/US_TV_PG.
                if (lRunningProgram.mId != -1 && !lRunningProgram.mContentRating.equals("")) {
                    lRating = TvContentRating.unflattenFromString(lRunningProgram.mContentRating);
                }
            }
            // Blocks only when all four conditions hold: a rating exists, parental controls are
            // on, the framework marks the rating blocked, and it was not unlocked earlier in this
            // session. Every other case tunes.
            if (lRating != null && mTvInputManager.isParentalControlsEnabled() && mTvInputManager.isRatingBlocked(lRating) && !mUnlockedRatings.contains(lRating)) {
                blockAndStop(lRating);
            } else {
                unblockAndTune(null);
            }
        }

        /**
         * Remembers the rating as unlocked for the rest of the session, allows the content, and
         * posts mTuneTask so the tune runs on the session handler's thread.
         */
        private void unblockAndTune(TvContentRating aRating) {
            Log.i(TAG, "unblockAndTune called");
            mUnlockedRatings.add(aRating);
            notifyContentAllowed();
            mHandler.post(mTuneTask);
        }

        /**
         * Reports the block, clears the track list and stops the gateway stream and player.
         * mCurrentChannelUri is kept, so a later unblock tunes the same channel again.
         */
        private void blockAndStop(TvContentRating aRating) {
            Log.i(TAG,"blockAndStop called");
            notifyContentBlocked(aRating);
            notifyTracksChanged(new ArrayList<TvTrackInfo>());
            if (mGateway != null && mChannel != null && mGateway.isConnected()) {
                mGatewaySession.stop(new GatewayClientSession.OnStopCallback() {
                    @Override
                    public void onStop(boolean aResult) {
                        if (!aResult)
                            Log.w(TAG,"Gateway stop failed.");
                        if (mMediaPlayer != null)
                            mMediaPlayer.stop(SessionImpl.this);

                    }
                });
            }
        }

        /**
         * Called by the framework when a rating is unblocked. Adding it to the unlocked set makes
         * the check in tuneByContent pass from then on.
         */
        @Override
        public void onUnblockContent(TvContentRating unblockedRating) {
            super.onUnblockContent(unblockedRating);
            Log.i(TAG, "onUnblockContent :" + unblockedRating);
            unblockAndTune(unblockedRating);
        }

        /**
         * Resets the audio choice and cancels any pending tune, then runs the rating check on an
         * AsyncTask. Returns false while the streaming URL is unknown; the URI is still stored,
         * and onSetApplication tunes it once the URL arrives.
         */
        @Override
        public boolean onTune(Uri aChannelUri) {
            // Logs the URI of the previous tune, as the new one is stored below.
            Log.i(TAG, "onTune called: " + mCurrentChannelUri);
            Log.i(TAG, "mGatewayPlayUrl: " + mGatewayPlayUrl);
            boolean lResult = false;
            Log.i(TAG, "Channel change started.");
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
            mCurrentChannelUri = aChannelUri;
            mAudioTrackId = null;
            mAudioPid = -1;
            mHandler.removeCallbacks(mTuneTask);
            if (mGatewayPlayUrl != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        tuneByContent();
                        return null;
                    }
                }.execute();
                lResult =  true;
            }
            return lResult;
        }

        @Override
        public void onSetCaptionEnabled(boolean aEnabled) {
            mCaptionEnabled = aEnabled;
        }

        /**
         * Returns true whenever a player exists, for any track type. Only audio tracks are acted
         * on, and selecting the current audio track again does nothing.
         */
        @Override
        public boolean onSelectTrack(int aType,String aTrackId) {
            boolean lResult = false;
            if (mMediaPlayer != null) {
                lResult = true;
                if (aType == TvTrackInfo.TYPE_AUDIO) {
                    if (!aTrackId.equals(mAudioTrackId)) {
                        Log.i(TAG, "onSelectTrack: TvTrackInfo.TYPE_AUDIO, " + aTrackId);
                        mAudioTrackId = aTrackId;
                        // The track manager maps the track id to a stream PID asynchronously; -1
                        // means no PID and leaves the state unchanged.
                        mTrackInfoManager.selectTrack(aType,mAudioTrackId,new TvInputTrackInfoManager.OnTrackSelectedListener() {
                            @Override
                            public void onTrackSelected(final int aPid) {
                                 if (aPid != -1) {
                                     mAudioPid = aPid;
                                     // If the player already carries this PID as an audio track,
                                     // it switches in place. Otherwise the player is refreshed and
                                     // prepared again, and onPlayerPrepared applies mAudioPid once
                                     // playing.
                                     if (mMediaPlayer.isAudioTrack(mAudioPid)) {
                                         mMediaPlayer.setAudioPid(mAudioPid);
                                         notifyTrackSelected(TvTrackInfo.TYPE_AUDIO,mAudioTrackId);
                                     } else {
                                         try {
                                             notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);
                                             mMediaPlayer.refresh();
                                             mMediaPlayer.prepare(SessionImpl.this);
                                         } catch (IOException ex) {
                                             ex.printStackTrace();
                                             notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                                         }
                                     }
                                 }
                            }
                        });
                    }
                }
            }
            return lResult;
        }

        @Override
        public View onCreateOverlayView() {
            Log.i(TAG, "onCreateOverlayView called.");
            return mOverlayView;
        }

        /**
         * Keys are handled only for teletext. In mode OFF every key returns false, so the app
         * handles it. Otherwise BACK closes running teletext, DEL toggles the overlay teletext in
         * OVERLAY mode or opens the activity in other modes, and other keys go to running
         * teletext. A key is passed on only when teletext is not running.
         */
        @Override
        public boolean onKeyDown(int aKeyCode,KeyEvent aKeyEvent) {
            boolean lConsumed = true;
            Log.i(TAG,"onKeyDown called: event.getKeyCode(): " + aKeyEvent.getKeyCode() + ", keyCode: " + aKeyCode);
            if (!mTeletextDisplay.equalsIgnoreCase(OFF)) {
                switch (aKeyCode) {

                    case KeyEvent.KEYCODE_BACK:
                        Log.i(TAG, "onKeyDown called: KEYCODE_BACK");
                        if (TvInputTeletext.isRunning()) {
                            TvInputTeletext.closeTeletext();
                        } else {
                            lConsumed = false;
                        }
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        Log.i(TAG, "onKeyDown called: KEYCODE_DEL");
                        if (mTeletextDisplay.equals(OVERLAY)) {
                            if (!TvInputTeletext.isRunning()) {
                                TvInputTeletext.showTeletext(mOverlayView);
                            } else {
                                TvInputTeletext.closeTeletext();
                            }
                        } else {
                            startTeletextActivity();
                        }
                        break;
                    default:
                        Log.i(TAG,"onKeyDown called: other key");
                        if (TvInputTeletext.isRunning()) {
                            TvInputTeletext.changeTeletext(aKeyCode);
                        } else {
                            lConsumed = false;
                        }
                        break;
                }
            } else {
                lConsumed = false;
            }
            return lConsumed;
        }
    }

    /**
     * Sets up preferences before any session exists, since sessions read them in their
     * constructors, and starts InarisService if it is not running. The teletext mode is read only
     * here, so all sessions of this service instance share it.
     */
    @Override
    public void onCreate()  {
        super.onCreate();
        Log.i(TAG,"onCreate called.");
        mTvInputPreferences = new TvInputPreferences(this);
        if (mInarisServiceIntent == null) {
            mInarisServiceIntent = new Intent(this,InarisService.class);
            if (!InarisService.isStarted()) {
                Log.w(TAG,"InarisService was not running !!!");
                startService(mInarisServiceIntent);
            }
        }
        mTeletextDisplay = mTvInputPreferences.getTeletextDisplay();
        Log.i(TAG,"onCreate done.");
    }

    /**
     * Each call builds an independent session with its own gateway connection, player and overlay.
     */
    @Override
    public Session onCreateSession(final String aInputId) {
        Log.i(TAG,"onCreateSession called.");
        return new TunerTvInputService.SessionImpl(this,aInputId);
    }
}
