/*
 * Runs four server-backed authenticator flows: registration, deregistration, registration check
 * and authentication. Each public method validates its arguments, stores the context and callback
 * in shared static fields, initialises the local database and posts a JSON body to the check
 * endpoint through ServerRequestTask. Each later step runs inside the previous task's listener.
 * Registration and authentication then fetch options, hand them to YA2Client and post its output
 * to a result endpoint. Every outcome goes through reportError or reportSuccess, which read the
 * static callback. A flow started before another finishes therefore redirects the earlier flow's
 * result to the newer callback.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

import android.content.Context;

import com.google.gson.Gson;
import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.client.YA2Client;
import com.mitavio.ydentity_authenticator2.library.client.YA2ClientCallback;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.wrapper.conn.ServerRequestTask;
import com.mitavio.ydentity_authenticator2.library.wrapper.conn.YA2WrapperReceiveData;

import org.json.JSONObject;

public class YA2WrapperClient implements YA2ErrorCode {
    /**
     * Shared by all flows and set only after a non-null check. reportError reads it to resolve
     * message texts and to compute the facet id.
     */
    public static Context mContext;
    /**
     * Replaced at the start of every flow, before any validation, so even the first input error
     * reaches the caller that started this flow.
     */
    public static YA2WrapperClientCallback mCallback;

    /**
     * Delivers an error to the stored callback, or drops it when none is set. A null errorMsg is
     * replaced by the text ErrorMessages gives for the code.
     */
    private static void reportError(int errorCode, String errorMsg) {
        if (mCallback == null)
            return;

        if (errorMsg == null)
            errorMsg = ErrorMessages.getErrorMessage(mContext, errorCode);

        // Only an internal server error whose message equals this text exactly is rewritten. Its
        // code becomes NotEnrolledFacetId and the app's facet id is appended in brackets, as
        // "<message> - [android:apk-key-hash:...]", or "[null]" when getFacetId fails.
        if (errorCode == YA2ErrorConnection_ServerInternal && "Can't find facet id".equals(errorMsg)) {
            // get facet Id and report
            errorCode = YA2ErrorBase_NotEnrolledFacetId;
            String facetId = CryptoUtil.getFacetId(mContext);
            errorMsg = ErrorMessages.getErrorMessage(mContext, YA2ErrorBase_NotEnrolledFacetId) + " - [" + facetId + "]";
        }

        mCallback.error(errorCode, errorMsg);
        return;
    }

    /**
     * Success carries the device id read from the local database. A token is passed only by
     * authentication; the other flows pass null.
     */
    private static void reportSuccess(String deviceId, String authToken) {
        if (mCallback != null) {
            mCallback.success(deviceId, authToken);
        }
    }

    /*-----------------------------------------------------------------------------------------------------------
    | 인증장치 등록
    |
    | 전달인자
    |   mContext           : 응용프로그램의 Context
    |   baseUrl            : FIDO 서버 URL
    |   username           : 사용자 아이디
    |   serviceCode        : 추가하고자 하는 서비스 코드
    |   authenticationType : 인증장치에서 사용하는 인증 수단
    |   callback           : 응용프로그램의 Callback 객체  (success, error)
    -------------------------------------------------------------------------------------------------------------*/
    public static void registration(final Context mContext, final String baseUrl,
                                    final String username, final String serviceCode,
                                    final int authenticationType, final YA2WrapperClientCallback callback) {
        // Without a callback nothing can be reported, so the call returns silently.
        if (callback == null)
            return;
        // Stored before the context check, so that ContextIsNull can still be reported to this
        // caller.
        YA2WrapperClient.mCallback = callback;

        // Checked before assignment, so a null context never replaces the stored one.
        if (mContext == null) {
            reportError(YA2ErrorBase_ContextIsNull, null);
            return;
        }
        YA2WrapperClient.mContext = mContext;

        // Empty strings are rejected like null, and each failure stops the flow with InvalidInput.
        if (baseUrl == null || baseUrl.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // The database must be initialised before getDeviceId is read for the request bodies.
        YA2DataBase.init(YA2WrapperClient.mContext);

        //------------------------------------------------------------------------
        // 1. check registration
        //------------------------------------------------------------------------
        String urlString;
        String content;

        // Step 1 posts username, deviceId and serviceCode to the check endpoint. The server's
        // answer decides whether registration may go ahead.
        urlString = baseUrl + "/webauthn/authnr/check";
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("username", username);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            jsonObject.put("serviceCode", serviceCode);

            content = jsonObject.toString();
            YA2Debug.print("content : " + content);
        } catch (Exception e) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // The check result is read inversely here. An error response means the authenticator is
        // not registered, so registration continues; a success means it already is.
        new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onError(int error, String errorMsg) {
                // A connection failure is the only error that stops the flow. Every other error
                // code, including server errors, is taken to mean not registered.
                if (error == YA2ErrorConnection_ConnectFail) {
                    reportError(error, errorMsg);
                    return;
                }

                // 등록이안되어 있으므로 등록 진행
                //------------------------------------------------------------------------
                // 2. get attestation options
                //------------------------------------------------------------------------
                String optionsUrlString = baseUrl + "/webauthn/attestation/options";
                // Step 2 requests creation options with displayName set to username,
                // cross-platform attachment, preferred user verification and direct attestation,
                // plus deviceId and serviceCode.
                String attestationContent;
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("username", username);
                    jsonObject.put("displayName", username);

                    JSONObject authenticatorSelection = new JSONObject();
                    authenticatorSelection.put("authenticatorAttachment", "cross-platform"); // platform | cross-platform
                    authenticatorSelection.put("userVerification", "preferred");
                    jsonObject.put("authenticatorSelection", authenticatorSelection);
                    jsonObject.put("attestation", "direct");

                    jsonObject.put("deviceId", YA2DataBase.getDeviceId());
                    jsonObject.put("serviceCode", serviceCode);
                    // The server is told FINGER when NONE_FINGER is passed, while YA2Client below
                    // still receives the original value.
                    if (authenticationType == YA2Security.REQUIRED_AUTH_NONE_FINGER)
                        jsonObject.put("authenticationType", YA2Security.REQUIRED_AUTH_FINGER);
                    else
                        jsonObject.put("authenticationType", authenticationType);

                    attestationContent = jsonObject.toString();
                    YA2Debug.print("attestationContent : " + attestationContent);
                } catch (Exception e) {
                    reportError(YA2ErrorBase_InvalidInput, null);
                    return;
                }

                // Errors from the options request are passed to reportError unchanged.
                new ServerRequestTask(new ServerRequestTask.ResultListener() {
                    @Override
                    public void onError(int error, String error_message) {
                        // Both code and server message pass through, so reportError's facet-id
                        // rewrite can apply here.
                        reportError(error, error_message);
                    }

                    @Override
                    public void onSuccess(String attestationOptionsResult) {
                        // Bridges YA2Client's result to step 3. Its errors go straight to
                        // reportError.
                        YA2ClientCallback resultListener = new YA2ClientCallback() {
                            @Override
                            public void error(int errorCode, String errorMsg) {
                                reportError(errorCode, errorMsg);
                            }

                            @Override
                            public void success(String uafMessage) {
                                String resultUrlString = baseUrl + "/webauthn/attestation/result";
                                // Step 3 posts the credential message produced by YA2Client, as
                                // is, to the attestation result endpoint.
                                new ServerRequestTask(new ServerRequestTask.ResultListener() {
                                    @Override
                                    public void onError(int error, String error_message) {
                                        reportError(error, error_message);
                                    }

                                    @Override
                                    public void onSuccess(String attestationResult) {
                                        YA2Debug.print("Attestation Result output : " + attestationResult);
                                        // Any success response completes registration. Its body is
                                        // only logged, and the token reported is null.
                                        reportSuccess(YA2DataBase.getDeviceId(), null);
                                    }
                                }).execute(resultUrlString, uafMessage);
                            }
                        };

                        String rawUafMessage = attestationOptionsResult;
                        YA2Debug.print("Attestation Option output : " + rawUafMessage);

                        // YA2_Client_MakeCredential receives the server's options text unparsed,
                        // together with the base URL and the caller's original authentication
                        // type.
                        YA2Client.YA2_Client_MakeCredential(YA2WrapperClient.mContext, baseUrl, rawUafMessage, authenticationType, resultListener);
                    }
                }).execute(optionsUrlString, attestationContent);
            }

            // A successful check means the device is already registered for this user and service,
            // so the flow ends with AlreadyRegistered.
            @Override
            public void onSuccess(String response) {
                // 등록되어 있으므로 오류
                reportError(YA2ErrorBase_AlreadyRegistered, null);
            }

        }).execute(urlString, content);
    }

    /*-----------------------------------------------------------------------------------------------------------
    | 인증장치 등록 해제
    |
    | 전달인자
    |   mContext    : 응용프로그램의 Context
    |   baseUrl     : FIDO 서버 URL
    |   username    : 사용자 아이디
    |   serviceCode : 등록해제하고자 하는 서비스 코드
    |   callback    : 응용프로그램의 Callback 객체  (success, error)
    ---------------------------------------------------------------------- */
    public static void deregistration(final Context mContext, final String baseUrl,
                                      final String username, final String serviceCode,
                                      final YA2WrapperClientCallback callback) {
        // Validation matches registration: a missing callback returns silently, then a null
        // context or empty arguments are reported.
        if (callback == null)
            return;
        YA2WrapperClient.mCallback = callback;

        if (mContext == null) {
            reportError(YA2ErrorBase_ContextIsNull, null);
            return;
        }
        YA2WrapperClient.mContext = mContext;

        if (baseUrl == null || baseUrl.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // Initialised before the device id is read for both request bodies.
        YA2DataBase.init(YA2WrapperClient.mContext);

        //------------------------------------------------------------------------
        // 1. check registration
        //------------------------------------------------------------------------
        String urlString;
        String content;
        urlString = baseUrl + "/webauthn/authnr/check";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            jsonObject.put("serviceCode", serviceCode);

            content = jsonObject.toString();
            YA2Debug.print("content : " + content);

        } catch (Exception e) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // Here the check is read directly: a success means registered and leads on to step 2.
        new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onError(int error, String errorMsg) {
                // A connection failure is reported with its own code and message. Any other error
                // becomes NotRegistered, and the server's message is dropped.
                if (error == YA2ErrorConnection_ConnectFail) {
                    reportError(error, errorMsg);
                    return;
                }
                reportError(YA2ErrorBase_NotRegistered, null);
            }

            @Override
            public void onSuccess(String response) {
                // 등록되어 있음
                //------------------------------------------------------------------------
                // 2. deregister
                //------------------------------------------------------------------------
                String deregUrlString;
                String deregContent;
                // Step 2 posts the same username, deviceId and serviceCode fields to the
                // deregistration endpoint.
                deregUrlString = baseUrl + "/webauthn/authnr/dereg";
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", username);
                    jsonObject.put("deviceId", YA2DataBase.getDeviceId());
                    jsonObject.put("serviceCode", serviceCode);

                    deregContent = jsonObject.toString();
                    YA2Debug.print("deregContent : " + deregContent);

                } catch (Exception e) {
                    reportError(YA2ErrorBase_InvalidInput, null);
                    return;
                }

                new ServerRequestTask(new ServerRequestTask.ResultListener() {

                    @Override
                    public void onError(int error, String error_message) {
                        reportError(error, error_message);
                    }

                    @Override
                    public void onSuccess(String deregResult) {
                        // Any success response counts, and its body is not read. The device id
                        // comes from the local database and the token is null.
                        reportSuccess(YA2DataBase.getDeviceId(), null);
                    }
                }).execute(deregUrlString, deregContent);
            }
        }).execute(urlString, content);

    }

    /*-----------------------------------------------------------------------------------------------------------
    | 인증장치 등록 체크
    |   - 서버에서 에러가 발생하지 않으면 등록된 것임
    |
    | 전달인자
    |   mContext    : 응용프로그램의 Context
    |   baseUrl     : FIDO 서버 URL
    |   username    : 사용자 아이디
    |   serviceCode : 확인하고자 하는 서비스 코드
    |   callback    : 응용프로그램의 Callback 객체  (success, error)
    ---------------------------------------------------------------------- */
    public static void checkRegistration(final Context mContext, final String baseUrl,
                                         final String username, final String serviceCode,
                                         final YA2WrapperClientCallback callback) {
        // Same validation as the other flows; no transaction text or authentication type is taken.
        if (callback == null)
            return;
        YA2WrapperClient.mCallback = callback;

        if (mContext == null) {
            reportError(YA2ErrorBase_ContextIsNull, null);
            return;
        }
        YA2WrapperClient.mContext = mContext;

        if (baseUrl == null || baseUrl.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        YA2DataBase.init(YA2WrapperClient.mContext);

        //------------------------------------------------------------------------
        // 1. check registration
        //------------------------------------------------------------------------
        String urlString;
        String content;
        urlString = baseUrl + "/webauthn/authnr/check";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            jsonObject.put("serviceCode", serviceCode);

            content = jsonObject.toString();
            YA2Debug.print("content : " + content);

        } catch (Exception e) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // Only the check request is made, so the whole flow is one round trip.
        new ServerRequestTask(new ServerRequestTask.ResultListener() {
            @Override
            public void onError(int error, String errorMsg) {
                // Connection failures keep their own code; every other error is reported as
                // NotRegistered.
                if (error == YA2ErrorConnection_ConnectFail) {
                    reportError(error, errorMsg);
                    return;
                }
                reportError(YA2ErrorBase_NotRegistered, null);
            }

            // Success reports the local device id with a null token, without reading the response
            // body.
            @Override
            public void onSuccess(String response) {
                // 등록되어 있음
                reportSuccess(YA2DataBase.getDeviceId(), null);
            }

        }).execute(urlString, content);
    }

    /*-----------------------------------------------------------------------------------------------------------
    | 사용자 인증
    |
    | 전달인자
    |   mContext           : 응용프로그램의 Context
    |   baseUrl            : FIDO 서버 URL
    |   username           : 사용자 아이디
    |   serviceCode        : 인증하고자 하는 서비스 코드
    |   txAuthText         : 인증시 트랜잭션 텍스트
    |   authenticationType : 인증장치에서 사용하는 인증 수단
    |   callback           : 응용프로그램의 Callback 객체   (success, error)
    ------------------------------------------------------------------- */
    public static void authentication(final Context mContext, final String baseUrl,
                                      final String username, final String serviceCode,
                                      final String txAuthText,
                                      final int authenticationType, final YA2WrapperClientCallback callback) {
        if (callback == null)
            return;
        YA2WrapperClient.mCallback = callback;

        if (mContext == null) {
            reportError(YA2ErrorBase_ContextIsNull, null);
            return;
        }
        YA2WrapperClient.mContext = mContext;

        if (baseUrl == null || baseUrl.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (username == null || username.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        if (serviceCode == null || serviceCode.length() == 0) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // txAuthText may be null, which skips the transaction extension. Text longer than 1800
        // characters, e.g. 1801, stops the flow with TransactionTooLong before any request.
        if (txAuthText != null && txAuthText.length() > 1800) {
            reportError(YA2ErrorBase_TransactionTooLong, null);
            return;
        }

        // Initialised before getDeviceId is used in the check and options bodies.
        YA2DataBase.init(YA2WrapperClient.mContext);

        //------------------------------------------------------------------------
        // 1. check registration
        //------------------------------------------------------------------------
        String urlString;
        String checkContent;
        urlString = baseUrl + "/webauthn/authnr/check";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("deviceId", YA2DataBase.getDeviceId());
            jsonObject.put("serviceCode", serviceCode);

            checkContent = jsonObject.toString();
            YA2Debug.print("content : " + checkContent);

        } catch (Exception e) {
            reportError(YA2ErrorBase_InvalidInput, null);
            return;
        }

        // Built first and executed at the end of the method. Only a successful check leads on to
        // the assertion steps.
        ServerRequestTask.ResultListener checkRegistrationListner = new ServerRequestTask.ResultListener() {
            @Override
            public void onError(int error, String errorMsg) {
                if (error == YA2ErrorConnection_ConnectFail) {
                    reportError(error, errorMsg);
                    return;
                }
                reportError(YA2ErrorBase_NotRegistered, null);
            }

            @Override
            public void onSuccess(String response) {
                //------------------------------------------------------------------------
                // 2. get assertion options
                //------------------------------------------------------------------------
                String assertionUrlString;
                String assertionContent;
                assertionUrlString = baseUrl + "/webauthn/assertion/options";

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", username);
                    // Requests userVerification required. The txAuthText insertion below searches
                    // the server's reply for exactly this field and value.
                    jsonObject.put("userVerification", "required"); // required | preferred | discouraged
                    jsonObject.put("deviceId", YA2DataBase.getDeviceId());
                    jsonObject.put("serviceCode", serviceCode);
                    // As in registration, NONE_FINGER is sent as FINGER, while YA2Client gets the
                    // original type.
                    if (authenticationType == YA2Security.REQUIRED_AUTH_NONE_FINGER)
                        jsonObject.put("authenticationType", YA2Security.REQUIRED_AUTH_FINGER);
                    else
                        jsonObject.put("authenticationType", authenticationType);

                    assertionContent = jsonObject.toString();
                    YA2Debug.print("assertionContent : " + assertionContent);
                } catch (Exception e) {
                    reportError(YA2ErrorBase_InvalidInput, null);
                    return;
                }

                new ServerRequestTask(new ServerRequestTask.ResultListener() {
                    // Errors from the options request pass through unchanged.
                    @Override
                    public void onError(int error, String error_message) {
                        reportError(error, error_message);
                    }

                    @Override
                    public void onSuccess(String assertionOptionsResult) {
                        // Bridges YA2Client's assertion output to step 3, the assertion result
                        // endpoint.
                        YA2ClientCallback resultListener = new YA2ClientCallback() {
                            @Override
                            public void error(int errorCode, String errorMsg) {
                                reportError(errorCode, errorMsg);
                            }

                            @Override
                            public void success(String assertionResult) {
                                String assertionResultUrlString = baseUrl + "/webauthn/assertion/result";
                                new ServerRequestTask(new ServerRequestTask.ResultListener() {
                                    @Override
                                    public void onError(int error, String error_message) {
                                        reportError(error, error_message);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        YA2Debug.print("Assertion Result output : " + result);
                                        Gson gson = new Gson();
                                        // The response is parsed into YA2WrapperReceiveData.
                                        // status and errorMsg are only logged, so success is
                                        // reported whatever they hold, and authToken may be null.
                                        YA2WrapperReceiveData receiveData = gson.fromJson(result, YA2WrapperReceiveData.class);
                                        String authToken = receiveData.getAuthToken();

                                        YA2Debug.print("status    : " + receiveData.getStatus());
                                        YA2Debug.print("errorMsg  : " + receiveData.getErrorMsg());
                                        YA2Debug.print("authToken : " + (authToken != null ? "received" : "null"));

                                        // The device id comes from the local database, not from
                                        // the server response.
                                        reportSuccess(YA2DataBase.getDeviceId(), authToken);
                                    }
                                }).execute(assertionResultUrlString, assertionResult);
                            }
                        };

                        // The options response is used as raw text, without JSON parsing.
                        String rawUafMessage = assertionOptionsResult;
                        YA2Debug.print("Assertion Option output : " + rawUafMessage);

                        // insert the txAuthSimple extension after the userVerification entry
                        String sRawUafMessage = rawUafMessage;
                        // The extension is added by text replacement on the options JSON. Every
                        // exact occurrence of "userVerification":"required", with no spaces gets
                        // an extensions object appended after it. For txAuthText Pay 10 the text
                        // becomes "userVerification":"required","extensions": {"txAuthSimple":"Pay
                        // 10"},. If the server writes the field with other spacing, or last
                        // without a comma, the message passes unchanged.
                        if (txAuthText != null) {
                            String txAuthSeb = "\"userVerification\":\"required\",";
                            // JSONObject.quote wraps the text in quotes and escapes characters
                            // such as quotes and backslashes, so the inserted value keeps the JSON
                            // valid.
                            String txAuthSebNew = txAuthSeb + "\"extensions\": {\"txAuthSimple\":" + JSONObject.quote(txAuthText) + "},";
                            sRawUafMessage = rawUafMessage.replace(txAuthSeb, txAuthSebNew);
                        }

                        // GetAssertion receives the possibly extended options and the caller's
                        // original authentication type.
                        YA2Client.YA2_Client_GetAssertion(YA2WrapperClient.mContext, baseUrl, sRawUafMessage, authenticationType, resultListener);

                    }
                }).execute(assertionUrlString, assertionContent);

            }
        };

        // Starts step 1; every later step runs from the listeners.
        new ServerRequestTask(checkRegistrationListner).execute(urlString, checkContent);
    }

}
