/*
 * Draws text from a bitmap font strip, clipping each character to a 4x5 cell; a backslash starts a
 * new text line.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class TextRenderer2 {
    protected static Image fontImage;
    
    public static final void drawText(Graphics g, String text, int x, int y,
            int line) {
        for (int startCharIndex = 0, i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                y += 4+2;
                startCharIndex = i + 1;
            } else {
                // The glyph sits (char - ' ') * 4 pixels into the strip, and line selects which
                // 5-pixel row of the strip is shown.
                int charX = (text.charAt(i) - ' ') << 2;
                g.setClip(x + ((i - startCharIndex) << 2), y, 4, 5);
                g.drawImage(fontImage, x + ((i - startCharIndex) << 2) - charX,
                        y - line * 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public static final void loadFont() {
        try {
            // initialise text font image
            fontImage = Image.createImage("/fnt_s.png");
        } catch (IOException e) {
            // Turns the load failure into an unchecked exception.
            throw new RuntimeException(e.toString());
        }
    }
}
