package de.brilario.inarisservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<InarisServiceActivity> controller =
                Robolectric.buildActivity(InarisServiceActivity.class, launcher).create();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_live_channels_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
