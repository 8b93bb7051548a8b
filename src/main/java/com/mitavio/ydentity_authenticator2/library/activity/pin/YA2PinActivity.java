/*
 * Runs a numeric PIN pad that either sets a new PIN or verifies the stored one, and reports the
 * outcome to the caller as an activity result. The "mode" extra picks the flow. Mode 1 means
 * entering the PIN twice and saving it through YA2DataBase.setPin. Any other value checks the PIN
 * with YA2DataBase.checkPin. Each digit is turned into a SHA-256 digest salted with the device id,
 * so only digests are ever compared or stored. resetPinEntry is the shared step between rounds: it
 * either ends the activity once attempts run out or redraws the titles and indicators for the
 * current mode.
 */
package com.mitavio.ydentity_authenticator2.library.activity.pin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.YA2CustomToast;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

public class YA2PinActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    View titleFirst;
    View titleSecond;
    View titleVerify;
    View status4;
    View status6;
    View status8;
    LinearLayout backButton;
    /**
     * Filled in onCreate with a random digit arrangement, so an index is a position on the pad,
     * not the digit it shows; the digit comes from the button text.
     */
    TextView[] padButtons = new TextView[10];
    ImageView[] valueIndicators;
    /**
     * Holds one 32-byte SHA-256 digest per entered digit, back to back, so 256 bytes fits 8
     * digits; bytes past pinLength * 32 stay zero.
     */
    byte[] enteredPin = new byte[256];
    /**
     * Copy of the first round in set mode, compared whole against enteredPin in the confirm round.
     */
    byte[] firstPin = new byte[256];
    int pinIndex = 0;
    // 1: first input, 2: confirm input, 3: verify
    static int pinMode ;
    /**
     * Starts at pinCount and is lowered on each wrong or mismatched PIN; once it reaches 0,
     * resetPinEntry ends the activity.
     */
    static int attemptsLeft;
    private static int pinLength = 6;
    private static int pinCount = 3;
    int intentMode = 0;
    /**
     * Stays false until onCreate calls resetPinEntry, and is set false again during each 300 ms
     * delay, so taps made then are ignored.
     */
    private boolean inputEnabled = false;
    MessageDigest digest = null;
    byte[] lastDigest = null;

    /**
     * Called at the end of onCreate and after each 300 ms delay. It clears the position and the
     * running digest, then shows the title for pinMode: 1 for first entry, 2 for confirm, anything
     * else for verify.
     */
    private void resetPinEntry() {
        pinIndex = 0;
        digest.reset();
        // Exhausted attempts end the activity with RESULT_FIRST_USER, and in verify mode the
        // stored PIN is also blocked; e.g. pinCount 3 allows three failed rounds (3, 2, 1, 0).
        if (attemptsLeft <= 0) {
            if (pinMode == 3)
                YA2DataBase.setPinBlock();
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        if (pinMode == 1) {
            titleFirst.setVisibility(View.VISIBLE);
            titleSecond.setVisibility(View.GONE);
            titleVerify.setVisibility(View.GONE);
        } else if (pinMode != 2) {
            titleFirst.setVisibility(View.GONE);
            titleSecond.setVisibility(View.GONE);
            titleVerify.setVisibility(View.VISIBLE);
        } else {
            titleFirst.setVisibility(View.GONE);
            titleSecond.setVisibility(View.VISIBLE);
            titleVerify.setVisibility(View.GONE);
        }
        // Turns every indicator off, because a new round starts from position 0.
        for (int i = 0; i < valueIndicators.length; i++) {
            valueIndicators[i].setBackground(getDrawable(R.drawable.ya2_pinpad_off));
        }
        inputEnabled = true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        YA2Debug.print("##### onClick #####");
        YA2Debug.print("v : "+v);
        if (inputEnabled == false) return;
        if (v == padButtons[0] || v == padButtons[1] || v == padButtons[2]
                || v == padButtons[3] || v == padButtons[4] || v == padButtons[5]
                || v == padButtons[6] || v == padButtons[7] || v == padButtons[8]
                || v == padButtons[9]) {
            if (pinIndex < pinLength) {
                // each digit is hashed together with the device id
                digest.update(YA2DataBase.getDeviceId().getBytes());
                // digest() completes and resets the digest, so each digit yields its own
                // SHA-256(deviceId bytes followed by the digit text), independent of earlier
                // digits.
                lastDigest = digest.digest(((TextView) v).getText().toString().getBytes());
                // Digest i goes at offset i * 32; e.g. the third digit (pinIndex 2) fills bytes 64
                // to 95.
                System.arraycopy(lastDigest, 0, enteredPin, pinIndex * lastDigest.length, lastDigest.length);
                valueIndicators[pinIndex].setBackground(getDrawable(R.drawable.ya2_pinpad_on));
                pinIndex++;
            }
            // A full PIN has been entered, so the branch below depends on pinMode.
            if (pinIndex == pinLength) {
                if (pinMode == 1) {
                    // Copies all 256 bytes, including the zero tail, so the later Arrays.equals
                    // compares like with like.
                    System.arraycopy(enteredPin, 0, firstPin, 0, firstPin.length);
                    pinMode = 2;
                    inputEnabled = false;
                    // Input stays disabled for 300 ms so the last indicator is visible before the
                    // pad resets with the confirm title.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetPinEntry();
                        }
                    }, 300);
                } else if (pinMode != 2) {
                    // Only mode 3 is verified here; any other mode value stops without acting.
                    if (pinMode != 3) return;
                    // The stored value is the SHA-256 of the whole 256-byte buffer, matching what
                    // setPin receives in set mode.
                    if (YA2DataBase.checkPin(digest.digest(enteredPin))) {
                        inputEnabled = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishOk();
                            }
                        }, 300);
                    } else {
                        YA2CustomToast.showError(this,getString(R.string.ya2_error_invalid_pin),true);
                        // Wipes the wrong entry before the retry; each slot is rewritten anyway as
                        // digits are entered again.
                        Arrays.fill(enteredPin, (byte) 0);
                        attemptsLeft--;
                        inputEnabled = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetPinEntry();
                            }
                        }, 300);
                    }
                } else if (Arrays.equals(enteredPin, firstPin)) {
                    // Both rounds matched, so the hash of the buffer is saved together with the
                    // chosen length and attempt count.
                    YA2DataBase.setPin(digest.digest(enteredPin), pinLength, pinCount);
                    inputEnabled = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishOk();
                        }
                    }, 300);
                } else {
                    YA2CustomToast.showError(this,getString(R.string.ya2_error_pin_not_match),true);
                    // A mismatch restarts the whole set flow at the first entry and costs one
                    // attempt, like a wrong PIN in verify mode.
                    Arrays.fill(firstPin, (byte) 0);
                    Arrays.fill(enteredPin, (byte) 0);
                    pinMode = 1;
                    attemptsLeft--;
                    inputEnabled = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetPinEntry();
                        }
                    }, 300);
                }
            }
        } else if (v == backButton && pinIndex > 0) {
            // Backspace only moves the position back; the old digest in that slot is overwritten
            // by the next digit.
            pinIndex--;
            valueIndicators[pinIndex].setBackground(getDrawable(R.drawable.ya2_pinpad_off));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ya2_activity_pin);

        titleFirst = findViewById(R.id.pinTitleInputFirst);
        titleSecond = findViewById(R.id.pinTitleInputSecond);
        titleVerify = findViewById(R.id.pinTitleVerify);
        padButtons[0] = findViewById(R.id.pinPad0);
        padButtons[0].setOnClickListener(this);
        padButtons[0].setOnTouchListener(this);
        padButtons[1] = findViewById(R.id.pinPad1);
        padButtons[1].setOnClickListener(this);
        padButtons[1].setOnTouchListener(this);
        padButtons[2] = findViewById(R.id.pinPad2);
        padButtons[2].setOnClickListener(this);
        padButtons[2].setOnTouchListener(this);
        padButtons[3] = findViewById(R.id.pinPad3);
        padButtons[3].setOnClickListener(this);
        padButtons[3].setOnTouchListener(this);
        padButtons[4] = findViewById(R.id.pinPad4);
        padButtons[4].setOnClickListener(this);
        padButtons[4].setOnTouchListener(this);
        padButtons[5] = findViewById(R.id.pinPad5);
        padButtons[5].setOnClickListener(this);
        padButtons[5].setOnTouchListener(this);
        padButtons[6] = findViewById(R.id.pinPad6);
        padButtons[6].setOnClickListener(this);
        padButtons[6].setOnTouchListener(this);
        padButtons[7] = findViewById(R.id.pinPad7);
        padButtons[7].setOnClickListener(this);
        padButtons[7].setOnTouchListener(this);
        padButtons[8] = findViewById(R.id.pinPad8);
        padButtons[8].setOnClickListener(this);
        padButtons[8].setOnTouchListener(this);
        padButtons[9] = findViewById(R.id.pinPad9);
        padButtons[9].setOnClickListener(this);
        padButtons[9].setOnTouchListener(this);
        backButton = findViewById(R.id.pinPadBack);
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(this);
        status4 = findViewById(R.id.pinSatus4);
        status6 = findViewById(R.id.pinSatus6);
        status8 = findViewById(R.id.pinSatus8);
        // pinMode is assigned below, and resetPinEntry is called last, because it needs the
        // digest, the views and the mode.
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Without the extra the mode defaults to 2, which like any value other than 1 selects
        // verify mode (pinMode 3).
        intentMode = getIntent().getIntExtra("mode", 2);
        if (intentMode == 1) {
            pinMode = 1;
        } else {
            pinMode = 3;
        }
        pinCount = getIntent().getIntExtra("pinCount", 3);
        attemptsLeft = pinCount;
        pinLength = getIntent().getIntExtra("pinLength", 6);
        // Verifying uses the length saved with the PIN, not the caller's extra, so the indicator
        // count matches the stored PIN.
        if (pinMode == 3) {
            pinLength = YA2DataBase.getPinLength();
        }
        // Indicator views exist for lengths 4, 6 and 8; the matching status row is shown and the
        // other two hidden.
        valueIndicators = new ImageView[pinLength];
        if (pinLength == 4) {
            status4.setVisibility(View.VISIBLE);
            status6.setVisibility(View.GONE);
            status8.setVisibility(View.GONE);
            valueIndicators[0] = findViewById(R.id.pinValue1_4);
            valueIndicators[1] = findViewById(R.id.pinValue2_4);
            valueIndicators[2] = findViewById(R.id.pinValue3_4);
            valueIndicators[3] = findViewById(R.id.pinValue4_4);
        } else if (pinLength == 6) {
            status4.setVisibility(View.GONE);
            status6.setVisibility(View.VISIBLE);
            status8.setVisibility(View.GONE);
            valueIndicators[0] = findViewById(R.id.pinValue1_6);
            valueIndicators[1] = findViewById(R.id.pinValue2_6);
            valueIndicators[2] = findViewById(R.id.pinValue3_6);
            valueIndicators[3] = findViewById(R.id.pinValue4_6);
            valueIndicators[4] = findViewById(R.id.pinValue5_6);
            valueIndicators[5] = findViewById(R.id.pinValue6_6);
        } else if (pinLength == 8) {
            status4.setVisibility(View.GONE);
            status6.setVisibility(View.GONE);
            status8.setVisibility(View.VISIBLE);
            valueIndicators[0] = findViewById(R.id.pinValue1_8);
            valueIndicators[1] = findViewById(R.id.pinValue2_8);
            valueIndicators[2] = findViewById(R.id.pinValue3_8);
            valueIndicators[3] = findViewById(R.id.pinValue4_8);
            valueIndicators[4] = findViewById(R.id.pinValue5_8);
            valueIndicators[5] = findViewById(R.id.pinValue6_8);
            valueIndicators[6] = findViewById(R.id.pinValue7_8);
            valueIndicators[7] = findViewById(R.id.pinValue8_8);
        }
        // Both buffers start zeroed so their unused tails match when compared.
        Arrays.fill(firstPin, (byte) 0);
        Arrays.fill(enteredPin, (byte) 0);
        // shuffle the digits on the pad
        int[] arrNum = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        int count = arrNum.length;
        Random r = new Random();
        // Picks a random remaining digit, then moves the last remaining one into its place and
        // shrinks the pool, so each digit is used once. For example, with count 10 and select 3,
        // button 0 shows "3", arrNum[3] becomes 9 and count becomes 9.
        for (int i = 0; i < padButtons.length; i++) {
            int select = r.nextInt(count);
            padButtons[i].setText("" + arrNum[select]);
            arrNum[select] = arrNum[count - 1];
            count -= 1;
        }
        resetPinEntry();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            YA2Debug.print("##### onTouch Down #####");
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            YA2Debug.print("##### onTouch Up #####");
        }

        YA2Debug.print("v : "+v);

        if (v == padButtons[0] || v == padButtons[1] || v == padButtons[2]
                || v == padButtons[3] || v == padButtons[4] || v == padButtons[5]
                || v == padButtons[6] || v == padButtons[7] || v == padButtons[8]
                || v == padButtons[9]) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ((TextView)v).setTextColor(ContextCompat.getColor(this, R.color.ya2ColorPinPadTextOn));
                ((TextView)v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_pinpad_background_on));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((TextView)v).setTextColor(ContextCompat.getColor(this, R.color.ya2ColorPinPadTextOff));
                ((TextView)v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_pinpad_background_off));
            } else {
                return false;
            }
        } else if (v == backButton) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ((LinearLayout)v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_pinpad_background_on));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((LinearLayout)v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_pinpad_background_off));
            } else {
                return false;
            }
        }

        // Returning false leaves the event unconsumed, so onClick still runs for the same tap.
        return false;
    }

    /**
     * Used for both a correct verification and a successfully saved PIN.
     */
    final void finishOk() {
        setResult(RESULT_OK);
        finish();
    }
}
