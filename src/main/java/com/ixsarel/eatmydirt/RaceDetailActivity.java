/*
 * Shows one race, picked by the local database id in the "id" extra, with its details, the
 * signed-in user's best run and a leaderboard of all runs, and lets the race's creator edit or
 * remove it. Each resume fills the static details from DBManager, rebuilds the run lists through
 * updateList and asks EatMyDirtAPI for the race's runs; when that request reports "Ok",
 * onEventComplete rebuilds the lists again and enables the go-to-track button. The race field is
 * assigned only in updateList, and the go-to-track, edit and delete actions read it, so edit and
 * delete first check that the button is enabled. The signed-in user comes from the "user_id"
 * shared preference, where "0" means nobody is logged in. Removal goes through DEACTIVATE_RACE and
 * onEventRefreshComplete, and editing opens EditorActivity, whose result can replace the race id.
 */
package com.ixsarel.eatmydirt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventComplete;
import com.ixsarel.eatmydirt.library.IEventRefreshComplete;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Rate;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class RaceDetailActivity extends SherlockActivity implements IEventComplete, IEventRefreshComplete {

	/**
	 * Used only for isNetworkAvailable checks; each server request below builds its own
	 * EatMyDirtAPI.
	 */
	EatMyDirtAPI api;
	private DBManager dbManager;
	private ProgressBar progressBar;
	/**
	 * Null until updateList first runs; the go-to-track button is enabled only after that
	 * assignment, which is why the menu actions check the button before reading this.
	 */
	Race race;
	Button goToTrackButton;
	ListView runsList;
	/**
	 * Local _id of the race, read from the "id" extra and replaced by onActivityResult after an
	 * edit.
	 */
	Long local_race_id;
	/**
	 * Menu item ids compared in onOptionsItemSelected; selecting the submenu's own id triggers
	 * nothing there.
	 */
	private static int SUB_MENU = 2;
	private static int DELETE_BUTTON = 1;
	private static int EDIT_BUTTON = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_race_detail);
		dbManager = new DBManager(getApplicationContext());
		local_race_id = getIntent().getExtras().getLong("id");
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		api = new EatMyDirtAPI();
		goToTrackButton = (Button) findViewById(R.id.go_to_track_button);
		// Stays disabled until onEventComplete gets an "Ok" result or updateList finds a pending
		// or ready-to-server race.
		goToTrackButton.setEnabled(false);
		progressBar = (ProgressBar) findViewById(R.id.raceDetail_progressBar);
		progressBar.setIndeterminate(true);
		new EatMyDirtAPI().logToServer(RaceDetailActivity.this, "Android_RaceDetail", "", "", "");
	}

	private void getMyRuns() {
		// Fetches the runs for this race, and onEventComplete receives the result.
		new EatMyDirtAPI().execute(EventType.GET_RUNS, local_race_id, this);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// "0" is the fallback when no user has logged in, so the User lookup below then queries
		// server_id = 0.
		String user_server_id = PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "0");
		dbManager.open();
		Race race = (Race) dbManager.getObjectFromDB("Race", "_id = " + local_race_id);
		User user = (User) dbManager.getObjectFromDB("User", "server_id = " + user_server_id);
		dbManager.close();
		
		// Only the race's creator gets the Options submenu with Edit and Remove; anyone else gets
		// no added items.
		if(user.getId() == race.getUser_id()){
		
		SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, SUB_MENU, Menu.NONE, "Options");
		subMenu1.add(Menu.NONE, EDIT_BUTTON, Menu.NONE, "Edit");
		subMenu1.add(Menu.NONE, DELETE_BUTTON, Menu.NONE, "Remove");

		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.action_menu_button);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onEventComplete(int event, Object object) {
		// Any result other than the string "Ok" only shows a toast, so the progress bar stays
		// visible and the button keeps whatever state updateList gave it.
		if (object.toString().equals("Ok")) {
			// updateList also opens and closes the database itself.
			dbManager.open();
			updateList();
			dbManager.close();
			progressBar.setVisibility(View.INVISIBLE);
			goToTrackButton.setEnabled(true);
		} else {
			Toast.makeText(this, "oops", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}

		if (item.getItemId() == EDIT_BUTTON) {
			// An enabled button guarantees updateList has already set race, which the condition
			// below reads.
			if (goToTrackButton.isEnabled()) {
				// Editing needs a network connection unless the race is RACE_PENDING.
				if (api.isNetworkAvailable(RaceDetailActivity.this) || race.getPending() == EatMyDirtAPI.RACE_PENDING) {

					AlertDialog.Builder builder = new AlertDialog.Builder(RaceDetailActivity.this);
					builder.setTitle("Edit race");
					builder.setMessage("All of this race's records will be deleted if you edit it");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							Intent i = new Intent(getApplicationContext(), EditorActivity.class);
							Bundle editorBundle = new Bundle();
							// The editor gets the id as a string; request code 1 is not checked in
							// onActivityResult.
							editorBundle.putString("id", "" + local_race_id);
							i.putExtras(editorBundle);
							startActivityForResult(i, 1);

						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(true);
					AlertDialog myAlertDialog = builder.create();
					myAlertDialog.show();
				} else {
					Toast.makeText(RaceDetailActivity.this, "You can't edit race without internet connection", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(RaceDetailActivity.this, "You can't edit race without internet connection", Toast.LENGTH_LONG).show();
			}
		}

		if (item.getItemId() == DELETE_BUTTON) {
			if(goToTrackButton.isEnabled()){
			// Same gating as Edit: a loaded race, then either a network connection or a pending
			// race.
			if (api.isNetworkAvailable(RaceDetailActivity.this) || race.getPending() == EatMyDirtAPI.RACE_PENDING) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceDetailActivity.this);
				builder.setTitle("Delete race");
				builder.setMessage("Are you sure you want to delete this race?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Deletes the race, and onEventRefreshComplete is called on success.
						new EatMyDirtAPI().execute(EventType.DEACTIVATE_RACE, local_race_id, RaceDetailActivity.this);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(true);
				AlertDialog myAlertDialog = builder.create();
				myAlertDialog.show();
			} else {
				Toast.makeText(RaceDetailActivity.this, "You can't delete race without internet connection", Toast.LENGTH_LONG).show();
			}
			} else {
				Toast.makeText(RaceDetailActivity.this, "You can't edit race without internet connection", Toast.LENGTH_LONG).show();
			}
		}

		return true;
	}

	/**
	 * Rebuilds the lower part of the screen from the database: reloads race, rewires the
	 * go-to-track button, then shows a warning for races not on the server or the user's best run
	 * and the full leaderboard. Called from onResume and again from onEventComplete.
	 */
	public void updateList() {
		final LinearLayout myRunLl = (LinearLayout) findViewById(R.id.race_detail_my_run);
		myRunLl.removeAllViews();
		
		// Same view id as myRunLl, so warning rows and the best-run row go into one container.
		LinearLayout noRunsLl = (LinearLayout) findViewById(R.id.race_detail_my_run);
		noRunsLl.removeAllViews();

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String user_server_id = sharedPrefs.getString("user_id", "0");

		dbManager.open();
		
		// The only assignment of the race field; everything below and the click listener read it.
		race = dbManager.getAllInformationOfRace(local_race_id);

		dbManager.close();

		goToTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled on each tap so a second tap cannot launch twice; in this listener only
				// the logged-out Cancel button re-enables it, otherwise onEventComplete or a later
				// updateList does.
				goToTrackButton.setEnabled(false);
				if (user_server_id.equals("0")) {
					// Logged out and the race has a server id: the leaderboard is drawn, but
					// running it is refused until login.
					if (race.getServer_id() != 0) {
						buildLeaderboardOfRace();
						AlertDialog.Builder builder = new AlertDialog.Builder(RaceDetailActivity.this);
						builder.setTitle("Enjoying the app?");
						builder.setMessage("You can't run nearby tracks without logging in, please log in or try creating your own track");
						builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
								Intent i = new Intent(RaceDetailActivity.this, LoginActivity.class);
								// Clears the activities above LoginActivity, and this screen also
								// finishes, so back does not return here.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								finish();
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								goToTrackButton.setEnabled(true);
								dialog.dismiss();
							}
						});
						builder.setCancelable(true);
						AlertDialog myAlertDialog = builder.create();
						myAlertDialog.show();
					} else {
						// Logged out with a local-only race (server id 0): the user may still run
						// it after this warning, though the dialog says the result won't count.
						AlertDialog.Builder builder = new AlertDialog.Builder(RaceDetailActivity.this);
						builder.setTitle("This race won't count");
						builder.setMessage("Login to Facebook to keep your score");
						builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
								Intent i = new Intent(RaceDetailActivity.this, LoginActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								finish();
							}
						});
						builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								// RaceActivity starts only when the race has at least one
								// checkpoint; with none, the toast blames a missing connection.
								if (race.getCheckpoints().size() > 0) {
									dialog.dismiss();
									Intent i = new Intent(RaceDetailActivity.this, RaceActivity.class);
									i.putExtra("id", local_race_id);
									startActivity(i);
								} else {
									dialog.dismiss();
									Toast.makeText(getApplication(), "Internet connection needed to run this race", Toast.LENGTH_LONG).show();
								}
							}
						});
						builder.setCancelable(true);
						AlertDialog myAlertDialog = builder.create();
						myAlertDialog.show();
					}
				} else {
					// Logged in: the race starts directly with the local id, given at least one
					// checkpoint.
					if (race.getCheckpoints().size() > 0) {
						Intent i = new Intent(RaceDetailActivity.this, RaceActivity.class);
						i.putExtra("id", local_race_id);
						startActivity(i);
					} else {
						Toast.makeText(getApplication(), "Internet connection needed to run this race", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// A RACE_PENDING race also falls into the else branch further down. Pending races
		// therefore show this warning and the leaderboard as well.
		if (race.getPending() == EatMyDirtAPI.RACE_PENDING) {
			View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.run_message_warning, noRunsLl, false);
			noRunsLl.addView(child);
			goToTrackButton.setEnabled(true);
			// Hides the position and time views, which have no runs to label here.
			findViewById(R.id.raceDetail_runs_position).setVisibility(View.GONE);
			findViewById(R.id.raceDetail_runs_time).setVisibility(View.GONE);
		}

		// Only RACE_READY_TO_SERVER races skip the leaderboard. The warning text depends on whether a
		// user is logged in.
		if (race.getPending() == EatMyDirtAPI.RACE_READY_TO_SERVER) {
			if (!user_server_id.equals("0")) {
				View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.run_message_warning, noRunsLl, false);
				((TextView) child.findViewById(R.id.run_warning_message)).setText(R.string.race_not_uploaded_warning);
				noRunsLl.addView(child);
				goToTrackButton.setEnabled(true);
			} else {
				View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.run_message_warning, noRunsLl, false);
				((TextView) child.findViewById(R.id.run_warning_message)).setText(R.string.login_to_share_warning);
				noRunsLl.addView(child);
				goToTrackButton.setEnabled(true);
			}
		
			findViewById(R.id.raceDetail_runs_position).setVisibility(View.GONE);
			findViewById(R.id.raceDetail_runs_time).setVisibility(View.GONE);
			
		} else {

			// Rounded corners of radius 10, the app icon while loading or for an empty URL, cached
			// in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon).showImageForEmptyUri(R.drawable.icon)
					.cacheInMemory().cacheOnDisc().displayer(new RoundedBitmapDisplayer(10)).build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
			// The shared loader is configured on every pass through this branch, before any
			// picture is requested below.
			ImageLoader.getInstance().init(config);

			/*
			 * Build my run at the top of the list
			 */
			dbManager.open();

			// Current user found by server id; its local _id filters this user's own runs.
			User user = (User) dbManager.getObjectFromDB("User", "server_id =" + user_server_id);

			// Ordered by the time column, and the first entry is the one shown as this user's run.
			ArrayList<Run> runs = (ArrayList<Run>) dbManager.getListOfObjectFromDBWithOrder("Run", "race_id = " + local_race_id + " AND user_id = "
					+ user.getId(), "time");

			dbManager.close();

			if (runs.size() > 0) {
				View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.run_row, myRunLl, false);

				TextView name = (TextView) child.findViewById(R.id.run_username);
				TextView position = (TextView) child.findViewById(R.id.run_position);
				TextView time = (TextView) child.findViewById(R.id.run_time);
				ImageView profilePic = (ImageView) child.findViewById(R.id.run_profile_pic);

				if (user.getFacebook_id() != null) {
					String url = "http://graph.facebook.com/" + user.getFacebook_id() + "/picture?type=normal";
					ImageLoader.getInstance().displayImage(url, profilePic);
				}

				Run bestRun = runs.get(0);
				name.setText(user.getName());
				// Shows the run's stored position, whereas the leaderboard numbers rows by their
				// order in the list.
				position.setText("" + bestRun.getPosition());
				time.setText("" + bestRun.getTime());

				myRunLl.addView(child);
			}

				buildLeaderboardOfRace();

		}
	}

	/**
	 * Fills raceDetail_runsList with every run of the race in time-column order, one row each. The
	 * database stays open across the loop because each row looks up its runner by local _id.
	 * Called from updateList and from the go-to-track click handler, neither of which has the
	 * database open at that point.
	 */
	private void buildLeaderboardOfRace() {
		dbManager.open();

		LinearLayout llruns = null;

		llruns = (LinearLayout) findViewById(R.id.raceDetail_runsList);
		// Emptied first so that repeated calls from onResume, onEventComplete and the click
		// handler do not stack rows.
		llruns.removeAllViews();

		ArrayList<Run> runs = (ArrayList<Run>) dbManager.getListOfObjectFromDBWithOrder("Run", "race_id = " + local_race_id, "time");

		if (runs.size() > 0) {
			for (int i = 0; i < runs.size(); i++) {

				View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.run_row, llruns, false);

				TextView name = (TextView) child.findViewById(R.id.run_username);
				TextView position = (TextView) child.findViewById(R.id.run_position);
				TextView time = (TextView) child.findViewById(R.id.run_time);
				ImageView profilePic = (ImageView) child.findViewById(R.id.run_profile_pic);

				User user = (User) dbManager.getObjectFromDB("User", "_id =" + runs.get(i).getUser_id());

				name.setText(user.getName());
				// Rank comes from list order: the third run returned, i = 2, is shown as "3".
				position.setText("" + (i + 1));
				time.setText("" + runs.get(i).getTime());

				if (user.getFacebook_id() != null) {
					String url = "http://graph.facebook.com/" + user.getFacebook_id() + "/picture?type=normal";
					ImageLoader.getInstance().displayImage(url, profilePic);
				}

				// Inserting at index i keeps loop order, since the container was just emptied.
				llruns.addView(child, i);
			}
		}

		dbManager.close();
	}

	@Override
	public void onEventRefreshComplete(int event, Object object) {
		// Result of DEACTIVATE_RACE: on "Ok" this returns to FragmentChangeActivity with the
		// activities above it cleared and closes this screen; any other result does nothing.
		if (object.toString().equals("Ok")) {
			Intent intent = new Intent(this, FragmentChangeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		// When the result arrives onEventComplete redraws the lists from it, in addition to the
		// updateList call below.
		getMyRuns();
		dbManager.open();
		
		// A local race, separate from the field, used only for the header details.
		Race race = (Race) dbManager.getObjectFromDB("Race", "_id =" + local_race_id);
		getSherlock().getActionBar().setSubtitle(race.getName());
		
		TextView raceTitle = (TextView) findViewById(R.id.raceDetail_track_name);
		raceTitle.setText(race.getName());
		
		TextView distance = (TextView) findViewById(R.id.raceDetail_distance);
		String mileskmPreference = PreferenceManager.getDefaultSharedPreferences(this).getString("mileskmPref", "km");
		// The stored distance is in meters and is converted to the unit in mileskmPref, "km"
		// unless set.
		distance.setText("" + EatMyDirtAPI.metersToSelectedMetric(race.getDistance(), mileskmPreference));
	
		// The creator, found by the race's local user_id, is reused for the rating lookup below.
		User user = (User) dbManager.getObjectFromDB("User", "_id =" + race.getUser_id());
		TextView creatorName = (TextView) findViewById(R.id.raceDetail_track_creator_name);
		creatorName.setText(user.getName());
		
		TextView description = (TextView) findViewById(R.id.raceDetail_race_description);
		description.setText(race.getDetail());
		
		TextView runners = (TextView) findViewById(R.id.raceDetail_runners);
		// A stored runner count of 0 is shown as 1.
		if (race.getRunners() == 0) {
			runners.setText("1");
		} else {
			runners.setText("" + race.getRunners());
		}
		
		RatingBar rating = (RatingBar) findViewById(R.id.raceDetail_one_race_cell_ratingbar);
		// A nonzero race rating is shown; otherwise the creator's own Rate row for this race is
		// used, and with neither the bar keeps its current value.
		if (race.getRating() != 0) {
			rating.setRating((float) race.getRating());
		} else {
			Rate rate = (Rate) dbManager.getObjectFromDB("Rate", "user_id =" + user.getId() + " AND race_id =" + race.getId());
			if (rate != null) {
				rating.setRating((float) rate.getValue());
			}
		}
		
		ImageView transport = (ImageView) findViewById(R.id.raceDetail_race_transport);
		// A transport code with no case leaves the image as it is.
		switch (race.getTransport()) {
		case EatMyDirtAPI.WALKING:
			transport.setImageResource(R.drawable.icon_runner);
			break;
		case EatMyDirtAPI.BYCICLE:
			transport.setImageResource(R.drawable.icon_bike);
			break;
		case EatMyDirtAPI.CAR:
			transport.setImageResource(R.drawable.icon_car);
			break;
		case EatMyDirtAPI.BOAT:
			transport.setImageResource(R.drawable.icon_boat);
			break;
		case EatMyDirtAPI.PLANE:
			transport.setImageResource(R.drawable.icon_plane);
			break;
		case EatMyDirtAPI.MOTO:
			transport.setImageResource(R.drawable.icon_moto);
			break;
		case EatMyDirtAPI.CANOE:
			transport.setImageResource(R.drawable.icon_canoe);
			break;
		case EatMyDirtAPI.SKI:
			transport.setImageResource(R.drawable.icon_ski);
			break;
		case EatMyDirtAPI.SAILBOAT:
			transport.setImageResource(R.drawable.icon_sailboat);
			break;
		case EatMyDirtAPI.JEEP:
			transport.setImageResource(R.drawable.icon_jeep);
			break;
		}

		dbManager.close();
		// Draws the run lists from what the database holds now.
		updateList();
		super.onResume();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replaces the id; the new race id arrives as the "createdRace" string
		// extra, and a non-numeric value throws NumberFormatException.
		if (resultCode == RESULT_OK) {
		 
		 local_race_id = Long.parseLong(data.getExtras().getString("createdRace"));
		
		 // This runs only the base class's resume; Android calls this activity's onResume after
		 // delivering the result, and that reloads the screen for the new id.
		 super.onResume();
		}
		
	}
}
