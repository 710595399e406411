/*
 * Stand-in for the payment gateway's servers, which can't be had here: the flash-config file
 * (static.paygateway.example), the BIN service (api.paygateway.example) and the card-metadata
 * service (admin.paygateway.example). One HTTPS server on 127.0.0.1:443 serves flashconfig.json
 * and looks BINs and card tokens up in card-table.json, answering 404 for what the table lacks.
 * The JVM reaches it through the hosts file beside this folder (-Djdk.net.hosts.file) and trusts
 * its certificate, the build's key store, which it also serves with (-Djavax.net.ssl.trustStore).
 */
package gatewaystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStub {

    private static HttpsServer server = null;

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        final String flashConfig = read("flashconfig.json");
        final JSONObject table = new JSONObject(read("card-table.json"));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Object body = null;
                if (path.equals("/mobilestatic/flashconfig.json")) {
                    body = flashConfig;
                } else if (path.startsWith("/binservice/v2/bin/")) {
                    body = table.optJSONObject("bin").optJSONObject(path.substring("/binservice/v2/bin/".length()));
                } else if (path.startsWith("/cards/metadata/")) {
                    body = table.optJSONObject("token").optJSONObject(path.substring("/cards/metadata/".length()));
                }
                byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String read(String name) throws IOException {
        try (InputStream in = GatewayStub.class.getResourceAsStream("/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
