package unnamed;

/**
 * Integer rectangle: a position and a size. Every method works in place.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect other) {
        set(other.x, other.y, other.width, other.height);
    }

    public final void reset() {
        set(0, 0, 0, 0);
    }

    /**
     * Trims this rectangle to its overlap with other; an empty overlap leaves a zero size and
     * returns false.
     */
    public final boolean intersect(Rect other) {
        int right = Math.min(x + width, other.x + other.width);
        int bottom = Math.min(y + height, other.y + other.height);
        x = Math.max(x, other.x);
        y = Math.max(y, other.y);
        width = Math.max(0, right - x);
        height = Math.max(0, bottom - y);
        return width > 0 && height > 0;
    }

    /**
     * Grows this rectangle to the bounding box of both.
     */
    public final void union(Rect other) {
        int right = Math.max(x + width, other.x + other.width);
        int bottom = Math.max(y + height, other.y + other.height);
        x = Math.min(x, other.x);
        y = Math.min(y, other.y);
        width = right - x;
        height = bottom - y;
    }
}
