import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.sound.sampled.*;

/**
 * Builds the placeholder voice packs from voices.txt in this folder, one per voice, to
 * stubs/src/main/resources/navserver/voices/<file>.auw, which the stand-in server serves, in the
 * layout that app.device.AudioPlayer reads: a 48-byte "GAUD" header, the directory (7 bytes per
 * sound: int id, flag byte, ushort start of its run), the size table (9 bytes per segment: 4 bytes
 * the app does not read, 24-bit size, ushort segment id), the runs (a segment index per byte) up
 * to the data, then the segments, each a wav clip of one tone. All numbers little-endian.
 * Run from the repository root: java 002_app/src/main/strings/MakeVoices.java
 */
public class MakeVoices {
    static Path dir = Paths.get("002_app/src/main/strings");

    public static void main(String[] a) throws Exception {
        Map<String, List<String[]>> s = new HashMap<>();
        List<String[]> cur = null;
        for (String line : Files.readAllLines(dir.resolve("voices.txt"))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) s.put(line.substring(1, line.indexOf(']')), cur = new ArrayList<>());
            else cur.add(line.trim().split(" +"));
        }
        Map<String, String> h = new HashMap<>();
        for (String[] l : s.get("header")) h.put(l[0], l[1]);
        Path out = Paths.get("stubs/src/main/resources/navserver/voices");
        Files.createDirectories(out);
        for (String[] v : s.get("voices")) {
            byte[] pack = pack(s, h, Double.parseDouble(v[1]));
            Files.write(out.resolve(v[0] + ".auw"), pack);
            System.out.println(out.resolve(v[0] + ".auw") + ": " + pack.length + " bytes");
        }
    }

    /** One segment per line of [sounds], [steps], [distances] and [exits]; a sound per sound, per step and distance, and per roundabout exit and distance. */
    static byte[] pack(Map<String, List<String[]>> s, Map<String, String> h, double pitch) throws IOException {
        List<byte[]> segs = new ArrayList<>();
        TreeMap<Integer, int[]> sounds = new TreeMap<>(); // id -> flag, segment indexes
        for (String[] l : s.get("sounds")) sounds.put(num(l[0]), new int[] {num(l[1]), seg(segs, h, l[2], l[3], pitch)});
        int[] steps = new int[s.get("steps").size()];
        int round = -1; // the roundabout step's (33) segment
        for (int i = 0; i < steps.length; i++) {
            steps[i] = seg(segs, h, s.get("steps").get(i)[1], s.get("steps").get(i)[2], pitch);
            if (num(s.get("steps").get(i)[0]) == 33) round = steps[i];
        }
        List<int[]> distances = new ArrayList<>(); // announcement, flag, segment
        for (String[] l : s.get("distances")) {
            int d = seg(segs, h, l[2], l[3], pitch);
            for (int i = 0; i < steps.length; i++) sounds.put(num(s.get("steps").get(i)[0]) | num(l[0]) << 15, new int[] {num(l[1]), d, steps[i]});
            distances.add(new int[] {num(l[0]), num(l[1]), d});
        }
        for (String[] l : s.get("exits")) {
            int e = seg(segs, h, l[1], l[2], pitch);
            for (int[] d : distances) sounds.put(33 | d[0] << 15 | num(l[0]) << 10, new int[] {d[1], d[2], round, e});
        }
        int indexOffset = 48, sizeOffset = indexOffset + 7 * sounds.size(), tableOffset = sizeOffset + 9 * segs.size();
        ByteArrayOutputStream dirs = new ByteArrayOutputStream(), runs = new ByteArrayOutputStream();
        for (Map.Entry<Integer, int[]> e : sounds.entrySet()) {
            int32(dirs, e.getKey()); dirs.write(e.getValue()[0]); short16(dirs, runs.size());
            for (int i = 1; i < e.getValue().length; i++) runs.write(e.getValue()[i]);
        }
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (int i = 0; i < segs.size(); i++) {
            int32(sizes, 0); short16(sizes, segs.get(i).length); sizes.write(segs.get(i).length >> 16); short16(sizes, i + 1);
        }
        byte[] hd = new byte[48];
        System.arraycopy("GAUD".getBytes(), 0, hd, 0, 4);
        hd[4] = 12; hd[5] = 1;
        byte[] v = h.get("version").getBytes();
        System.arraycopy(v, 0, hd, 6, v.length);
        hd[14] = (byte) num(h.get("format"));
        put32(hd, 15, indexOffset); put16(hd, 19, sounds.size()); put32(hd, 21, tableOffset);
        put32(hd, 27, sizeOffset); put16(hd, 31, segs.size()); put32(hd, 33, tableOffset + runs.size());
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(hd); dirs.writeTo(pack); sizes.writeTo(pack); runs.writeTo(pack);
        for (byte[] b : segs) pack.write(b);
        return pack.toByteArray();
    }

    /** Adds a wav clip of a sine tone (0 Hz: silence), faded in and out over 5 ms; returns its index. */
    static int seg(List<byte[]> segs, Map<String, String> h, String hz, String ms, double pitch) throws IOException {
        int rate = num(h.get("rate")), n = rate * num(ms) / 1000, fade = rate / 200;
        byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) {
            double amp = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
            pcm[i] = (byte) (128 + 90 * amp * Math.sin(2 * Math.PI * num(hz) * pitch * i / rate));
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(rate, 8, 1, false, false), n),
                AudioFileFormat.Type.WAVE, wav);
        segs.add(wav.toByteArray());
        return segs.size() - 1;
    }

    static int num(String x) { return Integer.parseInt(x.trim()); }
    static void short16(OutputStream o, int x) throws IOException { o.write(x); o.write(x >> 8); }
    static void int32(OutputStream o, int x) throws IOException { short16(o, x); short16(o, x >> 16); }
    static void put16(byte[] b, int at, int x) { b[at] = (byte) x; b[at + 1] = (byte) (x >> 8); }
    static void put32(byte[] b, int at, int x) { put16(b, at, x); put16(b, at + 2, x >> 16); }
}
