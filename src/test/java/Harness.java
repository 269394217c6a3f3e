import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Starts Sync_Tennis in MicroEmulator in this JVM (headless, the project's JAD, a fresh
 * in-memory store) and presses keys on its canvas as the event thread would.
 */
public abstract class Harness {

    static TennisCanvas canvas;

    static void launch(String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--logCallLocation", "false", "--appclassloader", "system",
            "--resizableDevice", "128", "128", "--propertiesjad", jad, "Sync_Tennis"});
        for (int i = 0; i < 40 && canvas == null; i++) {
            frames(1);
            canvas = (TennisCanvas) Display.getDisplay(Sync_Tennis.midlet).getCurrent();
        }
    }

    static void launch() throws Exception {
        launch("src/main/jad/Sync_Tennis.jad");
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static int state() throws Exception {
        return ((Integer) field(canvas, "screenState")).intValue();
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(130L * count);
    }

    /** Presses and releases a key, held over a frame, so the game loop sees one press. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(170);
        canvas.keyReleased(keyCode);
        Thread.sleep(170);
    }

    /** Picks entry index of the main menu (0 Continue ... 6 Exit) and waits for the screen. */
    static void choose(int index, int wanted) throws Exception {
        for (int i = 0; i < 6; i++) {
            press(-1);
        }
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-5);
        waitFor(wanted, 20);
        frames(2);
    }

    /** Writes values into the saved slots from first on, as the game's own store. */
    static void saveSlots(int first, int[] values) {
        SaveData store = new SaveData();
        store.open();
        store.load();
        for (int i = 0; i < values.length; i++) {
            SaveData.setValue((byte) (first + i), (byte) values[i]);
        }
        store.save();
        store.close();
    }

    /** Goes back (right soft key) until the main menu shows. */
    static void back() throws Exception {
        for (int i = 0; i < 4 && state() != 1; i++) {
            press(-7);
        }
        waitFor(1, 20);
        frames(2);
    }

    /** Waits up to the given frames for the screen state. */
    static void waitFor(int wanted, int frameLimit) throws Exception {
        for (int i = 0; i < frameLimit && state() != wanted; i++) {
            frames(1);
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + ", wanted " + wanted);
        }
    }

    /** From the launch through the intro (sound off) and the splash to the main menu. */
    static void toMenu() throws Exception {
        waitFor(13, 20);
        frames(2);
        press(-7);
        waitFor(0, 60);
        frames(2);
        press(-5);
        waitFor(1, 20);
        frames(2);
    }
}
