/*
 * Activates the game, which starts at levelIndex 2, then warps through each level with warpAndPlay
 * and nextLevel until levelIndex reaches 5. It then fights with fightStep(79) for up to 400 steps,
 * or until state 103. On any step in state 104 whose textFirst is 16, it records whether a dialog
 * is active. Finally it checks the score, then moves on to level 6 with bestLevel raised to 6.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss of level 5 is fought and falls; its dialog plays; the world ends and the next one begins. */
public class BossTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void worldOneBossEndsTheWorld() throws Exception {
        Phone.activate();
        assertEquals(2, Phone.getInt(GC, "levelIndex"));
        while (Phone.getInt(GC, "levelIndex") < 5) {
            Phone.warpAndPlay(5, 103, 60);
            Phone.nextLevel();
        }
        assertEquals(5, Phone.getInt(GC, "levelIndex"));
        boolean bossDialog = false;
        for (int i = 0; i < 400 && Phone.state() != 103; i++) {
            if (Phone.state() == 104 && Phone.getInt(GC, "textFirst") == 16) {
                bossDialog = ((Boolean) Phone.get(GC, "dialogActive")).booleanValue();
            }
            Phone.fightStep(79);
        }
        assertTrue(bossDialog);
        assertEquals(103, Phone.state());
        // Either a nonzero scoreParts[2] or a totalScore above 8000 is taken as proof that the
        // fight scored.
        assertTrue(((int[]) Phone.get(GC, "scoreParts"))[2] > 0 || Phone.getInt(GC, "totalScore") > 8000);
        Phone.nextLevel();
        assertEquals(6, Phone.getInt(GC, "levelIndex"));
        assertEquals(6, Phone.getInt(GC, "bestLevel"));
    }
}
