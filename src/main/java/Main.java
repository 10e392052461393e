import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//程序入口
public class Main  extends MIDlet {
    //MIDlet的实例
    private static Main instance = null;
    //是否第一次加载
    public boolean started = true;
    //当前显示的画布
    public Displayable current = null;
    //游戏画布
    public PuzzleCanvas game; 
    //是否暂停
    public boolean paused = false;
    //终端制式
    public String console = "DEFAULT";
    //应用频道
    public String channel = "0";
    //应用名称
    public String appName = "App";
    //构造函数
    public Main() {
        // Set here so getInstance() returns this MIDlet to the canvases as soon as the platform
        // constructs it.
        instance = this;
		String s = null;
		// getAppProperty returns null for an attribute missing from the descriptor or manifest, so
		// the default value is kept.
		if ((s = getAppProperty("Console")) != null) {
			console = s.trim();
		}
		if ((s = getAppProperty("Channel")) != null) {
			channel = s.trim();
		}
		if ((s = getAppProperty("App")) != null) {
			appName = s.trim();
		}
    }
    //启动点
    public void startApp() throws MIDletStateChangeException {
    	// True only on the first call. Later calls follow pauseApp and reuse the same game and the
    	// last screen shown.
    	if( started ) {
    		//第一次打开
	    	//初始化游戏画布
	    	started = false;
	        game = new PuzzleCanvas();
	        
	    	//创建欢迎画布
	        current = new SplashCanvas();
    	} else {
        	//第n次show
        	//没有暂停则直接show，如果有暂停动作则先恢复
    		if( paused ) {
    			// paused holds what game.pauseGame() returned, so resume runs only when the game
    			// reported that it actually paused.
    			game.resumeGame();
    		}
    	}
        // On first start this is the splash. On later starts it is whatever showScreen last
        // recorded. The host hides a screen that is set again while shown, so only another is set.
        if( Display.getDisplay(this).getCurrent() != current ) {
            Display.getDisplay(this).setCurrent( current );
        }
    }
    //暂停
	public void pauseApp() {
		paused = game.pauseGame();
    }
    //关闭
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
	//本实例
	public static Main getInstance() {
        return instance;
    }
	//退出
	public void exitApp() {
		instance.notifyDestroyed();
    }
	/**
	 * Records the screen so that startApp after a pause shows this same screen again.
	 */
	public void showScreen(Displayable displayable) {
		current = displayable;
		Display.getDisplay(this).setCurrent(this.current);
	}
    public void showHelp(final Displayable back) {
        showTextForm("帮助", "应用简介：\n韩剧宫官方正版拼图游戏。\n使用说明：\n本业务为离线应用。\n操作说明:\n按十字键移动光标，按确认键选中当前方格，将光标移动至另一方格，再次按确认键，两个方格交换。如果所用时间最短还可留下签名，朋友之间可以比比谁用的时间最短。", back);
    }
    public void showAbout(final Displayable back) {
        showTextForm("关于", "本产品由星河科技提供。\n电子邮箱：\nservice@company.example\n客服电话：\n010-12345678", back);
    }
    public void showCredits(final Displayable back) {
    	showTextForm("制作群", "策划：\n张三\n程序：\n张三\n美工：\n李四\n测试：\n王五\n游戏中所使用拼图图片及背景音乐均来自官方授权本公司用于移动增值业务。", back);
    }
    /**
     * Builds a read-only text page whose single Back command returns to the given screen.
     */
    public void showTextForm( String title, String text, final Displayable back ) {
        Form form = new Form(title);
        form.append(text);
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(new CommandListener(){
            // The command is not checked, so any command on this form goes back.
            public void commandAction(Command c, Displayable d) {
            	//返回的时候执行垃圾回收（不保证运行，因为GC不能预计，是被动的方式）
            	System.gc();
                showScreen(back);
            }
        });
        showScreen(form);
    }
}
