package kr.co.mimetor.jangbojacom.fido;

import android.app.Activity;
import android.app.AlertDialog;

public class VerifyAuthToken {

    /*
     * FIDO server address
     */
    private String mServerUrl;

    /**
     * @param serverUrl
     */
    public VerifyAuthToken(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * Asks the user whether to send the auth token to the FIDO server for verification
     *
     * @param activity
     * @param userName
     * @param serviceCode
     * @param deviceId
     * @param authToken
     */
    public void verify(final Activity activity, final String userName, final String serviceCode, final String deviceId, final String authToken) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("FIDO 인증 성공")
                .setMessage("정상적으로 인증토큰을 발급받았습니다\nFIDO 서버에 인증토큰 검증을 요청하겠습니까?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {
                    VerifyAuthTokenConnectionAsync conn = new VerifyAuthTokenConnectionAsync(new VerifyAuthTokenCallback(this, activity));
                    conn.execute(mServerUrl, userName, serviceCode, deviceId, authToken);
                })
                .setNegativeButton("No", (dialog, which) -> {
                    //Negative button action
                    dialog.cancel();
                });
        alert.create().show();
    }




}
