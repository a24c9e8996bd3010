/*
 * Walks the title menu and each screen it opens through the Phone helper. RIGHT steps the menu
 * index and wraps from the last entry to 0, and LEFT wraps back. Settings turns sound off, help
 * pages stop at the ends, and the credits scroll. Exit's no returns to the title, and yes sets
 * quitRequested.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu and the screens it opens. */
public class MenuTest {
    private static final String GC = "app.effect.GameCanvas";

    /**
     * Steps right until the title cursor is on the entry, fires, then lets 24 frames pass.
     */
    private static void open(int entry) throws Exception {
        while (Phone.getInt(GC, "titleMenuIndex") != entry) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        Phone.frames(24);
    }

    @Test
    public void titleCyclesAndOpensEachScreen() throws Exception {
        Phone.toTitle(true);
        // Without statusText, the entries run 0 to 5; with it there are 0 to 6. In both cases exit
        // is the last entry.
        final int last = Phone.get("app.util.GameEngine", "statusText") == null ? 5 : 6;
        for (int i = 1; i <= last; i++) {
            Phone.key(Phone.RIGHT);
            assertEquals(i, Phone.getInt(GC, "titleMenuIndex"));
        }
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.getInt(GC, "titleMenuIndex"));
        Phone.key(Phone.LEFT);
        assertEquals(last, Phone.getInt(GC, "titleMenuIndex"));

        // settings: sound off, back to the title
        open(2);
        assertEquals(90, Phone.state());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 5000);
        assertFalse(((Boolean) Phone.get("app.util.SoundManager", "enabled")).booleanValue());

        // help: twelve pages, left/right, back
        open(3);
        assertEquals(107, Phone.state());
        // Thirteen presses on twelve pages leave the help on page 11, so paging stops at the last
        // page instead of wrapping.
        for (int i = 0; i < 13; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(11, Phone.getInt(GC, "helpPage"));
        Phone.key(Phone.LEFT);
        assertEquals(10, Phone.getInt(GC, "helpPage"));
        assertTrue(Phone.getInt(GC, "helpFrame") >= 0);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3, 5000);

        // about: credits from the config's share text scroll
        open(4);
        assertEquals(108, Phone.state());
        final String share = (String) Phone.get("app.util.GameEngine", "shareText");
        final String[] lines = (String[]) Phone.get(GC, "creditLines");
        // The first credit line is the share text up to its first '|'.
        assertEquals(share.substring(0, share.indexOf('|')), lines[0]);
        final int scroll = Phone.getInt(GC, "creditsScroll");
        Phone.frames(3);
        // creditsScroll goes down as frames pass, which the test takes as the credits scrolling.
        assertTrue(Phone.getInt(GC, "creditsScroll") < scroll);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3, 5000);

        // exit: no goes back, yes ends the MIDlet
        open(last);
        assertEquals(91, Phone.state());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 5000);
        assertEquals(3, Phone.state());
        open(last);
        Phone.key(Phone.FIRE);
        Phone.frames(3);
        assertTrue(((Boolean) Phone.get(GC, "quitRequested")).booleanValue());
    }
}
