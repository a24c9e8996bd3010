package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A dialog trigger opens state 104; text types out, fire pages on; a line ending in a key makes the game wait for it. */
public class DialogTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void tutorialDialogWaitsForItsKey() throws Exception {
        Phone.newGame();
        // Holds RIGHT in 2-frame bursts, up to 40 times, until the state leaves 15.
        for (int i = 0; i < 40 && Phone.state() == 15; i++) {
            Phone.hold(Phone.RIGHT, 2);
        }
        assertEquals(104, Phone.state());
        assertEquals(0, Phone.getInt(GC, "textFirst"));
        assertEquals(1, Phone.getInt(GC, "textLast"));
        final int typed = Phone.getInt(GC, "textStep");
        Phone.frames(3);
        assertTrue(Phone.getInt(GC, "textStep") > typed);
        for (int i = 0; i < 12 && Phone.state() == 104; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(15, Phone.state());
        assertTrue(((Boolean) Phone.get(GC, "waitingForKey")).booleanValue());
        assertEquals(8, Phone.getInt(GC, "waitKeyMask"));            // the line ends in '6': walk right
        final Object player = Phone.get("game.actor.Actor", "player");
        final int x = ((Integer) Phone.field(player, "posX")).intValue();
        Phone.key(Phone.FIRE);
        assertTrue(((Boolean) Phone.get(GC, "waitingForKey")).booleanValue());
        // The hero's x is unchanged after fire, so the game did not advance the hero while it
        // waited.
        assertEquals(x, ((Integer) Phone.field(player, "posX")).intValue());
        Phone.key(Phone.RIGHT);
        assertFalse(((Boolean) Phone.get(GC, "waitingForKey")).booleanValue());
    }
}
