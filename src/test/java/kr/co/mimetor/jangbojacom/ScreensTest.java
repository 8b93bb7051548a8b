/*
 * Opens the screens that MainActivity starts from main-view links and checks each start intent,
 * then builds the screen from that intent, drives its WebView and hands its result back. navigate
 * passes a URL to a WebView's client, open also takes the record of the started activity, and
 * finished delivers a finished screen's result code and intent to MainActivity through
 * receiveResult. Most tests therefore run open, build the screen, navigate inside it, and
 * finished, in that order, and then check the javascript: URL the main view loaded.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

/** The image viewer, popups and payment screens the main page opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Package-private and rebuilt by setUp for every test.
     */
    MainActivity main;
    WebView mainView;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mainView = main.findViewById(R.id.webViewMain);
    }

    /** The page navigates to url in view, as the WebView would hand it to its client. */
    static void navigate(WebView view, String url) {
        // The return value is ignored here, so these tests judge a link only by what it starts or
        // loads.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    IntentForResult open(String url) {
        navigate(mainView, url);
        // A screen started without asking for a result also comes back here, with request code -1,
        // as the htmlCall case checks.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Hands the closed screen's result back to MainActivity. */
    void finished(IntentForResult request, Activity screen) {
        // The screen has to have finished itself before its result is handed back, which is when
        // MainActivity would normally receive it.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void imgViewPagerShowsZoomablePagesFromTheSelectedOne() {
        String a = Global.MAIN_URL + "/img/a.png", b = Global.MAIN_URL.substring("http:".length()) + "/img/b.png";
        // The list b,a,b,,a gives four pages a, b, empty, a: the first entry is the selected
        // image, so b picks page index 1 and the title reads 2/4.
        navigate(mainView, "app:imgViewPager:" + b + "," + a + "," + b + ",," + a);
        ImageViewPagerActivity viewer = Robolectric.buildActivity(ImageViewPagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView title = viewer.findViewById(R.id.tv_title);
        PhotoView[] pages = viewer.imageViews;
        assertEquals("2/4", title.getText().toString());
        // The empty entry's page holds this drawable resource instead of a loaded image.
        assertEquals(R.drawable.btn_photo_view_close_p, shadowOf(pages[2].getDrawable()).getCreatedFromResId());
        // Images load later, so the three pages with URLs are awaited; page 1 comes from the URL
        // that lacks the "http:" prefix and still loads.
        assertTrue(Host.await(() -> pages[0].getDrawable() != null && pages[1].getDrawable() != null && pages[3].getDrawable() != null));
        assertEquals(64, ((BitmapDrawable) pages[1].getDrawable()).getBitmap().getWidth());

        // Page 1 is zoomed to 2, and moving to page 3 must set it back to 1.
        pages[1].setScale(2f);
        assertEquals(2f, pages[1].getScale(), 0.01f);
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(3);
        assertEquals("4/4", title.getText().toString());
        assertEquals(1f, pages[1].getScale(), 0.01f);
        viewer.findViewById(R.id.iv_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void addressSearchPopupHandsTheAddressToTheMainPage() {
        // main:callURL: followed by a path opens PopupActivity with ACTIVITY_POPUP, loading
        // MAIN_URL plus that path with a title chosen for the address search.
        IntentForResult request = open("main:callURL:/cu/addrSearch");
        assertEquals(Global.ACTIVITY_POPUP, request.requestCode);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, request.intent).setup().get();
        WebView view = popup.findViewById(R.id.webViewPopup);
        assertEquals("주소검색", ((TextView) popup.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(Global.MAIN_URL + "/cu/addrSearch", shadowOf(view).getLastLoadedUrl());

        // The JSON after main:addrCallBack: travels unchanged in the result and is passed to
        // setAdrInfoForApp as a javascript: URL on the main view.
        navigate(view, "main:addrCallBack:{\"zip\":\"06236\"}");
        finished(request, popup);
        assertEquals("javascript:setAdrInfoForApp({\"zip\":\"06236\"})", shadowOf(mainView).getLastLoadedUrl());
    }

    @Test
    public void shareAndTermsPopupsWithTheirTitlesAndTheOfflineOverlay() {
        // Each row holds the main-view link, the url extra and the title extra; the three policy
        // pages get ?type=app appended, and the share target is URL-encoded into the shareUrl
        // parameter.
        String[][] cases = {
                {Global.MAIN_URL + "/ag/policy", Global.MAIN_URL + "/ag/policy?type=app", "개인정보취급방침"},
                {Global.MAIN_URL + "/ag/agree", Global.MAIN_URL + "/ag/agree?type=app", "이용약관"},
                {Global.MAIN_URL + "/ag/youth", Global.MAIN_URL + "/ag/youth?type=app", "청소년 보호방침"},
                {"app:share:http://s.example/i?no=1", Global.MAIN_URL + "/share?shareUrl=http%3A%2F%2Fs.example%2Fi%3Fno%3D1", "공유하기"}};
        // After the loop, this holds the share row's request, which builds the popup below.
        IntentForResult request = null;
        for (String[] c : cases) {
            request = open(c[0]);
            assertEquals(Global.ACTIVITY_POPUP, request.requestCode);
            assertEquals(c[1], request.intent.getStringExtra("url"));
            assertEquals(c[2], request.intent.getStringExtra("title"));
        }
        PopupActivity share = Robolectric.buildActivity(PopupActivity.class, request.intent).setup().get();
        WebView view = share.findViewById(R.id.webViewPopup);
        // When the share page finishes loading, the popup runs shareVisible().
        shadowOf(view).getWebViewClient().onPageFinished(view, cases[3][1]);
        assertEquals("javascript:shareVisible();", shadowOf(view).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the overlay shows on it, and the next finished
        // page sets it INVISIBLE, not GONE.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", cases[3][1]);
        assertEquals(View.VISIBLE, share.relativeIsonline.getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, cases[3][1]);
        assertEquals(View.INVISIBLE, share.relativeIsonline.getVisibility());
    }

    @Test
    public void paymentEndsWithTheScriptTheMainPageRuns() {
        String order = Global.MAIN_URL + "/pay/mobile/orderApp.jsp?ordNo=7";
        // An orderApp.jsp URL opens PaymentActivity with ACTIVITY_PAYMENT, and the screen loads
        // exactly that URL.
        IntentForResult request = open(order);
        assertEquals(Global.ACTIVITY_PAYMENT, request.requestCode);
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, request.intent).setup().get();
        WebView view = pay.findViewById(R.id.webViewPayment);
        assertEquals(order, shadowOf(view).getLastLoadedUrl());

        // The script after app:payResult: comes back in the result and runs on the main view as a
        // javascript: URL.
        navigate(view, "app:payResult:orderComplete('7')");
        finished(request, pay);
        assertEquals("javascript:orderComplete('7')", shadowOf(mainView).getLastLoadedUrl());
    }

    @Test
    public void kakaoPayOfflineThenClosedRunsNoScriptAndHtmlCallOpensPaymentForNoResult() {
        // app:kkpay: opens the same PaymentActivity, loading the URL after the prefix.
        IntentForResult request = open("app:kkpay:" + Global.MAIN_URL + "/kakaopay/ready");
        assertEquals(Global.ACTIVITY_PAYMENT, request.requestCode);
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, request.intent).setup().get();
        WebView view = pay.findViewById(R.id.webViewPayment);
        assertEquals(Global.MAIN_URL + "/kakaopay/ready", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", Global.MAIN_URL + "/kakaopay/ready");
        assertEquals(View.VISIBLE, pay.relativeIsonline.getVisibility());
        // Saved so the last assertion proves that closing the payment screen loaded nothing new in
        // the main view.
        String before = shadowOf(mainView).getLastLoadedUrl();
        navigate(view, "app:close");
        finished(request, pay);
        // app:close finishes the payment screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals(before, shadowOf(mainView).getLastLoadedUrl());

        // An htmlCall URL starts PaymentActivity without a result, so the request code is -1 and
        // the URL travels in the url extra.
        IntentForResult html = open(Global.MAIN_URL + "/api/htmlCall?no=3");
        assertEquals(-1, html.requestCode);
        assertEquals(PaymentActivity.class.getName(), html.intent.getComponent().getClassName());
        assertEquals(Global.MAIN_URL + "/api/htmlCall?no=3", html.intent.getStringExtra("url"));
    }
}
