/*
 * Static helpers for logging, showing a one-button dialog, reading screen brightness,
 * Base64-encoding a bitmap, and extracting JSON values. None of them keep state. The three JSON
 * helpers return null when extraction fails, after logging and showing a short toast that ends
 * with the caller's printStr label, so callers must check for null.
 */
package kr.co.mimetor.jangbojacom.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiUtil {

    public static void log(String s) {
        Log.e(Global.LOG_TAG, s);

    }

    public static void log(JSONObject json) throws JSONException {
        // The indent of 4 pretty-prints nested objects across several lines, so large payloads
        // produce long log output.
        Log.i("json", json.toString(4));

    }

    /**
     * The button dismisses the dialog and also finishes owner when it is non-null, so passing null
     * keeps the current screen open.
     */
    public static void alert(Context context, String message, final Activity owner) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (owner != null) {
                    owner.finish();
                }

            }
        });

        alert.setMessage(message);
        alert.show();
    }

    public static float nowBrightness(ContentResolver contentResolver) {
        // 현재 밝기 전달
        float curBrightnessValue = android.provider.Settings.System.getFloat(
                contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS, -1f) / 255;
        return curBrightnessValue;
    }

    // Bitmap 을 base64 로 인코딩 해서 전달
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, but the output is still lossy and any alpha
        // channel is dropped.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        // DEFAULT wraps the output with line breaks, so the string is multi-line.
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        return imageEncoded;
    }

    @Nullable
    public static JSONArray jsonObToJsonArr(Context context,String printStr,JSONObject jsonObject,String str) {
        JSONArray jsonArray = null;
        try {
            try {
                // This throws when the key is missing, when the value is not an array, or when
                // jsonObject is null, and every such case yields null.
                jsonArray = jsonObject.getJSONArray(str);
            } catch (Exception e){
                Log.d(Global.LOG_TAG,"데이터 연동에 실패하였습니다 - jsonObToJsonArr "+ printStr);
                Toast.makeText(context, "데이터 연동에 실패하였습니다 - jsonObToJsonArr "+ printStr, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable throwable) {
            // failures while reporting the error are ignored
        }
        return jsonArray;
    }

    @Nullable
    public static JSONObject getJsonObjectByArr(Context context,String printStr,JSONArray jsonArray,int idx) {
        JSONObject jsonObject = null;
        try {
            try {
                // An index out of range or an element that is not an object ends in the catch.
                jsonObject = jsonArray.getJSONObject(idx);
            } catch (Exception e){
                Log.d(Global.LOG_TAG,"데이터 연동에 실패하였습니다 - getJsonObjectByArr "+ printStr);
                Toast.makeText(context, "데이터 연동에 실패하였습니다 - getJsonObjectByArr 에러"+ printStr, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable throwable) {
            // failures while reporting the error are ignored
        }
        return jsonObject;
    }



    @Nullable
    public static JSONObject stringToJSJsonObject(Context context,String printStr,String str) {
        JSONObject jsonObject = null;
        try {
            // Null or malformed text ends in the catch, and unlike the toast, the log line omits
            // printStr.
            jsonObject = new JSONObject(str);
        } catch (Exception e){
            Log.d(Global.LOG_TAG,"stringToJSJsonObject");
            Toast.makeText(context, "데이터 연동에 실패하였습니다 - stringToJSJsonObject 에러" +printStr, Toast.LENGTH_SHORT).show();
        }
        return jsonObject;
    }
}
