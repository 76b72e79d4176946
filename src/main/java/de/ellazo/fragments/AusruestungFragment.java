/*
 * Shows one level of an outdoor-equipment checklist as a fragment nested inside a parent stack
 * fragment. The title string both labels the screen and selects which rows and which intro HTML
 * asset are shown. onCreate fixes the title and a winter flag. onCreateView binds the views and
 * calls buildLayout, which asks getElements for the row labels (loading the matching asset into
 * the WebView as a side effect) and inflates one row view per label. Tapping a row runs onClick:
 * category rows ask the parent to push a new fragment titled either by the label or by "title ->
 * label", while item rows open a shop or search URL through another activity; the winter flag
 * switches both the top-level menu and the first label-to-URL table consulted on click.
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

import java.util.Vector;

/**
 * Registered as the click listener on every row it inflates, so onClick receives the tapped row
 * view and reads its label back from child_layout_text instead of keeping a separate
 * index-to-label map.
 */
public class AusruestungFragment extends Fragment implements View.OnClickListener {

	/**
	 * Container the rows are appended to, in list order; it sits inside the hierarchy that
	 * onCreateView returns as this fragment's view.
	 */
	private LinearLayout mainLayout;
	private TextView title;
	/**
	 * Wrapper around the WebView; getElements hides it with GONE for the Ski and Snowboard titles,
	 * where no intro page is loaded.
	 */
	private LinearLayout imageLayout;
	/**
	 * Shows a bundled HTML page from the app assets picked by getElements; it must be bound before
	 * getElements runs, and onDestroy destroys it and sets it to null.
	 */
	private WebView image;
	/**
	 * Title of this level, e.g. "Ausrüstung", "Ski" or "Ski -> Ausrüstung"; it is displayed as-is
	 * and is also the exact key compared in getElements and in onClick's list-dependent branches,
	 * so a new level needs matching strings in both places.
	 */
	private String text;
	/**
	 * Season switch read once in onCreate; true gives the winter top-level menu and makes onClick
	 * try the winter label table before the general one.
	 */
	private boolean winter;

	/**
	 * Runs before onCreateView, so text and winter are already set by the time buildLayout reads
	 * them.
	 */
	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		// Read through the application context's resources rather than the hosting activity, and
		// kept for the fragment's lifetime.
		this.winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);
		// With no arguments at all the fragment is the root level; the default title below is also
		// the value onClick tests together with getArguments() == null to treat this level as the
		// first one.
		if (getArguments() != null) {
			this.text = getArguments().getString("title");
		} else {
			this.text = "Ausrüstung";
		}
	}

	/**
	 * Binds all four view fields from the freshly inflated layout, then fills the list; the
	 * binding must come first because getElements calls image.loadUrl and
	 * imageLayout.setVisibility as side effects.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
		// Inflated with a null root, so layout params declared on the XML root element are not
		// applied; the returned LinearLayout becomes this fragment's view.
		final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.ausruestung_layout, null);
		this.mainLayout = (LinearLayout) ll.findViewById(R.id.ausruestung_linearlayout);
		this.title = (TextView) ll.findViewById(R.id.tab_title);
		this.imageLayout = (LinearLayout) ll.findViewById(R.id.ausruestung_image_layout);
		this.image = (WebView) ll.findViewById(R.id.ausruestung_image);
		// Shows the raw title key, so a nested level displays a composite string such as
		// "Snowboard -> Bekleidung".
		this.title.setText(this.text);
		buildLayout();
		return ll;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Turns the labels from getElements into row views in order, using three layouts so the first
	 * and last rows can look different from the middle ones. Worked example: 5 labels give
	 * child_top_layout for index 0, child_layout for indexes 1 to 3 and child_end_layout for index
	 * 4; 2 labels give a top row and an end row with no middle rows; 1 label gives only a top row;
	 * an empty list adds nothing.
	 */
	private void buildLayout() {
		// A null title happens when arguments exist but carry no "title"; then no rows are built
		// and getElements, which dereferences text, is never called.
		if (this.text != null) {
			final Vector<String> elements = getElements();
			if (elements.size() >= 1) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				// Inflated against mainLayout with attachToRoot false so the row gets mainLayout's
				// layout params, then attached explicitly by addView.
				View view = inflater.inflate(R.layout.child_top_layout, this.mainLayout, false);
				TextView text = (TextView) view.findViewById(R.id.child_layout_text);
				text.setText(elements.get(0));
				view.setOnClickListener(this);
				this.mainLayout.addView(view);
			}
			if (elements.size() >= 2) {
				// Runs from 1 up to size-2, leaving index 0 to the top row above and index size-1
				// to the end row below; with size 2 the condition 1 < 1 is false and the body
				// never runs.
				for (int i = 1; i < (elements.size() - 1); i++) {
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View view = inflater.inflate(R.layout.child_layout, this.mainLayout, false);
					TextView text = (TextView) view.findViewById(R.id.child_layout_text);
					text.setText(elements.get(i));
					view.setOnClickListener(this);
					this.mainLayout.addView(view);
				}
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				// Added once whenever the list has two or more labels, carrying the last label.
				View view = inflater.inflate(R.layout.child_end_layout, this.mainLayout, false);
				TextView text = (TextView) view.findViewById(R.id.child_layout_text);
				text.setText(elements.get((elements.size() - 1)));
				view.setOnClickListener(this);
				this.mainLayout.addView(view);

			}
		}
	}

	/**
	 * Builds a nested level; the caller passes the title this level should use as its getElements
	 * key and whether it counts as the first level for onClick's push rule.
	 */
	static AusruestungFragment newInstance(final CharSequence charSequence, final boolean first) {
		final AusruestungFragment f = new AusruestungFragment();
		final Bundle args = new Bundle();
		// The cast requires the CharSequence to actually be a String; any other implementation
		// throws ClassCastException here.
		args.putString("title", (String) charSequence);
		// Only read in onClick, and only when the title is "Ausrüstung"; it lets a root level that
		// was created with arguments still push plain labels.
		args.putBoolean("first", first);
		f.setArguments(args);
		return f;
	}

	/**
	 * Decides, from this level's title and the tapped label, whether to push a deeper level or
	 * open a URL. The order of checks matters: the push rule runs first, then (in winter mode) the
	 * winter table, which returns on a hit, then the general table, and only a label known to
	 * neither table falls through to the final push of "title -> label".
	 */
	@Override
	public void onClick(View clickedView) {
		// Kategorien oeffnen eine Unterliste, einzelne Artikel die passende Shop-Seite
		TextView text = (TextView) clickedView.findViewById(R.id.child_layout_text);
		// The parent fragment is cast without a check, so this fragment must be hosted as a child
		// of an AusruestungStackFragment; every push goes through its addFragmentToStack.
		final AusruestungStackFragment stackFragment = (AusruestungStackFragment) getParentFragment();
		// True for the root list and the Freeride/Skitour list, whose rows are themselves level
		// titles. Example: on the root with winter set, tapping "Langlauf" pushes "Langlauf", and
		// on "Freeride/Skitour" tapping "Ski" pushes "Ski"; both strings are keys getElements
		// knows. A title of "Ausrüstung" with arguments whose first flag is false does not qualify
		// and goes down the else path.
		if ((this.text.equals("Ausrüstung") && ((getArguments() == null) || getArguments().getBoolean("first", false)))
				|| (this.text.equals("Freeride/Skitour"))) {
			// Pushes the bare label as the next title, with no " -> " prefix.
			stackFragment.addFragmentToStack((String) text.getText());
		} else {
			// Checked only in winter mode; each hit starts its activity and returns, so labels
			// that also appear in the general table below, such as "Rucksack", "Helm", "Fleece" or
			// "Handschuhe", get their winter target whenever winter is true. A miss falls through
			// to the general table.
			if (this.winter) {
				// The "Ski" row of the Freeride/Skitour list never gets here, because that title
				// takes the push branch above; only the "Ski" row of the "Ski -> Ausrüstung" list
				// opens this page.
				if (text.getText().equals("Ski")) {
					// Each item builds an ACTION_VIEW intent over an http URI, which the system
					// resolves to an activity that can show web content; startActivity throws
					// ActivityNotFoundException if none is installed, and nothing here catches it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211319"));
					startActivity(i);
					// Returning keeps the general table below from also running for the same tap.
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skibindung")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13221311"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Ski-/Teleskopstöcke")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13221339"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Tiefschneebänder (Freeride)")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=tiefschneebaender"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Klebefelle (Skitour)")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=ski+fell"));
					startActivity(i);
					return;
				} else if (text.getText().equals("LVS Gerät")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=LVS"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Lawinenschaufel")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=Lawinenschaufel"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Lawinensonde")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=Lawinensonde"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Rucksack")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The target depends on which list the row sits in: the Ski and Snowboard
					// lists share one search, and the Schneeschuh and Winterwandern lists use a category page.
					if (this.text.equals("Ski -> Ausrüstung") || this.text.equals("Snowboard -> Ausrüstung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=rucksack+freeride"));
					} else {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261331"));
					}
					startActivity(i);
					return;
				} else if (text.getText().equals("Helm")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Chosen by list title: the Ski and Rodeln lists share one search and the
					// Snowboard list has its own; the intent is started after the branch in every
					// case.
					if (this.text.equals("Ski -> Ausrüstung") || this.text.equals("Rodeln -> Ausrüstung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=skihelm"));
					} else if (this.text.equals("Snowboard -> Ausrüstung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=snowboard+helm"));
					}
					startActivity(i);
					return;
				} else if (text.getText().equals("Protektoren")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=protektoren"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Schneebrille")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Same per-list split as the Helm row, applied to the goggles row that the
					// Ski, Snowboard and Rodeln equipment lists all contain.
					if (this.text.equals("Ski -> Ausrüstung") || this.text.equals("Rodeln -> Ausrüstung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=skibrille"));
					} else if (this.text.equals("Snowboard -> Ausrüstung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=snowboard+brille"));
					}
					startActivity(i);
					return;
				} else if (text.getText().equals("Skihose")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=skihose"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skijacke")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=skijacke"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Funktionswäsche")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=funktionswäsche"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Fleece")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=Fleece"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skisocken")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=skisocken"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Handschuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Handschuhe appears in six winter Bekleidung lists; the list title picks one
					// of three searches, with Langlauf on its own, Ski, Snowboard and Schneeschuh
					// sharing one, and Winterwandern and Rodeln sharing another.
					if (this.text.equals("Langlauf -> Bekleidung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=handschuh+langlauf"));
					} else if (this.text.equals("Ski -> Bekleidung") || this.text.equals("Snowboard -> Bekleidung") || this.text.equals("Schneeschuh -> Bekleidung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=handschuh+ski"));
					} else if (this.text.equals("Winterwandern -> Bekleidung") || this.text.equals("Rodeln -> Bekleidung")) {
						i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=handschuhe"));
					}
					startActivity(i);
					return;
				} else if (text.getText().equals("Mütze")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=muetze"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Bandana")) {
					// The general table has a Bandana branch with the same search; in winter mode
					// this one answers first and returns.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=bandana"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Sonnenbrille")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=sportbrille"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Thermosflasche")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=thermosflasche"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Proviant")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=powerbar+gel"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Sonnencreme + Lippenpflege")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Unlike the shop links, this item opens a general web search with a fixed
					// query.
					i.setData(Uri.parse("http://www.google.de/search?q=sonnencreme+alpin&amp;ie=UTF-8&amp;oe=UTF-8&amp;hl=de&amp;client=safari"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Snowboard")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13231319"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Snowboardboots")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13231320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Snowboardbindung")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13231310"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Schneeschuhe")) {
					// Appears in both the Snowboard and the Schneeschuh equipment lists and opens
					// the same search from either.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=schneeschuhe"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Snowboardhose")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=snowboardhose"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Snowboardjacke")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=snowboardjacke"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Trekkingschuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=trekkingschuhe"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Gamaschen")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13221310"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Warme Wander-/Softshellhose")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=softhell+hose+gefuettert"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Hardshelljacke")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=hardshell+jacke"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Langlaufski")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13141316"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Langlaufschuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13141312"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Langlaufbindung")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13141310"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Stöcke")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13141318"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Sportbrille")) {
					// Opens the same search as the Sonnenbrille row; the labels differ, so each
					// needs its own comparison.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=sportbrille"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Pulsuhr")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13141314"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Tasche")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=bauchtasche"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Langlaufhose")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=langlaufhose"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Langlaufjacke")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=langlaufjacke"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Knöchelhohe Trekkingschuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Shares its search with the plain "Trekkingschuhe" row of the Schneeschuh
					// list; the label text differs, so it has its own branch.
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=trekkingschuhe"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Rodel")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=rodel"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				} else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				}else if (text.getText().equals("Skischuhe")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13211320"));
					startActivity(i);
					return;
				}
			}

			// General table, reached when winter is false or when no winter label matched. Its
			// branches do not return, which has no effect because this if-else chain is the last
			// statement of the method; the final else is the only place a composite title is
			// pushed.
			if (text.getText().equals("Teleskopstöcke")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261339"));
				startActivity(i);

			} else if (text.getText().equals("Rucksack")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261331"));
				startActivity(i);

			} else if (text.getText().equals("GPS/Tacho/Outdoor App")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261314"));
				startActivity(i);

			} else if (text.getText().equals("Wander-/Trekkingschuhe")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=trekkingschuhe"));
				startActivity(i);

			} else if (text.getText().equals("Gamaschen")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13221310"));
				startActivity(i);

			} else if (text.getText().equals("Funktionswäsche")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=funktionswäsche"));
				startActivity(i);

			} else if (text.getText().equals("Socken")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=funktionssocke"));
				startActivity(i);

			} else if (text.getText().equals("Ziphose")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=ziphose"));
				startActivity(i);

			} else if (text.getText().equals("Funktionsshirt")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=funktionsshirt"));
				startActivity(i);

			} else if (text.getText().equals("Windweste/Softshell")) {
				// Shared by the Wandern, Alpin and Bike Bekleidung lists: Wandern and Alpin get
				// one search, and any other title, which among the lists getElements builds is
				// "Bike -> Bekleidung", gets the bike variant. Regenjacke and Regenhose below
				// follow the same split.
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (this.text.equals("Wandern -> Bekleidung") || this.text.equals("Alpin -> Bekleidung")) {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=weste+softshell"));
				} else {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=weste+bike"));
				}
				startActivity(i);

			} else if (text.getText().equals("Regenjacke")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (this.text.equals("Wandern -> Bekleidung") || this.text.equals("Alpin -> Bekleidung")) {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=regenjacke+wandern"));
				} else {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=regenjacke+bike"));
				}
				startActivity(i);

			} else if (text.getText().equals("Regenhose")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (this.text.equals("Wandern -> Bekleidung") || this.text.equals("Alpin -> Bekleidung")) {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=regenhose+wandern"));
				} else {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=regenhose+bike"));
				}
				startActivity(i);

			} else if (text.getText().equals("Fleece")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=fleece"));
				startActivity(i);

			} else if (text.getText().equals("Handschuhe")) {
				// The summer Handschuhe row appears in "Wandern -> Bekleidung" and "Bike ->
				// Ausrüstung"; the first gets the hiking category page and the bike list falls to
				// the else branch.
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (this.text.equals("Wandern -> Bekleidung") || this.text.equals("Alpin -> Bekleidung")) {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261317"));
				} else {
					i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13181313"));
				}
				startActivity(i);

			} else if (text.getText().equals("Mütze/Cap")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261329"));
				startActivity(i);

			} else if (text.getText().equals("Bandana")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=bandana"));
				startActivity(i);

			} else if (text.getText().equals("Sonnenbrille")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=sportbrille"));
				startActivity(i);

			} else if (text.getText().equals("Karte")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261344"));
				startActivity(i);

			} else if (text.getText().equals("Tagesverpflegung (u.a. Energieriegel)")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=powerbar+gel"));
				startActivity(i);

			} else if (text.getText().equals("Trinkflasche")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261341"));
				startActivity(i);

			} else if (text.getText().equals("Geschirr")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261313"));
				startActivity(i);

			} else if (text.getText().equals("Getränkepulver")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=powerbar+isotonisch"));
				startActivity(i);

			} else if (text.getText().equals("Notfallausrüstung")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261345"));
				startActivity(i);

			} else if (text.getText().equals("Waschzeug")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.google.de/search?q=outdoor+waschmittel&ie=UTF-8&oe=UTF-8&hl=de&client=safari"));
				startActivity(i);

			} else if (text.getText().equals("Sonnenschutz")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.google.de/search?q=sonnencreme+alpin&ie=UTF-8&oe=UTF-8&hl=de&client=safari"));
				startActivity(i);

			} else if (text.getText().equals("Helm")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13181316"));
				startActivity(i);

			} else if (text.getText().equals("Brille")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=sportbrille"));
				startActivity(i);

			} else if (text.getText().equals("Luftpumpe")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13181332"));
				startActivity(i);

			} else if (text.getText().equals("Werkzeug")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=werkzeug+fahrrad"));
				startActivity(i);

			} else if (text.getText().equals("Radschuhe mit \"Klicks\"")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13181324"));
				startActivity(i);

			} else if (text.getText().equals("Bike-Rucksack")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13181333"));
				startActivity(i);

			} else if (text.getText().equals("beim Nachtbiken: LED Lampe")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=fahrrad+licht"));
				startActivity(i);

			} else if (text.getText().equals("Ersatzschlauch")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.google.de/search?q=fahrradschlauch&ie=UTF-8&oe=UTF-8&hl=de&client=safari"));
				startActivity(i);

			} else if (text.getText().equals("Radhose")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=radhose"));
				startActivity(i);

			} else if (text.getText().equals("Trikot")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=radtrikot"));
				startActivity(i);

			} else if (text.getText().equals("Armlinge")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=armlinge"));
				startActivity(i);

			} else if (text.getText().equals("Beinlinge")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=beinlinge"));
				startActivity(i);

			} else if (text.getText().equals("Klettersteigset incl. Sicherung")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=klettersteigset"));
				startActivity(i);

			} else if (text.getText().equals("Klettergurt")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=klettergurt"));
				startActivity(i);

			} else if (text.getText().equals("Kletterhelm")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=kletterhelm"));
				startActivity(i);

			} else if (text.getText().equals("HMS-Karabiner")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=HMS+Karabiner"));
				startActivity(i);

			} else if (text.getText().equals("Normalkarabiner")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=Normalkarabiner"));
				startActivity(i);

			} else if (text.getText().equals("Prusikschlingen")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.google.de/search?q=prusikschlinge&ie=UTF-8&oe=UTF-8&hl=de&client=safari"));
				startActivity(i);

			} else if (text.getText().equals("Bandschlingen")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=bandschlinge"));
				startActivity(i);

			} else if (text.getText().equals("Expressschlingen")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=expressschlinge"));
				startActivity(i);

			} else if (text.getText().equals("Klemmkeile")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=klemmkeile"));
				startActivity(i);

			} else if (text.getText().equals("Abseilachter")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=abseilachter"));
				startActivity(i);

			} else if (text.getText().equals("Wanderstöcke")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the same category page as the "Teleskopstöcke" row of the Wandern
				// equipment list.
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261339"));
				startActivity(i);

			} else if (text.getText().equals("Biwaksack")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=biwaksack"));
				startActivity(i);

			} else if (text.getText().equals("Schlafsack")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=schlafsack"));
				startActivity(i);

			} else if (text.getText().equals("Bergseil")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=bergseil"));
				startActivity(i);

			} else if (text.getText().equals("Steigeisen")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=steigeisen"));
				startActivity(i);

			} else if (text.getText().equals("Kletterschuhe")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=kletterschuhe"));
				startActivity(i);

			} else if (text.getText().equals("Stirnlampe")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewSearch-Search?searchTerm=stirnlampe"));
				startActivity(i);

			} else {
				// Any label without a URL becomes a deeper level. Example: title "Ski", tapped
				// "Bekleidung", pushes "Ski -> Bekleidung", which getElements maps to the ski
				// clothing list; the string must match a getElements key exactly, spaces and arrow
				// included, or the new level shows no rows.
				stackFragment.addFragmentToStack(this.text + " -> " + (String) text.getText());
			}
		}
	}

	/**
	 * Maps the title to its row labels in display order and, as a side effect, loads that level's
	 * intro page into the WebView or hides the WebView's layout. The comparisons are exact string
	 * matches, and a title matching none of them returns an empty list without touching the
	 * WebView. It dereferences image and imageLayout, so it may only run after onCreateView has
	 * bound them.
	 */
	private Vector<String> getElements() {
		final Vector<String> elements = new Vector<String>();
		// Root level: the winter flag alone chooses between the winter and the summer sports as
		// first rows, each with its own intro page.
		if (this.text.equals("Ausrüstung")) {
			if (this.winter) {
				elements.add("Freeride/Skitour");
				elements.add("Schneeschuh");
				elements.add("Langlauf");
				elements.add("Winterwandern");
				elements.add("Rodeln");
				this.image.loadUrl("file:///android_asset/AusruestungMainWinter.html");
			} else {
				elements.add("Wandern");
				elements.add("Bike");
				elements.add("Alpin");
				this.image.loadUrl("file:///android_asset/AusruestungMain.html");
			}
		} else if (this.text.equals("Freeride/Skitour")) {
			elements.add("Ski");
			elements.add("Snowboard");
			this.image.loadUrl("file:///android_asset/EinleitungFreerideSkitour.html");
		} else if (this.text.equals("Ski") || this.text.equals("Snowboard")) {
			elements.add("Ausrüstung");
			elements.add("Bekleidung");
			elements.add("Sonstiges");
			this.imageLayout.setVisibility(View.GONE);
		} else if (this.text.equals("Ski -> Ausrüstung")) {
			// These labels are also keys in onClick's winter table; renaming one here without
			// renaming its comparison there makes the tap fall through to a push of "Ski ->
			// Ausrüstung -> label".
			elements.add("Ski");
			elements.add("Skischuhe");
			elements.add("Skibindung");
			elements.add("Ski-/Teleskopstöcke");
			elements.add("Tiefschneebänder (Freeride)");
			elements.add("Klebefelle (Skitour)");
			elements.add("LVS Gerät");
			elements.add("Lawinenschaufel");
			elements.add("Lawinensonde");
			elements.add("Rucksack");
			elements.add("Helm");
			elements.add("Protektoren");
			elements.add("Schneebrille");
			this.image.loadUrl("file:///android_asset/EinleitungHelm.html");
		} else if (this.text.equals("Ski -> Bekleidung")) {
			elements.add("Skihose");
			elements.add("Skijacke");
			elements.add("Funktionswäsche");
			elements.add("Fleece");
			elements.add("Skisocken");
			elements.add("Handschuhe");
			elements.add("Mütze");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungBekleidungJacke.html");
		} else if (this.text.equals("Ski -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Thermosflasche");
			elements.add("Proviant");
			elements.add("Sonnencreme + Lippenpflege");
			this.image.loadUrl("file:///android_asset/EinleitungSonstigesThermoflasche.html");
		} else if (this.text.equals("Snowboard -> Ausrüstung")) {
			elements.add("Snowboard");
			elements.add("Snowboardboots");
			elements.add("Snowboardbindung");
			elements.add("Schneeschuhe");
			elements.add("Ski-/Teleskopstöcke");
			elements.add("LVS Gerät");
			elements.add("Lawinenschaufel");
			elements.add("Lawinensonde");
			elements.add("Rucksack");
			elements.add("Helm");
			elements.add("Protektoren");
			elements.add("Schneebrille");
			this.image.loadUrl("file:///android_asset/EinleitungAusruestungLawinenschaufel.html");
		} else if (this.text.equals("Snowboard -> Bekleidung")) {
			elements.add("Snowboardhose");
			elements.add("Snowboardjacke");
			elements.add("Funktionswäsche");
			elements.add("Fleece");
			elements.add("Skisocken");
			elements.add("Handschuhe");
			elements.add("Mütze");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungBekleidungHandschuhe.html");
		} else if (this.text.equals("Snowboard -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Thermosflasche");
			elements.add("Proviant");
			elements.add("Sonnencreme + Lippenpflege");
			this.image.loadUrl("file:///android_asset/EinleitungSonstigesPowerBarGel.html");
		} else if (this.text.equals("Schneeschuh")) {
			elements.add("Ausrüstung");
			elements.add("Bekleidung");
			elements.add("Sonstiges");
			this.image.loadUrl("file:///android_asset/EinleitungSchneeschuh.html");
		} else if (this.text.equals("Schneeschuh -> Ausrüstung")) {
			elements.add("Schneeschuhe");
			elements.add("Trekkingschuhe");
			elements.add("Gamaschen");
			elements.add("Ski-/Teleskopstöcke");
			elements.add("LVS Gerät");
			elements.add("Lawinenschaufel");
			elements.add("Lawinensonde");
			elements.add("Rucksack");
			this.image.loadUrl("file:///android_asset/EinleitungAusruestungLVS-Geraet.html");
		} else if (this.text.equals("Schneeschuh -> Bekleidung")) {
			elements.add("Warme Wander-/Softshellhose");
			elements.add("Hardshelljacke");
			elements.add("Funktionswäsche");
			elements.add("Fleece");
			elements.add("Skisocken");
			elements.add("Handschuhe");
			elements.add("Mütze");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungBekleidungMuetze.html");
		} else if (this.text.equals("Schneeschuh -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Thermosflasche");
			elements.add("Proviant");
			elements.add("Sonnencreme + Lippenpflege");
			this.image.loadUrl("file:///android_asset/EinleitungSonstigesAlpinbrille.html");
		} else if (this.text.equals("Langlauf")) {
			// Only two sub-lists, so buildLayout renders a top row and an end row with no middle
			// row.
			elements.add("Ausrüstung");
			elements.add("Bekleidung");
			this.image.loadUrl("file:///android_asset/EinleitungLanglauf.html");

		} else if (this.text.equals("Langlauf -> Ausrüstung")) {
			elements.add("Langlaufski");
			elements.add("Langlaufschuhe");
			elements.add("Langlaufbindung");
			elements.add("Stöcke");
			elements.add("Sportbrille");
			elements.add("Pulsuhr");
			elements.add("Tasche");
			this.image.loadUrl("file:///android_asset/EinleitungAusruestungLanglaufschuh.html");
		} else if (this.text.equals("Langlauf -> Bekleidung")) {
			elements.add("Langlaufhose");
			elements.add("Langlaufjacke");
			elements.add("Funktionswäsche");
			elements.add("Fleece");
			elements.add("Skisocken");
			elements.add("Handschuhe");
			elements.add("Mütze");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungBekleidungLanglaufjacke.html");

		} else if (this.text.equals("Winterwandern")) {
			elements.add("Ausrüstung");
			elements.add("Bekleidung");
			elements.add("Sonstiges");
			this.image.loadUrl("file:///android_asset/EinleitungWinterwandern.html");

		} else if (this.text.equals("Winterwandern -> Ausrüstung")) {
			elements.add("Knöchelhohe Trekkingschuhe");
			elements.add("Gamaschen");
			elements.add("Ski-/Teleskopstöcke");
			elements.add("Rucksack");
			this.image.loadUrl("file:///android_asset/EinleitungAusruestungTrekkingschuh.html");
		} else if (this.text.equals("Winterwandern -> Bekleidung")) {
			elements.add("Warme Wander-/Softshellhose");
			elements.add("Hardshelljacke");
			elements.add("Funktionswäsche");
			elements.add("Fleece");
			elements.add("Skisocken");
			elements.add("Handschuhe");
			elements.add("Mütze");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungBekleidungWinterwandern.html");
		} else if (this.text.equals("Winterwandern -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Thermosflasche");
			elements.add("Proviant");
			elements.add("Sonnencreme + Lippenpflege");
			this.image.loadUrl("file:///android_asset/EinleitungWinterwandernAlpinbrille.html");
		} else if (this.text.equals("Rodeln")) {
			elements.add("Ausrüstung");
			elements.add("Bekleidung");
			elements.add("Sonstiges");
			this.image.loadUrl("file:///android_asset/EinleitungRodeln.html");
		} else if (this.text.equals("Rodeln -> Ausrüstung")) {
			elements.add("Knöchelhohe Trekkingschuhe");
			elements.add("Gamaschen");
			elements.add("Rodel");
			elements.add("Helm");
			elements.add("Schneebrille");
			this.image.loadUrl("file:///android_asset/EinleitungRodelnHelm.html");
		} else if (this.text.equals("Rodeln -> Bekleidung")) {
			elements.add("Warme Wander-/Softshellhose");
			elements.add("Hardshelljacke");
			elements.add("Funktionswäsche");
			elements.add("Fleece");
			elements.add("Skisocken");
			elements.add("Handschuhe");
			elements.add("Mütze");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungRodelnSoftshellhose.html");
		} else if (this.text.equals("Rodeln -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Thermosflasche");
			elements.add("Proviant");
			elements.add("Sonnencreme + Lippenpflege");
			this.image.loadUrl("file:///android_asset/EinleitungRodelnSonstiges.html");
		} else if (this.text.equals("Wandern") || this.text.equals("Bike") || this.text.equals("Alpin")) {
			elements.add("Ausrüstung");
			elements.add("Bekleidung");
			elements.add("Sonstiges");
			if (this.text.equals("Wandern")) {
				this.image.loadUrl("file:///android_asset/EinleitungWandern.html");
			}
			if (this.text.equals("Bike")) {
				this.image.loadUrl("file:///android_asset/EinleitungBike.html");
			}
			if (this.text.equals("Alpin")) {
				this.image.loadUrl("file:///android_asset/EinleitungAlpin.html");
			}
		} else if (this.text.equals("Wandern -> Ausrüstung")) {
			elements.add("Teleskopstöcke");
			elements.add("Rucksack");
			elements.add("GPS/Tacho/Outdoor App");
			elements.add("Wander-/Trekkingschuhe");
			elements.add("Gamaschen");
			this.image.loadUrl("file:///android_asset/EinleitungWandernAusruestung.html");
		} else if (this.text.equals("Wandern -> Bekleidung")) {
			elements.add("Funktionswäsche");
			elements.add("Socken");
			elements.add("Ziphose");
			elements.add("Funktionsshirt");
			elements.add("Windweste/Softshell");
			elements.add("Regenjacke");
			elements.add("Regenhose");
			elements.add("Fleece");
			elements.add("Handschuhe");
			elements.add("Mütze/Cap");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungWandernBekleidung.html");
		} else if (this.text.equals("Wandern -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Karte");
			elements.add("Tagesverpflegung (u.a. Energieriegel)");
			elements.add("Trinkflasche");
			elements.add("Geschirr");
			elements.add("Getränkepulver");
			elements.add("Notfallausrüstung");
			elements.add("Waschzeug");
			elements.add("Sonnenschutz");
			this.image.loadUrl("file:///android_asset/EinleitungWandernSonstiges.html");
		} else if (this.text.equals("Bike -> Ausrüstung")) {
			elements.add("Helm");
			elements.add("Brille");
			elements.add("Handschuhe");
			elements.add("Luftpumpe");
			elements.add("Werkzeug");
			elements.add("GPS/Tacho/Outdoor App");
			elements.add("Radschuhe mit \"Klicks\"");
			elements.add("Bike-Rucksack");
			elements.add("beim Nachtbiken: LED Lampe");
			elements.add("Ersatzschlauch");
			this.image.loadUrl("file:///android_asset/EinleitungBikeAusruestung.html");
		} else if (this.text.equals("Bike -> Bekleidung")) {
			elements.add("Radhose");
			elements.add("Trikot");
			elements.add("Socken");
			elements.add("Funktionswäsche");
			elements.add("Windweste/Softshell");
			elements.add("Regenjacke");
			elements.add("Regenhose");
			elements.add("Fleece");
			elements.add("Armlinge");
			elements.add("Beinlinge");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungBikeBekleidung.html");
		} else if (this.text.equals("Bike -> Sonstiges")) {
			elements.add("Karte");
			elements.add("Tagesverpflegung (u.a. Energieriegel)");
			elements.add("Trinkflasche");
			elements.add("Getränkepulver");
			elements.add("Notfallausrüstung");
			elements.add("Waschzeug");
			elements.add("Sonnenschutz");
			this.image.loadUrl("file:///android_asset/EinleitungBikeSonstiges.html");
		} else if (this.text.equals("Alpin -> Ausrüstung")) {
			// The longest list, 19 labels; rows keep this order and buildLayout gives only the
			// last one, "Kletterschuhe", the end layout.
			elements.add("Klettersteigset incl. Sicherung");
			elements.add("Klettergurt");
			elements.add("Kletterhelm");
			elements.add("HMS-Karabiner");
			elements.add("Normalkarabiner");
			elements.add("Prusikschlingen");
			elements.add("Bandschlingen");
			elements.add("Expressschlingen");
			elements.add("Klemmkeile");
			elements.add("Abseilachter");
			elements.add("GPS/Tacho/Outdoor App");
			elements.add("Rucksack");
			elements.add("Wanderstöcke");
			elements.add("Biwaksack");
			elements.add("Schlafsack");
			elements.add("Bergseil");
			elements.add("Steigeisen");
			elements.add("Wander-/Trekkingschuhe");
			elements.add("Kletterschuhe");
			this.image.loadUrl("file:///android_asset/EinleitungAlpinAusruestung.html");
		} else if (this.text.equals("Alpin -> Bekleidung")) {
			elements.add("Funktionswäsche");
			elements.add("Socken");
			elements.add("Ziphose");
			elements.add("Funktionsshirt");
			elements.add("Windweste/Softshell");
			elements.add("Regenjacke");
			elements.add("Regenhose");
			elements.add("Fleece");
			elements.add("Armlinge");
			elements.add("Beinlinge");
			elements.add("Bandana");
			this.image.loadUrl("file:///android_asset/EinleitungAlpinBekleidung.html");
		} else if (this.text.equals("Alpin -> Sonstiges")) {
			elements.add("Sonnenbrille");
			elements.add("Karte");
			elements.add("Tagesverpflegung (u.a. Energieriegel)");
			elements.add("Trinkflasche");
			elements.add("Getränkepulver");
			elements.add("Notfallausrüstung");
			elements.add("Waschzeug");
			elements.add("Sonnenschutz");
			elements.add("Stirnlampe");
			this.image.loadUrl("file:///android_asset/EinleitungAlpinSonstiges.html");
		}
		// Returns a new Vector on each call; buildLayout reads it once and keeps no reference.
		return elements;
	}

	/**
	 * Tears down the WebView before the superclass runs; the null check covers a fragment whose
	 * view was never created, since image is only assigned in onCreateView.
	 */
	@Override
	public void onDestroy() {
		if (this.image != null) {
			// true also deletes the disk cache, not just the in-memory one; the WebView cache
			// belongs to the whole application, so other WebViews lose their cached files too.
			this.image.clearCache(true);
			this.image.clearHistory();
			// After destroy the WebView must not be used again, which is why the field is cleared
			// right after.
			this.image.destroy();
		}
		// Runs whether or not image was set, leaving the field null in both cases.
		this.image = null;
		super.onDestroy();
	}

}
