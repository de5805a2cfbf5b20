/*
 * Drives PlayerVlc and PlayerIjk through their lifecycle on a Robolectric runner. Each callback
 * result is recorded as a string in mEvents, so a test can wait for it by name. Every test sets
 * the surface, volume, channel and source before prepare. It then calls prepare, start, pause,
 * stop and release in that order, checking isPlaying and the private player fields along the way.
 * waitForEvent clears the list after each match, so every wait sees only events reported after the
 * previous one.
 */
package de.brilario.appplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.tv.TvContract;
import android.view.Surface;

import de.brilario.Host;
import de.brilario.apptvinputservice.model.TvInputChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.ijk.media.player.option.AvFourCC;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Loopback stream URL; TunerTvInputServiceTest expects the session to hand this same URL to
     * its player for channel 101.
     */
    private static final String SOURCE = "http://127.0.0.1:4713/live/1.ts";
    /**
     * Channel 101 in 720p, the same values the setup and EPG tests read back for the first
     * channel.
     */
    private static final TvInputChannel HD_CHANNEL = new TvInputChannel(101, "Channel One HD", "1", "1019", "10301",
            TvContract.Channels.VIDEO_FORMAT_720P);

    /**
     * What the player reported, in order.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Each callback records its kind and boolean result, so a successful prepare becomes "prepared
     * true", the exact text waitForEvent matches.
     */
    private final Player.OnPlayerPreparedCallback mPrepared = result -> mEvents.add("prepared " + result);
    private final Player.OnPlayerPlayingCallback mPlaying = result -> mEvents.add("playing " + result);
    private final Player.OnPlayerStoppedCallback mStopped = result -> mEvents.add("stopped " + result);

    /**
     * Clears every recorded event once the awaited one appears, including any recorded before it,
     * so a later wait can't be met by a stale entry.
     */
    private void waitForEvent(String event) {
        Host.waitFor(event, () -> mEvents.contains(event));
        mEvents.clear();
    }

    @Test
    public void vlcRunsThroughPrepareStartPauseRefreshStopAndRelease() throws Exception {
        PlayerVlc player = new PlayerVlc();
        player.setSurface(new Surface(new SurfaceTexture(0)));
        player.setSurfaceChanges(1, 1920, 1080);
        player.setVolume(0.4f);
        // The expected values show the volume stored as 0 for 0.4 and as 100 for 0.6, not scaled
        // to 40 or 60.
        assertEquals(0, Host.field(player, "mVolume"));
        player.setVolume(0.6f);
        assertEquals(100, Host.field(player, "mVolume"));
        player.setChannel(HD_CHANNEL);
        player.setSource(SOURCE);

        player.prepare(mPrepared);
        waitForEvent("prepared true");
        player.start(mPlaying);
        waitForEvent("playing true");
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());

        // After refresh the player has to be prepared again before start; the second prepare and
        // start pair checks that this works.
        player.refresh();
        player.prepare(mPrepared);
        waitForEvent("prepared true");
        player.start(mPlaying);
        waitForEvent("playing true");

        player.stop(mStopped);
        waitForEvent("stopped true");
        assertFalse(player.isPlaying());
        player.release();
        // Release must drop the engine reference, not just stop it.
        assertNull(Host.field(player, "mMediaPlayer"));
    }

    @Test
    public void vlcWithoutASurfaceFailsThePrepare() throws Exception {
        PlayerVlc player = new PlayerVlc();
        player.setSource(SOURCE);
        player.prepare(mPrepared);
        // Without setSurface, prepare reports false instead of true.
        waitForEvent("prepared false");
        player.release();
    }

    @Test
    public void ijkRunsThroughPrepareStartPauseStopAndRelease() throws Exception {
        PlayerIjk player = new PlayerIjk();
        player.setSurface(new Surface(new SurfaceTexture(0)));
        player.setVolume(1f);
        player.setChannel(HD_CHANNEL);
        player.setSource(SOURCE);
        // The engine is captured before the second setSource so its fields can still be read after
        // the player moves to a new engine.
        Object engine = Host.field(player, "mMediaPlayer");
        assertEquals(AvFourCC.SDL_FCC_YV12, Host.field(engine, "mOverlayFormat"));
        assertEquals(true, Host.field(engine, "mMediaCodecEnabled"));
        // a new source releases the engine of the old one
        player.setSource(SOURCE);
        assertNull(Host.field(engine, "mDataSource"));

        player.start(mPlaying);
        // Start before prepare reports nothing at all, not even a false result.
        assertTrue(mEvents.isEmpty());
        player.prepare(mPrepared);
        waitForEvent("prepared true");
        player.start(mPlaying);
        // No wait is needed here: the playing event is already recorded when start returns, and it
        // is the only entry because the prepare wait cleared the list.
        assertEquals("[playing true]", mEvents.toString());
        assertTrue(player.isPlaying());

        player.pause();
        assertFalse(player.isPlaying());
        player.stop(mStopped);
        waitForEvent("stopped true");
        player.refresh();
        player.release();
        assertFalse(player.isPlaying());
        assertNull(Host.field(player, "mMediaPlayer"));
    }
}
