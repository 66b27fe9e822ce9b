/*
 * Provides a ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch
 * hooks return false, so the pager neither intercepts nor handles touches and pages change only
 * when code changes them.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so the pager behaves as a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        else {
            return false;
        }
    }

    public void setPagingEnabled(boolean paging) {
        pagingEnabled = paging;
    }
}
