// Payment terminal stand-in: a plain HTTP terminal on 127.0.0.1 for PaymentTerminalClient
// (PAX POSLink / Dejavoo SPIn types). GET /ping answers {"ok":true}; POST /sale, /refund and
// /void (form-encoded body) answer one JSON result built from the request: approved, or declined
// (code 05) when the amount equals the decline amount. Each request is logged to stdout.
// Run: java stubs/TerminalStandIn.java [port=10009] [declineAmount=13.13]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TerminalStandIn {
    static final AtomicInteger seq = new AtomicInteger(1000);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10009;
        double decline = args.length > 1 ? Double.parseDouble(args[1]) : 13.13;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> handle(ex, decline));
        server.start();
        System.out.println("terminal stand-in on 127.0.0.1:" + port + ", declines " + decline);
    }

    static void handle(HttpExchange ex, double decline) throws IOException {
        String op = ex.getRequestURI().getPath().substring(1);
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        System.out.println(op + " " + f);
        String json;
        int status = 200;
        if (op.equals("ping")) {
            json = "{\"ok\":true}";
        } else if (op.equals("sale") || op.equals("refund") || op.equals("void")) {
            double amount = Double.parseDouble(f.getOrDefault("amount", "0"));
            double tip = Double.parseDouble(f.getOrDefault("tip", "0"));
            boolean ok = Math.abs(amount - decline) >= 0.005;
            String ref = op.equals("refund") ? f.getOrDefault("origRefNum", "") : f.getOrDefault("refNum", "");
            if (ref.isEmpty()) ref = "R" + seq.incrementAndGet();
            // Card brand and last four digits are fixed here, while a real payment terminal
            // reports those of the card actually presented; amounts are echoed back rounded to two
            // decimals.
            json = String.format(java.util.Locale.US,
                "{\"approved\":%b,\"responseCode\":\"%s\",\"responseText\":\"%s\",\"authCode\":\"%s\",\"refNum\":\"%s\","
                    + "\"cardBrand\":\"Visa\",\"last4\":\"4242\",\"baseAmount\":%.2f,\"tipAmount\":%.2f,\"totalAmount\":%.2f}",
                ok, ok ? "00" : "05", ok ? "APPROVED" : "DECLINED: insufficient funds",
                ok ? "A" + seq.incrementAndGet() : "", ok ? ref : "", amount, tip, amount + tip);
        } else {
            status = 404;
            json = "{\"error\":\"unknown path\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
