// Stand-in for a Discord webhook: a receiver on 127.0.0.1 that prints every body POSTed to it and
// answers 204. Start it, then set discord.webhook-url to the address it prints.
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class WebhookReceiver {
    private WebhookReceiver() {
    }

    /** Starts a receiver on the port (0 for a free one) that prints each body to out. */
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, System.out);
        System.out.println("Webhook receiver: set discord.webhook-url to http://127.0.0.1:"
                + server.getAddress().getPort() + "/webhook");
    }
}
