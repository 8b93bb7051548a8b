/*
 * Robolectric tests run YA2WrapperClient's registration, checkRegistration, authentication and
 * deregistration against the FIDO server at Global.FIDO_URL. They check the code and fields in the
 * Result each call fills. Every helper makes a Result, passes it as the callback and reads the
 * answer through await(). Within a case, registration comes first and the later calls act on the
 * device it recorded.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitavio.ydentity_authenticator2.library.FidoUser.Result;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.database.YA2KeyStore;
import com.mitavio.ydentity_authenticator2.library.database.model.KeyRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

@RunWith(RobolectricTestRunner.class)
public class YA2WrapperClientTest {
    /**
     * One user and service code are used by every call here, so registration, check and
     * deregistration all refer to one record.
     */
    private static final String USER = "user1", SERVICE = "shop";
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    private Result register(String url) {
        Result result = new Result();
        YA2WrapperClient.registration(app, url, USER, SERVICE, 0, result);
        // await() waits until the callback has filled the Result, and its return value is what the
        // tests read.
        return result.await();
    }

    private Result authenticate(String text) {
        Result result = new Result();
        YA2WrapperClient.authentication(app, Global.FIDO_URL, USER, SERVICE, text, 0, result);
        return result.await();
    }

    private Result check() {
        Result result = new Result();
        YA2WrapperClient.checkRegistration(app, Global.FIDO_URL, USER, SERVICE, result);
        return result.await();
    }

    private Result deregister() {
        Result result = new Result();
        YA2WrapperClient.deregistration(app, Global.FIDO_URL, USER, SERVICE, result);
        return result.await();
    }

    @Test
    public void registrationIsFoundByCheckRegistration() {
        Result registered = register(Global.FIDO_URL);
        // A successful registration reports the device id kept by YA2DataBase and carries no auth
        // token.
        assertEquals(YA2DataBase.getDeviceId(), registered.deviceId);
        assertNull(registered.authToken);
        // Once the device is registered, checkRegistration answers with the same device id.
        assertEquals(registered.deviceId, check().deviceId);
    }

    @Test
    public void authenticationSignsTheTransactionTextForItsToken() throws Exception {
        register(Global.FIDO_URL);
        Result result = authenticate("pay 1,000 won");
        assertEquals(YA2DataBase.getDeviceId(), result.deviceId);
        JsonObject verify = new JsonObject();
        verify.addProperty("username", USER);
        verify.addProperty("serviceCode", SERVICE);
        verify.addProperty("deviceId", result.deviceId);
        verify.addProperty("authToken", result.authToken);
        // The token is checked by a raw JSON POST straight to the server, outside the library, so
        // the test sees what the server recorded for it.
        HttpURLConnection connection = (HttpURLConnection) new URL(Global.FIDO_URL + "/webauthn/authtoken/verify").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(verify.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The server's answer holds in txAuthSimple the text that was given to authenticate.
        assertEquals("pay 1,000 won", new JsonParser().parse(answer).getAsJsonObject().get("txAuthSimple").getAsString());
    }

    @Test
    public void deregistrationLeavesTheDeviceUnregistered() {
        register(Global.FIDO_URL);
        // Deregistration answers with the device id; after it, the check, a second deregistration
        // and authentication all fail with -115.
        assertEquals(YA2DataBase.getDeviceId(), deregister().deviceId);
        assertEquals(-115, check().code);
        assertEquals(-115, deregister().code);
        assertEquals(-115, authenticate(null).code);
    }

    @Test
    public void badArgumentsRepeatedRegistrationAndUnreachableServer() {
        Result result = new Result();
        // These refusals are read from result without await, so each is delivered before the call
        // returns: a null context gives -103, an empty user or a null service -105.
        YA2WrapperClient.registration(null, Global.FIDO_URL, USER, SERVICE, 0, result);
        assertEquals(-103, result.code);
        YA2WrapperClient.checkRegistration(app, Global.FIDO_URL, "", SERVICE, result);
        assertEquals(-105, result.code);
        YA2WrapperClient.deregistration(app, Global.FIDO_URL, USER, null, result);
        assertEquals(-105, result.code);
        // new String(new char[1801]) is 1801 NUL characters; a transaction text of that length is
        // refused with -117.
        YA2WrapperClient.authentication(app, Global.FIDO_URL, USER, SERVICE, new String(new char[1801]), 0, result);
        assertEquals(-117, result.code);

        // A path the server does not serve fails with -201; registering twice for the same user
        // and service fails the second time with -116.
        assertEquals(-201, register(Global.FIDO_URL + "/nowhere").code);
        register(Global.FIDO_URL);
        assertEquals(-116, register(Global.FIDO_URL).code);
    }

    @Test
    public void serverRejectsASignatureByAnotherKey() throws Exception {
        register(Global.FIDO_URL);
        // Credentials are kept in the credentialDB preferences as JSON KeyRecord values.
        SharedPreferences credentials = app.getSharedPreferences("credentialDB", 0);
        // Takes the first key the map's iteration yields.
        String key = credentials.getAll().keySet().iterator().next();
        KeyRecord record = new Gson().fromJson(credentials.getString(key, null), KeyRecord.class);
        // With the record's timestamp replaced by the value of a new generateKeyPair call, the
        // next authentication is rejected by the server as a bad signature.
        record.timestamp = YA2KeyStore.generateKeyPair();
        // commit() writes synchronously, so the changed record is in place before authenticate
        // reads it.
        credentials.edit().putString(key, new Gson().toJson(record)).commit();

        Result result = authenticate(null);
        assertEquals(-202, result.code);
        assertEquals("bad signature", result.message);
        assertNull(result.authToken);
    }
}
