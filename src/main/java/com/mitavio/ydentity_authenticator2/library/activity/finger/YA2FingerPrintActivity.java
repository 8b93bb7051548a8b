/*
 * Runs a fingerprint check and reports the outcome to the caller as the activity result: RESULT_OK
 * on success, RESULT_CANCELED on back, RESULT_FIRST_USER when the device can't scan or an error
 * ends the attempt. onCreate picks a layout from the configured image type, builds a
 * FingerprintListener that FingerprintAuthCallback drives, and calls startFingerprintAuth. That
 * method checks for a sensor and enrolled fingers, creates an AES key in the Android keystore that
 * needs user authentication, and wraps an encrypting cipher for it in a CryptoObject. It then
 * either starts a scan or, based on the last stored success time, finishes at once.
 */
package com.mitavio.ydentity_authenticator2.library.activity.finger;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowManager;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.local.YA2LocalFinger;
import com.mitavio.ydentity_authenticator2.library.util.YA2CustomToast;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class YA2FingerPrintActivity extends Activity {
    private Context activityContext;

    private FingerprintManager fingerprintManager;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Counts scans restarted after cancellation; it is only ever incremented, so the cap applies
     * over the activity's whole life.
     */
    private int restartCount = 0;

    FingerprintListener callback;

    /**
     * Runs again on each retry, so every retry creates a fresh callback and regenerates the key
     * and cipher before scanning.
     */
    private void startFingerprintAuth(){
        final FingerprintAuthCallback auth = new FingerprintAuthCallback(callback);

        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        // 지문 지원 기기가 아닌 경우
        if (fingerprintManager == null) {
            // On this early return and the next one, a toast is shown and the activity closes
            // with RESULT_FIRST_USER instead of starting a scan.
            YA2CustomToast.showError(YA2FingerPrintActivity.this, getResources().getString(R.string.ya2_finger_not_finger_device), true);
            callback.onClose();
            return;
        }

        // 등록된 지문이 없는 경우
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            YA2CustomToast.showError(YA2FingerPrintActivity.this, getResources().getString(R.string.ya2_finger_need_register), true);
            callback.onClose();
            return;
        }

        // 여기서부터 지문 인증 가능한 상태

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // CryptoObject 생성 준비
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        // keyStore 로드해서 키 생성
        try {
            keyStore.load(null);
            // The key requires user authentication, so the cipher built on it becomes usable only
            // once the fingerprint scanned through its CryptoObject is accepted.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("FingerPrintKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }

        // CryptoObject 생성
        if (initCipher()) {
            // initCipher either returns true or throws, so when control reaches here the
            // CryptoObject is always set.
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        }

        // 마지막 인증 시각으로 재인증 여부 결정 (기록이 없으면 0)
        long authTime = YA2DataBase.getFingerAuthenticationTimeMillis();
        long currTime = System.currentTimeMillis();
        // authTime plus timeOut is the moment a previous success stops counting; for example, with
        // a stored time of 1000 and a timeOut of 5000, a start at 4000 finishes at once while one
        // at 7000 scans again.
        long timeOut = 0L;
        YA2Debug.print("authTime : " + authTime);
        YA2Debug.print("currTime : " + currTime);

        // 첫 지문 인증 -> 지문 인식 진행
        if (authTime == 0L) {
            // A stored time of 0 means no success has been recorded yet, so a scan is required.
            YA2Debug.print("First finger authentication");
            // 지문 인식 실행
            auth.startAuthentication(fingerprintManager, cryptoObject);
        }
        // 타임아웃 이내 재인증 -> 바로 성공 처리
        else if (authTime + timeOut > currTime) {
            // Skips the scan entirely and returns RESULT_OK without touching the sensor.
            YA2Debug.print("Re-authentication within timeout");
            finishAuthentication();
        }
        // 타임아웃이 지난 경우
        else {
            YA2Debug.print("Re-authentication after timeout");
            // 지문 인식 실행
            auth.startAuthentication(fingerprintManager, cryptoObject);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the key generated just
     * before; any failure is rethrown unchecked, so the method never returns false.
     */
    private boolean initCipher()
    {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("FingerPrintKey",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException
                | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e)
        {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Common success exit; the zero transition suppresses the closing animation, matching the
     * other exits.
     */
    final void finishAuthentication() {
        setResult(RESULT_OK);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Back press reports RESULT_CANCELED, distinct from RESULT_FIRST_USER, which is used when
     * scanning fails or is impossible.
     */
    @Override
    public void onBackPressed() {
        // 취소됨을 알려서 오류 리턴
        setResult(RESULT_CANCELED);
        overridePendingTransition(0, 0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON            // 활성 화면 계속 유지
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED            // 잠금 화면 위에 표시
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);             // 화면 켜기

        // An unrecognised image type keeps the translucent layout set as the default just below.
        int fingerprintImageType = YA2LocalFinger.getFingerprintImageType();
        int fingerprintLayoutId = R.layout.ya2_activity_fingerprint_translucent;

        switch (fingerprintImageType) {
            case YA2LocalFinger.FINGERPRINT_IMAGE_TYPE_TRANSLUCENT:
                fingerprintLayoutId = R.layout.ya2_activity_fingerprint_translucent;
                break;
            case YA2LocalFinger.FINGERPRINT_IMAGE_TYPE_BLUE:
                fingerprintLayoutId = R.layout.ya2_activity_fingerprint_blue;
                break;
            case YA2LocalFinger.FINGERPRINT_IMAGE_TYPE_WHITE:
                fingerprintLayoutId = R.layout.ya2_activity_fingerprint_white;
                break;
        }

        setContentView(fingerprintLayoutId);

        YA2Debug.print("##### YA2FingerPrintActivity onCreate #####");

        // Kept so the anonymous listener below can reach the activity for resources and toasts.
        activityContext = this;

        //액티비티의 응답 부분
        callback = new FingerprintListener() {
            @Override
            public void onSuccess() {
                // The success time is stored before finishing, and startFingerprintAuth reads it
                // back as authTime on the next launch.
                YA2DataBase.writeFingerAuthenticationTime();
                finishAuthentication();
            }

            @Override
            public void onMessage(String errString) {
                YA2CustomToast.showDefault(activityContext, errString, true);
            }

            @Override
            public void onNoMatch() {
                // 지문 불일치
                String msg = activityContext.getResources().getString(R.string.ya2_finger_no_match);
                YA2CustomToast.showError(activityContext, msg,true);
            }

            @Override
            public void onClose() {
                // Used both for device problems found in startFingerprintAuth and for errors,
                // lockout or too many retries reported through the callback.
                setResult(RESULT_FIRST_USER);
                overridePendingTransition(0, 0);
                finish();
            }

            @Override
            public void onRetry() {
                restartCount++;
                YA2Debug.print("mRestartCount : " + restartCount);

                // Retries 1 through 10 start a new scan; the eleventh cancellation closes with
                // RESULT_FIRST_USER.
                if (restartCount > 10) {
                    onClose();
                    return;
                }
                startFingerprintAuth();
            }
        };

        // Starts the first attempt; later attempts come only from onRetry.
        startFingerprintAuth();
    }

    /**
     * Contract between FingerprintAuthCallback and this activity; each method stands for one kind
     * of scan outcome.
     */
    interface FingerprintListener {
        //인증 성공
        void onSuccess();

        //인증 중 일때 안내메세지
        void onMessage(String errString);

        //지문이 일치하지 않을 때
        void onNoMatch();

        // 인증 에러로 액티비티를 종료하는 경우
        void onClose();

        // 인증이 취소되어 다시 시작해야 하는 경우
        void onRetry();
    }
}
