/*
 * Connects the app's BaseActivity to YA2WrapperClient for FIDO registration, authentication and
 * deregistration, always using the fixed user name, service code and Global.FIDO_URL. Each public
 * method builds its own callback and starts the matching asynchronous client call, so every
 * outcome arrives later through that callback rather than as a return value. A registration result
 * goes back to the web page as a javascript: URL calling fidoLoginKeyUpdate. A successful
 * authentication calls activity.mainStartProcess, and a successful deregistration stores fidoType
 * 0 in the "localSetting" preferences.
 */
package kr.co.mimetor.jangbojacom.fido;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperClient;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperClientCallback;

import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.utils.Global;

public class FidoAuth {


    final String USER_NAME = "testUserName";
    final String SERVICE_CODE = "testServiceCode";
    final String SERVER_URL = Global.FIDO_URL;
    /**
     * Holds the fidoType from the latest regist or auth call and is overwritten by each of them,
     * so it never records which call completed.
     */
    int mRequiredAuth = 0;
    String TRANSACTION = "This is transaction msg";

    BaseActivity activity;
    Context mContext;
    private SharedPreferences localSetting;
    SharedPreferences.Editor editor;



    public FidoAuth(BaseActivity mActivity, Context mContext) {
        this.activity = mActivity;
        this.mContext = mContext;
    }


    /**
     * Returns the requested fidoType at once, before the registration callback has fired, so the
     * value says nothing about success.
     */
    public int regist(int fidoType){

        mRequiredAuth = fidoType;

        YA2WrapperClientCallback registrationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                // The device id is placed between single quotes in the script, so the page
                // receives it as a JavaScript string argument.
                activity.loadUrlWebViewMain("javascript:fidoLoginKeyUpdate('"+deviceId+"');");
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                // An already-registered device is still reported to the page, with an empty id.
                // Every other error code only shows a long toast such as "msg [code]".
                if(errorCode == YA2ErrorCode.YA2ErrorBase_AlreadyRegistered){
                    activity.loadUrlWebViewMain("javascript:fidoLoginKeyUpdate('');");
                } else {
                    Toast.makeText(mContext, errorMsg+" ["+errorCode+"]", Toast.LENGTH_LONG).show();
                }
            }
        };

        YA2WrapperClient.registration(mContext, SERVER_URL, USER_NAME, SERVICE_CODE, mRequiredAuth, registrationCallback);

        return mRequiredAuth;
    }




    public void auth( int fidoType){
        mRequiredAuth = fidoType;

        localSetting = activity.getSharedPreferences("localSetting", Context.MODE_PRIVATE);
        editor = localSetting.edit();


        YA2WrapperClientCallback authenticationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                // Continues only when both values are non-null; otherwise the success callback
                // does nothing and shows no message.
                if(deviceId != null && authToken != null) {
                    activity.mainStartProcess();
                }
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(mContext, "Authentication Fail : "+errorMsg+" ["+errorCode+"]", Toast.LENGTH_SHORT).show();

            }
        };


        YA2WrapperClient.authentication(mContext, SERVER_URL, USER_NAME, SERVICE_CODE, TRANSACTION, mRequiredAuth, authenticationCallback);


    }

    public void deregist(){
        // The editor is opened before the client call because the success callback writes through
        // this field.
        localSetting = activity.getSharedPreferences("localSetting", Context.MODE_PRIVATE);
        editor = localSetting.edit();

        YA2WrapperClientCallback deregistrationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {

                Toast.makeText(mContext, "FIDO 인증이 해제되었습니다.", Toast.LENGTH_SHORT).show();

                // commit writes synchronously, so fidoType reads 0 as soon as the success callback
                // returns.
                editor.putInt("fidoType",0);
                editor.commit();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(mContext, "Deregistration Fail : "+errorMsg+" ["+errorCode+"]", Toast.LENGTH_SHORT).show();
            }
        };

        YA2WrapperClient.deregistration(mContext, SERVER_URL, USER_NAME, SERVICE_CODE, deregistrationCallback);
    }

}
