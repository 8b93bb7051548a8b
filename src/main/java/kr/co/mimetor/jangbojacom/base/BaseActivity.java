/*
 * Base activity for the app's screens. It wires WebViews to the custom clients and restarts the
 * app from its launch intent after a long absence. It also turns a phone shake into opening the
 * membership screen. onResume and onPause both stamp "innertime" in the "localSetting"
 * preferences, so onResume measures the gap since the last pause before it overwrites the stamp.
 * The accelerometer listener lives between onResume and onPause, so shakes are only seen while the
 * activity is in front, and the many empty methods are default hooks that do nothing here.
 */
package kr.co.mimetor.jangbojacom.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;

import java.util.Date;

import kr.co.mimetor.jangbojacom.MemberShipActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.custom.CustomWebChromeClient;
import kr.co.mimetor.jangbojacom.custom.CustomWebViewClient;
import kr.co.mimetor.jangbojacom.custom.GlobalApplication;
import kr.co.mimetor.jangbojacom.custom.SnsData;

public class BaseActivity extends Activity implements SensorEventListener {

    /**
     * Shake threshold in g. At rest the acceleration magnitude is about 1 g, so only a jolt of
     * more than 2.7 times gravity counts.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    /**
     * Minimum gap in milliseconds between two counted shakes, so one shaking motion spread over
     * many sensor readings acts only once.
     */
    private static final int SHAKE_SKIP_TIME = 2000;

    /**
     * Set to this in onCreate; isOnline reaches the connectivity service through it.
     */
    public Activity activity;
    public Context context;

    public String imageFilePath;
    public String autoType = "";
    public Boolean boolSnsAutoLogin = false;
    public Boolean boolLoginPage = false;

    public Boolean faceBookLoginKeyUpdate= false;
    public Boolean naverLoginKeyUpdate= false;
    public Boolean kakaoLoginKeyUpdate= false;
    public Boolean googleLoginKeyUpdate= false;
    public Boolean boolUserCardLoad= false;
    public Button btnReload;

    public String _token = "";
    private SharedPreferences localSetting;
    public CallbackManager facebookCallbackManager;
    public RelativeLayout relativeIsonline;

    /**
     * Fetched in onCreate and registered in onResume, so onCreate must have run before the first
     * resume.
     */
    Sensor mAccelerometer;
    SensorManager mSensorManager;
    /**
     * 900000 ms = 15 minutes. It is used as an integer divisor in onResume.
     */
    public int endWaitMillis = 900000; // 15분
    /**
     * Time of the last counted shake. It is 0 until the first one, so the first jolt always passes
     * the skip check.
     */
    private long mShakeTime;
    private long mShakeCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        activity = this;
        mSensorManager =  (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the sensor isn't read while the activity is
        // hidden.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // While the application reports a first open, the timeout check is skipped and the flag is
        // cleared, so every later resume runs the check.
        Boolean boolAppFirstOpen = ((GlobalApplication) getApplication()).getAPP_FIRST_OPEN();
        if(boolAppFirstOpen) {
            ((GlobalApplication) getApplication()).setAPP_FIRST_OPEN(false);
        } else {
            SharedPreferences SSP = getSharedPreferences("localSetting", MODE_PRIVATE);
            Long Innertime = SSP.getLong("innertime", 0);
            // Integer division turns the gap into whole 15-minute periods. A 20-minute absence
            // gives 1,200,000 / 900,000 = 1 and restarts; 10 minutes gives 0 and does not. An
            // innertime of 0 means no stamp yet, which the test below excludes.
            Long diff = (new Date().getTime() - Innertime) / endWaitMillis;

            // restart the app after being in the background for too long
            if ((Innertime != 0) && (diff >= 1) ) {
                // The launch intent for this package, with CLEAR_TASK and NEW_TASK, drops the
                // current task's activities and starts the launcher activity afresh.
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
        // Refreshing the stamp here means the relaunched activity's own resume measures a gap of
        // about zero, so the restart doesn't repeat.
        Long tsLong = new Date().getTime();
        SharedPreferences SSP = getSharedPreferences("localSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = SSP.edit();
        edit.putLong("innertime", tsLong);
        // commit writes synchronously, so the stamp is stored before the method returns.
        edit.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        // The pause time is what the next onResume compares against to decide on a restart.
        Long tsLong = new Date().getTime();
        SharedPreferences SSP = getSharedPreferences("localSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = SSP.edit();
        edit.putLong("innertime", tsLong);
        edit.commit();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Dividing each axis by standard gravity expresses it in g, the unit the threshold
            // uses.
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            Float gForceF = gX * gX + gY * gY + gZ * gZ;
            // Example: x=0, y=9.8 and z=25 m/s² give about 0, 1 and 2.55 g, for a magnitude near
            // 2.74, just above the 2.7 threshold.
            float gForce = (float) Math.sqrt(gForceF.doubleValue());
            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                final long now = System.currentTimeMillis();
                // A shake within 2000 ms of the last counted one is ignored, and it causes no
                // vibration.
                if (mShakeTime + SHAKE_SKIP_TIME > now) {
                    return;
                }
                mShakeTime = now;
                mShakeCount ++;

                // Only when MemberShipActivity.ACTIVE is false does a shake do anything further.
                if (!MemberShipActivity.ACTIVE) {
                    localSetting = getSharedPreferences("localSetting", MODE_PRIVATE);
                    String id = localSetting.getString("id", "");
                    String pw = localSetting.getString("pw", "");

                    // Empty "id" and "pw" together mean no saved login, so the toast says that
                    // logging in shows the barcode number. If either value is set, the membership
                    // screen opens.
                    if (id.equals("") && pw.equals("")) {
                        Toast.makeText(getBaseContext(), "로그인하시면 바코드 번호를 볼 수 있습니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent popup = new Intent(this, MemberShipActivity.class);
                        startActivity(popup);
                    }
                    // The one-second vibration runs in both branches.
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Both clients get this activity and the given context. CustomWebChromeClient casts that
     * context to Activity when a page opens a window, so an Activity should be passed here.
     */
    public void webViewClientSetting(WebView webView, Context context) {
        webView.setWebViewClient(new CustomWebViewClient(this, context));
        webView.setWebChromeClient(new CustomWebChromeClient(this, context));
    }

    /**
     * Prepares a WebView for the app's pages. It clears the cache and loads without caching,
     * enables JavaScript, DOM storage and popup windows, and blocks long presses.
     */
    public void webViewSetting(WebView webView) {
        webView.clearCache(true);
        webView.clearView();
        webView.reload();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportZoom(true);

        WebSettings settings = webView.getSettings();

        webView.setClickable(true);

        /* automatic playback */
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        String useAgent = webView.getSettings().getUserAgentString();
        // The suffix lets pages tell requests from this app's WebView apart by user agent.
        webView.getSettings().setUserAgentString(useAgent + " APP_WISHROOM_Android");
        // With multiple windows supported, window.open calls reach
        // CustomWebChromeClient.onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A text zoom of 100 percent keeps the page's own font sizes whatever the system font
            // scale is.
            webView.getSettings().setTextZoom(100);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, as a browser
            // would.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer from KitKat up, software layer on older releases.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        // 이미지 롱클릭 저장 방지
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // never runs.
                return true;
            }
        });

        // 롱클릭 방지
        webView.setLongClickable(false);
    }

    /**
     * Default hooks with empty bodies; in this class they do nothing.
     */
    public void mainStartProcess() { }

    public void checkJoin(SnsData data) {}

    public void loginProcess(String data, String token) {}

    public void loginSNS(String snsType) {

    }

    public void logoutSNS(String snsType) {
    }

    public void clearWebCache() { }
    public void slide(Boolean open) {}
    public void slide() {}
    public void slideReload() {}
    public void closeItemDetail() {}
    public void closeIntro(String url) {}
    public void openProgressbar() {}
    public void closeProgressbar() {}
    public void loadUrlWebViewMain(String _url) {}

    /**
     * Of the push and banner values read, only RELAT_VAL and LINK_ADD_INFO change the result. With
     * RELAT_VAL "BCUV01_MSMART" and LINK_ADD_INFO "12", "/main" becomes "/main?boardPostGrpNo=12";
     * any other RELAT_VAL returns the URL unchanged.
     */
    public String getStartMainTabUrl(String _url) {
        SharedPreferences localSetting = getSharedPreferences("localSetting", MODE_PRIVATE);

        String pushKey = localSetting.getString("pushKey", "");
        String pushNo = localSetting.getString("pushNo", "");
        String BANNER_NO = localSetting.getString("BANNER_NO", "");
        String BANNER_LINK_INFO_TP = localSetting.getString("BANNER_LINK_INFO_TP", "");
        String RELAT_VAL = localSetting.getString("RELAT_VAL", "");
        String LINK_ADD_INFO = localSetting.getString("LINK_ADD_INFO", "");
        if (RELAT_VAL.equals("BCUV01_MSMART")) {
            _url += "?boardPostGrpNo="+LINK_ADD_INFO;
        }
        return _url;
    }

    /**
     * Blanks the same six keys that getStartMainTabUrl reads, so afterwards it returns its
     * argument unchanged.
     */
    public void clearPushData() {
        SharedPreferences localSetting = getSharedPreferences("localSetting", MODE_PRIVATE);
        SharedPreferences.Editor localSettingDesc = localSetting.edit();
        localSettingDesc.putString("pushKey", "");
        localSettingDesc.putString("pushNo", "");
        localSettingDesc.putString("BANNER_NO", "");
        localSettingDesc.putString("BANNER_LINK_INFO_TP", "");
        localSettingDesc.putString("RELAT_VAL", "");
        localSettingDesc.putString("LINK_ADD_INFO", "");
        localSettingDesc.commit();
    }

    public void loadUrlWebViewDetailItem(String _url) {

    }

    public void loadUrlWebViewSlide(String _url) {

    }

    public void reload() {

    }

    /**
     * Reports true when Wi-Fi or mobile data is connected or connecting, checking Wi-Fi first. A
     * missing activity or network info surfaces as a NullPointerException and reports false.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager conMan = (ConnectivityManager) activity.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                return true;
            }
            NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                return true;
            } else {
                return false;
            }
        } catch (NullPointerException e) {
            return false;
        }
    }
}
