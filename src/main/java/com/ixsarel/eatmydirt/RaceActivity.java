/*
 * Runs one timed attempt at a stored race, from the start line to the result screen. It draws the
 * race's checkpoints on a Google map and waits until the user stands within the tolerance of the
 * first one. After a four-second countdown it times the run against GPS fixes. Each fix updates
 * the speed, moves on to the next checkpoint when close enough, records a ghostpoint sample, and
 * places a ghost marker interpolated from the fastest stored run. After the last checkpoint, a
 * rating popup leads to saving thinned samples locally and, for a logged-in user, to the server,
 * whose reply arrives through onEventComplete and may end in a Facebook post. mStartTime is the
 * shared run flag: zero means nothing is being timed, and most handlers test it first.
 */
package com.ixsarel.eatmydirt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventComplete;
import com.ixsarel.eatmydirt.model.Checkpoint;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Ghostpoint;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Rate;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to four sources at once: location fixes drive the run, camera changes trigger the first
 * zoom, onEventComplete receives server replies, and the accelerometer and magnetometer give the
 * compass heading used to rotate the followed camera.
 */
public class RaceActivity extends SherlockFragmentActivity implements LocationListener, GoogleMap.OnCameraChangeListener, IEventComplete, SensorEventListener {
	/**
	 * Registered with uiHelper in onCreate, so every Facebook session state change is forwarded to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	  	// A cancelled login or a refused permission only shows a dialog and leaves the activity
	  	// open. OPENED_TOKEN_UPDATED is the state a session reaches once the publish permission
	  	// asked for in performPublish has been granted, so the post is made from here.
	  	if (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException) {
		    new AlertDialog.Builder(this)
	        .setTitle("Cancelou")
	        .setMessage("Sem permissoes")
	        .setPositiveButton("ok", null)
	        .show();
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			postStatusUpdate();
	    } 
	}
	/**
	 * Must receive each lifecycle call (onCreate, onResume, onPause, onDestroy,
	 * onSaveInstanceState, onActivityResult) so the Facebook session follows this activity.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Asked for by performPublish only when the active session lacks it.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private Session session;
	/**
	 * Holds the posting runnable built by postStatusUpdate; it is static, so it outlives this
	 * activity instance.
	 */
	public static Runnable runThread;
	
	// Map related variables
	private GoogleMap mMap;
	private LocationManager locationManager;
	private LatLng currentPosition;
	/**
	 * When true, every fix recentres and rotates the camera on the user; tapping the map or the
	 * menu item clears it.
	 */
	private boolean trackingButtonPressed;
	/**
	 * True from setUpMap until the first camera change has zoomed to zoomBounds. The start button
	 * does nothing while it is true.
	 */
	private boolean firstTime;
	private boolean gettingInPosition;
	/**
	 * Allows the low-signal warning once per checkpoint leg; onLocationChanged clears it when the
	 * warning shows and sets it again when a checkpoint is reached.
	 */
	private boolean checkGPSPrecision;
	
	// Check-Points related variables
	private static int CHECKPOINT_TOLERANCE = 15;
	/**
	 * Upper bound on the samples adjustGhostpoints keeps for one run, checkpoint samples included,
	 * once more than this were recorded.
	 */
	private static int MAX_GHOSTPOINTS = 100;
	/**
	 * Markers still to reach, in the order of race.getCheckpoints(); index 0 is always the next
	 * target and is removed when reached, so that list must be in route order.
	 */
	private ArrayList<Marker> checkpoints;
	private ArrayList<Marker> checkpointsCopy;
	/**
	 * Markers taken off the map as they are passed; their places are redrawn with the passed icon.
	 */
	private ArrayList<Marker> checkpointsPassed;
	/**
	 * The ghost marker, removed and added again on each fix while a ghost position can be
	 * computed.
	 */
	private Marker currentGhost;
	/**
	 * One sample per GPS fix while the clock runs; cleared on reset.
	 */
	private ArrayList<Ghostpoint> ghostpoints;
	
	/**
	 * Created by saveToDBAndServer; the server reply handlers set its position and pending flag
	 * and write it back.
	 */
	private Run run;
	/**
	 * Fastest stored run of this race, or null when the race has no runs.
	 */
	private Run bestRun;
	/**
	 * The best run's samples, sorted by time; while empty no ghost is drawn.
	 */
	private ArrayList<Ghostpoint> champGhostpoints;
	/**
	 * One sample per checkpoint reached; adjustGhostpoints always keeps all of them.
	 */
	private ArrayList<Ghostpoint> ghostCheckpoints;
	/**
	 * Whole-second race time such as 00:03:12, shown in the popup and used in the post text.
	 */
	private String finalTime;
	/**
	 * The race's stored rating, or 6 when the stored rating is 0, so 6 stands for "no earlier
	 * rating" in receivedEventAddRunToServer.
	 */
	private int previousRating;

	// Data Flow variables
	private Handler mHandler;
	/**
	 * Serves both as the id given to menu.add and as the index given to getItem, which agree
	 * because it is the only item added.
	 */
	private static int TRACK_BUTTON = 0;
	
	// GPS related variables
	private GPSTracker gps;
	/**
	 * Box around all checkpoints, rebuilt by displayCheckpointsOnMap and used once by
	 * onCameraChange.
	 */
	private LatLngBounds zoomBounds;
	/**
	 * One formatter shared by several methods and comparators; each reassignment changes the
	 * pattern every later parse uses until the next reassignment.
	 */
	SimpleDateFormat sdf;
	
	// Timer
	private Timer myTimer;
	/**
	 * Ticks once a second during the countdown; myTimer ticks every 10 ms while the run is timed.
	 * Both run on background threads and post their work to the UI thread.
	 */
	private Timer myCountdown;
	
	// Async Task
	ProgressDialog mDialog;
	
	// User Interface
	private TextView speedText;
	private TextView timeText;
	private RelativeLayout gpsPrecisionView;
	private TextView gpsPrecisionText;
	private RelativeLayout popupLayout;
	private RelativeLayout popupTopLayout;
	private RelativeLayout popupTopLayoutNext;
	private RelativeLayout popupCenterLayout;
	private RelativeLayout popupCenterLayoutNext;
	private RelativeLayout popupBottomLayout;
	private RelativeLayout popupBottomLayoutNext;
	private TextView popupTopSpeedText;
	private TextView popupYourTimeText;
	private TextView popupPositionText;
	private TextView popupPointsText;
	private Button popupNextButton;
	private Button popupOkButton;
	private RatingBar popupRating;
	private Button startButton;
	private TextView popupShareText;
	private TextView popupShareTextOn;
	private TextView popupShareTextOff;
	private Switch_GingerBread popupShareSwitch;
	private ImageView countdownImage;
	private ImageView countdownShade;	
	
	// Menu
	private Menu actionBarMenu;
	
	// Tutorial
	private RelativeLayout helpLayout;
	private TextView textFirst;
	private TextView textSecond;
	private TextView textThird;
	private TextView textFourth;
	
	// SoundPool
	boolean shouldPlayCountdown;
	float curVolume;
	float maxVolume;
	float leftVolume;
	float rightVolume;
	/**
	 * Playback rate of the looping proximity sound, and also the marker of which distance band is
	 * active, so a band is started only when the rate changes; 0 means silent.
	 */
	float audioRate;
	int no_loop = 0; // play once
	float normal_playback_rate = 1f;
	/**
	 * Stream id returned by the latest play call, kept so that sound can be stopped.
	 */
	int currentPlayingSound;
	
	/**
	 * Local keys into soundPoolMap, which maps them to the ids returned by SoundPool.load.
	 */
	private int COUNTDOWN_SOUND_ID = 1;
	private int CHECKPOINT_SOUND_ID = 2;
	private int DISTANCE_SOUND_ID = 3;
	
	/**
	 * Built with room for a single stream, so at most one sound plays at a time.
	 */
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	int priority = 1;
	
	// Accelerometer
	SensorManager mSensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	/**
	 * Latest raw readings, stored by reference from the sensor event; a heading is computed only
	 * once both have arrived.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	/**
	 * Azimuth in radians from SensorManager.getOrientation, updated only when a rotation matrix
	 * could be built.
	 */
	float heading;
	
	// accessing user's preferences
	SharedPreferences sharedPrefs;
	DBManager dbManager;
	/**
	 * True until the ghost marker is first added in a run; reset with the run because
	 * displayCheckpointsOnMap clears the map and removes the old marker.
	 */
	boolean isFirstGhost;
	/**
	 * Set by the rating bar listener; doneButtonClicked refuses to save until it is true.
	 */
	boolean isRateDirty;

	// Transport speed limit
	boolean exceedLimit;
	/**
	 * Read again on each fix; "mph" selects miles per hour, and any other value is treated as
	 * km/h.
	 */
	String mileskmPreference;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_race);

		// Keeps the screen on for the whole race.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Accelerometer
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		// Sharing
		uiHelper = new UiLifecycleHelper(this, callback);
		// Must follow the creation of uiHelper and receive the same bundle so a saved session is
		// restored.
		uiHelper.onCreate(savedInstanceState);
		
		// DB
		dbManager = new DBManager(this);

		// Handler
		mHandler = new Handler();

		// GPSTracker
		gps = new GPSTracker(RaceActivity.this);

		// These lists are created before setUpMap, which fills checkpoints through
		// displayCheckpointsOnMap.
		checkpoints = new ArrayList<Marker>();
		ghostpoints = new ArrayList<Ghostpoint>();
		ghostCheckpoints = new ArrayList<Ghostpoint>();
		champGhostpoints = new ArrayList<Ghostpoint>();
		
		checkpointsPassed = new ArrayList<Marker>();

		// User Interface stuff
		speedText = (TextView) findViewById(R.id.speedText);
		timeText = (TextView) findViewById(R.id.timeText);
		gpsPrecisionView = (RelativeLayout) findViewById(R.id.gpsPrecisionView);
		gpsPrecisionText = (TextView) findViewById(R.id.gpsPrecisionText);
		popupLayout = (RelativeLayout) findViewById(R.id.popupView);
		popupTopLayout = (RelativeLayout) findViewById(R.id.popupTopLayout);
		popupTopLayoutNext = (RelativeLayout) findViewById(R.id.popupTopLayoutNext);
		popupCenterLayout = (RelativeLayout) findViewById(R.id.popupCenterLayout);
		popupCenterLayoutNext = (RelativeLayout) findViewById(R.id.popupCenterLayoutNext);
		popupBottomLayout = (RelativeLayout) findViewById(R.id.popupBottomLayout);
		popupBottomLayoutNext = (RelativeLayout) findViewById(R.id.popupBottomLayoutNext);
		popupTopSpeedText = (TextView) findViewById(R.id.popupTopSpeedText);
		popupYourTimeText = (TextView) findViewById(R.id.popupYourTimeText);
		popupPositionText = (TextView) findViewById(R.id.popupPositionText);
		popupPointsText = (TextView) findViewById(R.id.popupPointsText);
		popupShareSwitch = (Switch_GingerBread) findViewById(R.id.popupSwitch);
		popupNextButton = (Button) findViewById(R.id.popupNextButton);
		popupOkButton = (Button) findViewById(R.id.popupOkButton);
		popupRating = (RatingBar) findViewById(R.id.popupRating);
		popupShareText = (TextView) findViewById(R.id.shareSwitchText);
		popupShareTextOn = (TextView) findViewById(R.id.shareSwitchTextOn);
		popupShareTextOff = (TextView) findViewById(R.id.shareSwitchTextOff);
		countdownImage = (ImageView) findViewById(R.id.countdown);
		countdownShade = (ImageView) findViewById(R.id.countdownShade);
		// The shade stays hidden until the countdown or the result popup shows it.
		countdownShade.setVisibility(View.GONE);
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		bestRun = null;
		
		trackingButtonPressed = false;
		gettingInPosition = false;
		checkGPSPrecision = true;
		isRateDirty = false;
		isFirstGhost = true;
		exceedLimit = false;
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// mStartTime is a boxed Long compared with 0 in many handlers, so it must hold a value
		// before the first fix or tick reads it.
		mStartTime = 0L;
		topSpeed = 0;
		
		// Matches the text written to timeText, so times taken from that text can be parsed back.
		sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		gps = new GPSTracker(this);
		
		// Sound Pool creation and initialization
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the effect volume to the music volume, for example a current volume of 6 out of
        // 15 gives 0.4 for both channels.
        leftVolume = curVolume / maxVolume;
        rightVolume = curVolume / maxVolume;
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(COUNTDOWN_SOUND_ID, soundPool.load(this, R.raw.countdown, 1));
        soundPoolMap.put(CHECKPOINT_SOUND_ID, soundPool.load(this, R.raw.checkpoint, 1));
        soundPoolMap.put(DISTANCE_SOUND_ID, soundPool.load(this, R.raw.distance_sensor, 1));
        // Starting at 2.0, the innermost band's rate, means a first fix already within 15 m does
        // not start the loop; entering any other band does.
        audioRate = 2.0f;

		// Start Button and GPS-not-ready Toast
		startButton = (Button) findViewById(R.id.startButton);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until onCameraChange has zoomed to the race. A start needs GPS enabled
				// and at least one fix; otherwise a toast or the settings dialog appears.
				if (firstTime == false) {
					// check if GPS location can found
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						if (currentPosition == null) {
							Toast.makeText(RaceActivity.this, "check your gps", Toast.LENGTH_LONG).show();
						} else {
							startButtonPressed();
						}
					} else {
						// GPS is not enabled
						// Ask user to enable GPS in settings
						gps.showSettingsAlert();
					}
				}
			}
		});
		// Any change of the bar counts as rating the race.
		popupRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		    @Override
		    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		    		isRateDirty = true;
		    }
		});
		
		// The database must be open before setUpMap, because displayCheckpointsOnMap loads the
		// race from it.
		dbManager.open();
		setUpMap(); // instantiate the map
		new EatMyDirtAPI().logToServer(this, "Android_Race", "", "", "");
	
		// help tooltips
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// The help overlay is shown only the first time, and the preference is turned off right
		// away; a tap anywhere on it hides it.
		boolean helpPreference = myPreference.getBoolean("helpPrefRace", true);
		helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		helpLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				helpLayout.setVisibility(View.GONE);
			}
		});
		if (helpPreference == true) {
			Typeface archD = Typeface.createFromAsset(getAssets(), "fonts/architects_daughter.ttf");
			textFirst = (TextView) findViewById(R.id.textFirst);
			textSecond = (TextView) findViewById(R.id.textSecond);
			textThird = (TextView) findViewById(R.id.textThird);
			textFourth = (TextView) findViewById(R.id.textFourth);
			textFirst.setTypeface(archD);
			textSecond.setTypeface(archD);
			textThird.setTypeface(archD);
			textFourth.setTypeface(archD);
			myPreference.edit().putBoolean("helpPrefRace", false).commit();
		} else {
			helpLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the follow-me toggle in the action bar, with its inactive icon at first.
		menu.add(0, TRACK_BUTTON, 0, "Tracking").setIcon(R.drawable.icon_centered).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		actionBarMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu action also dismisses the help overlay.
		helpLayout.setVisibility(View.GONE);
		if (item.getItemId() == android.R.id.home) {
			// With a run being timed, leaving asks for confirmation first; the Yes path stops the
			// timer and the sound before finishing.
			if (mStartTime != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
				builder.setTitle("Stop race");
				builder.setMessage("Do you really want to stop this run?");

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mStartTime = 0L;
						myTimer.cancel();
						dbManager.close();
						soundPool.stop(currentPlayingSound);
						RaceActivity.this.finish();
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
			} else {
				dbManager.close();
				RaceActivity.this.finish();
			}
		} else if (mMap != null && currentPosition != null) { // toggle centering the map on the user's position
			if (trackingButtonPressed) {
				actionBarMenu.getItem(TRACK_BUTTON).setIcon(R.drawable.icon_centered);
				trackingButtonPressed = false;
			} else {
				actionBarMenu.getItem(TRACK_BUTTON).setIcon(R.drawable.icon_centered_active);
				trackingButtonPressed = true;
				mMap.animateCamera(CameraUpdateFactory.newLatLng(currentPosition));
			}
		} else {
			Toast.makeText(this, "check your gps", Toast.LENGTH_LONG).show();
		}
		return true;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // The compass sensors are active only while the activity is in the foreground, at UI rate;
	    // onPause unregisters them.
	    mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	    mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	    uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	    outState.putString("", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    mSensorManager.unregisterListener(this);
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
		// Stops location fixes and both timers and frees the sound pool so no callback touches the
		// destroyed activity.
		locationManager.removeUpdates(RaceActivity.this);
		mSensorManager.unregisterListener(this);
		if (myCountdown != null) myCountdown.cancel();
		if (myTimer != null) myTimer.cancel();
		soundPool.release();
		if (mDialog != null) mDialog.dismiss();
		getSupportActionBar().show();
	}
	
	@Override
    public void onConfigurationChanged(Configuration myConfig) {
		super.onConfigurationChanged(myConfig);
		// In landscape the action bar is hidden to leave more room for the map.
		int orient = getResources().getConfiguration().orientation;
		switch(orient) {        
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	getSupportActionBar().hide();
	        break;

	        case Configuration.ORIENTATION_PORTRAIT:
	        	getSupportActionBar().show();
	        break;
    	}
	}
	
	/**
	 * Gets the map once, configures it, draws the race and starts location updates. Everything
	 * after getMap happens only if a map was obtained.
	 */
	private void setUpMap() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapRace)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				mMap.setOnCameraChangeListener(this);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				// The map type comes from the "mapPref" setting, with hybrid as the default for
				// any other value.
				String mapPreference = PreferenceManager.getDefaultSharedPreferences(this).getString("mapPref", "hybrid");
				if (mapPreference.equals("satellite")) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else if (mapPreference.equals("terrain")) {
					mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				// Tapping the map turns off follow-me and leaves the camera where it is.
				mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						helpLayout.setVisibility(View.GONE);
						if (trackingButtonPressed) {
							trackingButtonPressed = false;
							actionBarMenu.getItem(TRACK_BUTTON).setIcon(R.drawable.icon_centered);
							mMap.animateCamera(CameraUpdateFactory.newLatLng(mMap.getCameraPosition().target));
						}
					}
				});

				// Drawing the race also builds zoomBounds, which the first camera change relies
				// on, so it must come before firstTime is set.
				displayCheckpointsOnMap();

				firstTime = true;

				// Getting LocationManager object from System Service LOCATION_SERVICE
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				// Creating a criteria object to retrieve provider
				Criteria criteria = new Criteria();

				// Getting the name of the best provider
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				// Only enabled providers are considered, and fine accuracy is preferred; with
				// minimum time and distance of 0 every fix is delivered.
				String provider = locationManager.getBestProvider(criteria, true);

				// Getting location updates from the best provider
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
	}
	
	/**
	 * Loads the race on the first call, then on every call redraws all checkpoint markers and
	 * recomputes zoomBounds. startButtonPressed calls it again to reset the map for a new attempt,
	 * which also rebuilds the checkpoints list.
	 */
	public void displayCheckpointsOnMap() {
		// getting boundaries
		float north = -Integer.MAX_VALUE;
		float south = Integer.MAX_VALUE;
		float west = Integer.MAX_VALUE;
		float east = -Integer.MAX_VALUE;

		// The race id comes from the launching intent's "id" extra.
		Long race_id = this.getIntent().getExtras().getLong("id");

		// First time race Activity is created
		if (race == null) {
			race = dbManager.getAllInformationOfRace(race_id);
			setTitle(race.getName());
			
			if (race.getRuns() != null) {
				// Sorts runs by time, ascending, so index 0 is the fastest. If a time lacks
				// milliseconds, parsing falls back to HH:mm:ss and the shared sdf keeps that
				// pattern until it is reassigned.
				Collections.sort(race.getRuns(), new Comparator<Run>() {
					@Override
					public int compare(Run run1, Run run2) {
						Date dateRun1 = null;
						Date dateRun2 = null;
						
						try {
					         dateRun1 = sdf.parse(run1.getTime());
					         dateRun2 = sdf.parse(run2.getTime());
					    } catch (ParseException e) {
					    	sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
					    	
							try {
								dateRun1 = sdf.parse(run1.getTime());
		  						dateRun2 = sdf.parse(run2.getTime());
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							e.printStackTrace();
					    }
						
						return dateRun1.compareTo(dateRun2);
					}
				});
				// Index 0 after the ascending sort is the fastest run.
				bestRun = race.getRuns().get(0);
				
				if (bestRun.getGhostpoints() != null) {
					// The ghost lookup in onLocationChanged walks these samples in order, so they
					// must be sorted by time.
					Collections.sort(bestRun.getGhostpoints(), new Comparator<Ghostpoint>() {
						@Override
						public int compare(Ghostpoint ghost1, Ghostpoint ghost2) {
							Date dateGhost1 = null;
							Date dateGhost2 = null;
							
							try {
						         dateGhost1 = sdf.parse(ghost1.getTime());
						         dateGhost2 = sdf.parse(ghost2.getTime());
						    } catch (ParseException e) {
								e.printStackTrace();
						    }
							
							return dateGhost1.compareTo(dateGhost2);
						}
					});
					champGhostpoints = bestRun.getGhostpoints();
				}
			}
			// Speed limits for each transport, in km/h and mph. Crossing them during a run
			// invalidates it. For example, walking allows 36 km/h, which is 10 m/s.
			switch(race.getTransport()) {
				case EatMyDirtAPI.WALKING:
					transportTopSpeed = 36;
					transportTopSpeedMiles = 22;
					break;
				case EatMyDirtAPI.BYCICLE:
					transportTopSpeed = 90;
					transportTopSpeedMiles = 55;
					break;
				case EatMyDirtAPI.CAR:
					transportTopSpeed = 430;
					transportTopSpeedMiles = 267;
					break;
				case EatMyDirtAPI.BOAT:
					transportTopSpeed = 500;
					transportTopSpeedMiles = 310;
					break;
				case EatMyDirtAPI.PLANE:
					transportTopSpeed = 12600;
					transportTopSpeedMiles = 7829;
					break;
				case EatMyDirtAPI.MOTO:
					transportTopSpeed = 350;
					transportTopSpeedMiles = 217;
					break;
				case EatMyDirtAPI.CANOE:
					transportTopSpeed = 22;
					transportTopSpeedMiles = 13;
					break;
				case EatMyDirtAPI.SKI:
					transportTopSpeed = 251;
					transportTopSpeedMiles = 155;
					break;
				case EatMyDirtAPI.SAILBOAT:
					transportTopSpeed = 95;
					transportTopSpeedMiles = 59;
					break;
				case EatMyDirtAPI.JEEP:
					transportTopSpeed = 300;
					transportTopSpeedMiles = 187;
					break;
			}
		}

		// Clearing the map also removes passed-checkpoint markers and the ghost, which is what a
		// reset needs.
		mMap.clear();
		checkpoints = new ArrayList<Marker>();
		// Position 1 gets the start icon and the last position the end icon. Every other
		// checkpoint gets an icon with its number drawn on it. The snippet carries the position
		// number.
		for (Checkpoint checkpoint_i : race.getCheckpoints()) {
			if (checkpoint_i.getPosition() == 1) {
				checkpoints.add(mMap.addMarker(new MarkerOptions()
						.position(new LatLng(checkpoint_i.getLatitude(), checkpoint_i.getLongitude()))
						.snippet("" + checkpoint_i.getPosition()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start)).anchor(0.5f, 0.87f).draggable(false)));
			} else if (checkpoint_i.getPosition() == race.getCheckpoints().size()) {
				checkpoints.add(mMap.addMarker(new MarkerOptions()
						.position(new LatLng(checkpoint_i.getLatitude(), checkpoint_i.getLongitude()))
						.snippet("" + checkpoint_i.getPosition()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_end)).anchor(0.5f, 0.5f).draggable(false)));
			} else {
				BitmapDescriptor bitmapDesc = BitmapDescriptorFactory.fromBitmap(writeOnDrawable(R.drawable.icon_checkpoint,""+checkpoint_i.getPosition()).getBitmap());
				checkpoints.add(mMap.addMarker(new MarkerOptions()
						.position(new LatLng(checkpoint_i.getLatitude(), checkpoint_i.getLongitude()))
						.snippet("" + checkpoint_i.getPosition()).icon(bitmapDesc).anchor(0.5f, 0.5f).draggable(false)));
			}
			// Widens the bounding box to include this checkpoint.
			float lat_i = (float) checkpoint_i.getLatitude();
			float long_i = (float) checkpoint_i.getLongitude();
			north = Math.max(lat_i, north);
			south = Math.min(lat_i, south);
			east = Math.max(long_i, east);
			west = Math.min(long_i, west);
		}
		// South-west and north-east corners of the box.
		LatLng sw = new LatLng(south, west);
		LatLng ne = new LatLng(north, east);
		zoomBounds = new LatLngBounds(sw, ne);
	}

	/**
	 * uptimeMillis at the end of the countdown, or 0 when no run is being timed.
	 */
	private Long mStartTime;
	private Long mStartTimeCountdown;
	private Long countdownTime;
	/**
	 * Highest rounded speed of the run, in the unit that was selected when it was reached.
	 */
	double topSpeed;
	private AudioManager audioManager;
	/**
	 * Set by transport in displayCheckpointsOnMap; compared with the fix speed in km/h, or in mph
	 * for transportTopSpeedMiles.
	 */
	int transportTopSpeed;
	int transportTopSpeedMiles;
	private Race race;
	
	/**
	 * Formats a duration as HH:mm:ss, or HH:mm:ss.SSS when asked. For example, 3723456 ms gives
	 * 3723 s, so 3 seconds, 62 % 60 = 2 minutes and 1 hour, and the milliseconds are the last
	 * three digits "456", giving 01:02:03.456.
	 */
	public String convertToDate(long milliseconds, boolean withMilliseconds){
		int miliseconds = (int) milliseconds;
	    int totalSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(milliseconds);
	    int seconds = totalSeconds % 60;
	    int minutes = (totalSeconds / 60) % 60;
	    // Hours are not wrapped at 24, so long runs keep counting.
	    int hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds);
	    String fHours;
	    String fMinutes;
	    String fSeconds;
	    String fMilliseconds;

	    if (hours < 10) fHours = "0" + hours; else fHours = ""+hours;
	    if (minutes < 10) fMinutes = "0" + minutes;  else fMinutes = ""+minutes;
	    if (seconds < 10) fSeconds = "0" + seconds; else fSeconds = ""+seconds;
	    // Pads or trims to three digits: 7 gives "007", 45 gives "045", and 1200 gives "200".
	    if (miliseconds < 10) fMilliseconds = "00" + miliseconds; else {
	    	fMilliseconds = ""+miliseconds;
	    	if (fMilliseconds.length() < 3) fMilliseconds = "0" + fMilliseconds;
	    	else  fMilliseconds = fMilliseconds.substring(fMilliseconds.length() - 3, fMilliseconds.length());
	    }

	    return withMilliseconds ? fHours +":"+fMinutes+":"+fSeconds+"."+fMilliseconds : fHours +":"+fMinutes+":"+fSeconds;
	}

	/**
	 * Acts as stop-and-reset while a run is timed, and as start otherwise.
	 */
	private void startButtonPressed() {
		if (mStartTime != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
			builder.setTitle("Reset");
			builder.setMessage("Do you really want to stop this run?");

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reset puts the run state back as it was before the start, redraws every
					// checkpoint, and turns follow-me off.
					myTimer.cancel();
					mStartTime = 0L;
					ghostpoints.clear();
					ghostCheckpoints.clear();
					topSpeed = 0;
					exceedLimit = false;

					soundPool.stop(currentPlayingSound);
					displayCheckpointsOnMap();
					isFirstGhost = true;
					startButton.setBackgroundResource(R.drawable.start_race);
					actionBarMenu.getItem(TRACK_BUTTON).setIcon(R.drawable.icon_centered);
					trackingButtonPressed = false;
					timeText.setText("00:00:00.000");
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
		} else {
			// A start needs the user within the tolerance of the first checkpoint. The countdown
			// sound begins at once, and the 1 s timer then drives Countdown_Tick.
			if (isReadyToStartTimer()) {
				mStartTimeCountdown = SystemClock.uptimeMillis();
				currentPlayingSound = soundPool.play(COUNTDOWN_SOUND_ID, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
				if (myCountdown != null) myCountdown.cancel();
				myCountdown = new Timer();
				myCountdown.schedule(new TimerTask() {
					@Override
					public void run() {
						CountdownMethod();
					}
				}, 0, 1000);
			} else {
				Toast.makeText(this, getResources().getString(R.string.race1stCheckpoint), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Timer callbacks run off the UI thread, so views are only touched through runOnUiThread.
	 */
	private void TimerMethod() {
	    runOnUiThread(Timer_Tick);
	}

	private void CountdownMethod() {
	    runOnUiThread(Countdown_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
	    public void run() {
	        long currentRaceTime = SystemClock.uptimeMillis() - mStartTime;
			// The check drops ticks already queued when a reset or finish set mStartTime to 0, so
			// the cleared time text is not overwritten.
			if (mStartTime != 0) {
				timeText.setText(convertToDate(currentRaceTime, true));
			}
	    }
	};
	
	/**
	 * Picks the countdown image from the time since start was pressed. For example, 2500 ms shows
	 * bck_1. From 4000 ms on it hides the overlay, starts the clock, zooms and follows at level
	 * 18, and starts the 10 ms timer.
	 */
	private Runnable Countdown_Tick = new Runnable() {
	    public void run() {
	        
	    	countdownShade.setVisibility(View.VISIBLE);
	    	countdownImage.setVisibility(View.VISIBLE);
	    	countdownTime = SystemClock.uptimeMillis() - mStartTimeCountdown;
	    	
	    	countdownImage.setImageResource(R.drawable.bck_3);
	    	if (countdownTime >= 1000 && countdownTime < 2000) {
	        	countdownImage.setImageResource(R.drawable.bck_2);
	        }
	        if (countdownTime >= 2000 && countdownTime < 3000) {
	        	countdownImage.setImageResource(R.drawable.bck_1);
	        }
	        if (countdownTime >= 3000 && countdownTime < 4000) {
	        	countdownImage.setImageResource(R.drawable.bck_go);
	        }
	        
	    	if (countdownTime >= 4000) {
	        	countdownImage.setVisibility(View.GONE);
	        	countdownShade.setVisibility(View.GONE);
	    		myCountdown.cancel();
	    		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 18));
	    		trackingButtonPressed = true;
	    		actionBarMenu.getItem(TRACK_BUTTON).setIcon(R.drawable.icon_centered_active);
				soundPool.stop(currentPlayingSound);
				mStartTimeCountdown = 0L;
				// The race clock starts only here, so the countdown is never counted in the race
				// time.
				mStartTime = SystemClock.uptimeMillis();
				startButton.setBackgroundResource(R.drawable.stop_race);

				if (myTimer != null) myTimer.cancel();
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, 0, 10);
	        } // countdown finished
	    }
	};
	
	/**
	 * True when the last fix is within CHECKPOINT_TOLERANCE (15 m) of the first checkpoint; for
	 * example 12 m gives true and 16 m gives false. currentPosition must already be set.
	 */
	public boolean isReadyToStartTimer() {
		double distance = getDistanceBetweenTwoLocations(race.getCheckpoints().get(0).getLatitude(),
														 race.getCheckpoints().get(0).getLongitude(),
														 currentPosition.latitude,
														 currentPosition.longitude);
		if (distance - CHECKPOINT_TOLERANCE <= 0) return true;
		return false; 
	}
	
	/**
	 * Returns the straight-line distance in metres from Location.distanceTo; the provider name
	 * only labels the two Location objects.
	 */
	public double getDistanceBetweenTwoLocations(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
		Location l1 = new Location("network");
		l1.setLatitude(fromLatitude);
		l1.setLongitude(fromLongitude);

		Location l2 = new Location("network");
		l2.setLatitude(toLatitude);
		l2.setLongitude(toLongitude);

		double gpsDistance = l1.distanceTo(l2);
		return gpsDistance;
	}
	
	@Override
	public void onCameraChange(CameraPosition arg0) {
		// zoom to the race bounds the first time the camera settles
		if (firstTime && zoomBounds != null) {
			// Pads the race bounds by 60 px, and runs only once because firstTime is cleared.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(zoomBounds, 60));
			firstTime = false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The compass heading is in radians and converted to degrees. In landscape, 90 is added
		// because the screen is rotated. For example, a heading of pi/2 gives bearing 90 in
		// portrait and 180 in landscape.
		if (trackingButtonPressed) {
			
			float bearing;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				bearing = heading * 180 / (float) Math.PI;
			} else {
				bearing = heading * 180 / (float) Math.PI + 90;
			}
			CameraPosition cp = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18).bearing(bearing).tilt(0).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
		}
		// The start button and isReadyToStartTimer read this last fix.
		currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
		
		mileskmPreference = sharedPrefs.getString("mileskmPref", "km");
		
		// getSpeed is in m/s, so 25 m/s is 90 km/h or about 56 mph. The limit counts only while
		// the clock runs. exceedLimit stays set until the run is reset, so the alert shows once
		// and doneButtonClicked later discards the run.
		if (mileskmPreference.equals("mph")) {
			// 2.2369 converts m/s to mph, so the walking limit of 22 mph is passed above about 9.8
			// m/s.
			if (!exceedLimit && ((location.getSpeed() * 2.2369) > transportTopSpeedMiles && mStartTime != 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
				builder.setTitle("Invalid Race");
				builder.setMessage("Use the selected transport to keep your time");

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog myAlertDialog = builder.create();
				myAlertDialog.show();
	
				exceedLimit = true;
				new EatMyDirtAPI().logToServer(this, "Android_RaceError", "Invalid Race", "", "Use the selected transport to keep your time");
			}
		} else {
			if (!exceedLimit && ((location.getSpeed() * 3.6) > transportTopSpeed && mStartTime != 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
				builder.setTitle("Invalid Race");
				builder.setMessage("Use the selected transport to keep your time");

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog myAlertDialog = builder.create();
				myAlertDialog.show();
	
				exceedLimit = true;
				new EatMyDirtAPI().logToServer(this, "Android_RaceError", "Invalid Race", "", "Use the selected transport to keep your time");
			}		
		}
		
		// The speed display and topSpeed use the selected unit. For example, 8.4 m/s becomes 30.24
		// and is rounded to 30 km/h.
		if (mileskmPreference.equals("km")) { // kmh
			double speed = Math.round(location.getSpeed()*3.6); // conversion from m/s to km/h
			speedText.setText(speed + " km/h");
			if (speed > topSpeed) {
				topSpeed = speed;
			}
		} else { // mph
			double speed = Math.round(location.getSpeed()*2.23694); // conversion from m/s to mph
			speedText.setText(speed + " mph");
			if (speed > topSpeed) {
				topSpeed = speed;
			}
		}
		// Nothing is checked once all checkpoints are passed or none exist.
		if (checkpoints.size() > 0) { // check if the number of checkpoints placed in the map is different than zero
			Marker next = checkpoints.get(0); // next checkpoint to reach
			// The tolerance is subtracted, so a value of 0 or less means the user is within 15 m.
			// For example, 40 m to the marker gives 25.
			double distance = getDistanceBetweenTwoLocations(next.getPosition().latitude, next.getPosition().longitude, location.getLatitude(), location.getLongitude()) - CHECKPOINT_TOLERANCE;
			
			// During a run, warns once per leg when the margin left is larger than 15 m but
			// smaller than the fix's reported accuracy. A fix with accuracy better than 30 m hides
			// the warning again.
			if (mStartTime != 0 && checkGPSPrecision && (distance > CHECKPOINT_TOLERANCE) && distance < location.getAccuracy()) {
				gpsPrecisionText.setText("your GPS signal is low in this area (" + location.getAccuracy() + " m), it might be hard to reach checkpoints");
				gpsPrecisionView.setVisibility(View.VISIBLE);
				checkGPSPrecision = false;
			}
			if (location.getAccuracy() < 30) {
				gpsPrecisionView.setVisibility(View.INVISIBLE);
			}

			// Proximity bands on the remaining margin: above 60 is silent, 25 to 60 loops at rate
			// 0.8, 15 to 25 at rate 1.3, and below 15 at rate 2.0. A margin exactly on a boundary
			// keeps the current band.
			if (mStartTime != 0) {
				if (distance > 60 && audioRate != 0.0f) {
					audioRate = 0.0f;
					soundPool.stop(currentPlayingSound);
				} else if (distance < 60 && distance > 25 && audioRate != 0.8f) {
					if (audioRate != 0.8f) {
						soundPool.stop(currentPlayingSound);
						audioRate = 0.8f;
						currentPlayingSound = soundPool.play(DISTANCE_SOUND_ID, 1f, 1f, 1, -1, audioRate);
					}
				} else if (distance < 25 && distance > 15 && audioRate != 1.3f) {
					if (audioRate != 1.3f) {
						soundPool.stop(currentPlayingSound);
						audioRate = 1.3f;
						currentPlayingSound = soundPool.play(DISTANCE_SOUND_ID, 1f, 1f, 1, -1, audioRate);
					}
				} else if (distance < 15 && audioRate != 2.0f) {
					if (audioRate != 2.0f) {
						audioRate = 2.0f;
						currentPlayingSound = soundPool.play(DISTANCE_SOUND_ID, 1f, 1f, 1, -1, audioRate);
					}
				}
			}
			// Reaching a checkpoint swaps its marker for a passed one, removes it from the head of
			// checkpoints, and records a checkpoint sample.
			if (mStartTime != 0 && distance <= 0) {
				soundPool.play(CHECKPOINT_SOUND_ID, leftVolume, rightVolume, priority, no_loop, audioRate);
				gpsPrecisionView.setVisibility(View.INVISIBLE);
				checkGPSPrecision = true;
				Marker prevMarker = checkpoints.get(0);
				mMap.addMarker(new MarkerOptions()
				.position(new LatLng(prevMarker.getPosition().latitude, prevMarker.getPosition().longitude))
				.snippet(prevMarker.getSnippet()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_checkpoint_prev)).anchor(0.5f, 0.5f).draggable(false));

				checkpointsPassed.add(prevMarker);
				prevMarker.remove();
				checkpoints.remove(0);

				// Sample speeds are always stored in km/h, whatever unit is displayed.
				double ghostSpeed = Math.round(location.getSpeed()*3.6);
				Ghostpoint ghostCheckpoint = new Ghostpoint();
				ghostCheckpoint.setLatitude(location.getLatitude());
				ghostCheckpoint.setLongitude(location.getLongitude());
				ghostCheckpoint.setHeading(location.getBearing());
				// The sample time is the text the 10 ms timer last wrote, so it shares the
				// HH:mm:ss.SSS format.
				ghostCheckpoint.setTime(timeText.getText().toString());
				ghostCheckpoint.setSpeed((float) ghostSpeed);
				ghostCheckpoint.setAltitude((float) location.getAltitude());
				ghostCheckpoint.setCourse(0f);
				ghostCheckpoint.setHorizontal(location.getAccuracy());
				ghostCheckpoint.setVertical(0);
				ghostCheckpoints.add(ghostCheckpoint);

				// No checkpoints left means the finish was reached. finalTime is computed before
				// mStartTime is cleared, and the start button stays disabled so a new run cannot
				// begin over the result.
				if (checkpoints.size() == 0) {
					long currentRaceTime = SystemClock.uptimeMillis() - mStartTime;
					finalTime = convertToDate(currentRaceTime, false);
					startButton.setEnabled(false);
					myTimer.cancel();
					mStartTime = 0L;
					timeText.setText("00:00:00.000");
					isFirstGhost = true;
					soundPool.stop(currentPlayingSound);
					submitFinishedRace();
				} else {
					// The next checkpoint gets the highlighted icon, except the finish, which
					// keeps its end icon.
					if (checkpoints.size() != 1) {
						Marker nextMarker = checkpoints.get(0);
						checkpoints.set(0, mMap.addMarker(new MarkerOptions()
						.position(new LatLng(nextMarker.getPosition().latitude, nextMarker.getPosition().longitude))
						.snippet(nextMarker.getSnippet()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_checkpoint_next)).anchor(0.5f, 0.5f).draggable(false)));
						nextMarker.remove();
					}
				}
			}
		}

		// Each fix during a run adds one sample, on top of any checkpoint sample taken above for
		// the same fix.
		if (mStartTime != 0) { // saving ghostpoints from each new GPS location frequency from Android
			double ghostSpeed = Math.round(location.getSpeed()*3.6);

			Ghostpoint ghostpoint = new Ghostpoint();
			ghostpoint.setLatitude(location.getLatitude());
			ghostpoint.setLongitude(location.getLongitude());
			ghostpoint.setHeading(location.getBearing());
			ghostpoint.setTime(timeText.getText().toString());
			ghostpoint.setSpeed((float) ghostSpeed);
			ghostpoint.setAltitude((float) location.getAltitude());
			ghostpoint.setCourse(0f);
			ghostpoint.setHorizontal(location.getAccuracy());
			ghostpoint.setVertical(0);
			ghostpoints.add(ghostpoint);
			
			if (champGhostpoints.size() > 0) {

				// Resets the shared formatter to the millisecond pattern, because a fallback
				// elsewhere may have left it at HH:mm:ss.
				sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
				long currentRaceTime = SystemClock.uptimeMillis() - mStartTime;
				Date timerDate = null;
				try {
					// The elapsed time is formatted and parsed again so it can be compared with
					// the stored times, which are parsed the same way.
					timerDate = sdf.parse(convertToDate(currentRaceTime, true));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
					
				
				// Finds prev, the last sample at or before the current time, and next, the first
				// sample after it. If the time is before the first sample or after the last, next
				// stays null and the ghost is not moved.
				Ghostpoint prev = champGhostpoints.get(0);
				Ghostpoint next = null;
				for (Ghostpoint champGhostPoint: champGhostpoints) {
					try {
						Date ghostTime = sdf.parse(champGhostPoint.getTime());

						if (timerDate.compareTo(ghostTime) >= 0) {
							prev = champGhostPoint;
						} else {
							if (champGhostPoint != prev) {
								next = champGhostPoint;
							}
							break;
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				// Linear interpolation between the two samples. For example, prev at 10.000 s and
				// latitude 1.0 and next at 20.000 s and latitude 2.0 give latitude 1.5 at 15.000
				// s.
				if (next != null) {
					Date timeI = null;
					Date timeF = null;
					double latI = prev.getLatitude();
					double lonI = prev.getLongitude();
					double latF = next.getLatitude();
					double lonF = next.getLongitude();
					
					try {
						timeI = sdf.parse(prev.getTime());
						timeF = sdf.parse(next.getTime());
					} catch (ParseException e) { 
						e.printStackTrace();
					}
					
					// interpolate the ghost position between the two surrounding ghostpoints
					double lat = latI + ((double) (timerDate.getTime() - timeI.getTime()) / (timeF.getTime()-timeI.getTime())) * (latF - latI);
					double lon = lonI + ((double) (timerDate.getTime() - timeI.getTime()) / (timeF.getTime()-timeI.getTime())) * (lonF - lonI);
					// The ghost is replaced rather than moved: the first fix of a run adds it, and
					// later fixes remove the old marker and add a new one.
					if (isFirstGhost) {
						isFirstGhost = false;
						currentGhost = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(lat, lon))
						.snippet("Ghost").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_ghost)).anchor(0.5f, 0.5f).draggable(false));

					} else {
						currentGhost.remove();
						currentGhost = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(lat, lon))
						.snippet("Ghost").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_ghost)).anchor(0.5f, 0.5f).draggable(false));
					}
				}
			}
		}
	}

	/**
	 * Shows the first popup page with top speed, final time and the earlier rating, and leaves the
	 * saving to the next button.
	 */
	public void submitFinishedRace() {
		EatMyDirtAPI api = new EatMyDirtAPI();
		String ghoststringToServer = api.createGhostpointStringFromArrayOfGhostpoints(ghostpoints);
		new EatMyDirtAPI().logToServer(this, "Android_Race", "submitFinishedRace", "Ghostpoints", ghoststringToServer);
		
		// A stored rating of 0 is recorded as 6 and leaves the bar empty; otherwise the bar starts
		// at the earlier rating.
		if (race.getRating() != 0) {
			previousRating = (int) race.getRating();
		} else {
			previousRating = 6;
		}
		
		countdownShade.setVisibility(View.VISIBLE);
		popupTopSpeedText.setText("" + topSpeed);
		popupYourTimeText.setText(finalTime);
		if (previousRating != 6) {
			popupRating.setRating(previousRating);
		} else {
			popupRating.setRating(0);
		}
		popupLayout.setVisibility(View.VISIBLE);
		popupTopLayout.setVisibility(View.VISIBLE);
		popupCenterLayout.setVisibility(View.VISIBLE);
		popupBottomLayout.setVisibility(View.VISIBLE);
		
		popupNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneButtonClicked();
			}
		});
	}
	
	/**
	 * A run flagged for exceeding the transport limit ends the activity without saving. Otherwise
	 * a rating is required before the progress dialog shows and the save starts; the dialog stays
	 * up until a server reply handler hides it or the activity ends.
	 */
	public void doneButtonClicked() {
		if (exceedLimit) {
			dbManager.close();
			soundPool.stop(currentPlayingSound);
			RaceActivity.this.finish();
			new EatMyDirtAPI().logToServer(this, "Android_Race", "wrong transport, race will not be sent to server", "", "");
		} else {
			if (!isRateDirty) {
				Toast.makeText(this, "Please, rate this race", Toast.LENGTH_LONG).show();
			} else {
				popupTopLayout.setVisibility(View.INVISIBLE);
				popupCenterLayout.setVisibility(View.INVISIBLE);
				popupBottomLayout.setVisibility(View.INVISIBLE);
				popupLayout.setVisibility(View.INVISIBLE);
	
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("Loading...");
				mDialog.setCancelable(false);
				mDialog.show();
				
				try {
					saveToDBAndServer();
				} catch (ParseException e) { 
					System.out.println(e);
				}
			}
		}
	}
	
	/**
	 * Publishing needs a login and either auto-share or the switch turned on. If an active
	 * Facebook session exists, the publish path finishes the activity later; without one it
	 * finishes here.
	 */
	public void popupOkButtonPressed() {
		boolean shouldPublish = false;
		boolean autoShare = sharedPrefs.getBoolean("autosharePref", true);
		String session_id = sharedPrefs.getString("session_id", "");
		if (session_id.length() > 0 && (autoShare || popupShareSwitch.isChecked())) {
			performPublish();
			shouldPublish = session != null;
		}
		if (!shouldPublish) {
			dbManager.close();
			RaceActivity.this.finish();
		}
	}

	/**
	 * Saves the rating, the run and, when it beats the best run, its samples, to the local
	 * database. Then it sends the race or the run to the server for a logged-in user, or finishes
	 * the activity when no one is logged in.
	 */
	public void saveToDBAndServer() throws ParseException {
		EatMyDirtAPI api = new EatMyDirtAPI();
		
		String session_id = sharedPrefs.getString("session_id", "");
		String user_id = sharedPrefs.getString("user_id", "0");
	
		User user = new User();
		// Without a login, the local user row with server id 0 is used.
		if (session_id.length() == 0) {
			user = (User) dbManager.getOrCreateObject("User", "server_id = 0", user);
		} else {
			user = (User) dbManager.getOrCreateObject("User", "server_id = " + user_id, user);
		}

		// A race the server does not yet know is marked so it is sent together with this run.
		if (race.getServer_id() == 0) {
			race.setPending(EatMyDirtAPI.RACE_READY_TO_SERVER);
		}

		// Reduce the amount of ghostpoints
		ArrayList<Ghostpoint> finalGhostpoints = adjustGhostpoints();		

		Rate rate = new Rate();
		rate.setValue(popupRating.getRating());
		rate.setUser_id(user.getId());
		rate.setRace_id(race.getId());
		race.setRating(popupRating.getRating());
		dbManager.createRate(rate);

		/* write the race data onto the local DB */
		run = new Run();
		run.setRace_id(race.getId());
		run.setUser_id(user.getId());
		// After sorting, the last sample is the finish checkpoint, so its time is the run's time.
		run.setTime(finalGhostpoints.get(finalGhostpoints.size() - 1).getTime());
		run.setSpeed(topSpeed);
		run.setPending(true);
		run.setDate((new Date()).toString());
		run = dbManager.createRun(run);

		// store ghostpoints only if this run beats the best run
		sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

		if ( bestRun == null || sdf.parse(bestRun.getTime()).compareTo(sdf.parse(run.getTime())) > 0 ) {
			for (Ghostpoint ghost: finalGhostpoints) {
				ghost.setRun_id(run.getId());
				dbManager.createGhostpoint(ghost);
			}
			run.setGhostpoints(finalGhostpoints);
		}
		
		dbManager.updateRaceInDB(race);

		/* saving to the server */
		if (session_id.length() != 0) {
			// The reply arrives in onEventComplete. A race without a server id is sent with its
			// checkpoints; otherwise only the run is added. With no network, a dialog ends the
			// activity and the run stays pending locally.
			if (api.isNetworkAvailable(RaceActivity.this)) {
				String ghostpointsString = api.createGhostpointStringFromArrayOfGhostpoints(finalGhostpoints);
				// A race without a server id is created together with its checkpoints; otherwise only
				// the run is added.
				if (race.getServer_id() == 0) {
					String checkpointsString = api.createCheckpointStringfromArray(race.getCheckpoints());
					new EatMyDirtAPI().execute(EventType.ADD_RACE_TO_SERVER, this, race, checkpointsString, ghostpointsString, topSpeed);
				} else {
					new EatMyDirtAPI().execute(EventType.ADD_RUN_TO_SERVER, this, race, ghostpointsString, topSpeed);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
				builder.setTitle("Network unavailable");
				builder.setMessage("We will try sending your run later");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dbManager.close();
						RaceActivity.this.finish();
					}
				});

				AlertDialog myAlertDialog = builder.create();
				myAlertDialog.show();
			}
		} else {
			dbManager.close();
			RaceActivity.this.finish();
		}
	}

	/**
	 * Thins the per-fix samples to fit MAX_GHOSTPOINTS along with every checkpoint sample. For
	 * example, 300 samples and 5 checkpoints give 95 slots at a step of 300 / 95 = 3.158, picking
	 * indices 0, 3, 6 up to 297. The result is sorted by time and its first time is set to zero.
	 * At least one checkpoint sample must exist.
	 */
	public ArrayList<Ghostpoint> adjustGhostpoints() throws ParseException {
		int totalGhostpoints = ghostpoints.size() + ghostCheckpoints.size();
		double maxGhost;
		double interval;
		
		if (totalGhostpoints > MAX_GHOSTPOINTS) {
			maxGhost = MAX_GHOSTPOINTS - ghostCheckpoints.size();
			interval = (double) ghostpoints.size() / maxGhost;
		} else {
			maxGhost = ghostpoints.size();
			interval = 1;
		}
		
		Ghostpoint ghostpointCandidate;
		Date candidateTime;
		Date nextGhostCheckpointTime;
		Date previousFinalGhostpointTime;
		
		ArrayList<Ghostpoint> finalGhostpoints = new ArrayList<Ghostpoint>();
		
		int ghostCheckpointIndex = 0;
		int position = 0;
		Date currentGhostCheckpointTime;
		// With 100 or fewer samples in total, the step is 1 and every sample is a candidate.
		for (int i=0; i < maxGhost; i++) {
			position = (int) Math.round(i * interval);
			ghostpointCandidate = ghostpoints.get(position);
			sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
			candidateTime = sdf.parse(ghostpointCandidate.getTime());
			// Moves on to the next checkpoint sample once a candidate reaches its time, at most
			// one step per candidate.
			if ((ghostCheckpointIndex + 1 < ghostCheckpoints.size()) && ghostCheckpointIndex < ghostCheckpoints.size()) {
				nextGhostCheckpointTime = sdf.parse(ghostCheckpoints.get(ghostCheckpointIndex + 1).getTime());
				if (candidateTime.compareTo(nextGhostCheckpointTime) >= 0) {
					ghostCheckpointIndex++;
				}
			}
			currentGhostCheckpointTime = sdf.parse(ghostCheckpoints.get(ghostCheckpointIndex).getTime());
			previousFinalGhostpointTime = null;
			if (finalGhostpoints.size() != 0) {
				previousFinalGhostpointTime = sdf.parse(finalGhostpoints.get(finalGhostpoints.size() - 1).getTime());
			}
			// Drops a candidate with the same time as the current checkpoint sample, which is
			// added below anyway, and any candidate not strictly later than the last one kept.
			if (candidateTime.compareTo(currentGhostCheckpointTime) != 0) {
				if (previousFinalGhostpointTime == null || candidateTime.compareTo(previousFinalGhostpointTime) > 0) {
					finalGhostpoints.add(ghostpointCandidate);
				}
			}
		}
		finalGhostpoints.addAll(ghostCheckpoints);
		// The comparator reads the shared sdf, which was set to the millisecond pattern inside the
		// loop above.
		Collections.sort(finalGhostpoints, new Comparator<Ghostpoint>() {
		    @Override
		    public int compare(Ghostpoint ghost1, Ghostpoint ghost2)
		    {
		    	Date dateGhost1 = null;
				Date dateGhost2 = null;
				
				try {
			         dateGhost1 = sdf.parse(ghost1.getTime());
			         dateGhost2 = sdf.parse(ghost2.getTime());
			    } catch (ParseException e) {
					e.printStackTrace();
			    }
				
				return dateGhost1.compareTo(dateGhost2);
		    }
		});
		// The first sample is set to 00:00:00.000 so the run's time line starts at zero.
		finalGhostpoints.get(0).setTime("00:00:00.000");
		return finalGhostpoints;
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(RaceActivity.this, "Oops, gps connection lost", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
 
	/**
	 * Server replies from EatMyDirtAPI.execute: race added, run added or rating sent.
	 */
	@Override
	public void onEventComplete(int event, Object object) {
		// Routes each server reply by its event type; unknown types are ignored.
		switch(event) {
			case EventType.ADD_RACE_TO_SERVER:
				receivedEventAddRaceToServer(object);
				break;
			case EventType.ADD_RUN_TO_SERVER:
				receivedEventAddRunToServer(object);
				break;
			case EventType.RATE_RACE_ON_SERVER:
				receivedEventRateRaceOnServer(object);
				break;
		}
	}
	
	/**
	 * A String result means the request failed, and a dialog ends the activity. Otherwise the list
	 * holds either an error_code entry or, in order, the new server id, the position and the
	 * points.
	 */
	public void receivedEventAddRaceToServer(Object result) {
		if (!(result instanceof String)) {
			@SuppressWarnings("unchecked")
			ArrayList<NameValuePair> qparams = (ArrayList<NameValuePair>) result;
			if (!qparams.get(0).getName().equals("error_code")) {
				race.setServer_id(Long.parseLong(qparams.get(0).getValue()));
				race.setPending(EatMyDirtAPI.RACE_ON_SERVER);
				run.setPending(false);
				
				run.setPosition(Integer.parseInt(qparams.get(1).getValue()));
				// The rating is sent only once the race has a server id.
				new EatMyDirtAPI().execute(EventType.RATE_RACE_ON_SERVER, this, race, (int) popupRating.getRating());

				popupPositionText.setText(qparams.get(1).getValue());
				popupPointsText.setText(qparams.get(2).getValue());
				
				boolean autoShare = sharedPrefs.getBoolean("autosharePref", true);
				// With auto-share on, the share switch and its labels are hidden because the post
				// happens anyway.
				if (autoShare) {
					popupShareText.setVisibility(View.INVISIBLE);
					popupShareTextOn.setVisibility(View.INVISIBLE);
					popupShareTextOff.setVisibility(View.INVISIBLE);
					popupShareSwitch.setVisibility(View.INVISIBLE);
				} else {
					popupShareSwitch.setChecked(true);
				}
				
				popupLayout.setVisibility(View.VISIBLE);
				popupTopLayoutNext.setVisibility(View.VISIBLE);
				popupCenterLayoutNext.setVisibility(View.VISIBLE);
				popupBottomLayoutNext.setVisibility(View.VISIBLE);
	
				popupOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupOkButtonPressed();
					}
				});
				
				// The progress dialog from doneButtonClicked is hidden once the second popup page
				// is ready.
				mDialog.hide();
				dbManager.updateRaceInDB(race);
				dbManager.updateRunInDB(run);
			} else {
				// Only the error value "8" marks the race pending again and deletes the local run;
				// every error shows its value and ends the activity.
				if (qparams.get(0).getValue().equals("8")) {
					race.setPending(EatMyDirtAPI.RACE_PENDING);
					dbManager.updateRaceInDB(race);
					dbManager.deleteFromDB("Run", "_id =" + run.getId());
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
				builder.setTitle("Invalid race");
				builder.setMessage(qparams.get(0).getValue());
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dbManager.close();
						RaceActivity.this.finish();
					}
				});

				AlertDialog myAlertDialog = builder.create();
				myAlertDialog.show();
				new EatMyDirtAPI().logToServer(this, "Android_RaceError", "Invalid Race", "", "RESPONSE FROM SERVER - ERROR CODE");
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
			builder.setTitle("Server unavailable");
			builder.setMessage("We will try sending your run later");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dbManager.close();
					RaceActivity.this.finish();
				}
			});

			AlertDialog myAlertDialog = builder.create();
			myAlertDialog.show();
		}
	}
	
	/**
	 * Same pattern as the race reply, but the list holds only the position and the points.
	 */
	public void receivedEventAddRunToServer(Object result) {
		if (!(result instanceof String)) {
			@SuppressWarnings("unchecked")
			ArrayList<NameValuePair> qparams = (ArrayList<NameValuePair>) result;
			if (!qparams.get(0).getName().equals("error_code")) {
				run.setPending(false);
				
				run.setPosition(Integer.parseInt(qparams.get(0).getValue()));
				// The rating is sent when there was no earlier rating or when it changed. For
				// example, an earlier rating of 4 with the bar at 5 sends it, and with the bar at
				// 4 it does not.
				if ((previousRating == 6) || (previousRating < 6 && previousRating != popupRating.getRating())) {
					new EatMyDirtAPI().execute(EventType.RATE_RACE_ON_SERVER, this, race, (int) popupRating.getRating());
				}
				popupPositionText.setText(qparams.get(0).getValue());
				popupPointsText.setText(qparams.get(1).getValue());
				popupLayout.setVisibility(View.VISIBLE);
				popupTopLayoutNext.setVisibility(View.VISIBLE);
				popupCenterLayoutNext.setVisibility(View.VISIBLE);
				popupBottomLayoutNext.setVisibility(View.VISIBLE);
	
				popupOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupOkButtonPressed();
					}
				});
				mDialog.hide();
				dbManager.updateRunInDB(run);
			} else {
				// Only the error value "1" deletes the local run before the dialog ends the
				// activity.
				if (qparams.get(0).getValue().equals("1")) {
					dbManager.deleteFromDB("Run", "_id =" + run.getId());
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
				builder.setTitle("Invalid run");
				builder.setMessage(result + "");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dbManager.close();
						RaceActivity.this.finish();
					}
				});
				AlertDialog myAlertDialog = builder.create();
				myAlertDialog.show();
				new EatMyDirtAPI().logToServer(this, "Android_RaceError", "Invalid run", "", "RESPONSE FROM SERVER ERROR CODE");
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
			builder.setTitle("Server unavailable");
			builder.setMessage("We will try sending your run later");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dbManager.close();
					RaceActivity.this.finish();
				}
			});
			AlertDialog myAlertDialog = builder.create();
			myAlertDialog.show();
		}	
	}
	
	/**
	 * Any reply other than "Error" updates the local rate of this race for the logged-in user.
	 */
	public void receivedEventRateRaceOnServer(Object result) {
		if (!((String) result).equals("Error")) {
			String user_id = sharedPrefs.getString("user_id", "0");
			User user = (User) dbManager.getObjectFromDB("User", "server_id =" + user_id);
			Rate rate = new Rate();
			rate.setRace_id(race.getId());
			rate.setUser_id(user.getId());
			rate.setValue(popupRating.getRating());
			dbManager.updateRateInDB(rate);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    // Back during a run asks for confirmation and, on Yes, logs the checkpoints and best-run
	    // samples before stopping. Otherwise back closes the database and the default handling
	    // follows.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mStartTime != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RaceActivity.this);
			builder.setTitle("Stop race");
			builder.setMessage("Do you really want to stop this run?");

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EatMyDirtAPI api = new EatMyDirtAPI();
					String checksString = api.createCheckpointStringfromArray(race.getCheckpoints());
					String ghostsString = api.createGhostpointStringFromArrayOfGhostpoints(champGhostpoints);
					new EatMyDirtAPI().logToServer(RaceActivity.this, "Android_Race_Checkpoints", checksString, "ghostpoints", ghostsString);
					mStartTime = 0L;
					myTimer.cancel();
					soundPool.stop(currentPlayingSound);
					dbManager.close();
					RaceActivity.this.finish();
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
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) dbManager.close();
			result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	/**
	 * Builds a static map image address centred on the first checkpoint, with one numbered marker
	 * per checkpoint, for example lightblue1|lightblue2|lightblue3 for three checkpoints,
	 * separated by '|'.
	 */
	public String buildFacebookLink() {
		double latitude = race.getCheckpoints().get(0).getLatitude();
		double longitude = race.getCheckpoints().get(0).getLongitude();
		String openStreetMapsUrl = "http://staticmap.openstreetmap.de/staticmap.php?center=" + latitude + "," + longitude + "&zoom=14&size=800x500&maptype=mapnik&markers=";
		
		int pos = 1;
		for (Checkpoint ckp: race.getCheckpoints()) {
			double mlat = ckp.getLatitude();
			double mlon = ckp.getLongitude();
			openStreetMapsUrl += mlat + "," + mlon + ",lightblue" + (pos);
			if (pos < race.getCheckpoints().size()) {
				openStreetMapsUrl += '|';
			}
			pos++;

		}
		openStreetMapsUrl += "#eatMyDirt.jpg";
		return openStreetMapsUrl;
	}
	
	/**
	 * The runnable is run at once on the calling thread. The post itself runs asynchronously and
	 * its result is ignored, and the activity finishes right after it is sent.
	 */
	public void postStatusUpdate() {
		runThread = new Runnable() {
	        @Override
	        public void run() {
	     		JSONObject jsonobj = new JSONObject();
	    		try {
	    		    jsonobj.put("message",	"just ran this track in " + finalTime + ". Think you can beat it? EatMyDirt!");
	    		    jsonobj.put("name", race.getName());
	    		    jsonobj.put("description", race.getDetail());
	    		    jsonobj.put("link", buildFacebookLink());
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    		GraphObject obj = GraphObject.Factory.create(jsonobj);
	    		Request request = Request.newPostRequest(session, "me/feed", obj, new Request.Callback() {
	    			@Override
	    	        public void onCompleted(Response response) { }
	    	    });
	    	    request.executeAsync(); 
	        }
		};
		runThread.run();
		finish();
	}

	/**
	 * True only with a session that already holds publish_actions.
	 */
	private boolean hasPublishPermission() {
	    return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Without publish permission this only requests it. The grant comes back through the session
	 * callback, which posts.
	 */
	private void performPublish() {
	    // Without an active session nothing is posted, and popupOkButtonPressed finishes the
	    // activity itself because session is then null.
	    session = Session.getActiveSession();
	    if (session != null){
	        if (hasPublishPermission()){
	        	postStatusUpdate();
	        } else { 
		    	session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
	    	}
	    }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
	    // Either sensor event updates its reading; the heading is recomputed from the latest pair
	    // each time.
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	    	mGravity = event.values;
	    }
	    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	    	mGeomagnetic = event.values;
	    }
	    if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			
			// getRotationMatrix can fail, for example near free fall, in which case the previous
			// heading is kept.
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				heading = orientation[0];
				
			}
		}
	}
	
	 public BitmapDrawable writeOnDrawable(int drawableId, String text){
	        // Decoded resources are immutable, so a mutable ARGB_8888 copy is needed before a
	        // Canvas can draw on it.
	        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(83,241,223));
			paint.setTextSize(22);
			paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
			float width_factor = 0.445f;
			
			// One-character labels start at 44.5% of the width, and longer ones at 37% so two
			// digits stay roughly centred.
			if (text.length() > 			1) {
				width_factor = 0.37f;
			}
			Canvas canvas = new Canvas(bm);
			// The baseline sits at 30% of the icon height.
			canvas.drawText(text, bm.getWidth()*width_factor, bm.getHeight()*0.3f, paint);
	        return new BitmapDrawable(bm);
	    }
	
	 public void testMethod(){
		 
	 }
}
