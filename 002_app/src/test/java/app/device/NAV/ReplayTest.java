package app.device.NAV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.device.MemoryPhone;
import app.device.RecordStorage;
import app.device.ADR.Address;
import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.IO.HttpTask;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

import org.junit.Test;

/** Track log, "Download and replay": a downloaded track drives the navigator in place of the GPS receiver. */
public class ReplayTest {

    // a track log as Navigator writes it: 258, its length, start and end, the destination's street and town, then
    // a position on the Marktplein and one 100 further east
    static final String TRACK = "0201470000007822090022e84f007c2a090034ea4f00080b486f6576657765674f6f73746572686f727374"
            + "fa7822090022e84f00409c0000e8030000" + "1200005a006400000000e803";

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** A phone whose track log holds an earlier drive, replaying TRACK as downloaded (its timer stopped before a tick). */
    static Navigator replay() throws Exception {
        MemoryPhone.fresh();
        RecordStorage.initStores();
        byte[] track = bytes(TRACK);
        RecordStorage.writeRecord(5, 1, track);
        Navigator nav = new Navigator();
        HttpTask download = new HttpTask();
        RouteTest.set(download, "input", new ByteArrayInputStream(track));
        RouteTest.set(download, "contentLength", Integer.valueOf(track.length));
        RouteTest.set(nav, "trackDownload", download);
        RouteTest.set(nav, "replayDownload", Boolean.TRUE);
        assertTrue(nav.onReady(download));
        nav.onResult(download, 0); // downloaded: the replay starts
        Field timer = Navigator.class.getDeclaredField("simTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(nav)).cancel();
        return nav;
    }

    @Test
    public void afterAReplayIsStoppedTheReceiversFixesCountAgain() throws Exception {
        Navigator nav = replay();
        nav.stopSimulation();
        GpsFix fix = GpsTracker.getInstance().gpsState;
        fix.ready = true;
        fix.status = 2;
        fix.fixQuality = 2;
        fix.position.setLatLon(598648, 5236770);
        nav.updatePosition(true);
        assertTrue(nav.hasGpsFix());
    }

    @Test
    public void aRouteRequestDuringAReplayKeepsTheTrackLog() throws Exception {
        Navigator nav = replay();
        Address to = new Address(600700, 5237300);
        to.street = "Hoeveweg";
        to.city = "Oosterhorst";
        nav.destination = to; // as the replay reads it from the track
        Method start = Navigator.class.getDeclaredMethod("initRouteBuffer");
        start.setAccessible(true);
        start.invoke(nav); // the route request that the replay's first position starts
        assertArrayEquals(bytes(TRACK), RecordStorage.readRecord(5, 1));
    }
}
