/*
 * Shows a fragment with two buttons that test the device fingerprint through YA2LocalFinger. One
 * button asks synchronously whether a fingerprint is set and shows the answer in a toast. The
 * other starts an asynchronous verification whose result reaches a callback. That callback is
 * built in onCreate, which runs before onCreateView wires the buttons, so it already exists when a
 * click happens.
 */
package kr.co.mimetor.jangbojacom.fido;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mitavio.ydentity_authenticator2.library.local.YA2LocalCallback;
import com.mitavio.ydentity_authenticator2.library.local.YA2LocalFinger;

import kr.co.mimetor.jangbojacom.R;

public class FragmentLocalFinger extends Fragment {
    /**
     * Created once per fragment instance and reused by every verify click, so repeated clicks all
     * report through the same two toasts.
     */
    YA2LocalCallback mFingerVerifyCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFingerVerifyCallback = new YA2LocalCallback() {
            @Override
            public void success() {
                Toast.makeText(getContext(), "Verify Success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(getContext(), "Verify Fail : " + errorMsg + " [" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_local_finger, container, false);

        Button localFingerIsSetBtn = layout.findViewById(R.id.localFingerIsSetBtn);
        Button localFingerVerifyBtn = layout.findViewById(R.id.localFingerVerifyBtn);

        localFingerIsSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSet returns a boolean right away, using the inflated layout's context, and the
                // toast shows the branch taken.
                if (YA2LocalFinger.isSet(layout.getContext()))
                    Toast.makeText(getContext(), "Finger is Set", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "Finger is Not Set", Toast.LENGTH_SHORT).show();
            }
        });
        localFingerVerifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // verify does not return a result; success or failure comes back later through
                // mFingerVerifyCallback.
                YA2LocalFinger.verify(layout.getContext(), mFingerVerifyCallback);
            }
        });

        return layout;
    }
}
