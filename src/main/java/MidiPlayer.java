/*
 * Plays MIDI tracks on a background thread from a table of 15 players. loadPlayer fills a slot
 * from pack data, and requestPlay records the wanted track, loop mode and volume, then raises
 * trackChanged. run polls about every 5 ms. On a change it may stop and free the current player;
 * on a later pass it prefetches, sets the volume and starts the wanted player from time zero. All
 * state is static, so each new MidiPlayer resets the track fields it shares with the callers.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable
{

    private static int tickCount = 0;
    private static int capacity;
    /**
     * Indexed by track number; run takes a slot as currentPlayer without reloading it.
     */
    private static Player[] players = new Player[15];
    private static Player currentPlayer;
    private static boolean running;
    static volatile boolean trackChanged;
    static boolean forceStop = false;
    /**
     * -1 means no pending request; run clears it once the track has started.
     */
    private static int requestedTrack;
    static int currentTrack;
    private static int lastIndex = -1;
    /**
     * Negative means replay forever when the track ends.
     */
    static int loopCount;
    private static int volume;
    private static boolean paused = false;

    MidiPlayer()
    {
        requestedTrack = -1;
        currentTrack = -1;
        capacity = 15;
        System.currentTimeMillis();
    }

    public final void run()
    {
        running = true;
        lastIndex = -1;
        while(running)
        {
            tickCount++;
            try
            {
                // The change flag is read first: requestPlay sets it after the track, so a change
                // seen here comes with its own track.
                boolean changePending = trackChanged;
                int track = requestedTrack;
                int loops = loopCount;
                // Replays the current track from the start once it stops, when no change is
                // pending and either looping forever (loopCount below 0) or the same track is
                // still wanted.
                if(currentPlayer != null && currentTrack != -1 && !changePending && (loops < 0 || track == currentTrack) && !isPlaying())
                {
                    track = currentTrack;
                    currentPlayer.stop();
                    try 
                    {
                        Thread.sleep(10L);
                    } catch(Exception e) {}
                }
                if(changePending)
                {                    
                    // A change to the track already playing keeps the player, so the next pass
                    // restarts it from time zero; a different track at or above 0, or forceStop,
                    // frees it so the next pass takes the new slot.
                    if(currentPlayer != null && (currentTrack != track && track >= 0  || forceStop))
                    {
                        forceStop = false;
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                        currentPlayer = null;
                        try 
                        {
                            Thread.sleep(10L);
                        } catch(Exception e) {}
                    }
                    trackChanged = false;
                    // With currentTrack at -1, the next pass takes the start branch for the
                    // requested track.
                    currentTrack = -1;
                } else
                if(track != -1)
                {
                    if(currentPlayer == null)
                    {
                        // A slot that loadPlayer left null throws here, and the catch below drops
                        // the request.
                        currentPlayer = players[track];
                    }
                    currentPlayer.prefetch();
                    ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl")).setLevel(volume);
                    currentPlayer.setMediaTime(0L);
                    currentPlayer.start();
                    System.currentTimeMillis();
                    currentTrack = track;
                    // A newer request that arrived during start-up is left for the next pass to
                    // handle.
                    if(track == requestedTrack)
                        requestedTrack = -1;
                }
                try 
                {
                    Thread.sleep(5L);
                } catch(Exception e) {}
                continue;
            }
            catch(Exception e)
            {
                // Any playback failure drops the request and frees the player, so polling goes on.
                requestedTrack = -1;
                releasePlayer(true);
                continue;
            }
        }
        releasePlayer(true);
    }

    private static void releasePlayer(boolean flag)
    {
        // A pending change is discarded as well.
        trackChanged = false;
        // A failure in stop or deallocate is ignored, so currentPlayer is still cleared.
        if(currentTrack != -1 && currentPlayer != null)
        {
            currentTrack = -1;
            try
            {
                currentPlayer.stop();
            }
            catch(Exception exception) { }
            try
            {
                currentPlayer.deallocate();
            }
            catch(Exception exception1) { }
            currentPlayer = null;
            return;
        }
    }

    static void requestPlay(int index, boolean flag, int loops, int level)
    {
        requestedTrack = index;
        // Example: loops 0 gives -1 and the track repeats forever, while loops 2 is kept as 2.
        // Once run clears requestedTrack, the wanted track no longer matches, so a positive value
        // plays the track once.
        loopCount = loops == 0 ? -1 : loops;
        volume = level;
        trackChanged = true;
    }

    static boolean isPlaying()
    {

        if(currentTrack != -1 && currentPlayer != null)
        {
            // A player that has reached its end leaves STARTED, which lets run detect a finished
            // track.
            return currentPlayer.getState() == Player.STARTED;
        } else
        {
            return false;
        }
    }

    static void loadPlayer(int index)
    {
        try
        {
            byte midiData[] = ScreenOps.readPackEntry(index);
            // Entry index of the open sound pack; index must be 0 to 14. On failure the slot stays null.
            players[index] = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
            // Realized here, so run only needs prefetch before start.
            players[index].realize();
        }
        catch(Exception exception) { }
    }

}
