/*
 * Runs the app end to end under Robolectric and prints each step. A launcher start brings up the
 * middleware service and the setup screen, which must load channels. Then the settings screen
 * changes three preferences, and the resumed setup must reload exactly two channels. After that, a
 * tuner session is created, tuned, inspected through its recorded framework callbacks and overlay
 * view, and released. Every asynchronous result is awaited with Host.waitFor, which runs the main
 * looper while polling.
 */
package de.brilario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.media.tv.TvTrackInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.brilario.apptvinputservice.R;
import de.brilario.apptvinputservice.TunerTvInputService;
import de.brilario.apptvinputservice.TvInputEpgDataService;
import de.brilario.apptvinputservice.TvInputSettingsActivity;
import de.brilario.apptvinputservice.TvInputSettingsActivityTest;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;
import de.brilario.inarisservice.InarisServiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;

/**
 * The start: runs the app as a user and the TV framework would, printing each step and what came
 * back, and saving screenshots under target/screenshots. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AppStart {

    /**
     * Relative path, resolved against the JVM's working directory.
     */
    private static final File SCREENSHOTS = new File("target/screenshots");

    /**
     * Prints a step heading. say indents its lines below the current heading.
     */
    private static void step(String what) {
        System.out.println("==> " + what);
    }

    private static void say(String what) {
        System.out.println("    " + what);
    }

    /**
     * The bitmap takes the view's current size, so the view must already be laid out.
     * Bitmap.createBitmap rejects a width or height of zero.
     */
    private static void screenshot(View view, String name) throws Exception {
        SCREENSHOTS.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // black, as the video behind an overlay
        bitmap.eraseColor(Color.BLACK);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENSHOTS, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot: " + file.getPath());
    }

    /**
     * Reads the teletext engine's current page as text from a local HTTP endpoint. Any failure,
     * including a server that is not up yet, yields an empty string, so callers can poll until a
     * page appears.
     */
    private static String teletextPage() {
        try (InputStream in = new URL("http://localhost:26431/").openStream()) {
            return new String(in.readAllBytes()).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static void sayChannels(String inputId) {
        // Rows are sorted by display number. Indexes 0 to 4 follow the projection order: id,
        // number, name, type, video format.
        Cursor channels = Host.app().getContentResolver().query(TvContract.buildChannelsUriForInput(inputId), new String[]{
                TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NUMBER, TvContract.Channels.COLUMN_DISPLAY_NAME,
                TvContract.Channels.COLUMN_TYPE, TvContract.Channels.COLUMN_VIDEO_FORMAT}, null, null, TvContract.Channels.COLUMN_DISPLAY_NUMBER);
        while (channels.moveToNext()) {
            say("channel " + channels.getString(1) + ": " + channels.getString(2) + " (id " + channels.getLong(0) + ", "
                    + channels.getString(3) + ", " + channels.getString(4) + ")");
        }
        channels.close();
    }

    @Test
    public void start() throws Exception {
        step("The TV host: TV provider, TV input manager, Live Channels app");
        // Registers the TV provider and the TV input manager binder that the app's classes query.
        Host.registerTvHost();
        Host.installLiveChannels();

        step("The launcher opens InarisServiceActivity");
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity launcherActivity = Robolectric.buildActivity(InarisServiceActivity.class, launcher).setup().get();
        // Robolectric records started services without running them. The test reads the intent and
        // then starts InarisService itself.
        Intent serviceIntent = shadowOf(Host.app()).getNextStartedService();
        say("started service: " + serviceIntent.getComponent().getShortClassName());
        ServiceController<InarisService> inaris = Host.startService(InarisService.class);
        say("middleware started: " + InarisService.isStarted() + ", gateway listening: " + GatewayServer.isRunning());
        // The launcher's next activity is likewise only recorded. It is built from this intent
        // below.
        Intent setupIntent = shadowOf(launcherActivity).getNextStartedActivity();
        say("opened: " + setupIntent.getComponent().getShortClassName() + ", launcher finishing: " + launcherActivity.isFinishing());

        step("The setup screen loads the gateway's channels");
        // The class comes from the recorded intent, so the test follows whichever setup activity
        // the launcher opened.
        ActivityController<? extends Activity> setup = Robolectric.buildActivity(
                Class.forName(setupIntent.getComponent().getClassName()).asSubclass(Activity.class), setupIntent).setup();
        String inputId = TvContract.buildInputId(new ComponentName(Host.app(), TunerTvInputService.class));
        // waitFor runs the main looper, so the setup's asynchronous channel loading can complete
        // and write provider rows.
        Host.waitFor("the channels", () -> Host.channelNames(inputId).size() > 0);
        sayChannels(inputId);
        screenshot(setup.get().getWindow().getDecorView(), "setup.png");

        step("The action \"TV input settings\" opens the settings screen");
        // The first Button in the decor view's layout order is taken as the settings action.
        Host.views(setup.get().getWindow().getDecorView(), Button.class).get(0).performClick();
        Intent settingsIntent = shadowOf(setup.get()).getNextStartedActivity();
        // Pausing now lets setup.resume below run the setup's resume handling, which is where the
        // changed service list is acted on.
        setup.pause();
        say("opened: " + settingsIntent.getComponent().getShortClassName());
        ActivityController<TvInputSettingsActivity> settings = Robolectric.buildActivity(TvInputSettingsActivity.class, settingsIntent).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        TvInputPreferences preferences = new TvInputPreferences(Host.app());
        ((ListPreference) fragment.findPreference(TvInputPreferences.TELETEXT_DISPLAY)).setValue(TunerTvInputService.OVERLAY);
        say("teletext display set to: " + preferences.getTeletextDisplay());
        ((CheckBoxPreference) fragment.findPreference(TvInputPreferences.PLAYER_INFO)).setChecked(true);
        say("player info on: " + preferences.getPlayerInfo());
        // Selects the first entry of the downloaded list. The wait below ends only when the
        // download's success callback sets the changed flag.
        TvInputSettingsActivityTest.chooseServiceList(settings.get(), 0);
        Host.waitFor("the service file", preferences::getServiceFileChanged);
        say("service list downloaded and chosen: " + preferences.getServiceList());
        screenshot(settings.get().getWindow().getDecorView(), "settings.png");
        // Torn down before the setup resumes, as when leaving the settings screen.
        settings.pause().stop().destroy();

        step("Back in the setup, the changed service list reloads the channels");
        setup.resume();
        say("toast: " + ShadowToast.getTextOfLatestToast());
        // The chosen file's list must give exactly two channels, a different count from the first
        // load.
        Host.waitFor("the reloaded channels", () -> Host.channelNames(inputId).size() == 2);
        sayChannels(inputId);
        setup.pause().stop().destroy();

        step("Live Channels starts a session of TunerTvInputService");
        // Host.startService also makes the service reachable by bindService before the tuner
        // session is created.
        ServiceController<TvInputEpgDataService> epg = Host.startService(TvInputEpgDataService.class);
        ServiceController<TunerTvInputService> tv = Robolectric.buildService(TunerTvInputService.class).create();
        // The session is created directly, with the input id of TunerTvInputService, without the
        // framework.
        TvInputService.Session session = tv.get().onCreateSession(inputId);
        // From here on, every session callback to the framework is recorded as its name followed
        // by its arguments.
        List<Object[]> calls = Host.attach(session);
        say("surface set: " + session.onSetSurface(new Surface(new SurfaceTexture(0))));
        // The gateway URL is a private field, read by reflection, since only the session's state
        // shows the gateway session has started.
        Host.waitFor("the gateway session", () -> Host.field(session, "mGatewayPlayUrl") != null);
        say("gateway streaming URL: " + Host.field(session, "mGatewayPlayUrl"));

        step("Tune the first channel");
        session.onTune(TvContract.buildChannelUri(101));
        Host.waitFor("video", () -> Host.called(calls, "onVideoAvailable"));
        say("video available: " + Host.called(calls, "onVideoAvailable"));
        // Index 0 of a recorded call is its name, so [1] is the first argument, the track list.
        // The wait ends only once it holds three tracks.
        Host.waitFor("the tracks", () -> Host.last(calls, "onTracksChanged") != null
                && ((List<?>) Host.last(calls, "onTracksChanged")[1]).size() == 3);
        String secondAudio = null;
        for (Object track : (List<?>) Host.last(calls, "onTracksChanged")[1]) {
            TvTrackInfo info = (TvTrackInfo) track;
            say("track " + (info.getType() == TvTrackInfo.TYPE_VIDEO ? "video " + info.getVideoWidth() + "x" + info.getVideoHeight()
                    : "audio " + info.getLanguage() + ", " + info.getAudioChannelCount() + " channels") + " (id " + info.getId() + ")");
            // Keeps the id of the last audio track in list order. With one video and two audio
            // tracks, that is the second audio track.
            if (info.getType() == TvTrackInfo.TYPE_AUDIO) {
                secondAudio = info.getId();
            }
        }

        step("The overlay shows the player info");
        View overlay = session.onCreateOverlayView();
        // Nothing attaches the overlay to a window, so it is measured and laid out by hand at 960
        // by 540. screenshot needs a non-zero size.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 960, 540);
        // Gives the main looper a second of posted work so the player info can appear before the
        // screenshot.
        Host.runFor(1000);
        screenshot(overlay, "overlay-player-info.png");

        step("Select the second audio track");
        // Cleared so that called and last below see only callbacks from the selection.
        calls.clear();
        say("accepted: " + session.onSelectTrack(TvTrackInfo.TYPE_AUDIO, secondAudio));
        Host.waitFor("the selection", () -> Host.called(calls, "onTrackSelected"));
        // Index 2 is the second argument of onTrackSelected, the selected track's id.
        say("selected: audio track " + Host.last(calls, "onTrackSelected")[2]);

        step("Teletext: DEL shows it, digits change the page");
        Host.waitFor("the teletext engine", () -> !teletextPage().isEmpty());
        say("DEL taken: " + session.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        // Digits 1, 2 and 3 are sent in order, and the engine must then report page 123.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3}) {
            session.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        Host.waitFor("page 123", () -> teletextPage().equals("page 123"));
        say("teletext engine: " + teletextPage());
        ImageView teletext = overlay.findViewById(R.id.teletextView);
        long shown = System.currentTimeMillis();
        // Besides a drawable, this demands 1.5 seconds after page 123 was confirmed, so the wait
        // does not end on the first drawable alone.
        Host.waitFor("the new page's image", () -> teletext.getDrawable() != null && System.currentTimeMillis() - shown > 1500);
        // Measured and laid out again because the teletext view's content changed since the last
        // layout.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 960, 540);
        screenshot(overlay, "overlay-teletext.png");

        step("Release the session");
        session.onRelease();
        // The session clears mGateway once the gateway session has ended.
        Host.waitFor("the gateway session to end", () -> Host.field(session, "mGateway") == null);
        say("released");
        // Destroyed in reverse start order, with the middleware last. Destroying it stops the
        // gateway server, which the final line checks.
        tv.destroy();
        epg.destroy();
        inaris.destroy();
        say("middleware stopped: " + !GatewayServer.isRunning());
    }
}
