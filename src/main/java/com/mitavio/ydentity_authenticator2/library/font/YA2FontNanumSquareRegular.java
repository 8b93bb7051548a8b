/*
 * A text view that renders in the regular NanumSquare font from the app's assets; every
 * constructor calls setType after super, so the asset font overrides any typeface set while the
 * superclass was constructed.
 */
package com.mitavio.ydentity_authenticator2.library.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YA2FontNanumSquareRegular extends AppCompatTextView {
    public YA2FontNanumSquareRegular(Context context) {
        super(context);
        setType(context);
    }

    public YA2FontNanumSquareRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public YA2FontNanumSquareRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    /**
     * Reads the font file from assets again per instance.
     */
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "YA2-NanumSquareR.otf"));
    }
}
