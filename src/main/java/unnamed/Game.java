package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import wwe09.AppTHQWWE09;
import wwe09.Renderer;

/**
 * Plays the shipped animations on a Renderer skeleton and shows, per track, the animation and
 * frame, and the pose of each bone.
 */
public final class Game {
    /**
     * The order of GameScreen.exitMessages.
     */
    private static final String[] languages = {"en", "fr", "it", "de", "es"};

    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int language = 0;
    /**
     * Lets GameScreen remap the number keys to directions.
     */
    public boolean remapKeys = true;

    public Renderer renderer;
    public AnimationPlayer player;
    /**
     * The animation requested on each track: 0 is idle, slot n plays n + 1.
     */
    public int[] tracks = new int[2];

    private int width;
    private int height;

    public Game() {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; i < languages.length; i++) {
            if (locale != null && locale.startsWith(languages[i])) {
                language = i;
            }
        }

        // The shipped resource has eight bones.
        renderer = new Renderer(8);
        player = new AnimationPlayer(renderer, "/animations.bin", 0);
        sizeChanged(GameController.screenWidth, GameController.screenHeight);
    }

    public final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    public final void update() {
        player.animate(tracks, tracks.length);
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        int lineHeight = font.getHeight();
        int y = 2;
        for (int i = 0; i < tracks.length; i++) {
            drawLine(g, "Track " + i + ": animation " + player.currentAnimation[i] + ", frame " + player.frameIndex[i], y);
            y += lineHeight;
        }

        y += lineHeight / 2;
        for (int i = 0; i < renderer.pose.length; i++) {
            float[] p = renderer.pose[i];
            drawLine(g, "Bone " + i + ": " + p[0] + " " + p[1] + " " + p[2] + " / " + p[3] + " " + p[4] + " " + p[5], y);
            y += lineHeight;
        }
    }

    private void drawLine(Graphics g, String line, int y) {
        byte[] text = line.getBytes();
        Renderer.drawText(g, font, text, 0, text.length, 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Back raises the exit prompt. Any key lets the animation advance again after onHide.
     */
    public final void keyPressed(int key) {
        player.setAdvancing(true);

        if (key == GameController.keyBack) {
            AppTHQWWE09.exitConfirmShown = true;
        }
    }

    public final void onHide() {
        player.setAdvancing(false);
    }

    /**
     * Draws text from offset, wrapped at spaces into lines no wider than w, one under another from
     * y. Lines that would reach below y + h are left out.
     */
    public final void drawTextBox(Graphics g, Font font, byte[] text, int x, int y, int w, int h, int offset, int anchor) {
        int bottom = y + h;
        int lineHeight = font.getHeight();

        while (offset < text.length && y + lineHeight <= bottom) {
            // The line takes words while it fits; a word wider than w stands alone.
            int end = offset;
            int next = offset;
            while (next < text.length) {
                int wordEnd = next;
                while (wordEnd < text.length && text[wordEnd] != ' ') {
                    wordEnd++;
                }
                if (end > offset && font.stringWidth(new String(text, offset, wordEnd - offset)) > w) {
                    break;
                }
                end = wordEnd;
                next = wordEnd + 1;
            }

            Renderer.drawText(g, font, text, offset, end - offset, x, y, anchor);
            offset = next;
            y += lineHeight;
        }
    }
}
