/*
 * Runs one local user check, either PIN entry or fingerprint, chosen by the "requestLocalType"
 * extra, and reports its outcome through a static callback. onCreate starts the matching screen
 * with its own request code. onActivityResult turns OK into success, cancel into the user-cancel
 * error, and any other result into an error code picked by that request code. Each handled outcome
 * finishes this screen with the same exit animation. The callback is static, so setCallback must
 * run before the screen starts, and it holds across instances.
 */
package com.mitavio.ydentity_authenticator2.library.activity.process;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.ErrorMessages;
import com.mitavio.ydentity_authenticator2.library.activity.finger.YA2FingerPrintActivity;
import com.mitavio.ydentity_authenticator2.library.activity.pin.YA2ImagePinActivity;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.local.YA2LocalCallback;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

public class YA2LocalProcessActivity extends Activity implements YA2ErrorCode
{
	// request type of local authentication
	private static int requestLocalType;
	// authentication callback interface
	private static YA2LocalCallback callback;
	
	/**
	 * Get local-authentication callback interface
	 * @return Authentication callback interface
	 */
	public static YA2LocalCallback getCallback()
	{
		return callback;
	}
	
	/**
	 * Error notification
	 * @param errorCode error code
	 */
	private void notifyError(int errorCode)
	{
		// The message is looked up with this activity as the context before the callback gets it.
		String errMsg = ErrorMessages.getErrorMessage(this, errorCode);
		
		// error notification
		if (callback != null) {
			callback.error(errorCode, errMsg);
		}
		
		this.finish();
		// The call must follow finish() so that its animations apply to this screen's exit.
		overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_fade_out);
	}

	/**
	 * Set local-authentication callback interface
	 * @param localCallback Authentication callback interface
	 */
	public static void setCallback(YA2LocalCallback localCallback)
	{
		callback = localCallback;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		YA2Debug.print("requestCode : " + requestCode);
		YA2Debug.print("resultCode : " + resultCode);

		switch (requestCode) {
		// Codes 100 and 101 share the fingerprint handling, though only 101 is started here, by
		// type 202.
		case 100:
		case 101:
			// success
			if (resultCode == Activity.RESULT_OK) {
				notifySuccess();
				// cancel
			} else if (resultCode == Activity.RESULT_CANCELED) {
				notifyCancelled();
			} else {
				notifyError(YA2ErrorBase_FingerFail);
			}
			break;
			
		// Code 102 comes from the PIN screen started in mode 2 for type 201.
		case 102 :
			if (resultCode == Activity.RESULT_OK) {
				notifySuccess();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				notifyCancelled();
			} else {
				notifyError(YA2ErrorBase_PinFail);
			}
			break;
			
		// Code 103 comes from the mode 1 PIN screen of type 200, whose failure is reported as
		// YA2ErrorBase_PinRegFail.
		case 103 :
			if (resultCode == Activity.RESULT_OK) {
				notifySuccess();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				notifyCancelled();
			} else {
				notifyError(YA2ErrorBase_PinRegFail);
			}
			break;
		}
	}
	
	/**
	 * error notification (cancel)
	 */
	private void notifyCancelled()
	{
		// error notification (-110)
		if (callback != null) {
			callback.error(YA2ErrorBase_UserCancel, ErrorMessages.getErrorMessage(this, YA2ErrorBase_UserCancel));
		}
		
		this.finish();
		overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_fade_out);
	}
	
	/**
	 * success notification
	 */
	private void notifySuccess()
	{
		// success notification
		if (callback != null) {
			callback.success();
		}
		
		this.finish();
		overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		YA2Debug.print("#####  YA2LocalProcessActivity  #####");
		
		Intent intent = this.getIntent();
		
		// request type of local authentication
		requestLocalType = intent.getIntExtra("requestLocalType", 0);
		YA2Debug.print("mRequestType : " + requestLocalType);
		
		// a recreated screen waits for the result of the screen it already started
		if (savedInstanceState != null) return;
		
		switch (requestLocalType) {
		// PIN input, length and count given by the caller
		case 200 :
			// When the caller leaves the extras out, the length is 6 and the count is 3.
			int pinLength = intent.getIntExtra("requestLocalPinLength", 6);
			int pinCount = intent.getIntExtra("requestLocalPinCount", 3);
			Intent intentTmp = new Intent(this, YA2ImagePinActivity.class);
			intentTmp.putExtra("mode", 1);
			intentTmp.putExtra("pinCount", 3);
			intentTmp.putExtra("pinLength", pinLength);
			// The second put replaces the fixed 3, so the PIN screen receives the caller's count.
			intentTmp.putExtra("pinCount", pinCount);
			startActivityForResult(intentTmp, 103);
			overridePendingTransition(R.anim.ya2_anim_fade_in, R.anim.ya2_anim_slide_stay);
			break;
			
		// PIN input with the remaining retry count
		case 201 :
			Intent intentAuthPin = new Intent(this, YA2ImagePinActivity.class);
			intentAuthPin.putExtra("mode", 2);
			// The count is read from the database when the screen opens, not when the result comes
			// back.
			intentAuthPin.putExtra("pinCount", YA2DataBase.getPinRetryCount());
			intentAuthPin.putExtra("pinLength", 6);
			startActivityForResult(intentAuthPin, 102);
			overridePendingTransition(R.anim.ya2_anim_fade_in, R.anim.ya2_anim_slide_stay);
			break;
			
		// fingerprint
		case 202 :
			// Unlike the PIN cases, no entry animation is set here.
			startActivityForResult(
					new Intent(this, YA2FingerPrintActivity.class),
					101);
			break;
		}
	}
}
