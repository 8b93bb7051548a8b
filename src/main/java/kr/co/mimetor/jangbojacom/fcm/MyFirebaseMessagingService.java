/*
 * Receives push data messages, stores their decoded content, broadcasts a launcher badge update,
 * and sends two POST requests per message: one fetches banner data by pushKey and one logs the
 * receipt. The notification is posted only when the banner request answers, through the
 * ResDelegate callbacks. These callbacks first restore that message's values from the messages
 * map, then fill the banner fields and call sendNotification. sendNotification builds a
 * notification whose tap opens MainActivity with the push and banner values as extras, and it uses
 * a big picture when an image URL loads. Messages titled "test" or "checkpush" stop before the
 * badge, requests and notification.
 */
package kr.co.mimetor.jangbojacom.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.utils.Funtions;
import kr.co.mimetor.jangbojacom.utils.Global;
import kr.co.mimetor.jangbojacom.utils.HttpConnectionTask;
import kr.co.mimetor.jangbojacom.utils.NetManager;
import kr.co.mimetor.jangbojacom.utils.UiUtil;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements HttpConnectionTask.ResDelegate {

    /**
     * These fields hold the values of the message being handled. A copy travels with its banner
     * request (see `messages`) and is put back when that request answers, for `sendNotification`.
     * Messages arrive on a worker thread and answers on the main thread, so the methods that set
     * these fields are synchronized.
     */
    String title = "";
    String msg = "";
    /**
     * No shown code reassigns this, so every badge broadcast and notification number is 1.
     */
    int badgeCnt = 1;
    String img = "";

    String pushKey = "";
    String pushNo = "";

    /**
     * Filled from the "RESULT" object of the banner answer, and reset to empty for each message in
     * restoreMessage.
     */
    String BANNER_NO = "";
    String BANNER_LINK_INFO_TP = "";
    String RELAT_VAL = "";
    String LINK_ADD_INFO = "";

    /**
     * Title, msg, img, pushKey and pushNo of each message whose banner request has not answered
     * yet, kept by that request's parameter map.
     */
    private final Map<Map<String, String>, String[]> messages = new IdentityHashMap<>();

    @Override
    public synchronized void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("---received", "----");
        // Only the data payload is read, through its "title", "msg" and "data" keys.
        Map<String,String> message = remoteMessage.getData();
        Log.i("----", message.toString() );

        String strFmData = "";

        try{
            title = message.get("title");
            msg = message.get("msg");
            strFmData = message.get("data");

            // URLDecoder.decode throws on a null argument, so a message without title or msg goes
            // to the outer catch and nothing is sent or shown. For example, "Big+Sale%21" decodes
            // to "Big Sale!".
            title = URLDecoder.decode(title, "UTF-8");
            msg = URLDecoder.decode(msg, "UTF-8");
            if (strFmData != null) {
                strFmData = URLDecoder.decode(strFmData, "UTF-8");
            }
            else {
                strFmData = "";
            }

            if ("test".equals(title) == true) {
                //test Msg. 화면에 표시할 정보 없음.
                return;
            }


            if ("checkpush".equals(title) == true) {
                //test Msg. 화면에 표시할 정보 없음.
                return;
            }

            // A value the data leaves out stays empty, not that of an earlier message.
            img = "";
            pushKey = "";
            pushNo = "";

            try {
                // getString throws when a key is absent, so a payload without pushKey also skips
                // pushNo, and the inner catch leaves both empty. img is guarded by isNull, so
                // leaving it out causes no error.
                JSONObject jsonObj = UiUtil.stringToJSJsonObject(getBaseContext(), "fcm", strFmData);
                if(!jsonObj.isNull("img")){
                    img = jsonObj.getString("img");
                }
                pushKey = jsonObj.getString("pushKey");
                if (pushKey == null) pushKey = "";

                pushNo = jsonObj.getString("pushNo");
                if (pushNo == null) pushNo = "";

            } catch (Exception e) {
            }

            // Update the launcher badge count
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            // The launcher class name is only logged, and the broadcast uses a fixed class name
            // instead.
            String currentLauncherName = getLauncherClassName(this);
            Log.d("nauncherClassName::", currentLauncherName);
            intent.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
            intent.putExtra("badge_count_class_name", "kr.co.mimetor.jangbojacom.MainActivity");
            intent.putExtra("badge_count", badgeCnt);

            sendBroadcast(intent);

            // The data request copies the current field values into messages right away, before a
            // later message can overwrite them.
            httpConnectPushData();

            // The log request reads pushKey and pushNo at call time, so it runs in the same
            // synchronized call as the message parsing.
            httpConnectPushRecieveLog();


        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    private void sendNotification() {
        // A random request code from 0 to 9999 keeps each notification's PendingIntent separate.
        // With FLAG_CANCEL_CURRENT, two messages that draw the same code cancel the earlier
        // PendingIntent.
        int code = (int)(Math.random()*10000);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extras carry the restored push values and the banner values to MainActivity when
        // the notification is tapped.
        intent.putExtra("pushKey", pushKey);
        intent.putExtra("pushNo", pushNo);
        intent.putExtra("BANNER_NO", BANNER_NO);
        intent.putExtra("BANNER_LINK_INFO_TP", BANNER_LINK_INFO_TP);
        intent.putExtra("RELAT_VAL", RELAT_VAL);
        intent.putExtra("LINK_ADD_INFO", LINK_ADD_INFO);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, code /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API level 26 and above the channel is created on every message, and Android keeps the
        // importance, lights and vibration it was first created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "샘플스토어";
            String channelName = "샘플스토어";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("샘플스토어 푸쉬");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }

        // The channel id given here must match channelId above for the notification to appear on
        // API level 26 and above.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "샘플스토어")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setNumber(badgeCnt)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }
        else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Below API level 16 the notification is posted plainly, without a big text or picture
        // style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notificationNotify(notificationManager, notificationBuilder.build());
            return;
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

        // A non-empty img is loaded by Picasso into an off-screen ImageView, and the notification
        // is posted only from its callback. A failed load falls back to the same big text style as
        // the branch without an image.
        if (img.length() > 0) {
            final ImageView profile = new ImageView(getApplicationContext());

            //리스너 이벤트를 같이 넣어주면 로딩이 끝났을 경우 처리를 해 줄 수 있다.
            Picasso.with(getApplicationContext()).load(img).into(profile, new Callback() {
                @Override
                public void onSuccess() {
                    // The bitmap is read from the ImageView 100 ms after the load succeeds, and
                    // only then is the notification posted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDrawable drawable = (BitmapDrawable)profile.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                            bigPictureStyle.bigPicture(bitmap);

                            notificationBuilder.setStyle(bigPictureStyle);

                            notificationNotify(notificationManager, notificationBuilder.build());
                        }
                    }, 100);
                }
                @Override
                public void onError() {
                    bigText.bigText(msg);

                    notificationBuilder.setStyle(bigText);

                    notificationNotify(notificationManager, notificationBuilder.build());
                }
            });
        }
        else {
            bigText.bigText(msg);

            notificationBuilder.setStyle(bigText);

            notificationNotify(notificationManager, notificationBuilder.build());
        }
    }


    public void notificationNotify(NotificationManager notificationManager, Notification notification) {
        // The id is random from 0 to 999, and posting with an id already shown replaces that
        // earlier notification.
        int notify = (int)(Math.random()*1000);
        notificationManager.notify(notify, notification);
    }

    /**
     * Returns the first launcher activity found in this package, or "" when none resolves.
     */
    private String getLauncherClassName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(this.getPackageName());
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return resolveInfoList.get(0).activityInfo.name;
        }
        return "";
    }


    /**
     * Each call builds a new params map, which becomes this message's key in messages.
     */
    public void httpConnectPushData() {
        String api_url	= Global.MAIN_URL + "/api/appBannerInfo";
        String jobId 	= Global.JOB_ID_PUSH_DATA;
        String method 	= Global.METHOD_POST;

        /** parameter 세팅 **/
        Map<String, String> params = new HashMap<String, String>();
        params.put("pushKey", pushKey);
        // The key is compared by identity, so two messages with the same pushKey, whose maps are
        // equal, still keep separate entries.
        messages.put(params, new String[]{title, msg, img, pushKey, pushNo});

        // This service is passed as the delegate, so the answer arrives in
        // HttpConnectionTask_succeed or HttpConnectionTask_failed.
        new NetManager().request_api(MyFirebaseMessagingService.this, api_url, jobId, params, method);
    }

    /**
     * Puts back the values of the message whose banner request answered. Its banner fields start
     * empty.
     */
    private void restoreMessage(Map<String, String> params) {
        // The entry is removed so answered requests do not pile up. The array order matches the
        // one built in httpConnectPushData.
        String[] values = messages.remove(params);
        title = values[0];
        msg = values[1];
        img = values[2];
        pushKey = values[3];
        pushNo = values[4];
        BANNER_NO = BANNER_LINK_INFO_TP = RELAT_VAL = LINK_ADD_INFO = "";
    }

    public void httpConnectPushRecieveLog() {
        String api_url	= Global.MAIN_URL + "/api/appPushLog";
        String jobId 	= Global.JOB_ID_PUSH_RECEIVE;
        String method 	= Global.METHOD_POST;

        SharedPreferences localSetting = getSharedPreferences("localSetting", Activity.MODE_PRIVATE);

        /** parameter 세팅 **/
        Map<String,String> params = new HashMap<String, String>();
        params.put("log", "P");
        params.put("type", "R");
        params.put("os", "A");
        params.put("pushKey", pushKey);
        params.put("pushNo", pushNo);

        // When the plain "id" value is empty, a second read of the same key is made through
        // Funtions.encodeConvert.
        String userId = localSetting.getString("id", "");

        if (userId.equals("")) {
            userId = Funtions.encodeConvert(localSetting, "id");
        }

        params.put("id", userId);


        new NetManager().request_api(MyFirebaseMessagingService.this, api_url, jobId, params, method);
    }

    @Override
    public synchronized void HttpConnectionTask_succeed(String jobId, String result, Map<String, String> params) {
        if (Global.JOB_ID_PUSH_RECEIVE.equals(jobId)) {
            Log.d("devlog", "succee : httpConnectPushRecieveLog");
        }
        else if (Global.JOB_ID_PUSH_DATA.equals(jobId)){
            // Restoring first makes sendNotification use this message's title, text, image and
            // keys, not those of a message received later.
            restoreMessage(params);
            // Any parse error, including a missing "RESULT" object, still posts the notification.
            // In that case the banner fields stay empty.
            try {
                JSONObject rslt = UiUtil.stringToJSJsonObject(this, jobId, result);
                JSONObject rslt_result= rslt.optJSONObject("RESULT");

                // optString returns "" for a missing key, so a result without BANNER_NO posts the
                // notification with an empty BANNER_NO extra.
                BANNER_NO = rslt_result.optString("BANNER_NO");
                BANNER_LINK_INFO_TP = rslt_result.optString("BANNER_LINK_INFO_TP");
                RELAT_VAL = rslt_result.optString("RELAT_VAL");
                LINK_ADD_INFO = rslt_result.optString("LINK_ADD_INFO");

                sendNotification();


            }
            catch(Exception ex) {
                sendNotification();
            }
        }
    }

    @Override
    public synchronized void HttpConnectionTask_failed(String jobId, int errorCode, Map<String, String> params) {
        if (Global.JOB_ID_PUSH_RECEIVE.equals(jobId)) {
            Log.d("devlog", "fail : httpConnectPushRecieveLog");
        }
        else if (Global.JOB_ID_PUSH_DATA.equals(jobId)){
            restoreMessage(params);
            // A failed request still posts the notification, without banner data.
            sendNotification();
        }
    }
}
