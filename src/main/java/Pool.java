/*
 * Runs a 3D pool game in a fixed 128 × 128 drawing area. The MIDlet shows one full-screen canvas,
 * and that canvas's own thread calls repaint and serviceRepaints every 60 ms. paint applies any
 * pending screen state, then draws splash, title, menu, loading or play. During play,
 * updateAndRender reads the held key bits and steps the turn state machine. It simulates the balls
 * in 16.16 fixed point into a 32-frame history ring that playback trails, and draws the table
 * mesh, depth-sorted ball sprites, cue and HUD from the frame being played back. A computer
 * opponent scores candidate shots with angle and blocking tests. The inner Menu class draws pages
 * described by a binary resource and starts games by setting canvas fields and pendingState, and
 * settings and challenge progress persist in one record store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Application class: it owns the single game canvas and hands the display to it; pausing and
 * quitting are driven from the canvas's loop through hidden and quitRequested.
 */
public class Pool extends MIDlet {
    /** Set when the canvas is no longer shown; the game then opens its pause menu. */
    boolean hidden;
    /**
     * Created once in the constructor; startApp shows it on every start or resume.
     */
    private PoolCanvas canvas;

    /**
     * Builds the canvas here, so its constructor's work (fonts, sounds, menu data, splash and
     * title images, saved settings) is done before startApp first shows it.
     */
    public Pool() {
        // Collects garbage before the canvas allocates its tables, fonts and images.
        System.gc();
        canvas = new PoolCanvas();
    }

    /**
     * Called on first start and on each resume; startGame clears held keys and starts a game
     * thread only when none is running, so repeated calls do not stack threads.
     */
    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGame();
    }

    /**
     * Nothing happens here; pausing is handled by run(), which sets hidden when the canvas stops
     * being shown so the next frame opens the pause menu.
     */
    public void pauseApp() {}

    /**
     * Quitting is driven from run(), which stops the loop and calls notifyDestroyed when
     * quitRequested is set.
     */
    public void destroyApp(boolean unconditional) {}

/**
 * Full-screen canvas that is both renderer and game loop. paint dispatches on state (0 splash, 2
 * title, 3 menu, 4 and 5 loading screens, 6 play), and setState frees what the old state loaded
 * before setting up the new one. Most fields below are per-game scratch used by updateAndRender,
 * allocated in loadAssets and dropped in releaseAssets when play ends.
 */
class PoolCanvas extends FullCanvas implements Runnable {
    /**
     * paint returns at once until the constructor has filled the key map, built the menu and
     * loaded the first images; the constructor sets it true as its last step.
     */
    private boolean ready;
    /**
     * 256 entries mapping the low byte of a key code to action bits; keyPressed indexes it with
     * keyCode & 255, so negative codes land in the upper part.
     */
    private byte[] keyMap;
    /**
     * Shared 1024-byte scratch: readInts and readShorts read each value's bytes here, and
     * loadSettings and saveSettings build the settings record in it, so these calls must not
     * overlap.
     */
    public byte[] buffer;
    /**
     * Action bits of the key held now: keyPressed sets them, keyReleased clears them, and handlers
     * set keys to 0 to consume a press so it acts only once; bits not cleared (left and right
     * while aiming) keep acting every frame while held.
     */
    private int keys;
    private Font smallFont;
    private Font mediumFont;
    /**
     * The running game thread; run() loops while this is non-null, so stopGame ends the loop after
     * the current iteration.
     */
    private volatile Thread thread;
    /**
     * Set by the menu's quit action; run() then stops the loop and destroys the MIDlet.
     */
    public boolean quitRequested;
    /**
     * Bit 0 enables sound (checked in playSound) and bit 1 vibration (checked in vibrate); saved
     * with the settings.
     */
    private int flags;
    /**
     * Table colour choice: 0..3 fixes the variant, 4 picks a random variant each time a game
     * starts (see runAction).
     */
    public int tableColorSetting;
    /**
     * Screen state for paint to enter at the start of its next call, or -1 for none; as an int
     * field it starts at 0, so the first paint enters the splash state.
     */
    public int pendingState;
    /**
     * Current screen state; -1 until the first setState, so that call has nothing to release.
     */
    private int state;
    /**
     * Start time in ms for the timed splash and title states, and a frame counter for the loading
     * states 4 and 5.
     */
    private int stateStart;
    /**
     * Selected row in in-game lists: the pause menu, the first visible stats row, and the group
     * choice.
     */
    private int menuSel;
    /**
     * Set to 1 by loadAssets on any exception; setState(6) then skips the round setup.
     */
    private int loadFailed;
    /**
     * 0 against the computer (player 1 is played by chooseShot), 1 two players, 2 challenge
     * levels, 3 solo play without turns; set by the menu before the game loads.
     */
    private int gameMode;
    /**
     * Turn state, stepped once per frame in updateAndRender; the first switch there handles input
     * and transitions, the switch at the end draws each state's overlay.
     */
    private int turnState;
    /**
     * State to go back to when the pause menu's resume row is chosen.
     */
    private int prevTurnState;
    /**
     * Shot power: charged in state 6, set by the computer in state 10, scaled by 42/60 when the
     * shot is taken, and used to pull back the cue drawing.
     */
    private int shotPower;
    /**
     * Amount added to shotPower each charging frame; it grows by one per frame up to 16.
     */
    private int powerRamp;
    /**
     * Spin chosen in the spin panel; spinXRaw and spinYRaw take the key presses and are reset to
     * the clamped value, so both pairs stay inside a circle of radius 8.
     */
    private int spinX;
    private int spinXRaw;
    private int spinY;
    private int spinYRaw;
    /**
     * Countdown in frames used by several turn states: the player caption, the computer's delay,
     * foul and game over messages.
     */
    private int stateTimer;
    /**
     * Player to move, 0 or 1; play passes with currentPlayer ^= 1.
     */
    private int currentPlayer;
    /**
     * Player of the previous turn; in two-player mode a change shows the player caption for 25
     * frames.
     */
    private int lastPlayer;
    /**
     * Result code of the last judged turn as from classifyTurn, or 7 for a bad break; state 1
     * gives ball in hand when it is 4.
     */
    private int shotResult;
    /**
     * Non-zero for the turn after a foul: the HUD shows the any-ball icon for the player,
     * classifyTurn excuses a wrong first ball or wrong pot, and a turn with no pots keeps the same
     * player.
     */
    private int freeTurn;
    /**
     * Type of the first ball the cue ball touched in this shot, or -1 if it touched none.
     */
    private int firstHit;
    /**
     * Colour variant 0..3 for this game: it picks the table face colours, the shadow palette, the
     * loading background, the icon chunk, and in variant 3 the blue ball image for group 0.
     */
    public int variant;
    /**
     * Group the current player must hit first: their side, -1 on an open table, or 3 (the black)
     * when none of their own group is left.
     */
    private int targetType;
    /**
     * Group (0 or 1) held by each player, -1 while the table is open; in challenges player 0 gets
     * rackSides[level] and player 1 stays -1.
     */
    private int[] playerSides;
    /**
     * First face colour of the loaded table mesh, used as the background of the spin and power
     * panels.
     */
    private int tableColor;
    /**
     * Table chosen in the menu; beating the computer on the highest unlocked table unlocks the
     * next one.
     */
    private int currentTable;
    /**
     * Challenge level, 0..11; reaching 12 returns to the menu.
     */
    private int level;
    /**
     * Frames of delay after a challenge is cleared before its message box appears.
     */
    private int endTimer;
    /**
     * Shots used in the current challenge; starts at 1 and is compared with the level's par.
     */
    private int shotCount;
    /**
     * Six chars for the challenge counter: two digits written by drawHud, then the "/NN" par text
     * written by resetTable.
     */
    private char[] textBuf;
    /**
     * Highest table index playable against the computer; tables above it are previewed with the
     * locked palette and cannot be started.
     */
    public int unlocked;
    /**
     * Highest challenge level reached; the level selector does not go past it.
     */
    public int maxReached;
    /**
     * Turns with a pot in the current run; when play passes it updates the player's longest run in
     * stats[10 + player] and restarts at 0.
     */
    private int turnPots;
    /**
     * True from each rack until a ball is potted or two balls meet hard enough; while set, the
     * computer plays evalBreak at full power and its ball-in-hand spots span a narrower row.
     */
    private boolean cueInHand;
    /**
     * True until the first turn after a rack that is judged; a break that pots nothing must drive
     * at least four object balls to a cushion.
     */
    private boolean breakShot;
    /**
     * Set by the key combo; challenges then ignore the par shot limit.
     */
    public boolean noLimit;
    private Menu menu;
    private Image frame;
    private Graphics frameGraphics;
    private Image splashImage;
    private Image titleImage;
    private Image cueImage;
    private Image iconImage;
    private Image ballRed;
    private Image ballYellow;
    private Image ballWhite;
    private Image ballBlack;
    private Image shadowImage;
    private Image cueBall;
    private Image menuButton;
    private Image leftButton;
    private Image spinImage;
    private Image powerImage;
    /**
     * Four bytes per sprite size, indexed (24 - size) * 4, so size 24 is first; bytes 2 and 3 are
     * the x and y position of that size in the ball image strip.
     */
    private byte[] ballInfo;
    /**
     * Same layout as ballInfo for the shadow strip: width, height, x and y per size; only sizes
     * above 8 are used, which fits its 68 bytes.
     */
    private byte[] shadowData;
    /**
     * HUD icons, four bytes each: width, height, and x, y inside iconImage; indexes 0 and 1 are
     * the player icons, 2 and 3 the turn arrows, 4 and up the group icons.
     */
    private byte[] spriteInfo;
    /**
     * Level table: entry level holds the index of that level's record, which is a ball count
     * followed by x, y and type per ball, with x stored plus 100 and y plus 200.
     */
    private int[] challengeData;
    /**
     * 16 balls × 20 ints, ball 0 being the cue ball: 0-1 position and 2-3 velocity in 16.16 units,
     * 4-5 this pass's move, 6-7 shot direction, 8-9 position before the pass, 10-11 spin, 12 type
     * (0 and 1 the groups, 2 cue, 3 black), 13-15 screen x, y and size, 16 on-table flag, 17
     * depth, 18 touched a cushion, 19 next ball in its depth bucket.
     */
    private int[][] balls;
    /**
     * Types of balls potted during the current shot; pocketedCount says how many are valid.
     */
    private int[] pocketedTypes;
    /**
     * Ring of 32 frames, each 16 x, y pairs plus a pot flag at [32] that plays the pot sound; x is
     * Integer.MIN_VALUE for a ball off the table. Ball sprites are drawn from here, not from
     * balls, so moves made outside the simulation must be copied in.
     */
    private int[][] history;
    /**
     * Frame being shown; during a shot it trails historyHead, the frame last written by the
     * simulation, and the shot ends when they meet.
     */
    private int historyIndex;
    private int historyHead;
    private int pocketedCount;
    /**
     * Shot direction, the negated cueAngle, in angle units of 512 per turn.
     */
    private int aimAngle;
    /**
     * 0 top-down whole-table view, 1 and 2 close views behind the cue ball using the tilts in
     * tiltPresets.
     */
    private int cameraMode;
    /**
     * Camera mode to restore after states that force the top-down view (ball in hand, group
     * choice).
     */
    private int savedCamera;
    /**
     * 1 while any ball is above the stop speed; the simulation loop stops stepping once it is 0.
     */
    private int ballsMoving;
    /**
     * Look-at point of the camera in whole table units.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Camera tilt and yaw in angle units (512 per turn), and camera distance in 16.16 units.
     */
    private int viewTilt;
    private int viewYaw;
    private int cameraDist;
    /**
     * Frames the aim key has been held, capped at 16; sets the aiming step.
     */
    private int rotateSpeed;
    private int rotateRepeat;
    /**
     * Marks the cached table image in frame as stale, so it is redrawn before it is next copied to
     * the screen.
     */
    private boolean redraw;
    /**
     * Frames until the queued vibration starts; see vibrate.
     */
    private int vibraTicks;
    /**
     * Shot camera preset: 0 and 1 follow the cue ball in the negative or positive half, 2..7 look
     * at a pocket; it indexes cameraPresets in triplets.
     */
    private int camPhase;
    /**
     * Frames before the shot camera may pick a new phase; a pot holds its pocket view for 42.
     */
    private int pocketTimer;
    private int frameCount;
    private int cueAngle;
    public Random random;
    /**
     * 1032 shorts: eight segments of 128 angles built by fillAngleTable, then eight values at 1024
     * for exact diagonals.
     */
    private short[] atanTable;
    /**
     * 512 sine values covering one full turn; index + 128 (masked with 511) reads the cosine.
     */
    private int[] sinTable;
    /**
     * Table mesh in the layout read by renderTriangles; its face colours are replaced by the
     * chosen variant's in loadAssets.
     */
    private int[] tableData;
    private int[] tempTable;
    /**
     * Cue mesh, drawn relative to the camera by renderTrianglesPlain.
     */
    private int[] cueData;
    private short[] shortsA;
    private short[] shortsB;
    /**
     * Projected x, y per vertex, three ints per vertex so face indices work for both this and
     * camCoords; x is Integer.MIN_VALUE for a vertex behind the near plane. Sized from the table
     * mesh's vertex count, so the cue mesh must not have more vertices.
     */
    private int[] screenXY;
    /**
     * Camera-space x, y, z per vertex shifted down by 7, used when clipping; cushionIntersections
     * also reuses it to return bank points.
     */
    private int[] camCoords;
    /**
     * Copies of a clipped face's three camera-space vertices (nine ints used).
     */
    private int[] triScratch;
    private int[] padding;
    /**
     * Camera tilt for each cameraMode.
     */
    private int[] tiltPresets;
    /**
     * Type per rack position, by ball index; index 5, the middle of the third row, is the black
     * (3).
     */
    private int[] ballTypes;
    private int[] ballTypesAlt;
    /**
     * Group given to the player per challenge level, -1 for an open table.
     */
    private int[] rackSides;
    /**
     * Shot limit per challenge level.
     */
    private int[] parTable;
    /**
     * Fewest shots per challenge level; starts at par, lowered when a level is cleared in fewer
     * shots, and saved with the settings.
     */
    public int[] bestShots;
    /**
     * Per-player pairs: 0-1 shots, 2-3 turns with a pot, 4-5 potting percentage, 6-7 balls potted,
     * 8-9 fouls, 10-11 longest run; drawStats shows the pairs in this order.
     */
    public int[] stats;
    /**
     * Loading screen background colour per variant.
     */
    private int[] bgColors;
    /**
     * Eight triplets of yaw, x and y for the shot camera, indexed by camPhase * 3.
     */
    private int[] cameraPresets;
    /**
     * Heads of 64 depth-bucket lists of ball indexes, -1 for empty; drawing empties each bucket it
     * uses, so all entries are -1 between frames.
     */
    private int[] bucketHead;
    /**
     * Key bits for the unlock combo, ended by -1; comboIndex counts the matching presses so far.
     */
    public int[] comboSequence;
    public int comboIndex;
    /**
     * Per-table AI presets; runAction copies the chosen table's row into aiSettings.
     */
    public int[][] tablePresets;
    /**
     * AI settings for the current game, copied from tablePresets (layout in the constructor's
     * comment).
     */
    public int[] aiSettings;
    /**
     * Random 0 or 1 per rack choosing which rack ball evalBreak aims at.
     */
    private int rackFlip;
    private byte[] soundData0;
    private byte[] soundData1;
    private byte[] soundData2;
    /**
     * Index 3 stays null, so playSound(3) makes no sound.
     */
    private Sound[] sounds;
    private int lastSound;
    /**
     * Result of the last AI search: cost, squared distances from cue ball to target and from
     * target to pocket, aim angle, ball and pocket. chooseShot resets bestCost and bestBall, and
     * the eval methods fill them.
     */
    private int bestCost;
    private int bestDistance;
    private int bestPocketDist;
    private int bestAngle;
    private int bestBall;
    private int bestPocket;
    private final Pool outer;

    /**
     * Fills the tables, fonts, sounds, key map and menu, then loads saved settings so they
     * override the defaults; ready is set last, so paint waits for all of this.
     */
    public PoolCanvas() {
        this.outer = Pool.this;
        ready = false;
        // Sound on and vibration off until loadSettings reads the saved flags.
        flags = 1;
        tableColorSetting = 4;
        // -1 so the first setState has no old state to release.
        state = -1;
        playerSides = new int[] { 0, 0 };
        cueAngle = 0;
        triScratch = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        padding = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        // Tilt 0 looks straight down for the top-down view; -84 and -100 lower the view for the
        // two close cameras.
        tiltPresets = new int[] { 0, -84, -100 };
        // ballTypesAlt is a second rack pattern; resetTable reads only ballTypes.
        ballTypes = new int[] { 0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0 };
        ballTypesAlt = new int[] { 0, 0, 1, 0, 0, 3, 1, 1, 0, 1, 0, 0, 1, 0, 1, 1 };
        rackSides = new int[] { -1, 0, 1, 1, 1, 0, -1, 0, 0, 1, 0, -1 };
        // bestShots below starts equal to this, so a first clear of a level at par does not lower
        // it.
        parTable = new int[] { 12, 6, 4, 4, 15, 15, 20, 15, 10, 20, 30, 24 };
        bestShots = new int[] { 12, 6, 4, 4, 15, 15, 20, 15, 10, 20, 30, 24 };
        stats = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        bgColors = new int[] { 41088, 3174560, 9466016, 12582912 };
        // Phases 0 and 1 look at (0, -100) and (0, 100); phases 2..7 look near pockets 0..5, e.g.
        // phase 2 at (-80, 180) for the pocket at x < -88, y > 188.
        cameraPresets = new int[] { 10, 0, -100, 246, 0, 100, 328, -80, 180, 392, -80, 0, 456, -80, -180, 184, 80, 180, 120, 80, 0, 56, 80, -180 };
        // In keyMap bits: up, up, left, right, down, up.
        comboSequence = new int[] { 4, 4, 1, 2, 8, 4, -1 };
        // AI settings per table: 0 and 1 spot grid columns and rows, 2 and 3 near and far accuracy
        // in percent, 4 power bias, 5 cushion-first hits, 6 bank shots, 7 aim noise, 8 thinking
        // delay in frames.
        tablePresets = new int[][] { { 3, 1, 50, 30, -5, 0, 0, 10000, 25 }, { 3, 1, 60, 40, -2, 0, 0, 8000, 50 }, { 4, 1, 70, 50, 1, 0, 0, 6000, 5 }, { 5, 1, 80, 60, -2, 1, 0, 4000, 37 }, { 6, 2, 90, 70, 1, 1, 0, 2000, 25 }, { 7, 2, 94, 80, 0, 1, 0, 1000, 12 }, { 8, 2, 96, 90, 0, 1, 1, 100, 25 }, { 10, 3, 100, 100, 0, 1, 1, 100, 12 } };
        // Nokia ringing tone data for the shot, pocket and menu sounds
        soundData0 = new byte[] { 2, 74, 58, -128, 64, 0, -78, 77, -88, -110, -76, 0, 0 };
        // Each array is handed to a Sound with type 1 below.
        soundData1 = new byte[] { 2, 74, 58, -128, 64, 0, -46, 45, -88, -110, 116, 35, 64, 0 };
        soundData2 = new byte[] { 2, 74, 58, -128, 64, 0, -78, 13, -88, -94, 52, 0, 0 };

        // Bold monospace fonts for the HUD counter and game text; the menu has its own fonts.
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        random = new Random();
        // Zeroed again below so every unlisted key maps to no action.
        keyMap = new byte[256];
        buffer = new byte[1024];
        // Filled from tablePresets when a table is chosen; all zeros until then.
        aiSettings = new int[9];
        sounds = new Sound[4];
        sounds[0] = new Sound(soundData0, 1);
        sounds[1] = new Sound(soundData1, 1);
        sounds[2] = new Sound(soundData2, 1);
        sounds[3] = null;
        menu = new Menu();
        // Runs after the defaults above so saved flags, table colour, unlock progress and best
        // shots replace them.
        loadSettings();

        // A missing image leaves its field null; the empty catch lets the canvas still be built.
        try {
            splashImage = Image.createImage("/ddl.png");
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {}
        // Key codes (low byte) map to action bits: 1 left, 2 right, 4 up, 8 down, 16/32 select, 64 back
        for (int i = 0; i < 256; i++) {
            keyMap[i] = 0;
        }
        // Number keys 4, 6, 2, 8 and 5 give left, right, up, down and select.
        keyMap[KEY_NUM4] = 1;
        keyMap[KEY_NUM6] = 2;
        keyMap[KEY_NUM2] = 4;
        keyMap[KEY_NUM8] = 8;
        keyMap[KEY_NUM5] = 16;
        // Negative key codes reach these slots through the & 255 in keyPressed, e.g. -3 & 255 =
        // 253.
        keyMap[253] = 1;
        keyMap[252] = 2;
        keyMap[255] = 4;
        keyMap[254] = 8;
        keyMap[250] = 32;
        keyMap[249] = 64;
        // Collects garbage after the tables and images are in place, then marks the canvas ready.
        System.gc();
        ready = true;
    }

    /**
     * Synchronized with stopGame so a start and a stop cannot interleave; clears held keys so a
     * key held across a pause does not act on resume.
     */
    public synchronized void startGame() {
        keys = 0;
        if (thread == null) {
            // The thread runs run(), the game loop, until thread is set to null.
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * run() checks thread each iteration, so the loop ends after its current frame.
     */
    public synchronized void stopGame() {
        thread = null;
    }

    /**
     * Called once per frame. With vibration enabled (flag bit 1) it counts vibraTicks down and
     * starts a 50 ms vibration on the frame it reaches 0; a pot sets it to 2 after this call, so
     * the pulse comes two frames after the pot sound.
     */
    private void vibrate() {
        if ((flags & 2) == 0) {
            return;
        }
        if (vibraTicks > 0) {
            vibraTicks--;
            if (vibraTicks == 0) {
                try {
                    // Any exception from the device call is ignored so the frame goes on.
                    DeviceControl.startVibra(50, 50L);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Plays sound s once when sound is enabled (flag bit 0); an empty slot, such as index 3, plays
     * nothing.
     */
    public void playSound(int s) {
        if ((flags & 1) == 0) {
            return;
        }
        if (sounds[s] != null) {
            sounds[s].play(1);
            lastSound = s;
        }
    }

    /**
     * Reads len bytes of a bundled resource, looping because read may return fewer bytes than
     * asked, and stopping early at end of stream. On an exception after the array exists it
     * returns the array as filled so far, zeros after the point of failure.
     */
    public byte[] readBytes(String path, int len) {
        InputStream is = null;
        byte[] data = null;
        try {
            is = getClass().getResourceAsStream(path);
            data = new byte[len];
            int rd = 0;
            int toRead = len;
            while (true) {
                int cnt = is.read(data, rd, toRead);
                // Only a positive count advances; -1 means end of stream and ends the loop below.
                if (cnt > 0) {
                    toRead -= cnt;
                    rd += cnt;
                }
                // Done when all len bytes are in or the stream has ended.
                if (toRead <= 0 || cnt == -1) {
                    break;
                }
            }
            is.close();
            return data;
        } catch (Exception e) {
            return data;
        }
    }

    // Data files store 32-bit ints as 4 little-endian bytes
    public int[] readInts(String path, int len) {
        InputStream is = null;
        int[] data = null;
        try {
            is = getClass().getResourceAsStream(path);
            data = new int[len >> 2];
            int i = 0;
            while (i < (len >> 2)) {
                int rd = 0;
                int toRead = 4;
                while (true) {
                    int cnt = is.read(buffer, rd, toRead);
                    if (cnt > 0) {
                        toRead -= cnt;
                        rd += cnt;
                    }
                    if (toRead <= 0 || cnt == -1) {
                        break;
                    }
                }
                // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
                data[i] = (buffer[0] & 255) | ((buffer[1] & 255) << 8) | ((buffer[2] & 255) << 16) | ((buffer[3] & 255) << 24);
                i++;
            }
            is.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as readInts for 16-bit values: len is in bytes, so 64 bytes give 32 shorts; any
     * exception returns null.
     */
    public short[] readShorts(String path, int len) {
        InputStream is = null;
        short[] data = null;
        try {
            is = getClass().getResourceAsStream(path);
            data = new short[len >> 1];
            int i = 0;
            while (i < (len >> 1)) {
                int rd = 0;
                int toRead = 2;
                while (true) {
                    int cnt = is.read(buffer, rd, toRead);
                    if (cnt > 0) {
                        toRead -= cnt;
                        rd += cnt;
                    }
                    if (toRead <= 0 || cnt == -1) {
                        break;
                    }
                }
                // The cast keeps the top bit as the sign: bytes FF FF give -1.
                data[i] = (short) ((buffer[0] & 255) | ((buffer[1] & 255) << 8));
                i++;
            }
            is.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Patches palette chunk idx of src into the PNG bytes dst
    public void copyChunk(byte[] dst, byte[] src, int len, int idx) {
        int offset = ((src[3] & 255) << 24) | ((src[2] & 255) << 16) | ((src[1] & 255) << 8) | (src[0] & 255);
        int chunkLen = ((src[7] & 255) << 24) | ((src[6] & 255) << 16) | ((src[5] & 255) << 8) | (src[4] & 255);
        System.arraycopy(src, 8 + (chunkLen * idx), dst, offset, chunkLen);
    }

    /**
     * Same patch as copyChunk, done in place on dst, then the first len bytes of dst are decoded
     * as an image.
     */
    private Image loadSpriteChunk(byte[] dst, byte[] src, int len, int idx) {
        int offset = ((src[3] & 255) << 24) | ((src[2] & 255) << 16) | ((src[1] & 255) << 8) | (src[0] & 255);
        int chunkLen = ((src[7] & 255) << 24) | ((src[6] & 255) << 16) | ((src[5] & 255) << 8) | (src[4] & 255);
        System.arraycopy(src, 8 + (chunkLen * idx), dst, offset, chunkLen);
        return Image.createImage(dst, 0, len);
    }

    // Clears the stats and sets up the balls for a new rack or challenge
    private void resetTable() {
        // Every re-rack, including the one after a bad break, starts all twelve statistics at 0.
        for (int i = 0; i < 12; i++) {
            stats[i] = 0;
        }
        // All 20 fields of every ball are cleared, including the on-table flags, before the new
        // layout sets them.
        for (int bi = 0; bi < 16; bi++) {
            for (int bj = 0; bj < 20; bj++) {
                balls[bi][bj] = 0;
            }
        }
        if (gameMode == 2) {
            // Challenge mode: ball positions and types come from the challenge data
            int idx = challengeData[level];
            // Record of this level: a count, then x, y and type per ball.
            int count = challengeData[idx];
            idx++;
            for (int bi = 0; bi < count; bi++) {
                // Stored values are offset so they stay positive; subtracting 100 and 200 and
                // shifting by 16 gives 16.16 table coordinates, so a stored (100, 200) is the
                // table centre.
                balls[bi][0] = challengeData[idx + 0] - 100 << 16;
                balls[bi][1] = challengeData[idx + 1] - 200 << 16;
                balls[bi][12] = challengeData[idx + 2];
                // Only the listed balls go on the table; the others keep flag 0 and are ignored
                // everywhere.
                balls[bi][16] = 1;
                idx += 3;
            }
            playerSides[0] = rackSides[level];
            playerSides[1] = -1;
            // Par display "  /NN"; the first two chars hold the shot count
            textBuf[0] = ' ';
            textBuf[1] = ' ';
            textBuf[2] = '/';
            // Par 15 gives '1', '5'; par 6 gives '6', ' '.
            if (parTable[level] >= 10) {
                textBuf[3] = (char) ((parTable[level] / 10) + 48);
                textBuf[4] = (char) ((parTable[level] % 10) + 48);
            } else {
                textBuf[3] = (char) ((parTable[level] % 10) + 48);
                textBuf[4] = ' ';
            }
        } else {
            for (int bi = 0; bi < 16; bi++) {
                balls[bi][16] = 1;
            }
            // Cue ball at (0, -152) in table units, type 2 (white).
            balls[0][0] = 0;
            balls[0][1] = -9961472;
            balls[0][12] = 2;
            // Rack the 15 object balls in a triangle
            int idx = 1;
            // Row r has r + 1 balls 13 units apart, shifted 6 units left per row, and rows lie 13
            // units apart from y = 100: ball 1 sits at (0, 100), ball 11 at (-24, 152) and ball 15
            // at (28, 152).
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < row + 1; col++) {
                    balls[idx][0] = 100 + col * 13 - row * 6 - 100 << 16;
                    balls[idx][1] = 300 + row * 13 - 200 << 16;
                    balls[idx][12] = ballTypes[idx];
                    idx++;
                }
            }
            playerSides[0] = -1;
            playerSides[1] = -1;
        }
        // Seeds the frame that is drawn before any shot, since ball sprites are drawn from
        // history; off-table balls get Integer.MIN_VALUE in x.
        for (int bi = 0; bi < 16; bi++) {
            if (balls[bi][16] == 1) {
                history[historyHead][bi * 2] = balls[bi][0];
                history[historyHead][(bi * 2) + 1] = balls[bi][1];
            } else {
                history[historyHead][bi * 2] = Integer.MIN_VALUE;
            }
        }
        shotResult = 0;
        turnPots = 0;
        freeTurn = 0;
        cueInHand = true;
        breakShot = true;
        redraw = true;
        spinX = 0;
        spinY = 0;
        spinXRaw = 0;
        spinYRaw = 0;
        vibraTicks = 0;
        // One bit of a random int, 0 or 1.
        rackFlip = random.nextInt() >> 9 & 1;
        cameraMode = 1;
        viewTilt = tiltPresets[cameraMode];
        // Challenges start with cueAngle 256, half a turn from the 0 used for racks.
        if (gameMode == 2) {
            cueAngle = 256;
        } else {
            cueAngle = 0;
        }
        viewYaw = cueAngle;
        // Close cameras look at the cue ball, in whole units.
        cameraX = balls[0][0] >> 16;
        cameraY = balls[0][1] >> 16;
        cameraDist = 1966080;
        shotCount = 1;
        // Clears a pending pause so a restart does not open the pause menu on its first frame.
        outer.hidden = false;
    }

    /**
     * Starts a game: both history indexes are 0, so resetTable seeds frame 0, which is also the
     * frame drawn.
     */
    private void initRound() {
        historyIndex = 0;
        historyHead = 0;
        resetTable();
        // Drawing expects every depth bucket to start empty.
        for (int i = 0; i < 64; i++) {
            bucketHead[i] = -1;
        }
        System.gc();
    }

    // Release all game assets to free heap when leaving the game
    private void releaseAssets() {
        // A later setState(6) loads all of these again through loadAssets; nothing here may be
        // used outside play.
        frameGraphics = null;
        frame = null;
        sinTable = null;
        tableData = null;
        cueData = null;
        cueImage = null;
        menuButton = null;
        leftButton = null;
        iconImage = null;
        ballRed = null;
        ballYellow = null;
        ballWhite = null;
        ballBlack = null;
        cueBall = null;
        ballInfo = null;
        shadowImage = null;
        shadowData = null;
        spriteInfo = null;
        challengeData = null;
        atanTable = null;
        shortsA = null;
        shortsB = null;
        screenXY = null;
        camCoords = null;
        bucketHead = null;
        textBuf = null;
        history = null;
        balls = null;
        pocketedTypes = null;
        System.gc();
        System.gc();
    }

    // Expands one 128-entry segment of the arctangent table from its bit-packed steps
    private void fillAngleTable(short[] src, int base, int start, int step) {
        // Each of the 128 entries starts from base and adds step whenever the next bit of the
        // packed mask is set, bits read from src[16] onward, most significant first; entries are
        // kept to 0..511. Every segment reads the same eight shorts of bits with its own base and
        // step. Example: base 0, step 1 and bits 1, 0, 1 give 0, 1, 1, 2.
        int x = base;
        int k = 16;
        int bit = 15;
        for (int i = 0; i < 128; i++) {
            atanTable[i + start] = (short) (x & 511);
            if ((src[k] & (1 << bit)) != 0) {
                x += step;
            }
            bit--;
            if (bit < 0) {
                bit = 15;
                k++;
            }
        }
    }

    /**
     * Arctangent by table lookup. The signs fold (dx, dy) into one octant and choose one of eight
     * 128-entry segments (512 for negative dx, 256 for negative dy, 128 when the axes are
     * swapped). The smaller component over the larger, scaled to 0..127, then picks the entry. The
     * result is in the 512-per-turn units of sinTable.
     */
    private int angleOf(int dx, int dy) {
        int q = 0;
        if (dx < 0) {
            q |= 512;
            dx = -dx;
        }
        if (dy < 0) {
            q |= 256;
            dy = -dy;
        }
        int result;
        // An exact diagonal would give a ratio index of 128, past its segment, so it reads the
        // extra entries at 1024 + q / 128, i.e. 1024, 1026, 1028 or 1030.
        if (dx == dy) {
            result = atanTable[1024 + (q >> 7)];
        } else {
            // Swaps so that dx < dy and the ratio stays below 1; e.g. dx 1, dy 2 gives index 64 in
            // its segment.
            if (dy < dx) {
                q |= 128;
                int t = dx;
                dx = dy;
                dy = t;
            }
            if (dy == 0) {
                result = atanTable[q];
            } else {
                result = atanTable[(dx << 7) / dy + q];
            }
        }
        return result;
    }

    /**
     * Integer square root by Newton's method from y = x: each step averages y and x / y, and the
     * loop stops once y no longer falls; returns 0 for x <= 0. Example x = 28: 28, 14, 8, 5, then
     * 5 again, so 5.
     */
    private int isqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        int y = x;
        int yOld;
        do {
            yOld = y;
            y = yOld + x / yOld >> 1;
        } while (y < yOld && y > 0);
        return y;
    }

    // Draws the players' ball-group icons and the turn arrow along the top of the screen
    private void drawHud(Graphics g, int topY) {
        // Solo mode has no HUD.
        if (gameMode == 3) {
            return;
        }
        int x = 9;
        // Each icon is drawn by clipping to its width and height at the destination and offsetting
        // the whole icon strip by the icon's source x and y.
        int off = 0 << 2;
        g.setClip(x, topY, spriteInfo[off + 0] & 255, spriteInfo[off + 1] & 255);
        g.drawImage(iconImage, x - (spriteInfo[off + 2] & 255), topY - (spriteInfo[off + 3] & 255), 20);
        int side = playerSides[0];
        // During a free turn the player to move shows sprite 6 (side 2) instead of their group.
        if (freeTurn != 0 && currentPlayer == 0) {
            side = 2;
        }
        if (side >= 0) {
            int sx = 24;
            // Group sprites are 4 + side: 4 and 5 for the groups, 6 for the free-turn icon.
            int so = side + 4 << 2;
            g.setClip(sx, topY, spriteInfo[so + 0] & 255, spriteInfo[so + 1] & 255);
            g.drawImage(iconImage, sx - (spriteInfo[so + 2] & 255), topY - (spriteInfo[so + 3] & 255), 20);
        }
        // Other modes show the second player's icon and group; challenges show the shot counter
        // instead.
        if (gameMode != 2) {
            int xr = 105;
            int ro = 1 << 2;
            g.setClip(xr, topY, spriteInfo[ro + 0] & 255, spriteInfo[ro + 1] & 255);
            g.drawImage(iconImage, xr - (spriteInfo[ro + 2] & 255), topY - (spriteInfo[ro + 3] & 255), 20);
            int side2 = playerSides[1];
            if (freeTurn != 0 && currentPlayer == 1) {
                side2 = 2;
            }
            if (side2 >= 0) {
                int sx = 96;
                int so = side2 + 4 << 2;
                g.setClip(sx, topY, spriteInfo[so + 0] & 255, spriteInfo[so + 1] & 255);
                g.drawImage(iconImage, sx - (spriteInfo[so + 2] & 255), topY - (spriteInfo[so + 3] & 255), 20);
            }
        } else {
            // With anchor 24 (RIGHT|TOP) the counter text ends at x 126.
            int xr = 126;
            g.setGrayScale(255);
            g.setFont(smallFont);
            g.setClip(0, 0, 128, 128);
            // Shot counter in front of the par text
            if (shotCount >= 10) {
                textBuf[0] = (char) (shotCount / 10 + 48);
            } else {
                textBuf[0] = ' ';
            }
            textBuf[1] = (char) (shotCount % 10 + 48);
            g.drawChars(textBuf, 0, 5, xr, topY, 24);
        }
        int arrowX;
        int arrowSprite;
        // The arrow sits at the left edge for player 0 and the right edge for player 1.
        if (currentPlayer == 0) {
            arrowX = 1;
            arrowSprite = 2;
        } else {
            arrowX = 119;
            arrowSprite = 3;
        }
        int ao = arrowSprite << 2;
        g.setClip(arrowX, topY, spriteInfo[ao + 0] & 255, spriteInfo[ao + 1] & 255);
        g.drawImage(iconImage, arrowX - (spriteInfo[ao + 2] & 255), topY - (spriteInfo[ao + 3] & 255), 20);
    }

    /**
     * Example: length 7 gives four 1-pixel-wide rectangles of height 7, 5, 3 and 1, each one pixel
     * lower than the last.
     */
    private void drawHorizontalArrow(Graphics graphics, int x, int y, int length, int dir) {
        // Draws a triangle of shrinking 1-pixel columns, stepping x by dir and y by 1 each time,
        // as a small arrow pointing left (dir -1) or right (dir 1).
        for (int y2 = length; y2 > 0; y2 -= 2) {
            graphics.drawRect(x, y, 1, y2);
            x += dir;
            y++;
        }
    }

    /**
     * Rotated form of drawHorizontalArrow: shrinking rows step y by dir and x by 1, so dir -1
     * makes an arrow pointing up and 1 pointing down.
     */
    private void drawVerticalArrow(Graphics graphics, int x, int y, int length, int dir) {
        for (int x2 = length; x2 > 0; x2 -= 2) {
            graphics.drawRect(x, y, x2, 1);
            y += dir;
            x++;
        }
    }

    /**
     * Projects the mesh with the current camera and fills its visible triangles.
     * Triangles crossing the near plane are clipped; triangles fully off screen are skipped.
     */
    void renderTriangles(DirectGraphics dg, int[] mesh, int tilt, int yaw, int worldX, int worldY, int moving) {
        // Mesh layout: mesh[0] is the offset of the counts (vertices, then faces), mesh[1] of the
        // x, y, z vertex triples, mesh[2] of the face triples and mesh[3] of one colour per face.
        // Face entries are already multiplied by 3, so they index projVerts and camVerts directly.
        int[] projVerts = screenXY;
        int[] camVerts = camCoords;
        int sinRX = sinTable[tilt & 511] >> 8;
        int cosRX = sinTable[(tilt + 128) & 511] >> 8;
        int sinRY = sinTable[yaw & 511] >> 2;
        int cosRY = sinTable[(yaw + 128) & 511] >> 2;
        int header = mesh[0];
        int numVerts = mesh[header + 0];
        int numFaces = mesh[header + 1];
        int vertIdx = mesh[1];
        int n = numVerts;
        int ci = 0;
        while (n > 0) {
            // Vertices are made relative to the look-at point before the yaw and tilt rotations.
            int wx = mesh[vertIdx + 0] - worldX;
            int wy = mesh[vertIdx + 1] - worldY;
            int rx = wx * sinRY - wy * cosRY >> 8;
            int sx = wx * cosRY + wy * sinRY;
            int wz = mesh[vertIdx + 2] << 6;
            int sy = rx * cosRX + wz * sinRX;
            // cameraDist moves the scene away along the view axis, so depth is measured from the
            // camera.
            int sz = rx * sinRX - wz * cosRX + cameraDist;
            camVerts[ci + 0] = sx >> 7;
            camVerts[ci + 1] = sy >> 7;
            camVerts[ci + 2] = sz >> 7;
            // Near plane at 8 units (524288 in 16.16): such vertices are flagged with
            // Integer.MIN_VALUE and clipped per face below. camVerts keep coordinates >> 7, where
            // the near plane is at 4096.
            if (sz < 524288) {
                projVerts[ci + 0] = Integer.MIN_VALUE;
            } else {
                // Perspective divide with a focal length of 128 pixels, centred on (64, 64).
                projVerts[ci + 0] = sx * 128 / sz + 64;
                projVerts[ci + 1] = sy * 128 / sz + 64;
            }
            n--;
            ci += 3;
            vertIdx += 3;
        }
        int faceIdx = mesh[2];
        int colorIdx = mesh[3];
        int fi = 0;
        while (fi < numFaces) {
            int v0 = mesh[faceIdx + 0];
            int v1 = mesh[faceIdx + 1];
            int v2 = mesh[faceIdx + 2];
            int ax = projVerts[v0 + 0];
            int ay = projVerts[v0 + 1];
            int bx = projVerts[v1 + 0];
            int by = projVerts[v1 + 1];
            int cx = projVerts[v2 + 0];
            int cy = projVerts[v2 + 1];
            if (ax != Integer.MIN_VALUE && bx != Integer.MIN_VALUE && cx != Integer.MIN_VALUE) {
                // Drawn only when facing the camera (signed area <= 0 for this winding) and not
                // wholly beyond one screen edge; e.g. a face whose three x values are all below 0
                // is skipped.
                if ((bx - ax) * (cy - by) - (by - ay) * (cx - bx) <= 0 && (ax >= 0 || bx >= 0 || cx >= 0)
                        && (ay >= 0 || by >= 0 || cy >= 0) && (ax <= 128 || bx <= 128 || cx <= 128)
                        && (ay <= 128 || by <= 128 || cy <= 128)) {
                    dg.fillTriangle(ax, ay, bx, by, cx, cy, mesh[colorIdx]);
                }
            } else {
                // Bit mask of the vertices behind the near plane
                int vf = 0;
                if (ax == Integer.MIN_VALUE) {
                    vf |= 1;
                }
                if (bx == Integer.MIN_VALUE) {
                    vf |= 2;
                }
                if (cx == Integer.MIN_VALUE) {
                    vf |= 4;
                }
                // All three vertices behind the camera: nothing is drawn.
                if (vf != 7) {
                    triScratch[0] = camVerts[v0 + 0];
                    triScratch[1] = camVerts[v0 + 1];
                    triScratch[2] = camVerts[v0 + 2];
                    triScratch[3] = camVerts[v1 + 0];
                    triScratch[4] = camVerts[v1 + 1];
                    triScratch[5] = camVerts[v1 + 2];
                    triScratch[6] = camVerts[v2 + 0];
                    triScratch[7] = camVerts[v2 + 1];
                    triScratch[8] = camVerts[v2 + 2];
                    // Each edge from a hidden vertex is cut at z = 4096 with x + (4096 - z) * (x -
                    // x2) / (z - z2), then projected like a vertex at depth 4096. One hidden
                    // vertex (1, 2, 4) leaves a quad drawn as two triangles; two hidden (3, 5, 6)
                    // leave one triangle.
                    switch (vf) {
                        case 1: {
                            int dz = triScratch[2] - triScratch[5];
                            // For an edge running from z = 2048 to z = 6144 the cut falls halfway
                            // along it.
                            int px = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[3]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[4]) / dz) * 128 / 4096 + 64;
                            // Facing test with the cut point in place of the hidden vertex a.
                            if ((bx - px) * (cy - by) - (by - py) * (cx - bx) <= 0) {
                                int dz2 = triScratch[2] - triScratch[8];
                                int qx = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[6]) / dz2) * 128 / 4096 + 64;
                                int qy = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[7]) / dz2) * 128 / 4096 + 64;
                                if ((px >= 0 || bx >= 0 || cx >= 0) && (py >= 0 || by >= 0 || cy >= 0)
                                        && (px <= 128 || bx <= 128 || cx <= 128)
                                        && (py <= 128 || by <= 128 || cy <= 128)) {
                                    dg.fillTriangle(px, py, bx, by, cx, cy, mesh[colorIdx]);
                                }
                                // The second half of the quad is skipped when it lies wholly
                                // beyond one screen edge.
                                if (px < 0 && qx < 0 && cx < 0 || py < 0 && qy < 0 && cy < 0
                                        || px > 128 && qx > 128 && cx > 128
                                        || py > 128 && qy > 128 && cy > 128) {
                                    break;
                                }
                                dg.fillTriangle(qx, qy, px, py, cx, cy, mesh[colorIdx]);
                            }
                            break;
                        }
                        // Same as case 1 with b the hidden vertex.
                        case 2: {
                            int dz = triScratch[5] - triScratch[2];
                            int px = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[0]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[1]) / dz) * 128 / 4096 + 64;
                            if ((px - ax) * (cy - py) - (py - ay) * (cx - px) <= 0) {
                                int dz2 = triScratch[5] - triScratch[8];
                                int qx = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[6]) / dz2) * 128 / 4096 + 64;
                                int qy = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[7]) / dz2) * 128 / 4096 + 64;
                                if ((ax >= 0 || px >= 0 || qx >= 0) && (ay >= 0 || py >= 0 || qy >= 0)
                                        && (ax <= 128 || px <= 128 || qx <= 128)
                                        && (ay <= 128 || py <= 128 || qy <= 128)) {
                                    dg.fillTriangle(ax, ay, px, py, qx, qy, mesh[colorIdx]);
                                }
                                if (ax < 0 && qx < 0 && cx < 0 || ay < 0 && qy < 0 && cy < 0
                                        || ax > 128 && qx > 128 && cx > 128
                                        || ay > 128 && qy > 128 && cy > 128) {
                                    break;
                                }
                                dg.fillTriangle(ax, ay, qx, qy, cx, cy, mesh[colorIdx]);
                            }
                            break;
                        }
                        // a and b hidden: both cut points lie on the edges running to c.
                        case 3: {
                            int dz = triScratch[2] - triScratch[8];
                            int px = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[6]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[7]) / dz) * 128 / 4096 + 64;
                            int dz2 = triScratch[5] - triScratch[8];
                            int qx = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[6]) / dz2) * 128 / 4096 + 64;
                            int qy = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[7]) / dz2) * 128 / 4096 + 64;
                            if ((qx - px) * (cy - qy) - (qy - py) * (cx - qx) <= 0
                                    && (px >= 0 || qx >= 0 || cx >= 0) && (py >= 0 || qy >= 0 || cy >= 0)
                                    && (px <= 128 || qx <= 128 || cx <= 128)
                                    && (py <= 128 || qy <= 128 || cy <= 128)) {
                                dg.fillTriangle(px, py, qx, qy, cx, cy, mesh[colorIdx]);
                            }
                            break;
                        }
                        // Same as case 1 with c the hidden vertex.
                        case 4: {
                            int dz = triScratch[8] - triScratch[5];
                            int px = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[3]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[4]) / dz) * 128 / 4096 + 64;
                            if ((bx - ax) * (py - by) - (by - ay) * (px - bx) <= 0) {
                                int dz2 = triScratch[8] - triScratch[2];
                                int qx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[0]) / dz2) * 128 / 4096 + 64;
                                int qy = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[1]) / dz2) * 128 / 4096 + 64;
                                if ((ax >= 0 || bx >= 0 || px >= 0) && (ay >= 0 || by >= 0 || py >= 0)
                                        && (ax <= 128 || bx <= 128 || px <= 128)
                                        && (ay <= 128 || by <= 128 || py <= 128)) {
                                    dg.fillTriangle(ax, ay, bx, by, px, py, mesh[colorIdx]);
                                }
                                if (ax < 0 && qx < 0 && px < 0 || ay < 0 && qy < 0 && py < 0
                                        || ax > 128 && qx > 128 && px > 128
                                        || ay > 128 && qy > 128 && py > 128) {
                                    break;
                                }
                                dg.fillTriangle(qx, qy, ax, ay, px, py, mesh[colorIdx]);
                            }
                            break;
                        }
                        // a and c hidden: the cut points lie on the edges running to b.
                        case 5: {
                            int dz = triScratch[2] - triScratch[5];
                            int px = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[3]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[4]) / dz) * 128 / 4096 + 64;
                            int dz2 = triScratch[8] - triScratch[5];
                            int qx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[3]) / dz2) * 128 / 4096 + 64;
                            int qy = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[4]) / dz2) * 128 / 4096 + 64;
                            if ((bx - px) * (qy - by) - (by - py) * (qx - bx) <= 0
                                    && (px >= 0 || bx >= 0 || qx >= 0) && (py >= 0 || by >= 0 || qy >= 0)
                                    && (px <= 128 || bx <= 128 || qx <= 128)
                                    && (py <= 128 || by <= 128 || qy <= 128)) {
                                dg.fillTriangle(px, py, bx, by, qx, qy, mesh[colorIdx]);
                            }
                            break;
                        }
                        // b and c hidden: the cut points lie on the edges running to a.
                        case 6: {
                            int dz = triScratch[5] - triScratch[2];
                            int px = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[0]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[1]) / dz) * 128 / 4096 + 64;
                            int dz2 = triScratch[8] - triScratch[2];
                            int qx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[0]) / dz2) * 128 / 4096 + 64;
                            int qy = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[1]) / dz2) * 128 / 4096 + 64;
                            if ((px - ax) * (qy - py) - (py - ay) * (qx - px) <= 0
                                    && (ax >= 0 || px >= 0 || qx >= 0) && (ay >= 0 || py >= 0 || qy >= 0)
                                    && (ax <= 128 || px <= 128 || qx <= 128)
                                    && (ay <= 128 || py <= 128 || qy <= 128)) {
                                dg.fillTriangle(ax, ay, px, py, qx, qy, mesh[colorIdx]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            fi++;
            faceIdx += 3;
            colorIdx++;
        }
    }

    // Same projection for a mesh offset in camera space (the cue), without screen-bound tests
    void renderTrianglesPlain(DirectGraphics dg, int[] mesh, int tilt, int yaw, int offX, int offY, int offZ) {
        int[] projVerts = screenXY;
        int[] camVerts = camCoords;
        int sinRX = sinTable[tilt & 511] >> 8;
        int cosRX = sinTable[(tilt + 128) & 511] >> 8;
        int sinRY = sinTable[yaw & 511] >> 2;
        int cosRY = sinTable[(yaw + 128) & 511] >> 2;
        int header = mesh[0];
        int numVerts = mesh[header + 0];
        int numFaces = mesh[header + 1];
        int vertIdx = mesh[1];
        int n = numVerts;
        int ci = 0;
        while (n > 0) {
            int wx = mesh[vertIdx + 0];
            int wy = mesh[vertIdx + 1];
            int rx = wx * sinRY - wy * cosRY >> 8;
            // offX is added to camera x after the yaw, offZ is taken off the vertex height before
            // the tilt, and offY is taken off camera y after it; the vertices themselves are not
            // moved to the look-at point.
            int sx = wx * cosRY + wy * sinRY + (offX << 14);
            int wz = (mesh[vertIdx + 2] << 6) - (offZ << 6);
            int sy = rx * cosRX + wz * sinRX - (offY << 14);
            int sz = rx * sinRX - wz * cosRX + cameraDist;
            camVerts[ci + 0] = sx >> 7;
            camVerts[ci + 1] = sy >> 7;
            camVerts[ci + 2] = sz >> 7;
            if (sz < 524288) {
                projVerts[ci + 0] = Integer.MIN_VALUE;
            } else {
                projVerts[ci + 0] = sx * 128 / sz + 64;
                projVerts[ci + 1] = sy * 128 / sz + 64;
            }
            n--;
            ci += 3;
            vertIdx += 3;
        }
        int faceIdx = mesh[2];
        int colorIdx = mesh[3];
        int fi = 0;
        while (fi < numFaces) {
            int v0 = mesh[faceIdx + 0];
            int v1 = mesh[faceIdx + 1];
            int v2 = mesh[faceIdx + 2];
            int ax = projVerts[v0 + 0];
            int ay = projVerts[v0 + 1];
            int bx = projVerts[v1 + 0];
            int by = projVerts[v1 + 1];
            int cx = projVerts[v2 + 0];
            int cy = projVerts[v2 + 1];
            // No screen-edge tests here: visible faces are always filled, including both halves of
            // a clipped quad.
            if (ax != Integer.MIN_VALUE && bx != Integer.MIN_VALUE && cx != Integer.MIN_VALUE) {
                if ((bx - ax) * (cy - by) - (by - ay) * (cx - bx) <= 0) {
                    dg.fillTriangle(ax, ay, bx, by, cx, cy, mesh[colorIdx]);
                }
            } else {
                int vf = 0;
                if (ax == Integer.MIN_VALUE) {
                    vf |= 1;
                }
                if (bx == Integer.MIN_VALUE) {
                    vf |= 2;
                }
                if (cx == Integer.MIN_VALUE) {
                    vf |= 4;
                }
                if (vf != 7) {
                    triScratch[0] = camVerts[v0 + 0];
                    triScratch[1] = camVerts[v0 + 1];
                    triScratch[2] = camVerts[v0 + 2];
                    triScratch[3] = camVerts[v1 + 0];
                    triScratch[4] = camVerts[v1 + 1];
                    triScratch[5] = camVerts[v1 + 2];
                    triScratch[6] = camVerts[v2 + 0];
                    triScratch[7] = camVerts[v2 + 1];
                    triScratch[8] = camVerts[v2 + 2];
                    switch (vf) {
                        case 1: {
                            int dz = triScratch[2] - triScratch[5];
                            int px = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[3]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[4]) / dz) * 128 / 4096 + 64;
                            if ((bx - px) * (cy - by) - (by - py) * (cx - bx) <= 0) {
                                int dz2 = triScratch[2] - triScratch[8];
                                int qx = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[6]) / dz2) * 128 / 4096 + 64;
                                int qy = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[7]) / dz2) * 128 / 4096 + 64;
                                dg.fillTriangle(px, py, bx, by, cx, cy, mesh[colorIdx]);
                                dg.fillTriangle(qx, qy, px, py, cx, cy, mesh[colorIdx]);
                            }
                            break;
                        }
                        case 2: {
                            int dz = triScratch[5] - triScratch[2];
                            int px = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[0]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[1]) / dz) * 128 / 4096 + 64;
                            if ((px - ax) * (cy - py) - (py - ay) * (cx - px) <= 0) {
                                int dz2 = triScratch[5] - triScratch[8];
                                int qx = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[6]) / dz2) * 128 / 4096 + 64;
                                int qy = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[7]) / dz2) * 128 / 4096 + 64;
                                dg.fillTriangle(ax, ay, px, py, qx, qy, mesh[colorIdx]);
                                dg.fillTriangle(ax, ay, qx, qy, cx, cy, mesh[colorIdx]);
                            }
                            break;
                        }
                        case 3: {
                            int dz = triScratch[2] - triScratch[8];
                            int px = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[6]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[7]) / dz) * 128 / 4096 + 64;
                            int dz2 = triScratch[5] - triScratch[8];
                            int qx = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[6]) / dz2) * 128 / 4096 + 64;
                            int qy = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[7]) / dz2) * 128 / 4096 + 64;
                            if ((qx - px) * (cy - qy) - (qy - py) * (cx - qx) <= 0) {
                                dg.fillTriangle(px, py, qx, qy, cx, cy, mesh[colorIdx]);
                            }
                            break;
                        }
                        case 4: {
                            int dz = triScratch[8] - triScratch[5];
                            int px = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[3]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[4]) / dz) * 128 / 4096 + 64;
                            if ((bx - ax) * (py - by) - (by - ay) * (px - bx) <= 0) {
                                int dz2 = triScratch[8] - triScratch[2];
                                int qx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[0]) / dz2) * 128 / 4096 + 64;
                                int qy = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[1]) / dz2) * 128 / 4096 + 64;
                                dg.fillTriangle(ax, ay, bx, by, px, py, mesh[colorIdx]);
                                dg.fillTriangle(qx, qy, ax, ay, px, py, mesh[colorIdx]);
                            }
                            break;
                        }
                        case 5: {
                            int dz = triScratch[2] - triScratch[5];
                            int px = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[3]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[4]) / dz) * 128 / 4096 + 64;
                            int dz2 = triScratch[8] - triScratch[5];
                            int qx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[3]) / dz2) * 128 / 4096 + 64;
                            int qy = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[4]) / dz2) * 128 / 4096 + 64;
                            if ((bx - px) * (qy - by) - (by - py) * (qx - bx) <= 0) {
                                dg.fillTriangle(px, py, bx, by, qx, qy, mesh[colorIdx]);
                            }
                            break;
                        }
                        case 6: {
                            int dz = triScratch[5] - triScratch[2];
                            int px = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[0]) / dz) * 128 / 4096 + 64;
                            int py = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[1]) / dz) * 128 / 4096 + 64;
                            int dz2 = triScratch[8] - triScratch[2];
                            int qx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[0]) / dz2) * 128 / 4096 + 64;
                            int qy = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[1]) / dz2) * 128 / 4096 + 64;
                            if ((px - ax) * (qy - py) - (py - ay) * (qx - px) <= 0) {
                                dg.fillTriangle(ax, ay, px, py, qx, qy, mesh[colorIdx]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            fi++;
            faceIdx += 3;
            colorIdx++;
        }
    }

    // Mirror points on the four cushions for a cue ball to target bank shot; stored in camCoords
    private int cushionIntersections(int ex, int ey) {
        // For each cushion the bank point splits the run from cue ball to target in proportion to
        // their distances from that cushion: y = cueY + (ty - cueY) * dc / (dc + dt), computed
        // through t = 256 * (dc + dt) / dc. Example: both 47 units from the right cushion give t =
        // 512 and a point halfway between their y values. Points go into camCoords as x, y pairs
        // and the count, 0..4, is returned.
        int n = 0;
        int dx = 6160384 - ex;
        int dy = ey;
        int denom = 6160384 - balls[0][0];
        int dd = balls[0][1];
        // Skipped when the cue ball lies on that cushion line, where the divisor is 0.
        if (denom >> 2 != 0) {
            int t = ((dx << 6) / (denom >> 2)) + 256;
            if (t != 0) {
                dy = dd + (((dy - dd) >> 8) * (16777216 / t >> 8));
                // Side-cushion points must lie within the table length (±194) and more than 12
                // units from the side pocket at y = 0.
                if (dy > -12713984 && dy < 12713984 && (dy < -786432 || dy > 786432)) {
                    camCoords[(n << 1) + 0] = 6160384;
                    camCoords[(n << 1) + 1] = dy;
                    n++;
                }
            }
        }
        int dx2 = ex + 6160384;
        int dy2 = ey;
        int denom2 = balls[0][0] - -6160384;
        int dd2 = balls[0][1];
        if (denom2 >> 2 != 0) {
            int t2 = ((dx2 << 6) / (denom2 >> 2)) + 256;
            if (t2 != 0) {
                dy2 = dd2 + (((dy2 - dd2) >> 8) * (16777216 / t2 >> 8));
                if (dy2 > -12713984 && dy2 < 12713984 && (dy2 < -786432 || dy2 > 786432)) {
                    camCoords[(n << 1) + 0] = -6160384;
                    camCoords[(n << 1) + 1] = dy2;
                    n++;
                }
            }
        }
        int dx3 = 12713984 - ey;
        int dy3 = ex;
        int denom3 = 12713984 - balls[0][1];
        int dd3 = balls[0][0];
        if (denom3 >> 2 != 0) {
            int t3 = ((dx3 << 6) / (denom3 >> 2)) + 256;
            if (t3 != 0) {
                dy3 = dd3 + (((dy3 - dd3) >> 8) * (16777216 / t3 >> 8));
                // End-cushion points must lie within the table width (±94).
                if (dy3 > -6160384 && dy3 < 6160384) {
                    camCoords[(n << 1) + 0] = dy3;
                    camCoords[(n << 1) + 1] = 12713984;
                    n++;
                }
            }
        }
        int dx4 = ey + 12713984;
        int dy4 = ex;
        int denom4 = balls[0][1] - -12713984;
        int dd4 = balls[0][0];
        if (denom4 >> 2 != 0) {
            int t4 = ((dx4 << 6) / (denom4 >> 2)) + 256;
            if (t4 != 0) {
                dy4 = dd4 + (((dy4 - dd4) >> 8) * (16777216 / t4 >> 8));
                if (dy4 > -6160384 && dy4 < 6160384) {
                    camCoords[(n << 1) + 0] = dy4;
                    camCoords[(n << 1) + 1] = -12713984;
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * skipBall is the index of the ball being placed. It is excluded so a ball does not block its
     * own spot.
     */
    private boolean isFreeSpot(int skipBall, int px, int py) {
        // Reject spots in the bottom corners
        if (py < -12320768 && (px < -5767168 || px > 5767168)) {
            return false;
        }
        // Balls off the table (flag 16 zero) never block a spot.
        for (int j = 0; j < 16; j++) {
            if (j != skipBall && balls[j][16] != 0) {
                // The >> 10 keeps the squares in range: 12 units are 768 in these 1/64-unit steps,
                // and 768² = 589824.
                int ddx = (px - balls[j][0]) >> 10;
                int ddy = (py - balls[j][1]) >> 10;
                // Closer than one ball diameter (12 units)
                if ((ddx * ddx) + (ddy * ddy) < 589824) {
                    return false;
                }
            }
        }
        return true;
    }

    // Returns 1 when another ball lies in the path from (fromX, fromY) to (toX, toY)
    private int isBlocked(int shootBall, int fromX, int fromY, int toX, int toY, boolean skipShootBall) {
        // Rotates each other ball into a frame along the path: along is its distance down the
        // path, across its sideways offset. A ball blocks when it is ahead of the start, short of
        // the path length plus 12, and within 12 units sideways, so a moving ball's whole width is
        // covered. The cue ball (index 0) is never tested.
        int dx = toX - fromX >> 8;
        int dy = toY - fromY >> 8;
        int ang = angleOf(-dx, dy) & 511;
        int sinA = sinTable[ang & 511] >> 8;
        int cosA = sinTable[(ang + 128) & 511] >> 8;
        // len is the path's own projection on its direction, its length in the same units as the
        // ±12 test, plus 12 to cover the ball at the end.
        int len = (-dx * sinA + dy * cosA >> 16) + 12;
        for (int j = 1; j < 16; j++) {
            if (balls[j][16] != 0 && (!skipShootBall || j != shootBall)) {
                int bx = balls[j][0] - fromX >> 8;
                int by = balls[j][1] - fromY >> 8;
                int across = bx * cosA + by * sinA >> 16;
                int along = -bx * sinA + by * cosA >> 16;
                if (along > 0 && along < len && across > -12 && across < 12) {
                    return 1;
                }
            }
        }
        return 0;
    }

    // Rates potting ball bi into the pocket at (px, py), directly or off a cushion
    private void evalShot(int bi, int px, int py, int pocket) {
        // Cost is 65536 * (1 - cos) of the cut angle between the cue-to-ball and ball-to-pocket
        // lines, plus 48000 for a bank shot and a random term, so a straight shot costs about 0
        // and a 60° cut about 32768. Lower is better, and bestCost keeps the minimum since
        // chooseShot reset it.
        int dot = 0;
        int angle = 0;
        int dist = 0;
        int pocketDist = 0;
        int bank = 0;
        int found = 0;
        int sdx = balls[bi][0] - balls[0][0];
        int sdy = balls[bi][1] - balls[0][1];
        int bdx = px - balls[bi][0];
        int bdy = py - balls[bi][1];
        // The ball's own path to the pocket must be clear, ignoring the ball itself.
        int blocked = isBlocked(bi, balls[bi][0], balls[bi][1], px, py, true);
        if (blocked == 0) {
            // Squared distance from ball to pocket in whole units; the computer's power grows with
            // its root.
            pocketDist = (bdx >> 16) * (bdx >> 16) + (bdy >> 16) * (bdy >> 16);
            // A positive dot means the cut is under 90°, so the cue ball can send the ball toward
            // the pocket.
            dot = (sdx >> 10) * (bdx >> 10) + (sdy >> 10) * (bdy >> 10);
            int len = isqrt((bdx >> 10) * (bdx >> 10) + (bdy >> 10) * (bdy >> 10));
            // Unit vector from ball to pocket scaled to 65536: bdx << 6 over the length measured
            // in 1/64-unit steps.
            int dirx = (bdx << 6) / len;
            int diry = (bdy << 6) / len;
            // Aim point 12 units behind the ball on the pocket line, where the cue ball's centre
            // must be at contact: dirx * 48 >> 2 equals dirx * 12.
            int aimX = balls[bi][0] - (dirx * 48 >> 2);
            int aimY = balls[bi][1] - (diry * 48 >> 2);
            if (dot > 0) {
                // The cue ball's path to the aim point must also be clear.
                blocked = isBlocked(bi, balls[0][0], balls[0][1], aimX, aimY, true);
                if (blocked == 0) {
                    dist = (sdx >> 16) * (sdx >> 16) + (sdy >> 16) * (sdy >> 16);
                    int cueLen = isqrt((sdx >> 10) * (sdx >> 10) + (sdy >> 10) * (sdy >> 10));
                    // dot becomes the cosine between the cue ball's path and the pocket line,
                    // scaled to 65536.
                    dot = ((sdx << 6) / cueLen >> 8) * (dirx >> 8) + ((sdy << 6) / cueLen >> 8) * (diry >> 8);
                    angle = angleOf(-(aimX - balls[0][0] >> 8), aimY - balls[0][1] >> 8);
                    found = 1;
                }
            }
            // aiSettings[6] enables bank shots off one cushion toward the aim point when the direct
            // line is unusable.
            if ((dot <= 0 || blocked == 1) && aiSettings[6] != 0) {
                int hits = cushionIntersections(aimX, aimY);
                dot = 0;
                // Takes the first bank point whose two legs are clear and whose second leg still
                // runs with the pocket line; its dot replaces the direct one.
                for (int h = 0; h < hits; h++) {
                    dot = 0;
                    int railBlocked = isBlocked(bi, balls[0][0], balls[0][1], camCoords[h * 2 + 0], camCoords[h * 2 + 1], false);
                    if (railBlocked == 0) {
                        int rdx = aimX - camCoords[h * 2 + 0];
                        int rdy = aimY - camCoords[h * 2 + 1];
                        int railLen = isqrt((rdx >> 10) * (rdx >> 10) + (rdy >> 10) * (rdy >> 10));
                        dot = ((rdx << 6) / railLen >> 8) * (dirx >> 8) + ((rdy << 6) / railLen >> 8) * (diry >> 8);
                        if (dot > 0) {
                            railBlocked = isBlocked(bi, camCoords[h * 2 + 0], camCoords[h * 2 + 1], aimX, aimY, true);
                        }
                    }
                    if (dot > 0 && railBlocked == 0) {
                        int cdx = camCoords[h * 2 + 0] - balls[0][0];
                        int cdy = camCoords[h * 2 + 1] - balls[0][1];
                        angle = angleOf(-(cdx >> 8), cdy >> 8) & 511;
                        int cueLeg = (cdx >> 16) * (cdx >> 16) + (cdy >> 16) * (cdy >> 16);
                        int ex = balls[bi][0] - camCoords[h * 2 + 0];
                        int ey = balls[bi][1] - camCoords[h * 2 + 1];
                        // Sum of the two legs' squared lengths, used like the direct distance to
                        // set power.
                        dist = cueLeg + ((ex >> 16) * (ex >> 16) + (ey >> 16) * (ey >> 16));
                        bank = 1;
                        found = 1;
                        break;
                    }
                }
            }
        }
        int cost;
        if (found == 0) {
            // No usable shot: the maximum cost never beats a found one.
            cost = Integer.MAX_VALUE;
        } else {
            // The noise is (0..65535 % n) - n/2, so aiSettings[7] must be non-zero. Every table
            // preset has at least 100 there.
            cost = 65536 - dot + bank * 48000 + ((random.nextInt() & 0xffff) % aiSettings[7] - aiSettings[7] / 2);
        }
        if (cost < bestCost) {
            bestCost = cost;
            bestAngle = angle;
            bestBall = bi;
            bestPocket = pocket;
            bestDistance = dist;
            bestPocketDist = pocketDist;
        }
    }

    // Aims straight at ball bi, shifting the aim sideways once if another ball is in the way
    private void evalDirectHit(int bi) {
        // Fallback when no pot was found: aims at the ball's centre, and if another object ball
        // lies within 12 units of that line it moves the target point 10 units to the side away
        // from that ball and tests once more. A clear line sets the fixed cost 65536 without
        // comparing, so the last clear ball tried wins.
        int offset = 0;
        int blocked = 0;
        int sdx = balls[bi][0] - balls[0][0] >> 8;
        int sdy = balls[bi][1] - balls[0][1] >> 8;
        int dist = (sdx >> 8) * (sdx >> 8) + (sdy >> 8) * (sdy >> 8);
        int ang = angleOf(-sdx, sdy) & 511;
        int sinA = sinTable[ang & 511] >> 8;
        int cosA = sinTable[(ang + 128) & 511] >> 8;
        int railLen = -sdx * sinA + sdy * cosA >> 16;
        for (int i = 1; i < 16; i++) {
            if (balls[i][16] != 0 && i != bi) {
                int tx = balls[i][0] - balls[0][0] >> 8;
                int ty = balls[i][1] - balls[0][1] >> 8;
                int rx = tx * cosA + ty * sinA >> 16;
                int ry = -tx * sinA + ty * cosA >> 16;
                if (ry > 0 && ry < railLen && rx > -12 && rx < 12) {
                    if (rx > 0) {
                        offset = -10;
                    } else {
                        offset = 10;
                    }
                    blocked = 1;
                    break;
                }
            }
        }
        if (blocked == 1) {
            blocked = 0;
            int bdx = balls[bi][0] + offset * (cosA << 8) - balls[0][0] >> 8;
            int bdy = balls[bi][1] - offset * (sinA << 8) - balls[0][1] >> 8;
            dist = (bdx >> 8) * (bdx >> 8) + (bdy >> 8) * (bdy >> 8);
            ang = angleOf(-bdx, bdy) & 511;
            int bsinA = sinTable[ang & 511] >> 8;
            int bcosA = sinTable[(ang + 128) & 511] >> 8;
            int brailLen = -bdx * bsinA + bdy * bcosA >> 16;
            for (int i = 1; i < 16; i++) {
                if (balls[i][16] != 0 && i != bi) {
                    int btx = balls[i][0] - balls[0][0] >> 8;
                    int bty = balls[i][1] - balls[0][1] >> 8;
                    int brx = btx * bcosA + bty * bsinA >> 16;
                    int bry = -btx * bsinA + bty * bcosA >> 16;
                    if (bry > 0 && bry < brailLen && brx > -12 && brx < 12) {
                        blocked = 1;
                        break;
                    }
                }
            }
        }
        if (blocked == 0) {
            bestCost = 65536;
            bestAngle = ang;
            bestBall = bi;
            bestPocket = -1;
            bestDistance = dist;
            bestPocketDist = 0;
        }
    }

    // Tries to reach ball bi off a cushion
    private void evalCushionHit(int bi) {
        // Uses the bank points toward the ball itself; the first whose cue leg and ball leg are
        // both clear of other object balls is taken, with the fixed cost 65536 like evalDirectHit.
        // With no bank points rail stays 1 and nothing is set.
        int angle = 0;
        int dist = 0;
        int rail = 1;
        int hit = cushionIntersections(balls[bi][0], balls[bi][1]);
        for (int j = 0; j < hit; j++) {
            rail = 0;
            int cdx = camCoords[j * 2 + 0] - balls[0][0] >> 8;
            int cdy = camCoords[j * 2 + 1] - balls[0][1] >> 8;
            int ang = angleOf(-cdx, cdy) & 511;
            int sinA = sinTable[ang & 511] >> 8;
            int cosA = sinTable[(ang + 128) & 511] >> 8;
            int railLen = -cdx * sinA + cdy * cosA >> 16;
            for (int i = 1; i < 16; i++) {
                if (balls[i][16] != 0 && i != bi) {
                    int tx = balls[i][0] - balls[0][0] >> 8;
                    int ty = balls[i][1] - balls[0][1] >> 8;
                    int rx = tx * cosA + ty * sinA >> 16;
                    int ry = -tx * sinA + ty * cosA >> 16;
                    if (ry > 0 && ry < railLen && rx > -12 && rx < 12) {
                        rail = 1;
                        break;
                    }
                }
            }
            if (rail == 0) {
                int bdx = balls[bi][0] - camCoords[j * 2 + 0] >> 8;
                int bdy = balls[bi][1] - camCoords[j * 2 + 1] >> 8;
                int ang2 = angleOf(-bdx, bdy) & 511;
                int sinA2 = sinTable[ang2 & 511] >> 8;
                int cosA2 = sinTable[(ang2 + 128) & 511] >> 8;
                int railLen2 = -bdx * sinA2 + bdy * cosA2 >> 16;
                for (int i = 1; i < 16; i++) {
                    if (balls[i][16] != 0 && i != bi) {
                        int tx2 = balls[i][0] - camCoords[j * 2 + 0] >> 8;
                        int ty2 = balls[i][1] - camCoords[j * 2 + 1] >> 8;
                        int rx2 = tx2 * cosA2 + ty2 * sinA2 >> 16;
                        int ry2 = -tx2 * sinA2 + ty2 * cosA2 >> 16;
                        if (ry2 > 0 && ry2 < railLen2 && rx2 > -12 && rx2 < 12) {
                            rail = 1;
                            break;
                        }
                    }
                }
            }
            if (rail == 0) {
                int dx1 = camCoords[j * 2 + 0] - balls[0][0];
                int dy1 = camCoords[j * 2 + 1] - balls[0][1];
                angle = angleOf(-(dx1 >> 8), dy1 >> 8) & 511;
                int cueLeg = (dx1 >> 16) * (dx1 >> 16) + (dy1 >> 16) * (dy1 >> 16);
                int dx2 = balls[bi][0] - camCoords[j * 2 + 0];
                int dy2 = balls[bi][1] - camCoords[j * 2 + 1];
                dist = cueLeg + ((dx2 >> 16) * (dx2 >> 16) + (dy2 >> 16) * (dy2 >> 16));
                break;
            }
        }
        if (rail == 0) {
            bestCost = 65536;
            bestAngle = angle;
            bestBall = bi;
            bestPocket = -1;
            bestDistance = dist;
            bestPocketDist = 0;
        }
    }

    // Break shot: aims at one of the two balls behind the rack apex
    private void evalBreak() {
        // Ball 4 sits at (-12, 126) and ball 6 at (14, 126), the two ends of the third rack row.
        // The cost is minus the cue ball's sideways distance from the target when it is on the
        // outer side of it, else 0, so aimBestSpot, which keeps the lowest cost, places the cue
        // ball wide of that ball.
        int cost;
        int ballToCheck;
        if (rackFlip != 0) {
            ballToCheck = 4;
        } else {
            ballToCheck = 6;
        }
        int bx = balls[ballToCheck][0] - balls[0][0];
        int by = balls[ballToCheck][1] - balls[0][1];
        int dist2 = ((bx >> 16) * (bx >> 16)) + ((by >> 16) * (by >> 16));
        if (ballToCheck == 4) {
            cost = balls[0][0] <= balls[ballToCheck][0] ? -bx : 0;
        } else {
            cost = balls[0][0] >= balls[ballToCheck][0] ? bx : 0;
        }
        int ang = angleOf(-(bx >> 8), by >> 8) & 511;
        if (cost < bestCost) {
            bestCost = cost;
            bestAngle = ang;
            bestBall = ballToCheck;
            bestPocket = -1;
            bestDistance = dist2;
            bestPocketDist = 0;
        }
    }

    // Computer opponent: picks the best target ball and shot angle
    private int chooseShot() {
        // Search order: with cueInHand only the break is scored. Otherwise each legal ball is
        // tried against six pockets (corners at x ±100, y ±200 and sides at x ±100, y 0), then
        // direct hits if nothing can be potted, then cushion hits if the table preset allows.
        // Returns bestBall, -1 when nothing was found, and leaves the aim in bestAngle.
        bestCost = Integer.MAX_VALUE;
        bestBall = -1;
        if (cueInHand) {
            evalBreak();
        } else {
            int side = targetType;
            for (int i = 1; i < 16; i++) {
                // Legal targets: any group ball but the black on an open table, otherwise only
                // balls of targetType, which is 3 once the player's group is gone.
                if (balls[i][16] != 0 && (side < 0 && balls[i][12] != 3 || balls[i][12] == side)) {
                    evalShot(i, -6553600, -13107200, 0);
                    evalShot(i, -6553600, 0, 1);
                    evalShot(i, -6553600, 13107200, 2);
                    evalShot(i, 6553600, -13107200, 3);
                    evalShot(i, 6553600, 0, 4);
                    evalShot(i, 6553600, 13107200, 5);
                }
            }
            if (bestBall < 0) {
                for (int i = 1; i < 16; i++) {
                    if (balls[i][16] != 0 && (side < 0 && balls[i][12] != 3 || balls[i][12] == side)) {
                        evalDirectHit(i);
                    }
                }
            }
            if (aiSettings[5] != 0 && bestBall < 0) {
                for (int i = 1; i < 16; i++) {
                    if (balls[i][16] != 0 && (side < 0 && balls[i][12] != 3 || balls[i][12] == side)) {
                        evalCushionHit(i);
                    }
                }
            }
            int p;
            // Shots longer than 200 units (squared length over 40000) use the far accuracy,
            // aiSettings[3]. Shorter ones use aiSettings[2].
            if (bestDistance > 40000) {
                p = aiSettings[3];
            } else {
                p = aiSettings[2];
            }
            // Miss the aim slightly depending on the difficulty's accuracy
            int acc = (random.nextInt() & 0xffff) % 100;
            if (acc > p) {
                int err;
                if (acc < p + 5) {
                    err = 2;
                } else {
                    err = 4;
                }
                if ((random.nextInt() & 1) != 0) {
                    bestAngle = bestAngle - err & 511;
                } else {
                    bestAngle = bestAngle + err & 511;
                }
            }
            // Nothing found: bestBall -1 makes state 10 shoot at power 60.
            if (bestBall < 0) {
                bestCost = 65536;
                bestBall = -1;
                bestPocket = -1;
                bestDistance = 200;
                bestPocketDist = 0;
            }
        }
        return bestBall;
    }

    // Computer opponent with ball in hand: tries a grid of cue ball spots and keeps the best
    private void aimBestSpot() {
        // For each free grid spot the cue ball is put there and chooseShot runs; the spot with the
        // lowest cost is kept. Columns run 0..n inclusive for n = aiSettings[0]: with cueInHand x
        // = 104 * col / n - 52, so n = 3 gives -52, -18, 17 and 52; otherwise x spans -76..76 and
        // rows lie 12 units apart around baseY. The best fields then hold the last spot tried, and
        // state 7 searches again from the chosen one.
        int lowestCost = Integer.MAX_VALUE;
        int spotX = 0;
        int baseY;
        int spotY = baseY = balls[0][1] + (12 + 12 * (random.nextInt() & 0xf) >> 3);
        for (int row = 0; row < aiSettings[1]; row++) {
            for (int col = 0; col <= aiSettings[0]; col++) {
                int x;
                int y;
                if (cueInHand) {
                    x = 104 * col / aiSettings[0] - 100 + 48 << 16;
                    y = baseY;
                } else {
                    x = 152 * col / aiSettings[0] - 100 + 24 << 16;
                    y = baseY + (12 * row - 12 * (aiSettings[1] >> 1) << 16);
                }
                if (isFreeSpot(0, x, y)) {
                    balls[0][0] = x;
                    balls[0][1] = y;
                    chooseShot();
                    if (bestCost < lowestCost) {
                        lowestCost = bestCost;
                        spotX = x;
                        spotY = y;
                    }
                }
            }
        }
        // If no spot was free the ball goes to (0, baseY) without a free-spot test.
        balls[0][0] = spotX;
        balls[0][1] = spotY;
    }

    // 0 legal, 1 nothing hit, 2 wrong ball first, 3 wrong ball potted, 4 cue ball potted,
    // 5 black potted too early, 6 black potted legally
    private int classifyTurn() {
        int resultCode = 0;
        int blackPotted = 0;
        // Checks run in rising severity: nothing hit (1) or wrong first ball (2), then a wrong pot
        // (3) unless the cue ball went down, then the cue ball (4). The black decides last:
        // potting it gives 6 only on an otherwise legal turn aimed at the black, else 5, so the
        // black with the cue ball is 5.
        if (firstHit < 0) {
            resultCode = 1;
        } else if (playerSides[0] >= 0 && firstHit != targetType) {
            resultCode = 2;
        } else if (playerSides[0] < 0 && firstHit == 3 && targetType != 3) {
            resultCode = 2;
        }
        for (int i = 0; i < pocketedCount; i++) {
            // A pot of the other group (type < 2) counts only once groups are set.
            if (resultCode < 4 && playerSides[0] >= 0 && pocketedTypes[i] < 2 && pocketedTypes[i] != targetType) {
                resultCode = 3;
            }
            if (pocketedTypes[i] == 2) {
                resultCode = 4;
            }
            if (pocketedTypes[i] == 3) {
                blackPotted = 1;
            }
        }
        // freeTurn marks the turn after a foul. Wrong first ball and wrong pot are then excused.
        if (freeTurn != 0 && (resultCode == 2 || resultCode == 3)) {
            resultCode = 0;
        }
        if (blackPotted != 0) {
            if (resultCode == 0 && targetType == 3) {
                resultCode = 6;
            } else {
                resultCode = 5;
            }
        }
        return resultCode;
    }

    // Puts the cue ball back on the nearest free spot of the head spot line
    private void placeCueBall() {
        // Search from (0, -152): step grows by one per try and alternately adds and subtracts step
        // / 2, so x runs 0, 1, 0, 2, 0, 3 ... units. When step reaches 188 the row moves 12 units
        // toward the y = -194 cushion and the sweep starts again from the current x.
        int x = 0;
        int y = -9961472;
        int step = 2;
        while (!isFreeSpot(0, x, y)) {
            if ((step & 1) != 0) {
                x -= step >> 1 << 16;
            } else {
                x += step >> 1 << 16;
            }
            if (++step == 188) {
                y -= 786432;
                step = 0;
            }
        }
        balls[0][0] = x;
        balls[0][1] = y;
        // Back on the table; potting had cleared the flag.
        balls[0][16] = 1;
        cueAngle = 0;
    }

    // One frame of play: input, state machine, ball simulation and drawing
    public void updateAndRender(Graphics g) {
        // Order in a frame: pause check, aiming and ball-in-hand input, the turn switch, camera
        // setup, simulation in state 12, the shot camera, the table, the balls from
        // history[historyIndex], then either advancing playback and judging the shot or drawing
        // the cue, followed by the HUD and the state's overlay.
        g.setClip(0, 0, 128, 128);
        // Losing the display opens the pause menu
        if (outer.hidden) {
            keys = 0;
            if (turnState != 10) {
                outer.hidden = false;
                if (turnState == 6) {
                    powerRamp = 0;
                    shotPower = 0;
                    turnState = 5;
                }
                if (turnState != 16 && turnState != 25 && turnState != 19 && turnState != 21 && turnState != 17) {
                    menuSel = 0;
                    prevTurnState = turnState;
                    turnState = 16;
                    redraw = true;
                }
            }
        }
        int rotated = 0;
        int prevPhase = camPhase;
        // State 12, a shot in play, takes no input.
        if (turnState != 12) {
            if (turnState == 3) {
                // Aiming: left/right rotate the cue, up/down change the camera
                if ((keys & 2) != 0) {
                    // Holding the key keeps turning the cue by (rotateSpeed / 4 + 1) * 2 angle
                    // units per frame, from 2 on the first frame up to 10 once the count reaches
                    // 16, about 7° a frame. The top-down view reverses the sense.
                    rotateRepeat++;
                    if (rotateRepeat > 0 || rotateRepeat == 1) {
                        rotateSpeed++;
                        if (rotateSpeed > 16) {
                            rotateSpeed = 16;
                        }
                        if (cameraMode == 0) {
                            cueAngle += (rotateSpeed / 4 + 1) * 2;
                        } else {
                            cueAngle -= (rotateSpeed / 4 + 1) * 2;
                        }
                        cueAngle &= 511;
                        rotated = 1;
                    }
                } else if ((keys & 1) != 0) {
                    rotateRepeat++;
                    if (rotateRepeat > 0 || rotateRepeat == 1) {
                        rotateSpeed++;
                        if (rotateSpeed > 16) {
                            rotateSpeed = 16;
                        }
                        if (cameraMode == 0) {
                            cueAngle -= (rotateSpeed / 4 + 1) * 2;
                        } else {
                            cueAngle += (rotateSpeed / 4 + 1) * 2;
                        }
                        cueAngle &= 511;
                        rotated = 1;
                    }
                } else {
                    rotateSpeed = 0;
                    rotateRepeat = 0;
                }
                // Up moves toward the top-down view (mode 0), down toward the lowest view (2);
                // keys is cleared so one press moves one step.
                if ((keys & 4) != 0) {
                    cameraMode--;
                    if (cameraMode < 0) {
                        cameraMode = 0;
                    }
                    viewTilt = tiltPresets[cameraMode];
                    viewTilt &= 511;
                    rotated = 1;
                    keys = 0;
                    redraw = true;
                }
                if ((keys & 8) != 0) {
                    cameraMode++;
                    if (cameraMode > 2) {
                        cameraMode = 2;
                    }
                    viewTilt = tiltPresets[cameraMode];
                    viewTilt &= 511;
                    rotated = 1;
                    keys = 0;
                    redraw = true;
                }
                // Aiming resets the shot camera phase.
                camPhase = 0;
            }
            if (turnState == 11) {
                // Ball in hand
                if (gameMode == 0 && currentPlayer == 1) {
                    aimBestSpot();
                    turnState = 2;
                } else {
                    // A human places the ball in the top-down view.
                    if (cameraMode != 0) {
                        cameraMode = 0;
                        redraw = true;
                    }
                    // A held key moves the ball 4 units a frame, only onto free spots; it is then
                    // kept within x ±94 and y -194..-100.
                    int nx = balls[0][0];
                    int ny = balls[0][1];
                    if ((keys & 1) != 0) {
                        nx -= 262144;
                    }
                    if ((keys & 2) != 0) {
                        nx += 262144;
                    }
                    if ((keys & 8) != 0) {
                        ny -= 262144;
                    }
                    if ((keys & 4) != 0) {
                        ny += 262144;
                    }
                    if (isFreeSpot(0, nx, ny)) {
                        balls[0][0] = nx;
                        balls[0][1] = ny;
                    }
                    if (balls[0][0] < -6160384) {
                        balls[0][0] = -6160384;
                    }
                    if (balls[0][0] > 6160384) {
                        balls[0][0] = 6160384;
                    }
                    if (balls[0][1] < -12713984) {
                        balls[0][1] = -12713984;
                    }
                    if (balls[0][1] > -6553600) {
                        balls[0][1] = -6553600;
                    }
                    if ((keys & 48) != 0) {
                        cameraMode = savedCamera;
                        turnState = 2;
                        keys = 0;
                    }
                }
                // Ball sprites are drawn from history, so the moved cue ball is copied into the
                // frame being shown.
                history[historyIndex][0] = balls[0][0];
                history[historyIndex][1] = balls[0][1];
                history[historyIndex][32] = 0;
            }
            switch (turnState) {
                case 0:
                    // Two-player games pause 25 frames with the player caption when the player
                    // changes.
                    if (gameMode == 1 && currentPlayer != lastPlayer) {
                        stateTimer = 25;
                    } else {
                        stateTimer = 0;
                    }
                    turnState = 1;
                    redraw = true;
                    break;
                case 1:
                    stateTimer--;
                    if (stateTimer < 0) {
                        // After a potted cue ball the next shooter gets ball in hand (state 11).
                        if (shotResult == 4) {
                            savedCamera = cameraMode;
                            turnState = 11;
                            stateTimer = 25;
                        } else {
                            turnState = 2;
                        }
                        redraw = true;
                    }
                    break;
                case 2: {
                    shotResult = 0;
                    shotPower = 0;
                    // Potting percentages
                    if (stats[0] > 0) {
                        // 7 potting turns in 20 shots give 35.
                        stats[4] = stats[2] * 100 / stats[0];
                    } else {
                        stats[4] = 0;
                    }
                    if (stats[1] > 0) {
                        stats[5] = stats[3] * 100 / stats[1];
                    } else {
                        stats[5] = 0;
                    }
                    // Counts the player's remaining balls; with none left the black becomes the
                    // target.
                    int remaining = 0;
                    targetType = playerSides[currentPlayer];
                    for (int i = 1; i < 16; i++) {
                        if (balls[i][16] != 0 && (targetType < 0 && balls[i][12] != 3 || balls[i][12] == targetType)) {
                            remaining++;
                        }
                    }
                    if (remaining == 0) {
                        targetType = 3;
                    }
                    lastPlayer = currentPlayer;
                    // The computer waits aiSettings[8] frames in state 7 before choosing its shot.
                    if (gameMode == 0 && currentPlayer == 1) {
                        redraw = true;
                        stateTimer = aiSettings[8];
                        turnState = 7;
                    } else {
                        turnState = 3;
                    }
                    redraw = true;
                    break;
                }
                case 3:
                    // Select opens the spin panel (4), back the pause menu.
                    if ((keys & 48) != 0) {
                        turnState = 4;
                        redraw = true;
                        keys = 0;
                    }
                    if ((keys & 64) != 0) {
                        menuSel = 0;
                        prevTurnState = turnState;
                        turnState = 16;
                        redraw = true;
                    }
                    break;
                case 4:
                    // Spin selection, kept inside a circle of radius 8
                    if ((keys & 1) != 0) {
                        spinYRaw--;
                        // The clamp keeps (spinX, spinY) inside a circle of radius 8: with
                        // spinX = 6, spinY can go to isqrt(28) = 5.
                        spinY = spinYRaw;
                        int limit = -isqrt(64 - spinX * spinX);
                        if (spinY < limit) {
                            spinY = limit;
                            spinYRaw = limit;
                        }
                    }
                    if ((keys & 2) != 0) {
                        spinYRaw++;
                        spinY = spinYRaw;
                        int limit = isqrt(64 - spinX * spinX);
                        if (spinY > limit) {
                            spinY = limit;
                            spinYRaw = limit;
                        }
                    }
                    if ((keys & 4) != 0) {
                        spinXRaw++;
                        spinX = spinXRaw;
                        int limit = isqrt(64 - spinY * spinY);
                        if (spinX > limit) {
                            spinX = limit;
                            spinXRaw = limit;
                        }
                    }
                    if ((keys & 8) != 0) {
                        spinXRaw--;
                        spinX = spinXRaw;
                        int limit = -isqrt(64 - spinY * spinY);
                        if (spinX < limit) {
                            spinX = limit;
                            spinXRaw = limit;
                        }
                    }
                    // Select goes on to power (5), back returns to aiming.
                    if ((keys & 48) != 0) {
                        turnState = 5;
                        keys = 0;
                    }
                    if ((keys & 64) != 0) {
                        turnState = 3;
                        keys = 0;
                    }
                    break;
                case 5:
                    if ((keys & 48) != 0) {
                        turnState = 6;
                        powerRamp = 0;
                        shotPower = 0;
                        keys = 0;
                    }
                    if ((keys & 64) != 0) {
                        turnState = 4;
                        keys = 0;
                    }
                    break;
                case 6:
                    // Power builds up until the key is pressed again
                    if ((keys & 48) != 0) {
                        // Stopped by the player: the charge is divided by 4, with at least 2.
                        // Example: stopped after 17 frames, when 0 + 1 + ... + 16 = 136, gives 34.
                        shotPower /= 4;
                        if (shotPower < 2) {
                            shotPower = 2;
                        }
                        turnState = 10;
                        keys = 0;
                        break;
                    }
                    shotPower += powerRamp;
                    powerRamp++;
                    if (powerRamp > 16) {
                        powerRamp = 16;
                    }
                    // Left alone the charge passes 240 on the 24th frame (136 + 7 × 16 = 248) and
                    // fires with 62.
                    if (shotPower >= 240) {
                        shotPower /= 4;
                        turnState = 10;
                    }
                    break;
                case 7:
                    if ((keys & 64) != 0) {
                        menuSel = 0;
                        prevTurnState = turnState;
                        turnState = 16;
                        redraw = true;
                        break;
                    }
                    stateTimer--;
                    // After the delay chooseShot sets the aim, shown for 25 frames in state 8
                    // before the shot.
                    if (stateTimer == 0) {
                        chooseShot();
                        cueAngle = bestAngle;
                        redraw = true;
                        stateTimer = 25;
                        turnState = 8;
                    }
                    break;
                case 8:
                    if ((keys & 64) != 0) {
                        menuSel = 0;
                        prevTurnState = turnState;
                        turnState = 16;
                        redraw = true;
                        break;
                    }
                    stateTimer--;
                    if (stateTimer == 0) {
                        turnState = 10;
                    }
                    break;
                case 10:
                    // Take the shot
                    if (gameMode == 0 && currentPlayer == 1) {
                        redraw = true;
                        if (cueInHand) {
                            shotPower = 60;
                        } else {
                            if (bestBall < 0) {
                                shotPower = 60;
                            } else {
                                // Cut power grows with the pocket distance and doubles for a
                                // straight shot (cost near 0). Example: ball 100 units from the
                                // pocket, cost 0, cue ball 160 units away: 4 + 160 / 16 + 200 / 16
                                // = 4 + 10 + 12 = 26.
                                int cutPower = isqrt(bestPocketDist) * (256 + (256 - (bestCost >> 8))) >> 8;
                                shotPower = 4 + (isqrt(bestDistance) >> 4) + (cutPower >> 4);
                            }
                            // aiSettings[4] is a signed power bias. The random part is 0..63 modulo
                            // its size, applied only above power 8.
                            if (aiSettings[4] != 0 && shotPower > 8) {
                                if (aiSettings[4] < 0) {
                                    shotPower -= (random.nextInt() & 0x3f) % -aiSettings[4];
                                } else {
                                    shotPower += (random.nextInt() & 0x3f) % aiSettings[4];
                                }
                            }
                        }
                        // Computer power is capped at 60.
                        if (shotPower >= 60) {
                            shotPower = 60;
                        }
                        spinX = 0;
                        spinY = 0;
                        spinXRaw = 0;
                        spinYRaw = 0;
                    }
                    playSound(0);
                    stats[0 + currentPlayer]++;
                    // Power scaled by 42/60: 60 becomes 42 and 62 becomes 43.
                    shotPower = shotPower * 42 / 60;
                    aimAngle = -cueAngle & 511;
                    // Spin scales with power: spinX 8 at power 42 stores 42 * 8 * 64 / 35 = 614.
                    balls[0][10] = shotPower * spinX * 64 / 35;
                    balls[0][11] = shotPower * spinY * 64 / 35;
                    balls[0][6] = sinTable[aimAngle & 511];
                    balls[0][7] = sinTable[(aimAngle + 128) & 511];
                    // Velocity is the shot direction (sin, cos of aimAngle) times power.
                    balls[0][2] = sinTable[aimAngle & 511] * shotPower;
                    balls[0][3] = sinTable[(aimAngle + 128) & 511] * shotPower;
                    // Clears the cushion-touch flags that the bad-break test counts.
                    for (int i = 0; i < 16; i++) {
                        balls[i][18] = 0;
                    }
                    spinX = 0;
                    spinY = 0;
                    spinXRaw = 0;
                    spinYRaw = 0;
                    ballsMoving = 1;
                    pocketTimer = 0;
                    camPhase = 0;
                    prevPhase = -1;
                    // historyHead -1 makes the next frame's simulation run ahead from frame 0, and
                    // playback starts at frame 0.
                    turnState = 12;
                    historyIndex = 0;
                    historyHead = -1;
                    pocketedCount = 0;
                    firstHit = -1;
                    break;
                case 16: {
                    // Pause menu
                    if ((keys & 48) != 0) {
                        playSound(2);
                        keys = 0;
                        // Pause menu rows: 0 resume, 1 restart (challenge) or stats, 2 challenge
                        // info or quit confirm, 3 quit (challenge only). lastItem matches the rows
                        // drawPauseMenu shows.
                        switch (menuSel) {
                            case 0:
                                turnState = prevTurnState;
                                break;
                            case 1:
                                if (gameMode == 2) {
                                    // Challenge restart: re-racks and shows the level description
                                    // again (18).
                                    resetTable();
                                    turnState = 18;
                                    break;
                                }
                                menuSel = 0;
                                // Statistics screen (25), which returns here.
                                turnState = 25;
                                break;
                            case 2:
                                if (gameMode == 2) {
                                    // Challenge description shown from the pause menu (19, then
                                    // 21), which returns here.
                                    turnState = 19;
                                    break;
                                }
                                turnState = 17;
                                break;
                            case 3:
                                turnState = 17;
                                break;
                            default:
                                break;
                        }
                    }
                    int lastItem;
                    if (gameMode == 2) {
                        lastItem = 3;
                    } else {
                        lastItem = 2;
                    }
                    if ((keys & 4) != 0 && menuSel > 0) {
                        menuSel--;
                        keys = 0;
                    }
                    if ((keys & 8) != 0 && menuSel < lastItem) {
                        menuSel++;
                        keys = 0;
                    }
                    break;
                }
                case 17:
                    if ((keys & 48) != 0) {
                        playSound(2);
                        keys = 0;
                        // Quit confirmed: setState(5) releases the game assets, so the rest of
                        // this frame must not run.
                        setState(5);
                        return;
                    }
                    if ((keys & 64) != 0) {
                        playSound(2);
                        keys = 0;
                        turnState = 16;
                    }
                    break;
                case 20:
                    if ((keys & 48) != 0) {
                        playSound(2);
                        keys = 0;
                        // After the challenge description play starts with state 0.
                        turnState = 0;
                    }
                    break;
                case 21:
                    if ((keys & 48) != 0) {
                        playSound(2);
                        keys = 0;
                        turnState = 16;
                    }
                    break;
                case 22:
                    if ((keys & 48) != 0) {
                        playSound(2);
                        keys = 0;
                        // Challenge failed: select retries the level, back quits to the menu.
                        resetTable();
                        turnState = 18;
                    }
                    if ((keys & 64) != 0) {
                        playSound(2);
                        keys = 0;
                        setState(5);
                        return;
                    }
                    break;
                case 23:
                    endTimer--;
                    // After 10 frames shows the cleared box (24); sound 3 is an empty slot.
                    if (endTimer < 0) {
                        playSound(3);
                        turnState = 24;
                    }
                    break;
                case 24:
                    if ((keys & 48) != 0) {
                        keys = 0;
                        // Select moves to the next level and saves progress; after level 11 the
                        // game returns to the menu.
                        level++;
                        if (level > maxReached) {
                            maxReached = level;
                        }
                        saveSettings();
                        if (level == 12) {
                            setState(5);
                            return;
                        }
                        resetTable();
                        turnState = 18;
                    }
                    break;
                case 25:
                    // Scrolls the statistics: menuSel is the first of the 12 rows shown, 0..6.
                    if ((keys & 4) != 0 && menuSel > 0) {
                        menuSel--;
                        keys = 0;
                    }
                    if ((keys & 8) != 0 && menuSel < 6) {
                        menuSel++;
                        keys = 0;
                    }
                    if ((keys & 48) != 0) {
                        keys = 0;
                        menuSel = 0;
                        turnState = 16;
                    }
                    break;
                case 26:
                    // Who-breaks screen: select gives the breaker ball in hand.
                    if ((keys & 48) != 0) {
                        keys = 0;
                        savedCamera = cameraMode;
                        stateTimer = 25;
                        turnState = 11;
                        redraw = true;
                    }
                    break;
                case 27:
                    // Choosing a ball group after potting both kinds on an open table
                    if ((keys & 4) != 0 && menuSel > 0) {
                        menuSel--;
                        keys = 0;
                    }
                    if ((keys & 8) != 0 && menuSel < 1) {
                        menuSel++;
                        keys = 0;
                    }
                    if ((keys & 48) != 0) {
                        // Moves the potted-ball count to the chosen group: each group ball potted
                        // this shot is taken off and those of the chosen type are put back, so one
                        // of each, counted as 2 earlier, ends as 1.
                        for (int i = 0; i < pocketedCount; i++) {
                            if (pocketedTypes[i] < 2) {
                                stats[6 + currentPlayer]--;
                            }
                            if (pocketedTypes[i] == menuSel) {
                                stats[6 + currentPlayer]++;
                            }
                        }
                        playerSides[currentPlayer] = menuSel;
                        // The other player gets the other group.
                        playerSides[currentPlayer ^ 1] = menuSel ^ 1;
                        keys = 0;
                        cameraMode = savedCamera;
                        turnState = 0;
                    }
                    break;
                default:
                    break;
            }
            if (cameraMode == 0) {
                // Top-down view of the whole table
                viewTilt = tiltPresets[cameraMode];
                cameraDist = 7208960;
                cameraX = 0;
                cameraY = 0;
                viewYaw = 0;
            } else {
                viewTilt = tiltPresets[cameraMode];
                cameraDist = 1966080;
                // Close views centre on the cue ball and look along the cue.
                cameraX = balls[0][0] >> 16;
                cameraY = balls[0][1] >> 16;
                viewYaw = cueAngle;
            }
        }
        if (ballsMoving != 0 && turnState == 12) {
            // Simulate the shot; the first frame runs ahead so playback can trail the simulation
            int steps;
            // The first frame of a shot runs 29 steps (28 down to 0), so simulation leads playback
            // by 28 frames in the 32-frame ring; later frames run one step each, keeping the lead
            // until the balls stop.
            if (historyHead < 0) {
                steps = 28;
            } else {
                steps = 0;
            }
            for (; steps >= 0; steps--) {
                historyHead++;
                if (historyHead == 32) {
                    historyHead = 0;
                }
                // Clears the pot flag for the frame being written.
                history[historyHead][32] = 0;
                ballsMoving = 0;
                for (int b = 0; b < 16; b++) {
                    if (balls[b][16] != 0) {
                        // Rolling friction
                        balls[b][2] = balls[b][2] * 125 >> 7;
                        balls[b][3] = balls[b][3] * 125 >> 7;
                        if (b == 0) {
                            // Spin wears off
                            if (balls[b][10] > 0) {
                                // Spin falls by 2 per step toward 0 on each axis.
                                balls[b][10] -= 2;
                                if (balls[b][10] < 0) {
                                    balls[b][10] = 0;
                                }
                            }
                            if (balls[b][10] < 0) {
                                balls[b][10] += 2;
                                if (balls[b][10] > 0) {
                                    balls[b][10] = 0;
                                }
                            }
                            if (balls[b][11] > 0) {
                                balls[b][11] -= 2;
                                if (balls[b][11] < 0) {
                                    balls[b][11] = 0;
                                }
                            }
                            if (balls[b][11] < 0) {
                                balls[b][11] += 2;
                                if (balls[b][11] > 0) {
                                    balls[b][11] = 0;
                                }
                            }
                        }
                        int speedX = balls[b][2];
                        int speedY = balls[b][3];
                        if (speedX < 0) {
                            speedX = -speedX;
                        }
                        if (speedY < 0) {
                            speedY = -speedY;
                        }
                        // Below half a unit per step on both axes (32768 in 16.16) a ball stops.
                        if (speedX < 32768 && speedY < 32768) {
                            balls[b][2] = 0;
                            balls[b][3] = 0;
                        } else {
                            ballsMoving = 1;
                        }
                    }
                }
                // Four passes each move every ball by a quarter of its velocity ((v >> 8) * 256 >>
                // 2) and then resolve contacts.
                for (int pass = 3; pass >= 0; pass--) {
                    int timeLeft = 65536;
                    if (timeLeft > 256) {
                        for (int b = 0; b < 16; b++) {
                            if (balls[b][16] != 0) {
                                balls[b][4] = (balls[b][2] >> 8) * (timeLeft >> 8) >> 2;
                                balls[b][5] = (balls[b][3] >> 8) * (timeLeft >> 8) >> 2;
                                // The old position is kept so a contact can rewind the move.
                                balls[b][8] = balls[b][0];
                                balls[b][9] = balls[b][1];
                                balls[b][0] += balls[b][4];
                                balls[b][1] += balls[b][5];
                                // Pocketing: corner pockets at the ends, middle pockets on the sides
                                if (balls[b][0] < -5767168 || balls[b][0] > 5767168) {
                                    int pocket;
                                    // Past x ±88 a ball drops in a corner when beyond y ±188, and
                                    // in a side pocket when past the cushion line x ±94 within 9
                                    // units of y = 0. Pockets are 0..2 on the negative-x side and
                                    // 3..5 on the other, with y > 188 adding 0, the side 1 and y <
                                    // -188 adding 2; camPhase = pocket + 2 picks its camera.
                                    if (balls[b][0] > 5767168) {
                                        pocket = 3;
                                    } else {
                                        pocket = 0;
                                    }
                                    if (balls[b][1] < -12320768) {
                                        history[historyHead][32] = 1;
                                        pocketedTypes[pocketedCount] = balls[b][12];
                                        pocketedCount++;
                                        // Off the table: later passes skip it and history records
                                        // Integer.MIN_VALUE for it.
                                        balls[b][16] = 0;
                                        pocket += 2;
                                        camPhase = pocket + 2;
                                        pocketTimer = 42;
                                        // Any pot ends the break state.
                                        cueInHand = false;
                                    } else if (balls[b][1] > 12320768) {
                                        history[historyHead][32] = 1;
                                        pocketedTypes[pocketedCount] = balls[b][12];
                                        pocketedCount++;
                                        balls[b][16] = 0;
                                        camPhase = pocket + 2;
                                        pocketTimer = 42;
                                        cueInHand = false;
                                    } else if ((balls[b][0] < -6160384 || balls[b][0] > 6160384) && balls[b][1] > -589824
                                            && balls[b][1] < 589824) {
                                        history[historyHead][32] = 1;
                                        pocketedTypes[pocketedCount] = balls[b][12];
                                        pocketedCount++;
                                        balls[b][16] = 0;
                                        pocket++;
                                        camPhase = pocket + 2;
                                        pocketTimer = 42;
                                        cueInHand = false;
                                    }
                                }
                            }
                        }
                        int hitKind = -1;
                        int hitBall = 0;
                        int otherBall = 0;
                        int again;
                        // Step back to the earliest cushion or ball contact until no overlap is left
                        do {
                            again = 0;
                            // latest is the largest rewind needed, i.e. the contact that happened
                            // earliest in the pass. All balls are rewound by it and the loop
                            // repeats until nothing crosses a cushion or overlaps; the contact of
                            // the last rewind is then answered. Rewinds are in 1/65536 of the
                            // pass, capped at a whole pass.
                            int latest = -1;
                            int kind = -1;
                            int first = 0;
                            int second = 0;
                            for (int b = 0; b < 16; b++) {
                                if (balls[b][16] != 0) {
                                    if (balls[b][0] < -6160384) {
                                        int t;
                                        // t, in 1/2048 of this pass's move, starts at the
                                        // overshoot divided by the move and rises until the
                                        // rewound ball is back on the line; << 5 converts to
                                        // 1/65536. Example: an overshoot of a quarter of the move
                                        // starts at t = 512, a rewind of 16384.
                                        for (t = (balls[b][0] - -6160384 << 11) / balls[b][4]; balls[b][0]
                                                - (balls[b][4] * t >> 11) < -6160384; t++) {}
                                        int back = t << 5;
                                        if (back > 65536) {
                                            back = 65536;
                                        }
                                        if (back > latest) {
                                            latest = back;
                                            first = b;
                                            kind = 0;
                                        }
                                    }
                                    if (balls[b][0] > 6160384) {
                                        int t;
                                        for (t = (balls[b][0] - 6160384 << 11) / balls[b][4]; balls[b][0]
                                                - (balls[b][4] * t >> 11) > 6160384; t++) {}
                                        int back = t << 5;
                                        if (back > 65536) {
                                            back = 65536;
                                        }
                                        if (back > latest) {
                                            latest = back;
                                            first = b;
                                            kind = 1;
                                        }
                                    }
                                    if (balls[b][1] < -12713984) {
                                        int t;
                                        for (t = (balls[b][1] - -12713984 << 11) / balls[b][5]; balls[b][1]
                                                - (balls[b][5] * t >> 11) < -12713984; t++) {}
                                        int back = t << 5;
                                        if (back > 65536) {
                                            back = 65536;
                                        }
                                        if (back > latest) {
                                            latest = back;
                                            first = b;
                                            kind = 2;
                                        }
                                    }
                                    if (balls[b][1] > 12713984) {
                                        int t;
                                        for (t = (balls[b][1] - 12713984 << 11) / balls[b][5]; balls[b][1]
                                                - (balls[b][5] * t >> 11) > 12713984; t++) {}
                                        int back = t << 5;
                                        if (back > 65536) {
                                            back = 65536;
                                        }
                                        if (back > latest) {
                                            latest = back;
                                            first = b;
                                            kind = 3;
                                        }
                                    }
                                    for (int o = b + 1; o < 16; o++) {
                                        if (balls[o][16] != 0) {
                                            int ddx = balls[b][0] - balls[o][0] >> 10;
                                            int ddy = balls[b][1] - balls[o][1] >> 10;
                                            // Overlap: centres closer than 12 units, the same test
                                            // as isFreeSpot.
                                            if (ddx * ddx + ddy * ddy < 589824) {
                                                // Since o > b, the cue ball is always b when
                                                // involved.
                                                if (b == 0 && firstHit < 0) {
                                                    firstHit = balls[o][12];
                                                }
                                                // Binary search for the moment of contact
                                                int lo = 0;
                                                int prev = 0;
                                                int hi = 2048;
                                                int mid = 2048;
                                                // lo is a rewind that still overlaps and hi one that
                                                // is clear; halving from 2048 until mid repeats
                                                // takes about 11 steps, and hi, the smallest clear
                                                // rewind found, is used.
                                                while (mid != prev) {
                                                    prev = mid;
                                                    mid = lo + (hi - lo >> 1);
                                                    int sx = balls[b][0] - (balls[b][4] * mid >> 11)
                                                            - (balls[o][0] - (balls[o][4] * mid >> 11)) >> 10;
                                                    int sy = balls[b][1] - (balls[b][5] * mid >> 11)
                                                            - (balls[o][1] - (balls[o][5] * mid >> 11)) >> 10;
                                                    if (sx * sx + sy * sy < 589824) {
                                                        lo = mid;
                                                        continue;
                                                    }
                                                    hi = mid;
                                                }
                                                int back = hi << 5;
                                                if (back > latest) {
                                                    latest = back;
                                                    first = b;
                                                    kind = 4;
                                                    second = o;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (kind != -1) {
                                for (int b = 0; b < 16; b++) {
                                    if (balls[b][16] != 0) {
                                        // Every ball is rewound, not just the pair, so all stay in
                                        // step; 4-5 then hold the part of the move actually made.
                                        balls[b][0] -= balls[b][4] * (latest >> 5) >> 11;
                                        balls[b][1] -= balls[b][5] * (latest >> 5) >> 11;
                                        balls[b][4] = balls[b][0] - balls[b][8];
                                        balls[b][5] = balls[b][1] - balls[b][9];
                                    }
                                }
                                hitBall = first;
                                hitKind = kind;
                                otherBall = second;
                                again = 1;
                            }
                        } while (again == 1);
                        if (hitKind != -1) {
                            int a = hitBall;
                            int o = otherBall;
                            // The rest of the sub-step after a contact is not re-simulated. The
                            // next sub-step carries on from the rewound positions.
                            switch (hitKind) {
                                case 0:
                                    // Reverses the x component and keeps 54/64 of both (about
                                    // 84%): velocity (-64, 32) off this cushion becomes (54, 27).
                                    balls[a][18] = 1;
                                    balls[a][2] = -balls[a][2];
                                    balls[a][2] = balls[a][2] * 54 >> 6;
                                    balls[a][3] = balls[a][3] * 54 >> 6;
                                    break;
                                case 1:
                                    balls[a][18] = 1;
                                    balls[a][2] = -balls[a][2];
                                    balls[a][2] = balls[a][2] * 54 >> 6;
                                    balls[a][3] = balls[a][3] * 54 >> 6;
                                    break;
                                case 2:
                                    balls[a][18] = 1;
                                    // Same as the side cushions, reversing the y component.
                                    balls[a][3] = -balls[a][3];
                                    balls[a][2] = balls[a][2] * 54 >> 6;
                                    balls[a][3] = balls[a][3] * 54 >> 6;
                                    break;
                                case 3:
                                    balls[a][18] = 1;
                                    balls[a][3] = -balls[a][3];
                                    balls[a][2] = balls[a][2] * 54 >> 6;
                                    balls[a][3] = balls[a][3] * 54 >> 6;
                                    break;
                                case 4: {
                                    // Exchange the velocity along the line of centres
                                    int nx = (balls[a][0] - balls[o][0]) / 12;
                                    int ny = (balls[a][1] - balls[o][1]) / 12;
                                    int rvx = balls[a][2] - balls[o][2];
                                    int rvy = balls[a][3] - balls[o][3];
                                    // A hard enough hit (relative speed squared, scaled down, at
                                    // least 128) also ends the break state.
                                    if (cueInHand && (rvx >> 8) * (rvx >> 8) + (rvy >> 8) * (rvy >> 8) >> 16 >= 128) {
                                        cueInHand = false;
                                    }
                                    int impulse = (nx >> 4) * (rvx >> 4) + (ny >> 4) * (rvy >> 4) >> 8;
                                    balls[o][2] += (nx >> 4) * (impulse >> 4) >> 8;
                                    balls[o][3] += (ny >> 4) * (impulse >> 4) >> 8;
                                    balls[a][2] -= (nx >> 4) * (impulse >> 4) >> 8;
                                    balls[a][3] -= (ny >> 4) * (impulse >> 4) >> 8;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Spin takes effect on the cue ball's first contact
                            if (a == 0 && (balls[a][10] != 0 || balls[a][11] != 0)) {
                                // Spin 10 adds along the shot direction stored in 6-7 and spin 11
                                // across it; both are cleared so spin acts once.
                                balls[a][2] += balls[a][6] * balls[a][10] + balls[a][7] * balls[a][11] >> 6;
                                balls[a][3] += balls[a][7] * balls[a][10] - balls[a][6] * balls[a][11] >> 6;
                                balls[a][10] = 0;
                                balls[a][11] = 0;
                            }
                        }
                    }
                }
                for (int b = 0; b < 16; b++) {
                    if (balls[b][16] != 0) {
                        // Writes the finished step into the history ring for playback.
                        history[historyHead][b * 2 + 0] = balls[b][0];
                        history[historyHead][b * 2 + 1] = balls[b][1];
                    } else {
                        history[historyHead][b * 2 + 0] = Integer.MIN_VALUE;
                    }
                }
                // Stops running ahead once the balls are still; playback then catches up.
                if (ballsMoving == 0) {
                    break;
                }
            }
            g.drawImage(frame, 0, 0, 20);
        }
        if (turnState == 12) {
            // Camera follows the balls during the shot
            if (pocketTimer > 0) {
                pocketTimer--;
            } else if (ballsMoving == 1) {
                if (history[historyIndex][1] < 0) {
                    camPhase = 0;
                    pocketTimer = 10;
                } else {
                    camPhase = 1;
                    pocketTimer = 10;
                }
            }
            // On a phase change in a close view, phases 0 and 1 use a wider view (distance 75,
            // tilt -60) and pocket phases the close one; the preset supplies yaw and look-at
            // point.
            if (prevPhase != camPhase && cameraMode != 0) {
                if (camPhase < 2) {
                    cameraDist = 4915200;
                    viewTilt = -60;
                } else {
                    cameraDist = 1966080;
                    viewTilt = tiltPresets[cameraMode];
                }
                viewYaw = cameraPresets[camPhase * 3 + 0];
                cameraX = cameraPresets[camPhase * 3 + 1];
                cameraY = cameraPresets[camPhase * 3 + 2];
                redraw = true;
            }
        }
        // While aiming in a close view the table is drawn straight to the screen each frame
        // because the view turns with the cue; otherwise it is drawn once into frame and copied
        // until redraw is set.
        if (cameraMode != 0 && turnState == 3) {
            g.setColor(3381725);
            g.fillRect(0, 0, 128, 128);
            renderTriangles(DirectUtils.getDirectGraphics(g), tableData, viewTilt, viewYaw, cameraX, cameraY, rotated);
        } else {
            if (redraw) {
                frameGraphics.setColor(3381725);
                frameGraphics.fillRect(0, 0, 128, 128);
                renderTriangles(DirectUtils.getDirectGraphics(frameGraphics), tableData, viewTilt, viewYaw, cameraX, cameraY, 0);
                redraw = false;
            }
            g.drawImage(frame, 0, 0, 20);
        }
        vibrate();
        // A pot in the frame shown plays the pot sound and queues vibration; the flag is cleared
        // so it plays once.
        if (history[historyIndex][32] != 0) {
            history[historyIndex][32] = 0;
            playSound(1);
            vibraTicks = 2;
        }
        int cmx = cameraX;
        int cmy = cameraY;
        int sinTilt = sinTable[viewTilt & 511] >> 8;
        int cosTilt = sinTable[(viewTilt + 128) & 511] >> 8;
        int sinYaw = sinTable[viewYaw & 511] >> 2;
        int cosYaw = sinTable[(viewYaw + 128) & 511] >> 2;
        int maxBucket = 0;
        int minBucket = 64;
        // Project the balls and sort them into depth buckets
        for (int l = 0; l < 16; l++) {
            if (history[historyIndex][l * 2 + 0] != Integer.MIN_VALUE) {
                // Positions are rounded to whole units and projected like mesh vertices at height
                // 0.
                int dx = (history[historyIndex][l * 2 + 0] + 32768 >> 16) - cmx;
                int dy = (history[historyIndex][l * 2 + 1] + 32768 >> 16) - cmy;
                int rx = dx * sinYaw - dy * cosYaw >> 8;
                int sx = dx * cosYaw + dy * sinYaw;
                int wz = 0;
                int sy = rx * cosTilt + wz * sinTilt;
                int depth = rx * sinTilt - wz * cosTilt + cameraDist;
                if (depth > 524288) {
                    // Size shrinks with depth, 1536 / (depth >> 14) clamped to 2..24, the range
                    // the sprite tables cover; at the close distance of 30 units a ball at the
                    // look-at point is 1536 / 120 = 12 pixels.
                    int size = 1536 / (depth >> 14);
                    if (size > 24) {
                        size = 24;
                    }
                    if (size < 2) {
                        size = 2;
                    }
                    int px = sx * 128 / depth + 64 - (size >> 1);
                    // Lifts the sprite by an amount taken from the tilt and size so the ball rests
                    // on the table surface.
                    int lift = (-sinTable[viewTilt & 511] * size >> 17) + (size >> 1);
                    int py = sy * 128 / depth + 64 - lift;
                    balls[l][13] = px;
                    balls[l][14] = py;
                    balls[l][15] = size;
                    balls[l][17] = depth;
                    // Shadows only in close views and only for sizes over 8, which matches the
                    // entries in shadowData.
                    if (size > 8 && cameraMode != 0) {
                        int d = 24 - size << 2;
                        int shadowY = py + (size - (shadowData[d + 1] & 255) + 2);
                        g.setClip(px, shadowY, shadowData[d + 0] & 255, shadowData[d + 1] & 255);
                        g.drawImage(shadowImage, px - (shadowData[d + 2] & 255), shadowY - (shadowData[d + 3] & 255), 20);
                    }
                    int bucket;
                    // Top-down: sprites are one pixel larger and the bucket is the ball index, so
                    // drawing from the highest bucket down puts the cue ball last, on top. Close
                    // views bucket by depth >> 19, 8 units per bucket, 64 buckets.
                    if (cameraMode == 0) {
                        balls[l][15]++;
                        bucket = l;
                    } else {
                        bucket = depth >> 19;
                    }
                    int prev = -1;
                    // Keeps each bucket's list in falling depth, so farther balls are drawn first.
                    for (int k2 = bucketHead[bucket]; k2 >= 0 && balls[k2][17] > depth; k2 = balls[k2][19]) {
                        prev = k2;
                    }
                    if (prev < 0) {
                        balls[l][19] = bucketHead[bucket];
                        bucketHead[bucket] = l;
                    } else {
                        balls[l][19] = balls[prev][19];
                        balls[prev][19] = l;
                    }
                    if (bucket > maxBucket) {
                        maxBucket = bucket;
                    }
                    if (bucket < minBucket) {
                        minBucket = bucket;
                    }
                }
            }
        }
        // Draw the balls back to front
        for (int bucket = maxBucket; bucket >= minBucket; bucket--) {
            if (bucketHead[bucket] >= 0) {
                int l2 = bucketHead[bucket];
                bucketHead[bucket] = -1;
                do {
                    int bx = balls[l2][13];
                    int by = balls[l2][14];
                    int size = balls[l2][15];
                    Image ballImg;
                    if (balls[l2][12] == 0) {
                        ballImg = ballRed;
                    } else if (balls[l2][12] == 1) {
                        ballImg = ballYellow;
                    } else if (balls[l2][12] == 2) {
                        ballImg = ballWhite;
                    } else {
                        ballImg = ballBlack;
                    }
                    g.setClip(bx, by, size, size);
                    int d2 = 24 - size << 2;
                    // Clips to the sprite size and shifts the image strip to that size's frame.
                    g.drawImage(ballImg, bx - (ballInfo[d2 + 2] & 255), by - (ballInfo[d2 + 3] & 255), 20);
                    l2 = balls[l2][19];
                } while (l2 >= 0);
            }
        }
        // States 3-8 are aiming and the computer's turn, which draw the cue; in the others
        // playback advances during a shot and the shot is judged once it catches up.
        if (turnState != 3 && turnState != 7 && turnState != 8 && turnState != 4 && turnState != 5 && turnState != 6) {
            if (turnState == 12) {
                historyIndex++;
                if (historyIndex == 32) {
                    historyIndex = 0;
                }
                // Playback caught up with the simulation: the shot is over
                if (historyIndex == historyHead) {
                    // Solo: only pots and fouls count; a potted cue ball gives ball in hand at
                    // once and the black ends the game.
                    if (gameMode == 3) {
                        int potted = 0;
                        for (int i = 0; i < pocketedCount; i++) {
                            if (playerSides[0] >= 0 && pocketedTypes[i] == targetType || playerSides[0] < 0 && pocketedTypes[i] < 2) {
                                potted++;
                            }
                        }
                        if (potted != 0) {
                            turnPots++;
                            stats[2 + currentPlayer]++;
                            stats[6 + currentPlayer] += potted;
                        }
                        int fault = 0;
                        for (int i = 0; i < pocketedCount; i++) {
                            // fault < 5 keeps a black (5) from being lowered to a cue-ball foul.
                            if (fault < 5 && pocketedTypes[i] == 2) {
                                fault = 4;
                            }
                            if (pocketedTypes[i] == 3) {
                                fault = 5;
                            }
                        }
                        if (fault != 0) {
                            shotResult = fault;
                            freeTurn = 0;
                            stateTimer = 50;
                            redraw = true;
                            if (fault == 4) {
                                placeCueBall();
                                savedCamera = cameraMode;
                                turnState = 11;
                                stateTimer = 25;
                                redraw = true;
                            } else {
                                stateTimer = 50;
                                redraw = true;
                                turnState = 15;
                            }
                        } else {
                            turnState = 0;
                        }
                    } else if (gameMode == 2) {
                        // Challenge: a legal black counts as legal play, and any foul fails the
                        // level (22).
                        int result = classifyTurn();
                        if (result == 6) {
                            result = 0;
                        }
                        if (result != 0) {
                            redraw = true;
                            turnState = 22;
                        } else {
                            // Counts balls still needed: every non-cue ball on an open table,
                            // otherwise the player's group and the black. None left clears the
                            // level and may set a new best.
                            int left = 0;
                            for (int i = 1; i < 16; i++) {
                                if (balls[i][16] != 0 && balls[i][12] != 2
                                        && (playerSides[currentPlayer] < 0 || balls[i][12] == playerSides[currentPlayer] || balls[i][12] == 3)) {
                                    left++;
                                }
                            }
                            if (left == 0) {
                                if (shotCount < bestShots[level]) {
                                    bestShots[level] = shotCount;
                                }
                                redraw = true;
                                endTimer = 10;
                                turnState = 23;
                            } else if (shotCount >= parTable[level] && !noLimit) {
                                redraw = true;
                                turnState = 22;
                            } else {
                                turnState = 0;
                                shotCount++;
                            }
                        }
                    } else {
                        // Modes 0 and 1.
                        int badBreak = 0;
                        int potted = 0;
                        for (int i = 0; i < pocketedCount; i++) {
                            if (playerSides[0] >= 0 && pocketedTypes[i] == targetType || playerSides[0] < 0 && pocketedTypes[i] < 2) {
                                potted++;
                            }
                        }
                        if (potted != 0) {
                            turnPots++;
                            stats[2 + currentPlayer]++;
                            stats[6 + currentPlayer] += potted;
                        } else if (breakShot) {
                            // A break must drive at least four balls to a cushion
                            int cushionBalls = 0;
                            for (int i = 1; i < 16; i++) {
                                if (balls[i][18] != 0) {
                                    cushionBalls++;
                                }
                            }
                            if (cushionBalls < 4) {
                                badBreak = 1;
                            }
                        }
                        int result;
                        // A bad break skips classification, so breakShot stays set for the
                        // re-rack.
                        if (badBreak != 0) {
                            result = 7;
                        } else {
                            result = classifyTurn();
                            breakShot = false;
                        }
                        if (result != 0) {
                            // A legal black (6) wins: it is no foul.
                            if (result != 6) {
                                stats[8 + currentPlayer]++;
                            }
                            shotResult = result;
                            freeTurn = 0;
                            stateTimer = 50;
                            redraw = true;
                            // A legal black wins (15), a bad break re-racks (14), and every other
                            // code is a foul (13).
                            if (result == 6) {
                                turnState = 15;
                            } else if (result == 7) {
                                turnState = 14;
                            } else {
                                turnState = 13;
                            }
                        } else {
                            turnState = 0;
                            // Only a turn with no pots passes play. After a foul the free turn
                            // (freeTurn) is kept once, so the same player shoots again.
                            if (pocketedCount == 0) {
                                if (freeTurn == 0) {
                                    if (turnPots > stats[10 + currentPlayer]) {
                                        stats[10 + currentPlayer] = turnPots;
                                    }
                                    turnPots = 0;
                                    currentPlayer ^= 1;
                                }
                                freeTurn = 0;
                            } else if (playerSides[0] < 0) {
                                // Open table: the potted balls decide the groups
                                int mask = 0;
                                for (int i = 0; i < pocketedCount; i++) {
                                    if (pocketedTypes[i] == 0) {
                                        mask |= 1;
                                    }
                                    if (pocketedTypes[i] == 1) {
                                        mask |= 2;
                                    }
                                }
                                // One group potted: the shooter takes it (mask - 1) and the other
                                // player the opposite. Both: the computer picks at random, a human
                                // chooses in state 27 in the top-down view.
                                if (mask == 1 || mask == 2) {
                                    playerSides[currentPlayer] = mask - 1;
                                    playerSides[currentPlayer ^ 1] = mask - 1 ^ 1;
                                } else if (mask == 3) {
                                    if (gameMode == 0 && currentPlayer == 1) {
                                        int pick = random.nextInt() >> 7 & 1;
                                        for (int i = 0; i < pocketedCount; i++) {
                                            if (pocketedTypes[i] < 2) {
                                                stats[6 + currentPlayer]--;
                                            }
                                            if (pocketedTypes[i] == pick) {
                                                stats[6 + currentPlayer]++;
                                            }
                                        }
                                        playerSides[currentPlayer] = pick;
                                        playerSides[currentPlayer ^ 1] = pick ^ 1;
                                        turnState = 0;
                                    } else {
                                        menuSel = 0;
                                        turnState = 27;
                                        savedCamera = cameraMode;
                                        cameraMode = 0;
                                        redraw = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Draw the cue
            g.setClip(0, 0, 128, 128);
            DirectGraphics dir = DirectUtils.getDirectGraphics(g);
            // Top-down: three parallel lines make a thick cue from a tip beside the cue ball
            // outward along cueAngle, with offsets taken from sinTable values >> 16.
            if (cameraMode == 0) {
                int size = balls[0][15];
                int centerX = balls[0][13] + (size >> 1);
                int centerY = balls[0][14] + (size >> 1);
                int tipX = centerX + (sinTable[cueAngle] * size >> 16);
                int tipY = centerY + (sinTable[(cueAngle + 128) & 511] * size >> 16);
                int buttX = tipX + (sinTable[cueAngle] * 80 >> 16);
                int buttY = tipY + (sinTable[(cueAngle + 128) & 511] * 80 >> 16);
                g.setColor(10057506);
                g.drawLine(tipX, tipY, buttX, buttY);
                g.drawLine(tipX + 1, tipY, buttX + 1, buttY);
                g.drawLine(tipX, tipY + 1, buttX + 1, buttY + 1);
            } else {
                // Close views: the cue mesh is drawn in camera space with yaw 256, offset by
                // shotPower / 8 so it moves as power builds.
                renderTrianglesPlain(dir, cueData, viewTilt, 256, 0, 0, shotPower / 4 >> 1);
            }
        }
        drawHud(g, 1);
        switch (turnState) {
            case 1:
                if (gameMode == 1 && currentPlayer != lastPlayer) {
                    g.setClip(0, 0, 128, 128);
                    // Player caption during the two-player changeover pause.
                    menu.drawCaption(g, 9 + currentPlayer, 64, 32);
                }
                break;
            case 3:
                g.setClip(0, 0, 128, 128);
                // Soft key icons while aiming.
                g.drawImage(leftButton, 2, 127, 36);
                g.drawImage(menuButton, 126, 127, 40);
                break;
            case 4: {
                // Spin panel
                int panelW = 34;
                int color = tableColor;
                int red = color >> 16 & 255;
                int green = color >> 8 & 255;
                int blue = color >> 0 & 255;
                g.setColor(color);
                g.setClip(128 - panelW, 0, panelW, 128);
                g.fillRect(128 - panelW, 0, panelW, 128);
                g.drawImage(spinImage, 99, 39, 20);
                g.setColor(red >> 1, green >> 1, blue >> 1);
                g.drawLine(128 - panelW, 0, 128 - panelW, 128);
                g.drawLine(127, 0, 127, 128);
                int ballW = 24;
                int ballX = 128 - ballW - 5;
                // The panel's cue ball is centred vertically; the dot shows spin, spinY moving it
                // sideways and spinX up, matching the keys used in state 4.
                int ballY = 128 - ballW >> 1;
                g.drawImage(cueBall, ballX - (ballInfo[2] & 255), ballY - (ballInfo[3] & 255), 20);
                int dotX = ballX + ((ballW >> 1) - 1 + spinY);
                int dotY = ballY + ((ballW >> 1) - spinX);
                g.setColor(0);
                g.fillRect(dotX - 1, dotY - 1, 3, 3);
                break;
            }
            case 5: {
                // Power panel before charging
                int panelW = 34;
                int color = tableColor;
                int red = color >> 16 & 255;
                int green = color >> 8 & 255;
                int blue = color >> 0 & 255;
                g.setColor(color);
                g.setClip(128 - panelW, 0, panelW, 128);
                g.fillRect(128 - panelW, 0, panelW, 128);
                g.drawImage(powerImage, 98, 48, 20);
                g.setColor(red >> 1, green >> 1, blue >> 1);
                g.drawLine(128 - panelW, 0, 128 - panelW, 128);
                g.drawLine(127, 0, 127, 128);
                int ballW = 24;
                int ballX = 128 - ballW - 5;
                int ballY = 128 - (ballW * 2 + 40) >> 1;
                g.drawImage(cueBall, ballX - (ballInfo[2] & 255), ballY - (ballInfo[3] & 255), 20);
                g.setClip(0, 0, 128, 128);
                g.setColor(16711680);
                // Red mark 60 pixels below the ball; while charging the cue image moves down by
                // shotPower / 4, reaching 62 pixels at 248.
                g.fillRect(ballX + (ballW >> 1) - 8, ballY + ballW + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                g.fillRect(ballX + (ballW >> 1) - 2 + 2, ballY + ballW + 2 + 4, 4, 128);
                g.drawImage(cueImage, ballX + (ballW >> 1) - 2, ballY + ballW + 2, 20);
                break;
            }
            case 6: {
                // Power panel while charging: the cue is pulled back
                int panelW = 34;
                int color = tableColor;
                int red = color >> 16 & 255;
                int green = color >> 8 & 255;
                int blue = color >> 0 & 255;
                g.setColor(color);
                g.setClip(128 - panelW, 0, panelW, 128);
                g.fillRect(128 - panelW, 0, panelW, 128);
                g.drawImage(powerImage, 98, 48, 20);
                g.setColor(red >> 1, green >> 1, blue >> 1);
                g.drawLine(128 - panelW, 0, 128 - panelW, 128);
                g.drawLine(127, 0, 127, 128);
                int ballW = 24;
                int ballX = 128 - ballW - 5;
                int ballY = 128 - (ballW * 2 + 40) >> 1;
                g.drawImage(cueBall, ballX - (ballInfo[2] & 255), ballY - (ballInfo[3] & 255), 20);
                g.setClip(0, 0, 128, 128);
                g.setColor(16711680);
                g.fillRect(ballX + (ballW >> 1) - 8, ballY + ballW + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                g.fillRect(ballX + (ballW >> 1) - 2 + 2, ballY + ballW + 2 + shotPower / 4 + 4, 4, 128);
                g.drawImage(cueImage, ballX + (ballW >> 1) - 2, ballY + ballW + 2 + shotPower / 4, 20);
                break;
            }
            case 7:
            case 8:
                g.setClip(0, 0, 128, 128);
                g.drawImage(menuButton, 126, 127, 40);
                break;
            case 11: {
                g.setClip(0, 0, 128, 128);
                g.drawImage(leftButton, 2, 127, 36);
                // The placement arrows appear only for a human in the top-down view.
                if (gameMode == 0 && currentPlayer == 1 || cameraMode != 0) {
                    break;
                }
                // Marker around the cue ball being placed
                int cbX = balls[0][13];
                int cbY = balls[0][14];
                int cbW = balls[0][15];
                g.setGrayScale(255);
                drawHorizontalArrow(g, cbX - 3, cbY, cbW - 1, -1);
                drawHorizontalArrow(g, cbX + cbW + 1, cbY, cbW - 1, 1);
                drawVerticalArrow(g, cbX, cbY - 3, cbW - 1, -1);
                drawVerticalArrow(g, cbX, cbY + cbW + 1, cbW - 1, 1);
                break;
            }
            case 13:
                // Foul
                g.setClip(0, 0, 128, 128);
                menu.drawCaption(g, 0, 64, 32);
                stateTimer--;
                // After 50 frames play passes in modes 0 and 1. Nothing hit, wrong ball first or
                // wrong pot (1-3) give the next player a free turn. A potted cue ball (4) is
                // respotted by placeCueBall, and state 0 then leads to ball in hand because
                // shotResult is 4. An early black (5) goes to state 15, which names currentPlayer,
                // here the opponent.
                if (stateTimer == 0) {
                    if (gameMode != 3 && gameMode != 2) {
                        if (turnPots > stats[10 + currentPlayer]) {
                            stats[10 + currentPlayer] = turnPots;
                        }
                        turnPots = 0;
                        currentPlayer ^= 1;
                    }
                    if (shotResult != 1 && shotResult != 2 && shotResult != 3) {
                        if (shotResult == 4) {
                            if (gameMode != 3 && gameMode != 2) {
                                freeTurn = 1;
                            }
                            placeCueBall();
                            // Copies the respotted cue ball into the frame shown.
                            history[historyIndex][0] = balls[0][0];
                            history[historyIndex][1] = balls[0][1];
                            history[historyIndex][32] = 0;
                            turnState = 0;
                            redraw = true;
                            break;
                        }
                        if (shotResult == 5) {
                            stateTimer = 50;
                            turnState = 15;
                        }
                        break;
                    }
                    freeTurn = 1;
                    turnState = 0;
                }
                break;
            case 14:
                // Bad break: re-rack for the other player
                g.setClip(0, 0, 128, 128);
                menu.drawCaption(g, 11, 64, 32);
                stateTimer--;
                // After 50 frames the other player re-racks with a free turn, and shotResult 4
                // gives them ball in hand.
                if (stateTimer == 0) {
                    turnPots = 0;
                    currentPlayer ^= 1;
                    resetTable();
                    freeTurn = 1;
                    shotResult = 4;
                    turnState = 0;
                    redraw = true;
                }
                break;
            case 15:
                // Game over
                g.setClip(0, 0, 128, 128);
                menu.drawCaption(g, 1, 64, 32);
                if (gameMode != 3) {
                    if (currentPlayer == 0) {
                        menu.drawCaption(g, 2, 64, 48);
                    } else {
                        menu.drawCaption(g, 3, 64, 48);
                    }
                }
                stateTimer--;
                if (stateTimer == 0) {
                    // Beating the computer on the highest unlocked table unlocks the next one and
                    // saves.
                    if (gameMode == 0 && currentPlayer == 0 && currentTable == unlocked) {
                        unlocked++;
                        saveSettings();
                    }
                    // setState releases the game assets, so the frame must end here.
                    setState(5);
                    return;
                }
                break;
            case 16:
                g.setClip(0, 0, 128, 128);
                menu.drawPauseMenu(g, gameMode, menuSel);
                break;
            case 17:
                g.setClip(0, 0, 128, 128);
                menu.drawCaption(g, 8, 64, 32);
                menu.drawYesNoKeys(g);
                break;
            case 18:
                // Lays out the level text once, then shows it before play (20) or from the pause
                // menu (21).
                menu.layoutDescription(level, 120);
                menuSel = 0;
                turnState = 20;
                break;
            case 19:
                menu.layoutDescription(level, 120);
                menuSel = 0;
                turnState = 21;
                break;
            case 20:
            case 21:
                g.setClip(0, 0, 128, 128);
                menu.drawChallengeInfo(g, level, menuSel, 4, 16, 120);
                break;
            case 22:
                g.setClip(0, 0, 128, 128);
                menu.drawChallengeFailed(g, level, 4, 16, 120);
                break;
            case 24:
                g.setClip(0, 0, 128, 128);
                menu.drawChallengeCleared(g, level, 4, 16, 120);
                break;
            case 25:
                g.setClip(0, 0, 128, 128);
                menu.drawStats(g, menuSel, 4, 120);
                break;
            case 26:
                g.setClip(0, 0, 128, 128);
                menu.drawCaption(g, 4 + currentPlayer, 64, 32);
                menu.drawCaption(g, 6 + currentPlayer, 64, 48);
                menu.drawStartKey(g);
                break;
            case 27:
                g.setClip(0, 0, 128, 128);
                menu.drawChoice(g, variant, menuSel);
                break;
            default:
                break;
        }
        frameCount++;
    }

    /**
     * Two steps: release what the old state loaded, then set up the new one. Only state 6 holds
     * game assets, so every move out of play goes through releaseAssets.
     */
    private void setState(int s) {
        loadFailed = 0;
        switch (state) {
            case 0:
                splashImage = null;
                System.gc();
                break;
            case 1:
                System.gc();
                break;
            case 2:
                titleImage = null;
                System.gc();
                break;
            case 3:
                menu.releaseImages();
                break;
            case 6:
                // Leaving gameplay: free the game assets
                releaseAssets();
                break;
            default:
                break;
        }
        state = s;
        switch (state) {
            case 0:
                // Splash and title time themselves from this in paint.
                stateStart = (int) System.currentTimeMillis();
                break;
            case 1:
                stateStart = (int) System.currentTimeMillis();
                break;
            case 2:
                stateStart = (int) System.currentTimeMillis();
                break;
            case 3:
                menu.loadImages();
                break;
            case 4:
            case 5:
                // Loading screens count frames from 0 in paint.
                stateStart = 0;
                break;
            case 6:
                loadAssets();
                // If loading threw, the round setup is skipped.
                if (loadFailed == 0) {
                    initRound();
                    currentPlayer = 0;
                    if (gameMode == 2) {
                        turnState = 18;
                    } else if (gameMode == 3) {
                        savedCamera = cameraMode;
                        turnState = 11;
                    } else {
                        // Modes 0 and 1 pick the breaker at random and show the who-breaks screen
                        // (26).
                        currentPlayer = random.nextInt() >> 5 & 1;
                        turnState = 26;
                    }
                    // Equal to currentPlayer so the first turn shows no changeover caption.
                    lastPlayer = currentPlayer;
                    stateTimer = 25;
                    redraw = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads everything play needs; the table mesh comes before its colours and before the
     * projection arrays sized from it. Any exception sets loadFailed.
     */
    private void loadAssets() {
        try {
            frame = Image.createImage(128, 128);
            frameGraphics = frame.getGraphics();
            // Lengths are in bytes: 2048 bytes give 512 ints and 4080 give 1020.
            sinTable = readInts("/sintab.bin", 2048);
            tableData = readInts("/pooltable.bin", 4080);
            tempTable = readInts("/tc" + variant + ".bin", 648);
            // Table colours for the chosen variant
            System.arraycopy(tempTable, 0, tableData, tableData[3], tableData[tableData[0] + 1]);
            tempTable = null;
            challengeData = readInts("/chal.bin", 1440);
            cueData = readInts("/cue.bin", 160);
            cueImage = Image.createImage("/cue.png");
            menuButton = Image.createImage("/gm.png");
            leftButton = Image.createImage("/gs.png");
            spinImage = Image.createImage("/spin.png");
            powerImage = Image.createImage("/power.png");
            byte[] iconPal = readBytes("/iconspal.bin", 58);
            byte[] iconPixels = readBytes("/icons.png", 233);
            int iconVariant;
            // Variant 3 uses the second icon chunk and the blue image for group 0.
            if (variant == 3) {
                iconVariant = 1;
            } else {
                iconVariant = 0;
            }
            iconImage = loadSpriteChunk(iconPixels, iconPal, 233, iconVariant);
            if (variant != 3) {
                ballRed = Image.createImage("/red.png");
            } else {
                ballRed = Image.createImage("/blue.png");
            }
            ballYellow = Image.createImage("/yellow.png");
            ballWhite = Image.createImage("/white.png");
            ballBlack = Image.createImage("/black.png");
            cueBall = Image.createImage("/cueball.png");
            ballInfo = readBytes("/ball.bin", 96);
            byte[] shadPal = readBytes("/shadpals.bin", 48);
            // One shadow palette chunk per variant.
            shadowImage = loadSpriteChunk(readBytes("/shadow.png", 228), shadPal, 228, variant);
            shadowData = readBytes("/shadow.bin", 68);
            spriteInfo = readBytes("/icons.bin", 28);
            atanTable = new short[1032];
            short[] atanSrc = readShorts("/atan.bin", 64);
            // atanSrc holds base and step pairs for the eight segments in shorts 0..15, the shared
            // step bits in 16..23, and the diagonal entries in 24..31, copied to 1024..1031.
            System.arraycopy(atanSrc, 24, atanTable, 1024, 8);
            int row = 0;
            int dstOff = 0;
            while (row < 16) {
                fillAngleTable(atanSrc, atanSrc[row], dstOff, atanSrc[row + 1]);
                row += 2;
                dstOff += 128;
            }
            // First face colour, used for the panel backgrounds.
            tableColor = tableData[tableData[3]];
            int numVerts = tableData[tableData[0] + 0];
            // Three ints per table-mesh vertex.
            screenXY = new int[numVerts * 3];
            camCoords = new int[numVerts * 3];
            textBuf = new char[6];
            bucketHead = new int[64];
            // 34 ints per frame: 16 x, y pairs, the pot flag at 32, and one more.
            history = new int[32][34];
            balls = new int[16][20];
            pocketedTypes = new int[16];
        } catch (Exception ex) {
            loadFailed = 1;
        }
    }

    /**
     * Big-endian, unlike the little-endian data files; writeInt is its inverse.
     */
    private int readInt(byte[] buf, int off) {
        return (buf[off + 0] & 255) << 24 | (buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | buf[off + 3] << 0 & 255;
    }

    private void writeInt(byte[] buf, int off, int v) {
        buf[off + 0] = (byte) ((v >> 24) & 255);
        buf[off + 1] = (byte) ((v >> 16) & 255);
        buf[off + 2] = (byte) ((v >> 8) & 255);
        buf[off + 3] = (byte) ((v >> 0) & 255);
    }

    /**
     * Reads the store's first record into buffer. If the store does not exist openRecordStore
     * throws and the defaults stay; an exception part way leaves the fields read so far.
     */
    private void loadSettings() {
        RecordStore rs = null;
        int i = 0;
        try {
            // false: the store is not created when missing.
            rs = RecordStore.openRecordStore("dd3dpool", false);
            byte[] buf = buffer;
            rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId(), buf, 0);
            int off = 0;
            flags = readInt(buf, off);
            off += 4;
            tableColorSetting = readInt(buf, off);
            off += 4;
            unlocked = readInt(buf, off);
            off += 4;
            maxReached = readInt(buf, off);
            off += 4;
            // Record layout: flags, tableColorSetting, unlocked, maxReached, then 12 best shot
            // counts. 16 ints, 64 bytes.
            while (i < 12) {
                bestShots[i] = readInt(buf, off);
                off += 4;
                i++;
            }
        } catch (Exception ignored) {
        }
        // Closed whether or not the read worked.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rewrites the store from scratch: the old store is deleted and a new one holds one 1024-byte
     * record, of which the first 64 bytes carry the values. Failures are ignored.
     */
    private void saveSettings() {
        RecordStore rs = null;
        System.gc();
        byte[] buf = buffer;
        int off = 0;
        writeInt(buf, off, flags);
        off += 4;
        writeInt(buf, off, tableColorSetting);
        off += 4;
        writeInt(buf, off, unlocked);
        off += 4;
        writeInt(buf, off, maxReached);
        off += 4;
        for (int i = 0; i < 12; i++) {
            writeInt(buf, off, bestShots[i]);
            off += 4;
        }
        try {
            RecordStore.deleteRecordStore("dd3dpool");
        } catch (Exception ignored) {
        }
        try {
            rs = RecordStore.openRecordStore("dd3dpool", true);
            // Writes the whole shared buffer, not just the 64 bytes filled above.
            rs.addRecord(buf, 0, 1024);
        } catch (Exception ignored) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Game loop: one repaint per iteration. serviceRepaints makes each frame finish before the next
     * one starts, and each pass takes at least 60 ms, which gives the frame counts of play their
     * meaning on a phone.
     */
    public void run() {
        long next = 0;
        while (thread != null) {
            try {
                // next is set before the frame is drawn, so drawing time counts toward the 60 ms;
                // the sleep is at least 1 ms.
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            } catch (Exception ignored) {
            }
            next = System.currentTimeMillis() + 60;
            repaint();
            serviceRepaints();
            // When the canvas is hidden (e.g. incoming call) the game pauses on its next frame
            if (!isShown()) {
                keys = 0;
                outer.hidden = true;
            }
            // Quit from the menu: ends the loop and destroys the MIDlet.
            if (quitRequested) {
                stopGame();
                outer.notifyDestroyed();
            }
        }
    }

    /**
     * Applies a pending state first, so state changes and their loading happen at the start of a
     * paint, then draws the current state.
     */
    public void paint(Graphics g) {
        if (!ready) {
            return;
        }
        if (pendingState >= 0) {
            setState(pendingState);
            pendingState = -1;
        }
        switch (state) {
            case 0:
                g.drawImage(splashImage, 0, 0, 20);
                // Splash for 2 seconds, then the title.
                if (((int) System.currentTimeMillis()) - stateStart > 2000) {
                    pendingState = 2;
                }
                break;
            case 2:
                g.drawImage(titleImage, 0, 0, 20);
                g.setFont(smallFont);
                g.setGrayScale(255);
                g.drawString("Cargando...", 64, 127, 33);
                if (((int) System.currentTimeMillis()) - stateStart > 2000) {
                    pendingState = 3;
                }
                break;
            case 3:
                // keys is cleared after each menu frame, so a held key acts once in the menu.
                menu.frame(g, keys);
                keys = 0;
                break;
            case 4:
            case 5:
                // Loading screen in the variant's colour with a text shadow one pixel down and
                // right.
                g.setColor(bgColors[variant]);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                g.drawString("Cargando...", 64 + 1, 48 + 1, 17);
                g.setGrayScale(255);
                g.drawString("Cargando...", 64, 48, 17);
                // Wait a few frames so the loading screen is shown before loading
                stateStart++;
                // On the fourth frame state 4 goes on to play (6) and state 5 back to the menu
                // (3).
                if (stateStart == 4) {
                    if (state == 4) {
                        pendingState = 6;
                        break;
                    }
                    pendingState = 3;
                }
                break;
            case 6:
                updateAndRender(g);
                break;
            default:
                break;
        }
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        // Any release clears all action bits.
        keys = 0;
    }

    public void keyPressed(int keyCode) {
        // Only the latest key counts: a second press replaces the first.
        keys = keyMap[keyCode & 255] & 255;
    }

    // Menus and in-game text boxes, driven by the page and text tables in /menu.bin
    class Menu {
        private PoolCanvas owner;

        /**
         * 0 and 1 small plain, 2 medium bold; section and text records name a font by this index.
         */
        private Font[] fonts;

        private int[] fontHeights;

        /**
         * The whole menu resource: a directory of tables of texts, option groups, pages and
         * sections, read by readInt and entryOffset.
         */
        private byte[] menuData;

        /**
         * Scratch for one label or line, 128 chars.
         */
        private char[] charBuf;

        /**
         * Per-row values (option index or check state) while a page is open, cleared on each page
         * change and filled by handleEvent; wrapText also stores line lengths here.
         */
        private int[] values;

        private int currentPage;

        /**
         * First row drawn when the list scrolls.
         */
        private int firstRow;

        private int selRow;

        /**
         * 1 when the text or row list does not fit, which shows the scroll hint.
         */
        private int scrollable;

        private int targetPage;

        private int rowCount;

        /**
         * Offset of the page's 4-byte row records.
         */
        private int rowTable;

        /**
         * Section whose rows can be selected; sectionPtr is its 18-byte record.
         */
        private int activeSection;

        private int sectionPtr;

        /**
         * Widest check-box row label, used to line up the boxes.
         */
        private int checkRowWidth;

        /**
         * Y offset of each row in the list, plus one past the last, for scrolling.
         */
        private short[] rowOffsets;

        private int itemCount;

        /**
         * Offset of the page's 4-byte item records.
         */
        private int itemTable;

        private Image bgImage;

        private Image checkBoxImage;

        private Image infoImage;

        private Image[] menuImages;

        /**
         * First line shown of a text item.
         */
        private int scrollOffset;

        public int lineCount;

        /**
         * drawPage draws only when this is set.
         */
        public boolean dirty;

        /**
         * Extra frames to keep redrawing.
         */
        public int repaintDelay;

        /**
         * 16 table previews: 0..7 as stored, 8..15 with the locked palette patched in.
         */
        private byte[][] previewBytes;

        private byte[][] paletteBytes;

        private Image previewImage;

        /**
         * Byte lengths: 0..7 for the preview images, 8..15 for their palette patches.
         */
        private int[] imageSizes;

        private int[] challengeData;

        /**
         * RGB colour per ball type for the challenge miniature: red, yellow, white and black.
         */
        private int[] colorPalette;

        Menu() {
            this.imageSizes = new int[]{1483, 1451, 1439, 1462, 1443, 1482, 1630, 1466, 87, 87, 78, 84, 66, 87, 87, 87};
            this.colorPalette = new int[]{16711680, 16776960, 16777215, 0};
            this.owner = PoolCanvas.this;
            this.fonts = new Font[3];
            this.fontHeights = new int[3];
            this.fonts[0] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.fonts[1] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.fonts[2] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            for (int i = 0; i < 3; i++) {
                this.fontHeights[i] = this.fonts[i].getHeight();
            }
            try {
                // A failed read leaves menuData as readBytes returned it.
                this.menuData = this.owner.readBytes("/menu.bin", 4672);
            } catch (Exception exception) {
            }
            this.values = new int[64];
            this.charBuf = new char[128];
        }

        /**
         * Called when the menu state is entered; loads images, previews and palettes, then opens
         * page 0.
         */
        public void loadImages() {
            try {
                this.bgImage = Image.createImage("/mbg.png");
                this.checkBoxImage = Image.createImage("/mcb.png");
                this.infoImage = Image.createImage("/mys.png");
                this.menuImages = new Image[2];
                this.menuImages[0] = Image.createImage("/mlo.png");
                this.menuImages[1] = Image.createImage("/mtable.png");
                this.previewBytes = new byte[16][];
                this.paletteBytes = new byte[8][];
                for (int i = 0; i < 8; i++) {
                    this.previewBytes[i] = this.owner.readBytes("/0" + (i + 1) + ".png", this.imageSizes[i]);
                    this.paletteBytes[i] = this.owner.readBytes("/0" + (i + 1) + "pal.bin", this.imageSizes[i + 8]);
                }
                // Second copies with the locked-table palette
                for (int i = 0; i < 8; i++) {
                    this.previewBytes[i + 8] = this.owner.readBytes("/0" + (i + 1) + ".png", this.imageSizes[i]);
                    // Chunk 0 of the palette patch overwrites the second copy's palette.
                    this.owner.copyChunk(this.previewBytes[i + 8], this.paletteBytes[i], this.imageSizes[i], 0);
                }
                this.challengeData = this.owner.readInts("/chal.bin", 1440);
            } catch (Exception exception) {
            }
            this.rowOffsets = new short[64];
            // openPage(0, 0) also stores the current selRow in page 0's saved slot.
            openPage(0, 0);
        }

        /**
         * Called when the menu state is left; menuData stays loaded.
         */
        public void releaseImages() {
            this.bgImage = null;
            this.checkBoxImage = null;
            this.infoImage = null;
            this.rowOffsets = null;
            for (int i = 0; i < 2; i++) {
                this.menuImages[i] = null;
            }
            this.menuImages = null;
            this.previewImage = null;
            for (int i = 0; i < 16; i++) {
                this.previewBytes[i] = null;
            }
            this.previewBytes = null;
            for (int i = 0; i < 8; i++) {
                this.paletteBytes[i] = null;
            }
            this.paletteBytes = null;
            this.challengeData = null;
            System.gc();
        }

        /**
         * Little-endian int at a byte offset of menuData.
         */
        private int readInt(int offset) {
            return this.menuData[offset + 0] & 0xFF | (this.menuData[offset + 1] & 0xFF) << 8 | (this.menuData[offset + 2] & 0xFF) << 16 | (this.menuData[offset + 3] & 0xFF) << 24;
        }

        /**
         * menuData starts with a count and then (id, offset) pairs of 8 bytes; returns the offset
         * of table id, or -1. Tables used: 0 texts, 1 option groups, 2 pages, 4 sections.
         */
        private int findEntry(int table) {
            int count = readInt(0);
            for (int i = 0, p = 4; i < count; i++, p += 8) {
                if (readInt(p) == table) {
                    return readInt(p + 4);
                }
            }
            return -1;
        }

        /**
         * A table is a count followed by one offset per entry; returns entry index's offset, or -1
         * past the count.
         */
        private int entryOffset(int index, int table) {
            int i = findEntry(table);
            if (index < readInt(i + 0)) {
                return readInt(i + (index << 2) + 4);
            }
            return -1;
        }

        /**
         * An option group is a count and then text offsets; returns the text offset of option, or
         * -1 when out of range.
         */
        private int groupValue(int group, int option) {
            int i = entryOffset(group, 1);
            if (option < readInt(i + 0)) {
                return readInt(i + (option << 2) + 4);
            }
            return -1;
        }

        private int groupCount(int group) {
            return readInt(entryOffset(group, 1) + 0);
        }

        // Finds the page's text item (type 1); returns its index << 16 | its section offset
        private int findTextItem(int page) {
            int result = -1;
            int row = 0;
            // Walks the items of the page's four sections in order, so row is the item's index in
            // the item table; the last type-1 item wins, paired with its section's record offset
            // (18 bytes per section).
            for (int group = 0; group < 4; group++) {
                int count = this.menuData[page + 6 + group] & 0xFF;
                for (int item = 0; item < count; item++, row++) {
                    int type = this.menuData[this.itemTable + (row << 2) + 1] & 0xFF;
                    if (type == 1) {
                        result = row << 16 | entryOffset(this.menuData[page + 2] & 0xFF, 4) + 4 + (group * 18);
                    }
                }
            }
            return result;
        }

        /**
         * Page record: byte 0 item count, 1 row count, 2 section table id, 3 selectable section, 5
         * saved selection, 6..9 items per section, 10..13 and 14..17 the left and right soft key
         * items, then 4-byte items (text, type, image or target, action) and 4-byte rows (label,
         * type, option group, action).
         */
        private void openPage(int page, int prevPage) {
            // Remember the selection of the page being left
            int prevData = entryOffset(prevPage, 2);
            // Stores the old page's selection in the in-memory page record.
            this.menuData[prevData + 5] = (byte) this.selRow;
            this.currentPage = page;
            this.selRow = 0;
            this.firstRow = 0;
            this.scrollOffset = 0;
            int pageData = entryOffset(page, 2);
            this.itemCount = this.menuData[pageData + 0] & 0xFF;
            this.itemTable = pageData + 18;
            this.rowCount = this.menuData[pageData + 1] & 0xFF;
            this.rowTable = pageData + 18 + this.itemCount * 4;
            this.activeSection = this.menuData[pageData + 3] & 0xFF;
            this.sectionPtr = entryOffset(this.menuData[pageData + 2] & 0xFF, 4) + 4 + this.activeSection * 18;
            this.dirty = true;
            this.repaintDelay = 0;
            // Values restart at 0, then handleEvent(page, 2) fills pages that mirror settings.
            for (int i = 0; i < 64; i++) {
                this.values[i] = 0;
            }
            handleEvent(page, 2);
            layoutPage(page);
        }

        /**
         * Measures the page: wraps its text item and marks it scrollable when it has more lines
         * than fit, then stacks the rows, each font height + 2 pixels, with an extra line for type
         * 4 rows. Example: three rows in a 12-pixel font give offsets 0, 14, 28 and an end of 42.
         */
        private void layoutPage(int page) {
            this.scrollable = 0;
            this.lineCount = 0;
            int textItem = findTextItem(entryOffset(this.currentPage, 2));
            if (textItem >= 0) {
                int index = textItem >> 16;
                int offset = textItem & 65535;
                wrapText(this.fonts[this.menuData[offset + 13]], entryOffset(this.menuData[this.itemTable + (index << 2) + 0] & 0xFF, 0), this.menuData[offset + 16] & 0xFF);
                // Visible lines: the item's area height over font height + 1.
                int visible = (this.menuData[offset + 17] & 0xFF) / (this.fontHeights[this.menuData[offset + 13]] + 1);
                if (this.lineCount > visible) {
                    this.scrollable = 1;
                }
            }
            int y = 0;
            int maxWidth = 0;
            byte font = this.menuData[this.sectionPtr + 13];
            for (int i = 0; i < this.rowCount; i++) {
                int width = textWidth(this.fonts[font], entryOffset(this.menuData[this.rowTable + (i << 2) + 0] & 0xFF, 0));
                if ((this.menuData[this.rowTable + (i << 2) + 1] & 0xFF) == 7 && width > maxWidth) {
                    maxWidth = width;
                }
                this.rowOffsets[i] = (short) y;
                if ((this.menuData[this.rowTable + (i << 2) + 1] & 0xFF) == 4) {
                    y += this.fontHeights[font];
                }
                y += this.fontHeights[font] + 2;
            }
            // The list scrolls when it is taller than the section height + 1.
            if (y > (this.menuData[this.sectionPtr + 17] & 0xFF) + 1) {
                this.scrollable = 1;
            }
            this.checkRowWidth = maxWidth;
            this.rowOffsets[this.rowCount] = (short) y;
        }

        /**
         * Copies up to len bytes as chars, stopping at a zero byte, and draws them; an empty
         * string draws nothing.
         */
        private void drawText(Graphics g, byte[] data, int off, int len, int x, int y, int anchor) {
            for (int i = 0; i < len; i++, off++) {
                if (data[off] == 0) {
                    len = i;
                    break;
                }
                this.charBuf[i] = (char) (data[off] & 0xFF);
            }
            if (len > 0) {
                g.drawChars(this.charBuf, 0, len, x, y, anchor);
            }
        }

        private void drawLabel(Graphics g, int index, int x, int y, int anchor) {
            drawTextAt(g, entryOffset(index, 0), x, y, anchor);
        }

        /**
         * Text record: 2-byte little-endian length, then the bytes.
         */
        private void drawTextAt(Graphics g, int offset, int x, int y, int anchor) {
            int len = this.menuData[offset + 0] & 0xFF | (this.menuData[offset + 1] & 0xFF) << 8;
            drawText(g, this.menuData, offset + 2, len, x, y, anchor);
        }

        private int textWidth(Font font, int offset) {
            int len = this.menuData[offset + 0] & 0xFF | (this.menuData[offset + 1] & 0xFF) << 8;
            int i = 0;
            int t = offset + 2;
            while (i < len) {
                if (this.menuData[t] == 0) {
                    len = i;
                    break;
                }
                this.charBuf[i] = (char) (this.menuData[t] & 0xFF);
                i++;
                t++;
            }
            return font.charsWidth(this.charBuf, 0, len);
        }

        /**
         * Same shape as the canvas's drawHorizontalArrow: h 7 gives columns of 7, 5, 3 and 1.
         */
        private void drawHorizontalArrow(Graphics g, int x, int y, int h, int stride) {
            int w = h;
            while (w > 0) {
                g.drawRect(x, y, 1, w);
                x += stride;
                y++;
                w -= 2;
            }
        }

        // Splits a text into lines that fit width; line lengths go to values[], the count to lineCount
        private void wrapText(Font font, int offset, int width) {
            // Greedy wrap: at each space, newline or the last char the line so far is measured; a
            // space that still fits is remembered, and when the line no longer fits it breaks at
            // the last such space, or cuts the word where it fits if there was none. i goes back
            // to the break so the next line starts after it, and a line ending at a newline gets
            // 65536 ORed into its length.
            width -= 2;
            int len = this.menuData[offset + 0] & 0xFF | (this.menuData[offset + 1] & 0xFF) << 8;
            int start = offset + 2;
            int lineStart = 0;
            int spc = -1;
            int line = 0;
            boolean brk = false;
            for (int i = 0; i < len; i++) {
                char ch = (char) (this.menuData[start + i] & 0xFF);
                if (i == len - 1 || ch == ' ' || ch == '\n') {
                    // Width of the line up to, not including, the current char.
                    int w = font.charsWidth(this.charBuf, 0, i - lineStart);
                    if (i == len - 1) {
                        if (w >= width) {
                            brk = true;
                        }
                    } else if (w < width) {
                        spc = i;
                    } else {
                        brk = true;
                    }
                }
                if (ch == '\n') {
                    brk = true;
                }
                this.charBuf[i - lineStart] = ch;
                if (brk) {
                    if (spc == -1) {
                        // No space to break at: cut the word where it fits
                        for (; font.charsWidth(this.charBuf, 0, i - lineStart + 1) >= width; i--) {
                        }
                        spc = i;
                    }
                    this.values[line] = spc - lineStart + 1;
                    if (ch == '\n') {
                        this.values[line] |= 65536;
                    }
                    lineStart = spc + 1;
                    i = spc;
                    line++;
                    spc = -1;
                    brk = false;
                }
            }
            // Whatever is left after the last break is the final line.
            if (len - lineStart > 0) {
                this.values[line] = len - lineStart;
                line++;
            }
            this.lineCount = line;
        }

        /**
         * Redraws only when dirty, or for repaintDelay more frames. Order: background, scroll
         * hint, soft key labels, then each section with its clip, optional fill, items, and for
         * the selectable section its rows from firstRow down.
         */
        private void drawPage(Graphics g) {
            if (this.repaintDelay > 0) {
                this.repaintDelay--;
                this.dirty = true;
            }
            if (this.dirty) {
                this.dirty = false;
                int pageData = entryOffset(this.currentPage, 2);
                g.drawImage(this.bgImage, 0, 0, 20);
                g.setColor(0, 0, 0);
                if (this.scrollable != 0) {
                    g.drawImage(this.infoImage, 64, 128, 33);
                }
                g.setColor(255, 255, 255);
                g.setFont(this.fonts[0]);
                // Soft key labels
                for (int t = 0; t < 2; t++) {
                    // A negative id means no soft key on that side.
                    byte id = this.menuData[pageData + 10 + (t << 2)];
                    if (id >= 0) {
                        if (t == 0) {
                            drawLabel(g, id, 1, 127, 36);
                        } else {
                            drawLabel(g, id, 127, 127, 40);
                        }
                    }
                }
                int section = entryOffset(this.menuData[pageData + 2] & 0xFF, 4);
                int num = readInt(section);
                section += 4;
                int list = 0;
                for (int i = 0; i < num; i++, section += 18) {
                    int anchor = this.menuData[section + 12] & 0xFF;
                    int font = this.menuData[section + 13] & 0xFF;
                    int x = this.menuData[section + 14] & 0xFF;
                    int y = this.menuData[section + 15] & 0xFF;
                    int width = this.menuData[section + 16] & 0xFF;
                    int height = this.menuData[section + 17] & 0xFF;
                    g.setClip(x, y, width, height);
                    // Section record: int 0 fill colour (negative for none), int 4 text colour,
                    // int 8 selected colour; bytes 12 anchor, 13 font, 14..17 x, y, width and
                    // height.
                    int clr = readInt(section + 0);
                    if (clr >= 0) {
                        g.setColor(clr);
                        g.fillRect(x, y, width, height);
                    }
                    g.setColor(readInt(section + 4));
                    g.setFont(this.fonts[font]);
                    int rx = x;
                    int cx = rx;
                    // The section's Graphics anchor: 17 centres the rows (HCENTER|TOP), 24
                    // right-aligns them (RIGHT|TOP), anything else is left-aligned. cx places the
                    // check boxes 12 pixels left of the widest check row.
                    if (anchor == 17) {
                        rx += width >> 1;
                        cx = rx - (this.checkRowWidth >> 1);
                    } else if (anchor == 24) {
                        rx += width;
                        cx = rx - this.checkRowWidth;
                    } else {
                        rx++;
                    }
                    cx -= 12;
                    int yy = y + 1;
                    // Items in this section, from the page record.
                    int cnt = this.menuData[pageData + 6 + i] & 0xFF;
                    for (int j = 0; j < cnt; j++, list++) {
                        int type = this.menuData[this.itemTable + (list << 2) + 1] & 0xFF;
                        int imageIdx = this.menuData[this.itemTable + (list << 2) + 2] & 0xFF;
                        int text = entryOffset(this.menuData[this.itemTable + (list << 2) + 0] & 0xFF, 0);
                        int action = this.menuData[this.itemTable + 3 + (list << 2)] & 0xFF;
                        int drawn;
                        // An action lets drawItemIcon draw the item; it returns 1 when it took
                        // over the item's own drawing.
                        if (action != 0) {
                            drawn = drawItemIcon(g, this.currentPage, action, text, rx, yy, false);
                        } else {
                            drawn = 0;
                        }
                        if (type == 1) {
                            // Skips scrollOffset lines by summing their lengths, then draws as
                            // many lines as fit.
                            int line = 0;
                            for (int k = 0; k < this.scrollOffset; k++) {
                                line += this.values[k];
                            }
                            int limit = height / (this.fontHeights[font] + 1);
                            for (int k = this.scrollOffset; k < this.lineCount && limit != 0; k++, limit--) {
                                drawText(g, this.menuData, text + line + 2, this.values[k], rx, yy, anchor);
                                line += this.values[k];
                                yy += this.fontHeights[font] + 1;
                            }
                        } else if (type == 2) {
                            if (drawn == 0) {
                                g.drawImage(this.menuImages[imageIdx], rx, yy, anchor);
                            }
                        } else {
                            if (drawn == 0) {
                                g.setGrayScale(0);
                                drawTextAt(g, text, rx, yy, anchor);
                                g.setColor(readInt(section + 4));
                                drawTextAt(g, text, rx, yy, anchor);
                            }
                            yy += this.fontHeights[font] + 1;
                        }
                    }
                    if (i == this.activeSection) {
                        // Selectable rows
                        for (int k = this.firstRow; k < this.rowCount; k++) {
                            int type = this.menuData[this.rowTable + (k << 2) + 1] & 0xFF;
                            int label = this.menuData[this.rowTable + (k << 2) + 0] & 0xFF;
                            int group = this.menuData[this.rowTable + (k << 2) + 2] & 0xFF;
                            int base;
                            // The selected row uses the colour at +8, the others the one at +4.
                            if (k == this.selRow) {
                                base = 8;
                            } else {
                                base = 4;
                            }
                            if (type != 9 && type != 10) {
                                g.setGrayScale(0);
                                // Label with a black copy one pixel down and right, then the row
                                // colour.
                                drawLabel(g, label, rx + 1, yy + 1, anchor);
                                g.setColor(readInt(section + base));
                                drawLabel(g, label, rx, yy, anchor);
                            }
                            if (type == 4 || type == 9) {
                                // Option value between two arrows
                                if (type == 4) {
                                    // Type 4 puts the value on its own line below the label; type
                                    // 9 draws only the value.
                                    yy += this.fontHeights[font];
                                }
                                int offset = groupValue(group, this.values[k]);
                                g.setGrayScale(0);
                                drawTextAt(g, offset, rx + 1, yy + 1, anchor);
                                g.setColor(readInt(section + base));
                                drawTextAt(g, offset, rx, yy, anchor);
                                // Arrows sit half the value's width plus 4 pixels either side of
                                // rx, which is the centre in centred sections.
                                int half = (textWidth(this.fonts[font], offset) + 1) / 2 + 4;
                                drawHorizontalArrow(g, rx - 1 - half, yy + (this.fontHeights[font] - 7) / 2, 7, -1);
                                drawHorizontalArrow(g, rx - 1 + half, yy + (this.fontHeights[font] - 7) / 2, 7, 1);
                            }
                            if (type == 7) {
                                // Check box
                                g.setClip(cx, yy, 10, 128);
                                int ofs;
                                if (k == this.selRow) {
                                    ofs = 20;
                                } else {
                                    ofs = 0;
                                }
                                // checkBoxImage is a strip of 10-pixel frames: frame = value, plus
                                // 2 when selected (offset 20).
                                g.drawImage(this.checkBoxImage, cx - (this.values[k] * 10 + ofs), yy + (this.fontHeights[font] - 10 >> 1), 20);
                                g.setClip(x, y, width, height);
                            }
                            yy += this.fontHeights[font] + 2;
                        }
                    }
                }
            }
        }

        /**
         * id is the offset of a 4-byte item (text, type, target, action); a negative type does
         * nothing, and type 8 stands for the selected row.
         */
        private void activate(int page, int id) {
            byte type = this.menuData[id + 1];
            if (type >= 0) {
                if (type == 8) {
                    id = this.rowTable + (this.selRow << 2);
                    type = this.menuData[id + 1];
                }
                int action = this.menuData[id + 3] & 0xFF;
                if (type == 7) {
                    // Toggles the check box, then runs its action.
                    this.values[this.selRow] ^= 1;
                    runAction(page, action, 0, 0);
                    this.dirty = true;
                } else if (type == 3) {
                    // Page link: runs the action, sends the leave event, plays the click (page 2
                    // plays its own on opening) and opens the target.
                    this.targetPage = this.menuData[id + 2];
                    runAction(page, action, 0, 0);
                    handleEvent(page, 3);
                    if (this.targetPage != 2) {
                        this.owner.playSound(2);
                    }
                    openPage(this.targetPage, page);
                } else {
                    runAction(page, action, 0, 0);
                    this.owner.playSound(2);
                    this.dirty = true;
                }
            }
        }

        /**
         * Keys act in order: combo tracking on page 0, the select and back soft keys, then text
         * scrolling or row navigation.
         */
        private void handleKeys(int keys) {
            // Key sequence on the main page unlocks all tables and challenges
            if (this.currentPage == 0 && keys != 0) {
                // Each press must match the next entry, and any other key restarts the count; the
                // full sequence unlocks all tables (unlocked = 8) and levels (maxReached = 12) and
                // removes the par limit.
                if (keys == this.owner.comboSequence[this.owner.comboIndex]) {
                    this.owner.comboIndex++;
                    if (this.owner.comboSequence[this.owner.comboIndex] == -1) {
                        this.owner.playSound(1);
                        this.owner.comboIndex = 0;
                        this.owner.unlocked = 8;
                        this.owner.maxReached = 12;
                        this.owner.noLimit = true;
                    }
                } else {
                    this.owner.comboIndex = 0;
                }
            }
            int pageData = entryOffset(this.currentPage, 2);
            // Select bits (16 or 32) trigger the left soft item, back (64) the right one.
            if ((keys & 0x30) != 0) {
                activate(this.currentPage, pageData + 10);
            }
            if ((keys & 0x40) != 0) {
                activate(this.currentPage, pageData + 14);
            }
            if (this.rowCount == 0) {
                // Text page: scroll by whole screens
                int textItem = findTextItem(pageData);
                if (textItem >= 0) {
                    int offset = textItem & 0xffff;
                    int visible = (this.menuData[offset + 17] & 0xFF) / (this.fontHeights[this.menuData[offset + 13]] + 1);
                    if ((keys & 4) != 0 && this.scrollOffset > 0) {
                        this.scrollOffset -= visible;
                        this.dirty = true;
                    }
                    if ((keys & 8) != 0 && this.scrollOffset < this.lineCount - visible) {
                        this.scrollOffset += visible;
                        this.dirty = true;
                    }
                }
            } else {
                int type = this.menuData[this.rowTable + (this.selRow << 2) + 1] & 0xFF;
                // Left and right on an option row cycle its value with wraparound and run the
                // row's action with event 1 or 4.
                if (type == 4 || type == 9) {
                    int options = groupCount(this.menuData[this.rowTable + (this.selRow << 2) + 2] & 0xFF);
                    int action = this.menuData[this.rowTable + (this.selRow << 2) + 3] & 0xFF;
                    if ((keys & 1) != 0) {
                        this.values[this.selRow]--;
                        if (this.values[this.selRow] < 0) {
                            this.values[this.selRow] = options - 1;
                        }
                        runAction(this.currentPage, action, 1, this.values[this.selRow]);
                        this.dirty = true;
                    }
                    if ((keys & 2) != 0) {
                        this.values[this.selRow]++;
                        if (this.values[this.selRow] >= options) {
                            this.values[this.selRow] = 0;
                        }
                        runAction(this.currentPage, action, 4, this.values[this.selRow]);
                        this.dirty = true;
                    }
                }
                if ((keys & 4) != 0) {
                    if (this.selRow > 0) {
                        this.selRow--;
                    }
                    if (this.selRow < this.firstRow) {
                        this.firstRow = this.selRow;
                    }
                    this.dirty = true;
                }
                if ((keys & 8) != 0) {
                    if (this.selRow < this.rowCount - 1) {
                        this.selRow++;
                    }
                    // Scrolls until the selected row's bottom fits within the section height + 1.
                    while (this.rowOffsets[this.selRow + 1] - this.rowOffsets[this.firstRow] > (this.menuData[this.sectionPtr + 17] & 0xFF) + 1) {
                        this.firstRow++;
                    }
                    this.dirty = true;
                }
            }
        }

        /**
         * Draws first and handles keys after, so a key's effect shows on the next frame.
         */
        public void frame(Graphics g, int keys) {
            drawPage(g);
            handleKeys(keys);
        }

        // event 2: page opened, event 3: page left
        private void handleEvent(int page, int event) {
            if (page == 3) {
                if (event == 2) {
                    // Settings page (3): the check boxes mirror flag bits 0 (sound) and 1
                    // (vibration), and the option row is tableColorSetting. They are written back
                    // and saved when the page is left.
                    this.values[0] = this.owner.flags & 0x1;
                    this.values[1] = this.owner.flags >> 1 & 0x1;
                    this.values[2] = this.owner.tableColorSetting;
                }
                if (event == 3) {
                    this.owner.flags = this.owner.flags & ~1 | this.values[0];
                    this.owner.flags = this.owner.flags & ~2 | this.values[1] << 1;
                    this.owner.tableColorSetting = this.values[2];
                    this.owner.saveSettings();
                }
            }
            // Opening the table select page releases the old preview before decoding the new one.
            if (page == 2 && event == 2) {
                this.previewImage = null;
                System.gc();
                // Table select page (2): starts on the highest unlocked table, at most 7.
                // previewBytes 8..15 are the same previews with the locked palette, used for tables
                // above unlocked.
                if (this.owner.unlocked <= 7) {
                    this.values[0] = this.owner.unlocked;
                } else {
                    this.values[0] = 7;
                }
                int i;
                if (this.values[0] > this.owner.unlocked) {
                    i = this.values[0] + 8;
                } else {
                    i = this.values[0];
                }
                this.previewImage = Image.createImage(this.previewBytes[i], 0, this.imageSizes[this.values[0]]);
                this.owner.playSound(2);
            }
        }

        // event 0: item activated, 1: option decreased, 4: option increased
        private void runAction(int page, int act, int event, int arg) {
            if (event == 0) {
                // Sound follows its check box at once, so the click after a toggle uses the new
                // setting.
                if (page == 3) {
                    this.owner.flags = this.owner.flags & ~1 | this.values[0];
                }
                if (act == 5 || act == 1 || act == 2 || act == 3) {
                    // A table starts only if unlocked, with that table's AI preset.
                    if (act == 5 && this.values[0] <= this.owner.unlocked) {
                        this.owner.currentTable = this.values[0];
                        for (int i = 0; i < 9; i++) {
                            this.owner.aiSettings[i] = this.owner.tablePresets[this.values[0]][i];
                        }
                        this.owner.gameMode = 0;
                        this.owner.pendingState = 4;
                    }
                    if (act == 1) {
                        this.owner.gameMode = 1;
                        this.owner.pendingState = 4;
                    }
                    if (act == 2) {
                        // From the main menu a challenge starts at level 0 directly only when no
                        // level was reached; page 5 is the level selector.
                        if (page != 5 && this.owner.maxReached == 0) {
                            this.owner.level = 0;
                            this.owner.gameMode = 2;
                            this.owner.pendingState = 4;
                        } else if (page == 5) {
                            this.owner.level = this.values[0];
                            this.owner.gameMode = 2;
                            this.owner.pendingState = 4;
                        }
                    }
                    if (act == 3) {
                        this.owner.gameMode = 3;
                        this.owner.pendingState = 4;
                    }
                    // A table colour setting of 4 means a random variant 0..3. Challenges never use
                    // variant 3.
                    if (this.owner.tableColorSetting == 4) {
                        this.owner.variant = this.owner.random.nextInt() & 3;
                    } else {
                        this.owner.variant = this.owner.tableColorSetting;
                    }
                    if (this.owner.variant == 3 && act == 2) {
                        this.owner.variant = 0;
                    }
                }
                // Saves the settings, then asks run() to quit.
                if (act == 6) {
                    this.owner.saveSettings();
                    this.owner.quitRequested = true;
                }
            }
            if (event == 1) {
                // values[0] already holds the new index (arg) here; tables above unlocked use
                // their locked copy at arg + 8.
                if (act == 5) {
                    this.previewImage = null;
                    System.gc();
                    int i;
                    if (this.values[0] > this.owner.unlocked) {
                        i = arg + 8;
                    } else {
                        i = arg;
                    }
                    this.previewImage = Image.createImage(this.previewBytes[i], 0, this.imageSizes[arg]);
                }
                // Level selector: stepping left past maxReached clamps to it, stepping right past
                // it wraps to 0.
                if (act == 8 && this.values[0] > this.owner.maxReached) {
                    this.values[0] = this.owner.maxReached;
                }
            }
            if (event == 4) {
                if (act == 5) {
                    this.previewImage = null;
                    System.gc();
                    int i;
                    if (this.values[0] > this.owner.unlocked) {
                        i = arg + 8;
                    } else {
                        i = arg;
                    }
                    this.previewImage = Image.createImage(this.previewBytes[i], 0, this.imageSizes[arg]);
                }
                if (act == 8 && this.values[0] > this.owner.maxReached) {
                    this.values[0] = 0;
                }
            }
        }

        // Table preview or challenge layout; returns 1 when it replaces the item's own drawing
        private int drawItemIcon(Graphics g, int page, int act, int text, int x, int y, boolean selected) {
            int drawn = 0;
            // Table preview centred on x (anchor 17).
            if (act == 4) {
                g.drawImage(this.previewImage, x, y, 17);
            }
            // Challenge miniature turned sideways: a ball's stored y (0..400) maps across 86
            // pixels and its x (0..200) down 40, drawn as a 2-pixel dot in its type's colour; a
            // stored (100, 200) lands at (x, y + 25).
            if (act == 7) {
                g.drawImage(this.menuImages[1], x, y, 17);
                int t = this.challengeData[this.values[0]];
                int count = this.challengeData[t];
                t++;
                for (int i = 0; i < count; i++) {
                    int bx = (this.challengeData[t + 1] - 200) * 86 / 400 + x;
                    int by = this.challengeData[t + 0] * 40 / 200 + (y + 5);
                    int palIdx = this.challengeData[t + 2];
                    g.setColor(this.colorPalette[palIdx]);
                    g.fillRect(bx - 1, by - 1, 2, 2);
                    t += 3;
                }
                drawn = 1;
            }
            return drawn;
        }

        /**
         * Wraps the level text (entry 32 + index) to width - 8; the line lengths stay in values
         * for drawChallengeInfo.
         */
        public void layoutDescription(int index, int width) {
            wrapText(this.fonts[1], entryOffset(32 + index, 0), width - 8);
        }

        // Challenge description box with the best shot count
        public void drawChallengeInfo(Graphics g, int index, int firstLine, int x, int top, int w) {
            // Height fits the title, the wrapped lines, the best-shots line and margins; a box
            // that would cover the soft key row moves to y 1.
            int h = 2 + (this.fontHeights[2] + 3) + (this.fontHeights[1] + 1) * this.lineCount + 2 + (this.fontHeights[1] + 1) + 1;
            int y = (128 - h) / 2;
            if (h + y > 128 - this.fontHeights[0]) {
                y = 1;
            }
            g.setGrayScale(0);
            g.fillRoundRect(x + 2, y + 2, w, h, 6, 6);
            g.setGrayScale(255);
            g.fillRoundRect(x, y, w, h, 6, 6);
            g.setClip(x, y, w, h);
            x += 2;
            y += 2;
            g.setGrayScale(0);
            if (firstLine == 0) {
                g.setFont(this.fonts[2]);
                // The title shows only when firstLine is 0; a larger firstLine skips the title and
                // firstLine - 1 lines.
                drawTextAt(g, groupValue(2, index), 64, y, 17);
                y += this.fontHeights[2] + 3;
            }
            if (firstLine > 0) {
                firstLine--;
            }
            g.setFont(this.fonts[1]);
            int base = entryOffset(32 + index, 0);
            int o = 0;
            for (int t = 0; t < firstLine; t++) {
                o += this.values[t];
            }
            for (int t = firstLine; t < this.lineCount; t++) {
                drawText(g, this.menuData, base + o + 2, this.values[t], x, y, 20);
                o += this.values[t];
                y += this.fontHeights[1] + 1;
            }
            y += 2;
            // Best-shots label right-aligned at 63 and its number, one or two digits, left-aligned
            // at 65.
            drawTextAt(g, entryOffset(23, 0), 63, y, 24);
            int best = this.owner.bestShots[index];
            int n = 0;
            if (best > 9) {
                this.charBuf[n] = (char) (best / 10 + 48);
                n++;
            }
            this.charBuf[n] = (char) (best % 10 + 48);
            n++;
            g.drawChars(this.charBuf, 0, n, 65, y, 20);
            g.setClip(0, 0, 128, 128);
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(2, 0), 2, 127, 36);
        }

        public void drawChallengeFailed(Graphics g, int index, int x, int top, int w) {
            // Box with the level title and two message lines (entries 24 and 27), plus both soft
            // key labels.
            int h = 4 + (this.fontHeights[2] + 4) + (this.fontHeights[1] + 1) * 2 + 4;
            int y = (128 - h) / 2;
            g.setGrayScale(0);
            g.fillRoundRect(x + 2, y + 2, w, h, 6, 6);
            g.setGrayScale(255);
            g.fillRoundRect(x, y, w, h, 6, 6);
            x += 4;
            y += 4;
            g.setGrayScale(0);
            g.setFont(this.fonts[2]);
            drawTextAt(g, groupValue(2, index), 64, y, 17);
            y += this.fontHeights[2] + 4;
            g.setFont(this.fonts[1]);
            drawTextAt(g, entryOffset(24, 0), 64, y, 17);
            y += this.fontHeights[1] + 1;
            drawTextAt(g, entryOffset(27, 0), 64, y, 17);
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(9, 0), 2, 127, 36);
            drawTextAt(g, entryOffset(10, 0), 126, 127, 40);
        }

        public void drawChallengeCleared(Graphics g, int index, int x, int top, int w) {
            // Same box as drawChallengeFailed with the cleared texts (25, 26) and one soft key
            // label.
            int h = 4 + (this.fontHeights[2] + 4) + (this.fontHeights[1] + 1) * 2 + 4;
            int y = (128 - h) / 2;
            g.setGrayScale(0);
            g.fillRoundRect(x + 2, y + 2, w, h, 6, 6);
            g.setGrayScale(255);
            g.fillRoundRect(x, y, w, h, 6, 6);
            x += 4;
            y += 4;
            g.setGrayScale(0);
            g.setFont(this.fonts[2]);
            drawTextAt(g, groupValue(2, index), 64, y, 17);
            y += this.fontHeights[2] + 4;
            g.setFont(this.fonts[1]);
            drawTextAt(g, entryOffset(25, 0), 64, y, 17);
            y += this.fontHeights[1] + 1;
            drawTextAt(g, entryOffset(26, 0), 64, y, 17);
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(11, 0), 2, 127, 36);
        }

        // In-game pause menu
        public void drawPauseMenu(Graphics g, int mode, int sel) {
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(0, 0), 2, 127, 36);
            g.setFont(this.fonts[2]);
            // Challenges show four rows (labels 0, 2, 3 and 4 of group 3), other modes three (0, 1
            // and 4); shown counts the visible rows, so sel matches the row numbers used in
            // updateAndRender.
            int h;
            if (mode == 2) {
                h = (this.fontHeights[2] + 1) * 4;
            } else {
                h = (this.fontHeights[2] + 1) * 3;
            }
            int y = (128 - h) / 2;
            int shown = 0;
            for (int i = 0; i < 5; i++) {
                if ((mode != 2 || i != 1) && (mode == 2 || i != 2 && i != 3)) {
                    int label = groupValue(3, i);
                    g.setGrayScale(0);
                    drawTextAt(g, label, 65, y + 1, 17);
                    if (shown == sel) {
                        // The selected row is yellow.
                        g.setColor(16776960);
                    } else {
                        g.setColor(1175227);
                    }
                    drawTextAt(g, label, 64, y, 17);
                    y += this.fontHeights[2] + 1;
                    shown++;
                }
            }
        }

        /**
         * Soft key label for the who-breaks screen.
         */
        public void drawStartKey(Graphics g) {
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(12, 0), 2, 127, 36);
        }

        public void drawYesNoKeys(Graphics g) {
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(9, 0), 2, 127, 36);
            drawTextAt(g, entryOffset(10, 0), 126, 127, 40);
        }

        /**
         * Caption index into option group 4, centred at x with a black copy one pixel down and
         * right.
         */
        public void drawCaption(Graphics g, int index, int x, int y) {
            g.setFont(this.fonts[0]);
            int label = groupValue(4, index);
            g.setGrayScale(0);
            drawTextAt(g, label, x + 1, y + 1, 17);
            g.setGrayScale(255);
            drawTextAt(g, label, x, y, 17);
        }

        // Two-player statistics table
        public void drawStats(Graphics g, int first, int x, int w) {
            g.setClip(0, 0, 128, 128);
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(11, 0), 2, 127, 36);
            // The box fits three label and value pairs; the clip hides the rest, so first scrolls.
            int h = 4 + (this.fontHeights[1] + 1 + this.fontHeights[1] + 3) * 3 + 4;
            int y = (128 - h) / 2;
            g.setGrayScale(0);
            g.fillRoundRect(x + 2, y + 2, w, h, 6, 6);
            g.setGrayScale(255);
            g.fillRoundRect(x, y, w, h, 6, 6);
            x += 4;
            y += 4;
            g.setClip(x, y, w - 8, h - 8);
            g.setGrayScale(0);
            g.setFont(this.fonts[1]);
            for (int k = 0; k < 12; k++) {
                if (k >= first) {
                    if ((k & 1) == 0) {
                        drawTextAt(g, groupValue(5, k >> 1), 64, y, 17);
                        y += this.fontHeights[1] + 1;
                    } else {
                        // "J1:" and "J2:" prefixes with up to three digits: 123 shows as J1:123
                        // and 7 as J1:7.
                        int value1 = this.owner.stats[(k >> 1) * 2 + 0];
                        this.charBuf[0] = 'J';
                        this.charBuf[1] = '1';
                        this.charBuf[2] = ':';
                        int n1 = 3;
                        if (value1 > 99) {
                            this.charBuf[n1] = (char) (value1 / 100 + 48);
                            n1++;
                        }
                        if (value1 > 9) {
                            this.charBuf[n1] = (char) (value1 % 100 / 10 + 48);
                            n1++;
                        }
                        this.charBuf[n1] = (char) (value1 % 10 + 48);
                        n1++;
                        g.drawChars(this.charBuf, 0, n1, 32, y, 17);
                        int value2 = this.owner.stats[(k >> 1) * 2 + 1];
                        this.charBuf[1] = '2';
                        int n2 = 3;
                        if (value2 > 99) {
                            this.charBuf[n2] = (char) (value2 / 100 + 48);
                            n2++;
                        }
                        if (value2 > 9) {
                            this.charBuf[n2] = (char) (value2 % 100 / 10 + 48);
                            n2++;
                        }
                        this.charBuf[n2] = (char) (value2 % 10 + 48);
                        n2++;
                        g.drawChars(this.charBuf, 0, n2, 96, y, 17);
                        y += this.fontHeights[1] + 3;
                    }
                }
            }
        }

        // Ball group choice after an open-table pot
        public void drawChoice(Graphics g, int variant, int sel) {
            g.setGrayScale(255);
            g.setFont(this.fonts[0]);
            drawTextAt(g, entryOffset(0, 0), 2, 127, 36);
            g.setFont(this.fonts[2]);
            // Three rows: label 12 as heading, then the two groups (13 and 14, or 15 for group 0
            // on variant 3, whose group-0 balls use the blue image); rows 1 and 2 highlight for
            // sel 0 and 1.
            int y = (128 - (this.fontHeights[2] + 1) * 3) / 2;
            for (int i = 0; i < 3; i++) {
                int option;
                if (i == 1 && variant == 3) {
                    option = 3;
                } else {
                    option = i;
                }
                int label = groupValue(4, 12 + option);
                g.setGrayScale(0);
                drawTextAt(g, label, 65, y + 1, 17);
                if (i - 1 == sel) {
                    g.setColor(16776960);
                } else {
                    g.setColor(1175227);
                }
                drawTextAt(g, label, 64, y, 17);
                y += this.fontHeights[2] + 1;
            }
        }
    }
}
}
