package kr.co.mimetor.jangbojacom.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Back key handler: the first press shows a toast, a second press within 2 seconds finishes the
 * activity.
 */
public class BackPressCloseHandler {

    private long backKeyPressedTime = 0;
    private Toast toast;
    private Activity activity;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            toast = Toast.makeText(activity, "\'뒤로\' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        activity.finish();
        toast.cancel();
    }
}
