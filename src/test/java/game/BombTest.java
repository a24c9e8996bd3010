/*
 * Checks the bomb key through the Phone helper, which reads and writes game fields by class name.
 * After a new game, Actor.tokens starts at 3, and one '#' press drops it to 2 and activates two
 * actors of kind 94 or 95. A second press while they are in play leaves the tokens at 2. After 60
 * frames, Actor.bonusReady is true.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** # in a level spends one token and runs the screen-clearing attack (kinds 94 and 95). */
public class BombTest {
    @Test
    public void hashSpendsATokenOnTheBomb() throws Exception {
        Phone.newGame();
        assertEquals(3, Phone.getInt("game.actor.Actor", "tokens"));
        Phone.key('#');
        assertEquals(2, Phone.getInt("game.actor.Actor", "tokens"));
        final Object[] actors = (Object[]) Phone.get("app.effect.GameCanvas", "actors");
        int bombs = 0;
        for (int i = 0; i < actors.length; i++) {
            final int kind = ((Integer) Phone.field(actors[i], "kind")).intValue();
            // An actor counts only when its index is 0 or above, so pool entries with a negative
            // index are skipped whatever kind they hold.
            if ((kind == 94 || kind == 95) && ((Integer) Phone.field(actors[i], "index")).intValue() >= 0) {
                bombs++;
            }
        }
        assertEquals(2, bombs);
        Phone.key('#');
        assertEquals(2, Phone.getInt("game.actor.Actor", "tokens"));   // one bomb at a time
        Phone.frames(60);
        assertTrue(((Boolean) Phone.get("game.actor.Actor", "bonusReady")).booleanValue());
    }
}
