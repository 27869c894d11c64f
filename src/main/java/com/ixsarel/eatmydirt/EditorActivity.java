/*
 * Lets the user place, select, drag and remove numbered race checkpoints on a Google Map, then
 * hands them to SaveRaceActivity. onResume reads the race id from the intent and calls buildMap,
 * which sets up the map and its listeners and fills the checkpoint list, loading stored
 * checkpoints for an existing race. Two lists run in parallel by index: the static MarkerOptions
 * list holds each checkpoint's data, and checkpoints_markers holds the Marker currently shown for
 * it. Each option's snippet is its index as a string, and selection, dragging and removal match
 * markers by that snippet. drawMarkers re-adds every marker to refresh icons, numbering and
 * draggability, and each exit path sets the static list to null.
 */
package com.ixsarel.eatmydirt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.Checkpoint;
import com.ixsarel.eatmydirt.model.DBManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class EditorActivity extends SherlockFragmentActivity implements GoogleMap.OnCameraChangeListener  {

	/**
	 * Static, so the checkpoint list survives the activity being recreated. Every exit path sets
	 * it to null so the next editor session starts empty, and buildMap only creates it and the icon
	 * caches when it is null.
	 */
	static ArrayList<MarkerOptions> checkpoints;
	/**
	 * These are the menu item ids. Remove is added second in onCreateOptionsMenu, so
	 * topMenu.getItem(1) refers to it even though its id is 0.
	 */
	private static int DONE = 3, MY_LOCATION=2, ADD_CHECKPOINT = 1, REMOVE_CHECKPOINT=0;
	/**
	 * Add Checkpoint shows a toast and adds nothing once the list holds this many entries.
	 */
	final int MAX_CHECKPOINTS=50; 
	/**
	 * At Done, each intermediate checkpoint takes twice this value off the route length, which is
	 * 30 m per checkpoint.
	 */
	final int CHECKPOINT_TOLERANCE=15; //Tolerance in meters
	/**
	 * Entry i is the map Marker for checkpoints.get(i). drawMarkers swaps entries in place so the
	 * two lists keep the same size and order.
	 */
	ArrayList<Marker> checkpoints_markers;
	/**
	 * The marker matching this snippet is drawn with the stroke icon and is the only draggable
	 * one. When it is null, drawMarkers selects the last checkpoint.
	 */
	Marker selectedCheckpoint;
	GoogleMap mapView;
	private DBManager dbManager;
	GPSTracker gps;
	Menu topMenu;
	/**
	 * The camera target from onCameraChange. It stays null until the first camera change, and Add
	 * Checkpoint does nothing until it is set.
	 */
	LatLng mapCenter;
	/**
	 * Menu actions other than Home are ignored until buildMap has finished installing its
	 * listeners.
	 */
	boolean finishBuildMap;
	/**
	 * Icons cached by checkpoint index, static like checkpoints so they stay in step with a kept list.
	 */
	static ArrayList<BitmapDescriptor> markersBitmap, selectedMarkersBitmap;
	ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);
	
	//Help indication views
	RelativeLayout helpLayout;
	TextView textDone, textDragCheckpoint, textPlaceCheckpoint;
	
	//Hold the ID of the race on the editor
	String local_race_id;

	/**
	 * Remove is enabled with its normal icon only when the list has entries. With no list yet, the
	 * item stays enabled but shows the disabled icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, ADD_CHECKPOINT , 0,"Add Checkpoint").setIcon(R.drawable.add_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, REMOVE_CHECKPOINT , 1,"Remove Checkpoint").setIcon(R.drawable.remove_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MY_LOCATION , 2,"My Location").setIcon(R.drawable.btn_location).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, DONE ,3,"Done").setIcon(R.drawable.btn_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		topMenu=menu;
		if(checkpoints!=null){
			if(checkpoints.size()>0){
				topMenu.getItem(1).setEnabled(true);
				topMenu.getItem(1).setIcon(R.drawable.remove_check);
			}
			else{
				topMenu.getItem(1).setEnabled(false);
				topMenu.getItem(1).setIcon(R.drawable.remove_check_disable);
			}
		}
		else{
			topMenu.getItem(1).setEnabled(true);
			topMenu.getItem(1).setIcon(R.drawable.remove_check_disable);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_editor);

		new EatMyDirtAPI().logToServer(this, "Android_Editor", "", "", "");
		
		//Check preferences for help
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to true, so the help overlay appears on first launch. It is set to
		// false as soon as the overlay is shown, so it appears only once.
		boolean helpPreference = myPreference.getBoolean("helpPrefEditor", true);
		
		helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		
		// Tapping the overlay hides it, and so do map clicks and any menu action.
		helpLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpLayout.setVisibility(View.GONE);
				
			}
		});
		
		//If no preference show the help layout
		if(helpPreference){
			Typeface archD = Typeface.createFromAsset(getAssets(), "fonts/architects_daughter.ttf");
			textDragCheckpoint = (TextView)findViewById(R.id.textLabelCheckpointDrag);
			textDone = (TextView)findViewById(R.id.textLabelDone);
			textPlaceCheckpoint = (TextView)findViewById(R.id.textLabelPlaceCheckpoint);
			textDragCheckpoint.setTypeface(archD);
			textDone.setTypeface(archD);
			textPlaceCheckpoint.setTypeface(archD);
			myPreference.edit().putBoolean("helpPrefEditor", false).commit();
		}
		else{
			helpLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * The id is read again on every resume, and "-1" stands for a new race. finishBuildMap is
	 * cleared before buildMap so the menu is ignored while the map is being rebuilt.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		//localRaceId could be -1 (new Race being edited), or positive (edit existing race)
		Bundle b = getIntent().getExtras();
		if(getIntent().hasExtra("id"))
			local_race_id = b.getString("id");
		else
			local_race_id="-1";
			
		finishBuildMap=false;
		buildMap();
	}
	/**
	 * Builds the map on every resume. It applies the map type preference, centres on the GPS
	 * position at zoom 17 when available, creates or reuses the list, loads stored checkpoints
	 * only into a new list, and installs the click and drag listeners.
	 */
	public void buildMap()
	{

		mapView= ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
		mapView.getUiSettings().setZoomControlsEnabled(false);
		mapView.setOnCameraChangeListener(this);
		
		//Check for pref change
		String mapPreference = PreferenceManager.getDefaultSharedPreferences(this).getString("mapPref", "hybrid");
		//If no preference use hybrid for editing new races
		if(mapPreference.equals("satellite"))
			mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else if(mapPreference.equals("terrain"))
			mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		else
			mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			
		mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				helpLayout.setVisibility(View.GONE);
				
			}
		});
		
		gps = new GPSTracker(this);
		if(gps.canGetLocation()){

			LatLng currentPosition=new LatLng(gps.getLatitude(), gps.getLongitude());
			mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 17));
		}

		// A checkpoint list kept from an earlier instance is reused rather than reset, and is put
		// on the map of a recreated editor.
		boolean newList=checkpoints==null;
		if(newList){
			checkpoints=new ArrayList<MarkerOptions>();
			markersBitmap=new ArrayList<BitmapDescriptor>();
			selectedMarkersBitmap=new ArrayList<BitmapDescriptor>();
		}
		// A new activity instance has no markers yet, so every kept option is put back on the map
		// before drawMarkers refreshes them.
		if(checkpoints_markers==null){
			checkpoints_markers=new ArrayList<Marker>();
			for(MarkerOptions mopt:checkpoints)
				checkpoints_markers.add(mapView.addMarker(mopt));
			drawMarkers();
		}



		dbManager = new DBManager(this);
		// Stored checkpoints are loaded only into a new list, not again on each resume.
		if(newList && getIntent().hasExtra("id"))
		{
			Bundle b = getIntent().getExtras();

			//Load the checkpoints of an existing race
			if(!b.getString("id").equals("-1")){
				
				local_race_id=b.getString("id");
				
				dbManager.open();
				ArrayList<Checkpoint> race_cp =  (ArrayList) dbManager.getListOfObjectFromDB("Checkpoint", "race_id = "+b.getString("id"));
				dbManager.close();
				
				for(int i=0;i<race_cp.size();i++){
					LatLng ll = new LatLng(race_cp.get(i).getLatitude(), race_cp.get(i).getLongitude());
					System.out.println("latitude: "+race_cp.get(i).getLatitude()+" location: "+ race_cp.get(i).getLongitude());
					// The snippet is set to the current size, so it equals the new entry's index.
					// For example, the third loaded checkpoint gets "2".
					MarkerOptions mopt = new MarkerOptions().position(ll).draggable(false).snippet(checkpoints.size()+"").anchor(0.5f, 0.5f);
					checkpoints.add(mopt);
					// Each loaded checkpoint becomes the selection in turn, so the last one ends
					// up selected.
					selectedCheckpoint = mapView.addMarker(mopt);
					
					if(checkpoints_markers==null)
						checkpoints_markers = new ArrayList<Marker>();
					
					checkpoints_markers.add(selectedCheckpoint);
					
					// The icon is set on the options after the marker is already shown. The
					// drawMarkers call that follows re-adds the marker with this icon.
					mopt.icon(getBitmapForMarker(checkpoints.size()-1));
					
					drawMarkers();
				}
			}
			else
				local_race_id="-1";
			
		}

		//Use the default info window
		mapView.setInfoWindowAdapter(null);

		//Select checkpoints to drag
		mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			// Redrawing after changing the selection moves the stroke icon and draggability to the
			// tapped marker. Returning false keeps the map's default click handling.
			@Override
			public boolean onMarkerClick(Marker marker) {
				selectedCheckpoint=marker;
				drawMarkers();
				marker.hideInfoWindow();
				return false;
			}

		});

		//Move selected checkpoint
		mapView.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {
				selectedCheckpoint=marker;
			}

			// The stored options take the dropped position, so later redraws and the Done distance
			// check use it.
			@Override
			public void onMarkerDragEnd(Marker marker) {
				int index=getMarkerPositionInArray(marker);
				MarkerOptions m=checkpoints.get(index);
				m.position(marker.getPosition());
				drawMarkers();
			}

			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});

		finishBuildMap=true;

	}

	//Function to put markers in the map
	public void drawMarkers()
	{
		// Each pass renumbers the snippet to the option's current index. For example, after
		// removing index 1 of three, the old "2" becomes "1", so labels and snippet matching stay
		// in step.
		for(final MarkerOptions mo:checkpoints)
		{
			mo.snippet(checkpoints.indexOf(mo)+"");
			Marker addedCheckpoint;
			int index=checkpoints.indexOf(mo);

			//If no checkpoint is selected, set the last to draggable
			if(selectedCheckpoint==null && checkpoints.indexOf(mo)==checkpoints.size()-1){
				mo.icon(getBitmapForMarker(checkpoints.indexOf(mo)));
				mo.anchor(0.5f,0.5f);
				mo.draggable(true);

				selectedCheckpoint = mapView.addMarker(mo);

				if(index>=0){
					// The old Marker is removed from the map before its slot is replaced, so each
					// checkpoint appears only once.
					checkpoints_markers.get(index).remove();
					checkpoints_markers.remove(index);
					checkpoints_markers.add(index, selectedCheckpoint);
				}
			}

			else{
				//Only the selected checkpoint is draggable
				if(selectedCheckpoint!=null && mo.getSnippet().equals(selectedCheckpoint.getSnippet())){
					mo.icon(getBitmapForMarker(checkpoints.indexOf(mo)));
					mo.draggable(true);
				}
				else{
					mo.icon(getBitmapForMarker(checkpoints.indexOf(mo)));
					mo.draggable(false);
				}

				addedCheckpoint = mapView.addMarker(mo);
				
				mo.anchor(0.5f,0.5f);
				if(index>=0){
					checkpoints_markers.get(index).remove();
					checkpoints_markers.remove(index);
				}
				
				if(index>=0)
					checkpoints_markers.add(index, addedCheckpoint);
			}
		}
	}

	/**
	 * Returns the icon for a checkpoint, labelled with index+1, for example "5" for index 4. The
	 * stroke icon is used for the selected checkpoint, or for the last one when nothing is
	 * selected. Icons are cached per index in the static lists and built only when that cache has
	 * no entry at the index yet.
	 */
	public BitmapDescriptor getBitmapForMarker(int index){

		BitmapDescriptor bitmapDesc;
		Boolean selected=false;
		if(checkpoints.size()>index && selectedCheckpoint!=null){
			if(checkpoints.get(index).getSnippet().equals(selectedCheckpoint.getSnippet()))
				selected=true;
		}
		else if(checkpoints.size()==index+1 && selectedCheckpoint==null){
			selected=true;
		}

		if(selected){
			if(selectedMarkersBitmap.size()>index){
				bitmapDesc=selectedMarkersBitmap.get(index);
			}

			else{
				bitmapDesc=BitmapDescriptorFactory.fromBitmap(writeOnDrawable(R.drawable.icon_checkpoint_stroke,""+(index+1)).getBitmap());
				selectedMarkersBitmap.add(index,bitmapDesc);
			}
		}
		else{
			if(markersBitmap.size()>index){
				bitmapDesc=markersBitmap.get(index);
			}
			else{
				bitmapDesc=BitmapDescriptorFactory.fromBitmap(writeOnDrawable(R.drawable.icon_checkpoint,""+(index+1)).getBitmap());

				markersBitmap.add(index,bitmapDesc);
			}
		}

		return bitmapDesc;
	}

	//Function to return the position of a checkpoint in the array by matching the marker snippet, or -1 if none matches
	public int getMarkerPositionInArray(Marker m){

		for(MarkerOptions mopt:checkpoints){
			if(mopt.getSnippet().equals(m.getSnippet())){
				return checkpoints.indexOf(mopt);
			}
		}
		return -1;
	}

	//Write a given string on a drawable in a specific color
	public BitmapDrawable writeOnDrawable(int drawableId, String text){

		// The decoded resource is copied into a mutable ARGB_8888 bitmap because Canvas can only
		// draw into a mutable bitmap.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888,true);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(83, 241, 223));
		paint.setTextSize(22);
		paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		// The text starts at 44.5% of the width for one character and 37% for longer labels, so
		// two-digit numbers shift left to stay roughly centred. The baseline sits at 30% of the
		// height.
		float width_factor=0.445f;
		if(text.length()>1)
			width_factor=0.37f;
		
		Canvas canvas = new Canvas(bm);
		canvas.drawText(text, bm.getWidth()*width_factor, bm.getHeight()*0.3f, paint);

		return new BitmapDrawable(bm);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		helpLayout.setVisibility(View.GONE);
		// Home asks for confirmation when checkpoints exist, and confirming clears the static list
		// and finishes. With an empty list, it returns straight to FragmentChangeActivity,
		// clearing the activities above it.
		if (item.getItemId() == android.R.id.home) {
			if(checkpoints.size()>0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
				builder.setTitle("Stop editing");
				builder.setMessage("Are you sure you want to go back?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int id) 
					{
						checkpoints=null;
						finish();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.dismiss();
					}
				});
				builder.setCancelable(true);

				//Creating dialog box
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				checkpoints=null;
				Intent parentActivityIntent = new Intent(this, FragmentChangeActivity.class);
	            parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                               Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(parentActivityIntent);
	            finish();
			}
		}
		else{
			if(finishBuildMap)
			{
				if(item.getItemId()==ADD_CHECKPOINT){
					if(checkpoints.size()>=MAX_CHECKPOINTS){
						Toast.makeText(getApplicationContext(),
								"Max checkpoints reached", Toast.LENGTH_SHORT).show();
						return true;
					}
					if(mapCenter==null)
						return true;
	
					// The new checkpoint goes at the map centre with snippet equal to its index.
					// It becomes the selection, and both lists grow by one together.
					MarkerOptions mopt = new MarkerOptions().position(mapCenter).draggable(false).snippet(checkpoints.size()+"").anchor(0.5f,0.5f);
					checkpoints.add(mopt);
					selectedCheckpoint = mapView.addMarker(mopt);
					checkpoints_markers.add(selectedCheckpoint);
	
					mopt.icon(getBitmapForMarker(checkpoints.size()-1));
	
					drawMarkers();
				}
	
				if(item.getItemId() == REMOVE_CHECKPOINT){
					// The same index is removed from both lists and from the map. Clearing the
					// selection makes drawMarkers renumber the rest and select the last
					// checkpoint.
					int index=getMarkerPositionInArray(selectedCheckpoint);
					if(index==-1)
						return true;
					checkpoints.remove(index);
					checkpoints_markers.get(index).remove();
					checkpoints_markers.remove(index);
					selectedCheckpoint=null;
					drawMarkers();
				}
	
				if(item.getItemId() == MY_LOCATION)
				{
					// This uses whatever position the tracker holds, without the canGetLocation
					// check that buildMap makes.
					LatLng currentPosition=new LatLng(gps.getLatitude(), gps.getLongitude());
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 17));
				}
	
				if(item.getItemId() == DONE )
				{
					boolean done_ok=true;
					String message="";
					// A route needs at least a start and an end checkpoint.
					if(checkpoints.size()<2){
						message="You must at least define the start and end of the track!";
						done_ok= false;
					}
					else{
						//Compute distance between start and end points
						Location l1 = new Location("network");
						l1.setLatitude(checkpoints.get(0).getPosition().latitude);
						l1.setLongitude(checkpoints.get(0).getPosition().longitude);
	
						Location l2 = new Location("network");
						l2.setLatitude(checkpoints.get(checkpoints.size()-1).getPosition().latitude);
						l2.setLongitude(checkpoints.get(checkpoints.size()-1).getPosition().longitude);
	
						float firstToLastDistance = l1.distanceTo(l2); //in meters
						
						// This is the value SaveRaceActivity.totalDistance gives for the list,
						// minus 30 m per intermediate checkpoint. For example, 4 checkpoints with
						// a total of 100 m give 100 - 2*30 = 40. The route is rejected only if
						// this and the start-to-end distance are both under 50 m, so a 60 m
						// start-to-end gap still passes.
						float minimumDistanceToRun = SaveRaceActivity.totalDistance(checkpoints)-(checkpoints.size()-2)*2*CHECKPOINT_TOLERANCE;
						if(firstToLastDistance<50 && minimumDistanceToRun<50){
							message = "Spread the chekpoints or add new ones!";
							done_ok=false;
						}
					}
					if(done_ok){
						Bundle b = new Bundle();
						// The race id, "-1" for a new race, goes to SaveRaceActivity with request
						// code 1. That activity's result arrives in onActivityResult.
						b.putString("id", local_race_id);
						Intent i=new Intent(getApplicationContext(),SaveRaceActivity.class);
						i.putExtras(b);
						startActivityForResult(i, 1);
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								message, Toast.LENGTH_SHORT).show();
					}
	
				}
	
				// The Remove item is refreshed after every action, because add and remove change
				// the list size.
				if(checkpoints!=null){
					if(checkpoints.size()>0){
						topMenu.getItem(1).setEnabled(true);
						topMenu.getItem(1).setIcon(R.drawable.remove_check);
					}
					else{
						topMenu.getItem(1).setEnabled(false);
						topMenu.getItem(1).setIcon(R.drawable.remove_check_disable);
					}
				}
			}
		}
		return true;
	}

	/**
	 * This works like Home, except that confirming or an empty list falls through to the default
	 * back behaviour instead of opening the parent activity.
	 */
	@Override
	public void onBackPressed() 
	{
		if(checkpoints.size()>0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
			builder.setTitle("Stop editing");

			builder.setMessage("Are you sure you want to go back?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					checkpoints=null;
					EditorActivity.super.onBackPressed();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);

			//Creating dialog box
			AlertDialog alert = builder.create();

			alert.show();
		}
		else
		{
			checkpoints=null;
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK ends the editor. It forwards the save screen's extras as this activity's
		// result and clears the static list, and any other result leaves editing in progress.
		if(resultCode == RESULT_OK )
		{
			Bundle b = data.getExtras();
			Intent intent=new Intent();
			intent.putExtras(b);
			setResult(RESULT_OK,intent);
			checkpoints=null;
			finish();
		}
	}

	/**
	 * This keeps mapCenter current so that Add Checkpoint drops the new checkpoint where the
	 * camera points.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		mapCenter=position.target;
	}
}
