import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's texts, read from /text.txt (one text a line, the line number its index; the
 * backslash codes are kept as written), and the backgrounds drawn behind them.
 */
public final class GameText {

    private static String[] texts;

    /** A resource's bytes as text, or "" when it can't be read. */
    public static String readResource(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = GameText.class.getResourceAsStream(name);
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println(" ERROR READING " + name + " " + ex);
        }
        return text.toString();
    }

    public static String getText(int index) {
        if (texts == null) {
            String all = readResource("/text.txt");
            int count = 1;
            for (int i = 0; i < all.length(); i++) {
                if (all.charAt(i) == '\n') {
                    count++;
                }
            }
            texts = new String[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                texts[i] = all.substring(start, end);
                start = end + 1;
            }
        }
        return texts[index];
    }

    public static void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    /** Tiles the translucent image over the box {x, y, w, h}; with no image nothing is drawn. */
    public static void drawPanel(Graphics graphics, int[] box, Image image) {
        if (image == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(box[0], box[1], box[2], box[3]);
        for (int y = box[1]; y < box[1] + box[3]; y += image.getHeight()) {
            for (int x = box[0]; x < box[0] + box[2]; x += image.getWidth()) {
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
