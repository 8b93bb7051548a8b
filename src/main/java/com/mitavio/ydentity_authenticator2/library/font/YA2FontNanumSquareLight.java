/*
 * A text view that renders in the light NanumSquare font from the app's assets; all three
 * constructors call setType after super, so this typeface wins over one applied by inflated layout
 * attributes.
 */
package com.mitavio.ydentity_authenticator2.library.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YA2FontNanumSquareLight extends AppCompatTextView {
    public YA2FontNanumSquareLight(Context context) {
        super(context);
        setType(context);
    }

    public YA2FontNanumSquareLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public YA2FontNanumSquareLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    /**
     * Loads a fresh Typeface from assets on every construction.
     */
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "YA2-NanumSquareL.otf"));
    }
}
