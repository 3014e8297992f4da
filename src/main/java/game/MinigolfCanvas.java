/*
 * Runs the whole minigolf game as a state machine keyed by the static int screen. setScreen loads
 * the images and text items a screen needs, keyPressed turns key codes into menu moves or screen
 * changes, and paint both draws and advances each screen, often in sub-steps counted by
 * stepCounter. Almost all state is static and is shared by the key handler, the paint path and the
 * save methods. Options and best results persist in the "scores" record store as 40 bytes and an
 * unfinished round in "ingame" as 18 bytes. The loading screen reads both through loadRecords, and
 * saveScores and saveRound write them back.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * As a Runnable it supplies the loop that startThread runs and that requests a repaint about every
 * 20 ms, so paint doubles as the game tick. As a CommandListener it turns its two soft-key
 * commands into the key codes keyPressed already handles.
 */
public class MinigolfCanvas extends Canvas implements Runnable, CommandListener
{

    /**
     * Index into palette for the pulsing selection frame on screens 7, 8 and 10. It moves by
     * colorStep and reverses at 0 and 5, so it runs 0,1,…,5,4,…,0 and stays inside the six
     * entries.
     */
    static int colorIndex = 0;
    static int[] palette = { 0x96FF00, 0xA8FF00, 0xBAFF00, 0xD2FF00, 0xEAFF00, 0xFCFF00 };
    /**
     * run keeps looping while this is false; the constructor and run both clear it.
     */
    boolean stopped;
    /**
     * Seven per-screen image slots. clearState nulls all of them on every setScreen, so a screen
     * must load or build its own images after that call.
     */
    static Image[] images = null;
    /**
     * Character portrait sheet cut into 34-pixel cells, with the column chosen by character × 34
     * and the row by the draw position. It survives screen changes and is dropped only when the
     * main menu opens.
     */
    static Image characterImage = null;
    /**
     * Full-screen picture for the loading screen and main menu; startHole nulls it to free memory
     * before building a level.
     */
    static Image backgroundImage = null;
    /**
     * The GolfLevel of the hole being played. loadRecords also creates one briefly, only to fill
     * parTable.
     */
    static GolfLevel ballPhysics;
    static TextRenderer menu;
    SoundPlayer sound;
    /**
     * Time in ms from which the splash delay, the end-of-hole messages and the two-player result
     * banner are measured.
     */
    static long stateStartTime;
    private Command backCommand;
    private Command selectCommand;
    /**
     * Number of entries that up/down wrap over on the vertical menu screens.
     */
    static short menuCount;
    /**
     * Meaning depends on the screen: menu entry, character, course, scoreboard course tab,
     * instructions page or won course. Callers set it before setScreen(2) so the main menu
     * highlights the entry they came from.
     */
    static int selectedIndex;
    /**
     * 12 holes × 3 courses, indexed hole + course × 12. The low nibble holds the strokes of the
     * best-scoring run on that course, and the high nibble holds the fewest strokes ever taken on
     * that hole; 0 in either means nothing recorded.
     */
    static short[] holeResults = new short[ 36 ];
    /**
     * Two totals per course. [course × 2] is the points of the best run, and [course × 2 + 1] is
     * the points summed from the per-hole bests. loadRecords rebuilds them from holeResults, and
     * they are not stored.
     */
    static short[] totals = {
    0, 0, 0, 0, 0, 0
    };
    /**
     * Trophy level per course, 0 for none up to 3, on the same scale as roundResult in one-player
     * mode.
     */
    static short[] trophies = {
    0, 0, 0
    };
    /**
     * Sub-step counter of the current screen. setScreen resets it to 0 as its last step, so
     * callers that want another start value assign it after calling setScreen.
     */
    static int stepCounter;
    /**
     * Set by keyPressed on menu screens (1 select, 2 back, 0 none) and consumed by the next paint.
     * paint zeroes it at its end, so one press acts at most once.
     */
    static short pressAction;
    /**
     * Stays -1 until the constructor's setScreen(0), so the first clearState matches no screen
     * branch.
     */
    static int screen = -1;
    static int colorStep = 1;
    /**
     * power, accuracy and spinValue are the animated bar values on the character screen. Each
     * moves by 2 per frame towards the chosen character's base value × 4.
     */
    static int accuracy;
    static int power;
    /**
     * Par of each of the 36 holes, same indexing as holeResults, filled once in loadRecords.
     */
    static int[] parTable = new int[ 36 ];
    static boolean[] flags = {
    false
    };
    static int spinValue;
    /**
     * gameData is the round being played and campaign the one being set up in the menus. When a
     * course starts, both refer to the same object.
     */
    static GameData gameData = null;
    static GameData campaign = null;
    static SpinPowerView shot;
    /**
     * True after loadRecords restored a saved round. It keeps the stored currentPlayer when the
     * play screen opens, and on the first play frame it sends the player to the pause menu
     * instead.
     */
    static boolean roundResumed = false;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    /**
     * Course blurb drawn on the course-select screen, set by setCourseDescription.
     */
    static String description;
    /**
     * Six text-item slots for the current screen, cleared by clearState.
     */
    static TextItem[] menuItems;
    /**
     * Gates the key tone. setScreen turns it off for the splash, loading and play screens, and
     * clearState turns it back on.
     */
    static boolean keyToneOn = true;
    /**
     * Shared handle that each load and save method opens, uses and closes again before returning
     * normally.
     */
    static RecordStore recordStore = null;
    /**
     * Set when the play screen opens a hole and cleared when the hole is over, by saveScores or
     * when the main menu opens. While set, leaving and re-entering the play screen keeps the hole
     * as it was.
     */
    static boolean holeInProgress;
    /**
     * In one-player mode this is the trophy level 0–3 earned on the course. In two-player mode it
     * is 0 for a draw, 1 when player 1 wins and 2 when player 2 wins.
     */
    static short roundResult;
    /**
     * True from launch until the ball stops, and key input on the play screen is ignored while it
     * is set.
     */
    static boolean ballMoving;
    
    //--------------------------------------------------------------------------
    public MinigolfCanvas()
    {
        // Must come first: setScreen calls clearState, which empties menu, images and menuItems,
        // and those are created here.
        loadResources();
        setScreen(0);
        Main.random.setSeed(11);
        stopped = false;
        // Both commands carry empty labels. commandAction maps them to -6 and -7, the same codes
        // keyPressed uses for select and back.
        selectCommand = new Command("", Command.OK, 1);
        backCommand = new Command("", Command.BACK, 1);
        setCommandListener(this);
        addCommand(selectCommand);
        addCommand(backCommand);
    }
    
    //--------------------------------------------------------------------------
    final void updateScores()
    {
        // Does its work only after the 12th hole of a one-player course. It is called before
        // gameData.hole is advanced, so hole is 11 at that point. It updates the packed hole
        // results and the totals for the course, sets roundResult from the trophy thresholds, and
        // stores everything.
        if( gameData.hole < 11 )
        {
            return;
        }
        
        int i;
        
        if( totals[ gameData.course * 2 ] < gameData.players[ 0 ].totalPoints )
        {
            for( i = 0; i < 12; i++ )
            {
                holeResults[ i + ( gameData.course * 12 ) ] = ( short ) ( ( gameData.players[ 0 ].strokes[ i ] & 0x0F ) | ( holeResults[ i + ( gameData.course * 12 ) ] & 0xF0 ) );
            }
            
            totals[ gameData.course * 2 ] = ( short ) gameData.players[ 0 ].totalPoints;
        }
        
        int v = 0;
        int r;
        
        for( i = 0; i < 12; i++ )
        {
            r = ( holeResults[ i + ( gameData.course * 12 ) ] & 0xF0 ) >> 4;
            
            if( r == 0 || r > gameData.players[ 0 ].strokes[ i ] )
            {
                holeResults[ i + ( gameData.course * 12 ) ] = ( short ) ( ( holeResults[ i + ( gameData.course * 12 ) ] & 0x0F ) | ( gameData.players[ 0 ].strokes[ i ] << 4 ) );
            }
            
            v += scoreFor( parTable[ i + ( gameData.course * 12 ) ], ( holeResults[ i + ( gameData.course * 12 ) ] & 0xF0 ) >> 4 );
        }
        
        totals[ gameData.course * 2 + 1 ] = ( short ) v;
        roundResult = 0;
        
        if( gameData.players[ 0 ].totalPoints >= ( GameData.trophyLimits[ gameData.course ][ 2 ] ) )
        {
            roundResult = 3;
        }
        else if( gameData.players[ 0 ].totalPoints >= ( GameData.trophyLimits[ gameData.course ][ 1 ] ) )
        {
            roundResult = 2;
        }
        else if( gameData.players[ 0 ].totalPoints >= ( GameData.trophyLimits[ gameData.course ][ 0 ] ) )
        {
            roundResult = 1;
        }
        
        // saveScores also writes the raised trophy and clears holeInProgress.
        saveScores();
    }
    
    //--------------------------------------------------------------------------
    public final void commandAction( final Command command, final Displayable displayable )
    {
        // The select and back soft-key commands are routed into keyPressed, so they behave exactly
        // like keypad presses on every screen.
        if( command == selectCommand )
        {
            keyPressed( -6 );
        }
        else if( command == backCommand )
        {
            keyPressed( -7 );
        }
        else
        {
            // Any other command ends the MIDlet through destroyApp(false).
            Main.instance.destroyApp( false );
        }
    }
    
    //--------------------------------------------------------------------------
    protected final void clearState()
    {
        // Runs at the start of every setScreen and before each startHole. It frees what the old
        // screen loaded and applies the side effects of leaving it.
        menu.clear();
        images[ 0 ] = null;
        images[ 1 ] = null;
        images[ 2 ] = null;
        images[ 3 ] = null;
        images[ 4 ] = null;
        images[ 5 ] = null;
        images[ 6 ] = null;
        
        menuItems[ 0 ] = null;
        menuItems[ 1 ] = null;
        menuItems[ 2 ] = null;
        menuItems[ 3 ] = null;
        menuItems[ 4 ] = null;
        menuItems[ 5 ] = null;
        // screen still holds the screen being left here, because setScreen assigns the new value
        // only at its end.
        if( screen == 9 )
        {
            // Leaving play mid-hole (pause menu, score card, character screen) keeps shot and
            // ballPhysics, so the hole resumes where it was. This early return also leaves
            // keyToneOn unchanged and skips the gc.
            if( holeInProgress )
            {
                return;
            }
            // When the hole is over, dropping shot and ballPhysics lets the next play screen build
            // a fresh level and shot.
            shot = null;
            ballPhysics = null;
        }
        else if( screen == 6 )
        {
            description = null;
            // Leaving the scoreboard preselects entry 1, so the main menu opened next highlights
            // SCOREBOARD.
            selectedIndex = 1;
        }
        else if( screen == 10 )
        {
            // Leaving the congratulations screen commits roundResult as the course's trophy,
            // unless a higher one is already stored.
            if( gameData != null )
            {
                if( trophies[ gameData.course ] <= roundResult )
                {
                    trophies[ gameData.course ] = roundResult;
                }
            }
        }
        keyToneOn = true;
        // Collects the images and text items just released before the next screen loads its own.
        System.gc();
    }
    
    //--------------------------------------------------------------------------
    static final void drawBar( final Graphics g, final int color, final int color2 )
    {
        // Draws the title bar shared by several screens: first a shadow in color2, then the same
        // shapes in color 2 px up and 2 px right. A long block is followed by blocks 3, 2 and 1 px
        // wide.
        g.setColor( color2 );
        g.fillRect( 5, 8, 105, 7 );
        g.fillRect( 111, 8, 3, 7 );
        g.fillRect( 115, 8, 2, 7 );
        g.fillRect( 118, 8, 1, 7 );
        g.setColor( color );
        g.fillRect( 7, 6, 105, 7 );
        g.fillRect( 113, 6, 3, 7 );
        g.fillRect( 117, 6, 2, 7 );
        g.fillRect( 120, 6, 1, 7 );
    }
    
    //--------------------------------------------------------------------------
    static final int scoreFor( final int par, final int strokes )
    {
        // par is the value from parTable (or ballPhysics.par during play). Examples with par = 3:
        // 0 strokes gives 0 (hole not played), 1 stroke always gives 40, then 2 gives 16, 3 gives
        // 10, 4 gives 4, 5 gives 1, and 6 or more gives 0.
        final int v = strokes - par;
        // Unplayed holes score 0 before par is considered.
        if( strokes == 0 )
        {
            return 0;
        }
        else if( strokes == 1 )
        {
            // A hole in one scores 40 whatever the par, even where par is 1 and v == 0 would
            // otherwise give 10.
            return 40;
        }
        else if( v <= -3 )
        {
            // Three or more under par needs at least 2 strokes, so this only happens with par 5 or
            // more; for example, 2 strokes on par 5 gives 34.
            return 34;
        }
        else if( v == -2 )
        {
            return 24;
        }
        else if( v == -1 )
        {
            return 16;
        }
        else if( v == 0 )
        {
            return 10;
        }
        else if( v == 1 )
        {
            return 4;
        }
        else if( v == 2 )
        {
            return 1;
        }
        // Three or more over par gives 0, for example 9 strokes on par 3.
        return 0;
    }
    
    //--------------------------------------------------------------------------
    protected final void setScreen( final int v )
    {
        // clearState reads the old screen value, so it has to run before screen is reassigned
        // below.
        clearState();
        // Drops a press made on the previous screen, so it cannot trigger an entry on the new one.
        pressAction = 0;
        
        switch( v )
        {
        // Splash: paint case 0 shows images[0] and uses stepCounter and stateStartTime to time the
        // move to the loading screen.
        case 0:
            images[ 0 ] = loadImage( "/l.png" );
            stepCounter = 0;
            stateStartTime = System.currentTimeMillis();
            keyToneOn = false;
            
            break;
            
        // Loading screen: paint case 1 draws this picture and then calls loadRecords in the same
        // paint.
        case 1:
            backgroundImage = loadImage( "/main.png" );
            stateStartTime = System.currentTimeMillis();
            keyToneOn = false;
            selectedIndex = 0;
            
            break;
            
        // Player-count menu. Only the first entry is visible; keyPressed shows just the selected
        // item. Every new game gets two fresh player parameter sets in campaign.
        case 3:
            images[ 1 ] = loadImage( "/i.png" );
            menuItems[ 0 ] = menu.addText( "1 PLAYER", 44, 96 );
            menuItems[ 1 ] = menu.addHiddenText( "2 PLAYERS", 42, 96 );
            menuItems[ 2 ] = menu.addHiddenText( "BACK", 52, 96 );
            menuCount = 3;
            selectedIndex = 0;
            campaign.players = new ShotParams[ 2 ];
            campaign.players[ 0 ] = new ShotParams();
            campaign.players[ 1 ] = new ShotParams();
            
            break;
            
        // Options menu, entries 0 to 3. The labels read the current soundOn and vibrationOn
        // settings.
        case 4:
            images[ 1 ] = loadImage( "/i.png" );
            menuItems[ 0 ] = menu.addText( "SOUND: " + (soundOn ? "ON" : "OFF"), 38, 96 );
            menuItems[ 1 ] = menu.addHiddenText( "VIBRA: " + (vibrationOn ? "ON" : "OFF"), 38, 96 );
            menuItems[ 2 ] = menu.addHiddenText( "RESET ALL SCORES", 24, 96 );
            menuItems[ 3 ] = menu.addHiddenText( "BACK", 52, 96 );
            menuCount = 4;
            selectedIndex = 0;
            
            break;
            
        // Scoreboard. menuItems[0] is the course tab label, and keyPressed replaces it with the
        // label for the new course as the tab moves.
        case 6:
            images[ 1 ] = loadImage( "/sbh.png" );
            menu.addText( "SCOREBOARD", 8, 6 );
            menuItems[ 0 ] = menu.addText( "C-1", 13, 20 );
            selectedIndex = 0;
            
            break;
            
        // Character select. The header and the three names each take slot 0 in turn, so the last
        // name stays there, and paint waits until that item reports isFinished before moving on.
        case 7:
            if( characterImage == null )
            {
                characterImage = loadImage( "/charsall.png" );
            }
            menuItems[ 0 ] = menu.addText( "SELECT A CHARACTER", 8, 6 );
            menuItems[ 0 ].reset( false );
            menuItems[ 0 ] = menu.addText( "KROKI", 12, 22 );
            menuItems[ 0 ].reset( false );
            menuItems[ 0 ] = menu.addText( "DUCKI", 52, 22 );
            menuItems[ 0 ].reset( false );
            menuItems[ 0 ] = menu.addText( "PINGI", 88, 22 );
            menuItems[ 0 ].reset( false );
            // The cursor starts on the character the current player already has.
            selectedIndex = campaign.players[ campaign.currentPlayer ].character;
            
            break;
            
        case 8:
            images[ 0 ] = loadImage( "/alls.png" );
            images[ 2 ] = loadImage( "/trssm.png" );
            menuItems[ 0 ] = menu.addText( "SELECT A COURSE", 8, 6 );
            menuItems[ 0 ].reset( false );
            // Replaced straight away by setCourseDescription; selectedIndex starts on the
            // campaign's course.
            description = new String();
            setCourseDescription( campaign.course );
            selectedIndex = campaign.course;
            
            break;
            
        // Congratulations screen. images[0] holds the course thumbnails, images[1] the big
        // trophies, images[2] the small trophy icons, images[3] a band picked by roundResult,
        // images[4] the win banner and images[5] the splash animation frames.
        case 10:
            images[ 0 ] = loadImage( "/alls.png" );
            images[ 1 ] = loadImage( "/trs.png" );
            images[ 2 ] = loadImage( "/trssm.png" );
            images[ 3 ] = loadImage( "/bsg.png" );
            images[ 4 ] = loadImage( "/winstr.png" );
            images[ 5 ] = loadImage( "/spltch.png" );
            menuItems[ 0 ] = menu.addText( "CONGRATULATIONS", 8, 6 );
            menuItems[ 1 ] = menu.addText( "YOU HAVE WON\\   THE COURSE " + ( gameData.course + 1 ), 37, 28 );
            menuItems[ 2 ] = menu.addText( "TROPHY", 81, 93 );
            // Points the pulsing frame at the course just won.
            selectedIndex = gameData.course;
            
            break;
            
        // One-player score card. Only the title is a text item; paint case 11 draws the rest.
        case 11:
            menuItems[ 0 ] = menu.addText( "SCORE-CARD", 17, 27 );
            
            break;
            
        // Two-player card. Before the last hole it shows the headers. After the last hole it shows
        // only the result banner and sets roundResult to 0 for a draw, 1 when player 1 wins or 2
        // when player 2 wins.
        case 12:
            if( gameData.hole < GameData.maxLevels )
            {
                menuItems[ 0 ] = menu.addText( "SCORE-CARD", 6, 2 );
                menuItems[ 1 ] = menu.addText( "PLAYER 1", 84, 12 );
                menuItems[ 1 ].reset( false );
                menuItems[ 1 ] = menu.addText( "PLAYER 2", 4, 67 );
                menuItems[ 1 ].reset( false );
            }
            else
            {
                if( gameData.players[ 0 ].totalPoints == gameData.players[ 1 ].totalPoints )
                {
                    menuItems[ 0 ] = menu.addText( "DRAW GAME!", 40, 60 );
                    roundResult = 0;
                }
                else if( gameData.players[ 0 ].totalPoints > gameData.players[ 1 ].totalPoints )
                {
                    menuItems[ 0 ] = menu.addText( "PLAYER 1 WINS!", 35, 60 );
                    roundResult = 1;
                }
                else
                {
                    menuItems[ 0 ] = menu.addText( "PLAYER 2 WINS!", 35, 60 );
                    roundResult = 2;
                }
                menuItems[ 0 ].reset( false );
            }
            
            break;
            
        // Pause menu, entries 0 to 4; selection starts on BACK TO MENU.
        case 13:
            images[ 1 ] = loadImage( "/i.png" );
            selectedIndex = 0;
            menuCount = 5;
            menuItems[ 0 ] = menu.addHiddenText( "BACK TO MENU", 33, 96 );
            menuItems[ 1 ] = menu.addHiddenText( "SOUND: " + (soundOn ? "ON" : "OFF"), 38, 96 );
            menuItems[ 2 ] = menu.addHiddenText( "VIBRA: " + (vibrationOn ? "ON" : "OFF"), 38, 96 );
            menuItems[ 3 ] = menu.addHiddenText( "CONTINUE", 43, 96 );
            menuItems[ 4 ] = menu.addHiddenText( "QUIT", 54, 96 );
            menuItems[ selectedIndex ].visible = true;
            
            break;
            
        // Main menu. It starts a fresh campaign and clears holeInProgress and roundResult, so the
        // next NEW GAME starts clean. The entry that shows comes from selectedIndex as the caller
        // left it.
        case 2:
            if( backgroundImage == null )
            {
                backgroundImage = loadImage( "/main.png" );
            }
            images[ 1 ] = loadImage( "/i.png" );
            menuItems[ 0 ] = menu.addHiddenText( "NEW GAME", 44, 96 );
            menuItems[ 1 ] = menu.addHiddenText( "SCOREBOARD", 38, 96 );
            menuItems[ 2 ] = menu.addHiddenText( "OPTIONS", 46, 96 );
            menuItems[ 3 ] = menu.addHiddenText( "INSTRUCTIONS", 33, 96 );
            menuItems[ 4 ] = menu.addHiddenText( "ABOUT", 52, 96 );
            menuItems[ 5 ] = menu.addHiddenText( "EXIT GAME", 42, 96 );
            menuItems[ selectedIndex ].visible = true;
            menuCount = 6;
            roundResult = 0;
            holeInProgress = false;
            campaign = null;
            campaign = new GameData();
            characterImage = null;
            
            break;
            
        // Play screen. A new shot is only built when no hole is in progress, so returning from the
        // pause menu or score card keeps the current shot. The aim starts at the level's start
        // angle, and shot.state starts at 0 only if the current player has not hit on this hole
        // yet.
        case 9:
            if( !holeInProgress )
            {
                shot = new SpinPowerView();
                shot.state = gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] == 0 ? 0 : 1;
                shot.angle = ballPhysics.startAngle;
                ballMoving = false;
                stateStartTime = System.currentTimeMillis();
                // A fresh hole starts with player 1 unless the round was just restored, in which
                // case the saved currentPlayer stands.
                if( !roundResumed )
                {
                    gameData.currentPlayer = 0;
                }
            }
            
            // The slot numbers match the stepCounter values paint uses after a shot: 0 MISSED!, 2
            // completed, 3 shot limit, 4 hole in one and 5 the player 2 banner. paint draws
            // menuItems[stepCounter] during the message phase, and slot 1 is not used there.
            menuItems[ 0 ] = menu.addHiddenText( "MISSED!", 50, 120 );
            menuItems[ 0 ].reset( false );
            menuItems[ 2 ] = menu.addHiddenText( "COURT COMPLETED!", 30, 60 );
            menuItems[ 2 ].reset( false );
            menuItems[ 3 ] = menu.addHiddenText( "9 SHOT LIMIT REACHED!", 14, 60 );
            menuItems[ 3 ].reset( false );
            menuItems[ 4 ] = menu.addHiddenText( "HOLE IN ONE!", 35, 60 );
            menuItems[ 4 ].reset( false );
            menuItems[ 5 ] = menu.addHiddenText( "PLAYER 2", 45, 60 );
            menuItems[ 5 ].reset( false );
            if( characterImage == null )
            {
                characterImage = loadImage( "/charsall.png" );
            }
            // Set only after the check above, so a later return to this screen with the hole
            // unfinished keeps shot and ballPhysics.
            holeInProgress = true;
            keyToneOn = false;
            selectedIndex = 0;
            
            break;
            
        case 14:
            menuItems[ 0 ] = menu.addText( "ABOUT", 8, 6 );
            selectedIndex = 0;
            menuCount = 2;
            
            break;
            
        // Instructions: selectedIndex is the page shown, 0 or 1.
        case 15:
            menuItems[ 0 ] = menu.addText( "INSTRUCTIONS", 8, 6 );
            selectedIndex = 0;
            menuCount = 1;
            
            break;
            
        // Reset confirmation. It starts on NO (index 1), so a stray select does not wipe anything.
        case 16:
            images[ 1 ] = loadImage( "/i.png" );
            menuCount = 2;
            selectedIndex = 1;
            menuItems[ 0 ] = menu.addHiddenText( "YES", 56, 96 );
            menuItems[ 1 ] = menu.addHiddenText( "NO", 59, 96 );
            menuItems[ selectedIndex ].visible = true;
            
            break;
        }
        menu.touch();
        // Assigned last, so clearState and the loading above still saw the previous screen.
        screen = v;
        stepCounter = 0;
    }
    
    //--------------------------------------------------------------------------
    private final void loadResources()
    {
        // Creates the shared containers that clearState empties. images gets 7 slots and menuItems
        // 6, which covers every index setScreen uses.
        menu = new TextRenderer();
        images = new Image[7];
        menuItems = new TextItem[6];
        sound = new SoundPlayer();
        menu.touch();
    }
    
    //--------------------------------------------------------------------------
    protected final void keyPressed( int key )
    {
        boolean isMenu = false;
        // Plays before the key is mapped, so every key press beeps while both flags are on.
        if( soundOn && keyToneOn )
        {
            sound.playTone();
        }
        
        // number keys map onto the direction and soft keys
        if( key == KEY_NUM2 )
        {
            key = -1;
        }
        
        if( key == KEY_NUM8 )
        {
            key = -2;
        }
        
        if( key == KEY_NUM4 )
        {
            key = -3;
        }
        
        if( key == KEY_NUM6 )
        {
            key = -4;
        }
        
        // After this mapping, -1/-2/-3/-4 are up/down/left/right and -6/-7 select/back, the same
        // codes commandAction sends.
        if( ( key == KEY_NUM1 | key == -5 ) )
        {
            key = -6;
        }
        
        if( key == KEY_NUM3 )
        {
            key = -7;
        }
        switch( screen )
        {
        // Vertical menus: hide the old entry, move, wrap and show the new one. Select and back are
        // only recorded in pressAction, and paint acts on them on its next frame.
        case 2:
        case 3:
        case 4:
        case 13:
        case 16:
            pressAction = 0;
            menuItems[ selectedIndex ].visible = false;
            if( key == -1 )
            {
                selectedIndex--;
            }
            else if( key == -2 )
            {
                selectedIndex++;
            }
            else if( key == -6 )
            {
                pressAction = 1;
            }
            else if( key == -7 )
            {
                pressAction = 2;
            }
            
            // Adding menuCount before the modulo keeps the index non-negative: with 6 entries, -1
            // becomes (−1 + 6) % 6 = 5 and 6 becomes 0.
            selectedIndex = ( selectedIndex + menuCount ) % menuCount;
            menuItems[ selectedIndex ].visible = true;
            menuItems[ selectedIndex ].charIndex = 0;
            
            break;
            
        // About and instructions. Back returns to the main menu with INSTRUCTIONS (3) or ABOUT (4)
        // highlighted. Any other key on instructions flips the page 0↔1, and stepCounter 0 makes
        // paint rebuild the page image.
        case 15:
        case 14:
            if( key == -7 )
            {
                if( screen == 15 )
                {
                    selectedIndex = 3;
                }
                else
                {
                    selectedIndex = 4;
                }
                setScreen( 2 );
            }
            else if( screen == 15 )
            {
                selectedIndex++;
                selectedIndex %= 2;
                stepCounter = 0;
            }
            
            break;
            
        case 12:
            // The two-player card accepts a key only from step 3, after it is drawn and the next
            // hole is loaded.
            if( stepCounter >= 3 )
            {
                if( gameData.hole < GameData.maxLevels )
                {
                    setScreen( 9 );
                }
                else
                {
                    setScreen( 2 );
                }
            }
            
            break;
            
        case 8:
            // From 77 on, the chosen course is loading, so further keys are ignored.
            if( stepCounter >= 77 )
            {
                return;
            }
            if( key == -1 )
            {
                isMenu = true;
                selectedIndex--;
            }
            else if( key == -2 )
            {
                isMenu = true;
                selectedIndex++;
            }
            else if( key == -6 )
            {
                // Setting 77 hands control to paint, which shows the loading banner at 77 and
                // builds the first hole at 78.
                stepCounter = 77;
            }
            else if( key == -7 )
            {
                setScreen( 7 );
            }
            if( isMenu )
            {
                // pressAction 1 tells paint to swap in the new course's title and description and
                // rebuild the screen image.
                pressAction = 1;
                selectedIndex = ( selectedIndex + 3 ) % 3;
            }
            
            break;
            
        case 10:
            // Any key leaves the congratulations screen for the main menu with NEW GAME
            // highlighted.
            selectedIndex = 0;
            setScreen( 2 );
            
            break;
            
        case 7:
            // Character select: left/right move over the three characters with wrap-around. The
            // choice is applied to the current player at once through setCharacter, so the stat
            // bars start moving towards it.
            if( key == -3 )
            {
                selectedIndex--;
            }
            else if( key == -4 )
            {
                selectedIndex++;
            }
            else if( key == -6 )
            {
                // In two-player mode (twoPlayer 1), player 1's choice moves on to player 2's pick;
                // otherwise play goes on to the course choice.
                if( campaign.twoPlayer != 1 || campaign.currentPlayer != 0 )
                {
                    setScreen( 8 );
                }
                else
                {
                    campaign.currentPlayer++;
                    setScreen( 7 );
                }
                
                return;
            }
            selectedIndex = ( selectedIndex + 3 ) % 3;
            campaign.players[ campaign.currentPlayer ].setCharacter( selectedIndex );
            // Back keeps the character just applied. From the only or first player it leaves,
            // going to the play screen when a hole is in progress and to the main menu otherwise.
            // From player 2 it steps back to player 1's pick.
            if( key == -7 )
            {
                selectedIndex = 0;
                if( campaign.twoPlayer == 0 || ( campaign.twoPlayer == 1 && campaign.currentPlayer == 0 ) )
                {
                    if( !holeInProgress )
                    {
                        setScreen( 2 );
                    }
                    else
                    {
                        setScreen( 9 );
                    }
                }
                else
                {
                    campaign.currentPlayer--;
                    setScreen( 7 );
                }
            }
            
            break;
            
        case 6:
            
            // Scoreboard: left/right cycle the course tab with wrap-around, and back returns to
            // the main menu.
            if( key == -3 )
            {
                selectedIndex--;
            }
            else if( key == -4 )
            {
                selectedIndex++;
            }
            else if( key == -7 )
            {
                setScreen( 2 );
                break;
            }
            // isMenu is never set on this screen, so this block runs for every key except back.
            if( !isMenu )
            {
                // Step 1 makes paint redraw the cached layout with the new course's numbers.
                stepCounter = 1;
                selectedIndex = ( selectedIndex + 3 ) % 3;
                menuItems[ 0 ].hide();
                if( selectedIndex == 0 )
                {
                    menuItems[ 0 ] = menu.addText( "C-1", 13, 20 );
                }
                else if( selectedIndex == 1 )
                {
                    menuItems[ 0 ] = menu.addText( "C-2", 34, 20 );
                }
                else
                {
                    menuItems[ 0 ] = menu.addText( "C-3", 55, 20 );
                }
            }
            
            break;
            
        case 9:
            // Keys on the play screen count only while the ball is at rest.
            if( !ballMoving )
            {
                // Key 5 opens the score card mid-hole; holeInProgress stays set, so the hole
                // resumes afterwards.
                if( key == KEY_NUM5 )
                {
                    if( gameData.twoPlayer == 0 )
                    {
                        setScreen( 11 );
                    }
                    else
                    {
                        setScreen( 12 );
                        // Assigned after setScreen, which resets stepCounter to 0, so the card
                        // skips the result banner at step 0 and starts building at step 1.
                        stepCounter = 1;
                    }
                }
                else if( !shot.handleInput( key, ballPhysics, gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] ) )
                {
                    setScreen( 13 );
                }
            }
            
            break;
            
        case 11:
            // The one-player card takes a key only at step 3, once it is fully drawn and the next
            // hole is built.
            if( stepCounter == 3 )
            {
                if( gameData.hole < GameData.maxLevels )
                {
                    gameData.currentPlayer = 0;
                    setScreen( 9 );
                }
                else
                {
                    // After the last hole, a nonzero roundResult (a trophy was earned) leads to
                    // the congratulations screen, otherwise back to the main menu.
                    if( roundResult != 0 )
                    {
                        setScreen( 10 );
                    }
                    else
                    {
                        setScreen( 2 );
                    }
                }
            }
            
            break;
        }
    }
    
    //--------------------------------------------------------------------------
    protected final void keyReleased( int key )
    {
        // Releases go to the shot view only while aiming. shot exists whenever screen is 9,
        // because setScreen creates it or keeps it from the hole in progress.
        if( screen == 9 )
        {
            if( !ballMoving )
            {
                shot.onKeyReleased( key );
            }
        }
    }
    
    //--------------------------------------------------------------------------
    private final boolean loadRecords()
    {
        // A temporary level 0 is used only to fill parTable with the par of all 36 holes. This
        // must happen before the totals below and the restored points are computed from it.
        ballPhysics = new GolfLevel( 0 );
        ballPhysics.loadTable( parTable );
        ballPhysics = null;
        int i;
        
        try
        {
            // With createIfNecessary false, a missing store throws a RecordStoreException, which
            // is swallowed below. Settings, hole results and trophies then keep their defaults.
            recordStore = RecordStore.openRecordStore( "scores", false );
            if( recordStore != null )
            {
                if( recordStore.getNumRecords() > 0 )
                {
                    // settings byte, 36 packed hole results, 3 trophies
                    final byte[] arr = new byte[ 40 ];
                    
                    // Record 1 is the single record saveScores writes into a freshly recreated
                    // store.
                    recordStore.getRecord( 1, arr, 0 );
                    soundOn = ( arr[ 0 ] & 0x01 ) > 0;
                    vibrationOn = ( arr[ 0 ] & 0x02 ) > 0;
                    
                    // Bytes widen to shorts with sign extension; every reader masks with 0x0F or
                    // 0xF0 and keeps only the nibble bits.
                    for( i = 0; i < 36; i++ )
                    {
                        holeResults[ i ] = arr[ i + 1 ];
                    }
                    
                    // Adds onto the totals array, which is still all zeros at launch. Each course
                    // adds its best-run points to the even entry and its per-hole-best points to
                    // the odd one.
                    for( i = 0; i < 12; i++ )
                    {
                        totals[ 0 ] += scoreFor( parTable[ i ], holeResults[ i ] & 0x0F );
                        totals[ 1 ] += scoreFor( parTable[ i ], ( holeResults[ i ] & 0xF0 ) >> 4 );
                        totals[ 2 ] += scoreFor( parTable[ i + 12 ], holeResults[ i + 12 ] & 0x0F );
                        totals[ 3 ] += scoreFor( parTable[ i + 12 ], ( holeResults[ i + 12 ] & 0xF0 ) >> 4 );
                        totals[ 4 ] += scoreFor( parTable[ i + 24 ], holeResults[ i + 24 ] & 0x0F );
                        totals[ 5 ] += scoreFor( parTable[ i + 24 ], ( holeResults[ i + 24 ] & 0xF0 ) >> 4 );
                    }
                    
                    for( i = 0; i < 3; i++ )
                    {
                        trophies[ i ] = arr[ 37 + i ];
                    }
                }
                
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }
        catch( RecordStoreException e )
        {
        }
        
        try
        {
            recordStore = RecordStore.openRecordStore( "ingame", false );
            // No "ingame" record, or a failed open, means there is no round to resume.
            if( recordStore == null || recordStore.getNumRecords() <= 0 )
            {
                return false;
            }
            // Saved round layout, as written by saveRound. [0] is 1 when a round was saved. [1]
            // holds twoPlayer in the low and currentPlayer in the high nibble. [2] holds both
            // players' characters. [3] holds the course in the low and the hole index in the high
            // nibble. [4] and [5] hold the ball position. [6] to [17] hold strokes per hole, player
            // 1 low and player 2 high.
            final byte[] inGameData = new byte[ 18 ];
            recordStore.getRecord( 1, inGameData, 0 );
            recordStore.closeRecordStore();
            recordStore = null;
            // A zero flag, or a hole index of 12 or more (the round had ended), means nothing to
            // resume.
            if( inGameData[ 0 ] == 0 | ( ( inGameData[ 3 ] & 0xF0 ) >> 4 ) >= 12 )
            {
                return false;
            }
            // A fresh GameData is rebuilt from the record; campaign is not touched.
            gameData = new GameData();
            gameData.players = new ShotParams[ 2 ];
            gameData.players[ 0 ] = new ShotParams();
            gameData.players[ 1 ] = new ShotParams();
            gameData.twoPlayer = inGameData[ 1 ] & 0x0F;
            gameData.currentPlayer = ( inGameData[ 1 ] & 0xF0 ) >> 4;
            gameData.players[ 0 ].setCharacter( inGameData[ 2 ] & 0x0F );
            gameData.players[ 1 ].setCharacter( ( inGameData[ 2 ] & 0xF0 ) >> 4 );
            gameData.course = inGameData[ 3 ] & 0x0F;
            gameData.hole = ( inGameData[ 3 ] & 0xF0 ) >> 4;
            
            // Holes before the saved one are complete: their strokes are restored and points and
            // totals recomputed against this course's par. For example, course 1, hole 0 is scored
            // against parTable[12].
            for( i = 0; i < gameData.hole; i++ )
            {
                gameData.players[ 0 ].strokes[ i ] = inGameData[ 6 + i ] & 0x0F;
                gameData.players[ 0 ].points[ i ] = scoreFor( parTable[ i + ( gameData.course * 12 ) ], gameData.players[ 0 ].strokes[ i ] );
                gameData.players[ 0 ].totalPoints += gameData.players[ 0 ].points[ i ];
                gameData.players[ 0 ].totalStrokes += gameData.players[ 0 ].strokes[ i ];
                gameData.players[ 1 ].strokes[ i ] = ( inGameData[ 6 + i ] & 0xF0 ) >> 4;
                gameData.players[ 1 ].points[ i ] = scoreFor( parTable[ i + ( gameData.course * 12 ) ], gameData.players[ 1 ].strokes[ i ] );
                gameData.players[ 1 ].totalPoints += gameData.players[ 1 ].points[ i ];
                gameData.players[ 1 ].totalStrokes += gameData.players[ 1 ].strokes[ i ];
            }
            
            // The current hole's strokes are restored but not scored, as the hole is still open.
            gameData.players[ 0 ].strokes[ gameData.hole ] = inGameData[ 6 + gameData.hole ] & 0x0F;
            gameData.players[ 1 ].strokes[ gameData.hole ] = ( inGameData[ 6 + gameData.hole ] & 0xF0 ) >> 4;
            // screen is still 1 here, so clearState only empties the containers. startHole then
            // builds the saved hole's level.
            clearState();
            startHole();
            // The saved ball position is reapplied only if the current player had already hit on
            // this hole; otherwise the ball stays where reset put it.
            if( ( gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] != 0 ) )
            {
                ballPhysics.setBallPos( inGameData[ 4 ], inGameData[ 5 ] );
            }
        }
        catch( RecordStoreException re )
        {
            return false;
        }
        
        return true;
    }
    
    //--------------------------------------------------------------------------
    public final Image loadImage( final String path )
    {
        try
        {
            // Returns null when the resource can't be read.
            return Image.createImage( path );
        }
        catch( IOException e )
        {
            return null;
        }
    }
    
    //--------------------------------------------------------------------------
    private final void startHole()
    {
        // The background and any previous level are released and collected before the new level is
        // allocated.
        backgroundImage = null;
        System.gc();
        System.gc();
        ballPhysics = null;
        // The level index is hole + course × 12; for example, course 2, hole 5 gives level 29.
        ballPhysics = new GolfLevel( gameData.hole + ( gameData.course * 12 ) );
        ballPhysics.loadLevel();
        ballPhysics.reset();
    }
    
    //--------------------------------------------------------------------------
    public final void paint( final Graphics g )
    {
        // Called for each repaint that run requests. It draws the current screen and also advances
        // it, so many screens do their work in steps keyed on stepCounter.
        int i;
        int j = 0;
        int t1;
        int t2;
        switch( screen )
        {
        case 0:
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, 128, 128 );
            // The logo stays until 500 ms have passed. stepCounter 1 then draws the credit lines
            // for one frame, and reaching 2 moves to the loading screen.
            if( stepCounter == 0 )
            {
                g.drawImage( images[ 0 ], 26, 50, Graphics.TOP | Graphics.LEFT );
                if( System.currentTimeMillis() - stateStartTime > 500 )
                {
                    stepCounter++;
                    stateStartTime = System.currentTimeMillis();
                }
            }
            else
            {
                TextRenderer2.drawText( g, "#$PIXEL FOUNDRY 2004", 10, 60, 0 );
                TextRenderer2.drawText( g, "ALL RIGHTS RESERVED", 26, 67, 0 );
                stepCounter++;
                if( stepCounter > 1 )
                {
                    setScreen( 1 );
                }
            }
            
            break;
            
        case 1:
            // The banner is drawn before loadRecords runs in this same paint. The saved round, if
            // any, decides between the play screen and the main menu.
            g.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 0, 128, 128 );
            g.setColor( 0 );
            g.fillRect( 0, 119, 128, 9 );
            TextRenderer2.drawText( g, "...LOADING PLEASE WAIT...", 16, 121, 0 );
            roundResumed = loadRecords();
            if( roundResumed )
            {
                setScreen( 9 );
            }
            else
            {
                setScreen( 2 );
            }
            
            break;
            
        case 3:
        case 4:
        case 16:
        case 13:
        case 2:
            // Only the main menu has a background picture; the other menus share the box and the
            // bobbing arrows.
            if( screen == 2 )
            {
                g.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            }
            
            g.setColor( 0xAFCD24 );
            g.fillRect( 8, 93, 108, 13 );
            g.setColor( 0x000000 );
            g.drawRect( 8, 93, 108, 13 );
            
            // arrows bob by one pixel every 256 ms
            final short s1 = ( short ) ( ( System.currentTimeMillis() >> 8 ) % 2 );
            
            // The 9 × 6 clips cut the arrows out of images[1]. Drawn at x 51 in a clip starting at
            // 60, the up arrow shows image pixels 9–17; drawn at x 60, the down arrow shows pixels
            // 0–8.
            g.setClip( 60, 89 - s1, 9, 6 );
            g.drawImage( images[ 1 ], 51, 89 - s1, Graphics.TOP | Graphics.LEFT );
            g.setClip( 60, 105 + s1, 9, 6 );
            g.drawImage( images[ 1 ], 60, 105 + s1, Graphics.TOP | Graphics.LEFT );
            menu.drawAll( g );
            
            // Acts on the select or back recorded by keyPressed. On the main menu only select
            // counts.
            if( pressAction > 0 )
            {
                if( screen == 2 )
                {
                    if( pressAction == 1 && selectedIndex == 0 )
                    {
                        setScreen( 3 );
                    }
                    else if( pressAction == 1 && selectedIndex == 1 )
                    {
                        setScreen( 6 );
                    }
                    else if( pressAction == 1 && selectedIndex == 2 )
                    {
                        setScreen( 4 );
                    }
                    else if( pressAction == 1 && selectedIndex == 3 )
                    {
                        setScreen( 15 );
                    }
                    else if( pressAction == 1 && selectedIndex == 4 )
                    {
                        setScreen( 14 );
                    }
                    else if( pressAction == 1 && selectedIndex == 5 )
                    {
                        Main.instance.destroyApp( true );
                    }
                }
                else if( screen == 3 )
                {
                    // Select on 1 or 2 PLAYERS stores the count; select on BACK, or the back key
                    // on any entry, returns to the main menu with NEW GAME highlighted.
                    if( pressAction == 1 && ( selectedIndex == 0 || selectedIndex == 1 ) )
                    {
                        // twoPlayer becomes 0 for one player and 1 for two.
                        campaign.twoPlayer = selectedIndex;
                        setScreen( 7 );
                    }
                    else
                    {
                        selectedIndex = 0;
                        setScreen( 2 );
                    }
                }
                
                else if( screen == 4 )
                {
                    // Toggles only change the flags and labels. saveScores stores the settings
                    // byte the next time it runs.
                    if( pressAction == 1 && selectedIndex == 0 )
                    {
                        soundOn = !soundOn;
                        menuItems[ 0 ].text = "SOUND: " + (soundOn ? "ON" : "OFF");
                        menuItems[ 0 ].charIndex = 6;
                    }
                    else if( pressAction == 1 && selectedIndex == 1 )
                    {
                        vibrationOn = !vibrationOn;
                        menuItems[ 1 ].text = "VIBRA: " + (vibrationOn ? "ON" : "OFF");
                        menuItems[ 1 ].charIndex = 6;
                    }
                    else if( pressAction == 1 && selectedIndex == 2 )
                    {
                        setScreen( 16 );
                    }
                    else
                    {
                        selectedIndex = 2;
                        setScreen( 2 );
                    }
                }
                else if( screen == 16 )
                {
                    // The confirmation serves both RESET ALL SCORES in options and BACK TO MENU in
                    // the pause menu, and holeInProgress tells them apart. With a hole in
                    // progress, YES only leaves for the main menu, where setScreen(2) clears
                    // holeInProgress. Otherwise YES wipes all results, totals and trophies and
                    // saves the empty state.
                    if( pressAction == 1 && selectedIndex == 0 )
                    {
                        if( !holeInProgress )
                        {
                            for( i = 0; i < 36; i++ )
                            {
                                holeResults[ i ] = 0;
                            }
                            totals = new short[] {
                                0, 0, 0, 0, 0, 0
                            };
                            trophies = new short[] {
                                0, 0, 0
                            };
                            saveScores();
                        }
                        setScreen( 2 );
                    }
                    else
                    {
                        // NO returns to where the question came from: the pause menu on its first
                        // entry, or options on RESET ALL SCORES.
                        if( holeInProgress )
                        {
                            selectedIndex = 0;
                            setScreen( 13 );
                        }
                        else
                        {
                            selectedIndex = 2;
                            setScreen( 4 );
                        }
                    }
                }
                
                else if( screen == 13 )
                {
                    // BACK TO MENU asks for confirmation first. CONTINUE reopens the play screen,
                    // which resumes the hole because holeInProgress is still set.
                    if( pressAction == 1 && selectedIndex == 0 )
                    {
                        setScreen( 16 );
                    }
                    else if( pressAction == 1 && selectedIndex == 1 )
                    {
                        soundOn = !soundOn;
                        menuItems[ 1 ].text = "SOUND: " + (soundOn ? "ON" : "OFF");
                        menuItems[ 1 ].charIndex = 6;
                    }
                    else if( pressAction == 1 && selectedIndex == 2 )
                    {
                        vibrationOn = !vibrationOn;
                        menuItems[ 2 ].text = "VIBRA: " + (vibrationOn ? "ON" : "OFF");
                        menuItems[ 2 ].charIndex = 6;
                    }
                    else if( pressAction == 1 && selectedIndex == 3 )
                    {
                        setScreen( 9 );
                    }
                    else if( pressAction == 1 && selectedIndex == 4 )
                    {
                        Main.instance.destroyApp( true );
                    }
                }
                
            }
            
            break;
            
        case 6:
            
            // Step 0 builds the static layout once into images[0]. Step 1 draws it with the
            // selected course's numbers, and later steps redraw only the top 31 px where the title
            // text animates.
            if( stepCounter == 0 )
            {
                images[ 0 ] = Image.createImage( 128, 128 );
                final Graphics gr = images[ 0 ].getGraphics();
                gr.setColor( 0x9CCC00 );
                gr.fillRect( 0, 0, 128, 128 );
                drawBar( gr, 0x82B000, 0x8FBA00 );
                
                gr.setColor( 0x8FBA00 );
                gr.fillRect( 5, 20, 114, 98 );
                gr.setColor( 0x82B000 );
                gr.fillRect( 7, 18, 114, 98 );
                gr.setColor( 0x769B00 );
                gr.drawRect( 7, 18, 113, 97 );
                gr.drawLine( 7, 28, 120, 28 );
                gr.drawImage( images[ 1 ], 12, 20, Graphics.TOP | Graphics.LEFT );
                
                // Three rows 8 px apart in each block (y 40/48/56 and 84/92/100), four columns
                // each: 12 cells per block, one per hole.
                for( i = 0; i < 24; i += 8 )
                {
                    gr.fillRect( 11, 40 + i, 22, 5 );
                    gr.fillRect( 35, 40 + i, 22, 5 );
                    gr.fillRect( 63, 40 + i, 22, 5 );
                    gr.fillRect( 91, 40 + i, 22, 5 );
                    gr.fillRect( 11, 84 + i, 22, 5 );
                    gr.fillRect( 35, 84 + i, 22, 5 );
                    gr.fillRect( 63, 84 + i, 22, 5 );
                    gr.fillRect( 91, 84 + i, 22, 5 );
                }
                gr.fillRect( 63, 64, 53, 5 );
                gr.fillRect( 63, 108, 53, 5 );
                TextRenderer2.drawText( gr, "BEST RUN", 12, 32, 0 );
                TextRenderer2.drawText( gr, "BEST SCORES", 12, 72, 0 );
                TextRenderer2.drawText( gr, "SCORE:", 68, 64, 0 );
                TextRenderer2.drawText( gr, "SCORE:", 68, 108, 0 );
                TextRenderer2.drawText( gr, "BACK", 106, 120, 1 );
                
                stepCounter++;
            }
            else if( stepCounter == 1 )
            {
                g.drawImage( images[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                
                i = 0;
                
                // offs is the course's first hole index; i runs 0–11 across the rows, so row r
                // holds holes 4r+1 to 4r+4.
                final int offs = selectedIndex * 12;
                int offs2;
                
                for( offs2 = 0; offs2 < 24; offs2 += 8 )
                {
                    // Each cell reads hole:strokes/par: the top block from the best-run nibble,
                    // the bottom block from the per-hole best. Hole numbers up to 9 in columns 2–4
                    // get a leading space so they line up with 10–12.
                    TextRenderer2.drawText( g, ( "" ) + ( i + 1 ) + ":" + ( holeResults[ offs + i ] & 0x0F ) + "/" + parTable[ offs + i ], 12, 40 + offs2, 1 );
                    TextRenderer2.drawText( g, ( "" ) + ( i + 1 ) + ":" + ( ( holeResults[ offs + i ] & 0xF0 ) >> 4 ) + "/" + parTable[ offs + i ], 12, 84 + offs2, 1 );
                    i++;
                    TextRenderer2.drawText( g, ( i < 9 ? " " : "" ) + ( i + 1 ) + ":" + ( holeResults[ offs + i ] & 0x0F ) + "/" + parTable[ offs + i ], 35, 40 + offs2, 1 );
                    TextRenderer2.drawText( g, ( i < 9 ? " " : "" ) + ( i + 1 ) + ":" + ( ( holeResults[ offs + i ] & 0xF0 ) >> 4 ) + "/" + parTable[ offs + i ], 35, 84 + offs2, 1 );
                    i++;
                    TextRenderer2.drawText( g, ( i < 9 ? " " : "" ) + ( i + 1 ) + ":" + ( holeResults[ offs + i ] & 0x0F ) + "/" + parTable[ offs + i ], 63, 40 + offs2, 1 );
                    TextRenderer2.drawText( g, ( i < 9 ? " " : "" ) + ( i + 1 ) + ":" + ( ( holeResults[ offs + i ] & 0xF0 ) >> 4 ) + "/" + parTable[ offs + i ], 63, 84 + offs2, 1 );
                    i++;
                    TextRenderer2.drawText( g, ( i < 9 ? " " : "" ) + ( i + 1 ) + ":" + ( holeResults[ offs + i ] & 0x0F ) + "/" + parTable[ offs + i ], 91, 40 + offs2, 1 );
                    TextRenderer2.drawText( g, ( i < 9 ? " " : "" ) + ( i + 1 ) + ":" + ( ( holeResults[ offs + i ] & 0xF0 ) >> 4 ) + "/" + parTable[ offs + i ], 91, 84 + offs2, 1 );
                    i++;
                }
                // Best-run points under the top block, per-hole-best points under the bottom
                // block.
                TextRenderer2.drawText( g, ( "" ) + totals[ selectedIndex * 2 ], 95, 64, 1 );
                TextRenderer2.drawText( g, ( "" ) + totals[ selectedIndex * 2 + 1 ], 95, 108, 1 );
                
                stepCounter++;
            }
            else
            {
                g.setClip( 0, 0, 128, 31 );
                g.drawImage( images[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                menu.drawAll( g );
            }
            
            break;
            
        case 7:
            
            // Step 0 builds the screen into images[1] (replacing the loaded image) and shows it.
            // Step 1 animates the texts until the last name finishes. From step 2 on, each frame
            // redraws below y 30, then the pulsing frame and the stat bars.
            if( stepCounter == 0 )
            {
                images[ 1 ] = Image.createImage( 128, 128 );
                final Graphics gr = images[ 1 ].getGraphics();
                gr.setColor( 0x7D9AA6 );
                gr.fillRect( 0, 0, 128, 128 );
                drawBar( gr, 0x567B8A, 0x6D8B98 );
                
                gr.setColor( 0x6D8B98 );
                gr.fillRect( 5, 20, 114, 92 );
                gr.setColor( 0x567B8A );
                gr.fillRect( 7, 18, 114, 92 );
                gr.setColor( 0x426574 );
                gr.drawRect( 7, 18, 113, 91 );
                
                gr.setColor( 0 );
                gr.fillRect( 47, 78, 72, 5 );
                gr.fillRect( 47, 88, 72, 5 );
                gr.fillRect( 47, 98, 72, 5 );
                
                gr.drawRect( 9, 32, 33, 33 );
                gr.drawRect( 47, 32, 33, 33 );
                gr.drawRect( 85, 32, 33, 33 );
                gr.setClip( 9, 32, 34, 34 );
                gr.drawImage( characterImage, 9, 32, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 47, 32, 34, 34 );
                // characterImage is cut into 34-pixel cells: x picks the character (character ×
                // 34), y the row. Drawn at 13 inside a clip at 47, it shows pixels 34 to 67, the
                // second character.
                gr.drawImage( characterImage, 13, 32, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 85, 32, 34, 34 );
                // Drawn at 17 in the clip at 85, the third box shows sheet pixels 68–101, the
                // third character, all from the top row of cells.
                gr.drawImage( characterImage, 17, 32, Graphics.TOP | Graphics.LEFT );
                TextRenderer2.drawText( gr, "POWER", 9, 78, 1 );
                TextRenderer2.drawText( gr, "ACCURACY", 9, 88, 1 );
                TextRenderer2.drawText( gr, "SPIN", 9, 98, 1 );
                TextRenderer2.drawText( gr, "SELECT", 7, 120, 1 );
                TextRenderer2.drawText( gr, "BACK", 106, 120, 1 );
                g.drawImage( images[ 1 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                stepCounter++;
            }
            else if( stepCounter == 1 )
            {
                menu.drawAll( g );
                if( menuItems[ 0 ].isFinished() )
                {
                    stepCounter++;
                }
            }
            else
            {
                g.setClip( 0, 30, 128, 98 );
                g.drawImage( images[ 1 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                g.setColor( palette[ colorIndex ] );
                // 9 + selectedIndex × 38 lands on the three portrait boxes at x 9, 47 and 85.
                g.drawRect( 9 + selectedIndex * 38, 32, 33, 33 );
                colorIndex += colorStep;
                if( colorIndex == 0 | colorIndex == 5 )
                {
                    colorStep *= -1;
                }
                // bars move towards the selected character's values
                if( power > ( t1 = campaign.players[ campaign.currentPlayer ].basePower << 2 ) )
                {
                    power -= 2;
                }
                // Both the targets (base << 2) and the values (starting at 0, changed only by ±2)
                // stay even, so each bar stops exactly on its target.
                if( power < t1 )
                {
                    power += 2;
                }
                
                if( accuracy > ( t1 = campaign.players[ campaign.currentPlayer ].baseAccuracy << 2 ) )
                {
                    accuracy -= 2;
                }
                if( accuracy < t1 )
                {
                    accuracy += 2;
                }
                
                if( spinValue > ( t1 = campaign.players[ campaign.currentPlayer ].baseSpin << 2 ) )
                {
                    spinValue -= 2;
                }
                if( spinValue < t1 )
                {
                    spinValue += 2;
                }
                
                g.setColor( 0xFF0000 );
                // Width is value × 7168 >> 12, i.e. value × 1.75: a base of 10 gives a target of
                // 40 and a 70 px bar.
                g.fillRect( 48, 79, ( power * 7168 ) >> 12, 3 );
                g.fillRect( 48, 89, ( accuracy * 7168 ) >> 12, 3 );
                g.fillRect( 48, 99, ( spinValue * 7168 ) >> 12, 3 );
                // In two-player mode a P1/P2 tag marks the box of the player now choosing.
                if( campaign.twoPlayer == 1 )
                {
                    g.setClip( 0, 0, 128, 128 );
                    g.setColor( 0 );
                    g.fillRect( 31 + selectedIndex * 38, 56, 11, 9 );
                    g.setColor( 0xFFFFFF );
                    g.fillRect( 32 + selectedIndex * 38, 57, 9, 7 );
                    TextRenderer2.drawText( g, "P" + (campaign.currentPlayer + 1), 33 + selectedIndex * 38, 58, 1 );
                }
            }
            
            break;
            
        case 8:
        case 10:
            // Course select and congratulations share the layout. Step 0 builds it into images[6]
            // with the course thumbnails and trophy icons, step 1 animates the title, and later
            // steps add the pulsing frame, the trophies and the screen's own behaviour.
            if( stepCounter == 0 )
            {
                images[ 6 ] = Image.createImage( 128, 128 );
                final Graphics gr = images[ 6 ].getGraphics();
                gr.setColor( 0xF9B500 );
                gr.fillRect( 0, 0, 128, 128 );
                drawBar( gr, 0xF58700, 0xF3A400 );
                
                gr.setColor( 0xF3A400 );
                gr.fillRect( 5, 20, 114, 92 );
                gr.setColor( 0xF58700 );
                gr.fillRect( 7, 18, 114, 92 );
                gr.setColor( 0xE27C00 );
                gr.drawRect( 7, 18, 113, 91 );
                
                gr.setClip( 10, 21, 24, 24 );
                // The thumbnails are 24-px cells stacked in images[0]. Drawn at y 21, 28 and 35
                // inside clips starting at 21, 52 and 83, they show rows 0–23, 24–47 and 48–71.
                gr.drawImage( images[ 0 ], 10, 21, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 10, 52, 24, 24 );
                gr.drawImage( images[ 0 ], 10, 28, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 10, 83, 24, 24 );
                gr.drawImage( images[ 0 ], 10, 35, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 3, 32, 15, 17 );
                // Trophy icons are 15-px cells. With the image at 18 − t × 15 and the clip at x
                // 3–17, level t shows cell t − 1. Level 0 puts the image at x 18, outside the
                // clip, so nothing is drawn.
                gr.drawImage( images[ 2 ], 18 - ( trophies[ 0 ] * 15 ), 32, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 3, 64, 15, 17 );
                gr.drawImage( images[ 2 ], 18 - ( trophies[ 1 ] * 15 ), 64, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 3, 96, 15, 17 );
                gr.drawImage( images[ 2 ], 18 - ( trophies[ 2 ] * 15 ), 96, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 0, 0, 128, 128 );
                if( screen == 8 )
                {
                    TextRenderer2.drawText( gr, description, 38, 42, 1 );
                    // The gold, silver and bronze point limits of the highlighted course. A bronze
                    // limit below 100 gets a leading space to line up.
                    TextRenderer2.drawText( gr, "" + GameData.trophyLimits[ selectedIndex ][ 2 ] + " P. GOLD TROPHY\\" + GameData.trophyLimits[ selectedIndex ][ 1 ] + " P. SILVER TROPHY\\" + ( GameData.trophyLimits[ selectedIndex ][ 0 ] < 100 ? " " : "" ) + GameData.trophyLimits[ selectedIndex ][ 0 ] + " P. BRONZE TROPHY", 38, 85, 1 );
                    TextRenderer2.drawText( gr, "BACK", 106, 120, 1 );
                    TextRenderer2.drawText( gr, "SELECT", 7, 120, 1 );
                }
                else
                {
                    gr.setClip( 0, 0, 128, 128 );
                    gr.drawImage( images[ 4 ], 42, 32, Graphics.TOP | Graphics.LEFT );
                    gr.setClip( 60, 49, 32, 34 );
                    // The big trophy comes from 32-px columns and the band below it from 16-px
                    // rows, both chosen by roundResult − 1; level 1 uses offset 0.
                    gr.drawImage( images[ 1 ], 60 - ( ( roundResult - 1 ) << 5 ), 49, Graphics.TOP | Graphics.LEFT );
                    gr.setClip( 43, 80, 52, 16 );
                    gr.drawImage( images[ 3 ], 43, 80 - ( ( roundResult - 1 ) << 4 ), Graphics.TOP | Graphics.LEFT );
                }
                g.setClip( 0, 0, 128, 128 );
                g.drawImage( images[ 6 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                
                stepCounter++;
            }
            else if( stepCounter == 1 )
            {
                menu.drawAll( g );
                
                if( menuItems[ 0 ].isFinished() )
                {
                    stepCounter++;
                }
            }
            else
            {
                
                // From 77 on the background is not redrawn, so the loading banner drawn at 77
                // stays on screen while 78 builds the level.
                if( stepCounter < 77 )
                {
                    g.setClip( 0, 0, 128, 128 );
                    g.drawImage( images[ 6 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                }
                g.setColor( palette[ colorIndex ] );
                g.drawRect( 10, 21 + selectedIndex * 31, 23, 23 );
                colorIndex += colorStep;
                if( colorIndex == 0 | colorIndex == 5 )
                {
                    colorStep *= -1;
                }
                g.setClip( 3, 32, 15, 17 );
                g.drawImage( images[ 2 ], 18 - ( trophies[ 0 ] * 15 ), 32, Graphics.TOP | Graphics.LEFT );
                g.setClip( 3, 64, 15, 17 );
                g.drawImage( images[ 2 ], 18 - ( trophies[ 1 ] * 15 ), 64, Graphics.TOP | Graphics.LEFT );
                g.setClip( 3, 96, 15, 17 );
                g.drawImage( images[ 2 ], 18 - ( trophies[ 2 ] * 15 ), 96, Graphics.TOP | Graphics.LEFT );
                
                if( screen == 8 )
                {
                    // The banner goes up one frame before the slow level build at 78, so it is
                    // visible during the load.
                    if( stepCounter == 77 )
                    {
                        g.setClip( 0, 0, 128, 128 );
                        g.setColor( 0 );
                        g.fillRect( 0, 119, 128, 9 );
                        TextRenderer2.drawText( g, "...LOADING NEXT COURT...", 18, 121, 0 );
                        
                        stepCounter++;
                    }
                    else if( stepCounter == 78 )
                    {
                        // The campaign becomes the played round. startHole runs before
                        // setScreen(9) because the play screen reads ballPhysics.startAngle when
                        // it creates the shot.
                        campaign.course = selectedIndex;
                        campaign.hole = 0;
                        gameData = campaign;
                        clearState();
                        startHole();
                        setScreen( 9 );
                    }
                    else
                    {
                        // An up/down press hides the old title, installs the new course's title
                        // and text, and restarts at step 0 so the image is rebuilt with the new
                        // description and limits.
                        if( pressAction == 1 )
                        {
                            menuItems[ 0 ].hide();
                            setCourseDescription( selectedIndex );
                            stepCounter = 0;
                            
                            return;
                        }
                    }
                }
                else
                {
                    if( menuItems[ 1 ].isFinished() )
                    {
                        
                        // Runs the splash over the course's trophy using stepCounter as the frame
                        // index. It starts at 2, so frames 2–7 of 21-px cells are shown. Unless a
                        // higher trophy is already stored, frame 4 raises the trophy, so the icons
                        // drawn after it show the new level.
                        if( stepCounter < 8 && trophies[ gameData.course ] <= roundResult )
                        {
                            // 29 + course × 32 puts the 21-px box 3 px above the icon rows at y
                            // 32, 64 and 96.
                            g.setClip( 0, 29 + ( gameData.course << 5 ), 21, 21 );
                            g.drawImage( images[ 5 ], 0 - ( stepCounter * 21 ), 29 + ( gameData.course << 5 ), Graphics.TOP | Graphics.LEFT );
                            
                            stepCounter++;
                            if( stepCounter == 4 )
                            {
                                trophies[ gameData.course ] = roundResult;
                            }
                        }
                        else
                        {
                            g.setClip( 0, 0, 128, 128 );
                            g.setColor( 0 );
                            g.fillRect( 0, 119, 128, 9 );
                            // The prompt blinks, on and off every 1024 ms.
                            if( ( ( System.currentTimeMillis() >> 10 ) % 2L ) == 0L )
                            {
                                TextRenderer2.drawText( g, "PRESS ANY KEY TO CONTINUE!", 14, 121, 0 );
                            }
                        }
                    }
                }
                menu.drawAll( g );
            }
            
            break;
            
        case 9:
            
            // Step 0 is normal play. Steps 2, 3 and 4 show the end-of-hole message of that slot,
            // and step 5 shows the player 2 banner.
            if( stepCounter == 0 )
            {
                g.drawImage( ballPhysics.buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
                ballPhysics.drawFlash( g );
                TextRenderer2.drawText( g, ( "" ) + gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] + "/" + ballPhysics.par, 4, 4, 1 );
                
                g.setClip( 0, 0, 128, 128 );
                
                if( ballMoving )
                {
                    // tick advances the ball one frame and reports whether it is still moving.
                    if( ( ballMoving = ballPhysics.tick() ) )
                    {
                        ballPhysics.drawBall( g );
                        // GolfLevel.missedFrames counts the frames left to show MISSED!.
                        if( GolfLevel.missedFrames > 0 )
                        {
                            menu.drawItem( g, menuItems[ 0 ] );
                            GolfLevel.missedFrames--;
                        }
                        // A holed ball shows HOLE IN ONE! (slot 4) when it took one stroke, COURT
                        // COMPLETED! (slot 2) otherwise, and scores the hole at once.
                        if( ballPhysics.finished )
                        {
                            if( gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] == 1 )
                            {
                                stepCounter = 4;
                            }
                            else
                            {
                                stepCounter = 2;
                            }
                            // totalStrokes accumulates strokes and totalPoints accumulates points,
                            // as the score card prints them.
                            gameData.players[ gameData.currentPlayer ].points[ gameData.hole ] = scoreFor( ballPhysics.par, gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] );
                            gameData.players[ gameData.currentPlayer ].totalPoints += gameData.players[ gameData.currentPlayer ].points[ gameData.hole ];
                            gameData.players[ gameData.currentPlayer ].totalStrokes += gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ];
                            // One player: updateScores runs while hole is still the finished
                            // hole's index, and only then is the hole advanced.
                            if( gameData.twoPlayer == 0 )
                            {
                                updateScores();
                                gameData.hole++;
                                holeInProgress = false;
                            }
                            else
                            {
                                // Player 1 finishing hands the same hole to player 2 with a reset
                                // level and shot. Player 2 finishing returns to player 1 and moves
                                // to the next hole.
                                if( gameData.currentPlayer == 0 )
                                {
                                    gameData.currentPlayer++;
                                    ballPhysics.reset();
                                    shot.reset();
                                    shot.angle = ballPhysics.startAngle;
                                    shot.state = 0;
                                    ballMoving = false;
                                }
                                else
                                {
                                    gameData.currentPlayer = 0;
                                    gameData.hole++;
                                    holeInProgress = false;
                                }
                            }
                            if( vibrationOn )
                            {
                                sound.playVibration();
                            }
                            // Starts the clock for the message phase.
                            stateStartTime = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        // The ball is at rest, so the shot view is reset for the next stroke.
                        shot.reset();
                        // An unholed ball after 9 strokes ends the hole with the shot-limit
                        // message, scored as played: on par 3, 9 strokes gives 0 points. The
                        // hand-over follows the same rules as a holed ball.
                        if( !ballPhysics.finished && gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] >= 9 )
                        {
                            stepCounter = 3;
                            gameData.players[ gameData.currentPlayer ].points[ gameData.hole ] = scoreFor( ballPhysics.par, gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ] );
                            gameData.players[ gameData.currentPlayer ].totalPoints += gameData.players[ gameData.currentPlayer ].points[ gameData.hole ];
                            gameData.players[ gameData.currentPlayer ].totalStrokes += gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ];
                            if( gameData.twoPlayer == 0 )
                            {
                                updateScores();
                                gameData.hole++;
                                holeInProgress = false;
                            }
                            else
                            {
                                if( gameData.currentPlayer == 0 )
                                {
                                    gameData.currentPlayer++;
                                    ballPhysics.reset();
                                    shot.reset();
                                    shot.angle = ballPhysics.startAngle;
                                    shot.state = 0;
                                    ballMoving = false;
                                }
                                else
                                {
                                    gameData.currentPlayer = 0;
                                    gameData.hole++;
                                    holeInProgress = false;
                                }
                            }
                            stateStartTime = System.currentTimeMillis();
                        }
                        return;
                    }
                }
                else if( roundResumed )
                {
                    // A restored round opens the pause menu on its first frame, so play resumes
                    // only when CONTINUE is chosen.
                    roundResumed = false;
                    setScreen( 13 );
                    
                }
                else
                {
                    // While aiming, the aim guide uses the player's accuracy and the shot view
                    // draws its own gauges.
                    ballPhysics.drawAim( g, shot.angle, gameData.players[ gameData.currentPlayer ].baseAccuracy, shot.state == 0 );
                    shot.render( g );
                    g.setClip( 103, 103, 34, 34 );
                    // The portrait clip at y 103 with the sheet at y 35 shows rows 68–101, the
                    // third row of cells, in the column of the player's character.
                    g.drawImage( characterImage, 103 - ( gameData.players[ gameData.currentPlayer ].character * 34 ), 35, Graphics.TOP | Graphics.LEFT );
                    if( gameData.twoPlayer == 1 )
                    {
                        g.setClip( 0, 0, 128, 128 );
                        g.setColor( 0 );
                        g.fillRect( 117, 119, 11, 9 );
                        g.setColor( 0xFFFFFF );
                        g.fillRect( 118, 120, 9, 7 );
                        TextRenderer2.drawText( g, "P" + (gameData.currentPlayer + 1), 119, 121, 1 );
                    }
                    // A finished shot counts a stroke before launch, so the 9-stroke check sees it
                    // once the ball stops.
                    if( shot.isDone() )
                    {
                        gameData.players[ gameData.currentPlayer ].strokes[ gameData.hole ]++;
                        // shot values are scaled by the character's power, spin and accuracy
                        ballPhysics.launch( shot.angle, FixedMath.mul( shot.power, FixedMath.div( FixedMath.toFixed( gameData.players[ gameData.currentPlayer ].basePower ), 40960 ) ), FixedMath.mul( FixedMath.div( FixedMath.toFixed( shot.targetOffset ), 77824 ), FixedMath.div( FixedMath.toFixed( gameData.players[ gameData.currentPlayer ].baseSpin ), 40960 ) ), FixedMath.mul( shot.aimError, 4096 - FixedMath.div( FixedMath.toFixed( gameData.players[ gameData.currentPlayer ].baseAccuracy ), 40960 ) ) );

                        ballMoving = true;
                    }
                }
            }
            else
            {
                g.setClip( 0, 10, 128, 118 );
                g.drawImage( ballPhysics.buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
                ballPhysics.drawFlash( g );
                
                // After 1 s the message of slot stepCounter appears. After 2 s in two-player mode,
                // if player 2 is next (currentPlayer already moved to 1), it switches to the
                // PLAYER 2 banner in slot 5.
                if( System.currentTimeMillis() - stateStartTime > 1000 )
                {
                    menu.drawItem( g, menuItems[ stepCounter ] );
                    if( System.currentTimeMillis() - stateStartTime > 2000 )
                    {
                        if( ( gameData.twoPlayer == 1 ) && gameData.currentPlayer == 1 )
                        {
                            stepCounter = 5;
                        }
                    }
                    // After 3 s: one player goes to the score card, a pending player 2 turn
                    // returns to aiming, and the end of a two-player hole opens the shared card.
                    if( System.currentTimeMillis() - stateStartTime > 3000 )
                    {
                        if( gameData.twoPlayer == 0 )
                        {
                            setScreen( 11 );
                        }
                        else if( gameData.currentPlayer == 1 )
                        {
                            stepCounter = 0;
                        }
                        else
                        {
                            setScreen( 12 );
                            // Set after setScreen so the card's 3-second result banner is timed
                            // from here. stepCounter is assigned after setScreen too, because
                            // setScreen resets it: 0 shows the banner after the last hole, 1 goes
                            // straight to the card.
                            stateStartTime = System.currentTimeMillis();
                            if( gameData.hole >= GameData.maxLevels )
                            {
                                stepCounter = 0;
                            }
                            else
                            {
                                stepCounter = 1;
                            }
                        }
                    }
                }
            }
            
            break;
            
        case 11:
            // Step 0 draws the card in one pass, step 1 animates the title, step 2 builds the next
            // hole and step 3 shows the blinking prompt that keyPressed waits for.
            switch( stepCounter )
            {
            case 0:
                g.setColor( 0x6B8894 );
                g.fillRect( 6, 25, 112, 100 );
                g.setColor( 0xB6BAAF );
                g.fillRect( 8, 23, 112, 92 );
                g.setColor( 0 );
                g.fillRect( 8, 114, 113, 9 );
                g.drawRect( 8, 23, 112, 92 );
                g.drawLine( 14, 62, 107, 62 );
                g.drawLine( 14, 70, 107, 70 );
                g.drawLine( 14, 88, 107, 88 );
                g.drawLine( 14, 96, 107, 96 );
                for( i = 0; i < 80; i += 16 )
                {
                    g.drawLine( 28 + i, 55, 28 + i, 76 );
                    g.drawLine( 28 + i, 81, 28 + i, 102 );
                }
                g.drawLine( 14, 36, 91, 36 );
                t2 = gameData.course * 12;
                
                for( i = 0; i < 6; i++ )
                {
                    TextRenderer2.drawText( g, "" + ( i + 1 ), 19 + ( i << 4 ), 56, 1 );
                    // Hole rows are filled only for holes already finished, since gameData.hole
                    // counts them.
                    if( gameData.hole > i )
                    {
                        // drawText's last argument is 1 instead of 0 when the course's best-run
                        // strokes for that hole are recorded and fewer than this round's.
                        TextRenderer2.drawText( g, ( "" ) + gameData.players[ 0 ].strokes[ i ] + "/" + parTable[ t2 + i ], 15 + ( i << 4 ), 64, ( holeResults[ gameData.course * 12 + i ] & 0x0F ) < gameData.players[ 0 ].strokes[ i ] && ( holeResults[ gameData.course * 12 + i ] & 0x0F ) != 0 ? 1 : 0 );
                        // One-digit points move 2 px right so they sit centred in the cell.
                        TextRenderer2.drawText( g, ( "" ) + gameData.players[ 0 ].points[ i ], 17 + ( i << 4 ) + ( gameData.players[ 0 ].points[ i ] < 10 ? 2 : 0 ), 72, 1 );
                    }
                    
                    TextRenderer2.drawText( g, "" + ( i + 7 ), 19 + ( i << 4 ), 82, 1 );
                    if( gameData.hole > i + 6 )
                    {
                        TextRenderer2.drawText( g, ( "" ) + gameData.players[ 0 ].strokes[ i + 6 ] + "/" + parTable[ t2 + i + 6 ], 15 + ( i << 4 ), 90, ( holeResults[ gameData.course * 12 + i + 6 ] & 0x0F ) < gameData.players[ 0 ].strokes[ i + 6 ] && ( holeResults[ gameData.course * 12 + i + 6 ] & 0x0F ) != 0 ? 1 : 0 );
                        TextRenderer2.drawText( g, ( "" ) + gameData.players[ 0 ].points[ i + 6 ], 17 + ( i << 4 ) + ( gameData.players[ 0 ].points[ i + 6 ] < 10 ? 2 : 0 ), 98, 1 );
                    }
                }
                
                if( gameData.players[ 0 ].character == 0 )
                {
                    TextRenderer2.drawText( g, "KROKI", 17, 42, 1 );
                }
                
                if( gameData.players[ 0 ].character == 1 )
                {
                    TextRenderer2.drawText( g, "DUCKI", 17, 42, 1 );
                }
                
                if( gameData.players[ 0 ].character == 2 )
                {
                    TextRenderer2.drawText( g, "PINGI", 17, 42, 1 );
                }
                
                TextRenderer2.drawText( g, "COURSE " + ( gameData.course + 1 ), 57, 42, 1 );
                
                TextRenderer2.drawText( g, "STROKES: " + gameData.players[ 0 ].totalStrokes, 14, 106, 1 );
                TextRenderer2.drawText( g, "SCORE: " + gameData.players[ 0 ].totalPoints, 74, 106, 1 );
                g.setClip( 94, 25, 34, 34 );
                // The sheet at y −9 in the clip at y 25 shows rows 34–67, the second row of cells.
                g.drawImage( characterImage, 94 - ( gameData.players[ 0 ].character * 34 ), -9, Graphics.TOP | Graphics.LEFT );
                // Shown while step 2 builds the next level.
                TextRenderer2.drawText( g, "LOADING NEXT COURT...", 14, 116, 0 );
                
                stepCounter++;
                
                break;
                
            case 1:
                
                g.setColor( 0xB6BAAF );
                g.fillRect( 12, 24, 58, 12 );
                g.drawLine( 14, 37, 91, 37 );
                menu.drawAll( g );
                if( menuItems[ 0 ].isFinished() )
                {
                    stepCounter++;
                }
                
                break;
                
            case 2:
                
                // Only a finished hole with holes remaining builds a new level. A mid-hole visit
                // through key 5 keeps the current one.
                if( !holeInProgress )
                {
                    if( gameData.hole < GameData.maxLevels )
                    {
                        clearState();
                        startHole();
                    }
                }
                stepCounter++;
                
                break;
                
            case 3:
                g.setColor( 0 );
                g.fillRect( 8, 114, 113, 9 );
                // Blinks with a 512 ms half-period.
                if( ( ( System.currentTimeMillis() >> 9 ) % 2L ) == 1L )
                {
                    if( holeInProgress )
                    {
                        TextRenderer2.drawText( g, "PRESS ANY KEY TO CONTINUE!", 14, 116, 0 );
                    }
                    else
                    {
                        if( gameData.hole < GameData.maxLevels )
                        {
                            TextRenderer2.drawText( g, "PRESS ANY KEY TO CONTINUE!", 14, 116, 0 );
                        }
                        else
                        {
                            TextRenderer2.drawText( g, "COURSE COMPLETED!!!", 30, 116, 0 );
                        }
                    }
                }
                
                break;
            }
            
            break;
            
        case 12:
            // Step 0 holds the result banner for 3 s and then swaps in the card headers. Step 1
            // builds the card into images[4], step 2 draws it and loads what comes next, and later
            // steps show the prompt.
            if( stepCounter == 0 )
            {
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 53, 128, 20 );
                g.setColor( 0 );
                g.drawLine( 0, 53, 128, 53 );
                g.drawLine( 0, 73, 128, 73 );
                menu.drawAll( g );
                if( System.currentTimeMillis() - stateStartTime > 3000 )
                {
                    stepCounter++;
                    menuItems[ 0 ].hide();
                    menuItems[ 0 ] = menu.addText( "SCORE-CARD", 6, 2 );
                    menuItems[ 1 ] = menu.addText( "PLAYER 1", 84, 12 );
                    menuItems[ 1 ].reset( false );
                    menuItems[ 1 ] = menu.addText( "PLAYER 2", 4, 67 );
                    menuItems[ 1 ].reset( false );
                }
                
            }
            else if( stepCounter == 1 )
            {
                images[ 4 ] = Image.createImage( 128, 128 );
                final Graphics gr = images[ 4 ].getGraphics();
                gr.setColor( 0xB6BAAF );
                gr.fillRect( 1, 0, 124, 128 );
                gr.setColor( 0x8E9188 );
                gr.fillRect( 2, 0, 124, 11 );
                gr.fillRect( 4, 45, 24, 7 );
                gr.fillRect( 4, 53, 24, 7 );
                gr.fillRect( 100, 100, 24, 7 );
                gr.fillRect( 100, 108, 24, 7 );
                gr.fillRect( 30, 23, 94, 7 );
                gr.fillRect( 30, 40, 94, 7 );
                gr.fillRect( 4, 81, 94, 7 );
                gr.fillRect( 4, 98, 94, 7 );
                gr.setColor( 0 );
                gr.fillRect( 2, 119, 124, 9 );
                gr.drawRect( 2, 0, 123, 120 );
                gr.drawLine( 2, 10, 125, 10 );
                gr.drawLine( 2, 65, 125, 65 );
                gr.drawLine( 30, 30, 123, 30 );
                gr.drawLine( 30, 47, 123, 47 );
                gr.drawLine( 4, 88, 97, 88 );
                gr.drawLine( 4, 105, 97, 105 );
                
                for( i = 0; i < 80; i += 16 )
                {
                    gr.drawLine( 44 + i, 23, 44 + i, 36 );
                    gr.drawLine( 44 + i, 40, 44 + i, 53 );
                    gr.drawLine( 18 + i, 81, 18 + i, 94 );
                    gr.drawLine( 18 + i, 98, 18 + i, 111 );
                }
                
                t2 = gameData.course * 12;
                
                for( i = 0; i < 6; i++ )
                {
                    j = i << 4;
                    TextRenderer2.drawText( gr, "" + ( i + 1 ), 36 + j, 24, 1 );
                    // Two-digit hole numbers move 2 px left to stay centred.
                    TextRenderer2.drawText( gr, "" + ( i + 7 ), 36 + j - ( i + 7 < 10 ? 0 : 2 ), 41, 1 );
                    TextRenderer2.drawText( gr, "" + ( i + 1 ), 10 + j, 82, 1 );
                    TextRenderer2.drawText( gr, "" + ( i + 7 ), 10 + j - ( i + 7 < 10 ? 0 : 2 ), 99, 1 );
                    if( gameData.hole > i )
                    {
                        TextRenderer2.drawText( gr, ( "" ) + gameData.players[ 0 ].strokes[ i ] + "/" + parTable[ t2 + i ], 31 + j, 32, 1 );
                        TextRenderer2.drawText( gr, ( "" ) + gameData.players[ 1 ].strokes[ i ] + "/" + parTable[ t2 + i ], 5 + j, 90, 1 );
                    }
                    if( gameData.hole > i + 6 )
                    {
                        TextRenderer2.drawText( gr, ( "" ) + gameData.players[ 0 ].strokes[ i + 6 ] + "/" + parTable[ t2 + i + 6 ], 31 + j, 49, 1 );
                        TextRenderer2.drawText( gr, ( "" ) + gameData.players[ 1 ].strokes[ i + 6 ] + "/" + parTable[ t2 + i + 6 ], 5 + j, 107, 1 );
                    }
                }
                
                TextRenderer2.drawText( gr, "COURSE " + (gameData.course + 1), 90, 2, 1 );
                TextRenderer2.drawText( gr, "ST:" + gameData.players[ 0 ].totalStrokes, 4, 46, 0 );
                TextRenderer2.drawText( gr, "SC:" + gameData.players[ 0 ].totalPoints, 4, 54, 0 );
                TextRenderer2.drawText( gr, "ST:" + gameData.players[ 1 ].totalStrokes, 100, 101, 0 );
                TextRenderer2.drawText( gr, "SC:" + gameData.players[ 1 ].totalPoints, 100, 109, 0 );
                gr.setClip( 4, 12, 34, 34 );
                // Player 1's portrait (sheet at −22 in a clip at y 12) and player 2's (at 33 in a
                // clip at y 67) both show rows 34–67, the second row of cells.
                gr.drawImage( characterImage, 4 - ( gameData.players[ 0 ].character * 34 ), -22, Graphics.TOP | Graphics.LEFT );
                gr.setClip( 100, 67, 34, 34 );
                gr.drawImage( characterImage, 100 - ( gameData.players[ 1 ].character * 34 ), 33, Graphics.TOP | Graphics.LEFT );
                TextRenderer2.drawText( gr, "LOADING NEXT COURT...", 28, 121, 0 );
                stepCounter++;
            }
            else if( stepCounter == 2 )
            {
                g.drawImage( images[ 4 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                menu.drawAll( g );
                // Once the title finishes, a finished hole with holes remaining builds the next
                // level. After the last hole, or mid-hole, the trophy icons and splash frames are
                // loaded instead.
                if( menuItems[ 0 ].isFinished() )
                {
                    if( !holeInProgress )
                    {
                        if( gameData.hole < GameData.maxLevels )
                        {
                            clearState();
                            startHole();
                        }
                        else
                        {
                            images[ 2 ] = loadImage( "/trssm.png" );
                            images[ 3 ] = loadImage( "/spltch.png" );
                        }
                    }
                    else
                    {
                        images[ 2 ] = loadImage( "/trssm.png" );
                        images[ 3 ] = loadImage( "/spltch.png" );
                    }
                    stepCounter++;
                }
            }
            else
            {
                // After the last hole, the winner's box gets a trophy and a splash, with
                // stepCounter as the frame index from 3 up to 8, where it stays.
                if( gameData.hole >= GameData.maxLevels && roundResult > 0 )
                {
                    g.drawImage( images[ 4 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                    // Winner 1 is marked at (0, 29) in player 1's area, winner 2 at (93, 83) in
                    // player 2's.
                    final int x = ( roundResult == 1 ? 0 : 93 );
                    final int y = ( roundResult == 1 ? 29 : 83 );
                    g.setClip( x, y, 15, 17 );
                    // Drawn at x − 30 in a 15-px clip, the icon shown is image pixels 30–44, the
                    // same cell the trophy display uses for level 3.
                    g.drawImage( images[ 2 ], x - 30, y, Graphics.TOP | Graphics.LEFT );
                    g.setClip( x - 2, y - 2, 21, 21 );
                    g.drawImage( images[ 3 ], x - 2 - ( stepCounter * 21 ), y - 2, Graphics.TOP | Graphics.LEFT );
                    
                    if( stepCounter < 8 )
                    {
                        stepCounter++;
                    }
                }
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                g.fillRect( 2, 119, 124, 9 );
                if( ( ( System.currentTimeMillis() >> 9 ) % 2L ) == 1L )
                {
                    if( holeInProgress )
                    {
                        TextRenderer2.drawText( g, "PRESS ANY KEY TO CONTINUE!", 14, 121, 0 );
                    }
                    else
                    {
                        if( gameData.hole < GameData.maxLevels )
                        {
                            TextRenderer2.drawText( g, "PRESS ANY KEY START COURT!", 14, 121, 0 );
                        }
                        else
                        {
                            TextRenderer2.drawText( g, "COURSE COMPLETED!!!", 30, 121, 0 );
                        }
                    }
                }
            }
            
            break;
            
        case 14:
        case 15:
            
            // Step 0 builds the page into images[0] once; later frames only blit it. Changing the
            // instructions page sets stepCounter back to 0 to rebuild it.
            if( stepCounter == 0 )
            {
                images[ 0 ] = Image.createImage( 128, 128 );
                final Graphics gr = images[ 0 ].getGraphics();
                gr.setColor( 0xF9B500 );
                gr.fillRect( 0, 0, 128, 128 );
                drawBar( gr, 0xF58700, 0xF3A400 );
                
                gr.setColor( 0xF3A400 );
                gr.fillRect( 5, 20, 114, 92 );
                gr.setColor( 0xF58700 );
                gr.fillRect( 7, 18, 114, 92 );
                gr.setColor( 0xE27C00 );
                gr.drawRect( 7, 18, 113, 91 );
                TextRenderer2.drawText( gr, "BACK", 106, 120, 1 );
                if( screen == 15 )
                {
                    if( selectedIndex == 0 )
                    {
                        TextRenderer2.drawText( gr, "GENERAL KEYS:\\"
                                + "\\UP,DOWN,LEFT,RIGHT:\\  CHOOSE, SELECTION"
                                + "\\\\LEFT SOFTKEY:\\  AFFIRM SELECTION"
                                + "\\\\RIGHT SOFTKEY:\\  STEP BACK, LEAVE SCREEN", 12, 23, 1 );
                    }
                    else
                    {
                        TextRenderer2.drawText( gr, "IN GAME:\\"
                                + "\\LEFT, RIGHT, 7, 9:\\  CHOOSE DIRECTION"
                                + "\\\\LEFT, RIGHT:\\  SELECT SPIN"
                                + "\\\\LEFT SOFTKEY:\\  AFFIRM SELECTION  OR\\  HIT MARKED AIM AREA"
                                + "\\\\RIGHT SOFTKEY:\\  STEP BACK, MENU", 12, 23, 1 );
                    }
                    // The page indicator shows selectedIndex + 1.
                    TextRenderer2.drawText( gr, "NEXT         -" + (selectedIndex + 1) + "-", 6, 120, 1 );
                }
                else
                {
                    TextRenderer2.drawText( gr, "MINIGOLF CHALLENGE\\"
                            + "VERSION 1.1\\\\C PIXEL FOUNDRY 2004"
                            + "\\\\GRAFICS:\\      JANE ROE\\CODE:\\      JOHN DOE", 12, 31, 1 );
                    
                }
                stepCounter++;
            }
            else
            {
                g.drawImage( images[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );
                if( pressAction == 2 )
                {
                    setScreen( 2 );
                }
                menu.drawAll( g );
            }
            
            break;
        }
        pressAction = 0;
    }
    
    //--------------------------------------------------------------------------
    public final void run()
    {
        // Each pass sleeps for what is left of 20 ms since the previous repaint request. For
        // example, if 5 ms have passed it sleeps 15, and if 20 ms or more have passed it does not
        // sleep.
        stopped = false;
        long sleepTime = 0;
        long lastRepaint = 0;
        // repaint roughly every 20 ms
        while( !stopped )
        {
            sleepTime = 20 - ( System.currentTimeMillis() - lastRepaint );
            if( sleepTime < 0 )
            {
                sleepTime = 0;
            }
            
            try
            {
                Thread.sleep( sleepTime );
            }
            catch( Exception e )
            {
            }
            lastRepaint = System.currentTimeMillis();
            // repaint only queues a paint; the paint itself runs on the display thread.
            repaint();
        }
    }
    
    //--------------------------------------------------------------------------
    public final void saveRound()
    {
        try
        {
            // Deleting first leaves the store with exactly one record, id 1, which loadRecords
            // reads. A failed delete, as when no store exists yet, is ignored.
            RecordStore.deleteRecordStore( "ingame" );
        }
        catch( Exception exception )
        {
        }
        
        try
        {
            recordStore = RecordStore.openRecordStore( "ingame", true );
            if( recordStore != null )
            {
                final byte[] arr = new byte[ 18 ];
                // A round is saved while holeInProgress is set or on the play, pause or score-card
                // screens. Otherwise flag 0 makes the next launch skip resuming.
                if( holeInProgress | screen == 9 | screen == 13 | screen == 11 | screen == 12 )
                {
                    arr[ 0 ] = 1;
                    // Every field is a 4-bit nibble, so twoPlayer, currentPlayer, characters,
                    // course and hole must stay below 16; hole never goes above 11 here.
                    arr[ 1 ] = ( byte ) ( gameData.twoPlayer | gameData.currentPlayer << 4 );
                    arr[ 2 ] = ( byte ) ( gameData.players[ 0 ].character | gameData.players[ 1 ].character << 4 );
                    arr[ 3 ] = ( byte ) ( gameData.course | gameData.hole << 4 );
                    // Ball coordinates are narrowed to a byte each, and loadRecords hands them
                    // back to setBallPos as signed bytes.
                    arr[ 4 ] = ( byte ) ballPhysics.ball.getX();
                    arr[ 5 ] = ( byte ) ballPhysics.ball.getY();
                    // strokes of player 1 in the low, player 2 in the high nibble
                    for( int i = 0; i < 12; i++ )
                    {
                        arr[ 6 + i ] = ( byte ) ( gameData.players[ 0 ].strokes[ i ] | gameData.players[ 1 ].strokes[ i ] << 4 );
                    }
                }
                else
                {
                    // A record with flag 0 is still written, so the next launch finds it and
                    // declines to resume.
                    arr[ 0 ] = 0;
                }
                recordStore.addRecord( arr, 0, arr.length );
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }
        catch( Exception e )
        {
        }
    }
    
    //--------------------------------------------------------------------------
    public final void saveScores()
    {
        // Writes the settings byte, 36 hole bytes and 3 trophy bytes. Clears holeInProgress even
        // if writing fails.
        try
        {
            // Deleting and recreating keeps a single record with id 1 for loadRecords.
            RecordStore.deleteRecordStore( "scores" );
        }
        catch( Exception exception )
        {
        }
        
        try
        {
            recordStore = RecordStore.openRecordStore( "scores", true );
            if( recordStore != null )
            {
                final byte[] arr = new byte[ 40 ];
                // Settings byte: bit 0 is sound, bit 1 is vibration, matching what loadRecords
                // decodes.
                arr[ 0 ] = ( byte ) ( ( soundOn ? 1 : 0 ) | ( vibrationOn ? 2 : 0 ) );
                
                for( int i = 0; i < 36; i++ )
                {
                    arr[ i + 1 ] = ( byte ) holeResults[ i ];
                }
                arr[ 37 ] = ( byte ) trophies[ 0 ];
                arr[ 38 ] = ( byte ) trophies[ 1 ];
                arr[ 39 ] = ( byte ) trophies[ 2 ];
                if( gameData != null )
                {
                    // The stored trophy for the current course is raised to roundResult without
                    // changing trophies itself. The congratulations screen raises the in-memory
                    // value later, for example saving 2 while trophies still holds 1.
                    if( arr[ 37 + gameData.course ] <= roundResult )
                    {
                        arr[ 37 + gameData.course ] = ( byte ) roundResult;
                    }
                }
                recordStore.addRecord( arr, 0, arr.length );
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }
        catch( Exception e )
        {
        }
        holeInProgress = false;
    }
    
    //--------------------------------------------------------------------------
    final void setCourseDescription( final int i )
    {
        // Installs the course's title as a text item in slot 0 and sets the blurb paint shows on
        // the course-select screen. Any index other than 0 or 1 gets the expert course.
        if( i == 0 )
        {
            menuItems[ 0 ] = menu.addText( "BEGINNERS COURSE", 38, 26 );
            description = "BIG BROAD PLANES\\WITH COMFORTABLE\\SPACE FOR THE BALL\\TO ROLL OUT.";
        }
        else if( i == 1 )
        {
            menuItems[ 0 ] = menu.addText( "ADVANCED COURSE", 38, 26 );
            description = "FOR THE MORE\\EXPERIENCED PLAYER.\\EVER MORE DEMANDING\\COURTS, TIGHT SHAPES\\AND SOME OBSTANCLES\\ARE IN YOUR WAY.";
        }
        else
        {
            menuItems[ 0 ] = menu.addText( "EXPERT COURSE", 38, 26 );
            description = "COURTS ONLY FOR THE\\PROS! EQUIPED WITH\\SHARP TURNS AND\\HINDERING OBSTACLES\\MAKE THIS A DEMANDING\\CHALLENGE.";
        }
        menuItems[ 0 ].reset( false );
    }
    
    //--------------------------------------------------------------------------
    public final void startThread()
    {
        // Each call starts another thread running run's loop, which stops once stopped is set.
        new Thread( this ).start();
    }
}
