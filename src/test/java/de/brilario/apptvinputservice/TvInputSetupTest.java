/*
 * Drives TvInputSetupActivity and the other input's THomeInputSetupActivity with the middleware
 * service running. It checks the channels they write to the TV provider and the actions on the
 * setup screen. openSetup builds the activity and waits until the input has three channels. button
 * picks the n-th Button in view order: settings, scan, then Live Channels when that button is
 * shown. tearDown takes any activity still open through pause, stop and destroy before stopping
 * the middleware service.
 */
package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import de.brilario.Host;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;
import de.brilario.thometvolutionservice.THomeInputService;
import de.brilario.thometvolutionservice.THomeInputSetupActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TvInputSetupTest {

    /**
     * The tuner input's id, used to query the channels it owns.
     */
    private static final String INPUT_ID = TvContract.buildInputId(new ComponentName(Host.app(), TunerTvInputService.class));

    private ServiceController<InarisService> mInaris;
    private ActivityController<? extends Activity> mSetup;

    @Before
    public void setUp() throws Exception {
        Host.registerTvHost();
        mInaris = Host.startService(InarisService.class);
    }

    @After
    public void tearDown() {
        if (mSetup != null) {
            // Skipped when a test already destroyed the activity itself and cleared mSetup, so the
            // activity isn't destroyed twice.
            mSetup.pause().stop().destroy();
        }
        mInaris.destroy();
    }

    private Activity openSetup() {
        mSetup = Robolectric.buildActivity(TvInputSetupActivity.class).setup();
        // The channels are loaded in the background, so the setup is only returned once all three
        // are in the provider.
        Host.waitFor("the channel list", () -> Host.channelNames(INPUT_ID).size() == 3);
        return mSetup.get();
    }

    private Button button(Activity activity, int index) {
        return Host.views(activity.getWindow().getDecorView(), Button.class).get(index);
    }

    @Test
    public void firstStartLoadsTheChannelsAndShowsTheSetup() {
        Activity activity = openSetup();
        // Names come back in provider order, which matches the order of the channels here.
        assertEquals(Arrays.asList("Channel One HD", "News 24", "Kids Plus SD"), Host.channelNames(INPUT_ID));
        Cursor cursor = Host.app().getContentResolver().query(TvContract.buildChannelsUriForInput(INPUT_ID),
                new String[]{TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NUMBER,
                        TvContract.Channels.COLUMN_TYPE, TvContract.Channels.COLUMN_SERVICE_ID,
                        TvContract.Channels.COLUMN_VIDEO_FORMAT}, null, null, null);
        // The first row is channel 101 with its number, type, service id and 720p format; the last
        // row is number 3 in 480p.
        cursor.moveToFirst();
        assertEquals(101, cursor.getInt(0));
        assertEquals("1", cursor.getString(1));
        assertEquals("TYPE_DVB_S2", cursor.getString(2));
        assertEquals("10301", cursor.getString(3));
        assertEquals(TvContract.Channels.VIDEO_FORMAT_720P, cursor.getString(4));
        cursor.moveToLast();
        assertEquals("3", cursor.getString(1));
        assertEquals(TvContract.Channels.VIDEO_FORMAT_480P, cursor.getString(4));
        cursor.close();

        // Text views in view order: title, subtitle, then a description containing the
        // not-configured message.
        List<TextView> texts = Host.views(activity.getWindow().getDecorView(), TextView.class);
        assertEquals(activity.getString(R.string.setup_tv_input_settings), texts.get(0).getText().toString());
        assertEquals(activity.getString(R.string.setup_description_subtitle_1), texts.get(1).getText().toString());
        assertTrue(texts.get(2).getText().toString().contains(activity.getString(R.string.setup_not_configures_message)));
        assertEquals(activity.getString(R.string.setup_tv_input_settings), button(activity, 0).getText().toString());
        // Three buttons when the setup wasn't started by Live Channels.
        assertEquals(3, Host.views(activity.getWindow().getDecorView(), Button.class).size());

        // Focusing the scan button changes the title and subtitle; the TextView objects read
        // earlier show the new text.
        button(activity, 1).requestFocus();
        assertEquals(activity.getString(R.string.setup_add_channels_scan), texts.get(0).getText().toString());
        assertEquals(activity.getString(R.string.setup_description_subtitle_3), texts.get(1).getText().toString());
    }

    @Test
    public void settingsActionOpensTheSettingsOfTheInput() {
        Activity activity = openSetup();
        button(activity, 0).performClick();
        // The settings activity is only checked as the started intent's target, not actually
        // launched.
        assertEquals(TvInputSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveChannelsActionStartsTheLiveChannelsApp() throws Exception {
        // Installs the Live Channels package so the third button has an app to start.
        Host.installLiveChannels();
        Activity activity = openSetup();
        button(activity, 2).performClick();
        assertEquals(Host.LIVE_CHANNELS, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void scanShowsItsProgressAndReloadsTheScannedList() {
        Activity activity = openSetup();
        button(activity, 1).performClick();
        Host.waitFor("the scan dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Each poll advances the main looper by one second, so progress updates posted there get
        // to run.
        Host.waitFor("scan progress", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialog.getProgress() > 0;
        });
        // The scan adds a fourth channel and stores the scanned file's name in the service list
        // preference.
        Host.waitFor("the scanned list", () -> Host.channelNames(INPUT_ID).size() == 4);
        assertEquals("Sport Extra", Host.channelNames(INPUT_ID).get(3));
        assertTrue(new TvInputPreferences(activity).getServiceList().contains(
                activity.getString(R.string.service_list_file_scanned_name)));
    }

    @Test
    public void leavingTheSetupDuringAScanReleasesTheWakeLock() {
        Activity activity = openSetup();
        button(activity, 1).performClick();
        Host.waitFor("the wake lock", () -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld());
        // Destroying the activity mid-scan must release the wake lock; mSetup is cleared so
        // tearDown doesn't destroy it again.
        mSetup.pause().stop().destroy();
        mSetup = null;
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aServiceFileChosenInTheSettingsIsReloadedAndFromLiveChannelsTheSetupFinishes() throws Exception {
        mSetup = Robolectric.buildActivity(TvInputSetupActivity.class);
        // The calling activity is set before setup, so the setup sees it was opened from Live
        // Channels and shows only two buttons.
        shadowOf(mSetup.get()).setCallingActivity(new ComponentName(Host.LIVE_CHANNELS, Host.LIVE_CHANNELS + ".MainActivity"));
        mSetup.setup();
        Host.waitFor("the channel list", () -> Host.channelNames(INPUT_ID).size() == 3);
        assertEquals(2, Host.views(mSetup.get().getWindow().getDecorView(), Button.class).size());
        button(mSetup.get(), 0).performClick();
        // Paused as if covered by the settings activity that was just started.
        mSetup.pause();

        ActivityController<TvInputSettingsActivity> settings = Robolectric.buildActivity(TvInputSettingsActivity.class,
                shadowOf(mSetup.get()).getNextStartedActivity()).setup();
        // Index 0 is a file the server has, so the changed flag gets set.
        TvInputSettingsActivityTest.chooseServiceList(settings.get(), 0);
        TvInputPreferences preferences = new TvInputPreferences(Host.app());
        Host.waitFor("the service file", preferences::getServiceFileChanged);
        settings.pause().stop().destroy();

        // On resume, the setup shows a toast and reloads the two channels from the chosen file.
        // Because it was opened from Live Channels, it then finishes and resets the changed flag.
        mSetup.resume();
        assertEquals(Host.app().getString(R.string.setup_autoload_changed_service_list), ShadowToast.getTextOfLatestToast());
        Host.waitFor("the reloaded list", () -> Host.channelNames(INPUT_ID).equals(Arrays.asList("News 24", "Channel One HD")));
        Host.waitFor("the setup to finish", () -> mSetup.get().isFinishing());
        assertTrue(!preferences.getServiceFileChanged());
        assertTrue(preferences.getServiceList().contains("Satellite 19.2E"));
    }

    @Test
    public void theOtherInputsSetupLoadsItsOwnChannels() {
        // The other input writes three channels under its own input id and none under the tuner
        // input's id.
        mSetup = Robolectric.buildActivity(THomeInputSetupActivity.class).setup();
        String inputId = TvContract.buildInputId(new ComponentName(Host.app(), THomeInputService.class));
        Host.waitFor("the channel list", () -> Host.channelNames(inputId).size() == 3);
        assertEquals(0, Host.channelNames(INPUT_ID).size());
    }
}
