/*
 * Warps a new game to tally state 103 and checks how the target total is built. Fire is pressed
 * until the shown total reaches it, then once more to reach state 12 on level 1 with the target
 * added to totalScore. Saved fields are then cleared and reloaded, and play must return to state
 * 15.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level's end opens the tally (103); any key loads the next level, and the progress is saved to "FLsav". */
public class ResultTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void tallyThenNextLevelAndSave() throws Exception {
        Phone.newGame();
        Phone.warpAndPlay(5, 103, 40);
        assertEquals(103, Phone.state());
        final int target = Phone.getInt(GC, "targetTotal");
        final int[] parts = (int[]) Phone.get(GC, "scoreParts");
        // Example: parts {3, 1, 0, 120} give 300 + 500 + 0 + 180 * 5 = 1700. A fourth part above
        // 300 lowers the total.
        assertEquals(parts[0] * 100 + parts[1] * 500 + parts[2] * 300 + (300 - parts[3]) * 5, target);
        // At most six presses are allowed, one per figure.
        for (int i = 0; i < 6 && Phone.getInt(GC, "displayedTotal") != target; i++) {
            Phone.key(Phone.FIRE);                    // fire completes one figure of the tally
        }
        assertEquals(target, Phone.getInt(GC, "displayedTotal"));
        final int score = Phone.getInt(GC, "totalScore");
        Phone.key(Phone.FIRE);
        Phone.waitState(12, 5000);
        assertEquals(12, Phone.state());
        assertEquals(1, Phone.getInt(GC, "levelIndex"));
        assertEquals(score + target, Phone.getInt(GC, "totalScore"));
        Phone.frames(15);
        // The sentinel -1 values prove that loadGame's results come from storage.
        Phone.set(GC, "savedStage", -1);
        Phone.set(GC, "savedHeroIndex", -1);
        Phone.call(null, GC, "loadGame");
        assertEquals(1, Phone.getInt(GC, "savedStage"));
        assertEquals(0, Phone.getInt(GC, "savedHeroIndex"));
        assertEquals(3, Phone.getInt(GC, "savedTokens"));
        Phone.waitState(15, 30000);
        assertEquals(15, Phone.state());
    }
}
