// Stand-in navigation server, part 4 of 4: a small HTTP server on 127.0.0.1 that stands in for
// the navigation server the app (002_app) asks and that cannot be had. It answers from the small
// map it ships (navserver/map.txt): place, street and address search, "what is here", POIs,
// routes and map pictures, keeps uploaded tracks and serves them back, refuses every
// registration (status 47) and answers the version check. The app reaches it unchanged through
// the JVM's proxy settings, so every http:// URL of the app, whatever its host, lands here:
//   java -cp stubs/target/classes navserver.NavServer [--port 18080] [--files DIR] [--uploads DIR] [--version V]
//   app JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080
// Replies follow the app's parsers: a status line (0 = ok), then one value per line, binary last.
// Map pictures (SpriteMap's /j2me/J2MEMap.asp?x=&y=&w=&h=&z=&t=, and address replies asked with
// mw=&mh=&mz=&mt=) follow as SpriteLoader.parse reads them: the grid box, the zoom, the size, then
// the GEOSPDAT block that SpriteAnimation draws.
package navserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class NavServer {
    private final MapData map;
    private final Path files;
    private final Path uploads;
    private final String version;
    private volatile byte[] lastTrack;
    private HttpServer server;

    public NavServer(Path files, Path uploads, String version) throws IOException {
        try (InputStream in = NavServer.class.getResourceAsStream("map.txt")) {
            map = MapData.load(in);
        }
        this.files = files;
        this.uploads = uploads;
        this.version = version;
        if (uploads != null && Files.isRegularFile(uploads.resolve("route.dat"))) {
            lastTrack = Files.readAllBytes(uploads.resolve("route.dat"));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        Path files = null, uploads = null;
        String version = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--files" -> files = Path.of(args[i + 1]);
                case "--uploads" -> uploads = Path.of(args[i + 1]);
                case "--version" -> version = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        int bound = new NavServer(files, uploads, version).start(port);
        System.out.println("navigation stand-in server on 127.0.0.1:" + bound);
    }

    /** Starts listening on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        byte[] reply;
        try {
            reply = answer(path, q, body);
        } catch (RuntimeException e) {
            reply = ("1\n" + e + "\n").getBytes(StandardCharsets.ISO_8859_1);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + (reply == null ? "404" : reply.length + " bytes"));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        }
        ex.close();
    }

    /** The reply body for a request, or null for "not found". */
    byte[] answer(String path, Map<String, String> q, byte[] body) throws IOException {
        switch (path.toLowerCase(Locale.ROOT)) {
            case "/j2me/j2meadres.asp": return address(q);
            case "/j2me/j2meinfo.asp": return lines(info(num(q, "x"), num(q, "y")));
            case "/j2me/j2mepoi.asp": return lines(pois(q));
            case "/j2me/j2meroute.asp": return route(q);
            case "/j2me/j2memap.asp": return join(lines("0"), mapPicture(num(q, "x"), num(q, "y"), num(q, "w"), num(q, "h"), num(q, "z"), num(q, "t")));
            case "/j2me/j2meuploadroute2.asp": return lines(upload(q, body));
            case "/uploadroute/route.dat": return lastTrack;
            case "/j2me/j2mereg.asp": return lines("47"); // a sign-in service is not rebuilt: every code is refused
            case "/j2me/j2meversion.asp": return lines(olderThan(q.get("ver"), version) ? "100" : "0");
            case "/j2me/iscmd001.asp", "/followme.asp": return lines("0");
            case "/serverlist/serverlist.txt": return lines("127.0.0.1");
            default: {
                // language, voice and splash files: /<prefix>data/<name>, from the --files folder, and
                // the placeholder voice packs shipped in navserver/voices (made by MakeVoices.java)
                int slash = path.lastIndexOf('/');
                String name = path.substring(0, slash).endsWith("data") ? path.substring(slash + 1) : null;
                Path file = files == null || name == null ? null : files.resolve(name);
                if (file != null && Files.isRegularFile(file)) {
                    return Files.readAllBytes(file);
                }
                try (InputStream in = name == null ? null : NavServer.class.getResourceAsStream("voices/" + name)) {
                    return in == null ? null : in.readAllBytes();
                }
            }
        }
    }

    private byte[] address(Map<String, String> q) {
        int kind = num(q, "c");
        switch (kind) {
            case 12, 13 -> {
                String name = q.get("ap");
                List<MapData.Place> found = map.findPlaces(name, num(q, "ac"), num(q, "acs"));
                Lines out = new Lines().add(11).add(exact(found.stream().map(MapData.Place::name).toList(), name)).add(found.size());
                for (MapData.Place p : found) {
                    out.add(map.country).add(p.name()).add(p.municipality()).add(0).add("").add(0).add(p.x()).add(p.y());
                }
                return lines(out.done());
            }
            case 40 -> {
                String name = q.get("as");
                List<MapData.Street> found = map.findStreets(name, q.get("ap"));
                Lines out = new Lines().add(20).add(exact(found.stream().map(MapData.Street::name).toList(), name)).add(found.size());
                for (MapData.Street s : found) {
                    out.add(s.name()).add(s.code()).add(s.roadClass()).add(s.place().name());
                }
                return lines(out.done());
            }
            case 30 -> {
                MapData.Street s = map.street(q.getOrDefault("asca", ""));
                if (s == null) {
                    List<MapData.Street> found = map.findStreets(q.get("as"), q.get("ap"));
                    s = found.stream().filter(f -> f.name().equalsIgnoreCase(q.get("as"))).findFirst()
                            .orElse(found.isEmpty() ? null : found.get(0));
                }
                return resolved(s, q.get("ah"), q);
            }
            case 55 -> {
                String code = q.getOrDefault("apc", "").replace(" ", "").toUpperCase(Locale.ROOT);
                int no = houseNo(q.get("ah"));
                MapData.Street pick = null;
                for (MapData.Street s : map.streets) {
                    if (s.postcode().equals(code) && (pick == null || no >= s.firstNo() && no <= s.lastNo())) {
                        pick = s;
                    }
                }
                return resolved(pick, q.get("ah"), q);
            }
            default -> {
                return lines("1", "unknown request kind " + kind);
            }
        }
    }

    /**
     * Map lines as SpriteLoader reads them: south-west grid corner, grid width and height, zoom,
     * block size, then the block. The box is w x h pixels around the centre at SpriteMap's scale
     * for the zoom and map type (grid units per pixel: 16 or 80, doubled per zoom step).
     */
    byte[] mapPicture(int x, int y, int w, int h, int zoom, int type) {
        int perPixel = Math.max(1, (type == 8 ? 16 : 80) << (zoom + 2) >> 2);
        w = Math.max(1, Math.min(1024, w));
        h = Math.max(1, Math.min(1024, h));
        int gridW = w * perPixel, gridH = h * perPixel, gridX = x - gridW / 2, gridY = y - gridH / 2;
        byte[] block = new TileFile(map, type == 8, gridX, gridY, gridW, gridH, perPixel).build();
        return join(lines(String.valueOf(gridX), String.valueOf(gridY), String.valueOf(gridW), String.valueOf(gridH),
                String.valueOf(zoom), String.valueOf(block.length)), block);
    }

    /** Flag 1: the answer holds no entry spelled exactly as asked. */
    private static int exact(List<String> names, String query) {
        return names.isEmpty() || names.stream().anyMatch(n -> n.equalsIgnoreCase(query == null ? "" : query.trim())) ? 0 : 1;
    }

    private static int houseNo(String text) {
        int i = 0;
        while (text != null && i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        return i == 0 ? -1 : Integer.parseInt(text.substring(0, i));
    }

    /**
     * Kind 30: one address on a street, at the house number (the middle of the street if none);
     * with the map fields of the app's map view (mw, mh, mz, mt) a map around it follows.
     */
    private byte[] resolved(MapData.Street s, String houseText, Map<String, String> q) {
        Lines out = new Lines().add(30).add(0);
        if (s == null) {
            return lines(out.add(0).done());
        }
        int no = houseNo(houseText);
        String shown = houseText == null ? "" : houseText.trim();
        if (no < 0) {
            no = (s.firstNo() + s.lastNo()) / 2;
            shown = "";
        } else if (no < s.firstNo() || no > s.lastNo()) {
            no = Math.max(s.firstNo(), Math.min(s.lastNo(), no));
            shown = String.valueOf(no);
        }
        MapData.Hit h = MapData.house(s, no);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < s.xs().length; i++) {
            minX = Math.min(minX, s.xs()[i]);
            maxX = Math.max(maxX, s.xs()[i]);
            minY = Math.min(minY, s.ys()[i]);
            maxY = Math.max(maxY, s.ys()[i]);
        }
        out.add(1).add(map.country).add(map.region).add(s.place().name()).add(s.name()).add(s.code()).add(shown)
                .add(s.place().municipality()).add(s.postcode()).add(h.x()).add(h.y()).add(maxX - minX).add(maxY - minY);
        byte[] reply = lines(out.add(0).add(0).add(0).add(0).add(0).add(0).done());
        if (!q.containsKey("mw")) {
            return reply;
        }
        int type = num(q, "mt");
        double[] g = type == 8 ? new double[] {h.x(), h.y()} : MapData.rd(h.x(), h.y());
        return join(reply, mapPicture((int) g[0], (int) g[1], 2 * num(q, "mw"), 2 * num(q, "mh"), num(q, "mz"), type));
    }

    /** Reverse lookup: the nearest street, house number and POI to a point. */
    private String[] info(int x, int y) {
        MapData.Hit h = map.nearest(x, y);
        MapData.Street s = h.street();
        int no = MapData.houseNumber(h);
        MapData.Poi near = null;
        for (MapData.Poi p : map.pois) {
            if (near == null || MapData.metres(x, y, p.x(), p.y()) < MapData.metres(x, y, near.x(), near.y())) {
                near = p;
            }
        }
        return new Lines().add(map.country).add(map.region).add(s.place().name()).add(s.code())
                .add(s.name() + " " + no).add(s.postcode() + " " + s.place().name()).add(s.place().municipality())
                .add(Math.round(h.metres()) + " m from the road")
                .add(near == null ? "" : near.name() + ", " + Math.round(MapData.metres(x, y, near.x(), near.y())) + " m").add("")
                .add(s.name()).add(s.postcode()).add("").add("").add(String.valueOf(no)).add(h.x()).add(h.y()).done();
    }

    private String[] pois(Map<String, String> q) {
        int x = num(q, "x"), y = num(q, "y");
        List<MapData.Poi> found = num(q, "mc") == 9999 ? map.poisNamed(q.get("n"))
                : map.poisNear(num(q, "mc"), num(q, "sc"), x, y, q.containsKey("mx") ? num(q, "mx") : 10);
        // one extra line for each POI (its info text, after an empty title line)
        Lines out = new Lines().add(found.size()).add(1);
        for (MapData.Poi p : found) {
            MapData.Street s = p.street();
            out.add(p.name()).add("").add(p.category()).add(q.containsKey("x") ? (int) Math.round(MapData.metres(x, y, p.x(), p.y())) : 0).add(0)
                    .add(map.country).add(map.region).add(s.place().name()).add(s.code()).add(s.name())
                    .add(p.houseNo()).add(p.phone()).add(p.x()).add(p.y()).add("").add(p.info());
        }
        return out.done();
    }

    private byte[] route(Map<String, String> q) {
        // brx/bry: start and end points of the route steps the user flagged (RouteScreen, "avoid"),
        // in pairs; the new route keeps off the roads between them
        int[] avoid = new int[2 * num(q, "brn")];
        for (int i = 0; i < avoid.length / 2; i++) {
            avoid[2 * i] = num(q, "brx" + i);
            avoid[2 * i + 1] = num(q, "bry" + i);
        }
        int[] xy = {num(q, "bx"), num(q, "by"), num(q, "ex"), num(q, "ey")};
        RouteFile r = RouteFile.find(map, xy, num(q, "tt"), avoid);
        return r.status != 0 ? lines(String.valueOf(r.status)) : join(lines("0"), r.reply(num(q, "tt")));
    }

    /** Keeps an uploaded track log (it starts with the short 258) and serves it back. */
    private synchronized String upload(Map<String, String> q, byte[] body) throws IOException {
        if (body.length < 24 || (body[0] & 0xFF | (body[1] & 0xFF) << 8) != 258) {
            return "1";
        }
        lastTrack = body;
        if (uploads != null) {
            Files.createDirectories(uploads);
            Files.write(uploads.resolve("route.dat"), body);
            if ("1".equals(q.get("cmd")) && q.get("to") != null) {
                Files.write(uploads.resolve("to-" + q.get("to").replaceAll("[^A-Za-z0-9+]", "_") + ".dat"), body);
            }
        }
        return "0";
    }

    /** True when the client's dotted version is below the current one (none set: never). */
    static boolean olderThan(String client, String current) {
        if (client == null || current == null) {
            return false;
        }
        String[] a = client.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? houseNo(a[i]) : 0, y = i < b.length ? houseNo(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /** Decodes the app's URL encoding: '+' is a space, %XX a character code. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(key, URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    private static int num(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] lines(String... values) {
        return (String.join("\n", values) + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A reply of one value per line, status 0 first. */
    private static final class Lines {
        private final java.util.ArrayList<String> values = new java.util.ArrayList<>(List.of("0"));
        Lines add(Object v) { values.add(String.valueOf(v).replace('\n', ' ')); return this; }
        String[] done() { return values.toArray(new String[0]); }
    }
}
