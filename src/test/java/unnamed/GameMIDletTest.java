package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameMIDletTest
{
    // Starts the game in MicroEmulator's headless mode, with the JAD's properties; each test class
    // runs in a JVM of its own
    static GameCanvas start() throws Exception
    {
        if (GameCanvas.midlet == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet",
                                        "--propertiesjad", "src/main/jad/unnamed.jad"});
            while (MenuScreen.tick < 2)
                Thread.sleep(20);
        }
        return (GameCanvas)Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    // Ends the game's own loop, so that the test steps the frames
    static void stopLoop() throws Exception
    {
        GameCanvas.stopped = true;
        Thread.sleep(200);
        GameCanvas.stopped = false;
    }

    // One frame of the loop, drawn on the event thread as the game's own frames are, on a screen
    // of the game's size
    static void frame(final GameCanvas canvas) throws Exception
    {
        canvas.step();
        final boolean[] done = new boolean[1];
        final Throwable[] error = new Throwable[1];
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    canvas.paint(Image.createImage(128, 128).getGraphics());
                }
                catch (Throwable e)
                {
                    error[0] = e;
                }
                done[0] = true;
            }
        });
        while (!done[0])
            Thread.sleep(1);
        if (error[0] != null) throw new Exception(error[0]);
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsTheMenu() throws Exception
    {
        GameCanvas canvas = start();
        assertEquals(3, canvas.state);
        assertEquals("Our studio", MenuScreen.texts[16]);
        assertEquals("http://example.com/puzzle", MenuScreen.links[0]);
        assertEquals("Skip", GameCanvas.uiStrings[53]);
        assertTrue(GameCanvas.tileImages[0].length >= 10);
        assertEquals(4, MenuScreen.tipsSprite.frameCount(0) + MenuScreen.tipsSprite.frameCount(1));
        int tick = MenuScreen.tick;
        Thread.sleep(300);
        assertTrue(MenuScreen.tick > tick);
        // The first ad's picture in the game area
        assertEquals(0xC03030, pixel(GameCanvas.bufferImage, 64, 40));
    }
}
