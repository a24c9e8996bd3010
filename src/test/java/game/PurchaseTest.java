package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone refuses the SMS, the failure screen shows, the player goes back unpaid; a test-switched phone completes the item. */
public class PurchaseTest {
    private static final String GE = "app.util.GameEngine";

    @Test
    public void refusedThenAcceptedPurchase() throws Exception {
        Phone.newGame();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(23, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitState(32, 5000);
        assertEquals(1, Phone.getInt(GE, "selectedIndex"));
        Phone.confirmPurchase(3);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(23, 5000);
        assertEquals(0, ((int[]) Phone.get(GE, "attempts"))[1]);
        assertEquals(0, ((short[]) Phone.get(GE, "completions"))[1]);
        assertEquals(1, Phone.getInt("game.actor.Actor", "lives"));

        // The flag is static, so from here on send records the address and text instead of
        // throwing.
        org.microemu.cldc.sms.Connection.accept = true;
        Phone.key(Phone.FIRE);
        Phone.waitState(32, 5000);
        Phone.confirmPurchase(2);
        assertEquals(1, ((int[]) Phone.get(GE, "attempts"))[1]);
        assertTrue(org.microemu.cldc.sms.Connection.lastAddress.startsWith("sms://"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.confirmPurchase(5);
        assertTrue(((short[]) Phone.get(GE, "completions"))[1] > 0);
        Phone.key(Phone.FIRE);
        Phone.waitState(23, 5000);
        assertEquals(3, Phone.getInt("game.actor.Actor", "lives"));

        // the next start restores it from "SMSSav_FDD"
        Phone.set(GE, "attempts", new int[5]);
        Phone.set(GE, "completions", new short[5]);
        Phone.call(Phone.get("app.effect.GameCanvas", "engine"), GE, "loadProgress");
        // After loading, attempts is expected to be 2 and lives 6, not the 1 and 3 seen before
        // clearing.
        assertEquals(2, ((int[]) Phone.get(GE, "attempts"))[1]);
        assertTrue(((short[]) Phone.get(GE, "completions"))[1] > 0);
        assertEquals(6, Phone.getInt("game.actor.Actor", "lives"));
    }
}
