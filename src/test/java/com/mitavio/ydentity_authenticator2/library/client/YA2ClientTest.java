package com.mitavio.ydentity_authenticator2.library.client;

import static com.mitavio.ydentity_authenticator2.library.FidoUser.answer;
import static com.mitavio.ydentity_authenticator2.library.FidoUser.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitavio.ydentity_authenticator2.library.FidoUser;
import com.mitavio.ydentity_authenticator2.library.FidoUser.Result;
import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.activity.credential_info.CredentialInfoActivity;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2ClientProcessActivity;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

@RunWith(RobolectricTestRunner.class)
public class YA2ClientTest {
    /**
     * The user id and challenge are base64url text, and the challenge must come back unchanged in
     * clientDataJSON.
     */
    private static final String CREATE = "{\"rp\":{\"id\":\"127.0.0.1\",\"name\":\"shop\"},\"user\":{\"id\":\"dXNlcjE\","
            + "\"name\":\"user1\",\"displayName\":\"User 1\"},\"challenge\":\"Y3JlYXRl\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
    private static final String GET = "{\"challenge\":\"Z2V0\",\"rpId\":\"127.0.0.1\"}";
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        FidoUser.sensor();
    }

    /**
     * With requiredAuth 0 the Result can be awaited directly. With 1 or 2 the test must first
     * answer the process screen.
     */
    private Result makeCredential(int requiredAuth) {
        Result result = new Result();
        YA2Client.YA2_Client_MakeCredential(app, Global.FIDO_URL, CREATE, requiredAuth, result);
        return result;
    }

    private Result getAssertion(int requiredAuth) {
        Result result = new Result();
        YA2Client.YA2_Client_GetAssertion(app, Global.FIDO_URL, GET, requiredAuth, result);
        return result;
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * Uses the URL-safe decoder because the returned fields are base64url.
     */
    private static byte[] unbase64(JsonObject object, String name) {
        return Base64.getUrlDecoder().decode(object.get(name).getAsString());
    }

    @Test
    public void makeCredentialWithFingerprintAttestsANewCredential() {
        Result result = makeCredential(1);
        // FidoUser.finger makes the faked sensor report a match, and answer hands the fingerprint
        // screen's result back to the process screen.
        answer(process(), YA2FingerPrintActivity.class, FidoUser::finger);
        JsonObject credential = json(result.await().json);
        JsonObject clientData = json(new String(unbase64(credential.getAsJsonObject("response"), "clientDataJSON")));
        assertEquals("webauthn.create", clientData.get("type").getAsString());
        assertEquals("Y3JlYXRl", clientData.get("challenge").getAsString());
        // The origin is the app's facet id, not the server URL.
        assertEquals(CryptoUtil.getFacetId(app), clientData.get("origin").getAsString());
        assertEquals(1, YA2DataBase.getCredentialListCount("127.0.0.1"));
        // One credential is stored for the rp id, and its id equals the returned id;
        // MessageDigest.isEqual compares the array contents.
        assertTrue(MessageDigest.isEqual(YA2DataBase.getCredentialIdByCredentialIndex("127.0.0.1", 0), unbase64(credential, "id")));
    }

    @Test
    public void getAssertionWithPinLetsTheUserPickOneOfTheSitesAccountsAndIsSignedByItsKey() throws Exception {
        makeCredential(0).await();
        Result second = new Result();
        // The replacements give the second account its own user id and display name, so the site
        // has two accounts.
        YA2Client.YA2_Client_MakeCredential(app, Global.FIDO_URL, CREATE.replace("dXNlcjE", "dXNlcjI").replace("ser 1", "ser 2"), 0, second);
        second.await();
        FidoUser.setPin("2468");
        Result result = getAssertion(2);
        YA2ClientProcessActivity process = process();
        // The PIN check comes first, then the account choice. List item 0 is the second account,
        // as the userHandle check confirms.
        answer(process, YA2ImagePinActivity.class, screen -> FidoUser.pin(screen, "2468"));
        answer(process, CredentialInfoActivity.class, screen -> shadowOf((ListView) screen.findViewById(R.id.credentialInfoListView)).performItemClick(0));
        JsonObject credential = json(result.await().json);
        JsonObject response = credential.getAsJsonObject("response");
        assertEquals("user2", new String(unbase64(response, "userHandle")));
        // Verified the way WebAuthn assertions are signed: ECDSA with SHA-256 over
        // authenticatorData followed by the SHA-256 of clientDataJSON, using the stored X.509 key
        // for the returned id.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                YA2DataBase.getPublicKey("127.0.0.1", unbase64(credential, "id")))));
        verifier.update(unbase64(response, "authenticatorData"));
        verifier.update(MessageDigest.getInstance("SHA-256").digest(unbase64(response, "clientDataJSON")));
        assertTrue(verifier.verify(unbase64(response, "signature")));
    }

    @Test
    public void fingerprintLockoutIs107BackIs110AndNoEnrolledFingerIs112() {
        Result result = makeCredential(1);
        answer(process(), YA2FingerPrintActivity.class, screen -> {
            // One failed match keeps the screen open. The lockout error then goes straight to the
            // callback that the faked sensor holds in its static pendingCallback field, and the
            // call ends with -107.
            FidoUser.sensor().authenticationFails();
            assertFalse(screen.isFinishing());
            ReflectionHelpers.<FingerprintManager.AuthenticationCallback>getStaticField(ShadowFingerprintManager.class, "pendingCallback")
                    .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        });
        assertEquals(-107, result.await().code);

        result = makeCredential(1);
        // Backing out gives -110 and stores no credential.
        answer(process(), YA2FingerPrintActivity.class, YA2FingerPrintActivity::onBackPressed);
        assertEquals(-110, result.await().code);
        assertEquals(0, YA2DataBase.getCredentialListCount("127.0.0.1"));

        // With no enrolled finger the call reports -112 without any screen to answer.
        FidoUser.sensor().setHasEnrolledFingerprints(false);
        assertEquals(-112, makeCredential(1).await().code);
    }

    @Test
    public void aCredentialForAnotherSiteKeepsThisSitesCredential() throws Exception {
        makeCredential(0).await();
        // A credential for another rp id leaves each count at 1, so credentials are counted per rp
        // id.
        YA2DataBase.addCredential("example.com", "other shop", null, "user1".getBytes(), "user1", "User 1", null);
        assertEquals(1, YA2DataBase.getCredentialListCount("127.0.0.1"));
        assertEquals(1, YA2DataBase.getCredentialListCount("example.com"));
    }

    @Test
    public void threeWrongPinsAre108AndBlockThePin() {
        makeCredential(0).await();
        FidoUser.setPin("2468");
        Result result = getAssertion(2);
        // Three wrong entries end the call with -108. The next PIN-checked call reports -114, the
        // PIN-locked code, without opening a screen.
        answer(process(), YA2ImagePinActivity.class, screen -> FidoUser.pin(screen, "1111", "2222", "3333"));
        assertEquals(-108, result.await().code);
        assertEquals(-114, getAssertion(2).await().code);
    }
}
