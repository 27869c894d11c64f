// Stand-in for Google Play services maps Marker: a marker on a GoogleMap, made from a copy of its MarkerOptions.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private final String title, snippet;
	private final boolean draggable;
	private LatLng position;

	/** Made by GoogleMap.addMarker, which passes its marker list. */
	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void remove() {
		map.remove(this);
	}

	/** No info window is drawn. */
	public void hideInfoWindow() {
	}
}
