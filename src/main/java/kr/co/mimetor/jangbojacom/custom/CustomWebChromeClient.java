/*
 * Chrome client that replaces the WebView's JavaScript alert, confirm and popup-window handling
 * with native behaviour. Alerts and confirms become non-cancelable dialogs on the given context,
 * answered only by their buttons, and they are skipped while the owning BaseActivity is finishing.
 * A new window gets a child WebView whose client intercepts its URLs: payment intent links go to
 * the payment app or its store page, and every other URL opens RecipeActivity. Page console output
 * goes to the debug log.
 */
package kr.co.mimetor.jangbojacom.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import kr.co.mimetor.jangbojacom.RecipeActivity;
import kr.co.mimetor.jangbojacom.base.BaseActivity;
import kr.co.mimetor.jangbojacom.utils.Global;

public class CustomWebChromeClient extends WebChromeClient {
    /**
     * Used only to check isFinishing before a dialog is shown.
     */
    private BaseActivity activity;
    private Context mContext;

    public CustomWebChromeClient(BaseActivity activity, Context context) {
        this.activity = activity;
        mContext = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (activity != null && mContext != null && !activity.isFinishing()) {
            // A message containing "toast:" anywhere becomes a short toast with every "toast:"
            // removed, so "toast:Saved" shows "Saved". The script is released at once because no
            // dialog waits on it.
            if (message.contains("toast:")) {
                result.confirm();
                String toastMessage = message.replace("toast:","");
                Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT).show();
                return true;

            }
            // The script stays blocked until OK confirms the result, and setCancelable(false)
            // stops back from dismissing the dialog without an answer.
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false).create().show();
        }

        // Returning true tells the WebView the alert is handled here, so it shows no default
        // dialog.
        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity != null && mContext != null && !activity.isFinishing()) {
            // OK resolves the page's confirm() to true and Cancel resolves it to false.
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setCancelable(false).create().show();
        }

        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The child WebView is attached inside the opener and handed back through the transport in
        // resultMsg. sendToTarget completes window creation, so the new window's navigation
        // arrives at this child.
        WebView tempWebView = new WebView(mContext);
        tempWebView.getSettings().setJavaScriptEnabled(true);
        view.addView(tempWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tempWebView);
        resultMsg.sendToTarget();
        tempWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Only a payment-auth intent URL with the matching scheme takes this branch. The
                // URI is parsed into an Intent, limited to browsable activities, and its explicit
                // component and selector are cleared so it resolves by intent filters alone.
                if (url.startsWith("intent://smilepayauth") && url.contains("scheme=smilepayapp")) {
                    try {
                        Intent intent = Intent.parseUri( url, Intent.URI_INTENT_SCHEME );
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        Log.e("pay", "smilepayauth package = "+intent.getPackage());
                        // mContext is cast to Activity here. A non-null resolveActivity result
                        // means an installed app can handle the intent.
                        if( intent.resolveActivity(((Activity)mContext).getPackageManager()) != null ) {
                            ((Activity)mContext).startActivity(intent);
                            return true;
                        }

                        // payment app not installed: open its store page
                        Uri uri = Uri.parse( "market://details?id=com.mysmilepay.app" );
                        intent = new Intent( Intent.ACTION_VIEW ).setData(uri);
                        ((Activity)mContext).startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.e("error ===>",e.getMessage());
                        e.printStackTrace();
                    }
                    // Reached when parsing or starting fails; returning false lets the child
                    // WebView load the URL itself.
                    return false;
                }
                // Every other URL opens RecipeActivity with the URL in the "url" extra, requested
                // for a result with Global.ACTIVITY_POPUP. Returning true keeps the child WebView
                // from loading the URL.
                Intent intent = new Intent(mContext, RecipeActivity.class);
                intent.putExtra("url", url);
                ((Activity)mContext).startActivityForResult(intent, Global.ACTIVITY_POPUP);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Logs each message under the "MyApplication" tag with its source line and file.
        Log.d("MyApplication", consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId());

        return super.onConsoleMessage(consoleMessage);
    }
}
