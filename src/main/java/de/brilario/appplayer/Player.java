/*
 * Declares the operations of a channel video player: attaching a surface, setting a channel and
 * source, volume, and the playback lifecycle. Prepare, start and stop report their outcome through
 * nested single-method callbacks that carry a boolean result, rather than through return values.
 */
package de.brilario.appplayer;

import android.view.Surface;
import android.view.SurfaceView;

import de.brilario.apptvinputservice.model.TvInputChannel;

import java.io.IOException;

public interface Player
{
    public void setSurface(Surface surface);
    public void setSurfaceView(SurfaceView surfaceView);
    public void setSurfaceChanges(int format, int width, int height);

    public void setChannel(TvInputChannel channel);
    public void setSource(String source) throws IOException;
    public void setVolume(float volume); // 0.0f == mute, 1.0f == max

    /**
     * The result arrives through the callback, so callers should start playback from
     * onPlayerPrepared.
     */
    public void prepare(OnPlayerPreparedCallback callback);
    public void start(OnPlayerPlayingCallback callback);
    public boolean setAudioPid(int audioPid);
    public boolean isAudioTrack(int trackIndex);
    public void stop(OnPlayerStoppedCallback callback);
    public void refresh() throws IOException;
    public void pause();
    public void release();

    public boolean isPlaying();
    public long getSubtitleClock();

    /**
     * The boolean tells the caller whether the step succeeded; the other two callbacks follow the
     * same pattern.
     */
    interface OnPlayerPreparedCallback
    {
        public void onPlayerPrepared(boolean isPrepared);
    }

    interface OnPlayerPlayingCallback
    {
        public void onPlayerPlaying(boolean isPlaying);
    }

    interface OnPlayerStoppedCallback
    {
        public void onPlayerStopped(boolean isStop);
    }
}
