/*
 * Plays whole rounds through the emulated phone: choosing players, characters and courses,
 * striking with the power and accuracy bars set directly, scoring each hole, ending a course,
 * pausing, and quitting with the round saved and resumed. Saved rounds are forged with Phone.write
 * so a round can start on the last hole. Screen 9 is play, 11 and 12 are the score cards, and 13
 * is the pause menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RoundTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    private int[] strokes(int player) throws Exception {
        return (int[]) phone.player(player, "strokes");
    }

    private Object ball() throws Exception {
        return phone.get(phone.type("GolfLevel"), "ball");
    }

    /**
     * Packs the ball position as x*1000+y, so (55,83) reads 55083; this holds only while y stays
     * below 1000.
     */
    private int ballAt() throws Exception {
        Object ball = ball();
        return (Integer) phone.call(ball, "getX") * 1000 + (Integer) phone.call(ball, "getY");
    }

    private void awaitStep(int step) throws Exception {
        // Passes once the canvas's stepCounter has reached step or gone past it.
        phone.await("step " + step, () -> (Integer) phone.canvas("stepCounter") >= step);
    }

    @Test
    public void aOnePlayerRoundPicksCharacterAndCourse() throws Exception {
        phone.awaitScreen(2);
        phone.key(Phone.SELECT);
        phone.awaitScreen(3);
        phone.key(Phone.SELECT);
        phone.awaitScreen(7);
        assertEquals(0, phone.canvas("selectedIndex"));
        phone.key(Phone.RIGHT);
        // RIGHT moves to the second character, whose bars show 24, 28 and 40.
        phone.await("DUCKI's bars", () -> (Integer) phone.canvas("power") == 24
                && (Integer) phone.canvas("accuracy") == 28 && (Integer) phone.canvas("spinValue") == 40);
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        // Two more presses of RIGHT go to index 2 and then wrap back to index 0.
        assertEquals(0, phone.canvas("selectedIndex"));
        // LEFT wraps to index 2, the character chosen for the round.
        phone.keys(Phone.LEFT, Phone.SELECT);
        phone.awaitScreen(8);
        assertEquals("BEGINNERS COURSE", phone.item(0));
        awaitStep(2);
        phone.key(Phone.DOWN);
        phone.await("the second course", () -> "ADVANCED COURSE".equals(phone.item(0)));
        phone.key(Phone.BACK);
        phone.awaitScreen(7);
        phone.key(Phone.SELECT);
        phone.awaitScreen(8);
        // After BACK the course list starts again at index 0, so UP wraps to the third course,
        // whose first hole is level 24.
        phone.keys(Phone.UP, Phone.SELECT);
        phone.awaitScreen(9);
        assertEquals(24, phone.get(phone.type("GolfLevel"), "levelIndex"));
        assertEquals(2, phone.round("course"));
        assertEquals(0, phone.round("twoPlayer"));
        assertEquals(2, phone.player(0, "character"));
        assertEquals(0, phone.shot("state"));
    }

    @Test
    public void theScoreCardFollowsEachHoleAndKey5OpensItMidHole() throws Exception {
        phone.newRound(1, 0, 0);
        // Power 1800 holes the first hole in one stroke, worth 40 points, and the next hole is
        // level 1.
        phone.stroke(1800);
        phone.awaitScreen(11);
        awaitStep(3);
        assertEquals(1, phone.round("hole"));
        assertEquals(40, ((int[]) phone.player(0, "points"))[0]);
        assertEquals(1, phone.player(0, "totalStrokes"));
        assertEquals(1, phone.get(phone.type("GolfLevel"), "levelIndex"));
        phone.key(Phone.DOWN);
        phone.awaitScreen(9);
        phone.key(Phone.LEFT);
        Object shot = phone.canvas("shot");
        int spot = ballAt();
        // Key 5 opens the score card mid-hole; DOWN returns to the same shot object, in state 0,
        // with the ball unmoved.
        phone.key('5');
        phone.awaitScreen(11);
        awaitStep(3);
        phone.key(Phone.DOWN);
        phone.awaitScreen(9);
        assertSame(shot, phone.canvas("shot"));
        assertEquals(0, phone.shot("state"));
        assertEquals(spot, ballAt());
        assertEquals(1, phone.round("hole"));
    }

    /** A round saved before the 12th hole of course 1, eleven holes in one and one stroke on the last. */
    private void resumeLastHole(int twoPlayer, int characters, int lastHole) throws Exception {
        // The game is left first so the forged record is read at the next launch.
        phone.exit();
        // In the ingame layout, byte 0 is 1 for a round in progress, byte 1 is the twoPlayer flag,
        // byte 2 holds the characters, and byte 3 is 0xB0, hole 11 in the high nibble and course 0
        // in the low. Bytes 4 and 5 place the ball at 55,83, and then each hole has one byte with
        // player 1's strokes in the low nibble: eleven ones, then lastHole for hole 11.
        Phone.write("ingame", 18, 1, twoPlayer, characters, 0xB0, 55, 83, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, lastHole);
        // A saved round makes the relaunch open on the pause menu, where the fourth entry resumes
        // play.
        phone.relaunch().awaitScreen(13);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(9);
    }

    @Test
    public void theCourseEndsWithATrophyThatIsStoredAndShown() throws Exception {
        resumeLastHole(0, 0, 1);
        assertEquals(55083, ballAt());
        phone.stroke(780);
        phone.awaitScreen(11);
        awaitStep(3);
        // Eleven holes in one at 40 points make 440, and two strokes on the last hole add 16, for
        // 456; that is past the course's top threshold, so the trophy is 3.
        assertEquals(456, phone.player(0, "totalPoints"));
        assertEquals((short) 3, phone.canvas("roundResult"));
        phone.key(Phone.DOWN);
        phone.awaitScreen(10);
        byte[] scores = Phone.record("scores");
        // In the scores record, byte 1 is hole 0 (one stroke, both best and best run), byte 12 is
        // the last hole with two strokes, and byte 37 is course 0's trophy.
        assertEquals(0x11, scores[1]);
        assertEquals(0x22, scores[12]);
        assertEquals(3, scores[37]);
        assertEquals(456, ((short[]) phone.canvas("totals"))[0]);
        phone.key(Phone.DOWN);
        phone.awaitScreen(2);
        assertEquals(3, ((short[]) phone.canvas("trophies"))[0]);
    }

    @Test
    public void twoPlayersPlayEachHoleInTurn() throws Exception {
        phone.newRound(2, 0, 0, 1);
        assertEquals(1, phone.player(1, "character"));
        phone.stroke(1800);
        // stepCounter 5 is the banner between players; when it is 0 again, player 2 can shoot from
        // the tee at 64,100.
        phone.await("PLAYER 2", () -> (Integer) phone.canvas("stepCounter") == 5);
        phone.await("player 2's turn", () -> (Integer) phone.canvas("stepCounter") == 0);
        assertEquals(1, phone.round("currentPlayer"));
        assertEquals(0, phone.shot("state"));
        assertEquals(64100, ballAt());
        phone.stroke(3000);
        phone.awaitScreen(12);
        awaitStep(3);
        // Player 2 also holes in one for 40 points; DOWN then moves to hole 1 with player 1 first.
        assertEquals(1, strokes(1)[0]);
        assertEquals(40, phone.player(1, "totalPoints"));
        phone.key(Phone.DOWN);
        phone.awaitScreen(9);
        assertEquals(0, phone.round("currentPlayer"));
        assertEquals(1, phone.round("hole"));
    }

    @Test
    public void afterTheTwelfthHoleTheWinnerIsShown() throws Exception {
        // 0x10 gives player 2 character 1, and 0x81 leaves player 1 on one stroke and player 2 on
        // eight for the last hole.
        resumeLastHole(1, 0x10, 0x81);
        phone.stroke(780);
        phone.await("player 2's turn", () -> (Integer) phone.round("currentPlayer") == 1
                && (Integer) phone.canvas("stepCounter") == 0);
        phone.stroke(100);
        phone.awaitScreen(12);
        assertEquals("PLAYER 1 WINS!", phone.item(0));
        assertEquals((short) 1, phone.canvas("roundResult"));
    }

    @Test
    public void thePauseMenuConfirmsLeavingAndKeepsTheHole() throws Exception {
        phone.exit();
        Phone.write("scores", 40, 3, 0x11);
        phone.relaunch().newRound(1, 0, 0);
        Object shot = phone.canvas("shot");
        // BACK opens the pause menu; its first entry asks for confirmation, and SELECT on the
        // preselected choice returns to the pause menu.
        phone.key(Phone.BACK);
        phone.awaitScreen(13);
        phone.key(Phone.SELECT);
        phone.awaitScreen(16);
        phone.key(Phone.SELECT);
        phone.awaitScreen(13);
        // The second and third entries toggle sound and vibration, and the fourth resumes the same
        // shot.
        phone.keys(Phone.DOWN, Phone.SELECT);
        phone.await("sound off", () -> !(Boolean) phone.canvas("soundOn"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        phone.await("vibra off", () -> !(Boolean) phone.canvas("vibrationOn"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(9);
        assertSame(shot, phone.canvas("shot"));
        phone.key(Phone.BACK);
        phone.awaitScreen(13);
        phone.key(Phone.SELECT);
        phone.awaitScreen(16);
        // Confirming the leave returns to the main menu without recording the unfinished hole, so
        // holeResults[0] keeps 0x11.
        phone.keys(Phone.UP, Phone.SELECT);
        phone.awaitScreen(2);
        assertEquals(0x11, ((short[]) phone.canvas("holeResults"))[0]);
    }

    @Test
    public void quitSavesTheRoundAndTheNextLaunchResumesIt() throws Exception {
        phone.newRound(1, 0, 0);
        // This stroke does not hole, so the hole is still in play when the round is quit.
        phone.stroke(600);
        phone.awaitStill();
        int spot = ballAt();
        phone.key(Phone.BACK);
        phone.awaitScreen(13);
        Object main = phone.midlet;
        // UP wraps to the pause menu's last entry, QUIT, which saves the round before the MIDlet
        // ends.
        phone.keys(Phone.UP, Phone.SELECT);
        phone.await("QUIT ends the MIDlet", () -> phone.get(main, "canvas") == null);
        phone.relaunch().awaitScreen(13);
        assertEquals(1, strokes(0)[0]);
        assertEquals(spot, ballAt());
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(9);
        // A resumed hole starts in shot state 1, so stroke skips its first SELECT.
        assertEquals(1, phone.shot("state"));
        phone.stroke(1200);
        phone.awaitStill();
        assertEquals(2, phone.canvas("stepCounter"));
    }

    @Test
    public void menuKeysToneAndHolingVibratesWhileSwitchedOn() throws Exception {
        // Both streams go into one buffer, where SoundPlayer calls show up by name; the streams
        // are restored in finally so later tests print normally.
        java.io.PrintStream out = System.out, err = System.err;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        java.io.PrintStream both = new java.io.PrintStream(seen, true);
        System.setOut(both);
        System.setErr(both);
        try {
            phone.awaitScreen(2);
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
            phone.awaitScreen(4);
            assertTrue(seen.toString().contains("game.SoundPlayer.playTone"));
            phone.key(Phone.SELECT);
            phone.await("sound off", () -> !(Boolean) phone.canvas("soundOn"));
            // split yields one more piece than there are matches, so an equal count after DOWN
            // means no tone played with sound off.
            int tones = seen.toString().split("game.SoundPlayer.playTone").length;
            phone.key(Phone.DOWN);
            assertEquals(tones, seen.toString().split("game.SoundPlayer.playTone").length);
            phone.keys(Phone.UP, Phone.SELECT);
            phone.await("sound on", () -> (Boolean) phone.canvas("soundOn"));
            phone.key(Phone.BACK);
            phone.newRound(1, 0, 0);
            phone.stroke(1800);
            phone.awaitScreen(11);
            // Holing the first hole with sound back on plays a melody.
            assertTrue(seen.toString().contains("game.SoundPlayer.playMelody"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
