/*
 * Translates FingerprintManager authentication callbacks into the activity's FingerprintListener
 * events. startAuthentication begins a scan bound to the given CryptoObject, and this object then
 * receives the outcome: success, a non-matching finger, a help hint, or an error.
 */
package com.mitavio.ydentity_authenticator2.library.activity.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

public final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    YA2FingerPrintActivity.FingerprintListener listener;

    // 콜백은 생성자로 받음
    public FingerprintAuthCallback(YA2FingerPrintActivity.FingerprintListener callback) {
        listener = callback;
    }

    // 기기에서 지문 인증을 실행시키는 메서드
    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // Flags are 0 and the handler is null, so the system delivers these callbacks on the main
        // thread.
        fingerprintManager.authenticate(cryptoObject, new CancellationSignal(), 0 , this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        YA2Debug.print("@@@@@ YA2FingerPrintHandler onAuthenticationError");
        YA2Debug.print("errorCode : " + errorCode);
        YA2Debug.print("errString : " + errString);

        // 핸들러 인터페이스에 커스텀 해서 에러 할당
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            // A cancelled scan is restarted through onRetry; a lockout first shows the system
            // message, and any other error closes the activity without a message.
            listener.onRetry();
        } else {
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                listener.onMessage(errString.toString());
            }
            listener.onClose();
        }
    }

    // 인식 안됐을 때
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        YA2Debug.print("@@@@@ YA2FingerPrintHandler onAuthenticationFailed");

        // After a failed match the sensor keeps listening, so this only reports the mismatch and
        // the scan goes on.
        listener.onNoMatch();
    }

    // 인식은 됐는데 잘 못 읽은 경우
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        YA2Debug.print("@@@@@ YA2FingerPrintHandler onAuthenticationHelp");
        YA2Debug.print("helpCode : " + helpCode);
        YA2Debug.print("helpString : " + helpString);

        // Hints such as a partial or dirty read are shown as a toast while the scan stays active.
        listener.onMessage(helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        YA2Debug.print("@@@@@ YA2FingerPrintHandler onAuthenticationSucceeded");

        listener.onSuccess();
    }
}
