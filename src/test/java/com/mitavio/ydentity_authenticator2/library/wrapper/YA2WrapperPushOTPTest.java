/*
 * Robolectric tests cover the push and OTP wrappers of the authenticator library. The push tests
 * first register and authenticate through YA2WrapperClient against the server at
 * Host.fido.baseUrl() to get a real auth token. They then pass that token to YA2WrapperPush calls
 * whose callbacks land in one shared Outcome, read with take() after each call. The OTP tests
 * build an auth code from a fixed server token and derive one-time passwords and their remaining
 * lifetime from it. They also check the refusal message for each kind of bad input.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mitavio.ydentity_authenticator2.library.FidoUser;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.mimetor.jangbojacom.start.Host;

@RunWith(RobolectricTestRunner.class)
public class YA2WrapperPushOTPTest {
    private static final String USER = "pushUser", SERVICE = "pushService";
    /** A server token whose last two digits are the check digits of the rest. */
    private static final String TOKEN = "123456759";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Outcome gathers every push callback; each call is followed by take() before the next is
     * made.
     */
    private final FidoUser.Outcome push = new FidoUser.Outcome();
    private String url;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Push calls use the running server's base URL rather than Global.FIDO_URL.
        url = Host.fido.baseUrl();
    }

    /** Registers this device with the FIDO server and returns the auth token of an authentication. */
    private String authToken() {
        String[] token = new String[1];
        YA2WrapperClientCallback client = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                // String.valueOf turns a null token into the text "null", which is how the
                // registration answer is recognised below.
                token[0] = String.valueOf(authToken);
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                // An error stores text such as "error -201", which is neither "null" nor longer
                // than 20 characters, so neither wait condition is met and the assertion fails.
                token[0] = "error " + errorCode;
            }
        };
        YA2WrapperClient.registration(app, url, USER, SERVICE, 0, client);
        // Registration answers with no token; waiting for it keeps its answer from mixing with the
        // authentication answer in token[0].
        assertTrue(Host.await(() -> "null".equals(token[0])));
        YA2WrapperClient.authentication(app, url, USER, SERVICE, "login", 0, client);
        // An auth token is taken to be anything longer than 20 characters.
        assertTrue(Host.await(() -> token[0].length() > 20));
        return token[0];
    }

    @Test
    public void pushRegistersAnswersWebLoginsAndDeregisters() {
        String token = authToken();
        // The auth token from authenticating is passed together with a push token string.
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "fcm-token", push);
        assertEquals("success", push.take());
        YA2WrapperPush.checkRegistration(app, url, USER, SERVICE, push);
        assertEquals("success", push.take());
        // newPushChallenge has the server issue a challenge for this user and service; it is
        // answered once with the token and false, and once with no token and true, and both
        // succeed.
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, Host.fido.newPushChallenge(USER, SERVICE), token, false, push);
        assertEquals("success", push.take());
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, Host.fido.newPushChallenge(USER, SERVICE), null, true, push);
        assertEquals("success", push.take());
        YA2WrapperPush.deregistration(app, url, USER, SERVICE, push);
        assertEquals("success", push.take());
        YA2WrapperPush.checkRegistration(app, url, USER, SERVICE, push);
        // After deregistration the check fails with -115, the code the client tests get for an
        // unregistered device.
        assertTrue(push.take().startsWith("-115 "));
    }

    @Test
    public void pushErrorsForOtherDevicesMissingArgumentsAndRefusals() {
        String token = authToken();
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "fcm-token", push);
        assertEquals("success", push.take());
        // Changing the stored device id makes the push record belong to another device: the check
        // fails with -115, and the earlier token no longer registers.
        YA2DataBase.TEST_SetDeviceId(app, "another-device");
        YA2WrapperPush.checkRegistration(app, url, USER, SERVICE, push);
        assertTrue(push.take().startsWith("-115 "));
        YA2WrapperPush.registration(app, url, USER, SERVICE, token, "fcm-token", push);
        assertEquals("-202 invalid auth token", push.take());
        // A challenge the server never issued is refused with a message of its own.
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, "no-such-challenge", null, true, push);
        assertEquals("-202 unknown push challenge", push.take());
        // Port 1 on loopback refuses the connection, giving -201.
        YA2WrapperPush.deregistration(app, "http://127.0.0.1:1", USER, SERVICE, push);
        assertTrue(push.take().startsWith("-201 "));
        YA2WrapperPush.checkRegistration(null, url, USER, SERVICE, push);
        assertTrue(push.take().startsWith("-103 "));
        // An empty token with false is refused with -105.
        YA2WrapperPush.setAuthToken(app, url, USER, SERVICE, "challenge", "", false, push);
        assertTrue(push.take().startsWith("-105 "));
    }

    private interface Call {
        Object run() throws YA2Exception;
    }

    private static void refused(String message, Call call) {
        try {
            // fail() throws AssertionError, which this catch does not take, so a call that
            // succeeds fails the test naming the expected message.
            call.run();
            fail("accepted: " + message);
        } catch (YA2Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void authCodeDigitsRunFromZeroToNine() throws Exception {
        String digits = "";
        // Fifty codes of the form dddd-dddd-dddd-dddd give 600 digits from their first 14
        // characters (three groups and two hyphens); one 9 among them shows the top digit is
        // reachable.
        for (int i = 0; i < 50; i++) {
            YA2WrapperOTP.makeAuthCode(app, TOKEN);
            digits += YA2WrapperOTP.getAuthCode(app).substring(0, 14);
        }
        assertTrue(digits.contains("9"));
    }

    @Test
    public void otpAuthCodeFromAServerTokenGivesOneCodePerWindowAndRefusesBadInput() throws Exception {
        YA2WrapperOTP.makeAuthCode(app, TOKEN);
        assertTrue(YA2WrapperOTP.getAuthCode(app).matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
        // 3599 is the longest interval accepted, and 3600 is refused below, so both calls fall in
        // one long window and return the same code.
        String otp = YA2WrapperOTP.genOtp(app, 3599);
        assertTrue(otp.matches("\\d{6}"));
        assertEquals(otp, YA2WrapperOTP.genOtp(app, 3599));
        // With a 60-second window the seconds left lie between 1 and 60.
        int left = YA2WrapperOTP.getValidTime(app, 60);
        assertTrue(left > 0 && left <= 60);
        // The length argument sets the OTP digit count; without it, six digits are given.
        YA2WrapperOTP.makeAuthCode(app, TOKEN, 8);
        assertTrue(YA2WrapperOTP.genOtp(app, 3599).matches("\\d{8}"));

        YA2WrapperOTP.delete(app);
        refused("AuthCode is not set", () -> YA2WrapperOTP.getAuthCode(app));
        refused("OTP key is not set", () -> YA2WrapperOTP.genOtp(app, 60));
        // Only the final digit of TOKEN is changed, so its check digits no longer match.
        refused("Invalid serverToken", () -> { YA2WrapperOTP.makeAuthCode(app, "123456758"); return null; });
        // Accepted OTP lengths run from 4 to 10.
        refused("OTP length must be 4 or greater", () -> { YA2WrapperOTP.makeAuthCode(app, TOKEN, 3); return null; });
        refused("Maximum OTP length is 10", () -> { YA2WrapperOTP.makeAuthCode(app, TOKEN, 11); return null; });
        // Intervals are checked even with no key stored, since this refusal names the interval and
        // not the missing key: 29 seconds is too short and 3600 too long.
        refused("Too short interval", () -> YA2WrapperOTP.genOtp(app, 29));
        refused("Invalid Interval", () -> YA2WrapperOTP.genOtp(app, 3600));
    }
}
