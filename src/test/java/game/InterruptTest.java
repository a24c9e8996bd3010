/*
 * Starts a new game and calls hideNotify, then checks that paused is set and that
 * SoundManager.music is null. After showNotify, five frames leave the hero's x unchanged and the
 * game still paused. Only a fire press clears paused, with the game back in state 15.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hidden during play the game pauses and its music stops; back on screen it stays paused until a key. */
public class InterruptTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void hiddenGamePausesUntilAKey() throws Exception {
        Phone.newGame();
        Phone.call(Phone.canvas(), GC, "hideNotify");
        assertTrue(((Boolean) Phone.get(GC, "paused")).booleanValue());
        assertNull(Phone.get("app.util.SoundManager", "music"));
        Phone.call(Phone.canvas(), GC, "showNotify");
        final Object player = Phone.get("game.actor.Actor", "player");
        final int x = ((Integer) Phone.field(player, "posX")).intValue();
        Phone.frames(5);
        assertTrue(((Boolean) Phone.get(GC, "paused")).booleanValue());
        // An unchanged x over five frames shows that play does not advance while paused.
        assertEquals(x, ((Integer) Phone.field(player, "posX")).intValue());
        Phone.key(Phone.FIRE);
        assertFalse(((Boolean) Phone.get(GC, "paused")).booleanValue());
        assertEquals(15, Phone.state());
    }
}
