package org.videolan.libvlc;

import java.util.ArrayList;

/**
 * Stand-in for libVLC's engine instance (a renderer, not rebuilt): keeps the options it is made
 * with until it is released.
 */
public class LibVLC {

    private ArrayList<String> mOptions;

    public LibVLC(ArrayList<String> options) {
        // libVLC starts its native engine from these options here; this stub only keeps them.
        mOptions = options;
    }

    public void release() {
        mOptions = null;
    }
}
