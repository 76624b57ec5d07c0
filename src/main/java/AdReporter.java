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

		return new StringBuffer("&").append(name).append("=").append(AdUtil.encode(value)).toString();
	}

	public AdReporter(String event) {
		this.event = event;
	}

	public final void run() {
		HttpConnection connection = null;
		try {
			String baseUrl = new StringBuffer().append("").append("http://ads.example/AdWrapperService/report?event=").append(this.event).toString();
			String withApp = new StringBuffer().append(baseUrl).append(AdReporter.appendParam("app", AdMidlet2.getAppName())).toString();
			String withVersion = new StringBuffer().append(withApp).append(AdReporter.appendParam("version", AdMidlet2.getVersion())).toString();
			String withAppId = new StringBuffer().append(withVersion).append(AdReporter.appendParam("appid", AdMidlet2.getAppId())).toString();
			String withLocale = new StringBuffer().append(withAppId).append(AdReporter.appendParam("locale", AdMidlet2.getLanguageCode())).toString();
			String withDevice = new StringBuffer().append(withLocale).append(AdReporter.appendParam("device", AdUtil.getDevice())).toString();
			// The id is generated once and kept in Identity.userId. If generation gives null,
			// "none" is sent.
			if (Identity.userId == null) {
				Identity.userId = Identity.createUserId();
			}

			String reportUrl;
			reportUrl = Identity.userId != null ? new StringBuffer().append(withDevice).append(AdReporter.appendParam("uid", Identity.userId)).toString() : new StringBuffer().append(withDevice).append(AdReporter.appendParam("uid", "none")).toString();
			// The flag stays set for the whole request and is cleared, and the connection closed,
			// whether the request succeeds or throws. Only non-200 codes are printed.
			AdMidlet2.setNetworkDisabled(true);
			if ((connection = (HttpConnection)Connector.open(reportUrl)).getResponseCode() != 200) {
				System.out.println(new StringBuffer("ResponseCode: ").append(connection.getResponseCode()).toString());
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

		AdMidlet2.setNetworkDisabled(false);
	}
}
