/*
 * Shows a fragment that exercises the local PIN functions of YA2LocalPIN. A radio group (4, 6 or 8
 * digits) and a seek bar (0 to 10 retries) write two fields, which are read only when the Set
 * button is clicked. Set and Verify run asynchronously and report through callbacks built in
 * onCreate. Delete, isSet, isBlock and unblock each return a boolean immediately, and the click
 * handler turns it into a toast.
 */
package kr.co.mimetor.jangbojacom.fido;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mitavio.ydentity_authenticator2.library.local.YA2LocalCallback;
import com.mitavio.ydentity_authenticator2.library.local.YA2LocalPIN;

import kr.co.mimetor.jangbojacom.R;

public class FragmentLocalPin extends Fragment {
    YA2LocalCallback mPinSetCallback, mPinVerifyCallback;
    /**
     * Starts at 4 to match the radio button checked in onCreateView; only the radio listener
     * changes it, and only to 4, 6 or 8.
     */
    int mPinLength = 4;
    /**
     * Starts at 3 and afterwards changes only through user drags on the seek bar, so it stays
     * within 0 to 10.
     */
    int mPinRetryCount = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPinSetCallback = new YA2LocalCallback() {
            @Override
            public void success() {
                Toast.makeText(getContext(), "Set Success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(getContext(), "Set Fail : " + errorMsg + " [" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        };

        mPinVerifyCallback = new YA2LocalCallback() {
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
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_local_pin, container, false);

        TextView localPinRetryCountText = layout.findViewById(R.id.localPinRetryCountText);
        SeekBar localPinRetryCountSeekBar = layout.findViewById(R.id.localPinRetryCountSeekBar);
        localPinRetryCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label and the field. The programmatic setProgress
                // below arrives with fromUser false, so it neither writes mPinRetryCount back nor
                // sets the label text.
                if (fromUser) {
                    localPinRetryCountText.setText(progress + "");
                    mPinRetryCount = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The maximum of 10 limits the choosable retry count to 0–10, and setProgress then places
        // the thumb at the current field value, 3 by default.
        localPinRetryCountSeekBar.setMax(10);
        localPinRetryCountSeekBar.setProgress(mPinRetryCount);

        RadioGroup localPinRadioGroup = layout.findViewById(R.id.localPinRadioGroup);
        localPinRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id outside the three buttons leaves mPinLength unchanged.
                switch (checkedId) {
                    case R.id.localPinRadioBtn4:
                        mPinLength = 4;
                        break;
                    case R.id.localPinRadioBtn6:
                        mPinLength = 6;
                        break;
                    case R.id.localPinRadioBtn8:
                        mPinLength = 8;
                        break;
                }
            }
        });
        ((RadioButton)layout.findViewById(R.id.localPinRadioBtn4)).setChecked(true);

        Button localPinSetBtn = layout.findViewById(R.id.localPinSetBtn);
        Button localPinVerifyBtn = layout.findViewById(R.id.localPinVerifyBtn);
        Button localPinDeleteBtn = layout.findViewById(R.id.localPinDeleteBtn);
        Button localPinIsSetBtn = layout.findViewById(R.id.localPinIsSetBtn);
        Button localPinIsBlockBtn = layout.findViewById(R.id.localPinIsBlockBtn);
        Button localPinUnblockBtn = layout.findViewById(R.id.localPinUnblockBtn);

        localPinSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time, so the latest choices apply: with the 6
                // button checked and the bar at 5, this calls set(ctx, 6, 5, mPinSetCallback).
                YA2LocalPIN.set(layout.getContext(), mPinLength, mPinRetryCount, mPinSetCallback);
            }
        });
        localPinVerifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verification takes no length or retry arguments; its result arrives through
                // mPinVerifyCallback.
                YA2LocalPIN.verify(layout.getContext(), mPinVerifyCallback);
            }
        });
        localPinDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delete reports its outcome as a boolean, so no callback is involved.
                if (YA2LocalPIN.delete(layout.getContext()))
                    Toast.makeText(getContext(), "Delete Success", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "Delete Fail", Toast.LENGTH_SHORT).show();
            }
        });
        localPinIsSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (YA2LocalPIN.isSet(layout.getContext()))
                    Toast.makeText(getContext(), "PIN is Set", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "PIN is Not Set", Toast.LENGTH_SHORT).show();
            }
        });
        localPinIsBlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isBlock returns true or false immediately, and the toast reports which it was.
                if (YA2LocalPIN.isBlock(layout.getContext()))
                    Toast.makeText(getContext(), "PIN is Blocked", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "PIN is Not Blocked", Toast.LENGTH_SHORT).show();
            }
        });
        localPinUnblockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // unblock returns a boolean, and the toast reports success or failure accordingly.
                if (YA2LocalPIN.unblock(layout.getContext()))
                    Toast.makeText(getContext(), "Unblock PIN is Success", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "Unblock PIN Fail", Toast.LENGTH_SHORT).show();
            }
        });

        return layout;
    }
}
