import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the "more games" promotion service, which is not rebuilt. It offers the item,
 * shows one line and closes on back or select; it opens no address.
 */
public final class AdManager {
    // "More games" is offered.
    public static boolean frameCounter;
    // Address waiting to be opened; this stand-in never sets one.
    public static String buttonBox;

    public static void initialize() {
        frameCounter = true;
    }

    public static void open(String waitText) {
    }

    // 5 select and 6 back close the screen.
    public static boolean handleKey(int key) {
        return key == 5 || key == 6;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 116);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("No more games here", 64, 58, Graphics.HCENTER | Graphics.BASELINE);
    }
}
