/*
 * Shows the input setup screen by inflating its layout, with no logic of its own.
 */
package de.brilario.thometvolutionservice;

import android.app.Activity;
import android.os.Bundle;

import de.brilario.apptvinputservice.R;

public class THomeInputSetupActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.thomeinput_setup_layout);

    }

}
