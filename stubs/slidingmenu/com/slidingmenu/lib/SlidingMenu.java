// Stand-in for the SlidingMenu library (com.slidingmenu.lib): a menu behind the content, opened and closed by calls or a sideways swipe.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind, above;
	private final float swipeDistance;
	private int touchMode = TOUCHMODE_FULLSCREEN;
	private OnOpenListener openListener;
	private OnClosedListener closedListener;
	private float downX, downY;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(GONE);
		addView(behind);
		addView(above);
		swipeDistance = 48 * getResources().getDisplayMetrics().density;
	}

	/** The view above the menu. */
	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	/** The menu, behind the content. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		if (!isMenuShowing()) {
			behind.setVisibility(VISIBLE);
			// Unlike the SlidingMenu library, which slides the content aside with an animation so
			// an edge of it stays in view, this stub switches at once and hides the content
			// completely while the menu shows.
			above.setVisibility(GONE);
			if (openListener != null) {
				openListener.onOpen();
			}
		}
	}

	public void showContent() {
		if (isMenuShowing()) {
			behind.setVisibility(GONE);
			above.setVisibility(VISIBLE);
			if (closedListener != null) {
				closedListener.onClosed();
			}
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** A mostly sideways move of swipeDistance from the touch down: rightwards opens, leftwards closes. */
	private boolean swiped(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return false;
		}
		float dx = ev.getX() - downX;
		if (Math.abs(dx) < swipeDistance || Math.abs(dx) < Math.abs(ev.getY() - downY)) {
			return false;
		}
		if (dx > 0 && !isMenuShowing()) {
			showMenu();
		} else if (dx < 0 && isMenuShowing()) {
			showContent();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return touchMode == TOUCHMODE_FULLSCREEN && swiped(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchMode != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		swiped(ev);
		return true;
	}
}
