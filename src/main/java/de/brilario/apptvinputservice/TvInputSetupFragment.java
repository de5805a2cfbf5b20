/*
 * Runs the setup screen for a TV input: it shows a leanback details view with setup actions and
 * loads the gateway's service list into the TvContract channel provider, optionally after a
 * channel scan. onCreate binds InarisService, builds the wake lock and reads where the activity
 * was launched from. onResume calls getXmlChannels on first install or when a changed service list
 * is flagged. getXmlChannels and getScanChannels each create or reuse mGateway, reassign the
 * shared callback fields, post a connect, and then chain asynchronous gateway calls until the
 * gateway is disconnected and nulled. A finished scan (STOPPED) calls getXmlChannels(true), and
 * onDestroy unbinds the service, disconnects the gateway, releases the wake lock and cancels
 * progress polling.
 */
package de.brilario.apptvinputservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v17.leanback.app.DetailsFragment;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.DetailsOverviewLogoPresenter;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.ItemAlignmentFacet;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;

import de.brilario.appinarisgateway.GatewayClientConnection;
import de.brilario.appinarisgateway.GatewayClientConnectionImpl;
import de.brilario.appinarisgateway.GatewayClientServiceManager;
import de.brilario.appinarisgateway.GatewayClientTunerManager;
import de.brilario.appinarisgateway.model.GatewayClientChannel;
import de.brilario.apptvinputservice.model.TvInputChannel;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;
import de.brilario.inarisservice.InarisServiceAppDataDownload;
import de.brilario.inarisservice.InarisServiceUtils;

import java.util.List;

/**
 * Insert the channels into the TvInput Provider if all the proper
 * configurations were set, such as the Satellite.
 */
public class TvInputSetupFragment extends DetailsFragment
        implements DialogInterface.OnDismissListener {

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "TvInputSetupFragment";

    /**
     * Passed to both getNoOfServices and getServices, so the count that is requested and the
     * services that are fetched refer to the same list.
     */
    private static final String LIST_TYPE = "tv/all";

    /**
     * Local status values used only in onResume; any value other than SERVICE_LIST_UNCHANGED
     * triggers a reload that may close the activity.
     */
    private static final int SERVICE_LIST_UNCHANGED = 0;
    private static final int SERVICE_LIST_CHANGED = 1;

    /**
     * Handler for the gateway connection and scan progress tasks.
     */
    private Handler mHandler;

    /**
     * Google GSON object for (de)serialization of Json objects.
     */
    private Gson mGson;

    /**
     * Consecutive lost-connection closes before InarisService is restarted: the first close makes
     * the counter 1 and just reconnects; the second makes it 2, restarts the service and resets
     * the counter to 0.
     */
    public static final int RECONNECT_TRY_LIMIT = 2;

    /**
     * Tag for the partial wake lock created in onCreate.
     */
    public static final String WAKE_TAG = "setup_fragment_wake";

    /**
     * Reference to the Input Service to set IP change events to.
     */
    private InarisService mInarisService;

    /**
     * Time to refresh the scan progress in milliseconds.
     */
    private static final int PROGRESS_REFRESH_TIME = 5000;

    /**
     * Task that runs to refresh the current scan progress.
     */
    private Runnable mUpdateTask;

    /**
     * Variable holding the number of reconnects to the gateway.
     * When going above a certain limit, restart the InarisService.
     */
    private int mReconnectedTimes;

    /**
     * Object to lock the device going to sleep while
     * updating the list of channels.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Utility object for TvInput methods.
     */
    private InarisServiceUtils mInarisServiceUtils;
    /**
     * Persisted settings read and written here: server IP, SAT>IP name and address, service list
     * JSON, the first-install and service-file-changed flags, and the logos flag.
     */
    private TvInputPreferences mTvInputPreferences;

    /**
     * Input service identifier.
     */
    private String mInputId;

    /**
     * Gateway objects.
     */
    private GatewayClientConnection mGateway = null;
    /**
     * Taken from mGateway on each successful connect; every teardown path unregisters the scanner
     * callback on it before disconnecting the gateway.
     */
    private GatewayClientServiceManager mServiceManager = null;

    /**
     * Provider uri for adding/deleting channels.
     */
    private Uri mTvInputChannelsUri;

    /**
     * Dialog to show while loading the channels into the TVContract.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Activity owning this fragment.
     */
    private Activity mActivity;

    private FullWidthPresenter mFullWidthPresenter;
    private ArrayObjectAdapter mRowsAdapter;
    private DetailsDescriptionPresenter mDescriptionPresenter;
    /**
     * Last item reported by the selection listener; updateTitle shows the default title and
     * subtitle while it is null.
     */
    private Action mSelectedAction;

    /**
     * Boolean to check if we started from the TvInput Api Live Channels
     * app or not.
     */
    private boolean mIsFromLiveApp;

    /**
     * Boolean to check if we are currently running a scan,
     * so we know if we must change the progress bar.
     */
    private boolean mScanning;

    /**
     * Fragment Override methods for lifecycle control.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mActivity must be set first because getInputId builds a ComponentName from it.
        mActivity = getActivity();
        mInputId = getInputId();
        // Channel URI scoped to this input, so clearChannels deletes and addChannelsToProvider
        // inserts only this input's channels.
        mTvInputChannelsUri = TvContract.buildChannelsUriForInput(mInputId);

        Intent inarisIntent = new Intent(mActivity, InarisService.class);
        // Binding is asynchronous: mInarisService stays null until onServiceConnected runs, which
        // is why the onClose handlers fall back to startService.
        mActivity.bindService(inarisIntent, mInarisServiceConnection, Context.BIND_AUTO_CREATE);

        //Set the boolean to know from where we were started.
        ComponentName callingActivity = mActivity.getCallingActivity();
        // getCallingActivity is non-null only when the activity was started for a result, so a
        // plain launch always counts as not coming from the live channels app.
        mIsFromLiveApp = (callingActivity != null)
                && callingActivity.getPackageName().equals("com.google.android.tv");

        // Created on the thread running onCreate; the connect calls and the progress polling task
        // are posted to it.
        mHandler = new Handler();
        mGson = new Gson();

        PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off; it is acquired on
        // SCANNING and released on STOPPED or in onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);

        mInarisServiceUtils = new InarisServiceUtils(mActivity);
        mTvInputPreferences = new TvInputPreferences(mActivity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the scan dialog registers this listener; STOPPED clears mScanning before
        // dismissing, so only a user dismissal during a running scan calls stopScan.
        if ((mServiceManager != null) && mScanning) {
            mServiceManager.stopScan(null);

            if (mHandler != null) {
                // Removing the pending task stops further getScanProgress requests after the scan
                // is cancelled.
                mHandler.removeCallbacks(mUpdateTask);
                mUpdateTask = null;
                Log.i(TAG, "Scan progress timer stopped.");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Setup fragment as DetailsOverview
        mDescriptionPresenter = new DetailsDescriptionPresenter();

        DetailsOverviewLogoPresenter logoPresenter = new DetailsOverviewLogoPresenter();
        mFullWidthPresenter = new FullWidthPresenter(mDescriptionPresenter, logoPresenter);
        // Attaches the alignment facet defined in the override below to the new presenter.
        setupDetailsOverviewRowPresenter(mFullWidthPresenter);

        // Setup the view fragment
        DetailsOverviewRow detailsOverviewRow = new DetailsOverviewRow("");
        // The adapter shows two or three buttons depending on mIsFromLiveApp.
        SetupActionsAdapter actionsAdapter = new SetupActionsAdapter();

        detailsOverviewRow.setActionsAdapter(actionsAdapter);
        detailsOverviewRow.setImageDrawable(
                ContextCompat.getDrawable(mActivity, R.drawable.inaris_setup_logo));
        detailsOverviewRow.setImageScaleUpAllowed(true);

        mFullWidthPresenter.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blue));
        mFullWidthPresenter.setActionsBackgroundColor(ContextCompat.getColor(mActivity, R.color.blue));
        mFullWidthPresenter.setAlignmentMode(FullWidthDetailsOverviewRowPresenter.ALIGN_MODE_MIDDLE);

        // Setup action listeners.
        mFullWidthPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // Action ids are the SetupActionsAdapter constants, so each branch matches exactly
                // one button.
                if (action.getId() == SetupActionsAdapter.ACTION_TV_INPUT_SETTINGS) {
                    TvInputManager manager = (TvInputManager)mActivity.getSystemService(Context.TV_INPUT_SERVICE);
                    // getTvInputInfo returns null when the input is not registered, and then the
                    // click does nothing.
                    TvInputInfo tvInputInfo = manager.getTvInputInfo(mInputId);
                    if (tvInputInfo != null) {
                        Intent startSetupActivity = tvInputInfo.createSettingsIntent();
                        startActivity(startSetupActivity);
                    }
                }
                if (action.getId() == SetupActionsAdapter.ACTION_ADD_SCAN_CHANNELS) {
                    // Starts the scan flow; its STOPPED event later reloads the channels through
                    // getXmlChannels(true).
                    getScanChannels();
                }
                if (action.getId() == SetupActionsAdapter.ACTION_START_LIVE_CHANNELS_APP) {
                    final PackageManager tvPackageManager = mActivity.getPackageManager();
                    Intent liveTvIntent =
                            tvPackageManager.getLaunchIntentForPackage("com.google.android.tv");
                    // getLaunchIntentForPackage returns null when no launchable activity exists
                    // for that package.
                    if (liveTvIntent == null) {
                        Log.e(TAG, "No live channels app was found !!!");
                    } else {
                        startActivity(liveTvIntent);
                    }
                }
            }
        });

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // Only DetailsOverviewRow has a presenter, matching the single row added below.
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, mFullWidthPresenter);

        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);
        mRowsAdapter.add(0, detailsOverviewRow);

        setAdapter(mRowsAdapter);

        // When changing focus, we want the description text to be updated.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Each selection overwrites the stored action; the title and subtitle are then
                // redrawn from it.
                mSelectedAction = (Action) item;
                mDescriptionPresenter.updateTitle();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws title and body on every return, so a SAT>IP server or service list changed in
        // another screen shows up here.
        mDescriptionPresenter.notifyResumed();

        //We are starting up, check to see if any files get modified at the other side
        //of the intent call, and if so serve the new file(s).
        int changedServiceList = SERVICE_LIST_UNCHANGED;
        // The flag is reset before the reload, so one change triggers exactly one reload.
        if (mTvInputPreferences.getServiceFileChanged()) {
            mTvInputPreferences.setServiceFileChanged(false);
            changedServiceList = SERVICE_LIST_CHANGED;
        }

        // First install loads with aCloseActivity false, so the activity stays open; a detected
        // change passes true so the activity can finish when launched from the live channels app.
        if (!mTvInputPreferences.getFirstInstallPassed()) {
            mTvInputPreferences.setFirstInstallPassed(true);
            getXmlChannels(false);
        } else if (changedServiceList != SERVICE_LIST_UNCHANGED) {
            Log.i(TAG, "Service list change detected. Status: " + changedServiceList);
            Toast.makeText(mActivity,
                    getResources().getString(R.string.setup_autoload_changed_service_list),
                    Toast.LENGTH_SHORT).show();
            getXmlChannels(true);
        }
    }

    @Override
    protected void setupDetailsOverviewRowPresenter(FullWidthDetailsOverviewRowPresenter presenter) {
        // Align the details frame above the actions.
        ItemAlignmentFacet facet = new ItemAlignmentFacet();
        // With offset percent 0 the alignment point is the top of details_frame, shifted by the
        // negated action alignment dimension so the frame sits above the actions.
        ItemAlignmentFacet.ItemAlignmentDef alignDef = new ItemAlignmentFacet.ItemAlignmentDef();
        alignDef.setItemAlignmentViewId(R.id.details_frame);
        alignDef.setItemAlignmentOffset(-getResources()
                .getDimensionPixelSize(R.dimen.lb_details_v2_align_pos_for_actions));
        alignDef.setItemAlignmentOffsetPercent(0);
        facet.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{alignDef});
        // The facet is keyed by its class so the row presenter uses it for item alignment.
        presenter.setFacet(ItemAlignmentFacet.class, facet);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");

        // Clears the IP callback so the service no longer calls into this fragment's gateway after
        // destruction.
        if (mInarisService != null) {
            mInarisService.setOnIpChangeDetected(null);
        }
        if (mInarisServiceConnection != null) {
            // Pairs with the bindService call in onCreate.
            mActivity.unbindService(mInarisServiceConnection);
        }
        if (mGateway != null) {
            if (mServiceManager != null) {
                // Same order as every teardown path: unregister the scanner callback, then
                // disconnect and null the gateway.
                mServiceManager.unregisterOnScannerStateChanged();
            }
            mGateway.disconnect();
            mGateway = null;
        }
        // A scan still running never reports STOPPED now, so its wake lock is released here.
        if (mWakeLock.isHeld()) mWakeLock.release();

        if (mHandler != null) {
            // The task is removed before the handler is nulled; otherwise a queued poll could
            // still run after destruction.
            mHandler.removeCallbacks(mUpdateTask);
            mUpdateTask = null;
            mHandler = null;
            Log.i(TAG, "Scan progress timer stopped.");
        }

        mFullWidthPresenter = null;
        mRowsAdapter = null;
        // Cleared last, after the unregister call above that still needed it.
        mServiceManager = null;
    }

    /**
     * Keeps the last bound view holder so updateTitle and notifyResumed can rewrite the texts
     * outside of binding; title and subtitle follow the selected action, the body follows the
     * stored preferences.
     */
    private class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
        private AbstractDetailsDescriptionPresenter.ViewHolder mViewHolder;

        @Override
        protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder viewHolder,
                                         Object item) {
            mViewHolder = viewHolder;
            // Not focusable, so D-pad focus stays on the action buttons.
            mViewHolder.view.setFocusableInTouchMode(false);
            mViewHolder.view.setFocusable(false);
            updateTitle();
            updateBody();
        }

        public void notifyResumed() {
            // Before the first bind there is no view holder to update, so a resume at that point
            // does nothing.
            if (mViewHolder != null) {
                updateTitle();
                updateBody();
            }
        }

        public void updateTitle() {
            if (mSelectedAction != null) {
                mViewHolder.getTitle().setText(mSelectedAction.getLabel1());

                // Action ids are longs; the cast allows the switch on the int constants, and an
                // unknown id leaves the previous subtitle in place.
                switch ((int) mSelectedAction.getId()) {
                    case SetupActionsAdapter.ACTION_TV_INPUT_SETTINGS:
                        mViewHolder.getSubtitle().setText(getResources().getText(R.string.setup_description_subtitle_1));
                        break;
                    case SetupActionsAdapter.ACTION_ADD_SCAN_CHANNELS:
                        mViewHolder.getSubtitle().setText(getResources().getText(R.string.setup_description_subtitle_3));
                        break;
                    case SetupActionsAdapter.ACTION_START_LIVE_CHANNELS_APP:
                        mViewHolder.getSubtitle().setText(getResources().getText(R.string.setup_description_subtitle_4));
                        break;
                    default:
                        break;
                }
            } else {
                mViewHolder.getTitle().setText(getResources().getText(R.string.setup_description_title));
                mViewHolder.getSubtitle().setText(getResources().getText(R.string.setup_description_subtitle));
            }
        }

        public void updateBody() {
            String textBody;
            String satIpName = mTvInputPreferences.getSatIpName();
            // An empty name means no SAT>IP server has been chosen; the not-configured message is
            // shown instead of name and address.
            if (!satIpName.equals("")) {
                String satIPAddress = mTvInputPreferences.getSatIpAddress();
                textBody = getResources().getText(R.string.satip_server_title)
                        + " : " + satIpName + " ( " + satIPAddress + " )";
            } else {
                textBody = getResources().getText(R.string.satip_server_title)
                        + " : " + getResources().getText(R.string.setup_not_configures_message);
            }

            // Puts the service list on its own line below the server line.
            textBody += "\n";

            String serviceList = mTvInputPreferences.getServiceList();
            if (!serviceList.equals("")) {
                // The preference holds a Gson-serialized ServiceFile, and only its mName is shown;
                // after a started scan this is the scanned-list name that getScanChannels stores.
                InarisServiceAppDataDownload.ServiceFile serviceFile =
                        mGson.fromJson(serviceList, InarisServiceAppDataDownload.ServiceFile.class);
                textBody += getResources().getText(R.string.service_list_title)
                        + " : " + serviceFile.mName;
            } else {
                textBody += getResources().getText(R.string.service_list_title)
                        + " : " + getResources().getText(R.string.setup_default_service_list);
            }

            mViewHolder.getBody().setText(textBody);
        }
    }

    /**
     * Fixed list of up to three actions in which the position equals the action id; the size drops
     * to two when launched from the live channels app.
     */
    private class SetupActionsAdapter extends ObjectAdapter {
        /**
         * Positions for each of the actions of this fragment.
         */
        public static final int ACTION_TV_INPUT_SETTINGS = 0;
        public static final int ACTION_ADD_SCAN_CHANNELS = 1;
        public static final int ACTION_START_LIVE_CHANNELS_APP = 2;

        /**
         * Starts at 3, one per action constant.
         */
        public int mSize = 3;

        /**
         * The actions read fragment resources, so the adapter can only be built once the fragment
         * is attached, as it is in onCreateView.
         */
        private Action mTvInputSettingsAction =
                new Action(ACTION_TV_INPUT_SETTINGS,
                        getResources().getString(R.string.setup_tv_input_settings));
        private Action mAddChannelsScanAction =
                new Action(ACTION_ADD_SCAN_CHANNELS,
                        getResources().getString(R.string.setup_add_channels_scan));
        private Action mStartLiveChannelsApp =
                new Action(ACTION_START_LIVE_CHANNELS_APP,
                        getResources().getString(R.string.setup_start_live_channels));

        public SetupActionsAdapter() {
            // mIsFromLiveApp is set in onCreate, which runs before onCreateView builds this
            // adapter.
            if (mIsFromLiveApp) {
                //Minus one so we dont leave an empty button instead
                //of a button we don't want to use anymore.
                mSize--;
            }
        }

        @Override
        public int size() {
            return mSize;
        }

        @Override
        public Object get(int position) {
            // Positions 0 and 1 always map to the settings and scan actions; position 2 maps to
            // the live app action only when it is counted in size.
            if (position == 0) {
                return mTvInputSettingsAction;
            }
            if (position == 1) {
                return mAddChannelsScanAction;
            }
            if ((position == 2) && !mIsFromLiveApp) {
                return mStartLiveChannelsApp;
            }
            return null;
        }
    };

    /**
     * A presenter affecting the details overview background and the overview logo.
     */
    private class FullWidthPresenter extends FullWidthDetailsOverviewRowPresenter {

        public FullWidthPresenter(Presenter detailsPresenter,
                DetailsOverviewLogoPresenter logoPresenter) {
            super(detailsPresenter, logoPresenter);
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
            // Only forwards to the superclass binding.
            super.onBindRowViewHolder(holder, item);
        }

        @Override
        protected void onLayoutLogo(FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder,
                int oldState, boolean logoChanged) {
            // Replaces the default logo layout: on every layout pass the logo's top margin is set
            // to the blank-height dimension, whatever the row state.
            View v = viewHolder.getLogoViewHolder().view;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.topMargin = v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height);
            v.setLayoutParams(lp);
        }
    }

    /**
     * Private methods * * * * * * * * * * * * * * * * * * * * *
     */

    private void getXmlChannels(final boolean aCloseActivity) {

        /**
         * Initialization
         */

        mProgressDialog = new ProgressDialog(mActivity);
        // A spinner dialog, since loading reports no progress; it is shown only after the gateway
        // connects.
        mProgressDialog.setMessage(getResources().getString(R.string.setup_add_channels_loading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Polling and onDismiss both check this flag, so loading is never treated as a scan.
        mScanning = false;

        // A gateway left from an earlier flow is reused; each finishing path nulls it, so the next
        // call creates a new one.
        if (mGateway == null) {
            mGateway = new GatewayClientConnectionImpl();
        }

        // The post runs after this method returns, when onConnect, onGetNoOfServices and
        // onGetServices below have already been reassigned, so connect and the later chain see
        // this flow's callbacks.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Started background loading...");
                // Channels are deleted before connecting, so if no services come back the input is
                // left with no channels.
                clearChannels();
                mGateway.connect(getServerIp(), 4712,
                        "Setup", onConnect);
            }
        });

        /**
         * Object declarations
         */

        onConnect = new GatewayClientConnection.OnConnectCallback() {

            @Override
            public void onConnect(boolean result) {
                // A false result does nothing here: no dialog is shown, and only onClose triggers
                // reconnects.
                if (result) {
                    Log.i(TAG, "Gateway is connected.");
                    // Set the new IP address in the gateway.
                    mGateway.getNetworkManager().setNetworkIpAddress(TvInputUtils.getIPAddress(true), null);

                    // A successful connect resets the lost-connection counter, so the restart
                    // threshold counts only consecutive failures.
                    mReconnectedTimes = 0;

                    mProgressDialog.show();
                    // Stored in the field so the later callbacks and onDestroy reach the same
                    // manager.
                    mServiceManager = mGateway.getServiceManager();

                    final String satIpAddress = mTvInputPreferences.getSatIpAddress();
                    // An empty address only shows a toast; it is still sent to tuner 0 below.
                    if (satIpAddress.equals("")) {
                        Toast.makeText(mActivity,
                                getResources().getText(R.string.satip_address_not_set),
                                Toast.LENGTH_SHORT).show();
                    }
                    // The next steps run whatever aSuccess reports.
                    mGateway.getTunerManager().setTunerIpAddress(0, satIpAddress,
                            new GatewayClientTunerManager.OnSetIpAddressCallback() {
                        @Override
                        public void onSetIpAddress(boolean aSuccess) {
                            // onSetTunerDirPath is never assigned in this class, so it is passed as
                            // null here.
                            mServiceManager.setTunerDirPath(
                                    "/local/" + mInarisServiceUtils.getDvbConfigFilePath(),
                                    onSetTunerDirPath);
                            // Starts the chain: count, then onGetNoOfServices, then getServices,
                            // then onGetServices, then addChannelsToProvider.
                            mServiceManager.getNoOfServices(LIST_TYPE, onGetNoOfServices);
                        }
                    });
                }
            }

            @Override
            public void onClose(int code) {
                Log.i(TAG, "onClose received with code: " + code);
                //We lost the connection, reconnect.
                if ((code == 2) ||
                    (code == 3)) {

                    // Only close codes 2 and 3 count and reconnect; any other code ends the flow
                    // without further action.
                    mReconnectedTimes++;
                    // Also restarts when InarisService reports it is not started, even on the
                    // first close.
                    if (!InarisService.isStarted() || (mReconnectedTimes == RECONNECT_TRY_LIMIT)) {
                        Log.w(TAG, "Restarting Inaris Middleware: reconnect limit reached !");
                        // mInarisService is set only after the service binding completes; before
                        // onServiceConnected the service is started instead, which starts the
                        // middleware.
                        if (mInarisService != null) {
                            mInarisService.stopInaris();
                            // threadSleep blocks the calling thread between stopping and starting
                            // the service.
                            TvInputUtils.threadSleep(600);
                            mInarisService.startInaris();
                        } else {
                            mActivity.startService(new Intent(mActivity, InarisService.class));
                        }
                        // The counter restarts so the next two consecutive closes are needed
                        // before another restart.
                        mReconnectedTimes = 0;
                    }
                    TvInputUtils.threadSleep(300);
                    // Reconnects with the same onConnect, so a successful reconnect repeats the
                    // whole setup chain.
                    mGateway.connect(getServerIp(), 4712,
                            "Settings", onConnect);
                }
            }
        };

        onGetNoOfServices = new GatewayClientServiceManager.OnGetNoOfServicesCallback() {

            @Override
            public void onGetNoOfServices(int aNoOfServices) {
                // With zero services nothing is fetched; the channels deleted earlier stay
                // deleted.
                if (aNoOfServices != 0) {
                    Log.i(TAG, "Gateway returned " + aNoOfServices + " services.");
                    // Fetches aNoOfServices entries starting at getChannelsOffset, 0 unless
                    // overridden; for example, 40 services requests entries 0 to 39.
                    mServiceManager.getServices(LIST_TYPE,
                            getChannelsOffset(), aNoOfServices, onGetServices);
                } else {
                    if (mGateway != null) {
                        if (mServiceManager != null) {
                            mServiceManager.unregisterOnScannerStateChanged();
                        }
                        mGateway.disconnect();
                        mGateway = null;
                    }
                    // Dismissed here because addChannelsToProvider, which normally dismisses it,
                    // is not reached.
                    mProgressDialog.dismiss();
                    // Finishes only when a close was requested and the screen was launched from
                    // the live channels app.
                    if (aCloseActivity && mIsFromLiveApp) {
                        mActivity.finish();
                    }
                }
            }
        };

        onGetServices = new GatewayClientServiceManager.OnGetChannelsCallback() {

            @Override
            public void onGetChannels(List<GatewayClientChannel> aChannels) {
                // A null list and an empty list both disconnect the gateway. A non-empty list also
                // disconnects it, but the dialog is dismissed and the activity closed inside
                // addChannelsToProvider. On the null or empty path they are handled here.
                if (aChannels != null && aChannels.size() != 0) {
                    Log.i(TAG, "Gateway returned the services.");
                    // Inserts and may finish the activity before the gateway below is
                    // disconnected.
                    addChannelsToProvider(aCloseActivity, aChannels);
                    if (mGateway != null) {
                        if (mServiceManager != null) {
                            mServiceManager.unregisterOnScannerStateChanged();
                        }
                        mGateway.disconnect();
                        mGateway = null;
                    }
                } else {
                    if (mGateway != null) {
                        if (mServiceManager != null) {
                            mServiceManager.unregisterOnScannerStateChanged();
                        }
                        mGateway.disconnect();
                        mGateway = null;
                    }
                    mProgressDialog.dismiss();
                    if (aCloseActivity && mIsFromLiveApp) {
                        mActivity.finish();
                    }
                }
            }
        };
    }

    /**
     * Runs a channel scan on the gateway: after connecting it sets the tuner address and
     * directory, registers for scanner state, starts the scan and polls progress every
     * PROGRESS_REFRESH_TIME ms. When the scanner reports STOPPED, the gateway is torn down and
     * getXmlChannels(true) loads the new channels into the provider.
     */
    private void getScanChannels() {

        /**
         * Initialization
         */

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(getResources().getString(R.string.setup_add_channels_scan_in_progress));
        // A horizontal bar with max 100 shows getScanProgress values as percentages.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        // Links dismissal of this dialog to onDismiss, which stops a running scan.
        mProgressDialog.setOnDismissListener(this);

        if (mGateway == null) {
            mGateway = new GatewayClientConnectionImpl();
        }

        // Unlike getXmlChannels this does not clear channels; the clearing happens in the
        // getXmlChannels call after the scan stops.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Started background loading...");
                mGateway.connect(getServerIp(), 4712,
                        "Setup", onConnect);
            }
        });

        /**
         * Object declarations
         */

        onConnect = new GatewayClientConnection.OnConnectCallback() {

            @Override
            public void onConnect(boolean result) {
                // No dialog is shown on connect; it appears when the SCANNING event arrives.
                if (result) {
                    Log.i(TAG, "Gateway is connected.");
                    // Set the new IP address in the gateway.
                    mGateway.getNetworkManager().setNetworkIpAddress(TvInputUtils.getIPAddress(true), null);

                    mReconnectedTimes = 0;
                    mServiceManager = mGateway.getServiceManager();

                    final String satIpAddress = mTvInputPreferences.getSatIpAddress();
                    if (satIpAddress.equals("")) {
                        Toast.makeText(mActivity,
                                getResources().getText(R.string.satip_address_not_set),
                                Toast.LENGTH_SHORT).show();
                    }
                    mGateway.getTunerManager().setTunerIpAddress(0, satIpAddress,
                            new GatewayClientTunerManager.OnSetIpAddressCallback() {
                        @Override
                        public void onSetIpAddress(boolean aSuccess) {
                            mServiceManager.setTunerDirPath(
                                    "/local/" + mInarisServiceUtils.getDvbConfigFilePath(),
                                    onSetTunerDirPath);

                            // Registered before startScan so the SCANNING event from the scan is
                            // delivered to this callback.
                            mServiceManager.registerOnScannerStateChanged(
                                    new GatewayClientServiceManager.OnScannerStateChangedCallback() {
                                @Override
                                public void onScannerStateChanged(GatewayClientServiceManager.SCANNER_STATE aEvent) {
                                switch (aEvent) {
                                    case SCANNING :
                                        // mScanning turns true before the dialog shows, so polling
                                        // and onDismiss both see a running scan.
                                        mScanning = true;
                                        if (!mWakeLock.isHeld()) mWakeLock.acquire();
                                        mProgressDialog.show();
                                        break;
                                    case STOPPED :
                                        // Cleared before dismiss so onDismiss does not call
                                        // stopScan on a scan that already stopped.
                                        mScanning = false;
                                        mProgressDialog.dismiss();
                                        if (mGateway != null) {
                                            if (mServiceManager != null) {
                                                mServiceManager.unregisterOnScannerStateChanged();
                                            }
                                            mGateway.disconnect();
                                            mGateway = null;
                                        }
                                        // The lock is released before reloading; loading the
                                        // channels runs without it.
                                        if (mWakeLock.isHeld()) mWakeLock.release();
                                        // Starts a new connection through getXmlChannels, which
                                        // clears the channels and inserts the scanned list,
                                        // finishing the activity when launched from the live
                                        // channels app.
                                        getXmlChannels(true);
                                        break;
                                    default:
                                        break;
                                }
                                }
                            });                                                  // callback to signal when scanning has started/stopped

                            mServiceManager.startScan(new GatewayClientServiceManager.OnStartScanCallback() {
                                @Override
                                public void onStartScan(boolean aStartScan) {
                                    if (aStartScan) {

                                        // Records a service list named as scanned, so the
                                        // description body shows that name instead of a downloaded
                                        // list.
                                        InarisServiceAppDataDownload.ServiceFile serviceFile =
                                                new InarisServiceAppDataDownload.ServiceFile();
                                        serviceFile.mName = getResources().getText(
                                                R.string.service_list_file_scanned_name).toString();
                                        String jsonServiceFile = mGson.toJson(serviceFile);
                                        mTvInputPreferences.setServiceList(jsonServiceFile);

                                        // Self-reposting poll: while mScanning holds, it requests
                                        // progress and schedules itself again, so requests go out
                                        // about 5, 10, 15 s after start until the scan stops.
                                        mUpdateTask = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mScanning) {
                                                    mServiceManager.getScanProgress(
                                                            new GatewayClientServiceManager.OnGetScanProgressCallback() {
                                                        @Override
                                                        public void onGetScanProgress(int aScanProgress) {
                                                            Log.i(TAG, "Scan progress: " + aScanProgress);
                                                            // Both primary and secondary progress get the same
                                                            // value.
                                                            mProgressDialog.setProgress(aScanProgress);
                                                            mProgressDialog.setSecondaryProgress(aScanProgress);
                                                        }
                                                    });                                 // callback to get information on the current scan progress
                                                    // Reposts the same field, so onDismiss and onDestroy
                                                    // can cancel the next run by removing mUpdateTask.
                                                    mHandler.postDelayed(mUpdateTask, PROGRESS_REFRESH_TIME);
                                                } else {
                                                    Log.w(TAG, "Tried to check scan progress when not scanning.");
                                                }
                                            }
                                        };
                                        // The first poll runs one PROGRESS_REFRESH_TIME (5000 ms)
                                        // after the scan started.
                                        mHandler.postDelayed(mUpdateTask, PROGRESS_REFRESH_TIME);
                                        Log.i(TAG, "Scan progress timer started.");
                                    } else {
                                        // A refused start tears down the gateway and shows a
                                        // toast; the service list preference is left unchanged in
                                        // this branch.
                                        mScanning = false;
                                        if (mGateway != null) {
                                            if (mServiceManager != null) {
                                                mServiceManager.unregisterOnScannerStateChanged();
                                            }
                                            mGateway.disconnect();
                                            mGateway = null;
                                        }
                                        Toast.makeText(mActivity,
                                                "The scan couldn't be started !", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });                                                         // callback to signal when scanning started
                        }
                    });
                }
            }

            @Override
            public void onClose(int code) {
                Log.i(TAG, "onClose received with code: " + code);
                //We lost the connection, reconnect.
                if ((code == 2) ||
                    (code == 3)) {
                    // Same reconnect and restart rules as the loading flow.
                    mReconnectedTimes++;
                    if (!InarisService.isStarted() || (mReconnectedTimes == RECONNECT_TRY_LIMIT)) {
                        Log.w(TAG, "Restarting Inaris Middleware: reconnect limit reached !");
                        if (mInarisService != null) {
                            mInarisService.stopInaris();
                            TvInputUtils.threadSleep(600);
                            mInarisService.startInaris();
                        } else {
                            mActivity.startService(new Intent(mActivity, InarisService.class));
                        }
                        mReconnectedTimes = 0;
                    }
                    TvInputUtils.threadSleep(300);
                    // Reconnects with onConnect, which repeats the tuner setup and starts a new
                    // scan.
                    mGateway.connect(getServerIp(), 4712,
                            "Setup", onConnect);
                }
            }
        };
    }

    /**
     * Maps the tuner type string from InarisServiceUtils to a TvContract channel type; an unknown
     * value is logged and returned unchanged. addChannelsToProvider calls it once for every
     * channel.
     */
    protected String getDvbTypeAndroid() {
        String dvbType = mInarisServiceUtils.getDvbType();
        switch(dvbType) {
            case "DVB-T":
                dvbType = TvContract.Channels.TYPE_DVB_T;
                break;
            case "DVB-S":
                // "DVB-S" is stored as TYPE_DVB_S2.
                dvbType = TvContract.Channels.TYPE_DVB_S2;
                break;
            case "DVB-C":
                dvbType = TvContract.Channels.TYPE_DVB_C;
                break;
            default:
                Log.e(TAG, "tuner type " + dvbType + " unknown");
                break;
        }
        Log.i(TAG, "dvbTypeAndroid " + dvbType);
        return dvbType;
    }

    /**
     * Callbacks * * * * * * * * * * * * * * * * * * * * * * * *
     */

    /**
     * Connection to the Inaris service, used to forward
     * IP address changes to the gateway.
     */
    private ServiceConnection mInarisServiceConnection = new ServiceConnection() {

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Later onClose handlers then fall back to startService instead of restarting through
            // the binding.
            mInarisService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            InarisService.LocalBinder localBinder = (InarisService.LocalBinder)service;
            // The local binder returns the service instance directly, so its methods are called
            // in-process.
            mInarisService = localBinder.getServerInstance();
            // On an IP change the address sent to a connected gateway comes from
            // TvInputUtils.getIPAddress(true); with no gateway connected the change is ignored.
            mInarisService.setOnIpChangeDetected(new InarisService.OnIpChangeDetected() {
                @Override
                public void onIpChangeDetected(String aNewIP) {
                if ((mGateway != null) && mGateway.isConnected()) {
                    mGateway.getNetworkManager().setNetworkIpAddress(TvInputUtils.getIPAddress(true), null);
                }
                }
            });
        }
    };

    /**
     * Callback for when the server successfully connects to the gateway.
     */
    private GatewayClientConnection.OnConnectCallback onConnect = null;

    /**
     * Callback for when the server tells us the number of services.
     */
    private GatewayClientServiceManager.OnGetNoOfServicesCallback onGetNoOfServices = null;

    /**
     * Callback for when the server returns the services.
     */
    private GatewayClientServiceManager.OnGetChannelsCallback onGetServices = null;

    /**
     * Callback for when the server successfully sets the tuner dir path.
     */
    private GatewayClientServiceManager.OnSetTunerDirPathCallback onSetTunerDirPath = null;

    /**
     * Overrides * * * * * * * * * * * * * * * * * * * * * * *
     */

    protected int getChannelsOffset() {
        // Start index passed to getServices; 0 fetches from the first service, and a subclass may
        // override it.
        return 0;
    };

    private String getServerIp() {
        String serverIp;
        // A null preferences object yields an empty server IP, which is still passed to connect.
        if (mTvInputPreferences == null) {
            Log.e(TAG, "mTvInputPreferences variable was null");
            serverIp = "";
        } else {
            serverIp = mTvInputPreferences.getServerIpAddress();
        }
        return serverIp;
    }

    protected String getInputId() {
        Log.i(TAG, "Getting input id...");
        // Builds the input id from this package's TunerTvInputService component, the same id used
        // in the channels URI and in each inserted row.
        return TvContract.buildInputId(new ComponentName(
                mActivity, TunerTvInputService.class));
    }

    private void clearChannels() {
        Log.i(TAG, "Clearing all the channels.");
        // Null selection arguments delete every row under this input's channels URI.
        mActivity.getContentResolver().delete(mTvInputChannelsUri, null, null);
    }

    private void addChannelsToProvider(boolean aCloseActivity, List<GatewayClientChannel> aChannels) {
        // One ContentValues per gateway channel, filled in list order.
        ContentValues[] channelValues = new ContentValues[aChannels.size()];
        int size = aChannels.size();
        for (int i = 0; i < size; i++) {
            ContentValues values = new ContentValues();
            TvInputChannel channel = new TvInputChannel(aChannels.get(i));

            // Display numbers follow list order starting at 1: three channels get 1, 2 and 3.
            values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, (i + 1));
            // The row id is set explicitly from the converted channel instead of being assigned by
            // the provider.
            values.put(TvContract.Channels._ID, channel.mId);
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME,
                    channel.mDisplayName);
            values.put(TvContract.Channels.COLUMN_INPUT_ID, mInputId);
            // The DVB type is looked up again for every channel.
            values.put(TvContract.Channels.COLUMN_TYPE,
                    getDvbTypeAndroid());
            values.put(TvContract.Channels.COLUMN_SERVICE_TYPE,
                    TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO);
            values.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID,
                    channel.mOriginalNetworkId);
            values.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID,
                    channel.mTransportStreamId);
            values.put(TvContract.Channels.COLUMN_SERVICE_ID,
                    channel.mServiceId);
            values.put(TvContract.Channels.COLUMN_VIDEO_FORMAT,
                    channel.mVideoFormat);
            channelValues[i] = values;
            Log.i(TAG, "New channel: " + channel);
        }
        // All rows are inserted in a single bulkInsert call.
        mActivity.getContentResolver().bulkInsert(
                mTvInputChannelsUri, channelValues);
        mProgressDialog.dismiss();
        // Reports success to the activity that started setup.
        mActivity.setResult(Activity.RESULT_OK);
        // Resets the logos flag after new channel rows are written.
        mTvInputPreferences.setLogosAdded(false);
        // The activity closes only when asked to and when launched from the live channels app; the
        // first-install load keeps it open.
        if (aCloseActivity && mIsFromLiveApp) {
            mActivity.finish();
        }
    }
}
