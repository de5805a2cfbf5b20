/*
 * Runs TvInputEpgDataService against a live gateway connection and checks what it writes to and
 * answers from the TV provider. This covers channel lookup, the running program with its rating
 * and genre, channel logos, and program updates after a scan and when a program ends. setUp starts
 * the middleware service, loads the channels, connects a gateway client named "EPG" on port 4712,
 * and hands its EPG manager to the data service before asking it to load. tearDown undoes these
 * steps in reverse. The gateway.epgAnchor system property sets where the gateway's program hour
 * begins relative to the wall clock, so one program ends during the test.
 */
package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;

import de.brilario.Host;
import de.brilario.LiveSession;
import de.brilario.appinarisgateway.GatewayClientConnection;
import de.brilario.appinarisgateway.GatewayClientConnectionImpl;
import de.brilario.appinarisgateway.model.GatewayClientProgram;
import de.brilario.apptvinputservice.model.TvInputChannel;
import de.brilario.apptvinputservice.model.TvInputProgram;
import de.brilario.common.TvInputPreferences;
import de.brilario.inarisservice.InarisService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TvInputEpgDataServiceTest {

    private ServiceController<InarisService> mInaris;
    private ServiceController<TvInputEpgDataService> mController;
    private TvInputEpgDataService mEpg;
    private GatewayClientConnection mGateway;

    @Before
    public void setUp() throws Exception {
        Host.registerTvHost();
        // The gateway's EPG hour begins so that "News Hour" on channel 102 ends 30 s from now, after
        // the start and a scan even on a slow machine.
        System.setProperty("gateway.epgAnchor", Long.toString(System.currentTimeMillis() / 1000 - 3600 + 30));
        mInaris = Host.startService(InarisService.class);
        // The channels have to be in the provider before the data service loads programs for them.
        LiveSession.loadChannels();
        mGateway = new GatewayClientConnectionImpl();
        // Set from the connect callback and polled by waitFor; only a successful connect sets it
        // to true.
        AtomicBoolean connected = new AtomicBoolean();
        mGateway.connect("localhost", 4712, "EPG", new GatewayClientConnection.OnConnectCallback() {
            @Override
            public void onConnect(boolean aSuccess) {
                connected.set(aSuccess);
            }

            @Override
            public void onClose(int code) {
            }
        });
        Host.waitFor("the gateway", connected::get);
        mController = Host.startService(TvInputEpgDataService.class);
        mEpg = mController.get();
        // The EPG manager is handed over before notifyChannelsChange, so the channel change has a
        // source to load programs from.
        mEpg.startDataLoading(mGateway.getEpgManager());
        mEpg.notifyChannelsChange();
        // Four programs in total across all channels before any test starts.
        Host.waitFor("the programs", () -> programCount(null) == 4);
    }

    @After
    public void tearDown() {
        mEpg.stopDataLoading();
        mGateway.disconnect();
        mController.destroy();
        // Destroying the controller must also clear the service's started flag.
        assertFalse(TvInputEpgDataService.isStarted());
        mInaris.destroy();
        System.clearProperty("gateway.epgAnchor");
    }

    /**
     * A null id counts the programs of all channels; otherwise only those of the given channel.
     */
    private static int programCount(Long channelId) {
        Cursor cursor = Host.app().getContentResolver().query(channelId == null ? TvContract.Programs.CONTENT_URI
                : TvContract.buildProgramsUriForChannel(channelId), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void answersTheChannelAndItsRunningProgram() {
        assertTrue(TvInputEpgDataService.isStarted());
        TvInputChannel channel = mEpg.getChannel(TvContract.buildChannelUri(101));
        assertEquals("Channel One HD", channel.mDisplayName);
        assertEquals("10301", channel.mServiceId);
        assertEquals(TvContract.Channels.VIDEO_FORMAT_720P, channel.mVideoFormat);
        // An unknown channel answers null.
        assertNull(mEpg.getChannel(TvContract.buildChannelUri(999)));

        TvInputProgram running = mEpg.getRunningProgram(TvContract.buildChannelUri(101));
        assertEquals("Late Thriller", running.mTitle);
        assertEquals(TvContentRating.createRating("com.android.tv", "DVB", "DVB_16").flattenToString(), running.mContentRating);
        // The canonical genre is stored as a list in which every genre is followed by a comma.
        assertEquals(TvContract.Programs.Genres.MOVIES + ",", running.mCanonicalGenre);
        // the genres that came with Android 5.1 stay on the newer versions
        assertEquals(TvContract.Programs.Genres.MUSIC + ",", new TvInputProgram(new GatewayClientProgram(1, 101,
                "Concert", "", "", 0L, 60000L, Arrays.asList(0x60), 0)).mCanonicalGenre);
        assertTrue(running.mStartTimeUtcMillis <= System.currentTimeMillis());
        // Channel 102's running program answers an empty rating, not null.
        assertEquals("", mEpg.getRunningProgram(TvContract.buildChannelUri(102)).mContentRating);
        // Channel 103 has no running program; the answer is a program with id -1 instead of null.
        assertEquals(-1, (int) mEpg.getRunningProgram(TvContract.buildChannelUri(103)).mId);
    }

    @Test
    public void loadsTheChannelLogosOnce() throws Exception {
        TvInputPreferences preferences = new TvInputPreferences(Host.app());
        // Waits for the stored flag that marks the logos as added.
        Host.waitFor("the logos", preferences::getLogosAdded);
        try (InputStream logo = Host.app().getContentResolver().openInputStream(TvContract.buildChannelLogoUri(101))) {
            assertTrue(logo.readAllBytes().length > 0);
        }
        File newsLogo = new File(Host.app().getFilesDir(), "channel-logo-102");
        assertTrue(newsLogo.isFile());
        // Channel 103 gets no logo file.
        assertFalse(new File(Host.app().getFilesDir(), "channel-logo-103").isFile());

        // Once the flag is set, a new channel change doesn't reload the deleted logo.
        Files.delete(newsLogo.toPath());
        mEpg.notifyChannelsChange();
        Host.runFor(1500);
        assertFalse(newsLogo.isFile());
    }

    @Test
    public void updateEventsLoadTheChannelsTheyName() {
        // The scan reports a new channel 104, whose single program gets loaded while 101 and 102
        // keep two programs each.
        mGateway.getServiceManager().startScan(null);
        Host.waitFor("the found channel's programs", () -> programCount(104L) == 1);
        assertEquals(2, programCount(101L));
        assertEquals(2, programCount(102L));
        // Runs until the anchor hour has passed, for example until anchor + 3600 s. After that,
        // 102's finished program drops out, leaving one, while 101 keeps two.
        while (System.currentTimeMillis() / 1000 < Long.getLong("gateway.epgAnchor") + 3600) {
            Host.runFor(1000);
        }
        Host.waitFor("102's programs from now", () -> programCount(102L) == 1);
        assertEquals(2, programCount(101L));
    }
}
