import javax.microedition.lcdui.Display;

/**
 * Loops about ten times a second until loopRunning turns false.
 */
final class GameLoop extends Thread {
	public GameLoop() {
		// loopRunning is set before the thread starts, so run always enters its loop.
		AdMidlet2.setLoopRunning(true);
		AdMidlet2.setAdFinished(false);
		if (AdMidlet2.getCanvas() == null) {
			AdMidlet2.setCanvas(new GameScreen2(AdMidlet2.getApp()));
		}
	}

	public final void run() {
		AdMidlet2.setAdStartTime(System.currentTimeMillis());
		Display.getDisplay(AdMidlet2.getApp()).setCurrent(AdMidlet2.getCanvas());

		while (AdMidlet2.isLoopRunning()) {
			// Once the timeout has elapsed, either mark the ad as finished or show the error dialog
			if (AdMidlet2.isActive() && !AdMidlet2.isAdShowing() && !AdMidlet2.isMenuActive() && AdMidlet2.getTimeoutSeconds() != 0
					&& System.currentTimeMillis() - AdMidlet2.getAdStartTime() > AdMidlet2.getTimeoutSeconds() * 1000) {
				if (AdMidlet2.isNoNetGraceful() || AdMidlet2.isLaunched() || AdMidlet2.isAppPaused()) {
					AdMidlet2.setAdFinished(true);
				}
				else {
					AdMidlet2.showErrorDialog(AdMidlet2.getResources().getText("e1"),
						AdMidlet2.getResources().getText("e2"));
					AdMidlet2.setLoopRunning(false);
				}
			}

			// Input and painting are skipped while a reload is pending, unless the app is paused.
			if (!AdMidlet2.isReloadPending() || AdMidlet2.isAppPaused()) {
				if (AdMidlet2.getPendingKey() != 0) {
					AdMidlet2.handleKeys();
				}

				if (AdMidlet2.getPointerX() != 0 || AdMidlet2.getPointerY() != 0) {
					AdMidlet2.handlePointerTap(AdMidlet2.getPointerX(),
						AdMidlet2.getPointerY());
				}

				if (AdMidlet2.getCanvas() != null) {
					AdMidlet2.getCanvas().paint(null);
				}
			}

			Thread.yield();

			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {
				// Ignored
			}

			// Hand over to the game and leave the loop once the ad is done
			if (AdMidlet2.isAdDone()) {
				AdMidlet2.suspendForAd();
				AdMidlet2.setLoopRunning(false);
			}

			// Leave the loop when the ad is blocked
			if (AdMidlet2.isAdBlocked()) {
				AdMidlet2.setLoopRunning(false);
			}
		}

		// Exit if ad was blocked
		if (AdMidlet2.isAdBlocked()) {
			AdMidlet2.exit();
		}

		// Clean up worker thread reference
		AdMidlet2.setWorker(null);
	}
}
