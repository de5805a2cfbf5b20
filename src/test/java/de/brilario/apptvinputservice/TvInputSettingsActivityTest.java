package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import de.brilario.Host;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvInputSettingsActivityTest {

    @Test
    public void chosenSettingsAreWhatTheAppReads() {
        TvInputSettingsActivity activity = Robolectric.buildActivity(TvInputSettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{TvInputPreferences.DVB_TYPE, TvInputPreferences.SAT_IP_NAME,
                TvInputPreferences.SAT_IP_ADDRESS, TvInputPreferences.SERVER_IP_ADDRESS,
                TvInputPreferences.TELETEXT_DISPLAY, TvInputPreferences.PLAYER_SELECTION,
                TvInputPreferences.PLAYER_INFO, TvInputPreferences.INARIS_CHANNEL_CHANGE_TEST}) {
            assertNotNull(key, settings.findPreference(key));
        }
        TvInputPreferences preferences = new TvInputPreferences(Host.app());
        assertEquals("DVB-S", preferences.getDvbType());
        assertEquals("localhost", preferences.getServerIpAddress());
        assertEquals("VLC", preferences.getPlayerSelection());

        ((ListPreference) settings.findPreference(TvInputPreferences.DVB_TYPE)).setValue("DVB-C");
        ((ListPreference) settings.findPreference(TvInputPreferences.TELETEXT_DISPLAY)).setValue(TunerTvInputService.OVERLAY);
        ((ListPreference) settings.findPreference(TvInputPreferences.PLAYER_SELECTION)).setValue("IJK");
        ((EditTextPreference) settings.findPreference(TvInputPreferences.SAT_IP_NAME)).setText("Living room");
        ((EditTextPreference) settings.findPreference(TvInputPreferences.SAT_IP_ADDRESS)).setText("satip.local");
        ((CheckBoxPreference) settings.findPreference(TvInputPreferences.PLAYER_INFO)).setChecked(true);

        assertEquals("DVB-C", preferences.getDvbType());
        assertTrue(new InarisServiceUtils(Host.app()).getDvbConfigFilePath().endsWith("/Tvolution/config_DVB-C"));
        assertEquals(TunerTvInputService.OVERLAY, preferences.getTeletextDisplay());
        assertEquals("IJK", preferences.getPlayerSelection());
        assertEquals("Living room", preferences.getSatIpName());
        assertEquals("satip.local", preferences.getSatIpAddress());
        assertTrue(preferences.getPlayerInfo());
    }
}
