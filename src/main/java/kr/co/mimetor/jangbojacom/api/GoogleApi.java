package kr.co.mimetor.jangbojacom.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.utils.Global;

/**
 * 구글 Api를 담고 있는 클래스
 */
public class GoogleApi {

    /**
     * 메인 엑티비티
     */
    private BaseActivity activity;

    /**
     * 메인 엑티비티의 Context
     */
    private Context mContext;

    /**
     * 구글 로그인 클라이언트
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * 구글 Api를 담고 있는 클래스
     *
     * @param activity         메인 엑티비티
     * @param mContext         메인 엑티비티의 Context
     */
    public GoogleApi(BaseActivity activity, Context mContext) {
        this.activity = activity;
        this.mContext = mContext;
    }

    /**
     * Google SDK Login 초기화
     */
    public void initLogin() {
        // The ID token is requested for the web client key in google_web_key, together with the
        // email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_web_key))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

        // The result arrives in the activity's onActivityResult under Global.ACTIVITY_GOOGLE.
        // mContext must be an Activity, or the cast throws ClassCastException.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ((Activity)mContext).startActivityForResult(signInIntent, Global.ACTIVITY_GOOGLE);
    }
}
