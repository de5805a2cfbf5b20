/*
 * Checks how a live session turns a channel's components into TvTrackInfo tracks reported through
 * onTracksChanged, and how an audio track selection is reported. setUp opens a LiveSession with
 * unchanged preferences and tearDown closes it. Each test tunes channels 101 to 103 by id and
 * reads the calls recorded in mLive.calls. The expected sizes, frame rates, languages and channel
 * counts are tied to those channels.
 */
package de.brilario.apptvinputservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.tv.TvTrackInfo;

import de.brilario.Host;
import de.brilario.LiveSession;
import de.brilario.appinarisgateway.GatewayClientSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvInputTrackInfoManagerTest {

    private LiveSession mLive;

    @Before
    public void setUp() throws Exception {
        mLive = new LiveSession(preferences -> { });
    }

    @After
    public void tearDown() {
        mLive.close();
    }

    /**
     * Tunes the channel and waits for its tracks, keyed by type and id.
     */
    private Map<String, TvTrackInfo> tracksOf(long channelId, int count) {
        mLive.tune(channelId);
        // Only the latest onTracksChanged call counts, and its second argument must hold exactly
        // count tracks; with a wrong count the wait never succeeds.
        Host.waitFor("the tracks", () -> {
            Object[] changed = Host.last(mLive.calls, "onTracksChanged");
            return changed != null && ((List<?>) changed[1]).size() == count;
        });
        Map<String, TvTrackInfo> tracks = new HashMap<>();
        for (Object track : (List<?>) Host.last(mLive.calls, "onTracksChanged")[1]) {
            TvTrackInfo info = (TvTrackInfo) track;
            // Keys join the type constant and the id, for example TYPE_AUDIO (0) and id "2" give
            // "0/2"; a repeated type and id keeps the last track.
            tracks.put(info.getType() + "/" + info.getId(), info);
        }
        return tracks;
    }

    @Test
    public void componentsBecomeTracksAndAnAudioTrackIsSelected() {
        Map<String, TvTrackInfo> tracks = tracksOf(101, 3);
        TvTrackInfo video = tracks.get(TvTrackInfo.TYPE_VIDEO + "/1");
        assertEquals(1280, video.getVideoWidth());
        assertEquals(720, video.getVideoHeight());
        assertEquals(50f, video.getVideoFrameRate(), 0f);
        TvTrackInfo german = tracks.get(TvTrackInfo.TYPE_AUDIO + "/2");
        assertEquals("de", german.getLanguage());
        assertEquals(2, german.getAudioChannelCount());
        // The pid is carried in the track's extra Bundle, not in a TvTrackInfo field.
        assertEquals(5102, german.getExtra().getInt("pid"));
        TvTrackInfo english = tracks.get(TvTrackInfo.TYPE_AUDIO + "/3");
        assertEquals("en", english.getLanguage());
        assertEquals(6, english.getAudioChannelCount());

        // Waiting for video and then clearing the recorded calls means only calls caused by the
        // selection are checked below.
        mLive.waitForVideo();
        mLive.calls.clear();
        assertTrue(mLive.session.onSelectTrack(TvTrackInfo.TYPE_AUDIO, "3"));
        Host.waitFor("the selection", () -> Host.called(mLive.calls, "onTrackSelected"));
        // Index 2 of the recorded onTrackSelected arguments is the selected track id.
        assertEquals("3", Host.last(mLive.calls, "onTrackSelected")[2]);
        // Switching the audio track still ends with onVideoAvailable being reported.
        assertTrue(Host.called(mLive.calls, "onVideoAvailable"));
    }

    @Test
    public void aTrackGoneFromTheComponentListLeavesTheTracks() {
        tracksOf(101, 3);
        // the gateway plays other components without a channel change: one audio track is gone
        GatewayClientSession gateway = (GatewayClientSession) Host.field(mLive.session, "mGatewaySession");
        gateway.setSource("dvb:103", done -> gateway.play(null));
        // The wait passes once the latest track list has shrunk from three tracks to two.
        Host.waitFor("the new tracks", () -> ((List<?>) Host.last(mLive.calls, "onTracksChanged")[1]).size() == 2);
    }

    @Test
    public void definitionsAspectRatiosLanguagesAndChannelCountsAreMapped() {
        Map<String, TvTrackInfo> sd = tracksOf(102, 3);
        assertEquals(768, sd.get(TvTrackInfo.TYPE_VIDEO + "/1").getVideoWidth());
        assertEquals(576, sd.get(TvTrackInfo.TYPE_VIDEO + "/1").getVideoHeight());
        assertEquals("de", sd.get(TvTrackInfo.TYPE_AUDIO + "/2").getLanguage());
        assertEquals("fr", sd.get(TvTrackInfo.TYPE_AUDIO + "/3").getLanguage());
        // The French track of channel 102 reports one audio channel.
        assertEquals(1, sd.get(TvTrackInfo.TYPE_AUDIO + "/3").getAudioChannelCount());

        Map<String, TvTrackInfo> unknown = tracksOf(103, 2);
        TvTrackInfo video = unknown.get(TvTrackInfo.TYPE_VIDEO + "/1");
        // The video of channel 103 reports width 0, while its height is still 576 and its frame
        // rate 25.
        assertEquals(0, video.getVideoWidth());
        assertEquals(576, video.getVideoHeight());
        assertEquals(25f, video.getVideoFrameRate(), 0f);
        assertEquals("tr", unknown.get(TvTrackInfo.TYPE_AUDIO + "/2").getLanguage());
        assertEquals(2, unknown.get(TvTrackInfo.TYPE_AUDIO + "/2").getAudioChannelCount());
    }
}
