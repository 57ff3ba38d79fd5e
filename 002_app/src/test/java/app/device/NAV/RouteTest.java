package app.device.NAV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.MemoryPhone;
import app.device.RecordStorage;
import app.device.ADR.Address;
import app.device.IO.HttpTask;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Navigate to an address: the J2MERoute.asp reply as Navigator and RouteGuide read it. */
public class RouteTest {

    // the body after the status line, as the stand-in server answers from the Marktplein to the
    // end of the Hoeveweg (route type 0): text lines, then the GEOVROUT route
    static final String TEXT = "Marktplein, Kleinhorst\nHoeveweg, Oosterhorst\n1808\n0\n1\n1808\n155\n"
            + "1808\n155\n2\n6\n0\n598648\n5236770\n600700\n5237300\n";
    static final String ROUTE = "47454f56524f55541b010000000000040600000000000000a44600009b000000020006000000ee00ee00"
            + "000000000000000000007c2a090034ea4f007822090022e84f007c2a090034ea4f00000000000000000000000000000000000000"
            + "00000000000000000000000000000000000000000000000000000000000000000000000000000000000101001e000000100002"
            + "00000019039b0011350000000000000000000000000a4d61726b74706c65696e04000200000019033600931100000000040000"
            + "000000000008486f6576657765677822090022e84f00fc0000009001f6ffbc02f6ff5802960064009001";

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** A navigator that has received the route from the Marktplein to the Hoeveweg. */
    static Navigator routed() throws Exception {
        byte[] text = TEXT.getBytes("ISO-8859-1");
        byte[] reply = new byte[text.length + ROUTE.length() / 2];
        System.arraycopy(text, 0, reply, 0, text.length);
        for (int i = 0; i < ROUTE.length() / 2; i++) {
            reply[text.length + i] = (byte) Integer.parseInt(ROUTE.substring(2 * i, 2 * i + 2), 16);
        }
        MemoryPhone.fresh();
        RecordStorage.initStores();
        Navigator nav = new Navigator();
        nav.destination = new Address(600700, 5237300);
        HttpTask task = new HttpTask();
        set(task, "input", new ByteArrayInputStream(reply));
        set(task, "contentLength", Integer.valueOf(reply.length));
        set(nav, "routeUploader", task);
        nav.state = 3;
        assertTrue(nav.onReady(task));
        return nav;
    }

    @Test
    public void routeReplyGivesGuidanceStepsAndTripValues() throws Exception {
        Navigator nav = routed();
        assertTrue(nav.isRouteReady());
        // the header's origin and destination, as "show the route on the map" fits them
        assertEquals(598648, nav.getOrigin().getLongitude());
        assertEquals(600700, nav.getDestination().getLongitude());
        assertEquals(5237300, nav.getDestination().getLatitude());
        assertEquals(1808, nav.getRemainingKm()); // route length in metres, sent in decimetres
        assertEquals(155, nav.segmentEnds[0]); // the leg's driving time, shown as a duration
        // step list: two steps, the second turn at its end is the destination (type 4)
        RouteGuide rg = nav.getRoute();
        assertEquals(2, rg.segmentCount);
        assertEquals(4, rg.segments[1].type);
        assertEquals("Hoeveweg", rg.segments[1].getShortLabel(""));
        assertEquals(155 - 54, rg.segments[0].distanceMarkDelta); // seconds on the first step
        assertEquals(600700, rg.segments[1].nodeX); // where "show step on map" centres
        assertTrue(rg.pointsLoaded >= 2);
        // kept for "resume route" and "saved route"
        assertEquals(238, RecordStorage.readRecord(5, 0).length);
        assertEquals(600700, RecordStorage.homeItem.point.getLongitude());
    }
}
