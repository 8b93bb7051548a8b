package stubs.webview;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Stand-in for the device WebView's page address: a `javascript:` URL runs in the page shown and leaves
 * getUrl() at that page, as on a device (Robolectric's ShadowWebView reports the script as the address).
 * Everything else is Robolectric's ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private String pageUrl;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
        }
    }

    @Implementation
    @Override
    protected String getUrl() {
        return pageUrl;
    }
}
