/*
 * Drives the real menus through Phone, which presses keys in the emulator and reads MinigolfCanvas
 * statics by name. Each test starts from wiped records. Screen numbers come from the canvas's
 * screen field: 0 is the logo, 2 the main menu, and the others are the screens that entries or
 * confirmations open.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void launchShowsTheLogoThenLoadsIntoTheMainMenu() throws Exception {
        // Right after launch the logo screen shows, with its images already loaded.
        assertEquals(0, phone.screen());
        assertNotNull(((Object[]) phone.canvas("images"))[0]);
        phone.awaitScreen(2);
        assertNotNull(phone.canvas("backgroundImage"));
        // parTable is filled while loading, and the first hole's par is 2.
        assertEquals(2, ((int[]) phone.canvas("parTable"))[0]);
        assertEquals("NEW GAME", phone.item(0));
    }

    @Test
    public void theMainMenuWrapsAndOpensEachEntry() throws Exception {
        phone.awaitScreen(2);
        assertEquals(6, ((Number) phone.canvas("menuCount")).intValue());
        // With six entries, UP from the first wraps to index 5 and DOWN from the last wraps back
        // to 0.
        phone.key(Phone.UP);
        assertEquals(5, phone.canvas("selectedIndex"));
        phone.key(Phone.DOWN);
        assertEquals(0, phone.canvas("selectedIndex"));
        // These are the screens the first five entries open, in menu order; BACK from each must
        // return to the main menu with the same entry still selected.
        int[] opens = {3, 6, 4, 15, 14};
        for (int entry = 0; entry < opens.length; entry++) {
            phone.key(Phone.SELECT);
            phone.awaitScreen(opens[entry]);
            phone.key(Phone.BACK);
            phone.awaitScreen(2);
            assertEquals(entry == 0 ? 0 : entry, phone.canvas("selectedIndex"));
            phone.key(Phone.DOWN);
        }
        Object main = phone.midlet;
        // The sixth entry, EXIT GAME, clears the MIDlet's canvas field, which the wait polls on
        // the old MIDlet object.
        phone.key(Phone.SELECT);
        phone.await("EXIT GAME ends the MIDlet", () -> phone.get(main, "canvas") == null);
    }

    @Test
    public void theScoreboardSwitchesCourses() throws Exception {
        phone.awaitScreen(2);
        phone.keys(Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(6);
        // Items are read only once the panel's step counter reaches 2.
        phone.await("the panel", () -> (Integer) phone.canvas("stepCounter") >= 2);
        assertEquals("C-1", phone.item(0));
        Object first = ((Object[]) phone.canvas("menuItems"))[0];
        phone.key(Phone.RIGHT);
        assertEquals("C-2", phone.item(0));
        // Switching course hides the previous page's items.
        assertFalse((Boolean) phone.get(first, "visible"));
        // LEFT twice from course index 1 goes to 0 and then wraps to 2, the third course.
        phone.keys(Phone.LEFT, Phone.LEFT);
        assertEquals(2, phone.canvas("selectedIndex"));
        assertEquals("C-3", phone.item(0));
        phone.key(Phone.BACK);
        phone.awaitScreen(2);
        // BACK lands on the scoreboard's own entry, index 1.
        assertEquals(1, phone.canvas("selectedIndex"));
    }

    @Test
    public void optionsToggleResetOnYesAndHoldAtTheNextLaunch() throws Exception {
        phone.exit();
        // The 40-byte scores record holds settings in byte 0 and one holeResults entry per byte
        // from byte 1 on, so 0x11 is holeResults[0] and 0x22 is holeResults[12].
        Phone.write("scores", 40, 3, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x22);
        phone.relaunch().awaitScreen(2);
        assertEquals(0x11, ((short[]) phone.canvas("holeResults"))[0]);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(4);
        phone.key(Phone.SELECT);
        phone.await("sound off", () -> "SOUND: OFF".equals(phone.item(0)));
        assertFalse((Boolean) phone.canvas("soundOn"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        phone.await("vibra off", () -> "VIBRA: OFF".equals(phone.item(1)));
        phone.keys(Phone.DOWN, Phone.SELECT);
        // The third options entry asks for confirmation with index 1 preselected; SELECT on that
        // choice returns to options and keeps the results.
        phone.awaitScreen(16);
        assertEquals(1, phone.canvas("selectedIndex"));
        phone.key(Phone.SELECT);
        phone.awaitScreen(4);
        assertEquals(0x11, ((short[]) phone.canvas("holeResults"))[0]);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(16);
        // Index 0 confirms the reset: holeResults, totals and the whole stored record become zero.
        phone.keys(Phone.UP, Phone.SELECT);
        phone.awaitScreen(2);
        assertEquals(0, ((short[]) phone.canvas("holeResults"))[0]);
        assertEquals(0, ((short[]) phone.canvas("totals"))[1]);
        assertArrayEquals(new byte[40], Phone.record("scores"));
        phone.exit();
        phone.relaunch().awaitScreen(2);
        // The settings switched off before the reset survive both the reset and a relaunch.
        assertFalse((Boolean) phone.canvas("soundOn"));
        assertFalse((Boolean) phone.canvas("vibrationOn"));
    }

    @Test
    public void instructionsTurnPagesAndBackReturnsToTheirEntry() throws Exception {
        phone.awaitScreen(2);
        // UP three times from index 0 wraps to 3, the instructions entry.
        phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        phone.awaitScreen(15);
        assertEquals(0, phone.canvas("selectedIndex"));
        phone.key(Phone.DOWN);
        assertEquals(1, phone.canvas("selectedIndex"));
        phone.key(Phone.SELECT);
        // SELECT on an instructions entry opens its page and resets the cursor to 0.
        assertEquals(0, phone.canvas("selectedIndex"));
        phone.key(Phone.BACK);
        phone.awaitScreen(2);
        assertEquals(3, phone.canvas("selectedIndex"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        phone.awaitScreen(14);
        phone.key(Phone.BACK);
        phone.awaitScreen(2);
        assertEquals(4, phone.canvas("selectedIndex"));
        // Leaving the last screen leaves description null.
        assertNull(phone.canvas("description"));
    }
}
