// Stand-in navigation server, part 2 of 4: a route over the map's roads, written as the reply of
// J2MERoute.asp that the app's Navigator.parseRouteFile and RouteGuide.load read: text lines,
// then a "GEOVROUT" version 27.1 block (135-byte header, speed ranges, manoeuvres, points).
package navserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

final class RouteFile {
    /** Reply status codes the app maps to "no route" (Navigator.loadRoute: 30, 31, 32). */
    static final int START_OFF_ROAD = 30, END_OFF_ROAD = 31, NOT_CONNECTED = 32;
    /** Points farther than this from any road are refused. */
    static final double MAX_SNAP_METRES = 2000;

    int status;
    MapData map;
    final List<MapData.Leg> pieces = new ArrayList<>();
    final List<Integer> legEnds = new ArrayList<>();

    /**
     * Finds the route through the given points (start, via points, destination; x/y pairs in
     * 1e-5 degrees; avoid: pairs of points whose stretch is kept off). Route type 1, 4 and 7 (shortest, shortest without motorways, walking) weigh
     * by length, the others by driving time.
     */
    static RouteFile find(MapData map, int[] xy, int routeType, int[] avoid) {
        RouteFile r = new RouteFile();
        r.map = map;
        boolean byTime = routeType != 1 && routeType != 4 && routeType != 7;
        MapData.Hit first = map.nearest(xy[0], xy[1]), from = first;
        for (int i = 2; i + 1 < xy.length; i += 2) {
            MapData.Hit to = map.nearest(xy[i], xy[i + 1]);
            if (from.metres() > MAX_SNAP_METRES) {
                r.status = START_OFF_ROAD;
                return r;
            }
            if (to.metres() > MAX_SNAP_METRES) {
                r.status = END_OFF_ROAD;
                return r;
            }
            List<MapData.Leg> legs = map.route(from, to, byTime, avoid);
            if (legs == null) {
                r.status = NOT_CONNECTED;
                return r;
            }
            for (MapData.Leg l : legs) {
                if (l.x1() != l.x2() || l.y1() != l.y2()) {
                    r.pieces.add(l);
                }
            }
            r.legEnds.add(r.pieces.size());
            from = to;
        }
        if (r.pieces.isEmpty()) {
            // start and destination snap to the same road point: a route of one tiny piece
            r.pieces.add(new MapData.Leg(first.street(), first.x(), first.y(), first.x() + 1, first.y(), -1, -2));
            r.legEnds.set(r.legEnds.size() - 1, 1);
        }
        return r;
    }

    static double metres(MapData.Leg l) {
        return MapData.metres(l.x1(), l.y1(), l.x2(), l.y2());
    }

    /** The length of pieces from up to to. */
    private double metres(int from, int to) {
        double m = 0;
        for (int k = from; k < to; k++) {
            m += metres(pieces.get(k));
        }
        return m;
    }

    static double seconds(MapData.Leg l, int routeType) {
        double kmh = routeType == 7 ? 5 : routeType == 6 ? 15 : l.street().speed();
        return metres(l) / (kmh / 3.6);
    }

    private static double bearing(MapData.Leg l) {
        return bearing(l.x1(), l.y1(), l.x2(), l.y2());
    }

    private static double bearing(int x1, int y1, int x2, int y2) {
        double dx = (x2 - x1) * Math.cos(Math.toRadians(y1 / 1e5));
        return Math.toDegrees(Math.atan2(dx, y2 - y1));
    }

    /** Degrees from the road one comes in by to the direction d, counted anticlockwise (90 right, 180 straight on, 270 left). */
    private static int fromEntry(MapData.Leg in, double d) {
        return (int) Math.round(((bearing(in) + 180 - d) % 360 + 360) % 360) % 360;
    }

    /**
     * The exits of a node one comes to by piece in, as node ids by their angle from the entry
     * (fromEntry); the road one comes in by is left out.
     */
    private TreeMap<Integer, Integer> exits(int node, MapData.Leg in) {
        TreeMap<Integer, Integer> out = new TreeMap<>();
        int[] at = map.nodes.get(node);
        for (int next : map.neighbours(node)) {
            int a = fromEntry(in, bearing(at[0], at[1], map.nodes.get(next)[0], map.nodes.get(next)[1]));
            if (a > 10 && a < 350) {
                out.put(a, next);
            }
        }
        return out;
    }

    /** The key of map.zones for a piece: its end nodes (-1 and -2 at the route's start and end points). */
    private String zoneKey(MapData.Leg l) {
        return l.node1() + " " + l.node2();
    }

    private static char side(int angle) {
        return angle < 135 ? 'R' : angle > 225 ? 'L' : 'S';
    }

    /**
     * Manoeuvre type at the joint before piece k: 16/18/19 turn, sharp turn and slight turn to
     * one side, 24/26/27 the same to the other; 0 where the road goes on (no manoeuvre).
     */
    static int turnType(MapData.Leg in, MapData.Leg out) {
        double d = bearing(out) - bearing(in);
        d = ((d % 360) + 540) % 360 - 180;
        double a = Math.abs(d);
        if (a < 30) {
            return 0;
        }
        int base = d < 0 ? 16 : 24;
        return a > 135 ? base + 2 : a < 55 ? base + 3 : base;
    }

    /** The whole reply body after the status line: the text part and the binary route. */
    byte[] reply(int routeType) {
        int n = pieces.size();
        // segments start at piece 0 and at every piece that begins with a manoeuvre
        List<Integer> starts = new ArrayList<>(List.of(0));
        List<Integer> types = new ArrayList<>();
        for (int k = 1; k < n; k++) {
            int t = turnType(pieces.get(k - 1), pieces.get(k));
            int node = pieces.get(k).node1();
            // a roundabout (33) on every way through; a turn at a junction with lanes: 17 left, 25 right
            t = map.roundabouts.contains(node) ? 33 : t != 0 && map.lanes.containsKey(node) ? (t < 24 ? 17 : 25) : t;
            if (t != 0) {
                starts.add(k);
                types.add(t);
            }
        }
        types.add(4); // the last segment ends at the destination
        double[] remaining = new double[n + 1];
        for (int k = n - 1; k >= 0; k--) {
            remaining[k] = remaining[k + 1] + seconds(pieces.get(k), routeType);
        }
        double totalM = metres(0, n);
        StringBuilder text = new StringBuilder();
        MapData.Leg first = pieces.get(0), last = pieces.get(n - 1);
        text.append(first.street().name()).append(", ").append(first.street().place().name()).append('\n');
        text.append(last.street().name()).append(", ").append(last.street().place().name()).append('\n');
        text.append(Math.round(totalM)).append('\n');
        text.append(0).append('\n'); // expected delay in seconds: the map has no traffic data
        int legs = Math.min(16, legEnds.size());
        text.append(legs).append('\n');
        int from = 0;
        for (int i = 0; i < legs; i++) {
            text.append(Math.round(metres(from, legEnds.get(i)))).append('\n'); // leg length in metres, then its driving time in seconds
            text.append(Math.round(remaining[from] - remaining[legEnds.get(i)])).append('\n');
            from = legEnds.get(i);
        }
        // nine more lines the app skips: totals, counts, route type, start and end point
        text.append(Math.round(totalM)).append('\n').append(Math.round(remaining[0])).append('\n')
                .append(starts.size()).append('\n').append(n + 1).append('\n').append(routeType).append('\n')
                .append(first.x1()).append('\n').append(first.y1()).append('\n')
                .append(last.x2()).append('\n').append(last.y2()).append('\n');
        return NavServer.join(text.toString().getBytes(StandardCharsets.ISO_8859_1), binary(starts, types, remaining));
    }

    private byte[] binary(List<Integer> starts, List<Integer> types, double[] remaining) {
        int n = pieces.size();
        // the points: the start of every piece and the end of the last (RouteGuide matches the
        // position on the lines between them); the header's route end follows them at index n + 1
        int[] px = new int[n + 1], py = new int[n + 1];
        for (int k = 0; k <= n; k++) {
            px[k] = k < n ? pieces.get(k).x1() : pieces.get(n - 1).x2();
            py[k] = k < n ? pieces.get(k).y1() : pieces.get(n - 1).y2();
        }
        int maxDelta = 0;
        for (int k = 1; k <= n; k++) {
            maxDelta = Math.max(maxDelta, Math.max(Math.abs(px[k] - px[k - 1]), Math.abs(py[k] - py[k - 1])));
        }
        int perPoint = maxDelta < 128 ? 2 : maxDelta < 32768 ? 4 : 8;
        Bytes b = new Bytes();
        b.ascii("GEOVROUT").u8(27).u8(1).u8(0).zeros(4).u8(perPoint);
        b.i32(n + 1); // point count
        b.i32(0);
        b.i32((int) Math.round(metres(0, n) * 10)).i32((int) Math.round(remaining[0])); // decimetres, seconds
        b.u16(starts.size()).i32(n + 1);
        int lengthAt = b.size();
        b.u16(0).u16(0); // offsets @38 and @40: both the total length, filled in below
        b.u16(0).i32(0).u16(0).u16(0); // nothing sent later, no toll margin, no start delay
        MapData.Leg last = pieces.get(n - 1), first = pieces.get(0);
        // route end (@52), origin (@60, Navigator.getOrigin) and destination (@68, Navigator.getDestination)
        b.i32(last.x2()).i32(last.y2()).i32(first.x1()).i32(first.y1()).i32(last.x2()).i32(last.y2());
        b.zeros(135 - b.size());
        // the speed ranges: a table of the route's road speeds, then a range (index in the table
        // above bit 21, start point below) at the route's start and wherever the road's speed changes
        List<Integer> speeds = new ArrayList<>(), ranges = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            int v = pieces.get(k).street().speed();
            if (!speeds.contains(v)) {
                speeds.add(v);
            }
            if (k == 0 || v != pieces.get(k - 1).street().speed()) {
                ranges.add(speeds.indexOf(v) << 21 | k);
            }
        }
        b.u8(speeds.size()).u16(ranges.size());
        speeds.forEach(b::u8);
        ranges.forEach(r -> b.u16(r).u8(r >> 16));
        for (int j = 0; j < starts.size(); j++) {
            int from = starts.get(j), to = j + 1 < starts.size() ? starts.get(j + 1) : n;
            double m = metres(from, to);
            MapData.Street s = pieces.get(from).street();
            byte[] name = s.name().getBytes(StandardCharsets.ISO_8859_1);
            int type = types.get(j), node = to < n ? pieces.get(to).node1() : 0;
            List<Integer> zones = new ArrayList<>();
            for (int k = from; k < to; k++) {
                if (map.zones.containsKey(zoneKey(pieces.get(k)))) {
                    zones.add(k);
                }
            }
            // flags: 2 names; at a roundabout 1 (its exits) and 524288, at a junction 1 (lanes), 16384 (sign) and 65536;
            // 32 the warning zones on the step's roads
            int flags = (type == 33 ? 2 | 1 | 524288 : type == 17 || type == 25 ? 2 | 1 | 16384 | 65536 : 2) | (zones.isEmpty() ? 0 : 32);
            b.u8(type).u8(0).i32(flags).u8(25).u8(s.roadClass());
            b.u16((int) Math.min(65535, Math.round(remaining[from])));
            b.i32((int) Math.round(m * 10)).u16(0).i32(from);
            String sign = "";
            if ((flags & 1) != 0) {
                // exit number (at a roundabout), count, angle of the exit taken, two distances and
                // the traffic side (0: none, right-hand traffic), then per exit its angle and side
                // letter, or per lane the angle of its arrow and its letter
                TreeMap<Integer, Integer> exits = exits(node, pieces.get(to - 1));
                int taken = fromEntry(pieces.get(to - 1), bearing(pieces.get(to)));
                int exit = exits.firstKey();
                for (int e : exits.keySet()) {
                    exit = Math.abs(e - taken) < Math.abs(exit - taken) ? e : exit;
                }
                String lanes = type == 33 ? "" : map.lanes.get(node);
                b.u8(type == 33 ? exits.headMap(exit, true).size() : 0).u8(type == 33 ? exits.size() : lanes.length());
                b.u16(exit).u16(0).u16(0).u8(0);
                if (type == 33) {
                    for (int e : exits.keySet()) {
                        b.u16(e).u8(side(e));
                    }
                }
                for (char c : lanes.toCharArray()) {
                    b.u16(c == 'L' ? 270 : c == 'R' ? 90 : 180).u8(c);
                }
                sign = type == 33 ? "" : map.signs.get(node).getOrDefault(exits.get(exit), "");
            }
            b.u8(0).u8(0).u8(0).u8(0).u8(name.length).bytes(name); // flag 2: names, the street name last
            if ((flags & 16384) != 0) {
                byte[] text = sign.getBytes(StandardCharsets.ISO_8859_1);
                b.u8(0).u8(0).u8(0).u8(0).u8(text.length).u8(0).bytes(text); // flag 16384: the sign's text
            }
            if ((flags & 32) != 0) {
                // flag 32: per zone two unused numbers, the metres from its start to the step's end and
                // from the step's start to the zone, its length, then its name
                b.u8(zones.size());
                for (int k : zones) {
                    byte[] text = map.zones.get(zoneKey(pieces.get(k))).getBytes(StandardCharsets.ISO_8859_1);
                    b.i32(0).u16(0).i32((int) Math.round(metres(k, to))).i32((int) Math.round(metres(from, k)));
                    b.i32((int) Math.round(metres(pieces.get(k)))).u8(text.length).bytes(text);
                }
            }
        }
        b.i32(first.x1()).i32(first.y1());
        for (int k = 1; k <= n; k++) {
            int dx = px[k] - px[k - 1], dy = py[k] - py[k - 1];
            switch (perPoint) {
                case 2 -> b.u8(dx).u8(dy);
                case 4 -> b.u16(dx).u16(dy);
                default -> b.i32(dx).i32(dy);
            }
        }
        byte[] out = b.toByteArray();
        out[lengthAt] = out[lengthAt + 2] = (byte) out.length;
        out[lengthAt + 1] = out[lengthAt + 3] = (byte) (out.length >> 8);
        return out;
    }

    /** Little-endian byte writer. */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes u16(int v) { write(v); write(v >> 8); return this; }
        Bytes i32(int v) { return u16(v).u16(v >> 16); }
        Bytes zeros(int n) { for (int i = 0; i < n; i++) write(0); return this; }
        Bytes bytes(byte[] v) { write(v, 0, v.length); return this; }
        Bytes ascii(String s) { return bytes(s.getBytes(StandardCharsets.ISO_8859_1)); }
    }
}
