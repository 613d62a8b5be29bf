package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import wwe09.AppTHQWWE09;
import wwe09.Renderer;

/**
 * Owns the GameScreen and the Game, runs the frame loop, and keeps the key state that GameScreen
 * fills. Before play it draws the front-end menu.
 */
public final class GameController implements Runnable {
    // The phone's key codes (MicroEmulator's default device). Select is the left soft key, Back
    // the right one; aux and auxAlt are the clear key and one more.
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keySelect = -6;
    public static int keyBack = -7;
    public static int keyAux = -8;
    public static int keyAuxAlt = -9;
    public static int keyStar = Canvas.KEY_STAR;
    public static int keyPound = Canvas.KEY_POUND;
    public static int keyNum0 = Canvas.KEY_NUM0;
    public static int keyNum1 = Canvas.KEY_NUM1;
    public static int keyNum2 = Canvas.KEY_NUM2;
    public static int keyNum3 = Canvas.KEY_NUM3;
    public static int keyNum4 = Canvas.KEY_NUM4;
    public static int keyNum5 = Canvas.KEY_NUM5;
    public static int keyNum6 = Canvas.KEY_NUM6;
    public static int keyNum7 = Canvas.KEY_NUM7;
    public static int keyNum8 = Canvas.KEY_NUM8;
    public static int keyNum9 = Canvas.KEY_NUM9;

    /**
     * How GameScreen remaps number keys to directions in game; 1 is the alternative layout.
     */
    public static int keyLayout = 0;

    /**
     * The key code of each of the seven slots.
     */
    public static int[] slotKeyCodes = {keyUp, keyDown, keyLeft, keyRight, keyFire, keySelect, keyStar};
    /**
     * Per slot, the bits of the physical keys that fill it.
     */
    public static int[] slotKeyBits = new int[7];
    public static long[] pressTimes = new long[7];
    public static long[] releaseTimes = new long[7];
    /**
     * Per slot, the tap count in the top three bits and the pattern in the low five.
     */
    public static byte[] tapPatterns = new byte[7];
    public static boolean tapTracking = true;
    public static boolean tapsChanged = false;

    public static int screenWidth;
    public static int screenHeight;
    public static long frameTime;
    public static long lastFrameTime;

    /**
     * Frames per second of the loop. AnimationPlayer counts 24 steps a second.
     */
    private static final int FRAME_RATE = 24;

    private static byte[][] menuItems = {"Play".getBytes(), "More games".getBytes(), "Exit".getBytes()};

    public Display display;
    public Game game = null;
    public boolean initialized = false;
    public boolean started = false;
    public boolean paused = false;
    public boolean inGame = false;
    public int keyMask;
    public int releasedKeyMask;

    private GameScreen screen;
    private int menuIndex = 0;

    /**
     * Shows the GameScreen and starts the frame loop. The screen is created first, so it sees no
     * game yet.
     */
    public GameController(Display display) {
        this.display = display;
        screen = new GameScreen(this);
        game = new Game();
        display.setCurrent(screen);

        initialized = true;
        started = true;
        new Thread(this).start();
    }

    /**
     * Each frame repaints the screen, which updates and draws the game, until started is cleared.
     */
    public void run() {
        while (started) {
            screen.repaint();
            screen.serviceRepaints();

            try {
                Thread.sleep(1000 / FRAME_RATE);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void pauseGame() {
        paused = true;
    }

    public final void resumeGame() {
        paused = false;
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void tick() {
        frameTime = currentTime();
    }

    /**
     * A press (event 0) of a slot plays that slot's animation, slot + 1, on track 0; a release
     * (event 2) returns the track to animation 0.
     */
    public static void onSlotKeyEvent(int slot, int pattern, int event) {
        Game game = AppTHQWWE09.instance.controller.game;

        if (event == 0) {
            game.tracks[0] = slot + 1;
        } else if (event == 2) {
            game.tracks[0] = 0;
        }
    }

    /**
     * The menu before play. Up and Down move the marker; Fire, Select or 5 choose. The keys are
     * consumed, so a held key acts once.
     */
    public final void paintFrontEnd(Graphics g) {
        int keys = keyMask;
        keyMask = 0;

        if ((keys & 1) != 0) {
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
        } else if ((keys & 2) != 0) {
            menuIndex = (menuIndex + 1) % menuItems.length;
        } else if ((keys & (16 | 32 | 16384)) != 0) {
            if (menuIndex == 0) {
                inGame = true;
            } else if (menuIndex == 1) {
                screen.startIntro();
            } else {
                AppTHQWWE09.exitConfirmShown = true;
            }
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        Font font = game.font;
        int lineHeight = font.getHeight() + 6;
        int top = (screenHeight - lineHeight * menuItems.length) / 2;

        for (int i = 0; i < menuItems.length; i++) {
            int y = top + i * lineHeight;
            if (i == menuIndex) {
                g.setColor(0xFFFFFF);
                g.drawRect(20, y - 3, screenWidth - 41, lineHeight - 1);
            }
            Renderer.drawText(g, font, menuItems[i], 0, menuItems[i].length, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Reads count bits (up to 32) from bitOffset, most significant first, over big-endian ints.
     * A field may straddle two ints.
     */
    public static int readBits(int[] data, int bitOffset, int count) {
        if (count == 0) {
            return 0;
        }

        int word = bitOffset >>> 5;
        int shift = bitOffset & 31;
        long bits = ((long) data[word] << 32) | (data[word + 1] & 0xFFFFFFFFL);
        return (int) ((bits << shift) >>> (64 - count));
    }

    /**
     * Like readBits, with the field read as two's complement and sign-extended.
     */
    public static int readSignedBits(int[] data, int bitOffset, int count) {
        return (readBits(data, bitOffset, count) << (32 - count)) >> (32 - count);
    }
}
