// Stand-in for the Google Maps Android API v2 (no renderer): shows an empty view and hands out its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		mMap.mView = view;
		return view;
	}

	/** Null until the fragment's view exists. */
	public GoogleMap getMap() {
		return mMap;
	}
}
