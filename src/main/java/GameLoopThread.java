/*
 * Drives the ad screen while AdMidlet's loop flag is set. The constructor sets the flags and makes
 * sure a SplashCanvas exists. run shows that canvas and then, on each pass, checks for inactivity,
 * forwards pending input, repaints and sleeps. The loop ends on an idle timeout, an exit request
 * or blocked ads, and it always clears AdMidlet's update-thread reference.
 */
import javax.microedition.lcdui.Display;

/**
 * Polls input and redraws the ad canvas about every 100 ms until loopRunning is cleared.
 */
final class GameLoopThread extends Thread {
    public GameLoopThread() {
        AdMidlet.setLoopRunning(true);
        AdMidlet.setExitRequested(false);
        if (AdMidlet.getAdCanvas() == null) {
            AdMidlet.setAdCanvas(new SplashCanvas(AdMidlet.getMidlet()));
        }
    }

    public final void run() {
        AdMidlet.setLastClickTime(System.currentTimeMillis());
        Display.getDisplay(AdMidlet.getMidlet()).setCurrent(AdMidlet.getAdCanvas());
        while (AdMidlet.isLoopRunning()) {
            // The timeout applies only while running with no ad or menu shown and a nonzero limit.
            // Example: a limit of 30 means more than 30000 ms since the last click. Before start,
            // unpaused and without graceful handling, it shows an error and stops; otherwise it
            // requests exit.
            if (AdMidlet.isRunning() && !AdMidlet.isAdShowing() && !AdMidlet.isMenuActive() && AdMidlet.getTimeoutSeconds() != 0 && System.currentTimeMillis() - AdMidlet.getLastClickTime() > AdMidlet.getTimeoutSeconds() * 1000) {
                if (!AdMidlet.isNoNetGraceful() && !AdMidlet.hasStarted() && !AdMidlet.isPaused()) {
                    AdMidlet.showErrorMessage(AdMidlet.getStrings().getText("e1"), AdMidlet.getStrings().getText("e2"));
                    AdMidlet.setLoopRunning(false);
                } else {
                    AdMidlet.setExitRequested(true);
                }
            }
            // Input and painting are skipped while a restart is pending, unless paused. A pointer
            // at (0,0) counts as no click.
            if (!AdMidlet.isRestartPending() || AdMidlet.isPaused()) {
                if (AdMidlet.getLastKeyCode() != 0) {
                    AdMidlet.handleKeyPresses();
                }
                if (!(AdMidlet.getPointerY() == 0 && AdMidlet.getPointerX() == 0)) {
                    AdMidlet.handlePointerClick(AdMidlet.getPointerX(), AdMidlet.getPointerY());
                }
                if (AdMidlet.getAdCanvas() != null) {
                    AdMidlet.getAdCanvas().paint(null);
                }
            }
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // Checked after the sleep, so an exit request set during this pass suspends for an ad
            // and ends the loop at once.
            if (AdMidlet.isExitRequested()) {
                AdMidlet.suspendForAd();
                AdMidlet.setLoopRunning(false);
            }
            if (AdMidlet.isAdsBlocked()) {
                AdMidlet.setLoopRunning(false);
            }
        }
        if (AdMidlet.isAdsBlocked()) {
            AdMidlet.exitMidlet();
        }
        AdMidlet.setUpdateThread(null);
    }
}
