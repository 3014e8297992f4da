/*
 * Calls MinigolfCanvas's scoring and storage methods directly on a canvas built here, with the
 * statics reset before each case. The cases cover points per hole against par, the trophy after
 * the twelfth hole, and best scores per hole. They also cover the byte layouts of the scores and
 * ingame records, read back through loadRecords.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoresTest {
    private static MinigolfCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        // The emulator is started for its record stores, which start wiped.
        Phone.start();
        TextRenderer2.loadFont();
        canvas = new MinigolfCanvas();
    }

    @Before
    public void course() {
        // Fills the canvas's static parTable with the pars of all 36 holes.
        new GolfLevel(0).loadTable(MinigolfCanvas.parTable);
        MinigolfCanvas.holeResults = new short[36];
        MinigolfCanvas.totals = new short[6];
        MinigolfCanvas.trophies = new short[3];
        MinigolfCanvas.roundResult = 0;
        MinigolfCanvas.soundOn = true;
        MinigolfCanvas.vibrationOn = true;
        MinigolfCanvas.gameData = new GameData();
        MinigolfCanvas.gameData.players = new ShotParams[] {new ShotParams(), new ShotParams()};
        // Hole 11 is the twelfth and last of a course, where updateScores settles the trophy.
        MinigolfCanvas.gameData.hole = 11;
    }

    private static boolean loadRecords() throws Exception {
        Method load = MinigolfCanvas.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        // totals are cleared first so the assertions see only what loadRecords rebuilds;
        // loadRecords returns true when it has read a round in progress.
        MinigolfCanvas.totals = new short[6];
        return (Boolean) load.invoke(canvas);
    }

    @Test
    public void scoreForCountsStrokesAgainstPar() {
        // Each case is {par, strokes, points}: 0 strokes score 0, and a hole in one scores 40 on
        // par 3. Two strokes score 34, 24 or 16 for par 5, 4 or 3. On par 3, further strokes score
        // 10, 4, 1 and then 0.
        int[][] cases = {{3, 0, 0}, {3, 1, 40}, {5, 2, 34}, {4, 2, 24}, {3, 2, 16}, {3, 3, 10}, {3, 4, 4}, {3, 5, 1}, {3, 6, 0}};
        for (int[] c : cases) assertEquals(c[2], MinigolfCanvas.scoreFor(c[0], c[1]));
    }

    @Test
    public void theTrophyFollowsTheCoursesThresholdsAfterTheTwelfthHoleOnly() {
        // For course 0 the trophy thresholds fall at 100, 190 and 270 points.
        int[] points = {99, 100, 189, 190, 270};
        int[] trophy = {0, 1, 1, 2, 3};
        for (int i = 0; i < points.length; i++) {
            MinigolfCanvas.gameData.players[0].totalPoints = points[i];
            canvas.updateScores();
            assertEquals(points[i] + " points", trophy[i], MinigolfCanvas.roundResult);
        }
        MinigolfCanvas.gameData.course = 2;
        MinigolfCanvas.gameData.players[0].totalPoints = 159;
        canvas.updateScores();
        assertEquals(2, MinigolfCanvas.roundResult);
        // On hole 10 the round is not over, so 300 points leave roundResult at 2.
        MinigolfCanvas.gameData.hole = 10;
        MinigolfCanvas.gameData.players[0].totalPoints = 300;
        canvas.updateScores();
        assertEquals(2, MinigolfCanvas.roundResult);
    }

    @Test
    public void aBetterRunReplacesTheBestRunAndFewerStrokesTheBestScores() {
        // Each holeResults entry holds the fewest strokes ever in its high nibble and the strokes
        // of the best run in its low nibble; totals[0] is the best run's points.
        MinigolfCanvas.holeResults[0] = 0x34;
        MinigolfCanvas.totals[0] = 50;
        ShotParams run = MinigolfCanvas.gameData.players[0];
        run.strokes[0] = 2;
        run.strokes[1] = 5;
        run.totalPoints = 60;
        canvas.updateScores();
        // 60 beats 50, so hole 0 goes from 0x34 to 0x22 (best min(3,2), run 2), and the empty hole
        // 1 becomes 0x55.
        assertEquals(0x22, MinigolfCanvas.holeResults[0]);
        assertEquals(0x55, MinigolfCanvas.holeResults[1]);
        assertEquals(60, MinigolfCanvas.totals[0]);
        run.strokes[0] = 1;
        run.strokes[1] = 6;
        run.totalPoints = 40;
        canvas.updateScores();
        // 40 points do not beat 60, so only the high nibble takes the new best of 1, giving 0x12.
        assertEquals(0x12, MinigolfCanvas.holeResults[0]);
        assertEquals(0x55, MinigolfCanvas.holeResults[1]);
        assertEquals(60, MinigolfCanvas.totals[0]);
        // totals[1] sums the points of the fewest strokes per hole: 1 stroke on hole 0 for 40
        // points, plus 5 strokes on hole 1.
        assertEquals(40 + MinigolfCanvas.scoreFor(MinigolfCanvas.parTable[1], 5), MinigolfCanvas.totals[1]);
    }

    @Test
    public void scoresAndARoundAreWrittenAndReadBack() throws Exception {
        MinigolfCanvas.soundOn = false;
        MinigolfCanvas.holeResults[0] = 0x21;
        MinigolfCanvas.holeResults[35] = 0x93;
        MinigolfCanvas.trophies[1] = 2;
        MinigolfCanvas.gameData.course = 2;
        MinigolfCanvas.roundResult = 1;
        canvas.saveScores();
        byte[] scores = Phone.record("scores");
        // Byte 0 reads 2 with sound off and vibration on, bytes 1 to 36 are holeResults, and bytes
        // 37 to 39 are the trophies, with roundResult 1 in course 2's slot.
        assertEquals(2, scores[0]);
        assertEquals(0x21, scores[1]);
        assertEquals((byte) 0x93, scores[36]);
        assertArrayEquals(new byte[] {0, 2, 1}, new byte[] {scores[37], scores[38], scores[39]});
        assertFalse(MinigolfCanvas.holeInProgress);

        GameData round = MinigolfCanvas.gameData;
        round.twoPlayer = 1;
        round.currentPlayer = 1;
        round.hole = 2;
        round.players[0].setCharacter(2);
        round.players[1].setCharacter(1);
        round.players[0].strokes[0] = 3;
        round.players[1].strokes[0] = 4;
        round.players[0].strokes[1] = 1;
        round.players[1].strokes[2] = 2;
        MinigolfCanvas.ballPhysics = new GolfLevel(0);
        GolfLevel.ball = new Vector2(40, 50);
        MinigolfCanvas.holeInProgress = true;
        canvas.saveRound();
        byte[] saved = Phone.record("ingame");
        // The bytes are 1 for a hole in progress, then 0x11 and 0x12 for the two-player flags and
        // the characters (player 2 high). Next comes 0x22, hole 2 high and course 2 low, then the
        // ball at 40,50. Each hole's strokes follow with player 2 high and player 1 low: 0x43,
        // 0x01, 0x20.
        assertArrayEquals(new byte[] {1, 0x11, 0x12, 0x22, 40, 50, 0x43, 0x01, 0x20}, java.util.Arrays.copyOf(saved, 9));

        MinigolfCanvas.soundOn = true;
        MinigolfCanvas.holeResults = new short[36];
        assertTrue(loadRecords());
        assertFalse(MinigolfCanvas.soundOn);
        assertEquals(0x21, MinigolfCanvas.holeResults[0]);
        assertEquals(0x93, MinigolfCanvas.holeResults[35] & 0xFF);
        // totals[0] is rebuilt from the low nibble of 0x21, one stroke on hole 0.
        assertEquals(MinigolfCanvas.scoreFor(MinigolfCanvas.parTable[0], 1), MinigolfCanvas.totals[0]);
        GameData resumed = MinigolfCanvas.gameData;
        assertEquals(1, resumed.twoPlayer);
        assertEquals(1, resumed.currentPlayer);
        assertEquals(2, resumed.course);
        assertEquals(2, resumed.hole);
        assertEquals(2, resumed.players[0].character);
        // Only holes before the current one count, so player 2's total is the 4 from hole 0
        // without the 2 on hole 2, and player 1's points cover levels 24 and 25.
        assertEquals(4, resumed.players[1].totalStrokes);
        assertEquals(MinigolfCanvas.scoreFor(MinigolfCanvas.parTable[24], 3) + MinigolfCanvas.scoreFor(MinigolfCanvas.parTable[25], 1), resumed.players[0].totalPoints);
        // The level is 12 times the course plus the hole: 24 + 2.
        assertEquals(26, GolfLevel.levelIndex);
        assertEquals(40, GolfLevel.ball.getX());
        assertEquals(50, GolfLevel.ball.getY());

        MinigolfCanvas.holeInProgress = false;
        MinigolfCanvas.screen = 2;
        // With no hole in progress, saveRound writes byte 0 as 0, and loadRecords then reports no
        // round to resume.
        canvas.saveRound();
        assertEquals(0, Phone.record("ingame")[0]);
        assertFalse(loadRecords());
    }
}
