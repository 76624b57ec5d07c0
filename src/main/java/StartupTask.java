/*
 * Timer task that pauses the midlet, remembers the current displayable, prepares the ad canvas and
 * its first button label, and marks the ad flow running. It then starts a GameLoopThread as
 * AdMidlet's update thread. The menu stays active unless there is exactly one button.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class StartupTask extends TimerTask {
    private StartupTask() {
    }

    public final void run() {
        AdMidlet.getMidlet().pauseApp();
        AdMidlet.setDisplay(Display.getDisplay(AdMidlet.getMidlet()));
        AdMidlet.setSavedDisplayable(AdMidlet.getDisplay().getCurrent());
        if (AdMidlet.getAdCanvas() == null) {
            AdMidlet.setAdCanvas(new SplashCanvas(AdMidlet.getMidlet()));
        }
        AdMidlet.getButtonLabels()[0] = AdMidlet.getStrings().getText("c");
        AdMidlet.refreshAdScreen();
        AdMidlet.clearRestartPending(false);
        AdMidlet.markRunning(true);
        AdMidlet.setMenuActive(true);
        if (AdMidlet.getButtonCount() == 1) {
            AdMidlet.setMenuActive(false);
        }
        AdMidlet.setUpdateThread(new GameLoopThread());
        AdMidlet.getUpdateThread().start();
    }

    StartupTask(byte b) {
        this();
    }
}
