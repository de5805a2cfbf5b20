package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's Media (a renderer, not rebuilt): keeps its location and options, and
 * reports a finished parse on the main looper.
 */
public class Media {

    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<>();
    private EventListener mEventListener;
    private boolean mReleased = false;

    public static class Event {
        public static final int ParsedChanged = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Unlike libVLC, which really parses the media, this stub parses nothing. It always returns
     * true and posts ParsedChanged on the main looper, unless the media has been released by then.
     */
    public boolean parseAsync(int flags) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mEventListener != null && !mReleased) {
                mEventListener.onEvent(new Event(Event.ParsedChanged));
            }
        });
        return true;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void release() {
        mReleased = true;
    }
}
