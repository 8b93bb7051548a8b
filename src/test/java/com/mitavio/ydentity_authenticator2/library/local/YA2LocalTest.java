package com.mitavio.ydentity_authenticator2.library.local;

import static com.mitavio.ydentity_authenticator2.library.Screens.back;
import static com.mitavio.ydentity_authenticator2.library.Screens.next;
import static com.mitavio.ydentity_authenticator2.library.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.ViewGroup;

import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2LocalProcessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.fido.FidoActivity;
import kr.co.mimetor.jangbojacom.start.Host;

@RunWith(RobolectricTestRunner.class)
public class YA2LocalTest {
    private FidoActivity host;
    private ShadowFingerprintManager sensor;
    private String outcome;

    private final YA2LocalCallback callback = new YA2LocalCallback() {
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
        host = Robolectric.buildActivity(FidoActivity.class).setup().get();
        sensor = Shadow.extract(host.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
    }

    private String tap(int button) {
        host.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Enters each PIN on the pad the process screen opens and hands the pad's result back. */
    private Activity pad(String... pins) {
        Activity process = next(YA2LocalProcessActivity.class);
        Activity pad = next(YA2ImagePinActivity.class);
        for (String pin : pins) {
            type(pad, pin);
        }
        back(process, pad);
        return pad;
    }

    private static int background(Activity screen) {
        return ((ColorDrawable) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void pinAndFingerScreensSetVerifyAndDelete() {
        assertEquals("PIN is Not Set", tap(R.id.localPinIsSetBtn));
        tap(R.id.localPinSetBtn);
        pad("1357", "1357");
        assertEquals("Set Success", ShadowToast.getTextOfLatestToast());
        assertEquals("PIN is Set", tap(R.id.localPinIsSetBtn));
        tap(R.id.localPinVerifyBtn);
        pad("1357");
        assertEquals("Verify Success", ShadowToast.getTextOfLatestToast());
        assertEquals("PIN is Not Blocked", tap(R.id.localPinIsBlockBtn));

        assertEquals("Finger is Set", tap(R.id.localFingerIsSetBtn));
        tap(R.id.localFingerVerifyBtn);
        Activity process = next(YA2LocalProcessActivity.class);
        Activity finger = next(YA2FingerPrintActivity.class);
        sensor.authenticationSucceeds();
        back(process, finger);
        assertEquals("Verify Success", ShadowToast.getTextOfLatestToast());

        assertEquals("Delete Success", tap(R.id.localPinDeleteBtn));
        assertEquals("PIN is Not Set", tap(R.id.localPinIsSetBtn));
    }

    @Test
    public void pinMismatchesCostAttemptsWrongPinsBlockAndBadArgumentsAreRefused() {
        YA2LocalPIN.set(host, 5, 3, callback);
        assertEquals("-113", outcome.split(" ")[0]);
        YA2LocalPIN.set(host, 6, 2, callback);
        assertEquals("-119", outcome.split(" ")[0]);
        YA2LocalPIN.set(host, 6, 11, callback);
        assertEquals("-119", outcome.split(" ")[0]);
        YA2LocalPIN.set(null, 6, 3, callback);
        assertEquals("-103", outcome.split(" ")[0]);
        YA2LocalPIN.verify(host, callback);
        assertEquals("-112", outcome.split(" ")[0]);

        YA2LocalPIN.set(host, 6, 3, callback);
        pad("111111", "222222", "111111", "333333", "111111", "444444");
        assertEquals("입력한 두 PIN이 서로 다릅니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(outcome.startsWith("-109 "));
        assertFalse(YA2LocalPIN.isSet(host));

        YA2LocalPIN.setPinImageType(YA2LocalPIN.PIN_IMAGE_TYPE_WHITE);
        YA2LocalPIN.set(host, 8, 3, callback);
        assertEquals(0xFFFFFFFF, background(pad("12345678", "12345678")));
        assertEquals("success", outcome);

        YA2LocalPIN.setPinImageType(YA2LocalPIN.PIN_IMAGE_TYPE_BLUE);
        YA2LocalPIN.verify(host, callback);
        assertEquals(0xFF1E50A0, background(pad("87654321", "11111111", "22222222")));
        assertEquals("PIN이 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(outcome.startsWith("-108 "));
        assertTrue(YA2LocalPIN.isBlock(host));
        YA2LocalPIN.verify(host, callback);
        assertTrue(outcome.startsWith("-114 "));

        assertTrue(YA2LocalPIN.unblock(host));
        YA2LocalPIN.verify(host, callback);
        Activity process = next(YA2LocalProcessActivity.class);
        Activity pad = next(YA2ImagePinActivity.class);
        pad.onBackPressed();
        back(process, pad);
        assertTrue(outcome.startsWith("-110 "));
        YA2LocalPIN.verify(host, callback);
        pad("12345678");
        assertEquals("success", outcome);
    }

    @Test
    public void fingerScreenTypesCancelAndMissingFinger() {
        int[] colors = {0x99000000, 0xFF1E50A0, 0xFFFFFFFF};
        for (int imageType = 0; imageType < 3; imageType++) {
            YA2LocalFinger.setFingerprintImageType(imageType);
            YA2LocalFinger.verify(host, callback);
            Activity process = next(YA2LocalProcessActivity.class);
            Activity finger = next(YA2FingerPrintActivity.class);
            assertEquals(colors[imageType], background(finger));
            finger.onBackPressed();
            back(process, finger);
            assertTrue(outcome.startsWith("-110 "));
        }

        sensor.setHasEnrolledFingerprints(false);
        assertFalse(YA2LocalFinger.isSet(host));
        YA2LocalFinger.verify(host, callback);
        assertTrue(outcome.startsWith("-112 "));
    }
}
