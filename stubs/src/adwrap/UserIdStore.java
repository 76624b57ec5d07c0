package adwrap;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import ads.AdUtil;

/**
 * Stand-in for the outside ad SDK, written from its callers (AdMidlet, AdMidlet2). begin() asks
 * the ad service for an ad and answers the listener with onKeyAction: 2 an ad came, 3 the answer
 * holds none, 4 the request failed. The ad service answers with the ad's text, a line break and
 * its link, or with nothing.
 */
public final class UserIdStore {
    public static final String AD_URL = "http://adserver.example/AdWrapperService/ad";
    private static final String[] CHOICES = {"Close", "Visit", "Exit"};
    private static MIDlet midlet;
    private static AdListener listener;
    private static String query;
    private static String text;
    private static String link;
    private static int selected;
    private static int top;
    private static int rowHeight = 1;

    private UserIdStore() {
    }

    public static void init(MIDlet m, Canvas canvas, String appId, String version, boolean pointer,
            String language, AdListener l) {
        midlet = m;
        listener = l;
        query = "?appid=" + AdUtil.encode(appId) + "&version=" + AdUtil.encode(version == null ? "" : version)
                + "&lang=" + AdUtil.encode(language);
    }

    public static void begin() {
        new Thread() {
            public void run() {
                int action = 4;
                try {
                    HttpConnection c = (HttpConnection) Connector.open(AD_URL + query);
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.openInputStream();
                        StringBuffer sb = new StringBuffer();
                        for (int b; (b = in.read()) >= 0;) {
                            sb.append((char) b);
                        }
                        in.close();
                        String s = sb.toString().trim();
                        int i = s.indexOf('\n');
                        action = i < 0 ? 3 : 2;
                        if (i >= 0) {
                            text = s.substring(0, i).trim();
                            link = s.substring(i + 1).trim();
                        }
                    }
                    c.close();
                } catch (Exception e) {
                }
                listener.onKeyAction(action);
            }
        }.start();
    }

    public static void show() {
        selected = 0;
        listener.showAd();
    }

    public static void paint(Graphics g) {
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        rowHeight = g.getFont().getHeight() + 4;
        top = h - 4 * rowHeight;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        g.drawRect(4, 4, w - 9, h - 9);
        g.drawString(text, 10, 10, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < CHOICES.length; i++) {
            g.setColor(0);
            if (i == selected) {
                g.fillRect(10, top + i * rowHeight, w - 20, rowHeight);
                g.setColor(0xffffff);
            }
            g.drawString(CHOICES[i], 14, top + i * rowHeight + 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** 0 moves up, 1 moves down, 2 takes the selected choice. */
    public static void press(int key) {
        if (key == 0 && selected > 0) {
            selected--;
        } else if (key == 1 && selected < CHOICES.length - 1) {
            selected++;
        } else if (key == 2) {
            take();
        }
    }

    public static void pointerPressed(int x, int y) {
        pointTo(y);
    }

    public static void pointerReleased(int x, int y) {
        pointTo(y);
    }

    public static void pointerClicked(int x, int y) {
        if (pointTo(y)) {
            take();
        }
    }

    private static boolean pointTo(int y) {
        int i = (y - top) / rowHeight;
        if (y >= top && i < CHOICES.length) {
            selected = i;
            return true;
        }
        return false;
    }

    private static void take() {
        if (selected == 0) {
            listener.hideAd();
        } else if (selected == 1) {
            try {
                midlet.platformRequest(link);
            } catch (Exception e) {
            }
            listener.onAdDismissed();
        } else {
            listener.exitApp();
        }
    }
}
