/*
 * MIDlet entry point: loads the font, publishes itself in Main.instance, then builds and shows the
 * canvas. The lifecycle callbacks toggle the canvas's stopped flag, restart its thread, or save
 * round and scores on destroy.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {


    
    public MinigolfCanvas canvas = null;

    public static Main instance = null;
    

    public Main() {
        TextRenderer2.loadFont();
                
        System.gc();
    	// Set before the canvas is built, so code running during canvas construction can reach it.
    	Main.instance = this;
    	canvas = new MinigolfCanvas();
    	
    	Display.getDisplay(this).setCurrent(canvas);
    }

	public final void destroyApp(boolean unconditional) {
		canvas.stopped = true;
		canvas.saveRound();
		canvas.saveScores();
		canvas = null;

        notifyDestroyed();
	}

	protected final void pauseApp() {
		canvas.stopped = true;
	}

	protected final void startApp() {
		canvas.stopped = false;
		canvas.startThread();
	}
	
    public static Random random = new Random();

}
