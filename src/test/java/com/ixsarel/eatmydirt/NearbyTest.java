/*
 * Drives the Nearby screen as a list and as a map. It covers ordering and distance labels, leaving
 * out the user's own races, offline behaviour, the missing-location prompt, refetching after the
 * map moves, and opening a race's detail. The static helpers create users and races on the server
 * and read the list and markers; MainScreenTest and RaceDetailTest reuse them.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NearbyTest extends AppTest {

	@Test
	public void listShowsOthersActiveRacesNearestFirstAndOpensTheDetail() throws IOException {
		FragmentChangeActivity main = login("fbAna", "Ana");
		// The user's own race must not be listed. Near is 0.001° north, about 111 m away, and Far
		// is 0.02° north, about 2.2 km; they are listed nearest first.
		race("Ana", "Mine", 41.1501, -8.61);
		race("Bo", "Far", 41.17, -8.61);
		race("Bo", "Near", 41.151, -8.61);
		ListView list = menu(main, 1);
		assertEquals("[Near 111 m, Far 2.2 km]", rows(list).toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		RaceDetailActivity detail = started(main, RaceDetailActivity.class);
		assertEquals("Near", ((TextView) detail.findViewById(R.id.raceDetail_track_name)).getText().toString());
	}

	@Test
	public void offlineShowsTheNoNetworkTextOrTheStoredRaces() throws IOException {
		FragmentChangeActivity main = loginLater();
		race("Bo", "Near", 41.151, -8.61);
		// The current network info is kept so it can be restored after going offline.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		offline();
		ListView list = menu(main, 1);
		// On the first visit offline, nothing is stored yet, so the no-network text shows and the
		// list is empty.
		assertEquals(View.VISIBLE, main.findViewById(R.id.nonetwork).getVisibility());
		assertEquals(0, list.getChildCount());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Leaving and reopening Nearby refetches once online, which stores Near locally.
		menu(main, 0);
		assertEquals("[Near 111 m]", rows(menu(main, 1)).toString());
		// Offline again, the stored race is still listed, with a toast saying it could not be
		// updated.
		offline();
		menu(main, 0);
		assertEquals("[Near 111 m]", rows(menu(main, 1)).toString());
		assertEquals("No internet connection, could not update tracks", toast());
	}

	@Test
	public void withoutALocationNearbyOffersTheLocationSettings() {
		FragmentChangeActivity main = loginLater();
		noLocation();
		menu(main, 1);
		((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void mapShowsMarkersFetchesAgainAfterAKilometreAndOpensTheDetail() throws IOException {
		FragmentChangeActivity main = loginLater();
		race("Bo", "Near", 41.151, -8.61);
		menu(main, 1);
		GoogleMap map = map(main);
		// Away is 0.05° north, about 5.6 km, so it is missing from the first fetch.
		race("Bo", "Away", 41.2, -8.61);
		// A move of 0.005°, about 556 m, keeps the old markers. Moving on to 41.17, 2.2 km from
		// the start, fetches again and adds Away.
		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(41.155, -8.61)));
		idle();
		assertEquals("[Near]", titles(map).toString());
		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(41.17, -8.61)));
		idle();
		assertEquals("[Near, Away]", titles(map).toString());
		// Markers keep the order they were added, so index 1 is Away.
		map.clickInfoWindow(map.getMarkers().get(1));
		RaceDetailActivity detail = started(main, RaceDetailActivity.class);
		assertEquals("Away", ((TextView) detail.findViewById(R.id.raceDetail_track_name)).getText().toString());
	}

	/** Opens the sliding menu and taps the row; returns the Nearby list (if Nearby is shown). */
	static ListView menu(FragmentChangeActivity main, int row) {
		menuRow(main, row);
		// Returns null when the chosen row does not show Nearby.
		return (ListView) main.findViewById(R.id.nearbylist);
	}

	/** Picks Map in the action bar's list; returns the map shown. */
	static GoogleMap map(FragmentChangeActivity main) {
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_nearby_map)).getMap();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.distanceTo)).getText());
		return rows;
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		return titles;
	}

	/** The user (Facebook id "fb" + name, on device1) registers and logs in on the server; returns the session cookie. */
	static String session(String user) throws IOException {
		// All non-digits are stripped from the server's answer to get the user id, so the answer
		// is expected to carry no other digits.
		String id = http("POST", "user/", null, "facebook_id", "fb" + user, "facebook_name", user, "app_device_id", "device1").replaceAll("\\D", "");
		return http("GET", "login/" + id + "/device1/", null);
	}

	/** The user creates a walking race from (lat, lon) 556 m north, with the ghost of their run; returns the server's answer. */
	static String race(String user, String name, double lat, double lon) throws IOException {
		// The second point lies 0.005° north, about 556 m, five minutes after the first. The same
		// two points serve as both checkpoints and ghost.
		String points = "[{\"lat\":" + lat + ",\"lon\":" + lon + ",\"speed\":0,\"heading\":0,\"time\":\"00:00:00.000\"},{\"lat\":" + (lat + 0.005)
				+ ",\"lon\":" + lon + ",\"speed\":0,\"heading\":0,\"time\":\"00:05:00.000\"}]";
		return http("POST", "race/", session(user), "name", name, "description", "", "transport", "1", "top_speed", "2", "checkpoints", points,
				"ghost_geometry", points);
	}

}
