package com.mitavio.ydentity_authenticator2.library.activity.process;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.YA2Native;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2PinActivity;
import com.mitavio.ydentity_authenticator2.library.authnr.YA2AuthnrCallback;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import org.spongycastle.util.encoders.Hex;

public class YA2AuthnrProcessActivity extends Activity implements YA2ErrorCode
{
	// process type
	private static int mProcessType;
	// authentication type
	private static int mRequiredAuth;
	// authenticator callback interface
	private static YA2AuthnrCallback mCallback;
	
	// command
	private byte[] mCmd;
	
	/**
	 * Get authenticator callback interface
	 * @return authenticator callback interface
	 */
	public static YA2AuthnrCallback getCallback()
	{
		return mCallback;
	}
	
	/**
	 * return a single byte response
	 * @param ret single byte response
	 */
	private void returnSingleByte(byte ret)
	{
		byte[] response = new byte[] {
			ret,
		};
		
		this.returnAuthnrResponse(-1, response);
	}

	/**
	 * Return assertion response
	 * @param len Return value of the exported function
	 * @param response Response
	 */
	private void returnAuthnrResponse(int len, byte[] response)
	{
		YA2Debug.print("returnAuthnrResponse ret : " + len);
		
		byte[] ret = null;
		
		// 			 len < 0    error processing
		if (len < 0) {
			ret = new byte[] {
				response[0],
			};
		} else if (len == 0) {
			ret = new byte[] {
				0,
			};
		} else {
			if (len > response.length) {
				returnSingleByte((byte) 57);
				return;
			}
			ret = new byte[len + 1];
			ret[0] = 0;
			System.arraycopy(response, 0, ret, 1, len);
		}
		
		YA2Debug.print("returnAuthnrResponse output : " + Hex.toHexString(ret));		
		
		if (mCallback != null) {
			mCallback.response(ret);
		}
		this.finish();
		overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
	}
	
	/**
	 * Set authenticator callback interface
	 * @param authnrCallback Authenticator callback interface
	 */
	public static void setCallback(YA2AuthnrCallback authnrCallback)
	{
		mCallback = authnrCallback;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		YA2Debug.print("requestCode : " + requestCode);
		YA2Debug.print("resultCode : " + resultCode);

		switch (requestCode) {
		case 100:
		case 101:
		case 102:
			if (resultCode == RESULT_OK) {
				switch (mProcessType) {
				// make credential
				case 200 :
					processMakeCredential();
					break;
					
				// get assertion
				case 300 :
					processGetAssertion();
					break;
					
				// reset
				case 500 :
					processReset();
					break;
				}
				
			} else if (resultCode == RESULT_CANCELED) {
				// error notification (-110)
				if (mCallback != null) {
					returnAuthnrResponse(YA2ErrorBase_UserCancel,
							new byte[] {
									39
							});
				}
				this.finish();
				overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_stay);
			} else {
				// error notification
				returnSingleByte((byte) 39);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		YA2Debug.print("#####  YA2AuthnrProcessActivity  #####");

		// get process type
		mProcessType = this.getIntent().getIntExtra("processType", 0);
		YA2Debug.print("mProcessType : " + mProcessType);
		// get authentication type
		mRequiredAuth = this.getIntent().getIntExtra("requiredAuth", 0);
		YA2Debug.print("mRequiredAuth : " + mRequiredAuth);
		
		// command
		mCmd = null;
		switch (mProcessType) {
		case 200 :
		case 300 :
			mCmd = this.getIntent().getByteArrayExtra("cmd");
			break;
		}
		
		// a recreated screen waits for the result of the screen it already started
		if (savedInstanceState != null) return;
		
		// branch by process type
		switch (mProcessType) {
		// get info
		case 100 :
			processGetInfo();
			break;
			
		case 200 :
		case 300 :
		case 500 :
			// need finger authentication
			if (mRequiredAuth == YA2Security.REQUIRED_AUTH_FINGER) {
				this.startActivityForResult(
						new Intent(this, YA2FingerPrintActivity.class),
						101);
				// need PIN authentication
			} else if (mRequiredAuth == YA2Security.REQUIRED_AUTH_PIN) {
				this.startActivityForResult(
						new Intent(this, YA2PinActivity.class),
						102);
			} else {
				// no authentication required
				onActivityResult(100, RESULT_OK, null);
			}
			break;
			
		// get next assertion
		case 400 :
			byte[] output = new byte[8192];
			
			try {
				int len = YA2Native.YA2_GetNextAssertion(output);
				returnAuthnrResponse(len, output);
			} catch (Exception e) {
				// error notification (other error)
				returnSingleByte((byte) 127);
			}
			break;
		}
	}
	
	/**
	 * Process get info
	 */
	private void processGetInfo()
	{
		YA2Debug.print("##### processGetInfo #####");
		
		byte[] output = new byte[1024];
		
		int len = YA2Native.YA2_GetInfo(output);
		returnAuthnrResponse(len, output);
	}
	
	/**
	 * Process make credential
	 */
	private void processMakeCredential()
	{
		byte[] output = new byte[8192];
		try {
			int len = YA2Native.YA2_MakeCredential(mCmd, output);
			returnAuthnrResponse(len, output);
		} catch (Exception e) {
			// error notification (other error)
			returnSingleByte((byte) 127);
		}
	}
	
	/**
	 * Process get assertion
	 */
	private void processGetAssertion()
	{
		byte[] output = new byte[8192];
		
		try {
			int len = YA2Native.YA2_GetAssertion(mCmd, output);
			returnAuthnrResponse(len, output);
		} catch (Exception e) {
			// error notification (other error)
			returnSingleByte((byte) 127);
		}
	}
	
	/**
	 * Process reset
	 */
	private void processReset()
	{
		try {
			YA2DataBase.resetDB();
		} catch (YA2Exception e) {
			e.printStackTrace();
			// error notification (other error)
			returnSingleByte((byte) 127);
			return;
		}
		returnAuthnrResponse(0, new byte[] {0});
	}
}
