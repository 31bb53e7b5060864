package com.velrator.plingd.extras;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * setAlpha, setTranslationX and the scale setters need API 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public VerticalViewPager(Context context) {
        super(context);

        initView();
    }

    private void initView() {
        // true draws pages in reverse order, so the page to the right lies under the current one
        // while it fades.
        setPageTransformer(true, new DepthPageTransformer());
        // No edge glow when scrolling past the first or last page.
        setOverScrollMode(View.OVER_SCROLL_NEVER);

    }

    /**
     * Swaps x and y, each scaled to the other side's length, so the horizontal pager follows a
     * vertical swipe. Swapping twice gives the event back as it was.
     */
    private MotionEvent normalizeEvent(MotionEvent event) {

        float x = (event.getY() / getHeight()) * getWidth();
        float y = (event.getX() / getWidth()) * getHeight();

        event.setLocation(x, y);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = super.onInterceptTouchEvent(normalizeEvent(event));
        normalizeEvent(event);
        return intercept;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(normalizeEvent(event));
    }

    private class DepthPageTransformer implements ViewPager.PageTransformer {
        private float minScale = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Slide the page up as it leaves, instead of to the left
                view.setAlpha(1);
                view.setTranslationX(pageWidth * -position);
                view.setTranslationY(view.getHeight() * position);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between minScale and 1)
                float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
                // At position 0.5 the page has alpha 0.5, is shifted back half a width, and scales
                // to 0.75 + 0.25 * 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
