// App update server stand-in on 127.0.0.1, for runs and tests: serves the files of a folder and, at
// /restaurantpos-latest.json, a manifest for the newest .apk there with its sha256 taken at request time.
// Run: java stubs/UpdateServer.java <folder> [port=18091] [versionCode=999] [versionName=9.9.9]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18091;
        String code = args.length > 2 ? args[2] : "999", name = args.length > 3 ? args[3] : "9.9.9";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        int bound = server.getAddress().getPort();
        server.createContext("/", ex -> {
            try { serve(ex, dir, bound, code, name); } catch (Exception e) { ex.sendResponseHeaders(500, -1); ex.close(); }
        });
        server.start();
        System.out.println("update stand-in on http://127.0.0.1:" + bound + "/restaurantpos-latest.json");
    }

    static void serve(HttpExchange ex, File dir, int port, String code, String name) throws Exception {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] out = null;
        if (path.equals("restaurantpos-latest.json")) {
            File apk = null;
            File[] all = dir.listFiles((d, n) -> n.endsWith(".apk"));
            if (all != null) for (File f : all) if (apk == null || f.lastModified() > apk.lastModified()) apk = f;
            if (apk != null) {
                StringBuilder sha = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) sha.append(String.format("%02x", b));
                out = ("{\"versionCode\":" + code + ",\"versionName\":\"" + name + "\",\"url\":\"http://127.0.0.1:" + port + "/"
                    + apk.getName() + "\",\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File f = new File(dir, path);
            if (!path.contains("..") && f.isFile()) out = Files.readAllBytes(f.toPath());
        }
        System.out.println(ex.getRequestMethod() + " /" + path + (out == null ? " 404" : " 200"));
        if (out == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
