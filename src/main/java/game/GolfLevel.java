/*
 * Builds one mini-golf hole and runs its ball physics. loadLevel reads the selected level record
 * from a byte script and interprets its opcodes. These draw tiles, filled polygons and walls into
 * a 128x128 off-screen image, and turn each polygon outline into collision segments. Ball state is
 * kept in static fields that every instance shares. launch seeds those fields, and each tick calls
 * update, then either bounces off the first segment hit or moves the ball, then tests the hole.
 * loadLevel must run before reset or selectShot, because it fills lookupTable and the bounds;
 * reset calls init, which creates the random source and vectors that launch and tick rely on.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GolfLevel {
    /**
     * Three tile sheets that exist only while loadLevel runs; drawTile picks one by tile type
     * divided by 9, and loadLevel drops them at the end.
     */
    Image[] levelImages = null;
    Image buffer;
    /**
     * Collision segments from every polygon, added with addFirst, so tick tests the most recently
     * added segment first.
     */
    private LinkedList segments = new LinkedList();
    public static Vector2 aimDir;
    /**
     * Set by opcode 0x01; tick uses it with boundsMax as a rectangle for a stopped ball, and also
     * passes it to checkHole as the hole position.
     */
    private static Vector2 boundsMin;
    private static Vector2 boundsMax;
    public static Vector2 ball;
    public static Vector2 velocity;
    public static boolean finished;
    /**
     * False on a frame where the ball bounced, true on frames where it moved or on reset.
     */
    public static boolean moving;
    /**
     * True from launch until update sees power fall to 55 or less.
     */
    static boolean active;
    /**
     * Set while the ball is over the hole but still faster than tick's sinking limit.
     */
    public static boolean inHole;
    static boolean visible;
    static Image flashImage;

    /**
     * Index 0 is the background and later polygons, 1 is the first polygon and all polygon
     * outlines, and wall types 0 to 3 map to indexes 1 to 4.
     */
    static final int[] colors = {0x2E5E1E, 0x5FBF3F, 0x8B5A2B, 0x707070, 0xC0A060};

    /**
     * Indexed [variant][row][slot pair]: each row holds three x,y start points, so a variant
     * offers a 3x3 grid of tee positions.
     */
    final char[][][] lookupTable;

    /**
     * friction scales power on every update, slowdown scales it on each bounce, and dampingStep
     * scales spin on each bounce.
     */
    static int friction;
    static int slowdown;
    private static Image[] tileImages;
    private static Image ballImage;
    private static Image blinkImage;
    static int levelAngle;
    static int levelPar;
    public static int par;
    public static int startAngle;
    /**
     * Per-scanline x values for rows 0 to 127, allocated only while one polygon is being filled.
     */
    int[] leftEdges;
    public static int levelIndex;
    public static int variant = 0;
    /**
     * Set to 60 when the ball rolls off the hole after passing over it too fast, and to 0 when it
     * sinks.
     */
    public static int missedFrames;
    int[] rightEdges;
    static short flashTimer;
    static int flashX;
    static int flashY;
    private static Random rng;
    public static int wobble;
    static int dampingStep;
    public static int spin;
    public static int power;

    static {
        // The flash starts at 128,128, just outside the buffer, until a tile of type 1 or 2 places
        // it.
        flashX = 128;
        flashY = 128;
        flashTimer = 0;
        // Each factor is toFixed(n) divided by a denominator, giving the ratios 195/200, 100/100
        // and 190/200 in FixedMath form.
        friction = (FixedMath.toFixed(195)) / 200;
        dampingStep = (FixedMath.toFixed(100)) / 100;
        slowdown = (FixedMath.toFixed(190)) / 200;
        active = false;
    }
    
    public GolfLevel(int index) {
        // Base offsets 8, 16 and 24 pixels into a 32-pixel tile; variant 0 rows step along y with
        // a fixed x, variant 1 rows step along x with a fixed y, and variant 2 starts at zero and
        // is written during loadLevel.
        lookupTable = new char[][][]{
                {{8, 24, 8, 16, 8, 8}, {16, 24, 16, 16, 16, 8}, {24, 24, 24, 16, 24, 8}},
                {{8, 8, 16, 8, 24, 8}, {8, 16, 16, 16, 24, 16}, {8, 24, 16, 24, 24, 24}},
                {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}}};
        levelIndex = index;
        flashImage = loadImage("/flash.png");
        // Fills the static tileImages that drawTile uses for flagged tiles.
        loadImages("/tiles.bin");
    }
    
    /**
     * Any exception while reading or interpreting the script is swallowed and ends interpretation,
     * keeping whatever was already drawn; the number, stroke box and variant 2 grid are still
     * processed afterwards.
     */
    public final void loadLevel() {
        buffer = Image.createImage(128, 128);
        Graphics g = buffer.getGraphics();
        g.setColor(colors[0]);
        g.fillRect(0, 0, 128, 128);

        // Collecting before loading the three sheets frees memory for them.
        System.gc();
        
        levelImages = new Image[3];
        
        levelImages[0] = loadImage("/t0.png");
        levelImages[1] = loadImage("/t1.png");
        levelImages[2] = loadImage("/t2.png");
        
        byte goalX = 0;
        byte goalY = 0;
        int polygonCount = 0;
        
        int done = 0;
        try {
            // initialise script interpreter
            InputStream stream = this.getClass().getResourceAsStream("/l.bin");
            // The first byte is the record count, which loadTable uses; here it is skipped.
            stream.read();
            int prevOffset = 0;
            // Each record is preceded by a two-byte length computed as first*255+second. Each pass
            // skips the previous record's body and reads the next length. For levelIndex 1, the
            // first pass skips 0 and reads L0, and the second skips L0 and reads L1, so the stream
            // ends at record 1's body with prevOffset = L1.
            for(int i=0;i<=levelIndex;i++){
                stream.skip(prevOffset);
                int offset1 = stream.read();
                int offset2 = stream.read();
                int offset = offset1*255+ offset2;
                prevOffset = offset;
            }

            
            byte[] data = new byte[prevOffset];
            stream.read(data, 0, prevOffset);
            
            stream.close();
            stream = null;
            
            // read subscripts
            
            int scriptPointer = 0;
            
            // Each case advances scriptPointer past its own operands; any opcode byte not listed,
            // including a terminator, ends the loop.
            while (done == 0) {
                switch (data[scriptPointer++]) {
                
                // end script
                default:
                    done = 1;
                    break;
                
                // Operands are type, x, y and three flag bytes; every tile is drawn, and some
                // types also set the goal, the flash position or the start grid.
                case 0x05:
                    // draw tile
                    
                    byte[] tileData = new byte[6];
                    
                    tileData[0] = data[scriptPointer + 0];
                    tileData[1] = data[scriptPointer + 1];
                    tileData[2] = data[scriptPointer + 2];
                    tileData[3] = data[scriptPointer + 3];
                    tileData[4] = data[scriptPointer + 4];
                    tileData[5] = data[scriptPointer + 5];
                    
                    drawTile(g, tileData);
                    
                    if (data[scriptPointer + 0] == 0x0D) {
                        // The goal tile's corner anchors the level number drawn after the script.
                        goalX = data[scriptPointer + 1];
                        goalY = data[scriptPointer + 2];
                    } else if (data[scriptPointer + 0] == 0x01
                            | data[scriptPointer + 0] == 0x02) {
                        flashX = data[scriptPointer + 1] + 16;
                        flashY = data[scriptPointer + 2] + 16;
                        visible = true;
                    }
                    if (data[scriptPointer + 0] == 0) {
                        // A type-0 tile picks variant 1 when flags 3 and 5 are (0,1) or (1,0),
                        // otherwise variant 0. Its x is then added to every x slot and its y to
                        // every y slot of that grid. For example, a variant 0 tile at (40,60)
                        // moves point [0][0] from (8,24) to (48,84).
                        variant = ((data[scriptPointer + 3] == 0 && data[scriptPointer + 5] == 1) || (data[scriptPointer + 3] == 1 && data[scriptPointer + 5] == 0)) ? 1
                                : 0;
                        
                        lookupTable[variant][0][0] += data[scriptPointer + 1];
                        lookupTable[variant][0][1] += data[scriptPointer + 2];
                        
                        lookupTable[variant][0][2] += data[scriptPointer + 1];
                        lookupTable[variant][0][3] += data[scriptPointer + 2];
                        lookupTable[variant][0][4] += data[scriptPointer + 1];
                        lookupTable[variant][0][5] += data[scriptPointer + 2];
                        
                        lookupTable[variant][1][0] += data[scriptPointer + 1];
                        lookupTable[variant][1][1] += data[scriptPointer + 2];
                        
                        lookupTable[variant][1][2] += data[scriptPointer + 1];
                        lookupTable[variant][1][3] += data[scriptPointer + 2];
                        lookupTable[variant][1][4] += data[scriptPointer + 1];
                        lookupTable[variant][1][5] += data[scriptPointer + 2];
                        
                        lookupTable[variant][2][0] += data[scriptPointer + 1];
                        lookupTable[variant][2][1] += data[scriptPointer + 2];
                        
                        lookupTable[variant][2][2] += data[scriptPointer + 1];
                        lookupTable[variant][2][3] += data[scriptPointer + 2];
                        lookupTable[variant][2][4] += data[scriptPointer + 1];
                        lookupTable[variant][2][5] += data[scriptPointer + 2];
                    } else if (data[scriptPointer + 0] == 0x0E) {
                        // A type-0x0E tile sets only one corner of the variant 2 grid: the
                        // lower-right slot [2][2][4..5] or the upper-left slot [2][0][0..1], with
                        // small offsets that depend on flags 5 and 3. The other seven points are
                        // derived after the script ends.
                        variant = 2;
                        
                        if (data[scriptPointer + 5] != 0) {
                            if (data[scriptPointer + 5] == 1) {
                                lookupTable[2][2][4] = (char) (data[scriptPointer + 1] + 15);
                                lookupTable[2][2][5] = (char) (data[scriptPointer + 2] + 12);
                            } else {
                                lookupTable[2][0][0] = (char) (data[scriptPointer + 1] + 0);
                                lookupTable[2][0][1] = (char) (data[scriptPointer + 2] + 3);
                            }
                        } else {
                            if ((data[scriptPointer + 3]) != 0) {
                                lookupTable[2][2][4] = (char) (data[scriptPointer + 1] + 12);
                                lookupTable[2][2][5] = (char) (data[scriptPointer + 2] + 15);
                            } else {
                                lookupTable[2][0][0] = (char) (data[scriptPointer + 1] + 3);
                                lookupTable[2][0][1] = (char) (data[scriptPointer + 2] + 1);
                            }
                        }
                    }
                    
                    scriptPointer += 6;
                    break;
                
                case 0x02:
                    // skip this block
                    scriptPointer += 15;
                    break;
                
                case 0x01:
                    // start position and target bounds
                    levelAngle = (data[scriptPointer + 1] + 80) << 1;
                    levelPar = data[scriptPointer + 0];
                    boundsMin = new Vector2(data[scriptPointer + 4] + 2,
                            data[scriptPointer + 5] + 2);
                    boundsMax = new Vector2(data[scriptPointer + 6],
                            data[scriptPointer + 7]);
                    
                    scriptPointer += 8;
                    break;
                
                case 0x03:
                    // draw polygon
                    int length = data[scriptPointer++] & 0xFF;
                    int facetCount = data[scriptPointer + length] & 0xFF;
                    
                    g.setClip(0, 0, 128, 128);
                    
                    // The first polygon is drawn in grass colour; later ones are drawn in the
                    // background colour over it.
                    g.setColor(polygonCount == 0 ? colors[1] : colors[0]);
                    
                    leftEdges = new int[128];
                    rightEdges = new int[128];
                    
                    // draw polygon facets
                    for (int i = scriptPointer + length + 1; i < scriptPointer
                            + length + 1 + facetCount; i += 3) {
                        int ia = scriptPointer + ((data[i + 0] & 0xFF) << 1);
                        int ib = scriptPointer + ((data[i + 1] & 0xFF) << 1);
                        int ic = scriptPointer + ((data[i + 2] & 0xFF) << 1);
                        
                        fillTriangle(g, data[ia + 0], data[ia + 1],
                                data[ib + 0], data[ib + 1], data[ic + 0],
                                data[ic + 1]);
                    }
                    
                    if (levelIndex == 26) {
                        g.setColor(colors[1]);
                        // Level 26 gets one extra fixed triangle in colors[1] after its facets.
                        fillTriangle(g, 36, 80, 58, 58, 65, 99);
                    }
                    
                    leftEdges = null;
                    rightEdges = null;
                    
                    g.setColor((0xFF << 24) | colors[1]);
                    
                    // draw polygon edges
                    for (int i = 0; i < length - 2; i += 2) {
                        g.drawLine(data[scriptPointer + i],
                                data[scriptPointer + i + 1],
                                data[scriptPointer + i + 2],
                                data[scriptPointer + i + 3]);

                        // create collision segment
                        Segment segment = new Segment(
                                data[scriptPointer + i],
                                data[scriptPointer + i + 1],
                                data[scriptPointer + i + 2],
                                data[scriptPointer + i + 3]);
                        
                        // add collision segment to list
                        segments.addFirst(segment);
                    }
                    
                    g.drawLine(data[scriptPointer + length - 2],
                            data[scriptPointer + length - 1],
                            data[scriptPointer + 0], data[scriptPointer + 1]);

                    // create collision segment
                    Segment segment = new Segment(data[scriptPointer + length
                            - 2], data[scriptPointer + length - 1],
                            data[scriptPointer + 0], data[scriptPointer + 1]);
                    
                    // add collision segment to list
                    segments.addFirst(segment);
                    
                    polygonCount++;
                    
                    // Skips the vertex bytes, the facetCount byte and the index bytes; the length
                    // byte was already consumed by scriptPointer++.
                    scriptPointer += length + facetCount + 1;
                    break;
                
                case 0x04:
                    // draw wall section
                    byte wallLength = data[scriptPointer++];
                    
                    g.setClip(0, 0, 128, 128);
                    
                    g.setColor(colors[data[scriptPointer + 0] + 1]);
                    
                    // draw lines
                    for (int i = 1; i < wallLength - 2; i += 2) {
                        g.drawLine(data[scriptPointer + i],
                                data[scriptPointer + i + 1],
                                data[scriptPointer + i + 2],
                                data[scriptPointer + i + 3]);
                    }
                    
                    scriptPointer += wallLength;
                    break;
                }
            }
        } catch (Exception e) {
        }

        // Levels are numbered 1 to 12 in a repeating cycle, drawn beside the goal tile in font row
        // 1; single digits are shifted 2 pixels right.
        TextRenderer2.drawText(g, "" + (levelIndex % 12 + 1), 6 + goalX
                + ((levelIndex % 12 + 1 < 10) ? 2 : 0), 5 + goalY, 1);
        
        // draw stroke box

        g.setClip(0, 0, 128, 128);
        g.setColor(0xC8CDBB);
        g.fillRect(3, 3, 13, 7);
        g.setColor(0x000000);
        g.drawRect(2, 2, 14, 8);

        // Writes a 3x3 grid from the two corners set by the 0x0E tile, with midpoints computed as
        // (c - a >> 1) + a, since subtraction binds tighter than the shift. With corners (10,20)
        // and (30,40), the columns are x = 10, 20, 30 and the rows are y = 20, 30, 40.
        if (variant == 2) {
            // compute boundaries of open upper goal
            lookupTable[2][0][2] = (char) ((lookupTable[2][2][4]
                    - lookupTable[2][0][0] >> 1) + lookupTable[2][0][0]);
            lookupTable[2][0][3] = lookupTable[2][0][1];
            lookupTable[2][0][4] = lookupTable[2][2][4];
            lookupTable[2][0][5] = lookupTable[2][0][1];
            lookupTable[2][1][0] = lookupTable[2][2][0] = lookupTable[2][0][0];
            lookupTable[2][1][2] = lookupTable[2][2][2] = lookupTable[2][0][2];
            lookupTable[2][1][4] = lookupTable[2][0][4];
            lookupTable[2][1][3] = lookupTable[2][1][5] = lookupTable[2][1][1] = (char)((lookupTable[2][2][5]
                    - lookupTable[2][0][1] >> 1) + lookupTable[2][0][1]);
            lookupTable[2][2][1]  = lookupTable[2][2][3] = lookupTable[2][2][5]; 
        }

        // The sheets are no longer needed once everything is in buffer.
        levelImages[0] = null;
        levelImages[1] = null;
        levelImages[2] = null;
        levelImages = null;

        System.gc();
    }
    
    // scan-convert a line, that accepts either direction
    public final void rasterLine(int[] table, int x1, int y1, int x2, int y2) {
        // Stores in table[y] an x for every row the line covers, using an integer error term. The
        // table is indexed by y, so y values must fit the table.
        int dx = x2 - x1;
        int dy = y2 - y1;
        
        int dxa = Math.abs(dx);
        int dya = Math.abs(dy);
        
        int sx = 1;
        
        if (dxa > dya) {
            // line is x-major
            
            if (x2 < x1) {
                // Endpoints are swapped so the loop always runs toward increasing x; negating dy
                // keeps its sign choosing the y step direction.
                int swap = x2;
                x2 = x1;
                x1 = swap;
                
                swap = y2;
                y2 = y1;
                y1 = swap;
                
                dy = -dy;
            }
            
            if (dy < 0) {
                sx = -1;
            }
            
            // ei starts at -dxa, grows by 2*dya each column and drops by 2*dxa when y steps. On
            // (0,0)-(4,2), later columns overwrite earlier ones on the same row, leaving
            // table[0]=0, table[1]=2 and table[2]=4.
            int e = dya + dya;
            
            int ei = x1 - x2;
            int ee = ei + ei;
            
            for (int x = x1, y = y1; x <= x2; x++) {
                table[y] = x;
                
                ei += e;
                
                if (ei >= 0) {
                    if (sx > 0) {
                        table[y] = x;
                    }
                    
                    y += sx;
                    ei += ee;
                }
            }
        } else {
            // line is y-major
            
            if (y2 < y1) {
                int swap = x2;
                x2 = x1;
                x1 = swap;
                
                swap = y2;
                y2 = y1;
                y1 = swap;
                
                dx = -dx;
            }
            
            if (dx < 0) {
                sx = -1;
            }
            
            // Same error scheme with the axes swapped: one x per row, and x steps by sx whenever
            // ei reaches zero.
            int e = dxa + dxa;
            
            int ei = y1 - y2;
            int ee = ei + ei;
            
            for (int x = x1, y = y1; y <= y2; y++) {
                table[y] = x;
                
                ei += e;
                
                if (ei >= 0) {
                    x += sx;
                    ei += ee;
                }
            }
        }
    }
    
    /**
     * Reads four bytes as a big-endian unsigned value; adding 256 undoes sign extension of
     * negative bytes. Bytes 0,0,1,-128 give 256 - 128 + 256 = 384.
     */
    private static final int readInt(byte[] data) {
        // convert byte array to integer
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + data[i];
            if (data[i] < 0) {
                value += 256;
            }
        }
        
        return value;
    }

    /**
     * reset calls this before placing the ball, so the (20,10) position is replaced at once; the
     * ball images are reloaded on every call.
     */
    public final void init() {
        rng = new Random();
        
        active = false;
        
        ball = new Vector2(20, 10);
        aimDir = new Vector2(0, 5);
        velocity = new Vector2(0, 0);
        
        ballImage = loadImage("/c_ball.png");
        blinkImage = loadImage("/p_ball.png");
    }

    public final boolean checkHole(Vector2 pos) {
        // vm is power scaled by 20480, used as the divisor for the velocity length.
        int vm = FixedMath.mul(20480, power);
        
        // The cross product of (pos - ball) and velocity, divided by vm, gives the distance from
        // pos to the ball's line of travel. The dot product divided by vm squared gives how far
        // along that line pos lies. Both must fall within the limits for a hit.
        int dist1 = Math.abs(FixedMath.mul(pos.xFixed - ball.xFixed,
                velocity.yFixed)
                - FixedMath.mul(pos.yFixed - ball.yFixed, velocity.xFixed));
        int dist = FixedMath.div(dist1, vm);
        
        if (dist < 14000 && Math.abs(FixedMath
                .div(FixedMath.mul(pos.xFixed - ball.xFixed, velocity.xFixed)
                        + FixedMath.mul(pos.yFixed - ball.yFixed,
                                velocity.yFixed), FixedMath.mul(vm, vm))) <= 4096) {
            return true;
        }
        
        return false;
    }

    public final void drawAim(Graphics g, int angle, int pow, boolean turn) {
        g.drawImage(ballImage, ball.getX() - 1, ball.getY() - 1, 0);
        
        // In turn mode a 9x9 clip shows one of two frames of blinkImage, switching when
        // currentTimeMillis >> 8 changes parity, about every 256 ms.
        if (turn) {
            g.setClip(ball.getX() - 4, ball.getY() - 4, 9, 9);
            if ((System.currentTimeMillis() >> 8) % 2 == 0) {
                g.drawImage(blinkImage, ball.getX() - 4, ball.getY() - 4, 0);
            } else {
                g.drawImage(blinkImage, ball.getX() - 13, ball.getY() - 4, 0);
            }
        } else {
            // degrees to radians
            angle = FixedMath.mul(FixedMath.toFixed(angle), 12868) / 180;
            aimDir.xFixed = FixedMath.rotateX(0,
                    FixedMath.toFixed(pow + 1), angle);
            aimDir.yFixed = FixedMath.rotateY(0,
                    FixedMath.toFixed(pow + 1), angle);
            
            g.setColor(0xFF0000);
            g.drawLine(ball.getX(), ball.getY(), ball.getX() + aimDir.getX(),
                    ball.getY() + aimDir.getY());
        }
    }

    public final void drawBall(Graphics g) {
        g.drawImage(ballImage, ball.getX() - 1, ball.getY() - 1, 0);
    }

    final void drawFlash(Graphics g) {
        // Stays hidden until a tile of type 1 or 2 sets visible.
        if (!visible) {
            return;
        }
        // Every 16 calls the image shifts up 4 pixels, cycling through 4 frames inside the 5x4
        // clip. flashTimer 48 gives frame 3 and a shift of 12. The & 3 keeps frames 0 to 3 even
        // after the short counter wraps negative.
        flashTimer++;
        
        g.setClip(flashX, flashY, 5, 4);
        g.drawImage(flashImage, flashX,
                flashY - (((flashTimer >> 4) & 3) << 2), Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTile(Graphics g, byte[] tileData) {
        int width = 16;
        int height = 16;
        // Types below 9 are 32-pixel cells and the rest are 16 pixels; the clip limits drawing to
        // one cell.
        if (tileData[0] < 9) {
            width = 32;
            height = 32;
        }
        g.setClip(tileData[1], tileData[2], width, height);

        boolean largeTile = (tileData[3] == 1
                || tileData[4] == 1 || tileData[5] != 0);
        
        if (!largeTile) {
            // Draws the whole sheet shifted so the clip shows cell (type % 3, type % 9 / 3). Type
            // 5 uses sheet 0 drawn at (x - 64, y - 32); type 10 uses sheet 1 drawn at (x - 16, y).
            int x = tileData[0] % 3;
            int y = (tileData[0] % 9) / 3;
            g.drawImage(levelImages[tileData[0] / 9], tileData[1] - x * width,
                    tileData[2] - y * height, 0);
        } else {
            
            // Later tests override earlier ones, and a type matching none keeps index 0.
            int index = 0;
            
            if (tileData[0] == 0 && tileData[3] == 1) {
                index = 0;
            }
            
            if (tileData[0] == 0 && tileData[5] == 1) {
                index = 1;
            }
            
            if (tileData[0] == 4) {
                index = 2;
            }
            
            if (tileData[0] == 6) {
                index = 3;
            }
            
            if (tileData[0] == 7) {
                index = 4;
            }
            
            if (tileData[0] == 14 && tileData[3] == 1) {
                index = 5;
            }
            
            if (tileData[0] == 14 && tileData[5] == 1) {
                index = 6;
            }
            
            if (tileData[0] == 14 && tileData[5] == 3) {
                index = 7;
            }
            
            if (tileData[0] == 18) {
                index = 8;
            }
            
            g.drawImage(tileImages[index], tileData[1], tileData[2], 0);
        }
    }
    
    /**
     * Fills table[i] for each record whose byte after the length is 1, using the byte that follows
     * it; other entries are left unchanged. The loop runs count + 1 times, so table needs count +
     * 1 slots.
     */
    public final void loadTable(int[] table) {
        try {
            // initialise script interpreter
            InputStream stream = this.getClass().getResourceAsStream("/l.bin");
            int count = stream.read();
            int prevOffset = 0;
            for(int i=0;i<=count;i++){
                stream.skip(prevOffset);
                int offset1 = stream.read();
                int offset2 = stream.read();
                int offset = offset1*255+ offset2;
                // The flag byte is already consumed, and the value byte too when present, so the
                // next skip lands on the next record's length.
                prevOffset = offset-1;
                if (stream.read() == 1) {
                    prevOffset--;
                    table[i] = stream.read();
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Called on a bounce: power and spin shrink, and wobble is cleared so the reflected path
     * starts straight.
     */
    public final void dampen() {
        power = FixedMath.mul(power, slowdown);
        spin = FixedMath.mul(spin, dampingStep);
        wobble = 0;
    }

    public final void setBallPos(int x, int y) {
        // Replaces ball with a new object, so references to the old Vector2 keep the old position.
        ball = new Vector2(x, y);
    }

    static final Image loadImage(String name) {
        try {
            // A resource that cannot be read yields null instead of an exception.
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    public final void jitter() {
        // Adds a random turn of -1500 to 1499 to wobble when the ball lips out of the hole.
        wobble += (Math.abs(rng.nextInt()) % 3000) - 1500;
    }

    public final void update() {
        // Spin adds more curve as power falls below 4096. The velocity is aimDir scaled by the
        // current power and rotated by the accumulated wobble, and power is decayed only
        // afterwards.
        wobble += FixedMath.mul(spin, 4096
                - power);
        
        int vx = FixedMath.mul(power, aimDir.xFixed);
        int vy = FixedMath.mul(power, aimDir.yFixed);
        
        velocity.xFixed = FixedMath.rotateX(vx, vy, wobble);
        velocity.yFixed = FixedMath.rotateY(vx, vy, wobble);
        
        // friction
        power = FixedMath.mul(power, friction);
        
        // At or below this power the shot ends; tick then checks the stop bounds instead of moving
        // the ball.
        if (power <= 55) {
            active = false;
        }
    }
    
    private final void loadImages(String fileName) {
        byte[] data = new byte[4];
        InputStream stream = null;
        try {
            
            // open file
            
            stream = this.getClass().getResourceAsStream(fileName);
            
            // read file header
            // file format: <int n:number of images> <int offsets:n)> <data>
            stream.read(data);
            
            // Header: an image count n, then n offsets. Image i spans offsets[i] to offsets[i+1],
            // so there are n - 1 images, read back to back. A size of zero or less leaves that
            // slot null, and an exception leaves later slots unset.
            int n = readInt(data);
            int[] offsets = new int[n];
            
            for (int i = 0; i < n; i++) {
                stream.read(data);
                offsets[i] = readInt(data);
            }

            data = null;
            tileImages = new Image[n - 1];
            
            // read images
            for (int i = 0; i < n - 1; i++) {
                // create array to hold image
                int size = offsets[i + 1] - offsets[i];
                if (size > 0) {
                    byte[] pngData = new byte[size];
                    // read into array
                    stream.read(pngData);
                
                    tileImages[i] = Image.createImage(pngData, 0, size);
                    pngData = null;
                }
            }
            
            stream.close();
            stream = null;
            
        } catch (Exception e) {
        }
    }

    public final void reset() {
        init();

        // The start is the middle point of row 1 of the current grid.
        setBallPos(lookupTable[variant][1][2], lookupTable[variant][1][3]);
        par = levelPar;
        startAngle = levelAngle;
        moving = true;
        finished = false;
        inHole = false;
        missedFrames = 0;
    }

    public final void selectShot(int cursorX, int cursorY) {
        // In variant 0 the column is reversed: cursor (0,1) reads row 1, slot 2, which is bytes 4
        // and 5, a base of (24,16) before the tile offset. Other variants use cursorX as the row
        // and cursorY as the slot.
        if (variant == 0) {
            setBallPos(lookupTable[variant][cursorY][(2 - cursorX) << 1],
                    lookupTable[variant][cursorY][(2 - cursorX) * 2 + 1]);
        } else {
            setBallPos(lookupTable[variant][cursorX][cursorY << 1],
                    lookupTable[variant][cursorX][cursorY * 2 + 1]);
        }
    }

    public final void launch(int angle, int pow, int spn, int crit) {
        // random aiming error, scaled by crit
        int cpct = FixedMath.div(FixedMath.toFixed(
                Math.abs(rng.nextInt()) % 200 - 100), 409600);
        cpct = FixedMath.mul(cpct, crit);
        
        angle = FixedMath.mul(FixedMath.toFixed(angle)
                + FixedMath.mul(122880, cpct), 12868) / 180;
        aimDir.xFixed = FixedMath.rotateX(0,
                FixedMath.toFixed(5), angle);
        aimDir.yFixed = FixedMath.rotateY(0,
                FixedMath.toFixed(5), angle);
        // aimDir has a fixed length of toFixed(5); the shot strength is carried only by power, and
        // spin is stored negated.
        power = FixedMath.mul(4096, pow);
        spin = -FixedMath.mul(100, spn);
        wobble = 0;
        
        active = true;
    }
    
    public final void fillTriangle(Graphics g, int ax, int ay, int bx, int by,
            int cx, int cy) {
        // sort points by y-coordinate
        if (by < ay) {
            // After three compare-and-swaps, ay <= by <= cy.
            int swap = ax;
            ax = bx;
            bx = swap;
            
            swap = ay;
            ay = by;
            by = swap;
        }
        
        if (cy < ay) {
            int swap = ax;
            ax = cx;
            cx = swap;
            
            swap = ay;
            ay = cy;
            cy = swap;
        }
        
        if (cy < by) {
            int swap = bx;
            bx = cx;
            cx = swap;
            
            swap = by;
            by = cy;
            cy = swap;
        }
        
        // scan-convert polygon edges
        
        // bottom left edge
        rasterLine(leftEdges, ax, ay, cx, cy);
        
        // top right edge 1
        rasterLine(rightEdges, ax, ay, bx, by);
        
        // top right edge 2
        rasterLine(rightEdges, bx, by, cx, cy);
        
        // draw horizontal lines
        for (int y = ay; y <= cy; y++) {
            // drawLine draws the span whichever end has the larger x, so the side of the long edge
            // does not matter.
            g.drawLine(leftEdges[y], y, rightEdges[y], y);
        }
    }

    public final boolean tick() {
        // update runs even after the ball stops; a stopped ball inside the bounds rectangle sets
        // finished, and false tells the caller the shot is over.
        update();
        
        if (!active) {
            if (boundsMin.xFixed <= ball.xFixed
                    && boundsMax.xFixed >= ball.xFixed
                    && boundsMin.yFixed <= ball.yFixed
                    && boundsMax.yFixed >= ball.yFixed) {
                finished = true;
            }
            
            return false;
        }
        
        Segment best = null;
        
        // find the first segment intersecting the ball's path
        for (Segment segment = (Segment) segments.head.next; segment != null
                && best == null; segment = (Segment) segment.next) {
            best = segment.hitTest(ball, velocity);
        }
        
        // reflect the direction vector around the segment
        if (best != null) {
            // On a bounce the ball stays put this frame; only its direction and power change.
            aimDir = best.reflect(aimDir);
            dampen();
            moving = false;
        } else {
            ball.xFixed += velocity.xFixed;
            ball.yFixed += velocity.yFixed;
            moving = true;
        }

        if (checkHole(boundsMin)) {
            // A ball over the hole with power above 1600 only sets inHole; a slower one sinks and
            // finishes.
            if (power > 1600) {
                inHole = true;
            } else {
                missedFrames = 0;
                finished = true;
            }
        } else {
            // Leaving the hole after passing over it too fast starts a 60-frame miss display and
            // deflects the ball.
            finished = false;
            if (inHole) {
                missedFrames = 60;
                inHole = false;
                jitter();
            }
        }

        return true;
    }
}
