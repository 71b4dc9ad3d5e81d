// Stand-in for the login server that Login posts to: it answers with the address that fqdn resolves to here and a key made from groupname and query.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("https"));
        System.out.println("login server on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, boolean https) throws Exception {
        HttpServer server;
        if (https) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            server = httpsServer;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        server.createContext("/api/login_check_json_authdemo.php", LoginServer::handle);
        server.start();
        return server;
    }

    public static String key(String group, String query) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((group + ":" + query).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
        }
        String fqdn = form.getOrDefault("fqdn", "");
        String group = form.getOrDefault("groupname", "");
        String query = form.getOrDefault("query", "");
        byte[] body = null;
        try {
            if (!fqdn.isEmpty() && !group.isEmpty() && !query.isEmpty()) {
                body = ("{\"ad_address\":\"" + InetAddress.getByName(fqdn).getHostAddress() + "\",\"key\":\"" + key(group, query) + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
        }
        if (body == null) {
            exchange.sendResponseHeaders(403, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
