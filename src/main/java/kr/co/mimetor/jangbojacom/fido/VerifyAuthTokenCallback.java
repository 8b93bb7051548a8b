/*
 * Shows the outcome of the token verification request that VerifyAuthToken starts as a long toast,
 * with "Verify Result" on success and "Verify Fail" on failure.
 */
package kr.co.mimetor.jangbojacom.fido;

import android.app.Activity;
import android.widget.Toast;

/*
 * Receives the result of the auth token verification request
 */
class VerifyAuthTokenCallback implements VerifyAuthTokenConnectionAsync.ServerResponseCallback {
    final VerifyAuthToken verifyAuthToken;
    final Activity activity;

    VerifyAuthTokenCallback(VerifyAuthToken verifyAuthToken, Activity activity) {
        this.verifyAuthToken = verifyAuthToken;
        this.activity = activity;
    }

    @Override
    public void connectSuccess(String result) {
        // runOnUiThread makes the toast run on the UI thread, whichever thread calls this method.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "Verify Result : " + result, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void connectFail(String result) {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "Verify Fail : " + result, Toast.LENGTH_LONG).show();
        });
    }
}
