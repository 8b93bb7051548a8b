/*
 * Launches MainActivity once against the servers that Host.start() sets up and prints a report
 * instead of asserting. The report covers the URLs in use, the server requests seen, each web
 * view's last URL, which intro and status overlays are visible, the text of any dialog and whether
 * the activity is finishing.
 */
package kr.co.mimetor.jangbojacom.start;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.co.mimetor.jangbojacom.MainActivity;
import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.utils.Global;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (Host.start()), launches MainActivity under Robolectric and prints what the
 * app did. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void launch() throws Exception {
        Host.start();
        System.out.println("shop API stand-in: " + Global.MAIN_URL + ", FIDO server stand-in: " + Global.FIDO_URL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView main = activity.findViewById(R.id.webViewMain);
        WebView slide = activity.findViewById(R.id.webViewSlide);
        // The result is ignored: after about 10 s without the intro hiding or a dialog appearing,
        // the report prints whatever state was reached.
        Host.await(() -> activity.findViewById(R.id.relativeIntro).getVisibility() == View.GONE
                || ShadowDialog.getLatestDialog() != null);
        System.out.println("server calls: " + Host.shop.requests());
        System.out.println("main page: " + shadowOf(main).getLastLoadedUrl());
        System.out.println("slide page: " + shadowOf(slide).getLastLoadedUrl());
        // Anything not VISIBLE, including INVISIBLE, prints as hidden.
        for (int id : new int[]{R.id.relativeIntro, R.id.relativeIntro2, R.id.relativeIsonline, R.id.relativeProgress}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog without an android.R.id.message view also prints "none".
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        System.out.println("dialog: " + (message == null ? "none" : message.getText()));
        System.out.println("finishing: " + activity.isFinishing());
    }
}
