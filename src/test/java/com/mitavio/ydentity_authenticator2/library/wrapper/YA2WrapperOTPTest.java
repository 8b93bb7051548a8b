package com.mitavio.ydentity_authenticator2.library.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YA2WrapperOTPTest {
    /** A server token whose last two digits are the check digits of the rest. */
    private static final String TOKEN = "123456759";
    private final Application app = RuntimeEnvironment.getApplication();

    private interface Call {
        Object run() throws YA2Exception;
    }

    private static void refused(String message, Call call) {
        try {
            call.run();
            fail("accepted: " + message);
        } catch (YA2Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void authCodeFromAServerTokenGivesOneOtpPerWindow() throws Exception {
        YA2WrapperOTP.makeAuthCode(app, TOKEN);
        String code = YA2WrapperOTP.getAuthCode(app);
        assertTrue(code, code.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
        String otp = YA2WrapperOTP.genOtp(app, 3599);
        assertTrue(otp.matches("\\d{6}"));
        assertEquals(otp, YA2WrapperOTP.genOtp(app, 3599));
        int left = YA2WrapperOTP.getValidTime(app, 60);
        assertTrue(left > 0 && left <= 60);

        YA2WrapperOTP.makeAuthCode(app, TOKEN, 8);
        assertNotEquals(code, YA2WrapperOTP.getAuthCode(app));
        assertTrue(YA2WrapperOTP.genOtp(app, 3599).matches("\\d{8}"));

        YA2WrapperOTP.delete(app);
        refused("AuthCode is not set", () -> YA2WrapperOTP.getAuthCode(app));
        refused("OTP key is not set", () -> YA2WrapperOTP.genOtp(app, 60));
    }

    @Test
    public void badTokensLengthsAndWindowsAreRefused() {
        refused("Invalid serverToken", () -> { YA2WrapperOTP.makeAuthCode(app, "123456758"); return null; });
        refused("Invalid serverToken", () -> { YA2WrapperOTP.makeAuthCode(app, "12345a759"); return null; });
        refused("Server Token is null", () -> { YA2WrapperOTP.makeAuthCode(app, null); return null; });
        refused("Context is null", () -> { YA2WrapperOTP.makeAuthCode(null, TOKEN); return null; });
        refused("OTP length must be 4 or greater", () -> { YA2WrapperOTP.makeAuthCode(app, TOKEN, 3); return null; });
        refused("Maximum OTP length is 10", () -> { YA2WrapperOTP.makeAuthCode(app, TOKEN, 11); return null; });
        refused("Too short interval", () -> YA2WrapperOTP.genOtp(app, 29));
        refused("Invalid Interval", () -> YA2WrapperOTP.genOtp(app, 3600));
        refused("Invalid Interval", () -> YA2WrapperOTP.genOtp(app, 0));
    }
}
