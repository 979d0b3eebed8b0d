/*
 * Places one animated Sprite on screen, with a position, an animation, its current frame and tick,
 * mirror flags and an optional parent whose positions add to its own. advanceFrame steps the frame
 * timing, move applies the current frame's step from the sprite's frame table, and draw picks a
 * drawing mode from the signs of frameTick, animation and frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite2
{
    public int x, y;
    public int velocityX, velocityY;
    public int flags;
    public Sprite sprite;
    public int animation;
    public int frame;
    public int frameTick;
    public Sprite2 parent;
    public Sprite2(){}

    public Sprite2(Sprite sprite, int x, int y, Sprite2 parent)
    {
        this.x = x;
        this.y = y;
        this.sprite = sprite;
        this.parent = parent;
    }

    public final void setAnimation(int animation)
    {
        // Choosing the running animation again keeps its progress; a new one restarts at frame 0
        // with zero velocity.
        if (animation != this.animation)
        {
            this.animation = animation;
            frame = 0;
            frameTick = 0;
            velocityX = 0;
            velocityY = 0;
        }
    }

    public final void move()
    {
        // The frames of all animations sit in one table with 5 values each. With animStart 4 and
        // frame 2, the entry starts at 30, its x step is at 32 and its y step at 33.
        int i = 5 * (frame + sprite.animStart[animation]);
        velocityX = sprite.frameData[i + 2];
        if ((flags & 1) != 0)
            velocityX = -velocityX;
        velocityY = sprite.frameData[i + 3];
        if ((flags & 2) != 0)
            velocityY = -velocityY;
        x += velocityX;
        y += velocityY;
    }

    public final boolean isAnimationDone()
    {
        int i = frame;
        // Returns true on the last frame once frameTick reaches duration - 1, or at once if that
        // frame's duration is 0; with duration 4 it needs frameTick 3.
        if (i != sprite.frameCount(animation) - 1) return false;
        i = sprite.frameDuration(animation, frame);
        if (i != 0 && frameTick != i - 1) return false;
        return true;
    }

    public final void draw(Graphics g)
    {
        if (sprite == null) return;

        int ix = x;
        int iy = y;
        // Only the parents' positions are added, starting one link up, and the parent chain must
        // end in null.
        for (Sprite2 s2 = this; (s2 = s2.parent) != null;)
        {
            ix += s2.x;
            iy += s2.y;
        }
        if (frameTick >= 0)
        {
            sprite.drawFrame(g, animation, frame, ix, iy, flags, 0, 0);
            return;
        }
        if (animation >= 0)
        {
            sprite.drawFrame(g, animation, ix, iy, flags);
            return;
        }
        if (frame >= 0)
        {
            sprite.drawFrame(g, frame, ix, iy, flags, 0, 0);
            return;
        }
    }

    public final void advanceFrame()
    {
        int i;

        if (sprite == null) return;
        if (frameTick < 0) return;

        i = sprite.frameDuration(animation, frame);
        // A duration of 0 holds the frame. With duration 3, frameTick goes 1, 2, 3, and the third
        // call moves on to the next frame.
        if (i == 0) return;
        frameTick++;
        if (i > frameTick) return;
        frameTick = 0;

        frame++;
        if (frame >= sprite.frameCount(animation))
        {
            frame = 0;
            velocityX = 0;
            velocityY = 0;
        }
    }
}
