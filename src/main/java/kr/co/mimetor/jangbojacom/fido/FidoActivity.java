package kr.co.mimetor.jangbojacom.fido;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import kr.co.mimetor.jangbojacom.R;

/**
 * Hosts the FIDO screens, one under another: FragmentWrapper, FragmentLocalPin and FragmentLocalFinger
 * (activity_fido creates them).
 */
public class FidoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fido);
	}
}
