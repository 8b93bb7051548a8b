package kr.co.mimetor.jangbojacom.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives token refreshes. The new token is handed to `sendRegistrationToServer`, which does
 * nothing.
 */
public class MyFirebaseInstanceIDService  extends FirebaseInstanceIdService {
    private static final String TAG = "FMTYPE3";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only a fixed line is logged, never the token value.
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(refreshedToken);
    }

    // No server registration is performed.
    private void sendRegistrationToServer(String token) {
    }
}
