package app.device.KRT;

import static org.junit.Assert.assertEquals;

import app.device.MemoryPhone;
import app.device.RecordStorage;

import org.junit.Test;

/** Map zoom (keys 1-6, # and * on the map): the map point under the cursor keeps its place on the screen. */
public class MapZoomTest {

    @Test
    public void theCursorsMapPointStaysWhereItIsOnTheScreen() {
        MemoryPhone.fresh();
        RecordStorage.initStores();
        // the requests the map makes for each new view find no network
        MemoryPhone.noNetwork();
        SpriteMap map = SpriteMap.getInstance();
        map.moveTo(598648, 5236770, 5, 8, 2); // the town centre on the overview
        // MapScreen's cursor sits 20 px below a selected place at the centre
        int x = map.toGridX(88), y = map.toGridY(124);
        map.setZoom(9, x, y);
        assertEquals(88, map.toScreenX(x));
        assertEquals(124, map.toScreenY(y));
        map.zoomBy(-9, x, y);
        assertEquals(88, map.toScreenX(x));
        assertEquals(124, map.toScreenY(y));
        map.cancelLoading();
    }
}
