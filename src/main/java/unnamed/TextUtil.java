package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextUtil {

    /** Breaks text at spaces and at "\n" into lines no wider than width; a longer word stands alone. */
    static String[] wrap(String text, FontLoader font, int width)
    {
        Vector lines = new Vector();
        String line = "";
        for(int start = 0; start <= text.length();)
        {
            int end = start;
            while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
                end++;
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if(line.length() > 0 && font.textWidth(joined) > width)
            {
                lines.addElement(line);
                line = word;
            } else
            {
                line = joined;
            }
            if(end == text.length() || text.charAt(end) == '\n')
            {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Whether the point (px, py) lies within r of the segment from (x1, y1) to (x2, y2). */
    static boolean lineHitsPoint(int x1, int y1, int x2, int y2, int px, int py, int r)
    {
        long dx = x2 - x1;
        long dy = y2 - y1;
        // A segment of no length counts as 1 so that it is tested as its point.
        long length2 = Math.max(1, dx * dx + dy * dy);
        // t / length2 is how far along the segment the nearest point lies, from 0 to 1.
        long t = Math.max(0, Math.min(length2, (px - x1) * dx + (py - y1) * dy));
        long ex = (px - x1) * length2 - dx * t;
        long ey = (py - y1) * length2 - dy * t;
        return ex * ex + ey * ey <= (long)r * r * length2 * length2;
    }

    /**
     * Fills width x height with a vertical gradient from topColour to bottomColour, placed at
     * (x, y) by a Graphics anchor (0 is the top left).
     */
    static void drawBackground(Graphics g, int topColour, int bottomColour, int x, int y, int width, int height, int anchor)
    {
        if((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        for(int i = 0; i < height; i++)
        {
            int colour = 0;
            // Each 8-bit channel in turn, from blue up to red.
            for(int shift = 0; shift < 24; shift += 8)
            {
                int top = topColour >> shift & 0xff;
                int bottom = bottomColour >> shift & 0xff;
                colour |= top + (bottom - top) * i / height << shift;
            }
            g.setColor(colour);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }
}
