// Stand-in for Google Play services maps CameraUpdate: a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;
	private final CameraPosition position;

	/** A whole position, or a target with a zoom (null: keep the current zoom). */
	CameraUpdate(LatLng target, Float zoom, CameraPosition position) {
		this.target = target;
		this.zoom = zoom;
		this.position = position;
	}

	CameraPosition from(CameraPosition current) {
		return position != null ? position : new CameraPosition(target, zoom == null ? current.zoom : zoom, current.tilt, current.bearing);
	}
}
