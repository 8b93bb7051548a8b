package com.mitavio.ydentity_authenticator2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.mitavio.ydentity_authenticator2.library.local.YA2LocalCallback;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperPushCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import kr.co.mimetor.jangbojacom.start.Host;

/** Test helper: plays the system and the user on the library's screens. */
public final class Screens {
    private static final int[] KEYS = {R.id.pinPad0, R.id.pinPad1, R.id.pinPad2, R.id.pinPad3, R.id.pinPad4,
            R.id.pinPad5, R.id.pinPad6, R.id.pinPad7, R.id.pinPad8, R.id.pinPad9};

    private Screens() {
    }

    /** The device's fingerprint sensor, with a finger enrolled. */
    public static ShadowFingerprintManager sensor() {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        return sensor;
    }

    /** Creates the activity that was last asked for (waiting for server answers first), as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Host.await(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the (shuffled) pad keys that show the PIN's digits, then lets the pad's pause pass. */
    public static void type(Activity pad, String pin) {
        for (char digit : pin.toCharArray()) {
            for (int key : KEYS) {
                TextView view = pad.findViewById(key);
                if (view.getText().toString().equals(String.valueOf(digit))) {
                    view.performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Records what a library callback reported: "success" or "code message". */
    public static final class Outcome implements YA2LocalCallback, YA2WrapperPushCallback {
        private String last;

        @Override
        public void success() {
            last = "success";
        }

        @Override
        public void error(int errorCode, String errorMessage) {
            last = errorCode + " " + errorMessage;
        }

        /** The outcome, once it has arrived; cleared for the next call. */
        public String take() {
            assertTrue(Host.await(() -> last != null));
            String result = last;
            last = null;
            return result;
        }
    }
}
