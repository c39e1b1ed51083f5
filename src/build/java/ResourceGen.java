/*
 * Generates the game's resource files at build time from text sources. main first loads
 * strings.txt, font.txt and teams.txt into static fields, then writes the string table. Only then
 * does it hand packs.txt to Packs.build, which needs those fields for output names, glyph art and
 * team colours. The PNG helpers assemble minimal images: the signature, IHDR, an optional PLTE, a
 * single IDAT and IEND, each chunk with its CRC. The font helpers lay glyphs out in a 16-column
 * grid and pack each cell's position and size into a metrics resource.
 */
import java.io.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time generator of the game's resources.
 * Usage: java ResourceGen <dataDir> <outDir>. Reads the readable sources in dataDir
 * (strings.txt, font.txt, packs.txt, layouts.txt, events.txt, teams.txt) and writes the string
 * table and every pack file into outDir under the names the string table gives them.
 */
public class ResourceGen {
    /**
     * Largest pack file in bytes; Packs.write refuses anything bigger.
     */
    static final int PACK_LIMIT = 33199;
    static File dataDir, outDir;
    /**
     * Indexed by string id, with "" for ids that strings.txt does not list. Pack output paths are
     * looked up here.
     */
    static String[] strings;
    static String tableName;
    /**
     * Maps each character to its five art rows; '#' marks ink.
     */
    static Map<Character, String[]> glyphs = new HashMap<Character, String[]>();
    /**
     * One entry per line of teams.txt, holding two colours; the row index is the team id.
     */
    static int[][] teamColors;

    public static void main(String[] args) throws IOException {
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        readStrings();
        readFont();
        readTeams();
        writeFile(tableName, stringTable());
        Packs.build(new File(dataDir, "packs.txt"));
        System.out.println("ResourceGen: wrote " + tableName + " and packs into " + outDir);
    }

    // ---- text sources ------------------------------------------------------------------------

    static List<String> lines(String name) throws IOException {
        return lines(name, '#');
    }

    /** Non-empty lines of a data file, without those starting with the comment character. */
    static List<String> lines(String name, char comment) throws IOException {
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataDir, name)), "UTF-8"));
        for (String l; (l = r.readLine()) != null;) {
            // Only the first character is tested, so an indented comment line is kept.
            if (l.length() > 0 && l.charAt(0) != comment) out.add(l);
        }
        r.close();
        return out;
    }

    static void readStrings() throws IOException {
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        for (String l : lines("strings.txt")) {
            // The @name line is checked before the tab test because it has no tab.
            if (l.startsWith("@name ")) { tableName = l.substring(6).trim(); continue; }
            int tab = l.indexOf('\t');
            if (tab < 0) throw new IOException("strings.txt: no tab in: " + l);
            Integer i = Integer.valueOf(l.substring(0, tab).trim());
            if (map.put(i, l.substring(tab + 1)) != null) throw new IOException("strings.txt: index twice: " + i);
        }
        // The table always has at least 342 entries, so a highest index of 10 still gives 342. An
        // empty file makes lastKey() throw.
        strings = new String[Math.max(342, map.lastKey() + 1)];
        Arrays.fill(strings, "");
        for (Map.Entry<Integer, String> e : map.entrySet()) strings[e.getKey()] = e.getValue();
    }

    /** int totalLength, u16 offsets[N+1] counted from after totalLength, ISO-8859-1 text. */
    static byte[] stringTable() throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Offsets count from just after the length int and skip the n+1 offset shorts. For
        // example, n = 342 gives base 686.
        int n = strings.length, base = 2 * (n + 1);
        int[] off = new int[n + 1];
        for (int i = 0; i < n; i++) {
            off[i] = base + text.size();
            // Characters outside ISO-8859-1 are written as '?' by getBytes.
            text.write(strings[i].getBytes("ISO-8859-1"));
        }
        off[n] = base + text.size();
        // Offsets are written as unsigned 16-bit values, so the end offset must fit.
        if (off[n] > 65535) throw new IOException("string table too large");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The total includes the length int itself: 4 bytes, then the offsets, then the text.
        d.writeInt(4 + off[n]);
        for (int o : off) d.writeShort(o);
        text.writeTo(d);
        return b.toByteArray();
    }

    static void readFont() throws IOException {
        // The space character is the comment marker here, so lines starting with a space are
        // dropped.
        for (String l : lines("font.txt", ' ')) {
            // A glyph line is the character, a space, then its rows. Shorter lines or lines
            // without that space are skipped.
            if (l.length() < 2 || l.charAt(1) != ' ') continue;   // a comment
            String[] rows = l.substring(2).trim().split("/");
            // Exactly five rows are required because fontPixels, fontMetrics and the text strips
            // assume a glyph height of 5 * scale.
            if (rows.length != 5) throw new IOException("font.txt: need 5 rows: " + l);
            glyphs.put(l.charAt(0), rows);
        }
    }

    static void readTeams() throws IOException {
        List<String> ls = lines("teams.txt");
        teamColors = new int[ls.size()][];
        for (int i = 0; i < ls.size(); i++) {
            // The first field is not used; fields 1 and 2 are the team's two hex colours.
            String[] f = ls.get(i).trim().split("\\s+");
            teamColors[i] = new int[] { hex(f[1]), hex(f[2]) };
        }
    }

    /**
     * Parsed as a long so that 8-digit AARRGGBB values above 7FFFFFFF fit; for example, "FF000000"
     * yields the negative int 0xFF000000.
     */
    static int hex(String s) { return (int) Long.parseLong(s, 16); }

    static void writeFile(String name, byte[] data) throws IOException {
        // The name's first character is dropped, and the rest is taken relative to outDir.
        File f = new File(outDir, name.substring(1));
        // Creates missing directories so that nested names can be written.
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }

    // ---- PNG -----------------------------------------------------------------------------

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        // The CRC covers the chunk type and data but not the length.
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes("ISO-8859-1");
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        chunk(new DataOutputStream(b), type, data);
        return b.toByteArray();
    }

    /** Raw rows (each row prefixed with filter byte 0), deflated. */
    static byte[] idat(byte[] pix, int rowBytes, int h) {
        byte[] raw = new byte[(rowBytes + 1) * h];
        // Each row is copied one byte further in; the leading byte stays 0, meaning no filter.
        for (int y = 0; y < h; y++) System.arraycopy(pix, y * rowBytes, raw, y * (rowBytes + 1) + 1, rowBytes);
        Deflater def = new Deflater(9);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) b.write(buf, 0, def.deflate(buf));
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int colorType, byte[] plte, byte[] pix, int rowBytes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ih);
        ihd.writeInt(w);
        ihd.writeInt(h);
        // Bit depth 8 with the given colour type; compression, filter and interlace are all 0.
        ihd.write(new byte[] { 8, (byte) colorType, 0, 0, 0 });
        chunk(d, "IHDR", ih.toByteArray());
        // Only indexed images pass a palette.
        if (plte != null) chunk(d, "PLTE", plte);
        chunk(d, "IDAT", idat(pix, rowBytes, h));
        chunk(d, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /** Truecolour + alpha PNG from 0xAARRGGBB pixels. */
    static byte[] rgbaPng(int w, int h, int[] argb) throws IOException {
        byte[] pix = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            // Reorders each 0xAARRGGBB int into R, G, B, A bytes.
            pix[i * 4] = (byte) (argb[i] >> 16);
            pix[i * 4 + 1] = (byte) (argb[i] >> 8);
            pix[i * 4 + 2] = (byte) argb[i];
            pix[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return png(w, h, 6, null, pix, w * 4);
    }

    /** Indexed PNG for palette swapping: chunks exactly IHDR, PLTE, IDAT, IEND (8-bit indexes). */
    static byte[] indexedPng(int w, int h, byte[] idx, int[] rgb) throws IOException {
        // Colour type 3 with one index byte per pixel, so a row is w bytes.
        return png(w, h, 3, plteData(rgb), idx, w);
    }

    static byte[] plteData(int[] rgb) {
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            p[i * 3] = (byte) (rgb[i] >> 16);
            p[i * 3 + 1] = (byte) (rgb[i] >> 8);
            p[i * 3 + 2] = (byte) rgb[i];
        }
        return p;
    }

    /** Palette blob: a complete PLTE chunk, then a tRNS chunk if any alpha is given. */
    static byte[] paletteBlob(int[] rgb, int[] alpha) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Writes a whole chunk, including its length and CRC, not just the palette bytes.
        b.write(chunk("PLTE", plteData(rgb)));
        if (alpha != null && alpha.length > 0) {
            byte[] a = new byte[alpha.length];
            // Each alpha value keeps only its low byte.
            for (int i = 0; i < a.length; i++) a[i] = (byte) alpha[i];
            b.write(chunk("tRNS", a));
        }
        return b.toByteArray();
    }

    // ---- bitmap fonts ------------------------------------------------------------------------

    /** Glyph art for a character (lower case uses upper case), or null. */
    static String[] art(char c) {
        String[] a = glyphs.get(c);
        // Returns null when neither the character nor its upper case has art.
        return a != null ? a : glyphs.get(Character.toUpperCase(c));
    }

    static final int FONT_COLS = 16;

    /** Cell size of a font image: widest glyph * scale + pad, plus one blank pixel. */
    static int cellW(int scale, int pad) {
        int m = 0;
        // Uses the widest first row of all glyphs. For example, widest 3, scale 2 and pad 1 give
        // 3*2+1+1 = 8.
        for (String[] a : glyphs.values()) m = Math.max(m, a[0].length());
        return m * scale + pad + 1;
    }

    /**
     * Font image: characters 33..126 in a 16-column grid. Returns pixel indexes (0 blank, 1 ink);
     * size in out[0], out[1].
     */
    static byte[] fontPixels(int scale, int pad, int[] size) {
        // Each cell is one pixel taller than a glyph, leaving a blank row.
        int cw = cellW(scale, pad), ch = 5 * scale + 1;
        // Characters 33..126 are 94 glyphs, which gives 93/16+1 = 6 grid rows.
        int w = cw * FONT_COLS, h = ch * ((126 - 33) / FONT_COLS + 1);
        byte[] pix = new byte[w * h];
        for (char c = 33; c <= 126; c++) {
            String[] a = art(c);
            // A character without art leaves its cell blank but keeps its grid position.
            if (a == null) continue;
            int x0 = ((c - 33) % FONT_COLS) * cw, y0 = ((c - 33) / FONT_COLS) * ch;
            for (int y = 0; y < 5 * scale; y++)
                for (int x = 0; x < a[0].length() * scale; x++)
                    if (a[y / scale].charAt(x / scale) == '#') pix[(y0 + y) * w + x0 + x] = 1;
        }
        size[0] = w;
        size[1] = h;
        return pix;
    }

    /** Metrics resource: 4 header bytes and 223 packed glyph ints (chars 33..255). */
    static byte[] fontMetrics(int scale, int pad, int lineHeight, int spacing, int spaceWidth) throws IOException {
        int cw = cellW(scale, pad), ch = 5 * scale + 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] { 0, (byte) lineHeight, (byte) spacing, (byte) spaceWidth });
        for (int c = 33; c <= 255; c++) {
            String[] a = c <= 126 ? art((char) c) : null;
            // Writes -1 for each character without art, which includes every character above 126.
            if (a == null) { d.writeInt(-1); continue; }
            int sx = ((c - 33) % FONT_COLS) * cw, sy = ((c - 33) / FONT_COLS) * ch;
            int w = a[0].length() * scale + pad, h = 5 * scale;
            // The packed int holds x in 8 bits, y in 8 bits, width in 6 bits and height from bit
            // 22. For example, with scale 2 and a cell width of 8, a glyph 3 wide at grid index 32
            // packs sx 0, sy 22, w 7 and h 10.
            if (sx > 255 || sy > 255 || w > 63 || h > 31) throw new IOException("glyph does not pack: " + (char) c);
            d.writeInt(sx | (sy << 8) | (w << 16) | (h << 22));
        }
        return b.toByteArray();
    }
}
