/*
 * Checks the fixed-point helpers in FixedMath, where 4096 stands for 1.0 as the cases show.
 * Products and quotients keep the sign, and a zero divisor and an overflow each have a set
 * outcome. Angles use the same scale, with 6434 as a quarter turn, and toInt rounds halves away
 * from zero.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void mulSplitsWholeAndFractionAndKeepsTheSign() {
        // 1.5 times 1.5 is 2.25, and 2.25 times 4096 gives 9216.
        assertEquals(9216, FixedMath.mul(6144, 6144));
        assertEquals(-9216, FixedMath.mul(-6144, 6144));
        assertEquals(9216, FixedMath.mul(-6144, -6144));
        assertEquals(6000, FixedMath.mul(8192, 3000));
        assertEquals(6000, FixedMath.mul(3000, 8192));
    }

    @Test(expected = ArithmeticException.class)
    public void mulPastThirtyOneBitsThrows() {
        // 726 squared, about 527,000, times 4096 is past 2^31, so the product cannot fit an int.
        FixedMath.mul(FixedMath.toFixed(725) + 1, FixedMath.toFixed(725) + 1);
    }

    @Test
    public void divHandlesZeroWholeAndSignedDivisors() {
        // A zero divisor returns the dividend unchanged rather than throwing.
        assertEquals(12345, FixedMath.div(12345, 0));
        assertEquals(3000, FixedMath.div(6000, 8192));
        assertEquals(4096, FixedMath.div(6144, 6144));
        // -1.5 divided by 0.5 is -3, which is -12288.
        assertEquals(-12288, FixedMath.div(-6144, 2048));
        assertEquals(12288, FixedMath.div(-6144, -2048));
        assertEquals(FixedMath.toFixed(200), FixedMath.div(FixedMath.toFixed(100), 2048), 64);
    }

    @Test
    public void sinAndCosHitTheQuarterTurnsExactly() {
        assertEquals(0, FixedMath.sin(0));
        assertEquals(4096, FixedMath.sin(6434));
        assertEquals(0, FixedMath.sin(12868));
        assertEquals(-4096, FixedMath.sin(19302));
        assertEquals(-4096, FixedMath.sin(-6434));
        assertEquals(4096, FixedMath.cos(0));
        // 2145 is a twelfth of a turn, 30 degrees, whose sine is one half, 2048, within 8.
        assertEquals(2048, FixedMath.sin(2145), 8);
        // 9.5 degrees at 71.4 units a degree, and its mirrors at 170.5 and 350.5 degrees.
        assertEquals(FixedMath.sin(679), FixedMath.sin(12174));
        assertEquals(-FixedMath.sin(679), FixedMath.sin(25026));
    }

    @Test
    public void rotateTurnsAVectorByTheAngle() {
        // The unit vector along y, turned a quarter turn, ends with x at 4096 and y near zero.
        assertEquals(4096, FixedMath.rotateX(0, 4096, 6434), 8);
        assertEquals(0, FixedMath.rotateY(0, 4096, 6434), 16);
    }

    @Test
    public void sqrtAndRounding() {
        assertEquals(8192, FixedMath.sqrt(16384));
        assertEquals(0, FixedMath.sqrt(0));
        assertEquals(FixedMath.toFixed(50), FixedMath.sqrt(FixedMath.toFixed(2500)), 8);
        // 6144 is 1.5 and rounds to 2; -6144 rounds to -2, -1 to 0, and 2047, just under one half,
        // down to 0.
        assertEquals(2, FixedMath.toInt(6144));
        assertEquals(-2, FixedMath.toInt(-6144));
        assertEquals(-1, FixedMath.toInt(-4096));
        assertEquals(0, FixedMath.toInt(-1));
        assertEquals(0, FixedMath.toInt(2047));
    }

    @Test(expected = ArithmeticException.class)
    public void sqrtOfANegativeThrows() {
        FixedMath.sqrt(-1);
    }
}
