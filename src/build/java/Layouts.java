/*
 * Compiles a named layout from layouts.txt into the binary element tree stored in a layout
 * resource. get() loads the file once through read(), which splits it into font definitions and
 * per-layout line lists. element() then walks a layout's lines depth-first, writing each element's
 * type, its common body fields, its kind-specific fields and, for containers, its children
 * followed by a terminator. All recursive calls share one line cursor, and every line must be used
 * by the single root element.
 */
import java.io.*;
import java.util.*;

/**
 * Window layouts compiled from layouts.txt. Syntax:
 *   font NAME IMAGEINDEX IMAGEFILE PALETTEINDEX PALETTEFILE METRICSINDEX METRICSFILE
 *   layout NAME                  starts a layout; the element lines follow, indented by 2 per level
 *   KIND key=value ...           KIND: container (type 0), label (1), image (2), textview (4),
 *                                distance (1004, container format); children of a container or
 *                                distance are the lines below it indented one level deeper
 * Body keys (default 0): id, x, y, w, h, cw, ch, margin=X,Y, draw (bit0 fill, bit1 outline),
 * fill, edge (RRGGBB), enabled (1), align=H,V, anchor=H,V, at=X,Y, focusable (1).
 * Id is written in both id ints of the record. Other keys are listed per kind in element().
 */
class Layouts {
    /**
     * Null until the first get(); read() fills it once and later calls reuse it.
     */
    static Map<String, List<String>> layouts;
    static Map<String, int[]> fonts = new HashMap<String, int[]>();

    static byte[] get(String name) throws IOException {
        if (layouts == null) read();
        List<String> lines = layouts.get(name);
        if (lines == null) throw new IOException("no layout " + name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A one-element array, so the recursive element() calls advance the same cursor.
        int[] pos = { 0 };
        element(lines, pos, 0, new DataOutputStream(b));
        if (pos[0] != lines.size()) throw new IOException("layout " + name + ": more than one root");
        return b.toByteArray();
    }

    static void read() throws IOException {
        layouts = new HashMap<String, List<String>>();
        List<String> cur = null;
        for (String l : ResourceGen.lines("layouts.txt")) {
            String t = l.trim();
            if (t.length() == 0 || t.charAt(0) == '#') continue;
            String[] f = t.split("\\s+");
            if (f[0].equals("font")) {
                int[] v = new int[6];
                // NAME is f[1] and the six numbers are f[2]..f[7]; a font line with fewer fields
                // makes the loop throw.
                for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(f[i + 2]);
                fonts.put(f[1], v);
            } else if (f[0].equals("layout")) {
                layouts.put(f[1], cur = new ArrayList<String>());
            } else {
                // The line is stored untrimmed because indent() needs its leading spaces.
                cur.add(l);
            }
        }
    }

    /**
     * Halves the count of leading spaces and rounds down, so 3 spaces count as level 1. read()
     * drops blank lines, so the scan always stops at a non-space.
     */
    static int indent(String l) {
        int i = 0;
        while (l.charAt(i) == ' ') i++;
        return i / 2;
    }

    static void element(List<String> lines, int[] pos, int depth, DataOutputStream d) throws IOException {
        String line = lines.get(pos[0]++);
        // Each child call expects exactly depth+1, so skipping a level of indentation throws here.
        if (indent(line) != depth) throw new IOException("bad indentation: " + line);
        String[] f = line.trim().split("\\s+");
        Map<String, String> a = new HashMap<String, String>();
        for (int i = 1; i < f.length; i++) {
            // A token starting with '#' ends the attributes, so a line can end with a comment.
            if (f[i].startsWith("#")) break;
            int eq = f[i].indexOf('=');
            // A token with no '=' makes substring(0, -1) throw.
            a.put(f[i].substring(0, eq), f[i].substring(eq + 1));
        }
        String kind = f[0];
        int type = kind.equals("container") ? 0 : kind.equals("label") ? 1 : kind.equals("image") ? 2
                : kind.equals("textview") ? 4 : kind.equals("distance") ? 1004 : -1;
        if (type < 0) throw new IOException("unknown element " + kind);
        d.writeShort(type);
        // Body.load
        int id = num(a, "id", 0);
        d.writeInt(id);
        for (String k : new String[] { "x", "y", "w", "h", "cw", "ch" }) d.writeShort(num(a, k, 0));
        // Each pair key (margin, align, anchor, at) is written as two shorts, X first.
        pair(d, a, "margin");
        d.writeInt(num(a, "draw", 0));
        d.writeInt(hex(a, "fill"));
        d.writeInt(hex(a, "edge"));
        d.writeInt(id);
        d.writeBoolean(num(a, "enabled", 1) != 0);
        pair(d, a, "align");
        pair(d, a, "anchor");
        pair(d, a, "at");
        d.writeBoolean(num(a, "focusable", 1) != 0);
        // readExtra of the created class
        if (type == 0 || type == 1004 || type == 4) {
            d.writeShort(num(a, "mode", 0));      // layout mode: 0 none, 1 vertical, 2 horizontal
            d.writeShort(num(a, "gap", 0));
            d.writeBoolean(num(a, "pack", 0) != 0);
        }
        if (type == 0 || type == 1004) {
            while (pos[0] < lines.size() && indent(lines.get(pos[0])) > depth) element(lines, pos, depth + 1, d);
            // A -1 short ends the child list.
            d.writeShort(-1);
        } else if (type == 1) {
            // The label's three leading ints are always written as zero.
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(0);
            d.writeShort(num(a, "textalign", 0));  // 0 left, 1 centre, 2 right
            d.writeShort(num(a, "text", -1));
            font(d, a);
            d.writeBoolean(num(a, "auto", 1) != 0); // size to the text on activation
        } else if (type == 2) {
            for (String k : new String[] { "file", "index" }) d.writeShort(num(a, k, 0));
            // Mask and info references default to -1, while file and index default to 0.
            for (String k : new String[] { "maskfile", "maskindex", "infofile", "infoindex" }) d.writeShort(num(a, k, -1));
            d.writeByte(num(a, "anim", -1));
            d.writeByte(num(a, "frame", 0));
            d.writeByte(0);
            d.writeBoolean(false);
        } else {
            font(d, a);
            d.writeInt(num(a, "wrap", 0));
            d.writeInt(num(a, "fit", 0));
            d.writeShort(num(a, "textalign", 0));
            // Two ints written as zero between the alignment and the colours.
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(hex(a, "thumb"));
            d.writeInt(hex(a, "track"));
            d.writeShort(num(a, "text", -1));
            d.writeShort(num(a, "spacing", 0));
        }
        // A kind without a child list cannot be followed by a deeper line.
        if (type != 0 && type != 1004 && pos[0] < lines.size() && indent(lines.get(pos[0])) > depth)
            throw new IOException("only containers have children: " + line);
    }

    static int num(Map<String, String> a, String k, int def) {
        String v = a.get(k);
        // Parsed as a long, then truncated to an int, so "4294967295" becomes -1.
        return v == null ? def : (int) Long.parseLong(v);
    }

    static int hex(Map<String, String> a, String k) {
        String v = a.get(k);
        // A missing colour key gives 0.
        return v == null ? 0 : ResourceGen.hex(v);
    }

    static void pair(DataOutputStream d, Map<String, String> a, String k) throws IOException {
        String v = a.get(k);
        // A missing pair gives 0,0. A value with no comma makes p[1] throw.
        String[] p = v == null ? new String[] { "0", "0" } : v.split(",");
        d.writeShort(Integer.parseInt(p[0]));
        d.writeShort(Integer.parseInt(p[1]));
    }

    static void font(DataOutputStream d, Map<String, String> a) throws IOException {
        // Falls back to the font named "small" when the key is absent. If that font is undefined,
        // the error reports "unknown font null".
        int[] v = fonts.get(a.containsKey("font") ? a.get("font") : "small");
        if (v == null) throw new IOException("unknown font " + a.get("font"));
        // Writes six shorts in the order the font line gives them: image index and file, palette
        // index and file, metrics index and file.
        for (int x : v) d.writeShort(x);
    }
}
