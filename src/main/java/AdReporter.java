import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ads.AdUtil;
import ads.Identity;

/**
 * Sends one report as an HTTP GET on its own thread. The event is appended without encoding, so it
 * must already be URL-safe; the other null values are sent empty.
 */
final class AdReporter extends Thread {
	private String event;

	private static String appendParam(String name, String value) {
		if (value == null) {
			value = "";
		}

		return "&" + name + "=" + AdUtil.encode(value);
	}

	public AdReporter(String event) {
		this.event = event;
	}

	public final void run() {
		HttpConnection connection = null;
		try {
			String url = "http://ads.example/AdWrapperService/report?event=" + this.event;
			url += appendParam("app", AdMidlet2.getAppName());
			url += appendParam("version", AdMidlet2.getVersion());
			url += appendParam("appid", AdMidlet2.getAppId());
			url += appendParam("locale", AdMidlet2.getLanguageCode());
			url += appendParam("device", AdUtil.getDevice());
			// The id is generated once and kept in Identity.userId. If generation gives null,
			// "none" is sent.
			if (Identity.userId == null) {
				Identity.userId = Identity.createUserId();
			}

			url += appendParam("uid", Identity.userId != null ? Identity.userId : "none");
			// The flag stays set for the whole request and is cleared, and the connection closed,
			// whether the request succeeds or throws. Only non-200 codes are printed.
			AdMidlet2.setReporting(true);
			if ((connection = (HttpConnection)Connector.open(url)).getResponseCode() != 200) {
				System.out.println("ResponseCode: " + connection.getResponseCode());
			}
		}
		catch (Exception e) {
			// Ignored
		}

		try {
			if (connection != null) {
				connection.close();
			}
		}
		catch (Exception e) {
			// Ignored
		}

		AdMidlet2.setReporting(false);
	}
}
