/*
 * Signs a user in with Naver and passes their profile on through the shared BaseActivity.
 * initNaverLogin sets up the SDK with the client ID, secret and display name, starts
 * authentication with naverLoginCb and resets the stored SnsData. On success the callback saves
 * the access token and calls the profile API. For result code "00" it fills SnsData and either
 * sends the ID and token to the main WebView's naverLoginKeyUpdate script or calls checkJoin.
 */
package kr.co.mimetor.jangbojacom.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.oauth.NidOAuthBehavior;
import com.navercorp.nid.oauth.NidOAuthLogin;
import com.navercorp.nid.oauth.OAuthLoginCallback;
import com.navercorp.nid.profile.NidProfileCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.custom.SnsData;
import kr.co.mimetor.jangbojacom.utils.Global;

/**
 * 네이버 Api를 담고 있는 클래스
 */
public class NaverApi {

    /**
     * 메인 엑티비티
     */
    private BaseActivity activity;

    /**
     * 메인 엑티비티의 Context
     */
    private Context mContext;

    /**
     * SnsData를 담은 클래스
     */
    private SnsData snsData;

    /**
     * 네이버 EP ID
     */
    private static String OAUTH_CLIENT_ID = "YOUR_NAVER_CLIENT_ID";

    /**
     * 네이버 로그인 클라이언트 이름
     */
    private static String OAUTH_CLIENT_NAME = "네이버 아이디로 로그인";

    /**
     * 네이버 SECRET
     */
    private static String OAUTH_CLIENT_SECRET = "YOUR_NAVER_CLIENT_SECRET";

    /**
     * 네이버 Api를 담고 있는 클래스
     *
     * @param activity         메인 엑티비티
     * @param mContext         메인 엑티비티의 Context
     */
    public NaverApi(BaseActivity activity, Context mContext) {
        // One SnsData built with "naver" is kept for the object's life and reused by every login.
        snsData = new SnsData("naver");

        this.activity = activity;
        this.mContext = mContext;
    }

    /**
     * Naver SDK Login 초기화
     */
    public void initNaverLogin() {
        NaverIdLoginSDK.INSTANCE.showDevelopersLog(true);
        NaverIdLoginSDK.INSTANCE.initialize(activity, OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, OAUTH_CLIENT_NAME);
        NaverIdLoginSDK.INSTANCE.setBehavior(NidOAuthBehavior.DEFAULT);
        NaverIdLoginSDK.INSTANCE.authenticate(activity, naverLoginCb);

        snsData.initData();
    }

    /**
     * 네이버 로그인 컨트롤
     */
    private OAuthLoginCallback naverLoginCb = new OAuthLoginCallback() {
        public void onSuccess() {
            // The token is stored before the profile call, so it is already in SnsData when the
            // key-update script reads snsData.snsToken.
            snsData.setTokenData(NaverIdLoginSDK.INSTANCE.getAccessToken());

            NidOAuthLogin nidOAuthLogin = new NidOAuthLogin();
            nidOAuthLogin.callProfileApi(new NidProfileCallback<NidProfileResponse>() {
                @Override
                public void onSuccess(NidProfileResponse result) {
                    // Only result code "00" is taken as a usable profile; any other code goes to
                    // the fallback branch below.
                    if (result.getResultCode().equals("00")) {

                        snsData.setData(result.getProfile().getId(), result.getProfile().getName(), result.getProfile().getMobile(), result.getProfile().getEmail());

                        if (activity.naverLoginKeyUpdate) {
                            activity.loadUrlWebViewMain("javascript:naverLoginKeyUpdate('" + snsData.id + "','" + snsData.snsToken + "')");

                            activity.naverLoginKeyUpdate = false;
                        } else {
                            activity.checkJoin(snsData);
                        }
                    } else {
                        // During auto-login a failed profile clears the flag and reloads the main
                        // page; otherwise the user sees a message.
                        if (activity.boolSnsAutoLogin) {
                            activity.boolSnsAutoLogin = false;

                            activity.loadUrlWebViewMain(Global.MAIN_URL);
                        } else {
                            Toast.makeText(mContext, "네이버의 키값을 가져오지 못했습니다. 네이버 아이디를 확인해주세요.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                @Override
                public void onFailure(int errorCode, String errorDesc) {
                    // The message is built from the SDK's last recorded error code and
                    // description, not from the errorCode and errorDesc parameters.
                    String errCode = NaverIdLoginSDK.INSTANCE.getLastErrorCode().getCode();
                    String errDesc = NaverIdLoginSDK.INSTANCE.getLastErrorDescription();
                    Toast.makeText(mContext, "errorCode:" + errCode + ", errorDesc:" + errDesc, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onError(int errorCode, String errorDesc) {
                    // Errors are handled like failures and show the same message.
                    onFailure(errorCode, errorDesc);
                }
            });
        }
        @Override
        public void onFailure(int httpStatus, String message) {
            String errCode = NaverIdLoginSDK.INSTANCE.getLastErrorCode().getCode();
            String errDesc = NaverIdLoginSDK.INSTANCE.getLastErrorDescription();
            Toast.makeText(mContext, "errorCode:" + errCode + ", errorDesc:" + errDesc, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(int errorCode, String message) {
            // As in the profile callback, errors reuse onFailure.
            onFailure(errorCode, message);
        }
    };

    /**
     * 네이버 로그 아웃
     */
    public void logout() {
        // Only the Naver SDK session is ended; SnsData and the activity flags are left unchanged.
        Log.e("Jangboja", "naver logout");
        NaverIdLoginSDK.INSTANCE.logout();
    }
}
