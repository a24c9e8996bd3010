/*
 * Caches decoded animation frames as images in a fixed pool of slots, and draws them. drawFrame
 * looks a frame up by its number plus the instance's offsets. On a miss it takes the next slot
 * from a rotating free list, evicts whatever frame that slot held, run-length decodes the pixels
 * and builds an RGB image. When mode is above 15 it instead transforms the pixels and draws them
 * at once without caching. All pool tables are static and shared by every instance, so initPool
 * must build pool 0 before any drawing, and resetPool places an instance's frames within those
 * shared tables.
 */
package animation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.effect.GameCanvas;
import app.effect.TraceLog;

/**
 * 动画帧缓存
 */
public final class FrameCache {
    private static int[] lastIndex;
    /**
     * Counts cache misses that built a frame; it rises once per miss, not once per retry inside
     * the loop.
     */
    private static int   createCount;
    /**
     * Scratch space for the rotation step; it grows to w*h when a larger frame arrives and is kept
     * for later calls.
     */
    private static int[] pixelBuffer;

    static {
        pixelBuffer = new int[4];
        lastIndex = new int[1];
    }

    private              int   frameOffset;  //帧缓存结余偏移
    /**
     * Modes above 15 bypass the cache and draw straight from pixels; 15 and below use the slot
     * pool. Only setMode changes it.
     */
    private              int   mode;
    private              int   offset;       //帧缓存开始偏移
    /**
     * Selects which of the four per-pool tables the instance uses; resetPool sets it to 0, the
     * only pool initPool builds.
     */
    private              int   poolSlot;
    private static Image[][]   images       = new Image[4][];  //缓存图像 [缓存池][帧编号]
    private static short[][]   imageKeys    = new short[4][];  //图像帧编号 Image索引
    private static int[]       maxFrames    = new int[4];      //最大帧数量
    private static int[]       poolCapacity = new int[4];      //缓存池容量大小
    private static short[][]   frameIndexes = new short[4][];  //存放动画单帧的索引 image index
    private static short[][]   nextLinks    = new short[4][];  //下一个索引
    private static short[][]   prevLinks    = new short[4][];  //上一个索引
    /**
     * Slot the next miss will take in each pool; initPool starts it at the last slot and every
     * miss moves it along nextLinks.
     */
    private static int[]       freeHead     = new int[4];
    /**
     * Size of the frame being drawn, set by each drawFrame call and shared by all instances.
     */
    private static int         width;
    private static int         height;
    /**
     * Shared output of decodeFrame for frames of at most 4 pixels, so the next small decode
     * overwrites it.
     */
    private        static int[]       tempBuffer = new int[4];

    public final void drawFrame(Graphics g, int frameNo, int x, int y, int trans, int anchor, int index) {

        // Each frame has two bytes in the size table, width then height, both read unsigned; frame
        // 3 uses bytes 6 and 7.
        width = (((byte[]) null)[frameNo << 1] & 255);
        height = (((byte[]) null)[(frameNo << 1) + 1] & 255);
        // The cache key is pos + frameOffset, so instances with different frameOffset values keep
        // separate entries in the shared arrays.
        int pos = frameNo + this.offset;
        // 缓存中没有该帧图像时生成
        if (images[poolSlot][pos + frameOffset] == null) {
            createCount++;
            new StringBuffer().append(" modules :  ").append(0).append(", frame id ").append(frameNo).toString();

            // Declared outside the loop so a retry after an exception reuses pixels that were
            // already decoded instead of decoding again.
            int[] pixels = null;
            // Repeats until one attempt finishes without an exception; in cache mode each retry
            // takes a further slot and so evicts another cached image first.
            while (true) {
                int idx = 0;
                // mode <= 15 时使用内部缓存
                if (mode <= 15) {
                    //获取内部缓存可使用的图像帧索引
                    idx = freeHead[poolSlot];
                    //获取可使用动画帧图像索引
                    short imgIndex = imageKeys[poolSlot][idx];
                    //如果可用图像帧已经被使用则将其释放
                    if (imgIndex >= 0) {
                        // Dropping the reference evicts the old frame; its images entry becomes
                        // null, so the next request for it is a miss again.
                        images[poolSlot][imgIndex] = null;
                    }
                    //将内部缓存图像索引和动画图像索引映射
                    imageKeys[poolSlot][idx] = (short) (pos + frameOffset);
                    // 空闲表头移到下一个
                    freeHead[poolSlot] = nextLinks[poolSlot][idx];
                }
                try {
                    if (pixels == null) {
                        //解码帧像素
                        pixels = decodeFrame(frameNo, width * height);
                    }
                    // In this mode nothing is stored, so images stays null for the frame and every
                    // call decodes and draws it again.
                    if (mode > 15) {
                        // 变换像素后直接绘制
                        pixels = transformPixels(trans, pixels, width, height);
                        GameCanvas.directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 8888);
                    } else {
                        //生成动画图像
                        images[poolSlot][pos + frameOffset] = Image.createRGBImage(pixels, width, height, true);
                    }
                } catch (Exception e) {
                    TraceLog.traceWithMemory(new StringBuffer().append("Create module Exception ! animation: .  modules :  ").append(0).append(", frame id: ").append(frameNo).append(", size: ").append(width * height).toString());
                    TraceLog.traceException(e);
                    continue;
                }

                //建立内部缓存索引和animation里Image索引关系
                frameIndexes[poolSlot][pos + frameOffset] = (short) idx;
                break;
            }
        }

        //绘制帧图像
        if (g != null && mode < 15) {
            GameCanvas.drawRegion(images[poolSlot][pos + frameOffset], 0, 0, width, height, trans, x, y, Graphics.TOP  | Graphics.LEFT);
        }

    }

    /** 按 trans 对像素做镜像/旋转
     */

    private static int[] transformPixels(int trans, int[] pixels, int width, int height) {
        int modelRotation = 0;
        int[] srcArray = pixels;
        int[] destArray = pixels;
        int w = width;
        int h = height;
        if (trans < 4) {
            int flags = 0;
            flags ^= (trans & 2) != 0 ? 1 : 0;
            flags ^= (trans & 1) != 0 ? 2 : 0;
            modelRotation |= flags;
        } else if (trans == 5) {
            modelRotation |= 4;
        } else if (trans == 7) {
            modelRotation |= 5;
        }else if (trans == 6) {
            modelRotation |= 7;
        } else if (trans == 4) {
            modelRotation |= 6;
        } else if (trans == 3) {
            modelRotation |= 3;
       } else if (trans == 1) {
           modelRotation |= 2;
       }


        //水平镜像
        if ((modelRotation & 1) != 0) {
            // Swaps pixels from both ends of each row toward the middle; for a row a b c, a and c
            // swap and b stays, giving c b a.
            int start = 0;
            for (int y = 0; y < height; ++y) {
                int end = start + (width - 1);

                for (int x = start; x < end; --end) {
                    int temp = srcArray[x];
                    destArray[x] = srcArray[end];
                    srcArray[end] = temp;
                    ++x;
                }
                start += width;
            }
        }

        //垂直镜像
        if ((modelRotation & 2) != 0) {
            // A one-row buffer lets the top and bottom rows swap with three copies; the rows meet
            // in the middle, so an odd middle row stays put.
            int[] temp = new int[w];
            int top = 0;
            for (int bottom = (h - 1) * w; top < bottom; bottom -= w) {
                System.arraycopy(srcArray, top, temp, 0, w);
                System.arraycopy(srcArray, bottom, destArray, top, w);
                System.arraycopy(temp, 0, destArray, bottom, w);
                top += w;
            }
        }

        int lastRow;
        //旋转
        if ((modelRotation & 4) != 0) {
            // Writes the image's columns one after another, each read from the bottom row upward,
            // which is a clockwise quarter turn: for w=2, h=3 with rows a b / c d / e f the output
            // is e c a f d b, rows e c a / f d b of a 3-wide, 2-tall image.
            if (pixelBuffer.length < w * h) {
                pixelBuffer = new int[w * h];
            }
            lastRow = w * (h - 1);
            int out = 0;

            for (int i = 0; i < w; ++i) {
                int src = lastRow + i;

                for (int j = 0; j < h; ++j) {
                    pixelBuffer[out++] = srcArray[src];
                    src -= w;
                }
            }

            // The rotated result is copied back over the input, so the returned array now holds
            // rows h pixels wide.
            System.arraycopy(pixelBuffer, 0, destArray, 0, w * h);
        }

        return destArray;
    }

    /**
     * 解码帧像素，按游程填充颜色
     * @return 像素数组
     */
    private int[] decodeFrame(int frameIndex, int length) {
        int count = 0;
        // Frames larger than 4 pixels get their own array; smaller ones reuse the shared
        // tempBuffer.
        int[] pixels = length > 4 ? new int[length]    : tempBuffer;
        if(length > 4)TraceLog.trace("size > TEMP_BUFFER_SIZE(4) : " + length);
        // Start of this frame's encoded run data, looked up by frame index.
        int srcIndex = ((int[]) null) [frameIndex];

        //设置像素色彩（绘制）
        while (count < length) {
            // A run byte holds the length minus one and is read unsigned, so 0 gives one pixel and
            // 255 gives 256.
            int run = (((byte[]) null) [srcIndex] & 255) + 1;
            byte colorIndex = ((byte[]) null) [srcIndex++];
            int colorValue = ((int[]) null) [0];
            // Writes run copies of the colour and advances count; decoding stops once count
            // reaches length.
            while (--run >= 0) {
                pixels[count++] = colorValue;
            }
        }
        return pixels;
    }

    /**
     * 设置动画模式应用（普通和像素）
     * @param mode
     * @return 模式是否改变
     */
    public final boolean setMode(int mode) {
        // Asking for the current mode leaves offset alone and reports no change.
        if (this.mode == mode) {
            return false;
        } else {
            this.mode = mode;
            // offset is reset to 0 whenever the mode changes.
            this.offset = 0 * (this.mode & 0xf);
            return true;
        }
    }

    /**
     * 缓存初始大小（总是初始化第0个缓存池）
     * @param id  未使用
     * @param poolSize  pool size
     */
    public static void initPool(int id, int poolSize) {
        // A non-positive poolSize keeps the capacity from an earlier call; the assert then
        // requires that some capacity exists.
        if (poolSize > 0) {
            poolCapacity[0] = poolSize;
        }
        TraceLog.assertTrue((poolSize = poolCapacity[0]) > 0, "poolSize <= 0.");
        // Only pool 0 is built: images and frameIndexes are sized by maxFrames[0], and the slot
        // tables by the capacity.
        imageKeys[0] = new short[poolSize];
        images[0] = new Image[maxFrames[0]];
        frameIndexes[0] = new short[maxFrames[0]];
        nextLinks[0] = new short[poolSize];
        prevLinks[0] = new short[poolSize];
        int i = 0;
        int pool = 0;
        if (images[pool] != null) {
            for (i = 0; i < images[pool].length; ++i) {
                images[pool][i] = null;
            }
        }
        if (imageKeys[pool] != null) {
            for (i = 0; i < imageKeys[pool].length; ++i) {
                // -1 marks a slot holding no frame, so the first use of each slot evicts nothing.
                imageKeys[pool][i] = -1;
            }
        }

        int length = poolCapacity[pool];
        // The first miss takes the last slot.
        freeHead[pool] = length - 1;
        if (frameIndexes[pool] != null) {
            for (i = 0; i < maxFrames[pool]; ++i) {
                // -1 means the frame has no slot yet.
                frameIndexes[pool][i] = -1;
            }
        }

        if (length > 0) {
            short j = 0;
            if (prevLinks[pool] != null) {
                // prevLinks holds the reverse order: slot j points to j+1 and the last slot points
                // back to 0.
                for (prevLinks[pool][length - 1] = j; j < length - 1; ++j) {
                    prevLinks[pool][j] = (short) (j + 1);
                }
            }

            j = (short) (length - 1);
            if (nextLinks[pool] != null) {
                // nextLinks makes slot j point to j-1 and slot 0 wrap to the last slot, so slots
                // are taken in a fixed rotation. With capacity 3 the order is 2, 1, 0, 2 and so
                // on, and each new frame evicts the one cached longest ago.
                for (nextLinks[pool][0] = j; j > 0; --j) {
                    nextLinks[pool][j] = (short) (j - 1);
                }
            }

        }
    }

    /**
     * Points the instance at pool 0 and sets frameOffset to maxFrames[0], so its cache keys begin
     * after the frames counted so far; maxFrames and poolCapacity are written back unchanged.
     */
    public final void resetPool(int i) {
        this.poolSlot = 0;
        this.frameOffset = maxFrames[this.poolSlot];
        int frames = maxFrames[this.poolSlot];
        int frameLength = ((Object[]) null).length;
        maxFrames[this.poolSlot] = frames + 0;
        int capacity = poolCapacity[this.poolSlot];
        int capacityLength = ((Object[]) null).length;
        poolCapacity[this.poolSlot] = capacity + 0;
    }


}
