package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the config's statusText set, the title's game-centre entry asks the phone to open the address. */
public class GameCentreTest {
    @Test
    public void gameCentreEntryRequestsThePlatform() throws Exception {
        Phone.toTitle(false);
        // A non-empty statusText adds the game-centre entry to the title menu.
        assertTrue(((String) Phone.get("app.util.GameEngine", "statusText")).length() > 0);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // Two LEFTs from entry 0 wrap to entry 5, the game-centre entry.
        assertEquals(5, Phone.getInt("app.effect.GameCanvas", "titleMenuIndex"));
        Phone.key(Phone.FIRE);
        assertTrue(((Boolean) Phone.get("app.effect.GameCanvas", "quitRequested")).booleanValue());
    }
}
