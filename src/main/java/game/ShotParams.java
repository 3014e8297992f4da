package game;

class ShotParams {

	public int[] missCounts;
	public int[] hitCounts;
	public int stepX;
	public int basePower;
	public int baseAngle;
	public int delta;

	/**
	 * Rows are levels 0..2; columns give basePower, stepX and baseAngle.
	 */
	static final short[][] lookupTable = {
        {10, 5, 8},
        {6, 7, 10},
        {6, 9, 5}
    };

    public int level;
    public int score;

	public ShotParams() {
        delta = 0;
        score = 0;
        // Twelve per-slot counters, and reset clears the same twelve.
        hitCounts = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        missCounts = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        reset();
	}
	
    public final void reset() {
        level = 1;
        setLevel(0);
        for (int i = 0; i < 12; i++) {
            hitCounts[i] = 0;
            missCounts[i] = 0;
        }
    }

    /**
     * level must be 0..2, the rows of lookupTable, or the lookup throws.
     */
    public final void setLevel(int level) {
        this.level = level;
        this.basePower = lookupTable[level][0];
        this.stepX = lookupTable[level][1];
        this.baseAngle = lookupTable[level][2];
    }

}
