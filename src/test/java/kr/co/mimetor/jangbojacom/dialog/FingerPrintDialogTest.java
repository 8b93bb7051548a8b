/*
 * Tests the fingerprint login, registration check and key update that the page asks for through
 * app: URLs, using Robolectric's fingerprint manager in place of a sensor. setUp reports hardware
 * and an enrolled finger; each test then registers, opens the fingerprint dialog, and plays a
 * success, a failure or a cancel to check the stored settings, the page loads and whether the
 * dialog is still showing. Missing hardware, no enrolled finger or no stored id give only a toast.
 */
package kr.co.mimetor.jangbojacom.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;
import stubs.webview.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class FingerPrintDialogTest {
    private MainActivity activity;
    private WebView main;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.findViewById(R.id.webViewMain);
        // The shadow lets a test choose the sensor's state and play a success or failure to
        // whatever authentication is running.
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
    }

    private void page(String url) {
        shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, url);
    }

    @Test
    public void registeredFingerLogsInWithStoredId() {
        // Stores c100 as the id that a later fingerprint login posts.
        page("app:fingerReg:c100");
        page("app:fingerLogin");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // A match turns on auto-login as fingerPrint for c100, posts the autoLogin form and closes
        // the dialog.
        sensor.authenticationSucceeds();

        SharedPreferences setting = activity.getSharedPreferences("localSetting", 0);
        assertEquals("true", setting.getString("autoCheck", ""));
        assertEquals("fingerPrint", setting.getString("autoType", ""));
        assertEquals("c100", setting.getString("venCustId", ""));
        assertEquals(Global.MAIN_URL + "/autoLogin", shadowOf(main).getLastLoadedUrl());
        // As with SNS logins, the stored id goes in pw with "|SNSLOGIN", URL-encoded as %7C.
        assertEquals("id=&pw=c100%7CSNSLOGIN&nextUrl=", ((ShadowPageWebView) shadowOf(main)).getPostData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelStopsTheSensorSoALaterFingerLogsNothingIn() {
        page("app:fingerReg:c100");
        page("app:fingerLogin");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // Taken after the cancel, so any load a later finger caused would show up as a change.
        String before = shadowOf(main).getLastLoadedUrl();

        try {
            sensor.authenticationSucceeds();
        } catch (IllegalStateException noAuthenticationRunning) {
            // Robolectric's sensor: nothing is listening any more
        }
        assertEquals(before, shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void checkKeepsDialogOnWrongFingerAndUpdatesKeyOnMatch() {
        page("app:fingerCheck");
        Dialog dialog = ShadowDialog.getLatestDialog();

        sensor.authenticationFails();
        // A wrong finger only shows a toast, and the dialog stays open for another try.
        assertEquals("지문 인식이되지 않습니다. 다시 시도하십시오.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        sensor.authenticationSucceeds();
        // A match in the check form asks the page to update its key rather than logging in.
        assertEquals("javascript:fingerLoginKeyUpdate();", shadowOf(main).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelClosesAndMissingIdFingerOrSensorOnlyToast() {
        page("app:fingerLogin");
        // With no registered id the login opens no dialog.
        assertEquals("로그인 후 지문을 등록해주세요.", ShadowToast.getTextOfLatestToast());

        page("app:fingerCheck");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());

        sensor.setHasEnrolledFingerprints(false);
        page("app:fingerCheck");
        assertEquals("지문을 먼저 등록해주세요.", ShadowToast.getTextOfLatestToast());
        // With no enrolled finger the user is sent to the security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        sensor.setIsHardwareDetected(false);
        page("app:fingerCheck");
        assertEquals("지문인식이 불가능한 디바이스입니다.", ShadowToast.getTextOfLatestToast());
        // No hardware opens no new dialog, so the latest one is still the one from the check
        // above.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void marshmallowOpensThePrompt() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 23 so that the fingerprint manager branch runs; the finally puts the real
        // value back so that later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            page("app:fingerCheck");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
