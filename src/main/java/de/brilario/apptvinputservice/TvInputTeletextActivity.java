/*
 * Hosts the teletext overlay: it inflates the overlay layout, starts the shared TvInputTeletext
 * session if none is running, and passes key presses to it. Back and delete finish the activity,
 * and onDestroy then closes the session if this instance opened it.
 */
package de.brilario.apptvinputservice;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class TvInputTeletextActivity extends Activity {

    private static final String TAG = "TvInputTeletextActivity";

    private View mView;
    /**
     * True only when this instance started the session; an instance created while a session is
     * already running neither starts it nor closes it.
     */
    private boolean mShowsTeletext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.overlay_view, null);
        setContentView(mView);
        if (!TvInputTeletext.isRunning()) {
            TvInputTeletext.showTeletext(mView);
            mShowsTeletext = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here, rather than on back or delete, ensures the refresh loop stops however the
        // activity ends. Only the instance that started the session closes it.
        if (mShowsTeletext && TvInputTeletext.isRunning()) {
            TvInputTeletext.closeTeletext();
        }
        mView = null;
    }

    /**
     * Returns true for every key, so no key reaches the default handling; every key other than
     * back and delete goes to changeTeletext, which ignores the keys it does not map.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.i(TAG, "onKeyDown called: KEYCODE_BACK");
                finish();
                break;
            case KeyEvent.KEYCODE_DEL:
                Log.i(TAG, "onKeyDown called: KEYCODE_DEL");
                finish();
                break;
            default:
                if (TvInputTeletext.isRunning()) {
                    TvInputTeletext.changeTeletext(keyCode);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // cancel key up
        return true;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // no multiple keys needed
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // no long press action needed
        return true;
    }
}
