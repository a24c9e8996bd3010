/*
 * Plays a looping background track from /musicN.wav and one-shot effects from /sfxN.wav through
 * media players, with all playback gated by enabled. playMusic switches tracks, stopMusic frees
 * the player, and resumeMusic rebuilds the player for the current track, for example after sound
 * is turned back on. Effects play only after preloadSfx has read them into memory, and one effect
 * player exists at a time.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    public static boolean enabled;
    /**
     * -1 means no track, so resumeMusic does nothing until playMusic sets one.
     */
    private static int track = -1;
    private static Player music;
    private static Player effect;
    private static byte[][] effects;

    public static void playMusic(int t) {
        // The same track with a live player keeps playing; a stopped one is restarted.
        if (t == track && music != null) {
            return;
        }
        stopMusic();
        track = t;
        resumeMusic();
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    public static void resumeMusic() {
        // The music != null test stops a second player from being made for a running track.
        if (!enabled || track < 0 || music != null) {
            return;
        }
        try {
            // Track 2 loads "/music2.wav"; a loop count of -1 repeats it until it is stopped.
            music = Manager.createPlayer(SoundManager.class.getResourceAsStream(new StringBuffer().append("/music").append(track).append(".wav").toString()), "audio/x-wav");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            // Left null on failure so that a later resumeMusic tries again.
            music = null;
        }
    }

    // effects are kept as bytes: a new player per effect, the previous one closed
    public static void preloadSfx() {
        if (effects != null) {
            return;
        }
        // Only slots 1 to 13 are filled, so slot 0 stays null and playSfx(0) is silent.
        effects = new byte[14][];
        byte[] buf = new byte[512];
        for (int i = 1; i < effects.length; i++) {
            try {
                InputStream in = SoundManager.class.getResourceAsStream(new StringBuffer().append("/sfx").append(i).append(".wav").toString());
                // A missing or unreadable file leaves its slot null, and that effect is skipped.
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    effects[i] = out.toByteArray();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void playSfx(int id) {
        if (!enabled || effects == null || effects[id] == null) {
            return;
        }
        try {
            if (effect != null) {
                // Closing the previous player cuts a still-playing effect short.
                effect.close();
            }
            effect = Manager.createPlayer(new ByteArrayInputStream(effects[id]), "audio/x-wav");
            effect.start();
        } catch (Exception e) {
            effect = null;
        }
    }
}
