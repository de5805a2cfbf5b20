/*
 * Tests InarisService. It covers the boot receiver, starting the service (copying files and
 * running the gateway server), restart and stop, asset copying on Broadcom devices, reporting a
 * changed own address, and handing over the DSub bitmap. mController holds the started service's
 * controller, and tearDown destroys it unless a test already did so and set it to null.
 * GatewayServer.isRunning and InarisService.isStarted are the static flags checked after each
 * step.
 */
package de.brilario.inarisservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import de.brilario.Host;
import de.brilario.apptvinputservice.TvInputUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class InarisServiceTest {

    private ServiceController<InarisService> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
    }

    @Test
    public void bootCompletedStartsTheService() {
        // The receiver only asks for a start; Robolectric records the intent instead of running
        // the service.
        new InarisServiceBootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(InarisService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startCopiesTheFilesAndRunsTheMiddleware() {
        mController = Host.startService(InarisService.class);
        InarisService service = mController.get();
        assertTrue(InarisService.isStarted());
        assertTrue(GatewayServer.isRunning());
        File dataDir = new File(service.getApplicationInfo().dataDir);
        // The engine binary is copied into the app data directory and made executable.
        assertTrue(new File(dataDir, "AppTeletextEngineAndroidIntelx86").canExecute());
        assertTrue(new File(service.getFilesDir(), "Tvolution/services.xml").isFile());
        // onBind returns a LocalBinder whose getServerInstance is this same service object.
        assertSame(service, ((InarisService.LocalBinder) service.onBind(new Intent())).getServerInstance());

        // Restarting a running service keeps the gateway up; stop clears both flags, and a restart
        // after stop brings the gateway back.
        service.restartInaris();
        assertTrue(GatewayServer.isRunning());
        service.stopInaris();
        assertFalse(InarisService.isStarted());
        assertFalse(GatewayServer.isRunning());
        service.restartInaris();
        assertTrue(GatewayServer.isRunning());

        mController.destroy();
        // Set to null so tearDown does not destroy the service a second time.
        mController = null;
        assertFalse(InarisService.isStarted());
        assertFalse(GatewayServer.isRunning());
    }

    @Test
    public void onBroadcomTheAssetsAreCopiedIntoTheFilesDirectory() {
        String manufacturer = Build.MANUFACTURER;
        ShadowBuild.setManufacturer("BROADCOM");
        try {
            // With the BROADCOM manufacturer, services.xml lands directly in the files directory,
            // not in the Tvolution folder the started service uses.
            new InarisServiceUtils(Host.app()).copyAssets(false);
            assertTrue(new File(Host.app().getFilesDir(), "services.xml").isFile());
        } finally {
            // Restores the manufacturer so later code sees the original value.
            ShadowBuild.setManufacturer(manufacturer);
        }
    }

    @Test
    public void aNewOwnAddressReachesTheListener() throws Exception {
        mController = Host.startService(InarisService.class);
        AtomicReference<String> reported = new AtomicReference<>();
        mController.get().setOnIpChangeDetected(reported::set);
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");

        Host.app().sendBroadcast(change);
        Host.runFor(500);
        // The address has not changed yet, so the first broadcast reports nothing.
        assertNull(reported.get());

        Field ownIp = InarisService.class.getDeclaredField("mOwnIp");
        ownIp.setAccessible(true);
        // Reflection plants a different stored address, so the next broadcast sees a change and
        // reports the current address from TvInputUtils.getIPAddress(true).
        ownIp.set(mController.get(), "old address");
        Host.app().sendBroadcast(change);
        Host.waitFor("the new address", () -> reported.get() != null);
        assertEquals(TvInputUtils.getIPAddress(true), reported.get());
        assertNotEquals("", reported.get());
    }

    @Test
    public void dSubBitmapIsHandedOverAndRefreshed() {
        mController = Host.startService(InarisService.class);
        InarisService service = mController.get();
        AtomicInteger invalidated = new AtomicInteger();
        // Drawing a null bitmap before any DSub bitmap is set must not throw.
        service.drawBitmap(null, 0, 0);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        service.setDSubBitmap(1, bitmap, invalidated::incrementAndGet);
        // createBitmap hands back the bitmap set through setDSubBitmap whatever size is asked for,
        // and it still does after destroyBitmap.
        assertSame(bitmap, service.createBitmap(8, 8));
        service.drawBitmap(bitmap, 1, 1);
        service.destroyBitmap(bitmap);
        assertSame(bitmap, service.createBitmap(8, 8));
        // Across these calls the refresh callback runs exactly once.
        assertEquals(1, invalidated.get());
        service.setSurfaceInaris(null);
    }
}
