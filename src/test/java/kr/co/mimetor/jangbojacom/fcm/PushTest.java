/*
 * Drives the push-message path end to end under Robolectric. Each test hands the messaging service
 * a RemoteMessage shaped like an FCM payload, then polls the shadow NotificationManager until a
 * notification with the expected title appears. Assertions read the notification's extras, the
 * saved intent behind its tap PendingIntent, the badge broadcasts, and the push logs the shop
 * server recorded. Host.start() must run first because it points Global.MAIN_URL at the shop
 * server that the service asks for banners and sends its logs to.
 */
package kr.co.mimetor.jangbojacom.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Fetched from the application in setUp and used only through its shadow, to list every
     * notification posted so far.
     */
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        // Host.start() creates each server only while its field is null, so later tests in the
        // same process reuse the same servers and the shop's recorded logs.
        Host.start();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** FCM's part: URL-encoded title, msg and data, handed to the service as a RemoteMessage. */
    private void deliver(String title, String data) throws Exception {
        // Builds and creates a new service for each call; tests that must push two messages
        // through one instance use the overload below.
        deliver(Robolectric.buildService(MyFirebaseMessagingService.class).create().get(), title, data);
    }

    private void deliver(MyFirebaseMessagingService service, String title, String data) throws Exception {
        Bundle bundle = new Bundle();
        // Every field is URL-encoded, so the service has to decode it: "세일 시작" arrives as
        // percent-escaped UTF-8 with '+' for the space.
        bundle.putString("title", URLEncoder.encode(title, "UTF-8"));
        bundle.putString("msg", URLEncoder.encode("오늘만 50% 할인", "UTF-8"));
        // A null data leaves the key out of the bundle altogether, which is how the third test
        // sends a message without data.
        if (data != null) bundle.putString("data", URLEncoder.encode(data, "UTF-8"));
        // onMessageReceived runs on the test thread, so any work it posts to the main looper
        // finishes only while Host.await idles that looper.
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification awaitNotification(String title) {
        // Host.await retries up to 200 times, idling the main looper 50 ms each time, so this
        // fails after roughly 10 s without a matching title; the second stream then returns the
        // first match in the manager's list.
        assertTrue(Host.await(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE)))));
        return shadowOf(manager).getAllNotifications().stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    /** Whether the shop received a push log "type|pushKey|pushNo|id". */
    private static boolean log(String expected) {
        // The four fields are joined in a fixed order, and a null field would print as the text
        // null, so "R|||" matches only a log whose pushKey, pushNo and id are empty strings.
        return Host.shop.pushLogs().stream().anyMatch(l -> expected.equals(l.get("type") + "|" + l.get("pushKey") + "|" + l.get("pushNo") + "|" + l.get("id")));
    }

    /** The tap intent's pushKey, pushNo and four banner fields, joined by '|'. */
    private static String tapValues(Notification n) {
        // String.join writes a missing extra as "null", so the expected "|||||" proves that all
        // six extras are present and empty.
        Bundle e = shadowOf(n.contentIntent).getSavedIntent().getExtras();
        return String.join("|", e.getString("pushKey"), e.getString("pushNo"), e.getString("BANNER_NO"),
                e.getString("BANNER_LINK_INFO_TP"), e.getString("RELAT_VAL"), e.getString("LINK_ADD_INFO"));
    }

    @Test
    public void messagePostsNotificationWhoseTapOpensPushPageAndLogsClick() throws Exception {
        // The id stored here becomes the fourth field of each log, so it must be set before
        // delivery for "R|pk1|77|tester" to match.
        RuntimeEnvironment.getApplication().getSharedPreferences("localSetting", 0).edit().putString("id", "tester").commit();
        // The banner registered under pk1 is what the service's lookup returns; its four values
        // reappear in the tap intent as B7|URL|EVENT|3.
        Host.shop.addBanner("pk1", "B7", "URL", "EVENT", "3");
        deliver("세일 시작", "{\"pushKey\":\"pk1\",\"pushNo\":\"77\"}");
        Notification n = awaitNotification("세일 시작");
        assertEquals("오늘만 50% 할인", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Index 0 is the first broadcast of this test, and a count of 1 matches the single
        // notification posted.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals("pk1|77|B7|URL|EVENT|3", tapValues(n));
        assertTrue(Host.await(() -> log("R|pk1|77|tester")));

        // Starts MainActivity with the tap's saved intent, as a tap on the notification would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        WebView web = main.findViewById(R.id.webViewMain);
        assertEquals(Global.MAIN_URL, shadowOf(web).getLastLoadedUrl());
        // Robolectric does not finish page loads by itself, so onPageFinished is called by hand to
        // trigger the pushEvent JavaScript call and the click log.
        shadowOf(web).getWebViewClient().onPageFinished(web, Global.MAIN_URL);
        assertTrue(Host.await(() -> "javascript:pushEvent(\"pk1\");".equals(shadowOf(web).getLastLoadedUrl())));
        assertTrue(Host.await(() -> log("C|pk1|77|tester")));
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("nampae").stream().anyMatch(l -> l.msg.contains("JOB_ID_PUSH_CLICK"))));
        // After the click is handled, localSetting's pushKey is cleared to "".
        assertEquals("", main.getSharedPreferences("localSetting", 0).getString("pushKey", null));

        // Only runs onTokenRefresh; nothing about its result is asserted.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    }

    @Test
    public void testTitlesAreDroppedAndMissingDataStillNotifies() throws Exception {
        // The "test" and "checkpush" titles must post nothing: only the 공지 notification, no pk3
        // log and a single badge broadcast are expected.
        deliver("test", "{\"pushKey\":\"pk3\",\"pushNo\":\"1\"}");
        deliver("checkpush", "{\"pushKey\":\"pk3\",\"pushNo\":\"2\"}");
        deliver("공지", null);
        Notification n = awaitNotification("공지");
        // Counted once 공지 has appeared, after which any notification from the two earlier
        // deliveries would already be listed.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("|||||", tapValues(n));
        assertTrue(Host.await(() -> log("R|||")));
        assertEquals(0, Host.shop.pushLogs().stream().filter(l -> "pk3".equals(l.get("pushKey"))).count());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).count());
    }

    @Test
    public void failedBannerRequestStillNotifiesWithPushKeys() throws Exception {
        String url = Global.MAIN_URL;
        // Port 1 on loopback refuses the connection, so the banner request fails fast. The finally
        // block restores the URL, because Host.start() sets MAIN_URL only when it creates the shop
        // server and would leave it broken for later tests.
        Global.MAIN_URL = "http://127.0.0.1:1";
        try {
            deliver("세일", "{\"pushKey\":\"pk9\",\"pushNo\":\"9\"}");
            // pushKey and pushNo still come from the message data; only the four banner fields are
            // empty.
            assertEquals("pk9|9||||", tapValues(awaitNotification("세일")));
        } finally {
            Global.MAIN_URL = url;
        }
    }

    @Test
    public void imageGivesBigPictureAndUnreadableImageBigText() throws Exception {
        // The image is served by the shop server, so it loads and the notification uses
        // BigPictureStyle.
        deliver("사진", "{\"pushKey\":\"pk2\",\"pushNo\":\"2\",\"img\":\"" + Global.MAIN_URL + "/img/sale.png\"}");
        Notification n = awaitNotification("사진");
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // An unreachable image URL must fall back to BigTextStyle rather than drop the
        // notification.
        deliver("사진 없음", "{\"pushKey\":\"pk2\",\"pushNo\":\"3\",\"img\":\"http://127.0.0.1:1/img/gone.png\"}");
        assertEquals("android.app.Notification$BigTextStyle", awaitNotification("사진 없음").extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void secondPushBeforeFirstBannerAnswerKeepsEachMessagesValues() throws Exception {
        // Both messages go through one instance with no await between them. The test therefore
        // fails if the second message's values replace the first's before the first notification
        // is built.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Host.shop.addBanner("pkA", "B1", "URL", "EVENT", "1");
        deliver(service, "첫째", "{\"pushKey\":\"pkA\",\"pushNo\":\"1\"}");
        deliver(service, "둘째", "{\"pushKey\":\"pkB\",\"pushNo\":\"2\"}");
        assertEquals("pkA|1|B1|URL|EVENT|1", tapValues(awaitNotification("첫째")));
        assertEquals("pkB|2||||", tapValues(awaitNotification("둘째")));
    }

    @Test
    public void messageWithoutImageAfterOneWithImageGetsBigText() throws Exception {
        // One instance again: the second message, which has no img, must not pick up the picture
        // from the first.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        deliver(service, "사진", "{\"pushKey\":\"pk4\",\"pushNo\":\"4\",\"img\":\"" + Global.MAIN_URL + "/img/sale.png\"}");
        awaitNotification("사진");
        deliver(service, "글", "{\"pushKey\":\"pk5\",\"pushNo\":\"5\"}");
        assertEquals("android.app.Notification$BigTextStyle", awaitNotification("글").extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void secondNotificationTapCarriesItsOwnPushKey() {
        // A plain Activity serves as the context. Both calls differ only in title and key, so the
        // assertion shows that the second tap intent carries k2 and not the first one's extras.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Funtions.testSendNotification(activity, "하나", "본문", 1, "", "k1");
        Funtions.testSendNotification(activity, "둘", "본문", 1, "", "k2");
        assertEquals("k2", shadowOf(awaitNotification("둘").contentIntent).getSavedIntent().getStringExtra("pushKey"));
    }
}
