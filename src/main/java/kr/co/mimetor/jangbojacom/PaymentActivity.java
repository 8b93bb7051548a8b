package kr.co.mimetor.jangbojacom;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.custom.CustomWebViewClient;

/**
 * Payment page opened from the main page. The page comes from the "url" extra. When the payment
 * ends, the page navigates to "app:payResult:SCRIPT" and SCRIPT goes back as the "script" result,
 * which MainActivity runs in the main page; closing without it returns no script.
 */
public class PaymentActivity extends BaseActivity {
    WebView webViewPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        relativeIsonline = findViewById(R.id.relativeIsonline);
        webViewPayment = findViewById(R.id.webViewPayment);
        webViewClientSetting(webViewPayment, PaymentActivity.this);
        webViewPayment.setWebViewClient(new CustomWebViewClient(PaymentActivity.this, PaymentActivity.this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("app:payResult:")) {
                    Intent intent = new Intent();
                    intent.putExtra("script", url.replace("app:payResult:", ""));
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webViewSetting(webViewPayment);
        webViewPayment.loadUrl(getIntent().getStringExtra("url"));
    }
}
