/*
 * Walks SpinPowerView through aiming (state 1), spin (2) and the power and accuracy bars (3 and 4)
 * with handleInput, onKeyReleased and render, ending when isDone turns true. Each test gets a new
 * view, but barPos, powerStep and maxStep are static and shared, so tests set them before relying
 * on them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpinPowerViewTest {
    private static Graphics g;
    private final SpinPowerView view = new SpinPowerView();

    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
        // A 128 by 128 off-screen image supplies the Graphics every render call draws into.
        g = Image.createImage(128, 128).getGraphics();
    }

    @Test
    public void backStepsBackAndLeavesTheMenuToTheCaller() {
        assertEquals(1, view.state);
        assertFalse("after a stroke back opens the pause menu", view.handleInput(-7, null, 1));
        assertTrue(view.handleInput(-7, null, 0));
        assertEquals(0, view.state);
        assertFalse(view.handleInput(-7, null, 0));
        // Back from state 3 returns to spin, while in state 4 it is consumed but leaves the state
        // as it was.
        view.setState(3);
        assertTrue(view.handleInput(-7, null, 0));
        assertEquals(2, view.state);
        view.setState(4);
        assertTrue(view.handleInput(-7, null, 0));
        assertEquals(4, view.state);
    }

    @Test
    public void theAimTurnsWhileHeldFasterAfter36FramesAndStopsOnRelease() {
        view.angle = 100;
        view.handleInput(-3, null, 1);
        for (int frame = 0; frame < 38; frame++) view.render(g);
        // The sum is written as 100 + 37 + 8 to separate ordinary turning from the faster turning
        // after 36 held frames.
        assertEquals(100 + 37 + 8, view.angle);
        view.onKeyReleased(-3);
        view.render(g);
        assertEquals(145, view.angle);
        view.handleInput('9', null, 1);
        assertEquals(144, view.angle);
        view.angle = 2;
        view.handleInput(-4, null, 1);
        view.render(g);
        view.render(g);
        view.render(g);
        // Key -4 turns the other way and wraps below zero: 2, 1, 0, then 359 on the third render.
        assertEquals(359, view.angle);
    }

    @Test
    public void theSpinOffsetStopsAtNineteenEitherWay() {
        view.setState(2);
        for (int i = 0; i < 25; i++) view.handleInput(-4, null, 1);
        assertEquals(19, view.targetOffset);
        for (int i = 0; i < 45; i++) view.handleInput(-3, null, 1);
        assertEquals(-19, view.targetOffset);
        view.handleInput(-6, null, 1);
        // Confirming spin with -6 restarts the power bar at 1, climbing by maxStep.
        assertEquals(3, view.state);
        assertEquals(1, SpinPowerView.barPos);
        assertEquals(SpinPowerView.maxStep, SpinPowerView.powerStep);
    }

    @Test
    public void thePowerBarBouncesAndTheSecondBarSetsTheAccuracy() {
        view.setState(3);
        SpinPowerView.barPos = 4000;
        SpinPowerView.powerStep = SpinPowerView.maxStep;
        view.render(g);
        // At the top the bar stops at 4096 and the step flips sign; at the bottom it stops at 1
        // and flips back.
        assertEquals(4096, SpinPowerView.barPos);
        assertEquals(-SpinPowerView.maxStep, SpinPowerView.powerStep);
        SpinPowerView.barPos = 100;
        view.render(g);
        assertEquals(1, SpinPowerView.barPos);
        assertEquals(SpinPowerView.maxStep, SpinPowerView.powerStep);
        SpinPowerView.barPos = 2000;
        view.handleInput(-6, null, 1);
        assertEquals(2000, view.power);
        assertEquals(4, view.state);
        SpinPowerView.barPos = 900;
        view.handleInput(-6, null, 1);
        // The first -6 keeps the bar position as power; the second turns bar 900 into an aim error
        // of 169.
        assertEquals(169, view.aimError);
        assertTrue(view.isDone());
    }

    @Test
    public void runningOutOfBarShootsWithTheWorstAccuracy() {
        view.setState(4);
        SpinPowerView.barPos = 50;
        SpinPowerView.powerStep = -SpinPowerView.maxStep;
        view.render(g);
        // When the falling second bar would pass its floor the stroke fires anyway, with an aim
        // error of 731.
        assertEquals(731, view.aimError);
        assertTrue(view.isDone());
    }
}
