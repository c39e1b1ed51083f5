import java.io.*;
import java.util.*;

/** Sprite data "VSu" and animation event tables (events.txt). */
class Sprites {
    /**
     * frames[i] = imgX, imgY, w, h, trimX, trimY, fullW, fullH, anchorX, anchorY.
     * Anim a (0..anims-1) shows frames (a*len + k) % N for k < len, bounds = frame 0's.
     */
    static byte[] vsu(short[][] frames, int anims, int len, int fps, boolean loop) throws IOException {
        if (frames.length > 255 || anims > 255 || len > 127) throw new IOException("VSu counts too large");
        if (anims > 0 && (fps < 1 || fps > 63)) throw new IOException("VSu frame rate must be 1..63");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] { 'V', 'S', 117, 1, (byte) frames.length, (byte) anims });
        for (int col = 0; col < 10; col++)
            for (short[] fr : frames) d.writeShort(fr[col]);
        if (anims > 0) {
            short[] f0 = frames[0];
            int[] bounds = { f0[6], f0[7], f0[8], f0[9] };
            for (int col = 0; col < 4; col++)
                for (int a = 0; a < anims; a++) d.writeShort(bounds[col]);
            for (int a = 0; a < anims; a++) d.writeByte(len);
            for (int a = 0; a < anims; a++) d.writeByte(fps | (loop ? 64 : 0));
            for (int a = 0; a < anims; a++) {
                for (int k = 0; k < len; k++) d.writeByte((a * len + k) % frames.length);
                d.write(new byte[3 * len]);   // no flip, no offsets
            }
        }
        return b.toByteArray();
    }

    static Map<Integer, List<String[]>> events;
    static String[] defaultEvent;

    /**
     * events.txt: "ANIM EVENTID TIMEMS [loop]" lines, plus one "default EVENTID TIMEMS" line for
     * animations that list none. Resource = int count, then per event int id, int time (16.16
     * seconds), bool loops.
     */
    static byte[] events(String name, int anim) throws IOException {
        if (events == null) {
            events = new HashMap<Integer, List<String[]>>();
            for (String l : ResourceGen.lines(name)) {
                String[] f = Packs.tokens(l);
                if (f.length == 0) continue;
                if (f[0].equals("default")) { defaultEvent = f; continue; }
                Integer a = Integer.valueOf(f[0]);
                if (!events.containsKey(a)) events.put(a, new ArrayList<String[]>());
                events.get(a).add(f);
            }
        }
        List<String[]> list = events.get(anim);
        if (list == null) list = Collections.singletonList(defaultEvent);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(list.size());
        for (String[] f : list) {
            d.writeInt((int) Long.parseLong(f[1]));
            int ms = Integer.parseInt(f[2]);
            d.writeInt((ms * 65536 + 999) / 1000);
            d.writeBoolean(f.length > 3 && f[3].equals("loop"));
        }
        return b.toByteArray();
    }
}
