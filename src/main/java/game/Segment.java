/*
 * Wall segment for collisions. The constructor precomputes slopes and reciprocals from the
 * endpoints, then turns delta into the unit normal. hitTest uses these to test whether a move from
 * pos by dir crosses the segment from the normal's side, and reflect mirrors a direction about
 * that normal. Endpoints are given in whole units and stored at scale 4096.
 */
package game;

class Segment extends ListItem {
    /**
     * After construction this is the unit normal, not end - start.
     */
    public Vector2 delta;
    public Vector2 start;
    public Vector2 end;
    /**
     * 0 for sloped segments, 1 when dy is 0, 2 when dx is 0; a zero-length segment ends as 1
     * because that test runs last.
     */
    public int mode;
    public int slope;
    public int slopeY;
    public int rangeX;
    public int rangeY;

    public Segment(int startX, int startY, int endX, int endY) {
        rangeX = 4096;
        rangeY = 4096;
        mode = 0;
        start = new Vector2(startX, startY);
        end = new Vector2(endX, endY);
        delta = new Vector2(end);
        delta.subtract(start);
        // slope is dx/dy for the sloped case; with dy 0, dividing by 4096 leaves dx.
        slope = (delta.yFixed != 0) ? FixedMath.div(delta.xFixed, delta.yFixed) : FixedMath.div(delta.xFixed, 4096);
        slopeY = (delta.yFixed != 0) ? FixedMath.div(4096, delta.yFixed) : 4096;
        if (delta.xFixed != 0) {
            rangeX = FixedMath.div(4096, delta.xFixed);
        } else {
            mode = 2;
        }
        if (delta.yFixed != 0) {
            rangeY = FixedMath.div(4096, delta.yFixed);
        } else {
            mode = 1;
        }
        // Turning (dx, dy) into (-dy, dx) and scaling to 4096 gives the normal; a segment from
        // (0,0) to (5,0) gets (0, 4096).
        delta.rotate90();
        delta.normalize();
    }

    public final Segment hitTest(Vector2 pos, Vector2 dir) {

        // Signed distance of pos from the line along the normal; a point behind the wall never
        // hits.
        int dist1 = FixedMath.mul(pos.xFixed - start.xFixed, delta.xFixed) + FixedMath.mul(pos.yFixed - start.yFixed, delta.yFixed);

        if (dist1 < 0) return null;

        if (mode == 1) {
            if (dir.yFixed != 0) {
                // t is the share of dir needed to reach the line, and only 0..4096 lies within
                // this move. u scales the crossing's offset by 1/dx, so 0..4096 means between the
                // endpoints whichever way the segment runs.
                int t = FixedMath.div(start.yFixed - pos.yFixed, dir.yFixed);
                if ((t >= 0) && (t <= 4096)) {
                    int u = pos.xFixed - start.xFixed + FixedMath.mul(t, dir.xFixed);
                    u = FixedMath.mul(u, rangeX);
                    if ((u >= 0) && (u <= 4096)) {
                        return this;
                    }
                }
            }
        } else if (mode == 2) {
            if (dir.xFixed != 0) {
                int t = FixedMath.div(start.xFixed - pos.xFixed, dir.xFixed);
                if ((t >= 0) && (t <= 4096)) {
                    int u = pos.yFixed - start.yFixed + FixedMath.mul(t, dir.yFixed);
                    u = FixedMath.mul(u, rangeY);
                    if ((u >= 0) && (u <= 4096)) {
                        return this;
                    }
                }
            }
        } else {
            // Solves pos.x + t dir.x = start.x + slope (pos.y + t dir.y - start.y) for t, then
            // places the crossing along the segment from its y offset times 1/dy.
            int t = FixedMath.div((start.xFixed - pos.xFixed + FixedMath.mul(slope, pos.yFixed - start.yFixed)), dir.xFixed - FixedMath.mul(slope, dir.yFixed));
            if ((t >= 0) && (t <= 4096)) {
                int u = pos.yFixed - start.yFixed + FixedMath.mul(t, dir.yFixed);
                u = FixedMath.mul(u, slopeY);
                if ((u >= 0) && (u <= 4096)) {
                    return this;
                }
            }
        }
        return null;
    }

    public final Vector2 reflect(Vector2 dir) {

        // R = L - 2(L . N)N
        int factor = (FixedMath.mul(delta.xFixed, dir.xFixed) + FixedMath.mul(delta.yFixed, dir.yFixed)) << 1;
        return new Vector2(dir.xFixed - FixedMath.mul(delta.xFixed, factor),
                           dir.yFixed - FixedMath.mul(delta.yFixed, factor), 1);
    }
}
