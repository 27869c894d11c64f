// Stand-in for Google Play services maps SupportMapFragment: a blank view holding a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(getActivity());
		// Once the map is laid out its camera settles, and the camera listener hears of it, as on a device.
		view.post(new Runnable() {
			public void run() {
				map.settle();
			}
		});
		return view;
	}

	/**
	 * Never null here; the SDK's returns null before its view is created.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
