/*
 * Stateless static helpers. They draw a ZXing barcode bitmap, post a local notification, wrap
 * Base64 and AES string conversions, and move SharedPreferences values stored under encoded keys
 * into their final slots. They also create a camera image file, rotate and save bitmaps by EXIF
 * orientation, and build a JSONObject from a string map. encodeConvert builds on encrypt/decrypt
 * and encodeAES/decodeAES, using the encoded form of a key name as the preference key.
 * createImageFile's only shared effect is writing a path into the BaseActivity it is given. Most
 * failures are caught and come back as null, "" or a fixed marker string.
 */
package kr.co.mimetor.jangbojacom.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.base.BaseActivity;

import org.json.JSONObject;

/**
 * Function
 */
public class Funtions {

    // 바코드 이미지 생성
    public static Bitmap barcodeImageCreate(String text, BarcodeFormat type, int width, int height) {
        // If encoding fails, for example because of text the chosen format cannot hold, the
        // exception is caught and null is returned.
        MultiFormatWriter writer = new MultiFormatWriter();
        Bitmap bitmap = null;
        try {
            BitMatrix bm = writer.encode(text, type, width, height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // i walks x (columns) and j walks y (rows). Set matrix bits become black
                    // pixels, and the rest become white.
                    bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * notification 보내기
     */
    @SuppressLint("NewApi")
    public static void testSendNotification(Activity activity, String title, String body, int id, String img, String pushKey) {

        // Intent
        Intent intent = new Intent(activity, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // pushKey travels in the intent, so the MainActivity opened from the notification can read
        // it.
        intent.putExtra("pushKey", pushKey);

        // The request code is random in 0–9999, so pending intents for different pushes rarely
        // replace each other's extras, though a repeat is possible. FLAG_ONE_SHOT lets the intent
        // fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, (int) (Math.random() * 10000) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8.0+, creating a channel with an id that already exists does not change its
        // light, vibration or importance settings.
        String channelId = "장보자마트";
        String channelName = "예시상점";
        String channelDescription = "예시상점 푸쉬";

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0. Earlier versions ignore the channel id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, channelId)
                .setSmallIcon(R.drawable.noti)
                .setContentTitle(title) // message for notification
                .setContentText(body) // message for notification
                .setAutoCancel(true) // clear notification after click
                .setSound(defaultSoundUri)
                .setNumber(id)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Priority takes effect only below Android 8.0. From 8.0 on, the channel's importance
            // decides instead.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        // Large image or big text style
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            // img must not be null, and an empty string selects the big-text style. Picasso's
            // get() loads the image synchronously and blocks until it arrives. If the load fails
            // with an IOException, the code falls back to big text.
            if (img.length() > 0) {
                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                try {
                    Bitmap bitmap = Picasso.with(activity).load(img).get();
                    bigPicStyle.bigPicture(bitmap);
                    notificationBuilder.setStyle(bigPicStyle);
                } catch (IOException e) {
                    bigTextStyle.bigText(body);
                    notificationBuilder.setStyle(bigTextStyle);
                }
            } else {
                bigTextStyle.bigText(body);
                notificationBuilder.setStyle(bigTextStyle);
            }

        }

        // The notification id is random in 0–999, so successive notifications usually add up
        // rather than replace one another.
        notificationManager.notify((int) (Math.random() * 1000) /* ID of notification */, notificationBuilder.build());
    }


    /**
     * 문자 Base64 인코딩
     */
    public static String encrypt(String str) {

        // Plain Base64 of the default-charset bytes, reversible by decrypt. Base64.DEFAULT adds
        // line breaks, including a trailing newline.
        String result = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);

        return result;
    }

    /**
     * Base64 디코딩 문자열 반환
     */
    public static String decrypt(String str) {
        // Input that is not valid Base64 throws IllegalArgumentException, which is not caught
        // here.
        String result = new String(Base64.decode(str, Base64.DEFAULT));

        return result;
    }

    /**
     *  AES 256 문자 인코딩
     */
    public static String encodeAES(String message) {

        String result = "";

        try {

            result = AES256Util.AES_Encode(message);

        } catch (Exception e) {

            // On any exception the result is this marker text rather than "", so a caller testing
            // for "" treats it as a value.
            result = "Exception encryptAES256";
        }

        return result;
    }
    /**
     * AES 256 문자 디코딩
     */
    public static String decodeAES(String enc) {

        String result = "";

        try {

            result = AES256Util.AES_Decode(enc);

        } catch (Exception e) {
            // As in encodeAES, a failure returns a marker string instead of "".
            result = "Exception decryptAES256";
        }

        return result;
    }

    /**
     * SharedPreference 로컬데이터 인코딩 변경 된것 다시 복구
     */
    public static String encodeConvert(SharedPreferences pref,String key) {

        SharedPreferences.Editor prefEdit;
        String result = "";
        prefEdit = pref.edit();

        // AES 256 디코딩된값이 있으면 해당 값을 적용 (비밀번호는 AES 256으로 저장된 채로 둔다)
        result = decodeAES(pref.getString(encodeAES(key + "EncAES"), encodeAES("")));

        // Example: key "id" with an AES slot holding "abc" writes "id"="abc" and resets the AES
        // slot to encoded "". commit() writes synchronously before returning.
        if ( result.equals("") == false) { // AES 데이터가 있음.
            if ( key.equals("pw") == false) {
                prefEdit.putString(key, result);
                prefEdit.putString(encodeAES(key + "EncAES"), encodeAES(""));
                prefEdit.commit();
            }

        } else {
            // Base64 디코딩값이 있으면 적용
            result = decrypt(pref.getString(encrypt(key + "Enc"), encrypt("")));

            if ( result.equals("") == false) { // Base64 데이터가 있음. (비밀번호는 AES 256으로 옮긴다)
                // Whichever branch runs, the Base64 slot is cleared afterwards, so the move
                // happens once per key.
                if ( key.equals("pw")) prefEdit.putString(encodeAES(key + "EncAES"), encodeAES(result));
                else prefEdit.putString(key, result);
                prefEdit.putString(encrypt(key + "Enc"), encrypt(""));
                prefEdit.commit();

            }
        }

        // Returns the plain value found in either slot, or "" when both are empty. The plain key
        // itself is never read here, so the caller must read it when "" comes back.
        return result;
    }

    /**
     * 이미지 파일 생성
     */
    public static File createImageFile(BaseActivity baseActivity, Context context)
    {
        try
        {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "IMG_" + timeStamp + "_";
            // getExternalFilesDir can return null when storage is unavailable. createTempFile then
            // falls back to the default temp directory.
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // The absolute path is stored on the given activity. On any exception, null is
            // returned and that field keeps its previous value.
            baseActivity.imageFilePath = image.getAbsolutePath();

            return image;

        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degree)
    {
        Bitmap resultBitmap = bitmap;

        // With a degree of 0 or a null bitmap, the input is returned unchanged.
        if (degree != 0 && resultBitmap != null)
        {
            int w = resultBitmap.getWidth();
            int h = resultBitmap.getHeight();

            Matrix m = new Matrix();
            // The bitmap rotates about its centre, and createBitmap sizes the output to the
            // rotated bounds. For example, 90° on a 400x300 bitmap gives 300x400.
            m.setRotate(degree, (float) w / 2, (float) h / 2);

            try
            {
                Bitmap converted = Bitmap.createBitmap(resultBitmap, 0, 0, w, h, m, true);

                // createBitmap can return the same instance, so only a new bitmap leads to
                // recycling. After a real rotation, the caller's original bitmap is recycled and
                // must not be drawn again.
                if (resultBitmap != converted)
                {
                    try
                    {
                        resultBitmap.recycle();
                    } catch (OutOfMemoryError ex) {}

                    resultBitmap = converted;
                }
            } catch (OutOfMemoryError ex) {}
        }

        return resultBitmap;
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        // Only the three plain rotations map to degrees. Flipped, transposed and undefined
        // orientations all give 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;

        return 0;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the path, replacing any file there.
     * IOExceptions are ignored, and the stream is closed in finally.
     */
    public static void saveExifFile(Bitmap bitmap, String exifFileName)
    {
        FileOutputStream out = null;
        try
        {
            File file = new File(exifFileName);
            out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {

        } finally {

            if (out != null)
            {
                try
                {
                    out.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Copies each entry as a string value. A null map or a null key ends in the catch, and the
     * method returns null.
     */
    public static JSONObject getJsonStringFromMap( Map<String, String> map )
    {
        try
        {
            JSONObject jsonObject = new JSONObject();

            for( Map.Entry<String, String> entry : map.entrySet() )
            {
                String key = entry.getKey();
                String value = entry.getValue();

                // put with a null value removes the key, so entries whose value is null do not
                // appear in the JSON.
                jsonObject.put(key, value);
            }

            return jsonObject;

        } catch(Exception e) {
            return null;
        }
    }

}
