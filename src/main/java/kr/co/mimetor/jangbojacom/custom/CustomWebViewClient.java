/*
 * Turns the host activity's web views into a small app bridge: it intercepts custom app:, main:,
 * toast:, tel:, mailto: and intent: URLs and turns them into native actions such as storing login
 * data, fingerprint and FIDO flows, dialogs, and payment or popup screens, and it sends ordinary
 * links to the web view that asked for them or to a sibling web view. Login state lives in the
 * "localSetting" preferences, which the page-finished and URL handlers read and write through a
 * shared editor. An error recorded by onReceivedError sets ERROR_MSG, and the next onPageFinished
 * then skips its work. Some flows span several calls: a failed auto-login sets a flag so that the
 * next load of the login page refills the credentials, and FIDO registration keeps the chosen type
 * in memory until the page reports success.
 */
package kr.co.mimetor.jangbojacom.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kr.co.mimetor.jangbojacom.ImageViewPagerActivity;
import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.MemberShipActivity;
import kr.co.mimetor.jangbojacom.PaymentActivity;
import kr.co.mimetor.jangbojacom.PopupActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.api.FacebookApi;
import kr.co.mimetor.jangbojacom.api.GoogleApi;
import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.dialog.FingerPrintDialog;
import kr.co.mimetor.jangbojacom.fido.FidoAuth;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;

import org.json.JSONObject;

/**
 * One instance may serve several web views; the branches pick their behaviour from the view id
 * (main, slide, popup, item detail), so the same URL can be handled differently depending on which
 * view loads it.
 */
public class CustomWebViewClient extends WebViewClient {

    /**
     * Host screen that owns the web views, the offline banner and the login/slide helpers this
     * client calls into.
     */
    private BaseActivity activity;
    /**
     * The branches that cast this to Activity (startActivityForResult, setResult, finish) need it
     * to be an Activity; those results go to whichever activity it is.
     */
    private Context mContext;
    /**
     * Preferences file "localSetting" holding the saved id, password, auto-login type, FIDO type
     * and the customer id that the page returns.
     */
    private SharedPreferences localSetting;
    /**
     * Editor shared by every handler; each block of puts ends in commit(), so values are written
     * synchronously before the branch returns.
     */
    SharedPreferences.Editor editor;
    /**
     * Non-empty only between an onReceivedError and the next onPageFinished, which clears it and
     * returns early. Error codes without a case leave it unchanged.
     */
    String ERROR_MSG = "";
    /**
     * The view and credentials below are captured for the delayed runnable in onPageFinished,
     * which reads them two seconds after they are set.
     */
    WebView webViewFinal;
    String idFinal = "";
    String pwFinal = "";
    /**
     * Set only when a host lookup fails.
     */
    String failUrl = "";

    /*** app url schema Intent 호출 시 사용 ***/
    public static final String INTENT_FALLBACK_URL = "browser_fallback_url";
    /**
     * The package name of an intent: URL is appended to this when no app can handle the intent and
     * no fallback URL is given.
     */
    public static final String URI_SCHEME_MARKET = "market://details?id=";
    public static final String INTENT_URI_START = "intent:";

    /**
     * FIDO auth type chosen in the fidoCheck dialog (1 or 2, from item index + 1). It is held only
     * in memory, so app:fidoReg must reach this same instance afterwards or it stores 0.
     */
    int mRequiredAuth;

    /**
     * Opens the editor once here, so the later writes in any handler go through this single
     * editor.
     */
    public CustomWebViewClient(BaseActivity activity, Context mContext){

        this.activity = activity;
        this.mContext = mContext;
        localSetting = activity.getSharedPreferences("localSetting", Context.MODE_PRIVATE);
        editor = localSetting.edit();

    }

    /**
     * For main-site URLs, appends the _action=APPA parameter to the URL handed to the superclass,
     * choosing & when a query already exists: ".../a?b=1" becomes ".../a?b=1&_action=APPA" and
     * ".../a" becomes ".../a?_action=APPA".
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url.contains(Global.MAIN_URL)) {
            if (url.contains("?")) {
                url += "&_action=APPA";
            } else {
                url += "?_action=APPA";
            }

        }

        super.onPageStarted(view, url, favicon);

    }

    /**
     * Runs after every load. It syncs the offline banner, then skips the rest if an error was
     * recorded. Otherwise it tells the page it runs in the app and does per-view work: closing the
     * progress bar and intro, refilling saved credentials on the login page, or revealing sharing
     * controls in the popup.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        // The banner only flips when it disagrees with connectivity: shown while online is hidden,
        // and hidden while offline is shown.
        if(activity.relativeIsonline != null){
            if(activity.relativeIsonline.getVisibility() == View.VISIBLE){
                if(activity.isOnline()){
                    activity.relativeIsonline.setVisibility(View.INVISIBLE);
                }
            }else{
                if(!activity.isOnline()){
                    activity.relativeIsonline.setVisibility(View.VISIBLE);
                }
            }
        }

        // A failed load still ends with onPageFinished. Clearing the flag here means only the one
        // page that failed skips the JavaScript calls below.
        if(ERROR_MSG.length() > 0){
            ERROR_MSG = "";
            return;
        }

        super.onPageFinished(view, url);

        // setActionType must exist in the loaded page; the call runs on every successful page in
        // every web view.
        view.loadUrl( "javascript:setActionType('APPA');" );

        if(view.getId() == R.id.webViewMain){

            activity.closeProgressbar();

            // Auto-login and token-update pages are excluded so the intro keeps covering the
            // screen while those intermediate pages load.
            if(!url.contains("autoLogin") && !url.contains("updateUToken")) activity.closeIntro(url);

            if(url.contains("/cu/loginCustomer")){
                // loginDataSet is raised by autoLoginFailProcess just before it loads this page,
                // so the fields are filled only after a failed auto-login, not on every visit.
                if(localSetting.getBoolean("loginDataSet", false)){

                    String idTemp = localSetting.getString("id", "");
                    String pwTemp = localSetting.getString("pw", "");

                    String idTemp2 = "";
                    String pwTemp2 = "";

                    // When the plain "id" or "pw" entry is empty, falls back to
                    // Funtions.encodeConvert for that key. After an auto-login save, "pw" is blank
                    // and the password sits under an encrypted key.
                    if(idTemp.equals("")){
                        idTemp2 = Funtions.encodeConvert(localSetting, "id");
                    }else{
                        idTemp2 = idTemp;
                    }

                    if(pwTemp.equals("")){
                        pwTemp2 = Funtions.encodeConvert(localSetting, "pw");
                    }else{
                        pwTemp2 = pwTemp;
                    }

                    idFinal = idTemp2;
                    pwFinal = pwTemp2;
                    webViewFinal = view;
                    // The two-second delay gives the login page's script time to define setIdPass
                    // before it is called. Values are escaped because they are spliced into
                    // single-quoted JavaScript literals.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webViewFinal.loadUrl( "javascript:setIdPass('"+escapeJsString(idFinal)+"', '"+escapeJsString(pwFinal)+"')" );
                        }
                    }, 2000);
                    // The flag is cleared at once, not in the runnable, so a reload within the two
                    // seconds does not schedule a second fill.
                    editor.putBoolean("loginDataSet",false);
                    editor.commit();
                }
            }

        }else if(view.getId() == R.id.webViewSlide){

        }else if(view.getId() == R.id.webViewPopup){

            //shareVisible
            if(url.contains(Global.MAIN_URL+ "/share")){
                view.loadUrl("javascript:shareVisible();");
            }

        }else if(view.getId() == R.id.webViewDetailItem){
            activity.closeProgressbar();
        }

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value){
        if(value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Tests the URL against markers with contains, equals or startsWith; the first branch that
     * matches wins, so order matters, and a marker anywhere in the URL triggers its branch. URLs
     * matching nothing fall to per-view routing and finally load in the same view. Every path
     * returns true except intent: URLs that cannot be parsed or resolved.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if(url.contains("app:memberCard")){

            // Reassigns the shared preferences field from mContext; the editor still belongs to
            // the instance read in the constructor.
            localSetting = mContext.getSharedPreferences("localSetting", Context.MODE_PRIVATE);

            String id = localSetting.getString("id", "");
            String pw = localSetting.getString("pw", "");
            // The membership card opens only when at least one of id or pw is saved; with both
            // empty the URL is consumed and nothing happens.
            if(id.equals("") && pw.equals("")){

            }else{
                Intent memberShipIntent = new Intent(mContext , MemberShipActivity.class);
                mContext.startActivity(memberShipIntent);
            }

            return true;

        }else if(url.contains("app:fidoCheck")){

            int fidoType = localSetting.getInt("fidoType",0);


            // A non-zero stored type means FIDO is already registered, so this call deregisters;
            // otherwise it offers registration.
            if (fidoType != 0) {
                FidoAuth fidoAuth = new FidoAuth(activity, mContext);
                fidoAuth.deregist();
            }else{
                final FidoAuth fidoAuth = new FidoAuth(activity, mContext);
                final CharSequence[] items = { "지문인식", "FIN", "취소" };
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle("FIDO인증 방식");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 registers type 1 and index 1 registers type 2; index 2 is Cancel
                        // and only closes the dialog.
                        if (which < 2) {
                            mRequiredAuth = fidoAuth.regist(which + 1);
                        }
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.show();
            }

            return true;

        }else if(url.contains("app:fidoReg")){ //지문 등록

            Toast.makeText(mContext, "FIDO 등록되었습니다.", Toast.LENGTH_LONG).show();
            // The customer id is the text after the prefix: "app:fidoReg:C123" gives "C123". The
            // type saved alongside comes from the earlier fidoCheck dialog.
            String venCustId = url.replace("app:fidoReg:", "");

            editor.putString("autoCheck", "true");
            editor.putString("autoType", "fido");
            editor.putInt("fidoType", mRequiredAuth);
            editor.putString("venCustId", venCustId);
            editor.commit();

            return true;

        }else if(url.contains("app:fidoLogin")){

            // FIDO login needs the customer id stored at registration; without it the user is
            // asked to log in and register first.
            if(localSetting.getString("venCustId", "").equals("")){
                Toast.makeText(mContext, "로그인 후 지문을 등록해주세요.", Toast.LENGTH_SHORT).show();
            }else {

                int fidoType = localSetting.getInt("fidoType", 0);

                FidoAuth fidoAuth = new FidoAuth(activity, mContext);
                fidoAuth.auth(fidoType);
            }

            return true;

        }else if(url.contains("app:ajaxError")){ //통신시간 초과 및 만료

            // Both the banner and the toast appear only when the device is offline; an ajax error
            // while online is consumed silently.
            if(!activity.isOnline()) {
                activity.relativeIsonline.setVisibility(View.VISIBLE);
                Toast.makeText(activity, "네트워크 요청을 처리하는 동안\n" +
                        " 에러가 발생하였습니다.\n" +
                        "네트워크 연결을 확인하신후\n" +
                        "다시 시도하세요.", Toast.LENGTH_LONG).show();
            }

            return true;

        }else if(url.contains("mailto:")){ //이메일
            // Strips the scheme and rebuilds the mailto: URI for ACTION_SENDTO. If no mail app can
            // handle it, the exception is ignored and the link is consumed.
            String emailTo = url.replace("mailto:", "");

            try{
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailTo)));
            }catch(Exception e){}

            return true;

        }else if(url.contains("app:imgViewPager:")){ //이미지 뷰 페이지

            // Passes the text after the prefix unchanged as the "image" extra; the viewer parses
            // it.
            String link = url.replace("app:imgViewPager:", "");
            Intent intent = new Intent(activity, ImageViewPagerActivity.class);
            intent.putExtra("image",link);
            activity.startActivity(intent);

            return true;

        }else if(url.contains("tel:")){ //전화번호목록

            final String phoneNum = url.replace("tel:", "");
            String message = "전화를 거시겠습니까?";

            try {
                // Formats the first ten digits as 3-3-4: "0212345678" becomes "021-234-5678". A
                // number shorter than ten characters throws, and the generic question is kept.
                message = phoneNum.substring(0, 3)+"-"+phoneNum.substring(3, 6)+"-"+phoneNum.substring(6, 10)+"에 전화를 연결 하겠습니까?";

            } catch (Exception e) {
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("통화",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // ACTION_CALL dials without a dialer confirmation and needs
                                    // the call permission; any failure to start it is ignored.
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:"+phoneNum));
                                    try{
                                        activity.startActivity(callIntent);
                                    }catch(Exception e){}
                                }
                            })
                    .setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;

        }else if(url.contains("app:userVenMemberShopCardNo:")){

            String msg = url.replace("app:userVenMemberShopCardNo:", "");

            // The card number must be non-empty and not the text "null", which a page can send for
            // a missing value.
            if(msg != null && msg.length() != 0 && !"null".equals(msg)){

                // boolUserCardLoad makes the barcode render once per activity; later requests are
                // consumed without redrawing.
                if(activity.boolUserCardLoad){

                }else{

                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Barcode size comes from the screen: full width and one twelfth of the
                    // height, so a 1080x2400 display gives a 1080x200 image.
                    int width = (int) (size.x * 1.0);
                    int height = size.y / 12;


                    Bitmap bitmap = Funtions.barcodeImageCreate(msg, BarcodeFormat.CODE_128, width, height);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
                    // The bitmap is encoded as JPEG at quality 90, Base64-encoded and sent as a
                    // data URI to the slide view's setBarcodeImg along with the escaped card
                    // number.
                    bitmap.compress( Bitmap.CompressFormat.JPEG, 90, baos) ;
                    byte[] bytes = baos.toByteArray() ;
                    String temp = Base64.encodeToString(bytes, Base64.DEFAULT) ;
                    activity.loadUrlWebViewSlide( "javascript:setBarcodeImg('data:image/jpeg;base64,"+temp+"', '"+escapeJsString(msg)+"')") ;

                    activity.boolUserCardLoad = true;

                }

            }

            return true;

        }else if(url.contains("app:fingerLogin")){

            // Like FIDO login, fingerprint login requires the customer id saved by an earlier
            // registration.
            if(localSetting.getString("venCustId", "").equals("")){
                Toast.makeText(mContext, "로그인 후 지문을 등록해주세요.", Toast.LENGTH_SHORT).show();
            }else {
                FingerPrintDialog dialog = new FingerPrintDialog(activity, mContext);
                dialog.show("fingerLogin");
            }
            return true;

        }else if(url.contains("app:fingerCheck")){ //지문 등록

            FingerPrintDialog dialog = new FingerPrintDialog(activity, mContext);
            dialog.show("fingerCheck");

            return true;

        }else if(url.contains("app:fingerReg")){ //지문 등록

            Toast.makeText(mContext, "지문이 등록되었습니다.", Toast.LENGTH_LONG).show();
            // Stores the id after the prefix and marks fingerprint as the auto-login type. No FIDO
            // type is written here.
            String venCustId = url.replace("app:fingerReg:", "");

            editor.putString("autoCheck", "true");
            editor.putString("autoType", "fingerPrint");
            editor.putString("venCustId", venCustId);
            editor.commit();

            return true;

        }else if(url.contains("app:openUrl:")){

            String openUrl = url.replace("app:openUrl:","");

            // Opens the text after the prefix in an external app through ACTION_VIEW.
            Intent link_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
            activity.startActivity(link_intent);

            return true;

        }else if(url.contains("app:copy:")){

            // Copies the text after the prefix as-is; it is not URL-decoded, unlike the toast:
            // branch.
            String txt = url.replace("app:copy:","");
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label",txt);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mContext, "주소가 복사되었습니다. \'Ctrl+V\'를 눌러 붙여넣기 해주세요." , Toast.LENGTH_SHORT).show();

            return true;

        }else if(url.equals("app:photo")){

            final CharSequence[] items = { "갤러리", "사진", "취소" };

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            // Gallery pick and camera capture report back through onActivityResult
                            // of the mContext activity under ACTIVITY_PHOTO or ACTIVITY_CAMERA.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            ((Activity)mContext).startActivityForResult(intent, Global.ACTIVITY_PHOTO);
                            break;
                        case 1:

                            try {

                                // The camera writes into this file through a FileProvider content
                                // URI. If no file is created, nothing is launched and no message
                                // is shown; exceptions show a failure toast.
                                File file = Funtions.createImageFile(activity, mContext);

                                if(file != null){
                                    Uri photoUri = FileProvider.getUriForFile(mContext, "kr.co.mimetor.jangbojacom.fileprovider", file);
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                                    ((Activity)mContext).startActivityForResult(cameraIntent, Global.ACTIVITY_CAMERA);
                                }

                            } catch (Exception e) {
                                Toast.makeText(mContext, "사진을 불러오는데 실패했습니다." ,  Toast.LENGTH_SHORT).show();
                            }

                            break;

                    }

                    // Dismisses after every choice, Cancel included.
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.show();

            return true;

        }else if(url.equals("app:pdf")){

            final CharSequence[] items = { "PDF 선택", "취소" };

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:

                            // ACTION_GET_CONTENT limited to PDF; the result arrives under
                            // ACTIVITY_PDF. Only the Cancel choice dismisses the dialog
                            // explicitly.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("application/pdf");
                            ((Activity)mContext).startActivityForResult(intent, Global.ACTIVITY_PDF);

                            break;

                        default:
                            dialog.dismiss();
                            break;

                    }
                }
            });
            AlertDialog dialog = builder.show();

            return true;

        }else if(url.equals("app:barcode")) {

            // The scan runs in ZxingActivity with the orientation locked; the result goes back to
            // the host activity through the IntentIntegrator result mechanism.
            IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setCaptureActivity(ZxingActivity.class);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();

            return true;

        }else if(url.contains("http://postcode.map.daum.net/guide")) { //다음 도로명주소
            return true;
        }else if(url.contains("office.easypay.co.kr")){

            // The payment office page is sent to an external browser instead of loading in-app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);

            return true;
        }else if(url.contains("main:callURL:")){
            // The path after the prefix is resolved against MAIN_URL and shown in the popup
            // activity, whose result comes back under ACTIVITY_POPUP.
            String link = url.replace("main:callURL:", "");

            Intent payIntent = new Intent(mContext, PopupActivity.class);
            payIntent.putExtra("url", Global.MAIN_URL + link);
            payIntent.putExtra("title", "주소검색");
            ((Activity) mContext).startActivityForResult(payIntent, Global.ACTIVITY_POPUP);

            return true;

        }else if(url.contains("/ag/policy")){
            Intent intent = new Intent(mContext, PopupActivity.class);
            // "?type=app" is appended unconditionally, so a policy URL that already has a query
            // ends up with two question marks.
            intent.putExtra("url", url + "?type=app");
            intent.putExtra("title", "개인정보취급방침");
            ((Activity) mContext).startActivityForResult(intent, Global.ACTIVITY_POPUP);

            return true;
        }else if(url.contains("/ag/agree")){
            Intent intent = new Intent(mContext, PopupActivity.class);
            intent.putExtra("url", url + "?type=app");
            intent.putExtra("title", "이용약관");
            ((Activity) mContext).startActivityForResult(intent, Global.ACTIVITY_POPUP);

            return true;
        }else if(url.contains("/ag/youth")){
            Intent intent = new Intent(mContext, PopupActivity.class);
            intent.putExtra("url", url + "?type=app");
            intent.putExtra("title", "청소년 보호방침");
            ((Activity) mContext).startActivityForResult(intent, Global.ACTIVITY_POPUP);

            return true;
        }else if(url.contains("main:callURL:")){
            String link = url.replace("main:callURL:", "");

            Intent payIntent = new Intent(mContext, PopupActivity.class);
            payIntent.putExtra("url", Global.MAIN_URL + link);
            payIntent.putExtra("title", "주소검색");
            ((Activity) mContext).startActivityForResult(payIntent, Global.ACTIVITY_POPUP);

            return true;

        }else if(url.contains("toast:")){

            String msg = "";

            try {
                // The message is URL-decoded as UTF-8, so "toast:%ED%95%9C" shows a Korean
                // character. A decode failure drops the toast silently.
                msg =  URLDecoder.decode(url.replace("toast:",""), "UTF-8");

                Toast.makeText(mContext,msg, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {

            }
            return true;
        }else if(url.contains("app:naverLogin")) { //네이버로그인
            // Anything left after removing the marker sets the key-update flag read by the
            // activity's SNS login; "app:naverLogin" alone leaves it unchanged.
            if(url.replace("app:naverLogin","").length() > 0) activity.naverLoginKeyUpdate = true;
            activity.loginSNS("naver");

            return true;

        }else if(url.contains("app:kakaoLogin")) { //카카오로그인
            if(url.replace("app:kakaoLogin","").length() > 0) activity.kakaoLoginKeyUpdate = true;
            activity.loginSNS("kakao");

            return true;

        }else if(url.contains("app:facebookLogin")) { //페이스북로그인

            if(url.replace("app:facebookLogin","").length() > 0) activity.faceBookLoginKeyUpdate = true;

            // Facebook and Google logins go through their own API helpers, while Naver and Kakao
            // go through activity.loginSNS.
            FacebookApi facebookApi = new FacebookApi(activity, mContext);
            facebookApi.initLogin();

            return true;

        }else if(url.contains("app:googleLogin")) { //구글로그인

            if(url.replace("app:googleLogin","").length() > 0) activity.googleLoginKeyUpdate = true;

            GoogleApi googleApi = new GoogleApi(activity, mContext);
            googleApi.initLogin();

            return true;

        }else if(url.startsWith("app:close")){

            // startsWith is used here, so only URLs that begin with app:close finish the activity.
            activity.finish();

            return true;

        }else if(url.startsWith("app:itemDetailClose")){

            activity.closeItemDetail();

            return true;

        }else if(url.contains("https://www.facebook.com/dialog/return/close?#_=_")){

            activity.finish();
            return true;

        }else if(url.contains("https://twitter.com/intent/tweet/complete?")){

            activity.finish();
            return true;

        }else if(url.contains("app:kakaoShare:")){ //카카오 공유하기


            return true;

        }else if(url.contains("/pay/mobile/orderApp.jsp")){

            // Order pages open in the payment activity, and its result returns under
            // ACTIVITY_PAYMENT. The htmlCall branch below uses the same screen but expects no
            // result.
            Intent payIntent = new Intent(mContext, PaymentActivity.class);
            payIntent.putExtra("url", url);
            ((Activity) mContext).startActivityForResult(payIntent, Global.ACTIVITY_PAYMENT);

            return true;

       }else if(url.contains("/api/htmlCall")){

            Intent payIntent = new Intent(mContext, PaymentActivity.class);
            payIntent.putExtra("url", url);
            ((Activity) mContext).startActivity(payIntent);

            return true;

        }else if(url.contains("app:kkpay:")){ //카카오 결제

            // The pay URL is the text after the prefix, passed on unchanged.
            String payUrl = url.replace("app:kkpay:", "");
            Intent payIntent = new Intent(mContext, PaymentActivity.class);
            payIntent.putExtra("url", payUrl);
            ((Activity) mContext).startActivityForResult(payIntent, Global.ACTIVITY_PAYMENT);

            return true;

        }else if(url.contains("app:share:")){ //공유하기

            String shareUrl = url.replace("app:share:", "");

            try {
                shareUrl = URLEncoder.encode(shareUrl, "UTF-8");
            } catch (Exception e) {
            }

            Intent intent = new Intent(mContext, PopupActivity.class);
            intent.putExtra("url", Global.MAIN_URL + "/share?shareUrl=" + shareUrl);
            intent.putExtra("title", "공유하기");
            ((Activity) mContext).startActivityForResult(intent, Global.ACTIVITY_POPUP);

            return true;

        }else if (url.toLowerCase().startsWith(INTENT_URI_START)) { //Intent 작업
            Intent intent = null;
            try {
                // Parses the intent: URI, restricts it to browsable targets and clears any
                // explicit component and selector, so the URL cannot address a specific internal
                // component.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                ((Activity) mContext).startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app can handle the intent, the page's fallback URL loads in this view.
                // Without one, the store page for the intent's package opens. Without either,
                // returning false lets the WebView handle the URL itself.
                String fallbackUrl = intent.getStringExtra(INTENT_FALLBACK_URL);
                if (fallbackUrl != null) {
                    view.loadUrl(fallbackUrl);
                } else if (intent.getPackage() != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URI_SCHEME_MARKET + intent.getPackage())));
                } else {
                    return false;
                }
            } catch (URISyntaxException e) {
                return false;
            }
            return true;
        }else if(url.equals("app:slide")){

            activity.slide();
            return true;

        }

        // This second chain runs only when no branch above matched. Its branches end the method
        // except for per-view branches whose inner test fails, which fall through to the default
        // load below.
        if(url.contains("main:login")) {

            // The payload after "main:login:" must be a JSON object; optString yields "" for
            // missing fields, so absent flags count as false.
            String jsonData = url.replace("main:login:","");

            try {
                JSONObject joLogin = new JSONObject( jsonData );

                String id = joLogin.optString("id");
                String pw = joLogin.optString("pw");
                String idsaveCheck = joLogin.optString("idsaveCheck");
                String autoCheck = joLogin.optString("autoCheck");
                String nextUrl = joLogin.optString("nextUrl");

                // The id is always saved; idsaveCheck is kept as "true" or cleared, which lets the
                // page decide whether to prefill it next time.
                if(idsaveCheck.equals("true")){
                    editor.putString("id", id);
                    editor.putString("idsaveCheck", idsaveCheck);
                    editor.commit();
                }else{
                    editor.putString("id", id);
                    editor.putString("idsaveCheck", "");
                    editor.commit();
                }

                // For auto-login the plain "pw" is blanked and the password is stored AES-encoded
                // under an AES-encoded key name, which onPageFinished falls back to through
                // encodeConvert.
                if(autoCheck.equals("true")){
                    editor.putString("id", id);
                    editor.putString("pw", "");
                    editor.putString(Funtions.encodeAES("pwEncAES"), Funtions.encodeAES(pw));
                    editor.putString("autoCheck", autoCheck);
                    editor.commit();
                }

                // SNS logins send a password containing SNSLOGIN. It is stored as-is in "pw", and
                // autoType is set from the activity's current SNS provider.
                if(pw.contains("SNSLOGIN")){
                    editor.putString("id", id);
                    editor.putString("pw", pw);
                    editor.putString("autoCheck", autoCheck);
                    editor.putString("autoType", activity.autoType);
                    editor.commit();
                }

                deviceDtlUpdateProcess(nextUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // The slide menu is reloaded even when the JSON cannot be parsed, so the menu
                // shows whatever login state was saved.
                activity.slideReload();
            }

            return true;

        }else if(url.contains("/logout")){

            //로그인정보 제거
            String autoType = localSetting.getString("autoType", "");

            if(autoType.equals("fido")){
                FidoAuth fidoAuth = new FidoAuth(activity, mContext);
                fidoAuth.deregist();
            }

            activity.logoutSNS(autoType);

            // Resets every stored login field, including the encrypted password entry, which is
            // overwritten with the encoding of an empty string.
            editor.putInt("loginFailCount", 0);
            editor.putString("id", "");
            editor.putString("pw", "");
            editor.putString(Funtions.encodeAES("pwEncAES"), Funtions.encodeAES(""));
            editor.putString("autoCheck", "");
            editor.putString("autoType", "");
            editor.putString("venCustId", "");
            editor.putInt("fidoType", 0);
            editor.putString("USER_NM", "");
            editor.putString("VEN_MEMSHIP_CARD_NO", "");
            editor.commit();


            activity.clearWebCache();

            // Clears the web cache, then restarts MainActivity and finishes the current one so
            // every web view starts again logged out.
            Intent restartMainIntent = new Intent(mContext, MainActivity.class);
            ((Activity) mContext).startActivity(restartMainIntent);
            ((Activity) mContext).finish();

            return true;

        }else if(url.contains("app:loginSuccess")){

            // A successful login resets the failure counter, reports device details with the
            // start-tab URL as the next page, and reloads the slide menu a second later so it
            // reflects the new session.
            editor.putInt("loginFailCount", 0);
            editor.commit();

            deviceDtlUpdateProcess(activity.getStartMainTabUrl(Global.MAIN_URL));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.slideReload();
                }
            }, 1000);

            return true;

        }else if(url.contains("app:loginFail")){

            if(activity != null && !activity.isFinishing()){

                // Outside the login page this is an auto-login failure and gets the dialog. On the
                // login page the user sees a toast, the main view goes back one page and the flag
                // resets.
                if(!activity.boolLoginPage){
                    autoLoginFailProcess();
                }else{
                    Toast.makeText(activity, "로그인에 실패 했습니다.", Toast.LENGTH_SHORT).show();
                    activity.loadUrlWebViewMain("javascript:history.back();");
                    activity.boolLoginPage = false;
                }

                activity.slideReload();
            }

            return true;

        }else if(url.contains("main:pwModify")) {

            String jsonData = url.replace("main:pwModify:","");

            try {
                JSONObject joLogin = new JSONObject( jsonData );

                String pw = joLogin.optString("pw");

                // A password change from the page replaces the stored encrypted password and
                // blanks the plain "pw" entry, then reloads the main page through its pageReload
                // function.
                editor.putString("pw", "");
                editor.putString(Funtions.encodeAES("pwEncAES"), Funtions.encodeAES(pw));
                editor.commit();

                String idTemp = localSetting.getString("id", "");

                if(idTemp.equals("")){
                    Funtions.encodeConvert(localSetting, "id");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            activity.loadUrlWebViewMain("javascript:pageReload();");

            return true;

        }else if(url.contains("app:userSnsReg")){
            activity.reload();
            return true;
        }else if(view.getId() == R.id.webViewMain){

            // In the main view, item detail links open in the detail web view; other links fall
            // through to load in place.
            if(url.contains("/goods/itemDetail")){

                activity.loadUrlWebViewDetailItem(url);

                return true;
            }

        }else if(view.getId() == R.id.webViewSlide){

            // The slide view keeps its own /slide pages. Any other link closes the slide and opens
            // in the main view.
            if(url.contains(Global.MAIN_URL + "/slide")){
                view.loadUrl(url);
                return true;
            }else{

                activity.slide(false);
                activity.loadUrlWebViewMain(url);

                return true;

            }

        }else if(view.getId() == R.id.webViewPopup){

            // In the popup, the address callback returns the text after the prefix as the "addr"
            // extra with RESULT_OK and finishes the popup activity, answering the
            // startActivityForResult made for main:callURL:.
            if(url.contains("main:addrCallBack:")){

                Intent intent = new Intent();
                intent.putExtra("addr", url.replace("main:addrCallBack:",""));
                ((Activity)mContext).setResult(Activity.RESULT_OK, intent);
                ((Activity)mContext).finish();
                return true;

            }

        }else if(view.getId() == R.id.webViewDetailItem){

            // The detail view keeps item detail pages and hands every other link to the main view.
            if(url.contains("/goods/itemDetail")){
                view.loadUrl(url);
                return true;
            }else{
                activity.loadUrlWebViewMain(url);
                return true;
            }

        }

        // In development mode, URLs without "http" anywhere are swallowed instead of loaded.
        if(Global.DEV_MODE){
            if(!url.contains("http")){
                return true;
            }
        }



        // Loading the URL explicitly and returning true keeps navigation inside this view rather
        // than leaving it to the WebView.
        view.loadUrl(url);

        return true;
    }

    /**
     * Records a message for the error code so the next onPageFinished returns early. A host lookup
     * failure also shows the offline toast and banner and keeps the failing URL.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

        super.onReceivedError(view, errorCode, description, failingUrl);

        if(errorCode == ERROR_HOST_LOOKUP){ //인터넷이 끊어졌을때

            Toast.makeText(activity, "네트워크 요청을 처리하는 동안\n" +
                    " 에러가 발생하였습니다.\n" +
                    "네트워크 연결을 확인하신후\n" +
                    "다시 시도하세요.", Toast.LENGTH_LONG).show();
            activity.relativeIsonline.setVisibility(View.VISIBLE);
        }

        switch(errorCode){

            case ERROR_UNKNOWN :
                ERROR_MSG = "일반 오류.";
                break;

            case ERROR_HOST_LOOKUP :
                ERROR_MSG = "서버 또는 프록시 호스트 이름 조회 실패.";
                failUrl = failingUrl;
                break;

            case ERROR_UNSUPPORTED_AUTH_SCHEME :
                ERROR_MSG = "지원되지 않는 인증 체계.";
                break;

            case ERROR_AUTHENTICATION :
                ERROR_MSG = "서버에서 사용자 인증 실패";
                break;

            case ERROR_PROXY_AUTHENTICATION :
                ERROR_MSG = "프록시에서 사용자 인증 실패.";
                break;

            case ERROR_CONNECT :
                ERROR_MSG = "서버로 연결 실패";
                break;

            case ERROR_IO :
                ERROR_MSG = "서버에서 읽거나 서버로 쓰기 실패.";
                break;

            case ERROR_TIMEOUT :
                ERROR_MSG = "연결 시간 초과.";
                break;

            case ERROR_REDIRECT_LOOP :
                ERROR_MSG = "너무 많은 리디렉션.";
                break;

            case ERROR_UNSUPPORTED_SCHEME :
                ERROR_MSG = "URI가 지원되지 않는 방식.";
                break;

            case ERROR_FAILED_SSL_HANDSHAKE :
                ERROR_MSG = "SSL handshake 수행 실패";
                break;

            case ERROR_BAD_URL :
                ERROR_MSG = "잘못된 URL";
                break;

            case ERROR_FILE :
                ERROR_MSG = "일반 파일 오류";
                break;

            case ERROR_FILE_NOT_FOUND :
                ERROR_MSG = "파일을 찾을 수 없습니다.";
                break;

            case ERROR_TOO_MANY_REQUESTS :
                ERROR_MSG = "페이지 로드중 너무 많은 요청 발생.";
                break;
        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are forwarded to the older overload, so a missing image or
        // script does not set ERROR_MSG.
        if (request.isForMainFrame()) { // a failed image or script leaves the page itself shown
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A 403 in the slide view reloads the slide root; other views and status codes only
            // reach the default handler.
            if (errorResponse.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {

                if(view.getId() == R.id.webViewSlide){
                    activity.loadUrlWebViewSlide(Global.MAIN_URL+ "/slide");
                }
            }
        }

        super.onReceivedHttpError(view, request, errorResponse);

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // Proceeds past certificate errors only when the app carries FLAG_DEBUGGABLE. Otherwise,
        // or if the app info cannot be read, the superclass default is used.
        String packageName = activity.getPackageName();
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // Certificate errors are only ignored in debuggable builds
            if ((appInfo.flags &  ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

                handler.proceed();
            } else {

                super.onReceivedSslError(view, handler, error);
                return;
            }

        } catch (Exception e) {
            super.onReceivedSslError(view, handler, error);
            return;
        }

    }

    /**
     * Asks whether to log in manually. Choosing the button sets loginDataSet and opens the login
     * page, where onPageFinished sees the flag and fills the saved id and password. The dialog
     * cannot be cancelled and has only this one button.
     */
    public void autoLoginFailProcess(){

        AlertDialog alert;

        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("자동 로그인에 실패 했습니다. \n로그인 하시겠습니까?")
                    .setCancelable(false)
                    .setNegativeButton("로그인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The activity may have finished while the dialog was open; in
                                    // that case nothing is written or loaded.
                                    if(activity != null && !activity.isFinishing()) {

                                        editor.putBoolean("loginDataSet", true);
                                        editor.commit();
                                        activity.loadUrlWebViewMain(Global.MAIN_URL + "/cu/loginCustomer");
                                    }
                                }
                            });
            alert = builder.create();
            alert.show();
        }catch(Exception e){}

    }

    /**
     * Collects the push token and device details and passes them, with the page to open next, to
     * the main page's pageReplace function. Callers are the main:login and app:loginSuccess
     * branches.
     */
    public void deviceDtlUpdateProcess(String nextUrl){

        activity._token = FirebaseInstanceId.getInstance().getToken();

        String webViewVersion = "";

        try {
            // The WebView version is looked up from the system WebView package; if it is not
            // installed under that name, the field stays empty.
            webViewVersion =  activity.getPackageManager().getPackageInfo("com.google.android.webview", 0 ).versionName;

        } catch (Exception e) {
        }

        PackageManager pm = activity.getPackageManager();
        // "1.0.0" is used only when the app's own package info cannot be read.
        String appVersion = "1.0.0";
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) { appVersion  = info.versionName.toString(); }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fields are pipe-separated and then all spaces are removed: SDK 30, model "Pixel 5",
        // WebView 90.0 and app 2.1 give "A|30|Pixel5|90.0|2.1".
        String deviceDtlStr1 = "A|"+ Build.VERSION.SDK_INT +"|"+Build.MODEL+"|"+webViewVersion+"|"+appVersion;

        deviceDtlStr1 = deviceDtlStr1.replace(" ", "");

        // All three arguments are escaped because they sit inside single-quoted JavaScript
        // literals; a null token is written as the text null.
        activity.loadUrlWebViewMain( "javascript:pageReplace('"+ escapeJsString(deviceDtlStr1) +"','"+escapeJsString(activity._token)+"','"+escapeJsString(nextUrl)+"');");
    }

}
