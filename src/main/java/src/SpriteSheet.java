/*
 * Reads packed frame and animation data for a named image from the shared /IMGZ resource and draws
 * it through a MIDP Sprite. The static loadIndex must run first, because every constructor
 * searches its name and offset table. Frames are rectangles cut from one sheet image, with paint
 * offsets precomputed for plain and horizontally mirrored drawing. Sequences are steps of
 * positioned parts. frameAt turns a tick into a step and stores that tick, and paintSequence then
 * reads it.
 */
package src;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    private static int spriteCount;
    /**
     * Shared index: offsets[i] is where the entry named spriteNames[i] starts, counted from the
     * first byte of /IMGZ.
     */
    private static int[] offsets;
    private static String[] spriteNames;
    private Sprite sprite;
    private Image image;
    private int flags;
    private int frameCount;
    private int[] frameX;
    private int[] frameY;
    private int[] pivotX;
    private int[] pivotY;
    private int[] mirroredPivotX;
    private int[] mirroredPivotY;
    private int[] srcWidths;
    private int[] srcHeights;
    public int[] widths;
    public int[] heights;
    private int[] originX;
    public int[] originY;
    private int[] transforms;
    private int[] mirroredTransforms;
    /**
     * Added to a frame's sheet position before flipping and swapping, indexed by transform code
     * 0..7.
     */
    private static final int[] STEP_X = {0, -1, 0, -1, -1, 0, -1, 0};
    private static final int[] STEP_Y = {0, 0, -1, -1, -1, -1, 0, 0};
    /**
     * Maps file transform codes to Sprite TRANS_ constants. Even codes 0, 2, 4, 6 give no
     * rotation, 90, 180 and 270 degrees, and odd codes give their mirrored forms.
     */
    private static final int[] TRANSFORM_MAP = {0, 2, 5, 7, 3, 1, 6, 4};
    private int effectCount;
    /**
     * Effect parameter lists, indexed by the effect number that load stores in offsetXs.
     */
    private int[][] typeParams;
    private int sequenceCount;
    public boolean[] looping;
    private boolean[] interpolated;
    private boolean[] mirrored;
    private boolean[] isAlias;
    private int[] aliasOf;
    /**
     * Ticks per step, computed as duration / stepCount + 1. The +1 keeps the last tick inside the
     * step range: duration 12 over 4 steps gives 4, so tick 11 is step 2.
     */
    private int[] framesPerStep;
    public int[] durations;
    private int[] partCount;
    private int[] stepCount;
    /**
     * Indexed [sequence][step][part]. Aliases leave these null and use their target's rows.
     */
    private int[][][] typeIds;
    private int[][][] offsetXs;
    private int[][][] offsetYs;
    /**
     * The tick last resolved by frameAt, which paintSequence needs for interpolation. It is shared
     * by all sequences of this instance.
     */
    private int currentTick;

    public static final void loadIndex() {
        try {
            DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
            spriteCount = stream.readUnsignedByte();
            offsets = new int[spriteCount];
            spriteNames = new String[spriteCount];
            byte[] nameBuf = new byte[4];
            for (int i = 0; i < spriteCount; i++) {
                stream.readFully(nameBuf);
                spriteNames[i] = new String(nameBuf);
                offsets[i] = stream.readShort();
            }
            stream.close();
            return;
        } catch (Throwable e) {
            // Errors are swallowed, so spriteCount and the arrays can stay unset or partly filled.
            return;
        }
    }

    public SpriteSheet(String name, Image img) {
        load(name, img, 0);
    }

    private void load(String name, Image img, int mode) {
        int idx = -1;
        // There is no break, so a duplicate name resolves to its last entry. An absent name leaves
        // idx at -1, so the skip below throws into the catch.
        for (int i = 0; i < spriteCount; i++) {
            if (spriteNames[i].equals(name)) idx = i;
        }
        try {
            if (img == null) image = GameResources.loadRawImage(name, 0);
            else image = img;
            sprite = new Sprite(image);
            DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
            stream.skipBytes(offsets[idx]);
            // Flag value 1 widens the frame columns, 2 means transforms are stored, and 4 adds
            // origin columns.
            flags = stream.readUnsignedByte();
            frameCount = stream.readUnsignedByte();
            frameX = new int[frameCount];
            frameY = new int[frameCount];
            pivotX = new int[frameCount];
            pivotY = new int[frameCount];
            mirroredPivotX = new int[frameCount];
            mirroredPivotY = new int[frameCount];
            srcWidths = new int[frameCount];
            srcHeights = new int[frameCount];
            widths = new int[frameCount];
            heights = new int[frameCount];
            originX = new int[frameCount];
            originY = new int[frameCount];
            transforms = new int[frameCount];
            mirroredTransforms = new int[frameCount];
            // Data is stored column by column: every frame's transform, then every x, y, width,
            // height, and finally the origins. Without flag 2 the transforms stay 0, and without
            // flag 4 the loop stops before the origins.
            for (int i = 0; i < 7; i++) {
                if ((flags & 2) != 0 || i != 0) {
                    if ((flags & 4) == 0 && i >= 5) break;
                    for (int j = 0; j < frameCount; j++) {
                        int val;
                        // Flag 1 makes every column except the transforms a signed short.
                        // Otherwise positions and sizes are unsigned bytes and origins are signed
                        // bytes.
                        if ((flags & 1) != 0 && i != 0) {
                            val = stream.readShort();
                        } else if (i < 5) {
                            val = stream.readUnsignedByte();
                        } else {
                            val = stream.readByte();
                        }
                        if (i == 0) transforms[j] = val;
                        else if (i == 1) frameX[j] = val;
                        else if (i == 2) frameY[j] = val;
                        else if (i == 3) srcWidths[j] = val;
                        else if (i == 4) srcHeights[j] = val;
                        else if (i == 5) originX[j] = val;
                        else if (i == 6) originY[j] = val;
                    }
                }
            }
            // Precompute paint offsets for the normal and horizontally mirrored variants
            for (int mir = 0; mir < 2; mir++) {
                for (int i = 0; i < frameCount; i++) {
                    // XOR 1 toggles the mirror bit. In the mirrored pass, 90 and 270 degree
                    // rotations also trade places.
                    int tr = transforms[i] ^ mir;
                    if (mir == 1) {
                        if (tr == 2) tr = 6;
                        else if (tr == 6) tr = 2;
                        else if (tr == 3) tr = 7;
                        else if (tr == 7) tr = 3;
                        mirroredTransforms[i] = tr;
                    }
                    // Gives the offset to subtract from the draw point. Code 0 yields (frameX,
                    // frameY), which puts the frame's corner at x. With code 1, frameX 10 and
                    // width 4, ox becomes 9 and then -9 - 4 = -13.
                    int ox = frameX[i] + STEP_X[tr], oy = frameY[i] + STEP_Y[tr];
                    int w = srcWidths[i], h = srcHeights[i];
                    if ((tr & 1) != 0) ox = -ox - w;
                    // A quarter turn swaps axes. Neither mirroring step changes this bit, so both
                    // passes write identical widths and heights.
                    if ((tr & 2) != 0) { int t = ox; ox = oy; oy = t; t = w; w = h; h = t; }
                    if ((tr & 6) != 6 && tr > 1) ox = -ox - w;
                    if ((tr & 4) != 0) oy = -oy - h;
                    if (mir != 0) {
                        mirroredPivotX[i] = ox;
                        mirroredPivotY[i] = oy;
                    } else {
                        pivotX[i] = ox;
                        pivotY[i] = oy;
                    }
                    widths[i] = w;
                    heights[i] = h;
                }
            }
            // Number of effect parts. An effect beyond it throws and ends the load in the catch.
            typeParams = new int[stream.readUnsignedByte()][];
            sequenceCount = stream.readUnsignedByte();
            looping = new boolean[sequenceCount];
            interpolated = new boolean[sequenceCount];
            mirrored = new boolean[sequenceCount];
            isAlias = new boolean[sequenceCount];
            aliasOf = new int[sequenceCount];
            framesPerStep = new int[sequenceCount];
            durations = new int[sequenceCount];
            partCount = new int[sequenceCount];
            stepCount = new int[sequenceCount];
            typeIds = new int[sequenceCount][][];
            offsetXs = new int[sequenceCount][][];
            offsetYs = new int[sequenceCount][][];
            for (int s = 0; s < sequenceCount; s++) {
                // Flags: 1 wide offsets, 2 looping, 4 mirrored, 8 interpolated, 16 alias.
                int f = stream.readUnsignedByte();
                boolean wide = (f & 1) != 0;
                looping[s] = (f & 2) != 0;
                mirrored[s] = (f & 4) != 0;
                interpolated[s] = (f & 8) != 0;
                isAlias[s] = (f & 16) != 0;
                if (!isAlias[s]) {
                    durations[s] = stream.readUnsignedShort();
                    partCount[s] = stream.readUnsignedByte();
                    stepCount[s] = stream.readUnsignedByte();
                    // A stepCount of 0 divides by zero and ends the load.
                    framesPerStep[s] = (durations[s] / stepCount[s]) + 1;
                } else {
                    // An alias stores only its target. paintSequence still reads the alias's own
                    // mirrored flag.
                    aliasOf[s] = stream.readUnsignedByte();
                }
                if (!isAlias[s]) {
                    typeIds[s] = new int[stepCount[s]][];
                    offsetXs[s] = new int[stepCount[s]][];
                    offsetYs[s] = new int[stepCount[s]][];
                    for (int i = 0; i < stepCount[s]; i++) {
                        typeIds[s][i] = new int[partCount[s]];
                        offsetXs[s][i] = new int[partCount[s]];
                        offsetYs[s][i] = new int[partCount[s]];
                        for (int j = 0; j < partCount[s]; j++) {
                            typeIds[s][i][j] = stream.readUnsignedByte();
                            // Values 250..255 mark special parts that carry a colour and extra parameters
                            if (typeIds[s][i][j] >= 250) {
                                // Maps 250..255 to -6..-1, so such parts never index a frame.
                                // offsetXs holds the effect number and offsetYs the 24-bit colour.
                                typeIds[s][i][j] = -(256 - typeIds[s][i][j]);
                                offsetXs[s][i][j] = effectCount;
                                offsetYs[s][i][j] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
                                System.out.println(new StringBuffer().append("#### TYPE: ").append(typeIds[s][i][j]).append(" id: ").append(effectCount).append(" color:").append(offsetYs[s][i][j]).toString());
                                // Types -5 and -6 take five parameters, -4 takes six, and the rest
                                // take four. The colour's lowest bit selects shorts over bytes for
                                // all of them.
                                if (typeIds[s][i][j] == -5 || typeIds[s][i][j] == -6) {
                                    typeParams[effectCount] = new int[5];
                                } else if (typeIds[s][i][j] == -4) {
                                    typeParams[effectCount] = new int[6];
                                } else {
                                    typeParams[effectCount] = new int[4];
                                }
                                for (int k = 0; k < typeParams[effectCount].length; k++) {
                                    typeParams[effectCount][k] = (offsetYs[s][i][j] & 1) != 0 ? stream.readShort() : stream.readByte();
                                    System.out.println(new StringBuffer().append("param: ").append(k).append("  =  ").append(typeParams[effectCount][k]).append(" (bpd:").append(offsetYs[s][i][j] & 1).append(")").toString());
                                }
                                ++effectCount;
                            } else {
                                offsetXs[s][i][j] = wide ? stream.readShort() : stream.readByte();
                                offsetYs[s][i][j] = wide ? stream.readShort() : stream.readByte();
                            }
                        }
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Sprite load error: ").append(name).toString());
        }
    }

    public final int frameAt(int seq, int tick) {
        try {
            // The alias is resolved first, so timing comes from the target. With duration 12 and 4
            // ticks per step, tick 13 gives step 0 when looping and step 2 otherwise.
            if (isAlias[seq]) seq = aliasOf[seq];
            if (tick >= durations[seq]) {
                if (looping[seq]) tick %= durations[seq];
                else tick = durations[seq] - 1;
            }
            // Call this before paintSequence so the interpolation reads the current tick.
            currentTick = tick;
            return tick / framesPerStep[seq];
        } catch (Exception e) {
            return 0;
        }
    }

    public final void paintSequence(Graphics g, int x, int y, int seq, int step) {
        // Mirroring is read before alias resolution and interpolation after it.
        boolean mir = mirrored[seq];
        if (isAlias[seq]) seq = aliasOf[seq];
        int[] tids = typeIds[seq][step];
        int[] ox = offsetXs[seq][step];
        int[] oy = offsetYs[seq][step];
        if (interpolated[seq]) {
            // Interpolate part positions towards the next step
            int next = step + 1;
            if (next >= stepCount[seq]) next = 0;
            int[] ox2 = offsetXs[seq][next];
            int[] oy2 = offsetYs[seq][next];
            int t = currentTick % framesPerStep[seq];
            if (!mir) {
                // Counting down draws part 0 last, on top.
                for (int i = partCount[seq]; --i >= 0;) {
                    paintPart(g, x + (ox[i] + (ox2[i] - ox[i]) * t / framesPerStep[seq]), y + (oy[i] + (oy2[i] - oy[i]) * t / framesPerStep[seq]), tids[i]);
                }
            } else {
                for (int i = partCount[seq]; --i >= 0;) {
                    paintFrameMirrored(g, x - (ox[i] + (ox2[i] - ox[i]) * t / framesPerStep[seq]), y + (oy[i] + (oy2[i] - oy[i]) * t / framesPerStep[seq]), tids[i]);
                }
            }
        } else {
            if (mir) {
                for (int i = partCount[seq]; --i >= 0;) {
                    paintFrameMirrored(g, x - ox[i], y + oy[i], tids[i]);
                }
            } else {
                for (int i = partCount[seq]; --i >= 0;) {
                    paintPart(g, x + ox[i], y + oy[i], tids[i]);
                }
            }
        }
    }

    /**
     * Shifts by the origin when one is stored. setClip replaces the caller's clip and leaves it
     * set to the frame.
     */
    public final void paintFrame(Graphics g, int x, int y, int frame) {
        if ((flags & 4) != 0) {
            x -= originX[frame];
            y -= originY[frame];
        }
        g.setClip(x, y, widths[frame], heights[frame]);
        sprite.setTransform(TRANSFORM_MAP[transforms[frame]]);
        // The reference pixel is the image's top-left, so subtracting the offset places the
        // transformed rectangle at (x, y).
        sprite.setRefPixelPosition(x - pivotX[frame], y - pivotY[frame]);
        sprite.paint(g);
    }

    private void paintFrameMirrored(Graphics g, int x, int y, int frame) {
        // Effect parts (ids -6..-1) index no frame and are not drawn.
        if (frame < 0) return;
        // A mirrored part extends leftwards from x.
        x -= widths[frame];
        g.setClip(x, y, widths[frame], heights[frame]);
        sprite.setTransform(TRANSFORM_MAP[mirroredTransforms[frame]]);
        sprite.setRefPixelPosition(x - mirroredPivotX[frame], y - mirroredPivotY[frame]);
        sprite.paint(g);
    }

    private void paintPart(Graphics g, int x, int y, int frame) {
        if (frame < 0) return;
        g.setClip(x, y, widths[frame], heights[frame]);
        sprite.setTransform(TRANSFORM_MAP[transforms[frame]]);
        sprite.setRefPixelPosition(x - pivotX[frame], y - pivotY[frame]);
        sprite.paint(g);
    }

    public final void paintFrameClipped(Graphics g, int x, int y, int frame) {
        if ((flags & 4) != 0) {
            x -= originX[frame];
            y -= originY[frame];
        }
        // clipRect narrows the caller's clip instead of replacing it, and it stays narrowed
        // afterwards.
        g.clipRect(x, y, widths[frame], heights[frame]);
        sprite.setTransform(TRANSFORM_MAP[transforms[frame]]);
        sprite.setRefPixelPosition(x - pivotX[frame], y - pivotY[frame]);
        sprite.paint(g);
    }
}
