// Storefront stand-in: the online-ordering site's agent API on 127.0.0.1, for runs and tests.
// Run: java stubs/Storefront.java [port=18080] [key=testkey]
// Agent routes check the x-agent-key header; /stub/* routes fill the queues and show what came in.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Storefront {
    final Deque<String> pending = new ArrayDeque<>();   // order JSON objects waiting for the agent
    final Deque<String> commands = new ArrayDeque<>();  // command JSON objects waiting for the agent
    final List<String> taken = new ArrayList<>();       // orders handed out, for /api/agent/orders
    final Map<String, List<String>> received = new HashMap<>(); // route -> bodies received
    final AtomicInteger commandSeq = new AtomicInteger();
    final String key;
    final HttpServer server;

    public Storefront(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        Storefront s = new Storefront(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? args[1] : "testkey");
        System.out.println("storefront stand-in on http://127.0.0.1:" + s.port());
    }

    synchronized void keep(String route, String body) {
        received.computeIfAbsent(route, k -> new ArrayList<>()).add(body);
        System.out.println(route + " " + body);
    }

    synchronized String handleLocked(String method, String path, Map<String, String> q, String body, String agentKey) {
        if (path.startsWith("/stub/")) {
            switch (method + " " + path) {
                case "POST /stub/pending": pending.add(body); return "{\"ok\":true,\"queued\":" + pending.size() + "}";
                case "POST /stub/command": {
                    String cmd = body.trim();
                    if (!cmd.contains("\"id\"")) cmd = "{\"id\":\"c" + commandSeq.incrementAndGet() + "\"," + cmd.substring(1);
                    commands.add(cmd);
                    return "{\"ok\":true,\"queued\":" + commands.size() + "}";
                }
                case "GET /stub/received": {
                    StringBuilder sb = new StringBuilder("{");
                    for (Map.Entry<String, List<String>> e : received.entrySet()) {
                        if (sb.length() > 1) sb.append(',');
                        sb.append('"').append(e.getKey()).append("\":[").append(String.join(",", e.getValue())).append(']');
                    }
                    return sb.append('}').toString();
                }
                default: return null;
            }
        }
        if (!key.equals(agentKey)) return "401{\"ok\":false,\"error\":\"bad agent key\"}";
        switch (method + " " + path) {
            case "GET /api/agent/pending": {
                String o = pending.poll();
                if (o == null) return "{\"ok\":true}";
                taken.add(o);
                return "{\"ok\":true,\"order\":" + o + "}";
            }
            case "GET /api/agent/orders": {
                int limit = Integer.parseInt(q.getOrDefault("limit", "500"));
                String since = q.getOrDefault("since", "");
                List<String> out = new ArrayList<>();
                for (String o : taken) if (field(o, "created_at").compareTo(since) >= 0 && out.size() < limit) out.add(o);
                return "{\"orders\":[" + String.join(",", out) + "]}";
            }
            case "GET /api/report/summary": {
                String from = q.getOrDefault("from", ""), to = q.getOrDefault("to", "") + "~";
                int n = 0; double total = 0;
                for (String o : taken) {
                    String at = field(o, "created_at");
                    if (at.compareTo(from) >= 0 && at.compareTo(to) <= 0) { n++; total += Double.parseDouble(field(o, "total").isEmpty() ? "0" : field(o, "total")); }
                }
                return "{\"ok\":true,\"from\":\"" + q.get("from") + "\",\"to\":\"" + q.get("to") + "\",\"orders\":" + n + ",\"total\":" + total + "}";
            }
            case "GET /api/agent/command": {
                String c = commands.poll();
                return c == null ? "{\"ok\":true}" : "{\"ok\":true,\"command\":" + c + "}";
            }
            case "POST /api/agent/status": case "POST /api/agent/command": case "POST /api/agent/state": case "POST /api/agent/menu":
                keep(path, body);
                return "{\"ok\":true}";
            default: return null;
        }
    }

    // The value of a top-level string or number field of a flat JSON text, "" when absent.
    static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\"");
        if (i < 0) return "";
        i = json.indexOf(':', i) + 1;
        while (Character.isWhitespace(json.charAt(i))) i++;
        if (json.charAt(i) == '"') return json.substring(i + 1, json.indexOf('"', i + 1));
        int j = i;
        while (j < json.length() && "-+.0123456789eE".indexOf(json.charAt(j)) >= 0) j++;
        return json.substring(i, j);
    }

    void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) q.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        String k = ex.getRequestHeaders().getFirst("x-agent-key");
        String reply = handleLocked(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, body, k == null ? "" : k.trim());
        int code = 200;
        if (reply == null) { code = 404; reply = "{\"ok\":false,\"error\":\"not found\"}"; }
        else if (reply.startsWith("401")) { code = 401; reply = reply.substring(3); }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
