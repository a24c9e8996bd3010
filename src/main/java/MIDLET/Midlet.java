/*
 * Entry point: on the first start it creates the game canvas, registers this MIDlet with it, loads
 * assets, shows the canvas and runs it on its own thread.
 */
package MIDLET;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.effect.GameCanvas;

public final class Midlet extends MIDlet {
    public static Midlet instance;

    public Midlet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again on each resume; once GameCanvas.midlet is set, no second canvas or
        // thread is made.
        if (GameCanvas.midlet != null) {
            return;
        }
        final GameCanvas canvas = new GameCanvas();
        GameCanvas.midlet = this;
        GameCanvas.loadAssets();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
    }
}
