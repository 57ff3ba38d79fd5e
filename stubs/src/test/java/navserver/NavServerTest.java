package navserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Asks the server as the app does (through the proxy, absolute URL) and reads the reply as its parsers do. */
public class NavServerTest {
    private static NavServer server;
    private static int port;

    @BeforeClass
    public static void start() throws IOException {
        server = new NavServer(null, null, null);
        port = server.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static DataInputStream get(String pathAndQuery) throws IOException {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        HttpURLConnection c = (HttpURLConnection) new URL("http://server1.maps.example:80" + pathAndQuery).openConnection(proxy);
        assertEquals(200, c.getResponseCode());
        return new DataInputStream(c.getInputStream());
    }

    @SuppressWarnings("deprecation")
    private static int num(DataInputStream in) throws IOException {
        return Integer.parseInt(in.readLine());
    }

    private static int le(byte[] b, int i, int n) {
        int v = 0;
        for (int k = n - 1; k >= 0; k--) {
            v = v << 8 | b[i + k] & 0xFF;
        }
        return v;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void routeFromWestEndToHoevewegFollowsTheRoads() throws IOException {
        DataInputStream in = get("/j2me/J2MERoute.asp?bx=597210&by=5236780&ex=600650&ey=5237250&brn=0&tt=0&f=10000");
        assertEquals(0, num(in));
        assertEquals("Dorpsstraat, Kleinhorst", in.readLine());
        assertEquals("Hoeveweg, Oosterhorst", in.readLine());
        num(in);
        num(in);
        assertEquals(1, num(in));
        assertTrue(num(in) > 2000);
        num(in);
        for (int i = 0; i < 9; i++) {
            in.readLine();
        }
        byte[] r = in.readAllBytes();
        assertEquals("GEOVROUT", new String(r, 0, 8, "ISO-8859-1"));
        assertEquals(27, r[8]);
        assertEquals(1, r[9]);
        assertEquals(r.length, le(r, 38, 2));
        int perPoint = r[15], segments = le(r, 32, 2), points = le(r, 34, 4);
        // speed ranges, then manoeuvres of 20 bytes plus the names of flag 2, then the points
        int pos = 135 + 3 + r[135] + 3 * le(r, 136, 2);
        int lastType = 0;
        for (int j = 0; j < segments; j++) {
            lastType = r[pos] & 0xFF;
            assertTrue(le(r, pos + 16, 4) < points);
            pos += 20 + 5 + r[pos + 24];
        }
        assertEquals(4, lastType);
        assertEquals(597210, le(r, pos, 4), 30);
        int x = le(r, pos, 4), y = le(r, pos + 4, 4);
        for (int i = 1; i < points; i++) {
            x += (short) le(r, pos + 8 + (i - 1) * perPoint, perPoint / 2);
            y += (short) le(r, pos + 8 + (i - 1) * perPoint + perPoint / 2, perPoint / 2);
        }
        assertEquals(pos + 8 + (points - 1) * perPoint, r.length);
        // the last point is the route's end on Hoeveweg, as are the route end (@52) and the destination (@68)
        assertEquals(600687, x, 20);
        assertEquals(x, le(r, 52, 4));
        assertEquals(x, le(r, 68, 4));
        assertEquals(597210, le(r, 60, 4), 30); // the origin
    }

    @Test
    @SuppressWarnings("deprecation")
    public void flaggedStretchIsAvoided() throws IOException {
        String q = "/j2me/J2MERoute.asp?bx=597210&by=5236780&ex=599900&ey=5236752&tt=1&brn=";
        DataInputStream in = get(q + "0");
        assertEquals(0, num(in));
        in.readLine();
        in.readLine();
        int straight = num(in);
        in = get(q + "2&brx0=598400&bry0=5236770&brx1=598900&bry1=5236770"); // the Marktplein
        assertEquals(0, num(in));
        in.readLine();
        in.readLine();
        assertTrue(num(in) > straight + 500);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void placeSearchFindsByPartOfTheName() throws IOException {
        DataInputStream in = get("/j2me/J2MEAdres.asp?c=12&ap=OOSTER&ac=1&acs=0");
        assertEquals(0, num(in));
        assertEquals(11, num(in));
        assertEquals(1, num(in)); // no exact match
        assertEquals(1, num(in));
        assertEquals(1, num(in)); // the place's country
        assertEquals("Oosterhorst", in.readLine());
        InputStream none = get("/j2me/J2MEAdres.asp?c=12&ap=Oosterhorst&ac=7&acs=0");
        assertEquals("0\n11\n0\n0\n", new String(none.readAllBytes(), "ISO-8859-1"));
    }
}
