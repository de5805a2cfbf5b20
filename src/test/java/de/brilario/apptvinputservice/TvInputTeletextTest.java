/*
 * Tests teletext handling of a live TV input session under Robolectric, with the overlay display,
 * with the separate activity display, and with teletext off. Each test builds a LiveSession whose
 * preferences callback picks the display mode. It then sends key presses through the session's
 * onKeyDown and checks the result by polling the page the teletext engine reports over HTTP on
 * localhost. mLive is shared with tearDown, which closes it after every test.
 */
package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import de.brilario.Host;
import de.brilario.LiveSession;
import de.brilario.ui.TeletextPageSelectorDialog;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TvInputTeletextTest {

    private LiveSession mLive;

    @After
    public void tearDown() {
        // mLive stays null when a test's LiveSession constructor throws, so tearDown must not
        // assume it was set.
        if (mLive != null) {
            mLive.close();
        }
    }

    /**
     * The page the teletext engine shows now, or "" while it is not running.
     */
    private static String enginePage() {
        // Any failure, such as a refused connection while the engine is not listening or a read
        // error, gives "" so callers can poll this without catching; trim drops trailing
        // whitespace so the text compares equal to strings like "page 100".
        try (InputStream in = new URL("http://localhost:" + standin.TeletextEngine.PORT + "/").openStream()) {
            return new String(in.readAllBytes()).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True means the session consumed the key, false means it let the key go on.
     */
    private boolean press(int keyCode) {
        return mLive.session.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void overlayShowsTheEnginesPageAndForwardsKeys() throws Exception {
        mLive = new LiveSession(preferences -> preferences.setTeletextDisplay(TunerTvInputService.OVERLAY));
        // Page 100 is where the engine starts in these tests, so this also waits until the engine
        // answers at all.
        Host.waitFor("the teletext engine", () -> enginePage().equals("page 100"));
        ImageView teletext = mLive.session.onCreateOverlayView().findViewById(R.id.teletextView);
        // Before teletext is opened, a digit is not taken by the session.
        assertFalse(press(KeyEvent.KEYCODE_1));

        // DEL opens the overlay here; at 89 and 90 two presses in a row end with it invisible
        // again, so DEL toggles.
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertEquals(View.VISIBLE, teletext.getVisibility());
        Host.waitFor("the teletext image", () -> teletext.getDrawable() != null);
        // Three digits typed one after another select page 123 on the engine; each digit is taken
        // while the overlay is shown.
        assertTrue(press(KeyEvent.KEYCODE_1));
        assertTrue(press(KeyEvent.KEYCODE_2));
        assertTrue(press(KeyEvent.KEYCODE_3));
        Host.waitFor("page 123", () -> enginePage().equals("page 123"));
        // DPAD_UP steps one page forward, 123 to 124.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP));
        Host.waitFor("page 124", () -> enginePage().equals("page 124"));

        // DPAD_CENTER opens the page selector; ShadowDialog.getLatestDialog returns the most
        // recently shown dialog.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TeletextPageSelectorDialog);
        assertTrue(dialog.isShowing());
        NumberPicker first = Host.views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0);
        ((TeletextPageSelectorDialog) dialog).onValueChange(first, 1, 3);
        Host.waitFor("page 300", () -> enginePage().equals("page 300"));
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED));
        // After the red key and CLEAR, both taken, the engine is back at page 100.
        assertTrue(press(KeyEvent.KEYCODE_CLEAR));
        Host.waitFor("page 100", () -> enginePage().equals("page 100"));

        // BACK hides the overlay and dismisses the selector dialog; the second BACK at 88 finds
        // nothing open and is not taken.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, teletext.getVisibility());
        assertFalse(dialog.isShowing());
        assertFalse(press(KeyEvent.KEYCODE_BACK));
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertEquals(View.INVISIBLE, teletext.getVisibility());
    }

    @Test
    public void activityDisplayOpensTheTeletextScreenWhichForwardsKeys() throws Exception {
        mLive = new LiveSession(preferences -> preferences.setTeletextDisplay(TunerTvInputService.ACTIVITY));
        mLive.tune(101);
        mLive.waitForVideo();
        // getNextStartedActivity removes the intent it returns, so the check at 102 can only pass
        // if DEL started the activity again.
        assertEquals(TvInputTeletextActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertEquals(TvInputTeletextActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records the start intent, so the teletext screen is built and set up
        // directly.
        ActivityController<TvInputTeletextActivity> screen = Robolectric.buildActivity(TvInputTeletextActivity.class).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.teletextView).getVisibility());
        for (int key : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6}) {
            assertTrue(screen.get().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        Host.waitFor("page 456", () -> enginePage().equals("page 456"));
        // BACK finishes the screen, and once it is destroyed TvInputTeletext no longer reports
        // itself running.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertFalse(TvInputTeletext.isRunning());
    }

    @Test
    public void withTeletextOffNoKeyIsTaken() throws Exception {
        // An empty preferences callback leaves teletext off, so DEL is not taken and the engine
        // never answers, giving "".
        mLive = new LiveSession(preferences -> { });
        assertFalse(press(KeyEvent.KEYCODE_DEL));
        assertEquals("", enginePage());
    }
}
