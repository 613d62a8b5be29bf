/*
 * Decodes a bit-packed animation resource and drives a skeleton from it on two independent tracks.
 * The constructor reads the resource into an int array, parses the header's field widths and loads
 * animation 0 on both tracks through setAnimations. decodeTrackFrame walks to a frame and unpacks
 * its per-bone segments into the shared transforms array, eight shorts per bone per track. Each
 * animate call applies every keyframe's transform and time to the renderer's nodes, counts ticks
 * against the frame's rate, and calls advanceTrack to step, wrap or hold the track. All reads go
 * through GameController.readBits with bit offsets into data.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.m3g.Object3D;

public final class AnimationPlayer {


    /**
     * Renderer whose nodes are looked up by keyframe id in animate and given transforms there.
     */
    private wwe09.Renderer skeleton;


    /**
     * The whole resource as ints read in order; every offset used elsewhere is a bit offset into
     * this array. One spare zero word follows the data.
     */
    private int[] data;


    /**
     * setAnimations ignores any requested index outside 0 to animationCount - 1.
     */
    private int animationCount;


    /**
     * Sets the size of each track's block in transforms at boneCount * 8 shorts; bone ids read
     * from the data index into that block.
     */
    private int boneCount;


    /**
     * This and the following widths come from the header's ten 5-bit entries, in declaration
     * order, so each is 0 to 31.
     */
    private int idBits;


    private int weightBits;


    private int flagBits;


    private int translationBits;


    private int rotationBits;


    private int segmentCountBits;

    private int keyframeCountBits;
    private int frameCountBits;
    private int rateBits;
    private int lengthBits;

    /**
     * Per track: dataOffset holds the animation's leading lengthBits field, frameCount its frame
     * total, elapsed the ticks spent in the current frame, and loopCount the ticks counted at a
     * nonzero rate since load or wrap.
     */
    public int[]
        dataOffset,

        frameCount,


        loopCount,
 

        elapsed;

    /**
     * Per-track decode state: keyOffset is the bit offset of the current frame's keyframe pairs,
     * rate its length in ticks, trackOffset the animation's start and frameOffset the current
     * frame's start.
     */
    private int[]
        keyOffset,

        rate,


        segmentCount,


        keyframeCount,


        trackOffset,


        frameOffset,


        frameEnds;

    /**
     * Track that animate is processing; -1 until animate first runs.
     */
    private int currentTrack;

    /**
     * Element-wise copy of the last array passed to setAnimations.
     */
    private int[] requestedAnimations;

    public int[] currentAnimation; // animation currently loaded on each track
 
    /**
     * Frame last decoded on each track; decodeTrackFrame seeks forward from it.
     */
    public int[] frameIndex;
 
    /**
     * When false, animate still applies poses but no ticks pass.
     */
    private boolean advancing;
 
    /**
     * Bit i set makes track i wrap to frame 0 at its end instead of holding.
     */
    private int loopMask;


    /**
     * Fixed at 2 and used to size every per-track array.
     */
    private int trackLimit;
  
    /**
     * Bit i is set once track i reaches its last frame and cleared only when a new animation loads
     * on it.
     */
    private int doneMask;


    /**
     * Per bone: id, flag, three translation values, three rotation values, at index (track *
     * boneCount + id) * 8; with 20 bones, bone 6 on track 1 starts at (20 + 6) * 8 = 208.
     */
    private short[] transforms;


    public AnimationPlayer(wwe09.Renderer s, String file, int format) {
        loopMask = 0;
        advancing = true;


        skeleton = s;

        trackLimit = 2;
        currentTrack = -1;
        requestedAnimations = new int[trackLimit];

        loopCount = new int[trackLimit];
        elapsed   = new int[trackLimit];
        dataOffset   = new int[trackLimit];
        frameCount   = new int[trackLimit];
        keyframeCount   = new int[trackLimit];
        keyOffset   = new int[trackLimit];
        rate   = new int[trackLimit];
        segmentCount = new int[trackLimit];
        currentAnimation = new int[trackLimit];
        frameIndex   = new int[trackLimit];
        trackOffset  = new int[trackLimit];
        frameOffset  = new int[trackLimit];
        frameEnds    = new int[trackLimit];

        for(int i = 0; i < trackLimit; i++) {
            // -1 marks "nothing loaded", so the zero-filled requestedAnimations below loads
            // animation 0 on both tracks.
            currentAnimation[i] = -1;
        }

        // Any failure while loading is caught and ignored, leaving the player as far as it got.
        try {
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(file));
            // available() is taken as the resource size; size >> 2 whole ints are read, so
            // trailing bytes past a multiple of four are dropped.
            int dataSize = dataStream.available();

            int dataLength = dataSize >> 2;
            data = new int[dataLength + 1];

            for(int i = 0; i < dataLength; i++) {
                data[i] = dataStream.readInt();
            }


            // Header: track count, bone count, then ten 5-bit field widths
            animationCount = GameController.readBits(data, 0, 16);
            boneCount = GameController.readBits(data, 16, 16);

            for(int i = 0; i < 10; i++) {
                // Entry i sits at bit 48 + 5i, so the ten entries end at bit 98, where
                // setAnimations' offset table begins.
                int value = GameController.readBits(data, 48 + i * 5, 5);

                if(i == 0) {
                    idBits = value;

                } else if(i == 1) {
                    weightBits = value;

                } else if(i == 2) {
                    flagBits = value;

                } else if(i == 3) {
                    translationBits = value;

                } else if(i == 4) {
                    rotationBits = value;

                } else if(i == 5) {
                    segmentCountBits = value;

                } else if(i == 6) {
                    keyframeCountBits = value;

                } else if(i == 7) {
                    frameCountBits = value;

                } else if(i == 8) {
                    rateBits = value;

                } else if(i == 9) {
                    lengthBits = value;

                }

            }


            // Eight shorts per bone for each track; 20 bones give 320 shorts.
            transforms = new short[(boneCount << 3) * trackLimit];


            // requestedAnimations is still all zero here, so both tracks start on animation 0.
            setAnimations(requestedAnimations);
            // -1 sets every bit, so both tracks loop until setLooping clears one.
            loopMask = -1;

            dataStream.close();

        } catch(Exception e) {
        }
    }

    /**
     * Loads animations[i] on track i only when it is in range and differs from the loaded
     * animation; otherwise the track keeps playing. animations needs trackLimit entries.
     */
    public final void setAnimations(int[] animations) {
        for(int i = 0; i < trackLimit; i++) {
            int animation = animations[i];
            requestedAnimations[i] = animations[i];

            if(animation >= 0 && animation < animationCount && currentAnimation[i] != animation) {
                doneMask &= ~(1 << i);
                // The offset table holds one 16-bit bit offset per animation from bit 98;
                // animation 3 reads bits 146 to 161.
                trackOffset[i] = GameController.readBits(data, 98 + (animation << 4), 16);

                int temp = trackOffset[i];
                // Animation header: a lengthBits field, then the frame count. Frame 0 starts right
                // after.
                dataOffset[i] = GameController.readBits(data, temp, lengthBits);
                temp += lengthBits;

                frameCount[i] = GameController.readBits(data, temp, frameCountBits);
                temp += frameCountBits;
                frameEnds[i] = temp;
                // frameIndex must be 0 before decoding so decodeTrackFrame takes its forward path
                // and starts at frameEnds, which now holds frame 0's start.
                frameIndex[i] = 0;

                // Fills rate, keyOffset, keyframeCount and this track's transforms before the
                // counters reset.
                decodeTrackFrame(0, i);
                currentAnimation[i] = animation;
                frameIndex[i] = 0;
                elapsed[i] = 0;
                loopCount[i] = 0;

            }

        }

    }

    /**
     * index is a track number; advanceTrack reads the bit when that track reaches its last frame.
     */
    public final void setLooping(int index, boolean on) {
        if(on) {
            loopMask |= 1 << index;
        } else {
            loopMask &= ~(1 << index);
        }
    }

    /**
     * Frames vary in length, so reaching one means walking from a known frame start. Forward seeks
     * resume at frameIndex's frame; backward ones restart at frame 0. Each frame holds a rate, a
     * segment count, the segments (id, flag, and two optional triples each behind a presence
     * bit), a keyframe count and (weight, id) pairs.
     */
    private void decodeTrackFrame(int frame, int track) {
        int tempOffset;
        int startFrame;

        if(frame >= frameIndex[track]) {
            tempOffset = frameEnds[track];
            startFrame = frameIndex[track];

        } else {


            tempOffset = trackOffset[track] + lengthBits + frameCountBits;
            startFrame = 0;
        }

        for(int i = startFrame; i <= frame; i++) {
            frameOffset[track] = tempOffset;
            rate  [track] = GameController.readBits(data, tempOffset, rateBits);
            tempOffset += rateBits;

            segmentCount[track] = GameController.readBits(data, tempOffset, segmentCountBits);
            tempOffset += segmentCountBits;

            // Skipping one segment costs id and flag plus one presence bit per optional triple;
            // with idBits 5, flagBits 1, translationBits 10, rotationBits 8 and both triples
            // present, that is 6 + 1 + 30 + 1 + 24 = 62 bits.
            for(int n = 0; n < segmentCount[track]; n++) {
                tempOffset += flagBits + idBits;

                if(GameController.readBits(data, tempOffset, 1) == 1) {
                    tempOffset += translationBits * 3;
                }

                tempOffset++;

                if(GameController.readBits(data, tempOffset, 1) == 1) {
                    tempOffset += rotationBits * 3;
                }

                tempOffset++;
            }

            keyframeCount[track] = GameController.readBits(data, tempOffset, keyframeCountBits);
            tempOffset += keyframeCountBits;
            keyOffset[track] = tempOffset;

            // Only the target frame keeps keyOffset at its pairs; earlier frames step over
            // keyframeCount pairs of weightBits + idBits each.
            if(i != frame) {
                tempOffset += (idBits + weightBits) * keyframeCount[track];
            }

        }

        frameIndex[track] = frame;
        // From here on both fields refer to the same array
        frameEnds = frameOffset;
        // A second pass from the frame's start, past rate and segment count, now unpacks the
        // segments the first pass skipped.
        tempOffset = frameOffset[track];
        tempOffset += (rateBits + segmentCountBits);


        // Clears this track's block so bones missing from the frame end with flag 0 and zero
        // values.
        for(int i = (boneCount << 3) * track; i < (boneCount << 3) * (track + 1); i++) {
            transforms[i] = 0;
        }

        for(int n = 0; n < segmentCount[track]; n++) {
            int address = GameController.readBits(data, tempOffset, idBits);
            int offset = address << 3;

            // The bone's block starts at (track * boneCount + id) * 8; slot 0 takes the id and
            // slot 1 the flag.
            offset += ((boneCount * track) << 3);

            transforms[offset] = (short) address;
            transforms[offset + 1] = (short) GameController.readBits(data, tempOffset + idBits, flagBits);
            tempOffset += idBits + flagBits;

            // Pass 0 fills slots 2 to 4 with signed translation values and pass 1 slots 5 to 7
            // with rotation values; an absent triple leaves zeros.
            for(int i = 0; i < 2; i++) {
                if(GameController.readBits(data, tempOffset, 1) == 1) {
                    tempOffset++;

                    for(int m = 0; m < 3; m++) {
                        transforms[offset + 2 + m + (i == 0 ? 0 : 3)] = (short) GameController.readSignedBits(data, tempOffset, i == 0 ? translationBits : rotationBits);
                        tempOffset += i == 0 ? translationBits : rotationBits;
                    }

                } else {
                    tempOffset++;

                }

            }

        }

        // Every newly decoded frame starts its tick count at zero.
        elapsed[track] = 0;
    }

    /**
     * Runs when a frame's ticks are used up. While frames remain it decodes the next one; on the
     * last frame it sets the done bit, then wraps to frame 0 if looping or steps elapsed back to
     * rate - 1 and undoes animate's loopCount increment, so the next tick holds the last frame
     * again.
     */
    private void advanceTrack(int trackIndex) {

        if(frameIndex[trackIndex] == frameCount[trackIndex] - 1) {
            doneMask |= 1 << trackIndex;
        }

        if(frameIndex[trackIndex] < frameCount[trackIndex] - 1) {
            decodeTrackFrame(frameIndex[trackIndex] + 1, trackIndex);

            return;
        }

        boolean loop = (loopMask & (1 << trackIndex)) > 0;

        if(loop) {
            decodeTrackFrame(0, trackIndex);
            loopCount[trackIndex] = 0;

        } else {
            elapsed[trackIndex]--;
            loopCount[trackIndex]--;

        }

    }

    /**
     * True once the track reached its last frame since its animation loaded, even if it has
     * wrapped since.
     */
    public final boolean isDone(int track) {
        return (doneMask & (1 << track)) > 0;
    }

    public final void setAdvancing(boolean on) {
        advancing = on;
    }

    /**
     * The track animate is working on, or after animate returns, the last one it processed.
     */
    public final int getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Reads pairs from the last back to the first, as animate does, comparing each id with keyID
     * and skipping the weight; false when the frame has no pairs.
     */
    public final boolean hasKeyValue(int track, int keyID) {
        int offset = keyOffset[track];
        offset += keyframeCount[track] * (weightBits + idBits);
        boolean found = false;

        for(int i = 0; i < keyframeCount[track] && !found; i++) {
            offset -= idBits;

            int type = GameController.readBits(data, offset, idBits);
            offset -= weightBits;
            found = (type == keyID);
        }

        return found;
    }

    /**
     * trackCount must not exceed trackLimit. Requested animations load first; then each track
     * applies its keyframes and advances time.
     */
    public final void animate(int[] animations, int trackCount) {
        int tempOffset;
        setAnimations(animations);

        for(int i = 0; i < trackCount; i++) {
            currentTrack = i;
            tempOffset = keyOffset[i];
            // Starts past the last pair and walks backwards, so pairs are applied last to first.
            tempOffset += keyframeCount[i] * (weightBits + idBits);


            for(int n = 0; n < keyframeCount[i]; n++) {
                int type;
                tempOffset -= idBits;
                type = GameController.readBits(data, tempOffset, idBits);

                tempOffset -= weightBits;

                // The pair's weight plus the ticks spent in this frame gives the node's animation
                // time.
                int delta = GameController.readBits(data, tempOffset, weightBits);
                delta += elapsed[i];


                Object3D o;

                if((o = skeleton.getNode(type)) != null) {
                    int offset = type << 3;
                    offset += ((boneCount * i) << 3);

                    // Flag-1 bones get a per-tick share: translation is scaled by 1/100 and
                    // rotation by 1/10, then divided by rate, so translation 250 at rate 5 moves
                    // 0.5 per tick.
                    if(transforms[offset + 1] == 1 && rate[i] > 0) {
                        skeleton.setTransform(type, transforms[offset + 2] / 100.0f / rate[i], transforms[offset + 3] / 100.0f / rate[i],
                                    transforms[offset + 4] / 100.0f / rate[i], transforms[offset + 5] / 10.0f / rate[i],
                                    transforms[offset + 6] / 10.0f / rate[i], transforms[offset + 7] / 10.0f / rate[i]);
					}

                    // Ticks become milliseconds at 24 per second; delta 12 gives 500 ms.
                    int timeMS = (int) ((delta * 1000.0f) / 24.0f);
                    o.animate(timeMS);

                }

            }

            if(advancing) {
                elapsed[i]++;
                if(rate[i] > 0) {
                    loopCount[i]++;
                }

                // When the frame's ticks run out, or at rate 0, flag-0 bones get their whole
                // scaled transform at once before the track moves on.
                if(elapsed[i] >= rate[i]) {
                    tempOffset = keyOffset[i];

					for(int n = 0; n < keyframeCount[i]; n++) {
                        tempOffset += weightBits;


                        int type = GameController.readBits(data, tempOffset, idBits);
                        tempOffset += idBits;


                        int offset = type << 3;
                        offset += ((boneCount * i) << 3);

                        if(transforms[offset + 1] == 0 || rate[i] == 0) {
                            skeleton.setTransform(type, transforms[offset + 2] / 100.0f, transforms[offset + 3] / 100.0f,
                                        transforms[offset + 4] / 100.0f, transforms[offset + 5] / 10.0f,
                                        transforms[offset + 6] / 10.0f, transforms[offset + 7] / 10.0f);
                        }

					}

                    // A zero-rate frame takes no time: the same track is processed again in this
                    // call with its next frame, unless it stays on its last frame or wraps to a
                    // zero-rate frame 0.
                    if(rate[i] == 0) {
                        int before = frameIndex[i];
                        advanceTrack(i);
                        if(frameIndex[i] > before || rate[i] > 0) {
                            i--;
                        }

                    } else {
                        advanceTrack(i);
                    }

                }

            }

        }

    }

    /**
     * Sums the scaled translation of bone 6 over every frame of walkTrack into sum, one addition
     * per pair naming bone 6. Decoding every frame overwrites that track's transforms and
     * counters, so the current frame is decoded again and elapsed restored before returning.
     */
    public final void accumulateTranslation(int walkTrack, int headID, float[] sum) {
        int tempOffset;

        sum[2] = 0.0f;
        sum[1] = 0.0f;
        sum[0] = 0.0f;

            int originalElapse = elapsed[walkTrack];
            int originalFrame = frameIndex[walkTrack];

            // Frames go in ascending order, so after frame 0 each decode is a forward seek of one
            // frame.
            for(int frame = 0; frame < frameCount[walkTrack]; frame++) {
                decodeTrackFrame(frame, walkTrack);

			    tempOffset = keyOffset[walkTrack];

                for(int n = 0; n < keyframeCount[walkTrack]; n++) {
                    tempOffset += weightBits;
                    int type = GameController.readBits(data, tempOffset, idBits);

                    tempOffset += idBits;

                    int offset = type << 3;
                    offset += ((boneCount * walkTrack) << 3);

                    // Only pairs with id 6 add; a frame naming bone 6 twice adds its translation
                    // twice.
                    if(6 == type) {
                        sum[0] += transforms[offset + 2] / 100.0f;
                        sum[1] += transforms[offset + 3] / 100.0f;
                        sum[2] += transforms[offset + 4] / 100.0f;
                    }

                }

            }

            // Rebuilds the transforms and counters the loop overwrote; elapsed is put back
            // afterwards because decoding zeroes it.
            decodeTrackFrame(originalFrame, walkTrack);
            elapsed[walkTrack] = originalElapse;
    }

}
