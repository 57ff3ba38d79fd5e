/*
 * Reads text from a receiver connection, breaks it into lines, checks each NMEA checksum and
 * writes the recognised fields into a GpsFix, which is shared with other threads under its own
 * lock. A tracking reader keeps connecting: when a link fails or ends, it marks the fix as lost,
 * tells GpsTracker and tries again 3 seconds later, until close. A probe reads only until the
 * first recognised sentence or past 2048 bytes, then reports once to GpsTracker and ends.
 * fix.status is 3 while connecting, 1 once connected, 2 after a valid RMC and 4 after the link is
 * lost.
 */
package app.device.GPS;

import app.device.TokenReader;
import app.device.Utils;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads NMEA sentences (RMC, GGA, GSA, GSV) from a receiver's stream connection (btspp:// or
 * comm:) into a GpsFix. A reader whose fix is not the tracker's is a probe: it reports to the
 * device search whether the device talks NMEA and then closes.
 */
public final class GpsReader extends Thread {
    private final String url;
    private final GpsFix fix;
    /**
     * Whether this is a probe is decided once, by comparing identity with the tracker's gpsState
     * fix.
     */
    private final boolean probe;
    private StreamConnection connection;
    private InputStream in;
    /**
     * volatile, so that a close called from another thread is seen by the read loop.
     */
    private volatile boolean running = true;

    public GpsReader(String url, GpsFix fix) {
        this.url = url;
        this.fix = fix;
        this.probe = fix != GpsTracker.getInstance().gpsState;
    }

    public final void close() {
        // running is cleared before disconnecting, so a read that fails because of the disconnect
        // ends the loop and causes no new connection.
        running = false;
        disconnect();
    }

    /** The link ends only when its stream is closed too. */
    private void disconnect() {
        // If Connector.open failed, in is still null; the Throwable catch also covers that case.
        try {
            in.close();
        } catch (Throwable ignored) {
        }
        try {
            connection.close();
        } catch (Throwable ignored) {
        }
    }

    public final void run() {
        while (running) {
            // -1 means no connection was opened and 0 means it was opened. onProbeResult gets
            // whether any sentence was recognised and whether the connection failed.
            int sentences = -1;
            try {
                fix.status = 3;
                connection = (StreamConnection) Connector.open(url, Connector.READ);
                in = connection.openInputStream();
                sentences = 0;
                fix.status = 1;
                StringBuffer line = new StringBuffer();
                int c;
                int bytes = 0;
                while (running && (c = in.read()) >= 0) {
                    if (c != '\r' && c != '\n') {
                        // Characters past the 100th are dropped, but the shortened line is still
                        // parsed when its end comes.
                        if (line.length() < 100) line.append((char) c);
                    } else if (line.length() > 0) {
                        if (parse(line.toString())) sentences++;
                        line.setLength(0);
                    }
                    // a probe gives up on a device that sends no NMEA in its first 2 kB
                    if (probe && (sentences > 0 || ++bytes > 2048)) break;
                }
            } catch (Throwable e) {
                // connection refused or lost
            }
            if (probe) {
                close();
                GpsTracker.getInstance().onProbeResult(sentences > 0, sentences < 0);
                return;
            }
            disconnect();
            // ready and status change under the fix's lock, as in parse, so a reader never sees
            // one without the other.
            synchronized (fix) {
                fix.ready = false;
                fix.status = 4;
            }
            GpsTracker.getInstance().onFix(fix, false);
            if (running) Utils.sleep(3000);
        }
    }

    /**
     * One slot per comma-separated field (commas plus one), so the fixed indexes that parse uses
     * stay in line.
     */
    static String[] split(String s) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == ',') n++;
        String[] f = new String[n];
        TokenReader tr = new TokenReader(s);
        for (int i = 0; i < n; i++) f[i] = tr.nextToken();
        return f;
    }

    /** NMEA ddmm.mmmm (or dddmm.mmmm) with its hemisphere to 1e-5 degrees. */
    static int toDegrees(String value, String hemisphere) {
        int v = Utils.parseScaled(value, 100000);
        // For "4807.038" with v at 480703800: 48 degrees gives 4800000, and 703800 (7.038 minutes)
        // / 60 gives 11730, so the result is 4811730.
        int degrees = v / 10000000 * 100000 + v % 10000000 / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }

    /** Checks "$..*hh" and fills the fix; true for a sentence of a known kind. */
    final boolean parse(String line) {
        int star = line.lastIndexOf('*');
        // The sentence must start with '$' and have two characters after its last '*'.
        if (!line.startsWith("$") || star < 0 || star + 3 > line.length()) return false;
        int sum = 0;
        // XOR of every character between '$' and '*', compared with the two hex digits after the
        // '*'.
        for (int i = 1; i < star; i++) sum ^= line.charAt(i);
        try {
            if (sum != Integer.parseInt(line.substring(star + 1, star + 3), 16)) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        String[] f = split(line.substring(1, star));
        if (f[0].length() < 5) return false;
        // Only the last three letters of the first field count, so "GPRMC" and any other prefix
        // both give "RMC".
        String kind = f[0].substring(f[0].length() - 3);
        synchronized (fix) {
            if (kind.equals("RMC") && f.length > 9) {
                fix.parseDateTime(f[1], f[9]);
                boolean valid = f[2].equals("A");
                fix.ready = valid;
                fix.status = valid ? 2 : 1;
                if (valid) {
                    // Longitude (fields 5 and 6) comes before latitude (fields 3 and 4).
                    fix.position.setCoordinates(toDegrees(f[5], f[6]), toDegrees(f[3], f[4]));
                    // knots to km/h, in 1/1000
                    fix.speed = Utils.parseScaled(f[7], 1000) * 1852 / 1000;
                    // An empty course field leaves the previous direction in place.
                    if (f[8].length() > 0) fix.setDirection(Utils.parseScaled(f[8], 100));
                    fix.age = 0;
                }
            } else if (kind.equals("GGA") && f.length > 9) {
                fix.mode = Utils.parseInt(f[6]);
                fix.satellitesUsed = Utils.parseInt(f[7]);
                fix.precision = Utils.parseScaled(f[8], 100);
                fix.altitude = Utils.parseScaled(f[9], 1000);
                // GGA, GSA and GSV return here, so only an RMC sentence reaches the onFix call
                // below.
                return true;
            } else if (kind.equals("GSA") && f.length > 14) {
                fix.fixQuality = Utils.parseInt(f[2]);
                for (int i = 0; i < 12; i++) fix.satelliteIds[i] = Utils.parseInt(f[3 + i]);
                return true;
            } else if (kind.equals("GSV") && f.length > 3) {
                // Each GSV message carries up to four satellites, so message 2 starts at slot 4.
                // Slots stop at 12.
                int first = (Utils.parseInt(f[2]) - 1) * 4;
                fix.satellitesInView = Math.min(12, Utils.parseInt(f[3]));
                // 7 + 4i < f.length makes sure the four fields of group i exist; the fourth field
                // is not read.
                for (int i = 0; 7 + 4 * i < f.length && first + i < 12; i++) {
                    GpsSatellite s = new GpsSatellite();
                    s.id = Utils.parseInt(f[4 + 4 * i]);
                    s.elevation = Utils.parseInt(f[5 + 4 * i]) * 100;
                    s.azimuth = Utils.parseInt(f[6 + 4 * i]) * 100;
                    fix.satellites[first + i] = s;
                }
                return true;
            } else {
                return false;
            }
        }
        // A probe only counts sentences and sends no fixes to the tracker.
        if (!probe) GpsTracker.getInstance().onFix(fix, true);
        return true;
    }
}
