package com.mitavio.ydentity_authenticator2.library.client;

import android.content.Context;
import android.content.Intent;

import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.activity.process.YA2ClientProcessActivity;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

public class YA2Client implements YA2ErrorCode {

    private static Context context;

    /**
     * WebAuthn Make Credential
     * if required user verification failed then process stops here and returns error response.
     * @param appContext Your application context.
     * @param txInfo request input for the operation.
     * @param reqAuthflag which authentication should be used.
     * @param callback returned error to your app, if error occurred.
     */
    public static void YA2_Client_MakeCredential(Context appContext, String rpId, String txInfo, int reqAuthflag, YA2ClientCallback callback) {
        if (callback == null)
            return;

        // Stored before any check so that sendClientError can deliver errors to this caller.
        YA2ClientProcessActivity.setCallback(callback);

        if (appContext == null) {
            sendClientError(YA2ErrorBase_ContextIsNull);
            return;
        } else {
            // Static and replaced by each call; sendClientError reads it for the message text.
            context = appContext;
        }

        if (!CryptoUtil.isMarshmallowOrNewer()) {
            sendClientError(YA2ErrorBase_InvalidOSVersion);
            return;
        }

        // Both are required; empty strings are accepted here.
        if (rpId == null || txInfo == null) {
            sendClientError(YA2ErrorBase_InputIsNull);
            return;
        }

        YA2DataBase.init(context);

        int errCode = YA2Security.checkAuthentication(context, reqAuthflag);
        if (errCode != 0) {
            sendClientError(errCode);
            return;
        }

        if (reqAuthflag == YA2Security.REQUIRED_AUTH_NONE || reqAuthflag == YA2Security.REQUIRED_AUTH_NONE_FINGER) {

            YA2ClientProcessActivity client = new YA2ClientProcessActivity();

            client.start(context, rpId, txInfo, 600);
            return;
        }

        Intent intent = new Intent(context, YA2ClientProcessActivity.class);
        intent.putExtra("processType", 600);
        intent.putExtra("requiredAuth", reqAuthflag);
        intent.putExtra("mUrl", rpId);
        intent.putExtra("input", txInfo);
        // Needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * WebAuthn Get Assertion
     * if required user verification failed then process stops here and returns error response.
     * @param appContext Your application context.
     * @param txInfo request input for the operation.
     * @param reqAuthflag which authentication should be used.
     * @param callback returned error to your app, if error occurred.
     */
    public static void YA2_Client_GetAssertion(Context appContext, String rpId, String txInfo, int reqAuthflag, YA2ClientCallback callback) {
        if (callback == null)
            return;

        YA2ClientProcessActivity.setCallback(callback);

        if (appContext == null) {
            // callback error
            sendClientError(YA2ErrorBase_ContextIsNull);
            return;
        } else {
            context = appContext;
        }

        if (!CryptoUtil.isMarshmallowOrNewer()) {
            // callback error
            sendClientError(YA2ErrorBase_InvalidOSVersion);
            return;
        }

        if (rpId == null || txInfo == null) {
            // callback error
            sendClientError(YA2ErrorBase_InputIsNull);
            return;
        }

        YA2DataBase.init(context);

        int errCode = YA2Security.checkAuthentication(context, reqAuthflag);
        if (errCode != 0) {
            // callback error
            sendClientError(errCode);
            return;
        }

        // Flags 0 and 4 skip the activity launch and run through a directly created instance.
        if (reqAuthflag == YA2Security.REQUIRED_AUTH_NONE || reqAuthflag == YA2Security.REQUIRED_AUTH_NONE_FINGER) {

            YA2ClientProcessActivity client = new YA2ClientProcessActivity();

            client.start(context, rpId, txInfo, 700);
            return;
        }

        Intent intent = new Intent(context, YA2ClientProcessActivity.class);
        intent.putExtra("processType", 700);
        intent.putExtra("requiredAuth", reqAuthflag);
        intent.putExtra("mUrl", rpId);
        intent.putExtra("input", txInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        YA2Debug.print("$$$$$$$$$$$$$$$$$$$$  before startActivity");

        context.startActivity(intent);
    }


    /**
     * Sends errCode with its text from ErrorMessages; nothing is sent when no callback is
     * registered.
     */
    private static void sendClientError(int errCode) {
        YA2ClientCallback callback = YA2ClientProcessActivity.getCallback();
        if (callback == null)
            return;

        YA2Debug.print("returnClientError code : " + errCode);

        callback.error(errCode, ErrorMessages.getErrorMessage(context, errCode));
    }
}
