/*
 * Robolectric tests drive MainActivity's WebView bridge by handing special URLs to its
 * WebViewClient and reading the javascript: URL it loads back into the page. Login results are
 * checked against the localSetting preferences, where the password is read back through
 * Funtions.encodeConvert. Logout is followed through to the activity restarting itself.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;

/** The web login bridge (main:login, app:loginSuccess, app:loginFail, main:pwModify, /logout). */
@RunWith(RobolectricTestRunner.class)
public class LoginBridgeTest {
    private MainActivity activity;
    private WebView main;
    private WebViewClient client;
    /**
     * localSetting holds the login state the bridge writes and reads.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.findViewById(R.id.webViewMain);
        client = shadowOf(main).getWebViewClient();
        prefs = activity.getSharedPreferences("localSetting", 0);
    }

    private String page(String url) {
        // The bridge claims each of these URLs, so shouldOverrideUrlLoading must return true; its
        // reply is the last URL the WebView was told to load.
        assertTrue(client.shouldOverrideUrlLoading(main, url));
        return shadowOf(main).getLastLoadedUrl();
    }

    @Test
    public void loginStoresItAndHandsTheDeviceDetailsAndTokenToThePage() {
        String js = page("main:login:{\"id\":\"tester\",\"pw\":\"pass1234\",\"idsaveCheck\":\"true\",\"autoCheck\":\"true\",\"nextUrl\":\"/my\"}");
        // The first argument is a pipe-separated string starting A|35 and ending 4.1.7, the second
        // is any quoted value, and the third is the nextUrl from the request.
        assertTrue(js, js.matches("javascript:pageReplace\\('A\\|35\\|[^']*\\|4\\.1\\.7','[^']*','/my'\\);"));
        // id, password, autoCheck and idsaveCheck are all stored, and the password reads back only
        // through encodeConvert.
        assertEquals("tester pass1234 true true", prefs.getString("id", "") + " " + Funtions.encodeConvert(prefs, "pw")
                + " " + prefs.getString("autoCheck", "") + " " + prefs.getString("idsaveCheck", ""));
        assertFalse(prefs.getAll().toString().contains("pass1234")); // the password is stored with AES only
        // A login also loads the slide page under MAIN_URL.
        assertEquals(Global.MAIN_URL + "/slide", shadowOf((WebView) activity.findViewById(R.id.webViewSlide)).getLastLoadedUrl());

        // The autoType set on the activity before a login is stored with it, and for this SNS
        // password the pw key reads back as the text given.
        activity.autoType = "kakao";
        page("main:login:{\"id\":\"k1\",\"pw\":\"k1|SNSLOGIN\",\"autoCheck\":\"true\",\"nextUrl\":\"\"}");
        assertEquals("kakao k1|SNSLOGIN", prefs.getString("autoType", "") + " " + prefs.getString("pw", ""));

        prefs.edit().putInt("loginFailCount", 2).commit();
        // loginSuccess sends the page to MAIN_URL and resets the failure count, here from 2 to 0.
        assertTrue(page("app:loginSuccess").endsWith("','" + Global.MAIN_URL + "');"));
        assertEquals(0, prefs.getInt("loginFailCount", -1));
    }

    @Test
    public void failedAutoLoginOpensTheLoginPagePrefilledAndAFailedPageLoginGoesBack() {
        prefs.edit().putString("id", "tester").putString("pw", "pass1234").commit();
        page("app:loginFail");
        // With a stored id and pw, loginFail outside the login page raises a dialog, and its
        // negative button opens the login page.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("자동 로그인에 실패 했습니다. \n로그인 하시겠습니까?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String login = Global.MAIN_URL + "/cu/loginCustomer";
        assertTrue(Host.await(() -> login.equals(shadowOf(main).getLastLoadedUrl())));
        // onPageFinished is called by hand because the Robolectric WebView loads nothing;
        // finishing the login page fills it with the stored id and password.
        client.onPageFinished(main, login);
        assertTrue(Host.await(() -> "javascript:setIdPass('tester', 'pass1234')".equals(shadowOf(main).getLastLoadedUrl())));

        // When the flag marks the login page as the sender, the failure makes the page go back,
        // shows a toast and clears the flag.
        activity.boolLoginPage = true;
        assertEquals("javascript:history.back();", page("app:loginFail"));
        assertEquals("로그인에 실패 했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.boolLoginPage);
    }

    @Test
    public void passwordChangeIsStoredAndLogoutClearsTheLoginAndRestarts() {
        // pwModify stores the new password encoded, like a login does, and reloads the page.
        assertEquals("javascript:pageReload();", page("main:pwModify:{\"pw\":\"newpass\"}"));
        assertEquals("newpass", Funtions.encodeConvert(prefs, "pw"));
        assertFalse(prefs.getAll().toString().contains("newpass"));

        prefs.edit().putString("id", "tester").putString("autoCheck", "true").commit();
        // Logout is a plain URL under MAIN_URL and is caught like the app: and main: ones.
        page(Global.MAIN_URL + "/logout");
        // The "x" defaults would show if a key were removed, so an empty result means each key is
        // kept with an empty value.
        assertEquals("", prefs.getString("id", "x") + prefs.getString("pw", "x") + prefs.getString("autoCheck", "x") + Funtions.encodeConvert(prefs, "pw"));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        while (restart.getComponent() == null) { // the launch's permission request
            restart = shadowOf(activity).getNextStartedActivity();
        }
        // The first intent with a component is the activity starting itself again.
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
