package app.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
    private static Image line;
    private static int lineColor;

    public static void fadeScreen(Graphics g, int x, int y, int w, int h, int argb) {
        fillTranslucentRect(g, x, y, w, h, argb);
    }

    // MIDP has no alpha fill: one row of the colour made into an image (kept while the colour
    // and width stay) and drawn line by line; drawImage blends it, some hosts' drawRGB copies instead
    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        // A fully transparent colour would draw nothing, so it returns before building or
        // replacing the cached row.
        if ((argb >>> 24) == 0) {
            return;
        }
        // The one-row image is rebuilt only when the width or colour changes, so repeated fades of
        // the same size and colour reuse it.
        if (line == null || line.getWidth() != w || lineColor != argb) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            line = Image.createRGBImage(row, w, 1, true);
            lineColor = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    // sine of a 0..255 angle, scaled by 1024 (Bhaskara's approximation)
    private static int sin(int angle) {
        angle &= 255;
        // The half turn 0..127 stands for 0..pi and the sign comes from the upper half. Example: h
        // = 64 gives q = 4096 and 67108864 / 65536 = 1024, the peak. q stays at or below 4096, so
        // q << 14 fits in an int.
        int h = angle & 127;
        int q = h * (128 - h);
        int s = (q << 14) / (81920 - (q << 2));
        return angle < 128 ? s : -s;
    }

    public static int polarX(int speed, int angle) {
        // Adding 64, a quarter of the 256-step turn, gives the cosine. The product must fit in an
        // int before the shift, and >> rounds toward negative infinity.
        return speed * sin(angle + 64) >> 10;
    }

    public static int polarY(int speed, int angle) {
        return speed * sin(angle) >> 10;
    }

    public static int sineWave(int amplitude, int phase) {
        return amplitude * sin(phase) >> 10;
    }

    /**
     * A product of zero counts, so segments that touch at an endpoint count as intersecting.
     */
    public static boolean lineIntersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return side(x3, y3, x4, y4, x1, y1) * side(x3, y3, x4, y4, x2, y2) <= 0
                && side(x1, y1, x2, y2, x3, y3) * side(x1, y1, x2, y2, x4, y4) <= 0;
    }

    private static long side(int ax, int ay, int bx, int by, int px, int py) {
        // The cross products are taken in long because int coordinate differences multiplied
        // together can overflow.
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }
}
