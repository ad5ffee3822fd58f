package analyticsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's analytics server (a game's server is not rebuilt here): it listens on
 * loopback at the port given as its argument, prints each request that it gets, with its path,
 * its Authorization header and its form fields, and answers 200.
 */
public class AnalyticsServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            StringBuilder request = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "\n  Authorization: " + exchange.getRequestHeaders().getFirst("Authorization"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                if (!field.isEmpty()) {
                    String[] nameAndValue = field.split("=", 2);
                    request.append("\n  ").append(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8)).append(" = ")
                            .append(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            System.out.println(request);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Analytics server stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
