package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The boss of level 1 falls, its 8-line dialog ends, the activation purchase opens; unpaid, back to the title. */
public class GateTest {
    private static final String GC = "app.effect.GameCanvas";
    private static final String GE = "app.util.GameEngine";

    @Test
    public void activationGateNeverPassesUnpaid() throws Exception {
        Phone.newGame();
        Phone.warpAndPlay(5, 103, 40);
        Phone.nextLevel();
        // Finishing level 0 moves on to level 1, where the boss falls.
        assertEquals(1, Phone.getInt(GC, "levelIndex"));
        for (int i = 0; i < 300 && Phone.state() != 32; i++) {
            Phone.playStep();
        }
        assertEquals(32, Phone.state());
        // Item 0 is the activation purchase.
        assertEquals(0, Phone.getInt(GE, "selectedIndex"));
        assertEquals(1, Phone.getInt(GC, "levelIndex"));
        Phone.key(Phone.LEFT_SOFT);                    // send: the phone refuses
        for (int i = 0; i < 50 && Phone.getInt(GE, "state") != 3; i++) {
            Phone.frames(1);
        }
        assertEquals(3, Phone.getInt(GE, "state"));
        Phone.key(Phone.RIGHT_SOFT);                   // give up: leave the activation?
        assertEquals(4, Phone.getInt(GE, "state"));
        Phone.key(Phone.RIGHT_SOFT);                   // no: back to the item
        assertEquals(0, Phone.getInt(GE, "state"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.LEFT_SOFT);                    // yes: the title
        Phone.waitState(3, 5000);
        assertEquals(3, Phone.state());
        // An unpaid gate records no completion and no best level.
        assertEquals(0, ((short[]) Phone.get(GE, "completions"))[0]);
        assertEquals(0, Phone.getInt(GC, "bestLevel"));
    }
}
