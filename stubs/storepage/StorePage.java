// Stand-in for the app's store page, which no machine here reaches. A local HTTP server (the JDK's
// com.sun.net.httpserver) that serves, at every path, a page holding the version and the recent changes it was given
// when started, in the elements that MainActivity's update check reads. Point the app at it with the system property
// store.page, for example -Dstore.page=http://127.0.0.1:8123/ . Start it with
//   java -cp target/classes storepage.StorePage PORT VERSION [CHANGE ...]
// A VERSION of "-" serves a page without a version.
package storepage;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class StorePage {

    private final HttpServer server;

    public StorePage(int port, String version, List<String> changes) throws IOException {
        StringBuilder page = new StringBuilder("<html><body>");
        if (version != null) {
            page.append("<div itemprop=\"softwareVersion\"> ").append(escape(version)).append(" </div>");
        }
        for (String change : changes) {
            page.append("<div class=\"recent-change\">").append(escape(change)).append("</div>");
        }
        final byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Answers 200 for any request, even for an app the real store would answer with 404.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give the app as store.page. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        String version = args[1].equals("-") ? null : args[1];
        StorePage page = new StorePage(Integer.parseInt(args[0]), version, Arrays.asList(args).subList(2, args.length));
        System.out.println("store page stand-in at " + page.address());
    }
}
