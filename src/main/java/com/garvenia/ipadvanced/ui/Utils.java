package com.garvenia.ipadvanced.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

public class Utils {

	private static final int DURATION = 200;

	/** The running height animation of each view, so a new one can cancel it. */
	private static final Map<View, ValueAnimator> running = new WeakHashMap<View, ValueAnimator>();

	/**
	 * Shows the view at once and grows its height from 0 to its wrapped height. When the height
	 * cannot be measured (e.g. never laid out) it is simply shown.
	 */
	public static void expand(final View v) {
		cancel(v);
		v.setVisibility(View.VISIBLE);
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		int width = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
		v.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int target = v.getMeasuredHeight();
		if (lp == null || target <= 0 || width <= 0) {
			if (lp != null) {
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v.requestLayout();
			}
			return;
		}
		animate(v, 0, target, false);
	}

	/**
	 * Shrinks the view's height to 0 and then hides it. A view without a height is hidden at once.
	 */
	public static void collapse(final View v) {
		cancel(v);
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		int start = v.getHeight();
		if (lp == null || start <= 0 || v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.GONE);
			if (lp != null)
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return;
		}
		animate(v, start, 0, true);
	}

	private static void cancel(View v) {
		ValueAnimator old = running.remove(v);
		if (old != null) {
			old.cancel();
		}
	}

	private static void animate(final View v, int from, int to, final boolean hide) {
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				v.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (running.get(v) == animation)
					running.remove(v);
				if (hide)
					v.setVisibility(View.GONE);
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v.requestLayout();
			}
		});
		running.put(v, animator);
		animator.start();
	}

	/**
	 * Lays the views out left to right in horizontal rows added to the layout, starting a new row
	 * whenever the next view would not fit in the layout's width.
	 */
	public static void populateText(LinearLayout layout, View[] views, Context context) {
		layout.setOrientation(LinearLayout.VERTICAL);
		int maxWidth = layout.getWidth();
		if (maxWidth <= 0)
			maxWidth = context.getResources().getDisplayMetrics().widthPixels;
		maxWidth -= layout.getPaddingLeft() + layout.getPaddingRight();
		int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				context.getResources().getDisplayMetrics());

		LinearLayout row = null;
		int rowWidth = 0;
		for (View view : views) {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int w = view.getMeasuredWidth() + gap;
			if (row == null || (rowWidth > 0 && rowWidth + w > maxWidth)) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(row, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				rowWidth = 0;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = gap;
			row.addView(view, params);
			rowWidth += w;
		}
	}

	/**
	 * Resolves a theme attribute that points to a drawable or a colour. Returns null when it is not
	 * set or is neither.
	 */
	public static Drawable getBackgroundFromTheme(int attr, Context context) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		try {
			return a.getDrawable(0);
		} catch (Exception e) {
			return null;
		} finally {
			a.recycle();
		}
	}
}
