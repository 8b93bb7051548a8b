/*
 * Keeps registrations, challenges, auth tokens and push devices only in this object's maps,
 * answers on the loopback address alone, and serves requests one at a time because handle is
 * synchronized on the instance.
 */
package stubs.fido;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.ya2native.Cbor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the FIDO2 (WebAuthn) server the bundled library talks to (the "FIDO server URL" of
 * YA2WrapperClient / YA2WrapperPush); not the real server. It keeps its data in memory, listens on
 * 127.0.0.1 on an ephemeral port and answers the /webauthn/... requests the library and the app
 * make. It does the server's real checks: registrations per username, service code and device id;
 * a fresh challenge for each ceremony, used once; the client data's type and origin (the app's
 * facet id must be one of the trusted ones); the relying party hash and flags of the authenticator
 * data; the packed self-attestation and each assertion's signature (SHA256withECDSA) against the
 * credential's public key; a sign counter that must grow; the transaction text (txAuthSimple) the
 * authenticator signed; auth tokens it issued. A failure answers HTTP 500 with JSON
 * {"status":"failed","errorMessage":...}, as the library reads it; an unknown path gets 404.
 */
public class FidoServer {
    private static final String RP_ID = "127.0.0.1";
    /** DER header of a P-256 SubjectPublicKeyInfo, up to the uncompressed point's x and y. */
    private static final byte[] P256_KEY_HEADER = hex("3059301306072a8648ce3d020106082a8648ce3d03010703420004");
    private static final int UP = 0x01;
    private static final int AT = 0x40;
    private static final int ED = 0x80;
    private static final long ES256 = -7;

    private interface Endpoint {
        JsonObject answer(JsonObject request) throws GeneralSecurityException;
    }

    private static final class Rejected extends RuntimeException {
        Rejected(String message) {
            super(message);
        }
    }

    /** One device's credential for a user and a service. */
    private static final class Registration {
        final byte[] credentialId;
        final PublicKey publicKey;
        long signCount;

        Registration(byte[] credentialId, PublicKey publicKey, long signCount) {
            this.credentialId = credentialId;
            this.publicKey = publicKey;
            this.signCount = signCount;
        }
    }

    /** A registration ("webauthn.create") or authentication ("webauthn.get") waiting for its result. */
    private static final class Ceremony {
        final String type;
        final String key;

        Ceremony(String type, String key) {
            this.type = type;
            this.key = key;
        }
    }

    private static final class Token {
        final String key;
        final String txAuthSimple;

        Token(String key, String txAuthSimple) {
            this.key = key;
            this.txAuthSimple = txAuthSimple;
        }
    }

    private final List<String> trustedFacetIds;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, byte[]> userIds = new HashMap<>();
    /** Keyed by key(): username, service code and device id. */
    private final Map<String, Registration> registrations = new HashMap<>();
    /** Keyed by challenge. */
    private final Map<String, Ceremony> ceremonies = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    /** Keyed by key(): deviceId and deviceModel, as push/check lists them. */
    private final Map<String, JsonObject> pushDevices = new LinkedHashMap<>();
    /** Push login requests waiting for the app's answer: challenge → username and service code. */
    private final Map<String, String> pushChallenges = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String baseUrl;

    /** trustedFacetIds: the apps allowed to use the server, e.g. CryptoUtil.getFacetId(context). */
    public FidoServer(String... trustedFacetIds) {
        this.trustedFacetIds = List.of(trustedFacetIds);
        endpoints.put("/webauthn/authnr/check", this::check);
        endpoints.put("/webauthn/attestation/options", this::attestationOptions);
        endpoints.put("/webauthn/attestation/result", this::attestationResult);
        endpoints.put("/webauthn/assertion/options", this::assertionOptions);
        endpoints.put("/webauthn/assertion/result", this::assertionResult);
        endpoints.put("/webauthn/authnr/dereg", this::deregister);
        endpoints.put("/webauthn/authtoken/verify", this::verifyToken);
        endpoints.put("/webauthn/push/reg", this::pushRegister);
        endpoints.put("/webauthn/push/check", this::pushCheck);
        endpoints.put("/webauthn/push/dereg", this::pushDeregister);
        endpoints.put("/webauthn/push/authtoken/set", this::pushSetAuthToken);
    }

    /** Starts listening and returns the base URL, e.g. http://127.0.0.1:PORT. */
    public synchronized String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** A web login asks this user's registered app to confirm; the app answers on push/authtoken/set. */
    public synchronized String newPushChallenge(String username, String serviceCode) {
        String challenge = base64(randomBytes(16));
        pushChallenges.put(challenge, username + "\n" + serviceCode + "\n");
        return challenge;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath());
        if (endpoint == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int status = 200;
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = endpoint.answer(new JsonParser().parse(body).getAsJsonObject());
        } catch (RuntimeException | GeneralSecurityException e) {
            status = 500;
            answer = new JsonObject();
            answer.addProperty("status", "failed");
            answer.addProperty("errorMessage", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject check(JsonObject request) {
        if (!registrations.containsKey(key(request))) {
            throw new Rejected("not registered");
        }
        return ok();
    }

    private JsonObject attestationOptions(JsonObject request) {
        String key = key(request);
        if (registrations.containsKey(key)) {
            throw new Rejected("already registered");
        }
        String username = text(request, "username");
        JsonObject rp = new JsonObject();
        rp.addProperty("id", RP_ID);
        rp.addProperty("name", "FIDO stand-in");
        JsonObject user = new JsonObject();
        user.addProperty("id", base64(userIds.computeIfAbsent(username, name -> randomBytes(16))));
        user.addProperty("name", username);
        user.addProperty("displayName", request.has("displayName") ? text(request, "displayName") : username);
        JsonObject es256 = new JsonObject();
        es256.addProperty("type", "public-key");
        es256.addProperty("alg", ES256);
        JsonArray params = new JsonArray();
        params.add(es256);

        JsonObject answer = ok();
        answer.add("rp", rp);
        answer.add("user", user);
        answer.addProperty("challenge", newCeremony("webauthn.create", key));
        answer.add("pubKeyCredParams", params);
        return answer;
    }

    private JsonObject attestationResult(JsonObject request) throws GeneralSecurityException {
        JsonObject response = request.getAsJsonObject("response");
        byte[] clientDataJson = unbase64(text(response, "clientDataJSON"));
        Ceremony ceremony = takeCeremony(clientDataJson, "webauthn.create");
        Map<?, ?> attestation = (Map<?, ?>) Cbor.decode(unbase64(text(response, "attestationObject")));
        byte[] authData = (byte[]) attestation.get("authData");
        checkAuthData(authData, AT);
        int idLength = (authData[53] & 0xFF) << 8 | authData[54] & 0xFF;
        byte[] credentialId = Arrays.copyOfRange(authData, 55, 55 + idLength);
        if (!Arrays.equals(credentialId, unbase64(text(request, "id")))) {
            throw new Rejected("credential id differs from the authenticator data");
        }
        Map<?, ?> coseKey = (Map<?, ?>) Cbor.decode(authData, new int[] {55 + idLength});
        if (!Long.valueOf(ES256).equals(coseKey.get(3L)) || !Long.valueOf(1).equals(coseKey.get(-1L))) {
            throw new Rejected("only ES256 keys on P-256 are accepted");
        }
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                concat(P256_KEY_HEADER, (byte[]) coseKey.get(-2L), (byte[]) coseKey.get(-3L))));
        Map<?, ?> statement = (Map<?, ?>) attestation.get("attStmt");
        if (!"packed".equals(attestation.get("fmt")) || !Long.valueOf(ES256).equals(statement.get("alg"))) {
            throw new Rejected("unsupported attestation");
        }
        verify(publicKey, authData, clientDataJson, (byte[]) statement.get("sig"));
        registrations.put(ceremony.key, new Registration(credentialId, publicKey, signCount(authData)));
        return ok();
    }

    private JsonObject assertionOptions(JsonObject request) {
        String key = key(request);
        Registration registration = registrations.get(key);
        if (registration == null) {
            throw new Rejected("not registered");
        }
        JsonObject allowed = new JsonObject();
        allowed.addProperty("type", "public-key");
        allowed.addProperty("id", base64(registration.credentialId));
        JsonArray allowCredentials = new JsonArray();
        allowCredentials.add(allowed);

        JsonObject answer = ok();
        answer.addProperty("challenge", newCeremony("webauthn.get", key));
        answer.addProperty("rpId", RP_ID);
        answer.addProperty("userVerification",
                request.has("userVerification") ? text(request, "userVerification") : "preferred");
        // after userVerification: the library inserts the transaction text behind its `"...",`
        answer.add("allowCredentials", allowCredentials);
        return answer;
    }

    private JsonObject assertionResult(JsonObject request) throws GeneralSecurityException {
        JsonObject response = request.getAsJsonObject("response");
        byte[] clientDataJson = unbase64(text(response, "clientDataJSON"));
        Ceremony ceremony = takeCeremony(clientDataJson, "webauthn.get");
        Registration registration = registrations.get(ceremony.key);
        if (registration == null || !Arrays.equals(registration.credentialId, unbase64(text(request, "id")))) {
            throw new Rejected("unknown credential");
        }
        byte[] authData = unbase64(text(response, "authenticatorData"));
        checkAuthData(authData, 0);
        verify(registration.publicKey, authData, clientDataJson, unbase64(text(response, "signature")));
        long signCount = signCount(authData);
        if (signCount <= registration.signCount) {
            throw new Rejected("sign counter did not increase");
        }
        registration.signCount = signCount;
        String signedText = (authData[32] & ED) == 0 ? null
                : (String) ((Map<?, ?>) Cbor.decode(authData, new int[] {37})).get("txAuthSimple");
        JsonObject extensions = request.getAsJsonObject("clientExtensionResults");
        String shownText = extensions != null && extensions.has("txAuthSimple") ? text(extensions, "txAuthSimple") : null;
        if (!Objects.equals(signedText, shownText)) {
            throw new Rejected("transaction text differs from the signed one");
        }
        String authToken = base64(randomBytes(32));
        tokens.put(authToken, new Token(ceremony.key, signedText));

        JsonObject answer = ok();
        answer.addProperty("authToken", authToken);
        return answer;
    }

    private JsonObject deregister(JsonObject request) {
        String key = key(request);
        if (registrations.remove(key) == null) {
            throw new Rejected("not registered");
        }
        tokens.values().removeIf(token -> token.key.equals(key));
        return ok();
    }

    /** Answers with the transaction text the token's authentication confirmed, if any. */
    private JsonObject verifyToken(JsonObject request) {
        Token token = token(request);
        JsonObject answer = ok();
        if (token.txAuthSimple != null) {
            answer.addProperty("txAuthSimple", token.txAuthSimple);
        }
        return answer;
    }

    private JsonObject pushRegister(JsonObject request) {
        token(request);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", text(request, "deviceId"));
        device.addProperty("deviceModel", request.has("deviceModel") ? text(request, "deviceModel") : "");
        pushDevices.put(key(request), device);
        return ok();
    }

    private JsonObject pushCheck(JsonObject request) {
        String prefix = text(request, "username") + "\n" + text(request, "serviceCode") + "\n";
        JsonArray deviceList = new JsonArray();
        pushDevices.forEach((key, device) -> {
            if (key.startsWith(prefix)) {
                deviceList.add(device);
            }
        });
        JsonObject answer = ok();
        answer.add("deviceList", deviceList);
        return answer;
    }

    private JsonObject pushDeregister(JsonObject request) {
        if (pushDevices.remove(key(request)) == null) {
            throw new Rejected("not registered for push");
        }
        return ok();
    }

    /** The app's answer to a push login request: an auth token of this user, or the user's cancel. */
    private JsonObject pushSetAuthToken(JsonObject request) {
        String challenge = text(request, "challenge");
        String asker = pushChallenges.get(challenge);
        if (asker == null || !key(request).startsWith(asker)) {
            throw new Rejected("unknown push challenge");
        }
        JsonElement cancel = request.get("userCancel");
        if (cancel == null || !cancel.getAsBoolean()) {
            token(request);
        }
        pushChallenges.remove(challenge);
        return ok();
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        answer.addProperty("errorMessage", "");
        return answer;
    }

    private static String key(JsonObject request) {
        return text(request, "username") + "\n" + text(request, "serviceCode") + "\n" + text(request, "deviceId");
    }

    private Token token(JsonObject request) {
        Token token = tokens.get(text(request, "authToken"));
        if (token == null || !token.key.equals(key(request))) {
            throw new Rejected("invalid auth token");
        }
        return token;
    }

    private String newCeremony(String type, String key) {
        String challenge = base64(randomBytes(32));
        ceremonies.put(challenge, new Ceremony(type, key));
        return challenge;
    }

    /** The ceremony of the client data's challenge, once; the origin must be a trusted app. */
    private Ceremony takeCeremony(byte[] clientDataJson, String type) {
        JsonObject clientData = new JsonParser().parse(new String(clientDataJson, StandardCharsets.UTF_8)).getAsJsonObject();
        Ceremony ceremony = ceremonies.remove(text(clientData, "challenge"));
        if (ceremony == null || !ceremony.type.equals(text(clientData, "type"))) {
            throw new Rejected("unknown or used challenge");
        }
        if (!trustedFacetIds.contains(text(clientData, "origin"))) {
            throw new Rejected("Can't find facet id");
        }
        return ceremony;
    }

    private static void checkAuthData(byte[] authData, int flags) throws GeneralSecurityException {
        if (authData == null || authData.length < 37
                || !Arrays.equals(Arrays.copyOf(authData, 32), MessageDigest.getInstance("SHA-256").digest(RP_ID.getBytes(StandardCharsets.UTF_8)))) {
            throw new Rejected("authenticator data is not for this relying party");
        }
        if ((authData[32] & (UP | flags)) != (UP | flags)) {
            throw new Rejected("authenticator data lacks flags " + (UP | flags));
        }
    }

    private static void verify(PublicKey publicKey, byte[] authData, byte[] clientDataJson, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(authData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(clientDataJson));
        if (!verifier.verify(signature)) {
            throw new Rejected("bad signature");
        }
    }

    private static long signCount(byte[] authData) {
        return ByteBuffer.wrap(authData, 33, 4).getInt() & 0xFFFFFFFFL;
    }

    /** A required string field. */
    private static String text(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        if (element == null || element.isJsonNull()) {
            throw new Rejected("missing " + name);
        }
        return element.getAsString();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unbase64(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
