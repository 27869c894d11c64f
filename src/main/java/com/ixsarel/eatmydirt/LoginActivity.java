/*
 * Login screen that lets the user sign in with Facebook or continue as a local placeholder user;
 * either way it leads to FragmentChangeActivity. onCreate seeds default preferences and wires both
 * buttons, and each button requires a location fix. The Facebook path runs clickFacebookButton,
 * which locks the buttons, shows a dialog, starts a 15-second timeout and opens a Facebook
 * session. Once the profile is fetched and stored in preferences, a TEST_LOGIN request goes to the
 * server, and onEventComplete handles its reply and any later REGISTER_AND_LOGIN reply. The
 * timeoutCalled flag ties these steps together: a timeout or a dialog cancel sets it so late
 * server replies are ignored, and each new attempt clears it.
 */
package com.ixsarel.eatmydirt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventComplete;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.User;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends SherlockActivity implements IEventComplete{

	/**
	 * Both buttons check it and refuse to continue without a location.
	 */
	GPSTracker gps;
	//For facebook login
	Button facebookButton;
	Button loginLaterButton;
	Session facebookSession;
	ProgressDialog mDialog;
	DBManager dbManager;
	EatMyDirtAPI api;
	Timer timeout;
	/**
	 * Set when an attempt is abandoned by timeout or cancel; onEventComplete then drops any reply.
	 */
	boolean timeoutCalled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_login);
		 getSupportActionBar().hide();
		//Start the GPS
		 gps = new GPSTracker(this);
		api = new EatMyDirtAPI();
		dbManager = new DBManager(this);
		timeoutCalled = false;
		facebookButton = (Button)findViewById(R.id.facebookButton);
		loginLaterButton = (Button)findViewById(R.id.loginLaterButton);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String appDeviceId = sharedPrefs.getString("device_app_id", "");
		String speedUnit = sharedPrefs.getString("mileskmPref", "");
		String mapType = sharedPrefs.getString("mapPref", "");
		// The help flag is reset every time this screen is created.
		sharedPrefs.edit().putBoolean("helpPref", false).commit();
		
		
		// A device id is stored once, from the platform's ANDROID_ID, and kept on later launches.
		if(appDeviceId.length() == 0){
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
			sharedPrefs.edit().putString("device_app_id", androidId).commit();
		}
		
		// Speed units and map type get defaults only when unset, so the user's choices survive.
		if(speedUnit.length() == 0){
			sharedPrefs.edit().putString("mileskmPref", "km").commit();
		}
		
		if(mapType.length() == 0){
			sharedPrefs.edit().putString("mapPref", "hybrid").commit();
		}
		
		
		
		facebookButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					
				// The network is checked before location, so when both are missing the toast names
				// the network.
				if(!api.isNetworkAvailable(LoginActivity.this)){
					Toast.makeText(LoginActivity.this, "Error while trying to login. Check your internet connection", Toast.LENGTH_LONG).show();
				}else if(!gps.canGetLocation()){
					Toast.makeText(LoginActivity.this, "Location required", Toast.LENGTH_LONG).show();
				}else{
					clickFacebookButton();
				}
			}
		});
		
		loginLaterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!gps.canGetLocation()){
					Toast.makeText(LoginActivity.this, "Location required", Toast.LENGTH_LONG).show();
				}else{
					// Any earlier Facebook session is logged out before continuing without an
					// account.
					api.logoutFacebook(LoginActivity.this);
					dbManager.open();
		    		User newUser = new User();
		    		newUser.setServer_id(0); //0 Means unknown
		    		newUser.setName("Unknown user");
		    		newUser.setFacebook_id("");
		    		// The placeholder with server id 0 is the one the leaderboard query leaves
		    		// out.
		    		dbManager.getOrCreateObject("User", "server_id = 0", newUser);
		    		
					Intent i = new Intent(LoginActivity.this, FragmentChangeActivity.class);
					startActivity(i);
					dbManager.close();
					finish();
				}
				
				
			}
		});
		EatMyDirtAPI api = new EatMyDirtAPI();
		api.logToServer(this, "Android_LoginScreen", "", "", "");
	}
	
	/**
	 * Runs on the UI thread through timeoutMethod. It stops its own timer so it acts once, and it
	 * marks the attempt abandoned so a late server reply changes nothing.
	 */
	private Runnable Timeout_Tick = new Runnable() {
		   public void run() {

	       timeout.cancel();
	       timeoutCalled = true;
	       mDialog.dismiss();
           facebookButton.setEnabled(true);
	       loginLaterButton.setEnabled(true);
	       Toast.makeText(LoginActivity.this, "Facebook request timeout, please verify your internet connection", Toast.LENGTH_LONG).show();
		}
	};
	
	public void timeoutMethod()
	{
	    runOnUiThread(Timeout_Tick);
	}
	
	public void clickFacebookButton(){
			facebookButton.setEnabled(false);
			loginLaterButton.setEnabled(false);
			timeoutCalled = false;
			// A new dialog is made for each attempt; Back cannot cancel it until the session
			// callback allows that.
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("Logging in...");
			mDialog.setCancelable(false);
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);
			// Cancelling also marks the attempt abandoned and clears the Facebook token, so the
			// next attempt starts a fresh login.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
				@Override
				public void onCancel(DialogInterface dialog) {
					timeoutCalled = true;
					facebookSession.closeAndClearTokenInformation();
					mDialog.dismiss();
					facebookButton.setEnabled(true);
					loginLaterButton.setEnabled(true);
				}
			});
			
			 // The first tick comes after 15000 ms; that tick cancels the timer, so it acts at
			 // most once despite the 2000 ms period.
			 timeout = new Timer();              
			   timeout.schedule(new TimerTask() {  
			        
			     public void run(){  
			         timeoutMethod();  
			     }  
			       
			   }, 15000, 2000);
			   
		// allowLoginUI is true, so Facebook may show its login screen, whose result returns
		// through onActivityResult.
		Session.openActiveSession(this, true, new Session.StatusCallback() {

	        @Override
	        public void call(Session session, SessionState state, Exception exception) {
	        	// Any session state change stops the timeout and lets the dialog be cancelled.
	        	// Only an opened session continues; other states leave the dialog up until the
	        	// user cancels it.
	        	timeout.cancel();
	        	mDialog.setCancelable(true);
	        	facebookSession = session;
	          if (state.isOpened()) {
	        	  
	        	  

	        	  Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

		                  public void onCompleted(GraphUser user, Response response) {
		                      if (user != null) {
		                          String facebook_id = user.getId();
		                          String facebook_name = user.getName();
		                          String facebook_locale = (String)user.getProperty("locale");
		                          String facebook_username = user.getUsername();
		                          String facebook_gender = (String)user.getProperty("gender");
		                          String facebook_email = (String)user.getProperty("email");
		                          
		                          // The server is contacted only when there is both a name and an
		                          // id; otherwise no request is sent.
		                          if(facebook_name.length() != 0 && facebook_id.length() !=0){
		                          SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		                          sharedPrefs.edit().putString("facebook_id", facebook_id).commit();
		                          sharedPrefs.edit().putString("facebook_name", facebook_name).commit();
		                          sharedPrefs.edit().putString("facebook_locale", facebook_locale).commit();
		                          sharedPrefs.edit().putString("facebook_username", facebook_username).commit();
		                          sharedPrefs.edit().putString("facebook_gender", facebook_gender).commit();
		                          sharedPrefs.edit().putString("facebook_email", facebook_email).commit();
		                          EatMyDirtAPI api = new EatMyDirtAPI();
		                          // The server reply is handled in onEventComplete under TEST_LOGIN.
		                          api.execute(EventType.TEST_LOGIN, LoginActivity.this);
		                    }
		                  } else {
		                      // A failed request gives no user; it ends the attempt as a Facebook error.
		                      onFacebookError(null);
		                  }
		              }
		              // Ends the attempt: it closes the session, unlocks the buttons, logs out of
		              // Facebook and clears timeoutCalled for a retry.
		              public void onFacebookError(FacebookError error) {
		            	  mDialog.dismiss();
		            	  facebookSession.close();
		            	  facebookButton.setEnabled(true);
		            	  loginLaterButton.setEnabled(true);
		            	  api.logoutFacebook(LoginActivity.this);
		            	  timeoutCalled= false;
		            	  Toast.makeText(LoginActivity.this, "Sorry, Facebook Error", Toast.LENGTH_LONG).show();
		              }
		              public void onError(DialogError e) {
		            	  mDialog.dismiss();
		            	  facebookSession.close();
		            	  facebookButton.setEnabled(true);
		            	  loginLaterButton.setEnabled(true);
		            	  api.logoutFacebook(LoginActivity.this);
		            	  timeoutCalled= false;
		            	  Toast.makeText(LoginActivity.this, "Sorry, Facebook Error", Toast.LENGTH_LONG).show();
		              }
		              public void onCancel() {
		            	  mDialog.dismiss();
		            	  facebookSession.close();
		            	  facebookButton.setEnabled(true);
		            	  loginLaterButton.setEnabled(true);
		            	  api.logoutFacebook(LoginActivity.this);
		            	  timeoutCalled= false;
		              }
		          });
	          }
	        }
	      });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the Facebook login screen's result so the active session can finish opening and
		// fire its status callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onEventComplete(int currentEventPosition, Object object) {
		// Replies that arrive after a timeout or cancel are ignored.
		if(!timeoutCalled){
		switch(currentEventPosition){
			case EventType.TEST_LOGIN:
				// hide keeps the dialog so the confirm button can show it again while
				// REGISTER_AND_LOGIN runs.
				mDialog.hide();
				
				// The Facebook account already has data, so the user must confirm before the app
				// continues with REGISTER_AND_LOGIN.
				if(object.toString().equals("SameAccount")){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle("Existing account");
					builder.setMessage("This account has already been used in EatMyDirt! You might lose some data if you haven't connected to the internet lately");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mDialog.show();
							EatMyDirtAPI api = new EatMyDirtAPI();
					    api.execute(EventType.REGISTER_AND_LOGIN, true, LoginActivity.this);
						}
					});
				
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {		
							mDialog.dismiss();
				        	facebookButton.setEnabled(true);
				        	loginLaterButton.setEnabled(true);
				        	api.logoutFacebook(LoginActivity.this);
						}
					});
				
					builder.setCancelable(true);
					// Back or a touch outside answers as Cancel does.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
						}
					});
					AlertDialog myAlertDialog = builder.create();
					myAlertDialog.show();
					
				}else if(object.toString().equals("Ok")){
					// On "Ok" the next screen opens and this one finishes, so Back does not return
					// to login.
					Intent i = new Intent(this, FragmentChangeActivity.class);
					startActivity(i);
					mDialog.dismiss();
		        	facebookButton.setEnabled(true);
		        	loginLaterButton.setEnabled(true);
					finish();
				}else{
					mDialog.dismiss();
					facebookSession.close();
					api.logoutFacebook(LoginActivity.this);
					Toast.makeText(LoginActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
					facebookButton.setEnabled(true);
		        	loginLaterButton.setEnabled(true);
		        	timeoutCalled= false;
				}
				break;
			case EventType.REGISTER_AND_LOGIN:
				// Only the reply "Error" fails here; any other value counts as a successful login.
				if(object.toString().equals("Error")){
					Toast.makeText(LoginActivity.this, "Error while trying to login. Check your internet connection", Toast.LENGTH_LONG).show();
					facebookSession.close();
		        	api.logoutFacebook(LoginActivity.this);
		        	mDialog.dismiss();
		        	facebookButton.setEnabled(true);
		        	loginLaterButton.setEnabled(true);
		        	timeoutCalled= false;
				}else{
					Intent i = new Intent(this, FragmentChangeActivity.class);
					startActivity(i);
					mDialog.dismiss();
		        	facebookButton.setEnabled(true);
		        	loginLaterButton.setEnabled(true);
		        	finish();
				}
				
				break;
	    	}
		}
	}
	
	

	/**
	 * Back asks for confirmation before finishing. Returning true consumes the key so the default
	 * Back does not also run, and other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)  {
	    // replaces the default 'Back' button action
	    if(keyCode==KeyEvent.KEYCODE_BACK)   
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
	    	builder.setTitle("Stop race");
			builder.setMessage("Do you really want to finish EatMyDirt?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {		
					dialog.dismiss();
				}
			});
		
			builder.setCancelable(true);
			AlertDialog myAlertDialog = builder.create();
			myAlertDialog.show();
	    }else{
	        return super.onKeyDown(keyCode, event);
	    }
	    return true;
	}

}
