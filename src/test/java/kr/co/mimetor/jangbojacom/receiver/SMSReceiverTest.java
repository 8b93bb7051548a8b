/*
 * Checks that an incoming SMS lets MainActivity put a verification code into its page. receive()
 * builds a raw PDU, broadcasts SMS_RECEIVED and idles the main looper, and the test compares the
 * web view's last loaded URL. A code reaches the page only when the text carries one and a
 * MainActivity is still alive.
 */
package kr.co.mimetor.jangbojacom.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.start.Host;

/** A verification SMS fills the main page's code field. */
@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    private ActivityController<MainActivity> controller;
    private WebView main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The controller is kept so the second test can destroy the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get().findViewById(R.id.webViewMain);
    }

    /** An SMS_RECEIVED broadcast carrying one SMS-DELIVER PDU (UCS2 text) from "1234", as the phone sends it. */
    private static void receive(String text) {
        // UTF-16BE uses two bytes per character here: "인증번호 482913" has 11 characters, giving 22
        // bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x52, 0x40, 0x11, 0x21, 0x43, 0x65, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Idling the main looper runs the registered receiver before receive() returns, so the
        // assertions can follow at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsWithACodeFillsTheVerificationField() {
        // The six digits inside the brackets are written into the page's HP_AUTH field.
        receive("[장보자] 인증번호는 [482913] 입니다.");
        assertEquals("javascript:$('#HP_AUTH').val('482913');", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void smsWithoutACodeOrWithNoMainActivityChangesNothing() {
        String before = shadowOf(main).getLastLoadedUrl();
        // This message is not a verification text, and its five-digit number must not be written
        // to the page.
        receive("주문이 접수되었습니다. 12345");
        assertEquals(before, shadowOf(main).getLastLoadedUrl());

        // After destroy, the test still holds the old WebView, so a code-bearing SMS must leave
        // its last URL unchanged.
        controller.pause().stop().destroy();
        receive("인증번호 482913");
        assertEquals(before, shadowOf(main).getLastLoadedUrl());
    }
}
