import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class StartupTask extends TimerTask {
    private StartupTask() {
    }

    public final void run() {
        // Pauses the app and keeps the current screen before the ad canvas takes over.
        AdManager.getMidlet().pauseApp();
        AdManager.setDisplay(Display.getDisplay(AdManager.getMidlet()));
        AdManager.setSavedDisplayable((Displayable) AdManager.getDisplay().getCurrent());
        if (AdManager.getAdCanvas() == null) {
            AdManager.setAdCanvas(new SplashCanvas(AdManager.getMidlet()));
        }
        AdManager.getButtonLabels()[0] = AdManager.getStrings().getText("c");
        AdManager.refreshAdScreen();
        AdManager.clearRestartPending(false);
        AdManager.markRunning(true);
        AdManager.setMenuActive(true);
        // With a single button the menu stays off.
        if (AdManager.getButtonCount() == 1) {
            AdManager.setMenuActive(false);
        }
        // Started last, after the canvas and flags it reads are set.
        AdManager.setUpdateThread(new GameLoopThread());
        AdManager.getUpdateThread().start();
    }

    StartupTask(byte b) {
        this();
    }
}
