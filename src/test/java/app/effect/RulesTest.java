/*
 * Tests single game rules by calling the game's classes directly, often their private members,
 * through reflection. `call` finds a declared method by name and argument count and invokes it,
 * `set` writes a declared field, and `field` reads a static field of GameCanvas. The tests share
 * static state on GameCanvas and Actor, such as plane sizes, the player, the actor pool and the
 * graphics target. Each test sets the parts it reads before checking them. The device is started
 * once, before any test, so that Image and Graphics calls work.
 */
package app.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import animation.FrameCache;
import animation.SpriteSheet;
import game.actor.Actor;

/** The rules the jobs rest on, called directly on the game's classes (MicroEmulator's device set up, no MIDlet running). */
public class RulesTest {
    /**
     * Runs once before all tests; without the headless device, Image.createImage and getGraphics
     * in the tests below have no display to work on.
     */
    @BeforeClass
    public static void device() {
        Headless.main(new String[0]);
    }

    /**
     * Matches only the name and the parameter count, so with two overloads of equal arity the
     * first one getDeclaredMethods yields is used. Pass a null target for a static method; invoke
     * boxes and unboxes primitive arguments and results.
     */
    static Object call(Class<?> c, Object target, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // Reached when c itself declares no method of that name and arity, because inherited
        // methods are not searched.
        throw new NoSuchMethodException(name);
    }

    /**
     * Looks only at fields declared by c itself, so a field inherited from a superclass throws
     * NoSuchFieldException. A null target writes a static field, and Field.set unboxes the value
     * for a primitive field.
     */
    static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * The tileBlock results used below are 0 where the point passes, 1 where it stands on a
     * surface and 2 where it is solid, as the comments on the asserts name them.
     */
    static int tile(int data, int x, int y, boolean fly) throws Exception {
        return ((Integer) call(Actor.class, null, "tileBlock", data, x, y, fly)).intValue();
    }

    @Test
    public void tileCollision() throws Exception {
        assertEquals(0, tile(-1, 5, 0, false));          // empty, and past the right edge
        assertEquals(1, tile(0x00, 5, 0, false));        // platform: only its top row holds
        assertEquals(0, tile(0x00, 5, 3, false));
        assertEquals(0, tile(0x00, 5, 0, true));         // passing down through a platform
        assertEquals(2, tile(0x0A, 9, 9, false));        // solid
        assertEquals(1, tile(0x04, 6, 6, false));        // 45 degree slope surface
        // One row below the 45 degree surface at the same x is open, so this slope holds only its
        // surface row.
        assertEquals(0, tile(0x04, 6, 7, false));
        assertEquals(1, tile(0x84, 9, 6, false));        // mirrored slope
        assertEquals(1, tile(0x05, 7, 3, false));        // shallow slope: two columns a row
        assertEquals(2, tile(0x07, 3, 8, false));        // filled slope below the line
        // Above the filled slope's line the point is open, while (3,8) below the line is solid.
        assertEquals(0, tile(0x07, 8, 3, false));
        assertEquals(10, GameCanvas.getTile(-1, 0));     // outside the map is solid
    }

    /** One 4x2 module at (4,0) of a 16x8 image; frame 0 draws it at offset (2,-2). */
    static SpriteSheet sheet() throws Exception {
        // Writes the sheet's binary form with DataOutputStream, which is big-endian, in the order
        // SpriteSheet.load reads it back; every write here is read by load.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(7);
        out.writeShort(0);
        out.writeShort(1);
        // The module rectangle as shorts: x 4, y 0, width 4, height 2, the 4x2 area at (4,0) named
        // above.
        out.writeShort(4); out.writeShort(0); out.writeShort(4); out.writeShort(2);
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(0x80); out.writeByte(1);
        // Frame 0's single module entry; its last two bytes are the (2,-2) offset the method
        // comment gives.
        out.writeByte(0); out.writeByte(0); out.writeByte(2); out.writeByte(-2);
        // The frame box bytes; frameBoxes[1] comes back as -10 in the test below.
        out.writeByte(-3); out.writeByte(-10); out.writeByte(3); out.writeByte(0);
        out.writeShort(2);
        out.writeByte(1); out.writeByte(0); out.writeByte(5); out.writeByte(1);
        out.writeByte(2); out.writeByte(0); out.writeByte(1); out.writeByte(0); out.writeByte(2); out.writeByte(0);
        out.writeByte(1);
        out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0);
        // The second four ints; 768 and -1024 are the values setAction(0) turns into velX (negated
        // to -768 facing left) and velY in actionSetsMotionFromTheSheetsTable, and motions[5]
        // reads back as -1024.
        out.writeInt(768); out.writeInt(-1024); out.writeInt(0); out.writeInt(256);
        SpriteSheet s = new SpriteSheet();
        s.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return s;
    }

    @Test
    public void spriteSheetLoadsAndPaintsFlipped() throws Exception {
        SpriteSheet s = sheet();
        assertEquals(7, s.version);
        assertEquals(-10, s.frameBoxes[1]);
        assertEquals(2, s.sequenceLengths[1]);
        assertEquals(1, s.sequenceMotions[0]);
        assertEquals(-1024, s.motions[5]);
        int[] argb = new int[16 * 8];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i % 16 < 4 ? 0xff0000ff : 0xffff0000;   // module pixels red, the rest blue
        }
        s.image = Image.createRGBImage(argb, 16, 8, false);
        // A mutable image from createImage starts filled with white, so pixels no paint touches
        // read 0xffffff.
        Image screen = Image.createImage(40, 80);
        Graphics g = screen.getGraphics();
        GameCanvas.graphics = g;
        s.paint(0, 0, 20, 60, true, false, g);   // flipped: module ends at x = 20 - 2 (the HUD keeps y < 48)
        int[] px = new int[40];
        // Reads row 58, which is y 60 plus the frame's -2 offset. Flipped, the 4 wide module spans
        // x 14 to 17 (20 - 2 - 4 = 14 up to 20 - 2), so 13 and 18 stay white.
        screen.getRGB(px, 0, 40, 0, 58, 40, 1);
        // The OR with 0xff000000 makes the check ignore the alpha the read returns.
        assertEquals(0xffffffff, px[13] | 0xff000000);
        assertEquals(0xff0000, px[14] & 0xffffff);
        assertEquals(0xff0000, px[17] & 0xffffff);
        assertEquals(0xffffff, px[18] & 0xffffff);
        s.paint(0, 0, 20, 60, false, true, g);   // upside down: rows 60 and 61
        // Unflipped horizontally, the module starts at 20 + 2 = 22, so x 23 is inside it on row
        // 61.
        screen.getRGB(px, 0, 40, 0, 61, 40, 1);
        assertEquals(0xff0000, px[23] & 0xffffff);
        s.mask = Image.createRGBImage(new int[16 * 8], 16, 8, false);   // the hit flash draws the all-black mask
        s.paint(1, 0, 20, 60, false, false, g);
        // Row 58 again; x 22 on this row is outside the earlier flipped paint, so a black pixel
        // there comes from the mask paint.
        screen.getRGB(px, 0, 40, 0, 58, 40, 1);
        assertEquals(0, px[22] & 0xffffff);
        // The 3x2 input rows {1,2,3} and {4,5,6} become a 2 wide, 3 high result whose rows are
        // {4,1}, {5,2} and {6,3}, the left column read bottom to top.
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3},   // a 3x2 frame turned a quarter clockwise
                (int[]) call(FrameCache.class, null, "transformPixels", 5, new int[] {1, 2, 3, 4, 5, 6}, 3, 2));
    }

    @Test
    public void tankFacingRightComesOnTowardTheHero() throws Exception {
        // The resource opens with a count of 9-byte records that is skipped. Each sheet is
        // preceded by an unsigned short that is read and dropped, and the loop loads sheets 0 to
        // 24 and keeps the last, which kind 24 below uses.
        DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream("/a.bin"));
        in.skipBytes(in.readUnsignedShort() * 9);
        SpriteSheet tank = null;
        for (int i = 0; i <= 24; i++) {
            in.readUnsignedShort();
            tank = new SpriteSheet();
            tank.load(in);
        }
        set(GameCanvas.class, null, "planeWidth", new int[] {40});
        set(GameCanvas.class, null, "planeHeight", new int[] {20});
        GameCanvas.planeData = new byte[][] {new byte[800]};
        // A 40x20 plane is 800 bytes, and -1 is the empty tile that tileCollision shows passing.
        java.util.Arrays.fill(GameCanvas.planeData[0], (byte) -1);   // open ground
        Actor.player = new Actor();
        // Positions are shifted left 8 bits, so the hero sits 300 pixels right of the tank (400
        // against 100).
        Actor.player.posX = 400 << 8;
        Actor a = new Actor();
        a.kind = 24;
        a.def = tank;
        a.posX = 100 << 8;
        a.posY = 100 << 8;
        set(Actor.class, a, "anchorPosX", a.posX);
        set(Actor.class, a, "attackRange", 100 << 8);
        set(Actor.class, a, "frameEnded", Boolean.TRUE);
        // updateTank takes no arguments, so call matches it by name and a zero count.
        call(Actor.class, a, "updateTank");
        assertEquals(2, a.action);   // the approach
    }

    @Test
    public void scorePopupTakesFiveDigits() throws Exception {
        ScoreRainEffect.addScore(12345, 30, 100);
        // renderScores draws through the Graphics it is passed; a 240x320 off-screen image
        // supplies one.
        GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
        ScoreRainEffect.renderScores(GameCanvas.graphics);
        Field digits = ScoreRainEffect.class.getDeclaredField("scoreDigits");
        digits.setAccessible(true);
        assertEquals(1, ((int[][]) digits.get(null))[5][0]);   // the fifth digit bounces too
    }

    @Test
    public void actionSetsMotionFromTheSheetsTable() throws Exception {
        Actor a = new Actor();
        a.def = sheet();
        a.facingLeft = true;
        // facingLeft negates the horizontal speed only: 768 becomes -768, while the vertical -1024
        // is kept.
        a.setAction(0);
        Field velX = Actor.class.getDeclaredField("velX");
        Field velY = Actor.class.getDeclaredField("velY");
        velY.setAccessible(true);
        assertEquals(-768, velX.getInt(a));
        assertEquals(-1024, velY.getInt(a));
    }

    @Test
    public void actorPoolLinksActivatesAndFrees() throws Exception {
        // resetActors is called after loadAssets, so the pool and its assets exist before the
        // activations below.
        GameCanvas.loadAssets();
        call(GameCanvas.class, null, "resetActors");
        Actor a = GameCanvas.activateActor(-1, true);
        Actor b = GameCanvas.activateActor(-1, true);
        Actor c = GameCanvas.activateActor(-1, true);
        assertEquals(3, GameCanvas.activeCount);
        // Each activation puts the new actor at the head of the list, so after a, b and c the
        // order is c, b, a.
        assertEquals(c.index, GameCanvas.activeHead);
        assertEquals(b.index, GameCanvas.nextActor[c.index]);
        assertSame(b, GameCanvas.actors[GameCanvas.findActorSlot(b.spawnId)]);
        GameCanvas.deactivateActor(b.index);
        assertEquals(2, GameCanvas.activeCount);
        // Freeing b links c straight to a and lowers activeCount from 3 to 2.
        assertEquals(a.index, GameCanvas.nextActor[c.index]);
        assertNull(GameCanvas.deactivateActor(1));      // a free shell is not freed twice
        assertEquals(-1, GameCanvas.findActorSlot(b.spawnId));
        assertSame(b, GameCanvas.activateActor(-1, true));   // the freed shell is reused first
    }

    @Test
    public void cameraClampsToTheMapAndLocks() throws Exception {
        set(GameCanvas.class, null, "planeWidth", new int[] {40});
        set(GameCanvas.class, null, "planeHeight", new int[] {20});
        set(GameCanvas.class, null, "planePixelW", new int[] {640});
        set(GameCanvas.class, null, "planePixelH", new int[] {320});
        set(GameCanvas.class, null, "bottomLimit", Integer.MAX_VALUE);
        set(GameCanvas.class, null, "rightLimit", Integer.MAX_VALUE);
        set(GameCanvas.class, null, "clampMinX", -1);
        Actor.player = new Actor();
        Actor.player.posX = 600 << 8;
        Actor.player.posY = 300 << 8;
        GameCanvas.updateCamera(false);
        // 400 is 640 - 240: the camera's x stops where the right edge of the plane meets the right
        // of a 240 wide view. On the 320 high plane, y stops at 96.
        assertEquals(400, GameCanvas.cameraX);
        assertEquals(96, GameCanvas.cameraY);
        Actor.player.posX = 20 << 8;
        Actor.player.posY = 0;
        GameCanvas.updateCamera(false);
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);
        Actor lock = new Actor();
        lock.posX = 300 << 8;
        Actor.edgeHolders[2] = lock;                    // a right-hand camera lock
        Actor.player.posX = 500 << 8;
        GameCanvas.updateCamera(false);
        // The lock at x 300 holds the camera's x at 300 - 240 = 60, even though the hero is at
        // 500.
        assertEquals(60, GameCanvas.cameraX);
        // Cleared because edgeHolders is static and would hold the camera in later tests.
        Actor.edgeHolders[2] = null;
    }

    @Test
    public void tallyAddsTimeBonusAndFloorsAtZero() throws Exception {
        GameCanvas.scoreParts = new int[] {10, 2, 1, 0};
        GameCanvas.startTime = System.currentTimeMillis() - 100000L;
        call(GameCanvas.class, null, "loadResultImages");
        assertEquals(100, GameCanvas.scoreParts[3]);
        // With 100 seconds gone, loadResultImages writes 100 into scoreParts[3], and targetTotal
        // is the sum written out in the assert.
        assertEquals(1000 + 1000 + 300 + 200 * 5, ((Integer) field("targetTotal")).intValue());
        GameCanvas.scoreParts = new int[] {1, 0, 0, 0};
        GameCanvas.startTime = System.currentTimeMillis() - 400000L;
        call(GameCanvas.class, null, "loadResultImages");
        // After 400 seconds with a single count in scoreParts[0], targetTotal reads 0, the floor
        // the test's name gives.
        assertEquals(0, ((Integer) field("targetTotal")).intValue());
    }

    /**
     * Reads a static field of GameCanvas, even a private one; an int comes back boxed as an
     * Integer.
     */
    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
