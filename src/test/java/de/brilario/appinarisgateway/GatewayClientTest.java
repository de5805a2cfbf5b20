/*
 * Drives the gateway client library against a local WebSocket gateway that is started before each
 * test and stopped after it, and against small WAMP peers of the test's own on free ports. The
 * library answers asynchronously through callbacks. await makes a call with a sink and polls until
 * that sink has been fed, and invocation adapts InvocationCallback to such a sink. Listener output
 * collects in mEvents, and waitForEvents polls until given values are present. Connection outcomes
 * become comparable values: a Boolean from onConnect, or the string "closed N" from onClose, so
 * both can go into the same list.
 */
package de.brilario.appinarisgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import de.brilario.Host;
import de.brilario.appinarisgateway.GatewayClientServiceManager.AUDIO_CHANNEL_INFO;
import de.brilario.appinarisgateway.GatewayClientServiceManager.COMPONENT_TYPE;
import de.brilario.appinarisgateway.GatewayClientServiceManager.SCANNER_STATE;
import de.brilario.appinarisgateway.GatewayClientSession.APPLICATION_TYPE;
import de.brilario.appinarisgateway.GatewayClientSession.SESSION_TYPE;
import de.brilario.appinarisgateway.GatewayClientSession.STREAMING_STATE;
import de.brilario.appinarisgateway.model.GatewayClientChannel;
import de.brilario.appinarisgateway.model.GatewayClientComponent;
import de.brilario.appinarisgateway.model.GatewayClientMedia;
import de.brilario.appinarisgateway.model.GatewayClientProgram;
import de.brilario.appinarisgateway.model.GatewayClientUpnpDevice;
import de.brilario.apptvinputservice.TvInputUtils;
import de.brilario.common.InvocationCallback;
import de.brilario.exception.InarisException;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayClientTest {

    /**
     * Sentinel that await compares by identity, so an answer of null still counts as an answer and
     * ends the wait.
     */
    private static final Object NONE = new Object();

    /**
     * Shared sink for listener and callback output. It is a copy-on-write list so the test thread
     * can iterate it (containsAll, the loop in overlappingRequests) while callbacks append to it.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test starts with a freshly started gateway; connect() and the tests reach it at
        // GatewayServer.PORT.
        GatewayServer.startGateway(null, null);
    }

    @After
    public void tearDown() throws Exception {
        GatewayServer.stopGateway();
    }

    /**
     * Makes the call with a sink for its one answer, and waits for the answer.
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Consumer<T>> call) {
        AtomicReference<Object> answer = new AtomicReference<>(NONE);
        // The sink is handed over before waiting, so an answer delivered synchronously inside the
        // call is already stored when the wait starts.
        call.accept(answer::set);
        // Polls until any value, null included, has replaced the sentinel; only the first value
        // after the call is meant to be read.
        Host.waitFor("the answer", () -> answer.get() != NONE);
        // Unchecked cast to whatever T the caller infers. Where nothing drives inference, as in
        // assertEquals(3, (int) ...), callers name T explicitly with
        // GatewayClientTest.<Integer>await.
        return (T) answer.get();
    }

    /**
     * A callback handing on the response, or the exception it failed with.
     */
    @SuppressWarnings("unchecked")
    private static <T, R> InvocationCallback<T> invocation(Consumer<R> done) {
        // Success and failure go to the same sink, so await ends either way. A failure arrives as
        // the InarisException object itself, which a test can tell apart with instanceof.
        return new InvocationCallback<T>() {
            @Override
            public void completed(T response) {
                done.accept((R) response);
            }

            @Override
            public void failed(InarisException exception) {
                done.accept((R) exception);
            }
        };
    }

    private void waitForEvents(Object... events) {
        // containsAll makes the check independent of order and ignores extra events. Elements
        // built with Arrays.asList match by list equality, so [id, "live"] equals any list with
        // the same contents.
        Host.waitFor("events " + Arrays.toString(events), () -> mEvents.containsAll(Arrays.asList(events)));
    }

    private static GatewayClientConnection.OnConnectCallback connectCallback(Consumer<Object> done) {
        return new GatewayClientConnection.OnConnectCallback() {
            @Override
            public void onConnect(boolean aSuccess) {
                // Boxed to Boolean, so tests compare it with assertEquals(true, ...) or find it in
                // mEvents as true.
                done.accept(aSuccess);
            }

            @Override
            public void onClose(int code) {
                // A close with code 2 becomes "closed 2", which distinguishes a closed connection
                // from onConnect(false).
                done.accept("closed " + code);
            }
        };
    }

    private static GatewayClientConnection connect() {
        GatewayClientConnection connection = new GatewayClientConnectionImpl();
        // Fails the test unless the connect reports success, so callers always get an open
        // connection.
        assertEquals(true, await(done -> connection.connect("localhost", GatewayServer.PORT, "Test", connectCallback(done))));
        return connection;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed on return, so
        // the port is free but nothing listens on it until a peer binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void connectionOpensRefusesASecondConnectAndReportsEachClose() throws Exception {
        GatewayClientConnection connection = connect();
        assertTrue(connection.isConnected());
        assertSame(connection.getServiceManager(), connection.getServiceManager());
        // A second connect on an open connection is refused through onConnect(false) and leaves
        // the first connection open.
        assertEquals(false, await(done -> connection.connect("localhost", GatewayServer.PORT, "Test", connectCallback(done))));
        assertTrue(connection.disconnect());
        assertFalse(connection.isConnected());
        // disconnect answers true only when it actually closed something; a second call finds
        // nothing and answers false.
        assertFalse(connection.disconnect());

        GatewayClientConnection nobody = new GatewayClientConnectionImpl();
        int port = freePort();
        // No listener on the free port, so the client reports onClose with code 2 rather than
        // onConnect(false).
        assertEquals("closed 2", await(done -> nobody.connect("localhost", port, "Test", connectCallback(done))));

        GatewayClientConnection lost = new GatewayClientConnectionImpl();
        // Connects without await so the later close event lands in mEvents next to the true from
        // onConnect.
        lost.connect("localhost", GatewayServer.PORT, "Test", connectCallback(mEvents::add));
        waitForEvents(true);
        GatewayClientEpgManager epg = lost.getEpgManager();
        epg.registerOnNowNextUpdateChanged(mEvents::add);
        GatewayClientUpnpManager upnp = lost.getUpnpManager();
        upnp.registerOnSearchStateChangedListener(mEvents::add);
        // The browser is created before the gateway stops, so its listener is live when the
        // connection drops.
        GatewayClientMediaBrowser browser = await(done -> lost.getSessionManager().createMediaBrowser("Media", done::accept));
        browser.registerOnStateChangedListener((oldState, newState) -> mEvents.add(newState));
        GatewayServer.stopGateway();
        // Losing the gateway is reported as close code 3.
        waitForEvents("closed 3");
        assertFalse(lost.isConnected());
        // the managers are destroyed on the lost connection without an Error
        epg.destroy();
        upnp.destroy();
        browser.destroy();
    }

    /**
     * A WAMP peer of the test's own: it sends the first message on open and answers each call with
     * what the answer gives for it.
     */
    private static WebSocketServer peer(int port, String first, Function<JsonNode, String> answer) throws Exception {
        // start() returns before the socket is bound; the latch, released in onStart, keeps the
        // client from connecting before the peer listens.
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer peer = new WebSocketServer(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp"))))) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // In WAMP version 1 the server speaks first, with a WELCOME message [0, sessionId,
                // protocolVersion, serverIdent]; this peer sends whatever first it was given.
                conn.send(first);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    JsonNode call = new ObjectMapper().readTree(message);
                    // Only CALL messages (type 2) get an answer; anything else from the client is
                    // ignored.
                    if (call.get(0).getIntValue() == 2) {
                        conn.send(answer.apply(call));
                    }
                } catch (java.io.IOException e) {
                    // onMessage cannot throw a checked exception, so a parse failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        peer.start();
        started.await();
        return peer;
    }

    @Test
    public void aPeerBreakingTheProtocolClosesTheConnection() throws Exception {
        int port = freePort();
        // 99 is no WAMP message type, so the client's first read already breaks the protocol.
        WebSocketServer notWamp = peer(port, "[99, \"no such message\"]", call -> null);
        GatewayClientConnection connection = new GatewayClientConnectionImpl();
        // A protocol violation by the peer is reported as close code 4, not as onConnect(false).
        assertEquals("closed 4", await(done -> connection.connect("localhost", port, "Test", connectCallback(done))));
        notWamp.stop();
    }

    @Test
    public void errorsAndEmptyResultsStillAnswerTheCallers() throws Exception {
        int port = freePort();
        // A valid WELCOME lets the connect succeed. Each CALL, [2, callId, procUri, args...], is
        // then answered by procedure name.
        WebSocketServer refusing = peer(port, "[0, \"peer\", 1, \"peer\"]", call -> {
            // The call id is element 1 of the CALL and is echoed, quoted, so the client can match
            // the reply to its request.
            String callId = "\"" + call.get(1).getTextValue() + "\", ";
            switch (call.get(2).getTextValue()) {
                case "SessionManager:CreateSession":
                    return "[3, " + callId + "[7]]";
                case "EpgManager:GetProgList":
                    return "[3, " + callId + "null]";
                default:
                    // Every other procedure gets a CALLERROR, [4, callId, errorUri, errorDesc],
                    // which the tuner, network and destroySession calls turn into false.
                    return "[4, " + callId + "\"http://peer/error#refused\", \"refused\"]";
            }
        });
        GatewayClientConnection connection = new GatewayClientConnectionImpl();
        assertEquals(true, await(done -> connection.connect("localhost", port, "Test", connectCallback(done))));
        assertEquals(false, await(done -> connection.getTunerManager().setTunerIpAddress(0, "satip.local", done::accept)));
        assertEquals(false, await(done -> connection.getNetworkManager().setNetworkIpAddress("127.0.0.1", done::accept)));
        GatewayClientSessionManager sessions = connection.getSessionManager();
        GatewayClientSession session = await(done -> sessions.createSession("Test", SESSION_TYPE.TV, done::accept));
        assertEquals(false, await(done -> sessions.destroySession(session, done::accept)));
        assertEquals(Arrays.asList(), await(done -> connection.getEpgManager().getProgList(101, 0, 1, done::accept)));
        refusing.stop();
    }

    @Test
    public void overlappingRequestsEachAnswerTheirOwnCaller() {
        GatewayClientConnection connection = connect();
        GatewayClientSessionManager sessions = connection.getSessionManager();
        sessions.createSession("First", SESSION_TYPE.TV, session -> mEvents.add(Arrays.asList("first", session)));
        // Issued before the first answer arrives, so the two requests are in flight together and
        // each reply must reach its own callback.
        sessions.createSession("Second", SESSION_TYPE.TV, session -> mEvents.add(Arrays.asList("second", session)));
        Host.waitFor("both sessions", () -> mEvents.size() == 2);
        for (Object event : mEvents) {
            List<?> created = (List<?>) event;
            // Each destroy callback tags its result with the name from its create, giving "first
            // true" and "second true".
            sessions.destroySession((GatewayClientSession) created.get(1), done -> mEvents.add(created.get(0) + " " + done));
        }
        waitForEvents("first true", "second true");

        GatewayClientEpgManager epg = connection.getEpgManager();
        epg.getProgNow(101, program -> mEvents.add("now 101 " + program.getChannelId()));
        epg.getProgNow(102, program -> mEvents.add("now 102 " + program.getChannelId()));
        // Each getProgNow reply must carry the channel it was asked for, e.g. "now 101 101".
        waitForEvents("now 101 101", "now 102 102");

        sessions.createMediaBrowser("First", browser -> mEvents.add("first browser"));
        sessions.createMediaBrowser("Second", browser -> mEvents.add("second browser"));
        waitForEvents("first browser", "second browser");
    }

    @Test
    public void aConnectionReplacedOrCancelledWhileOpeningNeverReports() {
        GatewayClientConnection connection = new GatewayClientConnectionImpl();
        connection.connect("localhost", GatewayServer.PORT, "Test", connectCallback(mEvents::add));
        // Replaces the first connect while it is still opening. Only one true may be reported, and
        // runFor(300) gives a late second report time to show up.
        connection.connect("localhost", GatewayServer.PORT, "Test", connectCallback(mEvents::add));
        waitForEvents(true);
        Host.runFor(300);
        assertEquals(Arrays.asList(true), mEvents);
        assertTrue(connection.isConnected());

        mEvents.clear();
        GatewayClientConnection cancelled = new GatewayClientConnectionImpl();
        cancelled.connect("localhost", GatewayServer.PORT, "Test", connectCallback(mEvents::add));
        // Disconnecting before the connection has opened answers false, and neither callback fires
        // afterwards.
        assertFalse(cancelled.disconnect());
        Host.runFor(300);
        assertEquals(Arrays.asList(), mEvents);
        assertFalse(cancelled.isConnected());
    }

    @Test
    public void modelsHashAsTheyCompareAndAProgramWithoutAgeParcels() {
        // Two devices with equal name and address collapse to one HashSet entry only if hashCode
        // agrees with equals.
        assertEquals(1, new HashSet<>(Arrays.asList(new GatewayClientUpnpDevice("Server", "127.0.0.2"),
                new GatewayClientUpnpDevice("Server", "127.0.0.2"))).size());
        Parcel parcel = Parcel.obtain();
        // This constructor sets no minimum age; after the round trip through the parcel getMinAge
        // reads 0.
        new GatewayClientProgram(1, 101, "News", 0L, 60000L).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals(0, (int) GatewayClientProgram.CREATOR.createFromParcel(parcel).getMinAge());
        parcel.recycle();
    }

    @Test
    public void serviceManagerListsScansAndSelectsComponents() {
        GatewayClientConnection connection = connect();
        GatewayClientServiceManager services = connection.getServiceManager();
        assertEquals(3, (int) GatewayClientTest.<Integer>await(done -> services.getNoOfServices("tv/all", done::accept)));
        List<GatewayClientChannel> channels = await(done -> services.getServices("tv/all", 1, 5, done::accept));
        assertEquals(2, channels.size());
        assertEquals("News 24", channels.get(0).getDisplayName());
        GatewayClientChannel byId = await(done -> services.getServiceById("dvb:101", done::accept));
        assertTrue(byId.getIsHd());
        assertEquals("10301", byId.getServiceId());
        GatewayClientChannel byTriplet = await(done -> services.getServiceByDvbTriplet(1, 1021, 10401, done::accept));
        assertEquals(103, (int) byTriplet.getId());
        assertEquals(true, await(done -> services.setTunerDirPath("/local/config_DVB-S", done::accept)));
        assertEquals(Arrays.asList("deu", "eng"), await(done -> services.getLanguage(done::accept)));
        assertEquals(true, await(done -> services.setLanguage("eng", "deu", done::accept)));
        assertEquals(Arrays.asList("eng", "deu"), await(done -> services.getLanguage(done::accept)));

        services.registerOnScannerStateChanged(mEvents::add);
        assertEquals(true, await(done -> services.startScan(done::accept)));
        waitForEvents(SCANNER_STATE.SCANNING);
        // Each poll issues a fresh getScanProgress call and blocks on its answer, so progress is
        // sampled repeatedly until it passes 0.
        Host.waitFor("progress", () -> GatewayClientTest.<Integer>await(done -> services.getScanProgress(done::accept)) > 0);
        waitForEvents(SCANNER_STATE.STOPPED);
        // The completed scan raises the service count from 3 to 4.
        assertEquals(4, (int) GatewayClientTest.<Integer>await(done -> services.getNoOfServices("tv/all", done::accept)));
        assertEquals(true, await(done -> services.stopScan(done::accept)));

        services.registerOnComponentListChanged(mEvents::add);
        GatewayClientSession session = await(done -> connection.getSessionManager().createSession("Test", SESSION_TYPE.TV, done::accept));
        assertEquals(true, await(done -> session.setSource("dvb:101", done::accept)));
        assertEquals(true, await(done -> session.play(done::accept)));
        // The component listener receives a list of component types once playback starts on the
        // session.
        waitForEvents(Arrays.asList(COMPONENT_TYPE.VIDEO, COMPONENT_TYPE.AUDIO));
        List<GatewayClientComponent.Video> video = await(done -> services.getVideoComponents(done::accept));
        assertEquals(GatewayClientServiceManager.VIDEO_DEFINITION.HD, video.get(0).mVideoDefinition);
        assertEquals(GatewayClientServiceManager.VIDEO_ASPECT_RATIO.ASPECT_RATION_16_9, video.get(0).mVideoAspectRatio);
        List<GatewayClientComponent.Audio> audio = await(done -> services.getAudioComponents(done::accept));
        assertEquals(2, audio.size());
        assertEquals(5103, (int) audio.get(1).mPid);
        assertEquals("eng", audio.get(1).mLanguageCode);
        assertEquals(AUDIO_CHANNEL_INFO.SURROUND, audio.get(1).mAudioChannelInfo);
        List<GatewayClientComponent.Subtitle> subtitles = await(done -> services.getSubtitleComponents(done::accept));
        assertEquals("deu", subtitles.get(0).mLanguageCode);
        // The active component id comes back as a String ("2"), while selectComponent takes an
        // int.
        assertEquals("2", await(done -> services.getActiveComponentId(COMPONENT_TYPE.AUDIO, done::accept)));
        assertEquals(true, await(done -> services.selectComponent(COMPONENT_TYPE.AUDIO, 3, done::accept)));
        assertEquals("3", await(done -> services.getActiveComponentId(COMPONENT_TYPE.AUDIO, done::accept)));
        // Selecting an audio component id the gateway does not have answers false.
        assertEquals(false, await(done -> services.selectComponent(COMPONENT_TYPE.AUDIO, 9, done::accept)));
        connection.disconnect();
    }

    @Test
    public void sessionsPlayAndTellTheOtherSessions() {
        GatewayClientConnection connection = connect();
        GatewayClientSessionManager sessions = connection.getSessionManager();
        // The watcher lives on a second connection, so the events it records show changes made by
        // the player on the first connection reaching another client.
        GatewayClientSession watcher = await(done -> connect().getSessionManager().createSession("Watcher", SESSION_TYPE.PHONE, done::accept));
        watcher.registerOnSessionChanged(mEvents::add);
        watcher.registerOnApplicationChanged(mEvents::add);
        watcher.registerOnSourceChanged(mEvents::add);
        watcher.registerOnStreamingStateChanged(mEvents::add);
        watcher.registerOnBoundaryChanged(mEvents::add);
        watcher.registerOnPushContentEvent(mEvents::add);
        GatewayClientSession player = await(done -> sessions.createSession("Player", SESSION_TYPE.TV, done::accept));
        int id = player.getId();

        List<?> all = await(done -> sessions.getSessions(done::accept));
        assertEquals(2, all.size());
        assertEquals(Arrays.asList(id, "Player", "tv"), await(done -> sessions.getSessionById(id, done::accept)));
        int utc = await(done -> sessions.getUtcTime(done::accept));
        assertTrue(Math.abs(utc - System.currentTimeMillis() / 1000) < 60);
        assertEquals("1.0.0-standin", await(done -> sessions.getCoreVersion(done::accept)));

        // setApplication answers a stream URL built from the player's session id.
        assertEquals("http://0.0.0.0:4713/live/" + id + ".ts", await(done -> player.setApplication(APPLICATION_TYPE.LIVE, done::accept)));
        assertEquals(APPLICATION_TYPE.LIVE, await(done -> player.getApplication(done::accept)));
        assertEquals(false, await(done -> player.setSource("dvb:999", done::accept)));
        assertEquals(true, await(done -> player.setSource("dvb:101", done::accept)));
        assertEquals("dvb:101", await(done -> player.getSource(done::accept)));
        assertEquals(true, await(done -> player.play(done::accept)));
        assertEquals(STREAMING_STATE.STREAMING, await(done -> player.getStreamingState(done::accept)));
        assertEquals(true, await(done -> player.pause(done::accept)));
        assertEquals(STREAMING_STATE.PAUSED, await(done -> player.getStreamingState(done::accept)));
        // Session listeners report lists of the changing session's id and the new value, with
        // state names in lower case.
        waitForEvents(Arrays.asList(id, "live"), Arrays.asList(id, "dvb:101"), Arrays.asList(id, "streaming"),
                Arrays.asList(id, "paused"));

        assertEquals(true, await(done -> player.setPosition(0, done::accept)));
        // Setting position 0 is reported to the watcher as boundary "begin".
        waitForEvents(Arrays.asList(id, "begin"));
        assertEquals(true, await(done -> player.setPosition(600, done::accept)));
        assertEquals(600, (int) GatewayClientTest.<Integer>await(done -> player.getPosition(done::accept)));
        // 120 minutes in milliseconds, 120 * 60 * 1000 = 7,200,000.
        assertEquals(120 * 60 * 1000L, (long) GatewayClientTest.<Long>await(done -> player.getDuration(done::accept)));
        assertEquals(true, await(done -> player.setSubtitleStc(90000, done::accept)));
        assertEquals(true, await(done -> player.stop(done::accept)));

        File dataDir = Host.app().getCacheDir();
        // Teletext fails to start until the named directory exists under the given data path; the
        // next two lines create it and retry.
        assertEquals(false, await(done -> player.startTeletext(dataDir.getPath(), done::accept)));
        assertTrue(new File(dataDir, "AppTeletextEngineAndroidIntelx86").mkdir());
        assertEquals(true, await(done -> player.startTeletext(dataDir.getPath(), done::accept)));
        assertEquals(true, await(done -> player.stopTeletext(done::accept)));

        assertEquals(true, await(done -> player.sendPushContentEvent(watcher.getId(), APPLICATION_TYPE.LIVE,
                STREAMING_STATE.STREAMING, "dvb:102", 30, "switch", true, done::accept)));
        // The watcher receives the sender's id, its own id and every field of the push event in
        // one list.
        waitForEvents(Arrays.asList(id, watcher.getId(), "live", "streaming", "dvb:102", 30, "switch", true));

        assertEquals(true, await(done -> sessions.destroySession(player, done::accept)));
        // The watcher was told of the player's creation as well as its destruction.
        waitForEvents(Arrays.asList(id, "created"), Arrays.asList(id, "destroyed"));
        assertEquals(1, ((List<?>) await(done -> sessions.getSessions(done::accept))).size());
    }

    @Test
    public void epgAnswersNowNextAtAndRanges() {
        GatewayClientConnection connection = connect();
        GatewayClientEpgManager epg = connection.getEpgManager();
        // EPG calls take times in seconds, while programs report milliseconds, hence the * 1000
        // and / 1000 conversions below.
        long now = System.currentTimeMillis() / 1000;
        GatewayClientProgram running = await(done -> epg.getProgNow(101, done::accept));
        assertEquals("Late Thriller", running.getTitle());
        assertEquals(16, (int) running.getMinAge());
        assertTrue(running.getStartTimeUtcMillis() <= now * 1000);
        assertEquals("Quiz Night", ((GatewayClientProgram) await(done -> epg.getProgNext(101, done::accept))).getTitle());
        // Asking one minute before the running program's start with last argument 0 lands on the
        // program before it; with last argument 1 at now the answer is the same program as
        // getProgNext.
        assertEquals("Morning News", ((GatewayClientProgram) await(done -> epg.getProgAt(101, running.getStartTimeUtcMillis() / 1000 - 60, 0, done::accept))).getTitle());
        assertEquals("Quiz Night", ((GatewayClientProgram) await(done -> epg.getProgAt(101, now, 1, done::accept))).getTitle());
        // The range is now to now + 10800 seconds, three hours.
        List<GatewayClientProgram> list = await(done -> epg.getProgList(102, now, now + 3 * 3600, done::accept));
        assertEquals(2, list.size());
        assertEquals("Report", list.get(1).getTitle());

        epg.registerOnScheduleUpdateChanged(mEvents::add);
        // No callback is passed; the scan is started only so the schedule-update listener fires,
        // here with a list holding 104.
        connection.getServiceManager().startScan(null);
        waitForEvents(Arrays.asList(104));
    }

    @Test
    public void tunerAndNetworkTakeTheirAddresses() {
        GatewayClientConnection connection = connect();
        assertEquals(true, await(done -> connection.getTunerManager().setTunerIpAddress(0, "satip.local", done::accept)));
        assertEquals(true, await(done -> connection.getNetworkManager().setNetworkIpAddress(TvInputUtils.getIPAddress(true), done::accept)));
    }

    @Test
    public void upnpSearchFindsTheSatIpServers() {
        GatewayClientUpnpManager upnp = connect().getUpnpManager();
        upnp.registerOnSearchStateChangedListener(mEvents::add);
        // The device list stays empty until a search has run.
        assertEquals(0, ((List<?>) await(done -> upnp.getDevices(invocation(done)))).size());
        assertEquals(true, await(done -> upnp.searchDevices("urn:ses-com:device:SatIPServer:1", invocation(done))));
        waitForEvents(GatewayClientUpnpManager.UPNP_CONTROL_POINT_SEARCH_STATE.SEARCH_STATE_SEARCHING,
                GatewayClientUpnpManager.UPNP_CONTROL_POINT_SEARCH_STATE.SEARCH_STATE_COMPLETE);
        List<GatewayClientUpnpDevice> devices = await(done -> upnp.getDevices(invocation(done)));
        assertEquals("SAT>IP Server Living Room", devices.get(0).getName());
        assertEquals("127.0.0.2", devices.get(0).getIp());
        assertEquals("127.0.0.3", devices.get(1).getName());
    }

    @Test
    public void mediaBrowserBrowsesAndAnswersErrors() {
        GatewayClientSessionManager sessions = connect().getSessionManager();
        GatewayClientMediaBrowser browser = await(done -> sessions.createMediaBrowser("Media", done::accept));
        browser.registerOnStateChangedListener((oldState, newState) -> mEvents.add(oldState.name() + ">" + newState.name()));
        // browse only starts the work. The result is read after the state listener has seen
        // PROCESSING and then FINISHED.
        assertEquals(true, await(done -> browser.browse(1, 5, invocation(done))));
        waitForEvents("INIT>PROCESSING", "PROCESSING>FINISHED");
        List<GatewayClientMedia> media = await(done -> browser.getResult(invocation(done)));
        assertEquals(2, media.size());
        assertEquals("concert", media.get(0).getId());
        assertEquals("file:///media/garden.jpg", media.get(1).getUrl());
        assertEquals(true, await(done -> sessions.destroyMediaBrowser(browser, done::accept)));
        // A destroyed browser fails the call through failed(), which invocation hands on as the
        // InarisException.
        assertTrue(await(done -> browser.browse(0, 1, invocation(done))) instanceof InarisException);
    }
}
