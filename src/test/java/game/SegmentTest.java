/*
 * Checks Segment collision on fixed-point vectors: hitTest returns the segment only when a step
 * crosses it from the front between its ends, else null, and reflect mirrors a direction in the
 * wall.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SegmentTest {
    /**
     * Scales each coordinate by 4096, so v(5, 2) holds 20480 and 8192.
     */
    private static Vector2 v(double x, double y) {
        return new Vector2((int) (x * 4096), (int) (y * 4096), 1);
    }

    @Test
    public void aWallIsHitOnlyFromItsFrontAndBetweenItsEnds() {
        Segment top = new Segment(0, 0, 10, 0);
        assertSame(top, top.hitTest(v(5, 2), v(0, -3)));
        assertNull("too short a step", top.hitTest(v(5, 2), v(0, -1)));
        assertNull("past its end", top.hitTest(v(15, 2), v(0, -3)));
        // In these cases the front is left of the line from first to second end: above the top
        // wall, x < 10 for the right one, y > x for the diagonal.
        assertNull("from behind", top.hitTest(v(5, -2), v(0, 3)));
        Segment right = new Segment(10, 0, 10, 10);
        assertSame(right, right.hitTest(v(8, 5), v(3, 1)));
        assertNull(right.hitTest(v(12, 5), v(-3, 0)));
        Segment diagonal = new Segment(0, 0, 10, 10);
        assertSame(diagonal, diagonal.hitTest(v(2, 6), v(3, -3)));
        assertNull(diagonal.hitTest(v(2, 6), v(1, -1)));
        assertNull(diagonal.hitTest(v(6, 2), v(-3, 3)));
    }

    @Test
    public void reflectMirrorsTheDirectionInTheWall() {
        Vector2 bounced = new Segment(0, 0, 10, 0).reflect(v(3, -4));
        assertEquals(3 * 4096, bounced.xFixed);
        assertEquals(4 * 4096, bounced.yFixed);
        bounced = new Segment(0, 0, 10, 10).reflect(v(2, 0));
        // The diagonal bounce is compared within 64 units, a sixty-fourth of one, to allow
        // rounding.
        assertEquals(0, bounced.xFixed, 64);
        assertEquals(2 * 4096, bounced.yFixed, 64);
    }
}
