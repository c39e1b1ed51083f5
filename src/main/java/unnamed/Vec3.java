package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Mutable integer 3D vector; every method works in place on this instance, so callers share state
 * when they pass one around.
 */
public final class Vec3 {
    // Reused output buffer for normalize3D
    private static int[] scratch = new int[3];
    public int xCoord;
    public int yCoord;
    public int zCoord;

    /**
     * All components start at zero, which set2D and dot2D expect.
     */
    public Vec3() {
        zCoord = 0;
    }

    public Vec3(Vec3 other) {
        xCoord = other.xCoord;
        yCoord = other.yCoord;
        zCoord = other.zCoord;
    }

    public Vec3(int x, int y, int z) {
        xCoord = x;
        yCoord = y;
        zCoord = z;
    }

    /**
     * Only x and y change; a nonzero z is reported on the console but left as it is.
     */
    public final void set2D(int x, int y) {
        if (zCoord != 0) {
            System.out.println("VASSERT failed ::z == 0");
        }
        xCoord = x;
        yCoord = y;
    }

    public final void set(int x, int y, int z) {
        xCoord = x;
        yCoord = y;
        zCoord = z;
    }

    public final void copyFrom(Vec3 other) {
        xCoord = other.xCoord;
        yCoord = other.yCoord;
        zCoord = other.zCoord;
    }

    public final void reset() {
        xCoord = 0;
        yCoord = 0;
        zCoord = 0;
    }

    public final void add(Vec3 other) {
        xCoord += other.xCoord;
        yCoord += other.yCoord;
        zCoord += other.zCoord;
    }

    /**
     * Reads a and b fully per component, so this may be a or b.
     */
    public final void assignSum(Vec3 a, Vec3 b) {
        xCoord = a.xCoord + b.xCoord;
        yCoord = a.yCoord + b.yCoord;
        zCoord = a.zCoord + b.zCoord;
    }

    public final void subtract(Vec3 other) {
        xCoord -= other.xCoord;
        yCoord -= other.yCoord;
        zCoord -= other.zCoord;
    }

    public final void assignDifference(Vec3 a, Vec3 b) {
        xCoord = a.xCoord - b.xCoord;
        yCoord = a.yCoord - b.yCoord;
        zCoord = a.zCoord - b.zCoord;
    }

    /**
     * Each component goes through BaseCanvas.fixedMul, so f is a fixed-point factor rather than a
     * plain integer.
     */
    public final void scale(int f) {
        xCoord = BaseCanvas.fixedMul(xCoord, f);
        yCoord = BaseCanvas.fixedMul(yCoord, f);
        zCoord = BaseCanvas.fixedMul(zCoord, f);
    }

    public final void assignScaled(Vec3 other, int f) {
        xCoord = BaseCanvas.fixedMul(other.xCoord, f);
        yCoord = BaseCanvas.fixedMul(other.yCoord, f);
        zCoord = BaseCanvas.fixedMul(other.zCoord, f);
    }

    public final void addScaled(Vec3 other, int f) {
        xCoord += BaseCanvas.fixedMul(other.xCoord, f);
        yCoord += BaseCanvas.fixedMul(other.yCoord, f);
        zCoord += BaseCanvas.fixedMul(other.zCoord, f);
    }

    /**
     * Three fixedMul results are summed, so the result is on the same fixed-point scale as the
     * inputs.
     */
    public static final int dot(Vec3 a, Vec3 b) {
        return BaseCanvas.fixedMul(a.xCoord, b.xCoord) + BaseCanvas.fixedMul(a.yCoord, b.yCoord) + BaseCanvas.fixedMul(a.zCoord, b.zCoord);
    }

    /**
     * A nonzero z only prints a warning; z is ignored in the result either way.
     */
    public static final int dot2D(Vec3 a, Vec3 b) {
        if (a.zCoord != 0) {
            System.out.println("VASSERT failed ::lhs.z == 0");
        }
        if (b.zCoord != 0) {
            System.out.println("VASSERT failed ::rhs.z == 0");
        }
        return BaseCanvas.fixedMul(a.xCoord, b.xCoord) + BaseCanvas.fixedMul(a.yCoord, b.yCoord);
    }

    public final int fixedLength() {
        return BaseCanvas.fixedLength3D(xCoord, yCoord, zCoord);
    }

    public final int lengthSquared() {
        // The value from lengthSquared3D is narrowed to int here, so large vectors can lose their
        // high bits.
        int lensq = (int) BaseCanvas.lengthSquared3D(xCoord, yCoord, zCoord);
        return lensq;
    }

    /**
     * Overwrites this vector with the result and returns the value from normalize3D.
     */
    public final int normalize() {
        int len = BaseCanvas.normalize3D(xCoord, yCoord, zCoord, scratch);
        xCoord = scratch[0];
        yCoord = scratch[1];
        zCoord = scratch[2];
        return len;
    }

    /**
     * An index out of range only prints a warning; any index other than 0 or 1 returns z.
     */
    public final int getComponent(int i) {
        if (i >= 3 || i < 0) {
            System.out.println("VASSERT failed ::i < 3 && i >= 0");
        }
        if (i == 0) {
            return xCoord;
        } else if (i == 1) {
            return yCoord;
        } else {
            return zCoord;
        }
    }

    /**
     * Same rule as getComponent: a bad index prints a warning and then writes z.
     */
    public final void setComponent(int i, int value) {
        if (i >= 3 || i < 0) {
            System.out.println("VASSERT failed ::i < 3 && i >= 0");
        }
        if (i == 0) {
            xCoord = value;
        } else if (i == 1) {
            yCoord = value;
        } else {
            zCoord = value;
        }
    }

    /**
     * Reads three ints in x, y, z order, matching writeTo.
     */
    public final void readFrom(DataInputStream stream) throws IOException {
        xCoord = stream.readInt();
        yCoord = stream.readInt();
        zCoord = stream.readInt();
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeInt(xCoord);
        stream.writeInt(yCoord);
        stream.writeInt(zCoord);
    }
}
