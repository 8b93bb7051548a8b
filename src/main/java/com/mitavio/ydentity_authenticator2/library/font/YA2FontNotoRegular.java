/*
 * A text view that renders in a regular Noto Sans KR font from the app's assets; every constructor
 * calls setType after super, so the asset font replaces whatever typeface superclass construction
 * applied.
 */
package com.mitavio.ydentity_authenticator2.library.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YA2FontNotoRegular extends AppCompatTextView {
    public YA2FontNotoRegular(Context context) {
        super(context);
        setType(context);
    }

    public YA2FontNotoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public YA2FontNotoRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    /**
     * Reads the font file from assets again per instance.
     */
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "YA2-NotoSansKR-Regular-Hestia.otf"));
    }
}
