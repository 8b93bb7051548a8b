/*
 * Stand-in for the Kakao login SDK v2's UserApiClient, not the real SDK (sign-in services are not
 * rebuilt here). The start or a test sets the device's Kakao account and KakaoTalk state with
 * setSignedInAccount and setKakaoTalk; with no account, login reports an error. Callbacks run at
 * once, on the calling thread.
 */
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {

    private static final UserApiClient instance = new UserApiClient();

    private static User signedInUser;
    private static OAuthToken signedInToken;
    private static boolean kakaoTalkInstalled;
    private static boolean kakaoTalkConnected;

    /** Token of the current login; null when logged out. */
    private OAuthToken token;

    public static UserApiClient getInstance() {
        return instance;
    }

    /** Host side: the Kakao account of this device and the token its login gives (null: none). */
    public static void setSignedInAccount(User user, OAuthToken token) {
        signedInUser = user;
        signedInToken = token;
    }

    /** Host side: whether KakaoTalk is installed, and whether it is connected to the account. */
    public static void setKakaoTalk(boolean installed, boolean connected) {
        kakaoTalkInstalled = installed;
        kakaoTalkConnected = connected;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return kakaoTalkInstalled;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (!kakaoTalkInstalled) {
            callback.invoke(null, new IllegalStateException("KakaoTalk is not installed"));
        } else if (!kakaoTalkConnected) {
            callback.invoke(null, new IllegalStateException("KakaoTalk is installed but not connected to a Kakao account"));
        } else {
            loginWithKakaoAccount(context, callback);
        }
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (signedInUser == null || signedInToken == null) {
            callback.invoke(null, new IllegalStateException("Kakao login cancelled: no account"));
            return;
        }
        token = signedInToken;
        callback.invoke(token, null);
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        if (token == null) {
            callback.invoke(null, new IllegalStateException("Kakao token not found"));
        } else {
            callback.invoke(signedInUser, null);
        }
    }

    public void logout(Function1<? super Throwable, Unit> callback) {
        if (token == null) {
            callback.invoke(new IllegalStateException("Kakao token not found"));
        } else {
            token = null;
            callback.invoke(null);
        }
    }
}
