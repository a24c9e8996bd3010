/*
 * Holds animation data read from a stream and draws its frames. The data has modules, which are
 * rectangles on a sheet image; frames, which are lists of placed modules; and sequences of frames,
 * plus motion records. load must run before paint, since it fills every array paint reads. paint
 * walks a frame's module entries and works out each module's position and transform after scale
 * and the requested flips. It then clips to the module's box on screen and draws through a
 * FrameCache when one is set, or else straight from image or mask.
 */
package animation;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.effect.GameCanvas;

/**
 * 动画数据：模块、帧、动作序列的加载与绘制
 */
public final class SpriteSheet {
    public static int[]  spriteVersions;
    public static long[] scratchLongs;
    public              int              version;              //版本号
    private             short[]          moduleData;   // 每模块4项：0-1 图像中x、y，2-3 宽、高
    public              short[]          frameBoxes;    // 每帧8项，按标志位读取的两组矩形
    private             byte[]           frameSizes;   //帧中引用的模块数量
    private             short[]          frameOffsets; //帧引用模块的起始偏移
    private             byte[]           frameEntries; //帧中每个引用4字节：模块索引+变换、x偏移、y偏移
    /**
     * Number of frames in each sequence; sequenceData holds twice as many bytes.
     */
    public              byte[]           sequenceLengths;
    public              byte[][]         sequenceData; // 动作序列的帧列表，每帧2字节
    public              byte[]           sequenceMotions;
    /**
     * Four ints per record; load reads one more record than the count stored in the stream.
     */
    public              int[]            motions;
    public              Image            image;
    /**
     * Alternate sheet that paint uses when mode is non-zero and no FrameCache is set.
     */
    public              Image            mask;
    /**
     * When set, paint draws every module through it instead of from image or mask.
     */
    public              FrameCache       frameCache;
    /**
     * Fixed-point size factor with 8 fraction bits: 256 draws at full size and 128 at half. It
     * applies to module sizes and offsets.
     */
    public              int              scale     = 256;
    private             boolean          modified; // true 已经修改

    /**
     * 从数据流加载动画数据
     * @param in DataInputStream
     * @throws IOException if anything goes wrong with the IO
     */
    public final void load(DataInputStream in) throws IOException {
        // Sections are read in a fixed order: modules, frames, sequences, then motions, each
        // preceded by its count.
        this.version = GameCanvas.readInt(in);
        // Read and discarded.
        GameCanvas.readUnsignedShort(in);
        int count = GameCanvas.readUnsignedShort(in);
        // Four shorts per module (x, y, width, height), starting at index module*4.
        this.moduleData = new short[count << 2];
        this.modified = false;
        int i = 0;

        while (i < count) {
            int j = 0;

            while (j < 4) {
                this.moduleData[(i << 2) + j] = GameCanvas.readShort(in);
                ++j;
            }

            ++i;
        }

        count = GameCanvas.readUnsignedShort(in);
        this.frameBoxes = new short[count << 3];
        this.frameSizes = new byte[count];
        this.frameOffsets = new short[count];
        short entryOffset = 0;
        // The total entry count across all frames comes next; each entry takes 4 bytes.
        this.frameEntries = new byte[GameCanvas.readUnsignedShort(in) << 2];
        i = 0;

        while (i < count) {
            //标志位：0x80、0x40 决定是否读取对应矩形
            int flags = GameCanvas.readUnsignedByte(in);
            int entryCount = GameCanvas.readUnsignedByte(in);
            this.frameSizes[i] = (byte) entryCount;
            // frameOffsets holds the number of the frame's first entry, not a byte position; with
            // frames of 3 and 2 entries, the second starts at entry 3, which is byte 12.
            this.frameOffsets[i] = entryOffset;
            int pos = entryOffset << 2;
            entryOffset = (short) (entryOffset + entryCount);
            // Converted to a byte count to copy the frame's 4-byte entries.
            entryCount <<= 2;

            while (--entryCount >= 0) {
                this.frameEntries[pos++] = GameCanvas.readSignedByte(in);
            }

            // Boxes whose flag is clear keep 0 in frameBoxes.
            if ((flags & 128) != 0) {
                this.frameBoxes[i << 3] = GameCanvas.readSignedByte(in);
                this.frameBoxes[(i << 3) + 1] = GameCanvas.readSignedByte(in);
                this.frameBoxes[(i << 3) + 2] = GameCanvas.readSignedByte(in);
                this.frameBoxes[(i << 3) + 3] = GameCanvas.readSignedByte(in);
            }

            if ((flags & 64) != 0) {
                this.frameBoxes[(i << 3) + 4] = GameCanvas.readSignedByte(in);
                this.frameBoxes[(i << 3) + 5] = GameCanvas.readSignedByte(in);
                this.frameBoxes[(i << 3) + 6] = GameCanvas.readSignedByte(in);
                this.frameBoxes[(i << 3) + 7] = GameCanvas.readSignedByte(in);
            }

            ++i;
        }

        count = GameCanvas.readUnsignedShort(in);
        this.sequenceLengths = new byte[count];
        this.sequenceData = new byte[count][];
        this.sequenceMotions = new byte[count];
        i = 0;

        while (i < count) {
            int length = GameCanvas.readUnsignedByte(in);
            this.sequenceLengths[i] = (byte) length;
            // Two bytes per sequence frame.
            this.sequenceData[i] = new byte[length << 1];
            GameCanvas.readBytes(in, this.sequenceData[i], 0, length << 1);
            this.sequenceMotions[i] = (byte) GameCanvas.readUnsignedByte(in);
            ++i;
        }

        int motionCount = GameCanvas.readUnsignedByte(in);
        // The stored count is one less than the number of records: a 2 in the stream reads 3
        // records, 12 ints.
        this.motions = new int[++motionCount << 2];
        i = 0;

        while (i < motionCount) {
            this.motions[i << 2] = in.readInt();
            this.motions[(i << 2) + 1] = in.readInt();
            this.motions[2 + (i << 2)] = in.readInt();
            this.motions[3 + (i << 2)] = in.readInt();
            ++i;
        }

    }

    /** 绘制一帧
     * @param mode  0 使用 image，否则使用 mask；有 frameCache 时作为其模式
     * @param frame 帧索引
     * @param x     位置x
     * @param y     位置y
     * @param flipX 水平翻转
     * @param flipY 垂直翻转
     * @param g Graphics
     */
    public final void paint(int mode, int frame, int x, int y, boolean flipX, boolean flipY, Graphics g) {
        byte[]  frameEntries = this.frameEntries;
        int     first        = this.frameOffsets[frame] << 2;
        int     last         = first + (this.frameSizes[frame] << 2);
        int     entry        = first;

        while (entry < last) {
            // An entry holds the module's low byte, then a byte whose top 3 bits are trans and low
            // 5 bits the high module bits, then signed x and y offsets. Bytes 0x10, 0x45 give
            // trans 2 and module 0x510, and module is then multiplied by 4 to index moduleData.
            int       trans       = (frameEntries[entry + 1] & 255) >> 5;
            int       module      = ((frameEntries[entry] & 255) + ((frameEntries[entry + 1] & 31) << 8)) << 2;
            int       moduleX     = this.moduleData[module]; //左上角x
            int       moduleY     = this.moduleData[module + 1]; //左上角y
            final int width;
            final int height;
            // Scaled with rounding down; scale 128 and width 40 give 20.
            if (this.scale != 256) {
                width = this.moduleData[module + 2] * this.scale >> 8;
                height = this.moduleData[module + 3] * this.scale >> 8;
            } else {
                width = this.moduleData[module + 2];
                height = this.moduleData[module + 3];
            }

            int drawX;
            int drawY;
            // Transforms below 4 keep width across and height down. A horizontal flip negates the
            // x offset and toggles trans bit 2; a vertical flip negates y and toggles bit 1.
            if (trans < 4) {
                if (flipX) {
                    if (this.scale != 256) {
                        drawX = x - (frameEntries[entry + 2] * this.scale >> 8);
                    } else {
                        drawX = x - frameEntries[entry + 2];
                    }
                    trans ^= 2;
                } else {
                    if (this.scale != 256) {
                        drawX = x + (frameEntries[entry + 2] * this.scale >> 8);
                    } else {
                        drawX = x + frameEntries[entry + 2];
                    }
                }

                if (flipY) {
                    if (this.scale != 256) {
                        drawY = y - (frameEntries[entry + 3] * this.scale >> 8);
                    } else {
                        drawY = y - frameEntries[entry + 3];
                    }
                    trans ^= 1;
                } else {
                    if (this.scale != 256) {
                        drawY = y + (frameEntries[entry + 3] * this.scale >> 8);
                    } else {
                        drawY = y + frameEntries[entry + 3];
                    }
                }

                // With bit 2 set, the offset marks the module's right edge: x 100, offset 10,
                // width 16 and flipX give drawX 90, then 74, spanning 74 to 90, the mirror of 110
                // to 126 about x.
                if ((trans & 2) != 0) {
                    drawX -= width;
                }

                if ((trans & 1) != 0) {
                    drawY -= height;
                }
            } else {
                // Rotated transforms (4 to 7) lay height across and width down.
                if (this.scale != 256) {
                    drawY = y + (frameEntries[entry + 3] * this.scale >> 8);
                } else {
                    drawY = y + frameEntries[entry + 3];
                }
                if (flipX) {
                    if (this.scale != 256) {
                        drawX = x - (frameEntries[entry + 2] * this.scale >> 8);
                    } else {
                        drawX = x - frameEntries[entry + 2];
                    }
                    // A horizontal flip swaps 4 with 5 and 6 with 7.
                    if (trans == 4) {
                        trans = 5;
                    } else if (trans == 5) {
                        trans = 4;
                    } else if (trans == 6) {
                        trans = 7;
                    } else if (trans == 7) {
                        trans = 6;
                    }
                } else {
                    if (this.scale != 256) {
                        drawX = x + (frameEntries[entry + 2] * this.scale >> 8);
                    } else {
                        drawX = x + frameEntries[entry + 2];
                    }
                }

                if (flipY) {
                    // Reflects the y position about y; toggling bit 2 then swaps 4 with 6 and 5
                    // with 7.
                    drawY = y - (drawY - y);
                    trans ^= 2;
                }

                // Shifts the anchor by the rotated size, as the bit tests above do: 5 moves left
                // by height, 6 up by width, 7 both.
                if (trans != 4) {
                    if (trans == 5) {
                        drawX -= height;
                    } else if (trans == 6) {
                        drawY -= width;
                    } else if (trans == 7) {
                        drawX -= height;
                        drawY -= width;
                    }
                }
            }

            int left;
            int top;
            int right;
            int bottom;
            // Screen box of the module, with sides swapped for rotated transforms.
            if (trans < 4) {
                left = drawX;
                top = drawY;
                right = drawX + width;
                bottom = drawY + height;
            } else {
                left = drawX;
                top = drawY;
                right = drawX + height;
                bottom = drawY + width;
            }
            //限制在 240x272 的屏幕范围内
            if (right > 240) {
                right = 240;
            }
            if (bottom > 272) {
                bottom = 272;
            }

            // 绘制到 GameCanvas.graphics 时顶部保留48像素
            final int minClip = GameCanvas.graphics == g ? 48 : 0;

            // Only top is raised; left is not clamped. The draw is skipped when the box lies
            // wholly outside the clipped area.
            if (minClip > 0) {
                if (top < minClip) top = minClip;
            } else {
                if (top < 0) top = 0;
            }

            if (right > 0 && bottom > minClip && right - left > 0 && bottom - top > 0) {
                // The clip is the module's box, and it stays set on g after paint returns.
                g.setClip(left, top, right - left, bottom - top);

                if (this.frameCache != null) {
                    if (mode == 0) {
                        this.frameCache.setMode(0);
                    } else {
                        this.frameCache.setMode(mode);
                    }

                    // Passes the module number as the cache frame number, so the cache holds one
                    // entry per module.
                    this.frameCache.drawFrame(g, module >> 2, drawX, drawY, trans, Graphics.TOP | Graphics.LEFT, 0);
                } else if (trans == 0) {
                    final Image source = mode == 0 ? this.image : this.mask;
                    if (source != null) {
                        g.drawImage(source, drawX - moduleX, drawY - moduleY, Graphics.TOP  | Graphics.LEFT);
                    }
                } else if (mode == 0) {
                    // Other transforms copy only the module's region, from image here or from mask
                    // below.
                    GameCanvas.drawRegion(this.image, moduleX, moduleY, width, height, trans, drawX, drawY, Graphics.TOP  | Graphics.LEFT);
                } else {
                    GameCanvas.drawRegion(this.mask, moduleX, moduleY, width, height, trans, drawX, drawY, Graphics.TOP  | Graphics.LEFT);
                }
            }

            entry += 4;
        }

    }



}
