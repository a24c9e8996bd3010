// Stand-in for the Nokia UI API's DirectGraphics (not the real SDK): only the call the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics {
    // pixels in ARGB 8888; manipulation (flips/rotations) is not supported by this stand-in
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);
}
