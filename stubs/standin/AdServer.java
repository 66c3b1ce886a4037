// Stand-in for the ad servers (*.adserver.example) and the game store (www.gamestore.example): an HTTP
// server on localhost, reached through the JVM's http.proxyHost/http.proxyPort settings, that serves the
// ads its caller gives it, plain PNG images, the statistics endpoint and the game, and records each request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer {
    /** Every request's absolute URL, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> ads = new ArrayList<>();
    private final byte[] game;
    private final HttpServer server;

    /** Starts the server, serving the given bytes as the game, and points this JVM's HTTP proxy at it. */
    public AdServer(byte[] game) throws IOException {
        this.game = game;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public AdServer ad(int id, String image, String link) {
        ads.add("{\"ID\":" + id + ",\"IMG\":\"" + image + "\",\"LINK\":\"" + link + "\"}");
        return this;
    }

    /** The requests whose URL contains the given text. */
    public List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        for (String request : requests) {
            if (request.contains(part)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        requests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        String path = uri.getPath();
        byte[] body = null;
        if (path.equals("/ads/do") && !ads.isEmpty()) {
            body = ("{\"Info\":" + ads.get(0) + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ads/do.ashx")) {
            body = ("{\"Infos\":[" + String.join(",", ads) + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/count/do")) {
            body = new byte[0];
        } else if (path.endsWith(".png")) {
            body = path.endsWith("/close.png") ? png(25, 25, Color.DARK_GRAY) : png(320, 480, Color.ORANGE);
        } else if ("www.gamestore.example".equals(host)) {
            body = game;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
