/*
 * Shows a fingerprint prompt dialog and, when a finger matches, either logs the user in
 * automatically or asks the main web view to update its fingerprint login key, depending on the
 * type string given to show. The constructor opens the "localSetting" preferences and one editor,
 * which the success callback uses later, and creates the single Dialog that showDialog fills and
 * shows. show checks the OS level, then two FingerPrintUtil checks, and on any failure only shows
 * a toast. The dialog is displayed before the authentication callback is registered, and it closes
 * only on success or through its cancel button.
 */
package kr.co.mimetor.jangbojacom.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.utils.FingerPrintUtil;

public class FingerPrintDialog {

    private BaseActivity activity;
    Dialog dialog;
    private Context mContext;
    private SharedPreferences localSetting;

    SharedPreferences.Editor editor;

    /**
     * The activity receives the login and web view calls, while context is used for
     * FingerPrintUtil, the Dialog and every toast.
     */
    public FingerPrintDialog(BaseActivity activity, Context context){
        this.activity = activity;
        this.mContext = context;
        this.localSetting = activity.getSharedPreferences("localSetting", Activity.MODE_PRIVATE);
        this.editor = this.localSetting.edit();

        dialog = new Dialog(context);
    }

    public void show(final String type){

        // Only API level 23 and above reach the fingerprint path. Every other check failure ends
        // with a toast and no dialog.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A new FingerPrintUtil is built on each show call, and the cancel button stops this
            // same instance.
            final FingerPrintUtil fingerPrintUtil = new FingerPrintUtil(mContext);
            if(fingerPrintUtil.isFingerHardWare()){
                if(fingerPrintUtil.isFingerPassCode()){
                    //fingerprint
                    showDialog(fingerPrintUtil);

                    // Errors, help hints and failed matches only show a toast and leave the dialog
                    // open, so the user can retry or press cancel.
                    fingerPrintUtil.initalize(new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            Toast.makeText(mContext, helpString, Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            // An empty string is the default when no id was stored, and the value
                            // is written back unchanged below.
                            String venCustId = localSetting.getString("venCustId","");
                            // A type other than these two values skips both branches and only
                            // dismisses the dialog.
                            if (type.equals("fingerLogin")) {
                                editor.putString("autoCheck", "true");
                                editor.putString("autoType", "fingerPrint");
                                editor.putString("venCustId", venCustId);
                                // commit writes synchronously, so the auto-login settings are
                                // stored before loginProcess runs.
                                editor.commit();

                                activity.boolSnsAutoLogin = false;
                                activity.boolLoginPage = true;
                                // The id is sent with a "|SNSLOGIN" suffix and an empty first
                                // argument, so a stored id "abc" becomes "abc|SNSLOGIN".
                                activity.loginProcess("", venCustId + "|SNSLOGIN");

                            } else if (type.equals("fingerCheck")) {
                                activity.loadUrlWebViewMain("javascript:fingerLoginKeyUpdate();");
                            }

                            dialog.dismiss();
                        }
                        @Override
                        public void onAuthenticationFailed() {
                            Toast.makeText(mContext, "지문 인식이되지 않습니다. 다시 시도하십시오.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    Toast.makeText(mContext, "지문을 먼저 등록해주세요.", Toast.LENGTH_SHORT).show();
                    // Opens the system security settings, where the user can enroll a fingerprint
                    // before trying again.
                    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }else{
                Toast.makeText(mContext, "지문인식이 불가능한 디바이스입니다.", Toast.LENGTH_SHORT).show();
            }

        }else{
            Toast.makeText(mContext, "지문인식은 마시멜로우 버전 이상 지원합니다.", Toast.LENGTH_SHORT).show();
        }


    }

    private void showDialog(final FingerPrintUtil fingerPrintUtil){
        dialog.setContentView(R.layout.dialog_fingerprint);
        // The back key and outside touches cannot close the dialog, so the cancel button is the
        // only manual way out.
        dialog.setCancelable(false);

        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sensor listener is cancelled before the dialog closes, so a later touch
                // cannot fire the success callback.
                fingerPrintUtil.cancel();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
