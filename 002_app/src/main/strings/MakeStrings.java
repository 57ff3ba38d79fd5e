/*
 * Reads strings.txt, groups its lines under bracketed section names and encodes each group into
 * one of sixteen byte buffers, using the header group for versions and icon file names. It then
 * fills a 76-byte header with counts, icon sizes and the length of every buffer, and writes the
 * header followed by all sixteen buffers in index order. Buffers 12 to 15 are never written, so
 * they are stored with length zero.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Builds 002_app/src/main/resources/res/strings.dat from strings.txt in this folder, in the layout
 * that app.device.Strings reads (76-byte "GSTR" header, then sections 0-15 back to back).
 * Run from the repository root: java 002_app/src/main/strings/MakeStrings.java
 * (after MakeImages.java, whose icon strips are embedded as sections 7-9).
 */
public class MakeStrings {
    static Path dir = Paths.get("002_app/src/main/strings");

    public static void main(String[] a) throws IOException {
        Map<String, List<String>> s = new HashMap<>();
        List<String> cur = null;
        for (String line : Files.readAllLines(dir.resolve("strings.txt"), java.nio.charset.StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // A text line before the first [name] line fails, because cur is still null. A
            // repeated section name replaces the earlier list. Lines keep any leading space, which
            // the regions and poi groups use to mark sub-lines.
            if (line.startsWith("[")) s.put(line.substring(1, line.indexOf(']')), cur = new ArrayList<>());
            else cur.add(line.replace("\\n", "\n"));
        }
        Map<String, String> h = new HashMap<>();
        // Each header line is split at its first space into key and value, so a line without a
        // space throws.
        for (String l : s.get("header")) h.put(l.split(" ", 2)[0], l.split(" ", 2)[1]);
        ByteArrayOutputStream[] sec = new ByteArrayOutputStream[16];
        for (int i = 0; i < 16; i++) sec[i] = new ByteArrayOutputStream();

        // 0: labels, a 3-byte index (ushort offset, byte length) per id from 1, then the texts
        TreeMap<Integer, byte[]> labels = new TreeMap<>();
        for (String l : s.get("labels")) labels.put(Integer.parseInt(l.split(" ", 2)[0]), utf(l.split(" ", 2)[1]));
        // The highest id sets the count, so gaps get empty entries. For example, ids 1 and 3 give
        // three index records, and id 2 has length 0.
        int labelCount = labels.lastKey();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        for (int id = 1; id <= labelCount; id++) {
            byte[] t = labels.getOrDefault(id, new byte[0]);
            // Offsets count from the start of the text block, which follows the labelCount * 3
            // index bytes. short16 keeps only the low 16 bits.
            short16(sec[0], texts.size()); sec[0].write(t.length); texts.write(t);
        }
        texts.writeTo(sec[0]);

        // 1: help texts, a ushort offset per id from 1, then zero-ended texts (offset 0 = empty)
        Map<Integer, byte[]> help = new HashMap<>();
        for (String l : s.get("help")) help.put(Integer.parseInt(l.split(" ", 2)[0]), l.split(" ", 2)[1].getBytes("UTF-8"));
        texts = new ByteArrayOutputStream();
        // The leading zero byte lets offset 0 mean an empty text, so real texts start at offset 1.
        // Help ids above labelCount are dropped, and help texts skip utf's 255-byte check.
        texts.write(0);
        for (int id = 1; id <= labelCount; id++) {
            byte[] t = help.get(id);
            short16(sec[1], t == null ? 0 : texts.size());
            if (t != null) { texts.write(t); texts.write(0); }
        }
        texts.writeTo(sec[1]);

        // 2 and 3: countries (8-byte head + name + code) with their regions as alt texts
        int entries = 0;
        List<String> reg = s.get("regions");
        for (int i = 0; i < reg.size(); i++) {
            String[] f = reg.get(i).trim().split(" ", 5);
            int n = 0;
            while (i + 1 + n < reg.size() && reg.get(i + 1 + n).startsWith(" ")) n++;
            byte[] name = utf(f[4]), code = utf(f[3]);
            // Writes the 8-byte head: two bytes, the ushort offset where this country's regions
            // start in section 2, the region count, the name and code lengths, and icon + 1.
            sec[3].write(num(f[0])); sec[3].write(num(f[1])); short16(sec[3], sec[2].size());
            sec[3].write(n); sec[3].write(name.length); sec[3].write(code.length); sec[3].write(num(f[2]) + 1);
            sec[3].write(name); sec[3].write(code);
            for (int j = 1; j <= n; j++) {
                String[] r = reg.get(i + j).trim().split(" ", 3);
                byte[] t = utf(r[2]);
                sec[2].write(num(r[0])); sec[2].write(t.length); sec[2].write(t);
            }
            // Skips the region lines already written, so the loop resumes at the next country.
            i += n;
            entries++;
        }

        // 4: languages (code length, name length, icon + 1, code, name)
        for (String l : s.get("languages")) {
            String[] f = l.split(" ", 3);
            byte[] code = utf(f[0]), name = utf(f[2]);
            // write keeps the low 8 bits, so an icon of -1 is stored as 0.
            sec[4].write(code.length); sec[4].write(name.length); sec[4].write(num(f[1]) + 1);
            sec[4].write(code); sec[4].write(name);
        }

        // 5: voices (3 lengths, audio format flags, icon + 1, file, name, note)
        for (String l : s.get("voices")) {
            // The fourth field is "name | note". Splitting with limit -1 keeps an empty note after
            // a bar, and a text with no bar gets an empty note.
            String[] f = l.split(" ", 4), t = f[3].split(" \\| ?", -1);
            byte[] file = utf(f[0]), name = utf(t[0]), note = utf(t.length > 1 ? t[1] : "");
            sec[5].write(file.length); sec[5].write(name.length); sec[5].write(note.length);
            sec[5].write(num(f[1])); sec[5].write(num(f[2]) + 1);
            sec[5].write(file); sec[5].write(name); sec[5].write(note);
        }

        // 6: POI categories (id, title length, ushort sub count, icon + 1, title, subs)
        List<String> poi = s.get("poi");
        int categories = 0;
        for (int i = 0; i < poi.size(); i++) {
            String[] f = poi.get(i).split(" ", 3);
            int n = 0;
            while (i + 1 + n < poi.size() && poi.get(i + 1 + n).startsWith(" ")) n++;
            byte[] title = utf(f[2]);
            sec[6].write(num(f[0])); sec[6].write(title.length); short16(sec[6], n); sec[6].write(num(f[1]) + 1);
            sec[6].write(title);
            for (int j = 1; j <= n; j++) {
                String[] r = poi.get(i + j).trim().split(" ", 3);
                byte[] t = utf(r[2]);
                // Each sub-category record holds its ushort id, the text length, icon + 1 and the
                // text.
                short16(sec[6], num(r[0])); sec[6].write(t.length); sec[6].write(num(r[1]) + 1); sec[6].write(t);
            }
            i += n;
            categories++;
        }

        // 7-9: PNG icon strips
        int[] iconSize = new int[6];
        for (int k = 7; k <= 9; k++) {
            String[] f = h.get("icons" + k).split(" ");
            sec[k].write(Files.readAllBytes(dir.resolve(f[0])));
            // A header entry icons7 to icons9 holds the file name, width and height. The sizes are
            // stored in pairs, 7 first.
            iconSize[2 * (k - 7)] = num(f[1]); iconSize[2 * (k - 7) + 1] = num(f[2]);
        }

        // 10: preset places (type, lon and lat as little-endian ints, 4 lengths, 4 texts)
        for (String l : s.get("places")) {
            // Each place needs at least four bar-separated texts after lon and lat, or t[j]
            // throws. ISO-8859-1 gives one byte per char, so the char counts written before them
            // match the byte counts.
            String[] f = l.split(" ", 4), t = f[3].split(" ?\\| ?", -1);
            sec[10].write(num(f[0]));
            int32(sec[10], num(f[1])); int32(sec[10], num(f[2]));
            for (int j = 0; j < 4; j++) sec[10].write(t[j].length());
            for (int j = 0; j < 4; j++) sec[10].write(t[j].getBytes("ISO-8859-1"));
        }

        // 11: disclaimer
        sec[11].write(String.join("\n", s.get("disclaimer")).getBytes("UTF-8"));

        byte[] hd = new byte[76];
        System.arraycopy("GSTR".getBytes(), 0, hd, 0, 4);
        hd[4] = 21; hd[5] = 1;
        byte[] v = h.get("version").getBytes(), d = h.get("data").getBytes();
        // Version and data each get the 8 bytes up to the next field.
        System.arraycopy(v, 0, hd, 6, v.length);
        System.arraycopy(d, 0, hd, 14, d.length);
        // The right-to-left flag is stored as the high bit of byte 22.
        hd[22] = (byte) (num(h.get("rtl")) != 0 ? 128 : 0);
        put16(hd, 23, labelCount); put16(hd, 25, labelCount); put16(hd, 29, entries);
        hd[31] = (byte) s.get("languages").size(); hd[32] = (byte) s.get("voices").size(); hd[33] = (byte) categories;
        for (int k = 0; k < 6; k++) hd[34 + k] = (byte) iconSize[k];
        hd[40] = (byte) s.get("places").size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 16; i++) {
            // Each length goes into a ushort slot at 44 + 2i. Sixteen slots end exactly at byte
            // 76.
            if (sec[i].size() > 0xFFFF) throw new IOException("section " + i + " too long");
            put16(hd, 44 + 2 * i, sec[i].size());
        }
        out.write(hd);
        // Sections follow back to back, so a section starts at 76 plus the lengths of all earlier
        // ones.
        for (int i = 0; i < 16; i++) sec[i].writeTo(out);
        Path res = Paths.get("002_app/src/main/resources/res/strings.dat");
        Files.createDirectories(res.getParent());
        Files.write(res, out.toByteArray());
        System.out.println(res + ": " + out.size() + " bytes, " + labelCount + " labels");
    }

    static int num(String x) { return Integer.parseInt(x.trim()); }
    static byte[] utf(String x) throws IOException {
        byte[] b = x.getBytes("UTF-8");
        if (b.length > 255) throw new IOException("text longer than 255 bytes: " + x);
        return b;
    }
    /**
     * Little-endian output: write keeps the low byte, so 0x1234 becomes 34 12. int32 writes
     * 0x01020304 as 04 03 02 01.
     */
    static void short16(OutputStream o, int x) throws IOException { o.write(x); o.write(x >> 8); }
    static void int32(OutputStream o, int x) throws IOException { short16(o, x); short16(o, x >> 16); }
    static void put16(byte[] b, int at, int x) { b[at] = (byte) x; b[at + 1] = (byte) (x >> 8); }
}
