/*
 * Launches MainActivity under different server versions, network states, stored preferences and
 * deep-link intents, then checks the dialog or toast shown at launch, the main view's first load
 * and the changed preferences. setUp sets Host.shop's version to 4.1.7 and opens the localSetting
 * preferences, so each test overrides the version or seeds preferences before it calls
 * buildActivity. mainUrl folds the URL and any POST body into one string, so a form post and a
 * plain load can be checked with one assertion. restart finds a relaunch of MainActivity among the
 * intents the activity started.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;
import stubs.webview.ShadowPageWebView;

/** Launch (version check both ways), auto-login, deep link and the background timeout. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The default for tests that set no version; 4.2.0 asks for an update, while 4.0.9 and 4.1
        // do not.
        Host.shop.setVersion("4.1.7");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("localSetting", Context.MODE_PRIVATE);
    }

    /** The main page's last load, with the form body when it was posted. */
    private static String mainUrl(MainActivity activity) {
        // getPostData is read through ShadowPageWebView, so the view's shadow is cast to that
        // type.
        ShadowPageWebView main = (ShadowPageWebView) shadowOf((WebView) activity.findViewById(R.id.webViewMain));
        // A post yields, for example, MAIN_URL/autoLogin POST id=tester&pw=pass1234&nextUrl=, and
        // a plain load yields just the URL.
        return main.getLastLoadedUrl() + (main.getPostData() == null ? "" : " POST " + main.getPostData());
    }

    @Test
    public void newerServerVersionAsksForTheUpdateAndOpensTheStore() {
        // With server version 4.2.0 the launch shows the update dialog; its positive button
        // finishes the activity and opens the store page for the app's package.
        Host.shop.setVersion("4.2.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("APP 업데이트가 필요합니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(activity::isFinishing));
        assertEquals("market://details?id=kr.co.mimetor.jangbojacom", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderServerVersionStartsOnTheStoredBannersTab() {
        Host.shop.setVersion("4.0.9");
        // RELAT_VAL BCUV01_MSMART with LINK_ADD_INFO 12 makes the first load
        // MAIN_URL?boardPostGrpNo=12.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("RELAT_VAL", "BCUV01_MSMART").putExtra("LINK_ADD_INFO", "12");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // relativeIntro2 turning GONE marks the end of the launch, when an update dialog would
        // already have shown.
        assertTrue(Host.await(() -> activity.findViewById(R.id.relativeIntro2).getVisibility() == View.GONE));
        assertEquals(Global.MAIN_URL + "?boardPostGrpNo=12", mainUrl(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverVersionWithFewerPartsIsComparedPartByPart() {
        // 4.1 has two parts against the three of 4.1.7, and the test expects the shorter version
        // to raise no update dialog.
        Host.shop.setVersion("4.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.await(() -> activity.findViewById(R.id.relativeIntro2).getVisibility() == View.GONE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineLaunchShowsConnectionFailedAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both transports are disconnected before the launch, so its check finds no network; the
        // dialog's negative button then closes the app.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("접속에 실패 했습니다. 앱을 종료합니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.await(activity::isFinishing));
    }

    @Test
    public void autoLoginMigratesTheLegacyStoredLogin() {
        // Seeds the stored login in its legacy layout, where keys and values are both encrypted,
        // with encodeAES for the id and encrypt for the password.
        prefs.edit().putString("autoCheck", "true")
                .putString(Funtions.encodeAES("idEncAES"), Funtions.encodeAES("tester"))
                .putString(Funtions.encrypt("pwEnc"), Funtions.encrypt("pass1234")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The migrated login is posted to /autoLogin as soon as setup returns.
        assertEquals(Global.MAIN_URL + "/autoLogin POST id=tester&pw=pass1234&nextUrl=", mainUrl(activity));
        assertEquals("tester", prefs.getString("id", ""));
        // Concatenating both reads gives an empty string only when both legacy values are gone.
        assertEquals("", Funtions.encodeConvert(prefs, "id") + Funtions.decrypt(prefs.getString(Funtions.encrypt("pwEnc"), ""))); // legacy values cleared
        assertEquals("pass1234", Funtions.encodeConvert(prefs, "pw")); // the password stays stored with AES
        // Checks every stored value, so the plain password appears under no key.
        assertFalse(prefs.getAll().toString().contains("pass1234"));
    }

    @Test
    public void autoLoginOfAFidoUserSendsItsSnsLogin() {
        // A fido login posts an empty id and pw V100%7CSNSLOGIN, which is venCustId, "|"
        // URL-encoded, and SNSLOGIN.
        prefs.edit().putString("autoCheck", "true").putString("autoType", "fido").putString("venCustId", "V100").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Global.MAIN_URL + "/autoLogin POST id=&pw=V100%7CSNSLOGIN&nextUrl=", mainUrl(activity));
    }

    @Test
    public void deepLinkLogsInByPidAndOpensThePushOnceTheMainPageHasLoaded() {
        // Maps pid P1 to user tester, so the link with pid=P1 logs in as tester and stores that
        // user with autoCheck set to true.
        Host.shop.addSchemaPid("P1", "tester");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jangbojacom://open?pid=P1&pushKey=K1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        String autoLogin = Global.MAIN_URL + "/autoLogin POST id=tester&pw=pass1234&nextUrl=";
        assertTrue(Host.await(() -> autoLogin.equals(mainUrl(activity))));
        assertEquals("tester", prefs.getString("id", ""));
        assertEquals("true", prefs.getString("autoCheck", ""));

        WebView main = activity.findViewById(R.id.webViewMain);
        // The push event waits for the main page, so loading MAIN_URL and reporting it finished is
        // what makes pushEvent("K1") run.
        main.loadUrl(Global.MAIN_URL);
        shadowOf(main).getWebViewClient().onPageFinished(main, Global.MAIN_URL);
        assertTrue(Host.await(() -> "javascript:pushEvent(\"K1\");".equals(mainUrl(activity))));
    }

    @Test
    public void deepLinkWithAnUnknownPidToastsAndStartsNormally() {
        // An unknown pid shows a toast, and the main view then loads MAIN_URL with no POST body.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jangbojacom://open?pid=NOPE"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(Host.await(() -> "pid오류 자동로그인에 실패 했습니다.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Global.MAIN_URL, mainUrl(activity));
    }

    @Test
    public void resumingFifteenMinutesAfterThePauseRestartsTheApp() {
        // One minute in milliseconds, 60 * 1000 = 60000.
        long minute = 60 * 1000;
        // A value 60 minutes old before the first launch must not cause a restart, so only a
        // resume after a pause checks innertime.
        prefs.edit().putLong("innertime", System.currentTimeMillis() - 60 * minute).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(restart(controller.get()));

        controller.pause();
        // 14 minutes stays below the limit and 15 minutes reaches it, so the restart starts at
        // exactly 15 minutes.
        prefs.edit().putLong("innertime", System.currentTimeMillis() - 14 * minute).commit();
        controller.resume();
        assertNull(restart(controller.get()));

        controller.pause();
        prefs.edit().putLong("innertime", System.currentTimeMillis() - 15 * minute).commit();
        controller.resume();
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking keeps only the two flags, so any other flags on the relaunch intent do not
        // matter.
        assertEquals(flags, restart(controller.get()).getFlags() & flags);
    }

    /** The launcher intent the activity started, if any (the permission request aside). */
    private static Intent restart(MainActivity activity) {
        // Drains started intents until one targets MainActivity, skipping others such as the
        // permission request; the skipped intents are consumed, so later calls see only newer
        // ones.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }
}
