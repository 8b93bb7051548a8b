/*
 * One Robolectric test launches MainActivity and, through Host.await, waits for its start-up work.
 * That work is the app-version request to the shop server, the slide WebView's first load, the
 * main WebView loading under Global.MAIN_URL, and the intro overlay being hidden.
 */
package kr.co.mimetor.jangbojacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.mimetor.jangbojacom.start.Host;
import kr.co.mimetor.jangbojacom.utils.Global;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void launchChecksVersionLoadsStartAndSlidePagesAndClosesIntro() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView main = activity.findViewById(R.id.webViewMain);
        WebView slide = activity.findViewById(R.id.webViewSlide);
        // The version check is found in the shop server's request log by its path and the type=a
        // query.
        assertTrue(Host.await(() -> Host.shop.requests().stream().anyMatch(r -> r.startsWith("/api/AppVerInfo?type=a"))));
        assertTrue(Host.await(() -> shadowOf(slide).getLastLoadedUrl() != null));
        assertTrue(shadowOf(main).getLastLoadedUrl().startsWith(Global.MAIN_URL));
        assertTrue(Host.await(() -> activity.findViewById(R.id.relativeIntro).getVisibility() == View.GONE));
        // The activity stays open once start-up is done.
        assertEquals(false, activity.isFinishing());
    }
}
