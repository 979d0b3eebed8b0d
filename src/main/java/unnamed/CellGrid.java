/*
 * Keeps two layers of falling cells in 10 by 9 byte grids, where 0 is empty, 1 is drawn animated
 * and 2 is drawn at frame 0. Each scroll call moves a layer's offset down. When the offset reaches
 * 16, the rows shift one step down and addRow fills the emptied top row. render draws each row 16
 * pixels apart plus the offset. Callers must allocate grid, and grid2 when enabled, as [10][9],
 * and set frameCycle above 0, before calling scroll or render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CellGrid
{
    // Grid
    public static byte[][] grid;
    public static byte gridOffset = 0;
    public static byte scrollSpeed = 4;
    
    // Layer animation
    public static int frameCounter = 0;
    
    // Second layer
    public static byte[][] grid2;
    public static byte grid2Offset = 0;
    public static byte grid2ScrollSpeed = 2;
    public static boolean grid2Enabled = false;
    
    public static int frameCycle = 0;
    
    public static void scroll(int cellType)
    {
        // Scrolls in steps of scrollSpeed; once the offset reaches 16 (one cell height) the rows
        // shift and the offset restarts at 0.
        gridOffset += scrollSpeed;
        // With scrollSpeed 4 the offset runs 4, 8, 12, 16, so the rows shift on every fourth call.
        if (gridOffset >= 16)
        {
            gridOffset = 0;
            // Copying from row 8 upward lets each row read its upper neighbour before that one is
            // overwritten; row 8's old content is dropped.
            for (int i = 8; i >= 1; i--)
                for (int x = 0; x < 10; x++)
                    grid[x][i] = grid[x][i-1];
            addRow(cellType);
        }

        if (grid2Enabled)
        {
            grid2Offset += grid2ScrollSpeed;
            if (grid2Offset >= 16)
            {
                grid2Offset = 0;
                for (int i = 8; i >= 1; i--)
                    for (int x = 0; x < 10; x++)
                        grid2[x][i] = grid2[x][i-1];
                addRow(cellType);
            }
        }
    }

    /**
     * Clears row 0 and places cellType cells of style 1 or 2 at distinct random columns, in each
     * layer that has just shifted (offset 0). cellType must stay at most 10, or the do-while never
     * finds a free column.
     */
    public static void addRow(int cellType)
    {
        if (gridOffset == 0)
            for (int x = 0; x < 10; x++)
                grid[x][0] = 0;
        if (grid2Enabled && grid2Offset == 0)
            for (int x = 0; x < 10; x++)
                grid2[x][0] = 0;

        int x;
        for (int i = 0; gridOffset == 0 && i < cellType; i++)
        {
            // randomRange(0, 10) yields columns 0 to 9, and randomRange(1, 3) yields style 1 or 2.
            do x = RandomUtil.randomRange(0, 10);
            while (grid[x][0] != 0);
            int style = RandomUtil.randomRange(1, 3);
            grid[x][0] = (byte)style;
        }
        if (grid2Enabled && grid2Offset == 0)
            for (int i = 0; i < cellType; i++)
            {
                do x = RandomUtil.randomRange(0, 10);
                while (grid2[x][0] != 0);
                int style = RandomUtil.randomRange(1, 3);
                grid2[x][0] = (byte)style;
            }
    }

    public static void render(Graphics g)
    {
        // Row y is drawn at y*16 - 16 + offset, so row 0 starts fully above the top edge and
        // slides in: at offset 12 it sits at -4, while row 8 sits between 112 and 124.
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 9; y++)
                if (grid[x][y] == 1)
                    GameCanvas.sprites[GameCanvas.randomIndex(2)].drawFrame(g, frameCounter,
                        x * 16, -16 + y * 16 + gridOffset, 0, 0, 0);
                else if (grid[x][y] == 2)
                    GameCanvas.sprites[GameCanvas.randomIndex(2)].drawFrame(g, 0,
                        x * 16, -16 + y * 16 + gridOffset, 0, 0, 0);

        // The second layer draws both styles at frame 0.
        if (grid2Enabled)
            for (int x = 0; x < 10; x++)
                for (int y = 0; y < 9; y++)
                    if (grid2[x][y] == 1 || grid2[x][y] == 2)
                        GameCanvas.sprites[GameCanvas.randomIndex(2)].drawFrame(g, 0,
                            x * 16, -16 + y * 16 + grid2Offset, 0, 0, 0);
        // frameCounter advances once per render call and wraps to 0 at frameCycle.
        frameCounter = (frameCounter + 1) % frameCycle;
    }
}
