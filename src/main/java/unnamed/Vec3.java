/*
 * Mutable integer 3D vector whose scaling, dot product, length and normalization go through
 * BaseCanvas fixed-point helpers. Most operations overwrite this vector in place rather than
 * returning a new one. The 2D helpers and component accessors only print a message on a bad z or
 * index and then carry on. Vectors are stored and loaded as three ints in x, y, z order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Vec3 {
    // Reused output buffer for normalize3D
    private static int[] scratch = new int[3];
    public int x;
    public int y;
    public int z;

    /**
     * x and y start at 0 by Java's field defaults.
     */
    public Vec3() {
        z = 0;
    }

    public Vec3(Vec3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public Vec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set2D(int x, int y) {
        // The message is only printed; x and y are still set and z keeps its nonzero value.
        if (z != 0) {
            System.out.println("VASSERT failed ::z == 0");
        }
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public final void reset() {
        x = 0;
        y = 0;
        z = 0;
    }

    public final void add(Vec3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public final void assignSum(Vec3 a, Vec3 b) {
        x = a.x + b.x;
        y = a.y + b.y;
        z = a.z + b.z;
    }

    public final void subtract(Vec3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    public final void assignDifference(Vec3 a, Vec3 b) {
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;
    }

    public final void scale(int f) {
        // Each component goes through fixedMul, so f must be in that method's fixed-point format
        // rather than a plain integer.
        x = BaseCanvas.fixedMul(x, f);
        y = BaseCanvas.fixedMul(y, f);
        z = BaseCanvas.fixedMul(z, f);
    }

    public final void assignScaled(Vec3 other, int f) {
        x = BaseCanvas.fixedMul(other.x, f);
        y = BaseCanvas.fixedMul(other.y, f);
        z = BaseCanvas.fixedMul(other.z, f);
    }

    public final void addScaled(Vec3 other, int f) {
        x += BaseCanvas.fixedMul(other.x, f);
        y += BaseCanvas.fixedMul(other.y, f);
        z += BaseCanvas.fixedMul(other.z, f);
    }

    public static final int dot(Vec3 a, Vec3 b) {
        // Every product is taken in fixed point before summing.
        return BaseCanvas.fixedMul(a.x, b.x) + BaseCanvas.fixedMul(a.y, b.y) + BaseCanvas.fixedMul(a.z, b.z);
    }

    public static final int dot2D(Vec3 a, Vec3 b) {
        if (a.z != 0) {
            System.out.println("VASSERT failed ::lhs.z == 0");
        }
        if (b.z != 0) {
            System.out.println("VASSERT failed ::rhs.z == 0");
        }
        // z is left out of the sum even when the checks above fail.
        return BaseCanvas.fixedMul(a.x, b.x) + BaseCanvas.fixedMul(a.y, b.y);
    }

    public final int fixedLength() {
        return BaseCanvas.fixedLength3D(x, y, z);
    }

    public final int lengthSquared() {
        // The result is narrowed to int, so only its low 32 bits are kept.
        return (int) BaseCanvas.lengthSquared3D(x, y, z);
    }

    /**
     * Returns the length reported by normalize3D and replaces the components with the normalized
     * ones written to scratch.
     */
    public final int normalize() {
        int len = BaseCanvas.normalize3D(x, y, z, scratch);
        x = scratch[0];
        y = scratch[1];
        z = scratch[2];
        return len;
    }

    public final int getComponent(int i) {
        // An out-of-range index only prints; it then falls to the last branch, so -1 or 5 both
        // read z.
        if (i >= 3 || i < 0) {
            System.out.println("VASSERT failed ::i < 3 && i >= 0");
        }
        if (i == 0) {
            return x;
        } else if (i == 1) {
            return y;
        } else {
            return z;
        }
    }

    public final void setComponent(int i, int value) {
        // As in getComponent, any index other than 0 or 1, valid or not, writes z.
        if (i >= 3 || i < 0) {
            System.out.println("VASSERT failed ::i < 3 && i >= 0");
        }
        if (i == 0) {
            x = value;
        } else if (i == 1) {
            y = value;
        } else {
            z = value;
        }
    }

    /**
     * Reads the same three ints in the same order writeTo emits them, twelve bytes per vector.
     */
    public final void readFrom(DataInputStream stream) throws IOException {
        x = stream.readInt();
        y = stream.readInt();
        z = stream.readInt();
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeInt(x);
        stream.writeInt(y);
        stream.writeInt(z);
    }
}
