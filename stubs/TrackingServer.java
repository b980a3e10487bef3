/*
 * Stand-in for the ad network's tracking endpoint, for the README's example only: the real
 * endpoint is an ad service and is not rebuilt here. It listens on 127.0.0.1 at the given port,
 * prints one line per request (path with query, and User-Agent) and answers 200 with an empty
 * page. Run: java stubs/TrackingServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class TrackingServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI() + "  User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("tracking stand-in on http://127.0.0.1:" + args[0]);
    }
}
