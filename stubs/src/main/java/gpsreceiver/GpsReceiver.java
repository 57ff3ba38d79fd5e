/*
 * Stand-in for a Bluetooth GPS receiver device (not part of the app). It runs an emulated
 * Bluetooth stack (bluecove-emu) that also hosts the emulator's device registry, offers a serial
 * port (SPP) service and sends NMEA sentences (RMC, GGA, GSA, GSV, with checksums) once a second
 * for a position moving along a track it is given.
 *
 *   java -cp <stubs jar, bluecove, bluecove-emu> gpsreceiver.GpsReceiver <track file> [km/h]
 *
 * The track file holds one point per line: latitude longitude in decimal degrees.
 * The app joins the same emulated stack with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost (registry port 8090, bluecove.emu.rmiRegistryPort).
 */
package gpsreceiver;

import com.intel.bluetooth.MicroeditionConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver {
    static final String ADDRESS = "0B1000000A01";
    static final String SPP_URL = "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS;authenticate=false;encrypt=false";
    private static final int[] SAT_IDS = {3, 6, 9, 14, 17, 19, 22, 28};

    final List<double[]> track = new ArrayList<double[]>();
    final double speedKmh;
    final long startMillis = System.currentTimeMillis();

    GpsReceiver(List<double[]> track, double speedKmh) {
        this.track.addAll(track);
        this.speedKmh = speedKmh;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: gpsreceiver.GpsReceiver <track file: lat lon per line> [km/h]");
            System.exit(2);
        }
        List<double[]> track = new ArrayList<double[]>();
        BufferedReader in = new BufferedReader(new FileReader(args[0]));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.trim().split("[\\s,;]+");
            if (f.length >= 2 && !f[0].startsWith("#")) {
                track.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1])});
            }
        }
        in.close();
        if (track.isEmpty()) throw new IllegalArgumentException("empty track");
        GpsReceiver receiver = new GpsReceiver(track, args.length > 1 ? Double.parseDouble(args[1]) : 50);

        // the emulator registry: this device is listed as class 0x1F00 (uncategorised) under a GPS name
        File props = File.createTempFile("bluecove-emu", ".properties");
        FileWriter w = new FileWriter(props);
        w.write(ADDRESS + ".deviceName=GPS receiver\n" + ADDRESS + ".deviceClass=7936\n");
        w.close();
        setDefault("bluecove.emulator.properties", props.getPath());
        setDefault("bluecove.stack", "emulator");
        setDefault("bluecove.emu.rmiRegistry", "true");
        setDefault("bluecove.deviceAddress", ADDRESS);

        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector.open(SPP_URL);
        System.out.println("GPS receiver " + LocalDevice.getLocalDevice().getBluetoothAddress() + " serving SPP");
        while (true) {
            final StreamConnection c = server.acceptAndOpen();
            new Thread() {
                public void run() {
                    receiver.serve(c);
                }
            }.start();
        }
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    void serve(final StreamConnection c) {
        final boolean[] open = {true};
        InputStream input = null;
        OutputStream out = null;
        try {
            final InputStream in = input = c.openInputStream();
            // the emulated link reports a closed client only to a reader
            new Thread() {
                public void run() {
                    try {
                        while (in.read() >= 0) { }
                    } catch (IOException ignored) {
                    }
                    open[0] = false;
                }
            }.start();
            out = c.openOutputStream();
            while (open[0]) {
                long now = System.currentTimeMillis();
                for (String s : sentences(now)) out.write((s + "\r\n").getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception closed) {
            // the client went away
        }
        // the link ends only when both streams and the connection are closed
        try {
            if (out != null) out.close();
            if (input != null) input.close();
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Latitude, longitude and course (degrees) after the given seconds, looping over the track. */
    double[] positionAt(double seconds) {
        double left = speedKmh / 3.6 * seconds;
        double total = 0;
        for (int i = 1; i < track.size(); i++) total += metres(track.get(i - 1), track.get(i));
        if (total <= 0) return new double[] {track.get(0)[0], track.get(0)[1], 0};
        left %= total;
        for (int i = 1; ; i++) {
            double[] a = track.get(i - 1), b = track.get(i);
            double d = metres(a, b);
            if (left <= d || i == track.size() - 1) {
                double f = d > 0 ? Math.min(1, left / d) : 0;
                double dy = b[0] - a[0], dx = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
                double course = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
                return new double[] {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), course};
            }
            left -= d;
        }
    }

    static double metres(double[] a, double[] b) {
        double dy = (b[0] - a[0]) * 111320, dx = (b[1] - a[1]) * 111320 * Math.cos(Math.toRadians(a[0]));
        return Math.sqrt(dx * dx + dy * dy);
    }

    List<String> sentences(long millis) {
        double[] p = positionAt((millis - startMillis) / 1000.0);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) / 10);
        String date = String.format(Locale.ROOT, "%02d%02d%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) % 100);
        String lat = angle(p[0], 2) + (p[0] < 0 ? ",S" : ",N");
        String lon = angle(p[1], 3) + (p[1] < 0 ? ",W" : ",E");
        List<String> out = new ArrayList<String>();
        out.add(nmea(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,,A", time, lat, lon, speedKmh / 1.852, p[2], date)));
        out.add(nmea(String.format(Locale.ROOT, "GPGGA,%s,%s,%s,1,%02d,0.9,12.0,M,46.0,M,,", time, lat, lon, SAT_IDS.length)));
        StringBuilder gsa = new StringBuilder("GPGSA,A,3");
        for (int i = 0; i < 12; i++) gsa.append(',').append(i < SAT_IDS.length ? String.format(Locale.ROOT, "%02d", SAT_IDS[i]) : "");
        out.add(nmea(gsa.append(",1.8,0.9,1.5").toString()));
        int msgs = (SAT_IDS.length + 3) / 4;
        for (int m = 0; m < msgs; m++) {
            StringBuilder gsv = new StringBuilder(String.format(Locale.ROOT, "GPGSV,%d,%d,%02d", msgs, m + 1, SAT_IDS.length));
            for (int k = m * 4; k < Math.min(SAT_IDS.length, m * 4 + 4); k++) {
                // satellites drift slowly across the sky
                int azimuth = (int) ((k * 45 + (millis - startMillis) / 60000) % 360);
                gsv.append(String.format(Locale.ROOT, ",%02d,%02d,%03d,%02d", SAT_IDS[k], 15 + k * 9, azimuth, 30 + k));
            }
            out.add(nmea(gsv.toString()));
        }
        return out;
    }

    /** ddmm.mmmm (degree digits as given) of a positive or negative angle. */
    static String angle(double value, int degreeDigits) {
        double v = Math.abs(value);
        int deg = (int) v;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", deg, (v - deg) * 60);
    }

    static String nmea(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return String.format(Locale.ROOT, "$%s*%02X", body, sum);
    }
}
