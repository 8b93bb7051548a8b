/*
 * Barcode-scanner screen built on the ZXing embedded library, with a text prompt laid over the
 * camera view asking in Korean for the product's barcode to be scanned.
 */
package kr.co.mimetor.jangbojacom.custom;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ZxingActivity extends CaptureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // An alpha of 00 makes the label background fully transparent, so only the orange text
        // covers the preview.
        tv.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        tv.setPadding(150, 100, 100, 100);
        tv.setTextColor(Color.parseColor("#FF7200"));
        tv.setTextSize(30);
        tv.setText("상품의 바코드를 스캔해주세요");
        // Added after super.onCreate so the label sits above the scanner layout. The match-parent
        // params given here replace the label's wrap-content ones.
        this.addContentView(tv,param);
    }

}
