/*
 * Holds the small plain monospace font that SplashCanvas draws its text with.
 */
import javax.microedition.lcdui.Font;

//通用设置
public class Settings {
	//字体
    public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean enabled = true;
}
