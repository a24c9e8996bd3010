/*
 * Follows a new game through the Phone helper. Fire on the title opens hero select, state 101,
 * where RIGHT twice and LEFT once leave hero 1. Fire moves to stage select, state 102, which
 * offers only card 0 while bestLevel is 0. Fire then opens loading, state 12, with a tip index
 * into weaponTips. Finally it reaches state 15 at level 0, with a kind 0 player and more than one
 * active actor.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title first entry, hero select, stage select, loading with tips, the level. */
public class NewGameTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void heroStageLoadingLevel() throws Exception {
        Phone.toTitle(false);
        Phone.key(Phone.FIRE);
        Phone.waitState(101, 5000);
        assertEquals(101, Phone.state());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Two RIGHT presses from hero 0 reach 2, and LEFT steps back to 1, which becomes heroIndex
        // when confirmed.
        assertEquals(2, Phone.getInt(GC, "selectedHero"));
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.getInt(GC, "selectedHero"));
        Phone.key(Phone.FIRE);
        Phone.waitState(102, 5000);
        assertEquals(1, Phone.getInt(GC, "heroIndex"));
        assertEquals(0, Phone.getInt(GC, "bestLevel"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.getInt(GC, "selectedCard"));   // only the first card before any progress
        Phone.key(Phone.FIRE);
        Phone.waitState(12, 5000);
        assertEquals(12, Phone.state());
        final int tip = Phone.getInt(GC, "loadingTip");
        // The tip must be a valid index into GameStrings.weaponTips.
        assertTrue(tip >= 0 && tip < ((String[]) Phone.get("game.text.GameStrings", "weaponTips")).length);
        Phone.waitState(15, 20000);
        assertEquals(15, Phone.state());
        assertEquals(0, Phone.getInt(GC, "levelIndex"));
        final Object player = Phone.get("game.actor.Actor", "player");
        assertNotNull(player);
        assertEquals(0, ((Integer) Phone.field(player, "kind")).intValue());
        // activeCount above 1 means the level activated actors besides the hero.
        assertTrue(Phone.getInt(GC, "activeCount") > 1);
    }
}
