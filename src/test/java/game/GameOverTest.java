package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J20: the last life lost offers the revive purchase; declined, the game-over screen; right soft, the title. */
public class GameOverTest {
    @Test
    public void lastLifeLostThenGameOver() throws Exception {
        Phone.newGame();
        assertEquals(1, Phone.getInt("game.actor.Actor", "lives"));
        final Object player = Phone.get("game.actor.Actor", "player");
        final Class<?> actor = Phone.cls("game.actor.Actor");
        java.lang.reflect.Field f = actor.getDeclaredField("damage");
        f.setAccessible(true);
        f.setInt(player, 1000);
        f = actor.getDeclaredField("hit");
        f.setAccessible(true);
        f.setBoolean(player, true);                   // a blow the hero cannot take
        Phone.waitState(32, 20000);
        assertEquals(0, Phone.getInt("game.actor.Actor", "lives"));
        assertEquals(4, Phone.getInt("app.util.GameEngine", "selectedIndex"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(105, 5000);
        assertEquals(105, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3, 5000);
        assertEquals(3, Phone.state());
    }
}
