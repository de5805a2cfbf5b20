/*
 * Only records options and state, decoding and rendering nothing, unlike ijkplayer, which passes
 * these to its native player.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (a renderer, not rebuilt): keeps the options it is given
 * and its state, reports a finished prepare on the main looper, and counts the time played.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    private final Map<String, String> mCodecOptions = new HashMap<>();
    private final Map<String, String> mFormatOptions = new HashMap<>();
    private boolean mMediaCodecEnabled;
    private int mFrameDrop;
    private int mOverlayFormat;
    private Surface mSurface;
    private float mVolume;
    private String mDataSource;
    private OnPreparedListener mOnPreparedListener;
    private boolean mPrepared = false;
    private boolean mPlaying = false;
    private long mPlayedMillis = 0;
    private long mStartedAt;

    public void setMediaCodecEnabled(boolean enabled) {
        mMediaCodecEnabled = enabled;
    }

    public void setFrameDrop(int frameDrop) {
        mFrameDrop = frameDrop;
    }

    public void setAvCodecOption(String name, String value) {
        mCodecOptions.put(name, value);
    }

    public void setAvFormatOption(String name, String value) {
        mFormatOptions.put(name, value);
    }

    public void setOverlayFormat(int chromaFourCC) {
        mOverlayFormat = chromaFourCC;
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // The right-channel volume is ignored here.
        mVolume = leftVolume;
    }

    @Override
    public void setDataSource(String path) {
        mDataSource = path;
    }

    @Override
    public void prepareAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any non-null path prepares successfully, with no error callback.
            if (mDataSource != null) {
                mPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(this);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public boolean isPlayable() {
        return mPrepared;
    }

    @Override
    public void start() {
        if (mPrepared && !mPlaying) {
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void stop() {
        pause();
        mPrepared = false;
    }

    @Override
    public void pause() {
        mPlayedMillis = getAudioClock();
        mPlaying = false;
    }

    @Override
    public void reset() {
        stop();
        mDataSource = null;
        mPlayedMillis = 0;
    }

    @Override
    public void release() {
        reset();
        mOnPreparedListener = null;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public long getAudioClock() {
        // Counts uptime since start, not a decoded audio position.
        return mPlaying ? mPlayedMillis + SystemClock.uptimeMillis() - mStartedAt : mPlayedMillis;
    }
}
