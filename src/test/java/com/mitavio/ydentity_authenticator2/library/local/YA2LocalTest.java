/*
 * Robolectric tests drive the local PIN and fingerprint features through the buttons of the host's
 * FidoActivity and check the toast each action ends with. Some taps answer at once with a toast.
 * Others start a process screen, which in turn starts the PIN pad or the finger screen. The
 * helpers step through that chain, feed PINs or sensor reads, and hand the result back to the
 * process screen so its toast appears. A few cases call YA2LocalPIN directly with an Outcome to
 * see how arguments are refused.
 */
package com.mitavio.ydentity_authenticator2.library.local;

import static com.mitavio.ydentity_authenticator2.library.FidoUser.back;
import static com.mitavio.ydentity_authenticator2.library.FidoUser.next;
import static com.mitavio.ydentity_authenticator2.library.FidoUser.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.mitavio.ydentity_authenticator2.library.FidoUser;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2LocalProcessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.fido.FidoActivity;
import kr.co.mimetor.jangbojacom.start.Host;

@RunWith(RobolectricTestRunner.class)
public class YA2LocalTest {
    /**
     * The activity whose buttons are tapped; each test builds and sets up a fresh one, so clicks
     * land on a resumed screen.
     */
    private FidoActivity host;
    /**
     * Shadow of the fingerprint manager the finger screen reads; tests change its enrolment and
     * report successful reads through it.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        Host.start();
        host = Robolectric.buildActivity(FidoActivity.class).setup().get();
        sensor = FidoUser.sensor();
    }

    /** Taps a button of the app's FIDO screen and returns the toast it ends with. */
    private String tap(int button) {
        host.findViewById(button).performClick();
        // The toast is read right after the click, so this only gives the answer of actions that
        // finish without opening another screen; for those that open one, the toast comes later
        // and callers read it themselves.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the screen a tap asked for and hands its result back; PINs go on the pad, none means back. */
    private Activity screen(Class<? extends Activity> type, String... pins) {
        // The tap starts the process screen first and that screen starts the chosen one, so both
        // are taken in this order.
        Activity process = next(YA2LocalProcessActivity.class);
        Activity screen = next(type);
        for (String pin : pins) {
            pin(screen, pin);
        }
        // With no PINs the screen is left with back, which the tests see as a cancel ending in
        // [-110].
        if (pins.length == 0) {
            screen.onBackPressed();
        }
        // Handing the screen's result to the process screen is what makes the final toast appear.
        back(process, screen);
        return screen;
    }

    /**
     * Reads the colour of the first view under the content root; a background that is not a
     * ColorDrawable makes the cast throw.
     */
    private static int background(Activity screen) {
        return ((ColorDrawable) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void pinAndFingerScreensSetVerifyAndDelete() {
        // No PIN is set at first, so setting takes two matching entries of 1357, the PIN and its
        // confirmation.
        assertEquals("PIN is Not Set", tap(R.id.localPinIsSetBtn));
        tap(R.id.localPinSetBtn);
        screen(YA2ImagePinActivity.class, "1357", "1357");
        assertEquals("Set Success", ShadowToast.getTextOfLatestToast());
        assertEquals("PIN is Set", tap(R.id.localPinIsSetBtn));
        tap(R.id.localPinVerifyBtn);
        // Verifying takes a single entry of the PIN just set.
        screen(YA2ImagePinActivity.class, "1357");
        assertEquals("Verify Success", ShadowToast.getTextOfLatestToast());
        assertEquals("PIN is Not Blocked", tap(R.id.localPinIsBlockBtn));

        // The finger counts as set here without any change to the sensor in this test.
        assertEquals("Finger is Set", tap(R.id.localFingerIsSetBtn));
        tap(R.id.localFingerVerifyBtn);
        Activity process = next(YA2LocalProcessActivity.class);
        Activity finger = next(YA2FingerPrintActivity.class);
        // A successful read reported by the sensor shadow is what lets the finger screen return
        // success.
        sensor.authenticationSucceeds();
        back(process, finger);
        assertEquals("Verify Success", ShadowToast.getTextOfLatestToast());

        // Deleting is a direct action, so its toast comes straight from the tap.
        assertEquals("Delete Success", tap(R.id.localPinDeleteBtn));
        assertEquals("PIN is Not Set", tap(R.id.localPinIsSetBtn));
    }

    @Test
    public void pinMismatchesCostAttemptsWrongPinsBlockAndBadArgumentsAreRefused() {
        // Outcome gathers the callback of a direct library call; take() gives "success" or an
        // error code followed by its message.
        FidoUser.Outcome outcome = new FidoUser.Outcome();
        // The argument pairs 5 and 3 are refused with -113, and 6 and 11 with -119.
        YA2LocalPIN.set(host, 5, 3, outcome);
        assertTrue(outcome.take().startsWith("-113 "));
        YA2LocalPIN.set(host, 6, 11, outcome);
        assertTrue(outcome.take().startsWith("-119 "));
        // With no PIN set, verify is refused at once with -112 in the toast.
        assertTrue(tap(R.id.localPinVerifyBtn).endsWith("[-112]"));

        tap(R.id.localPinSetBtn);
        // Three pairs whose second entry differs from the first: each raises the mismatch toast,
        // and after the third the set fails with -109 and leaves no PIN.
        screen(YA2ImagePinActivity.class, "1111", "2222", "1111", "3333", "1111", "4444");
        assertTrue(ShadowToast.showedToast("입력한 두 PIN이 서로 다릅니다."));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("[-109]"));
        assertEquals("PIN is Not Set", tap(R.id.localPinIsSetBtn));

        // The image type is set before the pad opens and decides its background: white gives
        // 0xFFFFFFFF.
        YA2LocalPIN.setPinImageType(YA2LocalPIN.PIN_IMAGE_TYPE_WHITE);
        // With 8 and 3 the PIN is eight digits, entered twice here, and three wrong entries below
        // are enough to block it.
        YA2LocalPIN.set(host, 8, 3, outcome);
        assertEquals(0xFFFFFFFF, background(screen(YA2ImagePinActivity.class, "12345678", "12345678")));
        assertEquals("success", outcome.take());
        YA2LocalPIN.setPinImageType(YA2LocalPIN.PIN_IMAGE_TYPE_BLUE);
        tap(R.id.localPinVerifyBtn);
        // Three wrong eight-digit entries raise the mismatch toast and end the verify with -108;
        // then the PIN reports blocked and verify is refused with -114.
        assertEquals(0xFF1E50A0, background(screen(YA2ImagePinActivity.class, "87654321", "11111111", "22222222")));
        assertTrue(ShadowToast.showedToast("PIN이 일치하지 않습니다."));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("[-108]"));
        assertEquals("PIN is Blocked", tap(R.id.localPinIsBlockBtn));
        assertTrue(tap(R.id.localPinVerifyBtn).endsWith("[-114]"));

        // After unblocking, verify opens the pad again, and backing out gives the cancel code -110
        // instead of the blocked code.
        assertEquals("Unblock PIN is Success", tap(R.id.localPinUnblockBtn));
        tap(R.id.localPinVerifyBtn);
        screen(YA2ImagePinActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("[-110]"));
    }

    @Test
    public void fingerScreenTypesCancelAndMissingFinger() {
        // Expected backgrounds for finger image types 0, 1 and 2, in that order.
        int[] colors = {0x99000000, 0xFF1E50A0, 0xFFFFFFFF};
        for (int imageType = 0; imageType < 3; imageType++) {
            YA2LocalFinger.setFingerprintImageType(imageType);
            tap(R.id.localFingerVerifyBtn);
            // Each type is checked by opening the finger screen and backing out of it, which ends
            // with -110.
            assertEquals(colors[imageType], background(screen(YA2FingerPrintActivity.class)));
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("[-110]"));
        }
        // With no enrolled finger, the finger counts as not set and verify is refused at once with
        // -112.
        sensor.setHasEnrolledFingerprints(false);
        assertEquals("Finger is Not Set", tap(R.id.localFingerIsSetBtn));
        assertTrue(tap(R.id.localFingerVerifyBtn).endsWith("[-112]"));

        // the finger is removed while the screen opens: it closes with an error for the caller
        sensor.setHasEnrolledFingerprints(true);
        tap(R.id.localFingerVerifyBtn);
        Activity process = next(YA2LocalProcessActivity.class);
        // The enrolment change falls between the two starts, so the process screen has already
        // gone on to start the finger screen when the finger is removed.
        sensor.setHasEnrolledFingerprints(false);
        Activity finger = next(YA2FingerPrintActivity.class);
        assertTrue(finger.isFinishing());
        back(process, finger);
        // The finger screen's result still reaches the process screen and ends with -107.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("[-107]"));
    }

    @Test
    public void aRecreatedProcessScreenWaitsForThePinScreenItOpened() {
        tap(R.id.localPinSetBtn);
        // Builds the process screen from the intent the tap started, so it gets the extras the app
        // sent.
        ActivityController<YA2LocalProcessActivity> process = Robolectric.buildActivity(YA2LocalProcessActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity screen = next(YA2ImagePinActivity.class);
        // Recreating the process screen while the pad is open must not start a second pad, as the
        // null check below shows.
        process.recreate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The PIN typed on the pad opened before recreation reaches the new process instance and
        // still completes the set.
        pin(screen, "1357", "1357");
        back(process.get(), screen);
        assertEquals("Set Success", ShadowToast.getTextOfLatestToast());
    }
}
