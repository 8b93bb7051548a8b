package kr.co.mimetor.jangbojacom.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Fingerprint checks and authentication through FingerprintManager (API 23 and up).
 */
public class FingerPrintUtil {

    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    public FingerPrintUtil(Context context) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    // 지문 센서 유무
    public boolean isFingerHardWare() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    // 등록된 지문 유무
    public boolean isFingerPassCode() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    // 지문 인증 시작: 결과는 callback으로 전달
    public void initalize(FingerprintManager.AuthenticationCallback callback) {
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, callback, null);
    }

    // 지문 인증 중지
    public void cancel() {
        cancellationSignal.cancel();
    }
}
