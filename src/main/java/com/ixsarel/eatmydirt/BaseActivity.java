/*
 * Wraps an activity's screen in a SlidingMenu. onCreate builds the menu and makes it the window's
 * only view, and from then on setContentView and setBehindContentView inflate layouts into its
 * front and back panes. Subclasses pass their title resource to the constructor. They must call
 * super.onCreate before either setter, because both use the menu it creates.
 */
package com.ixsarel.eatmydirt;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

/**
 * An activity whose content sits above a sliding menu. The action bar's home button toggles the
 * menu; swipes open and close it unless disableSwipeSlide was called.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private final int mTitleRes;
	private SlidingMenu mSlidingMenu;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		mSlidingMenu = new SlidingMenu(this);
		// The menu becomes the window's root view, and layouts are later inflated into it rather
		// than into the window.
		super.setContentView(mSlidingMenu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Puts the layout above the menu.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Passing false means the menu only supplies layout params, and setContent then adds the
		// inflated view itself.
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	/**
	 * Puts the layout in the menu.
	 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void enableSwipeSlide() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	public void disableSwipeSlide() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is shown as up in onCreate, but here it opens or closes the menu instead of
		// navigating.
		if (item.getItemId() == android.R.id.home) {
			mSlidingMenu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
