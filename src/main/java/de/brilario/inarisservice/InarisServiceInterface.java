/*
 * Receives a DSub bitmap per input ID, plus a callback whose onInvalidateDSub signals
 * invalidation.
 */
package de.brilario.inarisservice;

import android.graphics.Bitmap;

public interface InarisServiceInterface {
    static interface onInvalidateDSubCallback{
        void onInvalidateDSub();
    }

    void setDSubBitmap(int inputId, Bitmap dSubBitmap, onInvalidateDSubCallback onInvalidateDSubCallback);
}
