package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A bitmap font for printable ASCII. The .bin holds the line height (byte), the colour (int
 * 0xRRGGBB), then for each character 32..126 its width (byte) and one short a pixel row, bit x
 * lighting column x.
 */
public final class FontLoader {

    private static FontLoader loaded;
    public int lineHeight;
    private int colour;
    private byte[] widths = new byte[95];
    private short[] rows;

    static void load(String path)
        throws IOException
    {
        DataInputStream in = new DataInputStream(FontLoader.class.getResourceAsStream(path));
        FontLoader font = new FontLoader();
        font.lineHeight = in.readByte();
        font.colour = in.readInt();
        font.rows = new short[95 * font.lineHeight];
        for(int c = 0; c < 95; c++)
        {
            font.widths[c] = in.readByte();
            for(int y = 0; y < font.lineHeight; y++)
                font.rows[c * font.lineHeight + y] = in.readShort();
        }
        in.close();
        loaded = font;
    }

    static FontLoader get()
    {
        return loaded;
    }

    public int textWidth(String text)
    {
        int width = 0;
        for(int i = 0; i < text.length(); i++)
            width += widths[text.charAt(i) - 32];
        return width;
    }

    /** The text on a transparent image, in the given colour, or the font's own for 0. */
    public Image renderText(String text, int colour)
    {
        int width = Math.max(1, textWidth(text));
        int pixel = 0xff000000 | (colour != 0 ? colour : this.colour);
        int[] argb = new int[width * lineHeight];
        int x = 0;
        for(int i = 0; i < text.length(); i++)
        {
            int glyph = text.charAt(i) - 32;
            for(int y = 0; y < lineHeight; y++)
                for(int b = 0; b < widths[glyph]; b++)
                    if((rows[glyph * lineHeight + y] >> b & 1) != 0)
                        argb[y * width + x + b] = pixel;
            x += widths[glyph];
        }
        return Image.createRGBImage(argb, width, lineHeight, true);
    }
}
