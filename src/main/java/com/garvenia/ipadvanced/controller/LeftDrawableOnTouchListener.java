/*
 * Reports a finger lift over a TextView's left compound drawable through onDrawableTouch and
 * leaves every other touch unconsumed.
 */
package com.garvenia.ipadvanced.controller;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch when a touch is released over the left compound drawable of the view.
 */
public abstract class LeftDrawableOnTouchListener implements View.OnTouchListener {

	private final TextView view;

	public LeftDrawableOnTouchListener(TextView view) {
		this.view = view;
	}

	public abstract boolean onDrawableTouch(MotionEvent event);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Drawable left = view.getCompoundDrawables()[0];
			// The hit strip spans the left padding plus the wider of the drawable's bounds and
			// intrinsic width, so padding 16 and a 48-pixel drawable accept lifts at x up to 64.
			if (left != null && event.getX() <= view.getPaddingLeft()
					+ Math.max(left.getBounds().width(), left.getIntrinsicWidth())) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}
}
