package com.mitavio.ydentity_authenticator2.library.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.mimetor.jangbojacom.start.Host;

@RunWith(RobolectricTestRunner.class)
public class YA2WrapperPushTest {
    private static final String USER = "pushUser";
    private static final String SERVICE = "pushService";
    private Application app;
    private String url;
    private String outcome;

    private final YA2WrapperPushCallback push = new YA2WrapperPushCallback() {
        @Override
        public void success() {
            outcome = "success";
        }

        @Override
        public void error(int errorCode, String errorMessage) {
            outcome = errorCode + " " + errorMessage;
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        url = Host.fido.baseUrl();
    }

    /** The outcome of the request just sent, once the server has answered. */
    private String outcome() {
        assertTrue(Host.await(() -> outcome != null));
        String result = outcome;
        outcome = null;
        return result;
    }

    /** An auth token the FIDO server issued to this device: registration, then authentication. */
    private String authToken() {
        String[] token = new String[1];
        YA2WrapperClientCallback client = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                token[0] = String.valueOf(authToken);
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                token[0] = "error " + errorCode + " " + errorMsg;
            }
        };
        YA2WrapperClient.registration(app, url, USER, SERVICE, 0, client);
        assertTrue(Host.await(() -> "null".equals(token[0])));
        YA2WrapperClient.authentication(app, url, USER, SERVICE, "login", 0, client);
        assertTrue(Host.await(() -> token[0].length() > 20));
        return token[0];
    }

    @Test
    public void pushRegistersAnswersWebLoginsAndDeregisters() {
        String token = authToken();
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "fcm-token", push);
        assertEquals("success", outcome());
        YA2WrapperPush.checkRegistration(app, url, USER, SERVICE, push);
        assertEquals("success", outcome());

        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, Host.fido.newPushChallenge(USER, SERVICE), token, false, push);
        assertEquals("success", outcome());
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, Host.fido.newPushChallenge(USER, SERVICE), null, true, push);
        assertEquals("success", outcome());

        YA2WrapperPush.deregistration(app, url, USER, SERVICE, push);
        assertEquals("success", outcome());
        YA2WrapperPush.checkRegistration(app, url, USER, SERVICE, push);
        assertTrue(outcome().startsWith("-115 "));
    }

    @Test
    public void otherDevicesMissingArgumentsAndServerRefusalsAreErrors() {
        String token = authToken();
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "fcm-token", push);
        assertEquals("success", outcome());
        YA2DataBase.TEST_SetDeviceId(app, "another-device");
        YA2WrapperPush.checkRegistration(app, url, USER, SERVICE, push);
        assertTrue(outcome().startsWith("-115 "));
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "fcm-token", push);
        assertEquals("-202 invalid auth token", outcome());
        YA2WrapperPush.deregistration(app, url, USER, SERVICE, push);
        assertEquals("-202 not registered for push", outcome());
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, "no-such-challenge", null, true, push);
        assertEquals("-202 unknown push challenge", outcome());
        YA2WrapperPush.checkRegistration(app, "http://127.0.0.1:1", USER, SERVICE, push);
        assertTrue(outcome().startsWith("-201 "));

        YA2WrapperPush.registration(null, url, USER, SERVICE, token, "fcm-token", push);
        assertTrue(outcome().startsWith("-103 "));
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "", push);
        assertTrue(outcome().startsWith("-105 "));
        YA2WrapperPush.checkRegistration(app, url, "", SERVICE, push);
        assertTrue(outcome().startsWith("-105 "));
        YA2WrapperPush.deregistration(app, "", USER, SERVICE, push);
        assertTrue(outcome().startsWith("-105 "));
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, "challenge", "", false, push);
        assertTrue(outcome().startsWith("-105 "));
    }
}
