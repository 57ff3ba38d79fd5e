package app.device.KRT;

import app.device.ADR.Address;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;
import app.device.SCR.MapScreen;

import javax.microedition.lcdui.Graphics;

import math.ProjectedPoint;

/**
 * The map view: a centre in grid units, a zoom (-2..9, each step doubling the grid units per
 * pixel) and a map type (8 is the overview in degrees, the alternate projection). The map around
 * the view is requested from the server (/j2me/J2MEMap.asp, reply as SpriteLoader reads it) and
 * drawn by SpriteAnimation.
 */
public final class SpriteMap implements ConnectionListener {
    private static SpriteMap instance;
    private static final int[] TYPES = {8, 5, 0, 4, 2, 6};
    private MapScreen listener;
    private HttpTask task;
    private int centerX = 538763, centerY = 5215616;
    private int zoom = 5, mapType = 8;
    int width = 176, height = 208;
    private SpriteAnimation tile;
    private int tileX, tileY, tileW, tileH, tileZoom, tileType, unitsW, unitsH;

    public static SpriteMap getInstance() {
        if (instance == null) {
            instance = new SpriteMap();
        }
        return instance;
    }

    public void setListener(MapScreen listener) {
        this.listener = listener;
    }

    /** Grid units per pixel: decimetres, or 1e-5 degrees on the overview. */
    private int unitsPerPixel() {
        return (mapType == 8 ? 16 : 80) << (zoom + 2) >> 2;
    }

    public boolean isAltProjection() {
        return mapType == 8;
    }

    public int getZoom() {
        return zoom;
    }

    public int getDefaultZoom(int type) {
        return 0; // street level (about 2 km across) on both grids
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        if ((type == 8) != (mapType == 8)) { // the centre goes over to the other grid
            ProjectedPoint p = new ProjectedPoint();
            if (mapType == 8) p.setLatLon(centerX, centerY); else p.setGrid(centerX, centerY);
            centerX = p.getX(type == 8);
            centerY = p.getY(type == 8);
        }
        mapType = type;
        reload();
    }

    public boolean isReady() {
        return tile != null && tileZoom == zoom && tileType == mapType && tile.hasImage();
    }

    public boolean hasCache() {
        return tile != null;
    }

    public boolean isBusy() {
        return task != null;
    }

    public boolean isAnimating() {
        return task != null;
    }

    public String getStatusText() {
        return null;
    }

    public int toScreenX(int gridX) {
        return width / 2 + (gridX - centerX) / unitsPerPixel();
    }

    public int toScreenY(int gridY) {
        return height / 2 - (gridY - centerY) / unitsPerPixel();
    }

    public int toGridX(int screenX) {
        return centerX + (screenX - width / 2) * unitsPerPixel();
    }

    public int toGridY(int screenY) {
        return centerY - (screenY - height / 2) * unitsPerPixel();
    }

    public int distanceForPixels(int pixels) {
        return pixels * unitsPerPixel();
    }

    private boolean inView(int x, int y) {
        int sx = toScreenX(x);
        int sy = toScreenY(y);
        return sx >= 0 && sy >= 0 && sx < width && sy < height;
    }

    public boolean isShowing(int x, int y, int zoom, int type) {
        return zoom == this.zoom && type == mapType && isReady() && inView(x, y);
    }

    public boolean containsRange(int x1, int y1, int x2, int y2, int type) {
        return type == mapType && isReady() && inView(x1, y1) && inView(x2, y2);
    }

    public boolean isSegmentVisible(int x1, int y1, int x2, int y2) {
        int l = toGridX(0), r = toGridX(width), t = toGridY(0), b = toGridY(height);
        return Math.max(x1, x2) >= l && Math.min(x1, x2) <= r && Math.max(y1, y2) >= b && Math.min(y1, y2) <= t;
    }

    /** Centres on the middle of both points at the closest zoom that shows them with margin pixels to spare. */
    public void fitRange(int x1, int y1, int x2, int y2, int margin, int type, int mode) {
        mapType = type;
        centerX = (x1 + x2) / 2;
        centerY = (y1 + y2) / 2;
        zoom = -2;
        while (zoom < 9 && !(inView(x1, y1) && inView(x2, y2) && toScreenX(Math.min(x1, x2)) >= margin)) {
            zoom++;
        }
        reload();
    }

    public void moveTo(int x, int y, int zoom, int type, int mode) {
        this.zoom = zoom;
        mapType = type;
        jumpTo(x, y, true);
    }

    /** Centres on the point; a new map is loaded when the current one does not cover the view. */
    public void jumpTo(int x, int y, boolean instant) {
        centerX = x;
        centerY = y;
        if (!covered()) {
            reload();
        } else if (listener != null) {
            listener.refresh();
        }
    }

    private boolean covered() {
        return isReady() && toGridX(0) >= tileX && toGridX(width) <= tileX + tileW
                && toGridY(height) >= tileY && toGridY(0) <= tileY + tileH;
    }

    /** Moves a quarter screen in the direction (vx, vy), y pointing north. */
    public void scrollBy(int vx, int vy, boolean notify) {
        jumpTo(centerX + vx * width / 4 * unitsPerPixel(), centerY + vy * height / 4 * unitsPerPixel(), false);
    }

    public void scrollToward(int x, int y, int vx, int vy) {
        scrollBy(vx, vy, false);
    }

    /** The point (x, y) keeps its place on the screen. */
    public void setZoom(int zoom, int x, int y) {
        int sx = toScreenX(x), sy = toScreenY(y);
        this.zoom = Math.max(-2, Math.min(9, zoom));
        jumpTo(x - (sx - width / 2) * unitsPerPixel(), y + (sy - height / 2) * unitsPerPixel(), true);
    }

    public void zoomBy(int delta, int x, int y) {
        setZoom(zoom + delta, x, y);
    }

    public void stepForward() {
        zoomBy(-1, centerX, centerY);
    }

    public void stepBackward() {
        zoomBy(1, centerX, centerY);
    }

    private void stepType(int d) {
        int i = 0;
        while (i < TYPES.length - 1 && TYPES[i] != mapType) i++;
        setMapType(TYPES[(i + d + TYPES.length) % TYPES.length]);
    }

    public void stepForwardAlt() {
        stepType(1);
    }

    public void stepBackwardAlt() {
        stepType(-1);
    }

    /** Asks the server for the map around the view, twice the screen each way. */
    public void reload() {
        cancelLoading();
        String params = new StringBuffer("x=").append(centerX).append("&y=").append(centerY)
                .append("&w=").append(2 * width).append("&h=").append(2 * height)
                .append("&z=").append(zoom).append("&t=").append(mapType).toString();
        task = new HttpTask("/j2me/J2MEMap.asp", params, true, this);
        if (listener != null) listener.onLoadStarted(1);
        task.start();
    }

    public void cancelLoading() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Takes the map SpriteLoader parsed and draws it at the current zoom. */
    boolean install(SpriteLoader map, boolean center) {
        if (center) {
            centerX = map.gridX + map.gridW / 2;
            centerY = map.gridY + map.gridH / 2;
            zoom = map.zoom;
        }
        int upp = unitsPerPixel();
        int w = map.gridW / upp, h = map.gridH / upp;
        if (w < 1 || h < 1 || !map.data.load(0, 0, w, h, w, h, zoom)) {
            return false;
        }
        tile = map.data;
        tileX = map.gridX; tileY = map.gridY; tileW = map.gridW; tileH = map.gridH;
        tileZoom = zoom; tileType = mapType;
        unitsW = map.unitsW; unitsH = map.unitsH;
        return true;
    }

    public void paint(Graphics g) {
        width = g.getClipWidth();
        height = g.getClipHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (isReady()) {
            tile.paint(g, toScreenX(tileX), toScreenY(tileY + tileH));
        }
    }

    /** True when a place of the map lies at the screen point; getHitAddress gives it. */
    public boolean hitTest(int x, int y) {
        if (!isReady()) return false;
        int upp = unitsPerPixel();
        int w = tileW / upp, h = tileH / upp;
        int dx = x - toScreenX(tileX), dy = y - toScreenY(tileY + tileH);
        int ux = (int) ((long) dx * unitsW / w);
        int uy = (int) ((long) dy * unitsH / h);
        return tile.findBest(ux, uy) && tile.getInfo() != null;
    }

    public Address getHitAddress() {
        return tile == null ? null : tile.getInfo();
    }

    public void clearHighlight() {
        if (tile != null) tile.clearSelection();
    }

    public boolean onReady(HttpTask t) {
        return t == task && SpriteLoader.getInstance().parse(t);
    }

    public boolean onProgress(HttpTask t, int position, int total) {
        if (t == task && listener != null) listener.onLoadProgress(1, position, total);
        return t == task;
    }

    public void onResult(HttpTask t, int code) {
        if (t != task) return;
        task = null;
        if (code == 0) SpriteLoader.getInstance().claim(false);
        if (listener != null) listener.onMapLoaded();
    }
}
