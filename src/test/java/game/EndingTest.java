/*
 * Activates the game and returns to the title. It sets bestLevel to 22, picks card 3 and three
 * steps down, and so starts levelIndex 22, then warps into 23. There fightStep(81) runs until
 * state 103. With heroUnlocked[0] set false, firing through the results reaches state 75, which
 * loads a portrait. It then draws a non-black frame and goes on to the title, state 3, with hero 0
 * now unlocked.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** After the activation, the last level's boss falls; the ending (75) shows the hero, then the title, hero unlocked. */
public class EndingTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void lastLevelLeadsToTheEnding() throws Exception {
        Phone.activate();
        Phone.quitToTitle();
        Phone.key(Phone.FIRE);
        Phone.waitState(101, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitState(102, 5000);
        // Written between the hero and stage screens, so the stage select reads it; LEFT then
        // wraps the card choice to 3.
        Phone.set(GC, "bestLevel", 22);               // progress of a player who reached the last world
        Phone.key(Phone.LEFT);
        assertEquals(3, Phone.getInt(GC, "selectedCard"));
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitState(15, 30000);
        assertEquals(22, Phone.getInt(GC, "levelIndex"));
        Phone.warpAndPlay(5, 103, 60);
        Phone.nextLevel();
        assertEquals(23, Phone.getInt(GC, "levelIndex"));
        for (int i = 0; i < 400 && Phone.state() != 103; i++) {
            Phone.fightStep(81);
        }
        assertEquals(103, Phone.state());
        // Entry 0 is set false first, so its true value at the end shows that the ending set it.
        Phone.set("app.effect.GameCanvas", "heroUnlocked", new boolean[] {false, true, true, true});
        for (int i = 0; i < 8 && Phone.state() == 103; i++) {
            Phone.key(Phone.FIRE);
        }
        Phone.waitState(75, 5000);
        assertEquals(75, Phone.state());
        assertTrue(Phone.get(GC, "portraitImage") != null);
        Phone.frames(20);                              // faded in: the ending text shows under a slight tint
        // drawIntro is called on an off-screen 240x320 image, and any pixel whose RGB is not zero
        // counts as lit.
        Image screen = Image.createImage(240, 320);
        Phone.call(null, GC, "drawIntro", screen.getGraphics());
        int[] px = new int[240 * 320];
        screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        boolean lit = false;
        for (int i = 0; i < px.length; i++) {
            lit |= (px[i] & 0xffffff) != 0;
        }
        assertTrue(lit);
        Phone.waitState(3, 30000);
        assertEquals(3, Phone.state());
        assertTrue(((boolean[]) Phone.get(GC, "heroUnlocked"))[0]);
    }
}
