/*
 * Serves the native authenticator's entry points in Java: a caller runs a *Command, hands its CBOR
 * to MakeCredential or GetAssertion, then passes that output as hex to the matching *Response. The
 * static fields clientData and pendingAssertion carry state between those calls, so the steps must
 * run in that order, and the Robolectric reset hook clears them between tests. Every entry point
 * goes through respond, which either copies the result into the caller's buffer or turns the
 * failure into a status byte and a negative code.
 */
package stubs.ya2native;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitavio.ydentity_authenticator2.library.YA2Native;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.database.YA2KeyStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the native authenticator library libydentity-authenticator2 behind YA2Native; it is
 * not that library. A Robolectric shadow, registered by src/test/resources/robolectric.properties,
 * that acts as a CTAP2-style authenticator with the WebAuthn client steps in front of it:
 * *Command turns the server's options and the address into client data (kept for the matching
 * *Response) and a CBOR authenticator command; MakeCredential / GetAssertion / GetNextAssertion keep
 * credentials in YA2DataBase and sign with their AndroidKeyStore keys through YA2KeyStore (both use
 * the context the library gave YA2DataBase.init); *Response builds the JSON the FIDO server checks.
 * Errors return -(1000 + CTAP status) and write the status byte to output[0], which
 * YA2AuthnrProcessActivity reports.
 */
@Implements(value = YA2Native.class, isInAndroidSdk = false)
public class ShadowYA2Native {
    private static final int INVALID_PARAMETER = 0x02;
    private static final int INVALID_CBOR = 0x12;
    private static final int MISSING_PARAMETER = 0x14;
    private static final int UNSUPPORTED_ALGORITHM = 0x26;
    private static final int NO_CREDENTIALS = 0x2E;
    private static final int NOT_ALLOWED = 0x30;
    private static final int REQUEST_TOO_LARGE = 0x39;
    private static final int OTHER = 0x7F;
    private static final Map<Integer, String> MESSAGES = Map.of(
            INVALID_PARAMETER, "Invalid parameter",
            INVALID_CBOR, "Invalid CBOR",
            MISSING_PARAMETER, "Missing parameter",
            UNSUPPORTED_ALGORITHM, "Unsupported algorithm",
            NO_CREDENTIALS, "No credentials",
            NOT_ALLOWED, "Not allowed",
            REQUEST_TOO_LARGE, "Request too large",
            OTHER, "Other error");

    // authenticator data flags: user present, user verified, attested credential data, extensions
    private static final int UP = 0x01;
    private static final int UV = 0x04;
    private static final int AT = 0x40;
    private static final int ED = 0x80;
    private static final int ES256 = -7;

    /**
     * Only gates this shadow's own Log.d lines; YA2_DebugEnable and YA2_DebugDisable change
     * nothing else.
     */
    private static boolean debug;
    /** Client data of the last *Command call, used once by the matching *Response. */
    private static byte[] clientData;
    /** Credentials of the last GetAssertion not yet returned, for GetNextAssertion. */
    private static PendingAssertion pendingAssertion;

    @Resetter
    public static void reset() {
        debug = false;
        clientData = null;
        pendingAssertion = null;
    }

    /**
     * Replaces YA2Native's static initializer with an empty one, so under Robolectric none of the
     * real class's static setup runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int YA2_DebugEnable() {
        debug = true;
        return 0;
    }

    @Implementation
    protected static int YA2_DebugDisable() {
        debug = false;
        return 0;
    }

    /** authenticatorGetInfo: versions, extensions, AAGUID and options. */
    @Implementation
    protected static int YA2_GetInfo(byte[] output) {
        // Apart from the AAGUID read from YA2DataBase, this reply is fixed and does not depend on
        // the device.
        return respond(output, OTHER, () -> Cbor.encode(map(
                1, List.of("FIDO_2_0"),
                2, List.of("txAuthSimple"),
                3, aaguid(),
                4, map("rk", true, "up", true, "uv", true))));
    }

    /** url is the server address followed by the app's facet id; options is the server's JSON. */
    @Implementation
    protected static int YA2_MakeCredentialCommand(String url, String authnrInfo, String options, byte[] output) {
        return respond(output, INVALID_PARAMETER, () -> {
            JsonObject o = new JsonParser().parse(options).getAsJsonObject();
            JsonObject rp = o.getAsJsonObject("rp");
            JsonObject user = require(o.getAsJsonObject("user"));
            String rpId = rp != null && rp.has("id") ? text(rp, "id") : URI.create(url).getHost();
            checkRpId(url, rpId);
            boolean es256 = false;
            for (JsonElement param : require(o.getAsJsonArray("pubKeyCredParams"))) {
                es256 |= param.getAsJsonObject().get("alg").getAsInt() == ES256;
            }
            if (!es256) {
                throw new CtapError(UNSUPPORTED_ALGORITHM);
            }
            byte[] clientDataHash = newClientData("webauthn.create", o, url);
            return Cbor.encode(map(
                    1, clientDataHash,
                    2, map("id", rpId, "name", rp == null ? null : text(rp, "name")),
                    3, map("id", Base64.getUrlDecoder().decode(require(text(user, "id"))),
                            "name", text(user, "name"), "displayName", text(user, "displayName")),
                    4, List.of(map("alg", ES256, "type", "public-key"))));
        });
    }

    /** authenticatorMakeCredential: a new key pair and a packed self-attestation. */
    @Implementation
    protected static int YA2_MakeCredential(byte[] input, byte[] output) {
        return respond(output, INVALID_CBOR, () -> {
            Map<?, ?> command = (Map<?, ?>) Cbor.decode(input);
            byte[] clientDataHash = (byte[]) require(command.get(1L));
            Map<?, ?> rp = (Map<?, ?>) require(command.get(2L));
            Map<?, ?> user = (Map<?, ?>) require(command.get(3L));
            List<?> params = (List<?>) require(command.get(4L));
            if (params.stream().noneMatch(p -> Long.valueOf(ES256).equals(((Map<?, ?>) p).get("alg")))) {
                throw new CtapError(UNSUPPORTED_ALGORITHM);
            }
            String rpId = (String) require(rp.get("id"));
            byte[] credentialId = YA2DataBase.addCredential(rpId, (String) rp.get("name"), (String) rp.get("icon"),
                    (byte[]) require(user.get("id")), (String) user.get("name"), (String) user.get("displayName"),
                    (String) user.get("icon"));
            // X.509 SubjectPublicKeyInfo of a P-256 key: the last 64 bytes are the point's x and y
            byte[] spki = YA2DataBase.getPublicKey(rpId, credentialId);
            byte[] coseKey = Cbor.encode(map(1, 2, 3, ES256, -1, 1,
                    -2, Arrays.copyOfRange(spki, spki.length - 64, spki.length - 32),
                    -3, Arrays.copyOfRange(spki, spki.length - 32, spki.length)));
            // UP and UV are set without any user presence or verification step taking place.
            byte[] authData = concat(sha256(rpId), new byte[] {(byte) (UP | UV | AT)},
                    counter(YA2DataBase.getSignCounter(rpId, credentialId)), aaguid(),
                    new byte[] {(byte) (credentialId.length >> 8), (byte) credentialId.length}, credentialId, coseKey);
            byte[] signature = YA2KeyStore.genSign(rpId, credentialId, concat(authData, clientDataHash));
            return Cbor.encode(map(1, "packed", 2, authData, 3, map("alg", ES256, "sig", signature)));
        });
    }

    /** The attestation as the server's JSON, from the hex of MakeCredential's output. */
    @Implementation
    protected static int YA2_MakeCredentialResponse(String credential, byte[] output) {
        return respond(output, INVALID_CBOR, () -> {
            Map<?, ?> attestation = (Map<?, ?>) Cbor.decode(Hex.decode(credential));
            byte[] authData = (byte[]) require(attestation.get(2L));
            int idLength = (authData[53] & 0xFF) << 8 | authData[54] & 0xFF;
            JsonObject response = new JsonObject();
            response.addProperty("clientDataJSON", base64(takeClientData()));
            response.addProperty("attestationObject", base64(Cbor.encode(map(
                    "fmt", attestation.get(1L), "attStmt", attestation.get(3L), "authData", authData))));
            return credentialJson(Arrays.copyOfRange(authData, 55, 55 + idLength), response, new JsonObject());
        });
    }

    /** Like MakeCredentialCommand; the options' extensions.txAuthSimple is passed on when GetInfo lists it. */
    @Implementation
    protected static int YA2_GetAssertionCommand(String url, String authnrInfo, String options, byte[] output) {
        return respond(output, INVALID_PARAMETER, () -> {
            JsonObject o = new JsonParser().parse(options).getAsJsonObject();
            String rpId = o.has("rpId") ? text(o, "rpId") : URI.create(url).getHost();
            checkRpId(url, rpId);
            List<Object> allowList = new ArrayList<>();
            if (o.has("allowCredentials")) {
                for (JsonElement allowed : o.getAsJsonArray("allowCredentials")) {
                    allowList.add(map("id", Base64.getUrlDecoder().decode(text(allowed.getAsJsonObject(), "id")),
                            "type", "public-key"));
                }
            }
            List<?> supported = (List<?>) ((Map<?, ?>) Cbor.decode(Hex.decode(authnrInfo))).get(2L);
            JsonObject requested = o.getAsJsonObject("extensions");
            Map<Object, Object> extensions = map("txAuthSimple",
                    requested != null && supported != null && supported.contains("txAuthSimple")
                            ? text(requested, "txAuthSimple") : null);
            byte[] clientDataHash = newClientData("webauthn.get", o, url);
            return Cbor.encode(map(1, rpId, 2, clientDataHash,
                    3, allowList.isEmpty() ? null : allowList,
                    4, extensions.isEmpty() ? null : extensions));
        });
    }

    /** authenticatorGetAssertion: signs with the first of this relying party's allowed credentials. */
    @Implementation
    protected static int YA2_GetAssertion(byte[] input, byte[] output) {
        return respond(output, INVALID_CBOR, () -> {
            Map<?, ?> command = (Map<?, ?>) Cbor.decode(input);
            String rpId = (String) require(command.get(1L));
            List<?> allowList = (List<?>) command.get(3L);
            Deque<byte[]> found = new ArrayDeque<>();
            for (int i = 0; i < YA2DataBase.getCredentialListCount(rpId); i++) {
                byte[] id = YA2DataBase.getCredentialIdByCredentialIndex(rpId, i);
                if (allowList == null || allowList.stream().anyMatch(c -> Arrays.equals(id, (byte[]) ((Map<?, ?>) c).get("id")))) {
                    found.add(id);
                }
            }
            if (found.isEmpty()) {
                throw new CtapError(NO_CREDENTIALS);
            }
            pendingAssertion = new PendingAssertion(rpId, (byte[]) require(command.get(2L)), (Map<?, ?>) command.get(4L), found);
            return pendingAssertion.next(true);
        });
    }

    /** authenticatorGetNextAssertion: the next credential of the last GetAssertion. */
    @Implementation
    protected static int YA2_GetNextAssertion(byte[] output) {
        return respond(output, OTHER, () -> {
            if (pendingAssertion == null || pendingAssertion.credentials.isEmpty()) {
                throw new CtapError(NOT_ALLOWED);
            }
            return pendingAssertion.next(false);
        });
    }

    /** The assertion as the server's JSON, from the hex of GetAssertion's output. */
    @Implementation
    protected static int YA2_GetAssertionResponse(String assertion, byte[] output) {
        return respond(output, INVALID_CBOR, () -> {
            Map<?, ?> parts = (Map<?, ?>) Cbor.decode(Hex.decode(assertion));
            byte[] authData = (byte[]) require(parts.get(2L));
            JsonObject response = new JsonObject();
            response.addProperty("authenticatorData", base64(authData));
            response.addProperty("signature", base64((byte[]) require(parts.get(3L))));
            Map<?, ?> user = (Map<?, ?>) parts.get(4L);
            if (user != null) {
                response.addProperty("userHandle", base64((byte[]) user.get("id")));
            }
            response.addProperty("clientDataJSON", base64(takeClientData()));
            // the client's extension output is what the authenticator signed
            JsonObject extensions = new JsonObject();
            if ((authData[32] & ED) != 0) {
                Map<?, ?> signed = (Map<?, ?>) Cbor.decode(authData, new int[] {37});
                extensions.addProperty("txAuthSimple", (String) signed.get("txAuthSimple"));
            }
            return credentialJson((byte[]) ((Map<?, ?>) parts.get(1L)).get("id"), response, extensions);
        });
    }

    @Implementation
    protected static String YA2_GetUserNameFromAssertion(String assertion) {
        return fromAssertion(assertion, 4, "name");
    }

    /** The credential id in hex. */
    @Implementation
    protected static String YA2_GetCredentialIdFromAssertion(String assertion) {
        return fromAssertion(assertion, 1, "id");
    }

    @Implementation
    protected static String YA2_GetDisplayNameFromAssertion(String assertion) {
        return fromAssertion(assertion, 4, "displayName");
    }

    @Implementation
    protected static String YA2_GetErrorMsg_Eng(int errCode) {
        // Only the eight statuses in MESSAGES get text; any other code, including one that was
        // never an error, gives the same fixed message.
        int status = -errCode - 1000;
        String message = MESSAGES.get(status);
        return message == null ? "Unknown authenticator error" : message + String.format(" (CTAP2 status 0x%02X)", status);
    }

    /** One credential's assertion, signed over authenticator data and the client data hash. */
    private static final class PendingAssertion {
        final String rpId;
        final byte[] clientDataHash;
        final Map<?, ?> extensions;
        final Deque<byte[]> credentials;

        PendingAssertion(String rpId, byte[] clientDataHash, Map<?, ?> extensions, Deque<byte[]> credentials) {
            this.rpId = rpId;
            this.clientDataHash = clientDataHash;
            this.extensions = extensions;
            this.credentials = credentials;
        }

        byte[] next(boolean first) throws Exception {
            int count = credentials.size();
            byte[] id = credentials.poll();
            YA2DataBase.incSignCountForCredential(rpId, id);
            byte[] signedExtensions = extensions == null ? new byte[0] : Cbor.encode(extensions);
            byte[] authData = concat(sha256(rpId),
                    new byte[] {(byte) (UP | UV | (extensions == null ? 0 : ED))},
                    counter(YA2DataBase.getSignCounter(rpId, id)), signedExtensions);
            return Cbor.encode(map(
                    1, map("id", id, "type", "public-key"),
                    2, authData,
                    3, YA2KeyStore.genSign(rpId, id, concat(authData, clientDataHash)),
                    4, map("id", YA2DataBase.getUserId(rpId, id), "name", YA2DataBase.getUserName(rpId, id),
                            "displayName", YA2DataBase.getUserDisplayName(rpId, id)),
                    5, first ? count : null));
        }
    }

    private interface Step {
        byte[] run() throws Exception;
    }

    private static final class CtapError extends Exception {
        final int status;

        CtapError(int status) {
            super(MESSAGES.get(status));
            this.status = status;
        }
    }

    /** Runs a step, copies its result into output and returns its length, or an error code. */
    private static int respond(byte[] output, int malformedStatus, Step step) {
        int status;
        try {
            byte[] result = step.run();
            if (result.length <= output.length) {
                System.arraycopy(result, 0, output, 0, result.length);
                return result.length;
            }
            status = REQUEST_TOO_LARGE;
        } catch (CtapError e) {
            status = e.status;
        } catch (RuntimeException e) {
            log("malformed input: " + e);
            status = malformedStatus;
        } catch (Exception e) {
            log("authenticator failure: " + e);
            status = OTHER;
        }
        log("status " + status);
        if (output.length > 0) {
            output[0] = (byte) status;
        }
        return -(1000 + status);
    }

    private static void log(String message) {
        if (debug) {
            Log.d("YA2Native", message);
        }
    }

    /** The relying party id must be the address's host or a domain above it. */
    private static void checkRpId(String url, String rpId) throws CtapError {
        String host = URI.create(url).getHost();
        if (host == null || !(host.equals(rpId) || host.endsWith("." + rpId))) {
            throw new CtapError(INVALID_PARAMETER);
        }
    }

    /** Keeps the client data for the *Response and returns its hash; the origin is the app's facet id. */
    private static byte[] newClientData(String type, JsonObject options, String url) throws CtapError {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("challenge", require(text(options, "challenge")));
        data.addProperty("origin", new String(Base64.getUrlDecoder().decode(url.substring(url.lastIndexOf('/') + 1)),
                StandardCharsets.UTF_8));
        clientData = data.toString().getBytes(StandardCharsets.UTF_8);
        return sha256(clientData);
    }

    private static byte[] takeClientData() throws CtapError {
        byte[] data = require(clientData);
        clientData = null;
        return data;
    }

    private static byte[] credentialJson(byte[] credentialId, JsonObject response, JsonObject extensions) {
        JsonObject credential = new JsonObject();
        credential.addProperty("id", base64(credentialId));
        credential.addProperty("rawId", base64(credentialId));
        credential.addProperty("type", "public-key");
        credential.add("response", response);
        credential.add("clientExtensionResults", extensions);
        return credential.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String fromAssertion(String assertion, long key, String field) {
        try {
            Map<?, ?> part = (Map<?, ?>) ((Map<?, ?>) Cbor.decode(Hex.decode(assertion))).get(key);
            Object value = part == null ? null : part.get(field);
            return value instanceof byte[] ? Hex.toHexString((byte[]) value) : value == null ? "" : (String) value;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static <T> T require(T value) throws CtapError {
        if (value == null) {
            throw new CtapError(MISSING_PARAMETER);
        }
        return value;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** A CBOR map from alternating keys and values; entries with a null value are left out. */
    private static Map<Object, Object> map(Object... keysAndValues) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    private static byte[] aaguid() {
        UUID aaguid = UUID.fromString(YA2DataBase.getAuthenticatorAAGUID());
        return ByteBuffer.allocate(16).putLong(aaguid.getMostSignificantBits()).putLong(aaguid.getLeastSignificantBits()).array();
    }

    private static byte[] counter(int count) {
        return ByteBuffer.allocate(4).putInt(count).array();
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
