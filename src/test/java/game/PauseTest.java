package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J15: right soft in a level opens the pause menu: continue, help, settings, back to title (confirm). */
public class PauseTest {
    private static final String GC = "app.effect.GameCanvas";

    private static void choose(int entry, int expected) throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(106, 5000);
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

    @Test
    public void pauseMenuEntries() throws Exception {
        Phone.newGame();
        choose(0, 15);
        choose(1, 107);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(106, 5000);
        assertEquals(106, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(15, 5000);
        choose(2, 90);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(106, 5000);
        assertEquals(106, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(15, 5000);
        choose(4, 91);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(106, 5000);
        assertEquals(106, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(15, 5000);
        choose(3, 92);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(106, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(15, 5000);
        choose(3, 92);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 5000);
        assertEquals(3, Phone.state());
    }
}
