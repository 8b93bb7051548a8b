/*
 * A text view that renders in the bold NanumSquare font bundled as an app asset; every constructor
 * runs setType right after super, so the asset font replaces any typeface applied during
 * construction.
 */
package com.mitavio.ydentity_authenticator2.library.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YA2FontNanumSquareBold extends AppCompatTextView {
    public YA2FontNanumSquareBold(Context context) {
        super(context);
        setType(context);
    }

    public YA2FontNanumSquareBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public YA2FontNanumSquareBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    /**
     * Reads the font file from assets again on each construction.
     */
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "YA2-NanumSquareB.otf"));
    }
}
