/*
 * Drives the menu screen one frame at a time through GameCanvas. setUp starts the shared game and
 * stops its loop, so frames come only from these tests. It then resets the selected page and the
 * link switch, since static state carries over between tests. The tests check page cycling by
 * arrow and digit keys, the hint box's size against its text, and the link requests that appear in
 * the emulator's log.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameMIDletTest.pixel;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class MenuScreenTest
{
    GameCanvas canvas;

    @Before
    public void setUp() throws Exception
    {
        canvas = GameMIDletTest.start();
        GameMIDletTest.stopLoop();
        // Statics survive from earlier tests in the same JVM, so each test starts on page 0 with
        // links on.
        MenuScreen.selectedItem = 0;
        MenuScreen.linksEnabled = true;
    }

    // One frame with a key pressed
    void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        GameMIDletTest.frame(canvas);
    }

    void pressAction(int action) throws Exception
    {
        // getKeyCode gives a device key whose getGameAction maps back to the action, so keyPressed
        // sets that action's bit.
        press(canvas.getKeyCode(action));
    }

    @Test
    public void keysCycleThePages() throws Exception
    {
        // Five pages that wrap: RIGHT from 0 gives 1, 2, 3 and 4, and then 0 again.
        int[] right = {1, 2, 3, 4, 0};
        for (int i = 0; i < right.length; i++)
        {
            pressAction(Canvas.RIGHT);
            assertEquals(right[i], MenuScreen.selectedItem);
        }
        pressAction(Canvas.LEFT);
        assertEquals(4, MenuScreen.selectedItem);
        // The digits 6 and 4 move like RIGHT and LEFT: 6 on page 4 wraps to 0, and 4 on page 0
        // wraps to 4.
        press(Canvas.KEY_NUM6);
        assertEquals(0, MenuScreen.selectedItem);
        press(Canvas.KEY_NUM4);
        assertEquals(4, MenuScreen.selectedItem);

        // With links disabled the text page is skipped both ways
        MenuScreen.linksEnabled = false;
        pressAction(Canvas.LEFT);
        assertEquals(2, MenuScreen.selectedItem);
        pressAction(Canvas.RIGHT);
        assertEquals(4, MenuScreen.selectedItem);
    }

    @Test
    public void hintBoxIsAsWideAsItsText() throws Exception
    {
        while (MenuScreen.tick % 20 != 10)
            GameMIDletTest.frame(canvas);
        GameMIDletTest.frame(canvas);
        Sprite font = GameCanvas.fonts[41];
        // setText sets Sprite.lineHeight to one line's height times the number of lines, and the
        // expected height uses it.
        font.setText(MenuScreen.texts[5]);
        int width = font.textWidth(MenuScreen.texts[5]) + 4;
        int height = Sprite.lineHeight + 6;
        int x = 64 - (width >> 1);
        int y = 64 - (height >> 1);
        // Red corners with no red just past the left, right and bottom edges mean the box is
        // exactly width by height, centred on 64, 64.
        assertEquals(0xFF0000, pixel(GameCanvas.bufferImage, x, y));
        assertEquals(0xFF0000, pixel(GameCanvas.bufferImage, x + width - 1, y + height - 1));
        assertTrue(pixel(GameCanvas.bufferImage, x - 1, y) != 0xFF0000);
        assertTrue(pixel(GameCanvas.bufferImage, x + width, y + height - 1) != 0xFF0000);
        assertTrue(pixel(GameCanvas.bufferImage, x, y + height) != 0xFF0000);
    }

    @Test
    public void fireAndTheLeftSoftKeyOpenThePagesLink() throws Exception
    {
        final Vector<String> requests = new Vector<String>();
        Logger.addAppender(new LoggerAppender()
        {
            public void append(LoggingEvent event)
            {
                // Each opened link is counted by its log message containing "URL:".
                if (event.getMessage().indexOf("URL:") >= 0) requests.addElement(event.getMessage());
            }
        });
        // FIRE and 5 on page 0, then the left soft key on page 1, make three requests, and the
        // last is page 1's link.
        pressAction(Canvas.FIRE);
        press(Canvas.KEY_NUM5);
        pressAction(Canvas.RIGHT);
        press(-6);
        Thread.sleep(300);
        assertEquals(3, requests.size());
        assertTrue(requests.toString().indexOf("http://example.com/racing") >= 0);

        // Neither a page without a link nor any page with links disabled opens one
        MenuScreen.links[1] = null;
        pressAction(Canvas.FIRE);
        MenuScreen.linksEnabled = false;
        // LEFT goes back to page 0, whose link is still set, so only the disabled switch stops the
        // request.
        pressAction(Canvas.LEFT);
        press(-6);
        Thread.sleep(300);
        assertEquals(3, requests.size());
    }
}
