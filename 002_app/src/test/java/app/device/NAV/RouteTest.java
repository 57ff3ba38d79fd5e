package app.device.NAV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.MemoryPhone;
import app.device.RecordStorage;
import app.device.ADR.Address;
import app.device.GPS.GpsFix;
import app.device.IO.HttpTask;
import app.device.KRT.SpriteMap;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import math.ProjectedPoint;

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

    /** A navigator that has read the given reply to its route request to the end of the Hoeveweg. */
    static Navigator navigate(String textPart, String routePart) throws Exception {
        byte[] text = textPart.getBytes("ISO-8859-1");
        byte[] reply = new byte[text.length + routePart.length() / 2];
        System.arraycopy(text, 0, reply, 0, text.length);
        for (int i = 0; i < routePart.length() / 2; i++) {
            reply[text.length + i] = (byte) Integer.parseInt(routePart.substring(2 * i, 2 * i + 2), 16);
        }
        MemoryPhone.fresh();
        RecordStorage.initStores();
        Navigator nav = new Navigator();
        nav.destination = new Address(600700, 5237300);
        HttpTask task = new HttpTask();
        set(task, "input", new ByteArrayInputStream(reply));
        set(task, "contentLength", Integer.valueOf(reply.length));
        set(nav, "routeRequest", task);
        nav.state = 3;

        assertTrue(nav.onReady(task));
        assertTrue(nav.isRouteReady());
        return nav;
    }

    @Test
    public void routeReplyGivesGuidanceStepsAndTripValues() throws Exception {
        Navigator nav = navigate(TEXT, ROUTE);
        // the header's origin and destination, as "show the route on the map" fits them
        assertEquals(598648, nav.getOrigin().getLongitude());
        assertEquals(600700, nav.getDestination().getLongitude());
        assertEquals(5237300, nav.getDestination().getLatitude());
        assertEquals(1808, nav.getRemainingMetres()); // route length in metres, sent in decimetres
        assertEquals(155, nav.segmentTimes[0]); // the leg's driving time, shown as a duration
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

    @Test
    public void aSecondSimulationOfTheRouteIsGuidedAgain() throws Exception {
        Navigator nav = navigate(TEXT, ROUTE);
        Field ended = Navigator.class.getDeclaredField("simEnded");
        Method cancel = Navigator.class.getDeclaredMethod("cancelTimer");
        ended.setAccessible(true);
        cancel.setAccessible(true);
        nav.startSimulation(); // Menu, Simulate route
        cancel.invoke(nav); // the test ticks the simulation itself
        for (int i = 0; i < 1000 && !ended.getBoolean(nav); i++) {
            nav.onTimer(null);
        }
        assertTrue(ended.getBoolean(nav));
        assertTrue(nav.getRoute().arrivalState != 0); // arrived at the end
        nav.startSimulation(); // the same route again
        cancel.invoke(nav);
        nav.onTimer(null);
        // its first tick is matched on the first step, not at the old end point
        assertEquals(0, nav.getRoute().arrivalState);
        assertEquals(0, nav.getRoute().currentSegment);
    }

    // from the Stationsweg near the station (route type 0): left at the Marktplein junction, which
    // has lanes and signs, then through the warning zone and straight on at the roundabout on the
    // Oosterstraat
    static final String TEXT2 = "Stationsweg, Kleinhorst\nHoeveweg, Oosterhorst\n2620\n0\n1\n2620\n213\n"
            + "2620\n213\n4\n8\n0\n598648\n5237500\n600700\n5237300\n";
    static final String ROUTE2 = "47454f56524f55541b01000000000004080000000000000059660000d5000000040008000000b101b10100000000000000000000"
            + "7c2a090034ea4f0078220900fcea4f007c2a090034ea4f0000000000000000000000000000000000000000000000000000000000"
            + "00000000000000000000000000000000000000000000000000000000000000030500321e3c000000020020030000050040060020"
            + "1100034001001902d500b51f000000000000000000040e0100000000000e014c0e014cb400535a0052000000000b53746174696f"
            + "6e73776567000000000b004f6f73746572686f72737421002300080019039b004d1100000000020000000203b50000000000005c"
            + "0052b5005310014c000000000a4d61726b74706c65696e0100000000000010010000ab00000010010000185363686f6f6c207a6f"
            + "6e65204f6f7374657273747261617410000200000019027300c4230000000004000000000000000c4f6f73746572737472616174"
            + "04000200000019033600931100000000060000000000000008486f65766577656778220900fcea4f00000070fe0000b6fefc0000"
            + "009001f6ffbc02f6ff5802960064009001";

    @Test
    public void stepsCarryLanesSignsTheRoundaboutExitAndAWarningZone() throws Exception {
        Navigator nav = navigate(TEXT2, ROUTE2);
        RouteGuide rg = nav.getRoute();
        SymbolInfo junction = rg.segments[0], roundabout = rg.segments[1];
        // the junction's symbol (17, turn left) with its lane counts, and the sign in the step text
        assertEquals(17, junction.displayType);
        assertEquals(2, junction.leftCount);
        assertEquals(1, junction.bottomCount);
        assertEquals(1, junction.rightCount);
        assertEquals("Stationsweg, Oosterhorst", junction.getDescription(true, ""));
        // the roundabout dial: its exits, the angle and number of the exit taken
        assertEquals(33, roundabout.displayType);
        assertEquals(3, roundabout.exitAngles.length);
        assertEquals(181, roundabout.exitAngle);
        assertEquals(2, roundabout.exitNumber);
        // the speed limit sign: a range from each road's first point with its speed (Stationsweg,
        // Marktplein, Oosterstraat, Oosterhorsterweg, Hoeveweg)
        assertArrayEquals(new int[] {0, 2, 3, 5, 6}, rg.speedLimitStarts);
        assertArrayEquals(new int[] {50, 30, 50, 60, 30}, rg.speedLimits);
        // 100 m before the roundabout the step's warning zone (from 171 m to its end) holds: the distance
        // shown is the zone's
        rg.currentSymbol = roundabout;
        rg.distanceToSegmentEnd = 100;
        Method zones = Navigator.class.getDeclaredMethod("updateWarningZone", GpsFix.class);
        zones.setAccessible(true);
        zones.invoke(nav, new GpsFix());
        assertTrue(nav.isInWarningZone());
        assertEquals(272, nav.getStepDistance());
    }

    // ROUTE with its stretch of 600 by 150 on the Oosterstraat sent as 75 points of 8 by 2: 80 points in all, the
    // Hoeveweg from point 78 on
    static final String LONG_ROUTE = ROUTE.replace("020006000000ee00ee00", "02005000000016021602")
            .replace("04000000000000000848", "4e000000000000000848").replace("58029600", "08000200".repeat(75));

    @Test
    public void aLongRouteIsDrawnToItsEndRightAfterItsLoad() throws Exception {
        Navigator nav = navigate(TEXT, LONG_ROUTE);
        assertEquals(80, nav.getRoute().pointsLoaded);
        // the map (street level) centred on the destination; its requests find no network
        MemoryPhone.noNetwork();
        ProjectedPoint end = new ProjectedPoint();
        end.setLatLon(600700, 5237300);
        SpriteMap map = SpriteMap.getInstance();
        map.moveTo(end.getX(false), end.getY(false), 0, 0, 2);
        map.cancelLoading();
        final int[] dot = new int[2];
        nav.getRoute().drawRoute(new Graphics() {
            public void setColor(int rgb) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void fillArc(int x, int y, int w, int h, int start, int arc) {
                dot[0] = x + w / 2;
                dot[1] = y + h / 2;
            }
        }, map);
        // the red dot at the route's end is at the destination, in the middle of the map
        assertArrayEquals(new int[] {map.toScreenX(end.getX(false)), map.toScreenY(end.getY(false))}, dot);
    }

    @Test
    public void aMotorwayStepWithoutWarningZonesIsSimulated() throws Exception {
        // the first step (Marktplein to Oosterhorsterweg) sent as a motorway (flag 262144), with no warning zones
        Navigator nav = navigate(TEXT, ROUTE.replace("100002000000", "100002000400"));
        assertTrue(nav.getRoute().segments[0].isMotorway);
        Field instance = Navigator.class.getDeclaredField("instance");
        Method cancel = Navigator.class.getDeclaredMethod("cancelTimer");
        instance.setAccessible(true);
        cancel.setAccessible(true);
        Object app = instance.get(null);
        instance.set(null, nav); // the app's navigator, whose simulation the guidance asks about
        try {
            nav.startSimulation();
            cancel.invoke(nav);
            nav.onTimer(null); // the first tick is guided on the motorway step
            assertEquals(0, nav.getRoute().currentSegment);
        } finally {
            instance.set(null, app);
        }
    }
}
