// Stand-in for the app's store backend, written from the app's calls: the HTTP server, routing and file serving.
// Build: javac -d target/store-server $(find stubs/store-server/src -name '*.java')
// Run:   java -cp target/store-server StoreServer PORT [DATA_DIR]   (DATA_DIR defaults to stubs/store-server/data)
//        with -Dstore.tls.port=P -Dstore.keystore=FILE (PKCS12, password "storepass") it also takes HTTPS (Tunnel)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {

    /** One request: normalised path, its segments, and query plus form parameters. */
    static final class Req {
        final String path;
        final String[] seg;
        final Map<String, String> params;
        final String range;

        Req(String path, Map<String, String> params, String range) {
            this.path = path;
            this.seg = path.substring(1).split("/");
            this.params = params;
            this.range = range;
        }

        /** A parameter, trimmed; "" when absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        int page(String value) {
            try {
                return Math.max(1, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                return 1;
            }
        }
    }

    /** One response. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(Object o) {
            return new Res(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String type, String s) {
            return new Res(status, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res xml(String s) {
            return text(200, "text/xml", s);
        }

        static Res html(String s) {
            return text(200, "text/html", s);
        }
    }

    /** Path patterns: literal segments, or "*" for any one segment. */
    static final class Router {
        private record Route(String[] parts, Function<Req, Res> handler) {
        }

        private final List<Route> routes = new ArrayList<>();

        void add(String pattern, Function<Req, Res> handler) {
            routes.add(new Route(pattern.substring(1).split("/"), handler));
        }

        Function<Req, Res> find(Req r) {
            for (Route route : routes) {
                if (route.parts.length != r.seg.length) continue;
                boolean match = true;
                for (int i = 0; i < route.parts.length && match; i++) {
                    match = route.parts[i].equals("*") || route.parts[i].equals(r.seg[i]);
                }
                if (match) return route.handler;
            }
            return null;
        }
    }

    private final Router router = new Router();
    private final Store store;
    private final Path data;

    StoreServer(Store store, Path data) {
        this.store = store;
        this.data = data;
        new Api(store).register(router);
        router.add("/img/*", r -> file(r, "img"));
        router.add("/video/*", r -> file(r, "video"));
        router.add("/apk/*", r -> file(r, "apk"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/store-server StoreServer PORT [DATA_DIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/store-server/data");
        StoreServer app = new StoreServer(new Store(), data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        String tlsPort = System.getProperty("store.tls.port");
        if (tlsPort != null) {
            Tunnel.start(Integer.parseInt(tlsPort), port, System.getProperty("store.keystore"), "storepass".toCharArray());
        }
        System.out.println("StoreServer ready on http://127.0.0.1:" + port + " (data " + data.toAbsolutePath().normalize() + ")");
        System.out.flush();
    }

    private void handle(HttpExchange ex) {
        try {
            Req req = new Req(path(ex.getRequestURI()), params(ex), ex.getRequestHeaders().getFirst("Range"));
            Function<Req, Res> h = router.find(req);
            Res res;
            if (h == null) {
                res = new Res(404, "application/json; charset=utf-8",
                        Json.write(Json.obj("success", "false", "message", "no such path: " + req.path)).getBytes(StandardCharsets.UTF_8));
            } else if (req.seg[0].equals("img") || req.seg[0].equals("video") || req.seg[0].equals("apk")) {
                res = h.apply(req);
            } else {
                synchronized (store) {
                    res = h.apply(req);
                }
            }
            send(ex, res);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, Res.json(Json.obj("success", "false", "message", "server error: " + e)));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    /** The path whatever the host: an absolute (proxy-form) URI gives its path; "//" collapses, a trailing "/" is dropped. */
    static String path(URI uri) {
        String p = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getScheme() == null && uri.getAuthority() != null) p = "//" + uri.getAuthority() + p; // origin-form "//x/y"
        p = p.replaceAll("/{2,}", "/");
        if (!p.startsWith("/")) p = "/" + p;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, Res res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", res.type);
        res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** A file under data/{dir}, with Content-Length and a single byte range (206) when asked. */
    private Res file(Req r, String dir) {
        String name = r.seg(1);
        Path f = data.resolve(dir).resolve(name);
        if (name.isEmpty() || name.startsWith(".") || !Files.isRegularFile(f)) {
            return Res.text(404, "text/plain", "not found\n");
        }
        byte[] all;
        try {
            all = Files.readAllBytes(f);
        } catch (IOException e) {
            return Res.text(500, "text/plain", "cannot read " + name + "\n");
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        Matcher m = r.range == null ? null : RANGE.matcher(r.range.trim());
        Res res;
        if (m != null && m.matches()) {
            long len = all.length, start = Long.parseLong(m.group(1));
            long end = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
            if (start >= len || start > end) {
                res = new Res(416, type, new byte[0]);
                res.headers.put("Content-Range", "bytes */" + len);
            } else {
                res = new Res(206, type, Arrays.copyOfRange(all, (int) start, (int) end + 1));
                res.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        } else {
            res = new Res(200, type, all);
        }
        res.headers.put("Accept-Ranges", "bytes");
        return res;
    }
}
