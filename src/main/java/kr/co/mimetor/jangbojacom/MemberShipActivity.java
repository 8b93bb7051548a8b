/*
 * Shows a membership screen with two barcodes: a member-card barcode built from the card number
 * saved in SharedPreferences or sent by the server, and a time-limited jangPay barcode fetched by
 * a POST request. onCreate draws the stored card or, when none is stored, sends a first request
 * whose answer only fills in the card. The request button and the reload overlay both send the
 * same request again. HttpConnectionTask_succeed reads the RESULT object, refreshes and saves the
 * card, then draws the pay barcode and points and starts a one-second countdown on the shared
 * Timer. When the countdown reaches zero, the reload overlay appears.
 */
package kr.co.mimetor.jangbojacom;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;
import kr.co.mimetor.jangbojacom.utils.HttpConnectionTask;
import kr.co.mimetor.jangbojacom.utils.NetManager;
import kr.co.mimetor.jangbojacom.utils.UiUtil;

import org.json.JSONObject;

public class MemberShipActivity extends BaseActivity implements HttpConnectionTask.ResDelegate, View.OnClickListener {

    /**
     * Static, so it is shared by every instance; onStart sets it true and onStop sets it false.
     */
    public static boolean ACTIVE = false;
    private SharedPreferences localSetting;
    SharedPreferences.Editor editor;
    ImageView imgClose;

    LinearLayout linearUserBarcode; //유저바코드
    ImageView imgUserBarcode;   //유저바코드imageview
    TextView textUserBarcode;   //유저바코드username cardno

    Button btnJangpayRequest;   //장페이요청버튼
    LinearLayout linearJangpayBarcode;  //장페이바코드
    TextView textJangpayBarcode;    //장페이바코드customerno
    ImageView imgJangpayBarcode;    //장페이바코드imageview
    TextView textJangpayTimer;  //장페이 타이머
    RelativeLayout relativeUserPoint;   //유저포인트전체
    TextView textUserPoint; //유저포인트

    FrameLayout frameJangpayReload; //새로고침오버레이
    Button btnJangpayReload;    //새로고침

    ProgressBar progress;

    int width;  //바코드 width
    int height; //바코드 height

    /**
     * True only when onCreate drew the card barcode from stored values, so a server answer
     * carrying the same card number does not redraw it.
     */
    Boolean boolVenCardNo = false;   //현재 가지고있는 회원번호랑 바꿨는지판단
    /**
     * Set when onCreate sends the automatic request; the next successful answer for the barcode
     * job then updates only the card barcode and clears the flag.
     */
    Boolean boolFirtst = false; //처음시작때 장페이는 재요청 하지않는다

    //장페이연산관련
    Timer timer = new Timer();
    TimerTask timerTask;
    /**
     * Written by the timer thread and read by the posted UI runnable, hence volatile; the success
     * handler overwrites it from ENAB_LIMIT_TIME before each countdown starts.
     */
    volatile int timerCount = 600; //초

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_ship);

        localSetting = getSharedPreferences("localSetting", MODE_PRIVATE);
        editor = localSetting.edit();

        imgClose = (ImageView) findViewById(R.id.imgClose);     //취소

        linearUserBarcode = (LinearLayout) findViewById(R.id.linearUserBarcode);    //유저바코드
        imgUserBarcode = (ImageView) findViewById(R.id.imgUserBarcode); //유저바코드imageview
        textUserBarcode = (TextView) findViewById(R.id.textUserBarcode);    //유저바코드username cardno

        btnJangpayRequest = (Button) findViewById(R.id.btnJangpayRequest);  //장페이요청버튼
        linearJangpayBarcode = (LinearLayout) findViewById(R.id.linearJangpayBarcode); //장페이바코드
        imgJangpayBarcode = (ImageView) findViewById(R.id.imgJangpayBarcode);   //장페이바코드imageview
        textJangpayBarcode = (TextView) findViewById(R.id.textJangpayBarcode);  //장페이바코드customerno
        textJangpayTimer = (TextView) findViewById(R.id.textJangpayTimer);  //장페이 타이머
        relativeUserPoint = (RelativeLayout)findViewById(R.id.relativeUserPoint);   //유저포인트전체
        textUserPoint = (TextView) findViewById(R.id.textUserPoint);    //유저포인트

        frameJangpayReload = (FrameLayout) findViewById(R.id.frameJangpayReload);   //새로고침오버레이
        btnJangpayReload = (Button) findViewById(R.id.btnJangpayReload);    //새로고침

        progress = (ProgressBar) findViewById(R.id.progress);

        imgClose.setOnClickListener(this);
        btnJangpayRequest.setOnClickListener(this);
        btnJangpayReload.setOnClickListener(this);

        // Each barcode bitmap spans the full screen width and one eighth of its height, e.g. a
        // 1080x1920 display gives 1080x240.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y / 8;

        //로컬유저정보확인
        String userName = localSetting.getString("USER_NM", "");    //유저이름
        String customerNo = localSetting.getString("VEN_MEMSHIP_CARD_NO", "");   //유저카드번호
        // Both stored values must be non-empty; with only one of them stored, the automatic
        // request is sent instead.
        if(!userName.equals("") && !customerNo.equals("")){ //유저정보 있을때
            //유저바코드
            Bitmap bitmap = Funtions.barcodeImageCreate(customerNo, BarcodeFormat.CODE_128, width, height);
            imgUserBarcode.setImageBitmap(bitmap);
            textUserBarcode.setText(userName+" "+customerNo);
            imgUserBarcode.setVisibility(View.VISIBLE);

            boolVenCardNo = true;
        }else { //유저정보없을때
            //장페이요청
            boolFirtst = true;
            // The flag is set before the request, so the answer is handled in first-response mode.
            httpConnectBarcode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ACTIVE = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        ACTIVE = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the Timer also discards any countdown task still scheduled on it.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgClose: //돌아가기
                finish();
                break;
            case R.id.btnJangpayRequest:    //장페이요청
                httpConnectBarcode();
                break;
            case R.id.btnJangpayReload: //새로고침
                httpConnectBarcode();
                break;
        }
    }

    //서버에 통신
    public void httpConnectBarcode(){
        progress.setVisibility(View.VISIBLE);

        String url = Global.MAIN_URL + "/api/jangPayBarcode";
        String jobId = Global.JOB_ID_JANGPAY_BARCODE;
        String connMethod = Global.METHOD_POST;
        Map<String, String> params = new HashMap<>();
        params.put("ID", localSetting.getString("id", ""));
        String pw = localSetting.getString("pw", "");
        // An empty plain "pw" entry falls back to the value Funtions.encodeConvert gives for the
        // same key.
        params.put("PW", pw.equals("") ? Funtions.encodeConvert(localSetting, "pw") : pw);

        NetManager netm = new NetManager();
        // The answer arrives through HttpConnectionTask_succeed or HttpConnectionTask_failed on
        // this activity, which is passed as the delegate.
        netm.request_api(this, url, jobId, params, connMethod);
    }


    //서버 통신 성공시
    @Override
    public void HttpConnectionTask_succeed(String jobId, String response, Map<String, String> paramsMap) {
        progress.setVisibility(View.GONE);

        // Only the jangPay barcode job is handled; answers for any other job id just hide the
        // progress bar.
        if (Global.JOB_ID_JANGPAY_BARCODE.equals(jobId)) {
            try {
                JSONObject rs = UiUtil.stringToJSJsonObject(this, jobId, response);
                JSONObject result = rs.optJSONObject("RESULT");

                if (result != null) {
                    String strCode = result.optString("CODE");  //서버통신 결과값
                    String strMsg = result.optString("MSG");    //메세지
                    String strPayBarcd = result.optString("CUST_PAY_BARCD");    //장페이바코드
                    String strEnablePoint = result.optString("ENAB_JANGPAY");   //유저포인트
                    String strLimitTime = result.optString("ENAB_LIMIT_TIME");   //유효기간
                    String strUserNm = result.optString("USER_NM");    //유저이름
                    String strCustomerNo = result.optString("VEN_MEMSHIP_CARD_NO");  //유저카드번호

                    //유저바코드생성
                    if(!boolVenCardNo || !strCustomerNo.equals(localSetting.getString("VEN_MEMSHIP_CARD_NO", ""))){ //로컬 카드번호가 없거나 다를때
                        // optString yields an empty string for a missing key, and the literal
                        // "null" text is treated the same way; either hides the card barcode and
                        // leaves the stored card unchanged.
                        if(strCustomerNo == null || strCustomerNo.equals("null") || strCustomerNo.equals("")){
                            imgUserBarcode.setVisibility(View.INVISIBLE);
                        }else{
                            Bitmap bitmap = Funtions.barcodeImageCreate(strCustomerNo, BarcodeFormat.CODE_128, width, height);
                            imgUserBarcode.setImageBitmap(bitmap);
                            textUserBarcode.setText(strUserNm+" "+strCustomerNo);
                            imgUserBarcode.setVisibility(View.VISIBLE);

                            //로컬 유저정보 갱신
                            SharedPreferences localSetting = getSharedPreferences("localSetting", MODE_PRIVATE);
                            // This editor is a fresh one from the same "localSetting" file, so the
                            // commit writes to the same place as the field.
                            SharedPreferences.Editor editor = localSetting.edit();

                            // Saving the name and card lets the next onCreate draw the card
                            // without waiting for the server.
                            editor.putString("USER_NM", strUserNm);
                            editor.putString("VEN_MEMSHIP_CARD_NO", strCustomerNo);
                            editor.commit();
                        }
                    }

                    //장페이 바코드 생성, 유저포인트 세팅
                    if(!boolFirtst){
                        //장페이바코드 정상일때
                        if(strCode.equals("0000")){
                            //장페이바코드 세팅
                            if (strPayBarcd == null || strPayBarcd.equals("") || strPayBarcd.equals("null")) {
                                // A success code without a pay barcode hides the barcode block and
                                // offers the request button again.
                                linearJangpayBarcode.setVisibility(View.GONE);
                                btnJangpayRequest.setVisibility(View.VISIBLE);
                            } else {
                                Bitmap bitmap = Funtions.barcodeImageCreate(strPayBarcd, BarcodeFormat.CODE_128, width, height);
                                imgJangpayBarcode.setImageBitmap(bitmap);
                                textJangpayBarcode.setText(strPayBarcd);
                                linearJangpayBarcode.setVisibility(View.VISIBLE);
                                btnJangpayRequest.setVisibility(View.GONE);
                                frameJangpayReload.setVisibility(View.GONE);

                                //유효기간 타이머 시작
                                timerCount = Integer.parseInt(strLimitTime);
                                // A limit that is not a number makes parseInt throw, which reaches
                                // the outer catch and shows the 0002 toast after the barcode is
                                // already drawn.
                                startTimerTask();
                            }

                            //유저포인트 세팅
                            if (strEnablePoint == null || strEnablePoint.equals("")) {
                                textUserPoint.setVisibility(View.GONE);
                                relativeUserPoint.setVisibility(View.GONE);
                            } else {
                                try {
                                    // The pattern groups digits by thousands, e.g. "12500" becomes
                                    // "12,500원"; a non-numeric value hides the points area through
                                    // the catch below.
                                    DecimalFormat myFormatter = new DecimalFormat("###,###");
                                    textUserPoint.setText(myFormatter.format(Integer.parseInt(strEnablePoint)) + "원");
                                    textUserPoint.setVisibility(View.VISIBLE);
                                    relativeUserPoint.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    textUserPoint.setVisibility(View.GONE);
                                    relativeUserPoint.setVisibility(View.GONE);
                                }
                            }


                        }else{
                            Toast.makeText(getBaseContext(), strMsg, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // The automatic first answer ends here, so later button presses get the
                        // full handling.
                        boolFirtst = false;
                    }
                }else {
                    // Reached when the parsed answer has no RESULT object.
                    Toast.makeText(getBaseContext(), "바코드 오류 입니다. 계속 반복시 관리자에게 문의해주세요. 0001", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Catches any exception thrown while parsing or drawing, including the limit-time
                // parse above.
                Toast.makeText(getBaseContext(), "바코드 오류 입니다. 계속 반복시 관리자에게 문의해주세요. 0002", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //서버 통신 실패시
    @Override
    public void HttpConnectionTask_failed(final String jobId, int errorCode, Map<String, String> paramsMap) {
        progress.setVisibility(View.GONE);

        if(Global.JOB_ID_JANGPAY_BARCODE.equals(jobId)){
            // A failed first answer ends the first-response mode too, so the next request is
            // answered in full.
            boolFirtst = false;
        }
    }

    //장페이 유효기간연산
    private void startTimerTask() {
        // A timer still running from an earlier answer stops here, so only one counts down.
        if (timerTask != null) {
            timerTask.cancel();
        }
        // The expiry time is fixed once from the current clock plus the limit, e.g. 10:00:00 plus
        // 180 seconds shows "10:03:00까지 유효" on every tick.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, timerCount);
        final String validUntil = new SimpleDateFormat("HH:mm:ss").format(c.getTime());

        timerTask = new TimerTask() {
            @Override
            public void run() {
                //초로 계산
                timerCount--;

                // TimerTask runs on the Timer thread, so the view update is posted to the UI
                // thread.
                textJangpayTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        //만료 시각 표시
                        textJangpayTimer.setText(validUntil + "까지 유효");

                        // The check runs on the UI thread after the decrement. The first tick that
                        // finds the count at 0 or below shows the reload overlay.
                        if (timerCount <= 0) {
                            stopTimerTask();
                        }
                    }
                });
            }
        };
        //타이머 기동 후 1초 간격
        timer.schedule(timerTask, 0, 1000);
    }

    //장페이 만료
    private void stopTimerTask() {
        if (timerTask != null) {
            //새로고침 화면 표시
            frameJangpayReload.setVisibility(View.VISIBLE);

            timerTask.cancel();
            // Clearing the reference keeps a second call from showing the overlay or cancelling
            // again, and lets startTimerTask see that no countdown is running.
            timerTask = null;
        }
    }

}
