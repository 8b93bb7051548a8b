/*
 * Shows short or long toast messages in three styles: default, error and success. When
 * useCustomToast is on, each style inflates its own layout, puts the message in its toastText view
 * and shows it through one Toast kept in a static field. When it is off, a plain system toast is
 * shown instead. cancel reaches only the most recent custom toast.
 */
package com.mitavio.ydentity_authenticator2.library.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavio.ydentity_authenticator2.library.R;

public class YA2CustomToast {
    /**
     * Defaults to true, so the custom layouts are used until setUseCustomToast(false) is called.
     */
    private static boolean useCustomToast = true;

    /**
     * Holds only the latest custom toast. Plain toasts are never stored here, so cancel cannot
     * hide them.
     */
    private static Toast toast;

    private static void showToastView(Context context, View view, String message, int duration) {
        // The message is passed to makeText as well, but setView replaces the displayed view with
        // the inflated layout, which already shows the text.
        toast = Toast.makeText(context, message, duration);
        toast.setView(view);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static boolean isUseCustomToast() {
        return useCustomToast;
    }

    public static void setUseCustomToast(boolean useCustomToast) {
        YA2CustomToast.useCustomToast = useCustomToast;
    }

    /**
     * A null context, or a null or empty message, shows nothing. isShortDuration true maps to
     * LENGTH_SHORT and false to LENGTH_LONG.
     */
    public static void showDefault(Context context, String message, boolean isShortDuration) {
        if (context == null) {
            return;
        }
        if (message == null || "".equals(message)) {
            return;
        }

        int duration = (isShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (!useCustomToast) {
            Toast.makeText(context, message, duration).show();
            return;
        }

        // With custom toasts on, the context must be an Activity, because this cast supplies the
        // layout inflater.
        Activity activity = (Activity)context;
        View layout = activity.getLayoutInflater().inflate(R.layout.ya2_layout_toast_default, null);
        TextView text = layout.findViewById(R.id.toastText);
        text.setText(message);

        showToastView(context, layout, message, duration);
    }

    /**
     * Same flow as showDefault, using the error layout.
     */
    public static void showError(Context context, String message, boolean isShortDuration) {
        if (context == null) {
            return;
        }
        if (message == null || "".equals(message)) {
            return;
        }

        int duration = (isShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (!useCustomToast) {
            Toast.makeText(context, message, duration).show();
            return;
        }

        Activity activity = (Activity)context;
        View layout = activity.getLayoutInflater().inflate(R.layout.ya2_layout_toast_error, null);
        TextView text = layout.findViewById(R.id.toastText);
        text.setText(message);

        showToastView(context, layout, message, duration);
    }

    /**
     * Same flow as showDefault, using the success layout.
     */
    public static void showSuccess(Context context, String message, boolean isShortDuration) {
        if (context == null) {
            return;
        }
        if (message == null || "".equals(message)) {
            return;
        }

        int duration = (isShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (!useCustomToast) {
            Toast.makeText(context, message, duration).show();
            return;
        }

        Activity activity = (Activity)context;
        View layout = activity.getLayoutInflater().inflate(R.layout.ya2_layout_toast_success, null);
        TextView text = layout.findViewById(R.id.toastText);
        text.setText(message);

        showToastView(context, layout, message, duration);
    }
}
