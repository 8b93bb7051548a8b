package stubs.webview;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the device WebView's page address: a `javascript:` URL runs in the page shown and leaves
 * getUrl() at that page, as on a device (Robolectric's ShadowWebView reports the script as the address);
 * postUrl opens its page as loadUrl does and keeps the form body it sent. Everything else is Robolectric's
 * ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private String pageUrl;
    private String postData;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
            postData = null;
        }
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        loadUrl(url, Collections.emptyMap());
        this.postData = new String(postData, StandardCharsets.UTF_8);
    }

    /** The form body that opened the page shown, or null when the page was opened without one. */
    public String getPostData() {
        return postData;
    }

    @Implementation
    @Override
    protected String getUrl() {
        return pageUrl;
    }
}
