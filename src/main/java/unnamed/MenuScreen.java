/*
 * Runs a five-page menu from static state. Pages 0 to 2 show an image with a caption, page 3 shows
 * an image over stacked text lines, and page 4 shows a logo with two texts. The constructor
 * allocates the arrays and the logo, and init loads the images and strings and reads link values
 * from application properties. render draws the page, then handles one key per call: it moves
 * between pages, opens the page's link through the platform, or calls release and sets
 * GameCanvas.nextState to 9. After release every array is null, so a new instance must be built
 * before init runs again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    public static Image[] adImages;
    public static Image[] menuImages;

    public static Sprite logoSprite;
    public static Sprite tipsSprite;
    public static Sprite cursorSprite;

    /**
     * links[0..4] hold the property values for pages 0 to 4; slots 5 and 6 stay null.
     */
    public static String[] links;
    public static String[] texts;

    public static int selectedItem;
    public static int tick;
    public static int activeState;

    /**
     * init turns this off when any link property is "no" or empty; after that no link opens and
     * navigation skips page 3.
     */
    public static boolean linksEnabled = true;

    public boolean bobDown;
    public int bobOffset;

    public MenuScreen()
    {
        adImages = new Image[4];
        menuImages = new Image[3];
        links = new String[7];
        GameCanvas.bufferImage = Image.createImage(128, 128);
        logoSprite = GameCanvas.loadSprite("/iga.f", 0);
    }

    private static void openLink(String value)
    {
        // Returns when value is null or links are disabled.
        if (value == null || !linksEnabled) return;
        try
        {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the app is destroyed in that case; any exception leaves the menu running.
            if (GameCanvas.midlet.platformRequest(value)) GameCanvas.midlet.destroyApp(true);
        } catch (Exception e){}
    }

    public static void init()
    {
        cursorSprite = GameCanvas.sprites[41];
        cursorSprite.animSpeed = 3;
        tipsSprite = GameCanvas.loadSprite("/tips.f", 0);
        try
        {
            adImages[0] = Image.createImage("/ad1");
            adImages[1] = Image.createImage("/ad2");
            adImages[2] = Image.createImage("/ad3");
            adImages[3] = Image.createImage("/ad4");
        } catch (Exception e){}

        if (texts == null)
        {
            texts = GameCanvas.loadStrings("/lang_IGA.f", 17);
            texts[3] = GameCanvas.transformText(texts[3], 78);
            texts[4] = GameCanvas.transformText(texts[4], 78);
            texts[5] = GameCanvas.transformText(texts[5], 78);
        }

        // texts[6] to texts[10] name the properties read into links[0] to links[4]. A missing
        // property only leaves that link null, while "no" or an empty value also disables links
        // everywhere.
        for (int i = 6, l = 0; i <= 10; i++, l++)
        {
            links[l] = GameCanvas.midlet.getAppProperty(texts[i]);
            if (links[l] != null &&
                (links[l].compareTo("no") == 0 ||
                 links[l].compareTo("") == 0))
            {
                links[l] = null;
                linksEnabled = false;
            }
        }

        selectedItem  = 0;

        GameCanvas.setScreen(3);
    }

    private static void drawHint(Graphics g)
    {
        // The hint shows only while tick % 20 is 10 to 19, so it blinks in a 20-tick cycle.
        int t = tick % 20;
        String str = null;

        if (links[selectedItem] == null) return;
        if (t < 10) return;

        if (selectedItem < 3)
            str = texts[5];
        else
            str = texts[4];

        cursorSprite.setText(str);
        int width = cursorSprite.textWidth(str) + 4;
        // The red box is the text width plus 4 wide and the line height plus 6 tall, centred at x
        // 64. On pages 0 to 2 it is centred vertically at 64; on later pages its top is at 100.
        // The text sits one pixel below the box top.
        int height = Sprite.lineHeight + 6;

        int strY = 64 - (height >> 1);

        if (selectedItem >= 3)
            strY = 64 + 16;

        g.setClip(0, 0, 128, 128);
        g.setColor(0xFF0000);

        if (t >= 10)
        {
            g.fillRect(64 - (width >> 1), strY + (selectedItem >= 3 ? 20 : 0), width, height);
            cursorSprite.drawText(g,
                                  str,
                                  64, strY + (selectedItem >= 3 ? 21 : 1), 1);
        }
    }

    private static void drawGradient(Graphics g)
    {
        int r = 99;
        int b = 189;
        g.setClip(0, 0, 128, 128);

        // Sixteen 9-pixel bands step 4 pixels outward from the middle in both directions, and each
        // darker band is drawn over the edge of the one before. Red falls from 99 to 39 and blue
        // from 189 to 69, so the screen darkens from the centre outward.
        for (int i = 0; i < 16; i++)
        {
            g.setColor((r << 16) | b);
            g.fillRect(0,  64 + 64 * i / 16, 128, 9);
            g.fillRect(0,  64 - 64 * (i + 1) / 16, 128, 9);
            r -= 4;
            b -= 8;
        }
    }

    public final void render(Graphics g)
    {
        drawGradient(g);

        if (selectedItem < 3)
        {
            // Anchor 20 is TOP|LEFT, and x centres the image on the 128-pixel width.
            int x = (128 - adImages[selectedItem].getWidth()) >> 1;
            int y = 1;

            g.drawImage(adImages[selectedItem], x, y, 20);

            cursorSprite.drawText(g,
                                  texts[selectedItem],
                                  64, 72 + 18, 1);
        }
        else if (selectedItem == 3)
        {
            g.drawImage(adImages[3], 64, 2, 17);

            int strY = 41;

            cursorSprite.setText(texts[11]);
            cursorSprite.drawText(g,
                                  texts[11],
                                  64, strY, 17);
            strY += (Sprite.lineGap + 3);

            cursorSprite.textStyle = 1;
            cursorSprite.setText(texts[12]);
            cursorSprite.drawText(g,
                                  texts[12],
                                  64, strY, 17);


            // Counting the newlines in texts[12] lets the next line start below all of its lines:
            // two newlines mean three lines, so strY grows by 3 * (lineGap + 3).
            int count = 0;
            for (int i = 0, l = texts[12].length(); i < l; i++)
            {
                char c = texts[12].charAt(i);
                if (c == '\n') count++;
            }

            strY += (Sprite.lineGap + 3) * (count + 1);

            cursorSprite.textStyle = 0;
            cursorSprite.setText(texts[13]);
            cursorSprite.drawText(g,
                                  texts[13],
                                  64, strY, 17);
            strY += (Sprite.lineGap + 3);

            cursorSprite.setText(texts[14]);
            cursorSprite.drawText(g,
                                  texts[14],
                                  64, strY, 17);
            strY += (Sprite.lineGap + 3);

            cursorSprite.setText(texts[15]);
            cursorSprite.drawText(g,
                                  texts[15],
                                  64, strY, 17);
        }
        else
        {
            logoSprite.drawFrame(g, 3, 64, 2, 0, 0, 0);
            cursorSprite.textStyle = 2;
            cursorSprite.setText(texts[16]);
            cursorSprite.drawText(g,
                                  texts[16],
                                  64, 22, 17);
            cursorSprite.textStyle = 0;
            cursorSprite.setText(texts[3]);
            cursorSprite.drawText(g,
                                  texts[3],
                                  64, 64 - (Sprite.lineGap / 2) + 5, 17);
        }

        // Music upkeep runs each frame unless paused. When paused, the method returns before the
        // hint, the key handling and the arrows, and keysPressed is not cleared.
        if (links[selectedItem] != null && !GameCanvas.paused) GameCanvas.musicPlayer.updateMusic();
        if (!GameCanvas.paused) GameCanvas.musicPlayer.resumeMusic();
        if (GameCanvas.paused) return;

        // Поп - ап для сслки
        if (links[selectedItem] != null && linksEnabled) drawHint(g);

        // Only one key is handled per call. Stepping back wraps 0 to 4 and stepping forward wraps
        // 4 to 0. With links disabled page 3 is skipped: stepping back from 4 lands on 2, and
        // stepping forward from 2 lands on 4.
        if (GameCanvas.isKeyPressed(16388))
        {
            selectedItem--;
            if (!linksEnabled && selectedItem == 3) selectedItem--;
            if (selectedItem < 0) selectedItem = 4;
        }
        else if (GameCanvas.isKeyPressed(65544))
        {
            selectedItem = (selectedItem + 1) % 5;
            if (!linksEnabled && selectedItem == 3) selectedItem = (selectedItem + 1) % 5;
        }
        else if (GameCanvas.isKeyPressed(32784))
        {
            openLink(links[selectedItem]);
        }
        else if (GameCanvas.isKeyPressed(32))
        {
            openLink(links[selectedItem]);
        }
        else if (GameCanvas.isKeyPressed(64))
        {
            // The early return matters, since the arrow drawing below uses tipsSprite, which
            // release has just set to null.
            release();
            GameCanvas.musicPlayer.playTrack(0);
            GameCanvas.nextState = 9;
            GameCanvas.musicPlayer.trackState = 0;
            GameCanvas.keysPressed = 0;
            return;
        }

        // The arrows use animations 0 and 1, or 2 and 3 while their key is held. They sit at 13 +
        // bobOffset and 115 - bobOffset, so they bob in opposite directions.
        int spx = 0;
        if (GameCanvas.isKeyPressed(16388)) spx = 2;
        tipsSprite.drawFrame(g, spx, tick % tipsSprite.frameCount(0), 13 + bobOffset, 64, 0, 0, 0);
        spx = 1;
        if (GameCanvas.isKeyPressed(65544)) spx = 3;
        tipsSprite.drawFrame(g, spx, tick % tipsSprite.frameCount(1), 115 -  bobOffset, 64, 0, 0, 0);

        if (bobDown)
            bobOffset--;
        else
            bobOffset++;
        // bobOffset turns around after passing 2 or dropping below 1, so from 0 it cycles 1, 2, 3,
        // 2, 1, 0, 1.
        if (bobOffset > 2 || bobOffset < 1)
            bobDown = !bobDown;

        // Clearing keysPressed makes each press act on one frame only.
        GameCanvas.keysPressed = 0;
    }

    public static void release()
    {
        for (int i = 0, l = adImages.length; i < l; i++)
        {
            adImages[i] = null;
        }
        adImages = null;

        for (int i = 0, l = menuImages.length; i < l; i++)
        {
            menuImages[i] = null;
        }
        menuImages = null;

        for (int i = 0, l = links.length; i < l; i++)
        {
            links[i] = null;
        }
        links = null;
        for (int i = 0, l = texts.length; i < l; i++)
        {
            texts[i] = null;
        }
        texts = null;

        cursorSprite = null;
        logoSprite = null;
        tipsSprite = null;

        activeState = 0;
        System.gc();
    }
}
