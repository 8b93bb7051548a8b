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

public class YA2LocalPIN implements YA2ErrorCode {

    private static Context appContext = null;

    public final static int PIN_IMAGE_TYPE_BLUE = 1;
    public final static int PIN_IMAGE_TYPE_WHITE = 2;
    private static int imageType = PIN_IMAGE_TYPE_BLUE;

    // static method area
    /**
     * (blocking)
     * pin is registered?
     *
     * @param context Application context.
     * @return Pin is registered or not.
     *   true : enable
     *   false : disable
     */
    public static boolean isSet (Context context) {

        // initialize
        YA2DataBase.init(context);

        // Runs after init so the database is open before it is read.
        return YA2DataBase.isPinSet();
    }

    /**
     * (activity)
     * pin set process.
     * You can check to YA2LocalCallback if you want to know result.
     *
     * @param context Application context.
     * @param pinLength Pin data length. (4 / 6 / 8)
     * @param pinCount Pin count. (min : 3, max : 10)
     * @param callback It get the result.
     */
    public static void set (Context context, int pinLength, int pinCount, YA2LocalCallback callback) {

        // step (1) : callback
        if (callback == null) return;
        // Stored first so every later failure can be reported through returnError; a null callback
        // returns silently.
        YA2LocalProcessActivity.setCallback(callback);

        // step (2) : context
        if (context == null) {
            returnError(YA2ErrorBase_ContextIsNull);
            return;
        }
        // Held statically for message lookup in returnError; overwritten by each call.
        appContext = context;

        // step (3) : api check
        if (!CryptoUtil.isMarshmallowOrNewer()) {
            returnError(YA2ErrorBase_InvalidOSVersion);
            return;
        }

        // step (4) : initialize
        YA2DataBase.init(appContext);

        // step (5) : parameter check
        if (pinLength != 4 && pinLength != 6 && pinLength != 8) {
            returnError(YA2ErrorBase_InvalidPinLength);
            return;
        }
        // Inclusive range 3 to 10: 3 and 10 pass, 2 or 11 report -119.
        if (3 > pinCount || pinCount > 10) {
            returnError(YA2ErrorBase_InvalidPinRetryCount);
            return;
        }

        // step (6) : start local process activity
        Intent i = new Intent(appContext, YA2LocalProcessActivity.class);
        // 200 selects pin registration; length and count travel as extras for the activity to
        // read.
        i.putExtra("requestLocalType", 200);
        i.putExtra("requestLocalPinLength", pinLength);
        i.putExtra("requestLocalPinCount", pinCount);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }

    /**
     * (blocking)
     * pin is blocked?
     *
     * @param context Application context.
     * @return Pin is blocked or not.
     *   true : blocked
     *   false : not blocked
     */
    public static boolean isBlock (Context context) {

        YA2DataBase.init(context);

        // Database must be initialized first, hence the init above.
        return YA2DataBase.isPinBlock();
    }

    /**
     * (blocking)
     * Unblock pin
     *
     * @param context Application context.
     * @return Always true.
     */
    public static boolean unblock (Context context) {

        YA2DataBase.init(context);

        // Unblocking is done by re-enabling the pin; true is returned regardless of the database
        // outcome.
        YA2DataBase.setPinEnable();

        return true;
    }

    /**
     * (blocking)
     * Delete pin
     *
     * @param context Application context.
     * @return Always true.
     */
    public static boolean delete (Context context) {

        YA2DataBase.init(context);

        // Returns true whatever deletePin does, so callers cannot detect a failed delete here.
        YA2DataBase.deletePin();

        return true;
    }

    /**
     * (activity)
     * pin check process.
     * You can check to YA2LocalCallback if you want to know result.
     *
     * @param context Application context.
     * @param callback It get the result.
     */
    public static void verify (Context context, YA2LocalCallback callback) {

        // step (1) : callback
        if (callback == null) return;
        YA2LocalProcessActivity.setCallback(callback);

        // step (2) : context
        if (context == null) {
            returnError(YA2ErrorBase_ContextIsNull);
            return;
        }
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
                appContext, YA2Security.REQUIRED_AUTH_PIN);
        if (errorCode != 0) {
            returnError(errorCode);
            return;
        }

        // step (6) : start local process activity
        Intent i = new Intent(appContext, YA2LocalProcessActivity.class);
        // 201 selects pin verification; the outcome reaches the callback stored in step (1).
        i.putExtra("requestLocalType", 201);
        // Needed when appContext is not an activity, since starting from it otherwise fails.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }

    /**
     * (blocking)
     * Get pin image type
     *
     * @return get pin image type.
     */
    public static int getPinImageType () {

        return imageType;
    }

    /**
     * (blocking)
     * Set pin image type
     *
     * @param type is blue / white image. (default : blue)
     */
    public static void setPinImageType (int type) {

        // Translucent (0) is not valid for pin; unknown values leave imageType unchanged.
        switch (type) {
            case PIN_IMAGE_TYPE_BLUE:
            case PIN_IMAGE_TYPE_WHITE:
                break;
            default:
                return;
        }

        imageType = type;
    }

    private static void returnError (int errorCode) {

        YA2LocalCallback callback;
        // Relies on the callback stored by set or verify; if none is stored, the error is not
        // reported.
        if ((callback = YA2LocalProcessActivity.getCallback()) == null) return;

        YA2Debug.print("returnLocalError code : " + errorCode);
        callback.error(errorCode, ErrorMessages.getErrorMessage(appContext, errorCode));
    }
}
