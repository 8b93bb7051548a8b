package kr.co.mimetor.jangbojacom;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.mimetor.jangbojacom.base.BaseActivity;

/**
 * Popup page (address search, share, terms) with a title bar. The page comes from the "url"
 * extra and the title from "title"; CustomWebViewClient returns the address search result and
 * shows the offline overlay on a network error.
 */
public class PopupActivity extends BaseActivity {
    WebView webViewPopup;
    ImageView imgClose;
    TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        textTitle = findViewById(R.id.textTitle);
        textTitle.setText(getIntent().getStringExtra("title"));

        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        relativeIsonline = findViewById(R.id.relativeIsonline);
        webViewPopup = findViewById(R.id.webViewPopup);
        webViewClientSetting(webViewPopup, PopupActivity.this);
        webViewSetting(webViewPopup);
        webViewPopup.loadUrl(getIntent().getStringExtra("url"));
    }
}
