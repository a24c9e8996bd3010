package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Yes at the music prompt turns sound on and each state picks its track; no keeps every player closed. */
public class SoundTest {
    private static final String SM = "app.util.SoundManager";

    @Test
    public void soundOnPicksTracksSoundOffPlaysNothing() throws Exception {
        Phone.toTitle(true);
        assertTrue(((Boolean) Phone.get(SM, "enabled")).booleanValue());
        // Track 1 plays on the title.
        assertEquals(1, Phone.getInt(SM, "track"));
        Phone.call(null, SM, "preloadSfx");
        assertTrue(((byte[][]) Phone.get(SM, "effects"))[5] != null);

        // settings: sound off stops the music; nothing plays afterwards
        while (Phone.getInt("app.effect.GameCanvas", "titleMenuIndex") != 2) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        Phone.frames(24);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(3, 5000);
        assertFalse(((Boolean) Phone.get(SM, "enabled")).booleanValue());
        // With sound off, these calls must leave both players null.
        Phone.call(null, SM, "playMusic", 3);
        Phone.call(null, SM, "playSfx", 5);
        assertNull(Phone.get(SM, "music"));
        assertNull(Phone.get(SM, "effect"));
    }
}
