/*
 * Exercises the TV input session end to end through LiveSession, which tunes, waits for video and
 * records the session's framework calls in mLive.calls. The preference lambda passed to
 * LiveSession sets the player, the debug overlay or the channel change test before the session
 * exists. The tests cover tuning on either player, blocking by content rating and re-checking it,
 * gateway loss and reconnection, release during a connect, the player info list and the timed
 * channel change test. tearDown closes any LiveSession a test created, so a test that fails midway
 * still releases it.
 */
package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.brilario.Host;
import de.brilario.LiveSession;
import de.brilario.appinarisgateway.GatewayClientConnection;
import de.brilario.appplayer.Player;
import de.brilario.appplayer.PlayerIjk;
import de.brilario.appplayer.PlayerVlc;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class TunerTvInputServiceTest {

    /**
     * The tests expect channel 101's running program to carry this rating and channel 102's
     * program to carry none.
     */
    private static final TvContentRating DVB_16 = TvContentRating.createRating("com.android.tv", "DVB", "DVB_16");

    private LiveSession mLive;

    @After
    public void tearDown() {
        // mLive stays null if the LiveSession constructor threw, so there is nothing to close.
        if (mLive != null) {
            mLive.close();
        }
    }

    /**
     * Reads the session's private field on every call instead of caching it, because release sets
     * it to null.
     */
    private Player player() {
        return (Player) Host.field(mLive.session, "mMediaPlayer");
    }

    @Test
    public void tuneStreamsTheChannelThroughTheChosenPlayer() throws Exception {
        // An empty lambda keeps the defaults, under which the settings test reads the player
        // selection as "VLC".
        mLive = new LiveSession(preferences -> { });
        assertTrue(player() instanceof PlayerVlc);
        mLive.tune(101);
        mLive.waitForVideo();
        assertTrue(player().isPlaying());
        assertEquals("http://127.0.0.1:4713/live/1.ts", Host.field(player(), "sSource"));
        // Volume and surface changes are made while playing; the test only requires that they
        // return.
        mLive.session.onSetStreamVolume(0f);
        mLive.session.onSurfaceChanged(1, 1280, 720);

        mLive.tune(102);
        Host.waitFor("the second channel", () -> Host.called(mLive.calls, "onVideoAvailable"));
        // The session's current channel must now be 102.
        assertEquals(102, (int) ((de.brilario.apptvinputservice.model.TvInputChannel) Host.field(mLive.session, "mChannel")).mId);

        mLive.release();
        assertNull(Host.field(mLive.session, "mMediaPlayer"));
        // Release also drops the session's reference to the EPG data service.
        assertNull(Host.field(mLive.session, "mTvInputEpgDataService"));
    }

    @Test
    public void theIjkPlayerPlaysWhenChosen() throws Exception {
        mLive = new LiveSession(preferences -> preferences.setPlayerSelection("IJK"));
        assertTrue(player() instanceof PlayerIjk);
        mLive.tune(101);
        mLive.waitForVideo();
        assertTrue(player().isPlaying());
    }

    @Test
    public void aBlockedRatingBlocksTheProgramUntilUnblocked() throws Exception {
        mLive = new LiveSession(preferences -> { });
        // Waits for the EPG first, so the running program and its rating are known when the
        // channel is tuned.
        mLive.waitForEpg();
        mLive.inputs.addBlockedRating(DVB_16);
        mLive.inputs.setParentalControlsEnabled(true);
        mLive.tune(101);
        Host.waitFor("the block", () -> Host.called(mLive.calls, "onContentBlocked"));
        // The second recorded argument of onContentBlocked is the flattened rating that caused the
        // block.
        assertEquals(DVB_16.flattenToString(), Host.last(mLive.calls, "onContentBlocked")[1]);
        assertFalse(Host.called(mLive.calls, "onVideoAvailable"));

        // Unblocking the rating lets the video start and reports onContentAllowed.
        mLive.session.onUnblockContent(DVB_16);
        mLive.waitForVideo();
        assertTrue(Host.called(mLive.calls, "onContentAllowed"));

        // Channel 102's program carries no rating, so tuning it doesn't block.
        mLive.tune(102);
        mLive.waitForVideo();
        assertFalse(Host.called(mLive.calls, "onContentBlocked"));
    }

    @Test
    public void aChangeOfTheBlockedRatingsIsEvaluatedAgain() throws Exception {
        mLive = new LiveSession(preferences -> { });
        mLive.waitForEpg();
        mLive.tune(101);
        mLive.waitForVideo();
        // Here the rating is blocked after playback has started, so the session has to re-check
        // it, report the block and stop the player; removing the rating must tune again.
        mLive.inputs.setParentalControlsEnabled(true);
        mLive.inputs.addBlockedRating(DVB_16);
        Host.waitFor("the block", () -> Host.called(mLive.calls, "onContentBlocked"));
        Host.waitFor("the stop", () -> !player().isPlaying());

        mLive.inputs.removeBlockedRating(DVB_16);
        Host.waitFor("the new tune", () -> player().isPlaying());
    }

    @Test
    public void aLostGatewayIsReconnectedAndRestartedAtTheLimit() throws Exception {
        mLive = new LiveSession(preferences -> { });
        mLive.waitForEpg();
        GatewayServer.stopGateway();
        // The middleware service stays started while the gateway is down, and the session has to
        // reconnect with its reconnect counter back at 0 before tuning works again.
        assertTrue(InarisService.isStarted());
        Host.waitFor("the restarted middleware", GatewayServer::isRunning);
        Host.waitFor("the reconnection", () -> ((GatewayClientConnection) Host.field(mLive.session, "mGateway")).isConnected());
        assertEquals(0, Host.field(mLive.session, "mReconnectedTimes"));
        Host.waitFor("a new gateway session", () -> Host.field(mLive.session, "mGatewaySession") != null);
        mLive.tune(102);
        mLive.waitForVideo();
    }

    @Test
    public void aSessionWhoseFirstConnectsFailConnectsOnceTheGatewayIsBack() throws Exception {
        // Built by hand instead of through LiveSession, so the gateway is already down before the
        // session's first connect.
        Host.registerTvHost();
        ServiceController<InarisService> inaris = Host.startService(InarisService.class);
        ServiceController<TvInputEpgDataService> epg = Host.startService(TvInputEpgDataService.class);
        GatewayServer.stopGateway();
        ServiceController<TunerTvInputService> tv = Robolectric.buildService(TunerTvInputService.class).create();
        TvInputService.Session session = tv.get().onCreateSession(LiveSession.INPUT_ID);
        // the connects fail past the reconnect limit before the middleware service was ever bound
        Host.runFor(2000);
        // The session has to connect once the gateway is back, even though its connects already
        // went past the reconnect limit.
        GatewayServer.startGateway(null, null);
        Host.waitFor("the gateway session", () -> Host.field(session, "mGatewayPlayUrl") != null);
        // After release, the wait ends when mGateway is cleared; the services are then destroyed
        // in reverse order of starting.
        session.onRelease();
        Host.waitFor("the gateway session to end", () -> Host.field(session, "mGateway") == null);
        tv.destroy();
        epg.destroy();
        inaris.destroy();
    }

    @Test
    public void aSessionReleasedWhileItsGatewayConnects() throws Exception {
        mLive = new LiveSession(preferences -> { });
        // A second session from the same service, released at once while its gateway connect is
        // still under way.
        TvInputService.Session session = mLive.tv.get().onCreateSession(LiveSession.INPUT_ID);
        session.onRelease();
        assertNull(Host.field(session, "mGateway"));
        // A connect that completes after release must not leave a gateway session behind.
        Host.runFor(500);
        assertNull(Host.field(session, "mGatewaySession"));
    }

    @Test
    public void playerInfoListsTheNetworkOverTheVideo() throws Exception {
        mLive = new LiveSession(preferences -> preferences.setPlayerInfo(true));
        View overlay = mLive.session.onCreateOverlayView();
        ListView debug = overlay.findViewById(R.id.debugView);
        assertTrue(debug.getAdapter().getCount() > 0);
        String last = (String) debug.getAdapter().getItem(debug.getAdapter().getCount() - 1);
        // The last entry is either a streaming line or "no Network", depending on the network of
        // the machine running the test.
        assertTrue(last, last.startsWith("Streaming: ") || last.equals("no Network"));
        // Half a second later the list must still have entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(debug.getAdapter().getCount() > 0);
    }

    @Test
    public void channelChangeTestTunesRandomChannelsAndCountsThePasses() throws Exception {
        mLive = new LiveSession(preferences -> preferences.setInarisChannelChangeTest(true));
        mLive.waitForEpg();
        // No retune is expected in the first 14 s, and one is expected by 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(Host.called(mLive.calls, "onChannelRetuned"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.called(mLive.calls, "onChannelRetuned"));
        long channelId = android.content.ContentUris.parseId((android.net.Uri) Host.last(mLive.calls, "onChannelRetuned")[1]);
        // The retuned channel is one of the three loaded channels, 101 to 103.
        assertTrue(channelId >= 101 && channelId <= 103);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mLive.release();
        // After 30 more seconds and a release, the stored pass count is 2.
        assertEquals(2, new TvInputPreferences(Host.app()).getInarisChannelChangePasses());
    }
}
