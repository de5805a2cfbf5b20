package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the vendor's gateway server, which runs inside the native middleware on a device
 * and cannot be had: a WAMP v1 server on 127.0.0.1 answering the procedures and publishing the
 * topics the gateway client library uses, from the data file gateway-data.json beside it (the
 * system property gateway.data names another). It drives no tuner and streams nothing; it keeps
 * the state a gateway keeps: sessions, the service list and its scan, components, EPG, addresses,
 * UPnP search and media browsers, and starts the teletext engine stand-in.
 * Run alone: java -cp ... standin.GatewayServer
 */
public class GatewayServer extends WebSocketServer {

    public static final int PORT = Integer.getInteger("gateway.port", 4712);

    private static final int WELCOME = 0, CALL = 2, CALLRESULT = 3, CALLERROR = 4;
    private static final int SUBSCRIBE = 5, UNSUBSCRIBE = 6, PUBLISH = 7, EVENT = 8;
    private static final String ERROR_URI = "http://gateway.standin/error#";

    private static GatewayServer sServer;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();
    private final Map<WebSocket, Set<String>> mSubscriptions = new ConcurrentHashMap<>();
    private final JsonNode mData;
    private final long mEpgAnchor;
    private final long mScanMillis = Long.getLong("gateway.scanMillis", 3000);

    private final List<JsonNode> mChannels = new ArrayList<>();
    private final Map<Integer, GatewaySession> mSessions = new LinkedHashMap<>();
    private final Map<Integer, int[]> mMediaBrowsers = new HashMap<>();
    private final Map<String, Integer> mActiveComponents = new HashMap<>();
    private final Map<Integer, String> mTunerAddresses = new HashMap<>();
    private int mNextId = 1;
    private JsonNode mCurrentChannel;
    private String mOwnIp;
    private String mTunerDirPath;
    private List<Object> mLanguages;
    private int mScanProgress = 0;
    private ScheduledFuture<?> mScan;
    private boolean mDevicesFound = false;
    private TeletextEngine mTeletextEngine;

    private static class GatewaySession {
        final WebSocket mOwner;
        final String mName;
        final String mType;
        String mApplication = "unknown";
        String mSource = "";
        String mStreamingState = "stopped";
        long mPosition = 0;
        long mSubtitleStc = 0;

        GatewaySession(WebSocket owner, String name, String type) {
            mOwner = owner;
            mName = name;
            mType = type;
        }
    }

    private static class CallError extends Exception {
        final String mUri;

        CallError(String uri, String desc) {
            super(desc);
            mUri = ERROR_URI + uri;
        }
    }

    private GatewayServer(String ownIp) throws IOException {
        super(new InetSocketAddress("127.0.0.1", PORT), Collections.singletonList(
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp")))));
        mData = mMapper.readTree(new File(System.getProperty("gateway.data", "stubs/standin/gateway-data.json")));
        long now = System.currentTimeMillis() / 1000;
        mEpgAnchor = Long.getLong("gateway.epgAnchor", now - now % 3600);
        mOwnIp = ownIp;
        mData.get("channels").forEach(mChannels::add);
        scheduleNowNextUpdates();
        mLanguages = new ArrayList<>(mMapper.treeToValue(mData.get("languages"), List.class));
        setReuseAddr(true);
    }

    /**
     * Starts the gateway, as the middleware's NativeInit does; returns once it listens. The
     * stand-in reads its data file, not the app's config path.
     */
    public static synchronized void startGateway(String ownIp, String configPath) throws Exception {
        if (sServer == null) {
            sServer = new GatewayServer(ownIp);
            sServer.start();
            sServer.mStarted.await(5, TimeUnit.SECONDS);
        }
    }

    public static synchronized void stopGateway() throws InterruptedException {
        if (sServer != null) {
            sServer.mTimer.shutdownNow();
            sServer.stopTeletext();
            sServer.stop(1000);
            sServer = null;
        }
    }

    public static synchronized boolean isRunning() {
        return sServer != null;
    }

    public static void main(String[] args) throws Exception {
        startGateway(null, null);
        System.out.println("Gateway stand-in listening on ws://127.0.0.1:" + PORT);
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        mSubscriptions.put(conn, ConcurrentHashMap.newKeySet());
        send(conn, WELCOME, Integer.toString(conn.hashCode()), 1, "gateway-standin/" + mData.get("coreVersion").getTextValue());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        mSubscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        List<Object> msg;
        try {
            msg = mMapper.readValue(message, List.class);
        } catch (IOException e) {
            conn.close();
            return;
        }
        switch ((Integer) msg.get(0)) {
            case CALL:
                Object callId = msg.get(1);
                List<Object> payload = msg.size() > 3 ? (List<Object>) msg.get(3) : new ArrayList<>();
                try {
                    send(conn, CALLRESULT, callId, call(conn, (String) msg.get(2), payload));
                } catch (CallError e) {
                    send(conn, CALLERROR, callId, e.mUri, e.getMessage());
                } catch (RuntimeException e) {
                    send(conn, CALLERROR, callId, ERROR_URI + "badArgument", msg.get(2) + ": " + e);
                }
                break;
            case SUBSCRIBE:
                mSubscriptions.get(conn).add((String) msg.get(1));
                break;
            case UNSUBSCRIBE:
                mSubscriptions.get(conn).remove((String) msg.get(1));
                break;
            case PUBLISH:
                publish((String) msg.get(1), msg.get(2));
                break;
            default:
                conn.close();
        }
    }

    private void send(WebSocket conn, Object... message) {
        try {
            conn.send(mMapper.writeValueAsString(Arrays.asList(message)));
        } catch (Exception e) {
            // the peer is gone
        }
    }

    private void publish(String topic, Object event) {
        for (Map.Entry<WebSocket, Set<String>> subscription : mSubscriptions.entrySet()) {
            if (subscription.getValue().contains(topic)) {
                send(subscription.getKey(), EVENT, topic, event);
            }
        }
    }

    private void publishLater(long delayMillis, String topic, Object event) {
        mTimer.schedule(() -> {
            synchronized (this) {
                publish(topic, event);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static int intArg(List<Object> args, int index) {
        return ((Number) args.get(index)).intValue();
    }

    private static long longArg(List<Object> args, int index) {
        return ((Number) args.get(index)).longValue();
    }

    private Object call(WebSocket conn, String procUri, List<Object> args) throws CallError {
        switch (procUri) {
            // ServiceManager
            case "ServiceManager:GetNoOfServices":
                return list(mChannels.size());
            case "ServiceManager:GetServices": {
                List<Object> rows = new ArrayList<>();
                int from = Math.min(intArg(args, 1), mChannels.size());
                int to = Math.min(from + intArg(args, 2), mChannels.size());
                for (JsonNode channel : mChannels.subList(from, to)) {
                    rows.add(channelRow(channel));
                }
                return rows;
            }
            case "ServiceManager:GetServiceById":
                return channelRow(channel(intArg(args, 0)));
            case "ServiceManager:GetServiceByDvbTriplet":
                for (JsonNode channel : mChannels) {
                    if (hasTriplet(channel, intArg(args, 0), intArg(args, 1), intArg(args, 2))) {
                        return channelRow(channel);
                    }
                }
                throw new CallError("notFound", "no service " + args);
            case "ServiceManager:SetTunerDirPath":
                mTunerDirPath = (String) args.get(0);
                loadServiceFile(new File(mTunerDirPath.replaceFirst("^/local/", ""), "services.xml"));
                return list(true);
            case "ServiceManager:StartScan":
                return list(startScan());
            case "ServiceManager:StopScan":
                if (mScan != null) {
                    mScan.cancel(false);
                    mScan = null;
                    publish("ServiceManager:ScannerStateChanged", list("stopped"));
                }
                return list(true);
            case "ServiceManager:GetScanProgress":
                return list(mScanProgress);
            case "ServiceManager:GetLanguage":
                return mLanguages;
            case "ServiceManager:SetLanguage":
                mLanguages = list(args.get(0), args.get(1));
                return list(true);
            case "ServiceManager:GetVideoComponents":
                return componentRows("video", "id", "definition", "aspect");
            case "ServiceManager:GetAudioComponents":
                return componentRows("audio", "id", "pid", "lang", "channelInfo");
            case "ServiceManager:GetSubtitleComponents":
                return componentRows("subtitle", "id", "lang");
            case "ServiceManager:SelectComponent": {
                String type = ((String) args.get(0)).toLowerCase();
                for (Object row : componentRows(type, "id")) {
                    if (((List<?>) row).get(0).equals(intArg(args, 1))) {
                        mActiveComponents.put(type, intArg(args, 1));
                        return list(true);
                    }
                }
                return list(false);
            }
            case "ServiceManager:GetActiveComponent": {
                Integer active = mActiveComponents.get(((String) args.get(0)).toLowerCase());
                return active == null ? list() : list(active);
            }
            // SessionManager
            case "SessionManager:CreateSession": {
                int id = mNextId++;
                mSessions.put(id, new GatewaySession(conn, (String) args.get(0), ((String) args.get(1)).toLowerCase()));
                publish("Session:SessionChanged", list(id, "created"));
                return list(id);
            }
            case "SessionManager:DestroySession": {
                boolean destroyed = mSessions.remove(intArg(args, 0)) != null;
                if (destroyed) {
                    publish("Session:SessionChanged", list(intArg(args, 0), "destroyed"));
                }
                return list(destroyed);
            }
            case "SessionManager:GetSessions": {
                List<Object> rows = new ArrayList<>();
                for (Integer id : mSessions.keySet()) {
                    rows.add(sessionRow(id));
                }
                return rows;
            }
            case "SessionManager:GetSessionById":
                session(intArg(args, 0));
                return sessionRow(intArg(args, 0));
            case "SessionManager:GetUtcTime":
                return list((int) (System.currentTimeMillis() / 1000));
            case "SessionManager:GetCoreVersion":
                return list(mData.get("coreVersion").getTextValue());
            case "SessionManager:CreateMediaBrowser": {
                int id = mNextId++;
                mMediaBrowsers.put(id, new int[]{0, 0});
                return list(id);
            }
            case "SessionManager:DestroyMediaBrowser":
                return list(mMediaBrowsers.remove(intArg(args, 0)) != null);
            // Session
            case "Session:GetApplication":
                return list(session(intArg(args, 0)).mApplication);
            case "Session:SetApplication": {
                GatewaySession session = session(intArg(args, 0));
                session.mApplication = ((String) args.get(1)).toLowerCase();
                publish("Session:ApplicationChanged", list(intArg(args, 0), session.mApplication));
                return list("http://0.0.0.0:" + (PORT + 1) + "/" + session.mApplication + "/" + intArg(args, 0) + ".ts");
            }
            case "Session:GetSource":
                return list(session(intArg(args, 0)).mSource);
            case "Session:SetSource": {
                GatewaySession session = session(intArg(args, 0));
                String source = (String) args.get(1);
                if (sourceChannel(source) == null) {
                    return list(false);
                }
                session.mSource = source;
                publish("Session:SourceChanged", list(intArg(args, 0), source));
                return list(true);
            }
            case "Session:Play": {
                GatewaySession session = session(intArg(args, 0));
                JsonNode channel = sourceChannel(session.mSource);
                if (channel == null) {
                    return list(false);
                }
                setStreamingState(intArg(args, 0), session, "streaming");
                mCurrentChannel = channel;
                mActiveComponents.clear();
                mActiveComponents.put("video", channel.get("video").get(0).get("id").getIntValue());
                mActiveComponents.put("audio", channel.get("audio").get(0).get("id").getIntValue());
                publishLater(50, "ServiceManager:ComponentListChanged", list("video", "audio"));
                return list(true);
            }
            case "Session:Stop":
                setStreamingState(intArg(args, 0), session(intArg(args, 0)), "stopped");
                return list(true);
            case "Session:Pause":
                setStreamingState(intArg(args, 0), session(intArg(args, 0)), "paused");
                return list(true);
            case "Session:GetStreamingState":
                return list(session(intArg(args, 0)).mStreamingState);
            case "Session:GetPosition":
                return list((int) session(intArg(args, 0)).mPosition);
            case "Session:SetPosition": {
                GatewaySession session = session(intArg(args, 0));
                long duration = durationMillis(session);
                session.mPosition = Math.max(0, Math.min(longArg(args, 1), duration));
                if (session.mPosition == 0 || session.mPosition == duration) {
                    publish("Session:BoundaryChanged", list(intArg(args, 0), session.mPosition == 0 ? "begin" : "end"));
                }
                return list(true);
            }
            case "Session:GetDuration":
                return list(durationMillis(session(intArg(args, 0))));
            case "Session:SetSubtitleStc":
                session(intArg(args, 0)).mSubtitleStc = longArg(args, 1);
                return list(true);
            case "Session:StartTeletext":
                session(intArg(args, 0));
                return list(startTeletext((String) args.get(1)));
            case "Session:StopTeletext":
                session(intArg(args, 0));
                stopTeletext();
                return list(true);
            case "Session:SendPushContentEvent": {
                int sender = 0;
                for (Map.Entry<Integer, GatewaySession> session : mSessions.entrySet()) {
                    if (session.getValue().mOwner == conn) {
                        sender = session.getKey();
                        break;
                    }
                }
                List<Object> event = list(sender);
                event.addAll(args);
                publish("Session:OnPushContentEvent", event);
                return list(true);
            }
            // EpgManager
            case "EpgManager:GetProgNow":
                return programAt(intArg(args, 0), System.currentTimeMillis() / 1000, 0);
            case "EpgManager:GetProgNext":
                return programAt(intArg(args, 0), System.currentTimeMillis() / 1000, 1);
            case "EpgManager:GetProgAt":
                return programAt(intArg(args, 0), longArg(args, 1), intArg(args, 2));
            case "EpgManager:GetProgList": {
                List<Object> rows = new ArrayList<>();
                for (List<Object> program : programs(intArg(args, 0))) {
                    if ((Long) program.get(5) > longArg(args, 1) && (Long) program.get(4) < longArg(args, 2)) {
                        rows.add(program);
                    }
                }
                return rows;
            }
            // TunerManager, NetworkManager
            case "TunerManager:SetIpAddress":
                mTunerAddresses.put(intArg(args, 0), (String) args.get(1));
                return list(true);
            case "NetworkManager:SetIpAddress":
                mOwnIp = (String) args.get(0);
                return list(true);
            // UpnpManager
            case "UpnpManager:SearchDevices":
                mDevicesFound = false;
                publishLater(50, "UpnpManager:SearchStateChanged", list(1));
                mTimer.schedule(() -> {
                    synchronized (this) {
                        mDevicesFound = true;
                        publish("UpnpManager:SearchStateChanged", list(2));
                    }
                }, 200, TimeUnit.MILLISECONDS);
                return list(true);
            case "UpnpManager:GetDevices":
                return mDevicesFound ? mMapper.convertValue(mData.get("upnpDevices"), List.class) : list();
            // MediaBrowser
            case "MediaBrowser:Browse": {
                int[] browser = mediaBrowser(intArg(args, 0));
                browser[0] = intArg(args, 1);
                browser[1] = intArg(args, 2);
                publishLater(50, "MediaBrowser:StateChanged", list(0, 1));
                publishLater(150, "MediaBrowser:StateChanged", list(1, 2));
                return list(true);
            }
            case "MediaBrowser:GetResult": {
                int[] browser = mediaBrowser(intArg(args, 0));
                List<Object> media = mMapper.convertValue(mData.get("media"), List.class);
                int from = Math.min(browser[0], media.size());
                return new ArrayList<>(media.subList(from, Math.min(from + browser[1], media.size())));
            }
            default:
                throw new CallError("unknownProcedure", "no procedure " + procUri);
        }
    }

    private List<Object> channelRow(JsonNode channel) {
        return list(channel.get("id").getIntValue(), channel.get("name").getTextValue(), channel.get("onid").getIntValue(),
                channel.get("tsid").getIntValue(), channel.get("sid").getIntValue(), channel.get("hd").getBooleanValue());
    }

    /**
     * With a services.xml in the tuner dir the list is the data's channels that it names by
     * onid/tsid/sid, in its order; without one, all of them. Channels a scan found stay.
     */
    private void loadServiceFile(File file) throws CallError {
        List<JsonNode> channels = new ArrayList<>();
        if (file.isFile()) {
            NodeList services;
            try {
                services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("service");
            } catch (Exception e) {
                throw new CallError("badServiceFile", e.toString());
            }
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                for (JsonNode channel : mData.get("channels")) {
                    if (hasTriplet(channel, Integer.parseInt(service.getAttribute("onid")),
                            Integer.parseInt(service.getAttribute("tsid")), Integer.parseInt(service.getAttribute("sid")))) {
                        channels.add(channel);
                    }
                }
            }
        } else {
            mData.get("channels").forEach(channels::add);
        }
        for (JsonNode found : mData.get("scanFinds")) {
            if (mChannels.contains(found)) {
                channels.add(found);
            }
        }
        mChannels.clear();
        mChannels.addAll(channels);
    }

    private static boolean hasTriplet(JsonNode channel, int onid, int tsid, int sid) {
        return channel.get("onid").getIntValue() == onid && channel.get("tsid").getIntValue() == tsid
                && channel.get("sid").getIntValue() == sid;
    }

    private JsonNode channel(int id) throws CallError {
        for (JsonNode channel : mChannels) {
            if (channel.get("id").getIntValue() == id) {
                return channel;
            }
        }
        throw new CallError("notFound", "no service " + id);
    }

    private JsonNode sourceChannel(String source) {
        try {
            return source.startsWith("dvb:") ? channel(Integer.parseInt(source.substring(4))) : null;
        } catch (CallError | NumberFormatException e) {
            return null;
        }
    }

    private List<Object> componentRows(String type, String... fields) {
        List<Object> rows = new ArrayList<>();
        if (mCurrentChannel != null) {
            JsonNode components = mCurrentChannel.get(type.equals("subtitle") ? "subtitles" : type);
            for (int i = 0; components != null && i < components.size(); i++) {
                List<Object> row = new ArrayList<>();
                for (String field : fields) {
                    JsonNode value = components.get(i).get(field);
                    row.add(value.isTextual() ? value.getTextValue() : (Object) value.getIntValue());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private GatewaySession session(int id) throws CallError {
        GatewaySession session = mSessions.get(id);
        if (session == null) {
            throw new CallError("notFound", "no session " + id);
        }
        return session;
    }

    private List<Object> sessionRow(int id) {
        GatewaySession session = mSessions.get(id);
        return list(id, session.mName, session.mType);
    }

    private void setStreamingState(int id, GatewaySession session, String state) {
        session.mStreamingState = state;
        publish("Session:StreamingStateChanged", list(id, state));
    }

    /**
     * The programs of a channel, each [id, title, short, long, start s, end s, genres, language,
     * minimum age], with times relative to the hour the gateway started in (or to the second
     * that gateway.epgAnchor names).
     */
    private List<List<Object>> programs(int channelId) {
        List<List<Object>> programs = new ArrayList<>();
        JsonNode channel;
        try {
            channel = channel(channelId);
        } catch (CallError e) {
            return programs;
        }
        JsonNode data = channel.get("programs");
        for (int i = 0; i < data.size(); i++) {
            JsonNode p = data.get(i);
            long start = startSeconds(p);
            programs.add(list(channelId * 100 + i, p.get("title").getTextValue(), p.get("short").getTextValue(),
                    p.get("long").getTextValue(), start, start + p.get("duration").getLongValue() * 60,
                    mMapper.convertValue(p.get("genres"), List.class), mLanguages.get(0), p.get("minAge").getIntValue()));
        }
        return programs;
    }

    private long startSeconds(JsonNode program) {
        return mEpgAnchor + program.get("start").getLongValue() * 60;
    }

    private List<Object> programAt(int channelId, long time, int offset) {
        List<List<Object>> programs = programs(channelId);
        for (int i = 0; i < programs.size(); i++) {
            if ((Long) programs.get(i).get(4) <= time && time < (Long) programs.get(i).get(5)) {
                return i + offset < programs.size() ? programs.get(i + offset) : list();
            }
        }
        return list();
    }

    /**
     * The length of the program running on the session's source, in milliseconds.
     */
    private long durationMillis(GatewaySession session) throws CallError {
        JsonNode channel = sourceChannel(session.mSource);
        if (channel != null) {
            List<Object> program = programAt(channel.get("id").getIntValue(), System.currentTimeMillis() / 1000, 0);
            if (!program.isEmpty()) {
                return ((Long) program.get(5) - (Long) program.get(4)) * 1000;
            }
        }
        throw new CallError("noProgram", "no program on " + session.mSource);
    }

    /**
     * At the end of each program, a listed channel's running program changes: its id is
     * published on EpgManager:NowNextUpdateChanged.
     */
    private void scheduleNowNextUpdates() {
        long now = System.currentTimeMillis();
        for (String list : new String[]{"channels", "scanFinds"}) {
            for (JsonNode channel : mData.get(list)) {
                for (JsonNode p : channel.get("programs")) {
                    long end = (startSeconds(p) + p.get("duration").getLongValue() * 60) * 1000;
                    if (end > now) {
                        mTimer.schedule(() -> {
                            synchronized (this) {
                                if (mChannels.contains(channel)) {
                                    publish("EpgManager:NowNextUpdateChanged", list(channel.get("id").getIntValue()));
                                }
                            }
                        }, end - now, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * The scan's progress rises to 100 over gateway.scanMillis; then the found services join the
     * list and their EPG is announced.
     */
    private boolean startScan() {
        if (mScan != null) {
            return false;
        }
        mScanProgress = 0;
        publish("ServiceManager:ScannerStateChanged", list("scanning"));
        mScan = mTimer.scheduleAtFixedRate(() -> {
            synchronized (this) {
                mScanProgress += 10;
                if (mScanProgress >= 100 && mScan != null) {
                    mScan.cancel(false);
                    mScan = null;
                    List<Object> found = new ArrayList<>();
                    for (JsonNode channel : mData.get("scanFinds")) {
                        if (!mChannels.contains(channel)) {
                            mChannels.add(channel);
                            found.add(channel.get("id").getIntValue());
                        }
                    }
                    publish("ServiceManager:ScannerStateChanged", list("stopped"));
                    publish("EpgManager:ScheduleUpdateChanged", found);
                }
            }
        }, mScanMillis / 10, mScanMillis / 10, TimeUnit.MILLISECONDS);
        return true;
    }

    private int[] mediaBrowser(int id) throws CallError {
        int[] browser = mMediaBrowsers.get(id);
        if (browser == null) {
            throw new CallError("notFound", "no media browser " + id);
        }
        return browser;
    }

    /**
     * The engine runs only where the app copied its file into the data directory.
     */
    private boolean startTeletext(String dataDir) {
        File[] engine = new File(dataDir).listFiles((dir, name) -> name.startsWith("AppTeletextEngine"));
        if (engine == null || engine.length == 0) {
            return false;
        }
        if (mTeletextEngine == null) {
            try {
                mTeletextEngine = new TeletextEngine();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private void stopTeletext() {
        if (mTeletextEngine != null) {
            mTeletextEngine.stop();
            mTeletextEngine = null;
        }
    }
}
