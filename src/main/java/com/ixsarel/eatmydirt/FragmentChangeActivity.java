/*
 * Hosts one main fragment in the content frame and a menu list fragment behind a sliding menu.
 * switchContent swaps the main fragment and sets the action bar mode, the title and swipe-to-open
 * for each fragment type. The action-bar list navigation toggles the nearby list and map
 * fragments. Facebook invites run performInvite, then a publish permission request when needed,
 * onActivityResult, uiHelper, the session callback, inviteFacebookFriends and finally
 * sendRequestWebDialog. isSlideOpen is kept current by the menu listeners and read in
 * switchContent, and each lifecycle method forwards to uiHelper.
 */
package com.ixsarel.eatmydirt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.slidingmenu.lib.SlidingMenu;

import java.util.Arrays;
import java.util.List;

public class FragmentChangeActivity extends BaseActivity implements ActionBar.OnNavigationListener {

	/**
	 * The fragment now in the content frame. onCreate restores it, switchContent replaces it and
	 * onSaveInstanceState stores it under "mContent".
	 */
	public Fragment mContent;
	ArrayAdapter<CharSequence> listAdapter;
	/**
	 * Request code 1. HorizontalPagerAdapter starts the editor with this same value, and
	 * onActivityResult reuses it when it opens the race detail screen.
	 */
	private final int RESULT_FROM_CREATE_RACE = 1;
	/**
	 * Request code of the publish permission request. Its result goes to the lifecycle helper; the
	 * session callback then invites only when the token was updated.
	 */
	private final int RESULT_FROM_LOGIN_PERMISSIONS = 0xface;
	public MenuItem menuItem;
	private final int RESULT_ERROR = -1;
	/**
	 * Created in onCreate with callback. Forwarding every lifecycle call to it is how session
	 * state changes reach onSessionStateChange.
	 */
	public UiLifecycleHelper uiHelper;
	/**
	 * Set from the active session only in performInvite, so hasPublishPermission and the request
	 * dialog see null until performInvite has run.
	 */
	Session session;
	/**
	 * The one permission requested in performInvite; hasPublishPermission checks for the same
	 * name.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	boolean isSlideOpen;

	/**
	 * A cancelled or refused authorization shows an alert. Otherwise only OPENED_TOKEN_UPDATED,
	 * the state after new permissions are granted, retries the invite, and every other state is
	 * ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (!(exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			if (state == SessionState.OPENED_TOKEN_UPDATED) {
				inviteFacebookFriends();
			}
		} else {
			new AlertDialog.Builder(this).setTitle("Cancelou").setMessage("Sem permissoes").setPositiveButton("ok", null).show();
		}
	}

	/**
	 * Holds the last invite-dialog runnable built by sendRequestWebDialog; it is cleared only when
	 * a request id comes back.
	 */
	public Runnable run = null;

	public FragmentChangeActivity() {
		super(R.string.my_races);
	}

	/**
	 * The first onNavigationItemSelected call only clears this flag and leaves the fragment
	 * unchanged; later calls switch between list and map.
	 */
	private Boolean isLoadingNearby = true;
	
	/**
	 * Map fragment, created on the first map selection and reused after that. It is removed
	 * explicitly before the list replaces it.
	 */
	private NearbyMapActivity nearbyMap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// On recreation the fragment manager returns the fragment stored under "mContent", so
			// the same screen comes back.
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		// Nothing was saved or found, so My Races is the starting screen.
		if (mContent == null)
			mContent = new MyRacesActivity();

		// set the Above View
		setContentView(R.layout.content_frame);
		// A restored fragment is already in the frame; replacing it with itself would take it out.
		if (!mContent.isAdded())
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

		// set the Behind View
		setBehindContentView(R.layout.frame);
		// A new menu list fragment, given this activity, is put behind the content on each
		// onCreate.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame, new SampleListFragment(this)).commit();

		// customize the SlidingMenu
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// The two listeners below keep this flag in step with the menu. switchContent also clears
		// it itself when it calls showContent.
		isSlideOpen = false;
		
		getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				isSlideOpen = true;
			}

		});
		
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				isSlideOpen = false;
			}
		});

		// Spinner entries come from the nearby array; onNavigationItemSelected treats position 0
		// as the list and 1 as the map. Setting the callbacks does not enter list mode;
		// switchContent does that for the nearby list.
		listAdapter = ArrayAdapter.createFromResource(getSherlock().getActionBar().getThemedContext(), R.array.nearby,
				R.layout.sherlock_spinner_item);

		listAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSherlock().getActionBar().setListNavigationCallbacks(listAdapter, this);

	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Exact class equality is used, so only a MyRacesActivity instance is told on each resume
		// that a refresh ended with code 0 and "ok".
		if (mContent.getClass().equals(MyRacesActivity.class)) {
			((MyRacesActivity) mContent).onEventRefreshComplete(0, "ok");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fragment is put only when outState has no "mContent" entry yet.
		if (getSupportFragmentManager().getFragment(outState, "mContent") == null) {
			getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		}
		uiHelper.onSaveInstanceState(outState);
		outState.putString("", "");
	}

	/**
	 * Example: with the nearby list showing and the menu open, picking the map only closes the
	 * menu; with the menu closed, the same pick replaces the fragment.
	 */
	public void switchContent(Fragment fragment) {
		// same fragment, or a list/map toggle while the menu is open: only close the menu
		if (mContent.getClass().equals(fragment.getClass()) || 
				(mContent.getClass().equals(NearbyActivity.class)
				&& fragment.getClass().equals(NearbyMapActivity.class) && isSlideOpen) ||
				 (mContent.getClass().equals(NearbyMapActivity.class)
							&& fragment.getClass().equals(NearbyActivity.class) && isSlideOpen)) {
			getSlidingMenu().showContent();
			isSlideOpen = false;
			// When the map stays on screen, swipe-to-open remains disabled.
			if (mContent.getClass().equals(NearbyMapActivity.class)) {
				disableSwipeSlide();
			}
		} else {
			// mContent is updated before the transaction, so the class checks in later calls see
			// the new fragment.
			mContent = fragment;

			// The nearby list hides the title, puts the action bar in list mode and selects entry
			// 0, the list.
			if (fragment.getClass().equals(NearbyActivity.class)) {
				getSherlock().getActionBar().setDisplayShowTitleEnabled(false);
				getSherlock().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				getSherlock().getActionBar().setSelectedNavigationItem(0);
				enableSwipeSlide();

			} else if (fragment.getClass().equals(MyRacesActivity.class)) {
				getSherlock().getActionBar().setDisplayShowTitleEnabled(true);
				getSherlock().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getSherlock().getActionBar().setTitle(R.string.my_races);
				enableSwipeSlide();
			} else if (fragment.getClass().equals(LeaderboardActivity.class)) {
				getSherlock().getActionBar().setDisplayShowTitleEnabled(true);
				getSherlock().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getSherlock().getActionBar().setTitle(R.string.leaderboard);
				enableSwipeSlide();
			}
			
			// The map gets no title or mode change, so the action bar keeps the list mode set for
			// the nearby list; only swiping is disabled.
			if(fragment.getClass().equals(NearbyMapActivity.class)) {
				disableSwipeSlide();
			}
			
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

			getSlidingMenu().showContent();
			isSlideOpen = false;
		}
		

	}

	/**
	 * Only the home item is passed to the base class. Every item, handled or not, is reported as
	 * consumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			super.onOptionsItemSelected(item);
		}

		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A request from a fragment (the editor, from MyRacesActivity) comes back with the
		// fragment's index in the upper 16 bits, so only the lower 16 bits are compared.
		switch (requestCode & 0xffff) {
		case RESULT_ERROR:
			session.close();
			break;
		// Only an OK result with a non-empty createdRace extra opens the detail screen. All the
		// editor's extras are forwarded, and the same request code is used, so that screen's
		// result also lands here.
		case RESULT_FROM_CREATE_RACE:
			if (resultCode == RESULT_OK && data.hasExtra("createdRace") && !data.getStringExtra("createdRace").equals("")) {

				Intent i = new Intent(this, RaceDetailActivity.class);
				i.putExtras(data.getExtras());
				startActivityForResult(i, RESULT_FROM_CREATE_RACE);
			}
			break;
		// Handing the result to uiHelper updates the session, which then calls
		// onSessionStateChange.
		case RESULT_FROM_LOGIN_PERMISSIONS:
			uiHelper.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	private boolean hasPublishPermission() {
		// Returns false while session is null, that is, before performInvite has stored one.
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * A non-empty "session_id" preference counts as logged in. With publish permission the invite
	 * starts at once; otherwise the permission is requested and the invite resumes from
	 * onSessionStateChange. With no active Facebook session nothing happens and no message is
	 * shown.
	 */
	public void performInvite() {
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		String session_id = myPreference.getString("session_id", "");

		if (session_id.length() != 0) {

			session = Session.getActiveSession();

			if (session != null) {

				if (hasPublishPermission()) {
					inviteFacebookFriends();
				} else {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
				}

			}

		} else {
			Toast.makeText(getApplicationContext(), "You are currently not logged in facebook", Toast.LENGTH_SHORT).show();
		}

	}

	public void inviteFacebookFriends() {
		// Checked again because this method is also reached from the session callback, where the
		// updated token may still lack the permission.
		if (hasPublishPermission()) {
			sendRequestWebDialog();
		} else {
			Toast.makeText(this, "No permissions", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the dialog runnable, keeps it in run and runs it at once on the calling thread. The
	 * dialog uses the session field.
	 */
	public void sendRequestWebDialog() {

		// It stays set after a cancel or error and is cleared only when a request id comes back.
		run = new Runnable() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("message", "Come check out my app.");

				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(FragmentChangeActivity.this, session, params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// A cancel gets its own message; every other exception is reported
								// as a network error.
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
									}
								} else {
									// A dialog closed without an error but without a "request" id
									// is also shown as cancelled, and run is left set.
									final String requestId = values.getString("request");
									if (requestId != null) {
										Toast.makeText(getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
										run = null;
									} else {
										Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
									}
								}
							}

						}).build();
				requestsDialog.show();
			}
		};

		run.run();

	}

	/**
	 * The progress dialog is shown and cancelled within this one call. Positions other than 0 and
	 * 1 change nothing.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		ProgressDialog initialLoad;
		initialLoad = new ProgressDialog(this);
		initialLoad.setMessage("Loading...");
		initialLoad.setCancelable(false); 
		initialLoad.show();
		
		switch (itemPosition) {

		case 0:
			if (!isLoadingNearby) {
				enableSwipeSlide();
				getSupportFragmentManager().beginTransaction().remove(nearbyMap).commit();
				switchContent(new NearbyActivity());
			} else {
				isLoadingNearby = false;
				
			}
			break;
		case 1:
			if (!isLoadingNearby) {
				disableSwipeSlide();
				// Built once and reused on later map selections.
				if(nearbyMap == null) nearbyMap = new NearbyMapActivity();
				switchContent(nearbyMap);
			} else {
				isLoadingNearby = false;
			}
			break;
		}
		initialLoad.cancel();
		return true;
	}

	/**
	 * Back never leaves directly. Only "Yes" finishes the activity, while "No" or cancelling the
	 * dialog keeps it open.
	 */
	@Override
	public void onBackPressed() {

		System.out.println("!!!!BACK");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Quitting EatMyDirt");

		builder.setMessage("Do you really want to finish EatMyDirt?");

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentChangeActivity.this.finish();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);

		AlertDialog myAlertDialog = builder.create();

		myAlertDialog.show();

	}
}
