/*
 * Signs a user in with Facebook and hands the Facebook user ID to the shared BaseActivity, whose
 * flags decide what happens next. When a current access token already exists, its ID is used at
 * once; otherwise a login is started and a Graph "me" request fetches the ID asynchronously. Both
 * paths end in one of three outcomes, checked in order: a key-update JavaScript call into the main
 * WebView, an SNS auto-login through loginProcess, or a fast-login JavaScript call with autoType
 * set to "facebook".
 */
package kr.co.mimetor.jangbojacom.api;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.utils.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Api를 담고 있는 클래스
 */
public class FacebookApi {

    /**
     * 메인 엑티비티
     */
    private BaseActivity activity;

    /**
     * 메인 엑티비티의 Context
     */
    private Context mContext;

    /**
     * Facebook Api를 담고 있는 클래스
     *
     * @param activity         메인 엑티비티
     * @param mContext         메인 엑티비티의 Context
     */
    public FacebookApi(BaseActivity activity, Context mContext) {
        this.activity = activity;
        this.mContext = mContext;
    }

    /**
     * 장보자 권한
     */
    private List<String> permissionNeeds = Arrays.asList("public_profile");

    /**
     * Facebook SDK Login 초기화
     */
    public void initLogin() {
        // A non-null current token means the user is already signed in, so no login screen is
        // shown and that token's user ID is reused directly.
        if (AccessToken.getCurrentAccessToken() != null) {
            // Each flag is cleared before it is acted on, so it works only once and the next call
            // falls through to the later branches.
            if (activity.faceBookLoginKeyUpdate) {
                activity.faceBookLoginKeyUpdate = false;

                activity.loadUrlWebViewMain("javascript:faceBookLoginKeyUpdate('" + AccessToken.getCurrentAccessToken().getUserId() + "')");
            } else if (activity.boolSnsAutoLogin) {
                activity.boolSnsAutoLogin = false;

                // The empty first argument and the "|SNSLOGIN" suffix mark an SNS login keyed by
                // the Facebook ID; for ID 123 the second argument is "123|SNSLOGIN".
                activity.loginProcess("", AccessToken.getCurrentAccessToken().getUserId() + "|SNSLOGIN");
            } else {
                activity.autoType = "facebook";

                activity.loadUrlWebViewMain("javascript:appFastLogin('" + AccessToken.getCurrentAccessToken().getUserId() + "')");
            }
        } else {

            activity.facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);

            LoginButton loginButton = activity.findViewById(R.id.btnLoginFacebook);

            loginButton.registerCallback(activity.facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The login result carries only a token, so a "me" request for the id and name
                    // fields is sent to get the user ID; the branches below run in onCompleted,
                    // after initLogin has returned.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                String id = (String) response.getJSONObject().get("id"); //facebook user

                                if (activity.faceBookLoginKeyUpdate) {
                                    activity.faceBookLoginKeyUpdate = false;

                                    activity.loadUrlWebViewMain("javascript:faceBookLoginKeyUpdate('" + id + "')");
                                } else if (activity.boolSnsAutoLogin) {
                                    activity.boolSnsAutoLogin = false;

                                    activity.loginProcess("", id + "|SNSLOGIN");
                                } else {
                                    activity.autoType = "facebook";

                                    activity.loadUrlWebViewMain("javascript:appFastLogin('" + id + "')");
                                }
                            } catch (JSONException e) {
                                // If the ID cannot be read during auto-login, the flag is cleared
                                // and the main page is reloaded instead of showing a message.
                                if (activity.boolSnsAutoLogin) {
                                    activity.boolSnsAutoLogin = false;

                                    activity.loadUrlWebViewMain(Global.MAIN_URL);
                                } else {
                                    Toast.makeText(mContext, "페이스북의 키값을 가져오지 못했습니다. 페이스북 아이디를 확인해주세요.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                // A cancelled login does nothing and leaves every flag as it was.
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException exception) {
                    Toast.makeText(mContext, exception.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
