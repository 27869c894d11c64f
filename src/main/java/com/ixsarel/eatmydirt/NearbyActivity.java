/*
 * Lists active races owned by other users, nearest first, and opens a race's detail screen when
 * one is tapped. onCreateView reads the GPS position, and onViewCreated then either fetches races
 * or shows the location settings alert. With a network, getNearby starts a server request;
 * onEventComplete then rebuilds the list from the local database when the result is "Ok". Without
 * a network, getNearby runs the same local query at once and shows a notice. shouldGetRacesFromDB
 * tells updateList whether to query the database again or reuse the races already loaded.
 */
package com.ixsarel.eatmydirt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventComplete;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.User;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class NearbyActivity extends SherlockFragment implements IEventComplete{

	NearbyAdapter adapter;
	ArrayList<Race> races;
	User user;
	/**
	 * Set to false on the offline path, where getNearby has already filled races, so updateList
	 * does not query again.
	 */
	boolean shouldGetRacesFromDB;
	GPSTracker gps;
	LatLng currentPosition;
	/**
	 * True only if a location was read in onCreateView; getNearby reads currentPosition and needs
	 * it set.
	 */
	boolean canGetRaces;
	ProgressDialog mDialog;
	ListView list;
	SharedPreferences sharedPrefs;
	String user_server_id; 

    private DBManager dbManager;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbManager = new DBManager(getActivity());
		gps = new GPSTracker(getActivity());
		shouldGetRacesFromDB = true;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 View convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.activity_nearby, null);
		if(gps.canGetLocation())
		{
			currentPosition = new LatLng(gps.getLatitude(), gps.getLongitude());
			canGetRaces = true;
		}
		else{
			canGetRaces = false;
		}
	    EatMyDirtAPI api = new EatMyDirtAPI();
	    api.logToServer(getActivity(), "Android_NearBy", "", "", "");
		return convertView;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Races are fetched only when a position is known; otherwise the user is sent to the
		// location settings alert.
		if(canGetRaces)
		{
			getNearby();
		}
		else
		{
			gps.showSettingsAlert();
		}
	}
	
	public void getNearby(){
	      String latitude = ""+currentPosition.latitude;
	      String longitude = ""+currentPosition.longitude;

	      TextView tv = (TextView)getActivity().findViewById(R.id.nonetwork);
	      
	      // Offline path: local races are shown with a toast, or the nonetwork text is shown when
	      // there are none.
	      if(!isNetworkAvailable(getActivity().getApplicationContext()))
	      {
	    	  shouldGetRacesFromDB = false;
	    	  dbManager.open();
	          user_server_id = sharedPrefs.getString("user_id", "");
	          user = (User) dbManager.getObjectFromDB("User", "server_id =" +user_server_id);
	          // Active races with pending = 2 that the current user does not own, ordered by their
	          // stored distanceTo, smallest first.
	          races = (ArrayList<Race>) dbManager.getListOfObjectFromDBWithOrder("Race", "active = 1 AND pending = 2 AND user_id !=" + user.getId(), "distanceTo ASC");
	          if(races.size() == 0)
	          {
	        	  tv.setVisibility(View.VISIBLE);
	          }
	          else{
	        	  updateList();
		    	  tv.setVisibility(View.INVISIBLE);
		    	  Toast.makeText(getActivity(), "No internet connection, could not update tracks", Toast.LENGTH_LONG).show();
	          }
	          dbManager.close();
	      }
	      else{
	    	  tv.setVisibility(View.INVISIBLE);
		      //show progress dialog
		      mDialog = new ProgressDialog(getActivity());
		      mDialog.setMessage("Loading...");
		      mDialog.setCancelable(true);
		      mDialog.setCanceledOnTouchOutside(false);
		      // Cancelling the loading dialog leaves the screen through the activity's back
		      // handling.
		      mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	    @Override
		    	    public void onCancel(DialogInterface dialog) {
		    	    	getActivity().onBackPressed();
		    	    }
		    	});
		      mDialog.show();
		      // Sends the position and a fixed third argument to the server. The reply arrives in
		      // onEventComplete, which dismisses the dialog.
		      new EatMyDirtAPI().execute(EventType.GET_NEARBY_RACES,latitude, longitude, "900000000", getActivity());
	      } 
	}
	public void updateList(){
		list = (ListView) getActivity().findViewById(R.id.nearbylist);

		if(shouldGetRacesFromDB)
		{
	    	  dbManager.open();
	          user_server_id = sharedPrefs.getString("user_id", "");
	          user = (User) dbManager.getObjectFromDB("User", "server_id =" +user_server_id);
	          races = (ArrayList<Race>) dbManager.getListOfObjectFromDBWithOrder("Race", "active = 1 AND pending = 2 AND user_id !=" + user.getId(), "distanceTo ASC");
	          dbManager.close();		
		}
		adapter = new NearbyAdapter(getActivity(), races);
	     list.setAdapter(adapter);
	     list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	  		@Override
	  		public void onItemClick(AdapterView<?> arg0, View v, int i, long k) {
	  			Intent i2 = new Intent(getActivity(), RaceDetailActivity.class);
	  			// The clicked position indexes straight into races, in the same order the adapter
	  			// shows them.
	  			i2.putExtra("id", races.get(i).getId()); 
	  			startActivity(i2);
	  		}
	  	  });
	}
	@Override
	public void onEventComplete(int currentEventPosition, Object object) {
		// Any result other than "Ok" shows a toast instead of the list; the dialog is dismissed
		// either way. A result that arrives after the screen was left only dismisses it.
		if(getActivity() == null)
		{
			mDialog.dismiss();
		}
		else if(object.toString().equals("Ok"))
		{
			updateList();
			mDialog.dismiss();
		}
		else{
			Toast.makeText(getActivity(), "oops", Toast.LENGTH_LONG).show();
			mDialog.dismiss();
		}
	}
	
	/**
	 * Returns true whenever the system reports an active network.
	 */
	private boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	}
