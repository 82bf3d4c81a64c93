// A stand-in for the network camera device: serves on 127.0.0.1 the camera's HTTP API (version, camList,
// switchcam, id_prod, formats, parameters, bw_mode, loadfactsetting, snap, peek, the DMshare camstate/ae/wb/reset)
// and its MJPEG stream (turned over, as the app expects), and answers the app's UDP discovery broadcast
// (command 10) with command 11.
// State is what the app set. Run: java stubs/camera/CameraStandIn.java --port 8085 --kind 2
//   --host ADDR   loopback address to serve on (default 127.0.0.1; the app's demo camera claims 127.0.0.1)
//   --port N      HTTP port (default 8085)           --kind 1|2|3|4   camera kind announced by `version` (default 2)
//   --name TEXT   name announced by `version`         --model TEXT     id_prod of kind 2 (default ICC50 W)
//   --api-port N  port announced by `version` for the API and stream (default: --port; for a forwarded port)
//   --udp ADDR    also listen for the discovery broadcast on ADDR:8086 (a 127.x.x.x address; off by default)
//   --stream-type rtsp   announce stream_type "rtsp": the MJPEG stream is served again over RTSP at
//                 rtsp://HOST:RTSP_PORT/live by stubs/rtsp/serve.py (GStreamer's RTSP server; run from the repository root)
//   --rtsp-port N RTSP port (default 8554)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
    static final String[] CAMERAS = {"Cam A", "Cam B"};
    // name -> {min, max, step, default} in the camera's own units
    static final Map<String, int[]> RANGES = new LinkedHashMap<>();
    static {
        RANGES.put("ae", new int[]{0, 1, 1, 1});
        RANGES.put("awb", new int[]{0, 1, 1, 0});
        RANGES.put("exposure", new int[]{10, 5000, 10, 300});
        RANGES.put("gain", new int[]{1, 20, 1, 20});
        RANGES.put("brightness", new int[]{25, 255, 1, 200});
        RANGES.put("gamma", new int[]{0, 16, 1, 1});
        RANGES.put("saturation", new int[]{0, 255, 1, 64});
        RANGES.put("contrast", new int[]{0, 128, 1, 64});
        RANGES.put("red", new int[]{200, 2048, 1, 1024});
        RANGES.put("green", new int[]{200, 2048, 1, 1024});
        RANGES.put("blue", new int[]{200, 2048, 1, 1024});
        RANGES.put("sharpness", new int[]{0, 255, 1, 128});
    }
    static final int[][] STILL = {{2048, 1536}, {640, 480}};
    static final int[][] LIVE = {{320, 240}, {640, 480}};

    final String host;
    final int port;
    int apiPort;
    final int kind;
    final String name;
    final String model;
    String streamType = "http";
    int rtspPort = 8554;
    int activeCamera = 0;
    int liveWidth = 320, liveHeight = 240;
    boolean mono = false;
    final List<Map<String, Integer>> params = new ArrayList<>();
    long frames = 0;

    CameraStandIn(String host, int port, int kind, String name, String model) {
        this.host = host;
        this.port = port;
        this.apiPort = port;
        this.kind = kind;
        this.name = name;
        this.model = model;
        for (int i = 0; i < CAMERAS.length; i++) params.add(defaults());
    }

    List<String> paramNames() {
        List<String> names = new ArrayList<>(List.of("ae", "awb"));
        if (kind >= 2) names.addAll(List.of("exposure", "gain", "brightness", "gamma", "saturation"));
        if (kind == 2) names.addAll(List.of("contrast", "red", "green", "blue", "sharpness"));
        return names;
    }

    Map<String, Integer> defaults() {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String p : paramNames()) m.put(p, RANGES.get(p)[3]);
        return m;
    }

    synchronized Map<String, Integer> current() {
        return params.get(activeCamera);
    }

    public static void main(String[] args) throws Exception {
        int port = 8085, kind = 2, apiPort = -1;
        String name = "Stand-in Camera", model = "ICC50 W", udp = null, host = "127.0.0.1", streamType = "http";
        int rtspPort = 8554;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--kind": kind = Integer.parseInt(args[i + 1]); break;
                case "--name": name = args[i + 1]; break;
                case "--model": model = args[i + 1]; break;
                case "--udp": udp = args[i + 1]; break;
                case "--host": host = args[i + 1]; break;
                case "--api-port": apiPort = Integer.parseInt(args[i + 1]); break;
                case "--stream-type": streamType = args[i + 1]; break;
                case "--rtsp-port": rtspPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        CameraStandIn camera = new CameraStandIn(host, port, kind, name, model);
        if (apiPort > 0) camera.apiPort = apiPort;
        camera.streamType = streamType;
        camera.rtspPort = rtspPort;
        camera.serve();
        if (streamType.equals("rtsp")) camera.serveRtsp();
        if (udp != null) camera.answerDiscovery(udp);
        System.out.println("camera stand-in (kind " + kind + ") on http://" + host + ":" + port + "/");
    }

    void serve() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback addresses only: " + host);
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 64);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        Thread awb = new Thread(this::autoWhiteBalance);
        awb.setDaemon(true);
        awb.start();
    }

    /** The MJPEG stream served again over RTSP by GStreamer's RTSP server (stubs/rtsp/serve.py), ended with this program. */
    void serveRtsp() throws IOException {
        Process rtsp = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp/serve.py", "http://" + host + ":" + port + "/live?upright",
                "--host", host, "--port", "" + rtspPort, "--path", "/live").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(rtsp::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(rtsp.getInputStream(), StandardCharsets.UTF_8));
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("rtsp://")) throw new IOException("RTSP server did not start: " + ready);
        Thread log = new Thread(() -> out.lines().forEach(System.err::println));
        log.setDaemon(true);
        log.start();
    }

    /** Answers command 10 (the app's discovery broadcast) with command 11 and the version object, to the sender. */
    void answerDiscovery(String address) throws IOException {
        InetAddress listen = InetAddress.getByName(address);
        if (!listen.isLoopbackAddress()) throw new IllegalArgumentException("loopback addresses only: " + address);
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(listen, 8086));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65507];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    if (!msg.replace(" ", "").contains("\"commandID\":10")) continue;
                    byte[] reply = ("{\"commandID\":11,\"version\":" + version() + "}\n").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    String version() {
        return "{\"version\":" + kind + ",\"name\":\"" + name + "\",\"ip\":\"" + host + "\",\"api_port\":\"" + apiPort + "\",\"api_path\":\"/\","
                + "\"stream_type\":\"" + streamType + "\",\"stream_port\":\"" + (streamType.equals("rtsp") ? rtspPort : apiPort) + "\",\"stream_path\":\"/live\"}";
    }

    synchronized String camState() {
        Map<String, Integer> p = current();
        return "{\"camera\":\"" + CAMERAS[activeCamera] + "\",\"islive\":true,\"ae\":" + (p.get("ae") == 1) + ",\"wb\":" + (p.get("awb") == 1) + "}";
    }

    String activeFormat() {
        return "[{\"name\":\"stream0\",\"enc\":\"mjpg\",\"width\":" + liveWidth + ",\"height\":" + liveHeight + "}]";
    }

    static int intIn(String body, String key, int fallback) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(-?\\d+)").matcher(body);
        return m.find() ? Integer.parseInt(m.group(1)) : fallback;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring(1);
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int v = query.matches("\\w+=-?\\d+") ? Integer.parseInt(query.substring(query.indexOf('=') + 1)) : -1;
            if (path.equals("live")) {
                stream(ex, query.equals("upright"));
                return;
            }
            String reply;
            synchronized (this) {
                Map<String, Integer> p = current();
                if (path.equals("version")) reply = version();
                else if (path.equals("camList")) reply = "{\"camera\":[\"" + String.join("\",\"", CAMERAS) + "\"]}";
                else if (path.equals("switchcam")) {
                    if (v >= 0 && v < CAMERAS.length) activeCamera = v;
                    reply = "{\"camera\":" + activeCamera + "}";
                }
                else if (path.equals("id_prod") && kind == 2) reply = "{\"id_prod\":\"" + model + "\"}";
                else if (path.equals("stillformatlist")) reply = formats(STILL, false);
                else if (path.equals("formatlist")) reply = formats(LIVE, true);
                else if (path.equals("activeformat")) {
                    if (method.equals("POST")) {
                        liveWidth = intIn(body, "width", liveWidth);
                        liveHeight = intIn(body, "height", liveHeight);
                    }
                    reply = activeFormat();
                } else if (path.equals("bw_mode")) {
                    if (method.equals("PUT")) mono = intIn(body, "bw_mode", 0) == 1;
                    reply = "{\"bw_mode\":" + (mono ? 1 : 0) + "}";
                } else if (path.equals("loadfactsetting") && method.equals("PUT") || path.equals("reset") && method.equals("PUT") && kind == 1) {
                    p.putAll(defaults());
                    reply = "{\"" + path + "\":1}";
                } else if (kind == 1 && path.equals("camstate")) reply = camState();
                else if (kind == 1 && (path.equals("ae") || path.equals("wb")) && !query.isEmpty()) {
                    p.put(path.equals("ae") ? "ae" : "awb", v == 1 ? 1 : 0);
                    reply = camState();
                } else if (kind == 1 && (path.equals("ae") || path.equals("aerange"))) reply = camState();
                else if (path.endsWith("range") && p.containsKey(path.substring(0, path.length() - 5))) {
                    int[] r = RANGES.get(path.substring(0, path.length() - 5));
                    reply = "{\"min\":" + r[0] + ",\"max\":" + r[1] + ",\"step\":" + r[2] + ",\"default\":" + r[3] + ",\"auto\":0}";
                } else if (p.containsKey(path)) {
                    if (method.equals("PUT")) {
                        int[] r = RANGES.get(path);
                        p.put(path, Math.max(r[0], Math.min(r[1], intIn(body, path, p.get(path)))));
                    }
                    reply = "{\"" + path + "\":" + p.get(path) + "}";
                } else if (path.equals("snap") || path.equals("peek")) {
                    int w = path.equals("peek") ? 160 : Math.max(16, v);
                    int h = w * 3 / 4;
                    for (int[] f : STILL) if (f[0] == w) h = f[1];
                    send(ex, 200, "image/jpeg", jpeg(frame(w, h, false)));
                    return;
                } else reply = null;
            }
            if (reply == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String formats(int[][] list, boolean live) {
        StringBuilder sb = new StringBuilder("[");
        for (int[] f : list) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{").append(live ? "\"enc\":2," : "").append("\"width\":").append(f[0]).append(",\"height\":").append(f[1])
                    .append(",\"desc\":\"").append(f[0]).append('x').append(f[1]).append("\"}");
        }
        return sb.append("]").toString();
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** The MJPEG live stream comes turned over, as the app expects of a camera's; with upright (for serve.py's RTSP) it doesn't. */
    void stream(HttpExchange ex, boolean upright) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=myboundary");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                byte[] data;
                synchronized (this) {
                    data = jpeg(frame(liveWidth, liveHeight, !upright));
                }
                out.write(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(data);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the stream
        }
    }

    /** A frame: colour bars scaled by the white balance and brightness, a bar that moves each frame, and the state as text; turned over, upside down. */
    synchronized BufferedImage frame(int w, int h, boolean turnedOver) {
        Map<String, Integer> p = current();
        long n = frames++;
        BufferedImage img = new BufferedImage(w, h, mono ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        if (turnedOver) {
            g.translate(0, h);
            g.scale(1, -1);
        }
        double level = p.getOrDefault("brightness", 200) / 255.0;
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};
        for (int i = 0; i < bars.length; i++) {
            Color c = bars[i];
            g.setColor(new Color(scale(c.getRed(), level * p.getOrDefault("red", 1024) / 1024.0),
                    scale(c.getGreen(), level * p.getOrDefault("green", 1024) / 1024.0),
                    scale(c.getBlue(), level * p.getOrDefault("blue", 1024) / 1024.0)));
            g.fillRect(i * w / bars.length, 0, w / bars.length + 1, h);
        }
        g.setColor(Color.BLACK);
        g.fillRect((int) (n * 4 % w), 0, Math.max(2, w / 40), h);
        try {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(9, h / 24)));
            int y = h / 12;
            g.drawString(name + " / " + CAMERAS[activeCamera] + " #" + n, 4, y);
            for (Map.Entry<String, Integer> e : p.entrySet()) {
                y += h / 20;
                g.drawString(e.getKey() + " " + e.getValue(), 4, y);
            }
        } catch (RuntimeException | Error e) {
            // no fonts on this host: the bars still show the state
        }
        g.dispose();
        return img;
    }

    static int scale(int c, double f) {
        return (int) Math.max(0, Math.min(255, c * f));
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** While auto white balance is on, the red, green and blue gains settle towards grey in a few steps. */
    void autoWhiteBalance() {
        while (true) {
            synchronized (this) {
                for (Map<String, Integer> p : params) {
                    if (p.getOrDefault("awb", 0) != 1 || !p.containsKey("red")) continue;
                    for (String c : new String[]{"red", "green", "blue"}) p.put(c, p.get(c) + (1024 - p.get(c)) / 2);
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
