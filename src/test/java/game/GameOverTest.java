package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last life lost offers the revive purchase, again after a bought revive; declined, the game-over screen; right soft, the title. */
public class GameOverTest {
    @Test
    public void lastLifeLostThenGameOver() throws Exception {
        Phone.newGame();
        // A new game starts on the last life.
        assertEquals(1, Phone.getInt("game.actor.Actor", "lives"));
        loseLastLife();
        // bought once (the stand-in switched to accept): the hero revives, and the next last life offers it again
        org.microemu.cldc.sms.Connection.accept = true;
        Phone.confirmPurchase(5);
        Phone.key(Phone.FIRE);
        Phone.waitState(15, 5000);
        assertEquals(1, Phone.getInt("game.actor.Actor", "lives"));
        // Purchases are refused again, so the second offer can only be declined.
        org.microemu.cldc.sms.Connection.accept = false;
        Phone.frames(10);
        loseLastLife();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(105, 5000);
        assertEquals(105, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3, 5000);
        assertEquals(3, Phone.state());
    }

    private static void loseLastLife() throws Exception {
        final Object player = Phone.get("game.actor.Actor", "player");
        final Class<?> actor = Phone.cls("game.actor.Actor");
        java.lang.reflect.Field f = actor.getDeclaredField("damage");
        f.setAccessible(true);
        // Damage of 1000 with the hit flag set makes sure the blow is fatal.
        f.setInt(player, 1000);
        f = actor.getDeclaredField("hit");
        f.setAccessible(true);
        f.setBoolean(player, true);                   // a blow the hero cannot take
        Phone.waitState(32, 20000);
        assertEquals(32, Phone.state());
        assertEquals(0, Phone.getInt("game.actor.Actor", "lives"));
        // Item 4 is the revive offer shown in state 32.
        assertEquals(4, Phone.getInt("app.util.GameEngine", "selectedIndex"));
    }
}
