package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for libVLC's MediaPlayer (a renderer, not rebuilt): keeps its state and reports
 * Playing, Paused and Stopped on the main looper. It decodes nothing, so it lists no audio tracks.
 */
public class MediaPlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VLCVout mVout = new VLCVout();
    private EventListener mEventListener;
    private Media mMedia;
    private boolean mPlaying = false;
    private String mAudioOutput;
    private String mAudioOutputDevice;
    private int mVolume = 100;

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x109;
        public static final int ESAdded = 0x114;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The video output: where the picture would be drawn.
     */
    public static class VLCVout {
        private Surface mSurface;
        private boolean mViewsAttached = false;
        private int mWidth;
        private int mHeight;

        public void setVideoSurface(Surface surface, SurfaceHolder holder) {
            mSurface = surface;
        }

        public void setWindowSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public void attachViews() {
            mViewsAttached = mSurface != null;
        }

        public void detachViews() {
            mViewsAttached = false;
        }

        public boolean areViewsAttached() {
            return mViewsAttached;
        }
    }

    /**
     * The LibVLC argument is ignored: unlike libVLC, no native player is created, so nothing is
     * decoded or drawn.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public boolean setAudioOutput(String aout) {
        mAudioOutput = aout;
        return true;
    }

    public boolean setAudioOutputDevice(String id) {
        mAudioOutputDevice = id;
        return true;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public VLCVout getVLCVout() {
        return mVout;
    }

    public int setVolume(int volume) {
        mVolume = volume;
        return 0;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * Unlike libVLC, which opens the media and posts events such as Opening, Buffering and ESAdded
     * as it decodes, this stub only sets its flag and posts Playing. With no media set it posts
     * EncounteredError instead, and it never posts ESAdded.
     */
    public void play() {
        if (mMedia != null) {
            mPlaying = true;
            post(Event.Playing);
        } else {
            post(Event.EncounteredError);
        }
    }

    public void stop() {
        mPlaying = false;
        post(Event.Stopped);
    }

    public void pause() {
        mPlaying = false;
        post(Event.Paused);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public int getAudioTrack() {
        return -1;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public void release() {
        mPlaying = false;
        mMedia = null;
    }

    private void post(final int type) {
        mHandler.post(() -> {
            if (mEventListener != null) {
                mEventListener.onEvent(new Event(type));
            }
        });
    }
}
