package kr.co.mimetor.jangbojacom.custom;

import android.app.Application;

/**
 * The app's Application. APP_FIRST_OPEN is true from the process start until BaseActivity's
 * first resume clears it, so that resume skips the background timeout check.
 */
public class GlobalApplication extends Application {

    private Boolean APP_FIRST_OPEN = true;

    public Boolean getAPP_FIRST_OPEN() {
        return APP_FIRST_OPEN;
    }

    public void setAPP_FIRST_OPEN(Boolean APP_FIRST_OPEN) {
        this.APP_FIRST_OPEN = APP_FIRST_OPEN;
    }
}
