/*
 * Opens the shop with left soft in a level and waits for state 23. It checks three item images and
 * that items 1 to 3 are unbought. The menu index starts at 1, UP wraps it to 3, and two DOWNs give
 * 1 and then 2. Fire opens purchase state 32 for item 2 with engine state 0. Right soft twice
 * returns to the shop and then to play state 15.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Left soft in a level opens the shop; its three items show not bought; choosing one opens its purchase. */
public class ShopTest {
    private static final String GC = "app.effect.GameCanvas";

    @Test
    public void shopListsItemsAndOpensPurchase() throws Exception {
        Phone.newGame();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(23, 5000);
        assertEquals(3, ((Object[]) Phone.get(GC, "menuImages")).length);
        final short[] bought = (short[]) Phone.get("app.util.GameEngine", "completions");
        // Completions are indexed 1 to 3 here, so slot 0 is not counted.
        assertEquals(0, bought[1] + bought[2] + bought[3]);
        assertEquals(1, Phone.getInt(GC, "menuIndex"));
        Phone.key(Phone.UP);
        assertEquals(3, Phone.getInt(GC, "menuIndex"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.getInt(GC, "menuIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitState(32, 5000);
        assertEquals(2, Phone.getInt("app.util.GameEngine", "selectedIndex"));
        assertEquals(0, Phone.getInt("app.util.GameEngine", "state"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(23, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(15, 5000);
        assertEquals(15, Phone.state());
    }
}
