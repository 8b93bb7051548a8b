/*
 * Signs a user in with Kakao, fetches their profile and passes it on through the shared
 * BaseActivity. initLogin resets the stored SnsData and starts login through the KakaoTalk app
 * when available, or else through a Kakao account; both report to the same callback. Given a
 * token, the callback saves it, requests the profile, normalizes the phone number and fills
 * SnsData. It then either sends the ID and token to the main WebView's kakaoLoginKeyUpdate script
 * or calls checkJoin.
 */
package kr.co.mimetor.jangbojacom.api;

import android.content.Context;
import android.util.Log;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.custom.SnsData;

/**
 * 카카오 Api를 담고 있는 클래스
 */
public class KakaoApi {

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
     * 카카오 Api를 담고 있는 클래스
     *
     * @param activity         메인 엑티비티
     * @param mContext         메인 엑티비티의 Context
     */
    public KakaoApi(BaseActivity activity, Context mContext) {
        // One SnsData built with "kakao" is kept for the object's life and reused by every login;
        // initLogin resets it before each attempt.
        snsData = new SnsData("kakao");

        this.activity = activity;
        this.mContext = mContext;
    }

    /**
     * Kakao SDK Login 초기화
     */
    public void initLogin() {
        snsData.initData();

        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(mContext)) {
            UserApiClient.getInstance().loginWithKakaoTalk(mContext, callback);
        } else {
            UserApiClient.getInstance().loginWithKakaoAccount(mContext, callback);
        }
    }

    /**
     * 카카오 로그인 결과 처리
     */
    private Function2<OAuthToken, Throwable, Unit> callback = new Function2<OAuthToken, Throwable, Unit>() {
        @Override
        public Unit invoke(OAuthToken oAuthToken, Throwable throwable) {
            // The profile lookup runs only when a token arrived; the throwable check below runs on
            // every call, with or without a token.
            if (oAuthToken != null) {
                snsData.setTokenData(oAuthToken.getAccessToken());

                UserApiClient.getInstance().me(new Function2<User, Throwable, Unit>() {
                    @Override
                    public Unit invoke(com.kakao.sdk.user.model.User user, Throwable throwable) {
                        if (throwable == null && user != null) {
                            String phone = user.getKakaoAccount().getPhoneNumber();
                            // Stays empty when the number cannot be parsed or has no national
                            // part, and the empty value is still passed to setData.
                            String phoneNumber = "";
                            try {
                                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(mContext);
                                // Parsing with region "KR" accepts both local and international
                                // forms. The national number is a long, so its leading zero is
                                // lost: "+82 10-1234-5678" and "010-1234-5678" both give
                                // 1012345678, a 10-digit string that the check below turns back
                                // into "01012345678".
                                Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phone, "KR");
                                if (numberProto.hasNationalNumber()) {
                                    phoneNumber = numberProto.getNationalNumber() + "";

                                    if (!phoneNumber.startsWith("0") && (phoneNumber.length() == 9 || phoneNumber.length() == 10)) {
                                        phoneNumber = "0" + phoneNumber;
                                    }
                                }
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                            }

                            snsData.setData(user.getId() + "", user.getKakaoAccount().getName(), phoneNumber, user.getKakaoAccount().getEmail());

                            // The key-update flag is cleared only after the script call, so only
                            // the following login goes to checkJoin.
                            if (activity.kakaoLoginKeyUpdate) {
                                activity.loadUrlWebViewMain("javascript:kakaoLoginKeyUpdate('" + snsData.id + "','" + snsData.snsToken + "')");

                                activity.kakaoLoginKeyUpdate = false;
                            } else {
                                activity.checkJoin(snsData);
                            }
                        }
                        return null;
                    }
                });
            }

            if (throwable != null) {
                Log.e("KakaoApi", "callback throwable msg => " + throwable.getLocalizedMessage());

                String errorMessage = throwable.getLocalizedMessage();
                // When KakaoTalk is installed but not connected, login is retried through a Kakao
                // account with this same callback, so the profile flow still runs if that
                // succeeds.
                if (errorMessage.startsWith("KakaoTalk is installed but not connected")) {
                    UserApiClient.getInstance().loginWithKakaoAccount(mContext, callback);
                }
            } else {
                Log.e("KakaoApi", "callback throwable => null");
            }
            return null;
        }
    };

    /**
     * Kakao 로그 아웃
     */
    public void logout() {
        Log.e("Jangboja", "kakao logout");
        // Only the outcome is logged; no SnsData or activity flag is reset here.
        UserApiClient.getInstance().logout(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {

                if (throwable != null) {
                    Log.e("KakaoApi", "logout throwable => " + throwable.getLocalizedMessage());
                } else {
                    Log.e("KakaoApi", "logout throwable => null");
                }
                return null;
            }
        });
    }
}
