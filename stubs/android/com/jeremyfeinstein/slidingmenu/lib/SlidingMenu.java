/*
 * Stand-in written for this project for the SlidingMenu library (com.jeremyfeinstein.slidingmenu),
 * which is not available to the build. Only the members the app calls: a FrameLayout holding
 * [secondary menu, menu, content]; a menu is shown by sliding the content aside with translationX.
 * The secondary menu is the first child, so findViewById searches it before the left menu, and
 * both menus before the content.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	private static final int DURATION = 250;

	private View menu, secondaryMenu, content;
	private int mode = LEFT, touchMode, behindOffset;
	private float fadeDegree;
	/** 0: content shown, 1: left menu shown, 2: secondary (right) menu shown. */
	private int showing;
	private boolean slidingEnabled = true;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;
	private float downX, downY;
	private boolean downIgnored;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMode(int mode) {
		this.mode = mode;
		if ((showing == 1 && mode == RIGHT) || (showing == 2 && mode == LEFT))
			show(0);
	}

	/** With TOUCHMODE_FULLSCREEN a horizontal swipe anywhere opens a menu; otherwise only closes. */
	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	/** The width of content left uncovered by an open menu; set before the menus. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the window's content into this container, which takes its place in the decor view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		if (content.getBackground() == null) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			content.setBackgroundDrawable(a.getDrawable(0));
			a.recycle();
		}
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View v) {
		if (menu != null)
			removeView(menu);
		menu = v;
		v.setVisibility(showing == 1 ? VISIBLE : GONE);
		addView(v, secondaryMenu != null ? 1 : 0, menuParams(false));
	}

	public View getMenu() {
		return menu;
	}

	public void setSecondaryMenu(View v) {
		if (secondaryMenu != null)
			removeView(secondaryMenu);
		secondaryMenu = v;
		v.setVisibility(showing == 2 ? VISIBLE : GONE);
		addView(v, 0, menuParams(true));
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	private LayoutParams menuParams(boolean right) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				right ? Gravity.RIGHT : Gravity.LEFT);
		if (right)
			lp.leftMargin = behindOffset;
		else
			lp.rightMargin = behindOffset;
		return lp;
	}

	/** Closes whichever menu is open, or opens the left menu. */
	public void toggle() {
		show(showing != 0 ? 0 : 1);
	}

	public boolean isMenuShowing() {
		return showing != 0;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == 2;
	}

	public void showSecondaryMenu() {
		show(2);
	}

	private void show(int which) {
		final View shown = which == 1 ? menu : which == 2 ? secondaryMenu : null;
		if (which != 0 && (shown == null || mode == (which == 1 ? RIGHT : LEFT)))
			return;
		showing = which;
		if (shown != null) {
			shown.setVisibility(VISIBLE);
			shown.setAlpha(1 - fadeDegree);
			shown.animate().alpha(1).setDuration(DURATION);
			View other = which == 1 ? secondaryMenu : menu;
			if (other != null)
				other.setVisibility(GONE);
		}
		if (content == null)
			return;
		content.animate().cancel();
		if (getWidth() == 0) {
			content.setTranslationX(offset(0));
			hideMenus();
		} else {
			content.animate().translationX(offset(getWidth())).setDuration(DURATION)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							hideMenus();
						}
					});
		}
	}

	private float offset(int width) {
		int distance = Math.max(width - behindOffset, 0);
		return showing == 1 ? distance : showing == 2 ? -distance : 0;
	}

	private void hideMenus() {
		if (showing != 1 && menu != null)
			menu.setVisibility(GONE);
		if (showing != 2 && secondaryMenu != null)
			secondaryMenu.setVisibility(GONE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (content != null)
			content.setTranslationX(offset(w));
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	/** Swipes that start on an ignored view are left to that view. */
	public void addIgnoredView(View v) {
		if (!ignoredViews.contains(v))
			ignoredViews.add(v);
	}

	public void removeIgnoredView(View v) {
		ignoredViews.remove(v);
	}

	private static boolean inView(View v, MotionEvent ev) {
		if (v == null || !v.isShown())
			return false;
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		float x = ev.getRawX() - l[0], y = ev.getRawY() - l[1];
		return x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downIgnored = false;
			for (View v : ignoredViews)
				downIgnored |= inView(v, ev);
			// A tap on the uncovered part of the content closes the open menu.
			return showing != 0 && inView(content, ev);
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			return slidingEnabled && !downIgnored && Math.abs(dx) > touchSlop
					&& Math.abs(dx) > Math.abs(dy)
					&& (showing != 0 || touchMode == TOUCHMODE_FULLSCREEN);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) <= touchSlop) {
				if (showing != 0)
					show(0);
			} else if (showing != 0) {
				if ((dx > 0) == (showing == 2))
					show(0);
			} else if (slidingEnabled && touchMode == TOUCHMODE_FULLSCREEN) {
				show(dx > 0 ? 1 : 2);
			}
		}
		return true;
	}
}
