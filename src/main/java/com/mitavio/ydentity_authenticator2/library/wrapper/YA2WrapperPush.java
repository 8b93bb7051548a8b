/*
 * Sends push-authentication requests (registration, registration check, deregistration and
 * auth-token submission) to a server as JSON through ServerRequestTask, and reports each outcome
 * to a YA2WrapperPushCallback. Every public method first stores its callback, and then its
 * context, in the shared static fields. Input validation errors and the later listener results
 * therefore go to whichever callback was stored last, so a newer call replaces the callback that
 * earlier pending requests will use. Each method builds a JSON body, sends it to urlString plus a
 * fixed path, and routes failures through reportError.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.wrapper.conn.ServerRequestTask;

import org.json.JSONObject;

public class YA2WrapperPush {

    /**
     * Shared by all requests; reportError uses it to look up localized messages. It is assigned
     * only after the null check, so a ContextIsNull error is resolved with whatever context a
     * previous call left here.
     */
    static public Context mContext;
    /**
     * Read by every listener at the time a result arrives, not when the request was made.
     */
    static public YA2WrapperPushCallback mCallback;

    /**
     * A null callback makes the call a silent no-op with nothing sent. Each remaining argument
     * must be non-null and non-empty, or InvalidInput is reported and no request is made.
     */
    static public void registration(Context context, final String urlString, String username, String serviceCode, String authToken, String pushToken, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(YA2ErrorCode.YA2ErrorBase_ContextIsNull, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (authToken == null || authToken.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (pushToken == null || pushToken.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        // Initialised before building the body because the device id is read from the database.
        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("serviceCode", serviceCode);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            jsonObject.put("authToken", authToken);
            jsonObject.put("pushToken", pushToken);

            // Builds deviceModel from manufacturer and model, e.g. "acme" and "X1" give "Acme X1".
            // When the two match ignoring case, only the model is used. A one-letter manufacturer
            // is not capitalised.
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            if (manufacturer != null && manufacturer.length() > 1) {
                manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
            }
            if (model == null) model = "";
            if (manufacturer == null || manufacturer.toLowerCase().equals(model.toLowerCase())) {
                manufacturer = model;
            } else {
                manufacturer = manufacturer + " " + model;
            }

            jsonObject.put("deviceModel", manufacturer);
            input = jsonObject.toString();
        } catch (Exception e) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        ServerRequestTask task = new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onSuccess(String output) {
                YA2Debug.print("output : " + output);

                if (mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onError(int errorCode, String optionalErrorMessage) {
                reportError(errorCode, optionalErrorMessage);
            }
        });

        task.execute(urlString + "/webauthn/push/reg", input);
    }


    /**
     * Sends only username and serviceCode. Success is reported only if the returned deviceList
     * contains an entry whose deviceId equals this device's stored id.
     */
    static public void checkRegistration(Context context, final String urlString, String username, String serviceCode, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(YA2ErrorCode.YA2ErrorBase_ContextIsNull, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("serviceCode", serviceCode);
            input = jsonObject.toString();
            YA2Debug.print("content : " + input);
        } catch (Exception e) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        ServerRequestTask task = new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onSuccess(String output) {
                YA2Debug.print("output : " + output);
                try {
                    JsonParser parser = new JsonParser();
                    // Any exception while parsing is caught and falls through to NotRegistered.
                    // This covers a body that is not an object, a missing deviceList, an entry
                    // without deviceId, or a null stored id.
                    JsonObject response = (JsonObject) parser.parse(output);
                    JsonArray array = response.getAsJsonArray("deviceList");
                    YA2Debug.print("array.size() : " + array.size());

                    String myDeviceId = YA2DataBase.getDeviceId();
                    YA2Debug.print("deviceId : " + myDeviceId);
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = (JsonObject) array.get(i);
                        YA2Debug.print("obj : " + obj.get("deviceId"));

                        if (myDeviceId.equals(obj.get("deviceId").getAsString())) {
                            if (mCallback != null) {
                                mCallback.success();
                            }

                            return;
                        }
                    }
                } catch (Exception e) {
                    YA2Debug.print("Exception occurred : " + e.getMessage());
                }

                // this device is not in the registered device list
                reportError(YA2ErrorCode.YA2ErrorBase_NotRegistered, null);
            }

            @Override
            public void onError(int errorCode, String optionalErrorMessage) {
                reportError(errorCode, optionalErrorMessage);
            }
        });

        task.execute(urlString + "/webauthn/push/check", input);
    }

    /**
     * Sends the stored device id with username and serviceCode. Success is reported for any
     * successful response regardless of its body.
     */
    static public void deregistration(Context context, final String urlString, String username, String serviceCode, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(YA2ErrorCode.YA2ErrorBase_ContextIsNull, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("serviceCode", serviceCode);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            input = jsonObject.toString();
            YA2Debug.print("content : " + input);
        } catch (Exception e) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        ServerRequestTask task = new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onSuccess(String output) {
                YA2Debug.print("output : " + output);

                if (mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onError(int errorCode, String optionalErrorMessage) {
                reportError(errorCode, optionalErrorMessage);
            }
        });

        task.execute(urlString + "/webauthn/push/dereg", input);
    }

    /**
     * authenticationIdentifier is sent under the key "challenge". authToken is required and
     * included only when userCancel is false; on cancel the body carries userCancel=true and no
     * token.
     */
    static public void setAuthToken(Context context, final String urlString, String username, String serviceCode, String authenticationIdentifier, String authToken, boolean userCancel, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(YA2ErrorCode.YA2ErrorBase_ContextIsNull, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (authenticationIdentifier == null || authenticationIdentifier.length() == 0) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (!userCancel && (authToken == null || authToken.length() == 0)) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("serviceCode", serviceCode);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            jsonObject.put("challenge", authenticationIdentifier);
            if (!userCancel) {
                jsonObject.put("authToken", authToken);
            }
            jsonObject.put("userCancel", userCancel);
            input = jsonObject.toString();
        } catch (Exception e) {
            reportError(YA2ErrorCode.YA2ErrorBase_InvalidInput, null);
            return;
        }

        ServerRequestTask task = new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onSuccess(String output) {
                YA2Debug.print("output : " + output);

                if (mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onError(int errorCode, String optionalErrorMessage) {
                reportError(errorCode, optionalErrorMessage);
            }
        });

        task.execute(urlString + "/webauthn/push/authtoken/set", input);
    }

    /**
     * Does nothing when no callback is stored. A message from the server or task takes precedence;
     * otherwise the text comes from ErrorMessages for the code and the stored context.
     */
    private static void reportError(int errorCode, String optionalErrorMessage) {
        if (mCallback == null) {
            return;
        }

        String message = (optionalErrorMessage != null) ?
                optionalErrorMessage : ErrorMessages.getErrorMessage(mContext, errorCode);
        mCallback.error(errorCode, message);
    }
}
