/*
 * Tests the main activity's logins through Naver, Kakao, Facebook and Google against test versions
 * of each sign-in library and the Host test server. A test sets up each account in setUp or in its
 * own body, then launches the activity, follows an app: URL or stored auto-login settings, and
 * checks the script or form post the main WebView was given. Members whose SNS id the server links
 * to an account get appFastLogin or an autoLogin post, a new Kakao user's profile goes to the
 * page, and the :update forms send keys to the page without asking the server about membership.
 */
package kr.co.mimetor.jangbojacom.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.FacebookLoginScreen;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;
import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.profile.data.NidProfile;
import com.navercorp.nid.profile.data.NidProfileResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;
import stubs.webview.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {
    private MainActivity activity;
    private WebView main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        AccessToken.setCurrentAccessToken(null);
        kakaoAccount(4242L);
        UserApiClient.setKakaoTalk(false, false);
        NaverIdLoginSDK.setSignedInAccount("naver-token",
                new NidProfileResponse("00", new NidProfile("naver-9", "이네이버", "010-9876-5432", "n@example.com")));
    }

    private static void kakaoAccount(long id) {
        UserApiClient.setSignedInAccount(new User(id, new Account("김카카오", "k@example.com", "+82 10-1234-5678")), new OAuthToken("kakao-token"));
    }

    /**
     * Stored settings are written before the activity is built so that it finds an auto-login type
     * when it starts; a second launch in one test builds a new activity on the same settings.
     */
    private void launch(String autoType) {
        if (autoType != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("localSetting", Context.MODE_PRIVATE).edit()
                    .putString("autoCheck", "true").putString("autoType", autoType).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.findViewById(R.id.webViewMain);
    }

    private void page(String url) {
        shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, url);
    }

    /** The main page's last load, with the form body when it was posted. */
    private String loaded() {
        // A cast to the project's own WebView shadow, the one that keeps the form body of a posted
        // load.
        ShadowPageWebView page = (ShadowPageWebView) shadowOf(main);
        // Joined as "url POST body" so that one string comparison checks both the address and the
        // form.
        return page.getLastLoadedUrl() + (page.getPostData() == null ? "" : " POST " + page.getPostData());
    }

    private boolean mainLoads(String url) {
        // The check is passed as a lambda, for loads that come after a request to the test server
        // rather than straight from the page call.
        return Host.await(() -> url.equals(loaded()));
    }

    private static String autoLogin(String id) {
        // The SNS id goes in pw with "|SNSLOGIN" appended, URL-encoded as %7C, while id and
        // nextUrl stay empty: for kakao 4242 it is "pw=4242%7CSNSLOGIN".
        return Global.MAIN_URL + "/autoLogin POST id=&pw=" + id + "%7CSNSLOGIN&nextUrl=";
    }

    private static void holdFacebookToken() {
        // A token for user fb-77 that expires an hour from now, so the app treats the user as
        // already signed in.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1234567890123456", "fb-77", Collections.emptyList(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), null, null));
    }

    /** Plays the sign-in screen: answers the app's Google sign-in request with an account, or with a status when account is null. */
    private void answerGoogle(String account, int status) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Global.ACTIVITY_GOOGLE, request.requestCode);
        Intent data = new Intent();
        if (account != null) {
            // An account parsed from JSON that holds its id and an expiry an hour ahead, in
            // seconds.
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"" + account + "\",\"expirationTime\":"
                    + (System.currentTimeMillis() / 1000 + 3600) + ",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}"));
        } else {
            data.putExtra("googleSignInStatus", new Status(status));
        }
        // The request must be the next activity started for a result, so each test has to answer
        // one Google request before it starts another.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void naverMemberLogsInFastAndLogoutSignsOut() {
        // Links the Naver id to a shop member, so the server reports a member and the app logs in
        // fast.
        Host.shop.linkSns("tester", "20", "naver-9");
        launch(null);
        page("app:naverLogin");
        assertTrue(mainLoads("javascript:appFastLogin('naver-9')"));
        assertEquals("naver", activity.autoType);

        // Logout signs out the SDK named by the stored autoType, so it is set first.
        activity.getSharedPreferences("localSetting", 0).edit().putString("autoType", "naver").commit();
        page(Global.MAIN_URL + "/logout");
        assertNull(NaverIdLoginSDK.INSTANCE.getAccessToken());
    }

    @Test
    public void kakaoNonMemberProfileGoesToPageWithNationalPhone() throws Exception {
        // The name holds an apostrophe to check that it reaches the page inside a quoted script
        // argument.
        UserApiClient.setSignedInAccount(new User(5151L, new Account("O'Neil", "k@example.com", "+82 10-1234-5678")), new OAuthToken("kakao-token"));
        launch(null);
        page("app:kakaoLogin");
        String call = "javascript:getSnsUserInfoFromApp(";
        assertTrue(Host.await(() -> String.valueOf(shadowOf(main).getLastLoadedUrl()).startsWith(call)));
        String script = shadowOf(main).getLastLoadedUrl();
        // the page gets one string argument: the server's answer as JSON text
        String argument = new JSONArray("[" + script.substring(call.length(), script.length() - 1) + "]").getString(0);
        JSONObject profile = new JSONObject(argument).getJSONObject("RESULT");
        // "+82 10-1234-5678" reaches the page as the national number 01012345678, and HP_NO2 holds
        // its middle four digits, 1234.
        assertEquals("F 5151 O'Neil 01012345678 1234", profile.getString("CUST_AUTH") + " " + profile.getString("ID") + " "
                + profile.getString("NAME") + " " + profile.getString("HP_NO") + " " + profile.getString("HP_NO2"));
    }

    @Test
    public void facebookHeldTokenLogsInFast() {
        holdFacebookToken();
        launch(null);
        page("app:facebookLogin");
        // A held token logs in without a sign-in screen, so the load can be checked at once.
        assertEquals("javascript:appFastLogin('fb-77')", shadowOf(main).getLastLoadedUrl());
        assertEquals("facebook", activity.autoType);
    }

    @Test
    public void facebookNewUserLogsInFastWithTheIdGraphAnswers() {
        FacebookLoginScreen.setSignedInAccount("fb-88", Host.graph.signIn("fb-88", "김페북"));
        launch(null);
        page("app:facebookLogin");
        // Plays the Facebook login screen answering the activity with the account set up above.
        FacebookLoginScreen.answer(activity);
        assertTrue(mainLoads("javascript:appFastLogin('fb-88')"));
    }

    @Test
    public void googleSignInResultLogsInFastAndFailureToasts() throws Exception {
        launch(null);
        page("app:googleLogin");
        answerGoogle("g-user-7", 0);
        assertEquals("javascript:appFastLogin('g-user-7')", shadowOf(main).getLastLoadedUrl());
        assertEquals("google", activity.autoType);

        page("app:googleLogin");
        answerGoogle(null, 12501);
        // A status with no account means the app got no Google key, and it only shows a toast.
        assertEquals("구글의 키값을 가져오지 못했습니다. 구글 아이디를 확인해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyUpdateFormsSendKeysToPageInsteadOfLogin() throws Exception {
        holdFacebookToken();
        launch(null);
        // Counts membership checks so far, so that the update forms below can be shown to add
        // none.
        long checks = Host.shop.requests().stream().filter(r -> r.startsWith("/api/selectCustAuthInfo")).count();
        page("app:naverLogin:update");
        assertTrue(mainLoads("javascript:naverLoginKeyUpdate('naver-9','naver-token')"));
        page("app:kakaoLogin:update");
        assertEquals("javascript:kakaoLoginKeyUpdate('4242','kakao-token')", shadowOf(main).getLastLoadedUrl());
        page("app:facebookLogin:update");
        assertEquals("javascript:faceBookLoginKeyUpdate('fb-77')", shadowOf(main).getLastLoadedUrl());
        page("app:googleLogin:update");
        answerGoogle("g-user-7", 0);
        assertEquals("javascript:googleLoginKeyUpdate('g-user-7')", shadowOf(main).getLastLoadedUrl());
        assertEquals(checks, Host.shop.requests().stream().filter(r -> r.startsWith("/api/selectCustAuthInfo")).count());
    }

    @Test
    public void snsAutoLoginAtLaunchLogsMembersInAsSnsLogin() throws Exception {
        Host.shop.linkSns("tester", "10", "4242");
        Host.shop.linkSns("tester", "20", "naver-9");
        launch("kakao");
        // Kakao and Naver auto-logins wait for the server; Facebook and Google are checked
        // directly after the token or result.
        assertTrue(mainLoads(autoLogin("4242")));
        launch("naver");
        assertTrue(mainLoads(autoLogin("naver-9")));
        holdFacebookToken();
        launch("facebook");
        assertEquals(autoLogin("fb-77"), loaded());
        launch("google");
        answerGoogle("g-user-7", 0);
        assertEquals(autoLogin("g-user-7"), loaded());
        launch("google");
        answerGoogle(null, 12501);
        // When Google gives no account at launch, the app falls back to loading the main page.
        assertEquals(Global.MAIN_URL, shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void kakaoTalkNotConnectedRetriesWithAccountAndLogoutSignsOut() {
        Host.shop.linkSns("tester", "10", "4242");
        // KakaoTalk is offered but fails, so the app has to try again with a Kakao account login.
        UserApiClient.setKakaoTalk(true, false);
        launch(null);
        page("app:kakaoLogin");
        assertTrue(mainLoads("javascript:appFastLogin('4242')"));

        activity.getSharedPreferences("localSetting", 0).edit().putString("autoType", "kakao").commit();
        page(Global.MAIN_URL + "/logout");
        Throwable[] meError = new Throwable[1];
        // After logout, asking the Kakao SDK for the user must fail, which shows the account was
        // signed out.
        UserApiClient.getInstance().me((user, error) -> {
            meError[0] = error;
            return null;
        });
        assertNotNull(meError[0]);
    }
}
