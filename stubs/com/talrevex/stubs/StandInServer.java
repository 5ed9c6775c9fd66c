package com.talrevex.stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

import static java.nio.charset.StandardCharsets.*;

/**
 * Stands in for the surveillance server (every server of the data file, on consecutive ports
 * P, P+1, ... of 127.0.0.1) and for the EAS name relay (TLS, default port 51473). All answers are
 * computed from the data file (stubs/standin-data.xml) and the state that requests and a timer
 * change. JDK only.
 */
public final class StandInServer implements Closeable {
    public static final String KEYSTORE = "standin.p12", KEYSTORE_PASSWORD = "standin";
    static final String[] OPS = {"AcknowledgeAlarm", "BlockAlarm", "ClientShowAlarmList",
            "ClientShowCameraList", "ClientShowPlayer", "ClientStart"};
    static final DateTimeFormatter MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
            SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long DAY = 86_400_000L, STEP = 500;   // recorded frames every 500 ms
    static final InetAddress LO = InetAddress.getLoopbackAddress();

    private final File dataFile;
    private final int wantedPort, wantedRelayPort;
    private final List<Srv> servers = new ArrayList<>();
    private final List<Element> users = new ArrayList<>(), eas = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private SSLContext ssl;
    private volatile boolean closed;
    private int port = -1, relayPort = -1;

    /** port 0 = any free P with P+1.. free too; relay on 51473. */
    public StandInServer(int port, String dataFile) { this(port, dataFile, 51473); }

    /** relayPort 0 = any free port, negative = no relay. */
    public StandInServer(int port, String dataFile, int relayPort) {
        this.wantedPort = port;
        this.dataFile = new File(dataFile);
        this.wantedRelayPort = relayPort;
    }

    public int getPort() { return port; }
    public int getRelayPort() { return relayPort; }

    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    /** The attributes of the last command with this identity that any client sent (identity under ""), or null. */
    public Map<String, String> lastCommand(String identity) { return received.get(identity); }

    public synchronized void start() throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setIgnoringComments(true);
            Element root = f.newDocumentBuilder().parse(dataFile).getDocumentElement();
            strip(root);
            for (Element e : kids(root, "User")) users.add(e);
            for (Element e : kids(root, "Eas")) eas.add(e);
            for (Element e : kids(root, "Server")) servers.add(new Srv(e, servers.size()));
            File store = new File(dataFile.getAbsoluteFile().getParentFile(), KEYSTORE);
            if (store.isFile()) {   // without the keystore beside the data file: no TLS and no relay
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) { ks.load(in, KEYSTORE_PASSWORD.toCharArray()); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
                ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + dataFile + ": " + e, e);
        }
        bindServers();
        for (Srv s : servers) accept(s.socket, sock -> serve(s, sock));
        if (wantedRelayPort >= 0 && ssl != null) {
            ServerSocket rs = ssl.getServerSocketFactory().createServerSocket(wantedRelayPort, 50, LO);
            listeners.add(rs);
            relayPort = rs.getLocalPort();
            accept(rs, this::relay);
        }
        daemon(this::tick, "standin-timer");
    }

    private void bindServers() throws IOException {
        int n = servers.size();
        for (int attempt = 0; attempt < 50; attempt++) {
            List<ServerSocket> got = new ArrayList<>();
            try {
                ServerSocket first = new ServerSocket(wantedPort, 50, LO);
                got.add(first);
                for (int i = 1; i < n; i++) got.add(new ServerSocket(first.getLocalPort() + i, 50, LO));
                port = first.getLocalPort();
                for (int i = 0; i < n; i++) { servers.get(i).socket = got.get(i); servers.get(i).port = port + i; }
                listeners.addAll(got);
                return;
            } catch (IOException e) {
                for (ServerSocket s : got) s.close();
                if (wantedPort != 0) throw e;
            }
        }
        throw new IOException("no free consecutive ports");
    }

    @Override
    public void close() {
        closed = true;
        for (ServerSocket s : listeners) try { s.close(); } catch (IOException ignored) { }
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
    }

    /** Pushes ClientConfigUpdate for a configuration (as if it were edited on the server). */
    public void pushConfigUpdate(String configId) {
        for (Srv s : servers) if (s.config(configId) != null)
            s.push("ClientConfigUpdate", "<ClientConfigUpdate ConfigID=\"" + esc(configId) + "\"/>");
    }

    /** Removes a configuration and pushes ClientConfigRemoved. */
    public void removeConfig(String configId) {
        for (Srv s : servers) if (s.config(configId) != null) {
            s.removed.add(configId);
            s.push("ClientConfigRemoved", "<ClientConfigRemoved ConfigID=\"" + esc(configId) + "\"/>");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1235;
        String data = args.length > 1 ? args[1] : "stubs/standin-data.xml";
        int relay = args.length > 2 ? Integer.parseInt(args[2]) : 51473;
        StandInServer s = new StandInServer(port, data, relay);
        s.start();
        System.out.println("StandInServer: servers on 127.0.0.1 ports " + s.getPort() + "-" + (s.getPort() + s.servers.size() - 1)
                + ", EAS relay (TLS) on " + (s.getRelayPort() < 0 ? "none" : String.valueOf(s.getRelayPort())));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ threads and sockets

    private void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    interface Handler { void handle(Socket s) throws IOException; }

    private void accept(ServerSocket ss, Handler h) {
        daemon(() -> {
            while (!closed) {
                try {
                    Socket s = ss.accept();
                    open.add(s);
                    daemon(() -> {
                        try { h.handle(s); } catch (IOException ignored) {
                        } finally { open.remove(s); try { s.close(); } catch (IOException ignored) { } }
                    }, "standin-conn");
                } catch (IOException e) {
                    if (closed) return;
                }
            }
        }, "standin-accept-" + ss.getLocalPort());
    }

    /** EAS relay: reads "\u0002Dns:name\u0003", answers "address|port|flag" for a known name. */
    private void relay(Socket s) throws IOException {
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != 3; ) { if (b < 0 || q.size() > 1024) return; if (b != 2) q.write(b); }
        String query = q.toString(UTF_8);
        if (!query.startsWith("Dns:")) return;
        for (Element e : eas) if (e.getAttribute("Name").equalsIgnoreCase(query.substring(4).trim())) {
            Srv srv = server(e.getAttribute("Server"));
            String addr = e.getAttribute("Address").isEmpty() ? "127.0.0.1" : e.getAttribute("Address");
            String flag = e.getAttribute("Long").isEmpty() ? "0" : e.getAttribute("Long");
            OutputStream out = s.getOutputStream();
            out.write((addr + "|" + (srv == null ? 0 : srv.port) + "|" + flag).getBytes(UTF_8));
            out.flush();
            return;
        }
    }

    /** One connection of the server protocol; TLS or plain, told apart by the first byte. */
    private void serve(Srv srv, Socket raw) throws IOException {
        InputStream in = raw.getInputStream();
        int first = in.read();
        if (first < 0) return;
        OutputStream out;
        Socket sock = raw;
        if (first == 0x16) {
            if (ssl == null) return;
            SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(raw, new ByteArrayInputStream(new byte[]{0x16}), true);
            t.setUseClientMode(false);
            open.add(t);
            sock = t;
            in = t.getInputStream();
        } else {
            in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
        }
        in = new BufferedInputStream(in);
        out = new BufferedOutputStream(sock.getOutputStream(), 65536);
        Session main = null;
        try {
            for (Map<String, String> c; !closed && (c = readCmd(in)) != null; ) {
                String id = c.get("");
                received.put(id, c);
                Session se = srv.sessions.get(c.getOrDefault("SessionID", ""));
                switch (id) {
                    case "CreateSession": main = srv.createSession(out, main); break;
                    case "Subscribe":
                        if (se == null || se.user == null) send(out, err(id, "Authorization failure"));
                        else { se.subs = c; send(out, srv.snapshot(c)); }
                        break;
                    case "KeepAlive":
                        if (main != null && main.subs != null)
                            send(out, ok(id, "Timestamp=\"" + esc(c.getOrDefault("Timestamp", "")) + "\"", ""));
                        break;
                    case "LiveVideo": case "RecordedVideo": case "VideoFrame": case "ReadData":
                        String bad = srv.streamCheck(se, c);
                        if (bad != null) { send(out, err(id, bad)); break; }
                        Cam cam = srv.cams.get((int) num(c.get("CameraID")));
                        if (id.equals("LiveVideo")) { live(se, cam, c, out); return; }
                        if (id.equals("RecordedVideo")) recorded(cam, c, out);
                        else if (id.equals("VideoFrame")) videoFrame(cam, c, out);
                        else readData(cam, c, out);
                        break;
                    default: srv.aux(se, c, out);
                }
            }
        } finally {
            if (main != null) { main.alive = false; srv.sessions.remove(main.id); }
            open.remove(sock);
            sock.close();
        }
    }

    /** Reads one UTF-16LE command up to ETX (03 00); returns attributes, identity under "". */
    static Map<String, String> readCmd(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            int lo = in.read(), hi = in.read();
            if (lo < 0 || hi < 0) return null;
            if (lo == 3 && hi == 0) break;
            b.write(lo); b.write(hi);
            if (b.size() > (1 << 20)) throw new IOException("command too long");
        }
        String s = b.toString(UTF_16LE);
        Map<String, String> m = new HashMap<>();
        int stx = s.indexOf('\u0002');
        m.put("", (stx < 0 ? s : s.substring(0, stx)).trim());
        if (stx >= 0) for (String p : s.substring(stx + 1).split("\u0006")) {
            int eq = p.indexOf('=');
            if (eq > 0) m.put(p.substring(0, eq), p.substring(eq + 1));
        }
        return m;
    }

    static void send(OutputStream out, String doc) throws IOException {
        synchronized (out) { out.write(doc.getBytes(UTF_16LE)); out.flush(); }
    }

    // ------------------------------------------------------------------ streams

    private void live(Session se, Cam cam, Map<String, String> c, OutputStream out) throws IOException {
        int fps = Math.max(1, Math.min(25, (int) num(c.getOrDefault("MaxFrameRate", "10"))));
        int w = dim(c.get("ImageWidth"), 320), h = dim(c.get("ImageHeight"), 240);
        int q = (int) num(c.getOrDefault("Quality", "60"));
        send(out, ok("LiveVideo", "", ""));
        for (int n = 1; !closed && se.alive; n++) {
            long t = System.currentTimeMillis();
            record(out, n, 1, t, cam.render(w, h, t, n, "LIVE", q));
            out.flush();
            try { Thread.sleep(Math.max(1, 1000 / fps - (System.currentTimeMillis() - t))); }
            catch (InterruptedException e) { return; }
        }
    }

    private void recorded(Cam cam, Map<String, String> c, OutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        List<Long> frames = cam.frames(time(c.get("StartTime")), (int) Math.max(1, num(c.getOrDefault("MaxCount", "100"))), now);
        if (frames.isEmpty()) { send(out, ok("RecordedVideo", "StreamFollows=\"False\"", "")); return; }
        send(out, ok("RecordedVideo", "StreamFollows=\"True\" OldestData=\"" + fmt(cam.oldest(now)) + "\"", ""));
        int w = dim(c.get("ImageWidth"), 320), h = dim(c.get("ImageHeight"), 240), q = (int) num(c.getOrDefault("Quality", "60"));
        int n = 1;
        for (long t : frames) record(out, n++, 1, t, cam.render(w, h, t, (int) ((t / STEP) % 100000), "REC", q));
        out.write(new byte[4]);
        out.flush();
    }

    private void videoFrame(Cam cam, Map<String, String> c, OutputStream out) throws IOException {
        long now = System.currentTimeMillis(), ts = time(c.get("TimeStamp"));
        long margin = Math.max(0, (long) num(c.getOrDefault("TimeMargin", "1000")));
        Long best = null;
        for (long g = (ts - margin + STEP - 1) / STEP * STEP; g <= ts + margin; g += STEP)
            if (cam.rec(g, now) != 0 && (best == null || Math.abs(g - ts) < Math.abs(best - ts))) best = g;
        if (best == null) { send(out, ok("VideoFrame", "StreamFollows=\"False\"", "")); return; }
        send(out, ok("VideoFrame", "StreamFollows=\"True\" OldestData=\"" + fmt(cam.oldest(now)) + "\"", ""));
        record(out, 1, 1, best, cam.render(dim(c.get("ImageWidth"), 320), dim(c.get("ImageHeight"), 240), best,
                (int) ((best / STEP) % 100000), "REC", (int) num(c.getOrDefault("Quality", "50"))));
        out.write(new byte[4]);
        out.flush();
    }

    private void readData(Cam cam, Map<String, String> c, OutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        List<long[]> blocks = cam.blocks(time(c.get("StartTime")), time(c.get("EndTime")),
                "true".equalsIgnoreCase(c.get("IncludeNeighbours")), now);
        if (blocks.isEmpty()) { send(out, ok("ReadData", "StreamFollows=\"False\"", "")); return; }
        send(out, ok("ReadData", "StreamFollows=\"True\"", ""));
        int n = 1;
        for (long[] b : blocks)
            record(out, n++, 2, b[0], ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) b[1]).array());
        out.write(new byte[4]);
        out.flush();
    }

    /** 34-byte little-endian header plus payload. */
    static void record(OutputStream out, int no, int type, long t, byte[] data) throws IOException {
        LocalDateTime d = LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC);
        ByteBuffer b = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(34).putInt(no).putInt(1).putInt(type)
                .putShort((short) d.getYear()).putShort((short) d.getMonthValue()).putShort((short) d.getDayOfMonth())
                .putShort((short) d.getHour()).putShort((short) d.getMinute()).putShort((short) d.getSecond())
                .putShort((short) (d.getNano() / 1_000_000)).putInt(data.length);
        out.write(b.array());
        out.write(data);
    }

    // ------------------------------------------------------------------ timer

    private void tick() {
        while (!closed) {
            long now = System.currentTimeMillis();
            for (Srv s : servers) s.tick(now);
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
        }
    }

    // ------------------------------------------------------------------ model

    final class Session {
        final String id; final OutputStream out;
        volatile Element user; volatile Map<String, String> subs; volatile boolean alive = true;
        Session(String id, OutputStream out) { this.id = id; this.out = out; }
    }

    final class Srv {
        final Element el; final int index; int port; ServerSocket socket;
        final Map<Integer, Cam> cams = new LinkedHashMap<>();
        final Map<Integer, Boolean> io = new ConcurrentHashMap<>();
        final Map<Integer, Alarm> alarms = new LinkedHashMap<>();
        final Map<String, Session> sessions = new ConcurrentHashMap<>();
        final Set<String> removed = ConcurrentHashMap.newKeySet();

        Srv(Element el, int index) {
            this.el = el; this.index = index;
            long now = System.currentTimeMillis();
            for (Element e : kids(el, "Camera")) { Cam c = new Cam(e, this); cams.put(c.id, c); c.tick(now, false); }
            for (Element e : kids(el, "IO")) io.put((int) num(e.getAttribute("VariableID")), Boolean.parseBoolean(e.getAttribute("Value")));
            for (Element e : kids(el, "Alarm")) { Alarm a = new Alarm(e); alarms.put(a.id, a); a.tick(now); }
        }

        String a(String name) { return el.getAttribute(name); }

        Element config(String id) {
            for (Element e : kids(el, "Config")) if (e.getAttribute("ID").equals(id) && !removed.contains(id)) return e;
            return null;
        }

        Session createSession(OutputStream out, Session old) throws IOException {
            int max = (int) num(a("MaxClients").isEmpty() ? "-1" : a("MaxClients"));
            if (old == null && max >= 0 && sessions.size() >= max) {
                send(out, err("CreateSession", "TooManyClients"));
                return null;
            }
            if (old != null) { old.alive = false; sessions.remove(old.id); }
            Session se = new Session(String.format("%032x", new java.math.BigInteger(128, random)), out);
            sessions.put(se.id, se);
            send(out, ok("CreateSession", "SessionID=\"" + se.id + "\" Version=\"" + esc(a("Version"))
                    + "\" LegacyConfig=\"" + legacy() + "\"", ""));
            return se;
        }

        String legacy() { return Boolean.parseBoolean(a("LegacyConfig")) ? "True" : "False"; }

        /** Null if the stream may run, else the error text. */
        String streamCheck(Session se, Map<String, String> c) {
            if (se == null || !se.alive || se.user == null) return "Authorization failure";
            Cam cam = cams.get((int) num(c.get("CameraID")));
            if (cam == null) return "Unknown camera";
            if (!canView(se.user, cam)) return "Authorization failure";
            if (c.get("").equals("LiveVideo") && !cam.active) return "Camera inactive";
            return null;
        }

        /** One reply per aux request, in order. */
        void aux(Session se, Map<String, String> c, OutputStream out) throws IOException {
            String id = c.get("");
            if (se == null) { send(out, err(id, "Invalid session")); return; }
            if (id.equals("LogON")) {
                se.user = login(c, se.id);
                send(out, se.user == null ? err(id, "Authorization failure") : ok(id, "", ""));
                return;
            }
            if (se.user == null) { send(out, err(id, "Not logged on")); return; }
            Cam cam = c.containsKey("CameraID") ? cams.get((int) num(c.get("CameraID"))) : null;
            StringBuilder b = new StringBuilder();
            switch (id) {
                case "QueryServer":
                    for (String n : new String[]{"Status", "ProductCode", "LicenseCode", "LicenseLevel",
                            "LicenseVersion", "MaxCameras", "MaxClients", "ConfigID"})
                        b.append(' ').append(n).append("=\"").append(esc(a(n))).append('"');
                    send(out, ok(id, b.append(" LegacyConfig=\"").append(legacy()).append('"').toString().trim(), ""));
                    return;
                case "QueryConfigs":
                    for (Element e : kids(el, "Config")) if (!removed.contains(e.getAttribute("ID")))
                        b.append("<Config ID=\"").append(esc(e.getAttribute("ID"))).append("\" Name=\"").append(esc(e.getAttribute("Name"))).append("\"/>");
                    send(out, ok(id, "", b.toString()));
                    return;
                case "GetClientConfig":
                    Element cfg = config(c.getOrDefault("ConfigID", ""));
                    if (cfg == null) { send(out, err(id, "Unknown configuration")); return; }
                    send(out, ok(id, "", "") + configDoc(cfg));
                    return;
                case "QueryCamera":
                    for (int cid : ids(c.get("CameraIDs"), cams.keySet())) if (cams.containsKey(cid)) cams.get(cid).xml(b);
                    send(out, ok(id, "", "<Cameras>" + b + "</Cameras>"));
                    return;
                case "QueryPrivileges":
                    Set<String> granted = new HashSet<>(Arrays.asList(se.user.getAttribute("Privileges").split("\\s*,\\s*")));
                    b.append("<Privileges>");
                    for (String op : OPS) b.append("<Privilege Operation=\"").append(op).append("\" Granted=\"").append(granted.contains(op) ? "True" : "False").append("\"/>");
                    b.append("</Privileges><CameraPrivileges>");
                    for (int cid : ids(c.get("CameraIDs"), cams.keySet())) if (cams.containsKey(cid)) {
                        String g = canView(se.user, cams.get(cid)) ? "True" : "False";
                        b.append("<Camera CameraID=\"").append(cid).append("\"><Privileges><Privilege Operation=\"ViewLive\" Granted=\"")
                                .append(g).append("\"/><Privilege Operation=\"ViewRecording\" Granted=\"").append(g).append("\"/></Privileges></Camera>");
                    }
                    send(out, ok(id, "", b.append("</CameraPrivileges>").toString()));
                    return;
                case "Time":
                    send(out, ok(id, "Timestamp=\"" + esc(c.getOrDefault("Timestamp", "")) + "\"", ""));
                    return;
                case "CameraRecord":
                    if (cam == null) { send(out, err(id, "Unknown camera")); return; }
                    cam.manualRecord(System.currentTimeMillis());
                    send(out, ok(id, "", ""));
                    return;
                case "GotoPreset": case "PTZMove": case "PTZRelativeMove":
                    String e = cam == null ? "Unknown camera" : !cam.ptz ? "Not a PTZ camera"
                            : id.equals("GotoPreset") ? (cam.gotoPreset(c.getOrDefault("PresetName", "")) ? null : "Unknown preset")
                            : cam.move(id.equals("PTZMove"), num(c.get("X")), num(c.get("Y")), num(c.get("Z")));
                    send(out, e == null ? ok(id, "", "") : err(id, e));
                    return;
                case "AlarmStates":
                    if (!has(se.user, "AcknowledgeAlarm")) { send(out, err(id, "Authorization failure")); return; }
                    send(out, ok(id, "", ""));
                    for (String p : c.getOrDefault("States", "").split(";")) {
                        String[] kv = p.split(":");
                        Alarm al = kv.length == 2 ? alarms.get((int) num(kv[0])) : null;
                        if (al != null) al.set(kv[1].trim(), System.currentTimeMillis());
                    }
                    return;
                case "SetIO": case "ToggleIO":
                    int v = (int) num(c.get("VariableID"));
                    if (!io.containsKey(v)) { send(out, err(id, "Unknown IO variable")); return; }
                    boolean val = id.equals("ToggleIO") ? !io.get(v) : Boolean.parseBoolean(c.get("Value"));
                    send(out, ok(id, "", ""));
                    io.put(v, val);
                    for (Session s : sessions.values())
                        if (s.subs != null && ids(s.subs.get("IO"), Collections.emptySet()).contains(v))
                            try { send(s.out, wrap(ioXml(v))); } catch (IOException ignored) { }
                    return;
                default:
                    send(out, err(id, "Unknown command"));
            }
        }

        String ioXml(int v) { return "<IO VariableID=\"" + v + "\" Value=\"" + (io.get(v) ? "True" : "False") + "\" Enabled=\"True\"/>"; }

        String snapshot(Map<String, String> c) {
            StringBuilder b = new StringBuilder("<AlarmGroups>");
            boolean al = "true".equalsIgnoreCase(c.get("Alarm"));
            if (al) for (Element g : kids(el, "AlarmGroup"))
                b.append("<AlarmGroup ID=\"").append(esc(g.getAttribute("ID"))).append("\" Name=\"").append(esc(g.getAttribute("Name")))
                        .append("\" DisplayColor=\"").append(esc(g.getAttribute("DisplayColor"))).append("\"/>");
            b.append("</AlarmGroups><AlarmDefinitions>");
            synchronized (this) {
                if (al) for (Alarm a : alarms.values()) a.definition(b);
                b.append("</AlarmDefinitions><AlarmStates>");
                if (al) for (Alarm a : alarms.values()) a.state(b);
            }
            b.append("</AlarmStates><IOStates>");
            for (int v : ids(c.get("IO"), Collections.emptySet())) if (io.containsKey(v)) b.append(ioXml(v));
            return ok("Subscribe", "", b.append("</IOStates>").toString());
        }

        String configDoc(Element cfg) {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-16\"?><EthirisClient>");
            for (Element e : kids(cfg, null)) {
                if (!e.getTagName().equals("TalrevexServer")) { xml(e, b); continue; }
                Srv t = server(e.getAttribute("Server"));
                if (t == null) continue;
                b.append("<TalrevexServer ID=\"").append(esc(e.getAttribute("ID"))).append("\" Name=\"").append(esc(t.a("Name")))
                        .append("\" Address=\"127.0.0.1\" Port=\"").append(t.port).append("\" ConfigID=\"").append(esc(t.a("ConfigID")))
                        .append("\" ExternalAddress=\"\" ExternalPort=\"\" TalrevexDNS=\"\" ClientSecurity=\"")
                        .append(esc(e.getAttribute("ClientSecurity"))).append("\"><Cameras>");
                for (Element ce : kids(e, "Camera")) {
                    Cam cam = t.cams.get((int) num(ce.getAttribute("TalrevexCameraID")));
                    b.append("<Camera ID=\"").append(esc(ce.getAttribute("ID"))).append("\" TalrevexCameraID=\"")
                            .append(esc(ce.getAttribute("TalrevexCameraID"))).append("\" Name=\"").append(cam == null ? "" : esc(cam.name)).append("\"/>");
                }
                b.append("</Cameras></TalrevexServer>");
            }
            return b.append("</EthirisClient>\r\n").toString();
        }

        void push(String flag, String xml) {
            for (Session s : sessions.values())
                if (s.subs != null && "true".equalsIgnoreCase(s.subs.get(flag)))
                    try { send(s.out, wrap(xml)); } catch (IOException ignored) { }
        }

        synchronized void tick(long now) {
            for (Cam c : cams.values()) c.tick(now, true);
            for (Alarm a : alarms.values()) a.tick(now);
        }

        final class Alarm {
            final Element el; final int id; final long[] every;
            int state; long ts; boolean on;
            Alarm(Element el) { this.el = el; id = (int) num(el.getAttribute("ID")); every = period(el.getAttribute("Every")); }

            void definition(StringBuilder b) {
                b.append("<Alarm");
                for (String n : new String[]{"ID", "Name", "Type", "Text", "Severity", "AlarmGroup"})
                    b.append(' ').append(n).append("=\"").append(esc(el.getAttribute(n))).append('"');
                b.append("><Cameras>");
                for (int cid : ids(el.getAttribute("Cameras").replace(',', ';'), Collections.emptySet()))
                    b.append("<Camera CameraRefID=\"").append(cid).append("\"/>");
                b.append("</Cameras></Alarm>");
            }

            void state(StringBuilder b) {
                b.append("<Alarm ID=\"").append(id).append("\" TimeStamp=\"").append(fmt(ts)).append("\" State=\"").append(state).append("\"/>");
            }

            /** Trigger edges: start 0/2 -> 3 (active, unacked); end 3 -> 2, 1 -> 0. */
            void tick(long now) {
                boolean o = on(every, now);
                if (ts != 0 && o == on) return;
                on = o;
                int n = o ? (state == 0 || state == 2 ? 3 : state) : (state == 3 ? 2 : state == 1 ? 0 : state);
                change(n, now, ts == 0);
            }

            /** Acknowledge ("Ack": 3 -> 1, 2 -> 0) or a numeric state. */
            void set(String v, long now) {
                synchronized (Srv.this) {
                    change(v.equalsIgnoreCase("Ack") ? (state == 3 ? 1 : state == 2 ? 0 : state) : (int) num(v), now, false);
                }
            }

            void change(int n, long now, boolean quiet) {
                if (n == state && ts != 0) return;
                state = n; ts = now;
                if (quiet) return;
                StringBuilder b = new StringBuilder("<AlarmStates>");
                state(b);
                push("Alarm", b.append("</AlarmStates>").toString());
                b = new StringBuilder("<AlarmGroupStates>");
                for (String g : groups()) {   // one element per group of this alarm
                    int active = 0, unacked = 0;
                    for (Alarm a : alarms.values()) if (a.groups().contains(g)) {
                        if (a.state >= 1 && a.state <= 3) active++;
                        if (a.state == 2 || a.state == 3) unacked++;
                    }
                    b.append("<AlarmGroup ID=\"").append(esc(g)).append("\" Active=\"").append(active > 0 ? "True" : "False")
                            .append("\" ActiveUnacked=\"").append(unacked > 0 ? "True" : "False").append("\"/>");
                }
                push("Alarm", b.append("</AlarmGroupStates>").toString());
            }

            /** The IDs of the groups this alarm is in (AlarmGroup="1,2"). */
            List<String> groups() { return Arrays.asList(el.getAttribute("AlarmGroup").trim().split("\\s*,\\s*")); }
        }
    }

    final class Cam {
        final Element el; final Srv srv; final int id; final String name; final boolean ptz;
        final long[] daily, event, comErr, inactive; final long keep;
        final List<long[]> manual = new ArrayList<>();
        double pan, tilt, zoom = 1, vx, vy, vz; long moved = System.currentTimeMillis();
        boolean recording, err, active;

        Cam(Element el, Srv srv) {
            this.el = el; this.srv = srv;
            id = (int) num(el.getAttribute("ID"));
            name = el.getAttribute("Name");
            ptz = Boolean.parseBoolean(el.getAttribute("PTZ"));
            List<Long> d = new ArrayList<>();
            for (String span : el.getAttribute("Continuous").split(";")) {
                String[] p = span.trim().split("-");
                if (p.length == 2) { d.add(hm(p[0])); d.add(hm(p[1])); }
            }
            daily = d.stream().mapToLong(Long::longValue).toArray();
            event = period(el.getAttribute("Event"));
            comErr = period(el.getAttribute("ComError"));
            inactive = period(el.getAttribute("Inactive"));
            keep = (long) (num(el.getAttribute("Keep").isEmpty() ? "24" : el.getAttribute("Keep")) * 3_600_000L);
        }

        void tick(long now, boolean notify) {
            boolean r = rec(now - 1, now) != 0, e = on(comErr, now),
                    a = el.getAttribute("State").equals("Active") && !on(inactive, now);
            if (notify && r != recording) srv.push("CameraRecording", "<CameraRecording CameraID=\"" + id + "\" Recording=\"" + tf(r) + "\"/>");
            if (notify && e != err) srv.push("CameraComError", "<CameraComError CameraID=\"" + id + "\" ComError=\"" + tf(e) + "\"/>");
            if (notify && a != active) srv.push("CameraActivation", "<CameraActivation CameraID=\"" + id + "\" State=\""
                    + (a ? "Active" : "InActive") + "\" Enabled=\"" + esc(el.getAttribute("Enabled")) + "\"/>");
            recording = r; err = e; active = a;
        }

        void xml(StringBuilder b) {
            b.append("<Camera CameraID=\"").append(id).append("\" CameraName=\"").append(esc(name)).append("\" State=\"")
                    .append(active ? "Active" : "InActive").append("\" Enabled=\"").append(esc(el.getAttribute("Enabled")))
                    .append("\" Recording=\"").append(tf(recording)).append("\" ComError=\"").append(tf(err)).append("\"");
            if (!ptz) { b.append("/>"); return; }
            b.append("><PTZ><PresetPositions>");
            for (Element p : kids(el, "Preset"))
                b.append("<Preset ID=\"").append(esc(p.getAttribute("ID"))).append("\" Name=\"").append(esc(p.getAttribute("Name"))).append("\"/>");
            b.append("</PresetPositions></PTZ></Camera>");
        }

        // --- PTZ: pan/tilt in degrees, zoom 1..10; PTZMove sets speeds (25 = 10 deg/s), relative moves step.
        synchronized double[] pos() {
            long now = System.currentTimeMillis();
            double dt = (now - moved) / 1000.0;
            moved = now;
            set(pan + vx * dt, tilt + vy * dt, zoom + vz * dt);
            return new double[]{pan, tilt, zoom};
        }

        private void set(double p, double t, double z) {
            pan = Math.max(-180, Math.min(180, p)); tilt = Math.max(-90, Math.min(90, t)); zoom = Math.max(1, Math.min(10, z));
        }

        synchronized String move(boolean continuous, double x, double y, double z) {
            pos();
            if (continuous) { vx = x * 0.4; vy = y * 0.4; vz = z * 0.004; }
            else set(pan + x / 25, tilt + y / 25, zoom + z / 1000);
            return null;
        }

        synchronized boolean gotoPreset(String preset) {
            for (Element p : kids(el, "Preset")) if (p.getAttribute("Name").equals(preset) || p.getAttribute("ID").equals(preset)) {
                pos();
                vx = vy = vz = 0;
                set(num(p.getAttribute("Pan")), num(p.getAttribute("Tilt")), num(p.getAttribute("Zoom")));
                return true;
            }
            return false;
        }

        // --- schedule: 0 idle, 1 event, 2 continuous, 3 both (the timeline actions)
        void manualRecord(long now) {
            synchronized (manual) {
                for (long[] m : manual) if (m[1] >= now) { m[1] = now + 30_000; return; }
                manual.add(new long[]{now, now + 30_000});
            }
        }

        int rec(long t, long now) {
            if (t >= now || t < now - keep) return 0;
            boolean cont = false, ev = on(event, t);
            long ms = Math.floorMod(t, DAY);
            for (int i = 0; i + 1 < daily.length; i += 2) cont |= ms >= daily[i] && ms < daily[i + 1];
            synchronized (manual) { for (long[] m : manual) ev |= t >= m[0] && t < m[1]; }
            return (cont ? 2 : 0) + (ev ? 1 : 0);
        }

        /** The first instant after t where the schedule may change. */
        long next(long t, long now) {
            List<Long> c = new ArrayList<>(List.of(now, now - keep));
            long d0 = Math.floorDiv(t, DAY) * DAY;
            for (long e : daily) { c.add(d0 + e); c.add(d0 + DAY + e); }
            if (event != null) {
                long p = event[0], k = Math.floorDiv(t, p) * p;
                c.addAll(List.of(k + event[1], k + p, k + p + event[1]));
            }
            synchronized (manual) { for (long[] m : manual) { c.add(m[0]); c.add(m[1]); } }
            long n = Long.MAX_VALUE;
            for (long b : c) if (b > t && b < n) n = b;
            return n;
        }

        List<Long> frames(long from, int max, long now) {
            List<Long> out = new ArrayList<>();
            long t = Math.floorDiv(from + STEP - 1, STEP) * STEP;
            while (out.size() < max && t < now) {
                if (rec(t, now) != 0) { out.add(t); t += STEP; continue; }
                long n = next(t, now);
                if (n >= now) break;
                t = Math.floorDiv(n + STEP - 1, STEP) * STEP;
            }
            return out;
        }

        long oldest(long now) {
            List<Long> f = frames(now - keep, 1, now);
            return f.isEmpty() ? now - keep : f.get(0);
        }

        /** Timeline blocks {start, action}: the state at start (from its block start with neighbours), changes up to end, the next one. */
        List<long[]> blocks(long start, long end, boolean neighbours, long now) {
            List<long[]> out = new ArrayList<>();
            long t = start - 2 * DAY, bs = t;
            int st = rec(t, now);
            for (long n; (n = next(t, now)) <= start; ) {
                t = n;
                int s = rec(t, now);
                if (s != st) { st = s; bs = t; }
            }
            out.add(new long[]{neighbours ? bs : start, st});
            for (t = start; t < end + 2 * DAY; ) {
                t = next(t, now);
                int s = rec(t, now);
                if (s == st) continue;
                if (t > end) { if (neighbours) out.add(new long[]{t, s}); break; }
                out.add(new long[]{t, st = s});
            }
            return out;
        }

        /** A JPEG frame showing camera name, time, PTZ position and frame number. */
        byte[] render(int w, int h, long t, int no, String mode, int quality) throws IOException {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(((srv.index * 5 + id) * 0.17f) % 1f, 0.45f, 0.35f));
            g.fillRect(0, 0, w, h);
            double[] p = ptz ? pos() : new double[]{0, 0, 1};
            int sp = (int) Math.max(8, 40 * p[2]);
            g.setColor(new Color(255, 255, 255, 60));
            int ox = Math.floorMod((int) (-p[0] * 4 * p[2]), sp), oy = Math.floorMod((int) (p[1] * 4 * p[2]), sp);
            for (int x = ox; x < w; x += sp) g.drawLine(x, 0, x, h);
            for (int y = oy; y < h; y += sp) g.drawLine(0, y, w, y);
            g.setColor(err ? Color.RED : Color.YELLOW);
            g.setStroke(new BasicStroke(Math.max(2, h / 40f)));
            int x = (int) Math.floorMod(t / 20, (long) w);
            g.drawLine(x, h / 2, x, h - 1);
            g.setColor(Color.WHITE);
            int fs = Math.max(8, Math.min(h / 10, w / 22));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
            String[] lines = {name + (err ? "  COM ERROR" : ""), fmt(t) + " UTC",
                    ptz ? String.format(Locale.ROOT, "PTZ pan %.0f tilt %.0f zoom %.1f", p[0], p[1], p[2]) : "fixed camera",
                    mode + " #" + no};
            for (int i = 0; i < lines.length; i++) g.drawString(lines[i], fs / 2, (i + 1) * (fs + fs / 3));
            g.dispose();
            ImageWriter wr = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageWriteParam prm = wr.getDefaultWriteParam();
            prm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            prm.setCompressionQuality(Math.max(5, Math.min(100, quality)) / 100f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ImageOutputStream io = ImageIO.createImageOutputStream(bo)) {
                wr.setOutput(io);
                wr.write(null, new IIOImage(img, null, null), prm);
            } finally { wr.dispose(); }
            return bo.toByteArray();
        }
    }

    // ------------------------------------------------------------------ users

    private Element login(Map<String, String> c, String sessionId) {
        String v = c.get("Authentication"), up = v;
        try {
            if (v != null) {
                byte[] b = Base64.getDecoder().decode(v);
                if (b.length >= 34 && b[0] == 2 && b[1] == 0) {
                    byte[] key = Arrays.copyOf(sessionId.getBytes(UTF_8), 32);
                    Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(b, 2, 16));
                    up = new String(ci.doFinal(b, 18, b.length - 18), UTF_16LE);
                }
            } else if ((v = c.get("Authorization")) != null) {
                up = new String(Base64.getDecoder().decode(v), UTF_16LE);
            }
        } catch (Exception e) {
            if (c.get("Authorization") != null) return null;   // Authentication falls back to plain "user:pass"
        }
        if (up == null || up.indexOf(':') < 0) return null;
        String u = up.substring(0, up.indexOf(':')), p = up.substring(up.indexOf(':') + 1);
        for (Element e : users) if (e.getAttribute("Name").equals(u) && e.getAttribute("Password").equals(p)) return e;
        return null;
    }

    static boolean has(Element user, String op) {
        return Arrays.asList(user.getAttribute("Privileges").split("\\s*,\\s*")).contains(op);
    }

    static boolean canView(Element user, Cam cam) {
        String cs = user.getAttribute("Cameras");
        return cs.equals("*") || Arrays.asList(cs.split("\\s*,\\s*")).contains(String.valueOf(cam.id));
    }

    private Srv server(String id) {
        for (Srv s : servers) if (s.a("ID").equals(id)) return s;
        return null;
    }

    // ------------------------------------------------------------------ helpers

    static String ok(String name, String attrs, String inner) {
        String head = "<" + name + " Result=\"OK\"" + (attrs.isEmpty() ? "" : " " + attrs);
        return wrap(inner.isEmpty() ? head + "/>" : head + ">" + inner + "</" + name + ">");
    }

    static String err(String name, String text) {
        return wrap("<" + name + " Result=\"Error\">" + esc(text) + "</" + name + ">");
    }

    static String wrap(String x) { return "<?xml version=\"1.0\" encoding=\"utf-16\"?><Talrevex>" + x + "</Talrevex>"; }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String tf(boolean b) { return b ? "True" : "False"; }

    /** Compact serialisation of an element (attributes and child elements only). */
    static void xml(Element e, StringBuilder b) {
        b.append('<').append(e.getTagName());
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++)
            b.append(' ').append(at.item(i).getNodeName()).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
        List<Element> k = kids(e, null);
        if (k.isEmpty()) { b.append("/>"); return; }
        b.append('>');
        for (Element c : k) xml(c, b);
        b.append("</").append(e.getTagName()).append('>');
    }

    static void strip(Node n) {
        for (Node c = n.getFirstChild(), nx; c != null; c = nx) {
            nx = c.getNextSibling();
            if (c.getNodeType() == Node.ELEMENT_NODE) strip(c);
            else n.removeChild(c);
        }
    }

    static List<Element> kids(Element e, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (tag == null || ((Element) c).getTagName().equals(tag))) l.add((Element) c);
        return l;
    }

    /** "1;2;" (or "1,2") to IDs; empty or missing = all. */
    static List<Integer> ids(String list, Collection<Integer> all) {
        List<Integer> l = new ArrayList<>();
        if (list != null) for (String p : list.split("[;,]")) if (!p.trim().isEmpty()) l.add((int) num(p));
        return l.isEmpty() ? new ArrayList<>(all) : l;
    }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static int dim(String s, int def) {
        int v = (int) num(s == null ? "0" : s);
        return v <= 1 ? def : Math.max(32, Math.min(1920, v));
    }

    static long[] period(String spec) {
        String[] p = spec.split("/");
        if (p.length != 2 || num(p[0]) <= 0) return null;
        return new long[]{(long) (num(p[0]) * 1000), (long) (num(p[1]) * 1000)};
    }

    static boolean on(long[] spec, long t) { return spec != null && Math.floorMod(t, spec[0]) < spec[1]; }

    static long hm(String s) {
        String[] p = s.trim().split(":");
        return (long) (num(p[0]) * 3_600_000 + (p.length > 1 ? num(p[1]) * 60_000 : 0));
    }

    static String fmt(long t) { return MS.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC)); }

    static long time(String s) {
        s = s == null ? "" : s.trim();
        try {
            return LocalDateTime.parse(s, s.length() > 19 ? MS : SEC).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }
}
