/*
 * Serves as the launcher entry point: it checks that a Live Channels app exists, starts
 * InarisService if the engine is not running, opens the TV input's setup screen, and always
 * finishes without showing its own UI.
 */
package de.brilario.inarisservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import de.brilario.apptvinputservice.R;
import de.brilario.apptvinputservice.TunerTvInputService;

/**
 * @class InarisServiceActivity
 * Activity that starts the Inaris service and launches the TV input setup
 */
public class InarisServiceActivity extends Activity {
    public static final String TAG = "InarisServiceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check that the Live Channels TV app is installed
        Intent liveTvIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.tv");
        // Null means the package is missing or has no launch activity. The user sees a toast, and
        // the early return skips service start and setup.
        if (liveTvIntent == null) {
            Log.e(TAG, "No live channels app was found !!!");
            Toast.makeText(this, getResources().getText(R.string.no_live_channels_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Start Inaris service if not running
        if (!InarisService.isStarted()) {
            // isStarted reads a static flag, so this only detects an engine started in this same
            // process.
            Intent inarisIntent = new Intent(this, InarisService.class);
            Log.w(TAG, "InarisService was not running !!!");
            startService(inarisIntent);
        }

        // Launch the setup activity of our TV input
        TvInputManager tvInputManager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        // Without the TV input system service, setup is skipped quietly.
        if (tvInputManager != null) {
            String inputId = TvContract.buildInputId(new ComponentName(this, TunerTvInputService.class));
            TvInputInfo tunerTvInputInfo = tvInputManager.getTvInputInfo(inputId);
            // Null when the system has not registered this TV input, so no setup screen opens.
            if (tunerTvInputInfo != null) {
                Intent intent = tunerTvInputInfo.createSetupIntent();
                startActivity(intent);
            }
        }
        // Runs on every path that reaches here, so the activity closes whether or not setup was
        // launched.
        finish();
    }
}
