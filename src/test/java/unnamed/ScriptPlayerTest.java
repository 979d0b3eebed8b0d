package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameMIDletTest.frame;
import static unnamed.GameMIDletTest.pixel;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ScriptPlayerTest
{
    GameCanvas canvas;
    ScriptPlayer script;

    @Before
    public void setUp() throws Exception
    {
        ScriptPlayer.pageDelayMs = 0;
        canvas = WorldTest.startDemo();
        script = canvas.script;
        // Each test plays the scene from its start
        script.start();
        frame(canvas);
    }

    @Test
    public void sceneZeroPlaysThrough() throws Exception
    {
        assertEquals(20, script.pages.length);
        assertEquals(0, script.pages[0][0]);
        assertEquals(2, script.pages[0][1]);
        // The letterbox's skip label at the bottom left
        assertEquals(0xFFFFFF, pixel(GameCanvas.bufferImage, 1, 120));

        int heroX = canvas.hero.x;
        boolean flashed = false, iconShown = false, overlayShown = false;
        int frames = 0;
        while (script.currentPage != null && frames++ < 1000)
        {
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            frame(canvas);
            if (script.currentPage == null) break;
            flashed |= script.currentPage[0] == 18 && pixel(GameCanvas.bufferImage, 64, 64) == 0xFFFFFF;
            iconShown |= script.iconIndex >= 0;
            overlayShown |= script.overlayVisible;
        }
        assertNull(script.currentPage);
        assertTrue(flashed && iconShown && overlayShown);
        // The camera reached its target, held inside the map
        assertEquals(32, canvas.offsetX);
        assertEquals(37, canvas.offsetY);
        // The hero walked through the mode command and the stand command's first tick: nine
        // ticks of 2 pixels
        assertEquals(heroX + 18, canvas.hero.x);
        assertEquals(0, canvas.hero.animation);
        assertEquals(36, script.boxY);
        assertFalse(script.overlayVisible);
        // The flag's low byte 0x80 stays unsigned
        assertEquals(0x0180, GameCanvas.flags[1][2]);
        assertEquals(123456, GameCanvas.variables[3][4]);
    }

    @Test
    public void dialogPagesOnAKeyThenSlidesOut() throws Exception
    {
        while (script.pageIndex < 2)
            frame(canvas);
        byte[] dialog = script.currentPage;
        assertEquals(2, dialog[0]);
        for (int i = 0; i < 6; i++)
            frame(canvas);
        // Slid in to x 7 and stays there
        assertEquals(7, GameCanvas.readShort(dialog, 4));
        canvas.keyPressed(Canvas.KEY_NUM5);
        frame(canvas);
        assertEquals(2, dialog[9]);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frame(canvas);
        assertEquals(4, dialog[9]);
        assertEquals(0, dialog[10]);
        // The last lines: a key closes it
        canvas.keyPressed(Canvas.KEY_NUM5);
        frame(canvas);
        assertEquals(1, dialog[10]);
        for (int i = 0; i < 5; i++)
            frame(canvas);
        assertNotSame(dialog, script.currentPage);
    }

    @Test
    public void leftSoftKeySkipsTheScene() throws Exception
    {
        canvas.keyPressed(-6);
        frame(canvas);
        assertTrue(script.paused);
        for (int i = 0; i < 60 && script.currentPage != null; i++)
            frame(canvas);
        assertNull(script.currentPage);
        // Flags and variables are still set when skipping
        assertEquals(123456, GameCanvas.variables[3][4]);
    }
}
