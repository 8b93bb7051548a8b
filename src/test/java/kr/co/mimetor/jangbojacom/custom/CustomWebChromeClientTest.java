package kr.co.mimetor.jangbojacom.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.RecipeActivity;
import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

/** window.open and the page's alert and confirm dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebChromeClientTest {
    MainActivity main;
    WebView mainView;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mainView = main.findViewById(R.id.webViewMain);
    }

    /** The page calls window.open; returns the new window's WebView, which the page then navigates. */
    WebView windowOpen() {
        // The client fills in the transport carried by the message with the WebView it makes for
        // the new window.
        WebView.WebViewTransport transport = mainView.new WebViewTransport();
        shadowOf(mainView).getWebChromeClient().onCreateWindow(mainView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    @Test
    public void windowOpenShowsTheUrlInRecipeActivity() {
        WebView window = windowOpen();
        // The new window's first navigation is not shown in it; it becomes a popup activity.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, Global.MAIN_URL + "/recipe/view?no=5");
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Global.ACTIVITY_POPUP, request.requestCode);
        // The popup activity loads the URL it was started with.
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, request.intent).setup().get();
        assertEquals(Global.MAIN_URL + "/recipe/view?no=5", shadowOf((WebView) recipe.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void smilepayIntentOpensItsStorePageUntilTheAppTakesIt() throws Exception {
        String url = "intent://smilepayauth?t=1#Intent;scheme=smilepayapp;package=com.mysmilepay.app;end";
        WebView window = windowOpen();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
        // When no app on the device takes the link, the user is sent to the market page for the
        // package the link names.
        assertEquals("market://details?id=com.mysmilepay.app", shadowOf(main).getNextStartedActivity().getDataString());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.mysmilepay.app";
        app.activityInfo.name = "com.mysmilepay.app.AuthActivity";
        // The intent is registered as parsed from the link, with the BROWSABLE category the app
        // adds before starting it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), app);
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
        assertEquals("smilepayapp://smilepayauth?t=1", shadowOf(main).getNextStartedActivity().getDataString());

        // a link that also names a component starts only as a browsable link, as the browser starts it
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url.replace(";end", ";component=com.mysmilepay.app/.AuthActivity;end"));
        Intent started = shadowOf(main).getNextStartedActivity();
        // The named component is dropped and the BROWSABLE category is kept, so only apps that
        // take browsable links can open it.
        assertTrue(started.getComponent() == null && started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void alertAndConfirmBecomeDialogsThatAnswerThePage() {
        WebChromeClient chrome = shadowOf(mainView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // A "toast:" prefix shows the rest as a toast and confirms the page's call without a
        // dialog.
        chrome.onJsAlert(mainView, Global.MAIN_URL, "toast:저장되었습니다", new JsResult(r -> answers.add(r.getResult())));
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());

        chrome.onJsAlert(mainView, Global.MAIN_URL, "품절된 상품입니다", new JsResult(r -> answers.add(r.getResult())));
        assertEquals("품절된 상품입니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        chrome.onJsConfirm(mainView, Global.MAIN_URL, "삭제하시겠습니까?", new JsResult(r -> answers.add(r.getResult())));
        click(AlertDialog.BUTTON_POSITIVE);
        // One confirm each from the toast, the alert's OK and the confirm's OK.
        assertEquals(Arrays.asList(true, true, true), answers);
        JsResult cancelled = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(mainView, Global.MAIN_URL, "삭제하시겠습니까?", cancelled);
        click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button cancels the page's confirm rather than confirming it.
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the tasks the click posted to the main looper, so the JsResult is answered before
        // the next check.
        ShadowLooper.idleMainLooper();
    }
}
