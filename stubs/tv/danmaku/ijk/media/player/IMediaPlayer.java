/*
 * Declares only a small subset of ijkplayer's player interface, with one listener type.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import java.io.IOException;

/**
 * Stand-in for ijkplayer's player interface (a renderer, not rebuilt): the calls PlayerIjk makes.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    void setSurface(Surface surface);

    void setVolume(float leftVolume, float rightVolume);

    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void setOnPreparedListener(OnPreparedListener listener);

    boolean isPlayable();

    void start();

    void stop();

    void pause();

    void reset();

    void release();

    boolean isPlaying();

    long getAudioClock();
}
