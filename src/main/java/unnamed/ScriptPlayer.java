/*
 * Plays a scripted cutscene made of byte-array commands that loadScene decodes from a script
 * resource into an array of pages. Each page is one command, or a group whose members run at the
 * same time. byte 0 holds the opcode and byte 1 the done flag, except in a group, where byte 1 is
 * the member count. The caller runs start(), then calls tick() once per frame and render() to
 * draw, and updatePage() on user input to page through dialog. Once isPageDone() is true it calls
 * nextPage(), until that returns null. Commands keep their progress in their own bytes, and the
 * camera, overlay and text layout are shared through this object and the engine.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
// 0 group of commands that run together
// 1 move camera to x,y in t ticks
// 2 dialog textbox
// 4 animate character from one point to another
// 5 plays sound

// 9 plays sound
// 10 sets the engine mode and waits until it is done
// 25 2d flag
// 26 var

// 11 changes the texbox graphic
// 12 shows texbox/answer from one point to another
// 13 move hidden panel from one point to another

// 16, 17 flash an icon

// 14 show token panel
// 15 hide token panel

// 18 flashes the screen with a color
// 27 dialog textbox with a name label
// 6 waits for n frames
// 7 waits until it is marked as finished elsewhere
*/

public final class ScriptPlayer {
    /**
     * Minimum gap in milliseconds between the start() timestamp and an updatePage() that takes
     * effect.
     */
    public static long pageDelayMs = 1000L;
    public static String spritePath = "/demoSpr.bin";
    public static String scriptPath = "/demo.f";
    /**
     * Static, so it is shared by every player and every scene; loadScene sizes it once from the
     * sprite file's count and later scenes only add entries.
     */
    public static Sprite[] sprites = null;

    /**
     * One byte array per top-level command, built by loadScene; start() and resetAllPages need it
     * to be non-null.
     */
    public byte[][] pages = null;
    /**
     * Index of the page that nextPage() will return next, not of the current one.
     */
    public int pageIndex = 0;
    /**
     * Set only by start(), so updatePage measures its delay from the start of playback.
     */
    public long lastTime;
    public byte[] currentPage = null;
    /**
     * Ticks since the current page began; every member of a group reads the same value, and tick()
     * increments it after stepping.
     */
    public int frame;

    public boolean overlayVisible = false;

    /**
     * Top-left of the overlay panel in screen pixels, written by commands 12 and 13 and read by
     * render().
     */
    public int boxX = 0;
    public int boxY = 0;
    /**
     * Frame of sprites[0] drawn inside the overlay, set by command 11.
     */
    public int iconFrame = 0;
    /**
     * Holds an index into sprites, not a frame number; render() animates that sprite's animation 0
     * with it.
     */
    public int overlaySprite = 0;

    /**
     * Frame of sprites[1] shown beside the overlay; -1 hides it. Commands 16 and 17 toggle it.
     */
    public int iconIndex = -1;

    // when true nothing is drawn and most commands finish at once
    public boolean paused = false;
    public GameCanvas engine = null;

    /**
     * End index in the text of each wrapped line, filled by wrapText; only 16 lines fit, so longer
     * text needs more capacity.
     */
    public final short[] lineStarts = new short[16];
    public int lineCount;

    public ScriptPlayer(GameCanvas engine) {
        this.engine = engine;
    }

    /**
     * Draws one command at offset o of a page, and for camera and panel moves also applies the
     * interpolated position. It writes nothing into the page, so all progress comes from frame and
     * from fields that stepCommand maintains.
     */
    private void drawCommand(Graphics g, byte[] page, int o) {
        if (page == null) {
            return;
        }

        // commands
        switch (page[o]) {
            // Layout: 2/4 target x,y in pixels, 6 duration in ticks, 8/10 start x,y, where 10000
            // means the current camera offset.
            case 1: {
                int t = frame;
                short toX = (short) GameCanvas.readShort(page, o + 2);
                short toY = (short) GameCanvas.readShort(page, o + 4);
                short duration = (short) GameCanvas.readShort(page, o + 6);
                short fromX = (short) GameCanvas.readShort(page, o + 8);
                short fromY = (short) GameCanvas.readShort(page, o + 10);
                // Normally stepCommand has already replaced the marker, but this covers a draw
                // that runs before the first tick.
                if (fromX == 10000) {
                    fromX = (short) engine.offsetX;
                }
                if (fromY == 10000) {
                    fromY = (short) engine.offsetY;
                }
                if (t > duration) {
                    t = duration;
                }
                // center the target on the screen
                toX = (short) (toX - 56);
                toY = (short) (toY - 45);
                // Linear blend weighted by t: start 0, target 200 (so 144 after centering),
                // duration 20, t 5 gives (144*5 + 0*15)/20 = 36.
                engine.offsetX = (short) ((toX * t + fromX * (duration - t)) / duration);
                engine.offsetY = (short) ((toY * t + fromY * (duration - t)) / duration);

                // shake fades out towards zero
                if (engine.shakeY > 0) {
                    engine.shakeY--;
                } else if (engine.shakeY < 0) {
                    engine.shakeY++;
                }
                if (engine.shakeX > 0) {
                    engine.shakeX--;
                } else if (engine.shakeX < 0) {
                    engine.shakeX++;
                }

                // The view is 128 pixels wide and tiles are 16 pixels; the extra 21 rows let the
                // camera reach below the map's last screenful.
                int maxX = engine.mapWidth * 16 - 128;
                int maxY = engine.mapHeight * 16 - 128 + 21;
                if (engine.offsetX > maxX) {
                    engine.offsetX = maxX;
                } else if (engine.offsetX < 0) {
                    engine.offsetX = 0;
                }
                if (engine.offsetY > maxY) {
                    engine.offsetY = maxY;
                } else if (engine.offsetY < 0) {
                    engine.offsetY = 0;
                }

                // nextX and nextY are the offsets with shake added, clamped again; offsetX/offsetY
                // stay free of shake so the blend stays smooth.
                engine.nextX = engine.offsetX + engine.shakeX;
                engine.nextY = engine.offsetY + engine.shakeY;
                if (engine.nextX > maxX) {
                    engine.nextX = maxX - engine.shakeX;
                } else if (engine.nextX < 0) {
                    engine.nextX += engine.shakeX;
                }
                if (engine.nextY > maxY) {
                    engine.nextY = maxY - engine.shakeY;
                    return;
                }
                if (engine.nextY < 0) {
                    engine.nextY += engine.shakeY;
                    return;
                }
                return;
            }
            // Layout: 2 text length, 4 x (10000 before the first tick), 6 y, 8 visible lines, 9
            // first shown line, 10 closing flag, text from 11.
            case 2: {
                GameCanvas.fonts[41].spacing = 2;

                int height;
                int x = (short) GameCanvas.readShort(page, o + 4);
                // Before stepCommand first writes x, the box is drawn fully off the left edge.
                if (x == 10000) {
                    x = -128;
                }
                int y = (short) GameCanvas.readShort(page, o + 6);
                int visibleLines = page[o + 8] & 0xFF;
                int startLine = page[o + 9] & 0xFF;

                // The spacing set above must come before this, since it feeds into the font height
                // and into drawText's line height.
                height = visibleLines * GameCanvas.fontHeight(GameCanvas.fonts[41]) + 4 - 2;

                GameCanvas.drawBox(g, x, y, 114, height, 73, 0);

                String text = null;
                try {
                    text = new String(page, o + 11, (short) GameCanvas.readShort(page, o + 2), "ISO-8859-1");
                } catch (Exception ex) {
                }

                // lineStarts and lineCount are shared and overwritten by every wrap, so the text
                // is wrapped again right before each use.
                wrapText(text, 110);

                drawText(g, text, x + 2, y + 2, startLine, startLine + visibleLines);

                // Shows the arrow for two frames and hides it for the next two: frames 0 and 1 on,
                // 2 and 3 off.
                if (((frame / 2) % 2) == 0) {
                    g.drawImage(GameCanvas.tileImages[0][9], x + 114 - 10, y + height, 17);
                }

                // Puts the clip back to the whole 128x128 screen for whatever draws next.
                g.setClip(0, 0, 128, 128);

                return;
            }
            // Layout: 2/4 start x,y, 6/8 end x,y, 10 sprite index, 12 sprite frame, 14 duration;
            // the position is blended by frame, which is capped at the duration.
            case 4: {
                int t = frame;
                int x = (short) GameCanvas.readShort(page, o + 2);
                int y = (short) GameCanvas.readShort(page, o + 4);
                int toX = (short) GameCanvas.readShort(page, o + 6);
                int toY = (short) GameCanvas.readShort(page, o + 8);
                int duration = (short) GameCanvas.readShort(page, o + 14);
                if (t > duration) {
                    t = duration;
                }
                // With start 10, end 50, duration 4 and frame 1: (50*1 + 10*3)/4 = 20.
                x = (short) ((toX * t + x * (duration - t)) / duration);
                y = (short) ((toY * t + y * (duration - t)) / duration);

                int spriteIndex = (short) GameCanvas.readShort(page, o + 10);
                int spriteFrame = (short) GameCanvas.readShort(page, o + 12);
                sprites[spriteIndex].paint(g, spriteFrame, x, y, 0, 0, 0);
                return;
            }
            // Grows a white rectangle over 5 frames, from the focus tile's screen position (tile *
            // 16 minus the camera) to boxX/boxY, which stepCommand has set to the target.
            case 12: {
                int t = frame;
                g.setColor(0xFFFFFF);
                int duration = 5;
                if (t > duration) {
                    t = duration;
                }

                int fromX, fromY;
                fromX = engine.focusX * 16;
                fromY = engine.focusY * 16;

                fromX -= engine.nextX;
                fromY -= engine.nextY;

                int x = (boxX * t + fromX * (duration - t)) / duration;

                int y = (boxY * t + fromY * (duration - t)) / duration;

                // Size goes from 0 to 55x26; at frame 2 it is 55*2/5 = 22 by 26*2/5 = 10.
                int width = 55 * t / duration;
                int height = 26 * t / duration;

                g.fillRect(x, y, width, height);

                return;
            }
            // Layout: 2/4 target x,y, 6 duration, 8/10 start x,y; the result moves the overlay by
            // writing boxX and boxY.
            case 13: {
                int t = frame;
                int toX = (short) GameCanvas.readShort(page, o + 2);
                int toY = (short) GameCanvas.readShort(page, o + 4);
                int duration = (short) GameCanvas.readShort(page, o + 6);
                int fromX = (short) GameCanvas.readShort(page, o + 8);
                int fromY = (short) GameCanvas.readShort(page, o + 10);
                if (t > duration) {
                    t = duration;
                }
                // Unlike the camera move, this draw doesn't resolve the 10000 start marker, so it
                // depends on stepCommand having replaced it with boxX/boxY first.
                boxX = (short) ((toX * t + fromX * (duration - t)) / duration);
                boxY = (short) ((toY * t + fromY * (duration - t)) / duration);

                return;
            }
            case 18:
                // filled only while the flash is on
                if (page[o + 7] != 0) {
                    // The color is the three bytes 3..5, least significant first, so byte 3 is the
                    // blue part of the 0xRRGGBB value.
                    g.setColor((page[o + 3] & 0xFF) + ((page[o + 4] & 0xFF) << 8)
                            + ((page[o + 5] & 0xFF) << 16));
                    g.fillRect(0, 0, 128, 128);
                    return;
                }
                return;
            // Layout: 2 text length, 4 position, 6 first shown line, 7 closed flag, text from 8;
            // the box always shows two lines.
            case 27: {
                GameCanvas.fonts[41].spacing = 2;

                int startLine = page[o + 6] & 0xFF;

                // The label tab is sized from the measured width of the uiStrings[70] entry plus 11
                // pixels of padding.
                GameCanvas.drawPanel(g, 8, 64, 114, 35, 73, 1,
                        GameCanvas.measureText(GameCanvas.fonts[41], GameCanvas.uiStrings[70], 0) + 11, 15);

                String text = null;
                try {
                    text = new String(page, o + 8, (short) GameCanvas.readShort(page, o + 2), "ISO-8859-1");
                } catch (Exception ex) {
                }

                // 88 pixels of width, narrower than the plain dialog's 110, to fit inside the
                // named panel.
                wrapText(text, 88);

                drawText(g, text, 20, 66, startLine, startLine + 2);

                // Draws the uiStrings[70] entry in the label tab above the text box.
                GameCanvas.fonts[41].drawString(g, GameCanvas.uiStrings[70], 20 + 2, 49, 20);

                if (((GameCanvas.tickCount / 2) % 2) == 0) {
                    g.drawImage(GameCanvas.tileImages[0][9], 112, 55, 0x11);
                }

                return;
            }
            default:
                break;
        }
    }

    /**
     * Handles one input press for a command: dialogs move on to their next screenful of lines or
     * mark themselves closing, and command 7 is marked done.
     */
    private void updateCommand(byte[] page, int o) {

        // commands
        int visibleLines, startLine;
        String text;
        switch (page[o]) {
            case 2:
                text = null;
                try {
                    text = new String(page, o + 11, (short) GameCanvas.readShort(page, o + 2), "ISO-8859-1");
                } catch (Exception ex) {
                }

                wrapText(text, 110);
                startLine = page[o + 9] & 0xFF;
                visibleLines = page[o + 8] & 0xFF;

                if ((startLine + visibleLines) >= lineCount) {
                    page[o + 10] = 1;
                } else {
                    page[o + 9] = (byte) (startLine + visibleLines);
                }
                return;
            case 27:
                // While GameCanvas.stopped is set, presses don't advance a named dialog.
                if (GameCanvas.stopped) {
                    return;
                }

                text = null;
                try {
                    text = new String(page, o + 8, (short) GameCanvas.readShort(page, o + 2), "ISO-8859-1");
                } catch (Exception ex) {
                }

                wrapText(text, 88);

                startLine = page[o + 6] & 0xFF;

                // Same paging as command 2 but two lines at a time; the closed flag at byte 7 lets
                // stepCommand mark the command done.
                if ((startLine + 2) >= lineCount) {
                    page[o + 7] = 1;
                } else {
                    page[o + 6] = (byte) (startLine + 2);
                }
                return;
            // Command 7 waits for this press; stepCommand never finishes it by itself.
            case 7:
                page[o + 1] = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Sends an input press to every command of the current page, or to the single command; it does
     * nothing when there is no page.
     */
    public final void updatePage() {
        if (currentPage == null) {
            return;
        }

        // Math.abs also counts a clock that went backwards as elapsed time; presses in the first
        // pageDelayMs after start() are ignored.
        if (Math.abs(lastTime - System.currentTimeMillis()) < pageDelayMs) {
            return;
        }

        // handle page
        int j, jm;
        int k, kd;
        int d = 0;
        // Group layout: byte 1 is n, then n 4-byte member lengths from offset 2, then the members
        // back to back from 2+n*4.
        if (currentPage[0] == 0) {
            j = currentPage[1];
            k = 2;
            d = 2 + j * 4;
            for (jm = 0; jm < j; jm++) {
                kd = GameCanvas.readInt(currentPage, k + jm * 4);
                updateCommand(currentPage, d);
                d += kd;
            }
        } else {
            updateCommand(currentPage, 0);
        }
    }

    /**
     * Draws the current page: a letterbox frame for most kinds, then each command's drawing, then
     * the overlay panel if it is visible.
     */
    public final void render(Graphics g) {
        if (paused) {
            return;
        }

        // Flag and variable pages (25, 26) get no letterbox, and nothing is drawn once the pages
        // are used up.
        switch (pageKind()) {
            case 26:
            case 25:
                if (pages == null || pageIndex >= pages.length) {
                    return;
                }

                break;
            default:
                // Black bars 30 pixels tall at the top and bottom, with the uiStrings[53] entry
                // drawn at the bottom-left.
                g.setColor(0);
                g.fillRect(0, 0, 128, 30);
                g.fillRect(0, 128 - 30, 128, 30);

                GameCanvas.fonts[41].drawString(g, GameCanvas.uiStrings[53], 0, 124, 0x24);
                break;
        }

        // handle page
        int j, jm;
        int k, kd;
        int d = 0;
        // Walks the group members as in updatePage, here calling drawCommand.
        if (currentPage[0] == 0) {
            j = currentPage[1];

            k = 2;
            d = 2 + j * 4;
            for (jm = 0; jm < j; jm++) {
                kd = GameCanvas.readInt(currentPage, k + jm * 4);
                drawCommand(g, currentPage, d);
                d += kd;
            }
        } else {
            drawCommand(g, currentPage, 0);
        }

        // The backing rectangle is 3 pixels larger on each side than the 56x27 area under the
        // sprites.
        if (overlayVisible) {
            g.setColor(0);
            g.fillRect(boxX - 3, boxY - 3, 62, 33);

            // overlaySprite picks the sprite; frame is taken modulo that sprite's frame count, so
            // the animation loops.
            sprites[overlaySprite].paintAnimFrame(g, 0, frame % sprites[overlaySprite].frameCount(0), boxX, boxY, 0, 0, 0);

            sprites[0].paint(g, iconFrame, boxX, boxY, 0, 0, 0);

            if (iconIndex >= 0) {
                // The icon sits 50 pixels right of and 6 above the panel's corner.
                sprites[1].paint(g, iconIndex, boxX + 50, boxY - 6, 0, 0, 0);
            }
        }
    }

    /**
     * Rewinds playback: it clears per-command progress, hides the overlay, unpauses, stamps
     * lastTime for the input delay and returns the first page, or null if there are none.
     */
    public final byte[] start() {
        // Requires a loaded scene; with pages still null this throws before any state is reset.
        resetAllPages(pages);

        // reset flags
        overlayVisible = false;

        boxX = 0;
        boxY = 0;

        iconFrame = 0;
        overlaySprite = 0;

        iconIndex = -1;
        paused = false;

        // reset
        pageIndex = 0;
        lastTime = System.currentTimeMillis();
        return nextPage();
    }

    /**
     * Clears the done flag and puts dialog commands back to their first line, off-screen on the
     * left. Other bytes changed during playback, such as captured start positions and spent flash
     * counts, keep their values.
     */
    private void resetCommand(byte[] page, int o) {
        // command
        if (page[o] != 0) {
            // Byte 1 is the done flag only for non-group commands; in a group it is the member
            // count and must not be cleared.
            page[o + 1] = 0;

            // commands
            switch (page[o]) {
                case 27:
                    page[o + 6] = 0;
                    // -128 instead of the load-time 10000 marker, so the slide-in starts from -98
                    // rather than -84.
                    writeShort(page, o + 4, (short) (-128));
                    page[o + 7] = 0;
                    return;
                case 2:
                    page[o + 9] = 0;
                    writeShort(page, o + 4, (short) (-128));
                    page[o + 10] = 0;
                    return;
                default:
                    return;
            }
        }

        // handle page
        int j;
        int k, kd, km;
        // Recurses into each group member, stepping by the stored member lengths from the member
        // table.
        k = page[o + 1];
        km = 2 + o + k * 4;
        for (j = 0; j < k; j++) {
            kd = GameCanvas.readInt(page, o + 2 + j * 4);
            resetCommand(page, km);
            km += kd;
        }
    }

    private void resetAllPages(byte[][] pages) {
        for (int i = 0; i < pages.length; i++) {
            resetCommand(pages[i], 0);
        }
    }

    /**
     * Moves to the next page and restarts frame at 0; after the last page it sets currentPage to
     * null and leaves pageIndex at pages.length.
     */
    public final byte[] nextPage() {
        frame = 0;
        currentPage = ((pages == null || pageIndex >= pages.length) ? null : pages[pageIndex++]);
        return currentPage;
    }

    /**
     * Advances every command of the current page by one tick; currentPage must be non-null.
     */
    public final void tick() {
        // handle page
        int j, jm;
        int k, kd;
        int d = 0;
        if (currentPage[0] == 0) {
            j = currentPage[1];

            k = 2;
            d = 2 + j * 4;
            for (jm = 0; jm < j; jm++) {
                kd = GameCanvas.readInt(currentPage, k + jm * 4);
                stepCommand(currentPage, d);
                d += kd;
            }
        } else {
            stepCommand(currentPage, 0);
        }

        // Incremented after stepping, so on a page's first tick the commands see frame 0.
        frame++;
    }

    /**
     * Advances one command by one tick and sets its done flag (byte 1) when it finishes. Timed
     * commands compare frame with their duration, so they take duration+1 ticks.
     */
    private void stepCommand(byte[] page, int o) {
        // commands
        int x, y;

        short cmd = page[o];
        // When paused, only flag, variable, sound and mode commands still run; all others finish
        // at once so the script skips ahead.
        if (paused) {
            switch (cmd) {
                case 25:
                case 26:
                case 5:
                case 9:
                case 10:
                    break;
                default:
                    page[o + 1] = 1;
                    return;
            }
        }

        switch (cmd) {
            case 14:
            case 15:
                // Opcode 14 shows the overlay and 15 hides it; both finish in one tick.
                overlayVisible = (cmd == 14);
                page[o + 1] = 1;
                return;
            case 7:
                // wait for trigger
                return;
            case 27:
                // wait to be closed
                if (page[o + 7] == 0) {
                    return;
                }
                page[o + 1] = 1;
                return;
            case 26:
                // Stores a 32-bit value at variables[bytes 2..3][bytes 4..5].
                int row = (short) GameCanvas.readShort(page, o + 2);
                int column = (short) GameCanvas.readShort(page, o + 4);
                int value = GameCanvas.readInt(page, o + 6);

                GameCanvas.variables[row][column] = value;
                page[o + 1] = 1;
                return;
            case 25:
                row = (short) GameCanvas.readShort(page, o + 2);
                column = (short) GameCanvas.readShort(page, o + 4);
                // Builds the flag value from bytes 6 and 7, byte 7 being the high byte.
                value = (page[o + 6] & 0xFF) | (page[o + 7] << 8);

                GameCanvas.flags[row][column] = value;
                page[o + 1] = 1;
                return;
            case 9:
                int sound = (short) GameCanvas.readShort(page, o + 2);
                int loops = (short) GameCanvas.readShort(page, o + 4);
                int unused = (short) GameCanvas.readShort(page, o + 6);
                // Passes the three shorts to playSound with 0 as the byte argument; the volume
                // form is command 5.
                GameCanvas.playSound((short) sound, (short) loops, (byte) 0, unused);
                page[o + 1] = 1;
                return;
            case 5:
                sound = (short) GameCanvas.readShort(page, o + 2);
                loops = (short) GameCanvas.readShort(page, o + 4);
                int volume = page[o + 6];
                // Passes the byte from offset 6 as playSound's third argument and 0 as its last.
                GameCanvas.playSound((short) sound, (short) loops, (byte) volume, 0);
                page[o + 1] = 1;
                return;
            case 11:
                // The short at offset 4 picks the overlay sprite and the one at offset 2 picks the
                // sprites[0] frame.
                int sprIndex = (short) GameCanvas.readShort(page, o + 4);
                int sprFrame = (short) GameCanvas.readShort(page, o + 2);

                overlaySprite = sprIndex;
                iconFrame = sprFrame;

                page[o + 1] = 1;
                return;
            case 2:
                // The box x moves 30 pixels per tick; from the 10000 marker it starts at -114:
                // -84, -54, -24, 6, then 36 is clamped to 7.
                x = (short) GameCanvas.readShort(page, o + 4);
                if (x == 10000) {
                    x = -114;
                }
                x += 30;
                // Until the closing flag is set the box stops at x=7; after that it keeps moving
                // right and the command is done once x passes 128.
                if (page[o + 10] == 0) {
                    if (x > 7) {
                        x = 7;
                    }
                } else {
                    if (x > 128) {
                        page[o + 1] = 1;
                    }
                }
                writeShort(page, o + 4, (short) x);
                return;
            case 6:
                // With a count of 3, ticks with frame 0..3 wait and the fifth tick (frame 4)
                // finishes it.
                if (frame > GameCanvas.readInt(page, o + 2)) {
                    page[o + 1] = 1;
                    return;
                }
                return;
            case 1:
                // On the first tick, replaces the 10000 markers with the current camera offset, so
                // drawCommand blends from where the camera was.
                x = (short) GameCanvas.readShort(page, o + 8);
                if (x == 10000) {
                    writeShort(page, o + 8, (short) engine.offsetX);
                }

                if ((short) GameCanvas.readShort(page, o + 10) == 10000) {
                    writeShort(page, o + 10, (short) engine.offsetY);
                }

                // Done once frame passes the duration at offset 6; drawCommand's blend has already
                // stopped at the target.
                if (frame > (short) GameCanvas.readShort(page, o + 6)) {
                    page[o + 1] = 1;
                    return;
                }
                return;

            case 10:
                int mode = page[o + 2];

                // On frame 0 it puts the mode into the low 3 bits of stateFlags, e.g. flags 13
                // with mode 2 gives (13 & ~7) | 2 = 10. After that it waits until engine.waitTicks
                // runs out, then clears the mode and finishes.
                if (frame == 0) {
                    engine.stateFlags = engine.stateFlags & ~7 | mode;
                    engine.mode = mode;
                } else if (engine.waitTicks <= 0) {
                    engine.mode = 0;
                    page[o + 1] = 1;
                }

                // Runs on every tick, including the one that sets the mode.
                engine.refreshState();

                return;

            case 13:
                // Captures the overlay's present position as the start of the move, as command 1
                // does for the camera.
                x = (short) GameCanvas.readShort(page, o + 8);
                if (x == 10000) {
                    writeShort(page, o + 8, (short) boxX);
                }

                if ((short) GameCanvas.readShort(page, o + 10) == 10000) {
                    writeShort(page, o + 10, (short) boxY);
                }

                if (frame > (short) GameCanvas.readShort(page, o + 6)) {
                    page[o + 1] = 1;
                    return;
                }

                return;
            case 12:
                // Puts the overlay at its target right away; drawCommand draws the growing
                // rectangle for 5 frames, then the real panel is shown.
                boxX = (short) GameCanvas.readShort(page, o + 2);
                boxY = (short) GameCanvas.readShort(page, o + 4);

                if (frame > 5) {
                    page[o + 1] = 1;
                    overlayVisible = true;
                    return;
                }
                return;
            case 4:
                // Sprite moves finish when frame passes the duration at offset 14.
                if (frame > (short) GameCanvas.readShort(page, o + 14)) {
                    page[o + 1] = 1;
                    return;
                }
                return;
            case 8:
                // not implemented.
                return;
            case 16:
            case 17:
            case 18:
                // delay with flashing
                if ((frame % 2) == 0) {
                    return;
                }

                // Icon flashes (16, 17) keep their count at byte 4 and on/off state at byte 5;
                // screen flashes (18) keep them at bytes 2 and 7.
                int countOffset = o;

                if (cmd != 18) {
                    countOffset += 4;
                } else {
                    countOffset += 2;
                }

                // The count is read as a signed byte, so a counter of 128 or more isn't seen as
                // positive.
                byte count = page[countOffset];

                int stateOffset = o;
                if (cmd != 18) {
                    stateOffset += 5;
                } else {
                    stateOffset += 7;
                }

                // Only odd frames get here, so each on or off phase lasts two ticks.
                boolean on = (page[stateOffset] & 0xFF) != 0;
                short icon;
                if (cmd != 18) {
                    icon = (short) GameCanvas.readShort(page, o + 2);
                } else {
                    icon = -1;
                }
                // Turning on needs a count left; with a count of 0 the command finishes without
                // flashing.
                if (!on) {
                    if (count > 0) {
                        on = true;
                        if (cmd != 18) {
                            iconIndex = icon;
                        }
                    } else {
                        page[o + 1] = 1;
                    }
                } else {
                    // Each off phase spends one flash. A count of 2 turns on at frame 1, off at 3,
                    // on at 5 and off at 7, where it finishes.
                    on = false;
                    iconIndex = -1;
                    count--;

                    // On the last flash, 16 leaves the icon shown and 17 leaves it hidden.
                    if (count == 0) {
                        page[o + 1] = 1;
                        if (cmd != 18) {
                            iconIndex = (cmd != 16) ? -1 : icon;
                        }
                    }
                }

                page[stateOffset] = (byte) (on ? 1 : 0);
                page[countOffset] = (byte) count;
                return;
            default:
                break;
        }

    }

    /**
     * True when the single command's done flag is set, or when every group member's is, going
     * through the members in order and stopping at the first one not done.
     */
    public final boolean isPageDone() {
        // handle page
        int k, j, jm, m;
        if (currentPage[0] == 0) {
            j = currentPage[1];

            k = 2;
            k += j * 4;
            boolean done = true;
            for (jm = 0; jm < j;) {
                m = GameCanvas.readInt(currentPage, 2 + jm * 4);
                // k points at the start of the current member, so k+1 is that member's done flag.
                done = done && (currentPage[k + 1] == 1);

                if (!done) {
                    return done;
                }

                jm++;
                k += m;
            }

            return done;
        } else {
            return (currentPage[1] == 1);
        }
    }

    /**
     * Opcode of the current page, or -1 when there is no page.
     */
    private byte pageKind() {
        return (currentPage == null ? -1 : currentPage[0]);
    }

    /**
     * Finds scene targetId in the script resource, loads the sprites the scene lists, and turns
     * its command stream into pages. Any exception ends the method without a word, leaving pages
     * as before.
     */
    public final void loadScene(int targetId) {
        int currentId;
        try {
            byte[] data;
            ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.loadResource(scriptPath, 0));

            byte[] temp = new byte[4];

            // Skips a 2-byte header; each entry after it is id (2), count (2), data length (4) and
            // data.
            stream.read(temp, 0, 2);

            boolean sceneFound = false;

            do {
                stream.read(temp, 0, 2);

                currentId = (short) GameCanvas.readShort(temp, 0);

                // Entries for other ids are skipped by their length without reading the data.
                if (currentId != targetId) {
                    stream.skip(2);
                    stream.read(temp, 0, 4);
                    stream.skip(GameCanvas.readInt(temp, 0));
                    continue;
                }

                // we found, baby!
                stream.read(temp, 0, 2);
                // Number of top-level pages; a group counts as one however many members it has.
                int pageCount = (short) GameCanvas.readShort(temp, 0);
                stream.read(temp, 0, 4);
                data = new byte[GameCanvas.readInt(temp, 0)];
                stream.read(data);

                stream.close();
                stream = null;

                sceneFound = true;

                int off = 0;

                // Scene data starts with a count and that many 2-byte sprite ids.
                int sprCount = (short) GameCanvas.readShort(data, off);
                off += 2;

                if (sprCount != 0) {
                    short[] sprIds = new short[sprCount];
                    for (int i = 0; i < sprCount; i++) {
                        sprIds[i] = (short) GameCanvas.readShort(data, off);
                        off += 2;
                    }

                    // sort
                    for (int i = 1; i < sprIds.length; i++) {
                        // Insertion sort puts the ids in ascending order, so one forward pass over
                        // the sprite file, whose entries are read in order, can reach each of
                        // them.
                        short cur = sprIds[i];
                        int j = i;
                        while (j > 0 && sprIds[j - 1] > cur) {
                            sprIds[j] = sprIds[j - 1];
                            j--;
                        }

                        sprIds[j] = cur;
                    }

                    DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream(spritePath));
                    temp = new byte[4];

                    // read sprite count
                    spriteStream.readFully(temp, 0, 2);
                    int totalSprites = (short) GameCanvas.readShort(temp, 0);

                    // Allocated only once; sprites from earlier scenes stay loaded and are skipped
                    // when found.
                    if (sprites == null) {
                        sprites = new Sprite[totalSprites];
                    }

                    int id = -1;

                    for (int i = 0; i < sprIds.length; i++) {
                        id = sprIds[i];

                        // Sprite file entries are id (2), length (4), data; this reads entries
                        // until it reaches the one with the wanted id.
                        for (boolean found = false; !found;) {
                            spriteStream.readFully(temp, 0, 2);

                            if (id == (short) GameCanvas.readShort(temp, 0)) {
                                found = true;
                            }

                            spriteStream.readFully(temp, 0, 4);
                            int len = GameCanvas.readInt(temp, 0);

                            if (!found && (sprites[id] != null)) {
                                spriteStream.skip(len);
                                continue;
                            }
                            temp = new byte[len];

                            spriteStream.readFully(temp);

                            // Each loaded sprite gets setClip(0, 0, -1, -1) and has its image
                            // field cleared.
                            sprites[id] = new Sprite();
                            sprites[id].load(temp, 0);
                            sprites[id].setClip(0, 0, -1, -1);
                            sprites[id].image = null;
                        }
                    }

                    spriteStream.close();
                }

                byte[][] pages;
                byte[][] pagesGroup = null;

                int pagesIdx, pagesGroupIdx;
                pagesIdx = pagesGroupIdx = 0;

                // Each command is rebuilt with opcode at byte 0 and done flag at byte 1, its
                // parameters from offset 2.
                pages = new byte[pageCount][];

                // commands still to read into the current 0x0000 group
                int tmpCount_left = 0;

                // read commands
                int p1, p2, p3, p4;
                // Keeps reading past pageCount while a group still needs members, so the last group
                // is always completed.
                for (int cmdIdx = 0; cmdIdx < pageCount || tmpCount_left != 0; cmdIdx++) {
                    byte[][] tmpPages;

                    // After a group opcode, the next tmpCount_left commands go into the group.
                    if (tmpCount_left == 0) {
                        tmpPages = pages;
                    } else {
                        tmpPages = pagesGroup;
                        tmpCount_left--;
                        // Undoes the loop's increment so members don't count toward pageCount.
                        cmdIdx--;
                    }

                    // Opcodes are one unsigned byte and are always consumed, even unknown ones.
                    short instruction = (short) (data[off++] & 0xFF);
                    byte[] dst = null;

                    switch (instruction) {
                        case 0x00:
                            // Reads the member count; nothing is stored now, and the group page is
                            // built once its last member is read.
                            pagesGroup = new byte[tmpCount_left = (short) (data[off++] & 0xFF)][];

                            dst = null;
                            break;
                        case 0x07:
                            // wait for hold command
                            dst = new byte[2];
                            break;
                        case 0x10:
                        case 0x11:
                            // Reads icon index (2 bytes) and flash count (1 byte). The count's
                            // high byte at offset 5 is then overwritten by the on/off state.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p4 = (short) (data[off++] & 0xFF);

                            dst = new byte[6];
                            // icon index
                            writeShort(dst, 0x02, (short) p1);
                            // flash count
                            writeShort(dst, 0x04, (short) p4);

                            // internal
                            dst[0x05] = (byte) 0x00;

                            break;
                        case 0x12:
                            // Reads a 1-byte flash count and a 3-byte color. The color written at
                            // offset 3 overlaps the count's high byte, so the count lives only in
                            // byte 2.
                            p1 = (short) (data[off++] & 0xFF);
                            p4 = (data[off++] & 0xFF)
                                    + ((data[off++] & 0xFF) << 8)
                                    + ((data[off++] & 0xFF) << 16);

                            dst = new byte[8];
                            // flash count
                            writeShort(dst, 0x02, (short) p1);
                            // color
                            writeInt(dst, 0x03, p4);
                            // flash state
                            dst[0x07] = (byte) 0x00;
                            break;
                        case 0x06:
                            // Wait command: a 4-byte tick count at offset 2.
                            p4 = GameCanvas.readInt(data, off);
                            off += 4;

                            dst = new byte[6];
                            writeInt(dst, 0x02, p4);
                            break;
                        case 0x01:
                            // Camera target is given in tiles and stored in pixels, e.g. tile 12
                            // becomes 192; the duration is kept as ticks.
                            p1 = (short) (GameCanvas.readShort(data, off) * 16);
                            off += 2;
                            p2 = (short) (GameCanvas.readShort(data, off) * 16);
                            off += 2;
                            p3 = (short) GameCanvas.readShort(data, off);
                            off += 2;

                            dst = new byte[12];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            writeShort(dst, 0x06, (short) p3);
                            // 10000 means start from the current camera position
                            writeShort(dst, 0x08, (short) 10000);
                            writeShort(dst, 0x0A, (short) 10000);
                            break;
                        case 0x0B:
                            // Overlay graphic: the short at offset 2 is the sprites[0] frame and
                            // the one at 4 the overlay sprite index.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;

                            dst = new byte[6];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            break;
                        case 0x09:
                            // Three shorts for command 9's playSound call.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p3 = (short) GameCanvas.readShort(data, off);
                            off += 2;

                            dst = new byte[8];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            writeShort(dst, 0x06, (short) p3);
                            break;
                        case 0x05:
                            // Two shorts and the vol byte for command 5's playSound call.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            short vol = (short) (data[off++] & 0xFF);

                            dst = new byte[7];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            dst[0x06] = (byte) vol;
                            break;
                        case 0x0A:
                            // One byte of mode for command 10.
                            short mode = (short) (data[off++] & 0xFF);

                            dst = new byte[3];
                            dst[0x02] = (byte) mode;
                            break;
                        case 0x19:
                            // Flag command: two index shorts and two value bytes, low byte first.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            byte low = data[off++];
                            byte high = data[off++];

                            dst = new byte[8];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            dst[0x06] = low;
                            dst[0x07] = high;
                            break;
                        case 0x1A:
                            // Variable command: two index shorts and a 4-byte value.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p4 = GameCanvas.readInt(data, off);
                            off += 4;

                            dst = new byte[10];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            writeInt(dst, 0x06, p4);
                            break;
                        case 0x04:
                            // Sprite move: start x,y, end x,y, sprite index, frame and duration,
                            // as seven shorts in that order.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p3 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p4 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            short p5 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            short p6 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            short p7 = (short) GameCanvas.readShort(data, off);
                            off += 2;

                            dst = new byte[16];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            writeShort(dst, 0x06, (short) p3);
                            writeShort(dst, 0x08, (short) p4);
                            writeShort(dst, 0x0A, (short) p5);
                            writeShort(dst, 0x0C, (short) p6);
                            writeShort(dst, 0x0E, (short) p7);
                            break;
                        case 0x0C:
                            // Overlay target x,y for command 12.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;

                            dst = new byte[6];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            break;
                        case 0x0D:
                            // Overlay move: target x,y and duration, with 10000 start markers that
                            // stepCommand fills from boxX/boxY.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p2 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p3 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            dst = new byte[12];
                            writeShort(dst, 0x02, (short) p1);
                            writeShort(dst, 0x04, (short) p2);
                            writeShort(dst, 0x06, (short) p3);
                            writeShort(dst, 0x08, (short) 10000);
                            writeShort(dst, 0x0A, (short) 10000);
                            break;
                        case 0x0E:
                        case 0x0F:
                            // Show and hide overlay take no parameters.
                            dst = new byte[2];
                            break;
                        case 0x1B:
                            // Named dialog: text length, then raw text bytes copied after an
                            // 8-byte header that starts on the first line with the closed flag
                            // clear.
                            p1 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            int textLen = p1;

                            dst = new byte[8 + textLen];
                            // text size
                            writeShort(dst, 0x02, (short) textLen);
                            // position
                            writeShort(dst, 0x04, (short) 10000);
                            // internal
                            dst[0x06] = (byte) 0;
                            dst[0x07] = (byte) 0;

                            System.arraycopy(data, off, dst, 8, textLen);
                            off += textLen;
                            break;
                        case 0x02:
                            // Dialog: the stream holds visible lines (1 byte), y (2), text length
                            // (2) and text; the stored layout puts x at 4 and y at 6.
                            short visibleLines = (short) (data[off++] & 0xFF);
                            p3 = (short) GameCanvas.readShort(data, off);
                            off += 2;
                            p4 = (short) GameCanvas.readShort(data, off);
                            off += 2;

                            dst = new byte[11 + p4];
                            writeShort(dst, 0x02, (short) p4);
                            writeShort(dst, 0x04, (short) 10000);
                            writeShort(dst, 0x06, (short) p3);
                            dst[0x08] = (byte) visibleLines;
                            dst[0x09] = (byte) 0;
                            dst[0x0A] = (byte) 0;
                            System.arraycopy(data, off, dst, 11, p4);
                            off += p4;
                            break;
                        // Unknown opcodes store nothing but still use a page slot's count, leaving
                        // that slot null.
                        default:
                            break;
                    }

                    if (dst != null) {
                        // command
                        dst[0x00] = (byte) (instruction & 0xFF);
                        // done flag
                        dst[0x01] = (byte) 0;

                        // Members fill pagesGroup in order; other commands fill the next top-level
                        // slot.
                        if (tmpPages == pagesGroup) {
                            tmpPages[pagesGroupIdx] = dst;
                            pagesGroupIdx++;
                        } else {
                            tmpPages[pagesIdx] = dst;
                            pagesIdx++;
                        }
                    }

                    // handle group token
                    if (tmpPages == pagesGroup && tmpCount_left == 0) {
                        // Builds the group page from the finished members: count, member lengths,
                        // then the members copied back to back.
                        int tCount = 0;
                        for (int j1 = 0; j1 < pagesGroup.length; j1++) {
                            tCount += pagesGroup[j1].length;
                        }

                        // command
                        dst = new byte[1 + 1 + pagesGroup.length * 4 + tCount];

                        // Opcode 0 marks the group and byte 1 holds the member count, which is why
                        // a group has no done flag of its own.
                        dst[0x00] = (byte) 0;
                        dst[0x01] = (byte) pagesGroup.length;

                        int off_tmp = 2 + pagesGroup.length * 4;

                        for (int j1 = 0; j1 < pagesGroup.length; j1++) {
                            writeInt(dst, 2 + j1 * 4, pagesGroup[j1].length);

                            System.arraycopy(pagesGroup[j1], 0, dst, off_tmp, pagesGroup[j1].length);
                            off_tmp += pagesGroup[j1].length;
                        }

                        pages[pagesIdx] = dst;

                        pagesGroupIdx = 0;
                        pagesGroup = null;
                        pagesIdx++;
                    }
                }

                // Assigned only after the whole stream is decoded, so a failed load leaves the old
                // pages in place.
                this.pages = pages;
            } while (!sceneFound);
            return;
        } catch (Exception ex) {
            // A missing resource or short data ends the load here with no error reported.
            return;
        }
    }

    /**
     * Draws wrapped lines from up to to (capped at lineCount), one line height apart, by giving
     * the whole string to the font with Sprite's highlight range set to each line's span. The
     * caller must wrap the same text first.
     */
    private void drawText(Graphics g, String text, int x, int y, int from, int to) {
        int i;
        // Line height is the font spacing plus the height byte at widths[1].
        int lh = GameCanvas.fonts[41].spacing + (GameCanvas.fonts[41].widths[1] & 0xFF);

        if (to > lineCount) {
            to = lineCount;
        }

        for (i = from; i < to; i++) {
            // Line i covers characters from one past the previous break up to lineStarts[i]; for
            // "ab cd" wrapped after "ab", lineStarts is [2, 5], giving spans 0..2 and 3..5.
            Sprite.highlightStart = i > 0 ? (lineStarts[i - 1] + 1) : 0;
            Sprite.highlightEnd = lineStarts[i];
            GameCanvas.fonts[41].drawString(g, text, x, y + (i - from) * lh, 4);
        }
        Sprite.highlightStart = -1;
        Sprite.highlightEnd = -1;
    }

    /**
     * Measures text glyph by glyph with font 41 and fills lineStarts with the index where each
     * line ends. A line breaks at the last space once its width passes maxWidth, and always at a
     * newline.
     */
    private void wrapText(String text, int maxWidth) {
        int i;
        int col, idx, glyph, lastBreak, l;

        lineCount = 0;

        l = text.length();

        col = 0;
        lastBreak = 0;
        char c;
        for (i = 0; i < l; i++) {

            // A glyph's width is its width-table entry minus its per-glyph value at
            // advance[idx*4+1], plus the font-wide gap at advance[1].
            if ((c = text.charAt(i)) > 0x20) {
                idx = Sprite.charIndex[c] & 0xFF;
                glyph = (GameCanvas.fonts[41].advance[idx << 2] & 0xFF) << 1;
                col += (GameCanvas.fonts[41].widths[glyph] & 0xFF)
                        - GameCanvas.fonts[41].advance[(idx << 2) + 1] + GameCanvas.fonts[41].advance[1];
            } else if (c == 0x20 && i + 1 < l && (text.charAt(i + 1) == '?' || text.charAt(i + 1) == '!' || text.charAt(i + 1) == ':')) {
                // a space before punctuation is measured together with it
                col += (GameCanvas.fonts[41].widths[0] & 0xFF) + GameCanvas.fonts[41].advance[1];
                idx = Sprite.charIndex[text.charAt(i + 1)] & 0xFF;
                glyph = (GameCanvas.fonts[41].advance[idx << 2] & 0xFF) << 1;
                col += (GameCanvas.fonts[41].widths[glyph] & 0xFF)
                        - GameCanvas.fonts[41].advance[(idx << 2) + 1] + GameCanvas.fonts[41].advance[1];
            } else if (c == 0x20) {
                // A plain space counts as the space width plus the gap and becomes the new break
                // point.
                col += (GameCanvas.fonts[41].widths[0] & 0xFF) + GameCanvas.fonts[41].advance[1];
                lastBreak = i + 1;
                continue;
            } else {
                // Other control characters add no width; only a newline ends a line.
                if (c == '\n') {
                    col = 0;
                    lineStarts[lineCount++] = (short) i;
                }
                continue;
            }

            // When a line overflows, i goes back to the last space, so the loop resumes at the
            // first character after it with col at 0.
            if (col > maxWidth) {
                // break the line at the last space
                i = lastBreak - 1;
                lineStarts[lineCount++] = (short) i;
                col = 0;
            }

            // Spaces measured together with following punctuation only become break points after
            // that pair has fitted, so punctuation is never pushed alone onto a new line.
            if (text.charAt(i) == 0x20) {
                lastBreak = i + 1;
            }
        }
        // The last line always ends at the text length, so even empty text gives one line.
        lineStarts[lineCount++] = (short) l;
    }

    /**
     * Stores value little-endian, least significant byte first, in four bytes from offset.
     */
    private static void writeInt(byte[] arr, int offset, int value) {
        arr[offset] = (byte) (value & 0xFF);
        arr[offset + 1] = (byte) ((value >> 8) & 0xFF);
        arr[offset + 2] = (byte) ((value >> 16) & 0xFF);
        arr[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Stores the low 16 bits little-endian in two bytes from offset.
     */
    private static void writeShort(byte[] arr, int offset, short value) {
        arr[offset] = (byte) (value & 0xFF);
        arr[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }
}
