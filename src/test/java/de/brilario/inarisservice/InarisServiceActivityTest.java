/*
 * Checks the launcher activity. Without live channels it shows the no_live_channels_error text as
 * a toast and finishes. With the TV host registered and live channels installed, it starts
 * InarisService and TvInputSetupActivity and then finishes.
 */
package de.brilario.inarisservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.brilario.Host;
import de.brilario.apptvinputservice.TvInputSetupActivity;

import de.brilario.apptvinputservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InarisServiceActivityTest {

    @Test
    public void withoutLiveChannelsShowsErrorAndFinishes() {
        // Uses the package's own launch intent, so the activity starts as it would from the
        // launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<InarisServiceActivity> controller =
                Robolectric.buildActivity(InarisServiceActivity.class, launcher).create();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_live_channels_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withLiveChannelsStartsTheServiceAndOpensTheSetup() throws Exception {
        Host.registerTvHost();
        Host.installLiveChannels();
        InarisServiceActivity activity = Robolectric.buildActivity(InarisServiceActivity.class).create().get();
        assertEquals(InarisService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(TvInputSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Robolectric only records the service start intent and does not run the service, so
        // isStarted stays false.
        assertFalse(InarisService.isStarted());
    }
}
