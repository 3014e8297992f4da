/*
 * Fixed-point arithmetic with 12 fractional bits, where 4096 is 1.0, plus table-driven
 * trigonometry and a Newton square root built on div. A full turn is 25736 units. sin turns an
 * angle into whole degrees and tenths, folds it into 0..90 and interpolates in sinTable; cos and
 * the two rotate helpers all go through sin. mul and sqrtIter throw ArithmeticException when a
 * non-negative intermediate wraps negative.
 */
package game;

abstract class FixedMath {
    private FixedMath() {
    }

    public static final int cos(int angle) {
        // Quarter turn ahead: cos(a) = sin(a + 6434).
        return sin(angle + 6434);
    }

    /**
     * Returns x * 4096 / y. A divisor of 0 returns x unchanged. A whole-number divisor divides by
     * its integer part, so div(8192, 12288) = 8192 / 3 = 2730, about 0.667.
     */
    public static final int div(int x, int y) {
    	
        if (y == 0) return x;
        if (y == 4096) return x;
        if ((y & 0xFFF) == 0) return (x / (y >> 12));
        
        // Works on magnitudes and restores the sign at the end, so the shifts below act on
        // non-negative values.
        boolean resultIsNegative = false;
        
        if (x < 0) {
            resultIsNegative = true;
            x = -x;
        }

        if (y < 0) {
            y = -y;
            resultIsNegative = !resultIsNegative;
        }        
        
        // Larger dividends take a larger shift; x moves left by only 12 - shift and y right by
        // shift, which keeps the 4096 scale. With shift 0, div(4096, 6144) = 16777216 / 6144 =
        // 2730.
        int shift = 0;
        
        if (x > 413695) shift = 3;
        if (x > 4100095) shift = 4;
        if (x > 8257535) shift = 6;
        if (x > 32833535) shift = 8;
        if (x > 132120575) shift = 10;

        if (shift > 0) {
            // Adds 2^shift to both operands before y loses its low bits.
            int roundFactor = (1 << (shift-1)) << 1;
            x += roundFactor;
            y += roundFactor;
        }
        
        int result = (x << (12 - shift)) / (y >> shift);
        
        return resultIsNegative ? -result : result;
    }

    /**
     * If either operand is a whole number, one plain multiply gives the result, e.g. mul(8192,
     * 3000) = 2 * 3000.
     */
    public static final int mul(int x, int y) {    	
    	
        if ((x & 0xFFF) == 0) return (x >> 12) * y;
        if ((y & 0xFFF) == 0) return x * (y >> 12);
        
        boolean resultIsNegative = (x < 0 && y > 0) || (x > 0 && y < 0);
        
        if (x < 0) x = -x;
        if (y < 0) y = -y;
                
        int shift = 0;

        if (x > 413695 || y > 413695) shift = 2;
        if (x > 4100095 || y > 4100095) shift = 4;
        if (x > 41025535 || y > 41025535) shift = 6;
           	
        if (shift > 0) {
            int roundFactor = (1 << (shift-1)) << 1;
            x += roundFactor;
            y += roundFactor;
        }
        
        // Splits each magnitude into integer and 12-bit fraction parts and sums the four partial
        // products; mul(6144, 6144) = 4096 + 1024 + 2048 + 2048 = 9216, so 1.5 * 1.5 = 2.25. Cross
        // terms are pre-shifted and 12 - 2*shift restores their scale.
        int result = ((x >> 12) * (y >> 12) << 12) +
        			((x & 0xFFF) * (y & 0xFFF) >> 12) +
        			(((x & 0xFFFFF000) >> shift) * ((y & 0xFFF) >> shift) >> (12-(shift+shift))) +
        			(((x & 0xFFF) >> shift) * ((y & 0xFFFFF000) >> shift) >> (12-(shift+shift)));
        
        // Both operands are non-negative here, so a negative sum means the int wrapped.
        if (result < 0) {
        	throw new ArithmeticException("Overflow");
        }

        return resultIsNegative ? -result : result;
    }

    /**
     * With rotateY this gives (x cos a + y sin a, -x sin a + y cos a).
     */
    public static final int rotateX(int x, int y, int angle) {
        return mul(x, FixedMath.cos(angle)) + mul(y, FixedMath.sin(angle));
    }

    public static final int rotateY(int x, int y, int angle) {
        return mul(-x, FixedMath.sin(angle)) + mul(y, FixedMath.cos(angle));
    }

    public static final int sin(int angle) {
        int index;
        int fraction = 0;

        while (angle < 0) angle += 25736;

        // Exactly 25736 is kept and maps to index 360, which the last branch turns into
        // -lookupSin(0, 0) = 0.
        if (angle > 25736) angle = angle % 25736;

        // About 71.4 units per degree; angle 100 gives index 1 and fraction 14 - 10 = 4 tenths.
        index = (angle * 10) / 714;

        // Exact quarter turns skip the fraction so they land on table entries; 6434 gives index 90
        // and sin 4096.
        if ((angle != 0) && (angle != 6434) && (angle != 12868) && (angle != 19302) && (angle != 25736)) {
            fraction = ((angle * 100) / 714 - (index * 10));
        }

        // Folds into 0..90 degrees using the symmetry of sine in each quadrant. The mirrored
        // quadrants run backward, so their fraction counts from the next whole degree down.
        if (index <= 90) return lookupSin(index, fraction);
        // For example 91.3 degrees reads as 88.7, that is lookupSin(88, 7).
        if (index < 180) return fraction > 0 ? lookupSin(179 - index, 10 - fraction) : lookupSin(180 - index, 0);
        if (index <= 270) return -lookupSin(index-180, fraction);
        return fraction > 0 && index < 360 ? -lookupSin(359 - index, 10 - fraction) : -lookupSin(360 - index, fraction);
    }
    
    // Linear interpolation
    private static int lookupSin(int index, int fraction) {
	        int result;
	        // The gap to the next entry is divided by 10 before multiplying, so lookupSin(1, 4) =
	        // 71 + 7 * 4 = 99. Index 90 has no next entry and returns 4096.
	        if (fraction > 0 && fraction < 10 && index < 90) {
		        result = sinTable[index] + ((sinTable[index+1] - sinTable[index]) / 10) * fraction;
	        } else {
	        	result = sinTable[index];
	        }
	        return result;
    }

    /**
     * Inputs up to 100.0 (409600) take 8 Newton steps, up to 1000.0 take 12, larger ones 16.
     */
    public static final int sqrt(int x) {
        int iterations;

        if (x <= 409600) {
            iterations = 8;
        } else if (x <= 4096000) {
            iterations = 12;
        } else {
            iterations = 16;
        }
        return sqrtIter(x, iterations);
    }

 
    public static final int sqrtIter(int x, int count) {
        if (x < 0) throw new ArithmeticException("Input Error");
        if (x == 0) return 0;
        
        // Starts from the mean of x and 1.0 and averages with x / result each step; sqrt(16384)
        // goes 10240, then (10240 + 6553) >> 1 = 8396, toward 8192.
        int result = (x + 4096) >> 1;
        
        for (int i = 0; i < count; i++) {
        	result = (result + div(x, result)) >> 1;
        }
        
        if (result < 0) {
        	throw new ArithmeticException("Overflow");
        }

        return result;
    }
    
    public static final int toFixed(int integerValue) {
        return integerValue << 12;
    }
    
    public static final int toInt(int fixedValue) {
    	// Rounds half away from zero: 6144 gives 2, -6144 gives -2, 2047 gives 0.
    	if (fixedValue >= 0) return (fixedValue+2048) >> 12;
        return -((-fixedValue+2048) >> 12);
    }

    /**
     * Sine of whole degrees 0 through 90 at scale 4096; 91 entries.
     */
    private static final int[] sinTable = {
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711,
        781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 
        1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 
        2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 
        2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 
        3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547,
        3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 
        3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033,
        4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };
}
