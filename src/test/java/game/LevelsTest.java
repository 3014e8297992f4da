/*
 * Loads each of the 36 levels in turn and checks its par against the table that loadTable fills.
 * It also checks that all nine tee spots and the hole sit on pixels other than colors[0]. A ball
 * near the hole must drop both when it rolls over the hole and when it stops on it. Level state
 * lives in GolfLevel statics, so each check reads those statics and resets them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        // The font is loaded only once the game has reached screen 2, the main menu.
        phone.awaitScreen(2);
        TextRenderer2.loadFont();
    }

    private static int pixel(GolfLevel level, int x, int y) {
        int[] rgb = new int[1];
        level.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask keeps only the RGB bits of the pixel.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void everyLevelLoadsWithItsParTeeAndHole() {
        int[] pars = new int[36];
        new GolfLevel(0).loadTable(pars);
        for (int index = 0; index < 36; index++) {
            GolfLevel level = new GolfLevel(index);
            // visible is cleared first, so the later assertTrue shows that loading or tee
            // selection sets it again.
            GolfLevel.visible = false;
            level.loadLevel();
            level.reset();
            assertEquals("par of level " + index, pars[index], GolfLevel.par);
            assertTrue("par of level " + index, pars[index] >= 2 && pars[index] <= 4);
            int startX = GolfLevel.ball.getX(), startY = GolfLevel.ball.getY();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    level.selectShot(row, col);
                    assertNotEquals("tee spot " + row + "," + col + " of level " + index, GolfLevel.colors[0],
                            pixel(level, GolfLevel.ball.getX(), GolfLevel.ball.getY()));
                }
            }
            // The centre spot (1,1) must put the ball back where reset placed it.
            level.selectShot(1, 1);
            assertEquals("the ball starts on the tee's centre in level " + index, startX, GolfLevel.ball.getX());
            assertEquals(startY, GolfLevel.ball.getY());
            assertTrue("hole of level " + index, GolfLevel.visible);
            assertNotEquals("hole of level " + index, GolfLevel.colors[0], pixel(level, GolfLevel.flashX, GolfLevel.flashY));
            GolfLevel.ball = new Vector2(GolfLevel.flashX, GolfLevel.flashY + 12);
            level.launch(180, 600, 0, 0);
            int frames = 0;
            // The loop stops when tick returns false, when the ball drops, or after 1000 frames,
            // so a ball that never drops fails instead of hanging.
            while (level.tick() && !GolfLevel.finished && frames++ < 1000) {
            }
            assertTrue("a slow ball rolling over the hole of level " + index + " drops", GolfLevel.finished);
            GolfLevel.finished = false;
            GolfLevel.ball = new Vector2(GolfLevel.flashX + 2, GolfLevel.flashY + 2);
            // Launched two pixels off the hole, the ball must stop and finish the hole within the
            // first tick.
            level.launch(0, 10, 0, 0);
            assertTrue("a ball stopping on the hole of level " + index + " finishes", !level.tick() && GolfLevel.finished);
        }
    }
}
