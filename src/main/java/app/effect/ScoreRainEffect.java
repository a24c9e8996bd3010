/*
 * Runs three screen effects from static state that a caller drives once per frame: a rain layer of
 * sprite drops, a full-screen translucent fade, and bouncing score numbers shown at world
 * positions. The start methods load images lazily and set bits in a shared flag word. render reads
 * those bits to draw and advance the rain and the fade. addScore fills one of ten score slots,
 * which renderScores draws and later frees. Rain and scores subtract the GameCanvas camera offset
 * from world coordinates, so those camera values must be current before each draw.
 */
package app.effect;

import app.util.GfxUtil;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreRainEffect
{
    /**
     * Bit set of active effects: 0x2 asks for a one-time clip reset, 0x4 runs the rain, 0x20 runs
     * the fade, and startScroll sets 0x8 or 0x10.
     */
    private static int flags;
    private static Random random;
    private static int[] ticks;
    private static int[] speeds;
    private static int[] sparkAnims;
    private static int count;
    private static int countB;
    private static int countC;
    private static boolean dirty;
    private static int[] offsets;
    /**
     * Two ints per drop, x then y, so the 100 entries hold up to 50 drops, the same capacity as
     * frames.
     */
    private static int[] positions;
    private static int[] frames;
    /**
     * Per-frame fixed-point step for each drop, laid out the same way as positions.
     */
    private static int[] velocities;
    private static int wind;
    private static Image rainImage;
    private static boolean active;
    private static int dropCount;
    /**
     * Six rain sprite frames of four ints each, passed to drawRegion as source x, source y, width
     * and height within rainImage.
     */
    private static int[] frameRects;
    private static int scrollStep;
    private static int counter;
    private static int alpha;
    private static Image scrollImage;
    /**
     * Column j is score slot j. Row 0 holds the score, or -1 when the slot is free. Rows 1 upward
     * hold one animation counter per digit, lowest digit first.
     */
    private static int[][] scoreDigits;
    private static int[] scorePositions;
    /**
     * Vertical pixel offsets for a digit's bounce; a counter past the end stays on the last entry,
     * 0.
     */
    private static final int[] bounceOffsets;
    private static Image scoreImage;
    
    public static void reset() {
        ScoreRainEffect.flags = 0;
    }
    
    public static int render(final Graphics graphics) {
        if ((ScoreRainEffect.flags & 0x2) != 0x0) {
            graphics.setClip(0, 0, 240, 320);
            ScoreRainEffect.flags &= 0xFFFFFFFD;
            ScoreRainEffect.dirty = false;
        }
        if ((ScoreRainEffect.flags & 0x4) != 0x0) {
            graphics.setColor(192, 192, 192);
            graphics.setClip(0, 0, 240, 320);
            for (int i = 0; i < ScoreRainEffect.dropCount; ++i) {
                // Shifting off the fraction bits and subtracting cameraX gives screen x, while y
                // is not scrolled.
                final int x = (ScoreRainEffect.positions[i << 1] >> 8) - GameCanvas.cameraX;
                final int y = ScoreRainEffect.positions[(i << 1) + 1] >> 8;
                final int index = ScoreRainEffect.frames[i];
                GameCanvas.drawRegion(ScoreRainEffect.rainImage, ScoreRainEffect.frameRects[index << 2], ScoreRainEffect.frameRects[(index << 2) + 1], ScoreRainEffect.frameRects[(index << 2) + 2], ScoreRainEffect.frameRects[(index << 2) + 3], 0, x, y, 0);
                // The drop is drawn before it moves, so a freshly reset drop first appears at its
                // spawn point.
                ScoreRainEffect.positions[i << 1] += ScoreRainEffect.velocities[i << 1];
                ScoreRainEffect.positions[(i << 1) + 1] += ScoreRainEffect.velocities[(i << 1) + 1];
                // 81920 is 320 << 8, the bottom of the 320-pixel screen, so a drop that falls past
                // it is respawned at an edge.
                if (ScoreRainEffect.positions[(i << 1) + 1] >= 81920) {
                    resetDrop(i, false);
                }
            }
        }
        if ((ScoreRainEffect.flags & 0x20) != 0x0) {
            graphics.setClip(0, 0, 240, 320);
            // The overlay uses the alpha computed on the previous call.
            GfxUtil.fillTranslucentRect(graphics, 0, 0, 240, 320, ScoreRainEffect.alpha);
            // scrollStep drives a ramp: steps 1 to 16 raise alpha by 15 each (step 16 gives 240 in
            // the top byte), steps 17 to 19 hold it, steps 20 to 36 lower it (step 36 gives 15),
            // and step 37 clears the fade bit.
            if (++ScoreRainEffect.scrollStep < 17) {
                ScoreRainEffect.alpha = ScoreRainEffect.scrollStep * 15 << 24;
            }
            else if (ScoreRainEffect.scrollStep < 20) {
                // During the hold the method returns early; the result is 0 either way.
                return 0;
            }
            else if (ScoreRainEffect.scrollStep < 37) {
                ScoreRainEffect.alpha = (37 - ScoreRainEffect.scrollStep) * 15 << 24;
            }
            else {
                ScoreRainEffect.flags &= 0xFFFFFFDF;
            }
        }
        return 0;
    }
    
    // Drop positions are kept in fixed point with 8 fraction bits.
    private static void resetDrop(final int drop, final boolean anywhere) {
        // With anywhere set, the drop is placed at a random spot over the visible 240 by 320 area,
        // which fills the screen at start.
        if (anywhere) {
            ScoreRainEffect.positions[drop << 1] = GameCanvas.randomInt(0, 240) + GameCanvas.cameraX << 8;
            ScoreRainEffect.positions[(drop << 1) + 1] = GameCanvas.randomInt(0, 320) << 8;
        }
        else {
            // Otherwise a coin flip respawns the drop either just above the top edge at y = -20,
            // or beside the screen at a random height up to 256. On the side, a wind of 64 or more
            // puts it at x = 250, past the right edge, and a lower wind puts it at x = -10.
            if (GameCanvas.randomInt(0, 1) == 0) {
                ScoreRainEffect.positions[drop << 1] = GameCanvas.randomInt(0, 240) + GameCanvas.cameraX;
                ScoreRainEffect.positions[(drop << 1) + 1] = -20;
            }
            else {
                ScoreRainEffect.positions[drop << 1] = ((ScoreRainEffect.wind >= 64) ? 250 : -10) + GameCanvas.cameraX;
                ScoreRainEffect.positions[(drop << 1) + 1] = GameCanvas.randomInt(0, 256);
            }
            // This branch builds whole-pixel values first and shifts both into fixed point here.
            ScoreRainEffect.positions[drop << 1] <<= 8;
            ScoreRainEffect.positions[(drop << 1) + 1] <<= 8;
        }
        ScoreRainEffect.frames[drop] = GameCanvas.randomInt(0, 5);
        // Speeds from 2048 to 3840 are 8 to 15 pixels per frame; the polar helpers split that
        // speed along the wind value into x and y steps.
        final int speed = GameCanvas.randomInt(2048, 3840);
        ScoreRainEffect.velocities[drop << 1] = GfxUtil.polarX(speed, ScoreRainEffect.wind);
        ScoreRainEffect.velocities[(drop << 1) + 1] = GfxUtil.polarY(speed, ScoreRainEffect.wind);
    }
    
    /**
     * All four parameters are ignored: wind is fixed at 85, and 50 drops, the arrays' full
     * capacity, are scattered over the screen. A failed image load is swallowed, leaving rainImage
     * null.
     */
    public static void startRain(final boolean b, final int wind, final boolean b2, final int dropCount) {
        try {
            if (ScoreRainEffect.rainImage == null) {
                ScoreRainEffect.rainImage = Image.createImage("/rain");
            }
        }
        catch (Exception ex) {}
        ScoreRainEffect.flags |= 0x4;
        ScoreRainEffect.wind = 85;
        ScoreRainEffect.dropCount = 50;
        for (int j = 0; j < ScoreRainEffect.dropCount; ++j) {
            resetDrop(j, true);
        }
    }
    
    /**
     * The image is loaded only once and a load failure is ignored; n == 0 sets bit 0x8, and any
     * other value sets bit 0x10.
     */
    public static void startScroll(final int n) {
        if (ScoreRainEffect.scrollImage == null) {
            try {
                ScoreRainEffect.scrollImage = Image.createImage("/ScrollEffectImg");
            }
            catch (Exception ex) {}
        }
        if (n == 0) {
            ScoreRainEffect.flags |= 0x8;
            return;
        }
        ScoreRainEffect.flags |= 0x10;
    }
    
    /**
     * Both arguments are ignored; it always starts the 0x10 variant.
     */
    public static void triggerScroll(final int direction, final int n) {
        startScroll(1);
    }
    
    /**
     * Takes the first free slot of ten, and drops the score when all ten are busy. For 345,
     * digitCount is 3 and rows 1 to 3 get -2, -1 and 0. The highest digit therefore starts
     * bouncing first, and each lower digit starts one frame later.
     */
    public static void addScore(int score, final int x, final int y) {
        for (int j = 0; j < 10; ++j) {
            if (ScoreRainEffect.scoreDigits[0][j] == -1) {
                ScoreRainEffect.scoreDigits[0][j] = score;
                int digitCount = 0;
                for (int rest = score; rest > 0; rest /= 10) {
                    ++digitCount;
                }
                for (int k = 0; k < digitCount; ++k) {
                    ScoreRainEffect.scoreDigits[k + 1][j] = -(digitCount - (k + 1));
                }
                // x and y are the world coordinates of the rightmost digit.
                ScoreRainEffect.scorePositions[j << 1] = x;
                ScoreRainEffect.scorePositions[(j << 1) + 1] = y;
                return;
            }
        }
    }
    
    public static void renderScores(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        try {
            if (ScoreRainEffect.scoreImage == null) {
                ScoreRainEffect.scoreImage = Image.createImage("/ScoreNum1");
            }
        }
        catch (Exception ex) {}
        for (int i = 0; i < 10; ++i) {
            if (ScoreRainEffect.scoreDigits[0][i] != -1) {
                // Row 1 belongs to the lowest digit, the last to start, so once it passes 25 the
                // whole number has finished. The column is then reset to -1 to free the slot; for
                // 345 that happens on the 29th call.
                if (ScoreRainEffect.scoreDigits[1][i] > 25) {
                    for (int j = 0; j < ScoreRainEffect.scoreDigits.length; ++j) {
                        ScoreRainEffect.scoreDigits[j][i] = -1;
                    }
                }
                else {
                    int value = ScoreRainEffect.scoreDigits[0][i];
                    int x = ScoreRainEffect.scorePositions[i << 1] - GameCanvas.cameraX;
                    final int y = ScoreRainEffect.scorePositions[(i << 1) + 1] - GameCanvas.cameraY;
                    int k = 1;
                    // Digits are peeled off from the lowest and drawn right to left, 8 pixels
                    // apart. A counter still below 0 leaves its digit undrawn but is still
                    // advanced.
                    while (value > 0) {
                        final int digit = value % 10;
                        value /= 10;
                        if (ScoreRainEffect.scoreDigits[k][i] >= 0) {
                            int step = ScoreRainEffect.scoreDigits[k][i];
                            if (step >= ScoreRainEffect.bounceOffsets.length) {
                                step = ScoreRainEffect.bounceOffsets.length - 1;
                            }
                            GameCanvas.drawNumber(digit, graphics, x, y + ScoreRainEffect.bounceOffsets[step], ScoreRainEffect.scoreImage);
                        }
                        x -= 8;
                        ++ScoreRainEffect.scoreDigits[k][i];
                        ++k;
                    }
                }
            }
        }
    }
    
    static {
        ScoreRainEffect.flags = 0;
        ScoreRainEffect.random = new Random();
        ScoreRainEffect.ticks = new int[100];
        ScoreRainEffect.speeds = new int[100];
        ScoreRainEffect.sparkAnims = new int[50];
        ScoreRainEffect.count = 0;
        ScoreRainEffect.countB = 0;
        ScoreRainEffect.countC = 0;
        ScoreRainEffect.dirty = false;
        ScoreRainEffect.offsets = new int[] { 0, -2, 1, -1, 2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1 };
        ScoreRainEffect.positions = new int[100];
        ScoreRainEffect.frames = new int[50];
        ScoreRainEffect.velocities = new int[100];
        ScoreRainEffect.wind = 0;
        ScoreRainEffect.rainImage = null;
        ScoreRainEffect.active = false;
        ScoreRainEffect.dropCount = 0;
        ScoreRainEffect.frameRects = new int[] { 0, 0, 6, 10, 15, 0, 8, 15, 30, 0, 14, 25, 50, 0, 6, 10, 60, 0, 11, 20, 75, 0, 14, 25 };
        ScoreRainEffect.scrollStep = 0;
        ScoreRainEffect.counter = 0;
        ScoreRainEffect.alpha = 0;
        ScoreRainEffect.scrollImage = null;
        ScoreRainEffect.scoreDigits = new int[11][10];
        // Row 0 alone marks free slots, so setting it to -1 frees all ten; addScore writes the
        // digit rows before they are read.
        for (int i = 0; i < 10; ++i) {
            ScoreRainEffect.scoreDigits[0][i] = -1;
        }
        ScoreRainEffect.scorePositions = new int[20];
        bounceOffsets = new int[] { 0, -2, -3, -3, -2, 0 };
        ScoreRainEffect.scoreImage = null;
    }
}
