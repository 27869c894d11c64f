/*
 * Shows nearby race start points as markers on a Google map inside a fragment, and opens a race's
 * details when its info window is tapped. onCreateView resets the state, takes one GPS reading,
 * and finds the map. setUpMap then configures the map and draws races from the local database.
 * After that, camera moves of more than 1000 m between consecutive camera changes start a server
 * request through EatMyDirtAPI, and onEventComplete redraws from the database once it reports
 * "Ok". markersMap, races and the isGettingRaces and shouldGetRacesFromDB flags are shared by
 * these steps.
 */
package com.ixsarel.eatmydirt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventComplete;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NearbyMapActivity extends SherlockFragment implements GoogleMap.OnCameraChangeListener, IEventComplete{

	ArrayList<Race> races;
	/**
	 * Maps each race id, written as a string, to its marker; used to turn a tapped marker back
	 * into a race id and to skip fetches when the camera sits on a marker.
	 */
	HashMap<String,Marker> markersMap;
	GoogleMap mMap;
	View map;
	LatLng currentPosition;
	GPSTracker gps;
	ProgressDialog mDialog;
	/**
	 * shouldGetRacesFromDB becomes false when offline, so the races list loaded once in setUpMap
	 * is reused and no server fetch is started.
	 */
	boolean shouldGetMoreRaces,shouldGetRacesFromDB;
	/**
	 * True while a server request is outstanding; cleared in onEventComplete, which blocks
	 * overlapping requests.
	 */
	boolean isGettingRaces;
	CameraPosition oldPosition;
	/**
	 * Bounding box of the drawn start points, used once for the first zoom.
	 */
	LatLngBounds zoomBounds;
	boolean firstTime;
	DBManager dbManager;
	SharedPreferences sharedPrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v;
        // A view can have only one parent, so a view kept from an earlier onCreateView is detached
        // before being returned again.
        if (map != null) {
            ((ViewGroup) map.getParent()).removeView(map);
            v= map;
        }else{
        	v = inflater.inflate(R.layout.activity_nearby_map, container, false);
        	map = v;
        }
        
		// All state is reset each time the view is created, so markers from an earlier view are
		// forgotten.
		dbManager = new DBManager(getActivity());
		firstTime = true;
		oldPosition= null;
		markersMap = new HashMap<String,Marker>();
		isGettingRaces = false;
		shouldGetMoreRaces = true;
		shouldGetRacesFromDB = true;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		gps = new GPSTracker(getActivity());
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage("Load Tracks...");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		// Without a location the map is never set up and no camera listener is registered.
		if(gps.canGetLocation()){
			currentPosition = new LatLng(gps.getLatitude(),gps.getLongitude());
			getAndDisplayNearbyRaces();
		}else{
			gps.showSettingsAlert();
		}
		
		// GPS is stopped after this single reading, so currentPosition is not updated later.
		gps.stopUsingGPS();
		setMapTransparent((ViewGroup) v);
		
		new EatMyDirtAPI().logToServer(getActivity(), "Android_NearByMap", "", "", "");
        return v;
    }
	
	// Clears the background of map surfaces so they do not draw black over other views
	private  void setMapTransparent(ViewGroup group) {
	    int childCount = group.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        View child = group.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            // Walks every descendant depth-first, because the map's SurfaceView can be nested
	            // several levels down.
	            setMapTransparent((ViewGroup) child);
	        } else if (child instanceof SurfaceView) {
	            child.setBackgroundColor(Color.TRANSPARENT);
	        }
	    }
	}
	
	private void getAndDisplayNearbyRaces(){
			// The map is looked up only once, and setUpMap is skipped if getMap returns null.
			if (mMap == null) {
			    mMap =  ( (SupportMapFragment) getActivity().getSupportFragmentManager()
					        .findFragmentById(R.id.map_nearby_map)).getMap();
			    if (mMap != null) {
			        setUpMap();
			    }
			}
	}
	
	private void setUpMap() {
	     mMap.setMyLocationEnabled(true);
	     mMap.setOnCameraChangeListener(this);
	     mMap.animateCamera(CameraUpdateFactory.newLatLng(currentPosition));
	     
	     // Any value other than "satellite" or "terrain", including a missing preference, gives
	     // the hybrid map.
	     String mapPreference = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("mapPref", "hybrid");
			if(mapPreference.equals("satellite")){
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}else if(mapPreference.equals("terrain")){
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}else{
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
			
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker clickedMarker) {
            	// Linear search over the markers, because the map only hands back the Marker. The
            	// key was built as race.getId()+"", so Long.parseLong turns it back into the id.
            	Iterator<Map.Entry<String, Marker>> it = markersMap.entrySet().iterator();
            	
            	 while (it.hasNext()) {	             
            		 Map.Entry<String,Marker> pairs = it.next();
            		 Marker marker = pairs.getValue();
            		 
            		 if(marker.equals(clickedMarker)){
            			 Intent i = new Intent(getActivity(),RaceDetailActivity.class);
       				 	 i.putExtra("id", Long.parseLong(pairs.getKey()));
       				 	 startActivity(i);
       				 	 break;
            		 }
            	 }

            }
		});
	     
	     EatMyDirtAPI api = new EatMyDirtAPI();	
			
			// When offline, races are loaded here once, and flipping shouldGetRacesFromDB makes
			// later calls reuse this list.
			if(!api.isNetworkAvailable(getActivity().getApplicationContext())){
				shouldGetRacesFromDB = false;
				dbManager.open();
				String user_server_id =  sharedPrefs.getString("user_id", "");
            	User user = (User) dbManager.getObjectFromDB("User","server_id =" + user_server_id);
				// Keeps races with active 1 and pending 2 whose user_id is not the current user's
				// local id.
				races = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", "active = "+1 + " AND pending = "+2 + " AND user_id !="+user.getId());
				dbManager.close();
				if(races.size() == 0){
					Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_LONG).show();
				}else{
					getNearbyRacesFromDB();
					Toast.makeText(getActivity(), "No internet connection, could not update tracks", Toast.LENGTH_LONG).show();
				}
			}else{
				getNearbyRacesFromDB();
			}
	     
	     
	}
	
	public void getNearbyRacesFromDB(){
		dbManager.open();
		// The extremes start at the int limits, so the first race replaces them; one race at (10,
		// 20) gives a bounds box that is a single point.
		float minLatitude=Integer.MAX_VALUE;
		float maxLatitude=Integer.MIN_VALUE;
		float minLongitude=Integer.MAX_VALUE;
		float maxLongitude=Integer.MIN_VALUE;
		
		
		if(shouldGetRacesFromDB){
			String user_server_id =  sharedPrefs.getString("user_id", "");
        	User user = (User) dbManager.getObjectFromDB("User","server_id =" + user_server_id);
			races = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", "active = "+1 + " AND pending = "+2 + " AND user_id !="+user.getId());
		}
		// Removes every marker from the map before redrawing; markersMap is not cleared, and put
		// replaces the entry for each race id.
		mMap.clear();
		
		// With no races, zoomBounds keeps its earlier value, which is null at first, so the
		// first-time zoom does not happen.
		if(races.size() > 0){
		for(Race race : races){
					
					markersMap.put(race.getId()+"", mMap.addMarker(new MarkerOptions()
					 .position(new LatLng(race.getFirstLatitude(), race.getFirstLongitude()))
				    .title(race.getName())
				    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start))));
					
					
				 float lat = (float) race.getFirstLatitude();
		         float lon = (float) race.getFirstLongitude();
		         
		         maxLatitude = Math.max(lat, maxLatitude);
		         minLatitude = Math.min(lat, minLatitude);
		         maxLongitude = Math.max(lon, maxLongitude);
		         minLongitude = Math.min(lon, minLongitude);	
		}
				
				LatLng sw = new LatLng(minLatitude, minLongitude);
				LatLng ne = new LatLng(maxLatitude, maxLongitude);
				
				zoomBounds =  new LatLngBounds(sw,ne);
		}
		           	
    	          
		// Closes the dialog that getNewNearbyRaces showed before its request.
		mDialog.dismiss();
		dbManager.close();
	}
	
	public void getNewNearbyRaces(){
		
		
		 if(!isGettingRaces && shouldGetRacesFromDB){
		
		     	Iterator<Map.Entry<String, Marker>> it = markersMap.entrySet().iterator();
		     	boolean getRaces = true;
		     	
		     	 while (it.hasNext()) {
		     		 Map.Entry<String,Marker> pairs = it.next();
		     		 Marker marker = pairs.getValue();
		     		 
		     		 // oldPosition was already set to the new camera position by the caller. If
		     		 // the camera target exactly matches a marker position, such as when the
		     		 // camera centers on a marker, the fetch is skipped.
		     		 if(marker.getPosition().equals(oldPosition.target)){
		     			getRaces = false;
		     			break;
		     		 }
		     	 }
		     	 
		     	if(getRaces){
		     		mDialog.show();
		     		// Stays true until onEventComplete runs, so camera moves in between start no
		     		// new request.
		     		isGettingRaces = true;

					// The request is centered on the current camera target, not on the GPS
					// position.
					String latitude = mMap.getCameraPosition().target.latitude+"";
					String longitude = mMap.getCameraPosition().target.longitude+"";
					
					EatMyDirtAPI api = new EatMyDirtAPI();		
					api.execute(EventType.GET_NEARBY_MAP_RACES, latitude,longitude, "900000000",getActivity());
		     	 }
    	}
		
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
				       
				// The first camera change after bounds exist zooms to fit all start points with 60
				// px padding.
				if(firstTime && zoomBounds != null){
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(zoomBounds, 60));
					firstTime = false;
				}else if(oldPosition != null){		
					Location locA= new Location("network");
			   		locA.setLatitude(oldPosition.target.latitude);
			   		locA.setLongitude(oldPosition.target.longitude);

			   		Location locB = new Location("network");
			   		locB.setLatitude(position.target.latitude);
			   		locB.setLongitude(position.target.longitude);
			   		// Distance in meters between the previous and the current camera targets.
			   		float distance = locA.distanceTo(locB);
			 
			   		if(distance >  1000){
						oldPosition = position;
						getNewNearbyRaces();
					}
				}
	           oldPosition = position;
		
	}

	@Override
	public void onEventComplete(int event, Object object) {
		isGettingRaces = false;
		
		// On "Ok" the database is reread and the markers are redrawn, which also dismisses the
		// dialog; any other result only dismisses it and shows a toast.
		if(object.toString().equals("Ok")){
			getNearbyRacesFromDB();
		}else{
			mDialog.dismiss();
			Toast.makeText(getActivity(), "oops, something wrong when updating", Toast.LENGTH_LONG).show();
		}
		
	}

}
