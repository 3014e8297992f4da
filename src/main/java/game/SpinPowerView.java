/*
 * Runs shot setup as a state machine. handleInput moves from trajectory choice (0) through angle
 * (1), spin offset (2), power (3) and power-with-spin (4) to done (5). render is called each frame
 * to turn the angle, move the power bar and draw the spin and power widgets. Bar position, bar
 * step, turning direction and frame counters are static, so all instances share them and reset
 * leaves them alone.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpinPowerView {

    Image spinScaleImage;
    Image spinTargetImage;
    Image powerBarImage;

    Image pointImage;
    
    public int cursorX;
    public int cursorY;
    
    public int aimError;
    public int state;

    public int power;

    /**
     * Added to barPos each frame, +maxStep or -maxStep.
     */
    public static int powerStep;
    public static int angleDir;
    /**
     * Bar position at scale 4096, 0 empty to 4096 full.
     */
    public static int barPos;
    public static int frameCount;
    public static int tickStep;

    /**
     * 4096 / 24 = 170, so the bar crosses 0..4096 in about 25 frames.
     */
    public static final int maxStep = FixedMath.div(4096, FixedMath.toFixed(24));

    /**
     * Whole degrees, wrapped into 0..360 by render.
     */
    public int angle;

    public int targetOffset;

    public SpinPowerView() {
        reset();
    	spinScaleImage = loadImage("/spinscale.png");
    	spinTargetImage = loadImage("/spintarget.png");
    	powerBarImage = loadImage("/power_b.png"); 
    	pointImage = loadImage("/p_point.png"); 
    }

    public final void render(Graphics g) {
    	int py;
        switch (state) {
            case 1: // Angle control
                // A held key turns 1 degree per frame for the first 36 frames, then 8; angleDir 0
                // stops turning.
                angle += angleDir * tickStep;
                if (angle > 360) angle -= 360;
                if (angle < 0) angle += 360;
                frameCount++;
                tickStep = (frameCount > 36) ? 8 : 1;
                break;

            case 2: // Spin offset
                g.drawImage(spinScaleImage, 18, 116, Graphics.TOP | Graphics.LEFT);
                g.drawImage(spinTargetImage, 55 + 2 * targetOffset, 117, Graphics.TOP | Graphics.LEFT);
                break;

            case 3: // Power control
            	barPos += powerStep;
                if (barPos > 4096) {barPos = 4096; powerStep = -maxStep;}
                // Bouncing off the bottom restarts at 1 going up, so state 3 cycles until
                // confirmed.
                if (barPos < 0) {barPos = 1; powerStep = maxStep;}

            	// The image is used as two 10-pixel columns: drawn at x 103 with this clip it
            	// shows its right half as the full-height backdrop, and drawn at 113 with the clip
            	// starting at py it shows its left half only below py.
            	g.setClip(113, 14, 10, 84);	       	
                g.drawImage(powerBarImage, 103, 14, Graphics.TOP | Graphics.LEFT);
	                
	          	// Maps the bar onto the 84-pixel track from 14 to 98; barPos 2048 gives
	          	// toInt(172032) = 42 and py 56.
	          	py = 98 - FixedMath.toInt(barPos*84);
	          	                
            	g.setClip(113, py, 10, 84);	       	
                g.drawImage(powerBarImage, 113, 14, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 128);
                g.drawImage(pointImage, 109, py - 1, Graphics.TOP | Graphics.LEFT);

                break;

            case 4: // Power + spin
    	    	barPos += powerStep;
                         		
                // Only the top is clamped; going below 0 ends the shot.
                if (barPos > 4096) {barPos = 4096; powerStep = -maxStep;}
                
                g.setClip(113, 14, 10, 84);                        
                g.drawImage(powerBarImage, 103, 14, Graphics.TOP | Graphics.LEFT);

                // The second bar stays filled to the power level stored when power was
                // confirmed.
                g.setClip(113, 98 - FixedMath.toInt(power*84), 10, 84);                        
                g.drawImage(powerBarImage, 113, 14, Graphics.TOP | Graphics.LEFT);
                
                py = 98 - FixedMath.toInt(barPos*84);

                 g.setClip(0, 0, 128, 128);
                g.drawImage(pointImage, 109, py, Graphics.TOP | Graphics.LEFT);
                
                // Running out on the way down finishes the shot with aimError 731.
                if (barPos < 0) {
                	// That equals the error for confirming with the bar at 0.
                	aimError = 731;
                	setState(5);
                }

                break;
        }
        return;
    }

    public final boolean isDone() {
        return state == 5; 
    }

    final void setState(int s) { 
    	state = s;
    }    

    public final boolean handleInput(int key, GolfLevel level, int strokes) {

        // Key -7 is not consumed in state 0, or in state 1 when strokes > 0; false hands it to the
        // caller.
        if ((key == -7) && (((state == 1) && (strokes > 0)) || (state == 0))) {
            return false;
        }

        // Otherwise -7 steps back one state, and state 1 only returns to 0 when strokes is 0.
        if ((key == -7) && (((state > 1) && (state <= 3)) || ((state == 1) && (strokes == 0)))) {
            setState(state - 1);
            return true;
        }

        switch (state) {
            default:
                break;

            case 0: // Trajectory choice
                if (key == -1) cursorX--;
                if (key == -2) cursorX++;
                if (key == -3) cursorY--;
                if (key == -4) cursorY++;
                // Adding 3 wraps -1 to 2, so the cursor cycles on a 3x3 grid; selectShot receives
                // it after every key.
                cursorX = (cursorX + 3) % 3;
                cursorY = (cursorY + 3) % 3;
                level.selectShot(cursorX, cursorY);
                if (key == -6) setState(1);
                break;

            case 1: // Angle control
                // Sets the direction render keeps applying until onKeyReleased clears it.
                if (key == -3) {frameCount = 0; angleDir = 1;}
                if (key == -4) {frameCount = 0; angleDir = -1;}
                // No wrap here; render wraps on the next frame.
                if (key == '7') angle++;
                if (key == '9') angle--;
                if (key == -6) setState(2); // start spin offset
                break;

            case 2: // Spin offset
                switch (key) {
                    case -6: 
                    	// The bar starts just above empty and rises.
                    	barPos = 1; 
                    	powerStep = maxStep;
                    	setState(3); 
                    	break; // to power
                    case -4: targetOffset += (targetOffset == 19) ? 0 : 1; break; // right
                    case -3: targetOffset -= (targetOffset == -19) ? 0 : 1; break; // left
                } 
                break;

            case 3: // Power control
                if (key == -6) {
                	// The bar's position here becomes the power, and the bar keeps running in state
                	// 4.
                	power = barPos; 
                	setState(4);
                }
                break;

            case 4: // Power + Spin
                if (key == -6) {
                	// aimError is the distance of the bar from 731, never negative.
                	aimError = Math.abs(barPos-731); 
                	setState(5);
                }
                break;
        }
        // Any other key, and every key in state 5, is consumed.
        return true;
    }

    /**
     * A key release in angle control stops the turning and restarts the slow phase.
     */
    public final void onKeyReleased(int key) {
        if (state == 1) {
            angleDir = 0;
            frameCount = 0;
        }
    }

    /**
     * Returns null when the resource can't be read.
     */
    static final Image loadImage(String path) {
    	try {
    		return Image.createImage(path);
    	} catch (IOException e) {
    	}
    	
    	return null;
    }
   
    public final void reset() {
        // Starts at angle control, not trajectory choice, with the cursor centred at (1, 1); angle
        // keeps its value.
        state = 1;
        tickStep = 1;
        frameCount = 0;
        targetOffset = 0;
        power = 0;
        aimError = 0;
        cursorX = 1;
        cursorY = 1;
    }

}
