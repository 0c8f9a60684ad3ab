/*
 * Loads a per-language set of glyph images and attributes into static parallel arrays, and draws
 * and measures text with the device's small system font. loadFont asks updateLocale for the
 * current language's resource path and letter ranges, and reads the resource only when that path
 * has changed. readFont fills the glyph images through ImageRenderer.readFrame, then fills each
 * glyph's attributes from tagged records. drawString, drawChars and stringWidth take their widths
 * from the static font's character widths, and drawString copies text into a shared char buffer
 * first. All state is static, so one font set is held at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Number of glyph slots, read as the first short of the resource; it sizes every per-glyph
     * array.
     */
    private static int glyphCount;
    private static Image[] glyphImages;
    /**
     * Per slot, the frame count that readFrame recorded for an image entry; readFont steps through
     * the slots by this value and copies attributes across it.
     */
    private static byte[] glyphSpans;
    /**
     * Code-point bounds of the upper- and lower-case ranges; these are defaults that updateLocale
     * overwrites on every call.
     */
    private static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    /**
     * Span is end minus start, e.g. 90 - 65 = 25; updateLocale recomputes both spans because this
     * initializer runs only once.
     */
    private static int upperSpan = upperEnd - upperStart;
    private static int lowerSpan = lowerEnd - lowerStart;
    private static byte[] kerningData;
    private static char[][] glyphText;
    private static byte[] glyphMode;
    private static byte[] glyphWidth;
    private static byte[] glyphAdvance;
    private static byte[] glyphPadding;
    private static byte[] glyphOffset;
    private static byte[][] glyphData;
    private static boolean[] glyphEnabled;
    private static boolean[] glyphFlipped;
    private static byte[] glyphHeight;
    private static byte[] glyphBaseline;
    /**
     * Path of the last chosen resource; it is null until the first updateLocale call, so that
     * first call always reports a change.
     */
    private static String resourcePath;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Reused by drawString so it need not allocate per call; it grows to the longest string seen
     * and never shrinks.
     */
    private static char[] textBuffer = new char[64];

    /**
     * The class argument only supplies getResourceAsStream. Any exception while reading is caught
     * and ignored, which leaves whatever arrays readFont had already replaced.
     */
    protected static void loadFont(Class type)
    {
        if(updateLocale())
        {
            // The path starts with '/', so it is resolved from the root of the class path rather
            // than relative to the class's package.
            InputStream input = type.getResourceAsStream(resourcePath);
            
            try
            {
                DataInputStream data;
                readFont(data = new DataInputStream(input));
                data.close();
            }
            catch (Exception ex)
            {
            }
            finally
            {
                // Closing here runs even when reading threw. If the resource is missing, input is
                // null: the first read and this close both throw NullPointerException, and both
                // are caught.
                try
                {
                    input.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Picks the resource path and letter ranges for GameCanvas's current language, and returns
     * true only when the path differs from the one stored by the previous call.
     */
    private static boolean updateLocale()
    {
        String lang;
        String fontPath;
        
        // The code is lower-cased first, so "EL" and "el" select the same font; any code other
        // than the two tested falls to the default path.
        if ((lang = GameCanvas.langCodes[GameCanvas.langIndex].toLowerCase()).equals("el"))
        {
            fontPath = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        }
        else if (lang.equals("ru"))
        {
            fontPath = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        }
	else
        {
            fontPath = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }

        // Recomputed here so the spans match the new bounds, e.g. 1103 - 1072 = 31 for the second
        // branch.
        upperSpan = upperEnd - upperStart;
        lowerSpan = lowerEnd - lowerStart;
        boolean changed;

        // changed is recorded whether or not images exist; the slots are nulled only when the path
        // changed and a non-empty array is present, which drops references to the previous font's
        // images.
        if (changed = !fontPath.equals(resourcePath)) if (glyphImages != null && glyphImages.length > 0)
        {
            for (int i = glyphImages.length - 1; i > -1; --i)
            {
                glyphImages[i] = null;
            }
        }

        // Stored even when unchanged, because the next call compares against it.
        resourcePath = fontPath;
        return changed;
    }

    /**
     * Stream order: glyph count, image entries, two ignored strings, a kerning block, two ignored
     * shorts, then one record group per image entry.
     */
    private static void readFont(DataInputStream stream) throws IOException
    {
        // loadFont has just stored the path, so this call returns false and only re-applies the
        // bounds.
        updateLocale();
        glyphImages = new Image[glyphCount = stream.readShort()];
        glyphSpans = new byte[glyphCount];

        // readFrame writes the frame count of the entry it decoded at glyphSpans[i], and the loop
        // skips that many slots; e.g. a 3-frame entry at slot 4 fills slots 4 to 6, and the next
        // entry starts at 7.
        for (int i = 0; i < glyphCount; i += glyphSpans[i])
        {
            ImageRenderer.readFrame(stream, glyphImages, glyphSpans, i, -1, false);
        }

        stream.readUTF();
        stream.readUTF();

        // A zero length still allocates an empty array, and the readFully call is skipped.
        if ((kerningData = new byte[stream.readShort()]).length > 0)
        {
            stream.readFully(kerningData, 0, kerningData.length);
        }

        stream.readShort();
        glyphText = new char[glyphCount][];
        glyphWidth = new byte[glyphCount];
        glyphMode = new byte[glyphCount];
        glyphAdvance = new byte[glyphCount];
        glyphPadding = new byte[glyphCount];
        glyphOffset = new byte[glyphCount];
        glyphEnabled = new boolean[glyphCount];
        glyphFlipped = new boolean[glyphCount];
        glyphData = new byte[glyphCount][];
        glyphBaseline = new byte[glyphCount];
        glyphHeight = new byte[glyphCount];
        stream.readShort();

        for (int i = 0; i < glyphCount; ++i)
        {
            // Read before the loop body, because the copying loop below moves i forward.
            int span = glyphSpans[i];
            String text = stream.readUTF();
            glyphText[i] = text.toCharArray();
            // Reset for each glyph, because every tagged record is optional.
            glyphEnabled[i] = false;
            glyphData[i] = null;
            glyphBaseline[i] = 0;

            // Each record is a tag byte followed by a value whose type depends on the tag: 0
            // boolean; 2, 3, 4, 5, 6 and 8 one byte; 7 a byte treated as a flag; 1 a
            // length-prefixed block. A tag outside these reads no value.
            for (int count = stream.readShort(); --count >= 0;)
            {
                switch (stream.readByte())
                {
                    case 2:
                        glyphBaseline[i] = stream.readByte();
                        break;

                    case 0:
                        glyphEnabled[i] = stream.readBoolean();
                        break;

                    case 8:
                        glyphHeight[i] = stream.readByte();
                        break;

                    case 5:
                        glyphAdvance[i] = stream.readByte();
                        break;

                    case 6:
                        glyphPadding[i] = stream.readByte();
                        break;

                    case 3:
                        glyphOffset[i] = stream.readByte();
                        break;

                    case 7:
                        glyphFlipped[i] = stream.readByte() != 0;
                        break;

                    case 1:
                        short length = stream.readShort();
                        glyphData[i] = new byte[length];
                        if (length > 0)
                        {
                            stream.readFully(glyphData[i]);
                        }

                        // The width is the sum of block bytes 3 and 4, e.g. 10 and 2 give 12, so a
                        // block needs at least five bytes.
                        glyphWidth[i] = (byte)(glyphData[i][3] + glyphData[i][4]);
                        break;

                    case 4:
                        glyphWidth[i] = stream.readByte();
                }
            }

            if (glyphHeight[i] <= 0)
            {
                // Without a positive height record, the height falls back to byte 2 of the data
                // block, so a glyph lacking both needs tag 1 to have been read.
                glyphHeight[i] = glyphData[i][2];
            }

            // glyphs sharing one image repeat the attributes of the first one
            while (span > 1)
            {
                --span;
                // This advances the outer loop's own index, so after a group the for loop's ++i
                // lands on the next image entry; e.g. span 3 at slot 4 copies into slots 5 and 6
                // and resumes at 7.
                i++;
                glyphText[i] = glyphText[i - 1];
                glyphWidth[i] = glyphWidth[i - 1];
                glyphMode[i] = glyphMode[i - 1];
                glyphEnabled[i] = glyphEnabled[i - 1];
                glyphData[i] = glyphData[i - 1];
                glyphBaseline[i] = glyphBaseline[i - 1];
                glyphHeight[i] = glyphHeight[i - 1];
                glyphAdvance[i] = glyphAdvance[i - 1];
                glyphPadding[i] = glyphPadding[i - 1];
                glyphOffset[i] = glyphOffset[i - 1];
                glyphFlipped[i] = glyphFlipped[i - 1];
            }
        }
    }

    /**
     * Adds the font's width for each of the first count characters, starting at index 0; e.g.
     * characters of width 5, 6 and 5 give 16.
     */
    private static int measureText(char[] chars, int offset, int count)
    {
        int width = 0;

        for (int k = 0; k < count; k++)
        {
            char ch = chars[k];
            width += font.charWidth(ch);
        }

        return width;
    }

    public static int getFontHeight()
    {
        return font.getHeight();
    }

    /**
     * Shifts the anchor point to a top-left origin using the measured width and the font height,
     * then draws each character and advances x by its width. The colored flag chooses between the
     * two colors set below.
     */
    public static void drawChars(char[] chars, boolean colored, int start, int length, int x, int y, int align)
    {
        ImageRenderer.graphics.setFont(font);
        if ((align & Graphics.RIGHT) != 0)
        {
            // Right anchor: x moves left by the full width, e.g. width 40 at x 100 starts drawing
            // at 60.
            x -= measureText(chars, 0, length);
        }
        else if ((align & Graphics.HCENTER) != 0)
        {
            // Horizontal centering moves x left by half the width, rounded down, e.g. 41 moves it
            // by 20.
            x -= measureText(chars, 0, length) / 2;
        }

        if ((align & Graphics.BOTTOM) != 0)
        {
            y -= font.getHeight();
        }
        else if ((align & Graphics.VCENTER) != 0)
        {
            // Vertical centering moves y up by half the font height, using >> 1.
            y -= font.getHeight() >> 1;
        }

        ImageRenderer.graphics.setColor(colored ? 16711680 : 11978959);

        for (int k = 0; k < length + 0; k++)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), matching the origin computed
            // above.
            ImageRenderer.graphics.drawChar(chars[k], x, y, 20);
            char ch = chars[k];
            x += font.charWidth(ch);
        }
    }

    /**
     * Copies the text into the shared buffer and draws it; the colored flag is true only when the
     * text equals the literal compared here.
     */
    public static void drawString(int unused, String text, int x, int y, int align)
    {
        int length = text.length();
        if (textBuffer.length < length)
        {
            textBuffer = new char[length];
        }

        text.getChars(0, length, textBuffer, 0);
        drawChars(textBuffer, text.equals("\u66f4\u591a\u6e38\u620f"), 0, length, x, y, align);
    }

    /**
     * Sums the widths of the first count characters from index 0, then subtracts glyphBaseline[1];
     * e.g. a sum of 30 with a stored 2 gives 28. This requires readFont to have filled at least
     * two slots.
     */
    public static int stringWidth(int kind, char[] chars, int offset, int count) {
        if (0 > chars.length) return 0;
        int width = 0;
        for (int k = 0; k < count; k++) {
            char ch = chars[k];
            width += font.charWidth(ch);
        }
        return width - glyphBaseline[1];
    }
}
