/*
 * Runs every exchange with the race server on a background thread and mirrors the replies into the
 * local database through DBManager. A caller executes a new instance with an event code first and
 * then that event's arguments; doInBackground dispatches on the code to one server method, and
 * onPostExecute hands the result back on the UI thread to the activity or fragment that was passed
 * as the context. All requests go through connectToServer, which keeps the session cookie in the
 * default SharedPreferences, where the user id, device id and Facebook profile fields also live.
 * Each method opens and closes its own DBManager in the shared field, except
 * updatePendingRacesAndRunsOnServer, which needs one that is already open.
 */
package com.ixsarel.eatmydirt.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.ixsarel.eatmydirt.FragmentChangeActivity;
import com.ixsarel.eatmydirt.LeaderboardActivity;
import com.ixsarel.eatmydirt.LoginActivity;
import com.ixsarel.eatmydirt.MyRacesActivity;
import com.ixsarel.eatmydirt.NearbyActivity;
import com.ixsarel.eatmydirt.NearbyMapActivity;
import com.ixsarel.eatmydirt.RaceActivity;
import com.ixsarel.eatmydirt.RaceDetailActivity;
import com.ixsarel.eatmydirt.SaveRaceActivity;
import com.ixsarel.eatmydirt.model.Checkpoint;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Ghostpoint;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one event, because an AsyncTask executes only once; the fields below carry
 * that event's code and caller from doInBackground to onPostExecute. Most events yield a String,
 * but the upload events yield a list of name-value pairs or the ERROR string.
 */
public class EatMyDirtAPI extends AsyncTask<Object, String, Object> {	

	/**
	 * Upload states kept in a race's pending column: READY_TO_SERVER marks a local race waiting to
	 * be sent, PENDING is set when the server answers a sync upload with error code 8, and
	 * ON_SERVER marks a race that has a server id.
	 */
	public static final int RACE_READY_TO_SERVER=0;
	public static final int RACE_PENDING=1;
	public static final int RACE_ON_SERVER=2;
	
	/**
	 * Codes stored in a race's transport field and sent unchanged to the server as the transport
	 * form parameter.
	 */
	public static final int WALKING=1;//code for user transport
	public static final int BYCICLE=2;
	public static final int CAR=3;
	public static final int BOAT=4;
	public static final int PLANE=5;
	public static final int MOTO=6;
	public static final int CANOE=7;
	public static final int SKI=8;
	public static final int SAILBOAT=9;
	public static final int JEEP=10;
	
	/**
	 * Cap on the active races one user may own; during sync, races filed under the placeholder
	 * user are adopted only while the user's count stays below it, and the rest are deleted.
	 */
	public static final int MAX_RACES=10;
	
	/**
	 * Event code taken from params[0]; onPostExecute switches on it again to pick the callback.
	 */
	private int currentEventPosition;
	private Context currentContext;
	/**
	 * Holds the same object as currentContext, typed as Object so that onPostExecute can cast it
	 * to whichever activity the event expects.
	 */
	private Object currentEventActivity;
	
	/**
	 * Base address that every request path is appended to; the eatmydirt.server system property
	 * overrides the built-in default. Paths passed in do not start with a slash and, as used here,
	 * end with one.
	 */
	public static final String DEFAULT_URL = System.getProperty("eatmydirt.server", "http://203.0.113.10/");
	/**
	 * Sentinel strings compared with equals throughout; connectToServer returns ERROR on any
	 * failure, so a server body that reads exactly Error looks the same as a failure.
	 */
	public static final String ERROR = "Error";
	public static final String OK = "Ok";
	/**
	 * Returned by testLogin when the server already knows the Facebook account but the device id
	 * differs.
	 */
	public static final String LOGIN_SAME_ACCOUNT="SameAccount";
	/**
	 * Shared by all methods; most of them replace it with a fresh DBManager, so a method that
	 * calls another must reopen or reuse whatever instance the callee left behind.
	 */
	private DBManager dbManager;
	
	
	@Override
	protected Object doInBackground(Object... params) {
		// params[0] is always the event code. The other positions differ per event: the context
		// sits at index 1 for most events, at index 2 for REGISTER_AND_LOGIN, GET_RUNS and both
		// deactivations, and at index 4 for the nearby searches. A wrong layout fails with
		// ClassCastException on the background thread.
		this.currentEventPosition=(Integer) params[0];
		Object result=null;
		String lat,lon,radius;
		Long old_race_id;
		Long local_race_id;
		Long raceToDelete_id;
		Race raceToAdd;
		Race raceRunToAdd;
		Race raceToRate;
		int rateValue;
		// An unknown code leaves result null, and the matching switch in onPostExecute does
		// nothing for it.
		switch(currentEventPosition){
		case EventType.GET_NEARBY_RACES:
			// Latitude, longitude and radius arrive as Strings because they are pasted straight
			// into the URL path.
			lat = (String) params[1];
			lon = (String) params[2];
			radius = (String) params[3];
			this.currentContext=(Context) params[4];
			currentEventActivity = params[4];
			result = getNearbyRaces(lat,lon, radius, currentContext);
			break;
		case EventType.GET_LEADERBOARD:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			result = getLeaderboard(currentContext);
			break;
		case EventType.TEST_LOGIN:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			// A JSONException from parsing the logintest reply becomes ERROR, so the login screen
			// still receives a String.
			try {
				
				result = testLogin(currentContext);
				break;
			} catch (JSONException e) {
				result = ERROR;
			}
			break;
		case EventType.REGISTER_AND_LOGIN:
			boolean update = (Boolean) params[1];
			this.currentContext=(Context) params[2];
			currentEventActivity = params[2];
			result = registerAndLoginOnServer(update,currentContext);
			break;
		case EventType.GET_RUNS:
			this.currentContext=(Context) params[2];
			currentEventActivity = params[2];
			local_race_id =(Long) params[1];
			result = getRunsOfRace(local_race_id,currentContext);
			break;
		case EventType.DEACTIVATE_RACE:
			this.currentContext=(Context) params[2];
			currentEventActivity = params[2];
			raceToDelete_id = (Long) params[1];
			result = deactivateRaceOnServer(raceToDelete_id,currentContext);
			break;
		// Sends the same request as GET_NEARBY_RACES; only the callback in onPostExecute differs,
		// going to the map fragment instead of the list.
		case EventType.GET_NEARBY_MAP_RACES:
			lat = (String) params[1];
			lon = (String) params[2];
			radius = (String) params[3];
			currentContext = (Context) params[4];
			currentEventActivity = params[4];
			result = getNearbyRaces(lat, lon, radius, currentContext);
			break;
		case EventType.DEACTIVATE_OLD_RACE:
			this.currentContext=(Context) params[2];
			currentEventActivity = params[2];
			old_race_id = (Long) params[1];
			result = deactivateRaceOnServer(old_race_id,currentContext);
			break;
		case EventType.CREATE_RACE:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			Race myrace = (Race) params[2];
			@SuppressWarnings("unchecked")
			ArrayList<MarkerOptions> checkpoints = (ArrayList<MarkerOptions>)params[3];
			// createRace returns the new local row id as a Long, which is turned into a String for
			// SaveRaceActivity.
			result = createRace(currentContext, myrace, checkpoints).toString();
			break;
		case EventType.GET_RUNS_OF_USER:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			result = getRunsOfUser(currentContext);
			break;
		case EventType.ADD_RACE_TO_SERVER:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			raceToAdd = (Race) params[2];
			// Checkpoints and ghostpoints arrive already serialised as JSON array strings, in the
			// form built by createCheckpointStringfromArray and
			// createGhostpointStringFromArrayOfGhostpoints.
			String checkpointsString = (String) params[3];
			String ghostpointsString = (String) params[4];
			double topSpeed = (Double) params[5];
			result = addRaceToServer(raceToAdd,checkpointsString,ghostpointsString, topSpeed,currentContext);
			break;
		case EventType.ADD_RUN_TO_SERVER:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			raceRunToAdd = (Race) params[2];
			String ghostpointsRunString = (String) params[3];
			double topSpeedRun = (Double) params[4];
			result = addRunToServer(raceRunToAdd, ghostpointsRunString, topSpeedRun,currentContext);
			break;
		case EventType.RATE_RACE_ON_SERVER:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];		
			raceToRate = (Race)params[2];
			rateValue = (Integer)params[3];
			result = rateRaceOnServer(raceToRate,rateValue,currentContext);
			break;
		// Started by logToServer; the result is only printed when the task completes.
		case EventType.LOG_ON_SERVER:
			this.currentContext=(Context) params[1];
			currentEventActivity = params[1];
			@SuppressWarnings("unchecked")
			ArrayList<NameValuePair> qparams = (ArrayList<NameValuePair>)params[2];
			result = logRaceOnServer(qparams,currentContext);
			break;			
		}
		return result;
	}


	@Override
	protected void onPostExecute(Object object){
		// Runs on the UI thread. For events started from FragmentChangeActivity the callback goes
		// to its mContent fragment, cast to the class that issued the request, so mContent must
		// still be that fragment when the task finishes.
		switch(currentEventPosition){
		case EventType.GET_NEARBY_RACES:
			String nearbyResult = (String) object;
			((NearbyActivity)((FragmentChangeActivity) currentEventActivity).mContent).onEventComplete(currentEventPosition, nearbyResult);
			break;
		case EventType.GET_LEADERBOARD:
			String leaderboardResult = (String) object;
			((LeaderboardActivity)((FragmentChangeActivity) currentEventActivity).mContent).onEventComplete(currentEventPosition,leaderboardResult);
			break;
		case EventType.TEST_LOGIN:
			String loginResult = (String) object;
			((LoginActivity)currentEventActivity).onEventComplete(currentEventPosition,loginResult);
			break;
		case EventType.REGISTER_AND_LOGIN:
			String registerResult = (String) object;
			((LoginActivity)currentEventActivity).onEventComplete(currentEventPosition,registerResult);
			break;
		case EventType.GET_RUNS:
			String getRunsResult = (String) object;
			((RaceDetailActivity)currentEventActivity).onEventComplete(currentEventPosition,getRunsResult);
			break;
		case EventType.DEACTIVATE_RACE:
			String deactivateRaceResult = (String) object;
			((RaceDetailActivity)currentEventActivity).onEventRefreshComplete(currentEventPosition,deactivateRaceResult);
			break;
		case EventType.GET_NEARBY_MAP_RACES:
			String nearbyMapResult = (String)object;
			((NearbyMapActivity)((FragmentChangeActivity) currentEventActivity).mContent).onEventComplete(currentEventPosition, nearbyMapResult);
		break;
		case EventType.DEACTIVATE_OLD_RACE:
			String deactivateRaceResultFromRace = (String) object;
			((SaveRaceActivity)currentEventActivity).onEventRefreshComplete(currentEventPosition,deactivateRaceResultFromRace);
			break;
		case EventType.CREATE_RACE:
			String saveRaceResult = (String) object;
			((SaveRaceActivity)currentEventActivity).onEventRefreshComplete(currentEventPosition,saveRaceResult);
			break;
		case EventType.GET_RUNS_OF_USER:
			String getRunsUserResult = (String) object;
			((MyRacesActivity)((FragmentChangeActivity) currentEventActivity).mContent).onEventRefreshComplete(currentEventPosition,getRunsUserResult);
			break;
		// The upload events pass the raw Object on: a list of name-value pairs when the server
		// replied, or the ERROR string, and RaceActivity has to check which one it got.
		case EventType.ADD_RACE_TO_SERVER:
			((RaceActivity)currentEventActivity).onEventComplete(currentEventPosition,object);
			break;
		case EventType.ADD_RUN_TO_SERVER:
			((RaceActivity)currentEventActivity).onEventComplete(currentEventPosition, object);
			break;
		case EventType.RATE_RACE_ON_SERVER:
			((RaceActivity)currentEventActivity).onEventComplete(currentEventPosition,object);
			break;
		case EventType.LOG_ON_SERVER:
			System.out.println("log ok");
			break;
		}
	}
	
	
	
	
	/**
	 * Generic call to sever to connect to a specified URL
	 * @param urlAppend String with the whole path excluding the default URL of the server
	 * @param type the HTTP connection type "GET", "POST" or "PUT"
	 * @param sendSession selects if the command will be sent along with the session cookie
	 * @param nameValuePairs form parameters sent with a POST, can be null otherwise
	 * @return response String coming from server, or "Error"
	 */
	public String connectToServer(String urlAppend,String type,boolean sendSession,ArrayList<NameValuePair> nameValuePairs,Context context){
		// A user_id of "0" means no logged-in user; it decides whether a cookie from a GET reply
		// is saved.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String session_id = sharedPrefs.getString("session_id","");
		String user_id = sharedPrefs.getString("user_id", "0");
			
		// Stays Error if any step throws, since every branch swallows its exceptions.
		String response = "Error";
		// type is compared case-sensitively; anything other than GET or POST is sent as PUT.
		if(type.equals("GET")){
			HttpURLConnection connection = null;
			try{
				URL address;
		        
		        // The leaderboard path already carries its own query string, so appending
		        // ?format=json as well would add a second question mark.
		        if(urlAppend.indexOf("leaderboard")!=-1){
		        	address = new URL(DEFAULT_URL+urlAppend);
		        }
		        else{
			        address = new URL(DEFAULT_URL+urlAppend+"?format=json");
		        }
		  
	        	connection = (HttpURLConnection)address.openConnection();
	        	connection.setRequestMethod("GET");
	        	// Send session try to get reply. Answer if no session
	        	if(sendSession)
	        		connection.setRequestProperty("Cookie", session_id );
	        	// The cookie is sent as the whole stored Set-Cookie value, exactly as it was
	        	// received.
	        	connection.connect();
	        	BufferedReader buffer_reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
              
	        	// Get session, if any. If no session, no extra session info 
	        	if(connection.getHeaderField("Set-Cookie")!=null && (!user_id.equals("0"))){
	        		sharedPrefs.edit().putString("session_id",connection.getHeaderField("Set-Cookie")).commit();
	        	}
	        	// Only the first line of the body is read, so the server's JSON has to arrive on a
	        	// single line.
	        	response =buffer_reader.readLine();
	        }
	        catch(Exception e){
	        }
	        finally{
	        	if(connection != null)
	        		connection.disconnect();
	        }
		}
		 
		else if(type.equals("POST")){
			
			HttpClient httpclient = new DefaultHttpClient();
			// POST always appends ?format=json, and nameValuePairs must be non-null here because
			// it is wrapped in a form entity.
			HttpPost httppost = new HttpPost(DEFAULT_URL+urlAppend+"?format=json");
			if(sendSession)
				httppost.setHeader("Cookie",session_id);
			else
				httppost.removeHeaders("Cookie");
     		response="Error";
			try {		                   
	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse resp=httpclient.execute(httppost);
	                HttpEntity entity = resp.getEntity();
	                
	                //We must get the session from the cookie header's value
	                if(resp.getFirstHeader("Set-Cookie")!=null){
	                	session_id = resp.getFirstHeader("Set-Cookie").getValue();
	                	
	                	sharedPrefs.edit().putString("session_id",session_id).commit();
	                }
	                // The whole entity is read here, so multi-line bodies arrive intact.
	                response = EntityUtils.toString(entity);
	                
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        	System.out.println(e);
	        	response="Error";
	        }    
		}
		else{
			HttpURLConnection connection = null;
			try{
				URL address = new URL(DEFAULT_URL + urlAppend +"?format=json");
				connection = (HttpURLConnection)address.openConnection();
	        	// Nothing is written to the output stream, so the PUT carries an empty body; the
	        	// race deactivation is its only caller here.
	        	connection.setDoOutput(true);
	  
	        	connection.setRequestMethod("PUT");
	        	// Send session try to get reply. Answer if no session
	        	if(sendSession)
	        		connection.setRequestProperty("Cookie", session_id );
	        	connection.connect();
	        	BufferedReader buffer_reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        	// Get session, if any. If no session, no extra session info 
	        	session_id = connection.getHeaderField("Set-Cookie");
	        	
	        	if(session_id != null){
	        		sharedPrefs.edit().putString("session_id",session_id).commit();
	        	}
	        	response =buffer_reader.readLine();
	        	
	        }
	        catch(Exception e){
	        }
	        finally{
	        	if(connection != null)
	        		connection.disconnect();
	        }
		}
    	return response;
	}

	/**
	 * Calls server to retrieve nearby races
	 * @param latitude current latitude of user
	 * @param longitude current longitude of user
	 * @param radius radius for nearby search
	*/
	public String getNearbyRaces(String latitude,String longitude,String radius,Context context){
		// Opens the shared DBManager; every exit path below closes it before returning.
		dbManager = new DBManager(context);
		dbManager.open();
		User loggedUser;
		boolean existsRace;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String userServerId = sharedPrefs.getString("user_id", "0");
		// The logged user's local row is needed because its id decides which local runs and races
		// belong to the user.
		loggedUser = (User) dbManager.getObjectFromDB("User", "server_id ="+userServerId);
		
		String response = connectToServer("nearby/"+latitude+"/"+longitude+"/"+radius+"/",HttpMethod.GET.toString(),false,null, context);
		if(!response.equals(ERROR)){
			try {
				JSONObject jsonResponse =  new JSONObject(response);
				JSONArray result = new JSONArray(jsonResponse.getString("races_result"));
				ArrayList<Checkpoint> oldCheckpoints;
				ArrayList<Ghostpoint> oldGhostpoints;
				
				// Every local race is reconciled against this search result before new ones are
				// inserted; the loop below handles runs first, then the race itself.
				ArrayList<Race> oldRaces = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", "");
				boolean userRanTrack;
				
				//Delete Races not on the server anymore and runs of old races.
				for(int i=0; i<oldRaces.size();i++){
					// Runs by other users are deleted together with their ghostpoints, and the
					// flag records whether any local run belongs to the logged user.
					userRanTrack = false;
					ArrayList<Run> oldRuns = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "race_id = "+oldRaces.get(i).getId());
					oldRaces.get(i).setRuns(oldRuns);
					for(int j=0; j<oldRuns.size(); j++){	
						if(oldRuns.get(j).getUser_id() != loggedUser.getId()){
							oldGhostpoints = (ArrayList<Ghostpoint>) dbManager.getListOfObjectFromDB("Ghostpoint","run_id = "+oldRuns.get(j).getId());
							oldRuns.get(j).setGhostpoints(oldGhostpoints);
							for(int k=0; k<oldGhostpoints.size(); k++)
								dbManager.deleteFromDB("Ghostpoint", "_id =" + oldGhostpoints.get(k).getId());
							dbManager.deleteFromDB("Run", "_id =" + oldRuns.get(j).getId());
						}						
						else
							userRanTrack=true;
					}
					// For races the user never ran, existsRace stays true only when no result
					// carries the same server id and the user did not create the race; such a race
					// is then deleted with its checkpoints. Example: a race with server id 7 that
					// is missing from the result and was made by someone else is removed.
					if(!userRanTrack){
						existsRace = true;
						for(int m=0;m<result.length();m++){
							JSONObject resultInside = (JSONObject) result.get(m);
							if(resultInside.getInt("id") == oldRaces.get(i).getServer_id() || oldRaces.get(i).getUser_id()==loggedUser.getId()){
								existsRace = false;
								break;
							}
						}
						if(existsRace){
							oldCheckpoints = (ArrayList<Checkpoint>) dbManager.getListOfObjectFromDB("Checkpoint", "race_id = "+oldRaces.get(i).getId());
							oldRaces.get(i).setCheckpoints(oldCheckpoints);
							for(int n=0; n<oldCheckpoints.size(); n++){
								if(oldCheckpoints != null)
									dbManager.deleteFromDB("Checkpoint", "_id =" + oldCheckpoints.get(n).getId());
							}
							dbManager.deleteFromDB("Race", "_id =" + oldRaces.get(i).getId());
						}
						
					}
					else{
						// Races the user ran are kept; those created by others are marked active
						// only while the search still lists them, so the user's run history is not
						// lost when a race falls out of the search radius.
						if(oldRaces.get(i).getUser_id() != loggedUser.getId()){
							boolean active=false;
							for(int l=0;l<result.length();l++){
								JSONObject resultInside = (JSONObject) result.get(l);
								if(resultInside.getInt("id") == oldRaces.get(i).getServer_id()){
									active = true;
									break;
								}
							}
							oldRaces.get(i).setActive(active);
							dbManager.updateRaceInDB(oldRaces.get(i));
						}
					}
				}
				
				//Add new Races
				for (int i=0;i< result.length();i++) {
					// Get races from JSON object
					JSONObject jo = (JSONObject) result.get(i);
					
					// The creator is looked up by server id and built from the Facebook fields of
					// the reply when no local row exists.
					User user = new User();
					user.setServer_id(jo.getInt("user_id"));
					user.setFacebook_id(jo.getString("facebook_id"));
					user.setName(jo.getString("facebook_name"));

					User user1 = (User) dbManager.getOrCreateObject("User", "server_id = " + jo.getInt("user_id"), user);
					
					Race race = new Race();
					
					// Every listed race is recorded as already on the server, with its server id
					// as the lookup key.
					race.setServer_id(jo.getLong("id"));
					race.setUser_id(user1.getId());
					race.setName(jo.getString("name"));
					race.setDetail(jo.getString("description"));
					race.setTransport(jo.getInt("transport"));
					race.setDistance(jo.getInt("distance"));
					race.setActive(jo.getBoolean("active"));
					race.setRating(jo.getDouble("rate_value"));
					race.setRates_num(jo.getInt("rate_votes"));
					race.setPending(RACE_ON_SERVER);
					race.setRunners(jo.getInt("runs_distinct_users"));
					
					
					// origin is an array whose first element holds the start coordinates of the
					// race.
					JSONArray originA = (JSONArray)jo.get("origin");
					JSONObject origin = (JSONObject)originA.get(0);
					
					race.setFirstLatitude(origin.getDouble("lat"));
					race.setFirstLongitude(origin.getDouble("lon"));
					
					//set distance to first checkpoint
					
					final Location l1 = new Location(LocationManager.NETWORK_PROVIDER);
					l1.setLatitude(race.getFirstLatitude()); 
					l1.setLongitude(race.getFirstLongitude());
					
					final Location l2 = new Location(LocationManager.NETWORK_PROVIDER);
					l2.setLatitude(Double.parseDouble(latitude));
					l2.setLongitude(Double.parseDouble(longitude));
			
					// distanceTo gives metres from the race start to the search point, rounded to
					// an int; for example 1234.6 m is stored as 1235.
					final int firstToLastDistance = Math.round(l1.distanceTo(l2));
					race.setDistanceTo(firstToLastDistance);
					
					// The race is fetched or created with its server id as key, the same key the
					// reconciliation pass above compares against.
					dbManager.getOrCreateObject("Race", "server_id = " + jo.getInt("id"), race);
				}
				dbManager.close();
				return OK;
			}
			catch(Exception jsonException){
				dbManager.close();
				System.out.println(jsonException.toString());
			}
		}
		else{
			dbManager.close();
			System.out.println(response);
		}
		
		return ERROR;
	}
	
	/**
	 * Registers and logs in on the server with the stored facebook credentials.
	 * @param update boolean that determines additional calls, such as update data call.
	 * @return A string with the result code, "OK"= successful calls, "ERROR" otherwise
	 */
	public String registerAndLoginOnServer(boolean update,Context context){
	
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String facebookId = sharedPrefs.getString("facebook_id", null);
		String facebookName = sharedPrefs.getString("facebook_name", null);
		
		String returnValue;
		
		// Empty stored credentials mean nobody is signed in with Facebook, and the method reports
		// OK without contacting the server.
		if( facebookId.length()==0 || facebookName.length() == 0){
			returnValue=OK;	
		}
		else{
			// Order matters: sign-in stores user_id in preferences, and the login call reads it
			// back from there.
			String userSignResponse = signInOnServerWithFacebook(facebookId, facebookName, context);
			if(!userSignResponse.equals(ERROR)){
				String userServerId = sharedPrefs.getString("user_id", "0");
				String response = loginOnServer(userServerId,facebookId,facebookName,context);
				if(!response.equals(ERROR)){
					if(update){
						// With update, the user's created races and run history are refreshed
						// before the pending uploads are sent.
						String myRacesResponse = getMyRaces(context, userServerId);
						if(myRacesResponse.equals(OK)){
							myRacesResponse = getRunsOfUser(context);
							// getRunsOfUser leaves the field pointing at its own closed DBManager;
							// it is reopened here because updatePendingRacesAndRunsOnServer
							// expects an open one.
							dbManager.open();
							updatePendingRacesAndRunsOnServer(context);
							dbManager.close();
						}
						// When getMyRaces fails, its ERROR reaches this check directly; otherwise
						// the result of getRunsOfUser decides.
						if(!myRacesResponse.equals("Error"))
							returnValue = OK;
						else
							returnValue = ERROR;
					}
					else
						returnValue = OK;
				}
				else
					returnValue=ERROR;
			}
			else{
				// A failed sign-in clears the stored credentials and session.
				logoutFacebook(context);
				returnValue=ERROR;
			}
				
		}
			
		return returnValue;
	}
			
	/**
	 * It calls the server to test if the device is allready logged to another user or not. 
	 * @throws JSONException 
	 * @return A String code: OK, ERROR or LOGIN_SAME_ACCOUNT
	 */
	public String testLogin(Context context) throws JSONException{
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String facebookId = sharedPrefs.getString("facebook_id", null);
		String facebookName = sharedPrefs.getString("facebook_name", null);
		String appDeviceId = sharedPrefs.getString("device_app_id", null);
		String returnValue;
		
		// A missing Facebook id or device id logs out locally and fails without making a request.
		if( facebookId.length()==0 || appDeviceId.length() == 0){
			logoutFacebook(context);
			returnValue = ERROR;
		}
		else{
			// The server answers whether this device id matches the account and whether the
			// Facebook id is already known.
			String response = connectToServer("logintest/"+facebookId+"/"+appDeviceId+"/",HttpMethod.GET.toString(),false,null,context);
			if(!response.equals(ERROR)){
				JSONObject resultJSON = new JSONObject(response);
				// Three outcomes: an unknown device with an unknown Facebook id registers a new
				// account; an unknown device with a known id returns LOGIN_SAME_ACCOUNT for the
				// caller to handle; a matching device stores the returned user id and logs in with
				// it.
				if(resultJSON.getString("same_app_device_id").equals("false")){
					if(resultJSON.getString("facebook_id_exists").equals("false")){
						String loginAttempt = registerAndLoginOnServer(false, context);
						
						if(!loginAttempt.equals(ERROR))
							returnValue = OK;
						else
							returnValue = ERROR;
					}else
						returnValue = LOGIN_SAME_ACCOUNT;
				}
				else{			
					String user_id = resultJSON.getString("user_id");
					sharedPrefs.edit().putString("user_id", user_id).commit();
					response = loginOnServer(user_id,facebookId,facebookName,context);
					if(!response.equals(ERROR))
						returnValue=OK;
					else{
						// This code runs on the background thread, so the toast is posted to the
						// main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast toast = Toast.makeText(context, "Could not login", Toast.LENGTH_LONG);
								toast.show();
							}
						});
						returnValue = ERROR;
					}
				}
			}
			else
				returnValue = ERROR;
		}
		return returnValue;
	}
	
	/**
	 * Creates a new user on the server with facebook credentials and stores the returned user id
	 * @param facebookId String with user's facebook id
	 * @param facebookName String with user's facebook name
	 * @return Returns ERROR or OK
	 */
	public String signInOnServerWithFacebook(String facebookId, String facebookName, Context context)
	{	
		// Profile fields read from preferences may be null and are sent as they are.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String facebookUsername = sharedPrefs.getString("facebook_username", null);
		String facebookLocale = sharedPrefs.getString("facebook_locale", null);
		String facebookEmail = sharedPrefs.getString("facebook_email", null);
		String facebookGender = sharedPrefs.getString("facebook_gender", null);
		String device_app_id = sharedPrefs.getString("device_app_id", null);
		
		dbManager = new DBManager(context);
		dbManager.open();
		
		String returnValue;
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("facebook_id",facebookId));
		qparams.add(new BasicNameValuePair("facebook_name",facebookName));
		qparams.add(new BasicNameValuePair("app_device_id",device_app_id));
		qparams.add(new BasicNameValuePair("facebook_username",facebookUsername));
		qparams.add(new BasicNameValuePair("facebook_locale",facebookLocale));
		qparams.add(new BasicNameValuePair("facebook_email",facebookEmail));
		qparams.add(new BasicNameValuePair("facebook_gender",facebookGender));		
		
		// Sent without a session; the reply's Set-Cookie is stored by connectToServer and becomes
		// the session.
		String response = connectToServer("user/",HttpMethod.POST.toString(),false,qparams, context);
		
		
		if(response.equals(ERROR)){
			returnValue=ERROR;
			dbManager.close();
		}
		else{
			try{
				JSONObject jsonObject = new JSONObject(response);
				// races_user holds the new server user id, which is stored both in preferences and
				// as a local User row.
				String user_server_id = jsonObject.getString("races_user");
				sharedPrefs.edit().putString("user_id", user_server_id).commit();
				
				User user = new User();
				// parseInt throws on a non-numeric id, and the catch below turns that into ERROR.
				user.setServer_id(Integer.parseInt(user_server_id));
				user.setFacebook_id(facebookId);
				user.setName(facebookName);
				
				User user1 = (User) dbManager.getOrCreateObject("User", "server_id = " + user_server_id, user);
				
				if(user1!=null){
					returnValue = OK;
					dbManager.close();
				}
				else{
					returnValue = ERROR;
					dbManager.close();
				}
			}
			catch(Exception facebookUserErrors){
				returnValue = ERROR;
				dbManager.close();
			}
		}		
		return returnValue;
	}
	
	
	
	/**
	 * Logs into the server with the user id and device unique id.  
	 * @return A String code with result
	 */
	public String loginOnServer(String userServerId,String facebookId, String facebookName, Context context){
		dbManager = new DBManager(context);
		dbManager.open();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String device_app_id = sharedPrefs.getString("device_app_id", null);
		// first_login defaults to true, so a fresh install pulls the user's run history once, on
		// its first successful login.
		boolean isFirstLogin = sharedPrefs.getBoolean("first_login", true);
		String response="";
		String returnValue;
		
		// An empty user id or device id clears the Facebook credentials and fails.
		if(userServerId.length()==0 || device_app_id.length() == 0){
			dbManager.close();
			logoutFacebook(context);
			returnValue = ERROR;
		}
		else{
			// The login reply provides a message, the points awarded and the score, which are
			// saved to preferences for the screens to show.
			response = connectToServer("login/"+userServerId+"/"+device_app_id+"/",HttpMethod.GET.toString(), false, null, context);
			if(!response.equals(ERROR)){
				try{
					JSONObject resultServerLogin = new JSONObject(response);
					String loginMessage = resultServerLogin.getString("message");
					String loginPoints = resultServerLogin.getString("points");
					String score = resultServerLogin.getString("score");
					sharedPrefs.edit().putString("loginMessage",loginMessage).commit();
					sharedPrefs.edit().putString("loginPoints",loginPoints).commit();
					sharedPrefs.edit().putString("score",score).commit();
										
					User newUser = new User();
					newUser.setServer_id(Integer.parseInt(userServerId));
					newUser.setFacebook_id(facebookId);
					newUser.setName(facebookName);
					
					dbManager.getOrCreateObject("User", "server_id = " + userServerId, newUser);
					
					// dbManager is closed first because getRunsOfUser replaces the field with its
					// own instance and closes it; open then reopens that instance for the sync
					// step.
					if(isFirstLogin){
						dbManager.close();
						getRunsOfUser(context);
						sharedPrefs.edit().putBoolean("first_login", false).commit();
						dbManager.open();
					}
					// Every successful login also tries to upload races and runs that were
					// recorded while offline.
					updatePendingRacesAndRunsOnServer(context);
					dbManager.close();
					returnValue = OK;
					}
				catch(Exception parseJsonException){
					dbManager.close();
					returnValue = ERROR;
				}
			}
			else{
				dbManager.close();
				returnValue = ERROR;
			}
				
		}
		
		return returnValue;
		
	}
	
	/**
	 * Get the leaderboard with the best 20 runners 
	 * @return A String code with result
	 */
	public String getLeaderboard(Context context){
		String responseFromServer;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The session is sent only when a user id is stored, and only then are position and score
		// read from the reply.
		String user_server_id = sharedPrefs.getString("user_id", "0");
		
		if(!user_server_id.equals("0"))
			responseFromServer = connectToServer("globalleaderboard/?nresults=20&format=json",HttpMethod.GET.toString(), true, null,context);
		else
			responseFromServer = connectToServer("globalleaderboard/?nresults=20&format=json",HttpMethod.GET.toString(), false, null,context);
		String returnValue;
		if(!responseFromServer.equals(ERROR)){
			try {
				dbManager = new DBManager(context);
				dbManager.open();
				JSONObject response = new JSONObject(responseFromServer);
				// The users array sits under the key races users, with a space.
				JSONArray result = new JSONArray(response.getString("races users"));
				
				if(!user_server_id.equals("0")){
					sharedPrefs.edit().putString("position", response.getString("position")).commit();
					sharedPrefs.edit().putString("score", response.getString("score")).commit();
				}
				
				try{
					for (int i=0;i< result.length();i++) {	
						// Get users from JSON object
						JSONObject jo = (JSONObject) result.get(i);
						
						User user = new User();
						user.setServer_id(jo.getInt("id"));
						user.setFacebook_id(jo.getString("facebook_id"));
						user.setName(jo.getString("facebook_name"));
						
						// The score is applied to whichever User comes back from the lookup and
						// then written to the database.
						User user1 = (User) dbManager.getOrCreateObject("User", "server_id = " + jo.getInt("id"), user);
						user1.setScore(jo.getInt("score"));
						
						dbManager.updateUserInDB(user1);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					dbManager.close();
					return ERROR;
				}
				dbManager.close();
				returnValue = OK;
			} catch (Exception jsonException) {
				System.out.println(responseFromServer);
				dbManager.close();
				returnValue = ERROR;
			}
		}
		else
			returnValue=ERROR;
		return returnValue;
	}
	
	/**
	 * List all races created by the user 
	 * @return A String code with result
	 */
	public String getMyRaces(Context context,String user_server_id){
		// Fetches the races created by the given user, sending the session cookie.
		String responseFromServer = connectToServer("user/"+user_server_id+"/racescreated/",HttpMethod.GET.toString(), true, null, context);
		String returnValue;
		if(!responseFromServer.equals(ERROR)){
			try {
				dbManager = new DBManager(context);
				dbManager.open();
				JSONObject response = new JSONObject(responseFromServer);
				JSONArray result = new JSONArray(response.getString("races_result"));
				JSONObject userData = new JSONObject(response.getString("user"));
				
				User user = new User();
				user.setServer_id(userData.getInt("id"));
				user.setFacebook_id(userData.getString("facebook_id"));
				user.setName(userData.getString("facebook_name"));
				user.setScore(userData.getInt("score"));
				
				// The score is set again on the returned row, since that row may not be the object
				// built above.
				User user1 = (User) dbManager.getOrCreateObject("User", "server_id = " + user_server_id, user);
				user1.setScore(userData.getInt("score"));
				// Local state for this user is rebuilt from scratch: the user's runs, then every
				// race the user created with its ghostpoints, checkpoints and runs, are deleted
				// before the reply is inserted.
				dbManager.deleteFromDB("Run", "user_id ="+user1.getId());
				
				ArrayList<Race> oldRaces = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", "user_id = " + user1.getId());
				for(Race oldRace:oldRaces){
					ArrayList<Run> oldRuns = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "race_id = "+oldRace.getId());
					for(Run oldRun: oldRuns){
						dbManager.deleteFromDB("Ghostpoint", "run_id = "+oldRun.getId());
					}
					dbManager.deleteFromDB("Checkpoint", "race_id ="+oldRace.getId());
					dbManager.deleteFromDB("Run", "race_id ="+oldRace.getId());
					dbManager.deleteFromDB("Race", "_id ="+oldRace.getId());
				}
				
				dbManager.updateUserInDB(user1);
				
				try{
					for (int i=0;i< result.length();i++) {
						// Get races from JSON object
						JSONObject jo = (JSONObject) result.get(i);
						
						Race race = new Race();
						race.setName(jo.getString("name"));
						race.setDetail(jo.getString("description"));
						race.setTransport(jo.getInt("transport"));
						race.setDistance(jo.getInt("distance"));
						race.setActive(jo.getBoolean("active"));
						race.setRating(jo.getDouble("rate_value"));
						race.setRates_num(jo.getInt("rate_votes"));
						race.setServer_id(jo.getLong("id"));
						race.setUser_id(user1.getId());
						race.setRunners(jo.getInt("runs_distinct_users"));
						race.setPending(RACE_ON_SERVER);
						
						JSONArray originA = (JSONArray)jo.get("origin");
						JSONObject origin = (JSONObject)originA.get(0);
						
						race.setFirstLatitude(origin.getDouble("lat"));
						race.setFirstLongitude(origin.getDouble("lon"));
						
						// Only active races are stored, so deactivated ones disappear locally
						// after this refresh.
						if(race.getActive())
							dbManager.getOrCreateObject("Race", "server_id = " + jo.getInt("id"), race);
					}
				}
				catch(Exception jso){
					jso.printStackTrace();
					dbManager.close();
					return ERROR;
				}
				dbManager.close();
				returnValue = OK;
			} catch (Exception jsonException) {
				System.out.println(responseFromServer);
				dbManager.close();
				returnValue = ERROR;
			}
		}
		else
			returnValue=ERROR;
		return returnValue;
	}
	
	/**
	 * Creates a race and checkpoints locally, before sending to server
	 * @param context the context of the activity
	 * @param newrace the new race object with all information and pending flag
	 * @param checkpoints the list of checkpoints of the new race
	 * @return local id of the created race
	 */
	public Long createRace(Context context, Race newrace, ArrayList<MarkerOptions> checkpoints){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user_server_id = sharedPrefs.getString("user_id", "0");
		String session_id = sharedPrefs.getString("session_id", "");
		
		dbManager = new DBManager(context);
		dbManager.open();
		
		// Server id 0 marks a race that exists only locally; deactivateRaceOnServer relies on it
		// to skip the server.
		newrace.setServer_id(0);
		
		User user_pending = null;
		
		// Without a session the race is filed under a User row for the stored id, created with a
		// placeholder name when absent; after logout that id is 0, which is the placeholder owner
		// that updatePendingRacesAndRunsOnServer later adopts races from.
		if(session_id.length()==0){
			user_pending = new User();
			user_pending.setServer_id(Integer.parseInt(user_server_id));
			user_pending.setName("Unknown user");
			user_pending.setFacebook_id("");
			user_pending = (User) dbManager.getOrCreateObject("User", "server_id =" + user_server_id, user_pending);
		}
		else
			user_pending = (User) dbManager.getObjectFromDB("User", "server_id =" + user_server_id);

		newrace.setUser_id(user_pending.getId());
		Race race_pending = dbManager.createRace(newrace);
		
		for(MarkerOptions mo:checkpoints){
			Checkpoint c= new Checkpoint();
			c.setLatitude(mo.getPosition().latitude);
			c.setLongitude(mo.getPosition().longitude);
			// Positions start at 1 in list order; indexOf returns the first match, so the same
			// MarkerOptions instance listed twice would get the first position both times.
			c.setPosition(checkpoints.indexOf(mo)+1);
			c.setRace_id(race_pending.getId());
			dbManager.createCheckpoint(c);
		}
		dbManager.close();
				
		// Returns the local row id, not a server id.
		return race_pending.getId();
	}
	
	/**
	 * Lists all runs of the user 
	 * @return A String code with result
	 */
	public String getRunsOfUser(Context context){
		dbManager = new DBManager(context);
		dbManager.open();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user_server_id = sharedPrefs.getString("user_id", "0");
		// There is no check for ERROR here: that string fails JSON parsing, and the catch returns
		// ERROR.
		String responseFromServer = connectToServer("user/"+user_server_id+"/racesrun/",HttpMethod.GET.toString(), true, null, context);
		
		try {
			JSONObject response = new JSONObject(responseFromServer);
			// runs, positions and origin are parallel arrays, so entry i of positions and of
			// origin belongs to run i.
			JSONArray runsResult = new JSONArray(response.getString("runs"));
			JSONArray positions = new JSONArray(response.getString("positions"));
			JSONArray origins = new JSONArray(response.getString("origin"));
			
			// Needs a local User row for the stored id; all of the user's runs and their
			// ghostpoints are cleared before the reply is inserted.
			User me = (User) dbManager.getObjectFromDB("User", "server_id = " + user_server_id);
			ArrayList<Run> oldRuns = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "user_id = "+me.getId());
			for(Run oldRun: oldRuns){
				dbManager.deleteFromDB("Ghostpoint", "run_id = "+oldRun.getId());
			}
			dbManager.deleteFromDB("Run", "user_id ="+me.getId());
			System.out.println("number of races/runs: "+runsResult.length());
			try{	
				for (int i=0;i< runsResult.length();i++) {
					JSONObject joRun = runsResult.getJSONObject(i);
					
					JSONObject joRace = (JSONObject)joRun.get("race");
					// Runs on inactive races are skipped entirely, race and run alike.
					if(joRace.getBoolean("active")){
						JSONObject joCreator = joRace.getJSONObject("races_user");
						
						User creator = new User();
						creator.setName(joCreator.getString("facebook_name"));
						creator.setServer_id((int)joCreator.getLong("id"));
						creator.setFacebook_id(joCreator.getString("facebook_id"));
						
						User creator1 = (User) dbManager.getOrCreateObject("User", "server_id = " +creator.getServer_id(), creator);
						
						Race race = new Race();
				
						race.setName(joRace.getString("name"));
						// The id is read as a string and then parsed, so it works whether the
						// reply gives it as a number or as a quoted string.
						race.setServer_id(Long.parseLong(joRace.getString("id")));
						race.setDetail(joRace.getString("description"));
						// The int cast truncates best_distance, so 1520.9 is stored as 1520.
						race.setDistance((int) joRace.getDouble("best_distance"));
						race.setRating(joRace.getDouble("rate_value"));
						race.setRates_num(joRace.getInt("rate_votes"));
						race.setTransport(joRace.getInt("transport"));
						race.setActive(true);
						
						JSONObject origin = origins.getJSONObject(i);
						race.setFirstLatitude(origin.getDouble("lat"));
						race.setFirstLongitude(origin.getDouble("lon"));
						race.setUser_id(creator1.getId());
						// The runner count is the creator's myraces_newrunners plus one.
						race.setRunners(joCreator.getInt("myraces_newrunners")+1);
						race.setPending(RACE_ON_SERVER);
						race.setFirstLatitude(origin.getDouble("lat"));
						race.setFirstLongitude(origin.getDouble("lon"));
						
						// The race row found or created for this server id supplies the local race
						// id that the run points to.
						Race orCreateObject = (Race) dbManager.getOrCreateObject("Race", "server_id = " +race.getServer_id(), race);
								
						JSONObject joRunner = joRun.getJSONObject("races_user");
					
						User runner = new User();
						runner.setName(joRunner.getString("facebook_name"));
						runner.setServer_id((int)joRunner.getLong("id"));
						runner.setFacebook_id(joRunner.getString("facebook_id"));
						
						User runner1 = (User)dbManager.getOrCreateObject("User", "server_id = "+runner.getServer_id(), runner);
					
						Run run = new Run();
						run.setTime(joRun.getString("time"));
						run.setServer_id(joRun.getInt("id"));
						run.setSpeed(joRun.getDouble("top_speed"));
						run.setPending(false);
						run.setUser_id(runner1.getId());
						run.setRace_id(orCreateObject.getId());
						
						int joPosition = positions.getInt(i);
						run.setPosition(joPosition);
						
						dbManager.createRun(run);
					
					}
				}
			}
			catch(Exception e)
			{
				dbManager.close();
				e.printStackTrace();
				return ERROR;
			}
			
		} catch (Exception jsonException) {
			dbManager.close();
		
			jsonException.printStackTrace();
			return ERROR;
		}
		dbManager.close();
		return OK;
		
	}
	
	/**
	 * Lists all runs for a current race 
	 * @return A String code with result
	 */
	public String getRunsOfRace(Long local_race_id, Context context){
		dbManager = new DBManager(context);
		dbManager.open();
		// The local race must exist, because its server id selects the server resource.
		Race race = (Race) dbManager.getObjectFromDB("Race", "_id ="+ local_race_id);
		String responseFromServer = connectToServer("race/" + race.getServer_id() + "/",HttpMethod.GET.toString(), true, null, context);

		if(!responseFromServer.equals(ERROR)){
			try {
				JSONObject response = new JSONObject(responseFromServer);
				JSONArray ghosts = new JSONArray(response.getString("ghost"));
				JSONArray runs = new JSONArray(response.getString("runs"));
				JSONArray checkpoints = new JSONArray(response.getString("checkpoints"));
				
				// This race's runs, ghostpoints and checkpoints are replaced wholesale by the
				// reply.
				ArrayList<Run> oldRuns = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "race_id = "+local_race_id);
				for(Run oldRun: oldRuns){
					dbManager.deleteFromDB("Ghostpoint", "run_id = "+oldRun.getId());
				}
				dbManager.deleteFromDB("Run", "race_id ="+local_race_id);
				dbManager.deleteFromDB("Checkpoint", "race_id ="+local_race_id);
				
				try{
					for (int i=0;i< runs.length();i++) {
						JSONObject joRun = (JSONObject) runs.get(i);
						User runner = new User();
						runner.setName(joRun.getString("facebook_name"));
						runner.setServer_id((int)joRun.getLong("races_user_id"));
						runner.setFacebook_id(joRun.getString("facebook_id"));
						
						User runner1 = (User)dbManager.getOrCreateObject("User", "server_id = "+joRun.getLong("races_user_id"), runner);
						
						Run run = new Run();
						run.setTime(joRun.getString("time"));
						run.setServer_id(joRun.getInt("id"));
						run.setSpeed(joRun.getDouble("top_speed"));
						run.setPending(false);
						// The position comes from reply order, so the server has to list runs best
						// first; the third entry, for example, is stored as position 3.
						run.setPosition(i+1);
						run.setUser_id(runner1.getId());
						run.setRace_id(local_race_id);
						
						run = dbManager.createRun(run);
						
						// The response's ghost is the best run's, which comes first
						for(int j=0;i==0 && j<ghosts.length();j++){
							JSONObject joGhost = (JSONObject) ghosts.get(j);
						
							Ghostpoint gp = new Ghostpoint();
							gp.setHeading((float)joGhost.getDouble("heading"));
							gp.setLatitude(joGhost.getDouble("lat"));
							gp.setLongitude(joGhost.getDouble("lon"));
							gp.setSpeed((float)joGhost.getDouble("speed"));
							gp.setTime(joGhost.getString("time"));
							gp.setRun_id(run.getId());
							
							dbManager.createGhostpoint(gp);
						}
					}
					
					// The race's rating and distinct runner count are refreshed from the same
					// reply.
					race.setRating(response.getDouble("rate_value"));
					race.setRunners(response.getInt("runs_num_distinct_users"));
					dbManager.updateRaceInDB(race);
					
					for(int i=0;i< checkpoints.length();i++){
						JSONObject joCheckpoint = (JSONObject) checkpoints.get(i);
						Checkpoint cp = new Checkpoint();
						cp.setLatitude(joCheckpoint.getDouble("lat"));
						cp.setLongitude(joCheckpoint.getDouble("lon"));
						// Checkpoint positions follow reply order, starting at 1.
						cp.setPosition(i+1);
						cp.setRace_id(local_race_id);
						dbManager.createCheckpoint(cp);
					}
				}
				catch(Exception e)
				{
					dbManager.close();
					return ERROR;
				}
			} catch (Exception jsonException) {
				dbManager.close();
				return ERROR;
			}
		}
		dbManager.close();
		return OK;	
	}
	
	/**
	 * Deactivates a race on server
	 * @param local_race_id the local id of the race to deactivate
	 * @return A String code with result
	 */
	public String deactivateRaceOnServer(Long local_race_id, Context context){		
		dbManager = new DBManager(context);
		dbManager.open();
		Race race = (Race) dbManager.getObjectFromDB("Race", "_id ="+ local_race_id);
		// A race that was never uploaded (server id 0) is only deleted locally; an uploaded one is
		// deleted locally only after the server accepts the PUT.
		if(race.getServer_id()!=0){
			String responseFromServer = connectToServer("race/" + race.getServer_id() + "/deactivate/","PUT", true, null, context);
			if(!responseFromServer.equals(ERROR)){
				try{
					//Delete deactivated race with its checkpoints, runs and ghostpoints
					
					ArrayList<Run> runs = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "race_id = "+local_race_id);
					// Ghostpoints go first because they are found through the runs, which are
					// deleted afterwards.
					for(Run run:runs)
						dbManager.deleteFromDB("Ghostpoint", "run_id = "+run.getId());
					
					dbManager.deleteFromDB("Checkpoint", "race_id ="+local_race_id);
					dbManager.deleteFromDB("Run", "race_id ="+local_race_id);
					dbManager.deleteFromDB("Race", "_id ="+local_race_id);	
				}
				catch(Exception e){
					dbManager.close();
					return ERROR;
				}
			}
			else{
				dbManager.close();
				return ERROR;
			}
		}
		else{
			ArrayList<Run> runs = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "race_id = "+local_race_id);
			for(Run run:runs)
				dbManager.deleteFromDB("Ghostpoint", "run_id = "+run.getId());
			
			dbManager.deleteFromDB("Checkpoint", "race_id ="+local_race_id);
			dbManager.deleteFromDB("Run", "race_id ="+local_race_id);		
			dbManager.deleteFromDB("Race", "_id ="+local_race_id);
		}
	
		dbManager.close();
		return OK;
	}
	

	/**
	 * Logs out user of facebook by clearing the stored credentials and session
	 */
	public void logoutFacebook(Context context){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().putString("facebook_id", "").commit();
		sharedPrefs.edit().putString("facebook_name", "").commit();
		// user_id goes back to "0", the value the other methods treat as no user, and the emptied
		// session makes isLoggedIn return false.
		sharedPrefs.edit().putString("user_id", "0").commit();
		sharedPrefs.edit().putString("session_id", "").commit();
		sharedPrefs.edit().putString("score", "").commit();
		sharedPrefs.edit().putString("authtoken", "").commit();
		sharedPrefs.edit().putString("expires_in", "").commit();
	}
	
	/**
	 * checks if a server session is stored or not  
	 * @return true if connected, false if not
	 */
	public boolean isLoggedIn(Context context){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String session_id = sharedPrefs.getString("session_id","");
		// Only the stored cookie is checked; the server is not asked.
		if(session_id.length() == 0)
			return false;
		return true;
	}
	
	/*
	 *  Checks for any internet connectivity (wifi or cellular data) 
	 */
	public boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Only checks that the platform reports an active network.
	    return activeNetworkInfo != null;
	}
	
	@SuppressLint("DefaultLocale")
	public static String metersToSelectedMetric(float meters, String metrics){
		String distance = new String();
		// Any metrics value other than "km" or "miles" returns an empty string. For km, 850 gives
		// "850 m" and 2500 gives "2.5 km". String.format uses the device locale, so the decimal
		// mark may be a comma.
		if(metrics.equals("km")){
			if(meters < 1000)
				distance = String.format("%.0f m", meters);
			else if(meters < 10000000)
				distance = String.format("%.1f km", meters/1000);
			else
				distance = String.format("%.0f km", meters/1000);
		}
		if(metrics.equals("miles")){
			// 1000 m is 0.621 mi, which is below 1, so it is shown in feet: 0.621 × 5280 gives
			// "3281 ft"; 5000 m gives "3.1 mi".
			double miles = (meters*0.000621371192);//MILES
			if(miles < 1)
				distance = String.format("%.0f ft", miles*5280);
			else if(miles < 10000)
				distance = String.format("%.1f mi", miles);
			else
				distance = String.format("%.0f mi", miles);
		}
		
		return distance;
		
	}
	
	/**
	 * Uploads a finished race, with its route and one run, in a single POST; the reply becomes a
	 * list of pairs, or the ERROR string when the request or parsing fails.
	 */
	public Object addRaceToServer(Race race, String checkpointsString, String ghostpointsString, double topSpeed, Context context) {
		
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();	
		qparams.add(new BasicNameValuePair("name",race.getName()));
		qparams.add(new BasicNameValuePair("description",race.getDetail()));
		qparams.add(new BasicNameValuePair("transport",""+race.getTransport()));
		qparams.add(new BasicNameValuePair("checkpoints",checkpointsString));
		qparams.add(new BasicNameValuePair("ghost_geometry",ghostpointsString));
		qparams.add(new BasicNameValuePair("top_speed",""+topSpeed));
		
		
		String responseFromServer = connectToServer("race/",HttpMethod.POST.toString(), true, qparams,context);
		Object returnValue;
		if(!responseFromServer.equals(ERROR)){
		 
			ArrayList<NameValuePair> sendBackToObject = new ArrayList<NameValuePair>();
			returnValue = sendBackToObject;
			try {
				JSONObject jo = new JSONObject(responseFromServer);
				
				
				try{
					// getString throws when error_code is absent, and that exception selects the
					// success branch, which adds race_id, run_position and score in that order;
					// updatePendingRacesAndRunsOnServer reads them by index.
					String error = jo.getString("error_code");
					sendBackToObject.add(new BasicNameValuePair("error_code",error));
				}catch(Exception e){
					sendBackToObject.add(new BasicNameValuePair("race_id",jo.getString("race_id")));
					sendBackToObject.add(new BasicNameValuePair("run_position",jo.getString("position")));
					sendBackToObject.add(new BasicNameValuePair("score",jo.getString("run_score")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// If a success key is missing as well, the JSONException thrown inside the inner
				// catch ends up here as ERROR.
				returnValue = ERROR;
			}
		}
		else{
			System.out.println("error add race to server");
			returnValue = ERROR;
		}
		return returnValue;
	}
	
	/**
	 * Uploads one run of an existing race, identified by the race's server id; on success the
	 * pairs are run_position and then score.
	 */
	public Object addRunToServer(Race race, String ghostpointsString, double topSpeed, Context context) {
		
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// The sync step queues runs here only when their race is already on the server, so the
		// race has a real server id.
		qparams.add(new BasicNameValuePair("race",""+ race.getServer_id()));
		qparams.add(new BasicNameValuePair("ghost_geometry",ghostpointsString));
		qparams.add(new BasicNameValuePair("top_speed",""+topSpeed));
		
		String responseFromServer = connectToServer("run/", HttpMethod.POST.toString(), true, qparams,context);
		System.out.println("SERVER RESPONDED RUN "+responseFromServer);
		Object returnValue;
				
		if(!responseFromServer.equals(ERROR)){
			 
			ArrayList<NameValuePair> sendBackToObject = new ArrayList<NameValuePair>();
			returnValue = sendBackToObject;
			
			try {
				JSONObject jo = new JSONObject(responseFromServer);
				
				try{
					String error = jo.getString("error_code");
					sendBackToObject.add(new BasicNameValuePair("error_code",error));
				}catch(Exception e){
					sendBackToObject.add(new BasicNameValuePair("run_position",jo.getString("position")));
					sendBackToObject.add(new BasicNameValuePair("score",jo.getString("run_score")));
				}
			} catch (Exception e) {
				returnValue = ERROR;
			}
		}	
		else
			returnValue = ERROR;
		return returnValue;
	}
	
	/**
	 * Posts a rating for the race's server id and returns the raw reply or ERROR; the sync step
	 * rates every race it uploads 3.
	 */
	public Object rateRaceOnServer(Race race, int rateValue, Context context){
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("race",""+ race.getServer_id()));
		qparams.add(new BasicNameValuePair("value",""+rateValue));
		String responseFromServer = connectToServer("rate/", HttpMethod.POST.toString(), true, qparams,context);
		
		if(responseFromServer.equals(ERROR))
			responseFromServer = ERROR;
		
		return responseFromServer;
	}
		
	/**
	 * Sends the locally stored pending races and runs to the server.
	 * Expects dbManager to be open.
	 */
	public Object updatePendingRacesAndRunsOnServer(Context context){
		// Run and ghostpoint times are compared by parsing them as HH:mm:ss.SSS, so for runs the
		// smallest time sorts first and ghostpoints fall into time order.
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user_id = sharedPrefs.getString("user_id", "0");
		
		// The placeholder user with server id 0 owns races recorded while logged out, and it is
		// created if missing.
		User userLogout=new User();
		userLogout.setServer_id(0);
		userLogout.setName("Unknown");
		userLogout.setFacebook_id("0");
		
		User user = (User) dbManager.getObjectFromDB("User", "server_id = "+user_id);
		User userLogout1 = (User) dbManager.getOrCreateObject("User", "server_id = 0", userLogout);
		
		// Races come from two sources: the user's own ready races, and any active race under the
		// placeholder that is not yet on the server.
		ArrayList<Race> userReadyToServerRace = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", " pending = "+ RACE_READY_TO_SERVER+" AND active = 1 AND user_id = "+ user.getId());
		ArrayList<Race> otherPendingRaces = (ArrayList<Race>) dbManager.getListOfObjectFromDB("Race", " pending != "+ RACE_ON_SERVER+" AND active = 1 AND user_id = "+ userLogout1.getId());
		ArrayList<Race> pendingRaces = new ArrayList<Race>();

		for(Race race:userReadyToServerRace){
			pendingRaces.add(race);
		}
		
		// All of the user's active races count toward MAX_RACES before adoption; for example, with
		// 8 owned and 4 placeholder races, two are adopted and the other two are deleted with
		// their runs, ghostpoints and checkpoints.
		int nUserRaces = ((ArrayList<Race>) dbManager.getListOfObjectFromDB("Race","active = 1 AND user_id = "+ user.getId())).size();
		
		for(Race race: otherPendingRaces){
			// Reloads the race together with the user, runs, ghostpoints and checkpoints that the
			// adoption and deletion below walk through.
			race = dbManager.getAllInformationOfRace(race.getId());
			if(nUserRaces<MAX_RACES){
				if(race.getUser().getServer_id()==0){
					nUserRaces++;
					race.setUser_id(user.getId());
					if(race.getRuns() != null){
						for(Run run:race.getRuns()){
							run.setUser_id(user.getId());
							dbManager.updateRunInDB(run);
						}
					}
					dbManager.updateRaceInDB(race);
				}
				// Adopted races in state PENDING are reassigned to the user but not uploaded now.
				if(race.getPending()==RACE_READY_TO_SERVER){
					pendingRaces.add(race);
				}
			}
			else{
				for(Run run:race.getRuns()){
					for(Ghostpoint ghostpoint:run.getGhostpoints()){
						dbManager.deleteFromDB("Ghostpoint", "_id =" + ghostpoint.getId());
					}
					dbManager.deleteFromDB("Run", "_id =" + run.getId());
				}
				for(Checkpoint checkpoint:race.getCheckpoints()){
					dbManager.deleteFromDB("Checkpoint", "_id = "+checkpoint.getId());
				}
				dbManager.deleteFromDB("Race", "_id = "+ race.getId());
			}
		}
		
		// Pending runs are sent on their own only when their race is already on the server; the
		// first run of an unsent race goes up with the race upload instead.
		ArrayList<Run> pendingRunsFromDB = (ArrayList<Run>) dbManager.getListOfObjectFromDB("Run", "pending = 1 AND user_id = " + user.getId());
		ArrayList<Run> pendingRuns = new ArrayList<Run>();
		for(Run run:pendingRunsFromDB){
			Race pendingRace = ((Race) dbManager.getObjectFromDB("Race", "_id = "+ run.getRace_id()));
			if(pendingRace.getPending()==RACE_ON_SERVER){
				pendingRuns.add(run);
			}
		}
		
		// These counters only drive the Ok console messages.
		int racesSyncing=pendingRaces.size();
		int runsSyncing = pendingRuns.size();
		
		Object result;
		for(Race race:pendingRaces){
			race = dbManager.getAllInformationOfRace(race.getId());
			
			ArrayList<Run> tempRuns = race.getRuns();
			Collections.sort(tempRuns, new Comparator<Run>() {
			    @Override
			    public int compare(Run lhs, Run rhs) {
			    	Date dateRun1 = null;
			    	Date dateRun2 = null;
			    	try {
						dateRun1 = sdf.parse(lhs.getTime());
						dateRun2 = sdf.parse(rhs.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
			        return dateRun1.compareTo(dateRun2);
			    }
			});
			ArrayList<Run> runs = new ArrayList<Run>();
			// Only the run with the smallest time is uploaded with the race, and its ghostpoints
			// form the ghost_geometry, so every pending race needs at least one run.
			runs.add(tempRuns.get(0));

			ArrayList<Ghostpoint> runGhostpoints = runs.get(0).getGhostpoints();
			Collections.sort(runGhostpoints, new Comparator<Ghostpoint>() {
			    @Override
			    public int compare(Ghostpoint lhs, Ghostpoint rhs) {
			    	Date dateGhost1 = null;
			    	Date dateGhost2 = null;
			    	try {
			    		dateGhost1 = sdf.parse(lhs.getTime());
						dateGhost2 = sdf.parse(rhs.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
			        return dateGhost1.compareTo(dateGhost2);
			    }
			});
			String checkpointsString = createCheckpointStringfromArray(race.getCheckpoints());
			String ghostpointsString = createGhostpointStringFromArrayOfGhostpoints(runGhostpoints);
			result = addRaceToServer(race, checkpointsString, ghostpointsString, runs.get(0).getSpeed(),context);
			
			// A String result means the request or parsing failed, and the race stays ready, to be
			// tried again on the next sync.
			if(!(result instanceof String)){
				ArrayList<NameValuePair> qparams = (ArrayList<NameValuePair>) result;
				if(!"error_code".equals(qparams.get(0).getName())){
					System.out.println("RESPONSE FROM SENDING PENDING TO SERVER OK");
					// Index 0 is race_id and index 1 is the run position, in the order
					// addRaceToServer adds them.
					race.setServer_id(Long.parseLong(qparams.get(0).getValue()));
					race.setPending(RACE_ON_SERVER);
					runs.get(0).setPending(false);
					runs.get(0).setPosition(Integer.parseInt(qparams.get(1).getValue()));
					dbManager.updateRaceInDB(race);
					dbManager.updateRunInDB(runs.get(0));
					rateRaceOnServer(race, 3,context);
				}
				else{
					System.out.println("RESPONSE FROM SENDING PENDING TO SERVER - ERROR CODE");
					// Error code 8 moves the race to RACE_PENDING, so neither query above selects
					// it again, and deletes the run that was sent with it.
					if("8".equals(qparams.get(0).getValue())){
						race.setPending(RACE_PENDING);
						dbManager.updateRaceInDB(race);
						dbManager.deleteFromDB("Run", "_id ="+runs.get(0).getId());
					}
				}
			}
			else
				System.out.println("Error");
			
			
			racesSyncing--;
			if(racesSyncing==0 && runsSyncing == 0)
				System.out.println("Ok");
			
		}
		for(Run run:pendingRuns){
			// Ghostpoints are read from the table for each run and sorted by time before they are
			// serialised.
			ArrayList<Ghostpoint> runGhostpoints = (ArrayList<Ghostpoint>)dbManager.getListOfObjectFromDB("Ghostpoint", "run_id = "+run.getId());
			Collections.sort(runGhostpoints, new Comparator<Ghostpoint>() {
			    @Override
			    public int compare(Ghostpoint lhs, Ghostpoint rhs) {
			    	Date dateGhost1 = null;
			    	Date dateGhost2 = null;
					try {
						dateGhost1 = sdf.parse(lhs.getTime());
						dateGhost2 = sdf.parse(rhs.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
			        return dateGhost1.compareTo(dateGhost2);
			    }
			});
			final String ghostpointStrings = createGhostpointStringFromArrayOfGhostpoints(runGhostpoints);
			Race pendingRace = (Race) dbManager.getObjectFromDB("Race", "_id = "+run.getRace_id());
			result = addRunToServer(pendingRace, ghostpointStrings, run.getSpeed(), context);
			if(!(result instanceof String)){
				ArrayList<NameValuePair> qparams = (ArrayList<NameValuePair>) result;
				if(!"error_code".equals(qparams.get(0).getName())){
					System.out.println("RESPONSE FROM SENDING PENDING TO SERVER OK");
					run.setPending(false);
					// For a run upload, index 0 of the reply holds the position.
					run.setPosition(Integer.parseInt(qparams.get(0).getValue()));
					dbManager.updateRunInDB(run);
					rateRaceOnServer(pendingRace, 3,context);				
				}
				else{
					System.out.println("RESPONSE FROM SERVER ERROR CODE");
					// Error code 1 deletes the local run; other codes leave it pending, to be
					// tried again.
					if("1".equals(qparams.get(0).getValue())){
						dbManager.deleteFromDB("Run", "_id =" + run.getId());
					}
				}
			}
			runsSyncing--;
			if(racesSyncing==0 && runsSyncing == 0)
				System.out.println("Ok");
			
		}
		if(pendingRaces.size()==0 && pendingRuns.size() == 0)
			System.out.println("Ok");
		// Always reports OK; the outcomes are recorded only in the database and on the console.
		return OK;
	}
	
	private Object logRaceOnServer(
			ArrayList<NameValuePair> qparams, Context context) {	
		
		// Log entries are sent without the session cookie.
		String responseFromServer = connectToServer("log/", HttpMethod.POST.toString(), false, qparams, context);
		if(responseFromServer.equals(ERROR))
			responseFromServer = ERROR;
		
		return responseFromServer;
	}

	public String createGhostpointStringFromArrayOfGhostpoints(ArrayList<Ghostpoint> ghostpoints ){
		
		// Builds the JSON array by hand: values are concatenated as Java prints them and only time
		// is quoted. A comma follows every element except the last, so two points give
		// [{...},{...}] and an empty list gives [].
		String ghostpointsString = "[";
		int ghostPosition=1;
		int ghostMax = ghostpoints.size();
		for(Ghostpoint ghost : ghostpoints){
			ghostpointsString += "{\"lat\":" + ghost.getLatitude() + ",\"lon\":" +ghost.getLongitude()+ ",\"speed\":" + ghost.getSpeed() + ",\"heading\":" + ghost.getHeading() +",\"time\":\"" + ghost.getTime() +"\",\"altitude\":" + ghost.getAltitude() +",\"course\":" + ghost.getCourse() +",\"horizontalAccuracy\":" + ghost.getHorizontal() +",\"verticalAccuracy\":" + ghost.getVertical() +"}";
			if(ghostPosition != ghostMax)
				ghostpointsString +=",";
			ghostPosition++;
		}
		ghostpointsString +="]";
		return ghostpointsString;
	}

	public String createCheckpointStringfromArray(ArrayList<Checkpoint> checkpoints ){
		//Create checkpoints in JSON String format
		String checkpointsString = "[";
		int checkPosition=1;
		int checkMax = checkpoints.size();
		
		// Sorts the caller's list in place by position, so the array follows route order and the
		// caller's list stays reordered afterwards.
		Collections.sort(checkpoints, new Comparator<Checkpoint>() {
		    @Override
		    public int compare(Checkpoint lhs, Checkpoint rhs) {
		        return (lhs.getPosition()-rhs.getPosition());
		    }
		});
		
		for(Checkpoint checkpoint : checkpoints){
			// Only latitude and longitude are sent; for example, points stored with positions 2
			// and 1 are written with the position-1 point first.
			checkpointsString+="{\"lat\":" + checkpoint.getLatitude() + ",\"lon\":" + checkpoint.getLongitude()+"}";
			if(checkPosition != checkMax)
				checkpointsString +=",";
			checkPosition++;
		}
		
		checkpointsString +="]";
		return checkpointsString;
	}
	
	/**
	 * Builds the log form and sends it on a new task instance, since each AsyncTask can execute
	 * only once.
	 */
	public void logToServer(Activity activity, String label1, String value1, String label2, String value2) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String device_app_id = sharedPrefs.getString("device_app_id", "");
		
		// The device id is split on dashes and sent in two fields, ze and manel; an id with no
		// dash goes whole into ze with a single space in manel, and an empty id sends a single
		// space in both.
		String[] device_app_id_split = device_app_id.split("-");
		
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();	
		if(device_app_id_split.length > 1){
			qparams.add(new BasicNameValuePair("ze", device_app_id_split[0]+"-"+device_app_id_split[1]));
			qparams.add(new BasicNameValuePair("manel", device_app_id_split[2]+"-"+device_app_id_split[3]));
		}
		else{
			if(!device_app_id_split[0].equals("")){
				qparams.add(new BasicNameValuePair("ze", device_app_id_split[0]));
				qparams.add(new BasicNameValuePair("manel", " "));
			}
			else{
				qparams.add(new BasicNameValuePair("ze", " "));
				qparams.add(new BasicNameValuePair("manel", " "));
			}
		}
		qparams.add(new BasicNameValuePair("label1", label1));
		qparams.add(new BasicNameValuePair("value1", value1));
		qparams.add(new BasicNameValuePair("label2",label2));
		qparams.add(new BasicNameValuePair("value2",value2));
		
		// The activity serves as the context, and completion of LOG_ON_SERVER only prints a line.
		new EatMyDirtAPI().execute(EventType.LOG_ON_SERVER, activity, qparams);
		
	}
}
