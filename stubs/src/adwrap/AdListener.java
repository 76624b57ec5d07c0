package adwrap;

/**
 * Stand-in for the outside ad SDK's listener, written from its callers (AdMidlet, AdMidlet2).
 */
public interface AdListener {
    void onAdDismissed();

    void exitApp();

    void hideAd();

    void showAd();

    void onKeyAction(int action);
}
