package stubs.facebook;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for Facebook's Graph API (a sign-in service; not the real one). `/me`, with or without the `/vX.Y`
 * prefix, answers the `id` and `name` of the account whose access token the request carries, as the host signed
 * it in; an unknown token or any other path gets Graph's error JSON. HTTPS on 127.0.0.1, as graph.localhost, with
 * a certificate made at start.
 */
public class GraphApiServer {
    private final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("graph.localhost").build();
    /** Access token → {id, name}. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();

    /** Host side: signs an account in and returns the access token issued for it. */
    public String signIn(String id, String name) {
        String accessToken = UUID.randomUUID().toString();
        accounts.put(accessToken, new String[]{id, name});
        return accessToken;
    }

    /** Starts listening and returns the port. */
    public int start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** What a client needs to trust this server. */
    public HandshakeCertificates clientCertificates() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
        String token = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("access_token=")) {
                token = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
            }
        }
        String[] account = token == null ? null : accounts.get(token);
        JsonObject answer = new JsonObject();
        if (!path.equals("/me")) {
            answer.add("error", error("Unknown path components: " + path, 2500));
        } else if (account == null) {
            answer.add("error", error("Invalid OAuth access token.", 190));
        } else {
            answer.addProperty("id", account[0]);
            answer.addProperty("name", account[1]);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.has("error") ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", code);
        return error;
    }
}
