package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MIDLET.Midlet in MicroEmulator's headless device and drives it as a player would. */
public final class Phone {
    /**
     * Raw key codes as the headless device sends them; the negative ones never clash with the
     * positive character codes in CODES.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static MIDlet midlet;
    private static Canvas canvas;

    public static void start() throws Exception {
        // The touch coordinates in TouchTest assume this 240x320 screen.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "MIDLET.Midlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Polls for up to 200 × 20 ms = 4 s for the MIDlet to show a Canvas. canvas is static, so
        // a later start() keeps the first Canvas found and skips this poll.
        for (int i = 0; i < 200 && canvas == null; i++) {
            if (Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(20);
        }
    }

    /** From the title menu's first screen: logo, music prompt (yes or no), loading, title. */
    public static void toTitle(boolean sound) throws Exception {
        start();
        // State 1 is the music prompt: left soft answers yes, right soft answers no. State 3 is
        // the title.
        waitState(1, 15000);
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(3, 30000);
    }

    /** Title, first entry, the first hero, the first stage: the level is running. */
    public static void newGame() throws Exception {
        toTitle(false);
        // Each fire steps one screen (101, then 102, then play in 15). The last wait allows up to
        // 30 s for the level to load.
        key(FIRE);
        waitState(101, 5000);
        key(FIRE);
        waitState(102, 5000);
        key(FIRE);
        waitState(15, 30000);
        frames(5);
    }

    /**
     * MASKS[i] is answered with CODES[i]. Only an exact match counts, so a combined or unknown
     * mask presses nothing and lets no frame pass.
     */
    private static final int[] MASKS = {1, 2, 4, 8, 1048576, 32768, 16384, 16, 32, 128, 2048, 8192};
    private static final int[] CODES = {UP, DOWN, LEFT, RIGHT, FIRE, '#', '*', '0', '1', '3', '7', '9'};

    /** One step of play to the right: pages dialogs, answers a tutorial's key, else walks and attacks. */
    public static void playStep() throws Exception {
        if (state() == 104) {
            key(FIRE);
        } else if (((Boolean) get("app.effect.GameCanvas", "waitingForKey")).booleanValue()) {
            final int mask = getInt("app.effect.GameCanvas", "waitKeyMask");
            for (int i = 0; i < MASKS.length; i++) {
                if (MASKS[i] == mask) {
                    key(CODES[i]);
                }
            }
        } else if (state() == 15) {
            hold(RIGHT, 4);
            key(FIRE);
        } else {
            // Any other state only waits one frame.
            frames(1);
        }
    }

    /** Moves the hero as the game does (the camera snaps) and plays right until the state changes to s. */
    public static void warpAndPlay(int tilesFromEnd, int s, int rounds) throws Exception {
        // Up to 20 steps to reach play (15) with no tutorial key pending, so the move below is not
        // undone by a dialog.
        for (int i = 0; i < 20 && (state() != 15 || ((Boolean) get("app.effect.GameCanvas", "waitingForKey")).booleanValue()); i++) {
            playStep();
        }
        // posX is in 1/256 pixel and tiles are 16 px. For example, planeWidth[0] = 100 and
        // tilesFromEnd = 5 give (95 × 16) << 8 = 389120.
        cls("game.actor.Actor").getField("posX").setInt(get("game.actor.Actor", "player"),
                (((int[]) get("app.effect.GameCanvas", "planeWidth"))[0] - tilesFromEnd) * 16 << 8);
        set("app.effect.GameCanvas", "clearPending", Boolean.TRUE);
        // Stops after rounds steps even if s never comes; callers assert the state themselves.
        for (int i = 0; i < rounds && state() != s; i++) {
            playStep();
        }
    }

    /** From the tally, every figure completed, on to the next level's start. */
    public static void nextLevel() throws Exception {
        // 103 is the tally, and each fire completes one figure; at most 8 presses.
        for (int i = 0; i < 8 && state() == 103; i++) {
            key(FIRE);
        }
        waitState(15, 30000);
        frames(5);
    }

    /** One step of a boss fight: pages dialogs, else walks up to the living actor of that kind and attacks it. */
    public static void fightStep(int kind) throws Exception {
        Object boss = null;
        final Object[] actors = (Object[]) get("app.effect.GameCanvas", "actors");
        // If several living actors have that kind, the last one in the array is taken.
        for (int i = 0; i < actors.length; i++) {
            if (((Integer) field(actors[i], "index")).intValue() >= 0 && ((Integer) field(actors[i], "kind")).intValue() == kind) {
                boss = actors[i];
            }
        }
        if (state() != 15 || boss == null || ((Boolean) get("app.effect.GameCanvas", "waitingForKey")).booleanValue()) {
            playStep();
            return;
        }
        // The distance in pixels. For example, boss 51200 and hero 25600 give 100 px, so RIGHT is
        // held 3 frames; within 40 px it is held only 1 frame.
        final int dx = (((Integer) field(boss, "posX")).intValue() - ((Integer) field(get("game.actor.Actor", "player"), "posX")).intValue()) >> 8;
        hold(dx < 0 ? LEFT : RIGHT, Math.abs(dx) > 40 ? 3 : 1);
        key(FIRE);
    }

    /** Plays to level 1's closing dialog and buys the activation there, with the SMS stand-in switched to accept. */
    public static void activate() throws Exception {
        newGame();
        warpAndPlay(5, 103, 40);
        nextLevel();
        // Fights the kind-81 actor until the purchase screen (32) opens, or for at most 300 steps.
        for (int i = 0; i < 300 && state() != 32; i++) {
            fightStep(81);
        }
        // Must be set before left soft sends the message; with it false, the engine ends in the
        // refused state (PurchaseTest).
        org.microemu.cldc.sms.Connection.accept = true;
        for (int i = 0; i < 6 && state() == 32; i++) {
            key(LEFT_SOFT);
            frames(5);
        }
        waitState(15, 30000);
        frames(5);
    }

    /** Left soft on the open purchase; the purchase engine comes to the expected state. */
    public static void confirmPurchase(int expected) throws Exception {
        key(LEFT_SOFT);
        // Waits at most 100 frames; the assert then reports the state it stopped at.
        for (int i = 0; i < 100 && getInt("app.util.GameEngine", "state") != expected; i++) {
            frames(1);
        }
        org.junit.Assert.assertEquals(expected, getInt("app.util.GameEngine", "state"));
    }

    /** Pause menu, 返回菜单, confirmed: the title. */
    public static void quitToTitle() throws Exception {
        key(RIGHT_SOFT);
        waitState(106, 5000);
        // Three downs reach the fourth entry. 92 is its confirmation, and 3 is the title.
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitState(92, 5000);
        key(FIRE);
        waitState(3, 5000);
    }

    public static Class<?> cls(String name) throws Exception {
        // Loads through the MIDlet's own loader, so the statics read are the running game's; the
        // same name in another loader would be a separate class with its own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(String cls, String name) throws Exception {
        // Only fields declared on that class itself; inherited ones throw NoSuchFieldException.
        Field f = cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    public static Object field(Object target, String name) throws Exception {
        // Looks only at the runtime class, so a field declared on a superclass is not found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static Object call(Object target, String cls, String name, Object... args) throws Exception {
        // Matches by name and argument count only: the first overload with that count wins, and
        // boxed Integer arguments are unboxed for int parameters.
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int state() throws Exception {
        return getInt("app.effect.GameCanvas", "state");
    }

    public static int tick() throws Exception {
        return getInt("app.effect.GameCanvas", "tick");
    }

    public static void frames(int n) throws Exception {
        // Waits for the game's tick to advance by n, giving up after n × 20 sleeps of 10 ms
        // (frames(5) waits at most about 1 s). It returns silently on timeout.
        final int end = tick() + n;
        for (int i = 0; i < n * 20 && tick() < end; i++) {
            Thread.sleep(10);
        }
    }

    public static void waitState(int s, long timeoutMs) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMs;
        // Returns at the timeout even if s was never reached; the two frames let the new state run
        // before the caller reads it.
        while (state() != s && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        frames(2);
    }

    /** Presses and releases a key; the game sees it in its next frame. */
    public static void key(int keyCode) throws Exception {
        call(canvas, "app.effect.GameCanvas", "keyPressed", keyCode);
        call(canvas, "app.effect.GameCanvas", "keyReleased", keyCode);
        // Pressed and released before any frame, so the game has to catch the press within these
        // three frames.
        frames(3);
    }

    public static void hold(int keyCode, int n) throws Exception {
        call(canvas, "app.effect.GameCanvas", "keyPressed", keyCode);
        frames(n);
        call(canvas, "app.effect.GameCanvas", "keyReleased", keyCode);
        frames(2);
    }

    public static void point(int x, int y) throws Exception {
        // Coordinates are in the 240x320 screen. No frames are waited after the release.
        call(canvas, "app.effect.GameCanvas", "pointerPressed", x, y);
        frames(2);
        call(canvas, "app.effect.GameCanvas", "pointerReleased", x, y);
    }

    public static Canvas canvas() {
        return canvas;
    }
}
