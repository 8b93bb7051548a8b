package com.mitavio.ydentity_authenticator2.library.local;

import android.content.Context;
import android.content.Intent;

import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2LocalProcessActivity;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

public class YA2LocalFinger implements YA2ErrorCode {

    private static Context appContext = null;

    public final static int FINGERPRINT_IMAGE_TYPE_TRANSLUCENT = 0;
    public final static int FINGERPRINT_IMAGE_TYPE_BLUE = 1;
    public final static int FINGERPRINT_IMAGE_TYPE_WHITE = 2;
    private static int imageType = FINGERPRINT_IMAGE_TYPE_TRANSLUCENT;

    // static method area
    /**
     * (blocking)
     * fingerprint is registered?
     *
     * @param context Application context.
     * @return Fingerprint is registered or not.
     *   true : enable
     *   false : disable
     */
    public static boolean isSet (Context context) {

        // Any nonzero result code reads as not set.
        return YA2Security.checkAuthentication(context, YA2Security.REQUIRED_AUTH_FINGER) == 0;
    }

    /**
     * (activity)
     * Finger Authentication Process.
     * You can check to YA2LocalCallback if you want to know result.
     *
     * @param context Application context.
     * @param callback It get the result.
     */
    public static void verify (Context context, YA2LocalCallback callback) {

        // step (1) : callback
        if (callback == null) return;
        // The callback is stored before the other checks so returnError can reach it. A null
        // callback ends the call with no report at all.
        YA2LocalProcessActivity.setCallback(callback);

        // step (2) : context
        if (context == null) {
            returnError(YA2ErrorBase_ContextIsNull);
            return;
        }
        // Kept statically so returnError can look up messages; each call replaces the previous
        // context.
        appContext = context;

        // step (3) : api check
        if (!CryptoUtil.isMarshmallowOrNewer()) {
            returnError(YA2ErrorBase_InvalidOSVersion);
            return;
        }

        // step (4) : initialize
        YA2DataBase.init(appContext);

        // step (5) : security check
        int errorCode = YA2Security.checkAuthentication(
                appContext, YA2Security.REQUIRED_AUTH_FINGER);
        if (errorCode != 0) {
            returnError(errorCode);
            return;
        }

        // step (6) : start local process activity
        Intent i = new Intent(appContext, YA2LocalProcessActivity.class);
        // 202 asks the process activity for fingerprint verification; the result arrives on the
        // stored callback.
        i.putExtra("requestLocalType", 202);
        // Required because appContext may be an application context, which cannot start an
        // activity without a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }

    /**
     * (blocking)
     * Get fingerprint image type
     *
     * @return get fingerprint image type.
     */
    public static int getFingerprintImageType () {

        return imageType;
    }

    /**
     * (blocking)
     * Set fingerprint image type
     *
     * @param type is translucent / blue / white image. (default : translucent)
     */
    public static void setFingerprintImageType (int type) {

        // Unknown values are ignored and the previous image type stays in place.
        switch (type) {
            case FINGERPRINT_IMAGE_TYPE_TRANSLUCENT:
            case FINGERPRINT_IMAGE_TYPE_BLUE:
            case FINGERPRINT_IMAGE_TYPE_WHITE:
                break;
            default:
                return;
        }

        imageType = type;
    }

    private static void returnError (int errorCode) {

        YA2LocalCallback callback;
        // Uses the callback stored by the caller; with none stored, the error is dropped silently.
        if ((callback = YA2LocalProcessActivity.getCallback()) == null) return;

        YA2Debug.print("returnLocalError code : " + errorCode);
        callback.error(errorCode, ErrorMessages.getErrorMessage(appContext, errorCode));
    }
}
