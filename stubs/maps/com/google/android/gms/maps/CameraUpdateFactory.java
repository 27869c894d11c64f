// Stand-in for Google Play services maps CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, null);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null);
	}

	/** Centres on the bounds and keeps the zoom (nothing is drawn, so there is no size to fit). */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// The SDK's fits the zoom to the bounds plus padding, and throws before layout.
		return new CameraUpdate(bounds.getCenter(), null, null);
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(null, null, position);
	}
}
