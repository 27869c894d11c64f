// Stand-in for Google Play services maps BitmapDescriptor: a marker image (nothing is drawn, so it holds nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
