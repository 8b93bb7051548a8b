/*
 * Drives MainActivity's FIDO URL scheme through its WebViewClient, calling
 * shouldOverrideUrlLoading with app: URLs as the page would. Dialogs are clicked through their
 * shadows, and the authenticator screens are answered with FidoUser helpers. Results are read from
 * the main web view's last loaded URL, the localSetting preferences and toasts. setUp clears the
 * queue of started activities so that it holds only screens launched by the test's own steps.
 */
package kr.co.mimetor.jangbojacom.fido;

import static com.mitavio.ydentity_authenticator2.library.FidoUser.answer;
import static com.mitavio.ydentity_authenticator2.library.FidoUser.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.mitavio.ydentity_authenticator2.library.FidoUser;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;
import stubs.webview.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class FidoAuthTest {
    private MainActivity activity;
    private WebView main;
    private SharedPreferences setting;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.findViewById(R.id.webViewMain);
        setting = activity.getSharedPreferences("localSetting", 0);
        FidoUser.sensor();
        shadowOf(activity.getApplication()).clearNextStartedActivities();
    }

    private void page(String url) {
        // The returned boolean is ignored; only what the client does with the URL matters.
        shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, url);
    }

    /** app:fidoCheck's method dialog: 0 fingerprint, 1 PIN, 2 cancel. */
    private void choose(int item) {
        // The method dialog must close once an item is clicked; this is asserted for every choice.
        page("app:fidoCheck");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        assertFalse(dialog.isShowing());
    }

    private boolean pageGot(String url) {
        // Needs an exact match with the last loaded URL, waiting up to about 10 s.
        return Host.await(() -> url.equals(shadowOf(main).getLastLoadedUrl()));
    }

    @Test
    public void fingerprintRegistersLogsInAndDeregisters() {
        choose(0);
        // Once the fingerprint screen is answered, the page receives the device id through
        // fidoLoginKeyUpdate.
        answer(process(), YA2FingerPrintActivity.class, FidoUser::finger);
        assertTrue(pageGot("javascript:fidoLoginKeyUpdate('" + YA2DataBase.getDeviceId() + "');"));
        // The c100 after fidoReg: is stored and later sent at login as "c100%7CSNSLOGIN", that is
        // c100|SNSLOGIN URL-encoded.
        page("app:fidoReg:c100");
        assertEquals("fido", setting.getString("autoType", ""));
        // fidoType 1 marks fingerprint registration; the PIN test expects 2.
        assertEquals(1, setting.getInt("fidoType", 0));

        page("app:fidoLogin");
        answer(process(), YA2FingerPrintActivity.class, FidoUser::finger);
        assertTrue(pageGot(Global.MAIN_URL + "/autoLogin"));
        // The auto-login is a POST whose id and nextUrl are empty, with the registered key carried
        // in pw.
        assertEquals("id=&pw=c100%7CSNSLOGIN&nextUrl=", ((ShadowPageWebView) shadowOf(main)).getPostData());

        // With a registration present, fidoCheck deregisters instead of offering the method
        // dialog, and fidoType falls back to 0.
        page("app:fidoCheck");
        assertTrue(Host.await(() -> setting.getInt("fidoType", -1) == 0));
        assertEquals("FIDO 인증이 해제되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinRegistersOnceIsDeregisteredByLogoutAndCancelOnlyCloses() {
        // The PIN is set before the screen is opened, so that answering with "1357" matches it.
        FidoUser.setPin("1357");
        choose(1);
        answer(process(), YA2ImagePinActivity.class, screen -> FidoUser.pin(screen, "1357"));
        assertTrue(pageGot("javascript:fidoLoginKeyUpdate('" + YA2DataBase.getDeviceId() + "');"));
        // Choosing PIN a second time while it is already registered sends an empty key to the
        // page.
        choose(1);
        assertTrue(pageGot("javascript:fidoLoginKeyUpdate('');"));
        page("app:fidoReg:c200");
        assertEquals(2, setting.getInt("fidoType", 0));

        // A /logout URL also deregisters FIDO and shows the same toast.
        page("/logout");
        assertTrue(Host.await(() -> "FIDO 인증이 해제되었습니다.".equals(ShadowToast.getTextOfLatestToast())));

        shadowOf(activity.getApplication()).clearNextStartedActivities();
        int toasts = ShadowToast.shownToastCount();
        // Cancel must neither toast nor start an activity. Because await returns false only after
        // about 10 s, this check makes the test slow.
        choose(2);
        assertFalse(Host.await(() -> ShadowToast.shownToastCount() > toasts
                || shadowOf(activity.getApplication()).peekNextStartedActivity() != null));
    }
}
