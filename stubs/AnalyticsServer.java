/*
 * Stand-in for the analytics server, which can't be reached here; it is not that server. It serves
 * POST /data/handleMsg.do as ReportClient calls it, checks each packet's digest, decodes the
 * activation and event layouts that ReportClient writes, prints one line per packet and answers
 * {"code":0}, or a nonzero code of its own. Started alone:
 *   java stubs/AnalyticsServer.java 8080 1001:secret
 * and the SDK pointed at it with -Dgameanalytics.baseUrl=http://127.0.0.1:8080/data/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AnalyticsServer {
    /** Answered when the packet can't be read or its digest does not match the rest. */
    public static final int CODE_BAD_PACKET = 101;
    /** Answered to an activation whose appId and appSecret are not those of a known app. */
    public static final int CODE_UNKNOWN_APP = 102;

    private static final byte[] SALT = "REPLACE_WITH_SALT!".getBytes(StandardCharsets.US_ASCII);
    private static final String[] ACTIVATION_STRINGS = {"mac", "agentId", "platformId", "appVersion", "appSecret"};
    private static final String[] EVENT_STRINGS = {"mac", "agentId", "bigAgentId", "appVersion", "deviceInfo"};
    private static final String[] EVENT_TAIL_STRINGS = {"token", "userId", "serverId", "msg"};

    /** Every packet decoded so far, in arrival order, with the code it was answered. */
    public final BlockingQueue<Map<String, Object>> packets = new LinkedBlockingQueue<>();

    private final Map<Integer, String> apps;
    private final HttpServer server;

    public AnalyticsServer(int port, Map<Integer, String> apps) throws IOException {
        this.apps = apps;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/handleMsg.do", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> packet = new LinkedHashMap<>();
        int code;
        try {
            String hex = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "hex");
            code = decode(Base64.getDecoder().decode(hex), packet);
        } catch (RuntimeException e) {
            code = CODE_BAD_PACKET;
        }
        packet.put("code", code);
        System.out.println(packet);
        packets.add(packet);

        byte[] body = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Fills packet with the decoded fields and returns the code to answer. */
    private int decode(byte[] data, Map<String, Object> packet) {
        byte[] rest = Arrays.copyOfRange(data, 32, data.length);
        boolean digestHolds = new String(data, 0, 32, StandardCharsets.US_ASCII).equals(md5WithSalt(rest));
        ByteBuffer in = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
        int kind = in.getInt();
        if (kind != 1 && kind != 512) {
            packet.put("packet", "unknown " + kind);
            return CODE_BAD_PACKET;
        }
        packet.put("packet", kind == 1 ? "activation" : "event");
        packet.put("appId", in.getInt());
        packet.put("time", zeroPadded(in, 32));
        packet.put("channelType", in.getInt());
        for (String name : kind == 1 ? ACTIVATION_STRINGS : EVENT_STRINGS) {
            packet.put(name, zeroPadded(in, in.getInt()));
        }
        if (kind == 512) {
            packet.put("eventType", in.getInt());
            for (String name : EVENT_TAIL_STRINGS) {
                packet.put(name, zeroPadded(in, in.getInt()));
            }
        }
        if (!digestHolds) {
            return CODE_BAD_PACKET;
        }
        if (kind == 1 && !packet.get("appSecret").equals(apps.get(packet.get("appId")))) {
            return CODE_UNKNOWN_APP;
        }
        return 0;
    }

    private static String zeroPadded(ByteBuffer in, int size) {
        byte[] field = new byte[size];
        in.get(field);
        int end = size;
        while (end > 0 && field[end - 1] == 0) {
            end--;
        }
        return new String(field, 0, end, StandardCharsets.UTF_8);
    }

    private static String md5WithSalt(byte[] rest) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(rest);
            md5.update(SALT);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<Integer, String> apps = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] app = args[i].split(":", 2);
            apps.put(Integer.parseInt(app[0]), app[1]);
        }
        AnalyticsServer server = new AnalyticsServer(Integer.parseInt(args[0]), apps);
        System.out.println("analytics stand-in on http://127.0.0.1:" + server.port() + "/data/ for apps " + apps.keySet());
    }
}
