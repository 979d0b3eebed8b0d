package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    // Draw flags 0 to 3 (none, mirror x, mirror y, both) as MIDP transforms
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    // Text: one line's height and that of the whole text, both set by setText
    public static int lineGap;
    public static int lineHeight;
    // When highlightStart is 0 or more, only the characters from it to highlightEnd are drawn
    public static int highlightStart = -1;
    public static int highlightEnd = -1;
    // Frame of each character: the 95 printable ones from the space, in order
    public static byte[] charIndex = new byte[256];

    public Image image;
    public Image[] images;
    // w, h per image
    public byte[] widths;
    // image, ox, oy, flags per frame
    public byte[] advance;
    // frame, duration, dx, dy, flags per animation record
    public byte[] frameData;
    // First record of each animation, then the record count
    public int[] animStart;

    public int spacing;
    public int textStyle;
    public int animSpeed = 1;
    public int animTick;
    public int clipX, clipY, clipW = -1, clipH = -1;

    static
    {
        for (int c = 32; c < 127; c++)
            charIndex[c] = (byte)(c - 32);
    }

    public void load(byte[] data, int offset)
    {
        int m = GameCanvas.readShort(data, offset);
        int o = offset + 2 + 6 * m;
        int p = GameCanvas.readShort(data, o);
        advance = new byte[4 * p];
        System.arraycopy(data, o + 2, advance, 0, 4 * p);
        o += 2 + 4 * p;

        int a = GameCanvas.readShort(data, o);
        animStart = new int[a + 1];
        for (int i = 0; i <= a; i++)
            animStart[i] = GameCanvas.readShort(data, o + 2 + 2 * i);
        o += 4 + 2 * a;
        frameData = new byte[5 * animStart[a]];
        System.arraycopy(data, o, frameData, 0, frameData.length);
        o += frameData.length;

        image = Image.createImage(data, o + 4, GameCanvas.readInt(data, o));
        // The images are cut from the sheet now, since the sheet may be dropped later
        widths = new byte[2 * m];
        images = new Image[m];
        for (int i = 0; i < m; i++)
        {
            int r = offset + 2 + 6 * i;
            widths[2 * i] = data[r + 4];
            widths[2 * i + 1] = data[r + 5];
            images[i] = Image.createImage(image, GameCanvas.readShort(data, r), GameCanvas.readShort(data, r + 2),
                                          data[r + 4] & 0xFF, data[r + 5] & 0xFF, 0);
        }
    }

    // Clip applied to every draw; a width of -1 means none
    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public int frameCount(int anim)
    {
        return animStart[anim + 1] - animStart[anim];
    }

    public int frameDuration(int anim, int frame)
    {
        return frameData[5 * (animStart[anim] + frame) + 1] & 0xFF;
    }

    // The last two arguments are 0 at every caller and change nothing
    public void paint(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2)
    {
        int f = 4 * frame;
        int img = advance[f] & 0xFF;
        int w = widths[2 * img] & 0xFF;
        int h = widths[2 * img + 1] & 0xFF;
        int ox = advance[f + 1];
        int oy = advance[f + 2];
        flags = (flags ^ advance[f + 3]) & 3;
        // A mirrored image is placed mirrored about x, y too
        if ((flags & 1) != 0) ox = -ox - w;
        if ((flags & 2) != 0) oy = -oy - h;
        if (clipW >= 0) g.setClip(clipX, clipY, clipW, clipH);
        g.drawRegion(images[img], 0, 0, w, h, TRANSFORMS[flags], x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2)
    {
        paint(g, frame, x, y, flags, unused1, unused2);
    }

    // Frame number frame of animation anim; the record's flags add to the draw flags
    public void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unused1, int unused2)
    {
        int r = 5 * (animStart[anim] + frame);
        paint(g, frameData[r] & 0xFF, x, y, flags ^ frameData[r + 4], unused1, unused2);
    }

    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unused1, int unused2)
    {
        paintAnimFrame(g, anim, frame, x, y, flags, unused1, unused2);
    }

    // The animation timed by the sprite itself, animSpeed draws a frame
    public void drawFrame(Graphics g, int anim, int x, int y, int flags)
    {
        paintAnimFrame(g, anim, animTick++ / animSpeed % frameCount(anim), x, y, flags, 0, 0);
    }

    // Glyph frame of c in the current text style
    private int glyph(char c)
    {
        return (charIndex[c] & 0xFF) + 95 * textStyle;
    }

    private int charWidth(char c)
    {
        if (c == ' ')
            return (widths[0] & 0xFF) + advance[1];
        int f = 4 * glyph(c);
        return (widths[2 * (advance[f] & 0xFF)] & 0xFF) - advance[f + 1] + advance[1];
    }

    // Width of the line of s that starts at from
    private int lineWidth(String s, int from)
    {
        int w = 0;
        for (int i = from; i < s.length() && s.charAt(i) != '\n'; i++)
            w += charWidth(s.charAt(i));
        return w;
    }

    public void setText(String s)
    {
        lineGap = GameCanvas.fontHeight(this);
        lineHeight = lineGap;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n') lineHeight += lineGap;
    }

    // Width of the widest line
    public int textWidth(String s)
    {
        int w = lineWidth(s, 0);
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
            w = Math.max(w, lineWidth(s, i + 1));
        return w;
    }

    // Draws the lines of s, each placed by the anchor: HCENTER, RIGHT, VCENTER, BOTTOM, else TOP LEFT
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if (highlightStart >= 0)
            s = s.substring(highlightStart, highlightEnd);
        setText(s);
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight / 2;

        for (int i = 0; i <= s.length(); i++, y += lineGap)
        {
            int px = x;
            if ((anchor & Graphics.HCENTER) != 0)
                px -= lineWidth(s, i) / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                px -= lineWidth(s, i);
            for (; i < s.length() && s.charAt(i) != '\n'; i++)
            {
                char c = s.charAt(i);
                if (c != ' ') paint(g, glyph(c), px, y, 0, 0, 0);
                px += charWidth(c);
            }
        }
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawString(g, s, x, y, anchor);
    }
}
