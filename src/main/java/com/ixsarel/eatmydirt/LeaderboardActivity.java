/*
 * Shows a leaderboard of up to 20 locally stored users, with an extra header row for the signed-in
 * user when one is known. onCreateView prepares the progress dialog and the shared image loader,
 * logs the visit, then createView picks a path. With an active network, getLeaderboard asks the
 * server, and onEventComplete fills the list when the reply is "Ok". With none, a timer fills the
 * list from the local database on its second tick. Either path shows the dialog first, and
 * updateList or an error branch dismisses it.
 */
package com.ixsarel.eatmydirt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventComplete;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LeaderboardActivity extends Fragment implements IEventComplete {
	
	/**
	 * Counts offline timer ticks; the list fills on the tick that finds 1, which is the second
	 * one.
	 */
	int createViewTimerCount;
	Timer myCountdown;
	private DBManager dbManager;
	ListView list;
	LeaderboardAdapter adapter;
	DisplayImageOptions options;
	 
	ProgressDialog mDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {	
		 super.onCreate(savedInstanceState);
		
		dbManager = new DBManager(getActivity());
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage("Loading...");
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog leaves the screen rather than staying on an empty list.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				LeaderboardActivity.this.getActivity().onBackPressed();
			}
		});
		createViewTimerCount = 0;
		
		options = new DisplayImageOptions.Builder()
    	.showStubImage(R.drawable.icon)
    	.showImageForEmptyUri(R.drawable.icon)
    	.cacheInMemory()
    	.cacheOnDisc()
    	.displayer(new RoundedBitmapDisplayer(10))
    	.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
		.defaultDisplayImageOptions(options)
		.build();


		// Configures the process-wide loader used by both the header picture here and
		// LeaderboardAdapter's rows; the config's default options give Facebook pictures the icon
		// stub and rounded corners.
		ImageLoader.getInstance().init(config);
		
		EatMyDirtAPI api = new EatMyDirtAPI();
		api.logToServer(getActivity(), "Android_Leaderboard", "", "", "");
		return createView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // The offline timer ends with the view it waits for, so no tick reaches a detached fragment.
	    if(myCountdown != null){
	    	myCountdown.cancel();
	    }
	}
	
	private void CountdownMethod()
	{

	    // Timer ticks run on a background thread, and updateList touches views, so the work is
	    // posted to the UI thread.
	    getActivity().runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable()
	{
	    public void run()
	    {
	    	// Ticks come every 500 ms starting at once. The tick at 0 ms raises the count to 1,
	    	// and the tick at 500 ms fills the list and stops the timer.
	    	if(createViewTimerCount == 1){
	    		updateList();
	    		myCountdown.cancel();
	    	}
	    	createViewTimerCount++;
	    }
	};

	public View createView(){
		LayoutInflater inflater = LayoutInflater.from(this.getActivity().getApplicationContext());
		// The view is returned unattached, and updateList looks the list up through the activity,
		// so the list is not filled here directly.
		View convertView = inflater.inflate(R.layout.activity_leaderboard, null);
		
		 if(!isNetworkAvailable(this.getActivity().getApplicationContext())){
			   mDialog.show();
			      myCountdown = new Timer();
				   myCountdown.schedule(new TimerTask() {  
				        
				     public void run(){  
				         CountdownMethod();  
				     }  
				       
				   }, 0, 500);
			   }else{

				   getLeaderboard();
			   }
	        
		return convertView;
	}
	
	public void  getLeaderboard(){
		mDialog.show();
		EatMyDirtAPI api = new EatMyDirtAPI();
	    api.execute(EventType.GET_LEADERBOARD, getActivity());
	}
	
	public void updateList(){
		dbManager.open(); 
		// Server id 0 marks the local placeholder user created by "login later", so it never
		// appears; equal scores are ordered by name, and the limit is passed as the string "20".
		ArrayList<User> users = (ArrayList<User>) dbManager.getListOfObjectFromDBWithOrderAndLimit("User", "server_id != 0", "score DESC, name ASC", "20");
		
		list =(ListView)getActivity().findViewById(R.id.leaderboardlist);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The default "0" means there is no signed-in server user, which skips the header.
		String user_server_id = sharedPrefs.getString("user_id", "0");
		
		if(!user_server_id.equals("0")){
		LayoutInflater inflater = LayoutInflater.from(this.getActivity().getApplicationContext());
		View headerView = inflater.inflate(R.layout.leaderboard_header, list, false);
		
		TextView loggedUserName = (TextView) headerView.findViewById(R.id.header_leaderboardName);
		TextView loggedUserPoints = (TextView) headerView.findViewById(R.id.header_leaderboardPoints);
		TextView loggedUserPosition = (TextView) headerView.findViewById(R.id.header_leaderboardPosition);
		
		// Rank and score in the header come from stored preferences, not from the database row.
		String positionLB = sharedPrefs.getString("position", "0");
    	String scoreLB = sharedPrefs.getString("score", "0");
    	
		ImageView profilePic = (ImageView)headerView.findViewById(R.id.header_profile_pic);
		
		User user = (User) dbManager.getObjectFromDB("User", "server_id =" + user_server_id);
		loggedUserName.setText(user.getName());
		loggedUserPoints.setText(scoreLB);
		loggedUserPosition.setText(positionLB);
		
		if(user.getFacebook_id() != null){
			String url = "http://graph.facebook.com/"+ user.getFacebook_id() +"/picture?type=normal";
	        ImageLoader.getInstance().displayImage(url, profilePic);
		}
		
		// The header is added before setAdapter, which older ListView versions require.
		list.addHeaderView(headerView);
		}
		adapter = new LeaderboardAdapter(getActivity(), users);
		list.setAdapter(adapter);
		
		mDialog.dismiss();

		// Closed only after both queries, since updateList opened it.
		dbManager.close();
	}
	
	
	//When API completes
	@Override
	public void onEventComplete(int currentEventPosition, Object object) {
		// Only "Ok" refreshes the list. Any other reply leaves it empty after the toast. A reply
		// that arrives after the screen was left only dismisses the dialog.
		if(getActivity() == null){
			mDialog.dismiss();
		}else if(object.toString().equals("Ok")){
			updateList();
		}else{
			Toast.makeText(getActivity(), "oops", Toast.LENGTH_LONG).show();
			mDialog.dismiss();
		}
		
		
	}
	
	//Check if Network Connection is available
	private boolean isNetworkAvailable(Context context) {
	      ConnectivityManager connectivityManager = 
	  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	      // Any reported active network counts, even one that is still connecting.
	      return activeNetworkInfo != null;
	 }
}
