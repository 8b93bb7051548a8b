/*
 * Shows a web page inside the app: the address comes in the launching Intent under the "url" extra
 * and is loaded into a JavaScript-enabled WebView, and the close icon ends the screen.
 */
package kr.co.mimetor.jangbojacom;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.mimetor.jangbojacom.base.BaseActivity;

public class RecipeActivity extends BaseActivity {
    WebView webView;
    ImageView imgClose;

    TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);

        String url = getIntent().getStringExtra("url");

        textTitle = findViewById(R.id.textTitle);
        imgClose = findViewById(R.id.imgClose);

        webView = findViewById(R.id.webView);
        // JavaScript is switched on before loadUrl so that scripts on the page run from the first
        // load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
