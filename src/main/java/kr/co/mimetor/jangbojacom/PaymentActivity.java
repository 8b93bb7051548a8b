package kr.co.mimetor.jangbojacom;

import android.os.Bundle;
import android.webkit.WebView;

import kr.co.mimetor.jangbojacom.base.BaseActivity;

/**
 * Payment page opened from the main page. The page comes from the "url" extra.
 */
public class PaymentActivity extends BaseActivity {
    WebView webViewPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        webViewPayment = findViewById(R.id.webViewPayment);
        webViewClientSetting(webViewPayment, PaymentActivity.this);
        webViewSetting(webViewPayment);
        webViewPayment.loadUrl(getIntent().getStringExtra("url"));
    }
}
