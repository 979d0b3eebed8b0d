package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameMIDletTest.pixel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{
    @Test
    public void textIsMeasuredAndPlacedByLine() throws Exception
    {
        GameMIDletTest.start();
        GameMIDletTest.stopLoop();
        Sprite font = GameCanvas.fonts[41];
        // Glyphs are 4 pixels and a gap, a space 3 and a gap
        assertEquals(30, font.textWidth("ab cd\nabcdef"));
        String text = GameCanvas.transformText("one two three four five six", 40);
        assertEquals("one two\nthree\nfour\nfive six", text);

        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        font.drawString(g, "ab\nabcd", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
        // Two lines of 7 pixels end at y 64; each line is centred on x 64
        assertEquals(0xFFFFFF, pixel(image, 59, 50));
        assertEquals(0, pixel(image, 58, 50));
        assertEquals(0xFFFFFF, pixel(image, 54, 63));
        assertEquals(0, pixel(image, 54, 64));

        Sprite.highlightStart = 2;
        Sprite.highlightEnd = 3;
        font.drawString(g, "abc", 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprite.highlightStart = -1;
        // Only the third character, at the start of the line
        assertEquals(0xFFFFFF, pixel(image, 3, 0));
        assertEquals(0, pixel(image, 4, 0));
    }
}
