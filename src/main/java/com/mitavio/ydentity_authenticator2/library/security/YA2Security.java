/*
 * Maps a required authentication mode to a result code. It returns 0 when the device can serve
 * that mode, and otherwise a PIN-blocked or security-fail code.
 */
package com.mitavio.ydentity_authenticator2.library.security;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;

public class YA2Security implements YA2ErrorCode {

    /**
     * Modes are matched by equality, not as bit flags. NONE_FINGER (4) passes here exactly like
     * NONE.
     */
    public  static final int REQUIRED_AUTH_NONE                = 0;
    public  static final int REQUIRED_AUTH_FINGER              = 1;
    public  static final int REQUIRED_AUTH_PIN                 = 2;
    public  static final int REQUIRED_AUTH_NONE_FINGER         = 4;

    public static int checkAuthentication(Context context, int requiredAuth) {
        switch ( requiredAuth ) {
            case REQUIRED_AUTH_NONE:
            case REQUIRED_AUTH_NONE_FINGER:
                return 0;

            // PIN mode needs the database initialised before it is queried. It passes only when a
            // PIN is set and that PIN is not blocked.
            case REQUIRED_AUTH_PIN:
                YA2DataBase.init(context);
                if(YA2DataBase.isPinSet()) {
                    // PIN이 설정되었으면
                    if(YA2DataBase.isPinBlock()) {
                        // PIN이 Block되었으면 에러
                        return YA2ErrorBase_PinBlocked;
                    }
                } else {
                    return YA2ErrorBase_SecurityFail;
                }
                return 0;

            case REQUIRED_AUTH_FINGER:
                // Fingerprint mode passes when the system service exists and at least one
                // fingerprint is enrolled.
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService( Context.FINGERPRINT_SERVICE );

                // Check whether fingerprints are enrolled on the device
                if( fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints() ) {
                    return 0;
                } else {
                    return YA2ErrorBase_SecurityFail;
                }
        }

        // Any other value, such as 3, ends here with security-fail.
        return YA2ErrorBase_SecurityFail;
    }
}
