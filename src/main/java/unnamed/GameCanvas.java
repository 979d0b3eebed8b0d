package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameMIDlet midlet;
    // The 128x128 game area, drawn centred on the screen
    public static Image bufferImage;
    // One array: fonts[41] is the font
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    public static Image[][] tileImages;
    public static String[] uiStrings;
    public static SoundPlayer musicPlayer;

    public static boolean paused;
    public static boolean stopped;
    // Key bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, soft keys 32 and 64, digit n 1 << (10 + n)
    public static int keysPressed;
    public static int nextState;
    public static int tickCount;

    // Written by script commands 26 and 25
    public static int[][] variables = new int[8][8];
    public static int[][] flags = new int[8][8];

    public int state;
    public MenuScreen menu;
    public Sprite2 hero;
    public ScriptPlayer script;

    // Camera in pixels; nextX, nextY add the shake and place the world
    public int offsetX, offsetY, shakeX, shakeY, nextX, nextY;
    // In tiles of 16 pixels
    public int mapWidth, mapHeight, focusX, focusY;
    // Low 3 bits: the hero's animation; while mode is set, waitTicks is what that animation still needs
    public int stateFlags, mode, waitTicks;

    public GameCanvas()
    {
        sprites = fonts = new Sprite[42];
        sprites[0] = loadSprite("/cell1.f", 0);
        sprites[1] = loadSprite("/cell2.f", 0);
        sprites[2] = loadSprite("/hero.f", 0);
        sprites[41] = loadSprite("/font.f", 0);
        try
        {
            // 16x16 tiles cut from one strip
            Image strip = Image.createImage("/tiles.png");
            tileImages = new Image[1][strip.getWidth() / 16];
            for (int i = 0; i < tileImages[0].length; i++)
                tileImages[0][i] = Image.createImage(strip, i * 16, 0, 16, 16, 0);
        } catch (Exception e){}
        uiStrings = loadStrings("/ui.f", 71);
        musicPlayer = new SoundPlayer();
        musicPlayer.loadData();
        for (int i = 0; i < 21; i++)
            musicPlayer.loadPlayer(i);
        musicPlayer.releaseData();
        musicPlayer.enabled = true;
        musicPlayer.start();

        menu = new MenuScreen();
        MenuScreen.init();
    }

    public void run()
    {
        while (!stopped)
        {
            step();
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(66);
            } catch (Exception e){}
        }
    }

    // Counts a frame and switches to nextState
    public void step()
    {
        tickCount++;
        if (nextState != state)
        {
            state = nextState;
            if (state == 9) startDemo();
        }
    }

    // State 9: the cell field is the map, with the hero on it, and scene 0 plays
    private void startDemo()
    {
        CellGrid.grid = new byte[10][9];
        CellGrid.grid2 = new byte[10][9];
        CellGrid.grid2Enabled = true;
        CellGrid.frameCycle = sprites[0].frameCount(0);
        mapWidth = 10;
        mapHeight = 9;
        hero = new Sprite2(sprites[2], 64, 104, null);
        script = new ScriptPlayer(this);
        script.loadScene(0);
        script.start();
    }

    private void renderDemo(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        CellGrid.scroll(2);
        // The world, seen from the camera
        g.translate(-nextX, -nextY);
        CellGrid.render(g);
        hero.advanceFrame();
        hero.move();
        hero.draw(g);
        g.translate(nextX, nextY);
        focusX = hero.x / 16;
        focusY = hero.y / 16;
        if (!paused)
        {
            musicPlayer.updateMusic();
            musicPlayer.resumeMusic();
        }
        if (script.currentPage != null)
        {
            script.tick();
            script.render(g);
            // The left soft key skips: every command finishes at once
            if (isKeyPressed(32))
                script.paused = true;
            else if (keysPressed != 0)
                script.updatePage();
            if (script.isPageDone())
                script.nextPage();
        }
        keysPressed = 0;
    }

    protected void paint(Graphics g)
    {
        Graphics b = bufferImage.getGraphics();
        // The menu drops its resources when it asks to leave, so it draws only until then
        if (state == 3 && nextState == 3)
        {
            menu.render(b);
            MenuScreen.tick++;
        }
        else if (state == 9)
            renderDemo(b);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(bufferImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected void keyPressed(int keyCode)
    {
        if (keyCode == -6)
            keysPressed |= 32;
        else if (keyCode == -7)
            keysPressed |= 64;
        else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            keysPressed |= 1 << (10 + keyCode - KEY_NUM0);
        else
        {
            int action = getGameAction(keyCode);
            if (action == UP) keysPressed |= 1;
            else if (action == DOWN) keysPressed |= 2;
            else if (action == LEFT) keysPressed |= 4;
            else if (action == RIGHT) keysPressed |= 8;
            else if (action == FIRE) keysPressed |= 16;
        }
    }

    protected void hideNotify()
    {
        paused = true;
        // The music waits until the game shows again
        musicPlayer.stopCurrent();
        musicPlayer.trackState = 1;
    }

    protected void showNotify()
    {
        paused = false;
    }

    public static void setScreen(int screen)
    {
        nextState = screen;
    }

    public static boolean isKeyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    public static int randomIndex(int n)
    {
        return RandomUtil.randomRange(0, n);
    }

    // The hero plays animation stateFlags & 7
    public void refreshState()
    {
        hero.setAnimation(stateFlags & 7);
        waitTicks = 0;
        if (mode == 0 || hero.isAnimationDone()) return;
        for (int f = hero.frame; f < hero.sprite.frameCount(hero.animation); f++)
            waitTicks += hero.sprite.frameDuration(hero.animation, f);
        waitTicks -= hero.frameTick + 1;
    }

    // The resource's bytes from offset on
    public static byte[] loadResource(String name, int offset)
    {
        try
        {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            in.skip(offset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e){}
        return null;
    }

    // The sprite that starts at offset in the resource
    public static Sprite loadSprite(String name, int offset)
    {
        Sprite s = new Sprite();
        s.load(loadResource(name, 0), offset);
        return s;
    }

    // count strings, each a u16 length and ISO-8859-1 bytes
    public static String[] loadStrings(String name, int count)
    {
        byte[] data = loadResource(name, 0);
        String[] strings = new String[count];
        for (int i = 0, o = 0; i < count; i++)
        {
            int length = readShort(data, o);
            try
            {
                strings[i] = new String(data, o + 2, length, "ISO-8859-1");
            } catch (Exception e){}
            o += 2 + length;
        }
        return strings;
    }

    // Little-endian readers
    public static int readShort(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] data, int offset)
    {
        return readShort(data, offset) | (readShort(data, offset + 2) << 16);
    }

    public static int readLength(byte[] data, int offset)
    {
        return readInt(data, offset);
    }

    // Breaks s at spaces so each line fits width with the font
    public static String transformText(String s, int width)
    {
        StringBuffer text = new StringBuffer();
        String line = "";
        for (int from = 0; from <= s.length();)
        {
            int to = s.indexOf(' ', from);
            if (to < 0) to = s.length();
            String word = s.substring(from, to);
            if (line.length() > 0 && fonts[41].textWidth(line + " " + word) > width)
            {
                text.append(line).append('\n');
                line = word;
            }
            else
                line = line.length() > 0 ? line + " " + word : word;
            from = to + 1;
        }
        return text.append(line).toString();
    }

    public static int fontHeight(Sprite font)
    {
        return font.spacing + (font.widths[1] & 0xFF);
    }

    // Width of s drawn in text style style
    public static int measureText(Sprite font, String s, int style)
    {
        int old = font.textStyle;
        font.textStyle = style;
        int width = font.textWidth(s);
        font.textStyle = old;
        return width;
    }

    // A box filled with grey level shade in a white frame border + 1 pixels thick
    public static void drawBox(Graphics g, int x, int y, int w, int h, int shade, int border)
    {
        g.setColor(shade * 0x010101);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        for (int i = 0; i <= border; i++)
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
    }

    // The box with a label tab of tabW x tabH above it
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int shade, int border, int tabW, int tabH)
    {
        drawBox(g, x + 8, y - tabH, tabW, tabH + 1 + border, shade, border);
        drawBox(g, x, y, w, h, shade, border);
    }

    // Requests sound from musicPlayer with the loop count and volume its player takes; 0 leaves
    // either as it is, and no player control takes the last argument
    public static void playSound(short sound, short loops, byte volume, int unused)
    {
        try
        {
            Player p = musicPlayer.players[sound];
            if (loops != 0) p.setLoopCount(loops);
            if (volume != 0) ((VolumeControl)p.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e){}
        musicPlayer.requestSound(sound);
    }
}
