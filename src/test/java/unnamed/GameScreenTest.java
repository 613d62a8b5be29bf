/*
 * Tests the GameScreen by launching the MIDlet once in headless MicroEmulator and then calling the
 * screen's key handlers and paint directly, painting into a 176 by 220 image whose pixels stand in
 * for what the phone would show. start proves that the frame loop runs and then stops it, so every
 * later frame comes from a test's own paint call. Each test shares the static controller, screen
 * and the game's static key and tap state, so reset restores all of them before every test.
 * AnimationPlayerTest also calls start to borrow the game's Renderer.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

import wwe09.AppTHQWWE09;

/**
 * Starts the MIDlet once in headless MicroEmulator and drives its GameScreen by its own key
 * handlers, painting frames into an image.
 */
public class GameScreenTest {
    /**
     * Shared by every test in both test classes; it stays set once the first start has found the
     * controller.
     */
    static GameController app;
    static GameScreen screen;
    static Image frame;

    /**
     * Synchronized and idempotent, so whichever test class runs first launches the emulator and
     * later calls return at once.
     */
    static synchronized void start() throws Exception {
        if (app != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "wwe09.AppTHQWWE09"});
        // Polls at most 50 times, 100 ms apart, until the display's current screen is a
        // GameScreen.
        for (int i = 0; i < 50 && !(Display.getDisplay(AppTHQWWE09.instance).getCurrent() instanceof GameScreen); i++) {
            Thread.sleep(100);
        }
        screen = (GameScreen) Display.getDisplay(AppTHQWWE09.instance).getCurrent();
        app = AppTHQWWE09.instance.controller;
        // The height 220 is the one marked and the exit-prompt scan assume, and x 88 in
        // pictureAfter is the middle of the width 176.
        frame = Image.createImage(176, 220);

        // The frame loop paints the front end, which consumes the key mask.
        app.keyMask = 64;
        // Bit 64 is none of the bits paintFrontEnd acts on (1, 2, 16, 32, 16384), so clearing it
        // only proves that a frame was painted.
        for (int i = 0; i < 50 && app.keyMask != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the frame loop paints the front end", 0, app.keyMask);

        // From here the tests paint the frames themselves.
        app.started = false;
        // Gives run() time to finish its 41 ms sleep (1000 / 24) and see started false, so no loop
        // thread paints alongside the tests.
        Thread.sleep(200);
    }

    @Before
    public void reset() throws Exception {
        start();
        // Setting started again starts no thread, since run() has already returned; it only lets
        // the exit test watch started being cleared.
        app.started = true;
        app.paused = false;
        app.keyMask = 0;
        AppTHQWWE09.exitConfirmShown = false;
        AppTHQWWE09.starKeyEnabled = true;
        GameController.keyLayout = 0;
        GameScreen.keyHeldMask = 0;
        for (int i = 0; i < 7; i++) {
            GameController.slotKeyBits[i] = 0;
            GameController.tapPatterns[i] = 0;
            GameController.releaseTimes[i] = 0;
        }
        // Track 0 back to the idle animation, since slot key presses set it to slot + 1.
        app.game.tracks[0] = 0;
    }

    static void paint() {
        screen.paint(frame.getGraphics());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the alpha byte is masked off so results compare with plain 0xRRGGBB
        // colours.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Press and release come at once, so the hold is far below 200 ms and counts as a tap.
     */
    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /**
     * True when the painted front end marks the menu line: its white frame starts at x 20.
     */
    static boolean marked(int line) {
        int lineHeight = app.game.font.getHeight() + 6;
        int top = (220 - lineHeight * 3) / 2;
        return pixel(20, top + line * lineHeight) == 0xFFFFFF;
    }

    /**
     * Moves the front-end marker down to the line and chooses it with Fire.
     */
    static void choose(int line) {
        app.inGame = false;
        paint();
        // At most three Down presses (bit 2) are needed, since Down wraps modulo the three menu
        // entries.
        for (int i = 0; i < 3 && !marked(line); i++) {
            app.keyMask = 2;
            paint();
        }
        app.keyMask = 16;
        paint();
    }

    static void enterGame() {
        // inGame survives from earlier tests, because reset leaves it as it is.
        if (!app.inGame) {
            choose(0);
        }
        assertTrue(app.inGame);
    }

    @Test
    public void startShowsTheGameScreenWithTheFrontEndMenu() throws Exception {
        assertNotNull(screen);
        assertTrue(app.initialized);

        app.inGame = false;
        paint();
        int markedLines = 0;
        for (int line = 0; line < 3; line++) {
            if (marked(line)) {
                markedLines++;
            }
        }
        assertEquals("one line is marked", 1, markedLines);

        choose(0);
        assertTrue("Play enters the game", app.inGame);
    }

    /**
     * Presses key on the info screen and returns the colour of the picture then shown.
     */
    static int pictureAfter(int key) {
        screen.keyPressed(key);
        paint();
        return pixel(88, 70);
    }

    @Test
    public void infoScreenCyclesItsFourPicturesAndBackClosesIt() {
        choose(1);
        assertEquals(0x3050A0, pixel(88, 70));
        assertEquals(0x30A050, pictureAfter(GameController.keyNum6));

        // 4 from the first picture wraps to the visit entry, and 6 from there to the first.
        screen.keyPressed(GameController.keyNum4);
        assertEquals(0x808080, pictureAfter(GameController.keyNum4));
        assertEquals(0x3050A0, pictureAfter(GameController.keyNum6));

        // 5 hands the link to the phone, which leaves the screen open.
        assertEquals(0x3050A0, pictureAfter(GameController.keyNum5));
        assertEquals("Back shows the menu", 0x000000, pictureAfter(GameController.keyBack));
    }

    @Test
    public void exitPromptWrapsItsMessageAndBackDismissesIt5Quits() {
        choose(2);
        assertTrue(AppTHQWWE09.exitConfirmShown);

        // The message stands in lines inside its box: 30..146 across, 90..200 down.
        int top = 220;
        int bottom = 0;
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                if (pixel(x, y) != 0) {
                    assertTrue("text at " + x + "," + y, x >= 30 && x <= 146 && y >= 90 && y <= 200);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Text spanning more than two font heights from its highest pixel to its lowest must fill
        // at least three lines.
        assertTrue("wrapped into three lines or more", bottom - top > 2 * app.game.font.getHeight());

        // Other keys are swallowed while it is up.
        screen.keyPressed(GameController.keyNum2);
        assertTrue(AppTHQWWE09.exitConfirmShown);
        assertEquals(0, app.keyMask);

        screen.keyPressed(GameController.keyBack);
        assertFalse(AppTHQWWE09.exitConfirmShown);

        enterGame();
        press(GameController.keyBack);
        assertTrue("Back in the game raises the prompt", AppTHQWWE09.exitConfirmShown);
        screen.keyPressed(GameController.keyNum5);
        // started is cleared only by destroyApp here, so this shows that 5 reached the exit path.
        assertFalse("5 ends the MIDlet and its frame loop", app.started);
    }

    @Test
    public void languageFollowsTheLocale() {
        // "fr" is index 1 in Game.languages; with the property cleared, the locale is null and no
        // entry matches, so language stays 0.
        System.setProperty("microedition.locale", "fr-FR");
        assertEquals(1, new Game().language);
        System.clearProperty("microedition.locale");
        assertEquals(0, new Game().language);
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOn() {
        enterGame();
        AnimationPlayer player = app.game.player;
        paint();

        screen.hideNotify();
        assertTrue(app.paused);
        // Snapshot taken after hiding; the two paints below must leave both counters as they are.
        int elapsed = player.elapsed[0];
        int frameIndex = player.frameIndex[0];
        paint();
        paint();
        assertEquals(elapsed, player.elapsed[0]);
        assertEquals(frameIndex, player.frameIndex[0]);

        screen.showNotify();
        assertFalse(app.paused);
        paint();
        // A single paint after showNotify must move either the elapsed count or the frame.
        assertTrue(player.elapsed[0] != elapsed || player.frameIndex[0] != frameIndex);
    }

    @Test
    public void layout0RemapsNumberKeysAndKeepsThePhysicalBit() {
        enterGame();

        screen.keyPressed(GameController.keyNum4);
        // Slot 2 holds the number key's own bit 8192, not Left's bit 4, and onSlotKeyEvent plays
        // slot + 1 = 3.
        assertEquals("4 fills slot left with its own bit", 8192, GameController.slotKeyBits[2]);
        assertEquals(8192, app.keyMask & (8192 | 4));
        assertEquals("slot left plays animation 3", 3, app.game.tracks[0]);

        screen.keyReleased(GameController.keyNum4);
        assertEquals(0, GameController.slotKeyBits[2]);
        assertEquals("back to idle", 0, app.game.tracks[0]);

        screen.keyPressed(GameController.keyNum5);
        // 5 fills the Fire slot with bit 16384, the same bit paintFrontEnd accepts for choosing.
        assertEquals(16384, GameController.slotKeyBits[4]);
        screen.keyReleased(GameController.keyNum5);
    }

    @Test
    public void layout1RemapsFiveToRightAndSixToFire() {
        enterGame();
        GameController.keyLayout = 1;

        screen.keyPressed(GameController.keyNum5);
        assertEquals(16384, GameController.slotKeyBits[3]);
        screen.keyPressed(GameController.keyNum6);
        assertEquals(32768, GameController.slotKeyBits[4]);
        // Only the physical bits of 5 and 6 are set, never 8 or 16.
        assertEquals(16384 | 32768, app.keyMask & (16384 | 32768 | 8 | 16));

        screen.keyReleased(GameController.keyNum5);
        screen.keyReleased(GameController.keyNum6);
        assertEquals(0, GameController.slotKeyBits[3] | GameController.slotKeyBits[4]);
    }

    @Test
    public void slotIsFreedOnlyByTheKeyThatFilledIt() {
        enterGame();

        screen.keyPressed(GameController.keyLeft);
        screen.keyPressed(GameController.keyNum4);
        // Left filled slot 2 first with its bit 4, so the later 4 does not take the slot over.
        assertEquals(4, GameController.slotKeyBits[2]);

        screen.keyReleased(GameController.keyNum4);
        assertEquals(4, GameController.slotKeyBits[2]);
        assertEquals("no release event", 3, app.game.tracks[0]);

        screen.keyReleased(GameController.keyLeft);
        assertEquals(0, GameController.slotKeyBits[2]);
        assertEquals(0, app.game.tracks[0]);
    }

    @Test
    public void tapsCountWithin200msAndResetAfter250ms() throws Exception {
        enterGame();

        press(GameController.keyUp);
        press(GameController.keyUp);
        // 0x43 is 010 00011 in binary: a tap count of 2 in the top three bits and pattern 00011 in
        // the low five.
        assertEquals(0x43, GameController.tapPatterns[0]);

        // A hold of 200 ms or more adds no tap.
        screen.keyPressed(GameController.keyUp);
        Thread.sleep(220);
        screen.keyReleased(GameController.keyUp);
        assertEquals(0x43, GameController.tapPatterns[0]);

        Thread.sleep(300);
        screen.keyPressed(GameController.keyUp);
        // A press more than 250 ms after the last release clears the slot's pattern.
        assertEquals(0, GameController.tapPatterns[0]);
        screen.keyReleased(GameController.keyUp);
        // 0x21 is 001 00001: one tap, pattern 1.
        assertEquals(0x21, GameController.tapPatterns[0]);
    }

    @Test
    public void disabledStarKeyIsDropped() {
        enterGame();
        AppTHQWWE09.starKeyEnabled = false;

        press(GameController.keyStar);
        screen.keyPressed(GameController.keyStar);
        // With the star key disabled, neither its press nor its release reaches the key mask, the
        // slot or the track.
        assertEquals(0, app.keyMask);
        assertEquals(0, GameController.slotKeyBits[6]);
        assertEquals(0, app.game.tracks[0]);

        AppTHQWWE09.starKeyEnabled = true;
        screen.keyPressed(GameController.keyStar);
        // Bit 128 fills slot 6, which plays animation 6 + 1 = 7.
        assertEquals(128, GameController.slotKeyBits[6]);
        assertEquals(7, app.game.tracks[0]);
        screen.keyReleased(GameController.keyStar);
    }
}
