// Cloud support server stand-in on 127.0.0.1, for runs and tests. As a licence server it always
// refuses: enrolment is refused and the entitlement it reports is never granted.
// Run: java stubs/CloudSupport.java [port=18090]
// /v1/* are the app's routes; /stub/* fill the command queue and show what came in.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudSupport {
    final Map<String, String> commands = new LinkedHashMap<>(); // id -> command JSON, in queue order
    final Map<String, String> acks = new LinkedHashMap<>();     // id -> ack body
    final List<String> reports = new ArrayList<>();             // diagnostics bodies
    final Map<String, byte[]> backups = new HashMap<>();        // auth (token or store key) -> latest zip
    String menu = "{\"v\":1,\"categories\":[]}";
    int seq;
    final HttpServer server;

    public CloudSupport(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CloudSupport s = new CloudSupport(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        System.out.println("cloud stand-in on http://127.0.0.1:" + s.server.getAddress().getPort());
    }

    synchronized Object route(String method, String path, String query, byte[] body, String auth) {
        String text = new String(body, StandardCharsets.UTF_8);
        String id = param(query, "id");
        switch (method + " " + path) {
            case "POST /stub/cmd": commands.put("c" + (++seq), text.trim()); return "{\"ok\":true,\"id\":\"c" + seq + "\"}";
            case "POST /stub/menu": menu = text; return "{\"ok\":true}";
            case "GET /stub/acks": {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, String> e : acks.entrySet()) sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":").append(e.getValue());
                return sb.append('}').toString();
            }
            case "GET /stub/reports": return "[" + String.join(",", reports) + "]";
            case "POST /v1/enroll": return "403{\"ok\":false,\"error\":\"activation refused\"}";
            case "GET /v1/cloud/entitlement":
                return "{\"ok\":true,\"status\":\"expired\",\"entitled\":false,\"reason\":\"trial_expired\",\"paidUntil\":null,\"trialEndsAt\":null,\"trialStartedAt\":null}";
            case "GET /v1/cmds": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : commands.entrySet())
                    sb.append(sb.length() > 0 ? "," : "").append("{\"id\":\"").append(e.getKey()).append("\",\"acked\":")
                        .append(acks.containsKey(e.getKey())).append(",\"cmd\":").append(e.getValue()).append('}');
                return "{\"items\":[" + sb + "]}";
            }
            case "POST /v1/cmdack":
                if (!commands.containsKey(id)) return null;
                acks.put(id, text.isBlank() ? "{}" : text);
                return "{\"ok\":true}";
            case "GET /v1/cloud/menu": return menu;
            case "POST /v1/report": reports.add(text); return "{\"ok\":true,\"id\":\"R" + reports.size() + "\"}";
            case "POST /v1/cloud/backup": backups.put(auth, body); return "{\"ok\":true,\"bytes\":" + body.length + "}";
            case "GET /v1/cloud/backup": return backups.get(auth);
            default: return null;
        }
    }

    static String param(String query, String name) {
        if (query != null) for (String p : query.split("&")) if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return "";
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) auth = "key:" + ex.getRequestHeaders().getFirst("x-agent-key");
        Object reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body, auth);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.length + "B");
        int code = 200;
        byte[] out;
        if (reply == null) { code = 404; out = "{\"ok\":false,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8); }
        else if (reply instanceof byte[]) { out = (byte[]) reply; ex.getResponseHeaders().set("Content-Type", "application/zip"); }
        else {
            String s = (String) reply;
            if (s.startsWith("403")) { code = 403; s = s.substring(3); }
            out = s.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
