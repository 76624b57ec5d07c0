import javax.microedition.lcdui.Display;

/**
 * Polls input and redraws the ad canvas about every 100 ms until alertShown is cleared.
 */
final class GameLoopThread extends Thread {
    public GameLoopThread() {
        // Set before start() so the loop condition holds on its first check.
        AdManager.setAlertShown(true);
        AdManager.setExitRequested(false);
        if (AdManager.getAdCanvas() == null) {
            AdManager.setAdCanvas(new SplashCanvas(AdManager.getMidlet()));
        }
    }

    public final void run() {
        AdManager.setLastClickTime(System.currentTimeMillis());
        Display.getDisplay(AdManager.getMidlet()).setCurrent(AdManager.getAdCanvas());
        while (AdManager.isAlertShown()) {
            // Idle timeout, skipped when the timeout is 0. For example, 30 s means more than 30000
            // ms since the last click.
            if (AdManager.isAppActive() && !AdManager.isAdShowing() && !AdManager.isMenuActive() && AdManager.getTimeoutSeconds() != 0 && System.currentTimeMillis() - AdManager.getLastClickTime() > AdManager.getTimeoutSeconds() * 1000) {
                // Before anything has started, a timeout shows an error and ends the loop.
                // Otherwise it requests an exit, which is handled after the sleep below.
                if (!AdManager.isNoNetGraceful() && !AdManager.hasStarted() && !AdManager.isPaused()) {
                    AdManager.showErrorMessage(AdManager.getStrings().getText("e1"), AdManager.getStrings().getText("e2"));
                    AdManager.setAlertShown(false);
                } else {
                    AdManager.setExitRequested(true);
                }
            }
            if (!AdManager.isRestartPending() || AdManager.isPaused()) {
                if (AdManager.getLastKeyCode() != 0) {
                    AdManager.handleKeyPresses();
                }
                // A pointer at (0,0) counts as no pointer.
                if (!(AdManager.getPointerY() == 0 && AdManager.getPointerX() == 0)) {
                    AdManager.handlePointerClick(AdManager.getPointerX(), AdManager.getPointerY());
                }
                if (AdManager.getAdCanvas() != null) {
                    AdManager.getAdCanvas().paint(null);
                }
            }
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (AdManager.isExitRequested()) {
                AdManager.suspendForAd();
                AdManager.setAlertShown(false);
            }
            if (AdManager.isAdsBlocked()) {
                AdManager.setAlertShown(false);
            }
        }
        // Only a block ends the midlet. A normal end just releases the thread reference.
        if (AdManager.isAdsBlocked()) {
            AdManager.exitMidlet();
        }
        AdManager.setUpdateThread(null);
    }
}
