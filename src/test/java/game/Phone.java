package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * game.Main as MicroEmulator runs it headless, with in-memory records. The game's classes come
 * from the MIDlet's own class loader, as on a phone, so they are read here by name.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    MIDlet midlet;

    private static boolean emulator;

    /**
     * game.Main started with empty records. One emulator serves the whole test run: a running
     * game is closed as the platform closes it, and the records are wiped before the next start.
     */
    static Phone start() throws Exception {
        Phone phone = new Phone();
        if (!emulator) {
            emulator = true;
            Headless.main(new String[] {"game.Main"});
            return phone.attach();
        }
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        if (phone.midlet.getClass().getName().equals("game.Main") && phone.get(phone.midlet, "canvas") != null) {
            MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        }
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        return phone.relaunch();
    }

    /** Starts game.Main again in the same emulator, with the records the last run left. */
    Phone relaunch() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private Phone attach() throws Exception {
        MIDlet old = midlet;
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.Main"));
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName("game." + name, true, midlet.getClass().getClassLoader());
    }

    /** A field of owner, or a static field when owner is a class. */
    private static Field field(Object owner, String field) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    Object get(Object owner, String field) throws Exception {
        return field(owner, field).get(owner instanceof Class ? null : owner);
    }

    void set(Object owner, String field, Object value) throws Exception {
        field(owner, field).set(owner instanceof Class ? null : owner, value);
    }

    /** A static field of MinigolfCanvas. */
    Object canvas(String field) throws Exception {
        return get(type("MinigolfCanvas"), field);
    }

    int screen() throws Exception {
        return (Integer) canvas("screen");
    }

    Object call(Object owner, String method, Object... args) throws Exception {
        for (Method m : (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof Class ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key through the emulator's event queue, and waits until it is handled. */
    void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) key(code);
    }

    /** Waits until every event queued so far, paints included, has run. */
    void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the event queue stalled");
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(5);
        }
    }

    void awaitScreen(int screen) throws Exception {
        await("screen " + screen, () -> screen() == screen);
    }

    Object shot(String field) throws Exception {
        return get(canvas("shot"), field);
    }

    /** A field of the round in play, or of one player's ShotParams when player is 0 or 1. */
    Object round(String field) throws Exception {
        return get(canvas("gameData"), field);
    }

    Object player(int player, String field) throws Exception {
        return get(((Object[]) round("players"))[player], field);
    }

    /** From the main menu: NEW GAME, 1 or 2 players, each player's character, the course; waits for its first hole. */
    void newRound(int players, int course, int... characters) throws Exception {
        awaitScreen(2);
        while ((Integer) canvas("selectedIndex") != 0) key(UP);
        key(SELECT);
        awaitScreen(3);
        if (players == 2) key(DOWN);
        key(SELECT);
        for (int character : characters) {
            awaitScreen(7);
            for (int i = 0; i < character; i++) key(RIGHT);
            key(SELECT);
        }
        awaitScreen(8);
        for (int i = 0; i < course; i++) key(DOWN);
        key(SELECT);
        awaitScreen(9);
    }

    /**
     * One stroke: the start spot and the aim as they stand, no spin, the power bar held at power
     * and the accuracy bar at its sweet spot (731). Waits until the ball is struck.
     */
    void stroke(int power) throws Exception {
        Class<?> view = type("SpinPowerView");
        await("the shot waits for input", () -> screen() == 9 && (Integer) canvas("stepCounter") == 0
                && !(Boolean) canvas("ballMoving") && (Integer) shot("state") <= 1);
        int player = (Integer) round("currentPlayer"), hole = (Integer) round("hole");
        int strokes = ((int[]) player(player, "strokes"))[hole];
        if ((Integer) shot("state") == 0) key(SELECT);
        keys(SELECT, SELECT);
        set(view, "powerStep", 0);
        set(view, "barPos", power);
        key(SELECT);
        set(view, "powerStep", 0);
        set(view, "barPos", 731);
        key(SELECT);
        await("the stroke", () -> ((int[]) player(player, "strokes"))[hole] > strokes);
    }

    /** Waits until the ball stops or drops. */
    void awaitStill() throws Exception {
        await("the ball stops", () -> (Integer) canvas("stepCounter") != 0 || !(Boolean) canvas("ballMoving"));
    }

    /** EXIT GAME from the main menu; waits until the MIDlet is gone. */
    void exit() throws Exception {
        awaitScreen(2);
        while ((Integer) canvas("selectedIndex") != 5) key(UP);
        key(SELECT);
        await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** The text of menuItems[index]. */
    String item(int index) throws Exception {
        return (String) get(((Object[]) canvas("menuItems"))[index], "text");
    }

    /** Writes a record as the game's saveRound or saveScores lays it out. */
    static void write(String name, int length, int... bytes) throws Exception {
        byte[] record = new byte[length];
        for (int i = 0; i < bytes.length; i++) record[i] = (byte) bytes[i];
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }

}
