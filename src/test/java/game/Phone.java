package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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

    /** A new emulator with empty records, running game.Main. */
    static Phone start() throws Exception {
        Headless.main(new String[] {"game.Main"});
        return new Phone().attach();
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

    Object get(Object owner, String field) throws Exception {
        Field f = owner instanceof Class ? ((Class<?>) owner).getDeclaredField(field) : owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    void set(Object owner, String field, Object value) throws Exception {
        Field f = owner instanceof Class ? ((Class<?>) owner).getDeclaredField(field) : owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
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

    /** Ends the game's paint loop, so the next start has the emulator to itself. */
    void stop() throws Exception {
        Object main = get(midlet, "canvas");
        if (main != null) set(main, "running", true);
    }
}
