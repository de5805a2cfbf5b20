/*
 * Plays a stream onto an Android Surface by wrapping a LibVLC MediaPlayer behind the Player
 * interface. A caller sets the source and, optionally, the surface and its size. Then prepare
 * parses the media asynchronously and hands it to the player, start plays it, and stop ends
 * playback and paints the surface black. refresh builds a new MediaPlayer but keeps the previous
 * one in mOldMediaPlayer until the new one reports Playing. Every player is built on one lazily
 * created LibVLC held in VLCInstance, which release tears down. The channel, source and HD flag
 * are static, so all instances share them.
 */
package de.brilario.appplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import de.brilario.apptvinputservice.TvInputUtils;
import de.brilario.apptvinputservice.model.TvInputChannel;

import java.io.IOException;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerVlc implements Player {
    private static final String TAG = "PlayerVlc";

    private MediaPlayer mMediaPlayer;
    /**
     * Previous player set aside by newMediaPlayer. It is released when the current player reports
     * Playing, when newMediaPlayer runs again, or in release.
     */
    private MediaPlayer mOldMediaPlayer;
    private Surface mSurface;
    private SurfaceView mSurfaceView;
    private int mVolume;
    private OnPlayerPlayingCallback mOnPlayerPlayingCallback;
    private OnPlayerStoppedCallback mOnPlayerStoppedCallback;
    private static TvInputChannel sChannel = null;
    /**
     * Static, so a new PlayerVlc still sees the last source, and prepare can run without another
     * setSource call.
     */
    private static String sSource = null;
    private static boolean sIsHd;
    private static final int AUDIO_PID_RETRY_MAX_COUNT = 5;
    /**
     * Counts the recursive retries in setAudioPid and is reset to 0 before that method returns a
     * final answer.
     */
    private int mAudioPidRetryCount;
    private boolean mSurfaceCleaned;
    /**
     * The value -1 in any of the three size fields means no size has been reported yet, so
     * setSurface does not reapply a window size.
     */
    private int mSurfaceFormat;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public PlayerVlc() {
        Log.i(TAG, "Constructor called");
        // In the constructor both player fields are still null, so newMediaPlayer stores null as
        // the old player.
        mMediaPlayer = newMediaPlayer();
        mSurfaceFormat = -1;
        mSurfaceWidth = -1;
        mSurfaceHeight = -1;
        mSurfaceCleaned = false;
        mAudioPidRetryCount = 0;
        sIsHd = false;
    }

    private MediaPlayer newMediaPlayer() {
        sIsHd = false;

        if (mOldMediaPlayer != null) {
            Log.i(TAG, "Old media player found: " + mOldMediaPlayer);
            releaseOldMediaPlayer();
        }
        // The current player becomes the old one and the caller assigns the returned player to
        // mMediaPlayer. Any earlier old player is released first so its reference is not lost.
        mOldMediaPlayer = mMediaPlayer;

        MediaPlayer mediaPlayer = new MediaPlayer(VLCInstance.getVLC());

        // Audio is routed through Android's AudioTrack output to the HDMI device for every player
        // this method builds.
        mediaPlayer.setAudioOutput("android_audiotrack");
        mediaPlayer.setAudioOutputDevice("hdmi");
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (event.type == MediaPlayer.Event.Stopped) {
                    Log.i(TAG, "MediaPlayer.Event.Stopped");
                    if (mOnPlayerStoppedCallback != null)
                        mOnPlayerStoppedCallback.onPlayerStopped(true);
                }
                if (event.type == MediaPlayer.Event.Paused) {
                    Log.i(TAG, "MediaPlayer.Event.Paused");
                }
                if (event.type == MediaPlayer.Event.Playing) {
                    Log.i(TAG, "MediaPlayer.Event.Playing");
                    // Releasing the old player only when the new one plays means the switch
                    // happens once the new stream is running.
                    if (mOldMediaPlayer != null) {
                        Log.i(TAG, "Old media player found: " + mOldMediaPlayer);
                        releaseOldMediaPlayer();
                    }
                    // Reapplies the stored volume on each Playing event; mVolume is always 0 or
                    // 100 by then.
                    setVolume(mVolume);

                    if (mOnPlayerPlayingCallback != null)
                        mOnPlayerPlayingCallback.onPlayerPlaying(true);
                }
                if (event.type == MediaPlayer.Event.ESAdded) {
                    Log.i(TAG, "MediaPlayer.Event.ESAdded");
                }
                if (event.type == MediaPlayer.Event.EncounteredError) {
                    Log.i(TAG, "MediaPlayer.Event.EncounteredError");
                }
            }
        });
        return mediaPlayer;
    }

    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "SetSurface called: " + surface);

        mSurface = surface;
        // Views are detached before the surface changes and attached again after the new surface
        // is set. With a null surface they stay detached.
        if (mMediaPlayer.getVLCVout().areViewsAttached())
            mMediaPlayer.getVLCVout().detachViews();
        if (mSurface != null) {
            mMediaPlayer.getVLCVout().setVideoSurface(mSurface, null);
            // Replays the last reported size, so a new surface or a player made by refresh gets it
            // without the caller repeating setSurfaceChanges.
            if (mSurfaceFormat != -1 && mSurfaceWidth != -1 && mSurfaceHeight != -1)
                setSurfaceChanges(mSurfaceFormat, mSurfaceWidth, mSurfaceHeight);
            mMediaPlayer.getVLCVout().attachViews();
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        Log.i(TAG, "SetSurfaceView called: " + surfaceView);

        if (surfaceView == null) {
            throw new NullPointerException("The SurfaceView is null.");
        }
        if (mMediaPlayer == null) {
            throw new NullPointerException("The player was not created.");
        }
        mSurfaceView = surfaceView;
    }

    @Override
    public void setSurfaceChanges(int format, int width, int height) {
        Log.i(TAG, "SetSurfaceChanges called, format: " + format + " ,width: " + width + " ,height: " + height);

        // The size is stored before the null check, so setSurface can reapply it later even if
        // this call throws.
        mSurfaceFormat = format;
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if (mMediaPlayer == null) {
            throw new NullPointerException("The player was not created.");
        }
        mMediaPlayer.getVLCVout().setWindowSize(width, height);
    }

    @Override
    public void setChannel(TvInputChannel channel) {
        sChannel = channel;
    }

    @Override
    public void setSource(String source) throws IOException {
        Log.i(TAG, "SetSource called: " + source);

        // A null source throws a NullPointerException here, because equals is called on it.
        if (!source.equals(sSource)) {
            sSource = source;
        }
    }

    @Override
    public void setVolume(float volume) {
        Log.i(TAG, "SetVolume called: " + volume);
        // For example, 0.4 rounds to 0 and mutes, 0.6 rounds to 1 and becomes 100, and any
        // negative value mutes.
        mVolume = Math.round(volume);

        // Volume is either muted or full
        if (mVolume <= 0) {
            mVolume = 0;
        } else {
            mVolume = 100;
        }
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(mVolume);
    }

    @Override
    public void prepare(final OnPlayerPreparedCallback preparedCallback) {
        Log.i(TAG, "Prepare called");

        // sSource must already be set by setSource, because it is parsed into a Uri here.
        final Media media = new Media(VLCInstance.getVLC(), Uri.parse(sSource));
        // These options apply only to this Media; the LibVLC-wide options come from
        // VLCInstance.getOptions.
        media.addOption(":codec=iomx,mediacodec_ndk");
        media.addOption(":file-caching=1000");
        media.addOption(":network-caching=1000");
        media.addOption(":no-plugins-cache");
        media.addOption(":no-mediacodec-dr");
        media.addOption(":no-omxil-dr");

        media.setEventListener(new Media.EventListener() {
            @Override
            public void onEvent(Media.Event event) {
                if (Media.Event.ParsedChanged == event.type) {
                    Log.i(TAG, "Media.Event.ParsedChanged");

                    // The media is handed to the player only when a surface exists. If there is
                    // none, the media is released and the prepare step reports failure.
                    if (mSurface != null) {
                        // mMediaPlayer is read when the event fires, so if refresh ran during
                        // parsing the media goes to the new player.
                        mMediaPlayer.setMedia(media);
                        if (preparedCallback != null) preparedCallback.onPlayerPrepared(true);
                        media.setEventListener(null);
                    } else {
                        media.setEventListener(null);
                        media.release();
                        if (preparedCallback != null) preparedCallback.onPlayerPrepared(false);
                    }
                }
            }
        });
        // The prepared callback is called only from the ParsedChanged listener above, never
        // directly by prepare.
        media.parseAsync(2);
    }

    @Override
    public void start(OnPlayerPlayingCallback playingCallback) {
        Log.i(TAG, "Start called");

        mOnPlayerPlayingCallback = playingCallback;
        // Cleared so that the next stop paints the surface black again.
        mSurfaceCleaned = false;
        Media media = mMediaPlayer.getMedia();
        if (media != null) {
            mMediaPlayer.play();
        } else {
            Log.e(TAG, "Video start was called, but media is null !");
        }
    }

    @Override
    public boolean setAudioPid(int pid) {
        boolean audioTrack = false;
        if (mMediaPlayer != null) {
            Log.i(TAG, "Player audio track (pid) to be set: " + pid);

            // -1 means no audio track is selected, so audioTrack stays false and the retry path is
            // taken.
            if (mMediaPlayer.getAudioTrack() != -1) {
                audioTrack = isAudioTrack(pid);
            } else {
                Log.i(TAG, "Player audio track with pid: -1");
            }

            // Example with a pid that never appears: each call sleeps 100 ms and recurses until
            // the count reaches 5. That makes six checks in all; the last resets the count and
            // returns false.
            if (!audioTrack && mAudioPidRetryCount < AUDIO_PID_RETRY_MAX_COUNT) {
                Log.w(TAG, "No audio tracks! Retrying to set pid: " + pid);
                TvInputUtils.threadSleep(1000 / 10);
                mAudioPidRetryCount += 1;
                // The retry selects the track itself, so its result is the answer.
                return setAudioPid(pid);
            }
            // The count is reset so the next setAudioPid call starts with a fresh set of retries.
            mAudioPidRetryCount = 0;
            // The pid is matched against VLC track ids in isAudioTrack, so it is passed here as a
            // track id.
            if (audioTrack) audioTrack = mMediaPlayer.setAudioTrack(pid);
        }

        return audioTrack;
    }

    private int[] getAvailableAudioTracks() {
        int[] pids = null;
        // When VLC reports no tracks this returns null, and isAudioTrack treats that as no match.
        MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
        if (audioTracks != null) {
            int pidLen = audioTracks.length;
            pids = new int[pidLen];
            for (int i = 0; i < pidLen; i++) {
                pids[i] = audioTracks[i].id;
                Log.i(TAG, "Found audio track with id: " + pids[i]);
            }
        }
        return pids;
    }

    @Override
    public boolean isAudioTrack(int pid) {
        boolean audioTrack = false;

        int[] pids = getAvailableAudioTracks();
        if (pids != null) {
            for (int p : pids)
                if (p == pid) {
                    audioTrack = true;
                    break;
                }
        }
        return audioTrack;
    }

    @Override
    public void stop(OnPlayerStoppedCallback stoppedCallback) {
        Log.i(TAG, "Stop called");

        mOnPlayerStoppedCallback = stoppedCallback;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            Media media = mMediaPlayer.getMedia();
            if (media != null) {
                if (!media.isReleased()) media.release();
                // With the media cleared, start only logs an error until prepare sets new media.
                mMediaPlayer.setMedia(null);
            }
        }
        // The surface is blanked even when no player exists, as long as the Surface is valid.
        cleanSurface();
    }

    @Override
    public void pause() {
        Log.i(TAG, "Pause called");

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void refresh() throws IOException {
        Log.i(TAG, "Refresh called");

        if (mMediaPlayer != null) {
            // The current player's views are detached because newMediaPlayer keeps it as the old
            // player, while setSurface below attaches the views to the new one.
            if (mMediaPlayer.getVLCVout().areViewsAttached())
                mMediaPlayer.getVLCVout().detachViews();

            // The new player has no media, so prepare must run again before start will play.
            mMediaPlayer = newMediaPlayer();
            setVolume(mVolume);
            setSurface(mSurface);
        }
    }

    @Override
    public void release() {
        Log.i(TAG, "Release called");

        // The shared LibVLC is released first; the next getVLC call creates a new one.
        VLCInstance.releaseVLC();
        // A second release call reaches this throw after LibVLC has already been released.
        if (mMediaPlayer == null) {
            throw new NullPointerException("VLC media player was null.");
        }
        // A player replaced by refresh that never reported Playing is released too.
        if (mOldMediaPlayer != null)
            releaseOldMediaPlayer();
        if (mMediaPlayer.getVLCVout().areViewsAttached())
            mMediaPlayer.getVLCVout().detachViews();
        Media media = mMediaPlayer.getMedia();
        if (media != null) {
            if (!media.isReleased()) media.release();
        }
        mMediaPlayer.setMedia(null);
        mMediaPlayer.release();
        mMediaPlayer.setEventListener(null);
        mMediaPlayer = null;
    }

    @Override
    public boolean isPlaying() {
        // Returns false once release has cleared the player.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public long getSubtitleClock() {
        // Always returns 0; no subtitle timing is tracked.
        return 0;
    }

    /**
     * Callers check that mOldMediaPlayer is non-null before calling, and this method sets it back
     * to null at the end.
     */
    private void releaseOldMediaPlayer() {
        if (mOldMediaPlayer.getVLCVout().areViewsAttached())
            mOldMediaPlayer.getVLCVout().detachViews();

        mOldMediaPlayer.stop();
        Media media = mOldMediaPlayer.getMedia();
        if (media != null) {
            if (!media.isReleased()) media.release();
        }
        mOldMediaPlayer.setMedia(null);
        mOldMediaPlayer.release();
        mOldMediaPlayer.setEventListener(null);
        mOldMediaPlayer = null;
    }

    private void cleanSurface() {
        if (mSurface != null && mSurface.isValid()) {
            // Painting happens at most once per start, because start clears the flag and a
            // successful paint sets it.
            if (!mSurfaceCleaned) {
                try {
                    Canvas canvas = mSurface.lockCanvas(null);
                    canvas.drawColor(Color.BLACK);
                    mSurface.unlockCanvasAndPost(canvas);
                    mSurfaceCleaned = true;
                } catch (Surface.OutOfResourcesException e) {
                    Log.e(TAG, "Clearing surface exception: " + e.getMessage());
                }
            }
        }
    }

    private static class VLCInstance {
        private static final String TAG = "PlayerVlc.VLCInstance";

        /**
         * Created on demand by getVLC and set back to null by releaseVLC, so one LibVLC at a time
         * serves every player and Media.
         */
        private static LibVLC sLibVLC = null;

        private static LibVLC getVLC() {
            Log.i(TAG, "GetVLC called");

            if (sLibVLC == null) {
                sLibVLC = new LibVLC(getOptions());
            }
            return sLibVLC;
        }

        private static void releaseVLC() {
            Log.i(TAG, "ReleaseVLC called");

            if (sLibVLC != null) {
                sLibVLC.release();
                sLibVLC = null;
            }
        }

        /**
         * The options are read only when getVLC creates a new LibVLC, so changes take effect after
         * the next releaseVLC.
         */
        private static ArrayList<String> getOptions() {
            Log.i(TAG, "GetOptions called");

            ArrayList<String> options = new ArrayList<>();
            options.add("--video-filter=deinterlace");
            options.add("--deinterlace=-1");
            options.add("--no-avcodec-hurry-up");
            options.add("--androidwindow-chroma=YV12");
            options.add("--avcodec-skiploopfilter=2");
            options.add("--avcodec-skip-frame=0");
            options.add("--avcodec-skip-idct=0");
            options.add("--drop-late-frames");
            options.add("-vvv");
            return options;
        }
    }
}
