/*
 * Per-player record: the character's power, accuracy and spin copied from characterStats, plus
 * strokes and points per hole in twelve-entry arrays. reset zeroes the per-hole arrays and selects
 * character 0, leaving totalPoints and totalStrokes as they were.
 */
package game;

class ShotParams {

	public int[] strokes;
	public int[] points;
	public int baseAccuracy;
	public int basePower;
	public int baseSpin;
	public int totalPoints;

	/**
	 * Rows are characters 0..2; columns give basePower, baseAccuracy and baseSpin.
	 */
	static final short[][] characterStats = {
        {10, 5, 8},
        {6, 7, 10},
        {6, 9, 5}
    };

    public int character;
    public int totalStrokes;

	public ShotParams() {
        totalPoints = 0;
        totalStrokes = 0;
        // The arrays must exist before reset runs, since it writes into them.
        points = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        strokes = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        reset();
	}
	
    public final void reset() {
        character = 1;
        setCharacter(0);
        for (int i = 0; i < 12; i++) {
            points[i] = 0;
            strokes[i] = 0;
        }
    }

    /**
     * character must be 0..2, the rows of characterStats, or the lookup throws.
     */
    public final void setCharacter(int character) {
        this.character = character;
        this.basePower = characterStats[character][0];
        this.baseAccuracy = characterStats[character][1];
        this.baseSpin = characterStats[character][2];
    }

}
