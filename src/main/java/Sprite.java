import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and its frame table. The table is a byte with the frame count, then six shorts a
 * frame (sheet x, sheet y, width, height, offset x, offset y), then a byte with the animation
 * count and each animation as a byte length and that many frame numbers. A frame is drawn at its
 * own offset from the position it is given.
 */
public final class Sprite {

    private final String imageName;
    private final String tableName;
    private Image image;
    private short[][] frames;
    private byte[][] animations;
    private int[] animationFrames;

    public Sprite(String imageName, String tableName) {
        this.imageName = imageName;
        this.tableName = tableName;
    }

    public void load() {
        try {
            image = ImageLoader.load(imageName);
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(tableName));
            frames = new short[in.readUnsignedByte()][6];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 6; j++) {
                    frames[i][j] = in.readShort();
                }
            }
            animations = new byte[in.readUnsignedByte()][];
            animationFrames = new int[animations.length];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new byte[in.readUnsignedByte()];
                in.readFully(animations[i]);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING SPRITE " + imageName + " " + ex);
        }
    }

    public void unload() {
        image = null;
    }

    public int getFrameX(int frame) {
        return frames[frame][4];
    }

    public int getFrameY(int frame) {
        return frames[frame][5];
    }

    public int getFrameWidth(int frame) {
        return frames[frame][2];
    }

    public int getFrameHeight(int frame) {
        return frames[frame][3];
    }

    public int[] getFrameBounds(int frame) {
        return new int[]{getFrameX(frame), getFrameY(frame), getFrameWidth(frame), getFrameHeight(frame)};
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y) {
        short[] f = frames[frame];
        graphics.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnimation(Graphics graphics, int animation, int x, int y) {
        drawFrame(graphics, animations[animation][animationFrames[animation]], x, y);
    }

    /** Moves the animation on by one frame, starting over after its last. */
    public void updateAnimation(int animation) {
        animationFrames[animation] = (animationFrames[animation] + 1) % animations[animation].length;
    }
}
