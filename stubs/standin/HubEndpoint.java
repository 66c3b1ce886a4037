// Stand-in for an Azure notification hub's REST endpoint: an HTTPS server on localhost that checks each
// message's SAS token against the hub's key, records the message and answers 201 (401 for a bad token).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HubEndpoint {
    public static class Message {
        public String path, authorization, tags, format, body;
        public int status;
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final String keyName;
    private final String key;
    private final HttpsServer server;

    /** Starts the endpoint with a new key pair for localhost, which this JVM's HTTPS connections then trust. */
    public HubEndpoint(String keyName, String key) throws Exception {
        this.keyName = keyName;
        this.key = key;
        char[] password = "standin".toCharArray();
        File store = File.createTempFile("hub", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "hub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The hub's full-access connection string, pointing at this endpoint. */
    public String connectionString() {
        return "Endpoint=sb://localhost:" + server.getAddress().getPort() + "/;SharedAccessKeyName=" + keyName
                + ";SharedAccessKey=" + key;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Message message = new Message();
        message.path = exchange.getRequestURI().toString();
        message.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        message.tags = exchange.getRequestHeaders().getFirst("ServiceBusNotification-Tags");
        message.format = exchange.getRequestHeaders().getFirst("ServiceBusNotification-Format");
        message.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any path and method with a good token gets 201, and nothing is delivered; the real hub
        // also checks the request, answering 400 for a malformed one, and pushes the notification.
        message.status = signedWithKey(message.authorization) ? 201 : 401;
        messages.add(message);
        exchange.sendResponseHeaders(message.status, -1);
        exchange.close();
    }

    /** A token "SharedAccessSignature sr=..&sig=..&se=..&skn=.." whose sig is the HMAC-SHA256 of "sr\nse" under the key. */
    private boolean signedWithKey(String token) {
        try {
            Map<String, String> fields = new HashMap<>();
            for (String field : token.substring("SharedAccessSignature ".length()).split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(pair[0], pair[1]);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((fields.get("sr") + "\n" + fields.get("se")).getBytes(StandardCharsets.UTF_8));
            // Only the key name, expiry and signature are checked; sr is never compared with the
            // requested URL, whereas Azure rejects a token signed for another resource.
            return keyName.equals(fields.get("skn"))
                    && Long.parseLong(fields.get("se")) * 1000 > System.currentTimeMillis()
                    && Base64.getEncoder().encodeToString(expected).equals(URLDecoder.decode(fields.get("sig"), "UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }
}
