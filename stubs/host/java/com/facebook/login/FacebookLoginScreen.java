package com.facebook.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Facebook's login screen (FacebookActivity: the sign-in service's own UI; not the real one). The host
 * sets the account signed in to Facebook on the device; answer() then hands the activity that asked for a login
 * the result the real screen gives when that account accepts: an access token with the permissions asked for.
 */
public final class FacebookLoginScreen {
    private static String userId;
    private static String accessToken;

    private FacebookLoginScreen() {
    }

    /** Host side: the device's Facebook account and the access token the service issues it. */
    public static void setSignedInAccount(String id, String token) {
        userId = id;
        accessToken = token;
    }

    /** Plays the login screen that the activity started for result: the signed-in account accepts. */
    public static void answer(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken(accessToken, request.getApplicationId(), userId, request.getPermissions(),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }
}
