package de.brilario.apptvinputservice;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.brilario.common.TvInputPreferences;

/**
 * Settings of both TV inputs, stored in the preferences file that TvInputPreferences reads.
 */
public class TvInputSettingsActivity extends Activity {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName(TvInputPreferences.PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.preference_screen);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
