/*
 * Screen that only shows the barcode layout on top of BaseActivity's setup, with no behaviour of
 * its own.
 */
package kr.co.mimetor.jangbojacom;

import android.os.Bundle;

import kr.co.mimetor.jangbojacom.base.BaseActivity;

public class BarcodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
	}
}
