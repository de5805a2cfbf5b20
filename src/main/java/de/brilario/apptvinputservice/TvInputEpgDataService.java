/*
 * Keeps the TV provider's program rows for this app's channels in step with the gateway's EPG, and
 * looks up channels and the program airing now by channel URI. A component that holds the binder
 * calls startDataLoading with a connected EPG manager, and that registers for schedule and
 * now/next updates. Each update or notifyChannelsChange queues channel ids, which loadNextChannel
 * requests one at a time. Each answer replaces that channel's rows through storePrograms, and the
 * next request follows. stopDataLoading, also run from onDestroy, unregisters the callbacks and
 * drops the queue.
 */
package de.brilario.apptvinputservice;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.brilario.appinarisgateway.GatewayClientEpgManager;
import de.brilario.appinarisgateway.model.GatewayClientProgram;
import de.brilario.apptvinputservice.model.TvInputChannel;
import de.brilario.apptvinputservice.model.TvInputProgram;
import de.brilario.common.InvocationCallback;
import de.brilario.common.TvInputPreferences;
import de.brilario.exception.InarisException;
import de.brilario.inarisservice.InarisServiceAppDataDownload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the programs of this app's channels in the TV provider current with the gateway's EPG, and
 * answers the channel and the running program for a channel URI.
 */
public class TvInputEpgDataService extends Service {

    /**
     * Log tag for every message of this service.
     */
    public static final String TAG = "TvInputEpgDataService";

    /**
     * How far ahead programs are loaded.
     */
    private static final long EPG_LOAD_SECONDS = 24 * 60 * 60;

    /**
     * getChannels reads columns by index in this order: 0 is the row id and 1 is the display name.
     * Columns 2 to 5 are passed to TvInputChannel in the order listed.
     */
    private static final String[] CHANNEL_PROJECTION = {
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID,
            TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID,
            TvContract.Channels.COLUMN_SERVICE_ID,
            TvContract.Channels.COLUMN_VIDEO_FORMAT};

    /**
     * getRunningProgram reads columns by index in this order, with 4 and 5 as the start and end
     * times in UTC milliseconds. Reordering this array changes what those indexes mean.
     */
    private static final String[] PROGRAM_PROJECTION = {
            TvContract.Programs._ID,
            TvContract.Programs.COLUMN_TITLE,
            TvContract.Programs.COLUMN_SHORT_DESCRIPTION,
            TvContract.Programs.COLUMN_LONG_DESCRIPTION,
            TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS,
            TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS,
            TvContract.Programs.COLUMN_CANONICAL_GENRE,
            TvContract.Programs.COLUMN_CONTENT_RATING};

    /**
     * Static so isStarted can answer without a reference to the instance. onCreate sets it and
     * onDestroy clears it.
     */
    private static boolean sStarted = false;

    private final IBinder mBinder = new LocalBinder();

    private TvInputPreferences mTvInputPreferences;
    private InarisServiceAppDataDownload mAppDataDownload;
    private GatewayClientEpgManager mEpgManager;

    /**
     * Channels whose programs are still to be loaded; one request is under way at a time.
     */
    private final Deque<Integer> mPendingChannels = new ArrayDeque<>();
    /**
     * The channel whose program request is under way, or null when none is. While it is non-null,
     * loadNextChannel sends nothing. The answer callback also checks it, so an answer that arrives
     * after stopDataLoading is dropped.
     */
    private Integer mLoadingChannel;

    /**
     * Class allowing to get the current EPG service instance.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service object itself, so a client bound in the same process can
         * call its public methods directly.
         */
        public TvInputEpgDataService getInstance() {
            return TvInputEpgDataService.this;
        }
    }

    public static boolean isStarted() {
        return sStarted;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sStarted = true;
        mTvInputPreferences = new TvInputPreferences(this);
        mAppDataDownload = new InarisServiceAppDataDownload(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Unregisters the EPG callbacks before the flag goes false, so no update callback reaches
        // a destroyed service.
        stopDataLoading();
        sStarted = false;
        super.onDestroy();
    }

    public void startDataLoading(GatewayClientEpgManager aEpgManager) {
        Log.i(TAG, "startDataLoading called.");
        mEpgManager = aEpgManager;
        // Clears a request left from an earlier start so loadNextChannel is not blocked by it.
        mLoadingChannel = null;
        mEpgManager.registerOnScheduleUpdateChanged(new GatewayClientEpgManager.OnScheduleUpdateChangedCallback() {
            @Override
            public void onScheduleUpdateChanged(List aAffectedServiceList) {
                // The list is raw, so each entry is cast to Integer. An entry of any other type
                // throws ClassCastException here.
                for (Object serviceId : aAffectedServiceList) {
                    queueChannel((Integer) serviceId);
                }
                // Called once after the whole list is queued. If a request is already under way,
                // this returns at once and the queue is worked off when that request's answer
                // arrives.
                loadNextChannel();
            }
        });
        mEpgManager.registerOnNowNextUpdateChanged(new GatewayClientEpgManager.OnNowNextUpdateChangedCallback() {
            @Override
            public void onNowNextUpdateChanged(Integer aServiceId) {
                queueChannel(aServiceId);
                loadNextChannel();
            }
        });
    }

    public void notifyChannelsChange() {
        Log.i(TAG, "notifyChannelsChange called.");
        // Queries every row under Channels.CONTENT_URI and queues each channel's row id for a
        // program reload.
        List<TvInputChannel> channels = getChannels(TvContract.Channels.CONTENT_URI);
        for (TvInputChannel channel : channels) {
            queueChannel(channel.mId);
        }
        loadNextChannel();
        // Logos are loaded only when the preference asks for them and only until loadLogos has run
        // through the whole list once, which sets the logos-added flag.
        if (mTvInputPreferences.getChannelLogoLoad() && !mTvInputPreferences.getLogosAdded()) {
            loadLogos(new ArrayDeque<>(channels));
        }
    }

    public void stopDataLoading() {
        Log.i(TAG, "stopDataLoading called.");
        if (mEpgManager != null) {
            try {
                mEpgManager.unregisterOnScheduleUpdateChanged();
                mEpgManager.unregisterOnNowNextUpdateChanged();
            } catch (Error unregisterError) {
                Log.w(TAG, "EPG manager client is not connected.");
            }
            mEpgManager = null;
        }
        mPendingChannels.clear();
        mLoadingChannel = null;
    }

    public TvInputChannel getChannel(Uri aChannelUri) {
        List<TvInputChannel> channels = getChannels(aChannelUri);
        // Returns null when the URI matches no channel. With several matches, the first row of the
        // cursor is returned.
        return channels.isEmpty() ? null : channels.get(0);
    }

    /**
     * The program of the channel airing now, or an empty program (id -1) when there is none.
     */
    public TvInputProgram getRunningProgram(Uri aChannelUri) {
        TvInputProgram program = new TvInputProgram();
        // parseId takes the last path segment of the URI as the channel row id.
        long channelId = ContentUris.parseId(aChannelUri);
        long now = System.currentTimeMillis();
        // The query passes the current time as both ends of the range, so rows overlapping now are
        // asked for. The check below keeps only a program where start <= now < end. A program from
        // 10:00 to 10:30 is not taken at exactly 10:30.
        Cursor cursor = getContentResolver().query(TvContract.buildProgramsUriForChannel(channelId, now, now),
                PROGRAM_PROJECTION, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getLong(4) <= now && now < cursor.getLong(5)) {
                    program = new TvInputProgram(cursor.getInt(0), (int) channelId, cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5),
                            cursor.getString(6), cursor.getString(7));
                    break;
                }
            }
            cursor.close();
        }
        return program;
    }

    private List<TvInputChannel> getChannels(Uri aChannelsUri) {
        List<TvInputChannel> channels = new ArrayList<>();
        Cursor cursor = getContentResolver().query(aChannelsUri, CHANNEL_PROJECTION, null, null, null);
        // A null cursor gives an empty list, so getChannel returns null rather than failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                channels.add(new TvInputChannel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
            cursor.close();
        }
        return channels;
    }

    private void queueChannel(Integer aChannelId) {
        // Queuing an id that is already waiting adds nothing, so repeated updates for one channel
        // lead to one request. contains scans the whole deque.
        if (!mPendingChannels.contains(aChannelId)) {
            mPendingChannels.add(aChannelId);
        }
    }

    /**
     * The EPG manager keeps one callback per request type, so the next channel is asked for only
     * once the answer for the previous one came.
     */
    private void loadNextChannel() {
        // Nothing is sent without a manager, while a request is under way, or with an empty queue.
        // This is what keeps at most one request outstanding.
        if (mEpgManager == null || mLoadingChannel != null || mPendingChannels.isEmpty()) {
            return;
        }
        mLoadingChannel = mPendingChannels.poll();
        // The gateway's range is given in seconds, hence the division of the millisecond clock by
        // 1000.
        long now = System.currentTimeMillis() / 1000;
        try {
            mEpgManager.getProgList(mLoadingChannel, now, now + EPG_LOAD_SECONDS, new GatewayClientEpgManager.OnGetProgListCallback() {
                @Override
                public void onGetProgList(List<GatewayClientProgram> aProgramList) {
                    // A null here means stopDataLoading or the catch below reset the state after
                    // the request went out, so the answer is ignored and no further request is
                    // chained.
                    if (mLoadingChannel != null) {
                        storePrograms(mLoadingChannel, aProgramList);
                        mLoadingChannel = null;
                        loadNextChannel();
                    }
                }
            });
        } catch (Error notConnectedError) {
            // the connection was lost; the next startDataLoading loads again
            Log.w(TAG, "EPG manager client is not connected.");
            // The rest of the queue is dropped along with the request, because further requests on
            // the same client would fail the same way.
            mPendingChannels.clear();
            mLoadingChannel = null;
        }
    }

    private void storePrograms(long aChannelId, List<GatewayClientProgram> aProgramList) {
        // Deletes all of the channel's existing program rows before inserting, so the provider
        // holds only the latest answer. An empty list therefore leaves the channel with no
        // programs.
        getContentResolver().delete(TvContract.buildProgramsUriForChannel(aChannelId), null, null);
        ContentValues[] programValues = new ContentValues[aProgramList.size()];
        for (int i = 0; i < programValues.length; i++) {
            // Each gateway program is converted through TvInputProgram, which supplies the
            // provider's field values.
            TvInputProgram program = new TvInputProgram(aProgramList.get(i));
            ContentValues values = new ContentValues();
            values.put(TvContract.Programs.COLUMN_CHANNEL_ID, aChannelId);
            values.put(TvContract.Programs.COLUMN_TITLE, program.mTitle);
            values.put(TvContract.Programs.COLUMN_SHORT_DESCRIPTION, program.mShortDescription);
            values.put(TvContract.Programs.COLUMN_LONG_DESCRIPTION, program.mLongDescription);
            values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, program.mStartTimeUtcMillis);
            values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, program.mEndTimeUtcMillis);
            values.put(TvContract.Programs.COLUMN_CANONICAL_GENRE, program.mCanonicalGenre);
            values.put(TvContract.Programs.COLUMN_CONTENT_RATING, program.mContentRating);
            programValues[i] = values;
        }
        getContentResolver().bulkInsert(TvContract.Programs.CONTENT_URI, programValues);
        Log.i(TAG, programValues.length + " programs stored for channel " + aChannelId);
    }

    /**
     * Loads one channel's logo after the other, then marks the logos as added.
     */
    private void loadLogos(final Deque<TvInputChannel> aChannels) {
        // The recursion ends when the deque is empty. The flag is set even if some downloads
        // failed, because the failure path continues with the next channel.
        if (aChannels.isEmpty()) {
            mTvInputPreferences.setLogosAdded(true);
            return;
        }
        // poll removes the head, so each callback resumes with the remaining channels and the
        // downloads run strictly one after another.
        mAppDataDownload.downloadLogoForChannel(aChannels.poll(), new InvocationCallback<Void>() {
            @Override
            public void completed(Void aVoid) {
                loadLogos(aChannels);
            }

            @Override
            public void failed(InarisException exception) {
                Log.w(TAG, "Logo not loaded: " + exception);
                loadLogos(aChannels);
            }
        });
    }
}
