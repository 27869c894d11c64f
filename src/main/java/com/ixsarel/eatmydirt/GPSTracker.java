/*
 * Listens for fixes from whichever of the GPS and network providers are on when it is built, and
 * keeps only the newest fix in one field. While no update has arrived, canGetLocation falls back
 * to a provider's last known fix, and the two getters read that same field. Callers call
 * stopUsingGPS when done so the location manager stops calling back.
 */
package com.ixsarel.eatmydirt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Keeps the newest location from the GPS and network providers.
 */
public class GPSTracker implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final long MIN_TIME = 1000;
	private static final float MIN_DISTANCE = 1;

	private final Context mContext;
	private LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			// A provider that is off at construction is never registered, and turning it on later
			// adds nothing because onProviderEnabled is empty.
			if (locationManager.isProviderEnabled(provider))
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
		}
	}

	public boolean canGetLocation() {
		boolean enabled = false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				enabled = true;
				// Only an empty field is filled, so a fix from onLocationChanged is never replaced
				// by an older last known one. With both providers on, GPS is tried first.
				if (location == null)
					location = locationManager.getLastKnownLocation(provider);
			}
		}
		return enabled && location != null;
	}

	public double getLatitude() {
		// Returns 0 when there is no fix yet, so call canGetLocation first to tell that apart from
		// a real 0.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Location settings");
		alertDialog.setMessage("Location is not enabled. Do you want to go to the settings menu?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

}
