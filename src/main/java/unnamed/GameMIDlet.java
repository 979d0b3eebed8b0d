/*
 * Connects the MIDlet lifecycle to the game. startApp keeps itself in GameCanvas.midlet, shows a
 * full-screen canvas and starts its loop thread. pauseApp and destroyApp set the static paused and
 * stopped flags, and destroyApp also closes the players.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    protected void startApp()
    {
        // Created once; a start after a pause keeps the running game
        if (GameCanvas.midlet != null) return;
        GameCanvas.midlet = this;
        GameCanvas canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp()
    {
        GameCanvas.paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        GameCanvas.stopped = true;
        GameCanvas.musicPlayer.closePlayers();
        notifyDestroyed();
    }
}
