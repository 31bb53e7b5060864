/*
 * ScrollView whose measured height is capped at 400 dp; all three constructors only pass their
 * arguments to ScrollView.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class ScrollMyView extends ScrollView
{
    public ScrollMyView(Context context) {
        super(context);
    }

    public ScrollMyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollMyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's height spec is replaced by an AT_MOST limit of 400 dp, so the view can be
        // shorter but never taller. At a density of 2.0 that limit is 800 px.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(toPixels(getResources(), 400), MeasureSpec.AT_MOST));
    }

    private int toPixels(Resources resources, int dp) {
        // applyDimension scales dp by the display density, and the cast to int truncates any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics());
    }

}
