package com.mitavio.ydentity_authenticator2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2ClientProcessActivity;
import com.mitavio.ydentity_authenticator2.library.client.YA2ClientCallback;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.local.YA2LocalCallback;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperClientCallback;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperPushCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kr.co.mimetor.jangbojacom.start.Host;

/** The user's part in the library's screens for the tests: the fingerprint sensor, the PIN pad, and each screen's result. */
public final class FidoUser {
    private static final int[] PADS = {R.id.pinPad0, R.id.pinPad1, R.id.pinPad2, R.id.pinPad3, R.id.pinPad4,
            R.id.pinPad5, R.id.pinPad6, R.id.pinPad7, R.id.pinPad8, R.id.pinPad9};

    /** What a library call reported. */
    public static final class Result implements YA2WrapperClientCallback, YA2ClientCallback {
        public int code;
        public String message, deviceId, authToken, json;
        private boolean done;

        public void error(int code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        public void success(String deviceId, String authToken) {
            this.deviceId = deviceId;
            this.authToken = authToken;
            done = true;
        }

        public void success(String json) {
            this.json = json;
            done = true;
        }

        public Result await() {
            assertTrue(Host.await(() -> done));
            return this;
        }
    }

    /** What a local PIN/fingerprint or push call reported: "success" or "code message". */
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

    /** The device's fingerprint sensor, with a finger enrolled. */
    public static ShadowFingerprintManager sensor() {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        return sensor;
    }

    /** Waits for the library's process screen and runs it as the system starts it. */
    public static YA2ClientProcessActivity process() {
        assertTrue(Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(YA2ClientProcessActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(YA2ClientProcessActivity.class, intent).setup().get();
    }

    /** Creates the activity that was last asked for (waiting for server answers first), as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Host.await(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the screen the parent started for a result, lets the user act on it and hands its result back. */
    public static <T extends Activity> void answer(Activity parent, Class<T> type, Consumer<T> user) {
        Intent started = shadowOf(parent).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started).setup().get();
        user.accept(screen);
        assertTrue(screen.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static void finger(YA2FingerPrintActivity screen) {
        sensor().authenticationSucceeds();
    }

    /** Touches the shuffled pad's digits of each entry, then lets the screen's 300 ms pause pass. */
    public static void pin(Activity screen, String... entries) {
        for (String entry : entries) {
            for (char digit : entry.toCharArray()) {
                for (int id : PADS) {
                    TextView pad = screen.findViewById(id);
                    if (pad.getText().toString().equals(String.valueOf(digit))) {
                        pad.performClick();
                    }
                }
            }
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    /** The user sets a PIN on the library's PIN screen, as YA2LocalPIN.set starts it. */
    public static void setPin(String pin) {
        YA2DataBase.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YA2ImagePinActivity.class)
                .putExtra("mode", 1).putExtra("pinLength", pin.length()).putExtra("pinCount", 3);
        YA2ImagePinActivity screen = Robolectric.buildActivity(YA2ImagePinActivity.class, intent).setup().get();
        pin(screen, pin, pin);
        assertTrue(screen.isFinishing() && YA2DataBase.isPinSet());
    }
}
