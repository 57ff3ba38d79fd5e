// Stand-in navigation server, part 3 of 4: a map picture of a box of the map, written in the
// "GEOSPDAT"/"TQP2" layout that the app's SpriteAnimation reads: areas and roads as tile-relative
// point streams, then the street-name, label and place-name record tables.
package navserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class TileFile {
    private final MapData map;
    private final boolean degrees;
    private final int gridX, gridY, gridW, gridH, unit, width, height, tilesX, tilesY;

    /**
     * A picture of the grid box with south-west corner (gridX, gridY), gridW wide and gridH high,
     * in the app's grid units: 1e-5 degrees for its overview map type 8, else decimetres of the
     * Dutch national grid (RD), which the app's ProjectedPoint uses. One picture unit is unit grid
     * units (the app's grid units per pixel), so the box is gridW / unit units wide.
     */
    TileFile(MapData map, boolean degrees, int gridX, int gridY, int gridW, int gridH, int unit) {
        this.map = map;
        this.degrees = degrees;
        this.gridX = gridX;
        this.gridY = gridY;
        this.gridW = gridW;
        this.gridH = gridH;
        this.unit = Math.max(1, unit);
        width = Math.max(1, Math.min(65535, gridW / this.unit));
        height = Math.max(1, Math.min(65535, gridH / this.unit));
        tilesX = (width + 249) / 250;
        tilesY = (height + 249) / 250;
    }

    /** Picture units of a map point (x east, y south of the box's north-west corner). */
    private double[] u(int lon, int lat) {
        double[] g = degrees ? new double[] {lon, lat} : MapData.rd(lon, lat);
        return new double[] {(g[0] - gridX) / unit, (gridY + gridH - g[1]) / unit};
    }

    byte[] build() {
        RouteFile.Bytes b = new RouteFile.Bytes();
        b.ascii("GEOSPDAT").ascii("TQP2").u8(4).u8(1).u8(0);
        b.i32(gridX).i32(gridY).i32(gridW).i32(gridH).i32(unit); // 15..34: the box, for the caller
        b.u16(width).u16(height).zeros(64 - b.size());
        // shape sections: built-up areas, water and wood, then the roads from small to main
        for (int type : new int[] {3, 5, 11}) {
            List<int[]> shapes = new ArrayList<>();
            for (MapData.Area a : map.areas) {
                if (a.type() == type) {
                    addShape(shapes, clipPolygon(a.xs(), a.ys()), -1, 3);
                }
            }
            section(b, type, shapes);
        }
        List<MapData.Street> named = new ArrayList<>();
        List<int[]> labelAt = new ArrayList<>();
        for (int roadClass = 3; roadClass >= 1; roadClass--) {
            List<int[]> shapes = new ArrayList<>();
            for (MapData.Street s : map.streets) {
                if (s.roadClass() != roadClass || named.size() >= 250) {
                    continue;
                }
                int[] longest = null;
                for (int[] line : clipLine(s.xs(), s.ys())) {
                    if (addShape(shapes, line, named.size(), 2) && (longest == null || line.length > longest.length)) {
                        longest = line;
                    }
                }
                if (longest != null) {
                    int m = longest.length / 4 * 2; // a middle point of the longest piece
                    labelAt.add(new int[] {longest[m], longest[m + 1]});
                    named.add(s);
                }
            }
            section(b, 73 - roadClass, shapes);
        }
        int layer0End = b.size();
        // table 0: one record per road, indexed by the level byte of its shapes; depth = place
        for (int i = 0; i < named.size(); i++) {
            MapData.Street s = named.get(i);
            record(b, labelAt.get(i)[0], labelAt.get(i)[1], s.name(), map.places.indexOf(s.place()), 0);
        }
        int layer1Start = b.size();
        // table 1: boxed labels for places (style 1) and POIs (style 3) inside the box
        for (MapData.Place p : map.places) {
            label(b, p.x(), p.y(), p.name(), 1);
        }
        for (MapData.Poi p : map.pois) {
            label(b, p.x(), p.y(), p.name(), 3);
        }
        int layer2Start = b.size();
        // table 2: place names, the subtitle of a road record
        for (MapData.Place p : map.places) {
            record(b, 0, 0, p.name(), 0, 0);
        }
        byte[] out = b.toByteArray();
        int[] ends = {layer0End, layer1Start, layer2Start, out.length};
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 4; k++) {
                out[39 + 4 * i + k] = (byte) (ends[i] >> (8 * k));
            }
        }
        return out;
    }

    private void label(RouteFile.Bytes b, int x, int y, String text, int style) {
        double[] p = u(x, y);
        double px = p[0], py = p[1];
        if (px >= 0 && py >= 0 && px <= width && py <= height) {
            record(b, (int) Math.round(px), (int) Math.round(py), text, 0, style);
        }
    }

    /** 11-byte record head (x, y, w, h, angle, text length, depth, style), then the text. */
    private static void record(RouteFile.Bytes b, int x, int y, String text, int depth, int style) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        int len = Math.min(255, t.length);
        b.u16(x).u16(y).u8(255).u8(255).u16(0).u8(len).u8(depth).u8(style);
        b.write(t, 0, len);
    }

    /**
     * Adds a shape as its tile, then the stream bytes: level and a spare byte for roads, the first
     * point relative to its tile, then steps biased by 124 (at most 124 either way).
     */
    private boolean addShape(List<int[]> shapes, int[] pts, int level, int minPoints) {
        if (pts.length < 2 * minPoints) {
            return false;
        }
        int tx = Math.min(pts[0] / 250, tilesX - 1), ty = Math.min(pts[1] / 250, tilesY - 1);
        RouteFile.Bytes s = new RouteFile.Bytes();
        if (level >= 0) {
            s.u8(level).u8(0);
        }
        s.u8(pts[0] - 250 * tx).u8(pts[1] - 250 * ty);
        for (int i = 2; i < pts.length; i += 2) {
            int dx = pts[i] - pts[i - 2], dy = pts[i + 1] - pts[i - 1];
            int steps = (Math.max(Math.abs(dx), Math.abs(dy)) + 123) / 124;
            for (int k = 1; k <= steps; k++) {
                s.u8(124 + dx * k / steps - dx * (k - 1) / steps).u8(124 + dy * k / steps - dy * (k - 1) / steps);
            }
        }
        byte[] bytes = s.toByteArray();
        int[] shape = new int[bytes.length + 1];
        shape[0] = ty * tilesX + tx;
        for (int i = 0; i < bytes.length; i++) {
            shape[i + 1] = bytes[i] & 0xFF;
        }
        shapes.add(shape);
        return true;
    }

    /** A section: the type byte, each tile's shapes split by 251 and closed by 254, then 255. */
    private void section(RouteFile.Bytes b, int type, List<int[]> shapes) {
        if (shapes.isEmpty()) {
            return;
        }
        b.u8(type);
        for (int tile = 0; tile < tilesX * tilesY; tile++) {
            boolean firstInTile = true;
            for (int[] shape : shapes) {
                if (shape[0] == tile) {
                    if (!firstInTile) {
                        b.u8(251);
                    }
                    for (int i = 1; i < shape.length; i++) {
                        b.u8(shape[i]);
                    }
                    firstInTile = false;
                }
            }
            b.u8(254);
        }
        b.u8(255);
    }

    /** The parts of a polyline inside the box, as x,y unit arrays (Liang-Barsky per piece). */
    private List<int[]> clipLine(int[] xs, int[] ys) {
        List<int[]> out = new ArrayList<>();
        List<Integer> cur = new ArrayList<>();
        for (int i = 1; i < xs.length; i++) {
            double[] a = u(xs[i - 1], ys[i - 1]), c = u(xs[i], ys[i]);
            double x0 = a[0], y0 = a[1], dx = c[0] - x0, dy = c[1] - y0;
            double t0 = 0, t1 = 1;
            double[] p = {-dx, dx, -dy, dy}, q = {x0, width - x0, y0, height - y0};
            boolean inside = true;
            for (int k = 0; k < 4 && inside; k++) {
                if (p[k] == 0) {
                    inside = q[k] >= 0;
                } else if (p[k] < 0) {
                    t0 = Math.max(t0, q[k] / p[k]);
                } else {
                    t1 = Math.min(t1, q[k] / p[k]);
                }
            }
            if (!inside || t0 > t1) {
                flush(out, cur);
                continue;
            }
            if (t0 > 0) {
                flush(out, cur);
            }
            if (cur.isEmpty()) {
                put(cur, x0 + t0 * dx, y0 + t0 * dy);
            }
            put(cur, x0 + t1 * dx, y0 + t1 * dy);
            if (t1 < 1) {
                flush(out, cur);
            }
        }
        flush(out, cur);
        return out;
    }

    /** The part of a polygon inside the box (Sutherland-Hodgman), or null. */
    private int[] clipPolygon(int[] xs, int[] ys) {
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i < xs.length; i++) {
            pts.add(u(xs[i], ys[i]));
        }
        for (int edge = 0; edge < 4 && !pts.isEmpty(); edge++) {
            List<double[]> in = pts;
            pts = new ArrayList<>();
            for (int i = 0; i < in.size(); i++) {
                double[] a = in.get((i + in.size() - 1) % in.size()), c = in.get(i);
                boolean aIn = side(a, edge) >= 0, cIn = side(c, edge) >= 0;
                if (aIn != cIn) {
                    double t = side(a, edge) / (side(a, edge) - side(c, edge));
                    pts.add(new double[] {a[0] + t * (c[0] - a[0]), a[1] + t * (c[1] - a[1])});
                }
                if (cIn) {
                    pts.add(c);
                }
            }
        }
        List<Integer> cur = new ArrayList<>();
        for (double[] p : pts) {
            put(cur, p[0], p[1]);
        }
        return cur.stream().mapToInt(Integer::intValue).toArray();
    }

    private double side(double[] p, int edge) {
        return switch (edge) {
            case 0 -> p[0];
            case 1 -> width - p[0];
            case 2 -> p[1];
            default -> height - p[1];
        };
    }

    private void put(List<Integer> cur, double x, double y) {
        int ix = (int) Math.round(Math.max(0, Math.min(width, x))), iy = (int) Math.round(Math.max(0, Math.min(height, y)));
        int n = cur.size();
        if (n < 2 || cur.get(n - 2) != ix || cur.get(n - 1) != iy) {
            cur.add(ix);
            cur.add(iy);
        }
    }

    private static void flush(List<int[]> out, List<Integer> cur) {
        if (cur.size() >= 4) {
            out.add(cur.stream().mapToInt(Integer::intValue).toArray());
        }
        cur.clear();
    }
}
