// Stand-in for Google Play services maps UiSettings: the map's own controls (none are drawn).
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	/**
	 * Ignored; the SDK shows or hides the control.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
