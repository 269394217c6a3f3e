/*
 * Opens the main-menu screens of one launched MIDlet by key presses and reads their state through
 * reflection, then tests the bitmap font off screen. Methods run in name order and share what
 * earlier ones change, such as stored slots and sound left off by f; z ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, each opened from the main menu of the running MIDlet; Exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {

    @BeforeClass
    public static void start() throws Exception {
        launch();
        toMenu();
    }

    static int cursor() throws Exception {
        return ((Byte) field(TennisCanvas.class, "menuCursor")).intValue();
    }

    @Test
    public void a_mainMenuWindowClampsAtBothEnds() throws Exception {
        // Seven items are shown three at a time: cursor 6 puts the window at items 4 to 6 and the
        // highlight on its third row, since 6 - 4 = 2.
        String[] items = (String[]) field(TennisCanvas.class, "menuItems");
        assertEquals(7, items.length);
        press(-1);
        assertEquals(0, cursor());
        assertSame(items[0], ((String[]) field(TennisCanvas.class, "visibleItems"))[0]);
        for (int i = 0; i < 8; i++) {
            press(-2);
        }
        assertEquals(6, cursor());
        String[] visible = (String[]) field(TennisCanvas.class, "visibleItems");
        assertArrayEquals(new String[]{items[4], items[5], items[6]}, visible);
        assertEquals(2, ((Integer) field(canvas, "selectedIndex")).intValue());
    }

    @Test
    public void b_modePagesWrapBothWays() throws Exception {
        // Entry 4 opens the mode pages, state 2; left from page 0 wraps to 3, and right from 3
        // goes back to 0.
        choose(4, 2);
        press(-3);
        assertEquals(3, ((Integer) field(canvas, "modeIndex")).intValue());
        press(-4);
        assertEquals(0, ((Integer) field(canvas, "modeIndex")).intValue());
        back();
    }

    @Test
    public void c_helpScrollsWhileHeldAndShowsTheVersion() throws Exception {
        choose(5, 4);
        assertEquals("1.0.0", field(canvas, "versionText"));
        // Held down for four frames with no release, the text must move at least 10, so scrolling
        // repeats while the key is held.
        canvas.keyPressed(-2);
        frames(4);
        canvas.keyReleased(-2);
        frames(1);
        int offset = ((Integer) field(canvas, "scrollOffset")).intValue();
        assertTrue("scrolled " + offset, offset >= 10);
        back();
    }

    @Test
    public void d_statisticsShowPage0FromSlots7To9AndPage1From3To6() throws Exception {
        // Distinct values show which slot each row reads: page 0 has slot 7 first and 9 third;
        // page 1, after right, has slot 3 first and 6 fourth.
        saveSlots(3, new int[]{30, 40, 50, 60, 70, 80, 90});
        choose(2, 12);
        String[][] rows = (String[][]) field(canvas, "statRows");
        assertEquals("Total Aces", rows[0][0]);
        assertEquals("70", rows[0][1]);
        assertEquals("90", rows[2][1]);
        press(-4);
        rows = (String[][]) field(canvas, "statRows");
        assertEquals("Ace Serve", rows[0][0]);
        assertEquals("30", rows[0][1]);
        assertEquals("60", rows[3][1]);
        back();
    }

    @Test
    public void e_settingsToggleSoundAndVibrate() throws Exception {
        AudioPlayer audio = TennisCanvas.audio;
        // Settings, state 3, has three rows: up from row 0 wraps to 2, and down from 2 wraps to 0.
        choose(3, 3);
        press(-1);
        assertEquals("rows wrap upwards", 2, cursor());
        press(-2);
        assertEquals("and downwards", 0, cursor());
        // Sound was turned off at the intro, so the first select turns it on and plays track 1
        // with loop 1, and the second turns it off.
        press(-5);
        assertTrue(TennisCanvas.soundEnabled);
        assertEquals(1, audio.currentTrack);
        assertEquals(1, audio.currentLoop);
        press(-5);
        assertFalse(TennisCanvas.soundEnabled);
        press(-2);
        press(-5);
        assertFalse(TennisCanvas.vibrateEnabled);
        press(-5);
        assertTrue(TennisCanvas.vibrateEnabled);
        // Sound is left on, so back on the main menu its music, track 0 with loop -1, plays.
        press(-1);
        press(-5);
        assertTrue(TennisCanvas.soundEnabled);
        back();
        frames(2);
        assertEquals("menu music again", 0, audio.currentTrack);
        assertEquals(-1, audio.currentLoop);
        assertNotNull(audio.player);
    }

    @Test
    public void f_audioPlaysOnlyWithSoundOnAndUnpausedAndReplaysAfterShow() throws Exception {
        AudioPlayer audio = TennisCanvas.audio;
        // Checked with no frame between, so hideNotify closes the player at once; the replay after
        // showNotify gets two frames.
        canvas.hideNotify();
        assertNull("hidden: the player is closed", audio.player);
        canvas.showNotify();
        frames(2);
        assertNotNull("shown: the track plays again", audio.player);
        assertEquals(0, audio.currentTrack);
        assertEquals(-1, audio.currentLoop);
        audio.closePlayer();
        // While paused, play keeps the track but opens no player; unpaused with sound off it opens
        // none either, yet currentLoop takes the new value.
        audio.setPaused(true);
        audio.play(1, 1);
        frames(2);
        assertNull("paused", audio.player);
        assertEquals(1, audio.currentTrack);
        audio.setPaused(false);
        TennisCanvas.soundEnabled = false;
        audio.play(0, -1);
        frames(2);
        assertNull("sound off", audio.player);
        assertEquals(-1, audio.currentLoop);
    }

    @Test
    public void g_characterSelectAndCustomize() throws Exception {
        // State 8: right moves the cursor to 1 and select opens state 9, where right picks style 1
        // and left on the next row wraps power to its last option.
        choose(1, 8);
        press(-4);
        assertEquals(1, cursor());
        press(-5);
        waitFor(9, 20);
        press(-4);
        assertEquals(1, ((Integer) field(canvas, "selectedStyle")).intValue());
        press(-2);
        press(-3);
        assertEquals(GameData.matchOptions[1].length - 1, ((Integer) field(canvas, "selectedPower")).intValue());
        press(-7);
        waitFor(8, 20);
        back();
    }

    @Test
    public void h_playAsksToResumeWhenAMatchIsSaved() throws Exception {
        // Slot 10 other than -1 marks a saved match, so Play asks to resume, state 15; down and
        // select take the second answer, on to state 8.
        saveSlots(10, new int[]{0});
        choose(3, 3);
        back();
        choose(1, 15);
        press(-2);
        press(-5);
        waitFor(8, 20);
        back();
    }

    @Test
    public void i_fontAnchorsAndWrapping() throws Exception {
        BitmapFont font = TennisCanvas.font;
        // A mutable image starts all white, so any other pixel is ink.
        Image image = Image.createImage(128, 64);
        Graphics g = image.getGraphics();
        font.setPalette(0);
        font.drawString(g, "Hi", 64, 20, Graphics.HCENTER | Graphics.VCENTER);
        int[] box = ink(image, 0, 40);
        int width = font.stringWidth("Hi");
        // Centred means ink within half the string width either side of x 64, and in rows 15 to 24
        // around y 20.
        assertTrue("centred on x 64: " + box[0] + ".." + box[2], box[0] >= 64 - width / 2 && box[2] < 64 + width / 2);
        assertTrue("centred on y 20: " + box[1] + ".." + box[3], box[1] >= 15 && box[3] < 25);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 64);
        font.drawString(g, "Hi", 100, 30, Graphics.RIGHT | Graphics.BOTTOM);
        box = ink(image, 0, 64);
        // With RIGHT | BOTTOM, the ink ends left of x 100 and in rows 25 to 29.
        assertTrue(box[2] < 100 && box[3] < 30 && box[3] >= 25);
        g.fillRect(0, 0, 128, 64);
        // Four words in 40 pixels must wrap: ink taller than two line heights means at least three
        // lines, each narrower than 40.
        font.drawWrappedString(g, "one two three four", 64, 32, Graphics.HCENTER | Graphics.VCENTER, 40);
        box = ink(image, 0, 64);
        assertTrue("wrapped to three lines: " + box[1] + ".." + box[3], box[3] - box[1] > 2 * font.getHeight());
        assertTrue("within the width", box[2] - box[0] < 40);
    }

    /** {left, top, right, bottom} of the pixels that are not white, in rows from..to. */
    static int[] ink(Image image, int from, int to) {
        // Starts inverted, so an image with no ink gives left above right.
        int[] box = {999, 999, -1, -1};
        int[] row = new int[image.getWidth()];
        for (int y = from; y < to; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test
    public void z_exitEndsTheMidletOnce() throws Exception {
        // Exit, entry 6, reaches state 5; three frames let destroyApp run, which marks the MIDlet
        // destroyed and asks the canvas loop to stop.
        choose(6, 5);
        frames(3);
        assertTrue((Boolean) field(Sync_Tennis.midlet, "destroyed"));
        assertTrue((Boolean) field(TennisCanvas.class, "stopRequested"));
    }
}
