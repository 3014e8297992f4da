/*
 * Plays whole strokes through the Phone harness, which starts the game and opens round (1, 0, 0)
 * before each test, then reads shot, canvas, level and player fields by name. The expected
 * stepCounter is 0 while the hole goes on, 4 for a hole in one, 2 for holed in two and 3 when the
 * stroke limit ends it.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class StrokeTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        phone.newRound(1, 0, 0);
    }


    @Test
    public void aStrokeFromTheTeeDropsForAHoleInOne() throws Exception {
        assertEquals(0, phone.shot("state"));
        Class<?> level = phone.type("GolfLevel");
        Object ball = phone.get(level, "ball");
        assertEquals(64, phone.call(ball, "getX"));
        phone.key(Phone.LEFT);
        // LEFT moves the ball 8 pixels from 64; RIGHT puts it back before SELECT starts aiming.
        assertEquals(56, phone.call(phone.get(level, "ball"), "getX"));
        phone.key(Phone.RIGHT);
        phone.key(Phone.SELECT);
        assertEquals(1, phone.shot("state"));
        phone.key('7');
        assertEquals(181, phone.shot("angle"));
        phone.key('9');
        // '7' sets the angle to 181 and '9' lowers it by one, so this 1800 stroke goes at 180.
        phone.stroke(1800);
        phone.awaitStill();
        assertEquals(4, phone.canvas("stepCounter"));
        assertEquals(1, ((int[]) phone.player(0, "strokes"))[0]);
        assertEquals(40, phone.player(0, "totalPoints"));
    }

    @Test
    public void aBallThatCrossesTheHoleTooFastIsMissed() throws Exception {
        phone.stroke(4096);
        // Full power carries the ball over the hole; the test waits for the MISSED! frames, then
        // expects aiming again.
        phone.await("MISSED!", () -> (Integer) phone.get(phone.type("GolfLevel"), "missedFrames") > 0);
        phone.awaitStill();
        assertEquals(0, phone.canvas("stepCounter"));
        assertEquals(1, phone.shot("state"));
    }

    @Test
    public void aBallHoledInTwoCompletesTheCourt() throws Exception {
        phone.stroke(600);
        phone.awaitStill();
        assertEquals(0, phone.canvas("stepCounter"));
        phone.stroke(1200);
        phone.awaitStill();
        assertEquals(2, phone.canvas("stepCounter"));
        assertEquals(2, ((int[]) phone.player(0, "strokes"))[0]);
        assertEquals(10, phone.player(0, "totalPoints"));
    }

    @Test
    public void theNinthUnholedStrokeEndsTheHole() throws Exception {
        for (int stroke = 1; stroke <= 8; stroke++) {
            phone.stroke(100);
            phone.awaitStill();
            assertEquals(0, phone.canvas("stepCounter"));
        }
        phone.stroke(100);
        phone.awaitStill();
        // The ninth unholed stroke ends the hole with 0 points and 9 strokes, after which screen
        // 11 must appear.
        assertEquals(3, phone.canvas("stepCounter"));
        assertEquals(0, phone.player(0, "totalPoints"));
        assertEquals(9, phone.player(0, "totalStrokes"));
        phone.awaitScreen(11);
    }
}
