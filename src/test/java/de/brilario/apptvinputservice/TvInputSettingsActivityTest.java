/*
 * Checks that TvInputSettingsActivity's preference screen writes to the same values
 * TvInputPreferences returns to the rest of the app. Every key must have a preference, the
 * defaults are read back, and values set through the preference widgets must appear in the
 * getters. chooseServiceList is shared with TvInputSetupTest and picks a server service file
 * through the list dialog as a user would. The last test picks a file the server doesn't have and
 * checks that an error toast appears and nothing is stored.
 */
package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import de.brilario.Host;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisServiceUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TvInputSettingsActivityTest {

    @Test
    public void chosenSettingsAreWhatTheAppReads() {
        TvInputSettingsActivity activity = Robolectric.buildActivity(TvInputSettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{TvInputPreferences.DVB_TYPE, TvInputPreferences.SAT_IP_NAME,
                TvInputPreferences.SAT_IP_ADDRESS, TvInputPreferences.SERVER_IP_ADDRESS,
                TvInputPreferences.TELETEXT_DISPLAY, TvInputPreferences.PLAYER_SELECTION,
                TvInputPreferences.PLAYER_INFO, TvInputPreferences.INARIS_CHANNEL_CHANGE_TEST,
                TvInputPreferences.SERVICE_LIST, TvInputPreferences.CHANNEL_LOGO_LOAD}) {
            // The key is the failure message, so a failing run names the missing preference.
            assertNotNull(key, settings.findPreference(key));
        }
        TvInputPreferences preferences = new TvInputPreferences(Host.app());
        // Defaults, read before anything is changed.
        assertEquals("DVB-S", preferences.getDvbType());
        assertEquals("localhost", preferences.getServerIpAddress());
        assertEquals("VLC", preferences.getPlayerSelection());
        assertTrue(preferences.getChannelLogoLoad());

        ((ListPreference) settings.findPreference(TvInputPreferences.DVB_TYPE)).setValue("DVB-C");
        ((ListPreference) settings.findPreference(TvInputPreferences.TELETEXT_DISPLAY)).setValue(TunerTvInputService.OVERLAY);
        ((ListPreference) settings.findPreference(TvInputPreferences.PLAYER_SELECTION)).setValue("IJK");
        ((EditTextPreference) settings.findPreference(TvInputPreferences.SAT_IP_NAME)).setText("Living room");
        ((EditTextPreference) settings.findPreference(TvInputPreferences.SAT_IP_ADDRESS)).setText("satip.local");
        ((CheckBoxPreference) settings.findPreference(TvInputPreferences.PLAYER_INFO)).setChecked(true);
        ((CheckBoxPreference) settings.findPreference(TvInputPreferences.CHANNEL_LOGO_LOAD)).setChecked(false);

        // Setting values through the preference widgets must reach the stored preferences
        // directly.
        assertEquals("DVB-C", preferences.getDvbType());
        // The DVB type also picks the middleware config directory, which ends in config_DVB-C for
        // cable.
        assertTrue(new InarisServiceUtils(Host.app()).getDvbConfigFilePath().endsWith("/Tvolution/config_DVB-C"));
        assertEquals(TunerTvInputService.OVERLAY, preferences.getTeletextDisplay());
        assertEquals("IJK", preferences.getPlayerSelection());
        assertEquals("Living room", preferences.getSatIpName());
        assertEquals("satip.local", preferences.getSatIpAddress());
        assertTrue(preferences.getPlayerInfo());
        assertFalse(preferences.getChannelLogoLoad());
    }

    /**
     * Picks a service file in the settings' service list as a user does, once the list is loaded.
     */
    public static void chooseServiceList(TvInputSettingsActivity activity, int index) {
        // The settings fragment sits in the activity's content view.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference serviceList = (ListPreference) settings.findPreference(TvInputPreferences.SERVICE_LIST);
        // The list stays disabled until the service files are loaded; clicking earlier would open
        // a dialog without entries.
        Host.waitFor("the list of service files", serviceList::isEnabled);
        serviceList.performClick(settings.getPreferenceScreen());
        // Idles the main looper so the list dialog is actually shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The item is clicked with no view, and the position counts from 0.
        items.performItemClick(null, index, items.getItemIdAtPosition(index));
    }

    @Test
    public void aServiceFileTheServerLacksChangesNothing() {
        TvInputPreferences preferences = new TvInputPreferences(Host.app());
        TvInputSettingsActivity activity = Robolectric.buildActivity(TvInputSettingsActivity.class).setup().get();
        // Index 1 is a file the server can't deliver.
        chooseServiceList(activity, 1);
        String error = activity.getString(R.string.service_list_file_download_error);
        Host.waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After the failed download, the service list is still empty, the changed flag is still
        // false, and no services.xml exists in the config directory.
        assertEquals("", preferences.getServiceList());
        assertFalse(preferences.getServiceFileChanged());
        assertFalse(new File(new InarisServiceUtils(Host.app()).getDvbConfigFilePath(), "services.xml").exists());
    }
}
