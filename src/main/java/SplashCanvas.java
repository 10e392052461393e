import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows text at step 0 and the logo at step 1. Step 2, or any key once shown, switches to the
 * game.
 */
public class SplashCanvas extends Canvas {
    //定时器
    private Timer timer = null;
    //计步器
    private int step = 0;
    //欢迎提示文本
    private String prompt = "按任意键进入";
    //待命
    private boolean ready = false;
    //构造函数
	public SplashCanvas() {
		//全屏
		setFullScreenMode(true);
		try {
			// Only index 1 is loaded and index 0 stays null. If loading fails, images[1] stays
			// null and paint draws the text instead.
			images = new Image[2];
			images[1] = Image.createImage("/res/logwe.png");
		} catch (IOException ex) {
		}
	}
	//显示时启动计时器
	public void showNotify() {
		timer = new Timer();
		// The first tick comes after one second, then one every second, so the game appears about
		// two seconds after showing.
		timer.schedule(new TickTask(this), 1000, 1000);
		// Keys are ignored until a timer exists, because showMenu cancels it.
		ready = true;
	}
	//隐藏时停止计时器，再显示时由showNotify重新启动
	public void hideNotify() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	//绘制
    public void paint(Graphics g) {
    	g.setColor(0xFFFFFF);
    	g.fillRect(0, 0, getWidth(), getHeight());
    	//字体信息
    	g.setFont(Settings.font);
    	//文本颜色
    	g.setColor(0x000000);
    	switch(step) {
    	case 0:
    		//只显示文本
    		g.drawString("加载中", getWidth() / 2, getHeight() - 15, Graphics.HCENTER | Graphics.BOTTOM);
			break;
		case 1:
			//显示LOGO
		    if (images[1] != null) {
				g.drawImage(images[1], getWidth() / 2, (getHeight() - images[1].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			} else {
	    		g.drawString("加载中", getWidth() / 2, getHeight() - 15, Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		default:
			//切换到游戏画布
			// Only once: a key press or an earlier paint may already have called showMenu.
			if (ready) {
				showMenu();
			}
			// Cleared so a later key press or paint cannot call showMenu again on the cancelled timer.
			ready = false;
			break;
    	}
    	//恢复颜色
    	g.setColor(0x000000);
    }
    //图片集
    private Image[] images = null;
    //显示之前，卸载所有图片占的内存，切换到游戏画布
    public void showMenu() {
    	//计时器停止
    	timer.cancel();
    	timer = null;
    	//图片占的内存释放
    	for(int i = 0; i < images.length; i++) {
    		images[i] = null;
    	}
		System.gc();
    	//显示游戏画布
        if( Main.getInstance().game == null ) {
            Main.getInstance().game = new PuzzleCanvas();
        }
		Main.getInstance().showScreen(Main.getInstance().game);
    }
    //按键
    public void keyPressed(int keyCode) {
    	if(ready) {
    		showMenu();
    		ready = false;
    	}
    }
    //计步器增加下一步
    public void nextStep() {
    	// Step 1 drops images[0] and step 2 drops the logo after it has been shown.
    	step++;
		//图片已经显示完毕，释放这部分内存
		images[step - 1] = null;

    	//通知容器重绘
	    repaint();
	    //同步的刷新
	    serviceRepaints();
    }
}
