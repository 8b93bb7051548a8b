/*
 * A text view that renders in a DemiLight Noto Sans KR font from the app's assets; all three
 * constructors call setType after super, so the asset font overrides any typeface applied by
 * layout attributes.
 */
package com.mitavio.ydentity_authenticator2.library.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YA2FontNotoDemiLight extends AppCompatTextView {
    public YA2FontNotoDemiLight(Context context) {
        super(context);
        setType(context);
    }

    public YA2FontNotoDemiLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public YA2FontNotoDemiLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    /**
     * Loads a fresh Typeface from the asset on each construction.
     */
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "YA2-NotoSansKR-DemiLight-Hestia.otf"));
    }
}
