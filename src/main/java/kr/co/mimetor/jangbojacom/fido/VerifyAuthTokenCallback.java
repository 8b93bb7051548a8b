package kr.co.mimetor.jangbojacom.fido;

import android.app.Activity;

/*
 * Receives the result of the auth token verification request
 */
class VerifyAuthTokenCallback implements VerifyAuthTokenConnectionAsync.ServerResponseCallback {
    final VerifyAuthToken verifyAuthToken;
    final Activity activity;

    VerifyAuthTokenCallback(VerifyAuthToken ya2WrapperClient, Activity activity) {
        this.verifyAuthToken = ya2WrapperClient;
        this.activity = activity;
    }

    @Override
    public void connectSuccess(String result) {
        activity.runOnUiThread(() -> {
        });
    }

    @Override
    public void connectFail(String result) {
        activity.runOnUiThread(() -> {
        });
    }
}
