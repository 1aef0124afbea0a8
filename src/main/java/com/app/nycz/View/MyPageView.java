/*
 * Wraps every page in one horizontal LinearLayout, the scroll view's only child. addPage appends
 * to it, and removeAllPages empties it and scrolls back to 0. onTouchEvent lets the scroller act
 * first and snaps only on release.
 */
package com.app.nycz.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Pages side by side that scroll horizontally; a released swipe settles on the nearest page.
 */
public class MyPageView extends HorizontalScrollView {

    private LinearLayout mPages;

    public MyPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mPages = new LinearLayout(context);
        addView(mPages);
    }

    public void addPage(View page) {
        mPages.addView(page);
    }

    public void removeAllPages() {
        mPages.removeAllViews();
        scrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Adding half a width rounds to the nearest page. With width 400, scrollX 250 gives
            // (250 + 200) / 400 = 1 and settles at 400, while scrollX 150 gives 0; the width check
            // keeps an unlaid view from dividing by zero.
            int page = (getScrollX() + getWidth() / 2) / getWidth();
            smoothScrollTo(page * getWidth(), 0);
        }
        return handled;
    }
}
