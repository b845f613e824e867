import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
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
    public final MIDlet midlet;
    public final Object canvas;

    public Harness() throws Exception {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                synchronized (log) {
                    log.add(event.getMessage());
                }
            }
        });
        Headless.main(new String[] { "--appclasspath", "target/pool.jar", "--resizableDevice", "128", "128", "Pool" });
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals("Pool")) {
            throw new IllegalStateException("the emulator started " + midlet);
        }
        canvas = get(midlet, "canvas");
    }

    /** Waits until the canvas's state is s, for at most the given milliseconds. */
    public void waitState(int s, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("state") != s) {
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
        waitState(4, 2000);
        waitState(6, 5000);
        Thread.sleep(300);
    }

    /** Presses and releases a key, holding it for a few frames. */
    public void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /** The colour 0xRRGGBB of the screen's pixel at (x, y). */
    public int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public int getInt(String field) throws Exception {
        return ((Integer) get(canvas, field)).intValue();
    }

    public void set(String field, Object value) throws Exception {
        field(canvas.getClass(), field).set(canvas, value);
    }

    /** Calls one of the canvas's own methods. */
    public Object call(String method, Object... args) throws Throwable {
        for (java.lang.reflect.Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle: reflection's generated accessors can't be defined in the
                // emulator's class loader.
                return MethodHandles.lookup().unreflect(m).bindTo(canvas).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
