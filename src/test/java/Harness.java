import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the packaged game in the emulator with no window, as the README's start command does, and
 * reaches into the running MIDlet: its fields, the keys, the screen and what it prints.
 */
public class Harness {
    /** Key codes that the emulator sends for the phone's keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

    /** Lines that the MIDlet and the emulator logged, in order. */
    public final List<String> log = new ArrayList<String>();
    /**
     * The MIDlet's canvas. Every field and method access in this class goes through it.
     */
    public final Object canvas;

    public Harness() throws Exception {
        this(null);
    }

    private Harness(Common emulator) throws Exception {
        // Lines arrive on the emulator's threads, so log is only touched while locked.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                synchronized (log) {
                    log.add(event.getMessage());
                }
            }
        });
        // null starts a fresh headless emulator. Otherwise the running one starts the MIDlet again
        // and keeps its record store.
        if (emulator == null) {
            // A 128 by 128 screen. The pixel checks in the tests, such as the centre at (64, 64),
            // assume this size.
            Headless.main(new String[] { "--appclasspath", "target/pool.jar", "--resizableDevice", "128", "128", "Pool" });
        } else {
            emulator.initMIDlet(true);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Guards against the emulator starting some other MIDlet from the class path.
        if (!midlet.getClass().getName().equals("Pool")) {
            throw new IllegalStateException("the emulator started " + midlet);
        }
        canvas = get(midlet, "canvas");
    }

    /**
     * Starts the game again in the same emulator, as a phone does after the game has quit: the
     * record store stays.
     */
    public Harness restart() throws Exception {
        // getInstance is not public, so it is reached by reflection.
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        return new Harness((Common) instance.invoke(null));
    }

    /**
     * Waits until the canvas's state is s and setState has ended (no state change pending), for at
     * most the given milliseconds.
     */
    public void waitState(int s, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A pendingState of 0 or more means a state change has not finished yet.
        while (getInt("state") != s || getInt("pendingState") >= 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + getInt("state") + ", not " + s);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Starts a game of the given mode and table colour as the menu's runAction does, from the
     * title, the menu or a game, and waits until it is in play.
     */
    public void startGame(int mode, int variant) throws Exception {
        set("gameMode", Integer.valueOf(mode));
        set("variant", Integer.valueOf(variant));
        set("pendingState", Integer.valueOf(4));
        // The game clears pendingState once it takes the request. State 6 then means it is in
        // play.
        while (getInt("pendingState") == 4) {
            Thread.sleep(5);
        }
        waitState(6, 5000);
        Thread.sleep(300);
    }

    /**
     * Takes a shot while aiming as the power key does: the cue at cueAngle, power 0..60, then waits
     * until the balls have stopped and returns the turn state that follows.
     */
    public int shoot(int cueAngle, int power) throws Exception {
        set("cueAngle", Integer.valueOf(cueAngle));
        set("shotPower", Integer.valueOf(power));
        set("turnState", Integer.valueOf(10));
        // Angle and power are set before turn state 10 starts the shot, so the shot never sees old
        // values.
        long end = System.currentTimeMillis() + 60000;
        // States 10 and 12 both mean the shot is still running. The first other state is the
        // outcome.
        while (getInt("turnState") == 10 || getInt("turnState") == 12) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the balls are still moving");
            }
            Thread.sleep(20);
        }
        return getInt("turnState");
    }

    /** Ball i's state as the game keeps it (0, 1: x, y in 16.16; 12: type; 16: on the table). */
    public int[] ball(int i) throws Exception {
        // The game's own array is returned, not a copy. Writes to it move the ball, and callers
        // clone it to keep a snapshot.
        return ((int[][]) get(canvas, "balls"))[i];
    }

    /** Puts ball i on the table at (x, y), in table units, or takes it off when x is null. */
    public void place(int i, Integer x, int y) throws Exception {
        int[] b = ball(i);
        // Index 16 is 1 while the ball is on the table.
        b[16] = x == null ? 0 : 1;
        if (x != null) {
            // Table units become 16.16 fixed point, so x = 50 is stored as 3276800.
            b[0] = x.intValue() << 16;
            b[1] = y << 16;
        }
    }

    /** The cue angle that sends the cue ball to (x, y), in table units. */
    public int cueAngleTo(double x, double y) throws Exception {
        int[] cue = ball(0);
        // atan2 takes x first, so 0 points along +y. The scale is 256 steps per half turn, 512 per
        // turn.
        double aim = Math.atan2(x - cue[0] / 65536.0, y - cue[1] / 65536.0) * 256 / Math.PI;
        // The game's cue angle runs the other way. An aim of 128 (towards +x) becomes -128 & 511 =
        // 384.
        return -(int) Math.round(aim) & 511;
    }

    /** The cue angle that pots ball b into the pocket at (x, y): the cue ball to one diameter behind it. */
    public int cueAngleToPot(int b, double x, double y) throws Exception {
        int[] ball = ball(b);
        double bx = ball[0] / 65536.0, by = ball[1] / 65536.0, d = Math.hypot(x - bx, y - by);
        // The point 12 units beyond the ball, on the far side from the pocket. Ball (50, 0) with
        // pocket (100, 0) gives (38, 0).
        return cueAngleTo(bx - 12 * (x - bx) / d, by - 12 * (y - by) / d);
    }

    /** Waits until the turn state is s. */
    public void waitTurn(int s, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("turnState") != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("turn state " + getInt("turnState") + ", not " + s);
            }
            Thread.sleep(10);
        }
    }

    /** Starts a challenge as the challenge list's play key does and closes its description. */
    public void startChallenge(int level) throws Exception {
        set("level", Integer.valueOf(level));
        startGame(2, 0);
        waitTurn(20, 2000);
        press(SELECT);
        waitTurn(3, 3000);
    }

    /** Starts a game against the computer on a table, as the table select's action does. */
    public void startTable(int table) throws Exception {
        set("currentTable", Integer.valueOf(table));
        // Copies 9 values into the existing aiSettings array, so the canvas keeps the same array
        // object.
        System.arraycopy(((int[][]) get(canvas, "tablePresets"))[table], 0, (int[]) get(canvas, "aiSettings"), 0, 9);
        startGame(0, 0);
    }

    /** Presses and releases a key, holding it for a few frames. */
    public void press(int code) throws Exception {
        // The 150 ms hold lets the game's frames see the key down. The pause after release keeps
        // the next press separate.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /**
     * Waits until the screen's pixel at (x, y) shows the colour 0xRRGGBB, as a frame that the game
     * has finished drawing does, and returns the colour last seen.
     */
    public int pixel(int x, int y, int color) throws Exception {
        long end = System.currentTimeMillis() + 1000;
        // Returns the last colour seen instead of failing, so the caller's assert shows the colour
        // that was actually there.
        int seen = pixel(x, y);
        while (seen != color && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            seen = pixel(x, y);
        }
        return seen;
    }

    /** The colour 0xRRGGBB of the screen's pixel at (x, y). */
    private int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    public int getInt(String field) throws Exception {
        // The field must be an int, so that Field.get boxes it as an Integer.
        return ((Integer) get(canvas, field)).intValue();
    }

    public void set(String field, Object value) throws Exception {
        field(canvas.getClass(), field).set(canvas, value);
    }

    /** Calls one of the canvas's own methods. */
    public Object call(String method, Object... args) throws Throwable {
        return invoke(canvas, method, args);
    }

    /** Calls one of the game's own methods on target. */
    public static Object invoke(Object target, String method, Object... args) throws Throwable {
        // Only the canvas class's own methods are searched. The first one with a matching name and
        // argument count is taken, so overloads of equal arity are not told apart.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle: reflection's generated accessors can't be defined in the
                // emulator's class loader.
                return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Only the class's own fields are found, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
