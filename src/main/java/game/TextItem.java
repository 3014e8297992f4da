/*
 * One string in a typewriter text effect. endIndex is how many characters are drawn and charIndex
 * how far typing has got; both start at -1 and TextRenderer.drawAll raises them together.
 */
package game;

class TextItem extends ListItem {
    public int endIndex;
    public int charIndex;
    public int posX;
    public int posY;
    public String text = null;
    public boolean visible;

    public TextItem(String text, int x, int y) {
        posX = 0;
        posY = 0;
        endIndex = -1;
        charIndex = -1;
        this.text = new String(text);
        posX = x;
        posY = y;
        visible = true;
    }

    public final boolean isFinished() {

        // Check text validity
        if (text == null) return false;

        return (charIndex >= text.length());
    }

    /**
     * The item is being replaced by another and is no longer drawn.
     */
    public final void hide() {
        visible = false;
    }

    /**
     * full restarts typing from nothing; otherwise both indices jump to the length, so the whole
     * text shows and isFinished is true.
     */
    public final void reset(boolean full) {
    	endIndex = -1; 
    	charIndex = -1;
        if (!full) {
            endIndex = text.length();
            charIndex = text.length();
        }
    }
}
