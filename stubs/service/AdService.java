import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ad and report service, written from its callers (adwrap.UserIdStore,
 * EventReporter, AdReporter). The phone uses it as its HTTP proxy (http.proxyHost/http.proxyPort),
 * so every request reaches it, whatever host the code names. It answers the ad request
 * (UserIdStore.AD_URL) with the ad's text and link, each report with 200, and prints the reports.
 * Run: java stubs/service/AdService.java [port], default port 8080.
 */
public final class AdService {
    /** The reports received, as request URIs. */
    public static final List<String> reports = new ArrayList<>();
    /** The answer to the ad request: text, line break, link; "" for no ad, null for a failure (503). */
    public static volatile String ad = "Try the new puzzle game!\nhttp://shop.example/puzzle";
    /** Milliseconds the ad request waits before it is answered. */
    public static volatile long delay;
    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        System.out.println("AdService: proxy on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    /** Starts the service on the port (0: a free one) and returns the port. */
    public static int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AdService::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String uri = exchange.getRequestURI().toString();
        byte[] body = new byte[0];
        int code = 200;
        if (uri.contains("/report?")) {
            System.out.println("report: " + uri);
            synchronized (reports) {
                reports.add(uri);
            }
        } else if (uri.contains("/ad?")) {
            System.out.println("ad request: " + uri);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            String answer = ad;
            code = answer == null ? 503 : 200;
            body = (answer == null ? "" : answer).getBytes("UTF-8");
        } else {
            code = 404;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
