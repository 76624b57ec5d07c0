import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class StartupTask2 extends TimerTask {
	private StartupTask2() {
	}

	/**
	 * The worker is started last so that its loop sees every flag set here. The menu stays on
	 * unless there is exactly one button.
	 */
	public final void run() {
		AdMidlet2.getApp().pauseApp();
		AdMidlet2.setDisplay(Display.getDisplay(AdMidlet2.getApp()));
		AdMidlet2.setSavedDisplayable(AdMidlet2.getDisplay().getCurrent());
		if (AdMidlet2.getCanvas() == null) {
			AdMidlet2.setCanvas(new GameScreen2(AdMidlet2.getApp()));
		}

		AdMidlet2.getButtonLabels()[0] = AdMidlet2.getResources().getText("c");
		AdMidlet2.refreshCanvas();
		AdMidlet2.clearReloadFlag(false);
		AdMidlet2.setRunning(true);
		AdMidlet2.setMenuActive(true);
		if (AdMidlet2.getButtonCount() == 1) {
			AdMidlet2.setMenuActive(false);
		}

		AdMidlet2.setWorker(new GameLoop());
		AdMidlet2.getWorker().start();
	}

	/**
	 * The byte argument is ignored; this constructor only gives package code access to the private
	 * no-argument one.
	 */
	StartupTask2(byte marker) {
		this();
	}
}
