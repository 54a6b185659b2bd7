package check;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the packaged MIDlet suite in the emulator's headless host, with in-memory record stores
 * that last as long as the JVM. The game's classes live in the MIDlet's own class loader, so its
 * state is read and written by name through reflection; keys go in as the handset sends them.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    static MIDlet midlet;
    private static boolean booted;

    /** A new MIDlet on empty record stores, taken to the main menu (music declined). */
    static void start() {
        wipe();
        restart();
    }

    static void wipe() {
        if (booted) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
    }

    /** A new MIDlet (fresh classes, so fresh statics) on the record stores there are. */
    static void restart() {
        launch();
        until("the music prompt", () -> num("GameScreen", "screenState") == 11);
        key(LEFT_SOFT);
        until("the main menu", Host::atMainMenu);
    }

    static void launch() {
        MIDlet old = midlet;
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--quiet", new File("target/racing.jad").getAbsolutePath()});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the game MIDlet started", midlet != null && midlet != old
                && midlet.getClass().getName().equals("Game"));
        until("the game screen is shown", () -> display().getCurrent() == get(midlet, "gameScreen"));
    }

    static boolean atMainMenu() {
        return num("GameScreen", "screenState") == 2 && num("GameScreen", "subState") == 0
                && get("GameScreen", "currentMenu") == get(screen(), "mainMenuItems");
    }

    static Object screen() {
        return get(midlet, "gameScreen");
    }

    static Display display() {
        return Display.getDisplay(midlet);
    }

    // ---- reflection on the game's classes ----

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A static field of a game class by class name, or an instance field of an object. */
    static Object get(Object owner, String name) {
        try {
            return owner instanceof String ? field(type((String) owner), name).get(null)
                    : field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static long num(Object owner, String name) {
        Object v = get(owner, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).longValue();
    }

    /** Sets a field, converting a number to the field's primitive type. */
    static void set(Object owner, String name, Object value) {
        Field f = owner instanceof String ? field(type((String) owner), name) : field(owner.getClass(), name);
        try {
            f.set(owner instanceof String ? null : owner, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A number as the primitive type t; anything else as it is. */
    private static Object convert(Object value, Class<?> t) {
        if (!(value instanceof Number)) {
            return value;
        }
        long n = ((Number) value).longValue();
        return t == byte.class ? (Object) (byte) n : t == short.class ? (Object) (short) n
                : t == int.class ? (Object) (int) n : t == long.class ? (Object) n : value;
    }

    /** Calls a method by name and argument count; numbers are converted to the parameter types. */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Class<?>[] p = m.getParameterTypes();
                Object[] a = new Object[args.length];
                for (int i = 0; i < a.length; i++) {
                    a[i] = convert(args[i], p[i]);
                }
                try {
                    // a method handle: reflective invocation would define accessor classes in
                    // the MIDlet's class loader, which cannot see them
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return owner instanceof String ? h.invokeWithArguments(a) : h.bindTo(owner).invokeWithArguments(a);
                } catch (Throwable e) {
                    throw new AssertionError(name, e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    // ---- the event thread, keys and time ----

    /** Runs on the display's event thread, between two frames of the game loop. */
    static <T> T ui(Callable<T> task) {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                result[0] = task.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("the event thread answers", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (result[1] != null) {
            throw new AssertionError("on the event thread", (Throwable) result[1]);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void ui(Runnable task) {
        ui(() -> {
            task.run();
            return null;
        });
    }

    static DisplayAccess handset() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Key down, held over a frame of the game loop. */
    static void press(int code) {
        handset().keyPressed(code);
        frames(2);
    }

    static void release(int code) {
        handset().keyReleased(code);
        ui(() -> null);
    }

    static void key(int code) {
        press(code);
        release(code);
    }

    static void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /** Waits until the game loop has run n more times (each run stamps GameScreen.nowMs). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long t = num("GameScreen", "nowMs");
            until("a frame", () -> num("GameScreen", "nowMs") != t);
        }
    }

    // ---- driving ----

    /**
     * Drives the player's car until the condition holds: towards the middle of the next gate (the
     * pit lane's gate where there is one, if pit is set), braking into sharp turns and backing
     * out when stuck. Keys are the handset's digits: 2 accelerate, 8 brake, 1/3 and 7/9 turn.
     */
    static void drive(boolean pit, int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int held = 0, slow = 0, back = 0;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out driving");
            }
            int[] s = ui(() -> {
                Object car = get("GameScreen", "playerCar");
                if (car == null || num("GameScreen", "screenState") != 0) {
                    return null;
                }
                int i = (int) num(car, "animIndex");
                short[] aux = ((short[][]) get("GameMap", "auxPaths"))[i];
                short[] p = pit && aux != null ? aux : ((short[][]) get("GameMap", "primaryPaths"))[i];
                Object bearing = call("Car", "angleOf", (p[0] + p[3]) / 2 - num(car, "posX"), (p[1] + p[4]) / 2 - num(car, "posY"));
                return new int[] {(Short) call("Car", "angleDiff", num(car, "heading"), ((Number) bearing).intValue()),
                    (int) num(car, "velocity")};
            });
            int want = 0;
            if (s != null) {
                int turn = s[0], speed = s[1];
                slow = Math.abs(speed) < 40 ? slow + 1 : 0;
                if (slow > 15) {
                    back = 12;
                }
                boolean brake = back-- > 0 || Math.abs(turn) > 35 && speed < -260;
                want = brake ? 56 : 50;
                if (back <= 0) {
                    want += turn > 8 ? 1 : turn < -8 ? -1 : 0;
                }
            }
            if (want != held) {
                if (held != 0) {
                    handset().keyReleased(held);
                }
                if (want != 0) {
                    handset().keyPressed(want);
                }
                held = want;
            }
            frames(1);
        }
        if (held != 0) {
            release(held);
        }
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
