/*
 * Plays the first level from a new game to its tally, checking how the hero answers keys and what
 * the level spawns. The hero is fetched once and its fields are reread after each key or batch of
 * frames. Play steps run until state 15 with no key awaited. Then a jump, landing, crouch and
 * attack are checked. After that, up to 400 steps run until state 103, noting whether any live
 * actor had kind 12 to 17 or kind 700. The end checks score, the second weapon flag and one life
 * left.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first level: HUD, rain, walking, turning, jumping, crouching, attacking; its enemies fight and die; pickups; its end. */
public class PlayTest {
    private static final String GC = "app.effect.GameCanvas";
    private static final String A = "game.actor.Actor";

    /**
     * Reads the field through Number, so any boxed numeric field type gives an int.
     */
    private static int of(Object actor, String field) throws Exception {
        return ((Number) Phone.field(actor, field)).intValue();
    }

    @Test
    public void playTheFirstLevelToItsEnd() throws Exception {
        Phone.newGame();
        assertNotNull(Phone.get(GC, "topBoard"));
        assertTrue((Phone.getInt("app.effect.ScoreRainEffect", "flags") & 4) != 0);
        Object hero = Phone.get(A, "player");
        final int x = of(hero, "posX");
        Phone.key(Phone.LEFT);
        assertTrue(((Boolean) Phone.field(hero, "facingLeft")).booleanValue());
        Phone.hold(Phone.RIGHT, 6);
        assertTrue(of(hero, "posX") > x);
        // This loop has no step limit, so the test hangs if state 15 with waitingForKey false is
        // never reached.
        while (Phone.state() != 15 || ((Boolean) Phone.get(GC, "waitingForKey")).booleanValue()) {
            Phone.playStep();
        }
        final int y = of(hero, "posY");
        Phone.key(Phone.UP);
        assertEquals(2, of(hero, "state"));
        assertTrue(of(hero, "posY") < y);
        // Forty frames must cover the whole jump, since the hero has to land on exactly the
        // starting posY.
        Phone.frames(40);
        assertEquals(y, of(hero, "posY"));
        // Pressing without releasing keeps DOWN held through the four frames that lead to crouch
        // state 10. The release after the check frees the hero to jump again.
        Phone.call(Phone.canvas(), GC, "keyPressed", Phone.DOWN);
        Phone.frames(4);
        assertEquals(10, of(hero, "state"));
        Phone.call(Phone.canvas(), GC, "keyReleased", Phone.DOWN);
        Phone.key(Phone.UP);
        Phone.frames(6);
        Phone.key(Phone.FIRE);
        assertEquals(24, of(hero, "state"));

        boolean enemy = false;
        boolean number = false;
        // This is read once, and every round scans that same array reference.
        final Object[] actors = (Object[]) Phone.get(GC, "actors");
        for (int round = 0; round < 400 && Phone.state() != 103; round++) {
            Phone.playStep();
            for (int i = 0; i < actors.length; i++) {
                // Only slots with a non-negative index are counted.
                if (of(actors[i], "index") >= 0) {
                    enemy |= of(actors[i], "kind") >= 12 && of(actors[i], "kind") <= 17;
                    number |= of(actors[i], "kind") == 700;
                }
            }
        }
        assertEquals(103, Phone.state());
        assertTrue(enemy);
        assertTrue(number);
        assertTrue(((int[]) Phone.get(GC, "scoreParts"))[0] > 0);
        assertTrue(Phone.getInt(GC, "totalScore") > 0);
        assertTrue(((boolean[]) Phone.get(A, "weaponUnlocked"))[1]);   // the weapon pickup
        assertEquals(1, Phone.getInt(A, "lives"));
    }
}
