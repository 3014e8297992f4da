/*
 * Plays short sounds through MMAPI: a fixed tone, or an iMelody resource through one Player that
 * is closed and replaced for each new melody. Failures are swallowed; melody errors are printed.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {
    private Player player = null;

    public final void playTone() {
    	try {
	        // MIDI note 60 for 50 ms at volume 100.
	        Manager.playTone(60, 50, 100);
	    } catch (Exception e) {
	    }
	}
	
    private void playMelody(String path, String format, int loops) {
    	try {
    		
	        if (player != null) {
	        	player.close();
	        }
    		
	        player = null; 
    		
    		player = Manager.createPlayer(getClass().getResourceAsStream(path), format);
	
    		player.setLoopCount(loops);
		    player.prefetch();
		    player.start();
	        
        }
        catch(Exception e) {
        	System.out.println(e.toString());
        }
    }
 
    public final void playVibration() {
     	playMelody("/vib.imy", "audio/imelody", 1);
	}
    
   
}
