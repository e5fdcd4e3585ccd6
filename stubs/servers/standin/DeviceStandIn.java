/*
 * Stand-in for the networked I/O controllers (relay boards, instrumentation units, thermostat,
 * irrigation controller, weather station, X-600M, X-4xx, legacy WebRelay, Axis camera) that the app
 * talks to. It is not a rebuilt product: it is a small JDK-only server for the tests and the manual
 * runs on this machine. Each device keeps its own state, changes it on the commands the app sends
 * and answers with it: real state, no canned answers. Only what the app's code sends and parses is
 * served (see "Requests" below).
 *
 * Start:  java stubs/servers/standin/DeviceStandIn.java stubs/servers/standin/devices.conf
 * Tests:  DeviceStandIn s = DeviceStandIn.start(Paths.get(".../devices.conf"));  // or start(String)
 *         s.device("Garage X-410").get("relay1") / .set("digitalInput1", "1") / .port() / .log()
 *         s.stop();
 *
 * Config (plain text, "key = value" a line, '#' starts a comment line):
 *   bind = 127.0.0.1     (global, before the first device) address every device's HTTP port binds to
 *   udp  = 0.0.0.0       (global, optional) address the UDP discovery socket binds to, port 65431.
 *                        Linux hands broadcasts only to wildcard-bound sockets, so inside the network
 *                        namespace of a run use 0.0.0.0. Absent: no UDP.
 *   [Device name]        starts a device; the keys after it belong to it:
 *     type               the app's device type: WebRelay, WebRelay Quad, X-310, X-332,
 *                        X-320 Web-Enabled Instrumentation, X-320M Meteorological Station Controller,
 *                        X-300 (Thermostat), SmartStorm Irrigation Controller (or WebRelay 10
 *                        Irrigation Controller), X-410 (any X-4..), X-600M, Axis Camera
 *     port               HTTP port (0 = any free port, see Dev.port())
 *     setupPassword      admin password (X-600M: login password; camera: password)
 *     controlPassword    control password (not used by X-600M and camera)
 *     user               X-600M login user / camera user (default admin)
 *     mac                00:0C:C8:01:02:03 or 00-0C-C8-01-02-03 (reported as serialNumber and in UDP)
 *     ip                 IPv4 address reported in discovery replies (default: bind)
 *     model              discovery model number (default from the type, e.g. X-410 = 46)
 *     factoryDefault     true: discovery reports the unit as factory default until a setup message
 *     wifi               true: a factory-default unit is a Wi-Fi unit in AP mode (setup 0x06)
 *     pulseTime          seconds of a pulse when the command names none (default 1.5)
 *     presets            camera presets name:pan:tilt:zoom,... (default Home:0:0:1,Door:-45:-10:2500)
 *     <tag> = <value>    initial value of a state tag (a state.xml tag, or camera pan/tilt/zoom/focus)
 *
 * Authentication (HTTP Basic; the user name is not checked except on the camera): control level
 * (state.xml and commands, index.html, log.txt, io.json, controls.json, sevenSetup.srv) takes the
 * control or the setup password and is open without a control password; setup level (setup.html,
 * syslog.txt, eventSetup.*, sevenSetup.html, adv-network.srv) takes the setup password, or is
 * control level when there is none. X-600M: a LOGINID cookie from login.php instead. Camera: user +
 * setup password.
 *
 * Requests (paths; queries as the app sends them; "token" from the cloud is ignored):
 *   /state.xml (/stateFull.xml) [?commands] [&showUnits=1]  one-line XML of every state tag; the
 *     commands change the state first: relayState / relayNState / relayN (X-4) / digitalION / <io>State
 *     (X-600M) = 0 off, 1 on, 2 pulse (pulseTime, pulseTimeN, <io>PulseTime), 5 toggle;
 *     extvarN / registerN / analogOutputN / <io>State = value; countN=0; setTemp, heatMode, fanMode,
 *     hold=1 (toggles), rstFilt=1; rMode, stopN=1, advanceN=1, zoneN=minutes (0 = off)
 *   /login.php (POST username, password) -> Set-Cookie LOGINID;  /io/getIOsInfoJSON.php (X-600M)
 *   /io.json, /controls.json (X-4xx);  /eventSetup.html, /eventSetup.srv?eN=...;
 *   /sevenSetup.html, /sevenSetup.srv?h0=..&c0=..&z0=..&y0=..&sUnits=..&progEnbl=.. (thermostat)
 *   /index.html, /setup.html, /log.txt (X-600M: /log1.txt), /syslog.txt, /adv-network.srv
 *   camera: /axis-cgi/com/ptz.cgi?query=position|limits|presetposall, continuouspantiltmove=p,t,
 *     continuouszoommove=s, zoom=, focus=, gotoserverpresetname=;  /mjpg/video.mjpg (MJPEG frames)
 *   UDP 65431: hello (header + 0x00) -> one reply (type 0x01) per device to the sender's port 65431;
 *     ack (0x02 + mac) counted; setup (0x03 wired, 0x06 Wi-Fi, + mac ...) applied to that unit.
 *     The header is learnt from the hello. Nothing is ever sent but back to the sender.
 * Derived tags are computed, not stored: pulses end, thermostat heat/cool/fan follow mode, set point
 * and indoorTemp, irrigation zoneN (seconds left) and prgmsRunning follow the programs and time,
 * weather dewPoint/heatIndex/windChill and highs/lows follow temp, humidity and windSpd.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DeviceStandIn {
    static final int UDP_PORT = 65431;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java DeviceStandIn.java <config>");
            System.exit(2);
        }
        DeviceStandIn s = start(Paths.get(args[0]));
        for (Dev d : s.devices.values()) {
            System.out.println("device \"" + d.name + "\" (" + d.type + ") http://" + s.bind + ":" + d.port);
        }
        if (s.udp != null) {
            System.out.println("udp discovery on " + s.udpBind + ":" + UDP_PORT);
        }
        new CountDownLatch(1).await();
    }

    final Map<String, Dev> devices = new LinkedHashMap<>();
    String bind = "127.0.0.1";
    String udpBind;
    DatagramSocket udp;
    byte[] header;
    final List<ServerSocket> servers = new ArrayList<>();
    volatile boolean running = true;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "device-standin");
        t.setDaemon(true);
        return t;
    });

    public static DeviceStandIn start(Path config) throws IOException {
        return start(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
    }

    public static DeviceStandIn start(String configText) throws IOException {
        DeviceStandIn s = new DeviceStandIn();
        s.parse(configText);
        try {
            s.listen();
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** The device of that [name] section, or null. */
    public Dev device(String name) {
        return devices.get(name);
    }

    public void stop() {
        running = false;
        for (ServerSocket ss : servers) {
            try {
                ss.close();
            } catch (IOException e) {
                // already closed
            }
        }
        if (udp != null) {
            udp.close();
        }
        pool.shutdownNow();
    }

    void parse(String text) {
        Map<String, String> cur = null;
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                cur = new LinkedHashMap<>();
                sections.put(line.substring(1, line.length() - 1).trim(), cur);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("config line without '=': " + raw);
            }
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (cur != null) {
                cur.put(k, v);
            } else if (k.equals("bind")) {
                bind = v;
            } else if (k.equals("udp")) {
                udpBind = v;
            } else {
                throw new IllegalArgumentException("unknown global key: " + k);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : sections.entrySet()) {
            devices.put(e.getKey(), new Dev(e.getKey(), e.getValue(), bind));
        }
    }

    void listen() throws IOException {
        InetAddress addr = InetAddress.getByName(bind);
        for (final Dev d : devices.values()) {
            final ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(addr, d.port), 50);
            servers.add(ss);
            d.port = ss.getLocalPort();
            pool.execute(() -> {
                while (running) {
                    try {
                        final Socket c = ss.accept();
                        try {
                            pool.execute(() -> serve(d, c));
                        } catch (RejectedExecutionException stopped) {
                            // accepted as stop() ran: closed, or the app's request would wait on it
                            c.close();
                            return;
                        }
                    } catch (IOException e) {
                        if (ss.isClosed()) {
                            return;
                        }
                    }
                }
            });
        }
        if (udpBind != null) {
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(udpBind), UDP_PORT));
            pool.execute(this::udpLoop);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class Req {
        String method, path, body = "";
        final Map<String, String> q = new LinkedHashMap<>();
        final Map<String, String> h = new HashMap<>();

        String[] basic() {
            String a = h.get("authorization");
            if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            try {
                String s = new String(Base64.getDecoder().decode(a.substring(6)), StandardCharsets.UTF_8);
                int c = s.indexOf(':');
                return c < 0 ? null : new String[]{s.substring(0, c), s.substring(c + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        String password() {
            String[] b = basic();
            return b == null ? null : b[1];
        }

        String cookie(String name) {
            String c = h.get("cookie");
            if (c == null) {
                return null;
            }
            for (String part : c.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                    return part.substring(eq + 1).trim().replace("\"", "");
                }
            }
            return null;
        }
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        String extra = "";

        Resp(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    void serve(Dev d, Socket sock) {
        try {
            sock.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            String[] rl = line == null ? new String[0] : line.split(" ");
            if (rl.length < 2) {
                return;
            }
            Req r = new Req();
            r.method = rl[0];
            int qm = rl[1].indexOf('?');
            r.path = qm < 0 ? rl[1] : rl[1].substring(0, qm);
            if (qm >= 0) {
                form(rl[1].substring(qm + 1), r.q);
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) {
                    r.h.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
                }
            }
            // Only a request body announced by Content-Length is read here; a body sent with
            // chunked transfer encoding, which HTTP/1.1 allows, is not decoded, so r.body stays
            // the empty string and the chunk bytes are only drained after the answer.
            String cl = r.h.get("content-length");
            if (cl != null) {
                byte[] b = new byte[Integer.parseInt(cl.trim())];
                int n = 0;
                while (n < b.length) {
                    int k = in.read(b, n, b.length - n);
                    if (k < 0) {
                        break;
                    }
                    n += k;
                }
                r.body = new String(b, 0, n, StandardCharsets.UTF_8);
            }
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            if (d.kind == Kind.CAMERA && r.path.equals("/mjpg/video.mjpg") && d.cameraAuth(r)) {
                stream(d, out);
                return;
            }
            Resp resp;
            synchronized (d) {
                resp = d.route(r);
            }
            String reason = resp.code == 200 ? "OK" : resp.code == 401 ? "Unauthorized" : resp.code == 403 ? "Forbidden" : resp.code == 404 ? "Not Found" : "Bad Request";
            out.write(("HTTP/1.1 " + resp.code + " " + reason + "\r\nContent-Type: " + resp.type + "\r\nContent-Length: "
                    + resp.body.length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n" + resp.extra + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(resp.body);
            out.flush();
            // Closing with unread input would reset the connection before the client has read
            // the answer, so the client's leftovers are read first.
            sock.shutdownOutput();
            sock.setSoTimeout(1000);
            while (in.read() >= 0) {
                // drain
            }
        } catch (SocketTimeoutException e) {
            // client kept the connection open
        } catch (IOException | RuntimeException e) {
            // connection failed or malformed request: nothing to answer
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void stream(Dev d, OutputStream out) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frameboundary\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        while (running) {
            byte[] jpg = d.frame();
            out.write(("--frameboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpg);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                if (b.size() == 0) {
                    return null;
                }
                break;
            }
            b.write(c);
        }
        String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void form(String s, Map<String, String> into) {
        for (String part : s.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            into.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- UDP discovery

    void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                onUdp(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress());
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    void onUdp(byte[] m, InetAddress from) throws IOException {
        int n = m.length;
        boolean hello = n >= 2 && m[n - 1] == 0;
        for (int i = 0; hello && i < n - 1; i++) {
            hello = Character.isLetter(m[i]);
        }
        if (hello) {
            header = Arrays.copyOf(m, n - 1);
            for (Dev d : devices.values()) {
                byte[] reply;
                synchronized (d) {
                    reply = d.discoveryReply(header);
                }
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, from, UDP_PORT));
                }
            }
            return;
        }
        int h = header == null ? 0 : header.length;
        if (h == 0 || n < h + 7 || !Arrays.equals(Arrays.copyOf(m, h), header)) {
            return;
        }
        byte[] mac = Arrays.copyOfRange(m, h + 1, h + 7);
        for (Dev d : devices.values()) {
            if (Arrays.equals(d.macBytes, mac)) {
                synchronized (d) {
                    if (m[h] == 0x02) {
                        d.cfg.put("acks", String.valueOf(Integer.parseInt(d.cfg.get("acks")) + 1));
                    } else if (m[h] == 0x03 || m[h] == 0x06) {
                        d.applySetup(m, h, m[h] == 0x06, from);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- devices

    enum Kind { LEGACY, CLASSIC, X4, X600, THERMOSTAT, IRRIGATION, WEATHER, CAMERA }

    /** Initial state tags per type; {a-b} expands to a..b, '_' in a value is a space. */
    static final String[][] LAYOUTS = {
        {"WebRelay", "relaystate=0 inputstate=0"},
        {"WebRelay Quad", "relay{1-4}state=0"},
        {"X-310", "relay{1-4}state=0 input{1-4}state=0 sensor{1-2}temp=71.6 sensor{3-4}temp=x.x extvar{0-3}=0.00 vin=24.1 units=F"},
        {"X-332", "relay{1-16}state=0 input{1-18}state=0 count{1-2}=0 an{1-4}state=0.00 sensor{1-2}temp=71.6 sensor{3-4}temp=x.x extvar{1-5}=0.00 vin=24.1 units=F"},
        {"X-320 Web-Enabled Instrumentation", "io1dir=1 io2dir=0 io{1-2}state=0 count{1-2}=0 an1state=2.50 an2state=1.25 an3state=0.00 an4state=1"
                + " sensor{1-2}temp=71.6 sensor{3-6}temp=x.x frequency=0.0 extvar{0-3}=0.00 vin=24.1 units=F"},
        {"Thermostat", "indoorTemp=70.5 outdoorTemp=55.0 setTemp=72.0 humidity=40 heatMode=1 fanMode=1 heat=0 cool=0 fan=0 filtChng=42 hold=0"
                + " minTemp=05:42_68.1 maxTemp=14:10_71.3 minTempY=04:55_67.0 maxTempY=15:20_72.4 units=F"},
        {"Irrigation", "runMode=1 prgmsRunning=0 zone{1-10}=0 sensor1temp=64.0 units=F"},
        {"X-320M", "temp=68.5 humidity=45 dewPoint=0 heatIndex=0 windChill=0 tempH=68.5 tempL=68.5 tempHY=75.2 tempLY=52.1"
                + " humidityH=45 humidityL=45 humidityHY=60 humidityLY=30 windSpd=5.2 windDir=225 windGust=9.8 windGustDir=240"
                + " rainTot=12.34 rain1h=0.00 rainToday=0.10 rain7d=1.25 solarRad=350 barPressure=29.92 presN1=29.91 presN3=29.90"
                + " presN6=29.88 presN9=29.86 presN12=29.85 presN15=29.83 presN24=29.80 aux1=0.0 aux2=0.0"},
        {"Axis Camera", "pan=0.00 tilt=0.00 zoom=1 focus=5000"},
    };
    /** X-4xx I/O: tag, ioTypeID, I/O number, name, units, controls.json style, initial value. */
    static final String[][] X4_IO = {
        {"relay1", "1", "1", "Relay 1", "", "", "0"}, {"relay2", "1", "2", "Relay 2", "", "", "0"},
        {"relay3", "1", "3", "Relay 3", "", "", "0"}, {"relay4", "1", "4", "Relay 4", "", "", "0"},
        {"digitalInput1", "2", "1", "Input 1", "", "", "0"}, {"digitalInput2", "2", "2", "Input 2", "", "", "0"},
        {"analogInput1", "9", "1", "Analog 1", "V", "", "2.50"}, {"oneWireSensor1", "6", "1", "Temp 1", "F", "", "72.5"},
        {"register1", "10", "1", "Mode", "", "buttons", "0.00"}, {"register2", "10", "2", "Setpoint", "", "updown", "21.50"},
        {"vin", "11", "0", "Supply Voltage", "V", "", "24.1"},
        {"count1", "3", "1", "Counter 1", "", "", "0"}, {"analogOutput1", "8", "1", "Output 1", "V", "updown", "0.00"},
    };
    /** X-600M I/O: name (its state tag), type code of the getIOsInfoJSON.php rows, units, initial value. */
    static final String[][] X600_IO = {
        {"Relay1", "1", "", "0"}, {"Relay2", "1", "", "0"}, {"Input1", "2", "", "0"}, {"Temp1", "6", "F", "72.5"},
        {"Analog1", "9", "V", "2.50"}, {"Var1", "10", "", "0.00"}, {"Vin", "11", "V", "12.0"}, {"Switch1", "19", "", "0"},
    };
    static final String[] MODELS = {"WebRelay=1", "WebRelay Quad=3", "X-310=4", "X-320 Web-Enabled Instrumentation=11",
        "X-320M Meteorological Station Controller=12", "X-332=15", "X-600M=26", "X-300 (Thermostat)=27",
        "SmartStorm Irrigation Controller=38", "X-410=46", "X-400=48", "X-420=49", "X-418=50", "X-405=51", "X-430=52",
        "X-406=53", "X-408=54", "X-404=55", "X-407=56"};
    /** Irrigation programs A..D: stations in order, and minutes per station. */
    static final int[][] PROGRAMS = {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
    /**
     * The four programs, the order of their stations and their minutes per station are fixed in
     * these two tables, and no request or config key changes them, where a real irrigation
     * controller runs the programs that were set up on it; only rMode, stopN, advanceN and zoneN
     * act on them.
     */
    static final int[] PROGRAM_MINUTES = {10, 10, 15, 5};
    static final Pattern RANGE = Pattern.compile("\\{(\\d+)-(\\d+)\\}");
    static final SecureRandom RANDOM = new SecureRandom();

    public static final class Dev {
        public final String name, type;
        final Kind kind;
        int port;
        final String setupPw, controlPw, user, mac, ip;
        final byte[] macBytes;
        final int model;
        final boolean wifi;
        final double pulseDefault;
        final Map<String, String> st = new LinkedHashMap<>();
        final Map<String, String> cfg = new LinkedHashMap<>();
        final Map<String, Long> pulseEnd = new HashMap<>();
        final LinkedHashSet<String> sessions = new LinkedHashSet<>();
        final List<String> log = new ArrayList<>(), syslog = new ArrayList<>();
        final List<String[]> presets = new ArrayList<>();
        final long[] zoneEnd = new long[11], programEnd = new long[4];
        final int[] programStep = {-1, -1, -1, -1};
        double panSpeed, tiltSpeed, zoomSpeed;
        long camTime = System.currentTimeMillis();
        int frame;

        Dev(String name, Map<String, String> s, String bind) {
            this.name = name;
            type = required(s, "type");
            port = Integer.parseInt(required(s, "port"));
            setupPw = take(s, "setupPassword", "");
            controlPw = take(s, "controlPassword", "");
            user = take(s, "user", "admin");
            int hash = name.hashCode();
            mac = take(s, "mac", String.format("02:00:%02X:%02X:%02X:%02X", hash >> 24 & 255, hash >> 16 & 255, hash >> 8 & 255, hash & 255))
                    .replace('-', ':').toUpperCase(Locale.ROOT);
            macBytes = new byte[6];
            String[] mp = mac.split(":");
            for (int i = 0; i < 6; i++) {
                macBytes[i] = (byte) Integer.parseInt(mp[i], 16);
            }
            ip = take(s, "ip", bind);
            wifi = Boolean.parseBoolean(take(s, "wifi", "false"));
            pulseDefault = Double.parseDouble(take(s, "pulseTime", "1.5"));
            int m = -1;
            for (String e : MODELS) {
                if (e.startsWith(type + "=")) {
                    m = Integer.parseInt(e.substring(type.length() + 1));
                }
            }
            model = Integer.parseInt(take(s, "model", String.valueOf(m)));
            cfg.put("factoryDefault", take(s, "factoryDefault", "false"));
            cfg.put("acks", "0");
            cfg.put("net.dhcp", "0");
            cfg.put("net.cloud", "0");
            cfg.put("net.ip", ip);
            kind = type.equals("WebRelay") || type.equals("WebRelay Quad") ? Kind.LEGACY
                    : type.startsWith("X-320M") ? Kind.WEATHER
                    : type.equals("X-310") || type.equals("X-332") || type.equals("X-320 Web-Enabled Instrumentation") ? Kind.CLASSIC
                    : type.startsWith("X-4") ? Kind.X4 : type.equals("X-600M") ? Kind.X600
                    : type.contains("Thermostat") ? Kind.THERMOSTAT : type.contains("Irrigation") ? Kind.IRRIGATION
                    : type.equals("Axis Camera") ? Kind.CAMERA : null;
            if (kind == null) {
                throw new IllegalArgumentException("unsupported device type: " + type);
            }
            if (kind == Kind.X4) {
                for (String[] io : X4_IO) {
                    st.put(io[0], io[6]);
                }
            } else if (kind == Kind.X600) {
                for (String[] io : X600_IO) {
                    st.put(io[0], io[3]);
                }
            } else {
                String key = kind == Kind.THERMOSTAT ? "Thermostat" : kind == Kind.IRRIGATION ? "Irrigation" : kind == Kind.WEATHER ? "X-320M" : type;
                for (String[] l : LAYOUTS) {
                    if (l[0].equals(key)) {
                        layout(l[1]);
                    }
                }
            }
            if (kind == Kind.CAMERA) {
                for (String p : take(s, "presets", "Home:0:0:1,Door:-45:-10:2500").split(",")) {
                    presets.add(p.split(":"));
                }
            } else {
                st.put("serialNumber", mac);
                for (int i = 0; i < 100; i++) {
                    cfg.put("event." + i, "0;0;0;0;0;0;0;0;;0;0;");
                }
            }
            if (kind == Kind.THERMOSTAT) {
                String[] hours = {"6", "8", "18", "22"}, heat = {"68", "62", "68", "62"}, cool = {"75", "80", "75", "78"};
                for (int i = 0; i < 28; i++) {
                    cfg.put("seven.h" + i, heat[i / 7]);
                    cfg.put("seven.c" + i, cool[i / 7]);
                    cfg.put("seven.z" + i, hours[i / 7]);
                    cfg.put("seven.y" + i, "0");
                }
                cfg.put("seven.sUnits", "0");
                cfg.put("seven.progEnbl", "1");
            }
            for (Map.Entry<String, String> e : s.entrySet()) {
                if (!st.containsKey(e.getKey())) {
                    throw new IllegalArgumentException(name + ": unknown key " + e.getKey());
                }
                st.put(e.getKey(), e.getValue());
            }
            sys("started as " + type + (kind == Kind.LEGACY ? " (legacy)" : ""));
        }

        static String required(Map<String, String> s, String k) {
            String v = s.remove(k);
            if (v == null) {
                throw new IllegalArgumentException("device without " + k);
            }
            return v;
        }

        static String take(Map<String, String> s, String k, String def) {
            String v = s.remove(k);
            return v == null ? def : v;
        }

        void layout(String spec) {
            for (String item : spec.split(" ")) {
                int eq = item.indexOf('=');
                String k = item.substring(0, eq), v = item.substring(eq + 1).replace('_', ' ');
                Matcher r = RANGE.matcher(k);
                if (r.find()) {
                    for (int i = Integer.parseInt(r.group(1)); i <= Integer.parseInt(r.group(2)); i++) {
                        st.put(k.replace(r.group(), String.valueOf(i)), v);
                    }
                } else {
                    st.put(k, v);
                }
            }
        }

        // ------------------------------------------------------------ public API for tests

        public int port() {
            return port;
        }

        /** A state tag (relay1state, setTemp, zone3, pan...) or another value: factoryDefault, acks,
         *  net.ip/net.dhcp/net.cloud/net.token/net.ssid/..., event.N, seven.h0/.../progEnbl. */
        public synchronized String get(String key) {
            refresh();
            return st.containsKey(key) ? st.get(key) : cfg.get(key);
        }

        public synchronized void set(String key, String value) {
            refresh();
            if (st.containsKey(key)) {
                Matcher m = Pattern.compile("io(\\d+)state").matcher(key);
                if (m.matches() && "0".equals(st.get(key)) && "1".equals(value) && st.containsKey("count" + m.group(1))) {
                    st.put("count" + m.group(1), String.valueOf(Long.parseLong(st.get("count" + m.group(1))) + 1));
                }
                st.put(key, value);
                pulseEnd.remove(key);
            } else {
                cfg.put(key, value);
            }
            refresh();
        }

        /** The command log lines (log.txt / log1.txt). */
        public synchronized List<String> log() {
            return new ArrayList<>(log);
        }

        // ------------------------------------------------------------ state

        /** The number in a tag's value: its last word without units ("05:42 68.1" -> 68.1, "2.50V" -> 2.5). */
        double num(String tag) {
            try {
                String v = st.get(tag);
                return Double.parseDouble(v.substring(v.lastIndexOf(' ') + 1).replaceAll("[^0-9.+-]", ""));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        static String f1(double v) {
            return String.format(Locale.US, "%.1f", v);
        }

        static String time(long ms, String pattern) {
            return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
        }

        void log(String line) {
            log.add(time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " " + line);
            if (log.size() > 500) {
                log.remove(0);
            }
        }

        void sys(String line) {
            syslog.add(time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " " + line);
            if (syslog.size() > 500) {
                syslog.remove(0);
            }
        }

        void refresh() {
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, Long>> it = pulseEnd.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> e = it.next();
                if (now >= e.getValue()) {
                    st.put(e.getKey(), "0");
                    log(e.getKey() + " pulse ended");
                    it.remove();
                }
            }
            if (kind == Kind.THERMOSTAT) {
                // indoorTemp and outdoorTemp change only through set() or the config, so heat or
                // cool being on never warms or cools the room here, unlike a real thermostat; a
                // test has to move indoorTemp itself to see heat or cool switch off, e.g. setTemp
                // 72.0 with heatMode 1 keeps heat at 1 until indoorTemp reaches 71.5 or more.
                double in = num("indoorTemp"), set = num("setTemp");
                int mode = (int) num("heatMode");
                boolean heat = (mode == 1 || mode == 3) && in < set - 0.5, cool = (mode == 2 || mode == 3) && in > set + 0.5;
                st.put("heat", heat ? "1" : "0");
                st.put("cool", cool ? "1" : "0");
                st.put("fan", heat || cool || num("fanMode") == 0 ? "1" : "0");
                String hm = time(now, "HH:mm");
                if (in < num("minTemp")) {
                    st.put("minTemp", hm + " " + f1(in));
                }
                if (in > num("maxTemp")) {
                    st.put("maxTemp", hm + " " + f1(in));
                }
            } else if (kind == Kind.IRRIGATION) {
                for (int p = 0; p < 4; p++) {
                    while (programStep[p] >= 0 && now >= programEnd[p]) {
                        nextStep(p, programEnd[p]);
                    }
                }
                int running = 0;
                for (int p = 0; p < 4; p++) {
                    running |= programStep[p] >= 0 ? 1 << p : 0;
                }
                st.put("prgmsRunning", String.valueOf(running));
                for (int z = 1; z <= 10; z++) {
                    long end = zoneEnd[z];
                    for (int p = 0; p < 4; p++) {
                        if (programStep[p] >= 0 && PROGRAMS[p][programStep[p]] == z) {
                            end = Math.max(end, programEnd[p]);
                        }
                    }
                    st.put("zone" + z, String.valueOf(end > now ? (end - now + 999) / 1000 : 0));
                }
            } else if (kind == Kind.WEATHER) {
                // temp, humidity, windSpd and the rain and pressure tags never change on their
                // own, only through set() or the config, unlike a station whose sensors update its
                // readings; dewPoint, heatIndex, windChill and the daily highs and lows are
                // recomputed from those stored values on each refresh.
                double t = num("temp"), rh = Math.max(1, num("humidity")), v = num("windSpd"), c = (t - 32) * 5 / 9;
                double g = Math.log(rh / 100) + 17.62 * c / (243.12 + c);
                st.put("dewPoint", f1(243.12 * g / (17.62 - g) * 9 / 5 + 32));
                st.put("heatIndex", f1(t < 80 ? t : -42.379 + 2.04901523 * t + 10.14333127 * rh - 0.22475541 * t * rh
                        - 0.00683783 * t * t - 0.05481717 * rh * rh + 0.00122874 * t * t * rh + 0.00085282 * t * rh * rh
                        - 0.00000199 * t * t * rh * rh));
                st.put("windChill", f1(t > 50 || v < 3 ? t : 35.74 + 0.6215 * t - 35.75 * Math.pow(v, 0.16) + 0.4275 * t * Math.pow(v, 0.16)));
                st.put("tempH", f1(Math.max(num("tempH"), t)));
                st.put("tempL", f1(Math.min(num("tempL"), t)));
                st.put("humidityH", String.valueOf(Math.round(Math.max(num("humidityH"), rh))));
                st.put("humidityL", String.valueOf(Math.round(Math.min(num("humidityL"), rh))));
            } else if (kind == Kind.CAMERA) {
                double dt = (now - camTime) / 1000.0;
                camTime = now;
                st.put("pan", String.format(Locale.US, "%.2f", clamp(num("pan") + panSpeed * 0.5 * dt, -180, 180)));
                st.put("tilt", String.format(Locale.US, "%.2f", clamp(num("tilt") + tiltSpeed * 0.5 * dt, -90, 90)));
                st.put("zoom", String.valueOf(Math.round(clamp(num("zoom") + zoomSpeed * 20 * dt, 1, 9999))));
            }
        }

        static double clamp(double v, double lo, double hi) {
            return Math.max(lo, Math.min(hi, v));
        }

        void nextStep(int p, long from) {
            programStep[p]++;
            if (programStep[p] >= PROGRAMS[p].length) {
                programStep[p] = -1;
                log("program " + (char) ('A' + p) + " finished");
            } else {
                programEnd[p] = from + PROGRAM_MINUTES[p] * 60000L;
            }
        }

        String xml(boolean showUnits) {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><datavalues>");
            for (Map.Entry<String, String> e : st.entrySet()) {
                String v = e.getValue();
                if (showUnits && kind == Kind.X4) {
                    for (String[] io : X4_IO) {
                        v += io[0].equals(e.getKey()) && !v.startsWith("x") ? io[4] : "";
                    }
                }
                b.append('<').append(e.getKey()).append('>').append(esc(v)).append("</").append(e.getKey()).append('>');
            }
            return b.append("</datavalues>").toString();
        }

        // ------------------------------------------------------------ commands

        void command(Map<String, String> q) {
            for (Map.Entry<String, String> e : q.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                if (k.equals("noreply") || k.equals("token") || k.equals("showUnits") || k.startsWith("pulseTime") || k.endsWith("PulseTime")) {
                    continue;
                }
                String relay = relayTag(k);
                Matcher m = Pattern.compile("([a-zA-Z]+?)(\\d+)").matcher(k);
                String base = m.matches() ? m.group(1) : k, n = m.matches() ? m.group(2) : "";
                if (relay != null) {
                    relay(relay, v, q, k);
                } else if ((kind == Kind.CLASSIC || kind == Kind.LEGACY) && base.equals("extvar") && st.containsKey(k)
                        || kind == Kind.X4 && (base.equals("register") || base.equals("analogOutput")) && st.containsKey(k)) {
                    value(k, v);
                } else if (kind == Kind.X600 && k.endsWith("State") && ioType(k.substring(0, k.length() - 5)).matches("8|10")) {
                    value(k.substring(0, k.length() - 5), v);
                } else if (base.equals("count") && st.containsKey(k) && v.equals("0")) {
                    st.put(k, "0");
                    log(k + " cleared");
                } else if (kind == Kind.THERMOSTAT && thermostat(k, v)) {
                    log(k + "=" + v);
                } else if (kind == Kind.IRRIGATION && irrigation(base, n, v)) {
                    log(k + "=" + v);
                } else {
                    sys("ignored command " + k + "=" + v);
                }
            }
        }

        String ioType(String name) {
            for (String[] io : X600_IO) {
                if (io[0].equals(name)) {
                    return io[1];
                }
            }
            return "";
        }

        String relayTag(String k) {
            Matcher m = Pattern.compile("relay(\\d*)State").matcher(k);
            if (m.matches()) {
                if (st.containsKey("relay" + m.group(1) + "state")) {
                    return "relay" + m.group(1) + "state";
                }
                if ("1".equals(st.get("io" + m.group(1) + "dir"))) {
                    return "io" + m.group(1) + "state";   // an X-320 digital I/O set as output
                }
                if (kind == Kind.X4 && st.containsKey("relay" + m.group(1))) {
                    return "relay" + m.group(1);
                }
            }
            if (kind == Kind.X4 && k.matches("(relay|digitalIO)\\d+") && st.containsKey(k)) {
                return k;
            }
            if (kind == Kind.X600 && k.endsWith("State") && ioType(k.substring(0, k.length() - 5)).equals("1")) {
                return k.substring(0, k.length() - 5);
            }
            return null;
        }

        void relay(String tag, String v, Map<String, String> q, String k) {
            String was = st.get(tag);
            pulseEnd.remove(tag);
            switch (v) {
                case "0":
                case "1":
                    st.put(tag, v);
                    break;
                case "2":
                    String t = q.get("pulseTime" + k.replaceAll("\\D", ""));
                    t = t != null ? t : q.get(k.replace("State", "") + "PulseTime");
                    t = t != null ? t : q.get("pulseTime");
                    double secs = pulseDefault;
                    try {
                        secs = t == null ? secs : Double.parseDouble(t);
                    } catch (NumberFormatException e) {
                        sys("bad pulse time " + t);
                    }
                    st.put(tag, "1");
                    pulseEnd.put(tag, System.currentTimeMillis() + Math.round(secs * 1000));
                    log(tag + " pulse " + secs + " s");
                    return;
                case "5":
                    st.put(tag, "1".equals(was) ? "0" : "1");
                    break;
                default:
                    sys("ignored relay value " + k + "=" + v);
                    return;
            }
            log(tag + " " + was + " -> " + st.get(tag));
        }

        void value(String tag, String v) {
            try {
                st.put(tag, String.format(Locale.US, "%.2f", Double.parseDouble(v)));
                log(tag + "=" + st.get(tag));
            } catch (NumberFormatException e) {
                sys("ignored value " + tag + "=" + v);
            }
        }

        boolean thermostat(String k, String v) {
            try {
                switch (k) {
                    case "setTemp":
                        st.put(k, f1(Double.parseDouble(v)));
                        return true;
                    case "heatMode":
                    case "fanMode":
                        int mode = Integer.parseInt(v);
                        if (mode < 0 || mode > (k.equals("heatMode") ? 3 : 1)) {
                            return false;
                        }
                        st.put(k, String.valueOf(mode));
                        return true;
                    case "hold":
                        st.put(k, v.equals("1") && st.get(k).equals("0") ? "1" : "0");
                        return true;
                    case "rstFilt":
                        if (v.equals("1")) {
                            st.put("filtChng", "90");
                        }
                        return v.equals("1");
                    default:
                        return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        boolean irrigation(String base, String n, String v) {
            long now = System.currentTimeMillis();
            int i;
            try {
                i = n.isEmpty() ? 0 : Integer.parseInt(n);
                Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return false;
            }
            if (base.equals("rMode") && n.isEmpty()) {
                st.put("runMode", v.equals("0") ? "0" : "1");
                if (v.equals("0")) {
                    Arrays.fill(programStep, -1);
                    Arrays.fill(zoneEnd, 0);
                }
                return true;
            }
            if ((base.equals("stop") || base.equals("advance")) && i >= 1 && i <= 4 && v.equals("1")) {
                if (base.equals("stop")) {
                    programStep[i - 1] = -1;
                } else if (st.get("runMode").equals("0")) {
                    sys("program " + (char) ('A' + i - 1) + " not started: run mode suspended");
                } else {
                    nextStep(i - 1, now);
                }
                return true;
            }
            if (base.equals("zone") && i >= 1 && i <= 10) {
                int minutes = Integer.parseInt(v);
                zoneEnd[i] = minutes > 0 ? now + minutes * 60000L : 0;
                for (int p = 0; p < 4 && minutes == 0; p++) {
                    if (programStep[p] >= 0 && PROGRAMS[p][programStep[p]] == i) {
                        nextStep(p, now);
                    }
                }
                return true;
            }
            return false;
        }

        // ------------------------------------------------------------ HTTP routes

        boolean control(Req r) {
            String pw = r.password();
            return controlPw.isEmpty() || controlPw.equals(pw) || !setupPw.isEmpty() && setupPw.equals(pw);
        }

        boolean setup(Req r) {
            return setupPw.isEmpty() ? control(r) : setupPw.equals(r.password());
        }

        boolean cameraAuth(Req r) {
            String[] b = r.basic();
            return setupPw.isEmpty() || b != null && b[0].equals(user) && b[1].equals(setupPw);
        }

        Resp deny(Req r) {
            sys("authentication failed for " + r.path);
            Resp resp = new Resp(401, "text/html", "<html><body><h1>401 Unauthorized</h1></body></html>\r\n");
            resp.extra = "WWW-Authenticate: Basic realm=\"" + name + "\"\r\n";
            return resp;
        }

        static Resp text(String s) {
            return new Resp(200, "text/plain", s);
        }

        Resp route(Req r) {
            refresh();
            String p = r.path.equals("/") ? "/index.html" : r.path;
            if (kind == Kind.CAMERA) {
                if (!cameraAuth(r)) {
                    return deny(r);
                }
                if (p.equals("/axis-cgi/com/ptz.cgi")) {
                    return ptz(r.q);
                }
                return p.equals("/index.html") ? page("Camera", st) : new Resp(404, "text/plain", "Not found\r\n");
            }
            if (kind == Kind.X600) {
                if (p.equals("/login.php")) {
                    return login(r);
                }
                if (r.cookie("LOGINID") == null || !sessions.contains(r.cookie("LOGINID"))) {
                    sys("no login session for " + p);
                    return new Resp(403, "text/plain", "Login required\r\n");
                }
            }
            boolean ctl = kind == Kind.X600 || control(r), adm = kind == Kind.X600 || setup(r);
            boolean x4 = kind == Kind.X4, x600 = kind == Kind.X600, thermo = kind == Kind.THERMOSTAT;
            switch (p) {
                case "/state.xml":
                case "/stateFull.xml":
                    if (!ctl) {
                        return deny(r);
                    }
                    command(r.q);
                    refresh();
                    return new Resp(200, "text/xml", xml("1".equals(r.q.get("showUnits"))) + "\r\n");
                case "/index.html":
                    return ctl ? page("Control", st) : deny(r);
                case "/log.txt":
                case "/log1.txt":
                    if (p.equals("/log1.txt") != x600) {
                        break;
                    }
                    return ctl ? text(String.join("\r\n", log) + "\r\n") : deny(r);
                case "/syslog.txt":
                    return adm ? text(String.join("\r\n", syslog) + "\r\n") : deny(r);
                case "/setup.html":
                    if (!adm) {
                        return deny(r);
                    }
                    Map<String, String> s = new LinkedHashMap<>();
                    s.put("type", type);
                    s.put("mac", mac);
                    for (Map.Entry<String, String> e : cfg.entrySet()) {
                        if (!e.getKey().startsWith("event.") && !e.getKey().startsWith("seven.")) {
                            s.put(e.getKey(), e.getValue());
                        }
                    }
                    return page("Setup", s);
                case "/adv-network.srv":
                    if (!adm) {
                        return deny(r);
                    }
                    Map<String, String> f = new LinkedHashMap<>(r.q);
                    form(r.body, f);
                    f.remove("token");
                    for (Map.Entry<String, String> e : f.entrySet()) {
                        cfg.put("net." + e.getKey(), e.getValue());
                    }
                    sys("network settings saved: " + f.keySet());
                    return text("Saved " + f.size() + " network settings\r\n");
                case "/eventSetup.html":
                case "/eventSetup.srv":
                    if (!adm) {
                        return deny(r);
                    }
                    return p.endsWith(".srv") ? saved(r.q, "event.", "e") : formPage("eventSetup", "event.", "e");
                case "/sevenSetup.html":
                    if (!thermo) {
                        break;
                    }
                    return adm ? formPage("sevenSetup", "seven.", "") : deny(r);
                case "/sevenSetup.srv":
                    if (!thermo) {
                        break;
                    }
                    return ctl ? saved(r.q, "seven.", "") : deny(r);
                case "/io.json":
                case "/controls.json":
                    if (!x4) {
                        break;
                    }
                    return ctl ? new Resp(200, "application/json", p.equals("/io.json") ? ioJson() : controlsJson()) : deny(r);
                case "/io/getIOsInfoJSON.php":
                    if (!x600) {
                        break;
                    }
                    StringBuilder b = new StringBuilder("{\"aaData\":[");
                    for (int i = 0; i < X600_IO.length; i++) {
                        String[] io = X600_IO[i];
                        b.append(i > 0 ? "," : "").append('[').append(json(String.valueOf(i))).append(',').append(json(st.get(io[0])))
                                .append(',').append(json(io[0])).append(',').append(json(io[2])).append(",\"\",\"\",\"\",\"\",\"\",")
                                .append(json(io[1])).append(']');
                    }
                    return new Resp(200, "application/json", b.append("]}\r\n").toString());
                default:
                    break;
            }
            return new Resp(404, "text/plain", "Not found\r\n");
        }

        Resp login(Req r) {
            Map<String, String> f = new LinkedHashMap<>(r.q);
            form(r.body, f);
            if (!user.equals(f.get("username")) || !setupPw.equals(f.get("password"))) {
                sys("login failed for user " + f.get("username"));
                return new Resp(403, "text/html", "<html><body>Login failed</body></html>\r\n");
            }
            String id = new java.math.BigInteger(64, RANDOM).toString(16);
            sessions.add(id);
            if (sessions.size() > 64) {
                sessions.remove(sessions.iterator().next());
            }
            sys("login " + user);
            Resp resp = new Resp(200, "text/html", "<html><body>Logged in as " + esc(user) + "</body></html>\r\n");
            resp.extra = "Set-Cookie: LOGINID=" + id + "; path=/\r\n";
            return resp;
        }

        /** An HTML form whose inputs are the values under prefix (eventSetup: e0..e99, sevenSetup: h0..progEnbl). */
        Resp formPage(String id, String prefix, String namePrefix) {
            StringBuilder b = new StringBuilder("<html><head><title>" + esc(name) + "</title></head><body><form id=\"" + id
                    + "\" action=\"" + id + ".srv\" method=\"get\">\r\n");
            for (Map.Entry<String, String> e : cfg.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    b.append("<input type=\"text\" name=\"").append(namePrefix).append(e.getKey().substring(prefix.length()))
                            .append("\" value=\"").append(esc(e.getValue())).append("\">\r\n");
                }
            }
            return new Resp(200, "text/html", b.append("</form></body></html>\r\n").toString());
        }

        /** Stores the query values whose names exist under prefix and answers with them. */
        Resp saved(Map<String, String> q, String prefix, String namePrefix) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : q.entrySet()) {
                String key = prefix + (e.getKey().startsWith(namePrefix) ? e.getKey().substring(namePrefix.length()) : "");
                if (cfg.containsKey(key)) {
                    cfg.put(key, e.getValue());
                    b.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
                } else if (!e.getKey().equals("noreply") && !e.getKey().equals("token")) {
                    sys("ignored setting " + e.getKey());
                }
            }
            log(prefix.substring(0, prefix.length() - 1) + " settings saved: " + b.toString().replace("\r\n", " ").trim());
            return text(b.length() > 0 ? b.toString() : "Nothing saved\r\n");
        }

        Resp page(String title, Map<String, String> values) {
            StringBuilder b = new StringBuilder("<html><head><title>" + esc(name) + " " + title + "</title></head><body><h1>"
                    + esc(name) + "</h1><h2>" + title + "</h2><table>\r\n");
            for (Map.Entry<String, String> e : values.entrySet()) {
                b.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(esc(e.getValue())).append("</td></tr>\r\n");
            }
            return new Resp(200, "text/html", b.append("</table></body></html>\r\n").toString());
        }

        String ioJson() {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < X4_IO.length; i++) {
                String[] io = X4_IO[i];
                b.append(i > 0 ? "," : "").append(obj("enabled", "1", "name", io[3], "devID", "0", "ioTypeID", io[1], "devIONum", io[2],
                        "localIONum", io[2], "units", io[4], "relayPulseTime", String.valueOf(pulseDefault), "minVal", "0", "maxVal", "100",
                        "onStatusText", "On", "offStatusText", "Off", "mode", "0", "decimalPlaces", "2", "digInputMode", "0",
                        "measureOnTime", "0", "measureTotalOnTime", "0"));
            }
            return b.append("]\r\n").toString();
        }

        String controlsJson() {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < X4_IO.length; i++) {
                String style = X4_IO[i][5];
                if (style.isEmpty()) {
                    continue;
                }
                String btn = style.equals("buttons") ? "1" : "0", inc = style.equals("updown") ? "1" : "0";
                b.append(b.length() > 1 ? "," : "").append(obj("ioID", String.valueOf(i), "buttonValue1", "1.00", "buttonValue2", "0.00",
                        "buttonValue3", "2.00", "buttonValue4", "5.00", "buttonText1", "On", "buttonText2", "Off", "buttonText3", "Pulse",
                        "buttonText4", "Toggle", "buttonEnabled1", btn, "buttonEnabled2", btn, "buttonEnabled3", "0", "buttonEnabled4", "0",
                        "incButtonEnabled", inc, "decButtonEnabled", inc, "onTimeEnabled", "0", "totalOnTimeEnabled", "0", "countEnabled", "0"));
            }
            return b.append("]\r\n").toString();
        }

        // ------------------------------------------------------------ camera

        Resp ptz(Map<String, String> q) {
            String query = q.get("query");
            if ("limits".equals(query)) {
                // The limits are the same fixed numbers for every camera and follow neither the
                // presets nor any config key, while a real PTZ camera reports the range of its own
                // model; the autofocus line of the position answer is likewise always off.
                return text("MinPan=-180\r\nMaxPan=180\r\nMinTilt=-90\r\nMaxTilt=90\r\nMinZoom=1\r\nMaxZoom=9999\r\nMinFocus=1\r\nMaxFocus=9999\r\n");
            }
            if ("presetposall".equals(query)) {
                StringBuilder b = new StringBuilder("Preset Positions for camera 1\r\n");
                for (int i = 0; i < presets.size(); i++) {
                    b.append("presetposno").append(i + 1).append('=').append(presets.get(i)[0]).append("\r\n");
                }
                return text(b.toString());
            }
            try {
                for (Map.Entry<String, String> e : q.entrySet()) {
                    String v = e.getValue();
                    switch (e.getKey()) {
                        case "continuouspantiltmove":
                            panSpeed = clamp(Double.parseDouble(v.split(",")[0]), -100, 100);
                            tiltSpeed = clamp(Double.parseDouble(v.split(",")[1]), -100, 100);
                            break;
                        case "continuouszoommove":
                            zoomSpeed = clamp(Double.parseDouble(v), -100, 100);
                            break;
                        case "zoom":
                        case "focus":
                            st.put(e.getKey(), String.valueOf(Math.round(clamp(Double.parseDouble(v), 1, 9999))));
                            zoomSpeed = e.getKey().equals("zoom") ? 0 : zoomSpeed;
                            break;
                        case "gotoserverpresetname":
                            String[] preset = null;
                            for (String[] pr : presets) {
                                preset = pr[0].equals(v) ? pr : preset;
                            }
                            if (preset == null) {
                                return new Resp(400, "text/plain", "Error: no preset named " + v + "\r\n");
                            }
                            st.put("pan", preset[1]);
                            st.put("tilt", preset[2]);
                            st.put("zoom", preset[3]);
                            panSpeed = tiltSpeed = zoomSpeed = 0;
                            break;
                        default:
                            if (!e.getKey().equals("query") && !e.getKey().equals("camera")) {
                                return new Resp(400, "text/plain", "Error: unknown parameter " + e.getKey() + "\r\n");
                            }
                    }
                    log(e.getKey() + "=" + v);
                }
            } catch (RuntimeException e) {
                return new Resp(400, "text/plain", "Error: bad value\r\n");
            }
            // position, in the camera's order
            return text("pan=" + st.get("pan") + "\r\ntilt=" + st.get("tilt") + "\r\nzoom=" + st.get("zoom") + "\r\nfocus="
                    + st.get("focus") + "\r\nautofocus=off\r\n");
        }

        /** One JPEG frame: a colour that changes every frame, a cross at the pan/tilt position, a
         *  square shrinking with the zoom, and the frame number in binary along the bottom. */
        synchronized byte[] frame() throws IOException {
            // Each frame is drawn from the stored state alone as a 160 by 120 test pattern, where
            // a real camera sends captured video; focus has no effect on the picture, and only
            // pan, tilt, zoom and the frame count change it.
            refresh();
            frame++;
            int w = 160, h = 120;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((frame * 7 % 360) / 360f, 0.6f, 0.9f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.BLACK);
            int x = (int) ((num("pan") + 180) / 360 * (w - 1)), y = (int) ((90 - num("tilt")) / 180 * (h - 12));
            g.fillRect(x - 6, y, 13, 1);
            g.fillRect(x, y - 6, 1, 13);
            int size = (int) (60 - 50 * (num("zoom") - 1) / 9998);
            g.drawRect(w / 2 - size / 2, (h - 12) / 2 - size / 2, size, size);
            for (int i = 0; i < 16; i++) {
                g.setColor((frame >> (15 - i) & 1) == 1 ? Color.WHITE : Color.DARK_GRAY);
                g.fillRect(i * 10, h - 10, 9, 9);
            }
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", b);
            return b.toByteArray();
        }

        // ------------------------------------------------------------ discovery

        byte[] discoveryReply(byte[] header) throws IOException {
            if (model < 0) {
                return null;
            }
            boolean def = Boolean.parseBoolean(cfg.get("factoryDefault")), dhcp = cfg.get("net.dhcp").equals("1");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(header);
            o.write(0x01);
            o.write(macBytes);
            o.write(0x01);   // flags 1: the HTTP port follows
            o.write((def ? 0x01 : 0) | (dhcp ? 0x02 | 0x08 : 0) | (cfg.get("net.cloud").equals("1") ? 0x04 : 0) | 0x20 | (def && wifi ? 0x40 : 0));
            o.write(new byte[]{(byte) (model >> 8), (byte) model});
            o.write(InetAddress.getByName(cfg.get("net.ip")).getAddress());
            o.write(new byte[]{(byte) (port >> 8), (byte) port, 0, 0});
            o.write(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 31));
            return o.toByteArray();
        }

        void applySetup(byte[] m, int h, boolean wifiMessage, InetAddress from) {
            try {
                int i = h + 7;
                boolean dhcp = m[i++] == 1, cloud = m[i++] == 1;
                String token = new String(m, i, 32, StandardCharsets.ISO_8859_1).replace("\0", "");
                i += 32;
                String[] addr = new String[5];
                for (int a = 0; a < 5; a++, i += 4) {
                    addr[a] = InetAddress.getByAddress(Arrays.copyOfRange(m, i, i + 4)).getHostAddress();
                }
                cfg.put("net.remoteVersion", String.valueOf(m[i]));
                cfg.put("net.remotePort", String.valueOf((m[i + 1] & 255) << 8 | m[i + 2] & 255));
                cfg.put("net.certPort", String.valueOf((m[i + 6] & 255) << 8 | m[i + 7] & 255));
                i += 8;
                String host = cString(m, i);
                i += host.length() + 2;
                if (wifiMessage) {
                    cfg.put("net.wifiSecurity", String.valueOf(m[i++]));
                    String ssid = cString(m, i);
                    cfg.put("net.ssid", ssid);
                    cfg.put("net.wifiPassword", cString(m, i + ssid.length() + 1));
                }
                cfg.put("net.remoteHost", host);
                cfg.put("net.dhcp", dhcp ? "1" : "0");
                cfg.put("net.cloud", cloud ? "1" : "0");
                cfg.put("net.token", token);
                if (!dhcp) {
                    cfg.put("net.ip", addr[0]);   // with DHCP the unit keeps the address it has
                }
                cfg.put("net.subnet", addr[1]);
                cfg.put("net.gateway", addr[2]);
                cfg.put("net.dns1", addr[3]);
                cfg.put("net.dns2", addr[4]);
                cfg.put("factoryDefault", "false");
                sys("setup message from " + from.getHostAddress() + " applied: dhcp=" + dhcp + " cloud=" + cloud + " ip=" + cfg.get("net.ip")
                        + (wifiMessage ? " ssid=" + cfg.get("net.ssid") : ""));
            } catch (IOException | RuntimeException e) {
                sys("malformed setup message from " + from.getHostAddress());
            }
        }

        static String cString(byte[] m, int i) {
            int e = i;
            while (m[e] != 0) {
                e++;
            }
            return new String(m, i, e - i, StandardCharsets.ISO_8859_1);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? "," : "").append(json(kv[i])).append(':').append(json(kv[i + 1]));
        }
        return b.append('}').toString();
    }
}
