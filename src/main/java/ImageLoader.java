import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class ImageLoader {

    /** Returns the resource image; throws when it can't be had, and every caller catches. */
    public static Image load(String name) throws IOException {
        return Image.createImage(name);
    }
}
