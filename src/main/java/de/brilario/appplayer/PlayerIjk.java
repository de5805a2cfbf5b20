/*
 * Implements Player on top of IjkMediaPlayer, building a new native player for each source, with
 * decode options chosen by device manufacturer and channel resolution. On devices whose
 * manufacturer string equals BROADCOM no player is built, and most calls do nothing or report
 * failure. Surface and volume are cached in fields and applied again to each new player in
 * setSource and refresh. The expected order is setChannel, setSource, prepare, and then start once
 * the prepared callback has fired.
 */
package de.brilario.appplayer;

import android.media.tv.TvContract;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;

import de.brilario.apptvinputservice.model.TvInputChannel;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.option.AvFourCC;

public class PlayerIjk implements Player
{
    public final static String TAG = "PlayerIjk";

    /**
     * Compared with a case-sensitive equals against Build.MANUFACTURER; on a match,
     * createIjkMediaPlayer returns null.
     */
    private final static String BROADCOM_MANUFACTURER = "BROADCOM";

    /**
     * FFmpeg format options: the analysis duration is in microseconds (1 s) and the probe size is
     * in bytes.
     */
    private final static String ANALYZEDURATION_VALUE = "1000000";
    private final static String PROBESIZE_VALUE = "800000";
    private String mManufacturer;
    private String mSource;
    private TvInputChannel mChannel;
    private IMediaPlayer mMediaPlayer;
    private Surface mSurface;
    private SurfaceView mSurfaceView;
    /**
     * Starts at 0.0f, so a player stays muted until setVolume is called.
     */
    private float mVolume;

    public PlayerIjk()
    {
        mManufacturer = Build.MANUFACTURER;

        // mChannel is still null here, so this first player always takes the software RV16 branch.
        mMediaPlayer = createIjkMediaPlayer();

        mSurface = null;
        mVolume = 0.0f;
    }

    private IjkMediaPlayer createIjkMediaPlayer()
    {
        IjkMediaPlayer mediaPlayer;

        if(!mManufacturer.equals(BROADCOM_MANUFACTURER))
        {
            mediaPlayer = new IjkMediaPlayer();
            // Baseline is software decoding with frame dropping off; the HD branch below overrides
            // these.
            mediaPlayer.setMediaCodecEnabled(false);
            mediaPlayer.setFrameDrop(0);

            mediaPlayer.setAvCodecOption("skip_loop_filter", "48");
            mediaPlayer.setAvCodecOption("skip_frame", "0");
            mediaPlayer.setAvCodecOption("skip_idct", "0");

            mediaPlayer.setAvFormatOption("analyzeduration", ANALYZEDURATION_VALUE);
            mediaPlayer.setAvFormatOption("probesize", PROBESIZE_VALUE);

            // Without a channel, the RV16 overlay is used.
            if(mChannel == null)
            {
                mediaPlayer.setOverlayFormat(AvFourCC.SDL_FCC_RV16);
            }
            else if(TvContract.Channels.VIDEO_RESOLUTION_HD.equals(TvContract.Channels.getVideoResolution(mChannel.mVideoFormat)))
            {
                // For HD channels, hardware decoding, a YV12 overlay, frame dropping and
                // frame/IDCT skipping are enabled to lighten decoding.
                mediaPlayer.setMediaCodecEnabled(true);
                mediaPlayer.setOverlayFormat(AvFourCC.SDL_FCC_YV12);
                mediaPlayer.setFrameDrop(1);

                mediaPlayer.setAvCodecOption("skip_frame", "1");
                mediaPlayer.setAvCodecOption("skip_idct", "1");
            }
            else
            {
                mediaPlayer.setOverlayFormat(AvFourCC.SDL_FCC_RV16);
            }
        }
        else
        {
            mediaPlayer = null;
        }

        return mediaPlayer;
    }

    @Override
    public void setSurface(Surface surface)
    {
        mSurface = surface;

        // The surface is cached even when it is null or there is no player, so setSource and
        // refresh can apply it later.
        if((mMediaPlayer != null) && (surface != null))
        {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView)
    {
        // Both checks run before the view is stored, so a failed call leaves the earlier view in
        // place.
        if(surfaceView == null)
        {
            throw new NullPointerException("The SurfaceView is null.");
        }
        if(mMediaPlayer == null)
        {
            throw new NullPointerException("The player was not created.");
        }
        mSurfaceView = surfaceView;
    }

    @Override
    public void setSurfaceChanges(int format, int width, int height)
    {}

    @Override
    public void setChannel(TvInputChannel channel)
    {
        // Options are fixed when a player is built, so a new channel takes effect only at the next
        // setSource or refresh.
        mChannel = channel;
    }

    /**
     * Makes a new player every time, so the settings follow the channel set before this call;
     * surface and volume are carried over, and the previous player is released.
     */
    @Override
    public void setSource(String source) throws IOException
    {
        mSource = source;
        if(mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        mMediaPlayer = createIjkMediaPlayer();
        if(mMediaPlayer != null)
        {
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setVolume(mVolume, mVolume);
            // If this throws IOException, the new player is already in place with its surface and
            // volume set but has no source.
            mMediaPlayer.setDataSource(mSource);
        }
    }

    @Override
    public void setVolume(float volume)
    {
        mVolume = volume;
        if(mMediaPlayer != null)
        {
            mMediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    @Override
    public void prepare(final OnPlayerPreparedCallback callback)
    {
        // Without a player the callback is never called, so the caller gets no result.
        if(mMediaPlayer == null)
        {
            return;
        }
        else
        {
            // Preparation is asynchronous; completion is reported only through the listener set
            // below.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer)
                {
                    if(iMediaPlayer != null)
                    {
                        // A non-null player in the listener counts as success.
                        callback.onPlayerPrepared(true);
                    }
                    else
                    {
                        callback.onPlayerPrepared(false);
                    }
                }
            });
        }
    }

    @Override
    public void start(OnPlayerPlayingCallback playingCallback)
    {
        // Video player needs to prepared before the video can be played.
        if(mMediaPlayer == null)
        {
            if(playingCallback != null)
            {
                playingCallback.onPlayerPlaying(false);
            }
        }
        else
        {
            // If the player is not yet playable, nothing starts and the callback is not called.
            if(mMediaPlayer.isPlayable())
            {
                mMediaPlayer.start();
                if(playingCallback != null)
                {
                    playingCallback.onPlayerPlaying(true);
                }
            }
        }
    }

    @Override
    public boolean setAudioPid(int audioPid)
    {
        return false;
    }

    @Override
    public boolean isAudioTrack(int trackIndex)
    {
        return false;
    }

    @Override
    public void stop(OnPlayerStoppedCallback onPlayerStoppedCallback)
    {
        if(mMediaPlayer != null)
        {
            if(mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        // Reports true whether or not a player existed or was playing.
        if(onPlayerStoppedCallback != null)
        {
            onPlayerStoppedCallback.onPlayerStopped(true);
        }
    }

    @Override
    public void pause()
    {
        if(mMediaPlayer != null)
        {
            mMediaPlayer.pause();
        }
    }

    /**
     * Makes a new player for the current source, releasing the old one.
     */
    @Override
    public void refresh() throws IOException
    {
        if(mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }
        // Reuses the last source and the current channel, so the channel options are re-evaluated.
        mMediaPlayer = createIjkMediaPlayer();
        if(mMediaPlayer != null)
        {
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.setDataSource(mSource);
        }
    }

    @Override
    public void release()
    {
        if(mMediaPlayer != null)
        {
            // The surface is detached and the player reset before release, and the field is nulled
            // so later calls see no player.
            mMediaPlayer.setSurface(null);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying()
    {
        return ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()));
    }

    @Override
    public long getSubtitleClock()
    {
        // Subtitle timing follows the player's audio clock.
        return mMediaPlayer.getAudioClock();
    }
}
