/*
 * Exercises FidoActivity's wrapper buttons against the FIDO server that Host.start() sets up:
 * register, check, authenticate and deregister, each judged by the toast it shows. An
 * authentication is confirmed through a dialog that sends the token for verification.
 * VerifyAuthToken is also called directly with a bad token and with an unreachable address. One
 * test only checks that BarcodeActivity inflates a FrameLayout as its content root.
 */
package kr.co.mimetor.jangbojacom.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.jangbojacom.BarcodeActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.start.Host;

@RunWith(RobolectricTestRunner.class)
public class FidoActivityTest {
    private FidoActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // setup() runs create, start and resume, so the buttons and labels exist before any click.
        activity = Robolectric.buildActivity(FidoActivity.class).setup().get();
    }

    private boolean toast(String text) {
        // showedToast matches any toast shown so far, not only the latest, so an older identical
        // toast also satisfies it.
        return Host.await(() -> ShadowToast.showedToast(text));
    }

    private boolean lastToastStarts(String text) {
        // String.valueOf turns a missing toast into "null" instead of throwing, so polling can
        // continue until a toast arrives.
        return Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    private void answerVerifyQuestion() {
        // Must follow an action that opens the question dialog; pressing the positive button sends
        // the verification request whose result appears as a toast.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("FIDO 인증 성공", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wrapperRegistersAuthenticatesAndShowsTheServersVerification() {
        // The label shows the FIDO server's base URL from Host.
        assertEquals(Host.fido.baseUrl(), ((TextView) activity.findViewById(R.id.wrapperServerUrlText)).getText().toString());
        activity.findViewById(R.id.wrapperRegBtn).performClick();
        assertTrue(toast("Registration Success"));
        activity.findViewById(R.id.wrapperCheckBtn).performClick();
        assertTrue(toast("Registered"));

        activity.findViewById(R.id.wrapperAuthBtn).performClick();
        assertTrue(toast("Authentication Success"));
        answerVerifyQuestion();
        assertTrue(lastToastStarts("Verify Result : {\"status\":\"ok\""));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("This is transaction msg"));

        activity.findViewById(R.id.wrapperDeregBtn).performClick();
        assertTrue(toast("Deregistration Success"));
        activity.findViewById(R.id.wrapperCheckBtn).performClick();
        // Only the prefix is checked because the error text after it comes from the failed check.
        assertTrue(lastToastStarts("Check registration Fail : "));
    }

    @Test
    public void verificationShowsTheServersRefusalAndAFailedConnection() {
        // The server rejects "forged", answering status failed with "invalid auth token".
        new VerifyAuthToken(Host.fido.baseUrl()).verify(activity, "testUserName", "testServiceCode", "device", "forged");
        answerVerifyQuestion();
        assertTrue(lastToastStarts("Verify Result : {\"status\":\"failed\",\"errorMessage\":\"invalid auth token\"}"));

        // Port 1 refuses the connection, so the toast reports a failure instead of a server
        // answer.
        new VerifyAuthToken("http://127.0.0.1:1").verify(activity, "testUserName", "testServiceCode", "device", "token");
        answerVerifyQuestion();
        assertTrue(lastToastStarts("Verify Fail : "));
    }

    @Test
    public void barcodeActivityShowsItsLayout() {
        BarcodeActivity barcode = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
        // android.R.id.content holds the inflated layout, and its first child is the layout's
        // root.
        assertTrue(((ViewGroup) barcode.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
    }
}
