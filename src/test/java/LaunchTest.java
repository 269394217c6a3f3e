import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The loading check of the project's JAD (Synqua: Internal): five launches, then "Time Up". The
 * first two launches also answer the intro's sound question, Yes and then No, and time the logo.
 */
public class LaunchTest extends Harness {

    @Test
    public void theSixthLaunchOfTheInternalBuildStaysOnTimeUp() throws Exception {
        launch();
        for (int launchCount = 1; launchCount <= 5; launchCount++) {
            waitFor(13, 20);
            assertEquals(launchCount, SaveData.getValue((byte) 2));
            if (launchCount <= 2) {
                frames(2);
                press(launchCount == 1 ? -6 : -7);
                assertEquals(launchCount == 1, TennisCanvas.soundEnabled);
                long logoStart = System.currentTimeMillis();
                waitFor(0, 60);
                // The logo's 32 frames at 125 ms each take about 4 seconds.
                assertTrue(System.currentTimeMillis() - logoStart >= 3500);
                frames(2);
                press(53);
                waitFor(1, 20);
            }
            // run() starts over from the loading check, as a new launch of the game does.
            canvas.stopGame();
            frames(3);
            canvas.startGame();
            frames(2);
        }
        frames(5);
        assertEquals(14, state());
        assertEquals("Time Up", field(canvas, "loadingText"));
        assertEquals(5, SaveData.getValue((byte) 2));
    }
}
