/*
 * Robolectric tests cover the membership-card screen. They check how MainActivity opens it from
 * the web bridge, the slide page and a shake. They also check how MemberShipActivity draws the
 * card barcode from cache or from the shop server, and how it requests, shows, times and reloads
 * the pay barcode. Drawn barcodes are decoded again with zxing, and server answers come from
 * Host.shop, whose pay validity and member list the tests change. Some cases feed
 * HttpConnectionTask_succeed directly, or point Global.MAIN_URL and Global.HTTP_TIMEOUT_MS at
 * failing endpoints and then restore them.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimerTask;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

@RunWith(RobolectricTestRunner.class)
public class MemberShipTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Reset for every test because one test shortens the pay validity to one second.
        Host.shop.setPayValidSeconds(180);
        // ACTIVE is static and one test sets it, so it is cleared before each test.
        MemberShipActivity.ACTIVE = false;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("localSetting", 0);
    }

    private void logIn(String pw) {
        // The login these screens check is an id and a pw in localSetting; pw is written as given.
        prefs.edit().putString("id", "tester").putString("pw", pw).commit();
    }

    /** Logs in with the card already cached, then opens the screen. */
    private MemberShipActivity openWithCachedCard(String pw) {
        logIn(pw);
        // With name and card number cached, the screen can draw the card barcode without waiting
        // for the server.
        prefs.edit().putString("USER_NM", "홍길동").putString("VEN_MEMSHIP_CARD_NO", "1234567890123").commit();
        return Robolectric.buildActivity(MemberShipActivity.class).setup().get();
    }

    /** The text a drawn barcode encodes, read back with zxing, and its format. */
    private static String barcode(ImageView view) throws Exception {
        // The cast assumes the ImageView holds a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // decode throws when no barcode is found, which fails the test with that exception.
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        // For the cached card this gives "CODE_128:1234567890123".
        return result.getBarcodeFormat() + ":" + result.getText();
    }

    /** Whether the activity has started MemberShipActivity since the last look (other starts are passed over). */
    private static boolean openedMemberShip(Activity activity) {
        boolean opened = false;
        // Drains every intent started since the previous call, so each call sees only new starts;
        // intents with no component are passed over.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened |= i.getComponent() != null && MemberShipActivity.class.getName().equals(i.getComponent().getClassName());
        }
        return opened;
    }

    private static String text(MemberShipActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(MemberShipActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void memberCardBridgeOpensScreenOnlyWhenLoggedIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webViewMain);
        // Without a login the bridge still claims the URL but opens nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:memberCard"));
        assertFalse(openedMemberShip(main));
        logIn("pass1234");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:memberCard");
        assertTrue(openedMemberShip(main));
    }

    @Test
    public void shakeOpensScreenWhenLoggedInOncePerTwoSecondsAndNotOverIt() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before MainActivity is built so that its listener finds one.
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        float g = SensorManager.GRAVITY_EARTH;
        // soft pulls 2.6 g on one axis; shake pulls 2 g on two axes, about 2.83 g in all, and only
        // the second counts as a shake.
        SensorEvent soft = SensorEventBuilder.newBuilder(accelerometer, new float[]{2.6f * g, 0, 0}).build();
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[]{2f * g, 2f * g, 0}).build();

        shadowOf(sensors).sendSensorEventToListeners(soft);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(sensors).sendSensorEventToListeners(shake);
        // A shake while logged out shows a login hint, vibrates for 1000 ms and opens nothing.
        assertEquals("로그인하시면 바코드 번호를 볼 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(openedMemberShip(main));
        assertEquals(1000, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        logIn("pass1234");
        // This shake comes within two seconds of the previous one, so nothing opens even though
        // the user is now logged in.
        shadowOf(sensors).sendSensorEventToListeners(shake);
        assertFalse(openedMemberShip(main));
        // Waiting 2.1 seconds passes the two-second gap after both earlier shakes.
        Thread.sleep(2100);
        // With the screen marked active, a shake after the pause still opens nothing.
        MemberShipActivity.ACTIVE = true;
        shadowOf(sensors).sendSensorEventToListeners(shake);
        assertFalse(openedMemberShip(main));
        Thread.sleep(2100);
        MemberShipActivity.ACTIVE = false;
        // Logged in, past the gap and with the screen not active, the shake opens it.
        shadowOf(sensors).sendSensorEventToListeners(shake);
        assertTrue(openedMemberShip(main));
    }

    @Test
    public void cachedCardIsDrawnAtOnceAndPayBarcodeExpiresToReload() throws Exception {
        MemberShipActivity a = openWithCachedCard("pass1234");
        // The cached card number is drawn at once as a CODE_128 barcode, with the progress
        // indicator already hidden.
        assertEquals("CODE_128:1234567890123", barcode(a.findViewById(R.id.imgUserBarcode)));
        assertEquals("홍길동 1234567890123", text(a, R.id.textUserBarcode));
        assertEquals(View.GONE, visibility(a, R.id.progress));

        // The pay answer arrives later, so the screen is polled with Host.await.
        a.findViewById(R.id.btnJangpayRequest).performClick();
        assertTrue(Host.await(() -> visibility(a, R.id.linearJangpayBarcode) == View.VISIBLE));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("pass1234"))); // not in the log
        String pay = text(a, R.id.textJangpayBarcode);
        // The pay barcode is 16 digits drawn as CODE_128, and the balance is shown with a
        // thousands separator, as in "12,345원".
        assertTrue(pay.matches("\\d{16}"));
        assertEquals("CODE_128:" + pay, barcode(a.findViewById(R.id.imgJangpayBarcode)));
        assertEquals(View.GONE, visibility(a, R.id.btnJangpayRequest));
        assertEquals("12,345원", text(a, R.id.textUserPoint));
        assertEquals(View.VISIBLE, visibility(a, R.id.relativeUserPoint));
        assertTrue(Host.await(() -> !text(a, R.id.textJangpayTimer).isEmpty()));
        // The timer text is a clock time followed by a fixed suffix; it and now plus 180 seconds
        // are parsed as times of day and must lie within 3 seconds of each other.
        long expiry = new SimpleDateFormat("HH:mm:ss").parse(text(a, R.id.textJangpayTimer).replace("까지 유효", "")).getTime();
        long expected = new SimpleDateFormat("HH:mm:ss").parse(new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis() + 180_000)).getTime();
        assertTrue(Math.abs(expiry - expected) <= 3000);
        // The reload frame stays hidden while the barcode is valid.
        assertEquals(View.GONE, visibility(a, R.id.frameJangpayReload));

        // A one-second validity makes the next barcode expire almost at once, which brings up the
        // reload frame.
        Host.shop.setPayValidSeconds(1);
        a.findViewById(R.id.btnJangpayReload).performClick();
        assertTrue(Host.await(() -> !pay.equals(text(a, R.id.textJangpayBarcode))));
        assertTrue(Host.await(() -> visibility(a, R.id.frameJangpayReload) == View.VISIBLE));

        a.findViewById(R.id.imgClose).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void uncachedCardComesFromFirstAnswerAndIsCached() {
        logIn("pass1234");
        MemberShipActivity a = Robolectric.buildActivity(MemberShipActivity.class).setup().get();
        // With nothing cached, the card barcode appears only after the first server answer, and
        // that answer also fills the cache.
        assertTrue(Host.await(() -> visibility(a, R.id.imgUserBarcode) == View.VISIBLE));
        assertEquals("홍길동 1234567890123", text(a, R.id.textUserBarcode));
        assertEquals("홍길동|1234567890123", prefs.getString("USER_NM", "") + "|" + prefs.getString("VEN_MEMSHIP_CARD_NO", ""));
        // The first answer shows the card but not the pay barcode, and the request button stays
        // visible.
        assertEquals(View.GONE, visibility(a, R.id.linearJangpayBarcode));
        assertEquals(View.VISIBLE, visibility(a, R.id.btnJangpayRequest));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndOddAnswersHidePayParts() {
        MemberShipActivity a = openWithCachedCard("wrong");
        a.findViewById(R.id.btnJangpayRequest).performClick();
        // A wrong password brings the server's own message as a toast, and no pay barcode is
        // shown.
        assertTrue(Host.await(() -> "회원 정보가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, visibility(a, R.id.linearJangpayBarcode));

        // An answer with code 0000 but an empty pay barcode and the balance "12a" keeps the pay
        // parts and the balance hidden and the request button shown.
        a.HttpConnectionTask_succeed(Global.JOB_ID_JANGPAY_BARCODE, "{\"RESULT\":{\"CODE\":\"0000\",\"CUST_PAY_BARCD\":\"\","
                + "\"ENAB_JANGPAY\":\"12a\",\"ENAB_LIMIT_TIME\":\"180\",\"USER_NM\":\"홍길동\",\"VEN_MEMSHIP_CARD_NO\":\"1234567890123\"}}", new HashMap<>());
        assertEquals(View.GONE, visibility(a, R.id.linearJangpayBarcode));
        assertEquals(View.VISIBLE, visibility(a, R.id.btnJangpayRequest));
        assertEquals(View.GONE, visibility(a, R.id.relativeUserPoint));
    }

    @Test
    public void passwordWithFormCharactersReachesServerIntact() {
        // The password holds +, &, =, a space and a Hangul character; the pay barcode appears with
        // this member's balance of 500 only if the server got the password unchanged.
        Host.shop.addMember("plus", "a+b&c=d 한", "김철수", "1111222233334", 500);
        prefs.edit().putString("id", "plus").putString("pw", "a+b&c=d 한").putString("USER_NM", "김철수").putString("VEN_MEMSHIP_CARD_NO", "1111222233334").commit();
        MemberShipActivity a = Robolectric.buildActivity(MemberShipActivity.class).setup().get();
        a.findViewById(R.id.btnJangpayRequest).performClick();
        assertTrue(Host.await(() -> visibility(a, R.id.linearJangpayBarcode) == View.VISIBLE));
        assertEquals("500원", text(a, R.id.textUserPoint));
    }

    @Test
    public void secondPayAnswerCancelsTheFirstTimer() {
        MemberShipActivity a = openWithCachedCard("pass1234");
        String answer = "{\"RESULT\":{\"CODE\":\"0000\",\"CUST_PAY_BARCD\":\"9123456789012345\",\"ENAB_JANGPAY\":\"1\","
                + "\"ENAB_LIMIT_TIME\":\"180\",\"USER_NM\":\"홍길동\",\"VEN_MEMSHIP_CARD_NO\":\"1234567890123\"}}";
        a.HttpConnectionTask_succeed(Global.JOB_ID_JANGPAY_BARCODE, answer, new HashMap<>());
        // timerTask is the countdown the first answer started.
        TimerTask first = a.timerTask;
        a.HttpConnectionTask_succeed(Global.JOB_ID_JANGPAY_BARCODE, answer, new HashMap<>());
        // TimerTask.cancel() returns false for a task already cancelled, which shows the second
        // answer stopped the first timer.
        assertFalse(first.cancel());
    }

    @Test
    public void failedFirstAnswerLeavesNextRequestShowingPayBarcode() {
        logIn("pass1234");
        String url = Global.MAIN_URL;
        // Port 1 on loopback refuses the connection, so the first card request fails; the URL is
        // put back before the pay request so that request reaches the shop server.
        Global.MAIN_URL = "http://127.0.0.1:1";
        MemberShipActivity a = Robolectric.buildActivity(MemberShipActivity.class).setup().get();
        // The progress indicator is hidden after a failed answer too.
        assertTrue(Host.await(() -> visibility(a, R.id.progress) == View.GONE));
        Global.MAIN_URL = url;
        a.findViewById(R.id.btnJangpayRequest).performClick();
        assertTrue(Host.await(() -> visibility(a, R.id.linearJangpayBarcode) == View.VISIBLE));
    }

    @Test
    public void bodyBrokenOffAfter200IsAFailure() throws Exception {
        MemberShipActivity a = openWithCachedCard("pass1234");
        // A backlog of one is enough for the single request this test makes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = server.accept()) {
                // The headers promise 9 body bytes but only one is sent, and the socket is held
                // for 3 seconds, longer than the 500 ms timeout set below.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n{".getBytes());
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
        }).start();
        String url = Global.MAIN_URL;
        int timeout = Global.HTTP_TIMEOUT_MS;
        Global.MAIN_URL = "http://127.0.0.1:" + server.getLocalPort();
        // Both globals are static and are restored after the wait; the short timeout makes the
        // read fail within it.
        Global.HTTP_TIMEOUT_MS = 500;
        a.findViewById(R.id.btnJangpayRequest).performClick();
        assertTrue(Host.await(() -> visibility(a, R.id.progress) == View.GONE));
        Global.MAIN_URL = url;
        Global.HTTP_TIMEOUT_MS = timeout;
        server.close();
        // The broken body ends the request with the progress hidden and no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideCardNumberBecomesBarcodeImageOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView slide = main.findViewById(R.id.webViewSlide);
        // The card number is handed over only once the slide page has loaded.
        assertTrue(Host.await(() -> (Global.MAIN_URL + "/slide").equals(shadowOf(slide).getLastLoadedUrl())));
        assertTrue(shadowOf(slide).getWebViewClient().shouldOverrideUrlLoading(slide, "app:userVenMemberShopCardNo:1234567890123"));
        String js = shadowOf(slide).getLastLoadedUrl();
        // The number comes back as a setBarcodeImg call carrying a base64 JPEG data URL and the
        // number itself.
        assertTrue(js.matches("javascript:setBarcodeImg\\('data:image/jpeg;base64,[A-Za-z0-9+/=\\n]+', '1234567890123'\\)"));
        shadowOf(slide).getWebViewClient().shouldOverrideUrlLoading(slide, "app:userVenMemberShopCardNo:999");
        // A second number loads nothing new, so the barcode image is set only once.
        assertEquals(js, shadowOf(slide).getLastLoadedUrl());
    }
}
