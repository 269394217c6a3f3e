import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sounds: track n is the MIDI resource /track<n>.mid (0 the menu music, 1 the short
 * sound that confirms sound on). The media work runs on the thread that start() starts, so play
 * only hands it the track. A call made while a player is being built waits for the build, so a
 * stop always finds the player that the build starts. Media failures are logged there and go no
 * further.
 */
public final class AudioPlayer implements Runnable {

    /** The last track asked for and its loop count; showNotify plays them again. */
    public int currentTrack;
    public int currentLoop;
    Player player;
    private int playerTrack = -1;
    private boolean paused;
    private boolean requested;

    public void start() {
        new Thread(this).start();
    }

    /** Records the track and plays it, -1 looping forever, unless sound is off or paused. */
    public synchronized void play(int track, int loopCount) {
        currentTrack = track;
        currentLoop = loopCount;
        if (TennisCanvas.soundEnabled && !paused) {
            requested = true;
            notify();
        }
    }

    public synchronized void stopSound() {
        requested = false;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            System.out.println(" ERROR STOPPING SOUND " + ex);
        }
    }

    /** Stops and releases the player; the next play builds it again. */
    public synchronized void closePlayer() {
        stopSound();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    while (!requested) {
                        wait();
                    }
                } catch (InterruptedException ex) {
                    return;
                }
                requested = false;
                try {
                    if (player == null || playerTrack != currentTrack) {
                        closePlayer();
                        player = Manager.createPlayer(AudioPlayer.class.getResourceAsStream("/track" + currentTrack + ".mid"), "audio/midi");
                        player.realize();
                        player.prefetch();
                        playerTrack = currentTrack;
                    } else {
                        player.stop();
                        player.setMediaTime(0);
                    }
                    player.setLoopCount(currentLoop);
                    player.start();
                } catch (Exception ex) {
                    System.out.println(" ERROR PLAYING TRACK " + currentTrack + " " + ex);
                }
            }
        }
    }
}
