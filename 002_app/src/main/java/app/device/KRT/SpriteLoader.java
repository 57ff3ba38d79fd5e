package app.device.KRT;

import app.device.IO.HttpTask;

/**
 * Map data that follows a server reply: the grid rectangle it covers (south-west corner, width,
 * height), the zoom it was drawn for and a GEOSPDAT blob, one value per line before the blob.
 * Address requests in mode 1 ask for it with getRequestFields; SpriteMap's own requests use the
 * same layout. claim hands the parsed map to SpriteMap.
 */
public final class SpriteLoader {
    private static SpriteLoader instance;
    int gridX, gridY, gridW, gridH, zoom, unitsW, unitsH;
    SpriteAnimation data;

    public static SpriteLoader getInstance() {
        if (instance == null) {
            instance = new SpriteLoader();
        }
        return instance;
    }

    /** Fields asking for a map of the result at the view's size, type and zoom. */
    public String getRequestFields(boolean byPostcode) {
        SpriteMap map = SpriteMap.getInstance();
        return new StringBuffer("mw=").append(map.width).append("&mh=").append(map.height)
                .append("&mz=").append(map.getZoom()).append("&mt=").append(map.getMapType()).toString();
    }

    public void reset() {
        data = null;
    }

    public boolean parse(HttpTask task) {
        gridX = task.readLineAsInt(0);
        gridY = task.readLineAsInt(0);
        gridW = task.readLineAsInt(0);
        gridH = task.readLineAsInt(0);
        zoom = task.readLineAsInt(0);
        int size = task.readLineAsInt(-1);
        byte[] blob = size > 0 && gridW > 0 && gridH > 0 ? task.readBytes(size) : null;
        if (blob == null) {
            return false;
        }
        data = new SpriteAnimation(blob, size);
        if (!data.isValid()) {
            return false;
        }
        // map units of the blob (header words at 35 and 37)
        unitsW = HttpTask.readUnsignedShort(blob, 35);
        unitsH = HttpTask.readUnsignedShort(blob, 37);
        return true;
    }

    /** Shows the parsed map, centred on it when asked; false when there is none. */
    public boolean claim(boolean center) {
        if (data == null) {
            return false;
        }
        boolean ok = SpriteMap.getInstance().install(this, center);
        data = null;
        return ok;
    }

    public void release() {
        data = null;
    }
}
