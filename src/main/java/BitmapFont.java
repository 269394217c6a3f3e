import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional font drawn from one row of glyphs. The glyph table is a byte with the line
 * height, then for each character from '!' to '~' a short (x on the sheet) and a byte (its
 * advance, the glyph with its spacing column). The space has no glyph: it advances spaceWidth.
 */
public final class BitmapFont {

    private static final int FIRST = 33;
    private static final int LAST = 126;
    private Image[] palettes;
    private int palette;
    private int height;
    private short[] glyphX;
    private byte[] glyphWidth;
    private final int spaceWidth;
    private final int lineSpacing;

    public BitmapFont(String imageName, String tableName, byte spaceWidth, byte lineSpacing) {
        this.spaceWidth = spaceWidth;
        this.lineSpacing = lineSpacing;
        try {
            palettes = new Image[]{ImageLoader.load(imageName)};
            DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(tableName));
            height = in.readUnsignedByte();
            glyphX = new short[LAST - FIRST + 1];
            glyphWidth = new byte[glyphX.length];
            for (int i = 0; i < glyphX.length; i++) {
                glyphX[i] = in.readShort();
                glyphWidth[i] = in.readByte();
            }
            in.close();
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING FONT " + ex);
        }
    }

    /** Adds a palette: a copy of the glyphs with each colour from[i] turned into to[i]. Returns its number. */
    public int remapColors(int[] from, int[] to) {
        Image source = palettes[0];
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            for (int j = 0; j < from.length; j++) {
                if (pixels[i] == from[j]) {
                    pixels[i] = to[j];
                    break;
                }
            }
        }
        Image[] grown = new Image[palettes.length + 1];
        System.arraycopy(palettes, 0, grown, 0, palettes.length);
        grown[palettes.length] = Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
        palettes = grown;
        return palettes.length - 1;
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    public int getHeight() {
        return height;
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            width += (c < FIRST || c > LAST) ? spaceWidth : glyphWidth[c - FIRST];
        }
        return width;
    }

    /** Draws one line; the anchor takes the Graphics constants, VCENTER included. */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c < FIRST || c > LAST) {
                x += spaceWidth;
            } else {
                int glyph = c - FIRST;
                graphics.drawRegion(palettes[palette], glyphX[glyph], 0, glyphWidth[glyph], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += glyphWidth[glyph];
            }
        }
    }

    /**
     * Breaks the text at spaces into lines no wider than width and draws them lineSpacing apart;
     * the vertical part of the anchor places the whole block.
     */
    public void drawWrappedString(Graphics graphics, String text, int x, int y, int anchor, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() == 0 ? word : line + " " + word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        int block = lines.size() * (height + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= block >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= block;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.size(); i++) {
            drawString(graphics, (String) lines.elementAt(i), x, y + i * (height + lineSpacing), horizontal | Graphics.TOP);
        }
    }
}
