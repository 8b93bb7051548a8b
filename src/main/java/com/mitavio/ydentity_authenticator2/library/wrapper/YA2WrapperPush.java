package com.mitavio.ydentity_authenticator2.library.wrapper;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.wrapper.conn.ServerRequestTask;

import org.json.JSONObject;

/**
 * Context and callback are static, so only the most recent call's callback gets results, including
 * results of earlier requests still running.
 */
public class YA2WrapperPush {

    static public Context mContext;
    static public YA2WrapperPushCallback mCallback;

    /**
     * With a null callback nothing is reported and no request is sent; a null context gives -103
     * and a missing argument gives -105.
     */
    static public void registration(Context context, final String urlString, String username, String serviceCode, String authToken, String pushToken, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        // Stored before validation so reportError can reach the caller.
        mCallback = callback;

        if (context == null) {
            reportError(-103, null);
            return;
        }

        // For the -103 case, mContext still holds whatever an earlier call left there, and
        // reportError uses it for the message text.
        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (authToken == null || authToken.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (pushToken == null || pushToken.length() == 0) {
            reportError(-105, null);
            return;
        }

        // Must run before getDeviceId is read.
        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject file = new JSONObject();
            file.put("username", username);
            file.put("serviceCode", serviceCode);
            file.put("deviceId", YA2DataBase.getDeviceId());
            file.put("authToken", authToken);
            file.put("pushToken", pushToken);

            // deviceModel is the manufacturer with its first letter capitalized plus the model,
            // e.g. "abc" and "M1" give "Abc M1".
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // A one-character manufacturer is left as it is.
            if (manufacturer != null && manufacturer.length() > 1) {
                manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
            }
            if (model == null) model = "";
            // When the manufacturer equals the model ignoring case, only the model is sent, so the
            // name does not appear twice.
            if (manufacturer == null || manufacturer.toLowerCase().equals(model.toLowerCase())) {
                manufacturer = model;
            } else {
                manufacturer = manufacturer + " " + model;
            }

            file.put("deviceModel", manufacturer);
            input = file.toString();
        } catch (Exception e) {
            reportError(-105, null);
            return;
        }

        ServerRequestTask percent = new ServerRequestTask(new ServerRequestTask.ResultListener() {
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

        // The request runs asynchronously; this method returns before either callback fires.
        percent.execute(urlString + "/webauthn/push/reg", input);
    }


    /**
     * Reports success only when the server's deviceList contains this device's id.
     */
    static public void checkRegistration(Context context, final String urlString, String username, String serviceCode, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(-103, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(-105, null);
            return;
        }

        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject file = new JSONObject();
            file.put("username", username);
            file.put("serviceCode", serviceCode);
            input = file.toString();
            YA2Debug.print("content : " + input);
        } catch (Exception e) {
            reportError(-105, null);
            return;
        }

        ServerRequestTask percent = new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onSuccess(String output) {
                YA2Debug.print("output : " + output);
                try {
                    JsonParser cryptoParser = new JsonParser();
                    JsonObject cryptoDevice = (JsonObject) cryptoParser.parse(output);
                    JsonArray array = cryptoDevice.getAsJsonArray("deviceList");
                    YA2Debug.print("array.size() : " + array.size());

                    String myDeviceId = YA2DataBase.getDeviceId();
                    YA2Debug.print("deviceId : " + myDeviceId);
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = (JsonObject) array.get(i);
                        YA2Debug.print("obj : " + obj.get("deviceId"));

                        // The first matching entry ends the search; further entries are not
                        // checked.
                        if (myDeviceId.equals(obj.get("deviceId").getAsString())) {
                            if (mCallback != null) {
                                mCallback.success();
                            }

                            return;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure or missing field is only logged and then ends in -115, just
                    // like when no device matches.
                    YA2Debug.print("Exception occurred : " + e.getMessage());
                }

                // this device is not in the registered device list
                reportError(-115, null);
            }

            @Override
            public void onError(int errorCode, String optionalErrorMessage) {
                reportError(errorCode, optionalErrorMessage);
            }
        });

        percent.execute(urlString + "/webauthn/push/check", input);
    }

    static public void deregistration(Context context, final String urlString, String username, String serviceCode, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(-103, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(-105, null);
            return;
        }

        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject file = new JSONObject();
            file.put("username", username);
            file.put("serviceCode", serviceCode);
            file.put("deviceId", YA2DataBase.getDeviceId());
            input = file.toString();
            YA2Debug.print("content : " + input);
        } catch (Exception e) {
            reportError(-105, null);
            return;
        }

        ServerRequestTask percent = new ServerRequestTask(new ServerRequestTask.ResultListener() {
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

        percent.execute(urlString + "/webauthn/push/dereg", input);
    }

    /**
     * When userCancel is true, authToken may be empty and is not sent; authenticationIdentifier is
     * sent as "challenge".
     */
    static public void setAuthToken(Context context, final String urlString, String username, String serviceCode, String authenticationIdentifier, String authToken, boolean userCancel, YA2WrapperPushCallback callback) {
        if (callback == null) {
            return;
        }

        mCallback = callback;

        if (context == null) {
            reportError(-103, null);
            return;
        }

        mContext = context;

        if (urlString == null || urlString.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(-105, null);
            return;
        }

        if (authenticationIdentifier == null || authenticationIdentifier.length() == 0) {
            reportError(-105, null);
            return;
        }

        // An authToken is required only when the user did not cancel.
        if (!userCancel && (authToken == null || authToken.length() == 0)) {
            reportError(-105, null);
            return;
        }

        YA2DataBase.init(mContext);

        String input = null;
        try {
            JSONObject file = new JSONObject();
            file.put("username", username);
            file.put("serviceCode", serviceCode);
            file.put("deviceId", YA2DataBase.getDeviceId());
            file.put("challenge", authenticationIdentifier);
            if (!userCancel) {
                file.put("authToken", authToken);
            }
            file.put("userCancel", userCancel);
            input = file.toString();
        } catch (Exception e) {
            reportError(-105, null);
            return;
        }

        ServerRequestTask percent = new ServerRequestTask(new ServerRequestTask.ResultListener() {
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

        percent.execute(urlString + "/webauthn/push/authtoken/set", input);
    }

    /**
     * The server's message takes precedence over the local text looked up for the code.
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
