/*
 * Drives a TV input session through timed automatic channel changes, picking channels either at
 * random or in list order. Channel ids are read from the TV provider for the input, or passed in
 * by the caller. A Runnable posted on a Handler retunes the session after a fixed 15 s first
 * delay, then re-posts itself with a random whole-second delay of 15 to 30 s for as long as the
 * scheduled flag is set. stopChannelChange clears the flag, saves the number of executed changes
 * to the preferences, resets the counters and removes the pending task.
 */
package de.brilario.appinaristestengine;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import de.brilario.common.TvInputPreferences;

import java.util.Random;

public class TvInputTestEngineChannels
{
    private static final String TAG = "TestEngineChannels";

    /**
     * Always equals mChannels.length; it bounds the random index and marks the wrap point of the
     * sequence.
     */
    private int mChannelsSize;
    /**
     * -1 means no sequence run is active, and getSequenceChannel then returns null; otherwise it
     * holds the position of the next channel to tune.
     */
    private int mSequenceIndex;
    private int[] mChannels;
    /**
     * Width of the random delay range in whole seconds: (30000 - 15000) / 1000 = 15.
     */
    private final int mChangeTimeDiff;
    private final String mInputId;
    /**
     * Read by the running task before it re-posts itself, so clearing it ends the chain even after
     * the task has already started.
     */
    private boolean mChannelChangeScheduled = false;
    private int mTimesPassed; // Keep track of how often the task has been executed.
    private Random mRandomGenerator;
    private TvInputService.Session mSession;
    private Context mContext;
    private TvInputPreferences mTvInputPreferences;
    /**
     * Kept so stopChannelChange can remove the pending post.
     */
    private Runnable mChangeChannelTask;
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that builds this
     * object, and every change runs on that thread.
     */
    private final Handler mHandler;

    private static final int CHANGE_CHANNEL_TIME_MIN = 15000;
    private static final int CHANGE_CHANNEL_TIME_MAX = 30000;

    public TvInputTestEngineChannels(Context context, String inputId, TvInputService.Session session)
    {
        mSession = session;
        mContext = context;
        mInputId = inputId;
        // getChannels reads mContext and mInputId, so both must be assigned before this call.
        mChannels = getChannels();
        mChannelsSize = mChannels.length;
        mSequenceIndex = -1;
        mTimesPassed = 0;
        mRandomGenerator = new Random();
        mHandler = new Handler();
        mChangeTimeDiff = (CHANGE_CHANNEL_TIME_MAX - CHANGE_CHANNEL_TIME_MIN) / 1000; // Seconds
        mTvInputPreferences = new TvInputPreferences(mContext);
    }

    public TvInputTestEngineChannels(Context context, String inputId, TvInputService.Session session, int[] channels)
    {
        mSession = session;
        mContext = context;
        mInputId = inputId;
        // The caller's array is stored as given. With an empty array, random mode fails in
        // nextInt(0) and sequence mode fails when it reads index 0.
        mChannels = channels;
        mChannelsSize = channels.length;
        mSequenceIndex = -1;
        mTimesPassed = 0;
        mRandomGenerator = new Random();
        mHandler = new Handler();
        mChangeTimeDiff = (CHANGE_CHANNEL_TIME_MAX - CHANGE_CHANNEL_TIME_MIN) / 1000; // Seconds
        mTvInputPreferences = new TvInputPreferences(mContext);
    }

    public void startChannelChange(boolean randomChannels)
    {
        // The count restarts on each start, so the stored value covers only the latest run.
        mTimesPassed = 0;

        if(randomChannels)
        {
            startRandomChannelChange();
        }
        else
        {
            startSequenceChannelChange();
        }
    }

    public void startRandomChannelChange()
    {
        // Set before posting so that the first run re-posts itself.
        mChannelChangeScheduled = true;

        mChangeChannelTask = new Runnable()
        {
            public void run()
            {
                mTimesPassed++;

                changeChannelRandom();
                if(mChannelChangeScheduled)
                {
                    mHandler.postDelayed(this, getRandomChangeTime());
                }
            }
        };
        // The first change always comes after exactly 15 s; only the later ones are randomised.
        mHandler.postDelayed(mChangeChannelTask, CHANGE_CHANNEL_TIME_MIN);
    }

    public void startSequenceChannelChange()
    {
        mChannelChangeScheduled = true;
        // Moving from -1 to 0 marks the sequence as active and begins it at the first channel.
        mSequenceIndex = 0;

        mChangeChannelTask = new Runnable()
        {
            public void run()
            {
                mTimesPassed++;

                changeChannelSequence();
                if(mChannelChangeScheduled)
                {
                    mHandler.postDelayed(this, getRandomChangeTime());
                }
            }
        };
        mHandler.postDelayed(mChangeChannelTask, CHANGE_CHANNEL_TIME_MIN);
    }

    public void stopChannelChange()
    {
        mChannelChangeScheduled =false;

        // Saved before the count is zeroed below; otherwise the stored value would always be 0.
        mTvInputPreferences.setInarisChannelChangePasses(mTimesPassed);
        Log.i(TAG, "Times passed this session: " + mTimesPassed);

        mTimesPassed = 0;
        mSequenceIndex = -1;

        mHandler.removeCallbacks(mChangeChannelTask);
        mChangeChannelTask = null;
    }

    public boolean isChannelChangeScheduled()
    {
        return mChannelChangeScheduled;
    }

    private void changeChannelRandom()
    {
        Uri channelUri = getRandomChannel();
        changeChannel(channelUri);
    }

    private void changeChannelSequence()
    {
        Uri channelUri = getSequenceChannel();
        changeChannel(channelUri);
    }

    /**
     * Tunes the session and then reports the retune; a null URI throws here, which happens when
     * the sequence index is still -1.
     */
    private void changeChannel(Uri channelUri)
    {
        if(channelUri == null)
        {
            throw new  NullPointerException("The uri for the channel change was null.");
        }

        mSession.onTune(channelUri);
        mSession.notifyChannelRetuned(channelUri);
    }

    private int[] getChannels()
    {
        Uri channelsUri = TvContract.buildChannelsUriForInput(mInputId);
        // The query has no projection or filter, so it returns every channel row registered for
        // this input.
        Cursor cursor = mContext.getContentResolver().query(channelsUri, null, null, null, null);
        int[] channelsId;

        if(cursor == null)
        {
            throw new NullPointerException("The cursor was null");
        }
        else
        {
            // Starts at -1 and is pre-incremented, so the first row is written to slot 0; the
            // array is sized from getCount, which matches the number of rows visited.
            int index = -1;

            channelsId = new int[cursor.getCount()];
            if(cursor.moveToFirst())
            {
                do
                {
                    ++index;
                    // Each row's _ID column is read as an int and kept in cursor order.
                    channelsId[index] = cursor.getInt(cursor.getColumnIndex(TvContract.Channels._ID));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return channelsId;
    }

    private int getRandomChangeTime()
    {
        // nextInt(16) yields 0 to 15; for example, 7 becomes 7000 + 15000 = 22000 ms, so delays
        // run from 15000 to 30000 ms in 1000 ms steps.
        int randomTime = mRandomGenerator.nextInt(mChangeTimeDiff + 1);

        randomTime *= 1000;
        randomTime += CHANGE_CHANNEL_TIME_MIN;
        Log.i(TAG, "Random change time is: " + randomTime);

        return randomTime;
    }

    private Uri getRandomChannel()
    {
        int randomIndex;
        int randomChannelID;

        // Each call draws independently, so the same channel can come up twice in a row.
        randomIndex = mRandomGenerator.nextInt(mChannelsSize);
        randomChannelID = mChannels[randomIndex];
        Log.i(TAG, "Random channel id is: " + randomChannelID);

        return TvContract.buildChannelUri(randomChannelID);
    }

    private Uri getSequenceChannel()
    {
        int nextChannelID;
        Uri channelUri;

        if(mSequenceIndex == -1)
        {
            channelUri = null;
        }
        else
        {
            // Wraps back to the start: with ids a, b, c the index reads 0, 1, 2, then hits 3 and
            // resets to 0, so tuning goes a, b, c, a.
            if(mSequenceIndex == mChannelsSize)
            {
                mSequenceIndex = 0;
            }
            nextChannelID = mChannels[mSequenceIndex];
            ++mSequenceIndex;
            Log.i(TAG, "Sequence channel id is: " + nextChannelID);
            channelUri = TvContract.buildChannelUri(nextChannelID);
        }

        return channelUri;
    }
}
