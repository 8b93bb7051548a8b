/*
 * Turns an integer error code into a message for display. Codes at or below -1000 go to the native
 * library for its English text. Every other code is matched against the YA2ErrorCode constants and
 * resolved to an Android string resource through the given Context, so the text follows the app's
 * resources. Any code with no matching case, including positive ones, yields the invalid-code
 * resource string, and a null context short-circuits with a fixed English message before either
 * path is taken.
 */
package com.mitavio.ydentity_authenticator2.library;

import android.content.Context;
import android.content.res.Resources;

/**
 * Implements YA2ErrorCode only so its constants can serve unqualified as case labels below; it
 * holds no state and its single member is static.
 */
public final class ErrorMessages implements YA2ErrorCode {

    /**
     * Returns a non-null string in every path: the null-context text, the native message or a
     * resource string. For example -108 reaches the PinFail case and returns ya2_error_pin_fail,
     * while -103 (ContextIsNull) has no case and falls through to ya2_error_invalid_code.
     */
    public static String getErrorMessage(Context context, int errCode) {

        String result = "";

        // This check runs before the native branch, so even a native-range code such as -1005 gets
        // the fixed text when context is null.
        if (context == null) {
            return "Get error message fail : context is null";
        }

        if (errCode <= -1000) {
            // Codes at or below -1000 are described by the native library
            result = YA2Native.YA2_GetErrorMsg_Eng(errCode);
        }
        else {
            // Resources are fetched only for codes above -1000, a range that holds every constant
            // in YA2ErrorCode (-102 to -302).
            Resources resources = context.getResources();
            switch (errCode) {
                case YA2ErrorBase_InputIsNull:
                    result = resources.getString(R.string.ya2_error_input_null);
                    break;
                case YA2ErrorBase_InvalidOSVersion:
                    result = resources.getString(R.string.ya2_error_invalid_os);
                    break;
                case YA2ErrorBase_InvalidInput:
                    result = resources.getString(R.string.ya2_error_invalid_input);
                    break;
                case YA2ErrorBase_ResetDBFail:
                    result = resources.getString(R.string.ya2_error_reset_db_fail);
                    break;
                case YA2ErrorBase_FingerFail:
                    result = resources.getString(R.string.ya2_error_finger_fail);
                    break;
                case YA2ErrorBase_PinFail:
                    result = resources.getString(R.string.ya2_error_pin_fail);
                    break;
                case YA2ErrorBase_PinRegFail:
                    result = resources.getString(R.string.ya2_error_pin_reg_fail);
                    break;
                case YA2ErrorBase_UserCancel:
                    result = resources.getString(R.string.ya2_error_user_cancel);
                    break;
                case YA2ErrorBase_InvalidPushIntent:
                    result = resources.getString(R.string.ya2_error_invalid_push_intent);
                    break;
                case YA2ErrorBase_SecurityFail:
                    result = resources.getString(R.string.ya2_error_security_fail);
                    break;
                case YA2ErrorBase_InvalidPinLength:
                    result = resources.getString(R.string.ya2_error_invalid_pin_length);
                    break;
                case YA2ErrorBase_PinBlocked:
                    result = resources.getString(R.string.ya2_error_pin_blocked);
                    break;
                case YA2ErrorBase_NotRegistered:
                    result = resources.getString(R.string.ya2_error_not_registered);
                    break;
                case YA2ErrorBase_AlreadyRegistered:
                    result = resources.getString(R.string.ya2_error_already_registered);
                    break;
                case YA2ErrorBase_TransactionTooLong:
                    result = resources.getString(R.string.ya2_error_transaction_too_long);
                    break;
                case YA2ErrorBase_NotEnrolledFacetId:
                    result = resources.getString(R.string.ya2_error_not_enrolled_facet_id);
                    break;
                case YA2ErrorBase_InvalidPinRetryCount:
                    result = resources.getString(R.string.ya2_error_invalid_pin_retry_count);
                    break;
                case YA2ErrorBase_Unknown:
                    result = resources.getString(R.string.ya2_error_unknown);
                    break;
                case YA2ErrorConnection_ConnectFail:
                    result = resources.getString(R.string.ya2_error_connect_fail);
                    break;
                case YA2ErrorConnection_ServerInternal:
                    result = resources.getString(R.string.ya2_error_server_internal);
                    break;
                case YA2ErrorNative_General:
                    result = resources.getString(R.string.ya2_error_native_general);
                    break;
                case YA2ErrorNative_ExceptionOccurred:
                    result = resources.getString(R.string.ya2_error_native_exception);
                    break;
                // Covers values such as 0, 5 or -150, which match no constant.
                default:
                    result = resources.getString(R.string.ya2_error_invalid_code);
                    break;
            }
        }

        return result;
    }
}
