/*
 * Waits up to 15 seconds to move from state 0 to state 1, then two frames for the music prompt.
 * FIRE answers it, and after up to 30 seconds the title state 3 must hold at least 96 sprite
 * slots, with slot 86 and the background image loaded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logos, music prompt, loading of /a.bin, title menu. */
public class StartTest {
    @Test
    public void logosPromptLoadingThenTitle() throws Exception {
        Phone.start();
        assertEquals(0, Phone.state());
        Phone.waitState(1, 15000);
        assertEquals(1, Phone.state());
        Phone.frames(2);
        assertNotNull(Phone.get("app.effect.GameCanvas", "musicPrompt"));
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 30000);
        assertEquals(3, Phone.state());
        final Object[] sprites = (Object[]) Phone.get("app.effect.GameCanvas", "sprites");
        assertTrue(sprites.length >= 96);
        assertNotNull(sprites[86]);
        assertNotNull(Phone.get("app.effect.GameCanvas", "backgroundImage"));
    }
}
