/*
 * Forces its content into a 4:3 box whose height is derived from the width it is offered, then
 * measures children with exact sizes.
 */
package com.garvenia.ipadvanced.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int mAspectRatioWidth = 4;
    private int mAspectRatioHeight = 3;
    
    public FixedAspectRatioFrameLayout(Context context){
    	
    	super(context);
    	
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Integer division truncates: an offered width of 401 gives a height of 3*401/4 = 300.
        int calculatedHeight = (mAspectRatioHeight * originalWidth) / mAspectRatioWidth;
        int calculatedWidth = (mAspectRatioWidth * originalHeight) / mAspectRatioHeight;

        // Both branches size the view from the available width
        int finalWidth;
        int finalHeight;
        // Offered 400 by 600, calculatedWidth is 800, which exceeds 400, so the result is 400 by
        // 300; the other branch gives the same 400 by 300.
        if (calculatedWidth > originalWidth) {
            finalWidth = originalWidth;
            finalHeight = (mAspectRatioHeight * originalWidth) / mAspectRatioWidth;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }

        // EXACTLY specs make the children measure against the computed box rather than the
        // parent's constraints.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
        );
    }
}
