/*
 * Tests that drive the game by hand with its own loop stopped: a key press and two frames reach
 * state 9, then each test checks the scrolling cell layers, the hero's timed frames and movement,
 * or the wait ticks refreshState sets. The tests write straight into the static CellGrid state, so
 * offsets and cells are set before any frame runs.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest
{
    // The game, stepped by hand into state 9
    static GameCanvas startDemo() throws Exception
    {
        GameCanvas canvas = GameMIDletTest.start();
        GameMIDletTest.stopLoop();
        canvas.keyPressed(-7);
        GameMIDletTest.frame(canvas);
        GameMIDletTest.frame(canvas);
        assertEquals(9, canvas.state);
        return canvas;
    }

    /**
     * Counts the non-zero cells in one row across the first ten columns, so the grid must be at
     * least ten columns wide.
     */
    static int cellsInRow(byte[][] grid, int row)
    {
        int n = 0;
        for (int x = 0; x < 10; x++)
            if (grid[x][row] != 0) n++;
        return n;
    }

    @Test
    public void layersShiftOnceTheyScrollACell() throws Exception
    {
        GameCanvas canvas = startDemo();
        assertEquals(4, CellGrid.frameCycle);
        // Zeroing both offsets makes frame counts exact: at speed 4, three frames give 3 × 4 = 12,
        // still below the 16 that shifts.
        CellGrid.gridOffset = 0;
        CellGrid.grid2Offset = 0;
        CellGrid.grid[3][2] = 1;
        CellGrid.grid2[5][7] = 2;
        // Speed 4: the fourth frame reaches 16, shifts a row down and refills row 0
        for (int i = 0; i < 3; i++)
            GameMIDletTest.frame(canvas);
        assertEquals(12, CellGrid.gridOffset);
        assertEquals(1, CellGrid.grid[3][2]);
        GameMIDletTest.frame(canvas);
        assertEquals(0, CellGrid.gridOffset);
        assertEquals(1, CellGrid.grid[3][3]);
        // The second layer, at speed 2, shifts on the eighth frame
        assertEquals(8, CellGrid.grid2Offset);
        for (int i = 0; i < 4; i++)
            GameMIDletTest.frame(canvas);
        assertEquals(0, CellGrid.grid2Offset);
        assertEquals(2, CellGrid.grid2[5][8]);
        // After each shift, row 0 is refilled, and each layer's new row holds exactly two cells.
        assertEquals(2, cellsInRow(CellGrid.grid2, 0));
        assertEquals(2, cellsInRow(CellGrid.grid, 0));
    }

    @Test
    public void heroFramesAreTimedAndMoveIt() throws Exception
    {
        startDemo();
        // The walk: four records of two ticks, each tick 2 pixels to the right
        Sprite2 hero = new Sprite2(GameCanvas.sprites[2], 10, 20, null);
        hero.setAnimation(1);
        assertEquals(4, hero.sprite.frameCount(1));
        for (int tick = 0; tick < 8; tick++)
        {
            // Each record lasts two ticks, so the frame is tick / 2, and the animation reports
            // done only on tick 7.
            assertEquals(tick / 2, hero.frame);
            assertEquals(tick == 7, hero.isAnimationDone());
            hero.move();
            hero.advanceFrame();
        }
        assertEquals(0, hero.frame);
        // Eight ticks of 2 pixels move x from 10 to 26.
        assertEquals(26, hero.x);
        // With flags set to 1, one move takes x back 2 pixels and leaves y alone.
        hero.flags = 1;
        hero.move();
        assertEquals(24, hero.x);
        assertEquals(20, hero.y);
    }

    @Test
    public void refreshStateCountsTheTicksTheAnimationNeeds() throws Exception
    {
        GameCanvas canvas = startDemo();
        canvas.stateFlags = 8 | 1;
        canvas.mode = 1;
        // With flags 8 | 1 in mode 1, the walk is chosen and waitTicks is its 8 ticks less one.
        // After three advances, 7 − 3 leaves 4, and mode 0 clears it.
        canvas.refreshState();
        assertEquals(1, canvas.hero.animation);
        assertEquals(7, canvas.waitTicks);
        canvas.hero.advanceFrame();
        canvas.hero.advanceFrame();
        canvas.hero.advanceFrame();
        canvas.refreshState();
        assertEquals(4, canvas.waitTicks);
        canvas.mode = 0;
        canvas.refreshState();
        assertEquals(0, canvas.waitTicks);
    }
}
