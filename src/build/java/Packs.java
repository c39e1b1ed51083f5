import java.io.*;
import java.util.*;

/**
 * Reads packs.txt and writes each pack file. Syntax, one entry per line:
 *   pack FILEID                 starts a pack; its path is string FILEID
 *   INDEX KIND ARGS...          one resource; INDEX may be a range A-B, made once per index with
 *                               t = INDEX - A (the team id, or the animation id for "events")
 * Colours are RRGGBB (opaque) or AARRGGBB hex, or team1/team2 = the colours of team t.
 * Kinds are listed in entry() below.
 */
class Packs {
    static void build(File spec) throws IOException {
        int file = -1;
        TreeMap<Integer, byte[]> pack = null;
        for (String line : ResourceGen.lines(spec.getName())) {
            String[] f = tokens(line);
            if (f.length == 0) continue;
            if (f[0].equals("pack")) {
                if (pack != null) write(file, pack);
                file = Integer.parseInt(f[1]);
                pack = new TreeMap<Integer, byte[]>();
                continue;
            }
            int dash = f[0].indexOf('-');
            int a = Integer.parseInt(dash < 0 ? f[0] : f[0].substring(0, dash));
            int b = dash < 0 ? a : Integer.parseInt(f[0].substring(dash + 1));
            for (int i = a; i <= b; i++) {
                if (pack.put(i, entry(f, i - a)) != null) throw new IOException("pack " + file + ": index twice: " + i);
            }
        }
        if (pack != null) write(file, pack);
    }

    /** Splits on blanks; "quoted text" is one token; "# " starts a comment. */
    static String[] tokens(String line) {
        List<String> out = new ArrayList<String>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            if (c == '#' && (i + 1 == n || line.charAt(i + 1) == ' ')) break;   // "# comment"
            int j;
            if (c == '"') { j = line.indexOf('"', i + 1); out.add(line.substring(i + 1, j)); i = j + 1; continue; }
            for (j = i; j < n && line.charAt(j) != ' ' && line.charAt(j) != '\t'; j++);
            out.add(line.substring(i, j));
            i = j;
        }
        return out.toArray(new String[out.size()]);
    }

    static int team;

    static int color(String s) {
        if (s.startsWith("team")) return 0xFF000000 | ResourceGen.teamColors[team][s.charAt(4) - '1'];
        int c = ResourceGen.hex(s);
        return s.length() <= 6 ? 0xFF000000 | c : c;
    }

    static int num(String s) { return Integer.parseInt(s); }

    static byte[] entry(String[] f, int t) throws IOException {
        team = t;
        String kind = f[1];
        if (kind.equals("box")) {                       // box W H FILL [OUTLINE]: RGBA PNG
            int w = num(f[2]), h = num(f[3]);
            return boxes(1, w, h, 1, f[4], f.length > 5 ? f[5] : f[4]);
        }
        if (kind.equals("boxes")) {                     // boxes N W H COLS FILLS EDGES: frame sheet; colour
            return boxes(num(f[2]), num(f[3]), num(f[4]), num(f[5]), f[6], f[7]);   // lists per frame
        }
        if (kind.equals("art")) {                       // art COLOR ROWS: RGBA image from '#'/'.' rows
            String[] rows = f[3].split("/");
            int w = rows[0].length(), h = rows.length, ink = color(f[2]);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) if (rows[y].charAt(x) == '#') px[y * w + x] = ink;
            return ResourceGen.rgbaPng(w, h, px);
        }
        if (kind.equals("courtpiece")) return courtPiece(num(f[2]));     // courtpiece K (0..3, left to right)
        if (kind.equals("player")) return player(num(f[2]), num(f[3]), num(f[4]), num(f[5])); // player N W H COLS
        if (kind.equals("palette")) {                   // palette C0 C1 ... [alpha A0 A1 ...]: PLTE(+tRNS) blob
            List<Integer> rgb = new ArrayList<Integer>(), alpha = new ArrayList<Integer>();
            boolean inAlpha = false;
            for (int i = 2; i < f.length; i++) {
                if (f[i].equals("alpha")) inAlpha = true;
                else if (inAlpha) alpha.add(num(f[i]));
                else rgb.add(color(f[i]) & 0xFFFFFF);
            }
            return ResourceGen.paletteBlob(ints(rgb), ints(alpha));
        }
        if (kind.equals("fontimage")) {                 // fontimage rgba SCALE PAD COLOR | indexed SCALE PAD
            int[] size = new int[2];
            byte[] pix = ResourceGen.fontPixels(num(f[3]), num(f[4]), size);
            if (f[2].equals("indexed")) return ResourceGen.indexedPng(size[0], size[1], pix, new int[] { 0, 0xFFFFFF });
            int ink = color(f[5]);
            int[] argb = new int[pix.length];
            for (int i = 0; i < pix.length; i++) argb[i] = pix[i] != 0 ? ink : 0;
            return ResourceGen.rgbaPng(size[0], size[1], argb);
        }
        if (kind.equals("fontmetrics")) {               // fontmetrics SCALE PAD LINEHEIGHT SPACING SPACEWIDTH
            return ResourceGen.fontMetrics(num(f[2]), num(f[3]), num(f[4]), num(f[5]), num(f[6]));
        }
        if (kind.equals("text")) {                      // text "CHARS" SCALE COLOR: glyph strip image
            return textStrip(f[2], num(f[3]), color(f[4]));
        }
        if (kind.equals("textsprites")) {               // textsprites "CHARS" SCALE: one frame per char of the strip
            return textSprites(f[2], num(f[3]));
        }
        if (kind.equals("sprites")) {                   // sprites N W H COLS AX AY [ANIMS LEN FPS loop|once]
            int n = num(f[2]), w = num(f[3]), h = num(f[4]), cols = num(f[5]);
            short[][] fr = new short[n][];
            for (int i = 0; i < n; i++)
                fr[i] = new short[] { (short) (i % cols * w), (short) (i / cols * h), (short) w, (short) h, 0, 0,
                        (short) w, (short) h, (short) num(f[6]), (short) num(f[7]) };
            int anims = f.length > 8 ? num(f[8]) : 0;
            return Sprites.vsu(fr, anims, anims > 0 ? num(f[9]) : 0, anims > 0 ? num(f[10]) : 0,
                    anims > 0 && f[11].equals("loop"));
        }
        if (kind.equals("layout")) return Layouts.get(f[2]);      // layout NAME (layouts.txt)
        if (kind.equals("events")) return Sprites.events(f[2], t); // events NAME (events.txt)
        if (kind.equals("amr")) {                       // amr FRAMES: silent AMR-NB (NO_DATA frames)
            byte[] b = new byte[6 + num(f[2])];
            System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, b, 0, 6);
            Arrays.fill(b, 6, b.length, (byte) 0x7C);
            return b;
        }
        if (kind.equals("unused")) return new byte[] { 0 };   // never read; keeps the index table dense
        throw new IOException("unknown kind: " + kind);
    }

    static int[] ints(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    /**
     * Colour list "C1,C2xK,...": one colour per frame (CxK = K frames of C); the last colour
     * repeats for any further frames.
     */
    static int[] colors(String list, int n) {
        List<Integer> out = new ArrayList<Integer>();
        for (String c : list.split(",")) {
            int x = c.indexOf('x');
            for (int k = x < 0 ? 1 : num(c.substring(x + 1)); k > 0; k--) out.add(color(x < 0 ? c : c.substring(0, x)));
        }
        while (out.size() < n) out.add(out.get(out.size() - 1));
        return ints(out);
    }

    /** RGBA sheet of N boxes W x H, COLS per row, each filled and with a 1-px outline. */
    static byte[] boxes(int n, int w, int h, int cols, String fills, String edges) throws IOException {
        int[] fill = colors(fills, n), edge = colors(edges, n);
        int rows = (n + cols - 1) / cols, iw = Math.min(n, cols) * w, ih = rows * h;
        int[] px = new int[iw * ih];
        for (int i = 0; i < n; i++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[(i / cols * h + y) * iw + i % cols * w + x] =
                            (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? edge[i] : fill[i];
        return ResourceGen.rgbaPng(iw, ih, px);
    }

    /**
     * Court piece K of the left half (66 x 139, indexed; palette from 324: 0 floor, 1 lines,
     * 2 paint, 3 floor stripe). Piece 0 has the baseline and the key, piece 1 the three-point line,
     * piece 3 the half-way line on its right edge (the mirrored copy doubles it).
     */
    static byte[] courtPiece(int k) throws IOException {
        int w = 66, h = 139;
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = (y / 8) % 2 == 0 ? 0 : 3;
                if (y < 2 || y >= h - 2) c = 1;
                if (k == 0 && x < 2) c = 1;
                if (k == 0 && x >= 2 && x < 58 && y >= 45 && y < 94)
                    c = (x == 57 || y == 45 || y == 93) ? 1 : 2;
                if (k == 1 && ((x == 30 && y >= 12 && y < 127) || ((y == 12 || y == 126) && x <= 30))) c = 1;
                if (k == 0 && (y == 12 || y == 126)) c = 1;
                if (k == 3 && x == w - 1) c = 1;
                px[y * w + x] = (byte) c;
            }
        return ResourceGen.indexedPng(w, h, px, new int[] { 0xC89050, 0xFFFFFF, 0x808080, 0xB07840 });
    }

    /**
     * Player sheet, indexed (palette from 318/319: 0 clear, 1 jersey, 2 trim, 3 skin): N frames
     * W x H, a head, a jersey with trim and legs; frame i (facing) gets the trim stripe on side i.
     */
    static byte[] player(int n, int w, int h, int cols) throws IOException {
        int rows = (n + cols - 1) / cols, iw = Math.min(n, cols) * w, ih = rows * h;
        byte[] px = new byte[iw * ih];
        int head = h / 5, body = h * 3 / 5;
        for (int i = 0; i < n; i++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int c = 0;
                    if (y < head && x >= w / 2 - head / 2 && x < w / 2 + (head + 1) / 2) c = 3;
                    else if (y >= head && y < body) {
                        c = (x == 0 || x == w - 1 || y == head) ? 2 : 1;
                        if ((i % 4 == 0 && y == body - 1) || (i % 4 == 1 && x >= w - 2)
                                || (i % 4 == 2 && y == head + 1) || (i % 4 == 3 && x < 2)) c = 2;
                    } else if (y >= body && (x >= 2 && x < w / 2 - 1 || x > w / 2 && x < w - 2)) c = 3;
                    px[(i / cols * h + y) * iw + i % cols * w + x] = (byte) c;
                }
        return ResourceGen.indexedPng(iw, ih, px, new int[] { 0, 0x2040C0, 0xFFFFFF, 0xE0B090 });
    }

    /** Glyph x positions of CHARS laid out in one row with a 1-px gap; last entry = width. */
    static int[] stripX(String chars, int scale) {
        int[] xs = new int[chars.length() + 1];
        for (int i = 0; i < chars.length(); i++) xs[i + 1] = xs[i] + ResourceGen.art(chars.charAt(i))[0].length() * scale + 1;
        return xs;
    }

    static byte[] textStrip(String chars, int scale, int ink) throws IOException {
        int[] xs = stripX(chars, scale);
        int w = xs[chars.length()], h = 5 * scale;
        int[] px = new int[w * h];
        for (int i = 0; i < chars.length(); i++) {
            String[] a = ResourceGen.art(chars.charAt(i));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < a[0].length() * scale; x++)
                    if (a[y / scale].charAt(x / scale) == '#') px[y * w + xs[i] + x] = ink;
        }
        return ResourceGen.rgbaPng(w, h, px);
    }

    static byte[] textSprites(String chars, int scale) throws IOException {
        int[] xs = stripX(chars, scale);
        short[][] fr = new short[chars.length()][];
        for (int i = 0; i < fr.length; i++) {
            short w = (short) (xs[i + 1] - xs[i] - 1), h = (short) (5 * scale);
            fr[i] = new short[] { (short) xs[i], 0, w, h, 0, 0, w, h, 0, 0 };
        }
        return Sprites.vsu(fr, 0, 0, 0, false);
    }

    /** count, endOffset, start[count], data; every gap below the highest index gets "unused". */
    static void write(int file, TreeMap<Integer, byte[]> pack) throws IOException {
        int count = pack.lastKey() + 1;
        if (count > 128) throw new IOException("pack " + file + ": index >= 128");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] start = new int[count];
        for (int i = 0; i < count; i++) {
            byte[] e = pack.get(i);
            if (e == null) e = new byte[] { 0 };
            start[i] = 8 + 4 * count + data.size();
            data.write(e);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(count);
        d.writeInt(8 + 4 * count + data.size());
        for (int s : start) d.writeInt(s);
        data.writeTo(d);
        if (b.size() > ResourceGen.PACK_LIMIT)
            throw new IOException("pack " + file + " is " + b.size() + " bytes, limit " + ResourceGen.PACK_LIMIT);
        ResourceGen.writeFile(ResourceGen.strings[file], b.toByteArray());
    }
}
