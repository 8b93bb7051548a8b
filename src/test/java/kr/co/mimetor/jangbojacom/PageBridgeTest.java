/*
 * Drives MainActivity by handing URLs to the clients of its main, slide and detail WebViews, then
 * checks the intents, dialogs, toasts, clipboard, view visibility and reloads that follow. setUp
 * builds the activity and empties the queue of activities it started at launch, so each test's
 * started() sees only intents that its own steps caused. open asserts that the client claims every
 * URL, so a URL the client would leave for the WebView to load fails at once. Effects that arrive
 * later are polled through Host.await, and drawerSettles also draws frames so the drawer's slide
 * can finish.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

/** The page bridges other than login, the offline overlay and the back key. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Rebuilt by setUp before every test, so no test sees another's WebView state.
     */
    private MainActivity activity;
    private WebView main;
    private WebView slide;
    private WebView detail;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.findViewById(R.id.webViewMain);
        slide = activity.findViewById(R.id.webViewSlide);
        detail = activity.findViewById(R.id.webViewDetailItem);
        // Each getNextStartedActivity call removes one intent; without this drain, the first
        // started() in a test would return a launch intent instead of the one under test.
        while (shadowOf(activity).getNextStartedActivity() != null) { } // the launch's permission request
    }

    private static void open(WebView view, String url) {
        // A true return means the client handled the URL itself; the URL is the assertion message,
        // so a failure names the link that was not claimed.
        assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    /** Draws frames, as a device's screen does, until the drawer's slide ends open or closed. */
    private boolean drawerSettles(DrawerLayout drawer, boolean open) {
        // One canvas is reused for every poll; drawing needs only a target of some size, not a
        // visible screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        return Host.await(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            // Comparing with the wanted state lets the same helper wait for the drawer to open or
            // to close.
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    private Intent started() {
        // Consumes one intent per call, so calls must follow the order in which the steps started
        // activities.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bridgesCallOpenMailCopyAndToast() {
        // A tel: link first asks for confirmation, showing 0212345678 hyphenated as 021-234-5678;
        // the call intent starts only after the positive button, and it is awaited because it
        // arrives later.
        open(main, "tel:0212345678");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("021-234-5678에 전화를 연결 하겠습니까?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent call = started();
        // Joining the action and the data into one string lets a single assertion report both.
        assertEquals(Intent.ACTION_CALL + " tel:0212345678", call.getAction() + " " + call.getDataString());

        // The text after the app:openUrl: prefix becomes the data of an ACTION_VIEW intent.
        open(main, "app:openUrl:" + Global.MAIN_URL + "/event");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + " " + Global.MAIN_URL + "/event", view.getAction() + " " + view.getDataString());

        open(main, "mailto:help@shop.example");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO + " mailto:help@shop.example", mail.getAction() + " " + mail.getDataString());

        // The text after app:copy: becomes the first item of the primary clip.
        open(main, "app:copy:" + Global.MAIN_URL + "/goods/1");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Global.MAIN_URL + "/goods/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The payload is percent-encoded and the expected toast is its decoded text, so the bridge
        // decodes what follows toast: before showing it.
        open(main, "toast:%EC%A0%80%EC%9E%A5%EB%90%90%EC%8A%B5%EB%8B%88%EB%8B%A4");
        assertEquals("저장됐습니다", ShadowToast.getTextOfLatestToast());

        // The count is taken just before the link, because the launch or earlier steps may already
        // have reloaded the page.
        int reloads = shadowOf(main).getReloadInvocations();
        open(main, "app:userSnsReg");
        assertEquals(reloads + 1, shadowOf(main).getReloadInvocations());

        // Kept last because app:close finishes the activity.
        open(main, "app:close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentLinkStartsTheAppElseItsFallbackPageElseItsStorePage() {
        String app = "intent://pay#Intent;scheme=shoppay;package=com.example.pay;end";
        open(main, app);
        assertEquals("shoppay://pay", started().getDataString());
        assertFalse(app.equals(shadowOf(main).getLastLoadedUrl()));

        // From here Robolectric refuses to start activities that nothing resolves, so the shoppay
        // intent fails and the link's browser_fallback_url is loaded in the main view.
        shadowOf(activity.getApplication()).checkActivities(true);
        open(main, "intent://pay#Intent;scheme=shoppay;S.browser_fallback_url=" + Uri.encode(Global.MAIN_URL + "/pay") + ";end");
        assertEquals(Global.MAIN_URL + "/pay", shadowOf(main).getLastLoadedUrl());

        // Registering an app that resolves the store's details URL for the link's package makes
        // the same fallback-free link open that store page instead.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.pay"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        open(main, app);
        assertEquals(store.getDataString(), started().getDataString());
    }

    @Test
    public void detailAndSlideViewsRouteLinksAndTheBackKeyClosesThemFirst() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A goods detail URL opened from the main view goes to the detail view and makes it
        // visible.
        String item = Global.MAIN_URL + "/goods/itemDetail?goodsNo=7";
        open(main, item);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(item, shadowOf(detail).getLastLoadedUrl());
        open(main, "app:itemDetailClose");
        assertEquals(View.GONE, detail.getVisibility());

        open(main, "app:slide");
        assertTrue(drawerSettles(drawer, true));
        // The slide view keeps loading its own /slide/ pages, while other links from it, such as
        // /cart, load in the main view.
        open(slide, Global.MAIN_URL + "/slide/menu");
        assertEquals(Global.MAIN_URL + "/slide/menu", shadowOf(slide).getLastLoadedUrl());
        open(slide, Global.MAIN_URL + "/cart");
        assertEquals(Global.MAIN_URL + "/cart", shadowOf(main).getLastLoadedUrl());

        // The back key closes the drawer first, then the detail view, then steps back through the
        // main view's history, and only then begins the exit.
        open(main, "app:slide");
        assertTrue(drawerSettles(drawer, true));
        activity.onBackPressed();
        assertTrue(drawerSettles(drawer, false));
        open(main, item);
        activity.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        // Reporting history lets back call goBack on the main view instead of starting the exit.
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());

        // Once the main page is at MAIN_URL, the first back press only shows a toast, and a second
        // press finishes the activity.
        main.loadUrl(Global.MAIN_URL);
        activity.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlinePagesShowTheOverlayAndTheReloadButtonReloads() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both transports are marked disconnected, so the activity finds no network at all.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        View overlay = activity.findViewById(R.id.relativeIsonline);
        // While offline, app:ajaxError shows the overlay, and its reload button reloads the main
        // view once.
        open(main, "app:ajaxError");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        int reloads = shadowOf(main).getReloadInvocations();
        activity.findViewById(R.id.btnReload).performClick();
        assertEquals(reloads + 1, shadowOf(main).getReloadInvocations());

        // Hidden again so that the next assertion shows onReceivedError itself made the overlay
        // visible.
        overlay.setVisibility(View.INVISIBLE);
        WebViewClient client = shadowOf(main).getWebViewClient();
        client.onReceivedError(main, WebViewClient.ERROR_HOST_LOOKUP, "offline", Global.MAIN_URL);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A 403 in the slide view makes it load MAIN_URL + /slide; the request argument is null,
        // so the handler's path must not read it.
        shadowOf(slide).getWebViewClient().onReceivedHttpError(slide, null,
                new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null));
        assertEquals(Global.MAIN_URL + "/slide", shadowOf(slide).getLastLoadedUrl());
    }

    @Test
    public void aPageWhoseImageFailsStillFinishesLoading() {
        // Showing the progress first lets the final assertion prove that onPageFinished hid it.
        activity.openProgressbar();
        // isForMainFrame returns false, so this stands for a failed image inside the page, which
        // must not stop the page from finishing.
        WebResourceRequest image = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(Global.MAIN_URL + "/img/gone.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebViewClient client = shadowOf(main).getWebViewClient();
        client.onReceivedError(main, image, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            @Override public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        });
        client.onPageFinished(main, Global.MAIN_URL + "/goods");
        // The progress view ends GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.relativeProgress).getVisibility());
    }
}
