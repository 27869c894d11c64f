/*
 * Pages through the user's races, one page per race plus a final page for creating a new race.
 * Race pages show name, distance in the chosen unit, runners, rating and a pending-status icon,
 * and their button opens the detail screen. The last page starts the editor through the parent
 * fragment, or shows a login or rating prompt once the limit is reached. The limit depends on
 * user_id, read from preferences each time a page is built. Touch listeners stop ancestor views
 * from intercepting touches on pages and buttons.
 */
package com.ixsarel.eatmydirt;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.Race;

import java.util.ArrayList;

public class HorizontalPagerAdapter extends PagerAdapter {

	/**
	 * The constructor keeps the caller's list, and setRaces stores a copy.
	 */
	ArrayList<Race> races;

	/**
	 * Read in instantiateItem with "0" as the default when absent, which is treated as not logged
	 * in. The new-race click reads it at click time.
	 */
	String user_id;

	/**
	 * Starts at the API constant and is set to 1 when user_id is "0". Once lowered, it stays 1 for
	 * this adapter instance.
	 */
	int MAX_RACES = EatMyDirtAPI.MAX_RACES;
	/**
	 * The parent fragment. It supplies the context through getActivity() and starts the editor
	 * with startActivityForResult, so the result carries the fragment index that
	 * FragmentChangeActivity masks off.
	 */
	MyRacesActivity fatherActivity;

	public HorizontalPagerAdapter(MyRacesActivity activity, ArrayList<Race> races) {
		fatherActivity = activity;
		this.races = races;
	}

	public void setRaces(ArrayList<Race> newRaces) {
		// The adapter does not call notifyDataSetChanged here.
		this.races = new ArrayList<Race>(newRaces);
	}

	@Override
	public int getCount() {
		// One extra page for the new-race cell. Example: 3 races give 4 pages with the new-race
		// page at position 3, and a null list gives 1.
		return races != null ? races.size() + 1 : 1;
	}

	@Override
	public Object instantiateItem(View collection, final int position) {
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(fatherActivity.getActivity()
				.getApplicationContext());

		user_id = myPreference.getString("user_id", "0");
		// users that are not logged in may only create one race
		if (user_id.equals("0"))
			MAX_RACES = 1;
		int resId;

		// Positions 0 to size-1 are races, and position size is the new-race cell.
		if (position < races.size())
			resId = R.layout.one_race_cell;
		else
			resId = R.layout.new_race_cell;

		final View view = inflater.inflate(resId, null);

		if (position < races.size()) {

			Race race = races.get(position);

			TextView rname = (TextView) view.findViewById(R.id.one_race_cell_race_name);
			rname.setText(race.getName());

			TextView rdist = (TextView) view.findViewById(R.id.one_race_cell_text_distance);
			String mileskmPreference = myPreference.getString("mileskmPref", "km");
			// The stored meters are converted using the "mileskmPref" preference, with "km" as the
			// default.
			rdist.setText(String.valueOf(EatMyDirtAPI.metersToSelectedMetric(race.getDistance(), mileskmPreference)));

			TextView rrunners = (TextView) view.findViewById(R.id.one_race_cell_text_user);
			rrunners.setText(String.valueOf(race.getRunners()));

			RatingBar rb = (RatingBar) view.findViewById(R.id.one_race_cell_ratingbar);
			rb.setRating((float) race.getRating());

			

			// Captured for the listener, which reads races.get(index) when clicked and so uses
			// whatever list races holds at that time.
			final int index = position;
			ImageView raceStatus = (ImageView) view.findViewById(R.id.one_race_cell_race_status);
			raceStatus.setVisibility(View.INVISIBLE);
			// The icon shows only for races not yet on the server. INVISIBLE still keeps its space in
			// the layout.
			if (race.getPending() == EatMyDirtAPI.RACE_PENDING || race.getPending() == EatMyDirtAPI.RACE_READY_TO_SERVER) {
				raceStatus.setVisibility(View.VISIBLE);
			}

			Button inv_but = (Button) view.findViewById(R.id.one_race_inv_button);
			inv_but.setBackgroundColor(Color.TRANSPARENT);
			inv_but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent i = new Intent(fatherActivity.getActivity(), RaceDetailActivity.class);
					Bundle extras = new Bundle();
					// The detail screen receives "id" as a long, while the editor receives it as
					// the string "-1".
					extras.putLong("id", races.get(index).getId());
					i.putExtras(extras);
					fatherActivity.startActivity(i);

				}
			});

			inv_but.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The button asks its page's grandparent not to intercept the touch. It
					// returns false, so the click still fires.
					view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The page asks its direct parent, the pager, not to intercept the touch, and
					// does not consume the event.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

		} else {

			Button newRaceButton = (Button) view.findViewById(R.id.new_race_cell_button);
			newRaceButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Example: a logged-out user with one race hits the limit of 1 and sees the
					// login prompt; with zero races the editor opens.
					if (races.size() >= MAX_RACES) {

						if (user_id.equals("0")) {

							AlertDialog.Builder builder = new AlertDialog.Builder(fatherActivity.getActivity());

							builder.setTitle("Enjoying the app?");

							builder.setMessage("Please login to create more races");

							builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent i = new Intent(fatherActivity.getActivity(), LoginActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									fatherActivity.startActivity(i);
									// After starting login with clear-top and new-task flags, the
									// host activity is finished.
									fatherActivity.getActivity().finish();
								}
							});
							builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User cancelled the dialog
									dialog.dismiss();
								}
							});
							builder.setCancelable(true);

							AlertDialog myAlertDialog = builder.create();

							myAlertDialog.show();

						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(fatherActivity.getActivity());

							// The title shows the current limit, for example "1 Tracks Max".
							builder.setTitle(MAX_RACES + " Tracks Max");

							builder.setMessage("If you like our app, please rate it so we can create an improved version with more features and no limits");

							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// Go to the Market (if exists!)
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://details?id=com.ixsarel.jpscapp"));
									// If no app handles the market URI, startActivity throws
									// ActivityNotFoundException, and a toast is shown instead.
									try {
										fatherActivity.startActivity(goToMarket);
									} catch (ActivityNotFoundException anf) {
										Toast.makeText(fatherActivity.getActivity(), "Couldn't launch the market", Toast.LENGTH_SHORT)
												.show();
									}

								}
							});
							builder.setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User cancelled the dialog
									dialog.dismiss();
								}
							});
							builder.setCancelable(true);

							AlertDialog myAlertDialog = builder.create();

							myAlertDialog.show();
						}
					} else {
						Intent i = new Intent(fatherActivity.getActivity(), EditorActivity.class);
						// Request code 1 matches RESULT_FROM_CREATE_RACE in
						// FragmentChangeActivity, and "-1" passed as a string marks a new race.
						i.putExtra("id", "-1");
						fatherActivity.startActivityForResult(i, 1);
					}

				}
			});
			newRaceButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Disallow the touch request for parent scroll on touch of child view

					view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Disallow the touch request for parent scroll on touch of child view

					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

		}

		((ViewPager) collection).addView(view, 0);
		// The page view itself is the key object, which is what isViewFromObject compares.
		return view;
	}

	/**
	 * The key object is the page view, so it is removed directly from the pager.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the inflated view as its key.
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved.
		return null;
	}
}
