/*
 * Plays 21 sounds packed in one resource and switches them on a background thread. loadData skips
 * one byte and reads an 8-byte entry per sound. Each loadPlayer call then reads the next sound's
 * bytes from the same stream, so the calls must follow the order the sounds are stored in and must
 * come before releaseData closes the stream. Game code calls requestSound, which sets pendingIndex
 * only when the new sound's priority allows it. The thread started by start stops the current
 * player and starts the pending one, and closePlayers ends that thread's loop.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
    public InputStream stream;
    public byte[] data;
    public Player[] players = null;
    public volatile boolean stopped;
    public boolean enabled;
    public int currentIndex = -1;
    /**
     * pendingIndex and stopped are written on the game thread and read by the sound thread.
     */
    public volatile int pendingIndex = -1;
    /**
     * Integer.MIN_VALUE means nothing blocks the next request.
     */
    public int currentPriority = Integer.MIN_VALUE;
    public Thread thread;
    // The music track, and 1 in trackState while an interruption holds it
    public int musicTrack = -1;
    public int trackState;

    //<editor-fold defaultstate="collapsed" desc="Load/release">
    public final void loadData()
    {
        // Loads only once; on any failure, players stays null.
        if (players == null)
        {
            try
            {
                stream = getClass().getResourceAsStream("/snd.f");
                stream.skip(1);
                data = new byte[8 * 21];
                new DataInputStream(stream).readFully(data);
                players = new Player[21];
                return;
            } catch (Exception e){}
        }
    }

    public final void loadPlayer(int index)
    {
        try
        {
            // The sound's byte length is read from its table entry at index * 8 + 4.
            int ln = GameCanvas.readLength(data, index * 8 + 4);
            byte[] buf = new byte[ln];
            new DataInputStream(stream).readFully(buf);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            players[index] = Manager.createPlayer(bais, mimeType(index));
            players[index].realize();
            // Any failure leaves players[index] null, which run and isPlaying check for. The
            // volume is set to 100, the VolumeControl maximum.
            VolumeControl vc = (VolumeControl)players[index].getControl("VolumeControl");
            vc.setLevel(100);
            System.gc();
            return;
        } catch (Exception e){}
    }

    public final void releaseData()
    {
        try
        {
            // The players stay loaded; only the stream and the table are dropped, and the priority
            // state is reset.
            currentIndex = -1;
            currentPriority = Integer.MIN_VALUE;
            stream.close();
            stream = null;
            data = null;
            System.gc();
            return;
        } catch (Exception e){}
    }

    public final void closePlayers()
    {
        if (players != null)
        {
            // Setting stopped at the end ends the run loop, so start must be called again before
            // anything plays.
            stopCurrent();
            // close players
            for (int i = 0; i < 21; i++)
            {
                try 
                {
                    if (players[i] != null)
                    {
                        players[i].close();
                        players[i] = null;
                    }
                }
                catch (Exception e){}
            }
            players = null;
        }
        stopped = true;
    }
    //</editor-fold>

    private static String mimeType(int soundIndex)
    {
        // All sounds are assumed as MIDI
        switch (soundIndex)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return "audio/midi";
        }
        return "audio/x-wav";
    }

    private static int priorityOf(int soundIndex)
    {
        // A playing sound is not interrupted by one of lower priority
        switch (soundIndex)
        {
            case 1:
            case 2:
            case 4:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return 30;
            case 5:
            case 6:
            case 10:
            case 14:
                return 10;
            case 0:
            case 3:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                return 20;
        }
        return 0;
    }

    public final boolean isPlaying()
    {
        // Any non-playing state resets currentPriority so the next request can interrupt.
        // currentIndex is read once, as the sound thread may reset it meanwhile.
        int index = currentIndex;
        if (index == -1)
        {
            currentPriority = Integer.MIN_VALUE;
            return false;
        }
        if (players[index] == null)
        {
            currentPriority = Integer.MIN_VALUE;
            return false;
        }
        if (players[index].getState() != Player.STARTED)
        {
            currentPriority = Integer.MIN_VALUE;
            return false;
        }
        return true;
    }

    public final void requestSound(int soundIndex)
    {
        if (!enabled) return;
        int priority = priorityOf(soundIndex);

        // Example: while sound 5 (priority 10) plays, a request for 0 (priority 20) replaces it,
        // and so does a request for 14 (priority 10). Sound 10 cannot replace 14, and while 0
        // plays a request for 5 is ignored.
        if (isPlaying() && (currentPriority > priority || currentPriority == priority && soundIndex == 10)) 
            // Sound 10 does not interrupt a sound of equal priority
            return;

        pendingIndex = soundIndex;
        currentPriority = priority;
    }

    public final void stopCurrent()
    {
        try
        {
            int state;

            if (currentIndex == -1) return;
            if (players[currentIndex] == null) return;
            state = players[currentIndex].getState();

            // A started player is stopped and a prefetched one is deallocated; in any other state
            // only currentIndex is cleared.
            if (Player.STARTED == state)  players[currentIndex].stop();
            if (Player.PREFETCHED == state) players[currentIndex].deallocate();
            currentIndex = -1;
            return;
        } catch (Exception e){}
    }

    public final void run()
    {
        while (!stopped)
        {
            try
            {
                // continue skips the yield, so a request made in the meantime is picked up at
                // once; between requests the loop spins on Thread.yield.
                if (pendingIndex != -1)
                {
                    stopCurrent();
                    currentIndex = pendingIndex;
                    pendingIndex = -1;
                    if (players[currentIndex] != null)
                        players[currentIndex].start();
                    continue;
                }
                Thread.yield();
            }
            catch (Exception e)
            {
                // Any failure clears the current sound, so the next request starts fresh.
                stopCurrent();
                currentPriority = Integer.MIN_VALUE;
                currentIndex = -1;
            }
        }
    }

    public final void playTrack(int track)
    {
        musicTrack = track;
        try
        {
            // A loop count of -1 makes the track repeat until stopped. If players or the track's
            // player is missing, the exception is ignored and the request still goes ahead.
            players[track].setLoopCount(-1);
        } catch (Exception e){}
        requestSound(track);
    }

    // Requests the music again once nothing plays, as when a sound of higher priority has ended
    public final void updateMusic()
    {
        if (trackState == 0 && musicTrack != -1 && !isPlaying()) requestSound(musicTrack);
    }

    public final void resumeMusic()
    {
        // Releases the hold marked by trackState 1, so updateMusic may request the music again.
        if (trackState == 1) trackState = 0;
    }

    public final void start()
    {
        stopped = false;
        thread = new Thread(this);
        // stopped is cleared before the thread starts, or a loop ended by closePlayers would exit
        // at once. The spinning loop runs at the lowest thread priority.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
