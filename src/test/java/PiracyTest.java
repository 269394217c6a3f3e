/*
 * Launches from a JAD carrying a different marker and expects the loading screen, state 14, to
 * stop on the piracy text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PiracyTest extends Harness {

    @Test
    public void aJadWithAnotherMarkerStaysOnThePiracyMessage() throws Exception {
        launch("src/test/resources/other.jad");
        frames(10);
        assertEquals(14, state());
        assertEquals("Hummmm Piracy", field(canvas, "loadingText"));
    }
}
