package ru.velsania.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages vertically: each page is moved back into place horizontally and shifted
 * vertically instead, and touch events have their X and Y swapped, so a vertical swipe drives
 * the pager's horizontal paging.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // position is -1 for the page above, 0 for the current one and 1 for the page below.
            if (position < -1 || position > 1) {
                // Pages more than one place away are hidden.
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // Cancels the pager's own horizontal offset and moves the page vertically.
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            }
        }
    }

    /**
     * Maps the event's vertical coordinate onto the horizontal axis and back.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate is scaled by the view's aspect ratio. On a 400x800 view, Y 400 becomes X
        // 200 and X 100 becomes Y 200, so a full-height swipe spans the full width. Applying it
        // twice gives back the original point.
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The children get the event with its own coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is not swapped back here, since it is consumed by the pager itself.
        return super.onTouchEvent(swapXY(ev));
    }
}
