/*
 * Robolectric tests of separate library parts: the CBOR decoder's well-formedness check, the
 * custom toasts and their plain fallback, the font text views, and error-message lookup. JUnit
 * makes a new instance for each test method, so every test gets a freshly built activity to use as
 * its context.
 */
package com.mitavio.ydentity_authenticator2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mitavio.ydentity_authenticator2.library.cbor.CborDecoder;
import com.mitavio.ydentity_authenticator2.library.util.YA2CustomToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.ya2native.Cbor;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cborDecoderAcceptsOneDefiniteItemOnly() {
        CborDecoder decoder = new CborDecoder();
        // One map that nests byte strings, a map with a boolean, a list and a negative integer
        // beyond 16 bits must count as a single well-formed item.
        assertTrue(decoder.isWellFormed(Cbor.encode(Map.of(1, new byte[32], 2, Map.of("id", "example.com", "rk", true),
                3, List.of(Map.of("alg", -7, "type", "public-key"), List.of(-70000, "x"))))));
        // Every one of these inputs, starting with the empty array, must be rejected.
        byte[][] bad = {{}, {1, 2}, {0x43, 0, 0}, {(byte) 0xC0, 1}, {(byte) 0xF9, 0, 0}, {(byte) 0x9F, (byte) 0xFF}, {(byte) 0xA1, 1}};
        for (byte[] input : bad) {
            assertFalse(decoder.isWellFormed(input));
        }
    }

    /**
     * Reads the background color of the latest toast's custom view; this throws for a toast with
     * no view, so it fits only the custom toasts.
     */
    private static int toastColor() {
        return ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor();
    }

    @Test
    public void customToastsUseTheirLayoutsOrThePlainToast() {
        YA2CustomToast.showDefault(activity, "default", true);
        assertEquals(0xFF424242, toastColor());
        YA2CustomToast.showError(activity, "error", true);
        assertEquals(0xFFC62828, toastColor());
        YA2CustomToast.showSuccess(activity, "success", false);
        assertEquals(0xFF2E7D32, toastColor());
        assertEquals("success", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText());
        // This fourth call has an empty message and shows no toast, so the count stays at three.
        YA2CustomToast.showError(activity, "", true);
        assertEquals(3, ShadowToast.shownToastCount());

        // With custom toasts off, the plain Toast carries the text and has no custom view.
        YA2CustomToast.setUseCustomToast(false);
        YA2CustomToast.showError(activity.getApplicationContext(), "plain", true);
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowToast.getLatestToast().getView());
    }

    @Test
    public void fontTextViewsInflateWithTheirAssetFonts() throws Exception {
        for (String font : new String[] {"NanumSquareBold", "NanumSquareExtraBold", "NanumSquareLight", "NanumSquareRegular",
                "NotoBold", "NotoDemiLight", "NotoRegular"}) {
            // Loads each font class by name and calls the two-argument constructor that layout
            // inflation uses; an empty attribute set is enough.
            TextView view = (TextView) Class.forName("com.mitavio.ydentity_authenticator2.library.font.YA2Font" + font)
                    .getConstructor(Context.class, AttributeSet.class).newInstance(activity, Robolectric.buildAttributeSet().build());
            assertNotEquals(font, Typeface.DEFAULT, view.getTypeface());
        }
    }

    @Test
    public void errorMessagesComeFromResourcesOrTheNativeLibrary() {
        // A null context gets a fixed message. Code -114 gets its resource text, an unknown code
        // such as 0 gets the undefined-code text, and -1046 gets a text that names a CTAP2 status.
        assertEquals("Get error message fail : context is null", ErrorMessages.getErrorMessage(null, -114));
        assertEquals("PIN 입력 횟수를 초과하여 잠겼습니다.", ErrorMessages.getErrorMessage(activity, -114));
        assertEquals("정의되지 않은 오류 코드입니다.", ErrorMessages.getErrorMessage(activity, 0));
        assertEquals("No credentials (CTAP2 status 0x2E)", ErrorMessages.getErrorMessage(activity, -1046));
    }
}
