package com.mitavio.ydentity_authenticator2.library.activity.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.YA2Native;
import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.activity.credential_info.CredentialInfoActivity;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.client.YA2ClientCallback;
import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

import org.spongycastle.util.encoders.Hex;

import java.util.ArrayList;
import java.util.Arrays;

public class YA2ClientProcessActivity extends Activity implements YA2ErrorCode
{
	// process type
	private static int mProcessType;
	// URL
	private String mUrl;
	// input JSON
	private String mInput;
	// request type of local authentication
	private static int mRequiredAuth;
	// client callback interface
	private static YA2ClientCallback mCallback;
	// context
	private Context mContext;
	
	// command
	private byte[] mCmd;
	
	/**
	 * Get client callback interface
	 * @return client callback interface
	 */
	public static YA2ClientCallback getCallback()
	{
		return mCallback;
	}

	/**
	 * Set client callback interface
	 * @param clientCallback Client callback interface
	 */
	public static void setCallback(YA2ClientCallback clientCallback)
	{
		mCallback = clientCallback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		YA2Debug.print("#####  YA2ClientProcessActivity  #####");
		
		mCmd = null;
		mContext = this.getApplicationContext();
		
		Intent intent = this.getIntent();
		
		// process type
		mProcessType = intent.getIntExtra("processType", 0);
		YA2Debug.print("mProcessType : " + mProcessType);
		// request type of local authentication
		mRequiredAuth = intent.getIntExtra("requiredAuth", 0);
		YA2Debug.print("mRequiredAuth : " + mRequiredAuth);
		
		switch (mProcessType) {
		case 600 :
		case 700 :
			// URL
			mUrl = intent.getStringExtra("mUrl");
			// input JSON
			mInput = intent.getStringExtra("input");
			break;
		}

		// branch by process type
		switch (mProcessType) {
		// make credential
		case 600 :
			processClientCredential(this.mUrl, this.mInput);
			break;
			
		// get assertion
		case 700 :
			processClientAssertion(this.mUrl, this.mInput);
			break;
		}
	}
	
	/**
	 * Process make Credential
	 * @param url URL
	 * @param input input JSON
	 */
	private void processClientCredential(final String url, final String input)
	{
		YA2Debug.print("##### processClientCredential #####");
		YA2Debug.print("##### 1. GentInfo #####");
		
		String authnrInfo = fetchAuthnrInfo();
		if (authnrInfo == null) {
			// error not fetched authenticator information
			return;
		}
		
		YA2Debug.print("##### 2. MakeCredentialCommand #####");
		
		byte[] output = new byte[1024];
		int len = 0;
		
		// URL followed by the facet ID (URL-safe Base64, no padding, no wrap)
		String localUrl;
		if (url.endsWith("/")) {
			localUrl = url + Base64.encodeToString(
					CryptoUtil.getFacetId(mContext).getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} else {
			localUrl = url + "/" + Base64.encodeToString(
					CryptoUtil.getFacetId(mContext).getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		
		YA2Debug.print("url : " + localUrl);
		YA2Debug.print("authnrInfo : " + authnrInfo);
		YA2Debug.print("jsonMsg : " + input);
		
		len = YA2Native.YA2_MakeCredentialCommand(localUrl, authnrInfo, input, output);
		if (len < 0) {
			reportErrorCode(len);
			mCmd = null;
		} else {
			mCmd = new byte[len];
			System.arraycopy(output, 0, mCmd, 0, len);
			YA2Debug.print("MakeCredentialCommand : " + Hex.toHexString(mCmd));
		}
		
		if (mCmd == null) {
			// error not generated command
			return;
		}
		
		YA2Debug.print("##### 3. Finger / PIN Authentication #####");
		// need finger authentication
		if (mRequiredAuth == YA2Security.REQUIRED_AUTH_FINGER) {
			this.startActivityForResult(
					new Intent(this, YA2FingerPrintActivity.class),
					101);
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
		// need PIN authentication
		else if (mRequiredAuth == YA2Security.REQUIRED_AUTH_PIN) {
			this.startActivityForResult(
					new Intent(this, YA2ImagePinActivity.class),
					102);
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
		// process without authentication
		else {
			onActivityResult(100, RESULT_OK, null);
		}

	}
	
	/**
	 * Process get assertion
	 * @param url URL
	 * @param input input JSON
	 */
	private void processClientAssertion(final String url, final String input)
	{
		YA2Debug.print("##### processClientAssertion #####");
		YA2Debug.print("##### 1. GentInfo #####");
		
		String authnrInfo = fetchAuthnrInfo();
		if (authnrInfo == null) {
			// error not fetched authenticator information
			return;
		}
		
		YA2Debug.print("##### 2. GetAssertionCommand #####");
		
		byte[] output = new byte[8192];
		int len = 0;
		
		// URL followed by the facet ID (URL-safe Base64, no padding, no wrap)
		String localUrl;
		if (url.endsWith("/")) {
			localUrl = url + Base64.encodeToString(
					CryptoUtil.getFacetId(mContext).getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} else {
			localUrl = url + "/" + Base64.encodeToString(
					CryptoUtil.getFacetId(mContext).getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		
		YA2Debug.print("url : " + localUrl);
		YA2Debug.print("authnrInfo : " + authnrInfo);
		YA2Debug.print("jsonMsg : " + input);
		
		len = YA2Native.YA2_GetAssertionCommand(localUrl, authnrInfo, input, output);
		if (len < 0) {
			reportErrorCode(len);
			mCmd = null;
		} else {
			mCmd = new byte[len];
			System.arraycopy(output, 0, mCmd, 0, len);
			YA2Debug.print("GetAssertionCommand : " + Hex.toHexString(mCmd));
		}
		
		if (mCmd == null) {
			// error not generated command
			return;
		}
		
		YA2Debug.print("##### 3. Finger / PIN Authentication #####");
		
		// need finger authentication
		if (mRequiredAuth == YA2Security.REQUIRED_AUTH_FINGER) {
			this.startActivityForResult(
					new Intent(this, YA2FingerPrintActivity.class),
					101);
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
		// need PIN authentication
		else if (mRequiredAuth == YA2Security.REQUIRED_AUTH_PIN) {
			this.startActivityForResult(
					new Intent(this, YA2ImagePinActivity.class),
					102);
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
		// process without authentication
		else {
			onActivityResult(100, RESULT_OK, null);
		}
	}
	
	/**
	 * Fetch authenticator information
	 * @return Authenticator information
	 */
	private String fetchAuthnrInfo()
	{
		byte[] output = new byte[1024];
		String info = null;
		
		int len = YA2Native.YA2_GetInfo(output);
		if (len < 0) {
			reportErrorCode(len);
			return null;
		} else {
			byte[] tmp = new byte[len];
			System.arraycopy(output, 0, tmp, 0, len);
			info = Hex.toHexString(tmp);
			YA2Debug.print("GetInfo : " + info);
		}
		
		return info;
	}
	
	/**
	 * Run make credential command
	 * @return credential
	 */
	private byte[] runMakeCredential()
	{
		byte[] output = new byte[8192];
		byte[] credential = null;
		
		int len = 0;
		
		YA2Debug.print("mCmd : " + Hex.toHexString(mCmd));
		try {
			len = YA2Native.YA2_MakeCredential(mCmd, output);
			if (len < 0) {
				reportErrorCode(len);
				return null;
			}
		} catch (Exception e) {
			// error notification (other error)
			notifyError(YA2ErrorNative_ExceptionOccurred, e.getMessage());
			return null;
		}
		credential = new byte[len];
		System.arraycopy(output, 0, credential, 0, len);
		YA2Debug.print("MakeCredential : " + Hex.toHexString(credential));
		
		return credential;
	}
	
	/**
	 * Run get assertion command
	 * @return assertion
	 */
	private byte[] runGetAssertion()
	{
		byte[] output = new byte[8192];
		byte[] assertion = null;
		
		int len = 0;
		
		YA2Debug.print("mCmd : " + Hex.toHexString(mCmd));
		try {
			len = YA2Native.YA2_GetAssertion(mCmd, output);
			if (len < 0) {
				reportErrorCode(len);
				return null;
			}
		} catch (Exception e) {
			// error notification (other error)
			notifyError(YA2ErrorNative_ExceptionOccurred, e.getMessage());
			return null;
		}
		assertion = new byte[len];
		System.arraycopy(output, 0, assertion, 0, len);
		YA2Debug.print("GetAssertion : " + Hex.toHexString(assertion));
		
		return assertion;		
	}
	
	/**
	 * Start process (without authentication)
	 * @param context ApplicationContext
	 * @param paramUrl URL
	 * @param paramInput input JSON
	 * @param paramProcessType process type
	 */
	public final void start(
			Context context,
			final String paramUrl,
			final String paramInput,
			int paramProcessType)
	{
		YA2Debug.print("##### startProcessWithoutAuth #####");
		
		mContext = context;
		// URL
		mUrl = paramUrl;
		// input JSON
		mInput = paramInput;
		// process type
		mProcessType = paramProcessType;
				
		// process without authentication
		mRequiredAuth = 100;
		
		// branch by process type
		switch (mProcessType) {
		case 600 :
			processClientCredential(paramUrl, paramInput);
			break;

		case 700 :
			processClientAssertion(paramUrl, paramInput);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		YA2Debug.print("requestCode : " + requestCode);
		YA2Debug.print("resultCode : " + resultCode);

		String response = null;
		int ret = 0;
		
		switch (requestCode) {
		case 100:
		case 101:
		case 102:
			// success
			if (resultCode == RESULT_OK) {
				switch (mProcessType) {
				case 600 :
					YA2Debug.print("##### 4. MakeCredential #####");
					
					byte[] credential = runMakeCredential();
					if (credential == null) {
						// error not generated credential
						return;
					}
					
					YA2Debug.print("##### 5. MakeCredentialResponse #####");
					
					byte[] output = new byte[8192];
					response = null;
					
					YA2Debug.print("credential : " + Hex.toHexString(credential));
					ret = YA2Native.YA2_MakeCredentialResponse(Hex.toHexString(credential), output);
					if (ret < 0) {
						reportErrorCode(ret);
					} else {
						response = (new String(output)).trim();
						YA2Debug.print("MakeCredentialResponse : " + response);
					}
					
					if (response == null) {
						// error not generated response
						return;
					}
					
					notifySuccess(response);
					break;
					
				case 700 :
					YA2Debug.print("##### 4. GetAssertion #####");
					
					byte[] assertion = runGetAssertion();
					if (assertion == null) {
						// error not generated assertion
						return;
					}
					
					YA2Debug.print("##### 5. CheckAssertionCount #####");
					
					Intent intentToAssertion = new Intent();
					intentToAssertion.putExtra("assertion", Hex.toHexString(assertion));

					// more credentials for this site: the user picks one (only a started screen can ask)
					ArrayList<String> assertionList = new ArrayList<String>();
					assertionList.add(Hex.toHexString(assertion));
					byte[] next = new byte[8192];
					for (int len; mRequiredAuth != 100 && (len = YA2Native.YA2_GetNextAssertion(next)) > 0; ) {
						assertionList.add(Hex.toHexString(Arrays.copyOf(next, len)));
					}
					if (assertionList.size() > 1) {
						intentToAssertion = new Intent(this, CredentialInfoActivity.class);
						intentToAssertion.putExtra("assertionList", assertionList.toArray(new String[0]));
						intentToAssertion.putExtra("serverUrl", mUrl);
						this.startActivityForResult(intentToAssertion, 200);
						break;
					}

					this.onActivityResult(200, RESULT_OK, intentToAssertion);
					break;
				}
				
			} else if (resultCode == RESULT_CANCELED) {
				// error notification (cancel)
				notifyCancelled();
			} else {
				// error notification (finger / PIN)
				reportErrorCode(requestCode == 101 ? YA2ErrorBase_FingerFail : YA2ErrorBase_PinFail);
			}
			break;
			
		case 200 :
			if (resultCode == RESULT_OK) {
				YA2Debug.print("##### 6. GetAssertionResponse #####");
				
				byte[] assertion = Hex.decode(data.getStringExtra("assertion"));
				byte[] output = new byte[8192];
				response = null;
				
				YA2Debug.print("assertion : " + Hex.toHexString(assertion));
				ret = YA2Native.YA2_GetAssertionResponse(Hex.toHexString(assertion), output);
				if (ret < 0) {
					reportErrorCode(ret);
				} else {
					response = (new String(output)).trim();
				}
				
				if (response == null) {
					// error not generated response
					return;
				}
				
				notifySuccess(response);
				
			} else if (resultCode == RESULT_CANCELED) {
				// error notification (cancel)
				notifyCancelled();
			} else {
				// error notification (-199)
				reportErrorCode(YA2ErrorBase_Unknown);
			}			
		}					
	}
	
	/**
	 * Report error code
	 * @param errorCode error code
	 */
	private void reportErrorCode(int errorCode)
	{
		String errMsg = ErrorMessages.getErrorMessage(mContext, errorCode);
		if (errorCode < 0 && errorCode > -1000) {
			// finger/PIN error
			this.notifyError(errorCode, errMsg);
		} else {
			if (errorCode < -1000) {
				// FIDO authenticator error, reported with its code
				this.notifyError(YA2ErrorNative_General, errMsg + "(" + errorCode + ")");
			} else {
				this.notifyError(errorCode, errMsg);
			}
		}
	}
	
	/**
	 * error notification
	 * @param errorCode error code
	 * @param errorMessage error message
	 */
	private void notifyError(int errorCode, String errorMessage)
	{
		switch (mProcessType) {
		case 600 :
		case 700 :
			// error notification
			if (mCallback != null) {
				mCallback.error(errorCode, errorMessage);
			}
		}
		// return to top page
		if (mRequiredAuth != 100) {
			this.finish();
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
	}
	
	/**
	 * error notification (cancel)
	 */
	private void notifyCancelled()
	{
		// error notification (-110)
		if (mCallback != null) {
			mCallback.error(YA2ErrorBase_UserCancel, ErrorMessages.getErrorMessage(mContext, YA2ErrorBase_UserCancel));
		}
		// return to top page
		if (mRequiredAuth != 100) {
			this.finish();
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
	}
	
	/**
	 * success notification
	 * @param response response
	 */
	private void notifySuccess(String response)
	{
		switch (mProcessType) {
		case 600 :
		case 700 :
			// success notification
			if (mCallback != null) {
				mCallback.success(response);
			}
			break;
		}
		// return to top page
		if (mRequiredAuth != 100) {
			this.finish();
			overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
		}
	}
}
