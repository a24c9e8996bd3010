package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pointer presses act as the keys their touch areas map to. */
public class TouchTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void touchAreasActAsKeys() throws Exception {
        Phone.newGame();
        Phone.point(220, 310);                        // right soft corner: pause menu
        Phone.waitState(106, 5000);
        assertEquals(106, Phone.state());
        Phone.point(100, 140);                        // second entry: help
        assertEquals(1, Phone.getInt(GC, "mainMenuIndex"));
        Phone.point(100, 115);                        // first entry, tapped again: continue
        Phone.point(100, 115);
        Phone.waitState(15, 5000);
        assertEquals(15, Phone.state());
        final Object player = Phone.get("game.actor.Actor", "player");
        final int x = ((Integer) Phone.field(player, "posX")).intValue();
        // point() holds the press for two frames, which is enough for the hero to move right.
        Phone.point(235, 150);                        // right of the hero: walk right
        assertTrue(((Integer) Phone.field(player, "posX")).intValue() > x);
    }
}
