/*
 * Full-screen list of two entries, shown from init until key -7 arrives. The caller stores a key
 * with setPending and calls render each frame; render uses up the key, moves the selection or
 * opens a platform request, then draws. Once the screen is hidden, render returns false so the
 * caller draws its own screen.
 */
package app.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PromoScreen {
    private static final String[] entries = {"进入QQ游戏中心", "更多精彩游戏,免费下载"};
    private static MIDlet midlet;
    private static int width;
    private static int height;
    private static boolean showing;
    private static int selected;
    private static int pending;

    public static void init(MIDlet m, int w, int h) {
        midlet = m;
        width = w;
        height = h;
        selected = 0;
        pending = 0;
        showing = true;
    }

    public static void setPending(int key) {
        pending = key;
    }

    public static boolean render(Graphics g) {
        if (!showing) {
            return false;
        }
        // The key is read and cleared first, so each press acts on one frame only.
        int key = pending;
        pending = 0;
        if (key == -7) {
            // Hides without drawing; render keeps returning false until init is called again.
            showing = false;
            return false;
        } else if (key == -1 || key == -3) {
            // Adding length-1 moves back with wraparound: with two entries, 0 becomes 1.
            selected = (selected + entries.length - 1) % entries.length;
        } else if (key == -2 || key == -4) {
            selected = (selected + 1) % entries.length;
        } else if (key == -5 || key == -6) {
            try {
                // A failed request is ignored and the screen stays up.
                midlet.platformRequest(SmsPurchaseScreen.smsSender.getGameCenterUrl());
            } catch (Exception e) {
            }
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int lineHeight = g.getFont().getHeight() + 10;
        g.setColor(16777215);
        g.drawString("更多精彩", width / 2, 20, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < entries.length; i++) {
            // Rows are font height plus 10 apart, and the first row starts one row above the
            // middle.
            int y = height / 2 - lineHeight + i * lineHeight;
            if (i == selected) {
                g.setColor(16750848);
                g.fillRect(10, y - 5, width - 20, lineHeight);
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            g.drawString(entries[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(16777215);
        g.drawString("确定", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("返回", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        return true;
    }

    public static void drawPromoImage(Graphics g, int x, int y) {
        g.setColor(16777215);
        // Anchored right and bottom, so the label ends 2 pixels left of x.
        g.drawString("更多精彩", x - 2, y, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
