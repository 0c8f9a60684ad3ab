/*
 * Static image-loading and drawing helpers built around one shared Graphics, plus the game's start
 * and exit hooks. startGame creates the display, the canvas and the game engine the first time it
 * runs. readFrame and readImage read length-prefixed encoded image data from a DataInputStream and
 * turn it into Images with Image.createImage. A multi-frame entry is stored as one base block
 * followed by a byte-patch list for each later frame. Every draw method paints into the static
 * graphics field, which this class never assigns, so it must be set before any drawing; nextRandom
 * and rethrow are standalone utilities.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRenderer extends BaseRenderer
{
    public static boolean enabled = true;
    /**
     * Package-visible target for every draw call here; BitmapFont and TileMap also paint through
     * it.
     */
    static Graphics graphics;
    private static Display display;
    public static Image[] images;
    /**
     * Parallel to images and sized with it by allocateImages.
     */
    public static byte[] frameFlags;
    public static ImageRenderer instance;
    private static GameCanvas screen;
    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    private static long seed = System.currentTimeMillis();

    public final void setEnabled(boolean value)
    {
        enabled = value;
    }
    
    /**
     * instance is stored on every call, but the display, canvas and engine are built only while
     * display is null, so a repeated call never creates a second canvas. The canvas exists before
     * GameScreen receives it, and it is made current before its loop starts.
     */
    public final void startGame() {
	instance = this;

	if (display == null) {
	    display = DeviceManager.getDisplay();
	    screen = new TrickGame(this);
            GameCanvas.gameEngine = new GameScreen(screen);
	    screen.setFullScreenMode(true);
	    display.setCurrent(screen);
            screen.startLoop();
	}
        
    }

    public final void onHide()
    {
        if(screen != null) screen.hideNotify();
    }

    public final void requestExit()
    {
        // screen stays null until startGame has run, so calling this earlier throws
        // NullPointerException; the effect matches exitGame.
        screen.runState = -1;
    }
    
    public static void exitGame() {
        screen.runState = -1;
    }

    public static final void allocateImages(int count)
    {
        // Replaces both arrays, so all earlier images are dropped, and the flag array always
        // matches the image array's length.
        frameFlags = new byte[(images = new Image[count]).length];
    }

    public static final int imageHeight(int index)
    {
        return images[index].getHeight();
    }

    /**
     * Entry layout: a header byte, a short size, size bytes of base data, then, if header bit 2 is
     * set, a frame count and one patch list for each frame after the first. A negative frame
     * decodes every frame into consecutive slots starting at index; a frame of 0 or more decodes
     * only that frame and skips the remaining lists, so the stream always ends after the whole
     * entry.
     */
    public static final void readFrame(DataInputStream stream, Image[] images, byte[] flags, int index, int frame, boolean shared)
    {
        try
        {
            short flagBits = 0;
            byte header = stream.readByte();
            short size = stream.readShort();
            int singleFrame = 0;

            // Without the multi-frame bit there is exactly one frame and no patch lists, and a
            // requested -1 is forced to 0.
            if ((header & 2) == 0)
            {
                singleFrame = 1;
                frame = 0;
            }
            
            // An empty entry returns before reading anything further and leaves flags[index]
            // unchanged.
            if(size == 0) return;

            byte[] data = new byte[size];
            stream.readFully(data);
            short frameCount = 1;

            if (singleFrame == 0)
            {
                frameCount = stream.readShort();
            }

            if (frame < 0)
            {
                // decode every frame: each one is the base data with byte patches applied
                int slot = index;
                // The copy is reset from the base data for every frame, so each frame is the base
                // plus only its own patches, not the previous frame's.
                byte[] copyData = new byte[size];

                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
                {
                    // Frame n sets bit n + 8, e.g. frame 2 sets bit 10.
                    flagBits |= 1 << frameIndex + 8;
                    System.arraycopy(data, 0, copyData, 0, data.length);

                    if (frameIndex > 0)
                    {
                        int count;
                        // A count byte of 0 is an escape: the real count follows as a short, which
                        // allows more than 255 patches.
                        if ((count = stream.readByte() & 255) == 0)
                        {
                            count = stream.readShort();
                        }

                        for (int k = 0; k < count; k++)
                        {
                            // Each patch takes three bytes, a short offset and then the new byte
                            // value; skipBytes(skip * 3) below relies on this size.
                            copyData[stream.readShort()] = stream.readByte();
                        }
                    }

                    // Only empty slots are decoded; a filled slot keeps its image, but its patches
                    // have still been consumed from the stream.
                    if (images[slot] == null)
                    {
                        images[slot] = Image.createImage(copyData, 0, copyData.length);
				        try {
					    Thread.sleep(50);
				        } catch (InterruptedException e) {
				        }
                    }

                    slot++;
                }
            }
            else
            {
                int step = 0;

                if (frame > 0)
                {
                    // Skips the lists of frames 1 to frame - 1. E.g. frame 3: step 1 and step 2
                    // are skipped, and the loop exits with step 3, so frame 3's list is read next.
                    while (++step < frame)
                    {
                        int skip;
                        if ((skip = stream.readByte() & 255) == 0)
                        {
                            skip = stream.readShort();
                        }

                        stream.skipBytes(skip * 3);
                    }

                    int patchCount;
                    if ((patchCount = stream.readByte() & 255) == 0)
                    {
                        patchCount = stream.readShort();
                    }

                    for (int k = 0; k < patchCount; k++)
                    {
                        // Patches go straight into data because only one frame is built.
                        data[stream.readShort()] = stream.readByte();
                    }
                }

                flagBits = (short)(0 | (1 << (frame + 8)));
                // With shared set, frame n goes to slot index + n; otherwise any requested frame
                // goes to slot index. In both cases an image is created only if the target slot is
                // empty.
                if ((shared && (images[index + frame] == null)) || (!shared && (images[index] == null)))
                {
                    Image image = Image.createImage(data, 0, data.length);
				    try {
					    Thread.sleep(50);
				    } catch (InterruptedException e) {
				    }
                    if (shared)
                    {
                        images[index + frame] = image;
                    }
                    else
                    {
                        images[index] = image;
                    }
                }

                // Continues from the requested frame and skips every later list; e.g. frame 0 of 5
                // frames skips lists 1 to 4.
                while (++step < frameCount)
                {
                    int skip;
                    if ((skip = stream.readByte() & 255) == 0)
                    {
                        skip = stream.readShort();
                    }

                    stream.skipBytes(skip * 3);
                }
            }

            // The frame count is stored at index even when the frames went to other slots, and
            // header bit 4 adds 128 to it.
            flags[index] = (byte)frameCount;
            flags[index] |= flagBits;

            if ((header & 4) != 0)
            {
                flags[index] |= 128;
            }

        }
        catch (Throwable thrown)
        {
            // The original throwable, IOException included, propagates unchanged even though this
            // method declares none.
            throw rethrow(thrown);
        }
    }

    /**
     * Reads a header byte (ignored), a short size and the image data. When index is 0 or more, the
     * slot is cleared first, so it stays null if the size is not positive or the read fails.
     * Returns null when the size is not positive.
     */
    public static final Image readImage(DataInputStream stream, int index)
    {
        try
        {
            Image image = null;

            if (index >= 0)
            {
                images[index] = null;
            }

            stream.readByte();
            short size;
            if ((size = stream.readShort()) > 0)
            {
				
                byte[] bytes = new byte[size];
                stream.readFully(bytes, 0, size);
                image = Image.createImage(bytes, 0, size);
				    try {
					    Thread.sleep(50);
				    } catch (InterruptedException e) {
				    }

                if (index >= 0)
                {
                    images[index] = image;
                }
            }
            
            return image;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static final void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImageIndex(int index, int x, int y, int anchor)
    {
        graphics.drawImage(images[index], x, y, anchor);
    }

    public static final void drawImageFrame(int index, int x, int y, int cols, int rows, int col, int row)
    {
        drawTileRegion(images[index], x, y, cols, rows, col, row);
    }

    /**
     * Treats the image as a cols by rows grid and copies one cell, untransformed, to the top-left
     * at (x, y). Cell sizes use integer division, e.g. a 100x20 image with 10 columns and 1 row
     * gives 10x20 cells, and column 3 starts at source x 30.
     */
    private static void drawTileRegion(Image image, int x, int y, int cols, int rows, int col, int row)
    {
        int cellW = image.getWidth() / cols;
        int cellH = image.getHeight() / rows;
        graphics.drawRegion(image, col * cellW, row * cellH, cellW, cellH, 0, x, y, 20);
    }

    /**
     * Draws digits right to left with a 1-pixel gap; digit width is the image width / 10. Once the
     * value reaches 0, the remaining places draw as zeros, e.g. 42 in 4 places draws 0042, and
     * the places of a negative value stay blank. The return value sits 1 pixel left of the
     * leftmost digit: width 80 (8 px digits), right 100, 3 places gives 73.
     */
    public static final int drawDigits(Image image, int value, int digits, int right, int y, int unusedA, int unusedB, boolean unusedFlag)
    {
        int digitWidth = image.getWidth() / 10;
        int cursor = right - digitWidth;

        for (int i = 0; i < digits; i++)
        {
            int digit = 10;
            if (value > 0)
            {
                digit = value % 10;
            }
            else if (value == 0)
            {
                digit = 0;
            }

            if (digit < 10)
            {
                drawTileRegion(image, cursor, y, 10, 1, digit, 0);
            }
            cursor -= digitWidth + 1;
            value /= 10;
        }

        return cursor + digitWidth;
    }

    public static final void drawRegion(Image image, int unusedA, int unusedB, int srcX, int unusedC, int width, int height, int unusedD)
    {
        // Copies a width by height strip starting at (srcX, 0) to the top-left corner of the
        // current graphics; all the other coordinate parameters are ignored.
        graphics.drawRegion(image, srcX, 0, width, height, 0, 0, 0, 20);
    }

    /**
     * Reads a short count followed by that many UTF strings; a negative count throws
     * NegativeArraySizeException.
     */
    public static final String[] readStrings(DataInputStream stream) throws IOException
    {
        short count;
        String[] strings = new String[count = stream.readShort()];

        for (int i = 0; i < count; i++)
        {
            strings[i] = stream.readUTF();
        }

        return strings;
    }

    // 48-bit linear congruential generator
    public static int nextRandom(int bits)
    {
        // The mask 2^48 - 1 keeps the state to 48 bits, and the shift by 48 - bits returns its top
        // bits; e.g. bits 16 gives a value from 0 to 65535.
        return (int)((seed = (seed * 25214903917L + 11L) & 281474976710655L) >>> 48 - bits);
    }

    // lets checked exceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The generic cast is erased and checks nothing at runtime. Callers infer T as an
        // unchecked type, and the RuntimeException return type lets them write "throw rethrow(x)",
        // although this method never returns normally.
        throw (T) thrown;
    }
}
