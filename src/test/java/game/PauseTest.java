package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Right soft in a level opens the pause menu: continue, help, settings, back to title (confirm). */
public class PauseTest {
    private static final String GC = "app.effect.GameCanvas";

    private static void choose(int entry, int expected) throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(106, 5000);
        // mainMenuIndex is walked toward the entry from either side, so the start position does
        // not matter.
        while (Phone.getInt(GC, "mainMenuIndex") < entry) {
            Phone.key(Phone.DOWN);
        }
        while (Phone.getInt(GC, "mainMenuIndex") > entry) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        Phone.waitState(expected, 5000);
        assertEquals(expected, Phone.state());
    }

    /** Leaves the opened screen with these keys, is back in the pause menu, and continues the level. */
    private static void backToLevel(int... keys) throws Exception {
        for (int k : keys) {
            Phone.key(k);
        }
        Phone.waitState(106, 5000);
        assertEquals(106, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(15, 5000);
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        Phone.newGame();
        // Entry 0 continues the level at once.
        choose(0, 15);
        choose(1, 107);
        backToLevel(Phone.RIGHT_SOFT);
        choose(2, 90);
        backToLevel(Phone.RIGHT_SOFT);
        choose(4, 91);
        // DOWN then fire picks no in the exit confirm (91) and returns to the pause menu.
        backToLevel(Phone.DOWN, Phone.FIRE);
        choose(3, 92);
        backToLevel(Phone.DOWN, Phone.FIRE);
        choose(3, 92);
        // Fire picks yes in the back-to-title confirm (92) and leaves for the title.
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 5000);
        assertEquals(3, Phone.state());
    }
}
