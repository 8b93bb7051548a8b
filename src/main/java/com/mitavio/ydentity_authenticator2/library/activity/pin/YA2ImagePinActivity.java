/*
 * Runs a PIN pad screen that either sets a new PIN, entered twice and compared, or verifies the
 * PIN stored in YA2DataBase, and returns RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER to the
 * caller. onCreate picks the layout and dot images, reads the intent extras, shuffles the digit
 * labels and calls showStage, which resets the per-entry state for the current mode. Each digit
 * tap in onClick hashes the device id plus the tapped label into a 32-byte slot of pinBuffer. Once
 * pinLength digits are in, the mode decides whether to store, compare or check, and the next step
 * runs 300 ms later on a Handler. onTouch only swaps key backgrounds while they are pressed.
 */
package com.mitavio.ydentity_authenticator2.library.activity.pin;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
import com.mitavio.ydentity_authenticator2.library.local.YA2LocalPIN;
import com.mitavio.ydentity_authenticator2.library.util.YA2CustomToast;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

/**
 * Registered as both the click and the touch listener for every key. onTouch returns false, so
 * each tap still reaches onClick.
 */
public class YA2ImagePinActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    View titleFirstInput;
    View titleSecondInput;
    View titleVerify;

    View statusView4;
    View statusView6;
    View statusView8;

    TextView[] padButtons = new TextView[10];
    /**
     * Holds one 32-byte SHA-256 result per entered digit, at offset digit index times 32, so 256
     * bytes fit the 8-digit maximum exactly. Unused slots stay zero and still take part in the
     * buffer comparison and the final hash.
     */
    byte[] pinBuffer = new byte[256];

    /**
     * Copy of the first entry during PIN creation, compared byte for byte against the second
     * entry.
     */
    byte[] confirmBuffer = new byte[256];
    /**
     * Static, so one value is shared by every instance in the process; onCreate overwrites it from
     * the intent or from the database.
     */
    private static int pinLength = 6;

    LinearLayout backButton;
    ImageView[] dots;
    private Drawable filledDot;
    private Drawable emptyDot;

    /**
     * Number of digits entered in the current stage, which is also the index of the next dot and
     * of the next pinBuffer slot.
     */
    int enteredCount = 0;

    // 1: 첫 번째 입력, 2: 확인 입력, 3: 검증
    static int mode;
    /**
     * Raw "mode" extra. Only the value 1 selects creation; any other value, including the default
     * 2, selects verification.
     */
    int requestedMode = 0;
    MessageDigest digest = null;
    byte[] lastDigest = null;
    /**
     * Blocks taps before showStage has run and while a completed entry waits for its delayed
     * follow-up.
     */
    private boolean inputEnabled = false;
    /**
     * Counts down on each failed confirmation or verification; showStage ends the screen once it
     * reaches zero.
     */
    static int attemptsLeft;
    /**
     * Attempt limit that is stored together with a new PIN through YA2DataBase.setPin.
     */
    private static int maxAttempts = 3;

    /**
     * Must run before each new entry, because it resets enteredCount and the digest so that no
     * digits or digest input from the last stage carry over. The attempt check comes first: with
     * pinCount 3 and three misses, attemptsLeft reaches 0, and the next call returns
     * RESULT_FIRST_USER instead of redrawing, blocking the PIN only in verify mode.
     */
    private void showStage() {
        enteredCount = 0;
        digest.reset();

        if (attemptsLeft <= 0) {
            if (mode == 3)
                YA2DataBase.setPinBlock(); // 입력 제한 횟수 초과 시 db에 lock 걸어놓음
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        if (mode == 1) {
            titleFirstInput.setVisibility(View.VISIBLE);
            titleSecondInput.setVisibility(View.GONE);
            titleVerify.setVisibility(View.GONE);
        } else if (mode == 2) {
            titleFirstInput.setVisibility(View.GONE);
            titleSecondInput.setVisibility(View.VISIBLE);
            titleVerify.setVisibility(View.GONE);
        } else {
            titleFirstInput.setVisibility(View.GONE);
            titleSecondInput.setVisibility(View.GONE);
            titleVerify.setVisibility(View.VISIBLE);
        }

        // Clears the dot row so the new stage starts visually empty.
        for (int i = 0; i < dots.length; ++i) {
            dots[i].setBackground(emptyDot);
        }
        inputEnabled = true;
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives a cancel result.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any image type other than the two known ones falls back to the blue layout and white
        // dots.
        int pinType = YA2LocalPIN.getPinImageType();
        if (pinType == YA2LocalPIN.PIN_IMAGE_TYPE_BLUE) {
            setContentView(R.layout.ya2_activity_image_pin_blue);
            filledDot = getDrawable(R.drawable.ya2_pin_dot_white_on);
            emptyDot = getDrawable(R.drawable.ya2_pin_dot_white_off);
        } else if (pinType == YA2LocalPIN.PIN_IMAGE_TYPE_WHITE) {
            setContentView(R.layout.ya2_activity_image_pin_white);
            filledDot = getDrawable(R.drawable.ya2_pin_dot_blue_on);
            emptyDot = getDrawable(R.drawable.ya2_pin_dot_blue_off);
        } else {
            setContentView(R.layout.ya2_activity_image_pin_blue);
            filledDot = getDrawable(R.drawable.ya2_pin_dot_white_on);
            emptyDot = getDrawable(R.drawable.ya2_pin_dot_white_off);
        }

        titleFirstInput = findViewById(R.id.pinTitleInputFirst);
        titleSecondInput = findViewById(R.id.pinTitleInputSecond);
        titleVerify = findViewById(R.id.pinTitleVerify);

        padButtons[0] = (TextView) findViewById(R.id.pinPad0);
        padButtons[0].setOnClickListener(this);
        padButtons[0].setOnTouchListener(this);

        padButtons[1] = (TextView) findViewById(R.id.pinPad1);
        padButtons[1].setOnClickListener(this);
        padButtons[1].setOnTouchListener(this);

        padButtons[2] = (TextView) findViewById(R.id.pinPad2);
        padButtons[2].setOnClickListener(this);
        padButtons[2].setOnTouchListener(this);

        padButtons[3] = (TextView) findViewById(R.id.pinPad3);
        padButtons[3].setOnClickListener(this);
        padButtons[3].setOnTouchListener(this);

        padButtons[4] = (TextView) findViewById(R.id.pinPad4);
        padButtons[4].setOnClickListener(this);
        padButtons[4].setOnTouchListener(this);

        padButtons[5] = (TextView) findViewById(R.id.pinPad5);
        padButtons[5].setOnClickListener(this);
        padButtons[5].setOnTouchListener(this);

        padButtons[6] = (TextView) findViewById(R.id.pinPad6);
        padButtons[6].setOnClickListener(this);
        padButtons[6].setOnTouchListener(this);

        padButtons[7] = (TextView) findViewById(R.id.pinPad7);
        padButtons[7].setOnClickListener(this);
        padButtons[7].setOnTouchListener(this);

        padButtons[8] = (TextView) findViewById(R.id.pinPad8);
        padButtons[8].setOnClickListener(this);
        padButtons[8].setOnTouchListener(this);

        padButtons[9] = (TextView) findViewById(R.id.pinPad9);
        padButtons[9].setOnClickListener(this);
        padButtons[9].setOnTouchListener(this);

        backButton = (LinearLayout) findViewById(R.id.pinPadBack);
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(this);

        statusView4 = findViewById(R.id.pinSatus4);
        statusView6 = findViewById(R.id.pinSatus6);
        statusView8 = findViewById(R.id.pinSatus8);

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        requestedMode = getIntent().getIntExtra("mode", 2);

        if (requestedMode == 1)
            mode = 1; // 새로 핀 생성해야하는 경우
        else
            mode = 3; // 핀 검증해야하는 경우

        // The same count seeds both the running counter and the limit that is saved with a new
        // PIN.
        maxAttempts = attemptsLeft = getIntent().getIntExtra("pinCount", 3); // pin input 제한 횟수 설정

        pinLength = getIntent().getIntExtra("pinLength", 6); // pin length 설정

        // In verify mode the stored length replaces the extra, so the dot row and the completion
        // check match the PIN being verified.
        if (mode == 3) {
            pinLength = YA2DataBase.getPinLength(); // 핀 검증시는 DB에서 읽어와야함
        }

        // Only lengths 4, 6 and 8 have a status row in these layouts; the matching row is shown
        // and its dots are collected in display order.
        dots = new ImageView[pinLength];
        if (pinLength == 4) {
            statusView4.setVisibility(View.VISIBLE);
            statusView6.setVisibility(View.GONE);
            statusView8.setVisibility(View.GONE);

            dots[0] = (ImageView) statusView4.findViewById(R.id.pinValue1_4);
            dots[1] = (ImageView) statusView4.findViewById(R.id.pinValue2_4);
            dots[2] = (ImageView) statusView4.findViewById(R.id.pinValue3_4);
            dots[3] = (ImageView) statusView4.findViewById(R.id.pinValue4_4);
        } else if (pinLength == 6) {
            statusView4.setVisibility(View.GONE);
            statusView6.setVisibility(View.VISIBLE);
            statusView8.setVisibility(View.GONE);

            dots[0] = (ImageView) statusView6.findViewById(R.id.pinValue1_6);
            dots[1] = (ImageView) statusView6.findViewById(R.id.pinValue2_6);
            dots[2] = (ImageView) statusView6.findViewById(R.id.pinValue3_6);
            dots[3] = (ImageView) statusView6.findViewById(R.id.pinValue4_6);
            dots[4] = (ImageView) statusView6.findViewById(R.id.pinValue5_6);
            dots[5] = (ImageView) statusView6.findViewById(R.id.pinValue6_6);

        } else if (pinLength == 8) {
            statusView4.setVisibility(View.GONE);
            statusView6.setVisibility(View.GONE);
            statusView8.setVisibility(View.VISIBLE);

            dots[0] = (ImageView) statusView8.findViewById(R.id.pinValue1_8);
            dots[1] = (ImageView) statusView8.findViewById(R.id.pinValue2_8);
            dots[2] = (ImageView) statusView8.findViewById(R.id.pinValue3_8);
            dots[3] = (ImageView) statusView8.findViewById(R.id.pinValue4_8);
            dots[4] = (ImageView) statusView8.findViewById(R.id.pinValue5_8);
            dots[5] = (ImageView) statusView8.findViewById(R.id.pinValue6_8);
            dots[6] = (ImageView) statusView8.findViewById(R.id.pinValue7_8);
            dots[7] = (ImageView) statusView8.findViewById(R.id.pinValue8_8);
        }

        // Starting from zeroed buffers matters, because unused slots enter the equality check and
        // the whole-buffer hash.
        Arrays.fill(confirmBuffer, (byte) 0);
        Arrays.fill(pinBuffer, (byte) 0);

        //Shuffle pin pad with Random class
        int[] item = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Each key takes a label from the still-unused digits, and the last unused digit moves
        // into the place just taken, so no two keys share a digit. For example, with remaining 10
        // and pos 3, the key gets 3, item[3] becomes 9 and remaining drops to 9.
        Random rnd = new Random();
        int remaining = item.length;
        for (int i = 0; i < padButtons.length; i++) {
            int pos = rnd.nextInt(remaining);
            int idx = item[pos];
            padButtons[i].setText("" + idx);
            item[pos] = item[remaining - 1];
            remaining--;
        }

        showStage();
    }

    /**
     * Shared success exit for both the creation path and the verification path.
     */
    final void finishSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        YA2Debug.print("##### onClick #####");
        YA2Debug.print("v : " + v);
        if (!inputEnabled)
            return;
        if (v == padButtons[0] || v == padButtons[1] || v == padButtons[2] || v == padButtons[3] || v == padButtons[4] ||
                v == padButtons[5] || v == padButtons[6] || v == padButtons[7] || v == padButtons[8] || v == padButtons[9]) {
            // Taps after pinLength digits are ignored.
            if (enteredCount < pinLength) {
                // digest() completes and resets the MessageDigest, so each slot is SHA-256 of the
                // device id bytes followed by the label bytes, independent of earlier digits. The
                // label is hashed rather than the key position, so the shuffled layout does not
                // change the resulting value.
                digest.update(YA2DataBase.getDeviceId().getBytes()); // deviceId를 이용해 한 번더 해시 데이터를 만듦. 같은 핀넘버도 기계마다 달라지도록 하기위함
                byte[] input = ((TextView) v).getText().toString().getBytes();
                lastDigest = digest.digest(input);
                // The third digit, with enteredCount 2, lands at bytes 64 to 95.
                System.arraycopy(lastDigest, 0, pinBuffer, enteredCount * lastDigest.length, lastDigest.length);
                dots[enteredCount].setBackground(filledDot);
                ++enteredCount;
            }

            // Reached on the tap that fills the last dot. Input is disabled in every branch that
            // schedules a follow-up, and that follow-up runs 300 ms later, so no further taps are
            // counted while the last dot is still shown.
            if (enteredCount == pinLength) {
                Handler h;
                Runnable r;
                if (mode == 1) {
                    // The first entry is copied whole, including its zero tail, so the second
                    // entry can be compared with Arrays.equals.
                    System.arraycopy(pinBuffer, 0, confirmBuffer, 0, confirmBuffer.length);

                    mode = 2;
                    inputEnabled = false;

                    h = new Handler();
                    r = new Runnable() {
                        @Override
                        public void run() {
                            showStage();
                        }
                    };
                } else if (mode == 2) { // 두번이상 입력해 맞는지 비교하는 부분
                    if (Arrays.equals(pinBuffer, confirmBuffer)) {
                        // The stored value is one more SHA-256 over all 256 bytes, not the
                        // per-digit slots themselves.
                        YA2DataBase.setPin(digest.digest(pinBuffer), pinLength, maxAttempts);

                        inputEnabled = false;

                        h = new Handler();
                        r = new Runnable() {
                            @Override
                            public void run() {
                                finishSuccess();
                            }
                        };
                    } else {
                        YA2CustomToast.showError(this, getString(R.string.ya2_error_pin_not_match), true);
                        // Both buffers are cleared and creation restarts from the first entry,
                        // which costs one attempt.
                        Arrays.fill(confirmBuffer, (byte) 0);
                        Arrays.fill(pinBuffer, (byte) 0);

                        mode = 1; // 두번 입력하는데 틀리면 처음으로 돌아감
                        --attemptsLeft;
                        inputEnabled = false;

                        h = new Handler();
                        r = new Runnable() {
                            @Override
                            public void run() {
                                showStage();
                            }
                        };
                    }
                } else if (mode == 3) { // 핀 입력값 검증 부분
                    // checkPin receives the same whole-buffer hash that setPin stored, so
                    // identical digits on the same device produce equal input.
                    if (YA2DataBase.checkPin(digest.digest(pinBuffer))) {
                        inputEnabled = false;

                        h = new Handler();
                        r = new Runnable() {
                            @Override
                            public void run() {
                                finishSuccess();
                            }
                        };
                    } else {
                        YA2CustomToast.showError(this, getString(R.string.ya2_error_invalid_pin), true);
                        // In verify mode the length is fixed, so the next entry overwrites the
                        // same slots, and clearing keeps any leftover bytes from mattering.
                        Arrays.fill(pinBuffer, (byte) 0); // 초기화

                        --attemptsLeft; // 입력제한 횟수 하나 감소

                        inputEnabled = false;

                        h = new Handler();
                        r = new Runnable() {
                            @Override
                            public void run() {
                                showStage(); // 다시 보여지고, 이 stage에서 입력제한 다 채우면 creator로 result_first_user 되돌아감
                            }
                        };
                    }
                } else {
                    // Any other mode schedules nothing and leaves input enabled.
                    return;
                }
                // 핀이 충분히 입력된 경우 (핀자리수만큼)
                h.postDelayed(r, 300);
            }
        } else if (v == backButton) {
            // Only the count and the dot move back. The slot's bytes in pinBuffer are left in
            // place, and the next digit overwrites them at the same offset.
            if (enteredCount > 0) { // 핀을 입력한 경우만
                dots[--enteredCount].setBackground(emptyDot); // 핀넘버값 지웠으니까 표시되었던 dot도 지움
            }
        }
    }

    /**
     * Shows the pressed background on ACTION_DOWN and restores it on ACTION_UP; other actions
     * leave the key unchanged. Every path returns false, so the event is never consumed and the
     * click still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 터치 액션과 상관없이 Log는 남음
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            YA2Debug.print("##### onTouch Down #####");
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            YA2Debug.print("##### onTouch Up #####");
        }
        YA2Debug.print("v : " + v);
        if (v == padButtons[0] || v == padButtons[1] || v == padButtons[2] || v == padButtons[3] || v == padButtons[4] ||
                v == padButtons[5] || v == padButtons[6] || v == padButtons[7] || v == padButtons[8] || v == padButtons[9]) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((TextView) v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_image_pinpad_on));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((TextView) v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_image_pinpad_off));
            } else
                return false;
        } else if (v == backButton) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((LinearLayout) v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_image_pinpad_on));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((LinearLayout) v).setBackground(ContextCompat.getDrawable(this, R.drawable.ya2_image_pinpad_off));
            } else
                return false;
        }
        return false;
    }
}
