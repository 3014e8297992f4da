/*
 * 2D vector at scale 4096 for positions, directions and wall normals. Constructors take whole
 * units, raw fixed values or another vector, and getX/getY round back to whole units.
 */
package game;

class Vector2 {
    public int xFixed;
    public int yFixed;

    /**
     * The third argument only selects this overload, which stores raw fixed values.
     */
    public Vector2(int x, int y, int unused) {
        xFixed = x;
        yFixed = y;
    }

    public Vector2(int xInt, int yInt) {
        xFixed = FixedMath.toFixed(xInt);
        yFixed = FixedMath.toFixed(yInt);
    }

    public Vector2(Vector2 other) {
        xFixed = other.xFixed;
        yFixed = other.yFixed;
    }

    public Vector2() {
        xFixed = 0;
        yFixed = 0;
    }

    public final int getX() {
        return FixedMath.toInt(xFixed);
    }

    public final int getY() {
        return FixedMath.toInt(yFixed);
    }

    public final void rotate90() {
        int temp = -yFixed;
        yFixed = xFixed;
        xFixed = temp;
    }

    /**
     * Axis-aligned vectors snap to +4096 or -4096 on their axis, and (0, 0) becomes (0, -4096).
     * Otherwise each part is divided by the length: (3, 4) in whole units has squared length
     * 102400 and length about 20480, so x becomes 12288 / 5 = 2457.
     */
    public final void normalize() {
        int len;
        if (xFixed == 0) {
            yFixed = (yFixed > 0) ? 4096 : -4096;
        } else if (yFixed == 0) {
            xFixed = (xFixed > 0) ? 4096 : -4096;
        } else {
            len = FixedMath.sqrt(FixedMath.mul(xFixed, xFixed) + FixedMath.mul(yFixed, yFixed));
            xFixed = FixedMath.div(xFixed, len);
            yFixed = FixedMath.div(yFixed, len);
        }
    }

    public final void subtract(Vector2 other) {
        xFixed -= other.xFixed;
        yFixed -= other.yFixed;
    }
}
