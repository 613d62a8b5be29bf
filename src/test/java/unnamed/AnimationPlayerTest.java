package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import wwe09.Renderer;

/**
 * Plays the shipped /animations.bin on the Renderer that the started game created. It holds eight
 * bones; animation 0 (idle) turns bone 0 in two frames of rate 12, and animation k = 1..7 moves
 * bone k in three frames: rate 4 with flag 1, translation (k, 0, 0) and rotation (0, 0, 10); rate 0
 * with flag 0 and translation (0, 0.5, 0); rate 4 with flag 0 and translation (-1, 0, 0). Each frame
 * keys only its own bone.
 */
public class AnimationPlayerTest {
    private Renderer renderer;
    private AnimationPlayer player;

    @Before
    public void load() throws Exception {
        GameScreenTest.start();
        renderer = GameScreenTest.app.game.renderer;
        player = new AnimationPlayer(renderer, "/animations.bin", 0);
    }

    private void animate(int times, int[] animations, int tracks) {
        for (int i = 0; i < times; i++) {
            player.animate(animations, tracks);
        }
    }

    @Test
    public void decodedPosesReachTheRenderer() {
        int[] slotLeft = {2, 0};

        // Flag 1: every step gets the values divided by the rate.
        animate(1, slotLeft, 1);
        assertArrayEquals(new float[] {0.5f, 0, 0, 0, 0, 2.5f}, renderer.pose[2], 0.0001f);

        // Flag 0: whole values once the frame's rate is reached; the zero-rate frame takes no step.
        animate(6, slotLeft, 1);
        assertEquals(2, player.frameIndex[0]);
        assertArrayEquals(new float[] {0, 0.5f, 0, 0, 0, 0}, renderer.pose[2], 0.0001f);
        animate(1, slotLeft, 1);
        assertArrayEquals(new float[] {-1, 0, 0, 0, 0, 0}, renderer.pose[2], 0.0001f);
    }

    @Test
    public void loopingTrackRestartsAndNonLoopingOneIsDone() {
        int[] both = {1, 1};
        player.setLooping(1, false);

        animate(7, both, 2);
        assertFalse(player.isDone(1));
        animate(1, both, 2);
        assertEquals(0, player.frameIndex[0]);
        assertEquals(2, player.frameIndex[1]);
        assertTrue(player.isDone(1));

        animate(4, both, 2);
        assertEquals(2, player.frameIndex[1]);
    }

    /**
     * /zero-rate.bin: animation 0 keys bone 1 in frames of rate 2 and rate 0, translation x 0.1
     * then 0.2; animation 1 keys bone 2 in two rate-0 frames, x 0.3 then 0.4.
     */
    @Test(timeout = 5000)
    public void zeroRateFramesAtTheEndStopTheCall() {
        player = new AnimationPlayer(renderer, "/zero-rate.bin", 0);
        player.setLooping(0, false);
        int[] both = {0, 1};

        animate(3, both, 2);
        assertEquals(1, player.frameIndex[0]);
        assertTrue(player.isDone(0));
        assertArrayEquals(new float[] {0.2f, 0, 0, 0, 0, 0}, renderer.pose[1], 0.0001f);
        assertEquals(0, player.frameIndex[1]);
        assertArrayEquals(new float[] {0.4f, 0, 0, 0, 0, 0}, renderer.pose[2], 0.0001f);
    }

    @Test
    public void notAdvancingHoldsTheFrame() {
        int[] idle = {0, 0};
        animate(3, idle, 1);
        player.setAdvancing(false);
        animate(20, idle, 1);
        assertEquals(0, player.frameIndex[0]);
        assertEquals(3, player.elapsed[0]);
    }

    @Test
    public void hasKeyValueFindsTheFramesKeys() {
        animate(1, new int[] {3, 0}, 1);
        assertTrue(player.hasKeyValue(0, 3));
        assertFalse(player.hasKeyValue(0, 6));
    }

    @Test
    public void accumulateTranslationSumsBone6AndKeepsTheFrame() {
        int[] bone6 = {6, 0};
        animate(2, bone6, 1);
        float[] sum = new float[3];

        player.accumulateTranslation(0, 6, sum);
        assertArrayEquals(new float[] {5.0f, 0.5f, 0}, sum, 0.0001f);
        assertEquals(0, player.frameIndex[0]);
        assertEquals(2, player.elapsed[0]);

        animate(1, new int[] {1, 0}, 1);
        player.accumulateTranslation(0, 6, sum);
        assertArrayEquals(new float[] {0, 0, 0}, sum, 0.0001f);
    }

    @Test
    public void readBitsSpansTwoIntsAndSignExtends() {
        int[] data = {0x0000000B, 0xC0000000, 0};
        assertEquals(0xBC, GameController.readBits(data, 28, 8));
        assertEquals(0xBC - 256, GameController.readSignedBits(data, 28, 8));
        assertEquals(0x0B, GameController.readSignedBits(data, 24, 8));
    }
}
