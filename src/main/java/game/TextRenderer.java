/*
 * Draws bitmap-font text from one glyph sheet and keeps a list of TextItems that drawAll types out
 * one character per call. addText and addHiddenText push items at the front, drawAll advances each
 * item and draws the visible ones, and clear empties the list.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    private Image fontImage;
    private LinkedList list;
    private long lastTouch = 0;
    private short fontIndex = -1;
    
    /* Text renderer */
    public TextRenderer() {

    	fontImage = null;
    	list = new LinkedList();
     
        try {
            fontImage = Image.createImage("/fnt_b.png");
        } catch (IOException e) {
            // A missing font image fails construction instead of leaving fontImage null.
            throw new RuntimeException(e.toString());
        }
            
    }

    public final void drawItem(Graphics g, TextItem item) {
    	drawText(g, item.text, item.posX, item.posY, item.endIndex);        
    }
    
    public final void drawAll(Graphics g) {
        
        // Each call advances every item, hidden or not, by one character.
        
        TextItem item = (TextItem)list.getFirst();
        
        while (item != null) {
        	
           	item.endIndex++;
           	item.charIndex++;
           if (item.visible) drawItem(g, item);
           item = (TextItem)list.getNext(item);
        }
        
        // drawText leaves the clip on the last glyph cell, so the full screen clip is restored.
        g.setClip(0, 0, 128, 128);

    }

    /**
     * charLimit counts every character, line breaks included; -1 or 0 draws nothing.
     */
    private final void drawText(Graphics g, String text, int cx, int cy, int charLimit) {
        int lineIndex = 0;
        
        for (int ci = 0; (ci < text.length()) && (ci < charLimit); ci++) {
            // A backslash moves down 8 pixels and restarts the column count at the next character.
            if (text.charAt(ci) == '\\') {
                cy += 8;
                lineIndex = ci + 1;
                continue;
            }
            
            // The glyph sheet holds 32 glyphs per row in 7-pixel cells, and codes from 64 use the
            // second row; 'A' is row 1, column 1.
            int yOffset = ((text.charAt(ci) - 32) >= 32) ? 7 : 0;
            // Lowercase shares the capitals' cells: 'a' is 97 - 32 = 65, row 1, column 65 % 32 =
            // 1, the same as 'A'.
            int xOffset = ((text.charAt(ci) - 32) % 32) * 7;
            
            // Reads the 'I' cell one pixel further left in the sheet.
            if (text.charAt(ci) == 'I') xOffset--;

            // Characters advance 5 pixels, each clipped to a 7x7 cell, and the sheet is offset so
            // the wanted glyph lands in it; 'A' at x 10 draws the sheet at x 3.
            g.setClip(cx + (ci - lineIndex) * 5, cy, 7, 7);                        
            g.drawImage(fontImage, cx + (ci - lineIndex) * 5 - xOffset, cy - yOffset, Graphics.TOP | Graphics.LEFT);            
        }
    }

    public final TextItem addText(String text, int x, int y) {
    	TextItem ti = new TextItem(text, x, y);
    	list.addFirst(ti);
    	return ti;
    }

    public final TextItem addHiddenText(String text, int x, int y) {
    	TextItem ti = new TextItem(text, x, y);
    	list.addFirst(ti);
    	ti.visible = false;
    	return ti;
    }

       
    public final void clear() {
        
        TextItem item = (TextItem)list.getFirst();
        
        while (item != null) {
            // Unlinks from the front until getFirst returns null.
            item.unlink();
            item = null;

            item = (TextItem)list.getFirst();
        }
   }
	
    public final void touch() {
    	lastTouch = System.currentTimeMillis();
    }
    
}
