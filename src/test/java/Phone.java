import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the built MIDlet jar in MicroEmulator's Headless emulator, as Headless.main does, presses
 * the phone's keys and reads the game's running objects. The game's classes come from the jar
 * through the emulator's class loader, so they are reached by reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    final DisplayAccess display;
    final RecordStoreManager recordStore;
    final Object canvas;

    private Phone(String jar, RecordStoreManager keep) throws Exception {
        Common emulator = (Common) get(new Headless(), "emulator");
        emulator.initParams(new java.util.ArrayList(Arrays.asList("--rms", "memory", jar)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (keep != null) {
            emulator.setRecordStoreManager(keep);
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 15000;
        while (MIDletBridge.getCurrentMIDlet() == before || !String.valueOf(
                MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent()).startsWith("GameCanvas")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        recordStore = emulator.getRecordStoreManager();
        canvas = display.getCurrent();
    }

    /** Starts the shipped jar on a new, empty record store. */
    static Phone boot() throws Exception {
        return new Phone(System.getProperty("midlet.jar"), null);
    }

    /** Starts the MIDlet again on the record store of an earlier run. */
    static Phone boot(String jar, RecordStoreManager keep) throws Exception {
        return new Phone(jar, keep);
    }

    Object engine() {
        return get(canvas, "controller");
    }

    int screen() {
        return ((Number) get(engine(), "currentScreen")).intValue();
    }

    Object scene(int screen) {
        return ((Object[]) get(engine(), "screens"))[screen];
    }

    Object data() {
        return get(engine(), "gameData");
    }

    Object game() {
        return scene(9);
    }

    Object player() {
        return get(game(), "player");
    }

    Object room(int index) {
        return ((Object[]) get(game(), "rooms"))[index];
    }

    int worldState() {
        return ((Number) get(data(), "state")).intValue();
    }

    void press(int key) throws Exception {
        if (screen() == 9) {
            settle();
        }
        display.keyPressed(key);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Holds a key for the given time, as a player walks. */
    void hold(int key, long millis) throws Exception {
        if (screen() == 9) {
            settle();
        }
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    /**
     * Holds a key until the condition holds, as a player walks somewhere. The engine's own loop is
     * paused, after the frame it may have begun, and the walk ticks the game itself, at the engine's
     * frameDelay so that the emulator's key events come in. It stops at the very frame the
     * condition holds, however slow the machine.
     */
    void walk(int key, String where, Callable<Boolean> condition) throws Exception {
        settle();
        final int frameDelay = num(engine(), "frameDelay");
        set(engine(), "paused", true);
        Thread.sleep(120);
        display.keyPressed(key);
        try {
            for (int frame = 0; !holds(condition); frame++) {
                if (frame > 400) {
                    throw new AssertionError("no " + where + " after 400 frames");
                }
                call(engine(), "tickScreen");
                Thread.sleep(frameDelay);
            }
        } finally {
            display.keyReleased(key);
            set(engine(), "paused", false);
            Thread.sleep(120);
        }
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Reads the condition between two frames, as between does. A condition that reads a screen
     * still being built counts as not holding yet.
     */
    private boolean holds(Callable<Boolean> condition) throws Exception {
        synchronized (engine()) {
            try {
                return condition.call();
            } catch (NullPointerException e) {
                return false;
            }
        }
    }

    void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** From the start to the main menu: the splash images, the title, any key. */
    void toMainMenu() throws Exception {
        waitForScreen(11);
        press('5');
        waitForScreen(1);
    }

    /** 开始游戏 from the main menu: the story, 开始, the loading page, room 0 with the hint page. */
    void newGame() throws Exception {
        choose("开始游戏");
        waitForScreen(8);
        press(LEFT_SOFT);
        waitForScreen(9);
        waitFor("the hint page", () -> num(player(), "state") == 4);
        settle();
    }

    /** Waits out the pause after a change of the world state, in which the game drops keys. */
    void settle() throws Exception {
        waitFor("keys to be taken", () -> num(data(), "keyDelay") == 0);
    }

    /** Moves the cursor of a list menu to the entry and selects it with 5. */
    void choose(String entry) throws Exception {
        Object menu = scene(screen());
        int index = Arrays.asList((String[]) get(menu, "items")).indexOf(entry);
        if (index < 0) {
            throw new AssertionError(entry + " is not in " + Arrays.toString((String[]) get(menu, "items")));
        }
        while (num(menu, "cursor") > index) {
            press(UP);
        }
        while (num(menu, "cursor") < index) {
            press(DOWN);
        }
        press('5');
    }

    /** Synchronizes on the engine, as its ticks, paints and keys do, to change the game between frames. */
    void between(Runnable change) {
        synchronized (engine()) {
            change.run();
        }
    }

    /** Puts the player at a place of a loaded room, as a door would. */
    void teleport(final int room, final int x, final int y) {
        teleport(-1, room, x, y);
    }

    /** Loads the rooms of another floor (0, 1 or 2) with the game's own loadFloor, then teleports. */
    void teleport(final int floor, final int room, final int x, final int y) {
        between(() -> {
            if (floor >= 0) {
                call(player(), "loadFloor", floor);
            }
            set(player(), "typeIndex", (byte) room);
            set(player(), "posX", x);
            set(player(), "posY", y);
        });
    }

    /** Gives the player an item and puts it in slot 3, as the pause menu does. */
    void holdItem(final int item) {
        between(() -> {
            Object sprite = newGameObject("Sprite", new Class[] {int.class}, item);
            ((java.util.Vector) get(data(), "events")).addElement(sprite);
            set(data(), "slot3", sprite);
            call(game(), "updateHitDamage");
        });
    }

    /** A static field of one of the game's classes, as loaded in the emulator. */
    Object gameStatic(String className, String field) {
        try {
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object newGameObject(String name, Class[] types, Object... args) {
        try {
            return midlet.getClass().getClassLoader().loadClass(name).getConstructor(types).newInstance(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The frames of the items in the inventory strip. */
    int[] inventory() {
        java.util.Vector items = (java.util.Vector) get(data(), "events");
        int[] frames = new int[items.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = num(items.elementAt(i), "frame");
        }
        return frames;
    }

    /** The lines of the player's open text page. */
    String page() {
        String[][] pages = (String[][]) get(player(), "pages");
        return String.join("", pages[num(player(), "pageIndex")]);
    }

    /** Ends the MIDlet, as the farewell page does, and waits until the emulator has let it go. */
    void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            call(engine(), "stop");
            waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    static int num(Object target, String field) {
        Object value = get(target, field);
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    static Object get(Object target, String field) {
        try {
            return field(target.getClass(), field).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String field, Object value) {
        try {
            field(target.getClass(), field).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String method, Object... args) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    private static Field field(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }
}
