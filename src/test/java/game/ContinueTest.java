/*
 * First shows that choosing the second title entry while no save exists leaves the game on the
 * title, state 3. It then plays into level 0 with hero 2 through hero select, state 101, and stage
 * select, state 102. After quitting, it changes the live values and picks continue, which must
 * bring back the hero, level and tokens that were in place when the level loaded.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 继续 does nothing without a save; after a level was loaded it restores the saved hero and stage from "FLsav". */
public class ContinueTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void continueRestoresTheSave() throws Exception {
        Phone.toTitle(false);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.frames(25);
        assertEquals(3, Phone.state());

        // LEFT moves the title cursor back from entry 1 to entry 0, the new game entry.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitState(101, 5000);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitState(102, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitState(15, 30000);
        // tokens 7 and heroIndex 0 are set after the level has loaded, so the 3 tokens and hero 2
        // checked after continue can only come from the save.
        Phone.set("game.actor.Actor", "tokens", 7);
        Phone.quitToTitle();
        Phone.set(GC, "heroIndex", 0);

        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.getInt(GC, "titleMenuIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitState(12, 5000);
        assertEquals(12, Phone.state());
        assertEquals(2, Phone.getInt(GC, "heroIndex"));
        assertEquals(0, Phone.getInt(GC, "levelIndex"));
        assertEquals(3, Phone.getInt("game.actor.Actor", "tokens"));
        Phone.waitState(15, 30000);
        assertEquals(15, Phone.state());
    }
}
