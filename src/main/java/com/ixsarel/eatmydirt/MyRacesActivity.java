/*
 * Shows the current user's own races in a horizontal pager and their recent finished runs as a
 * list of up to five cells, all read from the local database. onResume loads the user, their races
 * and their runs into fields, then calls updateMyRaces. updateMyRaces rebuilds the run cells, sets
 * up the pager with arrow buttons and touch handling, and shows the race count against a limit.
 * myRaces, myRuns, user and helpLayout are shared between these steps, so updateMyRaces relies on
 * onResume having filled them first. A help overlay is shown on the first visit and then switched
 * off in preferences.
 */
package com.ixsarel.eatmydirt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.IEventRefreshComplete;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Rate;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;

import java.util.ArrayList;

public class MyRacesActivity extends Fragment implements IEventRefreshComplete {
	/**
	 * Races created by the current user. They feed the pager and the "n/limit" counter, and
	 * onResume replaces the list on each resume.
	 */
	ArrayList<Race> myRaces; 
	/**
	 * Runs of the current user on races with pending = 2, newest server_id first. Only the first
	 * five become cells.
	 */
	ArrayList<Run> myRuns; 
	ViewPager myPager;
    private DBManager dbManager;
	ProgressDialog mDialog;
	View selfView;
	User user;
	RelativeLayout helpLayout;
	TextView textNearbyCheck;
	TextView textCreateRace;
	TextView textLabelOr;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbManager = new DBManager(getActivity());
		// An empty list until onResume loads the real one from the database.
		myRaces = new ArrayList<Race>();
		return createView();
	}

 @Override
 public void onSaveInstanceState(Bundle outState) {
     super.onSaveInstanceState(outState);
 }

 public View createView() {
		final View convertView; 
	    // Inflated with no parent; the fragment host attaches the returned view. It is kept in
	    // selfView so onResume and updateMyRaces can look up child views later.
	    convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.activity_my_races, null);
		selfView = convertView;
		EatMyDirtAPI api = new EatMyDirtAPI();
		// Logs a visit to this screen to the server each time the view is created.
		api.logToServer(getActivity(), "Android_MyRaces", "", "", "");
		return convertView;
 }
	
 /**
  * Needs user and myRuns already set by onResume. It opens the database for the race and rating
  * lookups and closes it at the end.
  */
 public void updateMyRaces(){
	 dbManager.open();
	 final ViewGroup convertView = (ViewGroup) selfView;
	 LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.my_races_activity_linear_layout);
	 // onResume calls this on every return to the screen, so cells from the previous call are
	 // cleared first to avoid duplicates.
	 if(ll.getChildCount() >0)
	 {
		 ll.removeAllViews();
	 }
		 if(myRuns.size() > 0)
			{
				// Caps the list at five cells: with 8 runs max stays 5, and with 3 runs it becomes
				// 3.
				int max = 5;
				if(myRuns.size() <= 5)
				{
					max = myRuns.size();
				}
				convertView.findViewById(R.id.no_runs).setVisibility(View.GONE);
				ll.setVisibility(View.VISIBLE);
	        	for(int i=0; i < max; i++){
	        		View child = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.my_races_ran_cell, ll, false);
	                TextView name = (TextView) child.findViewById(R.id.my_race_name);
	                TextView position = (TextView) child.findViewById(R.id.my_race_position);
	                TextView time = (TextView) child.findViewById(R.id.my_race_time);
	                TextView distance = (TextView) child.findViewById(R.id.my_race_cell_text_distance);
	                TextView users = (TextView) child.findViewById(R.id.my_race_cell_text_user);
	                RatingBar rating = (RatingBar) child.findViewById(R.id.my_race_cell_ratingbar);

	                // Each run row holds only a race id, so the race is fetched by its local _id
	                // to get the name, distance, runner count and rating.
	                Race race = (Race)dbManager.getObjectFromDB("Race", "_id = " + myRuns.get(i).getRace_id() );
	                name.setText(race.getName());
	                position.setText(""+myRuns.get(i).getPosition());
	                time.setText(""+myRuns.get(i).getTime());
	                SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
	   		        // The unit comes from the "mileskmPref" setting, which defaults to "km", and
	   		        // the race distance is converted from meters into it.
	   		        String mileskmPreference = myPreference.getString("mileskmPref", "km");
	   		        distance.setText(""+EatMyDirtAPI.metersToSelectedMetric(race.getDistance(), mileskmPreference));
	                users.setText(""+race.getRunners());
	                // A stored race rating of 0 counts as unrated. In that case the user's own
	                // Rate row for this race is shown, if there is one.
	                if(race.getRating()!=0){
		                rating.setRating((float)race.getRating());
	                }
	                else{
		                Rate rate = (Rate) dbManager.getObjectFromDB("Rate", "user_id =" + user.getId() + " AND race_id =" + race.getId());
	                    if(rate != null){
	                        rating.setRating((float)rate.getValue());
	                    }
	                }
	                // The index is stored as a string tag so each click handler can recover which
	                // run its cell belongs to.
	                child.setTag(""+i);
	                child.setOnClickListener(
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            Intent intent = new Intent(getActivity(), RaceDetailActivity.class);
	                            // The index is read back from the tapped view's tag, and the
	                            // detail screen opens with that run's race id.
	                            int i = Integer.parseInt((String)v.getTag());
	                            intent.putExtra("id", myRuns.get(i).getRace_id());
	                            startActivity(intent);
	                        }
	                	}
	                );
	                ll.addView(child, i);
	        	}
	        }
	        else
	        {
	        	// With no runs the whole list container is hidden.
	        	convertView.findViewById(R.id.my_races_activity_linear_layout).setVisibility(View.GONE);
	        }
      // A new adapter is built on each refresh, and the pager is reset to the first page.
      HorizontalPagerAdapter adapter = new HorizontalPagerAdapter(this, myRaces);
      myPager = (ViewPager) convertView.findViewById(R.id.panelpager);
      myPager.setAdapter(adapter);
      myPager.setCurrentItem(0);
      
      final RelativeLayout left_arrow = (RelativeLayout) convertView.findViewById(R.id.leftArrow);
      final RelativeLayout right_arrow = (RelativeLayout) convertView.findViewById(R.id.rightArrow);
      // Any change in scroll state hides the help overlay and recomputes which arrows are visible.
      myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int index) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int index) {
			helpLayout.setVisibility(View.GONE);
			adjustArrows(left_arrow, right_arrow);
		}
	} );
      adjustArrows(left_arrow, right_arrow);
      
      left_arrow.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Moves back one page only when the pager is not already on the first page.
			if(myPager.getCurrentItem()>0)
			{
				helpLayout.setVisibility(View.GONE);
				myPager.setCurrentItem(myPager.getCurrentItem() - 1);
				adjustArrows(left_arrow, right_arrow);
			}
		}
	});
        
      right_arrow.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if(myPager.getCurrentItem() <= myPager.getAdapter().getCount()-1)
			{
				helpLayout.setVisibility(View.GONE);
				myPager.setCurrentItem(myPager.getCurrentItem() + 1);
				adjustArrows(left_arrow, right_arrow);
			}
		}
	});
      // On press or drag away from the first page, the parent is asked not to intercept touches,
      // so the pager keeps the horizontal swipe. Returning false still lets the pager handle the
      // event itself.
      myPager.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              int action = event.getAction();
              if (action == MotionEvent.ACTION_DOWN){
            	  if(myPager.getCurrentItem() != 0)
            	  {
            		  helpLayout.setVisibility(View.GONE);
                      convertView.getParent().requestDisallowInterceptTouchEvent(true);
            	  }
              }
              if (action == MotionEvent.ACTION_MOVE){
            	  if(myPager.getCurrentItem() != 0)
            	  {
            		  helpLayout.setVisibility(View.GONE);
                      convertView.getParent().requestDisallowInterceptTouchEvent(true);
            	  }
              }
              if (action == MotionEvent.ACTION_HOVER_ENTER){
            	  helpLayout.setVisibility(View.GONE);
                  convertView.getParent().requestDisallowInterceptTouchEvent(true);
              }

              return false;
          }
      });
      // A stored user_id of "0", which is also the default when none is saved, gets a limit of 1.
      // Any other id gets 10; for example, 3 races with a saved id shows " 3/10".
      SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String user_id = myPreference.getString("user_id", "0");
      if(user_id.equals("0"))
      {
          TextView numberOfRaces = (TextView) convertView.findViewById(R.id.my_races_text);
          numberOfRaces.setText(" " + myRaces.size() + "/1");
      }
      else{
          TextView numberOfRaces = (TextView) convertView.findViewById(R.id.my_races_text);
          numberOfRaces.setText(" " + myRaces.size() + "/10");
      }
      // Closes the database opened at the top of this method.
      dbManager.close();
      convertView.postInvalidate();
  }
 
	/**
	 * Hides both arrows when there are no races, hides the left arrow on the first page and the
	 * right arrow on the last page, and shows both in between. With 3 pages, page 0 shows only the
	 * right arrow, page 1 shows both and page 2 shows only the left.
	 */
	public void adjustArrows(RelativeLayout left, RelativeLayout right)
	{
	    	if( myRaces.size() == 0)
	    	{
				left.setVisibility(View.INVISIBLE);
				right.setVisibility(View.INVISIBLE);
	    	}
	    	else if(myPager.getCurrentItem() == 0)
			{
				left.setVisibility(View.INVISIBLE);
				right.setVisibility(View.VISIBLE);
			}
			else if(myPager.getCurrentItem() > 0 && myPager.getCurrentItem() < myPager.getAdapter().getCount()-1)
			{
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
			}
			else if(myPager.getCurrentItem() == myPager.getAdapter().getCount()-1 )
			{
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.INVISIBLE);
			}
	    }
	@Override
	public void onEventRefreshComplete(final int event, final Object object) {
	    // Calls only the Fragment base onResume, so the reload code in this class's onResume does
	    // not run from this callback.
	    super.onResume();
	}
	@Override
	public void onResume(){
        // Runs on every resume: it sets up the help overlay, loads the user, races and runs from
        // the database, and then rebuilds the views.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String user_server_id = sharedPrefs.getString("user_id", "0");
        // helpPrefMyRaces defaults to true, so the overlay appears on the first visit. Both it and
        // the general helpPref are then set to false, so later visits hide it.
        final boolean helpPreference = sharedPrefs.getBoolean("helpPrefMyRaces", true);
    	// helpLayout is looked up here, before updateMyRaces installs the pager and arrow
    	// listeners that hide it.
    	helpLayout = (RelativeLayout)selfView.findViewById(R.id.help_layout);
    	helpLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			helpLayout.setVisibility(View.GONE);
			}
		});
    	if(helpPreference)
    	{
    		helpLayout.setVisibility(View.VISIBLE);
    		Typeface archD = Typeface.createFromAsset(getActivity().getAssets(), "fonts/architects_daughter.ttf"); 
    		textNearbyCheck = (TextView)selfView.findViewById(R.id.textLabelCheckNearby);
    		textCreateRace = (TextView)selfView.findViewById(R.id.textLabelCreateRace);
    		textLabelOr = (TextView)selfView.findViewById(R.id.textLabelOr);
    		textNearbyCheck.setTypeface(archD);
    		textCreateRace.setTypeface(archD);
    		textLabelOr.setTypeface(archD);
    		sharedPrefs.edit().putBoolean("helpPrefMyRaces", false).commit();
    		sharedPrefs.edit().putBoolean("helpPref", false).commit();
    	}
    	else
    	{
    		helpLayout.setVisibility(View.GONE);
    	}
    	dbManager.open();
		// The local user row is matched by the server id saved in preferences, with "0" used when
		// none is saved.
		user = (User) dbManager.getObjectFromDB("User", "server_id = " + user_server_id);
		myRaces = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", "user_id =" + user.getId());
		myRuns = (ArrayList<Run>) dbManager.getListOfObjectFromDBWithOrder("Run", "user_id = " + user.getId() + " AND race_id IN (SELECT DISTINCT _id FROM Race WHERE pending = 2)", "server_id DESC");
        // The database is closed before updateMyRaces runs, because that method opens it again for
        // its own lookups.
        dbManager.close();
        updateMyRaces();
		super.onResume();
	}
}
