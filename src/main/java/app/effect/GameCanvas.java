/*
 * Runs the whole game on one canvas: run() repaints at a fixed frame delay, and each paint() reads
 * one step of key state and then updates and draws the screen selected by the integer state.
 * changeState() is the one place that switches screens, freeing the images of the screen being
 * left and loading those of the screen being entered, so every draw path relies on images that
 * changeState() prepared. Gameplay uses a fixed pool of 200 actors threaded through active and
 * free linked lists, tiled map planes read from packed resource files, and a camera that follows
 * the player or a scripted leader. Key and touch handlers only edit a bit mask and push snapshots
 * into a small ring queue that paint() drains one entry per frame. Progress, unlocks and weapons
 * are saved in a record store.
 */
package app.effect;

import MIDLET.Midlet;

import app.util.GfxUtil;
import app.util.PromoScreen;
import app.util.SmsPurchaseScreen;
import app.util.SoundManager;

import animation.FrameCache;
import animation.SpriteSheet;

import game.actor.Actor;
import game.text.GameStrings;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every member is static, so the one canvas instance mainly supplies the platform callbacks
 * (paint, key and pointer events, show and hide) and the Runnable frame loop, while other classes
 * call the static helpers directly.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Created in loadAssets(); state 32 hands each frame to its drawState() and update(), and
     * chooseLevel() is called on it before switching to state 32.
     */
    public static SmsPurchaseScreen engine = null;
    public static Midlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Step counter shared by the loaders: state 5 adds 10 per frame, state 6 adds 20,
     * loadStageAssets() adds 1, and each switch acts only on exact values; changeState() sets it
     * to 0 for every target state except 2, 3 and 15, and a value above 100 ends the load.
     */
    private static int progress;
    /**
     * Screen id that paint() switches on; it should be set only through changeState() so that
     * previousState is recorded and the new screen's images are loaded.
     */
    public static int state = 0;
    /**
     * One SpriteSheet per entry of /a.bin, filled once in state 5 and kept for the rest of the
     * session; resetActors() clears only their images.
     */
    public static SpriteSheet[] sprites;
    /**
     * Raw bytes of the current level's entry in /c.bin, parsed at stage-loading step 30 into actor
     * type tables and scripted scenes.
     */
    public static byte[] levelData;
    /**
     * Byte offset in levelData where each actor type's record starts; the records are walked in
     * order at step 30.
     */
    public static int[] actorOffsets;
    /**
     * Four shorts per actor type, in left, top, right, bottom order as intersects() expects, read
     * from bytes 14 to 21 of the type's record and returned by getActorBounds() for view culling.
     */
    public static short[] actorBoxes;
    /**
     * Offset table of the resource file most recently opened by openResource(); getResourceSize()
     * reads it, so it must be called before another file is opened.
     */
    private static byte[] headerBytes;
    /**
     * Frame counter, incremented once at the end of each paint (state 0 increments and returns
     * early); showLogo() times itself from it, and initStageState() resets it to 0.
     */
    private static int tick;
    /**
     * Open only while state 5 reads /a.bin, then closed and set to null.
     */
    private static DataInputStream resourceStream;
    /**
     * Number of sprite entries in /a.bin; images holds twice this many slots and frameCaches one
     * per sprite.
     */
    public static int spriteCount;
    /**
     * One flag byte per sprite, read from /a.bin ahead of the sprite records.
     */
    private static byte[] spriteFlags;
    // every image of the game; the second half mirrors the first
    public static Image[] images;
    /**
     * One frame cache per sprite; clearActorCache() resets the pools of those that exist and
     * resetActors() drops them all.
     */
    public static FrameCache[] frameCaches;
    /**
     * Slot 0 holds whichever logo showLogo() is currently drawing; stage loading replaces the
     * array so the logo images can be collected.
     */
    private static Image[] logoImages = new Image[7];
    /**
     * Set by initStageState(); the next gameplay frame blacks the screen, asks for a snapped
     * camera and skips drawing the stage.
     */
    public static boolean clearPending;
    /**
     * When true, the next updateActors() moves the camera straight to its target without
     * smoothing, then clears this flag.
     */
    private static boolean cameraSnap;
    /**
     * Level number from 0 to 23; levelIndex / 6 selects one of four worlds for music, tiles,
     * backgrounds and HUD images, and finishing level 23 leads to the ending.
     */
    public static int levelIndex = 0;
    /**
     * Selection in the slot menu, counted from 1 and wrapped between 1 and
     * SmsPurchaseScreen.descriptions.length - 2.
     */
    private static int menuIndex = 1;
    /**
     * Loaded once in loadAssets() and drawn at the bottom-left corner during gameplay.
     */
    private static Image shopImage = null;
    private static int resourceCount;
    /**
     * Font used to lay out the ending texts; font starts as this same object.
     */
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font font;
    /**
     * Chosen hero, 0 to 3; selects the dialog line table, the hero's body and icon images and the
     * ending message.
     */
    public static int heroIndex;
    /**
     * Delay counter shared by the menus: after a confirm or back press each screen keeps drawing
     * until this reaches 20 and then switches, which gives ScoreRainEffect time to play its
     * scroll.
     */
    private static int waitTicks;
    /**
     * Fill colour behind the logo; showLogo() changes it when it swaps to the second logo.
     */
    private static int logoBgColor;
    private static Image musicPrompt;
    /**
     * Set by hideNotify() during gameplay or dialog; while set, paint() only shows a black resume
     * screen.
     */
    private static boolean paused;
    private static Image spareImage;
    public static Image[] menuImages;
    private String[] chapterLabels = {GameStrings.menuLabels[5], GameStrings.menuLabels[6], GameStrings.menuLabels[7]};
    private String[] statusLabels = {GameStrings.menuLabels[8], GameStrings.menuLabels[9]};
    /**
     * keyPressed() ignores every key while this is 0.
     */
    private static int inputEnabled;
    private static String scratchText;
    public static int maxProgress;
    /**
     * Highlighted entry of the in-game main menu, clamped to the range of mainMenuItems.
     */
    private static int mainMenuIndex;
    private static String[] mainMenuItems;
    /**
     * 0 while choosing, 1 after a confirm, 2 after the back key; states 1 and 2 wait 20 frames
     * before acting.
     */
    private static int mainMenuState;
    /**
     * 0 while choosing in the settings screen; 2 after the back key, which returns to gameplay
     * after 20 frames.
     */
    private static int settingsState;
    public static int spareCounter;
    public static int screenId;
    /**
     * Highlighted settings row, clamped to 0..3.
     */
    private static int settingsIndex;
    /**
     * Return-to-title prompt: 0 while choosing, 1 to reset actors and go to the title, 2 to go
     * back to the in-game main menu.
     */
    private static int returnPromptState;
    /**
     * While not -1, updateActors() clears input unless OK, a soft key or '0' is pressed, and stops
     * off-screen actors from being deactivated; resetActors() sets it back to -1.
     */
    private static int pendingSlot;
    /**
     * Counts frames since the dialog started; loadDialogText() zeroes it.
     */
    private static int textTicks;
    /**
     * Index in the current dialog line's text where the visible page starts; it grows by one page
     * at a time.
     */
    private static int textOffset;
    /**
     * Number of characters shown on the current page; it grows by one per frame up to a two-row
     * limit that paint() computes from the glyph width.
     */
    private static int textStep;
    /**
     * First dialog line to show, inclusive; -1 outside dialog; together with textLast it decides
     * how many lines loadDialogText() copies.
     */
    public static int textFirst;
    /**
     * Last dialog line to show, inclusive; -1 outside dialog; leaving state 104 resets both
     * bounds.
     */
    public static int textLast;
    /**
     * Line of textLines currently on screen; once textFirst + textIndex passes textLast, the
     * dialog is over.
     */
    private static int textIndex;
    /**
     * The lines of the running dialog. Each line starts with six header characters, the sixth
     * picking the portrait, and may end with a digit, '#' or '*' that decides what happens when
     * the dialog closes.
     */
    private static String[] textLines;
    /**
     * Left and right padding of the dialog text in pixels; it sets both where text starts and
     * where it wraps.
     */
    private static int textMargin;
    private static int dialogSeq;
    private static Image boxTopEdge;
    private static Image boxLeftEdge;
    private static Image boxCorner;
    private static Image boxInner;
    private static Image buttonImage;
    /**
     * Advances once per dialog frame; modulo 3 it picks the frame of the blinking button and a
     * one-pixel bob.
     */
    private static int blinkFrame;
    /**
     * Seven speaker portraits: entries 0 to 3 are drawn at the left edge and entries 4 to 6
     * mirrored at the right edge.
     */
    private static Image[] dialogHeads;
    /**
     * Set around scripted dialogs that keep actors updating; when the dialog ends it decides
     * whether the level continues, advances or goes to the results screen.
     */
    public static boolean dialogActive;
    private static Image portraitImage;
    /**
     * Ending sequence phase: 0 shows the shared ending text, 1 shows the hero's portrait and
     * message.
     */
    private static byte introPhase;
    /**
     * Frames spent in the current ending phase; it drives the fades and the text reveal.
     */
    private static int introTicks;
    /**
     * Overlay colour passed to GfxUtil.fadeScreen(); state 75 moves it in equal steps of a fixed
     * amount.
     */
    private static int fadeColor;
    /**
     * Number of characters of the hero's ending message drawn so far; it rises by one per frame.
     */
    private static int visibleChars;
    public static Image optionBlock;
    private static Image yesNoImage;
    private static Image backgroundImage;
    private static Image[] heroPoses;
    private static Image[] smallHeroes;
    /**
     * Four groups of four ints, one group per hero pose on the title screen: pose number counted
     * from 1, x, y, then drawRegion transform.
     */
    private static int[] menuLayout;
    private static Image logoImage;
    private static String[] titleMenuLabels;
    /**
     * Title menu phase: 0 waits for any key, 1 browses, 2 waits 20 frames and then acts on
     * titleMenuIndex.
     */
    private static int menuPhase;
    /**
     * Blink counter; on the results screen the prompt is hidden on every sixth frame.
     */
    private static int blinkTicks;
    /**
     * Title menu entry, 0 to 5, or 0 to 6 while SmsPurchaseScreen.statusText is non-empty.
     */
    private static int titleMenuIndex;
    private static Image arrowImage;
    /**
     * Lines of the credits text, filled by changeState(108) from separators in the share text;
     * creditCount tells how many are valid.
     */
    private static String[] creditLines;
    private static int creditCount;
    private static int helpPhase;
    /**
     * Help page from 0 to 11; pages 0 and 1 show only an image, later pages also play help sprite
     * sequence helpSeq.
     */
    private static int helpPage;
    private static Image[] helpImages;
    private static SpriteSheet helpSprite;
    /**
     * Ten-digit strip passed to drawNumber() for the help page counter.
     */
    private static Image scoreNumImage;
    private static Image plusSignImage;
    private static int helpSeq;
    private static int helpFrame;
    /**
     * Frame id read from the help sprite's sequence data; stored as a signed byte, so 256 is added
     * to negative values.
     */
    private static int helpFrameId;
    private static String[] helpTitles;
    /**
     * X of the scrolling help title; it moves left 5 pixels per frame and restarts at 200 once
     * fully past the clip edge.
     */
    private static int helpTextX;
    private static int creditsPhase;
    /**
     * Y of the first credits line; it moves up 2 pixels per frame and wraps from below -240 back
     * to 320.
     */
    private static int creditsScroll;
    private static Image innerBoard;
    private static Image arrowIcon;
    private static int musicPromptPhase;
    /**
     * Option picked in the yes/no prompts: 0 for the upper choice, 1 for the lower; pointer taps
     * read it to decide between selecting and confirming.
     */
    private static int selectedOption;
    private static int quitPromptPhase;
    /**
     * Title lettering stacked as nine equal rows; each screen draws one row by taking a one-ninth
     * slice at a row offset.
     */
    private static Image titleFont;
    private static Image titleBlock;
    private static Image charBoard;
    private static Image tenImage;
    private static Image[] headImages;
    private static Image heroNameImage;
    private static Image twelveImage;
    /**
     * Hero select phase: 0 browsing, 2 waiting 20 frames after confirm or back.
     */
    private static int heroPhase;
    private static int selectedHero;
    private static Image lockImage;
    private static String[] heroNames;
    /**
     * Scroll offset of the hero name marquee; the name is drawn at 240 minus this value.
     */
    private static int heroNameOffset;
    /**
     * Which heroes can be picked; locked ones show a lock icon and cannot be selected.
     */
    private static boolean[] heroUnlocked;
    /**
     * 1 when the hero was confirmed, 0 when hero select was left with the back key.
     */
    private static int confirmed;
    private static Image[] cachedImagesA;
    private static Image[] cachedImagesB;
    private static Image scrollBottom;
    private static Image indexBig1;
    private static Image indexBig2;
    private static Image bigIndexChar;
    private static Image bsBoard;
    private static Image bsNormal;
    private static Image ssNormal;
    private static Image ssFocus;
    private static Image oIcon;
    /**
     * Chapter tab under the cursor, 0 to bestLevel / 6, wrapping at both ends.
     */
    private static int selectedCard;
    /**
     * Row within the chapter tab; rows map onto level numbers in a way that skips some levels.
     */
    private static int selectedRow;
    /**
     * Chapter select phase: 0 browsing, 1 confirmed and about to load the level, 2 going back to
     * hero select.
     */
    private static int stageState;
    private static int animTick;
    private static Image[] enemyIcons;
    private static Image csNum;
    private static Image csNum2;
    private static Image totalScoreChar;
    private static Image csBoard;
    private static Image boardUp;
    private static Image spareImageA;
    private static Image spareImageB;
    private static Image spareImageC;
    /**
     * Values for the results screen: three counters weighted 100, 500 and 300 points, then the
     * elapsed seconds; updateScoreCount() zeroes them once the total is banked.
     */
    public static int[] scoreParts;
    /**
     * Counters shown on the results screen, moving up toward scoreParts by 2 per frame; reset when
     * the results screen is left.
     */
    private static int[] displayedScores;
    /**
     * Total shown on the results screen, moving up toward targetTotal by 5 per frame.
     */
    private static int displayedTotal;
    /**
     * Level score computed by loadResultImages() and added to totalScore when the player moves on.
     */
    private static int targetTotal;
    private static int cursorPhase;
    /**
     * Handle to the "FLsav" record store, opened and closed inside each load or save.
     */
    private static RecordStore saveStore;
    private static byte[] saveBytes;
    /**
     * Highest level reached, saved and loaded; bestLevel / 6 is the last chapter tab and bestLevel
     * % 6 limits the rows on that tab.
     */
    private static int bestLevel;
    /**
     * Level saved for Continue; saveGame() writes the current levelIndex here.
     */
    private static int savedStage;
    /**
     * Hero of the saved game; -1 means there is no save, so the title menu refuses Continue.
     */
    private static int savedHeroIndex;
    private static int savedLives;
    private static int savedAmmo;
    private static int savedTokens;
    /**
     * Two ints per weapon, in the same layout as Actor.weaponAmmo, restored by Continue.
     */
    private static int[] savedWeaponAmmo;
    private static boolean[] savedWeaponUnlocked;
    /**
     * Screen that was active before the last changeState(); prompts and help return to it.
     */
    public static int previousState;
    /**
     * Index of the weapon tip shown on the loading screen, chosen at random from 0 to 6.
     */
    private static int loadingTip;
    private static Image loadingBoard;
    private static Image loadingArrow;
    /**
     * Frame counter of the loading screen; it animates the arrows and dots and restarts when
     * progress is 0.
     */
    private static int loadingTicks;
    /**
     * Set when a level finishes loading; loadResultImages() turns the time since then into seconds
     * for scoring.
     */
    public static long startTime;
    public static Image bossBottom;
    private static Image bjImage;
    /**
     * Fixed pool of 200 actors, created once in loadAssets(); activation only binds a free entry
     * and never allocates.
     */
    public static Actor[] actors;
    /**
     * Next slot in whichever list a pool slot belongs to, the active list from activeHead or the
     * free list from freeHead, or -1 at the end.
     */
    public static short[] nextActor;
    /**
     * Previous slot in the same list, or -1 at a list head; it lets deactivateActor() unlink any
     * slot directly.
     */
    private static short[] prevActor;
    /**
     * First slot of the active actor list, or -1 when none is active; activation pushes new actors
     * at this head.
     */
    public static int activeHead;
    /**
     * First slot of the free list, or -1 when every pool entry is in use.
     */
    private static int freeHead;
    /**
     * Link of the depth-sorted draw list that drawStage() rebuilds every frame.
     */
    private static short[] sortNext;
    /**
     * Cursor of the update and draw loops, saved before each actor runs because the actor can
     * change the links of its own slot.
     */
    private static int sortCursor;
    /**
     * Id for actors that have no spawn record. It starts at -slot - 256 and drops by another 256
     * on each release, so the low byte of its negation always gives the slot and an old id stops
     * matching: slot 5 goes -261, then -517.
     */
    private static int[] actorIds;
    /**
     * Number of actors in the active list, kept in step by activation and deactivation.
     */
    public static int activeCount;
    /**
     * Number of map planes; plane 0 is the terrain that getTile() reads, and drawStage() draws
     * only planes from 1 on.
     */
    private static int planeCount;
    /**
     * Width of each plane in 16-pixel tiles.
     */
    public static int[] planeWidth;
    /**
     * Height of each plane in 16-pixel tiles.
     */
    private static int[] planeHeight;
    /**
     * Tile bytes of each plane, row by row, width times height.
     */
    public static byte[][] planeData;
    /**
     * Plane width in pixels, the tile width shifted left by 4; the camera clamps against plane 0.
     */
    private static int[] planePixelW;
    private static int[] planePixelH;
    /**
     * Three background layer images per world; an empty name means that layer is absent, and
     * worlds 4 and 5 have no entries.
     */
    private static String[][] stageBackgrounds;
    /**
     * Per world, the bottom y at which each of the three background layers is drawn.
     */
    private static int[][] backgroundY;
    /**
     * Background layers of the current level: 0 scrolls by itself, 1 scrolls in proportion to the
     * map width, 2 repeats at camera speed or half of it.
     */
    private static Image[] stageLayers;
    /**
     * Auto-scroll offset of the far layer, going down one pixel per frame and wrapping after one
     * image width.
     */
    private static int bgScroll;
    /**
     * Tiles per row in each plane's tile sheet, which turns a tile index into a source x and y.
     */
    private static int[] tilesPerRow;
    private static FrameCache[] stageFrames;
    /**
     * Tile sheet image per plane; slots 1 and 2 are loaded per world and slot 3 is drawn whole
     * behind the first levels when present.
     */
    private static Image[] tileSheets;
    private static int cachedTileX;
    private static int cachedTileY;
    private static int cullX;
    private static int cullY;
    private static int topLimit;
    private static int bottomLimit;
    private static int leftLimit;
    private static int rightLimit;
    /**
     * Top-left of the view in map pixels; the view is 240 by 224 and appears on screen from y 48,
     * under the top HUD bar.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Smoothed camera velocity carried from frame to frame; the snap mode of updateCamera() zeroes
     * it.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Camera rectangle in map pixels, left, top, right, bottom, tested against actor boxes to
     * activate and deactivate actors.
     */
    private static short[] viewBox;
    /**
     * Map point at the centre of the view; state 13 also moves it directly.
     */
    private static int viewCenterX;
    private static int viewCenterY;
    /**
     * Left and right x of an arena lock; while both differ from -1 the camera and player stay
     * between them.
     */
    private static int clampMinX;
    private static int clampMaxX;
    /**
     * Camera x after the previous update; while an arena lock is on, the camera falls back to it
     * instead of passing the right bound.
     */
    private static int lastCameraX;
    private static boolean spareFlagA;
    private static boolean spareFlagB;
    /**
     * When not 0, the camera is never placed left of this x.
     */
    private static int minCameraX;
    /**
     * Countdown decremented while not negative during non-cinematic camera updates.
     */
    private static int offsetTicks;
    /**
     * Extra x added to the player position when aiming the camera.
     */
    private static int offsetX;
    /**
     * True while the camera is held at the map's right edge or at the right edge actor.
     */
    private static boolean cameraAtEdge;
    /**
     * While true, the camera x in non-boss levels only moves during cinematics.
     */
    public static boolean blockRightScroll;
    private static int stageCount;
    /**
     * Length of each scripted scene in frames.
     */
    private static short[] stageSteps;
    private static byte[] stageActorCounts;
    /**
     * Actor ids taking part in each scripted scene, parallel to stageActions.
     */
    private static short[][] stageActors;
    /**
     * Per scene and per participant, a path of 8-byte entries; the end of a scene reads the x and
     * y shorts at bytes 3 and 5 of the last entry.
     */
    public static byte[][][] stageActions;
    /**
     * Scene that is running or waiting to start, or -1 when none.
     */
    public static int activeStage;
    /**
     * Frame within the running scene; -1 means the scene is set but not started, so the next
     * updateActors() binds its actors first.
     */
    public static int stageStep;
    /**
     * Scene clock that goes up by 3 per frame.
     */
    public static int stageTimer;
    /**
     * Actor type whose active instance is released when the scene ends.
     */
    public static int stageLinkedSlot;
    /**
     * Actor the camera follows during a cinematic.
     */
    public static Actor stageLeader;
    /**
     * True from the first frame of a scene until its end; with cinematic on, it clears input
     * unless '0' is pressed.
     */
    private static boolean stageRunning;
    /**
     * While true, the camera follows stageLeader, actors with spawn records follow their tracks,
     * the soft keys are ignored and actors are not activated or deactivated by the view.
     */
    public static boolean cinematic;
    private static boolean spareFlagC;
    /**
     * While true, updateActors() returns at once, freezing the game until a key in waitKeyMask is
     * pressed.
     */
    public static boolean waitingForKey;
    /**
     * Key bits that end a wait for a key; set from the last character of a finished dialog.
     */
    private static int waitKeyMask;
    public static int actorTypeCount;
    /**
     * Per actor type flags read from the level record; updateActors() tests bits 2, 4, 16, 32 and
     * 1024, and bit 1024 is set on the player actor replaced at the end of some dialogs.
     */
    public static int[] actorFlags;
    /**
     * Maps an actor type id to the pool slot of its active instance, or -1; it is sized to
     * actorTypeCount by initStageState().
     */
    private static short[] actorSlots;
    /**
     * Actor type that is activated even during a cinematic, unless its 1024 flag is set; -1 for
     * none.
     */
    private static int triggerActor;
    /**
     * Screen shake: while active, each camera update flips the sign of shakeAmp and adds it to
     * cameraY until shakeTicks runs below zero.
     */
    private static boolean shakeActive;
    private static int shakeTicks;
    private static int shakeAmp;
    /**
     * While active, the play area is filled white each frame until flashTicks counts down to 0.
     */
    private static boolean flashActive;
    private static int flashTicks;
    /**
     * Sum of the level scores banked on the results screens, shown in the HUD.
     */
    public static int totalScore;
    private static Image topBoard;
    private static Image bottomBoard;
    private static Image[] stageHeroIcon;
    private static Image[] gunIcons;
    private static Image hudCsNum;
    private static Image digitalNum;
    private static Image hudCsNum2;
    public static Image fontN1;
    public static Image fontN2;
    public static Image fontN3;
    private static Image key0Image;
    public static Image[] hudIcons;
    private static Image probkImage;
    private static Image proingImage;
    private static Image mapProcess;
    private static Image bossSkull;
    private static Image processPoint;
    private static int pointBlink;
    private static Image mapImageSpare;
    /**
     * HUD coordinates used in pairs by drawStage(); entry 10, which is 88, is the full width of
     * the health bar in pixels.
     */
    private static int[] hudLayout;
    public static int maxSlots;
    /**
     * Set when a dialog ends in '#', and saved with the game; starUnlocked and sevenUnlocked do
     * the same for '*' and '7'.
     */
    private static boolean hashUnlocked;
    private static boolean starUnlocked;
    private static boolean sevenUnlocked;
    /**
     * Milliseconds spent in states 15 to 24, summed by run() between frames.
     */
    private static int elapsedMs;
    /**
     * Start time of the current frame; run() waits until frameDelay milliseconds have passed since
     * it.
     */
    private static long lastFrameTime;
    /**
     * Ends the run() loop, which then destroys the MIDlet; set by the quit prompt.
     */
    public static boolean quitRequested;
    /**
     * Minimum frame time in milliseconds.
     */
    private static int frameDelay;
    private static Random random;
    /**
     * Key bits of the previous frame, which paint() compares against to find new presses.
     */
    private static int keysHeld;
    /**
     * Bits that became set this frame; isPressed() and anyPressed() read it, so a held key counts
     * only on its first frame.
     */
    private static int keysPressed;
    /**
     * Bits pressed twice within a few frames; cleared on the first frame with no new press.
     */
    private static int doubleTapKeys;
    /**
     * Bits of the last single press, kept to recognise a second press of the same keys.
     */
    private static int lastTapKeys;
    /**
     * Frames since the last single press, compared with 4 to detect a double tap.
     */
    private static int tapTicks;
    /**
     * Live key mask changed by the key and pointer handlers; paint() falls back to it when the
     * queue is empty.
     */
    private static int keyMask;
    /**
     * Ring of key mask snapshots, so a press and release within one frame are still seen on
     * separate frames.
     */
    private static int[] keyQueue;
    /**
     * Next write position in keyQueue; the queue is empty when it equals queueHead.
     */
    private static int queueTail;
    /**
     * Next read position in keyQueue; paint() takes one entry per frame.
     */
    private static int queueHead;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        font = smallFont;
        heroIndex = 0;
        waitTicks = 0;
        musicPrompt = null;
        paused = false;
        spareImage = null;
        menuImages = null;
        inputEnabled = 1;
        scratchText = null;
        maxProgress = 30;
        mainMenuIndex = 0;
        mainMenuItems = new String[]{GameStrings.menuLabels[12], GameStrings.menuLabels[13], GameStrings.menuLabels[14], GameStrings.menuLabels[15], GameStrings.menuLabels[16]};
        mainMenuState = 0;
        spareCounter = 0;
        settingsIndex = 0;
        returnPromptState = 0;
        pendingSlot = -1;
        textTicks = 0;
        textOffset = 0;
        textStep = 0;
        textFirst = -1;
        textLast = -1;
        textIndex = 0;
        textLines = null;
        textMargin = 10;
        font.charWidth(GameStrings.glyph);
        dialogSeq = -1;
        boxTopEdge = null;
        boxLeftEdge = null;
        boxCorner = null;
        boxInner = null;
        buttonImage = null;
        blinkFrame = 0;
        dialogHeads = new Image[]{null, null, null, null, null, null, null};
        dialogActive = false;
        portraitImage = null;
        introPhase = 0;
        introTicks = 0;
        fadeColor = 0;
        visibleChars = 0;
        optionBlock = null;
        yesNoImage = null;
        backgroundImage = null;
        heroPoses = new Image[4];
        smallHeroes = new Image[4];
        // Title screen poses: pose 2 at (76, 5) untransformed, pose 4 at (24, 11), pose 3 at (84,
        // 50) mirrored by transform 2, pose 1 at (37, 89).
        menuLayout = new int[]{2, 76, 5, 0, 4, 24, 11, 0, 3, 84, 50, 2, 1, 37, 89, 0};
        logoImage = null;
        titleMenuLabels = new String[]{GameStrings.menuLabels[24], GameStrings.menuLabels[25], GameStrings.menuLabels[14], GameStrings.menuLabels[13], GameStrings.menuLabels[26], GameStrings.menuLabels[16]};
        menuPhase = 1;
        blinkTicks = 0;
        titleMenuIndex = 0;
        arrowImage = null;
        creditLines = new String[30];
        creditCount = 0;
        helpPhase = 0;
        helpPage = 0;
        helpImages = null;
        helpSprite = null;
        scoreNumImage = null;
        plusSignImage = null;
        helpSeq = 0;
        helpFrame = 0;
        helpFrameId = 0;
        helpTitles = new String[]{"", "", GameStrings.menuLabels[28], GameStrings.menuLabels[29], GameStrings.menuLabels[30], GameStrings.menuLabels[31], GameStrings.menuLabels[32], GameStrings.menuLabels[33], GameStrings.menuLabels[34], GameStrings.menuLabels[35], GameStrings.menuLabels[36], GameStrings.menuLabels[37]};
        helpTextX = 0;
        creditsPhase = 0;
        creditsScroll = 0;
        innerBoard = null;
        arrowIcon = null;
        musicPromptPhase = 0;
        selectedOption = 0;
        quitPromptPhase = 0;
        titleFont = null;
        titleBlock = null;
        charBoard = null;
        tenImage = null;
        headImages = new Image[]{null, null, null};
        heroNameImage = null;
        twelveImage = null;
        heroPhase = 0;
        selectedHero = 0;
        lockImage = null;
        heroNames = new String[]{GameStrings.menuLabels[43], GameStrings.menuLabels[44], GameStrings.menuLabels[45], GameStrings.menuLabels[46]};
        heroNameOffset = 0;
        int[] selectionBounds = {-1, 63, 63, 119, 119, 175, 175, -1};
        heroUnlocked = new boolean[]{true, true, true, true};
        confirmed = 0;
        Image[] slotImagesA = {null, null, null, null};
        Image[] slotImagesB = {null, null, null, null};
        Image[] slotImagesC = {null, null, null, null};
        Image[] slotImagesD = {null, null, null, null};
        cachedImagesA = new Image[]{null, null, null, null};
        cachedImagesB = new Image[]{null, null, null, null};
        scrollBottom = null;
        indexBig1 = null;
        indexBig2 = null;
        bigIndexChar = null;
        bsBoard = null;
        bsNormal = null;
        ssNormal = null;
        ssFocus = null;
        oIcon = null;
        selectedCard = 0;
        selectedRow = 0;
        stageState = 0;
        int[] bounceHeights = {18, 25, 29, 31, 27, 21, 16, 13, 9, 6, 3, 0};
        animTick = 0;
        enemyIcons = new Image[]{null, null, null, null};
        csNum = null;
        csNum2 = null;
        totalScoreChar = null;
        csBoard = null;
        boardUp = null;
        spareImageA = null;
        spareImageB = null;
        spareImageC = null;
        scoreParts = new int[]{0, 0, 0, 0};
        displayedScores = new int[]{0, 0, 0, 0};
        displayedTotal = 0;
        targetTotal = 0;
        saveBytes = new byte[1996];
        bestLevel = 0;
        savedStage = 0;
        savedHeroIndex = -1;
        savedLives = 0;
        savedAmmo = 0;
        savedTokens = 0;
        savedWeaponAmmo = new int[10];
        savedWeaponUnlocked = new boolean[5];
        loadingTip = 0;
        loadingBoard = null;
        loadingArrow = null;
        loadingTicks = 0;
        startTime = 0L;
        bossBottom = null;
        // Only the third layer is named for worlds 0 to 3; worlds 4 and 5 have empty arrays, so
        // the layer loop loads nothing for them.
        stageBackgrounds = new String[][]{{"", "", "/S1BKI003"}, {"", "", "/S2BKI003"}, {"", "", "/S3BKI003"}, {"", "", "/S4BKI003"}, new String[0], new String[0]};
        backgroundY = new int[][]{{220, 220, 220}, {200, 200, 235}, {180, 190, 216}, {200, 200, 225}};
        stageLayers = new Image[]{null, null, null};
        bgScroll = 0;
        tilesPerRow = new int[4];
        stageFrames = new FrameCache[4];
        tileSheets = new Image[4];
        viewBox = new short[4];
        spareFlagA = false;
        spareFlagB = false;
        blockRightScroll = false;
        waitingForKey = false;
        waitKeyMask = 0;
        triggerActor = -1;
        shakeActive = false;
        shakeTicks = 0;
        // Shake amplitude in pixels; its sign flips every shaken frame, so cameraY moves by 4
        // pixels each way in turn.
        shakeAmp = 4;
        flashActive = false;
        flashTicks = 0;
        totalScore = 0;
        topBoard = null;
        bottomBoard = null;
        stageHeroIcon = new Image[]{null, null};
        gunIcons = new Image[]{null, null, null, null, null};
        hudCsNum = null;
        digitalNum = null;
        hudCsNum2 = null;
        fontN1 = null;
        fontN2 = null;
        fontN3 = null;
        key0Image = null;
        hudIcons = new Image[]{null, null, null, null};
        probkImage = null;
        proingImage = null;
        mapProcess = null;
        bossSkull = null;
        processPoint = null;
        pointBlink = 0;
        mapImageSpare = null;
        hudLayout = new int[]{11, 3, 157, 18, 49, 17, 41, 37, 68, 35, 88, 66, 10, 213, 15, 118, 26, 217, 39, 236, 32, 50, 37, 183, 24, 238, 37};
        maxSlots = 9;
        hashUnlocked = false;
        starUnlocked = false;
        sevenUnlocked = false;
        // 70 milliseconds per frame caps the loop at about 14 frames per second.
        frameDelay = 70;
        random = new Random();
        keyQueue = new int[6];
    }

    public GameCanvas() {
        // Full-screen mode gives paint() the whole 240 by 320 area that every screen draws into.
        setFullScreenMode(true);
    }

    /**
     * Runs once before the first frame: allocates the 200-entry actor pool and its link arrays,
     * creates the purchase screen, loads its config file according to doFeeMode, then loads the
     * shop icon; exceptions are traced instead of thrown.
     */
    public static void loadAssets() {
        try {
            actors = new Actor[200];
            nextActor = new short[200];
            prevActor = new short[200];
            sortNext = new short[200];
            actorIds = new int[200];
            for (int i = 0; i < 200; i++) {
                // Actors are created here once; later code only rebinds them, so no gameplay path
                // allocates an actor.
                actors[i] = new Actor();
            }
            engine = new SmsPurchaseScreen();
            SmsPurchaseScreen.saveProgress();
            if (SmsPurchaseScreen.doFeeMode) {
                SmsPurchaseScreen.loadConfig("/QQDO.txt");
            } else {
                SmsPurchaseScreen.loadConfig("/QQNODO.txt");
            }
            engine.loadProgress();
            try {
                shopImage = Image.createImage("/shop.png");
            } catch (IOException err) {
                err.printStackTrace();
                return;
            }
        } catch (Exception err) {
            TraceLog.traceException(err);
        }
    }

    /**
     * Draws the logo for the first 60 frames and reports when the next screen should start. The
     * first call, when no image or Graphics exists yet, only loads the first logo; at tick 30 the
     * second logo and a new background colour replace it, and the first call with tick 61 returns
     * true. Any exception also returns true so start-up is not blocked.
     */
    private static boolean showLogo() {
        try {
            if (logoImages[0] == null || graphics == null) {
                logoBgColor = 16749312;
                logoImages[0] = Image.createImage("/QQLogo.png");
            } else {
                graphics.setColor(logoBgColor);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(logoImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            // paint() increments tick after each call, so frames 0 to 29 show the first logo, 30
            // to 60 the second, and frame 61 moves on.
            if (tick == 30) {
                logoBgColor = 16777215;
                logoImages[0] = null;
                logoImages[0] = Image.createImage("/Logo1.png");
                return false;
            } else if (tick <= 60) {
                return false;
            } else {
                return true;
            }
        } catch (Exception err) {
            TraceLog.traceException(err);
            System.out.println(new StringBuffer().append(err.toString()).append("----------").toString());
            return true;
        }
    }

    /**
     * Runs once per frame from run(): it updates the input state, handles the pause screen, then
     * switches on state to update and draw the current screen. Branches that may call
     * changeState() check state again before drawing, because the call frees the images of the
     * screen being left.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        int keys;
        // One queued snapshot is used per frame when available; otherwise the live mask is used,
        // so a key still held keeps its bit set.
        if (queueTail == queueHead) {
            keys = keyMask;
        } else {
            keys = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }
        // Only bits that were clear in the previous frame count as presses.
        keysPressed = ~keysHeld & keys;
        keysHeld = keys;
        tapTicks++;
        // Double tap: pressing the same keys again while tapTicks is still below 4 sets
        // doubleTapKeys. For example, press on frame 0, release on frame 1, press on frame 2:
        // tapTicks is 2, so the second press counts.
        if (keysPressed != 0) {
            if (lastTapKeys != 0 && tapTicks < 4 && lastTapKeys == keysPressed) {
                doubleTapKeys = keysPressed;
                lastTapKeys = 0;
            } else {
                tapTicks = 0;
                doubleTapKeys = 0;
                lastTapKeys = keysPressed;
            }
        } else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
        // While paused, only this black screen is drawn; any new press resumes music and clears
        // input so the press does not reach the game.
        if (paused) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(GameStrings.menuLabels[1], 120, 160, Graphics.HCENTER | Graphics.TOP);
            if (anyPressed()) {
                paused = false;
                clearInput();
                SoundManager.resumeMusic();
            }
            return;
        }
        try {
            switch (state) {
                case 0:
                    // The logo branch returns early, so tick is incremented here rather than at
                    // the end of paint.
                    if (showLogo()) {
                        changeState(1);
                    }
                    tick++;
                    return;
                case 1:
                    try {
                        if (musicPrompt == null) {
                            musicPrompt = Image.createImage("/IfMusic");
                        }
                    } catch (Exception err) {
                    }
                    g.drawImage(musicPrompt, 0, 0, 0);
                    graphics.setColor(16777215);
                    // 1130496 combines the masks of OK, the left soft key and '*' from
                    // keyToMask(), which turn sound on; 163840 combines the right soft key and
                    // '#', which turn it off.
                    if (isPressed(1130496)) {
                        SoundManager.enabled = true;
                        changeState(5);
                        musicPrompt = null;
                    } else if (isPressed(163840)) {
                        SoundManager.enabled = false;
                        changeState(5);
                        musicPrompt = null;
                    }
                    break;
                case 2:
                    // Any key skips to the title; otherwise state 7 starts after 80 frames.
                    if (anyPressed()) {
                        changeState(3);
                    } else if (tick > 80) {
                        changeState(7);
                    }
                    break;
                case 3:
                    // While PromoScreen.render() reports true it owns the screen, and each press
                    // goes to it as the platform key code that keyToMask() maps to that mask: left
                    // soft -6, right soft -7, left -3, right -4, up -1, down -2, OK -5.
                    if (PromoScreen.render(graphics)) {
                        if (isPressed(65536)) {
                            PromoScreen.setPending(-6);
                        } else if (isPressed(131072)) {
                            PromoScreen.setPending(-7);
                        } else if (isPressed(4)) {
                            PromoScreen.setPending(-3);
                        } else if (isPressed(8)) {
                            PromoScreen.setPending(-4);
                        } else if (isPressed(1)) {
                            PromoScreen.setPending(-1);
                        } else if (isPressed(2)) {
                            PromoScreen.setPending(-2);
                        } else if (isPressed(1048576)) {
                            PromoScreen.setPending(-5);
                        }
                        break;
                    }
                    updateTitleMenu();
                    // updateTitleMenu() can call changeState(), which frees the title images, so
                    // drawing is skipped once the state has changed.
                    if (state == 3) {
                        drawTitleMenu(g);
                    }
                    PromoScreen.drawPromoImage(graphics, 240, 310);
                    g.setClip(0, 0, 240, 320);
                    // The right soft key on the title screen restarts the promo screen at full
                    // screen size.
                    if (isPressed(131072)) {
                        PromoScreen.init(Midlet.instance, 240, 320);
                    }
                    break;
                case 5:
                    try {
                        // Start-up load: one step per frame, with progress going up by 10; work is
                        // done only at step 10 (actor reset) and step 40 (sprite table), and after
                        // the frame where progress passes 100 the title starts.
                        switch (progress) {
                            case 10:
                                resetActors();
                                break;
                            case 40:
                                if (sprites == null) {
                                    // /a.bin layout: an unsigned short sprite count, then a flag
                                    // byte and a long per sprite, then per sprite a short that is
                                    // skipped and the sprite's own data.
                                    resourceStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
                                    spriteCount = resourceStream.readUnsignedShort();
                                    if (images == null) {
                                        // Two image slots per sprite; the second half is addressed
                                        // as sprite index plus spriteCount.
                                        images = new Image[spriteCount << 1];
                                        frameCaches = new FrameCache[spriteCount];
                                    }
                                    spriteFlags = new byte[spriteCount];
                                    SpriteSheet.scratchLongs = new long[spriteCount];
                                    for (int i = 0; i < spriteCount; i++) {
                                        spriteFlags[i] = resourceStream.readByte();
                                        SpriteSheet.scratchLongs[i] = resourceStream.readLong();
                                    }
                                    sprites = new SpriteSheet[spriteCount];
                                    SpriteSheet.spriteVersions = new int[spriteCount];
                                    for (int i = 0; i < spriteCount; i++) {
                                        resourceStream.readUnsignedShort();
                                        SpriteSheet sprite = new SpriteSheet();
                                        sprites[i] = sprite;
                                        sprite.load(resourceStream);
                                        SpriteSheet.spriteVersions[i] = sprite.version;
                                    }
                                    resourceStream.close();
                                    resourceStream = null;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception err) {
                        TraceLog.traceException(err);
                    }
                    // Starting from 0, the values 0, 10, ..., 100 each take one frame, so the
                    // eleventh frame raises progress to 110 and switches to the title.
                    progress += 10;
                    if (progress > 100) {
                        changeState(3);
                    }
                    drawLoading();
                    break;
                case 6:
                    try {
                        switch (progress) {
                            case 0:
                                resetActors();
                                collectGarbage();
                                break;
                            case 20:
                                ((SpriteSheet) null).image = Image.createImage("/if");
                                if (bjImage == null) {
                                    bjImage = Image.createImage("/bj");
                                }
                                break;
                            case 40:
                                // Resets every sprite frame cache pool before this loader switches
                                // to state 16.
                                clearActorCache(100);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception err) {
                        TraceLog.traceException(err);
                    }
                    // Goes up by 20, so this loader runs its steps at 0, 20 and 40 and switches to
                    // state 16 on its sixth frame.
                    progress += 20;
                    if (progress > 100) {
                        changeState(16);
                    }
                    drawLoading();
                    break;
                case 12:
                    // One loadStageAssets() step per frame; it calls changeState(15) itself when
                    // done.
                    loadStageAssets();
                    if (levelIndex <= 5) {
                        ScoreRainEffect.startRain(true, 85, true, 50);
                    } else {
                        ScoreRainEffect.reset();
                    }
                    drawLoading();
                    break;
                case 13: {
                    // tick goes up by one per frame while a direction is held and drops to 0
                    // otherwise, so the step ramps up and is capped at 72 pixels (36 times 2).
                    if (tick > 36) {
                        tick = 36;
                    }
                    int step = tick << 1;
                    if (isPressed(8192)) {
                        changeState(15);
                    } else if (wasHeld(4)) {
                        // Actor positions carry 8 fractional bits, so a step of 20 pixels adds 20
                        // << 8 to posX.
                        Actor.player.posX -= step << 8;
                        viewCenterX -= step;
                    } else if (wasHeld(8)) {
                        Actor.player.posX += step << 8;
                        viewCenterX += step;
                    } else if (wasHeld(1)) {
                        Actor.player.posY -= step << 8;
                        viewCenterY -= step;
                    } else if (wasHeld(2)) {
                        Actor.player.posY += step << 8;
                        viewCenterY += step;
                    } else if (isPressed(16)) {
                        // '0' cycles cursorPhase through 1 to 9, then -3 to -1, skipping 0.
                        if (++cursorPhase > 9) {
                            cursorPhase = -3;
                        }
                        if (cursorPhase == 0) {
                            cursorPhase = 1;
                        }
                    } else {
                        tick = 0;
                    }
                    updateCamera(false);
                    drawStage(g);
                    break;
                }
                case 15:
                    // Actors are updated before the draw because updateActors() can start a dialog
                    // and change state.
                    updateActors();
                    if (cinematic && isPressed(16)) {
                        clearInput();
                    }
                    // After initStageState(), the first frame only blacks the screen and asks for
                    // a snapped camera, so the view does not slide in from the previous camera
                    // position.
                    if (clearPending) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        cameraSnap = true;
                        clearPending = false;
                        break;
                    }
                    if (state == 15) {
                        drawStage(g);
                        // The soft keys open the slot menu and the in-game menu, except while the
                        // player's state is 42 or during a cinematic.
                        if (Actor.player.state != 42 && !cinematic) {
                            if (isPressed(65536)) {
                                changeState(23);
                            } else if (isPressed(131072)) {
                                changeState(106);
                            }
                        }
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(shopImage, 3, 317, Graphics.LEFT | Graphics.BOTTOM);
                        if (isPressed(16) && !cinematic) {
                        }
                    }
                    break;
                case 23:
                    drawSlotMenu(g);
                    break;
                case 31:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(2105376);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    // Blank screen counting progress up by one per frame; past 100 it moves to the
                    // start-up load.
                    if (++progress > 100) {
                        changeState(5);
                    }
                    break;
                case 32:
                    engine.drawState(g);
                    engine.update();
                    break;
                case 75:
                    introTicks++;
                    // Ending timeline at one introTicks per frame. Phase 0: ticks 1 to 16 step
                    // fadeColor down, 17 to 40 hold, 41 to 56 step it back up to its starting
                    // value, then phase 1 starts from zero. Phase 1: 16 ticks down, ticks 17 to
                    // 110 reveal one character each, ticks 111 to 126 step back up, and the next
                    // tick goes to the title.
                    if (introPhase == 0) {
                        if (introTicks < 17) {
                            fadeColor -= 251658240;
                        } else if (introTicks > 40) {
                            if (introTicks > 40 && introTicks < 57) {
                                fadeColor += 251658240;
                            } else {
                                introPhase = 1;
                                fadeColor = -16777216;
                                introTicks = 0;
                                visibleChars = 0;
                            }
                        }
                    } else if (introTicks < 17) {
                        fadeColor -= 251658240;
                    } else if (introTicks <= 110) {
                        visibleChars++;
                    } else if (introTicks > 110 && introTicks < 127) {
                        fadeColor += 251658240;
                    } else {
                        changeState(3);
                        // Finishing with a hero sets a heroUnlocked entry: hero 0 sets entry 0,
                        // hero 1 entry 2, hero 3 entry 3.
                        if (heroIndex == 0) {
                            heroUnlocked[0] = true;
                        }
                        if (heroIndex == 1) {
                            heroUnlocked[2] = true;
                        }
                        if (heroIndex == 3) {
                            heroUnlocked[3] = true;
                        }
                    }
                    if (state == 75) {
                        drawIntro(g);
                    }
                    break;
                case 90:
                    // Up and down choose the option; OK or the left soft key applies it and starts
                    // the closing scroll, while the right soft key closes without a change.
                    if (musicPromptPhase == 0) {
                        if (isPressed(1)) {
                            selectedOption = 0;
                        }
                        if (isPressed(2)) {
                            selectedOption = 1;
                        }
                        if (!isPressed(65536) && !isPressed(1048576)) {
                            if (isPressed(131072)) {
                                waitTicks = 0;
                                ScoreRainEffect.startScroll(1);
                                musicPromptPhase = 1;
                            }
                        } else {
                            if (selectedOption == 0) {
                                SoundManager.enabled = true;
                            } else {
                                SoundManager.enabled = false;
                                SoundManager.stopMusic();
                            }
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                            musicPromptPhase = 1;
                        }
                    } else if (waitTicks++ >= 20) {
                        // previousState still names the screen that opened this prompt, because
                        // changeState() runs only once on entry; it is restored after 20 frames.
                        changeState(previousState);
                    }
                    if (state == 90) {
                        g = graphics;
                        // The background is drawn as is at the left and again mirrored by
                        // transform 2 and anchored at the right edge, which fills the 240-pixel
                        // width with a symmetric image.
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
                        // Row 4 of the nine-row title strip is drawn.
                        drawRegion(titleFont, 0, 4 * titleFont.getHeight() / 9, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(loadingBoard, 120, 88, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0);
                        g.drawString(GameStrings.menuLabels[41], 120, 128, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(GameStrings.menuLabels[21], 120, 170, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(GameStrings.menuLabels[22], 120, 190, Graphics.HCENTER | Graphics.TOP);
                        // Arrows are drawn on both sides of the chosen line, the right one
                        // mirrored; 20 pixels separate the two options here and 30 in the other
                        // prompts.
                        g.drawImage(arrowIcon, 90, 172 + 20 * selectedOption + font.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 2, 150, 172 + 20 * selectedOption + font.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                        drawOptionBlocks(g, true, true);
                    }
                    break;
                case 91:
                    if (quitPromptPhase == 0) {
                        if (isPressed(1)) {
                            selectedOption = 0;
                        }
                        if (isPressed(2)) {
                            selectedOption = 1;
                        }
                        if (!isPressed(65536) && !isPressed(1048576)) {
                            if (isPressed(131072)) {
                                waitTicks = 0;
                                ScoreRainEffect.startScroll(1);
                                quitPromptPhase = 1;
                            }
                        } else if (selectedOption == 0) {
                            quitRequested = true;
                        } else {
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                            quitPromptPhase = 1;
                        }
                    } else if (waitTicks++ >= 20) {
                        changeState(previousState);
                    }
                    if (state == 91) {
                        g = graphics;
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
                        drawRegion(titleFont, 0, 5 * titleFont.getHeight() / 9, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(loadingBoard, 120, 88, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0);
                        g.drawString(GameStrings.menuLabels[42], 120, 128, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(GameStrings.menuLabels[21], 120, 170, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(GameStrings.menuLabels[22], 120, 200, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(arrowIcon, 90, 172 + 30 * selectedOption + font.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 2, 150, 172 + 30 * selectedOption + font.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                        drawOptionBlocks(g, true, true);
                    }
                    break;
                case 92:
                    if (returnPromptState == 0) {
                        if (isPressed(1)) {
                            selectedOption = 0;
                        }
                        if (isPressed(2)) {
                            selectedOption = 1;
                        }
                        if (!isPressed(65536) && !isPressed(1048576)) {
                            if (isPressed(131072)) {
                                returnPromptState = 2;
                                ScoreRainEffect.startScroll(1);
                                waitTicks = 0;
                            }
                        } else {
                            ScoreRainEffect.startScroll(1);
                            // Option 0 resets actors and returns to the title after the 20-frame
                            // wait; option 1 returns to the in-game menu.
                            returnPromptState = selectedOption == 0 ? 1 : 2;
                            waitTicks = 0;
                        }
                    } else if (waitTicks++ >= 20) {
                        if (returnPromptState == 1) {
                            resetActors();
                            changeState(3);
                        } else if (returnPromptState == 2) {
                            changeState(106);
                        }
                    }
                    if (state == 92) {
                        g = graphics;
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
                        drawRegion(titleFont, 0, 6 * titleFont.getHeight() / 7 + 7, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(loadingBoard, 120, 88, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0);
                        g.drawString(GameStrings.menuLabels[20], 120, 128, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(GameStrings.menuLabels[21], 120, 170, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(GameStrings.menuLabels[22], 120, 200, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(arrowIcon, 90, 172 + 30 * selectedOption + font.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 2, 150, 172 + 30 * selectedOption + font.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                        drawOptionBlocks(g, true, true);
                    }
                    break;
                case 101:
                    if (heroPhase == 0) {
                        int originalHero = selectedHero;
                        int moved = 0;
                        if (isPressed(8)) {
                            selectedHero++;
                            moved = 1;
                        }
                        if (isPressed(4)) {
                            selectedHero--;
                            moved = 1;
                        }
                        if (selectedHero < 0) {
                            selectedHero = 0;
                        } else if (selectedHero >= 3) {
                            selectedHero = 3;
                        } else if (moved != 0) {
                            heroNameOffset = 0;
                        }
                        // A locked hero cannot be selected; the selection stays on the previous
                        // hero.
                        if (!heroUnlocked[selectedHero]) {
                            selectedHero = originalHero;
                        }
                        // Confirming stores the hero and waits 20 frames before chapter select;
                        // the right soft key returns to the title instead.
                        if (isPressed(1048576) || isPressed(65536)) {
                            heroPhase = 1;
                            confirmed = 1;
                            heroIndex = selectedHero;
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                            heroPhase = 2;
                        }
                        if (isPressed(131072)) {
                            confirmed = 0;
                            heroPhase = 2;
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                        }
                    } else if (heroPhase == 2 && waitTicks++ >= 20) {
                        if (confirmed == 1) {
                            changeState(102);
                        } else {
                            changeState(3);
                        }
                    }
                    if (state == 101) {
                        drawHeroSelect(g);
                    }
                    break;
                case 102:
                    if (stageState == 0) {
                        int previousCard = selectedCard;
                        if (isPressed(4)) {
                            selectedCard--;
                        }
                        if (isPressed(8)) {
                            selectedCard++;
                        }
                        // The chapter tabs wrap: left from tab 0 jumps to the last unlocked tab
                        // (bestLevel / 6), and right from that tab jumps back to 0.
                        if (selectedCard < 0) {
                            selectedCard = bestLevel / 6;
                        }
                        if (selectedCard > bestLevel / 6) {
                            selectedCard = 0;
                        }
                        if (previousCard != selectedCard) {
                            selectedRow = 0;
                        }
                        if (isPressed(1)) {
                            selectedRow--;
                        }
                        if (isPressed(2)) {
                            selectedRow++;
                        }
                        if (selectedRow < 0) {
                            selectedRow = 0;
                        }
                        int maxRow;
                        // Earlier tabs offer 4 rows. On the last tab, bestLevel % 6 sets the last
                        // row: 0 to 0, 1 to 1, 2 to 1, 3 to 2, 4 to 3, 5 to 3. drawChapterSelect()
                        // repeats this rule, so both must change together.
                        if (selectedCard < bestLevel / 6) {
                            maxRow = 3;
                        } else if ((maxRow = bestLevel % 6) == 2) {
                            maxRow = 1;
                        } else if (maxRow == 3 || maxRow == 4) {
                            maxRow--;
                        } else if (maxRow == 5) {
                            maxRow = 3;
                        }
                        if (selectedRow > maxRow) {
                            selectedRow = maxRow;
                        }
                        if (!isPressed(1048576) && !isPressed(65536)) {
                            if (isPressed(131072)) {
                                ScoreRainEffect.startScroll(1);
                                waitTicks = 0;
                                stageState = 2;
                            }
                        } else {
                            // Confirm starts waitTicks at -3 so the confirm icon in
                            // drawChapterSelect() plays three frames before the 20-frame wait
                            // ends.
                            ScoreRainEffect.triggerScroll(1, -72);
                            waitTicks = -3;
                            stageState = 1;
                        }
                    } else if (stageState == 1) {
                        if (waitTicks++ >= 20) {
                            // Rows map to levels with one gap per tab: on tab 0, rows 0 to 3 give
                            // levels 0, 2, 3, 4; on tab 1 they give 6, 7, 9, 10.
                            levelIndex = selectedCard * 6 + selectedRow;
                            if (selectedCard == 0 && selectedRow >= 1) {
                                levelIndex++;
                            } else if (selectedRow >= 2) {
                                levelIndex++;
                            }
                            changeState(12);
                        }
                    } else if (stageState == 2 && waitTicks++ >= 20) {
                        changeState(101);
                    }
                    if (state == 102) {
                        drawChapterSelect(g);
                    }
                    break;
                case 103:
                    // updateScoreCount() may change state to the next level or to the ending, so
                    // drawing is guarded.
                    updateScoreCount();
                    if (state == 103) {
                        drawScoreResult(g);
                    }
                    break;
                case 104: {
                    if (dialogActive) {
                        // During a dialog that keeps the world moving, actors still update but
                        // with heroActive cleared.
                        Actor.heroActive = false;
                        updateActors();
                    }
                    textTicks++;
                    textStep++;
                    // Characters per page, counted in half glyph widths. With a 12-pixel glyph and
                    // a margin of 10 this is 1 + 220 / 6 = 37, and textStep stops at 36, which
                    // drawDialog() lays out as two rows of 18.
                    int lineChars = 1 + (240 - (textMargin << 1)) / (font.charWidth(GameStrings.glyph) / 2);
                    if (textStep == lineChars) {
                        textStep--;
                    }
                    if (isPressed(1048576) || isPressed(65536)) {
                        // A first press reveals the rest of the page at once; a press on a full
                        // page moves to the next page or line.
                        if (textStep < lineChars - 1) {
                            textStep = lineChars - 1;
                        } else {
                            // The six header characters and a trailing digit, '#' or '*' are not
                            // part of the text, so they are left out of the length.
                            char suffix = textLines[textIndex].charAt(textLines[textIndex].length() - 1);
                            int contentLength = textLines[textIndex].substring(6).length();
                            if (suffix >= '0' && suffix <= '9' || suffix == '#' || suffix == '*') {
                                contentLength--;
                            }
                            // Long lines are paged: with 50 text characters and 36 per page, the
                            // first press shows characters 36 to 49, and the next moves to the
                            // following line.
                            if (textOffset + textStep < contentLength) {
                                textOffset += textStep;
                                textStep = 0;
                            } else {
                                textOffset = 0;
                                textStep = 0;
                                textIndex++;
                                // textIndex starts at 0 over textLast - textFirst + 1 lines, so
                                // this is true once every line has been read.
                                if (textFirst + textIndex > textLast) {
                                    if (levelIndex == 1 && textIndex == 8 && SmsPurchaseScreen.hasAttemptsLeft(0)) {
                                        engine.chooseLevel((byte) 0);
                                        dialogActive = false;
                                        changeState(32);
                                    } else {
                                        // a trailing digit, '#' or '*' makes the game wait for that key
                                        char lastChar;
                                        if ((lastChar = textLines[textIndex - 1].charAt(textLines[textIndex - 1].length() - 1)) >= '0'
                                                && lastChar <= '9' && lastChar != '7') {
                                            waitingForKey = true;
                                            // The digit d gives bit 1 << (4 + d), which equals the
                                            // keyToMask() bit for '0', '1', '3' and '9'; '2', '4',
                                            // '5', '6' and '8' share bits with up, left, OK, right
                                            // and down, so those are set directly.
                                            waitKeyMask = 1 << 4 + (lastChar - 48);
                                            if (lastChar == '2') {
                                                waitKeyMask = 1;
                                            }
                                            if (lastChar == '4') {
                                                waitKeyMask = 4;
                                            }
                                            if (lastChar == '6') {
                                                waitKeyMask = 8;
                                            }
                                            if (lastChar == '8') {
                                                waitKeyMask = 2;
                                            }
                                            if (lastChar == '5') {
                                                waitKeyMask = 1048576;
                                            }
                                            // Calls spawnAt() on the player with kind 83 and
                                            // variant 4 plus the digit.
                                            Actor.player.spawnAt(83, 4 + (lastChar - 48), false, 0, -12288);
                                        } else if (lastChar == '#') {
                                            waitingForKey = true;
                                            waitKeyMask = 32768;
                                            Actor.player.spawnAt(83, 14, false, 0, -12288);
                                            hashUnlocked = true;
                                        } else if (lastChar == '*') {
                                            waitingForKey = true;
                                            waitKeyMask = 16384;
                                            Actor.player.spawnAt(83, 15, false, 0, -12288);
                                            starUnlocked = true;
                                        } else if (lastChar == '7') {
                                            // A trailing '7' waits for nothing and adds a token
                                            // instead, capped at 99.
                                            if (++Actor.tokens > 99) {
                                                Actor.tokens = 99;
                                            }
                                            sevenUnlocked = true;
                                        }
                                        changeState(15);
                                        // When the dialog came from a scripted ending: level 1
                                        // loads the next level, the last level of each world
                                        // (levelIndex % 6 == 5) creates two actors and swaps the
                                        // player for actor kind heroIndex + 4 while keeping its
                                        // health, and any other level goes to the results screen.
                                        if (dialogActive) {
                                            if (levelIndex == 1) {
                                                levelIndex++;
                                                changeState(12);
                                            } else if (levelIndex % 6 == 5) {
                                                Actor.create(10, 0, cameraX << 8, cameraY << 8, false);
                                                Actor.create(85, 1, (cameraX + 120) << 8, 100 << 8, false);
                                                int health = Actor.player.stats[0];
                                                int maxHealth = Actor.player.stats[1];
                                                Actor old = Actor.player;
                                                Actor.player = Actor.player.spawnAt(heroIndex + 4, 0, Actor.player.facingLeft, 0, 0);
                                                // The old player actor is released and its type
                                                // flagged 1024, so updateActors() will not activate
                                                // it again.
                                                deactivateActor(old.index);
                                                actorFlags[old.spawnId] |= 1024;
                                                Actor.player.stats[0] = health;
                                                Actor.player.stats[1] = maxHealth;
                                            } else {
                                                changeState(103);
                                            }
                                            dialogActive = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (state == 104) {
                        drawDialog(g);
                    }
                    break;
                }
                case 105:
                    if (isPressed(131072)) {
                        changeState(3);
                    }
                    if (state == 105) {
                        g = graphics;
                        cameraX = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setClip(0, 0, 240, 320);
                        // Draws the two actors Actor keeps as lastTarget and previousTarget;
                        // leaving this state deactivates both.
                        Actor.lastTarget.draw(g);
                        Actor.previousTarget.draw(g);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.drawString(GameStrings.menuLabels[23], 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString(GameStrings.menuLabels[10], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    break;
                case 106:
                    if (mainMenuState == 0) {
                        if (isPressed(1)) {
                            // Up and down stop at the first and last entries instead of wrapping.
                            if (--mainMenuIndex < 0) {
                                mainMenuIndex = 0;
                            }
                        } else if (isPressed(2)) {
                            if (++mainMenuIndex >= mainMenuItems.length) {
                                mainMenuIndex--;
                            }
                        } else if (!isPressed(1048576) && !isPressed(65536)) {
                            if (isPressed(131072)) {
                                ScoreRainEffect.startScroll(1);
                                waitTicks = 0;
                                mainMenuState = 2;
                            }
                        } else {
                            mainMenuState = 1;
                            ScoreRainEffect.startScroll(1);
                            waitTicks = 0;
                        }
                    } else if (waitTicks++ >= 20) {
                        if (mainMenuState == 1) {
                            // Entries map to states: 0 resumes play, 1 help, 2 music prompt, 3
                            // return-to-title prompt, 4 quit prompt.
                            switch (mainMenuIndex) {
                                case 0:
                                    changeState(15);
                                    break;
                                case 1:
                                    changeState(107);
                                    break;
                                case 2:
                                    changeState(90);
                                    break;
                                case 3:
                                    changeState(92);
                                    break;
                                case 4:
                                    changeState(91);
                                    break;
                                default:
                                    break;
                            }
                        } else if (mainMenuState == 2) {
                            changeState(15);
                        }
                    }
                    if (state == 106) {
                        drawMainMenu(g);
                    }
                    break;
                case 107:
                    // The left and right soft keys both close help; left and right turn pages in
                    // the range 0 to 11 and restart the page's animation and title marquee.
                    if (helpPhase == 0) {
                        if (isPressed(65536)) {
                            helpPhase = 1;
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                        } else if (isPressed(131072)) {
                            helpPhase = 1;
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                        } else if (isPressed(4)) {
                            if (--helpPage < 0) {
                                helpPage = 0;
                            } else {
                                helpSeq = helpPage;
                                helpFrame = 0;
                                helpTextX = 200;
                            }
                        } else if (isPressed(8)) {
                            if (++helpPage == 12) {
                                helpPage--;
                            } else {
                                helpSeq = helpPage;
                                helpFrame = 0;
                                helpTextX = 200;
                            }
                        }
                    } else if (waitTicks++ >= 20) {
                        changeState(previousState);
                    }
                    if (state == 107) {
                        g = graphics;
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
                        drawRegion(titleFont, 0, 2 * titleFont.getHeight() / 9, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
                        // Pages 0 and 1 show one centred image; later pages play help sprite
                        // sequence helpPage next to a smaller image and a scrolling title.
                        if (helpPage <= 1) {
                            g.drawImage(helpImages[helpPage], 120, 166, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            // Sequence entries are pairs; the even byte is the frame id, stored
                            // signed, so 256 is added to bring it into 0 to 255.
                            if ((helpFrameId = helpSprite.sequenceData[helpSeq][helpFrame << 1]) < 0) {
                                helpFrameId += 256;
                            }
                            helpSprite.paint(0, helpFrameId, 66, 214, false, false, g);
                            if (++helpFrame >= helpSprite.sequenceLengths[helpSeq]) {
                                helpFrame = 0;
                            }
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(helpImages[helpPage], 155, 166, Graphics.HCENTER | Graphics.VCENTER);
                            g.setClip(46, 260, 147, 295);
                            g.setColor(16777215);
                            g.drawString(helpTitles[helpPage], helpTextX, 268, 0);
                            helpTextX -= 5;
                            // The marquee restarts once its full width, measured with a wide
                            // glyph, has passed the left clip edge at x 46.
                            int titleLength = helpTitles[helpPage].length() * font.charWidth('\u6211');
                            if (helpTextX < 46 - titleLength) {
                                helpTextX = 200;
                            }
                            g.setClip(0, 0, 240, 320);
                        }
                        // Page counter drawn as current and total (12) with a separator from the
                        // PlusSignEtc image between them.
                        drawNumber(helpPage + 1, g, 110, 240, scoreNumImage);
                        drawNumber(12, g, 140, 240, scoreNumImage);
                        drawRegion(plusSignImage, 7, 0, 4, 6, 0, 120, 240, Graphics.HCENTER | Graphics.BOTTOM);
                        drawOptionBlocks(g, false, true);
                    }
                    break;
                case 108:
                    if (creditsPhase == 0) {
                        if (isPressed(65536)) {
                            creditsPhase = 1;
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                        } else if (isPressed(131072)) {
                            creditsPhase = 1;
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                        }
                    } else if (waitTicks++ >= 20) {
                        changeState(previousState);
                    }
                    if (state == 108) {
                        drawCredits(g);
                    }
                    break;
                case 109:
                    if (settingsState == 0) {
                        if (isPressed(1)) {
                            if (--settingsIndex < 0) {
                                settingsIndex = 0;
                            }
                        } else if (isPressed(2)) {
                            // The settings cursor stops at 3, matching the four rows
                            // drawSettings() lays out.
                            if (++settingsIndex >= 3) {
                                settingsIndex = 3;
                            }
                        } else if (!isPressed(1048576) && !isPressed(65536)) {
                            if (isPressed(131072)) {
                                ScoreRainEffect.startScroll(1);
                                waitTicks = 0;
                                settingsState = 2;
                            }
                        } else if (state == 23 && SmsPurchaseScreen.hasAttemptsLeft(1)) {
                            engine.chooseLevel((byte) 1);
                            changeState(32);
                        }
                    } else if (waitTicks++ >= 20 && settingsState == 2) {
                        changeState(15);
                    }
                    if (state == 109) {
                        drawSettings(g);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception err) {
            TraceLog.traceException(err);
        }
        // Counts every frame outside the logo screen, which has already incremented it and
        // returned.
        tick++;
    }

    /**
     * Slot menu over gameplay: three rows 50 pixels apart each show a label, a HP frame and a
     * status taken from SmsPurchaseScreen.completions[row + 1]. Input is read after drawing, so a
     * selection change shows on the next frame. OK or the left soft key (1114112) starts the
     * purchase screen for the row if attempts remain, and the right soft key returns to play.
     */
    private void drawSlotMenu(Graphics g) {
        g.setColor(5395026);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(twelveImage, 0, 0, 0);
        int i = 0;
        while (i < chapterLabels.length) {
            g.drawImage(hudIcons[0], 110, 80 + i * 50, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16777215);
            g.drawString(chapterLabels[i], 110, 75 + i * 50, Graphics.HCENTER | Graphics.TOP);
            if (SmsPurchaseScreen.completions[i + 1] == 0) {
                g.drawString(statusLabels[0], 200, 75 + i * 50, Graphics.HCENTER | Graphics.TOP);
            }
            if (SmsPurchaseScreen.completions[i + 1] != 0) {
                g.setColor(16711680);
                g.drawString(statusLabels[1], 200, 75 + i * 50, Graphics.HCENTER | Graphics.TOP);
            }
            i++;
        }
        g.drawImage(menuImages[0], 30, 64, 0);
        g.drawImage(menuImages[1], 30, 114, 0);
        g.drawImage(menuImages[2], 30, 164, 0);
        // menuIndex counts from 1, so row 0 is menuIndex 1; arrows flank the row on both sides,
        // the right one mirrored.
        drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 0, 10, 80 + 50 * (menuIndex - 1), 0);
        drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 2, 155, 80 + 50 * (menuIndex - 1), 0);
        drawOptionBlocks(g, true, true);
        g.setColor(16777215);
        g.drawString(GameStrings.menuLabels[11], 110, 3, 0);
        if (isPressed(1)) {
            menuIndex--;
        } else if (isPressed(2)) {
            menuIndex++;
        } else if (isPressed(1114112)) {
            if (SmsPurchaseScreen.hasAttemptsLeft(menuIndex)) {
                engine.chooseLevel((byte) menuIndex);
                changeState(32);
            }
        } else if (isPressed(131072)) {
            changeState(15);
        }
        // The selection wraps between 1 and descriptions.length - 2.
        if (menuIndex < 1) {
            menuIndex = SmsPurchaseScreen.descriptions.length - 2;
        } else if (menuIndex > SmsPurchaseScreen.descriptions.length - 2) {
            menuIndex = 1;
        }
    }

    public static void clearCache() {
    }

    private static void drawMainMenu(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
        drawRegion(titleFont, 0, 6 * titleFont.getHeight() / 9, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(loadingBoard, 120, 88, Graphics.HCENTER | Graphics.TOP);
        // All entries are drawn in the current colour, then the selected entry is drawn again in
        // white on top.
        for (int i = 0; i < mainMenuItems.length; i++) {
            g.drawString(mainMenuItems[i], 120, 135 + i * 27, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setColor(16777215);
        g.drawString(mainMenuItems[mainMenuIndex], 120, 135 + mainMenuIndex * 27, Graphics.HCENTER | Graphics.BOTTOM);
        drawOptionBlocks(g, true, true);
    }

    private static void drawSettings(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(csBoard, 0, 47, 0);
        g.drawImage(innerBoard, 120, 55, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(boardUp, 120, 17, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.drawString(GameStrings.menuLabels[11], 102, 22, 0);
        int i = 0;
        while (i < 4) {
            if (i == settingsIndex) {
                drawRegion(null, 0, 0, ((Image) null).getWidth(), ((Image) null).getHeight() / 2, 0, 90, 33 * settingsIndex + 112, Graphics.HCENTER | Graphics.TOP);
                drawRegion(null, 0, 0, ((Image) null).getWidth(), ((Image) null).getHeight() / 2, 2, 150, 33 * settingsIndex + 112, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawRegion(null, 0, ((Image) null).getHeight() / 2, ((Image) null).getWidth(), ((Image) null).getHeight() / 2, 0, 90, i * 33 + 112, Graphics.HCENTER | Graphics.TOP);
                drawRegion(null, 0, ((Image) null).getHeight() / 2, ((Image) null).getWidth(), ((Image) null).getHeight() / 2, 2, 150, i * 33 + 112, Graphics.HCENTER | Graphics.TOP);
            }
            drawRegion(null, 0, i * (((Image) null).getHeight() / 4), ((Image) null).getWidth(), ((Image) null).getHeight() / 4, 0, 114, i * 33 + 118, Graphics.HCENTER | Graphics.TOP);
            i++;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(null, 60, 110, Graphics.HCENTER | Graphics.TOP);
        drawOptionBlocks(g, true, true);
    }

    /**
     * Copies lines textFirst to textLast inclusive from the table for heroIndex into textLines,
     * then resets the line, page and tick counters; entries stay null if heroIndex is outside 0 to
     * 3. changeState(104) calls it, so the bounds must be set before entering state 104.
     */
    private static void loadDialogText() {
        textLines = new String[textLast - textFirst + 1];
        int i = 0;
        while (i < textLines.length) {
            if (heroIndex == 0) {
                textLines[i] = new String(GameStrings.suiFengLines[textFirst + i]);
            } else if (heroIndex == 1) {
                textLines[i] = new String(GameStrings.huoWanLines[textFirst + i]);
            } else if (heroIndex == 2) {
                textLines[i] = new String(GameStrings.ziYunLines[textFirst + i]);
            } else if (heroIndex == 3) {
                textLines[i] = new String(GameStrings.yueYingLines[textFirst + i]);
            }
            i++;
        }
        font.getHeight();
        textTicks = 0;
        textIndex = 0;
        textOffset = 0;
    }

    /**
     * Draws the stage, then a dialog box two text lines plus 30 pixels high along the bottom edge,
     * a blinking button, the speaker's portrait and the visible part of the current page.
     */
    private static void drawDialog(Graphics g) {
        drawStage(g);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        int lineHeight = font.getHeight();
        // With a 16-pixel line height the box is 62 pixels high and starts at y 258.
        int boxHeight = (lineHeight << 1) + 30;
        int boxWidth = 240;
        int boxY = 320 - (lineHeight << 1) - 30;
        int boxX = 0;
        g.setClip(0, 0, 240, 320);
        // box frame: corners, edges and inner fill
        g.drawImage(boxCorner, 0, boxY, 0);
        // The other corners reuse the same image: transform 2 mirrors it for the top right, 1
        // flips it for the bottom left, and 3 rotates it 180 degrees for the bottom right.
        drawRegion(boxCorner, 0, 0, boxCorner.getWidth(), boxCorner.getHeight(), 2, 240, boxY, Graphics.TOP | Graphics.RIGHT);
        drawRegion(boxCorner, 0, 0, boxCorner.getWidth(), boxCorner.getHeight(), 1, boxX, boxY + boxHeight, Graphics.LEFT | Graphics.BOTTOM);
        drawRegion(boxCorner, 0, 0, boxCorner.getWidth(), boxCorner.getHeight(), 3, boxWidth, boxY + boxHeight, Graphics.RIGHT | Graphics.BOTTOM);
        int dx = boxX + boxCorner.getWidth() - 1;
        // Edges are tiled across the gap between the corners; the last tile is clamped so its
        // right side meets the far corner, overlapping the previous tile rather than overrunning.
        while (dx < boxWidth - boxCorner.getWidth()) {
            dx += boxTopEdge.getWidth();
            if (dx > boxWidth - boxCorner.getWidth()) {
                dx = boxWidth - boxCorner.getWidth();
            }
            g.drawImage(boxTopEdge, dx, boxY, Graphics.TOP | Graphics.RIGHT);
            drawRegion(boxTopEdge, 0, 0, boxTopEdge.getWidth(), boxTopEdge.getHeight(), 3, dx, boxY + boxHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }

        int dy = boxY + boxCorner.getHeight() - 1;

        while (dy < boxY + boxHeight - boxCorner.getHeight()) {
            // Rows of the left and right edges and the inner fill advance one pixel less than the
            // tile height, so the tiles overlap by a pixel.
            dy += boxLeftEdge.getHeight() - 1;
            if (dy > boxY + boxHeight - boxCorner.getHeight()) {
                dy = boxY + boxHeight - boxCorner.getHeight();
            }
            g.drawImage(boxLeftEdge, boxX, dy, Graphics.LEFT | Graphics.BOTTOM);
            drawRegion(boxLeftEdge, 0, 0, boxLeftEdge.getWidth(), boxLeftEdge.getHeight(), 2, boxWidth, dy, Graphics.RIGHT | Graphics.BOTTOM);
            int innerX = boxX + boxCorner.getWidth() - 1;
            while (innerX < boxWidth - boxCorner.getWidth()) {
                innerX += boxInner.getWidth() - 1;
                if (innerX > boxWidth - boxCorner.getWidth()) {
                    innerX = boxWidth - boxCorner.getWidth();
                }
                g.drawImage(boxInner, innerX, dy, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        // Frame blinkFrame % 3 is a 14-pixel slice of the button image; frame 2 is raised by one
        // pixel.
        drawRegion(buttonImage, 14 * (blinkFrame % 3), 0, 14, 17, 0, boxWidth - 10, 320 - (blinkFrame % 3 == 2 ? 5 : 4), Graphics.RIGHT | Graphics.BOTTOM);
        blinkFrame++;
        // the sixth character of a line picks the speaker portrait
        int head;
        // The sixth header character is a digit: '1' to '4' give portraits 0 to 3 at the left, '5'
        // to '7' give 4 to 6 mirrored at the right; '3' gives portrait 2, and '6' gives 5, drawn
        // on the right.
        if ((head = textLines[textIndex].charAt(5) - 48 - 1) >= 0 && head <= 3) {
            g.drawImage(dialogHeads[head], 0, 320 - (lineHeight << 1) - 28, Graphics.LEFT | Graphics.BOTTOM);
        } else if (head >= 4 && head <= 6) {
            drawRegion(dialogHeads[head], 0, 0, dialogHeads[head].getWidth(), dialogHeads[head].getHeight(), 2, 240, 320 - (lineHeight << 1) - 28, Graphics.RIGHT | Graphics.BOTTOM);
        }
        String text;
        // The header is dropped and a trailing key character is removed before display.
        char trailing = (text = textLines[textIndex].substring(6)).charAt(text.length() - 1);
        if ((trailing >= '0' && trailing <= '9') || trailing == '*' || trailing == '#') {
            text = text.substring(0, text.length() - 1);
        }

        int textStartX = textMargin;
        int textStartY = 320 - (font.getHeight() << 1) - 20;
        int lineCount = 1;
        for (int charIndex = textOffset; charIndex < textOffset + textStep; ++charIndex) {
            // Each character is drawn four times in grey, offset one pixel up, down, left and
            // right, then in white in the middle, which gives an outline.
            g.setColor(6710886);
            g.drawString(text.charAt(charIndex) + "", textStartX - 1, textStartY, 0);
            g.drawString(text.charAt(charIndex) + "", textStartX + 1, textStartY, 0);
            g.drawString(text.charAt(charIndex) + "", textStartX, textStartY - 1, 0);
            g.drawString(text.charAt(charIndex) + "", textStartX, textStartY + 1, 0);
            g.setColor(16777215);
            g.drawString(text.charAt(charIndex) + "", textStartX, textStartY, 0);

            textStartX += font.charWidth(GameStrings.glyph);
            // Text wraps when the next glyph would cross the right margin, and drawing stops
            // before a third row.
            if (textStartX > boxWidth - textMargin - font.charWidth(GameStrings.glyph)) {
                ++lineCount;
                if (lineCount > 2) {
                    return;
                }
                textStartX = textMargin;
                textStartY += font.getHeight();
            }
            // Stops at the end of the text even when the page would reach further.
            if (charIndex >= text.length() - 1) {
                break;
            }
        }
    }

    /**
     * Ending screen: phase 0 draws the shared ending text, phase 1 draws the hero portrait and the
     * first visibleChars characters of the hero's message; both wrap at x 220 and finish with the
     * fade overlay.
     */
    private static void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (introPhase == 0) {
            int x = 20;
            int y = 40;
            g.setColor(16777215);
            int i = 0;
            while (i < GameStrings.endingTexts[0].length()) {
                g.drawString(new StringBuffer().append(GameStrings.endingTexts[0].charAt(i)).append("").toString(), x, y, 0);
                x += smallFont.charWidth(GameStrings.glyph);
                if (x > 220) {
                    x = 20;
                    y += smallFont.getHeight() + 3;
                }
                i++;
            }
            // Draws fadeColor over the whole screen.
            GfxUtil.fadeScreen(g, 0, 0, 240, 320, fadeColor);
            return;
        }
        int x = 20;
        int y = 20;
        if (portraitImage != null) {
            g.drawImage(portraitImage, 0, 20, 0);
            y = 20 + (portraitImage.getHeight() + 2);
        }
        g.setColor(16777215);
        int drawn = 0;
        // Runs once, for heroIndex only.
        int o = heroIndex;
        while (o < heroIndex + 1) {
            int i = 0;
            while (i < GameStrings.clearMessages[o].length() && drawn < visibleChars) {
                drawn++;
                g.drawString(new StringBuffer().append(GameStrings.clearMessages[o].charAt(i)).append("").toString(), x, y, 0);
                x += smallFont.charWidth(GameStrings.glyph);
                if (x > 220) {
                    x = 20;
                    y += smallFont.getHeight() + 1;
                }
                i++;
            }
            x = 20;
            y += smallFont.getHeight() + 3;
            o++;
        }
        GfxUtil.fadeScreen(g, 0, 0, 240, 320, fadeColor);
    }

    /**
     * Draws the soft key blocks at the bottom corners, loading their images on first use; the left
     * block shows the first 25-pixel slice of the YesNo image and the right block the second
     * slice.
     */
    public static void drawOptionBlocks(Graphics g, boolean showLeft, boolean showRight) {
        try {
            if (optionBlock == null) {
                optionBlock = Image.createImage("/OptionBlock");
            }
            if (yesNoImage == null) {
                yesNoImage = Image.createImage("/YesNo");
            }
        } catch (Exception err) {
        }
        if (showLeft) {
            g.drawImage(optionBlock, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            drawRegion(yesNoImage, 0, 0, 25, 13, 0, optionBlock.getWidth() / 2, 320 - optionBlock.getHeight() / 2 + 13, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (showRight) {
            g.drawImage(optionBlock, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            drawRegion(yesNoImage, 25, 0, 25, 13, 0, 240 - optionBlock.getWidth() / 2, 320 - optionBlock.getHeight() / 2 + 13, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the title screen in browse and wait phases: the background and its mirrored copy, the
     * four poses from menuLayout, the logo, the label of the selected entry along the bottom, and
     * arrows on both sides.
     */
    private static void drawTitleMenu(Graphics g) {
        if (menuPhase == 1 || menuPhase == 2) {
            g.fillRect(0, 0, 240, 320);
            g.drawImage(backgroundImage, 0, 0, 0);
            drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
            for (int i = 0; i < 4; i++) {
                drawRegion(heroPoses[menuLayout[i << 2] - 1], 0, 0, heroPoses[menuLayout[i << 2] - 1].getWidth(), heroPoses[menuLayout[i << 2] - 1].getHeight(), menuLayout[(i << 2) + 3], menuLayout[(i << 2) + 1], menuLayout[(i << 2) + 2], 0);
            }
            g.drawImage(logoImage, 19, 143, 0);
            g.setColor(16777215);
            // With a non-empty status text, index 5 shows label 27 and index 6 shows the quit
            // label; otherwise the table label is shown.
            if (SmsPurchaseScreen.statusText != null && SmsPurchaseScreen.statusText.length() > 0) {
                if (titleMenuIndex == 5) {
                    g.drawString(GameStrings.menuLabels[27], 120, 308, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (titleMenuIndex == 6) {
                    g.drawString(GameStrings.menuLabels[16], 120, 308, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    g.drawString(titleMenuLabels[titleMenuIndex], 120, 308, Graphics.HCENTER | Graphics.BOTTOM);
                }
            } else {
                g.drawString(titleMenuLabels[titleMenuIndex], 120, 308, Graphics.HCENTER | Graphics.BOTTOM);
            }
            drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 70, 290, Graphics.TOP | Graphics.RIGHT);
            drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 170, 290, 0);
        }
    }

    /**
     * Handles title input: phase 0 waits for any key, phase 1 moves the selection and confirms it,
     * phase 2 waits 20 frames and then acts on the selection.
     */
    private static void updateTitleMenu() {
        if (menuPhase == 0) {
            if (anyPressed()) {
                menuPhase = 1;
                blinkTicks = 0;
                return;
            }
        } else if (menuPhase == 1) {
            // The selection wraps, over seven entries when SmsPurchaseScreen.statusText is
            // non-empty and six otherwise.
            if (isPressed(4)) {
                titleMenuIndex--;
                if (titleMenuIndex < 0) {
                    if (SmsPurchaseScreen.statusText != null && SmsPurchaseScreen.statusText.length() > 0) {
                        titleMenuIndex = 6;
                    } else {
                        titleMenuIndex = 5;
                    }
                }
            }
            if (isPressed(8)) {
                titleMenuIndex++;
                if (titleMenuIndex > (SmsPurchaseScreen.statusText != null && SmsPurchaseScreen.statusText.length() > 0 ? 6 : 5)) {
                    titleMenuIndex = 0;
                }
            }
            // Continue (index 1) is refused while no save exists (savedHeroIndex is -1).
            if ((isPressed(1048576) || isPressed(65536)) && (titleMenuIndex != 1 || savedHeroIndex != -1)) {
                // With a status text, index 5 asks the platform to open the game centre address
                // from smsSender instead of changing screens.
                if (titleMenuIndex == 5 && SmsPurchaseScreen.statusText != null && SmsPurchaseScreen.statusText.length() > 0) {
                    try {
                        midlet.platformRequest(SmsPurchaseScreen.smsSender.getGameCenterUrl());
                        if (isPressed(65536) || isPressed(1048576)) {
                            if (selectedOption == 0) {
                                quitRequested = true;
                                return;
                            }
                            waitTicks = 0;
                            ScoreRainEffect.startScroll(1);
                            quitPromptPhase = 1;
                        }
                        return;
                    } catch (Exception err) {
                        err.printStackTrace();
                        return;
                    }
                }
                // Any other confirm starts the closing scroll and moves to phase 2, which acts
                // after 20 frames.
                menuPhase = 2;
                ScoreRainEffect.startScroll(1);
                waitTicks = 0;
                return;
            }
        } else if (menuPhase == 2) {
            if (waitTicks++ < 20) {
                return;
            }
            int i;
            switch (titleMenuIndex) {
                case 0:
                    // A new game starts at level 0; each of purchases 1 to 3 in
                    // SmsPurchaseScreen.completions raises the starting lives, ammo or tokens.
                    levelIndex = 0;
                    if (SmsPurchaseScreen.completions[1] > 0) {
                        Actor.lives = 3;
                    } else {
                        Actor.lives = 1;
                    }
                    if (SmsPurchaseScreen.completions[2] > 0) {
                        Actor.ammo = 99;
                    } else {
                        Actor.ammo = 10;
                    }
                    if (SmsPurchaseScreen.completions[3] > 0) {
                        Actor.tokens = 99;
                    } else {
                        Actor.tokens = 3;
                    }
                    // Only the first weapon starts unlocked; weaponAmmo keeps two values per
                    // weapon.
                    Actor.weaponUnlocked[0] = true;
                    i = 1;
                    while (i <= 4) {
                        Actor.weaponUnlocked[i] = false;
                        i++;
                    }
                    Actor.weaponAmmo[0] = 9999;
                    Actor.weaponAmmo[1] = 9999;
                    Actor.weaponAmmo[3] = 1;
                    Actor.weaponAmmo[5] = 1;
                    Actor.weaponAmmo[7] = 2;
                    Actor.weaponAmmo[9] = 0;
                    changeState(101);
                    return;
                case 1:
                    // Continue restores every saved field and goes straight to stage loading,
                    // skipping hero and chapter select.
                    if (savedHeroIndex != -1) {
                        heroIndex = savedHeroIndex;
                        levelIndex = savedStage;
                        Actor.lives = savedLives;
                        Actor.ammo = savedAmmo;
                        Actor.tokens = savedTokens;
                        i = 0;
                        while (i < 5) {
                            Actor.weaponUnlocked[i] = savedWeaponUnlocked[i];
                            Actor.weaponAmmo[i << 1] = savedWeaponAmmo[i << 1];
                            Actor.weaponAmmo[(i << 1) + 1] = savedWeaponAmmo[(i << 1) + 1];
                            i++;
                        }
                        changeState(12);
                        return;
                    }
                    heroIndex = 0;
                    changeState(12);
                    return;
                case 2:
                    changeState(90);
                    return;
                case 3:
                    changeState(107);
                    return;
                case 4:
                    changeState(108);
                    return;
                case 5:
                case 6:
                    changeState(91);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares the help screen: resets the page, loads the shared frame images, the twelve page
     * images /help1 to /help12 and the digit images, and attaches the /bangzhu image to sprite 86.
     * Exceptions are swallowed, so a failed load leaves that image null.
     */
    private static void loadHelpScreen() {
        helpPage = 0;
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/background_real");
            }
            if (charBoard == null) {
                charBoard = Image.createImage("/CharBoard");
            }
            if (titleBlock == null) {
                titleBlock = Image.createImage("/TitleBlock");
            }
            if (helpImages == null) {
                helpImages = new Image[12];
                for (int i = 0; i < 12; i++) {
                    helpImages[i] = Image.createImage(new StringBuffer().append("/help").append(i + 1).append("").toString());
                }
            }
            if (scoreNumImage == null) {
                scoreNumImage = Image.createImage("/ScoreNum");
            }
            if (plusSignImage == null) {
                plusSignImage = Image.createImage("/PlusSignEtc");
            }
            images[86] = Image.createImage("/bangzhu");
            (helpSprite = sprites[86]).image = images[86];
            helpPhase = 0;
            helpFrameId = 0;
        } catch (Exception err) {
        }
    }

    /**
     * Draws the credits over the menu frame, clipped to y 110 to 270, with lines spaced one font
     * height plus 5, scrolling up 2 pixels per frame.
     */
    private static void drawCredits(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
        drawRegion(titleFont, 0, 3 * titleFont.getHeight() / 9, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(loadingBoard, 120, 88, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.setClip(0, 110, 240, 160);
        for (int i = 0; i < creditCount; i++) {
            g.drawString(creditLines[i], 120, creditsScroll + i * (font.getHeight() + 5), Graphics.HCENTER | Graphics.TOP);
        }
        creditsScroll -= 2;
        if (creditsScroll < -240) {
            creditsScroll = 320;
        }
        g.setClip(0, 0, 240, 320);
        drawOptionBlocks(g, false, true);
    }

    /**
     * Draws hero select: frames, a scrolling name, the row of heads with locks on locked heroes,
     * the selected head in colour, the large pose, the name plate and the small figure.
     */
    private static void drawHeroSelect(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(twelveImage, 0, 227, 0);
        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(charBoard, 240, 116, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(tenImage, 240, 204, Graphics.RIGHT | Graphics.BOTTOM);
        drawRegion(titleFont, 0, 0, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
        g.setClip(96, 115, 144, 205);
        g.setColor(16777215);
        // The name is drawn at 240 minus the offset inside a clip that starts at x 96; with the
        // starting offset of -200 it begins at x 440 and appears after about 40 frames at 5 pixels
        // per frame.
        g.drawString(heroNames[selectedHero], 240 - heroNameOffset, 116, 0);
        heroNameOffset += 5;
        if (heroNameOffset > 700) {
            heroNameOffset = 0;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(headImages[0], 14, 209, 0);
        int i = 0;
        while (i < 4) {
            if (!heroUnlocked[i]) {
                g.drawImage(lockImage, 61 + (i - 1) * headImages[0].getWidth() / 4, 259, 0);
            }
            i++;
        }
        // HEAD_COLOR holds one 51-pixel-wide head per hero; heads are placed 37 pixels apart from
        // x 14.
        drawRegion(headImages[1], 51 * selectedHero, 0, 51, 63, 0, 14 + selectedHero * 37, 207, 0);
        g.drawImage(heroPoses[selectedHero], 7, 56, 0);
        drawRegion(heroNameImage, selectedHero * heroNameImage.getWidth() / 4, 0, heroNameImage.getWidth() / 4, heroNameImage.getHeight(), 0, 28, 143, 0);
        g.drawImage(smallHeroes[selectedHero], 123, 147, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(arrowIcon, 164, 232, 0);
        drawRegion(arrowIcon, 0, 0, 18, 20, 3, 4, 232, 0);
        drawOptionBlocks(g, true, true);
    }

    /**
     * Draws chapter select: a tab per unlocked chapter, highlighted when selected, the rows of the
     * current tab with a red bar behind the chosen row, and a three-frame confirm icon while
     * stageState is 1.
     */
    private static void drawChapterSelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(backgroundImage, 0, 0, 0);
        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
        drawRegion(titleFont, 0, titleFont.getHeight() / 9, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(twelveImage, 0, 81, 0);
        g.drawImage(arrowIcon, 209, 88, 0);
        drawRegion(arrowIcon, 0, 0, 18, 20, 3, 13, 88, 0);
        g.setColor(202, 160, 86);
        g.fillRect(30, 108, 180, 161);
        int i = 0;
        while (i <= bestLevel / 6) {
            // Tabs are laid out one tab width apart, with tab 2 starting at the screen centre.
            int x = 120 + (i - 2) * indexBig1.getWidth();
            if (selectedCard == i) {
                g.drawImage(indexBig2, x, 108, Graphics.LEFT | Graphics.BOTTOM);
                drawRegion(bigIndexChar, i * 21, 24, 21, 24, 0, x + indexBig1.getWidth() / 2, 108 - indexBig1.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(indexBig1, x, 108, Graphics.LEFT | Graphics.BOTTOM);
                drawRegion(bigIndexChar, i * 21, 0, 21, 24, 0, x + indexBig1.getWidth() / 2, 108 - indexBig1.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            i++;
        }
        g.drawImage(scrollBottom, 28, 265, 0);
        animTick++;
        // Same last-row rule as the input code in paint(), so the drawn rows match the reachable
        // rows.
        int maxRow;
        if (selectedCard >= bestLevel / 6) {
            maxRow = bestLevel % 6;
            if (maxRow == 2) {
                maxRow = 1;
            } else if (maxRow < 3 || maxRow > 4) {
                if (maxRow == 5) {
                    maxRow = 3;
                }
            } else {
                maxRow--;
            }
        } else {
            maxRow = 3;
        }
        g.drawImage(bsBoard, 42, 147, 0);
        drawRegion(bsNormal, 0, 24 * selectedCard, bsNormal.getWidth(), 24, 0, 63, 133, 0);
        i = 0;
        while (i <= maxRow) {
            if (i == selectedRow) {
                g.setColor(255, 39, 26);
                g.fillRect(120 - ssNormal.getWidth() / 2 - 5, 170 + i * 24 - 5, ssNormal.getWidth() + 10, 25);
                // Row labels are 15-pixel slices taken in order of 4 * tab + row.
                drawRegion(ssFocus, 0, (4 * selectedCard + i) * 15, ssNormal.getWidth(), 15, 0, 120, 170 + i * 24, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawRegion(ssNormal, 0, (4 * selectedCard + i) * 15, ssNormal.getWidth(), 15, 0, 120, 170 + i * 24, Graphics.HCENTER | Graphics.TOP);
            }
            i++;
        }
        drawOptionBlocks(g, true, true);
        if (stageState != 0) {
            if (stageState == 1) {
                // waitTicks is -3, -2 and then -1 or more on the three frames after confirm, which
                // selects the three 21-pixel frames of the icon.
                if (waitTicks < -2) {
                    drawRegion(oIcon, 0, 0, 21, 21, 0, 120 + ssNormal.getWidth() / 2 + 10, 170 + selectedRow * 24 + 7, Graphics.HCENTER | Graphics.VCENTER);
                } else if (waitTicks < -1) {
                    drawRegion(oIcon, 21, 0, 21, 21, 0, 120 + ssNormal.getWidth() / 2 + 10, 170 + selectedRow * 24 + 7, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    drawRegion(oIcon, 42, 0, 21, 21, 0, 120 + ssNormal.getWidth() / 2 + 10, 170 + selectedRow * 24 + 7, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Loads the results screen images and computes targetTotal: 100 points per first counter, 500
     * per second, 300 per third, plus 5 per second under 300 seconds or minus 10 per second over.
     * Counts 10, 2 and 1 in 240 seconds give 2300 + 300 = 2600; the same counts in 400 seconds
     * give 2300 - 1000 = 1300. The total never goes below 0.
     */
    private static void loadResultImages() {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/background_real");
            }
            if (charBoard == null) {
                charBoard = Image.createImage("/CharBoard");
            }
            if (titleBlock == null) {
                titleBlock = Image.createImage("/TitleBlock");
            }
            if (enemyIcons[0] == null) {
                for (int i = 0; i < 4; i++) {
                    enemyIcons[i] = Image.createImage(new StringBuffer().append("/EnemyIcon").append(i + 1).append("").toString());
                }
            }
            if (charBoard == null) {
                charBoard = Image.createImage("/CharBoard");
            }
            if (csNum == null) {
                csNum = Image.createImage("/CSNum");
                csNum2 = Image.createImage("/CSNum2");
            }
            if (twelveImage == null) {
                twelveImage = Image.createImage("/12");
            }
            if (totalScoreChar == null) {
                totalScoreChar = Image.createImage("/TotalScoreChar");
            }
            if (heroPoses[heroIndex] == null) {
                heroPoses[heroIndex] = Image.createImage(new StringBuffer().append("/hero_pose_").append(heroIndex + 1).append("").toString());
            }
            if (heroNameImage == null) {
                heroNameImage = Image.createImage("/HeroName");
            }
            // elapsed seconds; finishing faster than 300 s adds points, slower subtracts
            scoreParts[3] = (int) (System.currentTimeMillis() - startTime) / 1000;
            targetTotal = scoreParts[0] * 100 + scoreParts[1] * 500 + scoreParts[2] * 300;
            if (scoreParts[3] > 300) {
                targetTotal -= (scoreParts[3] - 300) * 10;
            } else if (scoreParts[3] < 300) {
                targetTotal += (300 - scoreParts[3]) * 5;
            }
            if (targetTotal < 0) {
                targetTotal = 0;
            }
            displayedTotal = 0;
        } catch (Exception err) {
        }
    }

    /**
     * Draws the results: four rows 37 pixels apart with an icon and an animated counter, the
     * fourth showing minutes and seconds, the hero pose and name, and the running total with a
     * blinking prompt whose label changes once the total is complete.
     */
    private static void drawScoreResult(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(titleBlock, 120, 27, Graphics.HCENTER | Graphics.TOP);
        drawRegion(titleFont, 0, titleFont.getHeight() / 9 * 7, titleFont.getWidth(), titleFont.getHeight() / 9, 0, 120, 35, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 4; i++) {
            g.drawImage(charBoard, 240, 104 + i * 37, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(enemyIcons[i], 136, 123 + i * 37, Graphics.HCENTER | Graphics.BOTTOM);
            if (i == 3) {
                // play time as minutes:seconds
                int minutes = displayedScores[3] / 60;
                // 125 seconds shows as 2:05; seconds below 10 get a leading zero drawn in the tens
                // place.
                int seconds = displayedScores[3] - minutes * 60;
                drawNumber(seconds, g, 236, 220, csNum);
                if (seconds < 10) {
                    drawNumber(0, g, 226, 220, csNum);
                }
                drawNumber(minutes, g, 211, 220, csNum);
                drawRegion(totalScoreChar, 47, 0, 4, 18, 0, 215, 220, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                drawNumber(displayedScores[i], g, 236, 109 + i * 37, csNum);
            }
        }
        g.drawImage(heroPoses[heroIndex], 17, 78, 0);
        drawRegion(heroNameImage, heroIndex * heroNameImage.getWidth() / 4, 0, heroNameImage.getWidth() / 4, heroNameImage.getHeight(), 0, 12, 153, 0);
        g.drawImage(twelveImage, 0, 237, 0);
        drawRegion(totalScoreChar, 0, 0, 46, 18, 0, 103, 246, 0);
        drawNumber(displayedTotal, g, 237, 262, csNum2);
        if (displayedTotal == targetTotal) {
            g.setColor(16777215);
            if (blinkTicks++ % 6 != 0) {
                g.drawString(GameStrings.menuLabels[47], 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else {
            g.setColor(16777215);
            if (blinkTicks++ % 6 != 0) {
                g.drawString(GameStrings.menuLabels[48], 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Animates the results one counter at a time: the first counter below its target rises by 2
     * per frame and OK jumps it to its target; once all four are done, the total rises by 5 per
     * frame, again with OK to finish it. After the total is complete, any key banks it and loads
     * the next level, or the ending after level 23.
     */
    private static void updateScoreCount() {
        if (displayedTotal == targetTotal && anyPressed()) {
            totalScore += targetTotal;
            for (int i = 0; i < 4; i++) {
                scoreParts[i] = 0;
            }
            // Level 24 does not exist, so finishing level 23 starts the ending instead of a load.
            if (++levelIndex == 24) {
                changeState(75);
                return;
            }
            changeState(12);
            return;
        }
        int i = 0;
        while (i < 4 && displayedScores[i] >= scoreParts[i]) {
            i++;
        }
        if (i == 4) {
            displayedTotal += 5;
            if (displayedTotal >= targetTotal) {
                displayedTotal = targetTotal;
            }
            if (isPressed(1048576) && displayedTotal < targetTotal) {
                displayedTotal = targetTotal;
            }
            return;
        }
        displayedScores[i] += 2;
        if (displayedScores[i] > scoreParts[i]) {
            displayedScores[i] = scoreParts[i];
        }
        if (isPressed(1048576)) {
            displayedScores[i] = scoreParts[i];
        }
    }

    /**
     * Reads record 1 of "FLsav" in the field order saveGame() writes; with no records the defaults
     * stay. Returns false and traces the exception if reading fails.
     */
    private static boolean loadGame() {
        try {
            saveStore = RecordStore.openRecordStore("FLsav", true);
            if (saveStore.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(saveStore.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                bestLevel = dis.readInt();
                savedStage = dis.readInt();
                savedHeroIndex = dis.readInt();
                savedLives = dis.readInt();
                savedAmmo = dis.readInt();
                savedTokens = dis.readInt();
                sevenUnlocked = dis.readBoolean();
                hashUnlocked = dis.readBoolean();
                starUnlocked = dis.readBoolean();
                for (int i = 0; i < 5; i++) {
                    savedWeaponUnlocked[i] = dis.readBoolean();
                    savedWeaponAmmo[i << 1] = dis.readInt();
                    savedWeaponAmmo[(i << 1) + 1] = dis.readInt();
                }
                dis.close();
                bais.close();
            }
            saveStore.closeRecordStore();
            return true;
        } catch (Exception err) {
            TraceLog.traceException(err);
            return false;
        }
    }

    /**
     * Writes progress to record 1 of "FLsav": best level, current level, hero, lives, ammo,
     * tokens, the three unlock flags, then per weapon the unlock flag and two ammo ints, then
     * bestLevel again, which loadGame() does not read. A fresh store gets the record through
     * addRecord(), which gives the first record id 1 under RMS; later saves overwrite record 1.
     */
    private static boolean saveGame() {
        try {
            saveStore = RecordStore.openRecordStore("FLsav", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(bestLevel);
            dos.writeInt(levelIndex);
            dos.writeInt(heroIndex);
            dos.writeInt(Actor.lives);
            dos.writeInt(Actor.ammo);
            dos.writeInt(Actor.tokens);
            dos.writeBoolean(sevenUnlocked);
            dos.writeBoolean(hashUnlocked);
            dos.writeBoolean(starUnlocked);
            for (int i = 0; i < 5; i++) {
                dos.writeBoolean(Actor.weaponUnlocked[i]);
                dos.writeInt(Actor.weaponAmmo[i << 1]);
                dos.writeInt(Actor.weaponAmmo[(i << 1) + 1]);
            }
            dos.writeInt(bestLevel);
            saveBytes = baos.toByteArray();
            if (saveStore.getNumRecords() == 0) {
                int recordId = saveStore.addRecord(saveBytes, 0, saveBytes.length);
                System.out.println(new StringBuffer().append("Save to Record: ").append(recordId).toString());
            } else {
                saveStore.setRecord(1, saveBytes, 0, saveBytes.length);
            }
            dos.close();
            baos.close();
            saveStore.closeRecordStore();
            return true;
        } catch (Exception err) {
            TraceLog.traceException(err);
            return false;
        }
    }

    /**
     * Single point for screen switches: records previousState, frees the images of the screen
     * being left, loads what the new screen needs and sets its phase variables, then resets
     * progress for every target state but 2, 3 and 15. A switch back to the same screen still
     * reloads and resets it.
     */
    public static void changeState(int newState) {
        previousState = state;
        state = newState;
        // release resources of the state being left
        switch (previousState) {
            case 3:
                arrowImage = null;
                for (int i = 0; i < 4; i++) {
                    heroPoses[i] = null;
                }
                logoImage = null;
                backgroundImage = null;
                titleBlock = null;
                charBoard = null;
                break;
            case 12:
                // The loading images are freed only when stage loading ends; the start-up load
                // keeps them.
                loadingBoard = null;
                loadingArrow = null;
                break;
            case 90:
                csBoard = null;
                innerBoard = null;
                boardUp = null;
                for (int i = 0; i < 4; i++) {
                    cachedImagesA[i] = null;
                    cachedImagesB[i] = null;
                }
                break;
            case 92:
                csBoard = null;
                innerBoard = null;
                boardUp = null;
                break;
            case 101:
                headImages[0] = null;
                headImages[1] = null;
                headImages[2] = null;
                for (int i = 0; i < 4; i++) {
                    cachedImagesB[i] = null;
                }
                for (int i = 0; i < 4; i++) {
                    heroPoses[i] = null;
                    smallHeroes[i] = null;
                }
                backgroundImage = null;
                titleBlock = null;
                charBoard = null;
                break;
            case 102:
                bsBoard = null;
                bsNormal = null;
                ssNormal = null;
                ssFocus = null;
                backgroundImage = null;
                titleBlock = null;
                charBoard = null;
                break;
            case 103:
                csBoard = null;
                for (int i = 0; i < 4; i++) {
                    enemyIcons[i] = null;
                    // Counters are zeroed here so the next results screen counts up from 0.
                    displayedScores[i] = 0;
                }
                displayedTotal = 0;
                csNum = null;
                totalScoreChar = null;
                csBoard = null;
                boardUp = null;
                break;
            case 104:
                textLines = null;
                textLast = -1;
                textFirst = -1;
                break;
            case 105:
                // The two actors shown in state 105 are released when that screen is left.
                deactivateActor(Actor.lastTarget.index);
                deactivateActor(Actor.previousTarget.index);
                break;
            case 106:
                backgroundImage = null;
                titleBlock = null;
                charBoard = null;
                break;
            case 107:
                csBoard = null;
                innerBoard = null;
                boardUp = null;
                break;
            case 108:
                csBoard = null;
                innerBoard = null;
                boardUp = null;
                break;
            default:
                break;
        }
        // load resources of the new state
        switch (state) {
            case 3:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    if (heroPoses[0] == null) {
                        heroPoses[0] = Image.createImage("/hero_pose_1");
                    }
                    if (heroPoses[1] == null) {
                        heroPoses[1] = Image.createImage("/hero_pose_2");
                    }
                    if (heroPoses[2] == null) {
                        heroPoses[2] = Image.createImage("/hero_pose_3");
                    }
                    if (heroPoses[3] == null) {
                        heroPoses[3] = Image.createImage("/hero_pose_4");
                    }
                    if (titleFont == null) {
                        titleFont = Image.createImage("/title_font");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/Arrow");
                    }
                    menuPhase = 1;
                    blinkTicks = 0;
                    // The save is read on every visit to the title, so Continue sees the latest
                    // save.
                    loadGame();
                } catch (Exception err) {
                }
                SoundManager.playMusic(1);
                break;
            case 5:
            case 12:
                // Each load shows one of seven tips and stops the music.
                loadingTip = randomInt(0, 6);
                SoundManager.stopMusic();
                if (loadingBoard == null) {
                    try {
                        loadingBoard = Image.createImage("/LoadingBoard");
                    } catch (Exception err) {
                    }
                }
                if (loadingArrow == null) {
                    try {
                        loadingArrow = Image.createImage("/LoadingArrow");
                    } catch (Exception err) {
                    }
                }
                break;
            case 7:
                SoundManager.playMusic(0);
                break;
            case 15:
                // Boss levels are level 1 and every level with levelIndex % 3 == 2 apart from 2,
                // namely 5, 8, 11, 14, 17, 20 and 23; they get track 7, and other levels get the
                // track of their world.
                if (levelIndex != 1 && (levelIndex % 3 != 2 || levelIndex == 2)) {
                    if (levelIndex <= 5) {
                        SoundManager.playMusic(3);
                    } else if (levelIndex <= 11) {
                        SoundManager.playMusic(4);
                    } else if (levelIndex <= 17) {
                        SoundManager.playMusic(5);
                    } else if (levelIndex <= 23) {
                        SoundManager.playMusic(6);
                    }
                } else {
                    SoundManager.playMusic(7);
                }
                // Menu-only images are dropped on entering gameplay.
                menuImages = null;
                arrowIcon = null;
                twelveImage = null;
                break;
            case 23:
                try {
                    if (arrowIcon == null) {
                        arrowIcon = Image.createImage("/Arrow");
                    }
                    if (twelveImage == null) {
                        twelveImage = Image.createImage("/12");
                    }
                    if (hudIcons[0] == null) {
                        hudIcons[0] = Image.createImage("/HP");
                    }
                    menuImages = new Image[3];
                    menuImages[0] = Image.createImage("/tiebushan.png");
                    menuImages[1] = Image.createImage("/feilei.png");
                    menuImages[2] = Image.createImage("/anqi.png");
                } catch (Exception err) {
                    err.printStackTrace();
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 75:
                introTicks = 0;
                fadeColor = -16777216;
                introPhase = 0;
                try {
                    portraitImage = Image.createImage(new StringBuffer().append("/GAOI").append(heroIndex + 1).append("").toString());
                } catch (Exception err) {
                }
                SoundManager.playMusic(8);
                break;
            case 90:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (loadingBoard == null) {
                        loadingBoard = Image.createImage("/LoadingBoard");
                    }
                    if (arrowIcon == null) {
                        arrowIcon = Image.createImage("/Arrow");
                    }
                    musicPromptPhase = 0;
                    selectedOption = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 91:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (arrowIcon == null) {
                        arrowIcon = Image.createImage("/Arrow");
                    }
                    if (loadingBoard == null) {
                        loadingBoard = Image.createImage("/LoadingBoard");
                    }
                    selectedOption = 0;
                    quitPromptPhase = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 92:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (arrowIcon == null) {
                        arrowIcon = Image.createImage("/Arrow");
                    }
                    if (loadingBoard == null) {
                        loadingBoard = Image.createImage("/LoadingBoard");
                    }
                    returnPromptState = 0;
                    selectedOption = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 101:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (twelveImage == null) {
                        twelveImage = Image.createImage("/12");
                    }
                    if (headImages[0] == null) {
                        headImages[0] = Image.createImage("/HEAD_BLACK");
                        headImages[1] = Image.createImage("/HEAD_COLOR");
                    }
                    if (lockImage == null) {
                        lockImage = Image.createImage("/Lock");
                    }
                    if (tenImage == null) {
                        tenImage = Image.createImage("/10");
                    }
                    if (heroPoses[0] == null) {
                        for (int i = 1; i <= 4; i++) {
                            heroPoses[i - 1] = Image.createImage(new StringBuffer().append("/hero_pose_").append(i).append("").toString());
                        }
                    }
                    if (smallHeroes[0] == null) {
                        for (int i = 1; i <= 4; i++) {
                            smallHeroes[i - 1] = Image.createImage(new StringBuffer().append("/small_hero_").append(i).append("").toString());
                        }
                    }
                    if (heroNameImage == null) {
                        heroNameImage = Image.createImage("/HeroName");
                    }
                    if (arrowIcon == null) {
                        arrowIcon = Image.createImage("/Arrow");
                    }
                    heroNameOffset = -200;
                    selectedHero = 0;
                    heroPhase = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 102:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (scrollBottom == null) {
                        scrollBottom = Image.createImage("/ScrollBottom");
                    }
                    if (twelveImage == null) {
                        twelveImage = Image.createImage("/12");
                    }
                    if (indexBig1 == null) {
                        indexBig1 = Image.createImage("/b1");
                        indexBig2 = Image.createImage("/b2");
                    }
                    if (bigIndexChar == null) {
                        bigIndexChar = Image.createImage("/BigIndexChar");
                    }
                    if (bsBoard == null) {
                        bsBoard = Image.createImage("/BSBoard");
                        bsNormal = Image.createImage("/BSNormal");
                        ssNormal = Image.createImage("/SSNormal");
                        ssFocus = Image.createImage("/SSFocuson");
                    }
                    if (oIcon == null) {
                        oIcon = Image.createImage("/O");
                    }
                    if (arrowIcon == null) {
                        arrowIcon = Image.createImage("/Arrow");
                    }
                    selectedCard = 0;
                    selectedRow = 0;
                    stageState = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 103:
                loadResultImages();
                break;
            case 104:
                loadDialogText();
                break;
            case 105:
                SoundManager.playMusic(9);
                break;
            case 106:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (loadingBoard == null) {
                        loadingBoard = Image.createImage("/LoadingBoard");
                    }
                    mainMenuState = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 107:
                loadHelpScreen();
                ScoreRainEffect.startScroll(0);
                break;
            case 108:
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background_real");
                    }
                    if (charBoard == null) {
                        charBoard = Image.createImage("/CharBoard");
                    }
                    if (titleBlock == null) {
                        titleBlock = Image.createImage("/TitleBlock");
                    }
                    if (loadingBoard == null) {
                        loadingBoard = Image.createImage("/LoadingBoard");
                    }
                    creditsPhase = 0;
                    creditsScroll = 160;
                    // credits text is split into lines at '|'
                    String credits = SmsPurchaseScreen.shareText;
                    // A line is stored only when a '|' ends it, and at most 30 lines fit in
                    // creditLines.
                    int index = 0;
                    int lineCount = 0;
                    String line = "";
                    while (index < credits.length()) {
                        if (credits.charAt(index) == '|') {
                            creditLines[lineCount++] = line;
                            line = "";
                            index++;
                        } else {
                            line = new StringBuffer().append(line).append(credits.charAt(index)).toString();
                            index++;
                        }
                    }
                    creditCount = lineCount;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            case 109:
                spareCounter = 0;
                try {
                    if (csBoard == null) {
                        csBoard = Image.createImage("/CSBoard");
                    }
                    if (innerBoard == null) {
                        innerBoard = Image.createImage("/InnerBoard");
                    }
                    if (boardUp == null) {
                        boardUp = Image.createImage("/BoardUP");
                    }
                    settingsState = 0;
                } catch (Exception err) {
                }
                ScoreRainEffect.startScroll(0);
                break;
            default:
                break;
        }
        if (newState != 2 && newState != 15 && newState != 3) {
            progress = 0;
        }
    }

    /**
     * Draws the loading screen for start-up and stage loads: a board, the tip text wrapped at x
     * 196, four moving arrows, a label with one to three dots, and the percentage. A progress
     * value above 100 is shown as 100.
     */
    private static void drawLoading() {
        if (progress == 0) {
            loadingTicks = 0;
        }
        loadingTicks++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(7196662);
        if (loadingBoard != null) {
            graphics.drawImage(loadingBoard, 120, 26, Graphics.HCENTER | Graphics.TOP);
        }
        int x = 42;
        int y = 97;
        graphics.setColor(0);
        int i = 0;
        int charWidth = font.charWidth(GameStrings.glyph);
        while (i < GameStrings.weaponTips[loadingTip].length()) {
            graphics.drawString(new StringBuffer().append(GameStrings.weaponTips[loadingTip].charAt(i)).append("").toString(), x, y, 0);
            x += charWidth;
            if (x > 196) {
                x = 42;
                y += font.getHeight();
            }
            i++;
        }
        if (loadingArrow != null) {
            // (loadingTicks % 5 - 4) << 4 runs -64, -48, -32, -16, 0, so the four arrows 80 pixels
            // apart slide right and jump back every five frames.
            x = (loadingTicks % 5 - 4) << 4;
            i = 0;
            while (i < 4) {
                graphics.drawImage(loadingArrow, x, 268, Graphics.TOP | Graphics.LEFT);
                x += 80;
                i++;
            }
        }
        if (progress > 100) {
            progress = 100;
        }

        graphics.setColor(16777215);
        String loadingStr = GameStrings.menuLabels[49];
        i = 0;
        while (i < loadingTicks % 3 + 1) {
            loadingStr = new StringBuffer().append(loadingStr).append(".").toString();
            i++;
        }
        graphics.drawString(loadingStr, 120, 239, 0);
        graphics.drawString(new StringBuffer().append(progress).append("%").toString(), 235, 239, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Loads a level one step per frame: progress goes up by 1 per call and the switch acts only at
     * steps 10, 15, ..., 95, so loading takes 101 frames. The order matters: level data (25) comes
     * before parsing (30), tile sheets (40) and map planes (90) come before initStageState() (95),
     * and resetActors() (20) clears images before the later steps load new ones. After the frame
     * where progress passes 100, gameplay starts and the level clock begins.
     */
    private static void loadStageAssets() {
        // Each step ends with break loadAssets, which jumps past the shared boss image code; only
        // step 55's plain break and an empty step 60 reach it.
        loadAssets:
        {
            try {
                switch (progress) {
                    case 10:
                        // bestLevel only moves up, and only for levels above 1; the save here
                        // records the level being entered.
                        if (levelIndex > bestLevel && levelIndex > 1) {
                            bestLevel = levelIndex;
                        }
                        saveGame();
                        break loadAssets;
                    case 15:
                        SoundManager.preloadSfx();
                        break loadAssets;
                    case 20:
                        resetActors();
                        logoImages = null;
                        logoImages = new Image[7];
                        collectGarbage();
                        break loadAssets;
                    case 25: {
                        // Opens /c.bin at entry levelIndex; getResourceSize() then uses the offset
                        // table of this same file.
                        DataInputStream stream = openResource("/c.bin", levelIndex);
                        int size;
                        levelData = new byte[(size = getResourceSize(levelIndex))];
                        stream.readFully(levelData, 0, size);
                        stream.close();
                        System.gc();
                        break loadAssets;
                    }
                    case 30: {
                        // Level data layout: a 2-byte actor type count, then one record per type.
                        // Each record starts with a 2-byte length and takes that length plus 6
                        // bytes, holds 4 flag bytes at offset 4 and the box shorts at offsets 14,
                        // 16, 18 and 20.
                        actorOffsets = new int[actorTypeCount = readBigEndian(levelData, 0, 2)];
                        int offset = 2;
                        actorBoxes = new short[actorTypeCount << 2];
                        actorFlags = new int[actorTypeCount];
                        for (int type = 0; type < actorTypeCount; type++) {
                            actorOffsets[type] = offset;
                            // The flags are read as 4 bytes but kept as a short, so only the low
                            // 16 bits survive, sign-extended.
                            actorFlags[type] = (short) readBigEndian(levelData, offset + 4, 4);
                            actorBoxes[type << 2] = (short) readBigEndian(levelData, offset + 10 + 3 + 1, 2);
                            actorBoxes[(type << 2) + 1] = (short) readBigEndian(levelData, offset + 12 + 3 + 1, 2);
                            actorBoxes[(type << 2) + 2] = (short) readBigEndian(levelData, offset + 14 + 3 + 1, 2);
                            actorBoxes[(type << 2) + 3] = (short) readBigEndian(levelData, offset + 16 + 3 + 1, 2);
                            // A record whose length field is 30 takes 36 bytes, so the next type
                            // starts 36 bytes further on.
                            offset += 6 + readBigEndian(levelData, offset, 2);
                        }
                        int cursor = offset;
                        // After the types, one byte gives the number of scripted scenes; when it
                        // is 0 the scene arrays keep the null that resetActors() set.
                        if ((stageCount = levelData[cursor]) != 0) {
                            cursor++;
                            stageSteps = new short[stageCount];
                            stageActorCounts = new byte[stageCount];
                            stageActors = new short[stageCount][];
                            stageActions = new byte[stageCount][][];

                            // Each scene: a 2-byte frame count, a 1-byte actor count, then per
                            // actor a 2-byte id, a 1-byte action count, and action count times 8
                            // bytes of path.
                            for (int s = 0; s < stageCount; s++) {
                                stageSteps[s] = readShortAt(levelData, cursor);
                                cursor += 2;
                                byte actorCount = levelData[cursor];
                                cursor++;
                                stageActorCounts[s] = actorCount;
                                stageActors[s] = new short[actorCount];
                                stageActions[s] = new byte[actorCount][];
                                for (int k = 0; k < actorCount; k++) {
                                    stageActors[s][k] = readShortAt(levelData, cursor);
                                    cursor += 2;
                                    byte actionCount = levelData[cursor];
                                    cursor++;
                                    stageActions[s][k] = new byte[actionCount << 3];
                                    copyBytes(levelData, cursor, stageActions[s][k]);
                                    cursor += stageActions[s][k].length;
                                }
                            }
                        }
                        break loadAssets;
                    }
                    case 35:
                        try {
                            if (topBoard == null) {
                                topBoard = Image.createImage("/TOPBOARD");
                            }
                            if (bottomBoard == null) {
                                bottomBoard = Image.createImage("/BOTTOMBOARD");
                            }
                            // The hero icon and first gun icon are always reloaded, because they
                            // depend on heroIndex.
                            stageHeroIcon[1] = null;
                            stageHeroIcon[0] = null;
                            if (stageHeroIcon[0] == null) {
                                stageHeroIcon[0] = Image.createImage(new StringBuffer().append("/").append(heroIndex + 1).append("").toString());
                            }
                            gunIcons[0] = null;
                            gunIcons[0] = Image.createImage(new StringBuffer().append("/GUNICON1_").append(heroIndex + 1).append("").toString());
                            if (gunIcons[1] == null) {
                                for (int i = 2; i <= 4; i++) {
                                    gunIcons[i - 1] = Image.createImage(new StringBuffer().append("/GUNICON").append(i).append("").toString());
                                }
                            }
                            probkImage = null;
                            proingImage = null;
                            if (probkImage == null) {
                                // World images are named by levelIndex / 6 + 1, so levels 6 to 11
                                // use /WORLD2PROBK and /WORLD2PROING.
                                probkImage = Image.createImage(new StringBuffer().append("/WORLD").append(levelIndex / 6 + 1).append("PROBK").toString());
                            }
                            if (proingImage == null) {
                                proingImage = Image.createImage(new StringBuffer().append("/WORLD").append(levelIndex / 6 + 1).append("PROING").toString());
                            }
                            if (mapProcess == null) {
                                mapProcess = Image.createImage("/MAPPROCESS");
                            }
                            if (bossSkull == null) {
                                bossSkull = Image.createImage("/BOSSSKULLICON");
                            }
                            if (processPoint == null) {
                                processPoint = Image.createImage("/PROCESSPOINT");
                            }
                            if (hudCsNum == null) {
                                hudCsNum = Image.createImage("/CSNum");
                            }
                            if (digitalNum == null) {
                                digitalNum = Image.createImage("/DIGITAL2");
                            }
                            if (hudCsNum2 == null) {
                                hudCsNum2 = Image.createImage("/CSNum2");
                            }
                            if (fontN1 == null) {
                                fontN1 = Image.createImage("/FONT_N1");
                                fontN2 = Image.createImage("/FONT_N2");
                                fontN3 = Image.createImage("/FONT_N3");
                            }
                            if (hudIcons[0] == null) {
                                hudIcons[0] = Image.createImage("/HP");
                            }
                            if (key0Image == null) {
                                key0Image = Image.createImage("/Key0");
                            }
                            break loadAssets;
                        } catch (Exception err) {
                            err.printStackTrace();
                            break loadAssets;
                        }
                    case 40: {
                        // Tile sheets for planes 1 and 2 come from the level's world; world 2 also
                        // loads the boss floor image once.
                        if (levelIndex <= 5) {
                            tileSheets[2] = Image.createImage("/stage1_2");
                            tileSheets[1] = Image.createImage("/stage1_1");
                        } else if (levelIndex <= 11) {
                            tileSheets[2] = Image.createImage("/stage2_2");
                            tileSheets[1] = Image.createImage("/stage2_1");
                        } else if (levelIndex <= 17) {
                            tileSheets[2] = Image.createImage("/stage3_2");
                            tileSheets[1] = Image.createImage("/stage3_1");
                            if (bossBottom == null) {
                                bossBottom = Image.createImage("/Boss3Bottom");
                            }
                        } else {
                            tileSheets[2] = Image.createImage("/stage4_2");
                            tileSheets[1] = Image.createImage("/stage4_1");
                        }
                        // one environment sheet is shared by a range of sprite slots
                        if (levelIndex <= 5) {
                            // Levels 0 to 5 share their environment image across slots 28 to 39.
                            images[28] = Image.createImage("/stage1_enviroment");
                            for (int slot = 29; slot <= 39; slot++) {
                                images[slot] = images[28];
                            }
                        } else if (levelIndex <= 11) {
                            images[40] = Image.createImage("/stage2_enviroment");
                            for (int slot = 41; slot <= 49; slot++) {
                                images[slot] = images[40];
                            }
                        } else if (levelIndex <= 17) {
                            images[50] = Image.createImage("/stage3_enviroment");
                            for (int slot = 51; slot <= 63; slot++) {
                                images[slot] = images[50];
                            }
                        } else if (levelIndex <= 23) {
                            images[64] = Image.createImage("/stage4_enviroment");
                            for (int slot = 65; slot <= 74; slot++) {
                                images[slot] = images[64];
                            }
                        }
                        // The three layers are cleared first so that layers with no name in the
                        // new world stay empty.
                        stageLayers[2] = null;
                        stageLayers[1] = null;
                        stageLayers[0] = null;
                        // Levels 8 and 11 show only the /S2BKI003 layer in the third slot.
                        if (levelIndex == 8 || levelIndex == 11) {
                            stageLayers[2] = Image.createImage("/S2BKI003");
                            break loadAssets;
                        } else {
                            for (int i = 0; i < stageBackgrounds[levelIndex / 6].length; i++) {
                                if (stageBackgrounds[levelIndex / 6][i].length() != 0) {
                                    stageLayers[i] = Image.createImage(stageBackgrounds[levelIndex / 6][i]);
                                }
                            }
                            break loadAssets;
                        }
                    }
                    case 45:
                        try {
                            for (int dh = 0; dh < 7; dh++) {
                                // Portraits 4 to 6 are always loaded; of 0 to 3 only the one for
                                // the current hero is loaded: hero 0 takes 0, hero 1 takes 3, hero
                                // 2 takes 2, hero 3 takes 1. Portraits already loaded stay.
                                if (dialogHeads[dh] == null && (dh >= 4 || (heroIndex != 0 || dh == 0) && (heroIndex != 1 || dh == 3) && (heroIndex != 2 || dh == 2) && (heroIndex != 3 || dh == 1))) {
                                    dialogHeads[dh] = Image.createImage(new StringBuffer().append("/DialogHead").append(dh + 1).append("").toString());
                                }
                            }
                            if (boxTopEdge == null) {
                                boxTopEdge = Image.createImage("/BoxTopEdge");
                            }
                            if (boxLeftEdge == null) {
                                boxLeftEdge = Image.createImage("/BoxLeftEdge");
                            }
                            if (boxCorner == null) {
                                boxCorner = Image.createImage("/BoxCorner");
                            }
                            if (boxInner == null) {
                                boxInner = Image.createImage("/BoxInner");
                            }
                            if (buttonImage == null) {
                                buttonImage = Image.createImage("/5Button");
                            }
                        } catch (Exception err) {
                        }
                        images[85] = Image.createImage("/wancheng");
                        images[8] = Image.createImage("/bullet");
                        break loadAssets;
                    case 50:
                        // Only the current hero's body and second image are loaded, into slots
                        // heroIndex and heroIndex + 4.
                        if (heroIndex == 0) {
                            images[0] = Image.createImage("/hero1_body_1");
                            images[4] = Image.createImage("/hero1_vn");
                        } else if (heroIndex == 1) {
                            images[1] = Image.createImage("/hero2_body_1");
                            images[5] = Image.createImage("/hero2_vn");
                        } else if (heroIndex == 2) {
                            images[2] = Image.createImage("/hero3_body_1");
                            images[6] = Image.createImage("/hero3_vn");
                        } else {
                            images[3] = Image.createImage("/hero4_body_1");
                            images[7] = Image.createImage("/hero4_vn");
                        }
                        images[90] = Image.createImage("/niyin");
                        break loadAssets;
                    case 55:
                        // Several sprite slots share one enemy image; for the robot and the bosses
                        // the second-half slots at index plus spriteCount share it too.
                        images[12] = Image.createImage("/terrorist");
                        images[13] = images[12];
                        images[17] = images[12];
                        images[15] = images[12];
                        images[16] = images[12];
                        images[14] = images[12];
                        images[18] = Image.createImage("/tech_enemy");
                        images[19] = images[18];
                        images[26] = Image.createImage("/enemy_effect");
                        images[21] = Image.createImage("/enemy_robot");
                        images[22] = images[21];
                        images[23] = images[21];
                        images[21 + spriteCount] = images[21];
                        images[22 + spriteCount] = images[21];
                        images[23 + spriteCount] = images[21];
                        images[27] = Image.createImage("/baozha");
                        images[9] = Image.createImage("/effect");
                        // Level 5 uses /boss1; levels 14 and 17 load the same image in the shared
                        // code after the switch.
                        if (levelIndex == 5) {
                            images[77] = Image.createImage("/boss1");
                            images[78] = images[77];
                            images[79] = images[77];
                            images[77 + spriteCount] = images[77];
                            images[78 + spriteCount] = images[77];
                            images[79 + spriteCount] = images[77];
                        }
                        if (levelIndex == 8 || levelIndex == 11) {
                            images[80] = Image.createImage("/boss2");
                            images[80 + spriteCount] = images[80];
                        }
                        images[10] = Image.createImage("/carrier");
                        images[94] = Image.createImage("/carrier2");
                        images[95] = Image.createImage("/carrier3");
                        images[83] = Image.createImage("/hint");
                        // A plain break leaves only the switch, so step 55 goes on to the shared
                        // boss image code.
                        break;
                    case 60:
                        break;
                    case 65:
                        images[92] = Image.createImage("/tubiao2");
                        images[75] = Image.createImage("/stage_new_actors");
                        // The boss-only images load only on boss levels: level 1, or levels above
                        // 2 with levelIndex % 3 == 2.
                        if (levelIndex != 1 && (levelIndex <= 2 || levelIndex % 3 != 2)) {
                            break loadAssets;
                        }
                        images[76] = Image.createImage("/boss8");
                        images[87] = Image.createImage("/nv");
                        images[88] = Image.createImage("/jianying");
                        images[89] = Image.createImage("/men");
                        images[84] = Image.createImage("/boss_bullet");
                        break loadAssets;
                    case 75:
                        // Gunship and tank images load for levels 0 and 2 and for levels above 2
                        // that are not boss levels, so level 1 skips them.
                        if (levelIndex != 0 && levelIndex != 2 && (levelIndex <= 2 || levelIndex % 3 == 2)) {
                            break loadAssets;
                        }
                        images[20] = Image.createImage("/gunship");
                        images[20 + spriteCount] = images[20];
                        images[24] = Image.createImage("/enemy_tank");
                        images[25] = images[24];
                        images[24 + spriteCount] = images[24];
                        images[25 + spriteCount] = images[24 + spriteCount];
                        break loadAssets;
                    case 90:
                        collectGarbage();
                        // Map planes come from /p<level>.bin, for example /p7.bin for level 7.
                        loadSpawnData(levelIndex);
                        break loadAssets;
                    case 95:
                        collectGarbage();
                        // initStageState() needs the tile sheets and planes loaded above;
                        // heroActive is turned on afterwards.
                        initStageState();
                        collectGarbage();
                        Actor.heroActive = true;
                        break loadAssets;
                    default:
                        break loadAssets;
                }
                // reached from steps 55 and 60
                if (levelIndex == 14 || levelIndex == 17) {
                    images[77] = Image.createImage("/boss1");
                    images[78] = images[77];
                    images[79] = images[77];
                    images[77 + spriteCount] = images[77];
                    images[78 + spriteCount] = images[77];
                    images[79 + spriteCount] = images[77];
                }
                // Levels 1, 20 and 23 use /boss4.
                if (levelIndex == 1 || levelIndex == 20 || levelIndex == 23) {
                    images[81] = Image.createImage("/boss4");
                    images[81 + spriteCount] = images[81];
                }
            } catch (Exception err) {
                TraceLog.traceException(err);
            }
        }
        // changeState(15) leaves progress untouched, so it stays at 101 and startTime is taken
        // once the level is ready.
        if (++progress > 100) {
            changeState(15);
            startTime = System.currentTimeMillis();
            ScoreRainEffect.startScroll(0);
        }
    }

    /**
     * Resets the pool of each existing sprite frame cache, then reinitialises the shared
     * FrameCache pool.
     */
    private static void clearActorCache(int count) {
        int i = 0;
        while (i < spriteCount) {
            if (sprites[i] != null && frameCaches[i] != null) {
                frameCaches[i].resetPool(0);
            }
            i++;
        }
        FrameCache.initPool(0, 100);
    }

    /**
     * Reads entry 0 of /p<levelNumber>.bin: a plane count byte, then per plane a 2-byte width and
     * height in tiles, two bytes that are skipped, and width times height tile bytes. A 100 by 14
     * plane gives 1600 by 224 pixels.
     */
    private static void loadSpawnData(int levelNumber) throws IOException {
        DataInputStream stream = openResource(new StringBuffer().append("/p").append(levelNumber).append(".bin").toString(), 0);
        int size;
        byte[] bytes = new byte[(size = getResourceSize(0))];
        stream.readFully(bytes, 0, size);
        stream.close();
        System.gc();
        int cursor = 0;
        planeCount = bytes[0];
        cursor++;
        planeData = new byte[planeCount][];
        planeWidth = new int[planeCount];
        planeHeight = new int[planeCount];
        planePixelW = new int[planeCount];
        planePixelH = new int[planeCount];
        int p = 0;
        while (p < planeCount) {
            planeWidth[p] = readShortAt(bytes, cursor);
            cursor += 2;
            planeHeight[p] = readShortAt(bytes, cursor);
            cursor += 2;
            // tiles are 16x16 pixels
            planePixelW[p] = planeWidth[p] << 4;
            planePixelH[p] = planeHeight[p] << 4;
            cursor++;
            cursor++;
            planeData[p] = new byte[planeWidth[p] * planeHeight[p]];
            copyBytes(bytes, cursor, planeData[p]);
            cursor += planeData[p].length;
            p++;
        }
        System.gc();
    }

    /**
     * Takes the head of the free list and binds it to spawn record actorId, or, for a negative
     * actorId, to the slot's own generated id. On success the slot moves to the head of the active
     * list, actorSlots records it, and actors with a spawn record enter their starting state.
     * Returns null when the pool is empty, the type is already active and force is false, or
     * bindSpawn() refuses.
     */
    public static Actor activateActor(int actorId, boolean force) {
        TraceLog.assertTrue(freeHead >= 0, "No available actor shells!");
        TraceLog.assertTrue(actorId < 0 || actorSlots[actorId] < 0, new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short shell;
        if ((shell = (short) freeHead) < 0) {
            return null;
        }
        // With force false, an already active type is not bound a second time.
        if (!(actorId >= 0 && !force && actorSlots[actorId] >= 0) && actors[shell].bindSpawn(shell, actorId)) {
            if (actorId >= 0) {
                actorSlots[actorId] = shell;
            } else {
                // For actors without a spawn record, spawnId becomes the slot's generated id,
                // which findActorSlot() can map back.
                actorId = actors[shell].spawnId = actorIds[shell];
            }
            // The slot leaves the free list by advancing freeHead and clearing the new head's back
            // link.
            if ((freeHead = nextActor[shell]) >= 0) {
                prevActor[freeHead] = -1;
            }
            nextActor[shell] = (short) activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = shell;
            }
            activeHead = shell;
            activeCount++;
            TraceLog.trace(new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(shell).append(", pos = (").append(actors[shell].posX >> 8).append(", ").append(actors[shell].posY >> 8).append(")").append(", animationID(actionID) =  ").append(actorId < 0 ? "unknown now" : new StringBuffer().append(actors[shell].kind).append("(").append(actors[shell].action).append(")").toString()).toString());
            if (actorId >= 0) {
                actors[shell].enterState();
            }
            return actors[shell];
        }
        return null;
    }

    /**
     * Releases the actor in a slot if its release() agrees: the type mapping is cleared, or a
     * generated id moves to the next generation, then the slot is unlinked from the active list
     * and pushed onto the free list. Returns the actor, or null when release() refuses, in which
     * case the lists are untouched.
     */
    public static Actor deactivateActor(int shell) {
        if (actors[shell].release()) {
            int spawn;
            if ((spawn = actors[shell].spawnId) >= 0) {
                actorSlots[spawn] = -1;
            } else {
                actorIds[shell] -= 256;
            }
            // A slot with no previous link is the head of the active list, so activeHead moves to
            // its successor.
            if (prevActor[shell] >= 0) {
                nextActor[prevActor[shell]] = nextActor[shell];
            } else {
                activeHead = nextActor[shell];
            }
            if (nextActor[shell] >= 0) {
                prevActor[nextActor[shell]] = prevActor[shell];
            }
            prevActor[shell] = -1;
            nextActor[shell] = (short) freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = (short) shell;
            }
            freeHead = shell;
            activeCount--;
            TraceLog.trace(new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(spawn).append(" : shellID = ").append(shell).append(", pos = (").append(actors[shell].posX >> 8).append(", ").append(actors[shell].posY >> 8).append(")").append(", animationID(actionID) = ").append(actors[shell].kind).append("(").append(actors[shell].action).append(")").toString());
            return actors[shell];
        }
        return null;
    }

    /**
     * For type ids the slot comes from actorSlots; a generated id keeps its slot in the low byte
     * of its negation and matches only if it is still the slot's current id. For example, -261
     * gives slot 5, valid only while actorIds[5] is still -261.
     */
    public static int findActorSlot(int actorId) {
        if (actorId >= 0) {
            return actorSlots[actorId];
        }
        int slot = -actorId & 255;
        if (actorId == actorIds[slot]) {
            return slot;
        }
        return -1;
    }

    /**
     * Returns the active actor for an id, activating a type id by force when it is not active; a
     * stale generated id gives null.
     */
    private static Actor getOrActivateActor(int actorId) {
        int slot;
        if ((slot = findActorSlot(actorId)) < 0) {
            if (actorId >= 0) {
                return activateActor(actorId, true);
            }
            return null;
        }
        return actors[slot];
    }

    /**
     * Aims the view at the scripted leader in a cinematic, otherwise at the player plus offsetX,
     * so the target sits 48 pixels from the left and 192 from the top of the view. The aim is
     * clamped to the map and to the edge actors Actor keeps, then reached either smoothly or at
     * once; afterwards limits, shake and arena lock apply, and viewBox and the view centre are
     * updated for culling.
     */
    public static void updateCamera(boolean smooth) {
        int targetX;
        int targetY;
        if (cinematic) {
            targetX = stageLeader.posX >> 8;
            targetY = stageLeader.posY >> 8;
        } else {
            if (offsetTicks >= 0) {
                offsetTicks--;
            }
            targetX = (Actor.player.posX >> 8) + offsetX;
            targetY = Actor.player.posY >> 8;
        }
        // A player at x 1000 gives a target of 952; on a 1600-pixel map the right limit is 1360,
        // so no clamp applies.
        targetX -= 48;
        if (targetX <= 0) {
            targetX = 0;
        }
        int clampedX = targetX;
        // Past the right limit the camera is held at map width minus 240 and cameraAtEdge is set.
        if (targetX >= planePixelW[0] - 240) {
            clampedX = (planeWidth[0] << 4) - 240;
            cameraAtEdge = true;
        } else {
            cameraAtEdge = false;
        }
        targetY -= 192;
        if (targetY <= 0) {
            targetY = 0;
        }
        int clampedY = targetY;
        if (targetY >= planePixelH[0] - 224) {
            clampedY = (planeHeight[0] << 4) - 224;
        }
        if (!cinematic || stageLeader != null) {
            // Edge actors in Actor.edgeHolders act as walls: slot 2 limits the right side, 0 the
            // left, 3 the bottom, 1 the top.
            if (Actor.edgeHolders[2] != null && clampedX >= (Actor.edgeHolders[2].posX >> 8) - 240) {
                clampedX = (Actor.edgeHolders[2].posX >> 8) - 240;
                cameraAtEdge = true;
            }
            if (Actor.edgeHolders[0] != null && clampedX <= Actor.edgeHolders[0].posX >> 8) {
                clampedX = Actor.edgeHolders[0].posX >> 8;
            }
            if (Actor.edgeHolders[3] != null && clampedY >= (Actor.edgeHolders[3].posY >> 8) - 224) {
                clampedY = (Actor.edgeHolders[3].posY >> 8) - 224;
            }
            if (Actor.edgeHolders[1] != null && clampedY <= Actor.edgeHolders[1].posY >> 8) {
                clampedY = Actor.edgeHolders[1].posY >> 8;
            }
        }
        if (smooth) {
            // The new velocity is the remaining distance plus the old velocity, divided by 4: 52
            // pixels to go from rest gives 13, and the next frame (39 + 13) / 4 gives 13 again,
            // easing in. Outside cinematics the speed is capped at 30 pixels per frame.
            cameraVelX = clampedX - cameraX + cameraVelX;
            cameraVelY = clampedY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;
            if (!cinematic) {
                if (cameraVelX < -30) {
                    cameraVelX = -30;
                }
                if (cameraVelX > 30) {
                    cameraVelX = 30;
                }
            } else {
                if (cameraVelX < -20000) {
                    cameraVelX = -20000;
                }
                if (cameraVelX > 20000) {
                    cameraVelX = 20000;
                }
            }
            // outside boss levels the camera only scrolls forward
            if (levelIndex != 1 && (levelIndex % 3 != 2 || levelIndex == 2)) {
                // In non-boss levels a negative velocity and right-scroll blocking stop the camera
                // x, except during cinematics.
                if (cinematic || cameraVelX >= 0 && !blockRightScroll) {
                    cameraX += cameraVelX;
                }
            } else {
                cameraX += cameraVelX;
            }
            cameraY += cameraVelY;
        } else {
            // Snap mode jumps to the target and clears the velocity, so no old momentum remains.
            cameraX = clampedX;
            cameraY = clampedY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        if (cameraY + 112 < 0) {
            cameraY = -112;
            topLimit = 0;
        }
        // bottomLimit and rightLimit clamp once and are then reset to Integer.MAX_VALUE; the top
        // and left clamps zero their limits.
        if (cameraY + 112 > bottomLimit) {
            cameraY = bottomLimit - 112;
            bottomLimit = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < 0) {
            cameraX = -120;
            leftLimit = 0;
        }
        if (cameraX + 120 > rightLimit) {
            cameraX = rightLimit - 120;
            rightLimit = Integer.MAX_VALUE;
        }
        if (shakeActive) {
            shakeActive = --shakeTicks >= 0;
            shakeAmp = -shakeAmp;
            cameraY += shakeAmp;
        }
        // While an arena lock is on, the camera stays between clampMinX and clampMaxX by reverting
        // to its previous x, the player is held inside the same span, and the view sits 10 pixels
        // higher.
        if (clampMinX != -1 && clampMaxX != -1) {
            if (cameraX <= clampMinX) {
                cameraX = clampMinX;
            }
            if (cameraX + 240 >= clampMaxX) {
                cameraX = lastCameraX;
            }
            if (Actor.player.posX >> 8 <= clampMinX) {
                Actor.player.posX = clampMinX << 8;
            }
            if (Actor.player.posX >> 8 >= clampMaxX) {
                Actor.player.posX = clampMaxX << 8;
            }
            cameraY -= 10;
        }
        lastCameraX = cameraX;
        // viewBox must follow the final camera position, because updateActors() tests actor boxes
        // against it right after this call.
        viewBox[0] = (short) cameraX;
        viewBox[1] = (short) cameraY;
        viewBox[2] = (short) (cameraX + 240);
        viewBox[3] = (short) (cameraY + 224);
        viewCenterX = cameraX + 120;
        viewCenterY = cameraY + 112;
        cullX = 0;
        cullY = 0;
        cachedTileX = -1;
        cachedTileY = -1;
        if (minCameraX != 0 && cameraX <= minCameraX) {
            cameraX = minCameraX;
        }
    }

    /**
     * Empties the actor pool and the level: relinks all 200 slots into one free list 0 to 199,
     * gives each slot a fresh generated id, drops sprite images, frame caches and tile sheets,
     * clears edge holders and scene data, and collects garbage. It must run before a new level
     * loads its images, since it clears the image slots.
     */
    private static void resetActors() {
        activeCount = 0;
        int i = 0;
        while (i < 200) {
            // Each slot links to its neighbours, then the ends are fixed to -1, making one free
            // list in slot order.
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actors[i].index = -1;
            if (actors[i].def != null && (actors[i].def.image != null || actors[i].def.frameCache != null)) {
                actors[i].def.image = null;
                actors[i].def.frameCache = null;
            }
            actors[i].remove();
            actorIds[i] = -i - 256;
            i++;
        }
        prevActor[0] = -1;
        nextActor[199] = -1;
        activeHead = -1;
        freeHead = 0;
        Actor.edgeHolders[0] = null;
        Actor.edgeHolders[1] = null;
        Actor.edgeHolders[2] = null;
        Actor.edgeHolders[3] = null;
        blockRightScroll = false;
        bjImage = null;
        tileSheets[0] = null;
        tileSheets[1] = null;
        tileSheets[2] = null;
        tileSheets[3] = null;
        stageFrames[0] = null;
        stageFrames[1] = null;
        stageFrames[2] = null;
        if (images != null) {
            int sprite = 0;
            while (sprite < images.length / 2) {
                images[sprite] = null;
                images[sprite + spriteCount] = null;
                frameCaches[sprite] = null;
                if (sprites[sprite] != null) {
                    sprites[sprite].image = null;
                    sprites[sprite].mask = null;
                    sprites[sprite].frameCache = null;
                }
                sprite++;
            }
        }
        stageSteps = null;
        stageActorCounts = null;
        stageActors = null;
        stageActions = null;
        activeStage = -1;
        stageStep = -1;
        stageLinkedSlot = -1;
        stageRunning = false;
        pendingSlot = -1;
        spareFlagC = false;
        Actor.helperSpawned = false;
        collectGarbage();
    }

    /**
     * Final setup after loading: computes tiles per sheet row for planes from 1 on, maps every
     * actor type to no slot, resets camera limits and the arena lock, and sets clearPending so the
     * first gameplay frame snaps the camera.
     */
    private static void initStageState() {
        int p = 0;
        while (p < planeCount) {
            if (p != 0) {
                tilesPerRow[p] = tileSheets[p].getWidth() / 16;
            }
            ++p;
        }
        actorSlots = null;
        actorSlots = new short[actorTypeCount];
        int i = 0;
        while (i < actorTypeCount) {
            actorSlots[i] = -1;
            ++i;
        }
        topLimit = 0;
        bottomLimit = Integer.MAX_VALUE;
        leftLimit = 0;
        rightLimit = Integer.MAX_VALUE;
        cullX = 0;
        cullY = 0;
        cachedTileX = -1;
        cachedTileY = -1;
        clampMinX = -1;
        clampMaxX = -1;
        clearPending = true;
        tick = 0;
    }

    /**
     * One gameplay tick: applies input gating and key waits, updates each active actor, activates
     * or deactivates actor types by the view box, moves the camera, and runs any scripted scene,
     * ending it with its player placement and follow-up dialog.
     */
    private static void updateActors() {
        if (cinematic && stageRunning && !isPressed(16)) {
            clearInput();
        }
        // 1245200 combines OK, both soft keys and '0'; while a pending slot is set, any other
        // input is discarded.
        if (!isPressed(1245200) && pendingSlot != -1) {
            clearInput();
        }
        // While waiting for a key nothing updates, and the camera stays still too.
        if (waitingForKey) {
            if (!isPressed(waitKeyMask)) {
                return;
            }
            waitingForKey = false;
        }
        int slot = activeHead;
        while (slot >= 0) {
            // The next slot is saved first because update() may deactivate the actor and relink
            // its slot into the free list.
            sortCursor = nextActor[slot];
            Actor actor = actors[slot];
            if (cinematic) {
                // In a cinematic, actors without a spawn record (except kind 81) keep their own
                // logic, while scripted participants follow their tracks; outside a cinematic,
                // actors with track flag 2 are skipped.
                if (actors[slot].spawnId < 0 && actors[slot].kind != 81) {
                    actor.update();
                } else if (actor.trackId >= 0) {
                    actor.followTrack();
                }
            } else if (!cinematic && (actor.trackFlags & 2) == 0) {
                actor.update();
            }
            slot = sortCursor;
        }
        int i = 0;
        while (i < actorTypeCount) {
            int flags = actorFlags[i];
            short shell;
            if ((shell = actorSlots[i]) < 0) {
                // An inactive type is activated when, outside a cinematic, it has flag 16 or its
                // box meets the view, and it has none of flags 2, 4 and 1024; the trigger actor is
                // activated unless it has flag 1024.
                if ((!cinematic && (flags & 16) != 0 || !cinematic && intersects(viewBox, getActorBounds(i, Actor.tmpBox))) && (flags & 4) == 0 && (flags & 1024) == 0 && (flags & 2) == 0 || triggerActor == i && (flags & 1024) == 0) {
                    activateActor(i, false);
                }
            } else {
                Actor actor;
                // An active type is released when it leaves the view, outside a cinematic and with
                // no pending slot, unless flag 16 or 32 keeps it alive.
                if (!cinematic && pendingSlot == -1 && (flags & 16) == 0 && !intersects(viewBox, getActorBounds(i, Actor.tmpBox)) && (flags & 32) == 0 && (actor = deactivateActor(shell)) != null) {
                    actor.remove();
                }
            }
            ++i;
        }
        if (!cameraSnap && !clearPending) {
            updateCamera(true);
        } else {
            updateCamera(false);
            cameraSnap = false;
        }
        if (activeStage >= 0) {
            // The first frame of a scene clears every track, binds each participant to its path
            // index and starts it, then returns early without advancing the clock.
            if (stageStep < 0) {
                slot = activeHead;
                while (slot >= 0) {
                    actors[slot].trackId = -1;
                    slot = nextActor[slot];
                }
                stageStep = 0;
                stageTimer = 0;
                int j = 0;
                while (j < stageActorCounts[activeStage]) {
                    Actor actor;
                    (actor = getOrActivateActor(stageActors[activeStage][j])).trackId = j;
                    actor.trackCursor = 0;
                    actor.followTrack();
                    ++j;
                }
                stageStep = 1;
                stageTimer = 3;
                stageRunning = true;
                return;
            }
            stageTimer += 3;
            // When the frame count reaches the scene length, every participant leaves its track
            // and the scene state resets.
            if (++stageStep >= stageSteps[activeStage]) {
                int k = 0;
                while (k < stageActorCounts[activeStage]) {
                    Actor actor;
                    if ((actor = getOrActivateActor(stageActors[activeStage][k])) == Actor.player) {
                        // the player ends the scene at the last point of its path
                        byte[] path;
                        // The last 8-byte entry starts at (length / 8 - 1) * 8; a 24-byte path
                        // ends with the entry at offset 16.
                        int lastPos = (path = stageActions[activeStage][k]).length / 8 - 1 << 3;
                        Actor.player.posX = combineShort(path[lastPos + 3], path[lastPos + 3 + 1]) << 8;
                        Actor.player.posY = combineShort(path[lastPos + 5], path[lastPos + 5 + 1]) << 8;
                    }
                    actor.trackId = -1;
                    ++k;
                }
                short linked = actorSlots[stageLinkedSlot];
                activeStage = -1;
                stageStep = -1;
                if (linked >= 0) {
                    deactivateActor(actors[linked].index);
                }
                stageLinkedSlot = -1;
                stageRunning = false;
                cinematic = false;
                triggerActor = -1;
                // A scene with follow-up dialog sets the text range and switches to state 104,
                // leaving the player idle with input cleared.
                if (Actor.sceneTextFirst != -1) {
                    textFirst = Actor.sceneTextFirst;
                    textLast = Actor.sceneTextLast;
                    changeState(104);
                    Actor.player.actionTime = 0;
                    Actor.player.setAction(0);
                    clearInput();
                }
            }
        }
    }

    /**
     * Draws the play area between the HUD bars (screen y 48 to 272): background layers, then each
     * visible tile cell of every plane from 1 on, then actors in depth order, then the flash, rain
     * effects and the HUD on top.
     */
    private static void drawStage(Graphics g) {
        int cameraLocalX = cameraX;
        int cameraLocalY = cameraY;
        graphics.setClip(0, 48, 240, 224);
        if (tileSheets[3] != null && levelIndex <= 3) {
            graphics.drawImage(tileSheets[3], 0, 48, Graphics.TOP | Graphics.LEFT);
        }

        int layerX = cameraLocalX;
        graphics.setClip(0, 48, 240, 224);
        // far layer scrolls by itself
        if (stageLayers[0] != null) {
            // The far layer drifts one pixel per frame on its own and also moves with the camera;
            // three copies cover the screen.
            if (--bgScroll < -stageLayers[0].getWidth()) {
                bgScroll = 0;
            }
            int bgOffset;
            for (bgOffset = bgScroll - cameraX; bgOffset < -stageLayers[0].getWidth(); bgOffset += stageLayers[0].getWidth()) {
            }
            stageLayers[0].getWidth();
            for (int i = 0; i < 3; i++) {
                graphics.drawImage(stageLayers[0], bgOffset + i * stageLayers[0].getWidth(), backgroundY[levelIndex / 6][0], Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // middle layer moves in proportion to the map width
        if (stageLayers[1] != null) {
            // The middle layer slides across its whole width as the camera crosses the map: with a
            // 480-pixel layer on a 3200-pixel map and the camera at 1600, bgX is 240 - 720 * 1600
            // / 3200 = -120. From level 12 on a different formula is used.
            int span = planeWidth[0] << 4;
            int bgX = -((stageLayers[1].getWidth() + 240) * layerX / span) + 240;
            if (levelIndex >= 12) {
                bgX = (-stageLayers[1].getWidth() + 240) * layerX / span;
            }
            graphics.drawImage(stageLayers[1], bgX, backgroundY[levelIndex / 6][1], Graphics.LEFT | Graphics.BOTTOM);
        }

        if (stageLayers[2] != null) {
            int shift;
            // Levels 6 to 11 move the near layer at full camera speed, other levels at half; three
            // copies are drawn from the wrapped offset.
            if (levelIndex > 5 && levelIndex < 12) {
                shift = layerX;
            } else {
                shift = layerX / 2;
            }
            int scrollX = shift % stageLayers[2].getWidth();
            int baseY = backgroundY[levelIndex / 6][2];
            if (levelIndex == 8 || levelIndex == 11) {
                graphics.fillRect(0, 0, 240, 320);
            }
            for (int i = 0; i < 3; i++) {
                graphics.drawImage(stageLayers[2], -scrollX + i * stageLayers[2].getWidth(), baseY, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        int tileX0;
        // 16 columns and 15 rows of 16-pixel tiles cover the 240 by 224 view plus partly visible
        // edges.
        int tileX1 = (tileX0 = cameraLocalX / 16) + 15;
        int tileY0;
        int tileY1 = (tileY0 = cameraLocalY / 16) + 14;

        if (tileX0 < 0) {
            tileX0 = 0;
        }
        if (tileY0 < 0) {
            tileY0 = 0;
        }
        if (tileX1 >= planeWidth[0]) {
            tileX1 = planeWidth[0] - 1;
        }
        if (tileY1 >= planeHeight[0]) {
            tileY1 = planeHeight[0] - 1;
        }
        int drawY = -(cameraLocalY % 16) + 48;
        for (int ty = tileY0; ty <= tileY1; ty++) {
            int drawX = -(cameraLocalX % 16);
            int tx = tileX0;
            while (tx <= tileX1) {
                // Each cell gets its own 16 by 16 clip, so unrotated tiles can be drawn by placing
                // the whole sheet at an offset.
                graphics.setClip(drawX, drawY, 16, 16);
                for (int p = 0; p < planeCount; p++) {
                    if (p != 0) {
                        int cell = planeWidth[p] * ty + tx;
                        int tile = planeData[p][cell] & 255;
                        int transform = 0;
                        int tileIndex;
                        // The low seven bits index the sheet row by row: tile 37 with 10 tiles per
                        // row comes from x 112, y 48; index 127 means an empty cell.
                        int srcY = (tileIndex = tile & 127) / tilesPerRow[p] << 4;
                        int srcX = tileIndex % tilesPerRow[p] << 4;
                        // bit 7 mirrors the tile, bits 7 and 6 together rotate it
                        if ((tile & 128) != 0 && (tile & 64) != 0) {
                            transform = 3;
                        } else if ((tile & 128) != 0) {
                            transform = 2;
                        }
                        if ((tile & 127) != 127) {
                            try {
                                if (transform == 0) {
                                    // Unrotated tiles use drawImage() on the offset sheet and
                                    // rotated or mirrored ones use drawRegion().
                                    graphics.drawImage(tileSheets[p], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    drawRegion(tileSheets[p], srcX, srcY, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                }
                            } catch (Exception err) {
                                TraceLog.traceException(err);
                            }
                        }
                    }
                }
                tx++;
                drawX += 16;
            }
            drawY += 16;
        }
        try {
            // actors are drawn in depth order through a sorted list
            int head = -1;
            for (int currentSlot = activeHead; currentSlot >= 0; currentSlot = nextActor[currentSlot]) {
                int depth;
                if ((depth = actors[currentSlot].depth) >= 0) {
                    int insertSlot = head;
                    int prevSlot = -1;
                    // Insertion sort on depth: each actor goes before the first sorted actor of
                    // equal or greater depth, and actors with a negative depth are not drawn.
                    for (; insertSlot >= 0 && actors[insertSlot].depth < depth; insertSlot = sortNext[insertSlot]) {
                        prevSlot = insertSlot;
                    }
                    if (prevSlot < 0) {
                        head = currentSlot;
                    } else {
                        sortNext[prevSlot] = (short) currentSlot;
                    }
                    sortNext[currentSlot] = (short) insertSlot;
                }
            }
            sortCursor = head;
            // cameraY is lowered by 48 while actors draw, so map y lands inside the play area
            // below the top bar, and it is restored after the try.
            cameraY -= 48;
            while (sortCursor >= 0) {
                if ((actors[sortCursor].trackFlags & 2) == 0) {
                    actors[sortCursor].draw(g);
                }
                sortCursor = sortNext[sortCursor];
            }
        } catch (Exception err) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawString("\u5f02\u5e38", 100, 100, 0);
        }
        cameraY += 48;
        if (flashActive) {
            // The flash fills the play area white for flashTicks frames.
            flashActive = --flashTicks > 0;
            graphics.setColor(16777215);
            graphics.fillRect(0, 48, 240, 224);
        }
        ScoreRainEffect.render(graphics);
        ScoreRainEffect.renderScores(graphics);

        // HUD
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(topBoard, 0, 0, 0);
        graphics.drawImage(bottomBoard, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(stageHeroIcon[0], hudLayout[0], hudLayout[1], 0);
        // On boss levels the progress bar is shown full with a skull; elsewhere the filled part
        // grows with camera x.
        if (levelIndex == 1 || (levelIndex % 3 == 2 && levelIndex != 2)) {
            graphics.drawImage(proingImage, hudLayout[4], 320 - bottomBoard.getHeight() + hudLayout[5], 0);
            graphics.drawImage(bossSkull, hudLayout[23], 320 - bottomBoard.getHeight() + hudLayout[24], 0);
        } else {
            graphics.drawImage(probkImage, hudLayout[4], 320 - bottomBoard.getHeight() + hudLayout[5], 0);
            // With a 100-pixel bar on a 1720-pixel map, camera x 740 fills 100 * 740 / 1480 = 50
            // pixels.
            int markX = proingImage.getWidth() * cameraX / ((planeWidth[0] << 4) - 240);
            drawRegion(proingImage, 0, 0, markX, proingImage.getHeight(), 0, hudLayout[4], 320 - bottomBoard.getHeight() + hudLayout[5], 0);
            graphics.drawImage(mapProcess, hudLayout[21], 320 - bottomBoard.getHeight() + hudLayout[22], 0);
            if (levelIndex == 1 || (levelIndex % 3 == 2 && levelIndex != 2)) {
                graphics.drawImage(bossSkull, hudLayout[23], 320 - bottomBoard.getHeight() + hudLayout[24], 0);
            }
            // The blinking marker moves along 138 pixels from x 50, cycling through four 5-pixel
            // frames.
            int pointOffset = 138 * cameraX / ((planeWidth[0] << 4) - 240) + 50;
            drawRegion(processPoint, pointBlink * 5, 0, 5, 5, 0, pointOffset, 320 - bottomBoard.getHeight() + hudLayout[22], 0);
            pointBlink = ++pointBlink % 4;
        }
        int hpWidth = hudLayout[10];
        // The health bar is 88 pixels at full health: 30 of 60 shows 44 pixels.
        int hpPixels = Actor.player.stats[0] * hpWidth / Actor.player.stats[1];
        drawRegion(hudIcons[0], 0, 0, hpPixels, hudIcons[0].getHeight(), 0, hudLayout[8], hudLayout[9], 0);
        drawNumber(Actor.ammo, graphics, hudLayout[6], 320 - bottomBoard.getHeight() + hudLayout[7], digitalNum);
        drawNumber(Actor.tokens, graphics, hudLayout[25], 320 - bottomBoard.getHeight() + hudLayout[26], digitalNum);
        drawNumber(totalScore, graphics, hudLayout[13], hudLayout[14], hudCsNum);
        drawNumber(Actor.lives, graphics, hudLayout[15], hudLayout[16], hudCsNum2);
        graphics.drawImage(gunIcons[Actor.weaponIndex], hudLayout[2], hudLayout[3], 0);
        drawNumber(Actor.weaponAmmo[Actor.weaponIndex << 1], graphics, hudLayout[19], hudLayout[20], digitalNum);
        graphics.drawImage(key0Image, 205, 36, 0);
    }

    /**
     * Draws a non-negative number right-aligned at (x, y), one digit at a time with a one-pixel
     * gap, using a strip of ten equal digit cells; 0 draws a single zero and a negative value
     * draws nothing.
     */
    public static void drawNumber(int value, Graphics g, int x, int y, Image digitsImage) {
        int digitWidth = digitsImage.getWidth() / 10;
        if (value == 0) {
            drawRegion(digitsImage, value % 10 * digitWidth, 0, digitWidth, digitsImage.getHeight(), 0, x, y, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        // digits are drawn right to left
        while (value > 0) {
            int digit = value % 10;
            value /= 10;
            drawRegion(digitsImage, digit * digitWidth, 0, digitWidth, digitsImage.getHeight(), 0, x, y, Graphics.RIGHT | Graphics.BOTTOM);
            // 305 draws 5 at x, then 0 and 3 each one digit width plus one pixel further left.
            x -= digitWidth + 1;
        }
    }

    // terrain tile at a map cell; -1 past the right edge, 10 elsewhere outside the map
    public static int getTile(int tx, int ty) {
        int index;
        if ((index = tx >= 0 && ty >= 0 && ty < planeHeight[0] ? tx >= planeWidth[0] ? -2 : ty * planeWidth[0] + tx : -1) < 0) {
            if (index == -2) {
                return -1;
            }
            return 10;
        }
        // Returns the raw signed byte, so stored values of 128 or more come back negative.
        return planeData[0][index];
    }

    /**
     * Shifts a left, top, right, bottom box by dx and dy in place.
     */
    public static void moveRect(short[] box, int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    public final void showNotify() {
        if (!paused) {
            SoundManager.resumeMusic();
        }
    }

    public final void hideNotify() {
        // Leaving the foreground pauses only gameplay and dialog, which then need a key to resume;
        // music stops in every state.
        if (state == 15 || state == 104) {
            paused = true;
        }
        SoundManager.stopMusic();
    }

    /**
     * Frame loop: counts time spent in states 15 to 24, repaints and waits for the paint to
     * finish, then yields until frameDelay milliseconds have passed or the clock has moved
     * backwards. Once quitRequested is set, the MIDlet is destroyed.
     */
    public final void run() {
        while (!quitRequested) {
            if (state >= 15 && state <= 24 && lastFrameTime != 0L) {
                elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastFrameTime));
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < lastFrameTime + frameDelay && System.currentTimeMillis() >= lastFrameTime);
        }
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Returns a value from min to max inclusive: randomInt(0, 6) gives one of seven values.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static byte readSignedByte(DataInputStream stream) throws IOException {
        return stream.readByte();
    }

    public static int readUnsignedByte(DataInputStream stream) throws IOException {
        return stream.readByte() & 255;
    }

    /**
     * Big-endian reads byte by byte: bytes 0x01 0x02 give 258.
     */
    public static int readUnsignedShort(DataInputStream stream) throws IOException {
        return (stream.readByte() & 255) << 8 | stream.readByte() & 255;
    }

    public static short readShort(DataInputStream stream) throws IOException {
        // The high byte keeps its sign, so 0xFF 0xFE gives -2.
        return (short) (stream.readByte() << 8 | stream.readByte() & 255);
    }

    public static int readInt(DataInputStream stream) throws IOException {
        return (stream.readByte() & 255) << 24 | (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255;
    }

    /**
     * Reads length bytes into buffer starting at offset and returns the count, or -1 when the
     * buffer is null, too small, or a read fails, in which case part of the buffer may already be
     * filled.
     */
    public static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return -1;
        }
        if (length + offset > buffer.length) {
            return -1;
        }
        int count = 0;
        while (count < length) {
            try {
                buffer[count + offset] = stream.readByte();
                count++;
            } catch (Exception e) {
                return -1;
            }
        }
        return count;
    }

    /**
     * Fills all of destination from source starting at offset and returns destination.
     */
    private static byte[] copyBytes(byte[] source, int offset, byte[] destination) {
        System.arraycopy(source, offset, destination, 0, destination.length);
        return destination;
    }

    private static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 255));
    }

    public static void drawRegion(Image image, int x, int y, int width, int height, int transform, int dstX, int dstY, int anchor) {
        graphics.drawRegion(image, x, y, width, height, transform, dstX, dstY, anchor);
    }

    public static short combineShort(byte high, byte low) {
        return (short) (high << 8 | low & 255);
    }

    /**
     * Joins length bytes, high byte first, into an int: 0x00 0x01 0x00 gives 256.
     */
    public static int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 255;
        }
        return value;
    }

    // resource files start with a table of cumulative entry end offsets
    private static DataInputStream openResource(String name, int index) throws IOException {
        // After the count and its table, entry i starts at the end offset of entry i - 1, counted
        // from the end of the table; with end offsets 100 and 250, entry 1 skips 100 bytes and is
        // 150 bytes long.
        DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
        resourceCount = stream.readUnsignedShort();
        headerBytes = new byte[resourceCount << 2];
        stream.readFully(headerBytes, 0, resourceCount << 2);
        int skip = 0;
        if (index > 0) {
            skip = readBigEndian(headerBytes, index - 1 << 2, 4);
        }
        stream.skip(skip);
        return stream;
    }

    /**
     * Size of an entry in the file last opened by openResource(): its end offset minus the
     * previous entry's.
     */
    private static int getResourceSize(int index) {
        int start = 0;
        if (index > 0) {
            start = readBigEndian(headerBytes, index - 1 << 2, 4);
        }
        return readBigEndian(headerBytes, index << 2, 4) - start;
    }

    /**
     * Copies the four box values of actor type actorId into box and returns box.
     */
    private static short[] getActorBounds(int actorId, short[] box) {
        TraceLog.assertTrue(actorId >= 0, "actorID must not be less than 0");
        box[0] = actorBoxes[actorId << 2];
        box[1] = actorBoxes[(actorId << 2) + 1];
        box[2] = actorBoxes[(actorId << 2) + 2];
        box[3] = actorBoxes[(actorId << 2) + 3];
        return box;
    }

    /**
     * Boxes are left, top, right, bottom; a zero-width box never meets anything, and boxes that
     * only touch do not overlap: a view ending at x 240 does not meet a box starting at 240.
     */
    public static boolean intersects(short[] a, short[] b) {
        if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Forgets all key state, including keys still held, and empties the queue; used by pointer
     * release, pause, dialog and scene changes.
     */
    public static void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        doubleTapKeys = 0;
        lastTapKeys = 0;
        tapTicks = 0;
        keyMask = 0;
        int i = 0;
        while (i < 6) {
            keyQueue[i] = 0;
            i++;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * A ring of 6 slots holds at most 5 snapshots, since a full ring would look empty; when full
     * the snapshot is dropped, though keyMask keeps the change.
     */
    private static boolean pushKey(int key) {
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = key;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    public static boolean wasHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps platform key codes and keypad characters to the game's bit mask; '2', '4', '6', '8' and
     * '5' share bits with the arrow keys and OK, so both behave the same, and keys not listed give
     * 0.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7: // 右软键
                return 131072;
            case -6: // 左软键
                return 65536;
            case -5: // OK键/确定值
            case '5':
                return 1048576;
            case -4: // 右方向键对应值
            case '6':
                return 8;
            case -3: // 左方向键对应值
            case '4':
                return 4;
            case -2: // 下方向键对应值
            case '8':
                return 2;
            case -1: // 上方向键对应值
            case '2':
                return 1;
            case '#':
                return 32768;
            case '*':
                return 16384;
            case '0':
                return 16;
            case '1':
                return 32;
            case '3':
                return 128;
            case '7':
                return 2048;
            case '9':
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Turns taps into the same mask bits as keys, according to screen regions that depend on the
     * state; most taps push the updated mask, and some regions change a selection directly
     * instead. pointerReleased() clears all input afterwards.
     */
    protected final void pointerPressed(int x, int y) {
        switch (state) {
            case 3:
                /*左*/
                if (x >= 74 && x <= 88 && y >= 286 && y <= 308) {
                    pushKey(keyMask |= 4);
                    return;
                }
                /*右*/
                if (x >= 154 && x <= 164 && y >= 287 && y <= 308) {
                    pushKey(keyMask |= 8);
                    return;
                }
                // On the title screen the bottom-right corner and the middle area both act as OK;
                // the middle only for entries 0 to 5.
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x100000);
                    return;
                }
                if (x >= 91 && x <= 151 && y >= 276 && y <= 299
                        && (titleMenuIndex == 0 || titleMenuIndex == 1 || titleMenuIndex == 2 || titleMenuIndex == 3 || titleMenuIndex == 4 || titleMenuIndex == 5)) {
                    pushKey(keyMask |= 0x100000);
                    return;
                }
                break;
            case 15:
            case 23: {
                // directions are taken relative to the player's box on screen
                Actor.player.fillBox(0, Actor.tmpBox);
                // The player's box is moved left by cameraX and down by the 48-pixel top bar to
                // give the tap target.
                int left = Actor.tmpBox[0] - cameraX;
                int top = Actor.tmpBox[1] + 48;
                int right = Actor.tmpBox[2] - cameraX;
                int bottom = Actor.tmpBox[3] + 48;
                // Fixed corners are checked first: bottom right is the right soft key, bottom left
                // the left soft key, the top strip '*', and the region above the right soft key
                // '#'.
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                } else if (x >= 0 && x <= 30 && y >= 291 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                } else if (x >= 148 && x <= 220 && y >= 9 && y <= 28) {
                    pushKey(keyMask |= 0x4000);
                } else if (x >= 206 && x <= 234 && y >= 263 && y <= 293) {
                    pushKey(keyMask |= 0x8000);
                } else if (x >= left && x <= right && y >= top && y <= bottom) {
                    pushKey(keyMask |= 0x100000);
                } /*左*/ else if (x >= 0 && x <= left && y >= top && y <= bottom) {
                    pushKey(keyMask |= 4);
                } /*右*/ else if (x >= right && x <= 240 && y >= top && y <= bottom) {
                    pushKey(keyMask |= 8);
                } /*上*/ else if (x >= left && x <= right && y >= 0 && y <= top) {
                    pushKey(keyMask |= 1);
                } /*下*/ else if (x >= left && x <= right && y >= bottom && y <= 320) {
                    pushKey(keyMask |= 2);
                } /*左上*/ else if (x >= 0 && x <= left && y >= 0 && y <= top) {
                    pushKey(keyMask |= 0x20);
                } /*右上*/ else if (x >= right && x <= 240 && y >= 0 && y <= top) {
                    pushKey(keyMask |= 0x80);
                }
                /*商店*/
                if (x >= 0 && x <= 56 && y >= 310 && y <= 360 && state == 15) {
                    changeState(23);
                    return;
                }
                break;
            }
            case 32:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                // Any other tap on the purchase screen sets bit 0x40, which no key produces.
                pushKey(keyMask |= 0x40);
                return;
            case 76:
            case 99:
            case 107:
            case 108:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                break;
            case 91:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                // A tap on an option that is already selected confirms it; otherwise it presses up
                // or down to move the selection there.
                if (x >= 110 && x <= 128 && y >= 173 && y <= 188) {
                    if (selectedOption == 0) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    pushKey(keyMask |= 1);
                    return;
                }
                if (x >= 110 && x <= 128 && y >= 194 && y <= 210) {
                    if (selectedOption == 1) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    pushKey(keyMask |= 2);
                    return;
                }
                break;
            case 92:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                if (x >= 110 && x <= 128 && y >= 173 && y <= 188) {
                    if (selectedOption == 0) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    pushKey(keyMask |= 1);
                    return;
                }
                if (x >= 110 && x <= 128 && y >= 194 && y <= 210) {
                    if (selectedOption == 1) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    pushKey(keyMask |= 2);
                }
                break;
            case 102:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                // The tab areas pick a chapter directly; row areas select a row on the first tap
                // and confirm on a second tap.
                if (x >= 24 && x <= 71 && y >= 60 && y <= 84) {
                    selectedCard = 0;
                    return;
                }
                if (x >= 74 && x <= 120 && y >= 60 && y <= 84) {
                    selectedCard = 1;
                    return;
                }
                if (x >= 139 && x <= 206 && y >= 139 && y <= 156) {
                    if (selectedRow == 0) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    selectedRow = 0;
                    return;
                }
                if (x >= 139 && x <= 206 && y >= 164 && y <= 181) {
                    if (selectedRow == 1) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    selectedRow = 1;
                    return;
                }
                if (x >= 139 && x <= 206 && y >= 188 && y <= 205) {
                    if (selectedRow == 2) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    selectedRow = 2;
                    return;
                }
                if (x >= 139 && x <= 206 && y >= 211 && y <= 230) {
                    if (selectedRow == 3) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    selectedRow = 3;
                    return;
                }
                break;
            case 104:
                // Any tap during dialog acts as OK, advancing the text.
                if (x >= 0 && x <= 240 && y >= 0 && y <= 320) {
                    pushKey(keyMask |= 0x100000);
                    return;
                }
                break;
            case 106:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                // Each menu entry area selects that entry on the first tap and confirms it on a
                // second tap.
                if (x >= 84 && x <= 152 && y >= 108 && y <= 127) {
                    if (mainMenuIndex == 0) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    mainMenuIndex = 0;
                    return;
                }
                if (x >= 84 && x <= 152 && y >= 136 && y <= 152) {
                    if (mainMenuIndex == 1) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    mainMenuIndex = 1;
                    return;
                }
                if (x >= 78 && x <= 162 && y >= 158 && y <= 179) {
                    if (mainMenuIndex == 2) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    mainMenuIndex = 2;
                    return;
                }
                if (x >= 85 && x <= 154 && y >= 183 && y <= 204) {
                    if (mainMenuIndex == 3) {
                        pushKey(keyMask |= 0x100000);
                        return;
                    }
                    mainMenuIndex = 3;
                    return;
                }
                break;
            case 109:
                if (x >= 206 && x <= 240 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 0 && x <= 30 && y >= 298 && y <= 320) {
                    pushKey(keyMask |= 0x10000);
                    return;
                }
                // The first tap on a row selects it; a second tap sends the right soft key.
                if (x >= 28 && x <= 208 && y >= 131 && y <= 147) {
                    if (settingsIndex != 0) {
                        settingsIndex = 0;
                        return;
                    }
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                if (x >= 28 && x <= 208 && y >= 179 && y <= 197) {
                    if (settingsIndex != 2) {
                        settingsIndex = 2;
                        return;
                    }
                    pushKey(keyMask |= 0x20000);
                    return;
                }
                break;
            default:
                break;
        }
    }

    protected final void pointerReleased(int x, int y) {
        clearInput();
    }

    protected final void keyPressed(int keyCode) {
        if (inputEnabled == 0) {
            return;
        }
        // Unknown keys map to 0, so they push an unchanged snapshot.
        int mask = keyToMask(keyCode);
        pushKey(keyMask |= mask);
    }

    protected final void keyReleased(int keyCode) {
        // The bit is cleared and a snapshot pushed even when keys are disabled, so a held key is
        // always released.
        pushKey(keyMask &= ~keyToMask(keyCode));
    }

    /**
     * Requests garbage collection, then yields up to ten times, stopping early once the free
     * memory reading drops below the one taken before the request.
     */
    private static void collectGarbage() {
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        int i = 0;
        while (i < 10) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeBefore) {
                break;
            }
            i++;
        }
    }

    public static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
}
