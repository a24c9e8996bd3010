/*
 * Checks that the promo page takes the keys while it is open and gives them back once closed. The
 * starting titleMenuIndex is kept so that unchanged values prove the title menu ignored DOWN and
 * RIGHT meanwhile. After right soft closes it in state 3, RIGHT moves the title menu by one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Right soft on the title opens the promo page, its keys move the highlight, right soft closes it. */
public class PromoTest {
    private static final String PS = "app.util.PromoScreen";

    @Test
    public void promoOpensMovesAndCloses() throws Exception {
        Phone.toTitle(false);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(((Boolean) Phone.get(PS, "showing")).booleanValue());
        final int index = Phone.getInt("app.effect.GameCanvas", "titleMenuIndex");
        Phone.key(Phone.DOWN);
        // Inside the page, DOWN moves the highlight from 0 to 1 and RIGHT moves it back to 0.
        assertEquals(1, Phone.getInt(PS, "selected"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.getInt(PS, "selected"));
        assertEquals(index, Phone.getInt("app.effect.GameCanvas", "titleMenuIndex"));
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(((Boolean) Phone.get(PS, "showing")).booleanValue());
        assertEquals(3, Phone.state());
        Phone.key(Phone.RIGHT);
        assertEquals(index + 1, Phone.getInt("app.effect.GameCanvas", "titleMenuIndex"));
    }
}
