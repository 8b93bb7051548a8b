/*
 * Hosts a shopping web app in three WebViews: the main page, a drawer page and an item-detail
 * overlay. The page and native screens talk in both directions: the page calls the public methods,
 * and native results go back into the page as javascript: URLs. Startup reads deep-link query
 * values and push extras into fields and the "localSetting" preferences, then checks the app
 * version. It then either asks the server to log in with a deep-link pid or goes straight to
 * mainStartProcess, which picks an auto-login route. onActivityResult routes file-chooser,
 * sign-in, payment, address, QR, photo, PDF and camera results back into the page. Server replies
 * come back to HttpConnectionTask_succeed/failed, keyed by the job id sent with each NetManager
 * request.
 */
package kr.co.mimetor.jangbojacom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.mimetor.jangbojacom.api.FacebookApi;
import kr.co.mimetor.jangbojacom.api.GoogleApi;
import kr.co.mimetor.jangbojacom.api.KakaoApi;
import kr.co.mimetor.jangbojacom.api.NaverApi;
import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.custom.CustomWebChromeClient;
import kr.co.mimetor.jangbojacom.custom.SnsData;
import kr.co.mimetor.jangbojacom.utils.BackPressCloseHandler;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;
import kr.co.mimetor.jangbojacom.utils.HttpConnectionTask;
import kr.co.mimetor.jangbojacom.utils.NetManager;
import kr.co.mimetor.jangbojacom.utils.UiUtil;

import org.json.JSONObject;

/**
 * As a ResDelegate it receives every NetManager reply started here; the cmd string passed to
 * request_api comes back as the id that chooses the branch.
 */
public class MainActivity extends BaseActivity implements HttpConnectionTask.ResDelegate{
    private FirebaseAuth mAuth;

    private BackPressCloseHandler backPressCloseHandler;
    /**
     * Set in onCreate to the newest instance; dialogs and the Google, Facebook, Naver and Kakao
     * API objects are built with it.
     */
    private static Context mContext;
    /**
     * Set in onCreate and nulled in onDestroy, so code that reads it sees null once this activity
     * is destroyed.
     */
    public static Context receiverContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Preferences file "localSetting", shared with other readers of that name; it holds login,
     * push and timing keys.
     */
    private SharedPreferences localSetting;
    /**
     * Field editor, used only by the schema-login success branch; the other writers make their own
     * local editors.
     */
    SharedPreferences.Editor editor;

    AlertDialog.Builder builder;

    DrawerLayout drawer;

    WebView webViewMain;
    WebView webViewSlide;
    WebView webViewDetailItem;

    RelativeLayout relativeIntro;
    RelativeLayout relativeIntro2;
    /**
     * Stays true until closeIntro hides the intro once the main page reaches MAIN_URL; the
     * 2-second intro check in mainStartProcess acts only while it is still true.
     */
    Boolean boolIntroOpen = true;

    RelativeLayout relativeProgress;
    ProgressBar progress;

    NavigationView navigationView;

    /**
     * Request code for the WebView file chooser started in onCamera, not for a permission request;
     * runtime permissions use Global.PERMISSION_CAMERA.
     */
    private static int CHECK_CAMERA_PERMISSION = 77777;
    /**
     * Set by onShowFileChooser and completed in onActivityResult, either with a one-element Uri
     * array or with null on cancel.
     */
    ValueCallback mFilePathCallback;
    /**
     * FileProvider URI that the camera intent writes to; onActivityResult uses it when the chooser
     * result carries no data URI.
     */
    private Uri cameraImageUri = null;

    //카카오
    private KakaoApi mKakAoApi = null;
    /**
     * The SnsData last sent by httpConnectCheckJoin; the "S" reply branch reads its id and
     * snsType.
     */
    private SnsData mSnsData;

    //네이버
    private NaverApi mNaverApi = null;

    //Push Schema
    String schemaPushKey;
    /**
     * Deep-link values: each is "" when its query parameter is missing, but stays null when the
     * launch intent has no data URI at all.
     */
    String schemaPushNo;
    String schemaPid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Parse deep-link query parameters such as ?pushKey=K&pushNo=N&pid=P; an absent parameter
        // becomes "" so later equals checks do not throw.
        if(getIntent() != null){
            Uri uri = getIntent().getData();
            if(uri != null){
                schemaPushKey = uri.getQueryParameter("pushKey");
                if(schemaPushKey == null){
                    schemaPushKey = "";
                }

                schemaPushNo = uri.getQueryParameter("pushNo");
                if(schemaPushNo == null){
                    schemaPushNo = "";
                }

                schemaPid = uri.getQueryParameter("pid");
                if(schemaPid == null){
                    schemaPid = "";
                }

            }

        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        receiverContext = MainActivity.this;

        // Any exception from the token lookup is swallowed and leaves _token unchanged.
        try {
            _token = FirebaseInstanceId.getInstance().getToken();
        }catch (Exception e) {

        }

        // Broadcast asking a listening launcher to set this app's badge count to 0; it is only
        // sent after the debug block below.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getApplicationContext().getPackageName()); //패키지 명
        intent.putExtra("badge_count_class_name", "kr.co.mimetor.jangbojacom.MainActivity");//실행시킬 클래스 명(풀경로로 작성해줍니다.)
        intent.putExtra("badge_count", 0); //BadgeNumber를 넣어줍니다.

        // Clears every flag on the badge intent when running above API 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            intent.setFlags(0);
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // 디버거빌드시 ( 디버그용 APK )
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        sendBroadcast(intent);

        mAuth = FirebaseAuth.getInstance();

        backPressCloseHandler = new BackPressCloseHandler(this);

        mContext = this;

        localSetting = getSharedPreferences("localSetting", MODE_PRIVATE);
        editor = localSetting.edit();

        relativeIntro = findViewById(R.id.relativeIntro);
        relativeIntro2 = findViewById(R.id.relativeIntro2);
        drawer = findViewById(R.id.drawer_layout);
        webViewMain = findViewById(R.id.webViewMain);
        webViewSlide = findViewById(R.id.webViewSlide);
        webViewDetailItem = findViewById(R.id.webViewDetailItem);

        relativeIsonline = findViewById(R.id.relativeIsonline);
        btnReload = findViewById(R.id.btnReload);

        navigationView = findViewById(R.id.navigationView);

        relativeProgress = findViewById(R.id.relativeProgress);
        progress = findViewById(R.id.progressBar);

        //웹캐시 삭제
        clearWebCache();

        // All three WebViews get the same client and settings; onCamera then gives only the main
        // view its own chrome client.
        webViewClientSetting(webViewMain, MainActivity.this);
        webViewSetting(webViewMain);


        webViewClientSetting(webViewSlide, MainActivity.this);
        webViewSetting(webViewSlide);

        webViewClientSetting(webViewDetailItem, MainActivity.this);
        webViewSetting(webViewDetailItem);

        onCamera();

        // An empty click handler makes the progress overlay take taps, so views under it do not
        // react while it is visible.
        relativeProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        //네트워크 연결 끊김 다시 시도 버튼 클릭
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry after a connection loss reloads the main page only.
                webViewMain.reload();
            }
        });


        // The returned boolean is ignored here; if the user denies, onRequestPermissionsResult
        // closes the activity.
        requestCameraPermission();

        //버전 확인
        httpConnectVersion();

        //자동로그인, 푸시 클릭 등에 대한 처리
        Intent intentPush = getIntent();
        SharedPreferences pref = getSharedPreferences("localSetting", Activity.MODE_PRIVATE);
        // This local editor hides the editor field inside onCreate only.
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("pushKey", intentPush.getStringExtra("pushKey"));
        editor.putString("pushNo", intentPush.getStringExtra("pushNo"));
        editor.putString("BANNER_NO",			intentPush.getStringExtra("BANNER_NO"));				//배너번호
        editor.putString("BANNER_LINK_INFO_TP",	intentPush.getStringExtra("BANNER_LINK_INFO_TP"));		//배너연결유형
        editor.putString("RELAT_VAL",			intentPush.getStringExtra("RELAT_VAL"));				//연관값1
        editor.putString("LINK_ADD_INFO",		intentPush.getStringExtra("LINK_ADD_INFO"));			//연관값2
        editor.commit();

        // With a deep-link pid the server lookup runs first, and its reply handlers call
        // mainStartProcess; without one the normal start runs now.
        if(schemaPid != null && !schemaPid.equals("")){
            //스키마로 전달된 PID로 자동로그인
            httpConnectSchemaLogin();
        }else{
            mainStartProcess();
        }

    }

    /**
     * Gives the main WebView a file chooser that offers two sources together. The camera writes to
     * a new file under the app's external pictures folder, and the gallery picker is the chooser's
     * main intent. Returning true tells the WebView the stored callback will be answered later, in
     * onActivityResult under CHECK_CAMERA_PERMISSION.
     */
    public void onCamera(){
        webViewMain.setWebChromeClient(new CustomWebChromeClient(MainActivity.this, MainActivity.this) {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");

                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                // File name is "IMG_" plus the current milliseconds plus ".JPG", so each chooser
                // opening gets its own file.
                File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".JPG");
                // The authority string has to match the FileProvider registered for this package,
                // or getUriForFile throws.
                cameraImageUri = FileProvider.getUriForFile(MainActivity.this, "kr.co.mimetor.jangbojacom.fileprovider", file);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                // Kept for onActivityResult, which must answer it so the page's file input
                // completes.
                mFilePathCallback = filePathCallback;



                Intent sourceIntent = new Intent(Intent.ACTION_PICK);
                // Only one image is asked for, which matches the one-element arrays built in
                // onActivityResult.
                sourceIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                sourceIntent.setType("vnd.android.cursor.dir/image");
                sourceIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                Intent chooserIntent = Intent.createChooser(sourceIntent, "사진 가져올 방법을 선택하세요.");
                // The camera intent is added as an extra initial choice beside the gallery picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});

                startActivityForResult(chooserIntent, CHECK_CAMERA_PERMISSION);

                return true;
            }
        });
    }

    //자동로그인시 처리
    @Override
    public void mainStartProcess(){
            //자동 로그인인지 체크
            if(localSetting.getString("autoCheck", "").equals("true")){
                //자동 로그인 타입이 있는지 체크
                String type = localSetting.getString("autoType", "");
                if(type.equals("")){
                    //저장된 ID, PW가 없으면 인코딩된 값을 사용
                    String id;
                    if(localSetting.getString("id", "").equals("")){
                        id = Funtions.encodeConvert(localSetting,"id");
                    }else{
                        id = localSetting.getString("id", "");
                    }

                    String pw;
                    if(localSetting.getString("pw", "").equals("")){
                        pw = Funtions.encodeConvert(localSetting,"pw");
                    }else{
                        pw = localSetting.getString("pw", "");
                    }

                    //자동로그인 처리
                    loginProcess(id, pw);
                }else{

                    //SNS JOIN 처리를 위한 부분
                    boolSnsAutoLogin = true;

                    //SNS 로그인 타입별로 바로 불러오기
                    if(type.equals("kakao")){
                        loginSNS(type);
                    }else if(type.equals("google")){
                        GoogleApi mGoogleApi = null;
                        mGoogleApi = new GoogleApi(this, mContext);
                        mGoogleApi.initLogin();
                    }else if(type.equals("naver")){
                        loginSNS(type);
                    }else if(type.equals("facebook")){
                        FacebookApi mFcebookApi = null;
                        mFcebookApi = new FacebookApi(this, mContext);
                        mFcebookApi.initLogin();
                    }
                    else if(type.equals("fingerPrint")){
                        // No SNS callback follows here, so the flag is cleared at once. Login
                        // sends an empty id, and venCustId plus "|SNSLOGIN" goes in the pw slot;
                        // for example "abc" becomes "abc|SNSLOGIN".
                        boolSnsAutoLogin = false;
                        String id = localSetting.getString("venCustId", "") + "|" + "SNSLOGIN";
                        loginProcess("", id);

                    }else if(type.equals("fido")){
                        boolSnsAutoLogin = false;
                        String id = localSetting.getString("venCustId", "") + "|" + "SNSLOGIN";
                        loginProcess("", id);

                    }
                }
            }else{
                // The drawer page reloads 1000 ms after the main page starts loading.
                webViewMain.loadUrl(getStartMainTabUrl(Global.MAIN_URL));

                new Handler().postDelayed(new Runnable() { @Override public void run() {
                    slideReload();
                }
                }, 1000);

            }

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Each drawer opening runs cartCnt() in the drawer page; while boolUserCardLoad is
                // false it runs a second time after 2000 ms.
                webViewSlide.loadUrl("javascript:cartCnt();");

                if(!boolUserCardLoad){
                    new Handler().postDelayed(new Runnable() { @Override public void run() {
                        webViewSlide.loadUrl("javascript:cartCnt();");
                    }
                    }, 2000);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Safety check 2 s after start. If closeIntro has not hidden the intro yet, it is hidden
        // when online; when offline a non-cancelable dialog offers only to close the activity.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (!boolIntroOpen) {

                } else {
                    // Skips the dialog when the activity is gone or finishing, so nothing tries to
                    // attach to a dead window.
                    if (activity == null || activity.isFinishing()) {
                        //process is dead or is dying
                    } else {
                        if (isOnline()) {
                            relativeIntro.setVisibility(View.GONE);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mContext);
                            builder.setMessage("접속에 실패 했습니다. 앱을 종료합니다.")
                                    .setCancelable(false)
                                    .setNegativeButton("종료",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        };
        new Handler().postDelayed(runnable, 2000);
    }

    /**
     * Two separate checks run in turn. The first answers the WebView file chooser. The second
     * starts with the Facebook callback manager, which takes any result while it is set and is
     * then cleared after one use. Next comes Google sign-in, and then the RESULT_OK-only results
     * for payment, address popup, QR scan, gallery photo, PDF and camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //카메라 처리
        if(requestCode==CHECK_CAMERA_PERMISSION && resultCode==RESULT_OK) {

            // A gallery pick returns a data URI; a capture written to EXTRA_OUTPUT is found
            // through cameraImageUri instead.
            if(data!=null && data.getData() != null)	{
                Uri[] results = {data.getData()};

                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
            else if(cameraImageUri!=null)	{
                Uri[] results = {cameraImageUri};

                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
            else {
                // With neither URI the chooser client is set up again; the pending callback gets
                // no value in this branch.
                onCamera();
            }

        }
        else if(requestCode==CHECK_CAMERA_PERMISSION && resultCode!=RESULT_OK)	{
            // A cancel passes null, which completes the page's pending file request.
            mFilePathCallback.onReceiveValue(null);
        }

            if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                facebookCallbackManager = null;
            } else if (requestCode == Global.ACTIVITY_GOOGLE) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else if (resultCode == Activity.RESULT_OK) {
                //결제 했을 때
                if (requestCode == Global.ACTIVITY_PAYMENT) {
                    // The payment screen returns a script that is run as-is in the main page.
                    String script = data.getStringExtra("script");

                    if (script != null && !script.equals("")) {
                        webViewMain.loadUrl("javascript:" + script);
                    }
                } else if (requestCode == Global.ACTIVITY_POPUP) {
                    String addr = data.getStringExtra("addr");

                    if (addr != null) {
                        // addr goes into the call with no quoting, so it runs as whatever
                        // JavaScript expression its text forms.
                        webViewMain.loadUrl("javascript:setAdrInfoForApp("+addr+")");
                    }
                } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                    // getContents() returns null for a cancelled scan, so only recognised codes
                    // are handled.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                    //qr코드 결과 인식 된 것만 처리
                    String barcode = scanResult.getContents();

                    if (barcode != null) {
                        // Gift-event codes have the form "app:eventgift:E,V,C"; for example
                        // "app:eventgift:E1,V2,C3" loads the event URL with
                        // eventNo=E1&venOrgCd=V2&userId=C3. Parts that are missing stay "".
                        if(barcode.contains("app:eventgift:")){

                            //자동로그인
                            localSetting = getSharedPreferences("localSetting", Activity.MODE_PRIVATE);

                            String id = localSetting.getString("id", "");
                            String pw = localSetting.getString("pw", "");

                            // With no stored id and no stored pw, the event is not opened and the
                            // login page loads instead.
                            if (id.equals("") && pw.equals("")) {
                                String locat = Global.MAIN_URL + "/cu/loginCustomer";

                                loadUrlWebViewMain(locat);
                            } else {
                                barcode = barcode.replace("app:eventgift:", "");

                                String[] params = barcode.split(",");

                                String event = "";
                                String venEventNo = "";
                                String venCust = "";

                                // Each part is URL-encoded; an encoding failure leaves that part
                                // and all later parts empty.
                                try {
                                    if (params.length >= 1) {
                                        event = URLEncoder.encode(params[0], "UTF-8");
                                    }

                                    if (params.length >= 2) {
                                        venEventNo = URLEncoder.encode(params[1], "UTF-8");
                                    }

                                    if (params.length >= 3) {
                                        venCust = URLEncoder.encode(params[2], "UTF-8");
                                    }
                                } catch (Exception e) {

                                }

                                String url = Global.MAIN_URL + Global.EVENT_URL + "?eventNo=" + event + "&venOrgCd=" + venEventNo + "&userId=" + venCust;
                                loadUrlWebViewMain(url);
                            }

                        }else{
                            // Any other code goes to searchEvent as a JSON-quoted string literal,
                            // so quotes or backslashes in it cannot end the script early.
                            String script = "javascript:searchEvent(" + JSONObject.quote(barcode) + ");";
                            webViewMain.loadUrl(script);
                        }
                    }
                } else if (requestCode == Global.ACTIVITY_PHOTO) {
                    Uri photoUri = data.getData();
                    sendPicture(photoUri);
                } else if (requestCode == Global.ACTIVITY_PDF) {
                    Uri photoUri = data.getData();
                    try {
                        sendPdf(photoUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == Global.ACTIVITY_CAMERA) {
                    // Camera result read from imageFilePath. inSampleSize 4 decodes at a quarter
                    // of each dimension, so 4000x3000 becomes 1000x750. The image is then turned
                    // by the EXIF angle and sent through getCameraPhoto; an IOException shows a
                    // toast.
                    String filePath = imageFilePath;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

                    ExifInterface oExif = null;
                    try {
                        oExif = new ExifInterface(filePath);

                        // A missing orientation tag falls back to ORIENTATION_NORMAL before
                        // Funtions converts it into the angle passed to rotate.
                        int orientation = Funtions.exifOrientationToDegrees(oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

                        Bitmap bm = Funtions.rotate(bitmap, orientation);


                        getCameraPhoto(bm);
                    } catch (IOException e) {
                        e.getStackTrace();

                        Toast.makeText(getBaseContext(), "이미지를 불러오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
                    }
                }

            }
    }

    //카메라로 부터 이미지를 가져온다.
    private void getCameraPhoto(Bitmap bm) {
        // Width is fixed at 750, the JPEG is written at quality 100, and the result is sent to the
        // page as Base64.
        Bitmap resizeBm = resizeBitmap(bm);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizeBm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] photo = baos.toByteArray();

        String imgstring = Base64.encodeToString(photo, Base64.DEFAULT);
        sendBase64Image(imgstring);
    }

    /**
     * The Base64 text goes inside a single-quoted JS string as a data URL for the page's
     * appAddFile.
     */
    public void sendBase64Image(String base64)	{
        webViewMain.loadUrl("javascript:appAddFile('data:image/jpeg;base64,"+base64+"')");
    }

    /**
     * Also receives the literal "TooBig" from sendPdf in place of Base64 when the file is over the
     * size limit.
     */
    public void sendBase64ImagePDF(String base64)	{
        webViewMain.loadUrl("javascript:appAddFilePDF('data:application/pdf;base64,"+base64+"')");
    }

    //가로 750px에 맞춰 비율대로 크기 변경
    public static Bitmap resizeBitmap(Bitmap source) {
        final int MAX_SIZE = 750;
        int destHeight = (int) (MAX_SIZE * ((double) source.getHeight() / source.getWidth()));
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(source, MAX_SIZE, destHeight, false);
        if (resizeBitmap != source) source.recycle();
        return resizeBitmap;
    }

    /*
     * Requesting multiple permissions (camera, storage and phone) at the same time
     */
    public boolean requestCameraPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int cameraPermission = this.checkSelfPermission(Manifest.permission.CAMERA);
            int readPermission = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int phonePermission = this.checkSelfPermission(Manifest.permission.CALL_PHONE);

            if (cameraPermission
                    == PackageManager.PERMISSION_GRANTED
                    && readPermission
                    == PackageManager.PERMISSION_GRANTED
                    && writePermission
                    == PackageManager.PERMISSION_GRANTED
                    && phonePermission
                    == PackageManager.PERMISSION_GRANTED
            ) {
                return true;
            }

            this.requestPermissions(
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CALL_PHONE
                    },
                    Global.PERMISSION_CAMERA
            );
            return false;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int cameraPermission = this.checkSelfPermission(Manifest.permission.CAMERA);
            int readPermission = this.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int readPermission2 = this.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            int readPermission3 = this.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
            int phonePermission = this.checkSelfPermission(Manifest.permission.CALL_PHONE);

            if (cameraPermission
                    == PackageManager.PERMISSION_GRANTED
                    && readPermission
                    == PackageManager.PERMISSION_GRANTED
                    && readPermission2
                    == PackageManager.PERMISSION_GRANTED
                    && readPermission3
                    == PackageManager.PERMISSION_GRANTED
                    && phonePermission
                    == PackageManager.PERMISSION_GRANTED
            ) {
                return true;
            }

            this.requestPermissions(
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.CALL_PHONE
                    },
                    Global.PERMISSION_CAMERA
            );
            return false;
        }
        return true;
    }

    /**
     * callback to requestCameraPermission()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 권한허용 선택
            // 별도 처리 없음
        } else { // 권한 거부 선택

            //권한사용을 동의해주셔야 이용이 가능합니다.
            Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();

            finish();
        }

    }

    /**
     * Opens the camera with the given request code and no EXTRA_OUTPUT.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, actionCode);
    }

    /**
     * Sends a gallery image to the page. It first tries the MediaStore file path, then reads
     * through the ContentResolver when the path is null or does not decode. Unlike the camera
     * route, it decodes at full size with no EXIF rotation, then resizes to width 750 and writes
     * JPEG quality 80.
     */
    private void sendPicture(Uri imgUri) {
        String img = getRealPathFromURI(imgUri);

        try {
            if (img != null) new ExifInterface(img);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = img == null ? null : BitmapFactory.decodeFile(img);
        if (bitmap == null) { // 경로가 없거나 읽을 수 없으면 ContentResolver로 읽는다
            try (InputStream stream = getContentResolver().openInputStream(imgUri)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bitmap resizeBm = resizeBitmap(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizeBm.compress(Bitmap.CompressFormat.JPEG, 80, baos);

        byte[] photo = baos.toByteArray();
        String imgstring = Base64.encodeToString(photo, Base64.DEFAULT);
        sendBase64Image(imgstring);
    }

    /**
     * Reads the whole document in 8 KB chunks and encodes it. Files over 1024000 raw bytes are
     * replaced by "TooBig", so 1,100,000 bytes sends "TooBig" and exactly 1,024,000 is still sent.
     * A read error is logged and nothing is sent; only an error while closing reaches the caller.
     */
    public void sendPdf(Uri pdfUri) throws IOException {
        InputStream iStream = null; //초기화
        byte[] data;
        try {
            iStream = getContentResolver().openInputStream(pdfUri);// inputStream 으로 uri를 가져온다
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream; each pass copies only the n bytes actually read.
            for (int n; (n = iStream.read(chunk)) != -1; ) buffer.write(chunk, 0, n); // 데이터를 모두 읽는다.
            data = buffer.toByteArray();
            int filesize = data.length;

            String pdfImg = Base64.encodeToString(data, Base64.DEFAULT);

            // The size check runs on the raw bytes after encoding has already happened, so large
            // files are encoded in full before being replaced.
            if (filesize > 1024000) { // FileSize 1MB 넘을 때
                pdfImg = "TooBig";
            }

            sendBase64ImagePDF(pdfImg);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (iStream != null) iStream.close();
        }
    }

    //절대경로 변환
    private String getRealPathFromURI(Uri contentUri) {
        int column_index=0;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor == null) return null;
        String path = null;
        if(cursor.moveToFirst()){
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    /****
     *
     * 구글 아이디 로그인
     *
     *
     */

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            //구글 아이디 토큰
            if(account != null){
                // The account id from getId() is used as the token and is placed inside
                // single-quoted JS below.
                String token = account.getId();

                if(googleLoginKeyUpdate){
                    googleLoginKeyUpdate = false;

                    String locat = "javascript:googleLoginKeyUpdate('"+token+"')";
                    webViewMain.loadUrl(locat);
                }else {
                    if(boolSnsAutoLogin){
                        boolSnsAutoLogin = false;

                        String id = token + "|" + "SNSLOGIN";
                        loginProcess("", id);
                    }else {

                        autoType = "google";

                        String locat = "javascript:appFastLogin('"+token+"')";
                        webViewMain.loadUrl(locat);
                    }

                }
            }

        } catch (ApiException e) {
            Log.w("nampae", "signInResult:failed code=" + e.getStatusCode());

            if(boolSnsAutoLogin){
                boolSnsAutoLogin = false;

                String locat = Global.MAIN_URL;
                webViewMain.loadUrl(locat);
            }else {
                Toast.makeText(mContext, "구글의 키값을 가져오지 못했습니다. 구글 아이디를 확인해주세요.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared so code reading the static context does not reach this destroyed activity.
        receiverContext = null;

        SharedPreferences.Editor editor = localSetting.edit();
        // Resets the timestamp that openProgressbar writes.
        editor.putLong("innertime", 0);
        editor.commit();
    }

    /**
     * Checks run in order: close the drawer, then close the detail overlay, then hand off to the
     * close handler. The handler is used when the main URL is null, when the page is MAIN_URL with
     * or without a trailing slash, or when the page is a boardPostGrpNo page on MAIN_URL. Only
     * other pages step back through history, and the handler is used when no history is left.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else if (webViewDetailItem.getVisibility() == View.VISIBLE){
            // Same two steps as closeItemDetail: blank the overlay's content, then hide it.
            webViewDetailItem.loadData("<html></html>", "text/html", "utf-8");
            webViewDetailItem.setVisibility(View.GONE);
        }else if (webViewMain.getUrl() == null) {
            backPressCloseHandler.onBackPressed();
        }else if(webViewMain.getUrl().equals(Global.MAIN_URL)
                || webViewMain.getUrl().equals(Global.MAIN_URL+"/")
                || (webViewMain.getUrl().contains(Global.MAIN_URL) && webViewMain.getUrl().contains("boardPostGrpNo"))){
            backPressCloseHandler.onBackPressed();
        }else {
            if (webViewMain.canGoBack()) {
                webViewMain.goBack();
            } else {
                backPressCloseHandler.onBackPressed();
            }
        }
    }

    //웹 캐시 삭제 및 세션 적용
    @Override
    public void clearWebCache() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        //쿠키 허용
        cookieManager.setAcceptCookie(true);
        //세션 쿠키 삭제
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();
    }

    //로그인 처리
    //autoCheck => true 자동 로그인 / false => 자동로그인 안함
    //autoType => '' => 자체계정 / kakao, naver, google => 소셜계정
    @Override
    public void loginProcess(String id, String pw) {

        String locat;

        try {
            String userid  = URLEncoder.encode(id, "UTF-8");
            String passwrd  = URLEncoder.encode(pw, "UTF-8");

            locat = Global.MAIN_URL + "/autoLogin";
            webViewMain.postUrl(locat, ("id=" + userid+ "&pw=" + passwrd + "&nextUrl=").getBytes("UTF-8"));
        } catch (Exception e) {
            locat = getStartMainTabUrl(Global.MAIN_URL);
            webViewMain.loadUrl(locat);
        }

    }

    //url loading 전용
    @Override
    public void loadUrlWebViewMain(String url){

        //디테일 아이템 페이지도 닫는다.
        webViewDetailItem.loadData("<html></html>", "text/html", "utf-8");
        webViewDetailItem.setVisibility(View.GONE);

        webViewMain.loadUrl(url);
    }

    //url loading 디테일 아이템 전용
    @Override
    public void loadUrlWebViewDetailItem(String url){

        webViewDetailItem.setVisibility(View.VISIBLE);
        webViewDetailItem.loadUrl(url);

        if(webViewMain.getUrl().contains("/cu/updateUToken")){
            if( webViewMain.canGoBack() ){
                webViewMain.goBack();
            } else {
                webViewMain.loadUrl(Global.MAIN_URL);
            }
        }
    }

    //url loading 슬라이드 페이지 전용
    @Override
    public void loadUrlWebViewSlide(String url){
        webViewSlide.loadUrl(url);
    }

    //progeress bar close
    @Override
    public void closeProgressbar(){
        relativeProgress.setVisibility(View.GONE);
    }

    //progeress bar open
    @Override
    public void openProgressbar(){
        relativeProgress.setVisibility(View.VISIBLE);

        Long innerTime = new Date().getTime();
        SharedPreferences.Editor editor = localSetting.edit();
        editor.putLong("innertime", innerTime);
        editor.commit();
    }

    //intro close
    @Override
    public void closeIntro(String url) {
        //접속에 실패했으면 팝업, 메인 페이지면 intro를 닫는다.
        if(webViewMain.getUrl() == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mContext);
            builder.setMessage("접속에 실패 했습니다 다시 시작하시겠습니까?")
                    .setCancelable(false)
                    .setPositiveButton("재시작",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(MainActivity.this, MainActivity.class);

                                    startActivity(intent);
                                    finish();
                                }
                            })
                    .setNegativeButton("종료",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }else{

            if(boolIntroOpen && (webViewMain.getUrl().equals(Global.MAIN_URL) || webViewMain.getUrl().equals(Global.MAIN_URL+"/"))){
                relativeIntro.setVisibility(View.GONE);
                boolIntroOpen = false;

                String pushId = localSetting.getString("pushKey", "");
                String pushNo = localSetting.getString("pushNo", "");
                if (pushId != null && !pushId.equals("") && !pushId.equals("null")) {

                    goPushPage(pushId, pushNo);
                }else{

                    //schema
                    if(schemaPushKey != null && !schemaPushKey.equals("") && !schemaPushKey.equals("null")) {
                        goPushPage(schemaPushKey, schemaPushNo);
                    }
                }
            }
        }
    }

    //FCM 내려온 푸시 페이지로 이동
    public void goPushPage(String pushKey, String pushNo){

        //log
        if(pushNo != null && !pushNo.equals("")){
            Map<String, String> params = new HashMap<String, String>() ;
            params.put("pushKey", pushKey);
            params.put("pushNo", pushNo);

            httpConnectPushClickLog(params);
        }

        webViewMain.post(new Runnable(){
            public void run() {
                String script = "javascript:pushEvent(" + JSONObject.quote(pushKey) + ");";
                webViewMain.loadUrl(script);
                clearPushData();
            }
        });
    }

    //slide open / close
    @Override
    public void slide() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    //slide open (true close (false)
    @Override
    public void slide(Boolean open) {
        if(open) {
            drawer.openDrawer(GravityCompat.START);
        }else{
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    //상품 디테일 페이지 클로즈
    @Override
    public void closeItemDetail(){
        webViewDetailItem.loadData("<html></html>", "text/html", "utf-8");
        webViewDetailItem.setVisibility(View.GONE);
    }

    //slide 화면 리로드
    @Override
    public void slideReload() {
        // Reloads the drawer page from MAIN_URL + "/slide".
        webViewSlide.loadUrl(Global.MAIN_URL+"/slide");
    }

    //webview 리로드
    @Override
    public void reload() {
        webViewMain.reload();
    }

    //sns로그인 api
    @Override
    public void loginSNS(String type) {

        if(type.startsWith("naver")){
            mNaverApi = null;
            mNaverApi = new NaverApi(this, mContext);
            mNaverApi.initNaverLogin();
        }
        else if(type.startsWith("kakao")){
            mKakAoApi = null;
            mKakAoApi = new KakaoApi(this, mContext);
            mKakAoApi.initLogin();
        }
    }

    //sns 로그아웃
    @Override
    public void logoutSNS(String type) {
        // Acts only on an API object made by loginSNS in this activity instance; without one,
        // nothing happens.
        if(type.startsWith("naver")){
            if(mNaverApi != null){
                mNaverApi.logout();
            }
        } else if(type.startsWith("kakao")){
            if(mKakAoApi != null){
                mKakAoApi.logout();
            }
        }
    }

    //sns db check
    @Override
    public void checkJoin(SnsData snsData){
        httpConnectCheckJoin(snsData);
    }

    /***
     *
     * 앱 강제 업데이트 버전 확인
     *
     */
    public void httpConnectVersion(){
        // GET with type=a and no body; the reply goes to the JOB_ID_VERSION branch of
        // HttpConnectionTask_succeed.
        String url = Global.MAIN_URL + "/api/AppVerInfo?type=a";

        String cmd = Global.JOB_ID_VERSION;
        String method = Global.METHOD_GET;
        Map<String, String> params = new HashMap<String, String>();
        NetManager task = new NetManager();
        task.request_api(MainActivity.this, url, cmd, params, method);
    }

    /***
     * 푸시 클릭 로그 전송
     * 파라미터 : log, type, os, pushKey, pushNo, id(고객 아이디)
     */
    public void httpConnectPushClickLog(Map<String, String> data){
        // Posts the fixed codes log=P, type=C, os=A with the push key and number. id is the plain
        // stored id, or the encodeConvert value when that is empty.
        String url = Global.MAIN_URL + "/api/appPushLog";

        String cmd = Global.JOB_ID_PUSH_CLICK;
        String method = Global.METHOD_POST;
        Map<String, String> params = new HashMap<String, String>();
        params.put("log", "P");
        params.put("type", "C");
        params.put("os", "A");
        params.put("pushKey", data.get("pushKey"));
        params.put("pushNo", data.get("pushNo"));

        SharedPreferences pref = getSharedPreferences("localSetting", Activity.MODE_PRIVATE);
        String id = pref.getString("id", "");
        if(id.equals("")){
            id = Funtions.encodeConvert(pref,"id");
        }

        params.put("id", id);
        NetManager task = new NetManager();
        task.request_api(MainActivity.this, url, cmd, params, method);
    }

    /***
     * 스키마로 전달된 pid로 자동로그인 정보 조회
     */
    public void httpConnectSchemaLogin(){
        // The reply goes to the JOB_ID_SCHEMA_LOGIN branch, which also clears schemaPid.
        String url = Global.MAIN_URL + "/api/appSchemaLogin";

        String cmd = Global.JOB_ID_SCHEMA_LOGIN;
        String method = Global.METHOD_POST;
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", schemaPid);

        NetManager task = new NetManager();
        task.request_api(MainActivity.this, url, cmd, params, method);
    }

    /***
     * SNS 계정의 회원 가입 여부 확인
     * 파라미터
     * ID, SNS_TOKEN, NAME, HP_NO, HP_NO1/HP_NO2/HP_NO3, EMAIL
     * LOGIN_AUTH_METH_TP : 20(네이버), 10(카카오), 5(그 외)
     */
    public void httpConnectCheckJoin(SnsData data){
        // Dashes are removed from the phone number, then it is split 3/3/4 for 10 digits or 3/4/4
        // for 11. For example "010-1234-5678" becomes 010/1234/5678. Other lengths send HP_NO with
        // empty parts. hpNumber and snsType must be non-null. The data is kept in mSnsData for the
        // "S" reply branch.
        String url = Global.MAIN_URL + "/api/selectCustAuthInfo";

        String cmd = Global.JOB_ID_CHECK_JOIN;
        String method = Global.METHOD_POST;
        Map<String, String> params = new HashMap<String, String>();
        params.put("ID", data.id);
        params.put("SNS_TOKEN", data.snsToken);
        params.put("NAME", data.name);
        String hpNo1 = "";
        String hpNo2 = "";
        String hpNo3 = "";
        if(!data.hpNumber.isEmpty()){
            String hpNumber = data.hpNumber.replace("-", "");
            params.put("HP_NO", hpNumber);
            if(hpNumber.length() == 10){
                hpNo1 = hpNumber.substring(0,3);
                hpNo2 = hpNumber.substring(3,6);
                hpNo3 = hpNumber.substring(6,10);
            }else if(hpNumber.length() == 11) {
                hpNo1 = hpNumber.substring(0,3);
                hpNo2 = hpNumber.substring(3,7);
                hpNo3 = hpNumber.substring(7,11);
            }
            params.put("HP_NO1", hpNo1);
            params.put("HP_NO2", hpNo2);
            params.put("HP_NO3", hpNo3);
        }else{
            params.put("HP_NO", "");
            params.put("HP_NO1", "");
            params.put("HP_NO2", "");
            params.put("HP_NO3", "");
        }

        params.put("EMAIL", data.email);

        // Sign-in method code sent to the server: naver 20, kakao 10, any other type 5.
        if(data.snsType.equals("naver")){
            params.put("LOGIN_AUTH_METH_TP", "20");
        }else if(data.snsType.equals("kakao")){
            params.put("LOGIN_AUTH_METH_TP", "10");
        }else{
            params.put("LOGIN_AUTH_METH_TP", "5");
        }

        mSnsData = data;

        NetManager task = new NetManager();
        task.request_api(MainActivity.this, url, cmd, params, method);
    }

    @Override
    public void HttpConnectionTask_succeed(String id, String response, Map<String, String> searchParams) {
        if(Global.JOB_ID_VERSION.equals(id)){
            try{
                // The update dialog cannot be dismissed; its button closes the activity and opens
                // the store page for this package. Every other outcome, including a parse error,
                // hides relativeIntro2, so a bad reply never leaves startup blocked.
                JSONObject json = UiUtil.stringToJSJsonObject(MainActivity.this, id, response);

                JSONObject result = json.optJSONObject("RESULT");

                if(result != null) {
                    String appVersion = result.optString("APP_VERSION");

                    if(compareVersion(appVersion)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mContext);
                        builder.setMessage("APP 업데이트가 필요합니다.")
                                .setCancelable(false)
                                .setPositiveButton("업데이트",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();

                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                                startActivity(intent);
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else{
                        relativeIntro2.setVisibility(View.GONE);
                    }
                }else{
                    relativeIntro2.setVisibility(View.GONE);
                }
            }catch (Exception e){
                relativeIntro2.setVisibility(View.GONE);
            }
        }else if(Global.JOB_ID_SCHEMA_LOGIN.equals(id)){
            try{
                JSONObject json = UiUtil.stringToJSJsonObject(MainActivity.this, id, response);

                JSONObject resultData = json.optJSONObject("RESULT");

                if(resultData != null) {
                    String code = resultData.optString("CODE");
                    String autoLoginId = resultData.optString("USER_ID");
                    String autoLoginPw = resultData.optString("USER_PW");

                    // CODE "0000" means the pid matched. The id is stored in plain text, the plain
                    // pw is cleared, and the password is kept AES-encoded under an AES-encoded
                    // key. autoCheck is set to "true" with an empty autoType, so later starts take
                    // the own-account route.
                    if(code.equals("0000")){

                        editor.putString("id", autoLoginId);
                        editor.putString("pw", "");
                        editor.putString(Funtions.encodeAES("pwEncAES"), Funtions.encodeAES(autoLoginPw));
                        editor.putString("autoCheck", "true");
                        editor.putString("autoType", "");
                        editor.commit();

                        loginProcess(autoLoginId, autoLoginPw);
                    }else{
                        Toast.makeText(getBaseContext(), "pid오류 자동로그인에 실패 했습니다.", Toast.LENGTH_SHORT).show();
                        mainStartProcess();
                    }
                }else{
                    mainStartProcess();
                }

            }catch (Exception e){
                mainStartProcess();
            }

            // Cleared after every reply, so the pid is used only once.
            schemaPid = "";
        } else if(Global.JOB_ID_PUSH_CLICK.equals(id)){
            Log.d("nampae", "succee : JOB_ID_PUSH_CLICK");
        } else if(Global.JOB_ID_CHECK_JOIN.equals(id)){

            Log.d("JOB_ID_CHECK_JOIN", "success : id = " + id);

            try{
                JSONObject json = UiUtil.stringToJSJsonObject(MainActivity.this, id, response);
                JSONObject result = json.optJSONObject("RESULT");

                /* CUST_AUTH 값에 따라 처리가 달라집니다.
                 1. S -> 회원인 경우
                 2. F -> 회원이 아닌경우
                 */
                String custAuthResult = result.optString("CUST_AUTH"); // S / F
                String loginAuth = result.optString("LOGIN_AUTH_METH_TP");
                String snsTokenReal = result.optString("SNS_TOKEN");

                // "F" means no account for this SNS user. The whole reply goes to the page's
                // getSnsUserInfoFromApp as a quoted string, except when LOGIN_AUTH_METH_TP is "01"
                // or "05".
                if(custAuthResult != null && custAuthResult.equals("F")){
                    //회원이 아닌경우
                    if(loginAuth != null){
                        if(loginAuth.equals("01") || loginAuth.equals("05")){
                            // 01, 05는 처리하지 않음
                        } else if (webViewMain != null){
                            String script = "javascript:" + "getSnsUserInfoFromApp(" + JSONObject.quote(json.toString()) + ")";
                            webViewMain.loadUrl(script);
                        }
                    } else {
                        Log.e("JOB_ID_CHECK_JOIN","loginAuth = null");
                    }
                } else if(custAuthResult != null && custAuthResult.equals("S")){
                    //회원인경우 - 바로로그인
                    if(snsTokenReal != null && mSnsData != null) {
                        autoType = mSnsData.snsType;

                        if(boolSnsAutoLogin){
                            boolSnsAutoLogin = false;

                            String id2 = mSnsData.id + "|" + "SNSLOGIN";
                            loginProcess("", id2);
                        }else {
                            String script = "javascript:" + "appFastLogin('" + mSnsData.id + "')";
                            webViewMain.loadUrl(script);
                        }
                    }
                } else {
                    Log.e("JOB_ID_CHECK_JOIN","login Failed");
                }
            }catch (Exception e){
                Log.e("JOB_ID_CHECK_JOIN","Exception = " + e);
            }
        }
    }

    @Override
    public void HttpConnectionTask_failed(String id, int responseCode, Map<String, String> searchParams) {
        // A failed version check hides relativeIntro2, and a failed schema login goes to the
        // normal start; the other jobs only log.
        if(Global.JOB_ID_VERSION.equals(id)){
            relativeIntro2.setVisibility(View.GONE);
        } else if(Global.JOB_ID_PUSH_CLICK.equals(id)){
            Log.d("nampae", "succee : JOB_ID_PUSH_CLICK");
        } else if(Global.JOB_ID_SCHEMA_LOGIN.equals(id)){
            mainStartProcess();
        } else if(Global.JOB_ID_CHECK_JOIN.equals(id)){
            Log.e("JOB_ID_CHECK_JOIN", "failed : JOB_ID_PUSH_CLICK");
        }
    }

    /**
     * Compares the installed versionName with the server version one numeric part at a time,
     * counting missing parts as 0. It returns true at the first part where the server is higher.
     * Installed 1.2 against server 1.2.1 gives true; installed 1.10.0 against server 1.9.9 gives
     * false. A part that is not a number, or an empty server string, throws NumberFormatException
     * to the caller.
     */
    public Boolean compareVersion(String serverVersion){
        PackageManager pm = getPackageManager();
        // Used when the package info cannot be found.
        String nowVersion = "1.0.0";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

            if (packageInfo != null) {
                nowVersion = packageInfo.versionName.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean isUpdate = false;

        String version1 = nowVersion;
        String version2 = serverVersion;
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        for(int i = 0; i < Math.max(version1Array.length, version2Array.length); i++) {
            int version1Int = version1Array.length > i ? Integer.parseInt(version1Array[i]) : 0;
            int version2Int = version2Array.length > i ? Integer.parseInt(version2Array[i]) : 0;
            if(version2Int > version1Int) {
                isUpdate = true;
                break;
            } else if(version2Int < version1Int) {
                break;
            }
        }

        return isUpdate;
    }

    public void inputCheckNum(String checkNum){
        if(webViewMain != null){
            // The check number is put, unescaped and inside single quotes, into the page's
            // #HP_AUTH field through a jQuery-style $ call.
            webViewMain.loadUrl("javascript:$('#HP_AUTH').val('"+checkNum+"');");
        }
    }

}
