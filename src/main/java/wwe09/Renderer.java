package wwe09;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;

/**
 * The skeleton that AnimationPlayer poses: one M3G Group node per bone, and the last pose set on
 * each. Also draws the game's text.
 */
public final class Renderer {
    /**
     * Reads on the black screens and on the white prompt strip alike.
     */
    private static final int TEXT_COLOR = 0xFF8000;

    private Group[] nodes;

    /**
     * Per bone: translation x, y, z, then rotation x, y, z, as last passed to setTransform.
     */
    public float[][] pose;

    public Renderer(int boneCount) {
        nodes = new Group[boneCount];
        pose = new float[boneCount][6];

        for (int i = 0; i < boneCount; i++) {
            nodes[i] = new Group();
        }
    }

    /**
     * Returns the bone's node, or null when id is not a bone.
     */
    public final Group getNode(int id) {
        if (id < 0 || id >= nodes.length) {
            return null;
        }
        return nodes[id];
    }

    public final void setTransform(int id, float tx, float ty, float tz, float rx, float ry, float rz) {
        float[] p = pose[id];
        p[0] = tx;
        p[1] = ty;
        p[2] = tz;
        p[3] = rx;
        p[4] = ry;
        p[5] = rz;
    }

    /**
     * Draws length bytes of text from offset. VCENTER, which drawString refuses, centres the line
     * on y.
     */
    public static void drawText(Graphics g, Font font, byte[] text, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2;
        }

        g.setFont(font);
        g.setColor(TEXT_COLOR);
        g.drawString(new String(text, offset, length), x, y, anchor);
    }
}
