// Stand-in navigation server, part 1 of 4: the small map it ships (navserver/map.txt) with name
// search, nearest-street lookup, house numbers and a shortest-path search over its roads.
package navserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapData {
    record Place(int id, String name, String municipality, int x, int y) {}
    record Street(String code, String name, Place place, String postcode, int roadClass, int speed,
                  int[] xs, int[] ys, int[] nodes, int firstNo, int lastNo) {}
    record Poi(int category, int sub, String name, int x, int y, Street street, String houseNo, String phone, String info) {}
    record Area(int type, String name, int[] xs, int[] ys) {}
    /** A point on a street: segment index, fraction along it, the point and its distance in metres. */
    record Hit(Street street, int seg, double t, int x, int y, double metres) {}
    /** One road piece of a route, from point (x1,y1) to (x2,y2). */
    record Leg(Street street, int x1, int y1, int x2, int y2, int node1, int node2) {}

    int country;
    int region;
    final List<Place> places = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();
    final List<Poi> pois = new ArrayList<>();
    final List<Area> areas = new ArrayList<>();
    /** Roundabout nodes; junction nodes with their lanes (L, S, R, left to right) and sign texts by next node. */
    final List<Integer> roundabouts = new ArrayList<>();
    final Map<Integer, String> lanes = new HashMap<>();
    final Map<Integer, Map<Integer, String>> signs = new HashMap<>();
    final Map<Integer, int[]> nodes = new HashMap<>();
    /** Warning zones: the name of the road between two neighbouring nodes, by "node node" either way. */
    final Map<String, String> zones = new HashMap<>();

    static MapData load(InputStream in) throws IOException {
        MapData map = new MapData();
        Map<Integer, int[]> nodes = map.nodes;
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            String[] f = line.substring(sp + 1).split("\\|", -1);
            switch (line.substring(0, sp)) {
                case "country" -> { map.country = num(f[0]); map.region = num(f[1]); }
                case "place" -> map.places.add(new Place(num(f[0]), f[1], f[2], num(f[3]), num(f[4])));
                case "node" -> nodes.put(num(f[0]), new int[] {num(f[1]), num(f[2])});
                case "street" -> {
                    String[] ids = f[6].trim().split(" +");
                    int[] xs = new int[ids.length], ys = new int[ids.length], ns = new int[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        ns[i] = num(ids[i]);
                        xs[i] = nodes.get(ns[i])[0];
                        ys[i] = nodes.get(ns[i])[1];
                    }
                    map.streets.add(new Street(f[0], f[1], map.place(num(f[2])), f[3], num(f[4]), num(f[5]),
                            xs, ys, ns, num(f[7]), num(f[8])));
                }
                case "poi" -> map.pois.add(new Poi(num(f[0]), num(f[1]), f[2], num(f[3]), num(f[4]),
                        map.street(f[5]), f[6], f[7], f[8]));
                case "area" -> {
                    String[] v = f[2].trim().split(" +");
                    int[] xs = new int[v.length / 2], ys = new int[v.length / 2];
                    for (int i = 0; i < xs.length; i++) {
                        xs[i] = num(v[2 * i]);
                        ys[i] = num(v[2 * i + 1]);
                    }
                    map.areas.add(new Area(num(f[0]), f[1], xs, ys));
                }
                case "roundabout" -> map.roundabouts.add(num(f[0]));
                case "junction" -> {
                    map.lanes.put(num(f[0]), f[1].trim());
                    Map<Integer, String> texts = new HashMap<>();
                    for (String t : f[2].trim().split(" +(?=[0-9]+=)")) {
                        texts.put(num(t.substring(0, t.indexOf('='))), t.substring(t.indexOf('=') + 1));
                    }
                    map.signs.put(num(f[0]), texts);
                }
                case "zone" -> {
                    map.zones.put(num(f[0]) + " " + num(f[1]), f[2]);
                    map.zones.put(num(f[1]) + " " + num(f[0]), f[2]);
                }
                default -> throw new IOException("unknown map line: " + line);
            }
        }
        return map;
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    Place place(int id) {
        for (Place p : places) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    Street street(String code) {
        for (Street s : streets) {
            if (s.code.equalsIgnoreCase(code)) {
                return s;
            }
        }
        return null;
    }

    /** Distance in metres between two points given in 1e-5 degrees. */
    static double metres(int x1, int y1, int x2, int y2) {
        double dy = (y2 - y1) * 1.11195;
        double dx = (x2 - x1) * 1.11195 * Math.cos(Math.toRadians((y1 + y2) / 2e5));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Dutch national grid (RD) coordinates in decimetres of a point in 1e-5 degrees (WGS84), by
     * the published polynomial approximation; the app's grid agrees within about a metre.
     */
    static double[] rd(int lon, int lat) {
        double f = 0.36 * (lat / 1e5 - 52.15517440), l = 0.36 * (lon / 1e5 - 5.38720621);
        double x = 190094.945 * l - 11832.228 * f * l - 114.221 * f * f * l - 32.391 * l * l * l - 0.705 * f
                - 2.340 * f * f * f * l - 0.608 * f * l * l * l - 0.008 * l * l + 0.148 * f * f * l * l * l;
        double y = 309056.544 * f + 3638.893 * l * l + 73.077 * f * f - 157.984 * f * l * l + 59.788 * f * f * f
                + 0.433 * l - 6.439 * f * f * l * l - 0.032 * f * l + 0.092 * l * l * l * l - 0.054 * f * l * l * l * l;
        return new double[] {(155000 + x) * 10, (463000 + y) * 10};
    }

    static boolean matches(String name, String query) {
        return query == null || query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    /** Places whose name contains the query; the country/region filter 0 means any. */
    List<Place> findPlaces(String query, int countryId, int regionId) {
        List<Place> out = new ArrayList<>();
        if ((countryId == 0 || countryId == country) && (regionId == 0 || regionId == region)) {
            for (Place p : places) {
                if (matches(p.name, query)) {
                    out.add(p);
                }
            }
        }
        out.sort(Comparator.comparing(Place::name));
        return out;
    }

    /** Streets whose name contains the query, in the named place (any place if none is named). */
    List<Street> findStreets(String query, String placeName) {
        List<Street> out = new ArrayList<>();
        for (Street s : streets) {
            if (matches(s.name, query) && (placeName == null || placeName.isEmpty() || s.place.name.equalsIgnoreCase(placeName))) {
                out.add(s);
            }
        }
        out.sort(Comparator.comparing(Street::name));
        return out;
    }

    static double length(Street s) {
        double len = 0;
        for (int i = 1; i < s.xs.length; i++) {
            len += metres(s.xs[i - 1], s.ys[i - 1], s.xs[i], s.ys[i]);
        }
        return len;
    }

    /** Where a house number lies: numbers run evenly from the first to the last node of the street. */
    static Hit house(Street s, int number) {
        double want = s.lastNo == s.firstNo ? 0 : length(s) * (number - s.firstNo) / (s.lastNo - s.firstNo);
        for (int i = 1; i < s.xs.length; i++) {
            double seg = metres(s.xs[i - 1], s.ys[i - 1], s.xs[i], s.ys[i]);
            if (want <= seg || i == s.xs.length - 1) {
                double t = seg == 0 ? 0 : Math.min(1, want / seg);
                return new Hit(s, i - 1, t, lerp(s.xs[i - 1], s.xs[i], t), lerp(s.ys[i - 1], s.ys[i], t), 0);
            }
            want -= seg;
        }
        return new Hit(s, 0, 0, s.xs[0], s.ys[0], 0);
    }

    /** The house number nearest to a point on a street. */
    static int houseNumber(Hit h) {
        double at = 0;
        for (int i = 1; i <= h.seg; i++) {
            at += metres(h.street.xs[i - 1], h.street.ys[i - 1], h.street.xs[i], h.street.ys[i]);
        }
        at += metres(h.street.xs[h.seg], h.street.ys[h.seg], h.x, h.y);
        double len = length(h.street);
        return h.street.firstNo + (int) Math.round(len == 0 ? 0 : at / len * (h.street.lastNo - h.street.firstNo));
    }

    private static int lerp(int a, int b, double t) {
        return (int) Math.round(a + (b - a) * t);
    }

    /** The nearest point on any street. */
    Hit nearest(int x, int y) {
        Hit best = null;
        for (Street s : streets) {
            for (int i = 1; i < s.xs.length; i++) {
                double t = along(x, y, s.xs[i - 1], s.ys[i - 1], s.xs[i], s.ys[i]);
                int px = lerp(s.xs[i - 1], s.xs[i], t), py = lerp(s.ys[i - 1], s.ys[i], t);
                double d = metres(x, y, px, py);
                if (best == null || d < best.metres) {
                    best = new Hit(s, i - 1, t, px, py, d);
                }
            }
        }
        return best;
    }

    /** POIs of a category (and sub-category, 0 = all) nearest to a point, at most max of them. */
    List<Poi> poisNear(int category, int sub, int x, int y, int max) {
        List<Poi> out = new ArrayList<>();
        for (Poi p : pois) {
            if (p.category == category && (sub == 0 || p.sub == sub)) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparingDouble(p -> metres(x, y, p.x, p.y)));
        return out.subList(0, Math.min(Math.max(max, 1), out.size()));
    }

    List<Poi> poisNamed(String text) {
        List<Poi> out = new ArrayList<>();
        for (Poi p : pois) {
            if (text != null && !text.isBlank() && matches(p.name, text)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * The best path from one street point to another over the road graph (Dijkstra), as road
     * pieces in driving order. byTime weighs each piece by its street's speed; otherwise by length.
     * Returns null when the two points are not connected.
     */
    List<Leg> route(Hit from, Hit to, boolean byTime, int[] avoid) {
        // graph nodes: map node ids, plus -1 (start point) and -2 (end point) on their streets
        Map<Integer, int[]> pos = new HashMap<>();
        Map<Integer, List<Object[]>> edges = new HashMap<>();
        for (Street s : streets) {
            for (int i = 1; i < s.nodes.length; i++) {
                pos.put(s.nodes[i - 1], new int[] {s.xs[i - 1], s.ys[i - 1]});
                pos.put(s.nodes[i], new int[] {s.xs[i], s.ys[i]});
                edge(edges, s.nodes[i - 1], s.nodes[i], s);
                edge(edges, s.nodes[i], s.nodes[i - 1], s);
            }
        }
        pos.put(-1, new int[] {from.x, from.y});
        pos.put(-2, new int[] {to.x, to.y});
        edge(edges, -1, from.street.nodes[from.seg], from.street);
        edge(edges, -1, from.street.nodes[from.seg + 1], from.street);
        edge(edges, to.street.nodes[to.seg], -2, to.street);
        edge(edges, to.street.nodes[to.seg + 1], -2, to.street);
        if (from.street == to.street && from.seg == to.seg) {
            edge(edges, -1, -2, from.street);
        }
        Map<Integer, Double> cost = new HashMap<>();
        Map<Integer, Object[]> back = new HashMap<>();
        List<Integer> open = new ArrayList<>(List.of(-1));
        cost.put(-1, 0.0);
        while (!open.isEmpty()) {
            open.sort(Comparator.comparingDouble(cost::get));
            int n = open.remove(0);
            if (n == -2) {
                break;
            }
            for (Object[] e : edges.getOrDefault(n, List.of())) {
                int m = (Integer) e[0];
                Street s = (Street) e[1];
                int[] a = pos.get(n), b = pos.get(m);
                double w = metres(a[0], a[1], b[0], b[1]) / (byTime ? s.speed / 3.6 : 1);
                for (int k = 0; k + 3 < avoid.length; k += 4) {
                    // a road piece lying along an avoided stretch costs a hundred times as much
                    w *= toSegment((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, avoid[k], avoid[k + 1], avoid[k + 2], avoid[k + 3]) < 30 ? 100 : 1;
                }
                if (!cost.containsKey(m) || cost.get(n) + w < cost.get(m)) {
                    if (!open.contains(m)) {
                        open.add(m);
                    }
                    cost.put(m, cost.get(n) + w);
                    back.put(m, new Object[] {n, s});
                }
            }
        }
        if (!back.containsKey(-2)) {
            return null;
        }
        List<Leg> legs = new ArrayList<>();
        for (int n = -2; n != -1; ) {
            Object[] b = back.get(n);
            int p = (Integer) b[0];
            legs.add(0, new Leg((Street) b[1], pos.get(p)[0], pos.get(p)[1], pos.get(n)[0], pos.get(n)[1], p, n));
            n = p;
        }
        return legs;
    }

    /** The ids of the nodes next to a node along its streets. */
    List<Integer> neighbours(int node) {
        List<Integer> out = new ArrayList<>();
        for (Street s : streets) {
            for (int i = 0; i < s.nodes.length; i++) {
                if (s.nodes[i] == node && i > 0) {
                    out.add(s.nodes[i - 1]);
                }
                if (s.nodes[i] == node && i + 1 < s.nodes.length) {
                    out.add(s.nodes[i + 1]);
                }
            }
        }
        return out;
    }

    /** Metres from a point to the line between two points. */
    static double toSegment(int x, int y, int x1, int y1, int x2, int y2) {
        double t = along(x, y, x1, y1, x2, y2);
        return metres(x, y, lerp(x1, x2, t), lerp(y1, y2, t));
    }

    /** How far along the line between two points (0 to 1) the point nearest to x, y lies. */
    private static double along(int x, int y, int x1, int y1, int x2, int y2) {
        double cos = Math.cos(Math.toRadians(y / 1e5)), dx = (x2 - x1) * cos, dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        return len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * cos * dx + (y - y1) * dy) / len2));
    }

    private static void edge(Map<Integer, List<Object[]>> edges, int a, int b, Street s) {
        edges.computeIfAbsent(a, k -> new ArrayList<>()).add(new Object[] {b, s});
    }
}
