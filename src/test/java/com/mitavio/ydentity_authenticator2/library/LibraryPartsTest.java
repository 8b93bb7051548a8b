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
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNanumSquareBold;
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNanumSquareExtraBold;
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNanumSquareLight;
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNanumSquareRegular;
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNotoBold;
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNotoDemiLight;
import com.mitavio.ydentity_authenticator2.library.font.YA2FontNotoRegular;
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
        assertTrue(decoder.isWellFormed(Cbor.encode(Map.of(1, new byte[32], 2, Map.of("id", "example.com", "rk", true),
                3, List.of(Map.of("alg", -7L, "type", "public-key"), List.of(-70000, "x"))))));
        byte[][] bad = {{}, {0x01, 0x02}, {0x43, 0x00, 0x00}, {(byte) 0xC0, 0x01}, {(byte) 0xF9, 0x00, 0x00},
                {(byte) 0x9F, (byte) 0xFF}, {(byte) 0xA1, 0x01}, {(byte) 0x81, (byte) 0xF5}};
        for (byte[] input : bad) {
            assertFalse(decoder.isWellFormed(input));
        }
    }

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

        YA2CustomToast.showError(activity, "", true);
        YA2CustomToast.showError(null, "nothing", true);
        assertEquals(3, ShadowToast.shownToastCount());

        YA2CustomToast.setUseCustomToast(false);
        YA2CustomToast.showError(activity.getApplicationContext(), "plain", true);
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowToast.getLatestToast().getView());
        YA2CustomToast.setUseCustomToast(true);
    }

    @Test
    public void fontTextViewsInflateWithTheirAssetFonts() throws Exception {
        Class<?>[] fonts = {YA2FontNanumSquareBold.class, YA2FontNanumSquareExtraBold.class, YA2FontNanumSquareLight.class,
                YA2FontNanumSquareRegular.class, YA2FontNotoBold.class, YA2FontNotoDemiLight.class, YA2FontNotoRegular.class};
        for (Class<?> font : fonts) {
            TextView view = (TextView) font.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(activity, Robolectric.buildAttributeSet().build());
            assertNotEquals(font.getSimpleName(), Typeface.DEFAULT, view.getTypeface());
        }
    }

    @Test
    public void errorMessagesComeFromResourcesOrTheNativeLibrary() {
        assertEquals("Get error message fail : context is null", ErrorMessages.getErrorMessage(null, -114));
        assertEquals("PIN 입력 횟수를 초과하여 잠겼습니다.", ErrorMessages.getErrorMessage(activity, -114));
        assertEquals("서버 내부 오류가 발생했습니다.", ErrorMessages.getErrorMessage(activity, -202));
        assertEquals("정의되지 않은 오류 코드입니다.", ErrorMessages.getErrorMessage(activity, 0));
        assertEquals("No credentials (CTAP2 status 0x2E)", ErrorMessages.getErrorMessage(activity, -1046));
    }
}
