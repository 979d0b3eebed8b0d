package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameMIDletTest.frame;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest
{
    static boolean playing(SoundPlayer sound, int index)
    {
        return sound.currentIndex == index && sound.players[index].getState() == Player.STARTED;
    }

    // Waits up to 2 s for the sound thread to start the given sound
    static boolean startsPlaying(SoundPlayer sound, int index) throws Exception
    {
        for (int i = 0; i < 200 && !playing(sound, index); i++)
            Thread.sleep(10);
        return playing(sound, index);
    }

    // Frames at the game's own pace, until the given sound plays or about 3 s have passed
    static boolean framesUntilPlaying(GameCanvas canvas, int index) throws Exception
    {
        for (int i = 0; i < 45 && !playing(GameCanvas.musicPlayer, index); i++)
        {
            frame(canvas);
            Thread.sleep(66);
        }
        return playing(GameCanvas.musicPlayer, index);
    }

    @Test
    public void lowerSoundsWaitAndEqualOnesReplaceButSoundTen() throws Exception
    {
        GameMIDletTest.start();
        GameMIDletTest.stopLoop();
        SoundPlayer sound = GameCanvas.musicPlayer;
        sound.stopCurrent();
        // Sound 5 (priority 10) looping, so that it plays throughout
        GameCanvas.playSound((short)5, (short)-1, (byte)0, 0);
        assertTrue(startsPlaying(sound, 5));
        sound.requestSound(10);
        assertEquals(-1, sound.pendingIndex);
        sound.requestSound(6);
        assertTrue(startsPlaying(sound, 6));
        assertTrue(sound.players[5].getState() != Player.STARTED);
        // Priority 20 over 10; then 10 under 20 is dropped
        sound.requestSound(3);
        assertTrue(startsPlaying(sound, 3));
        sound.requestSound(14);
        assertEquals(-1, sound.pendingIndex);
    }

    @Test
    public void soundsLoadWholeFromAStreamThatReadsShort() throws Exception
    {
        GameMIDletTest.start();
        GameMIDletTest.stopLoop();
        SoundPlayer sound = new SoundPlayer();
        sound.loadData();
        // One byte per read, as a jar's stream may give fewer bytes than asked
        sound.stream = new FilterInputStream(sound.stream)
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, 1);
            }
        };
        for (int i = 0; i < 21; i++)
            sound.loadPlayer(i);
        // Each sound took its whole length, so the last one ends at the stream's end
        assertEquals(-1, sound.stream.read());
    }

    @Test
    public void musicLoopsAndComesBackAfterInterruptions() throws Exception
    {
        GameCanvas canvas = WorldTest.startDemo();
        SoundPlayer sound = GameCanvas.musicPlayer;
        assertEquals(0, sound.musicTrack);
        // The scene's first page plays sound 1 over the music; the music comes back after it
        assertTrue(framesUntilPlaying(canvas, 1));
        assertTrue(framesUntilPlaying(canvas, 0));
        // The music outlasts its 2 s
        Thread.sleep(2500);
        assertTrue(playing(sound, 0));

        canvas.hideNotify();
        frame(canvas);
        Thread.sleep(200);
        assertFalse(playing(sound, 0));
        canvas.showNotify();
        assertTrue(framesUntilPlaying(canvas, 0));
    }
}
