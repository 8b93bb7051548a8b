/*
 * Stand-in for the Naver login SDK's NaverIdLoginSDK, not the real SDK (sign-in services are not
 * rebuilt here). The start or a test sets the device's Naver account with setSignedInAccount; with
 * none, authenticate reports a failure. As the real SDK's login screen does, authenticate reports on
 * the main thread after it has returned.
 */
package com.navercorp.nid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.navercorp.nid.oauth.NidOAuthBehavior;
import com.navercorp.nid.oauth.NidOAuthErrorCode;
import com.navercorp.nid.oauth.OAuthLoginCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

public class NaverIdLoginSDK {

    public static final NaverIdLoginSDK INSTANCE = new NaverIdLoginSDK();

    private static String signedInToken;
    private static NidProfileResponse signedInProfile;

    /** Token of the current login; null when logged out. */
    private String accessToken;
    private NidOAuthErrorCode lastErrorCode = NidOAuthErrorCode.NONE;
    private String lastErrorDescription = "";

    private NaverIdLoginSDK() {
    }

    /** Host side: the token a login gives and the profile the API answers (null token: no account). */
    public static void setSignedInAccount(String accessToken, NidProfileResponse profile) {
        signedInToken = accessToken;
        signedInProfile = profile;
    }

    /** Stand-in's own: the profile answered for the current login, null when logged out. */
    public NidProfileResponse getProfileResponse() {
        return accessToken == null ? null : signedInProfile;
    }

    // Logging, client registration and login behaviour are not modelled.
    public void showDevelopersLog(boolean show) {
    }

    public void initialize(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void setBehavior(NidOAuthBehavior behavior) {
    }

    public void authenticate(Context context, OAuthLoginCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> report(callback));
    }

    private void report(OAuthLoginCallback callback) {
        if (signedInToken == null) {
            lastErrorCode = NidOAuthErrorCode.CLIENT_USER_CANCEL;
            lastErrorDescription = "no Naver account";
            callback.onFailure(-1, lastErrorDescription);
            return;
        }
        accessToken = signedInToken;
        lastErrorCode = NidOAuthErrorCode.NONE;
        lastErrorDescription = "";
        callback.onSuccess();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public NidOAuthErrorCode getLastErrorCode() {
        return lastErrorCode;
    }

    public String getLastErrorDescription() {
        return lastErrorDescription;
    }

    public void logout() {
        accessToken = null;
    }
}
