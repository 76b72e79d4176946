/*
 * Shows one fitness page inside the tour tab stack, in one of two modes chosen by the title passed
 * to newInstance. When the title is one of the two overview titles, onResume rebuilds a list of
 * five tappable rows; any other title loads one bundled HTML page into the web view. Tapping a row
 * either opens a market URI or asks the parent TourenStackFragment to push a new instance of this
 * fragment with the row's label as its title. The row labels set in onResume and the title checks
 * there must therefore stay in step.
 */
package de.ellazo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;

public class TourenFitnessFragment extends Fragment implements View.OnClickListener {

	private TextView title;
	private WebView webView;
	private LinearLayout elements;
	private LinearLayout teaser;
	private String text;
	private boolean winter;
	private LinearLayout webLayout;

	/**
	 * The title is the only argument, and it decides which mode onResume uses; onCreateView reads
	 * it back.
	 */
	static TourenFitnessFragment newInstance(String title) {
		TourenFitnessFragment f = new TourenFitnessFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per creation from a boolean resource; it picks the snow or the mountain layout
		// in onCreateView.
		winter = MyApplication.getAppContext().getResources()
				.getBoolean(R.bool.winter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		LinearLayout ll;
		// Both layouts must contain the same view ids, since the lookups below are the same for
		// either season.
		if (winter) {
			ll = (LinearLayout) inflater.inflate(R.layout.fit_fuer_den_schnee,
					null);
		} else {
			ll = (LinearLayout) inflater.inflate(R.layout.fit_fuer_den_berg,
					null);
		}
		title = (TextView) ll.findViewById(R.id.tab_title);
		webLayout = (LinearLayout) ll.findViewById(R.id.fit_fuer_den_berg_weblayout);
		webView = (WebView) ll.findViewById(R.id.fit_fuer_den_berg_webview);
		elements = (LinearLayout) ll
				.findViewById(R.id.fit_fuer_den_berg_linearlayout);
		teaser = (LinearLayout) ll
				.findViewById(R.id.fit_fuer_den_berg_teaser);
		// The title argument must be set, because onResume calls equals on this value.
		text = this.getArguments().getString("title");
	
		return ll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		title.setText(text);

		// Overview mode. These two titles match the ones TourenMenuFragment sends for winter and
		// for summer.
		if (text.equals("Fit für den Schnee") || text.equals("Fit für draußen")) {
			teaser.setVisibility(View.VISIBLE);
			// Cleared first because onResume runs on every return to this fragment; without it the
			// five rows would be appended again each time.
			elements.removeAllViews();
			View v = null;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// The first and last rows use their own layouts, while the three middle rows share
			// child_layout.
			v = inflater
					.inflate(R.layout.child_top_layout, elements, false);
			TextView tView = (TextView) v.findViewById(R.id.child_layout_text);
			tView.setText("Teil 1 - Rumpf");
			// Every row shares this fragment as its listener; onClick tells the rows apart by
			// their label text.
			v.setOnClickListener(this);
			elements.addView(v);
			v = inflater.inflate(R.layout.child_layout, elements, false);
			tView = (TextView) v.findViewById(R.id.child_layout_text);
			tView.setText("Teil 2 - Beine");
			v.setOnClickListener(this);
			elements.addView(v);
			v = inflater.inflate(R.layout.child_layout, elements, false);
			tView = (TextView) v.findViewById(R.id.child_layout_text);
			tView.setText("Teil 3 - Koordination");
			v.setOnClickListener(this);
			elements.addView(v);
			v = inflater.inflate(R.layout.child_layout, elements, false);
			tView = (TextView) v.findViewById(R.id.child_layout_text);
			tView.setText("Über Eva Walkner");
			v.setOnClickListener(this);
			elements.addView(v);
			v = inflater.inflate(R.layout.child_end_layout, elements, false);
			tView = (TextView) v.findViewById(R.id.child_layout_text);
			tView.setText("Download Laufsport App");
			v.setOnClickListener(this);
			elements.addView(v);

		} else {
			// Detail mode, where the title is one of the row labels from overview mode. Any title
			// not matched here, such as the fourth row's label, falls through to the last page.
			if (text.equals("Teil 1 - Rumpf")) {
				webView.loadUrl("file:///android_asset/rumpf.html");
				webLayout.setVisibility(View.VISIBLE);
			} else if (text.equals("Teil 2 - Beine")) {
				webView.loadUrl("file:///android_asset/beine.html");
				webLayout.setVisibility(View.VISIBLE);
			} else if (text.equals("Teil 3 - Koordination")) {
				webView.loadUrl("file:///android_asset/koordination.html");
				webLayout.setVisibility(View.VISIBLE);
			} else {
				webView.loadUrl("file:///android_asset/ueber_eva.html");
				webLayout.setVisibility(View.VISIBLE);
			}
		}

		super.onResume();
	}

	/**
	 * Acts only on clicks from LinearLayout views and reads the row label to decide. The download
	 * row starts an ACTION_VIEW intent; any other row pushes a detail page titled with its label.
	 */
	@Override
	public void onClick(View v) {

		if (v instanceof LinearLayout) {

			TextView tView = (TextView) v.findViewById(R.id.child_layout_text);

			if (tView.getText().equals("Download Laufsport App")) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=de.ellazo"));
				startActivity(i);
			} else {
				// Relies on this fragment being hosted as a child of TourenStackFragment; the cast
				// fails otherwise.
				TourenStackFragment sFragment = (TourenStackFragment) this
						.getParentFragment();
				sFragment.addFragmentToStack(TourenStackFragment.TOUREN_FITNESS_ID,
						(String) tView.getText(), false, 0, 0, null, null, false);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Tears down the web view together with the view hierarchy. The field is set to null so
		// the destroyed instance is not touched again.
		webView.clearCache(true);
		webView.clearHistory();
		webView.destroy();
		webView = null;
		super.onDestroyView();
	}
}
