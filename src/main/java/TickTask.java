/*
 * Timer task that advances a SplashCanvas one step through nextStep on each firing.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask {
	//回调执行面板
	private SplashCanvas canvas = null;
	
	public TickTask(SplashCanvas canvas) {
		this.canvas = canvas;
	}
	//定时执行
	public void run() {
		//调用画布来执行状态更改
		canvas.nextStep();
	}
}
