package de.brilario.apptvinputservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the setup screen of the tuner input; the layout holds the setup fragment.
 */
public class TvInputSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setup fragment comes from this layout; nothing is added here.
        setContentView(R.layout.tvinput_setup_layout);
    }
}
