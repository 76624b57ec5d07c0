/*
 * Sends one usage report as an HTTP GET on its own thread. The constructor stores the event name,
 * and run appends app, version, id, locale, device and user id to the query string, then opens the
 * connection. AdMidlet's reporting flag is true only while run sends the request.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class EventReporter extends Thread {
    private String eventName;

    /**
     * A null value is sent as "name=" rather than "name=null". The leading "&" follows the event
     * parameter that is already in the URL.
     */
    private static String appendParam(String name, String value) {
        if (value == null) {
            value = "";
        }
        return "&" + name + "=" + ads.AdUtil.encode(value);
    }

    public EventReporter(String eventName) {
        this.eventName = eventName;
    }

    public final void run() {
        HttpConnection connection = null;
        try {
            String url = "http://adreports.example/AdWrapperService/report?event=" + this.eventName;
            url = url + appendParam("app", AdMidlet.getAppName());
            url = url + appendParam("version", AdMidlet.getVersion());
            url = url + appendParam("appid", AdMidlet.getAppId());
            url = url + appendParam("locale", AdMidlet.getLanguageCode());
            url = url + appendParam("device", ads.AdUtil.getDevice());
            // The user id is created once and kept in Identity.userId for later reports. If
            // creation yields null, "none" is sent.
            if (ads.Identity.userId == null) {
                ads.Identity.userId = ads.Identity.createUserId();
            }
            if (ads.Identity.userId != null) {
                url = url + appendParam("uid", ads.Identity.userId);
            } else {
                url = url + appendParam("uid", "none");
            }
            AdMidlet.setReporting(true);
            connection = (HttpConnection) Connector.open(url);
            // Reading the response code sends the request and waits for the reply. Failures are
            // only printed or swallowed.
            if (connection.getResponseCode() != 200) {
                System.out.println("ResponseCode: " + connection.getResponseCode());
            }
        } catch (Exception e) {
        }
        // This runs after the catch too, so the connection is closed and the reporting flag is
        // cleared even when the request fails.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        AdMidlet.setReporting(false);
    }
}
