package de.brilario;

import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.view.Surface;

import de.brilario.apptvinputservice.TunerTvInputService;
import de.brilario.apptvinputservice.TvInputEpgDataService;
import de.brilario.apptvinputservice.TvInputSetupActivity;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;

import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.TvInputManagerStandIn;

/**
 * A TV session as the TV framework runs it: the host registered, the middleware started, the
 * channels set up, the EPG service running, and a session of TunerTvInputService with a surface.
 */
public class LiveSession {

    /**
     * Built from the component, so it is the ID the framework gives TunerTvInputService. The
     * channel wait and onCreateSession both key on it.
     */
    public static final String INPUT_ID = TvContract.buildInputId(new ComponentName(Host.app(), TunerTvInputService.class));

    public final TvInputManagerStandIn inputs;
    public final ServiceController<InarisService> inaris;
    public final ServiceController<TvInputEpgDataService> epg;
    public final ServiceController<TunerTvInputService> tv;
    public final TvInputService.Session session;
    public final List<Object[]> calls;

    public LiveSession(Consumer<TvInputPreferences> settings) throws Exception {
        // The host is registered before any service starts, as on a device. Channels are loaded
        // before the settings are applied. Both come before the EPG and TV services are created,
        // so those services find them in place from their start.
        inputs = Host.registerTvHost();
        inaris = Host.startService(InarisService.class);
        loadChannels();
        settings.accept(new TvInputPreferences(Host.app()));
        epg = Host.startService(TvInputEpgDataService.class);
        tv = Robolectric.buildService(TunerTvInputService.class).create();
        session = tv.get().onCreateSession(INPUT_ID);
        // Attached before the surface is set and before any tune, so no session callback from
        // those steps is missed.
        calls = Host.attach(session);
        session.onSetSurface(new Surface(new SurfaceTexture(0)));
        // The constructor returns only once the session holds a gateway play URL.
        Host.waitFor("the gateway session", () -> Host.field(session, "mGatewayPlayUrl") != null);
    }

    /**
     * Loads the gateway's channels into the TV provider through the setup screen.
     */
    public static void loadChannels() {
        ActivityController<TvInputSetupActivity> setup = Robolectric.buildActivity(TvInputSetupActivity.class).setup();
        // Exactly three channels are expected. Any other count keeps this waiting.
        Host.waitFor("the channels", () -> Host.channelNames(INPUT_ID).size() == 3);
        setup.pause().stop().destroy();
    }

    public void tune(long channelId) {
        // Cleared under the list's own lock, so the calls seen after this belong to this tune
        // only.
        synchronized (calls) {
            calls.clear();
        }
        session.onTune(TvContract.buildChannelUri(channelId));
    }

    /**
     * Waits until the EPG service has loaded the programs of the first channel.
     */
    public void waitForEpg() {
        Host.waitFor("the EPG", () -> {
            android.database.Cursor cursor = Host.app().getContentResolver().query(
                    TvContract.buildProgramsUriForChannel(101), null, null, null, null);
            boolean loaded = cursor.getCount() > 0;
            cursor.close();
            return loaded;
        });
    }

    public void waitForVideo() {
        // Looks only at calls since the last tune, because tune() clears the list.
        Host.waitFor("video", () -> Host.called(calls, "onVideoAvailable"));
    }

    /**
     * Releases the session as the TV framework does, and waits until it has left the gateway.
     */
    public void release() {
        session.onRelease();
        Host.waitFor("the gateway session to end", () -> Host.field(session, "mGateway") == null);
    }

    public void close() {
        // Releases only while still attached to a gateway, so close() after release() does not
        // release twice. The services are then destroyed in the reverse order of their start.
        if (Host.field(session, "mGateway") != null) {
            release();
        }
        tv.destroy();
        epg.destroy();
        inaris.destroy();
    }
}
