/*
 * ViewPager subclass with no behavior of its own; both constructors only pass the context, and
 * inflated layout attributes, to ViewPager.
 */
package kr.co.mimetor.jangbojacom.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager used by the image viewer layout.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
