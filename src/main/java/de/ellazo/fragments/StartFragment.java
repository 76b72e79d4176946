/*
 * Builds the home screen: a card for the first event after sorting, a card for the first favourite
 * tour (or, when the winter flag is set, up to three favourite ski resort rows), a card for a tour
 * picked by clock-derived indices, and links that switch the pager to tab 2 for events or tab 1
 * for tours. onActivityCreated starts EventsLoadingTask, whose completion runs the load runnable
 * to fill the event card, and NeuesteTourLoadingTask, which picks the tour off the main thread.
 * Both of these, and showFavoriteTours on every resume, start WeatherLoadingTask, which writes an
 * icon and a temperature into the favourite or the picked tour's card. The fields tour,
 * randomTour, skiresorts and positions are shared between these steps and the click handler.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.ellazo.LocationManagement;
import de.ellazo.MainActivity;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.SSApi;
import de.ellazo.objects.CatTree;
import de.ellazo.objects.Event;
import de.ellazo.objects.Skiresort;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.objects.WeatherDay;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ListViewPreviewLoader;
import de.ellazo.utils.Log;
import de.ellazo.utils.WeatherLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the click listener for every clickable card and row it builds, so onClick tells
 * them apart by view identity or, for ski resort rows, by tag.
 */
public class StartFragment extends Fragment implements View.OnClickListener {

	/**
	 * Events returned by ssapi.getEvents and then sorted in load; only the first one is shown.
	 */
	private ArrayList<Event> events;
	private OAApi oaapi;
	private SSApi ssapi;
	/**
	 * Preview loader for the event thumbnail, created with the extra true flag; tourPreviewLoader
	 * serves both tour card images.
	 */
	private ListViewPreviewLoader lvPreviewLoader;
	private ListViewPreviewLoader tourPreviewLoader;

	// main layout
	private LinearLayout mainLayout;

	// next event elements
	private LinearLayout eventsLayout;
	private TextView nextEventTitle;
	private TextView nextEventDate;
	private ImageView nextEventImage;
	private LinearLayout nextEventLayout;

	// all events
	private LinearLayout allEvents;

	// Keine bevorzugten Touren
	private TextView keineBevTourTextview;
	private TextView bevTourTitleTextview;
	private TextView allebevTourTextview;
	private LinearLayout keineBevTouren;
	private TextView bevTourTitle;
	private TextView bevTourInfo;
	private ImageView bevTourImage;
	private ImageView bevWeather;
	private TextView bevTemprature;
	private LinearLayout bevTour;
	private LinearLayout alleBevTouren;
	private WeatherLoader weatherLoader;

	// Neuste Tour
	private LinearLayout neuesteTourLinearLayout;
	private TextView neuTourTitle;
	private TextView neuTourInfo;
	private ImageView neuTourImage;
	private ImageView neuWeather;
	private TextView neuTemprature;
	/**
	 * Tour chosen by NeuesteTourLoadingTask on a background thread and read in its onPostExecute
	 * and in onClick; it stays null if any step of the choice fails, and onPostExecute then leaves
	 * the card untouched.
	 */
	private TourOrPoi randomTour;
	private LinearLayout neuesteTour;
	private LinearLayout alleTouren;
	private TextView alleTourenText;
	/**
	 * Id of the chosen sub-category; it also names the cached id file, "oids-de-" followed by this
	 * id.
	 */
	private String alleTourenCategoryId;
	/**
	 * Name of that sub-category, shown as "Alle " plus the name on the alleTouren link.
	 */
	private String alleTourenRandomText;
	/**
	 * First favourite tour, set by showFavoriteTours only outside winter mode; the bevTour click
	 * and the weather requests read it.
	 */
	private TourOrPoi tour;
	/**
	 * Favourite ski resorts last passed to showMerkzettelSkiresorts; a row tagged "Skigebiet" plus
	 * n maps back to element n of this list.
	 */
	private ArrayList<TourOrPoi> skiresorts;
	private LinearLayout bevorzugteTourenLayout;
	private NeuesteTourLoadingTask neuesteTourLoadingTask;
	private EventsLoadingTask eventsLoadingTask;
	/**
	 * Read once in onCreate from a boolean resource; it switches the labels, the event sorting,
	 * the date and thumbnail getters, and shows favourites as ski resort rows.
	 */
	private boolean winter;
	/**
	 * Indices of the chosen category: [1] holds the top-level index and [0] the sub-category
	 * index. Both stay 0 until NeuesteTourLoadingTask sets them, and the array is handed over when
	 * alleTouren is clicked.
	 */
	private int[] positions = new int[2];

	/**
	 * Character appended after the whole-number temperature in onProgressUpdate.
	 */
	private final char c = 0x2103;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
	    // API singletons and loaders are created here, before any view exists, because the tasks
	    // started in onActivityCreated and showFavoriteTours use them.
	    this.oaapi = OAApi.instance(getActivity());
		this.ssapi = SSApi.instance();
		this.lvPreviewLoader = new ListViewPreviewLoader(getActivity(), true);
		this.tourPreviewLoader = new ListViewPreviewLoader(getActivity());
		this.weatherLoader = new WeatherLoader(getActivity());
		this.winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {

		// Inflated without a parent; the framework attaches the returned layout, and every later
		// lookup searches inside it.
		this.mainLayout = (LinearLayout) inflater.inflate(R.layout.start_layout, null);

		// The favourites section has three parts whose visibility showFavoriteTours toggles: the
		// empty-state box keineBevTouren, the single card bevTour and the "all" link
		// alleBevTouren.
		this.keineBevTouren = (LinearLayout) this.mainLayout.findViewById(R.id.start_keine_bevorzugten_touren);
		this.keineBevTouren.setOnClickListener(this);

		this.bevTour = (LinearLayout) this.mainLayout.findViewById(R.id.start_bevorzugte_tour);
		this.bevTour.setOnClickListener(this);

		this.bevTourImage = (ImageView) this.mainLayout.findViewById(R.id.touren_detail_list_image);
		this.bevTourTitle = (TextView) this.mainLayout.findViewById(R.id.touren_detail_list_text_title);
		this.bevTourInfo = (TextView) this.mainLayout.findViewById(R.id.touren_detail_list_text_info);
		this.bevWeather = (ImageView) this.mainLayout.findViewById(R.id.touren_detail_list_weather);
		this.bevTemprature = (TextView) this.mainLayout.findViewById(R.id.touren_detail_list_temprature);

		this.alleBevTouren = (LinearLayout) this.mainLayout.findViewById(R.id.start_alle_bevorzugten_touren);
		this.alleBevTouren.setOnClickListener(this);

		this.neuesteTourLinearLayout = (LinearLayout) this.mainLayout.findViewById(R.id.start_neueste_touren);
		this.neuesteTour = (LinearLayout) this.mainLayout.findViewById(R.id.start_neuste_tour);
		this.neuesteTour.setOnClickListener(this);

		// The picked-tour card repeats the favourite card's parts under the _neu ids, so
		// WeatherLoadingTask can target either pair of icon and temperature views.
		this.neuTourImage = (ImageView) this.mainLayout.findViewById(R.id.touren_detail_list_image_neu);
		this.neuTourTitle = (TextView) this.mainLayout.findViewById(R.id.touren_detail_list_text_title_neu);
		this.neuTourInfo = (TextView) this.mainLayout.findViewById(R.id.touren_detail_list_text_info_neu);
		this.neuWeather = (ImageView) this.mainLayout.findViewById(R.id.touren_detail_list_weather_neu);
		this.neuTemprature = (TextView) this.mainLayout.findViewById(R.id.touren_detail_list_temprature_neu);

		this.alleTouren = (LinearLayout) this.mainLayout.findViewById(R.id.start_alle_touren);
		this.alleTouren.setOnClickListener(this);
		this.alleTourenText = (TextView) this.mainLayout.findViewById(R.id.start_alle_touren_text);
		// Container that showFavoriteTours prunes and that showMerkzettelSkiresorts inserts ski
		// resort rows into.
		this.bevorzugteTourenLayout = (LinearLayout) this.mainLayout.findViewById(R.id.start_bevorzugte_touren);

		this.bevTourTitleTextview = (TextView) this.mainLayout.findViewById(R.id.start_bevorzugte_touren_textview);
		this.keineBevTourTextview = (TextView) this.mainLayout.findViewById(R.id.start_keine_bevorzugten_touren_textview);
		this.allebevTourTextview = (TextView) this.mainLayout.findViewById(R.id.start_alle_bevorzugten_touren_textview);

		return this.mainLayout;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Winter builds replace the favourite-tour labels with ski resort wording before any data
		// arrives.
		if(winter) {
			this.bevTourTitleTextview.setText("Bevorzugte Skigebiete");
			this.allebevTourTextview.setText("Alle Skigebiete");
		}
		// Both tasks start only now, once the view fields from onCreateView exist, because their
		// onPostExecute methods write into those views. On API 11 and later they run on the thread
		// pool, so which finishes first is not fixed.
		this.eventsLoadingTask = new EventsLoadingTask();
		this.eventsLoadingTask.executeWrapped();
		this.neuesteTourLoadingTask = new NeuesteTourLoadingTask();
		this.neuesteTourLoadingTask.executeWrapped(true);
	}

	@Override
	public void onResume() {
		// Runs before super.onResume, so the favourites section is rebuilt from the current
		// Merkzettel list each time the fragment resumes.
		showFavoriteTours();
		super.onResume();
	}

	@Override
	public void onDestroy() {
	    // The newest-tour and events tasks are cancelled here, with interruption allowed.
	    if (this.neuesteTourLoadingTask != null) this.neuesteTourLoadingTask.cancel(true);
	    if (this.eventsLoadingTask != null) this.eventsLoadingTask.cancel(true);
	    super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		// nextEventLayout and allEvents are assigned only inside load, so these two branches can
		// match only after EventsLoadingTask has finished.
		if(v == this.nextEventLayout) {
			final MainActivity activity = (MainActivity) getActivity();
			// One popBackStack request is issued for each entry on tab 2's child back stack, so
			// the event detail replaces whatever that tab showed and becomes its root entry.
			final FragmentManager fManager = activity.getmTabsAdapter().getItem(2).getChildFragmentManager();
			for(int i = 0; i < fManager.getBackStackEntryCount(); i++) {
				fManager.popBackStack();
			}
			// The detail fragment is chosen by the event title as shown in the card, not by an id.
			final Fragment newFragment = EventDetailFragment.newInstance((String) this.nextEventTitle.getText());
			final FragmentTransaction ft = fManager.beginTransaction();
			ft.replace(R.id.fragment_id, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(MainActivity.TabsAdapter.BACKSTACK_ENTRY_ROOT_TAG);
			ft.commit();
			activity.getmTabsAdapter().getmViewPager().setCurrentItem(2);
		} else if(v == this.allEvents) {
			final MainActivity activity = (MainActivity) getActivity();
			final FragmentManager fManager = activity.getmTabsAdapter().getItem(2).getChildFragmentManager();
			for(int i = 0; i < fManager.getBackStackEntryCount(); i++) {
				fManager.popBackStack();
			}
			activity.getmTabsAdapter().getmViewPager().setCurrentItem(2);
		} else if(v == this.keineBevTouren || v == this.alleBevTouren || v == this.bevTour || v == this.neuesteTour || v == this.alleTouren) {
			final MainActivity activity = (MainActivity) getActivity();
			// Tab 1 is cast to TourenStackFragment; each tour-related view pushes a different
			// screen onto it, and the pager then switches to that tab.
			final TourenStackFragment stackFragment = (TourenStackFragment) activity.getmTabsAdapter().getItem(1);
			if(v == this.keineBevTouren) {
				stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_EMPFEHLUNGEN_ID, "Tourenempfehlungen", true, TourenempfehlungenFragment.PopulateListTask.SUBMENULIST, 0, null, null, false);
			} else if(v == this.alleBevTouren) {
				stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAIL_LIST, "Favoriten", false, DetailListTabFragment.MODE_FAVORITES, 0, CatTree.TreeType.TOUR.name(), null, false);
			} else if(v == this.bevTour) {
				stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, this.tour.getTitle(), false, DetailListTabFragment.MODE_CATEGORY, 0, this.tour.getId(), null, false);
			} else if(v == this.neuesteTour) {
				stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, this.randomTour.getTitle(), false, DetailListTabFragment.MODE_CATEGORY, 0, this.randomTour.getId(), null, false);
			} else if(v == this.alleTouren) {
				// The link text and the positions of the chosen category are passed along with the
				// tour tree's name.
				stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAIL_LIST, (String) this.alleTourenText.getText(), false, DetailListTabFragment.MODE_CATEGORY, 0, CatTree.TreeType.TOUR.name(), this.positions, false);
			}
    		activity.getmTabsAdapter().getmViewPager().setCurrentItem(1);
		} else if(v.getTag() instanceof String && ((String) v.getTag()).startsWith("Skigebiet")) {
			// A favourite ski resort's row opens its details, as the favourite tour card does.
			final MainActivity activity = (MainActivity) getActivity();
			// Tags are "Skigebiet" followed by the row index; substring(9) drops the nine-letter
			// prefix, so "Skigebiet2" selects skiresorts.get(2).
			final TourOrPoi skigebiet = this.skiresorts.get(Integer.parseInt(((String) v.getTag()).substring(9)));
			((TourenStackFragment) activity.getmTabsAdapter().getItem(1)).addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, skigebiet.getTitle(), false, DetailListTabFragment.MODE_CATEGORY, 0, skigebiet.getId(), null, false);
			activity.getmTabsAdapter().getmViewPager().setCurrentItem(1);
		}
	}

	/**
	 * Formats a length in metres. From 1000 up it is rounded to hundreds and shown in km with one
	 * decimal, e.g. 1234 gives round(12.34)=12, then "1.2 km"; below 1000 it is rounded to whole
	 * metres, e.g. 456.7 gives "457 m". The branch is picked before rounding, so 999.6 shows as
	 * "1000 m".
	 */
	private String getLengthString(final double lengthDouble) {
		int lengthInt;
		String length;
		if(lengthDouble >= 1000) {
			lengthInt = (int) Math.round(lengthDouble / 100);
			length = new Double(lengthInt/10.0).toString();
			length = length + " km";
		} else {
			lengthInt = (int) (double) Math.round(lengthDouble);
			length = new Integer(lengthInt).toString();
			length = length + " m";
		}
		return length;
	}

	/**
	 * Formats minutes: 45 gives "45 min", 120 gives "2 h" and 135 gives "2:15 h"; the minutes
	 * after the colon are printed as a plain number.
	 */
	private String getTimeString(final int timeInt) {
		final int hoursInt = timeInt / 60;
		final int minutesInt = timeInt % 60;
		String time;
		if(hoursInt == 0) {
			time = new Integer(minutesInt).toString();
			time = time + " min";
		} else {
			time = new Integer(hoursInt).toString();
			if(minutesInt!=0) {
				time = time.concat(":" + new Integer(minutesInt).toString());
			}
			time = time.concat(" h");
		}
		return time;
	}

	/**
	 * Joins the non-empty parts with " | " and ends with a newline so callers can append the
	 * distance on the next line. The three ifs are separate statements, and each later part checks
	 * the earlier ones to choose its separator. Example: length "2.5 km", empty time and
	 * difficulty "mittel" give "2.5 km | mittel\n"; three empty parts give "".
	 */
	private String getTourDetailsString(final String length, final String time, final String difficulty) {
		String tourDetails = "";
		if(!length.equals(""))
			tourDetails = tourDetails.concat(length);
			if(!time.equals(""))
				if(length.equals(""))
					tourDetails = tourDetails.concat(time);
				else
					tourDetails = tourDetails.concat(" | " + time);
				if(!difficulty.equals(""))
					if(length.equals("") && time.equals(""))
						tourDetails = tourDetails.concat(difficulty);
					else
						tourDetails = tourDetails.concat(" | " + difficulty);
		if(!tourDetails.equals(""))
			tourDetails = tourDetails.concat("\n");
		return tourDetails;
	}

	/**
	 * Straight-line distance via Location.distanceTo: 12345.6 m becomes 12.3456 km, and
	 * round(123.456)=123 gives "12.3 km"; 850.4 m gives "850 m". If either location is missing, a
	 * placeholder text is returned instead.
	 */
	private String getRoundedDistanceString(final Location l1, final Location l2) {
		int roundNumber;
		float distance;
		double rund;
		String s;
		if(l1 == null || l2 == null) {
			s = "Keine Angabe";
		} else {
			distance = l1.distanceTo(l2);
			if(distance >= 1000) {
				distance /= 1000;
				rund = Math.round(10 * distance) / 10.0;
				s = new String(rund + " km");
			} else {
				roundNumber = Math.round(distance);
				s = new String(roundNumber + " m");
			}
		}
		return s;
	}

	/**
	 * Runs load synchronously on the caller's thread; load touches views, so call it on the main
	 * thread after onCreateView.
	 */
	public void loadActivity() {
		this.load.run();
	}

	/**
	 * Fills the events section: looks up its views, takes the events, sorts them for the current
	 * season and shows the first one; then it requests weather for the favourite tour again.
	 */
	private final Runnable load = new Runnable() {
		@Override
		public void run() {
			StartFragment.this.eventsLayout = (LinearLayout) StartFragment.this.mainLayout.findViewById(R.id.start_anstehende_events);
			StartFragment.this.nextEventLayout = (LinearLayout) StartFragment.this.mainLayout.findViewById(R.id.start_next_event);
			StartFragment.this.nextEventTitle = (TextView) StartFragment.this.mainLayout.findViewById(R.id.start_event_child_titel);
			StartFragment.this.nextEventDate = (TextView) StartFragment.this.mainLayout.findViewById(R.id.start_event_child_date);
			StartFragment.this.nextEventImage = (ImageView) StartFragment.this.mainLayout.findViewById(R.id.start_event_child_image);
			// Zukünftige Events
			StartFragment.this.events = StartFragment.this.ssapi.getEvents();
			// getEvents is called here on the main thread, after EventsLoadingTask already called
			// it in the background. With no events the card's views stay as laid out and
			// nextEventLayout gets no click listener, but the section and the all-events link are
			// still shown.
			if (StartFragment.this.events.size() != 0) {
				if(StartFragment.this.winter)
					StartFragment.this.events = StartFragment.this.ssapi.sortEventsWinter(StartFragment.this.events);
				else
					StartFragment.this.events = StartFragment.this.ssapi.sortEvents(StartFragment.this.events);
				final Event event = StartFragment.this.events.get(0);
				StartFragment.this.nextEventTitle.setText(event.getTitle());
				// Winter uses getNextStartDayWinter; otherwise the next start day is read only
				// when start days exist. A null or empty date leaves the date view unchanged, and
				// any other date is formatted by changeDate first.
				if(StartFragment.this.winter) {
					String date = event.getNextStartDayWinter();
					if (date != null && !date.equals("")) {
						date = StartFragment.this.ssapi.changeDate(date);
						StartFragment.this.nextEventDate.setText(date);
					}
				} else if (event.getStartDays() != null) {
					String date = event.getNextStartDay();
					if (date != null && !date.equals("")) {
						date = StartFragment.this.ssapi.changeDate(date);
						StartFragment.this.nextEventDate.setText(date);
					}
				}
				String imageURL;
				if(StartFragment.this.winter)
					imageURL = event.getThumbnail();
				else
					imageURL = event.getThumbnailURL();
				// Winter events supply their image through getThumbnail and the others through
				// getThumbnailURL; without one, the default tour drawable is shown.
				if (imageURL == null) {
					StartFragment.this.nextEventImage.setImageResource(R.drawable.tourdefault);
				} else {
					StartFragment.this.nextEventImage.setTag(imageURL);
					StartFragment.this.lvPreviewLoader.showPreview(imageURL, StartFragment.this.nextEventImage, true);
				}
				StartFragment.this.nextEventLayout.setOnClickListener(StartFragment.this);
				StartFragment.this.nextEventLayout.setVisibility(View.VISIBLE);
			}
			StartFragment.this.allEvents = (LinearLayout) StartFragment.this.mainLayout.findViewById(R.id.start_all_events);
			StartFragment.this.allEvents.setOnClickListener(StartFragment.this);
			StartFragment.this.eventsLayout.setVisibility(View.VISIBLE);

			// tour is set only if showFavoriteTours found favourites outside winter mode.
			if(StartFragment.this.tour != null) {
				new WeatherLoadingTask().executeWrapped(StartFragment.this.tour, false);
			}
		}
	};

	/**
	 * Builds one row for each of the first three ski resorts, e.g. five favourites give three rows
	 * and one favourite gives one row. The whole list is kept so that a row's tag index can look
	 * up its resort on click.
	 */
	public void showMerkzettelSkiresorts(ArrayList<TourOrPoi> skiresorts) {
		this.skiresorts = skiresorts;
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		for(int i = 0; i < 3 && i < skiresorts.size(); i++) {
			TourOrPoi skigebiet = skiresorts.get(i);
			View convertView = mInflater.inflate(R.layout.skigebiets_start_item, null, false);
			TextView title = (TextView) convertView.findViewById(R.id.listItemTitle);
			TextView depthOfSnow = (TextView) convertView.findViewById(R.id.listItemDepthOfSnow);
			TextView date = (TextView) convertView.findViewById(R.id.listItemDate);
			TextView temperature = (TextView) convertView.findViewById(R.id.listItemTemperature);
			ImageView weatherSnowIcon = (ImageView) convertView.findViewById(R.id.listItemWeatherIcon);
			title.setText(skigebiet.getTitle());
			Skiresort skiresort = skigebiet.getSkiresort();
			// These defaults mark missing data: a lengthTotal of 0 or a snowfall value of -1
			// suppresses the snow text, and the row then shows "keine Angabe".
			int lengthTotal = 0, snowfallTotalTop = -1, snowfallTotalBase = -1;
			String quality = null;
			if(skiresort != null) {
				Skiresort.General general = skiresort.getGeneral();
				if(general != null)
					lengthTotal = general.getLengthTotal();
				Skiresort.Snow snow = skiresort.getSnow();
				if(snow != null) {
					snowfallTotalTop = snow.getSnowfallTotalTop();
					snowfallTotalBase = snow.getSnowfallTotalBase();
					quality = snow.getSnowQualityTop();
				}
			}
			String snow = "";
			// The two snowfall values form a range with the smaller one first: base 40 and top
			// 120, or base 120 and top 40, both give "40-120 cm". A non-empty top quality is
			// appended after a space.
			if(lengthTotal != 0 && snowfallTotalTop != -1 && snowfallTotalBase != -1) {
				if(snowfallTotalBase <= snowfallTotalTop)
					snow = new StringBuilder().append(snowfallTotalBase).append("-").append(snowfallTotalTop).append(" cm").toString();
				else
					snow = new StringBuilder().append(snowfallTotalTop).append("-").append(snowfallTotalBase).append(" cm").toString();
				if(quality != null && !quality.equals("") && !snow.equals(""))
					snow = snow.concat(new StringBuilder().append(" ").append(quality).toString());
			}
			if(!snow.equals("")) {
				depthOfSnow.setText(snow);
			} else {
				depthOfSnow.setText("keine Angabe");
			}
			// The date line always shows today's date, not a date from the resort data, prefixed
			// with a German weekday abbreviation.
			String s = "";
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat current = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			Date d = cal.getTime();
			s = current.format(d);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the final else
			// covers 7.
			int dayNumber = cal.get(Calendar.DAY_OF_WEEK);
			String weekDay = "";
			if(dayNumber == 1)
				weekDay = "So, ";
			else if(dayNumber == 2)
				weekDay = "Mo, ";
			else if(dayNumber == 3)
				weekDay = "Di, ";
			else if(dayNumber == 4)
				weekDay = "Mi, ";
			else if(dayNumber == 5)
				weekDay = "Do, ";
			else if(dayNumber == 6)
				weekDay = "Fr, ";
			else
				weekDay = "Sa, ";
			date.setText(new StringBuilder().append(weekDay).append(s).toString());
			double longitude = skigebiet.getLongitude(), latitude = skigebiet.getLatitude();
			// Coordinates 0,0 count as unknown and get the small no-weather icon; otherwise the
			// "latitude,longitude" string is both the weather loader's key and the icon's tag.
			if(latitude == 0.0 && longitude == 0.0) {
				weatherSnowIcon.setImageResource(R.drawable.no_weather_small);
			} else {
				String weatherId = String.valueOf(latitude).concat(","). concat(String.valueOf(longitude));
				weatherSnowIcon.setTag(weatherId);
				weatherLoader.showPreview(weatherId, weatherSnowIcon, temperature);
			}
			convertView.setOnClickListener(this);
			// The tag carries the list index for onClick's "Skigebiet" branch.
			convertView.setTag(new StringBuilder().append("Skigebiet").append(i).toString());
			// Inserting at i+1 keeps the rows in list order, right after the layout's first child.
			bevorzugteTourenLayout.addView(convertView, i+1);
		}
	}

	/**
	 * Rebuilds the favourites section from the Merkzettel list returned by oaapi; it does nothing
	 * until onCreateView has set bevorzugteTourenLayout.
	 */
	public void showFavoriteTours() {

		if(bevorzugteTourenLayout != null) {

			// Keeps the first child and the last three children and removes everything between
			// them, which includes ski resort rows added earlier. Example: 7 children give size 3,
			// so indices 3, 2 and 1 are removed. Going downwards keeps the lower indices valid,
			// and with 4 or fewer children nothing is removed.
			final int size = bevorzugteTourenLayout.getChildCount()-4;
			for(int j = size; j>0; j--) {
				bevorzugteTourenLayout.removeViewAt(j);
			}

			ArrayList<TourOrPoi> favoriteTours = oaapi.recieveMerkzettelListElements(true);

			// A null list and an empty list are handled alike.
			if (favoriteTours == null || favoriteTours.size() == 0) {
				// anzeigen =  keine bevorzugten Touren
				this.keineBevTouren.setVisibility(View.VISIBLE);
				if(winter)
					this.keineBevTourTextview.setText(MyApplication.getAppContext().getResources().getString(R.string.keine_skigebiete));
				this.bevTour.setVisibility(View.GONE);
			} else {
				// In winter builds the favourites are shown as ski resort rows, and the method
				// returns before tour, the tour card or its weather are touched.
				if(winter) {
					showMerkzettelSkiresorts(favoriteTours);
					this.alleBevTouren.setVisibility(View.VISIBLE);
					this.keineBevTouren.setVisibility(View.GONE);
					return;
				}
				this.tour = favoriteTours.get(0);
				this.bevTourTitle.setText(this.tour.getTitle());
				final String imageId = this.tour.getImageid();
				if (imageId == null) {
					this.bevTourImage.setImageResource(R.drawable.tourdefault);
				} else {
					this.bevTourImage.setTag(imageId);
					this.tourPreviewLoader.showPreview(imageId, this.bevTourImage, true);
				}
				double lengthDouble = this.tour.getLength();
				String length;
				if(lengthDouble == 0)
					length = "";
				else
					length = getLengthString(lengthDouble);
				int timeInt = this.tour.getTime();
				String time;
				if(timeInt == 0)
					time = "";
				else
					time = getTimeString(timeInt);
				// Difficulty maps to three words: above 2 is "schwer", below 2 is "leicht" and
				// exactly 2 is "mittel".
				int diff = this.tour.getDifficulty();
				String s;
				if(diff>2)
					s = "schwer";
				else if(diff < 2)
					s = "leicht";
				else
					s = "mittel";
				Location tmp = new Location("POI");
				double longitude = this.tour.getLongitude();
				double latitude = this.tour.getLatitude();
				Location currentLocation = LocationManagement.CURRENT_LOCATION;
				String distance;
				// A distance is computed only when both coordinates are non-zero and a current
				// location is known; a zero in either coordinate counts as unknown.
				if (longitude != 0 && latitude != 0 && currentLocation != null) {
					tmp.setLongitude(longitude);
					tmp.setLatitude(latitude);
					distance = getRoundedDistanceString(currentLocation,tmp);
				} else {
					distance = "Unbekannt";
				}
				// Tours whose id is in the offline set get an extra line after the distance.
				final HashSet<String> ids = this.oaapi.getSaveOfflineSet();
				if (ids.contains(this.tour.getId())) {
					distance = distance.concat("\nOffline gespeichert");
				}
				this.bevTourInfo.setText(getTourDetailsString(length, time, s)+"Entfernung: "+distance);
				this.bevTour.setVisibility(View.VISIBLE);
				this.alleBevTouren.setVisibility(View.VISIBLE);
				this.keineBevTouren.setVisibility(View.GONE);

				// This request can overlap with the ones started from load or
				// NeuesteTourLoadingTask; all of them write the same favourite-card views.
				new WeatherLoadingTask().executeWrapped(this.tour, false);
			}
		}
	}

	/**
	 * Picks a tour from the cached tour catalogue, using the clock as the source of indices,
	 * entirely in doInBackground; onPostExecute then fills the picked-tour card and the "Alle ..."
	 * link.
	 */
	private class NeuesteTourLoadingTask extends AsyncTask<Object, Object, Object> {
		@SuppressLint("NewApi")
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				execute(params);
		}

		@Override
		protected Object doInBackground(Object... params) {
			JSONObject cats = StartFragment.this.oaapi.getCatTreeTouren();
			Gson gson = new Gson();
			try {
				JSONArray cat = cats.getJSONArray("category");
				// currentTimeMillis modulo the array length gives an index from 0 to length-1,
				// e.g. a clock ending in 1234 with 5 categories gives 4. An empty array divides by
				// zero, and the outer catch ends the task with nothing chosen.
				int random = (int) (System.currentTimeMillis() % cat.length());
				Log.d(getClass(),"currentTimeMillis "+System.currentTimeMillis());
				JSONObject randomCat = cat.optJSONObject(random);
				if(randomCat != null) {
					// positions is written only when the chosen entry is an object. It is written
					// from this background thread and read later by onClick on the main thread.
					positions[1] = random;
					Log.d(getClass(),"Position "+positions[1]);
					JSONArray randomCatArray = randomCat.getJSONArray("category");
					// The clock is read again for the sub-category index, so the two indices do
					// not come from one shared value.
					random = (int) (System.currentTimeMillis() % randomCatArray.length());
					JSONObject finalObject = randomCatArray.optJSONObject(random);
					if(finalObject != null) {
						positions[0] = random;
						Log.d(getClass(),"Position "+positions[0]);
						StartFragment.this.alleTourenRandomText = finalObject.getString("name");
						StartFragment.this.alleTourenCategoryId = finalObject.getString("id");
						// The file holds the tours of the chosen sub-category as one JSON array.
						final String filename = "oids-de-" + StartFragment.this.alleTourenCategoryId;
						Log.d(getClass(),filename);
						JsonReader reader = null;
						// load from internal storage, otherwise from assets
						try {
							// The gzip-compressed fallback under ApiCache in assets is used only
							// when the internal file cannot be opened; the second pass below
							// repeats the same choice.
							reader = new JsonReader(new InputStreamReader(getActivity().openFileInput(filename), "UTF-8"));
							Log.d(getClass(),"openFileInput");
						} catch (IOException e1) {
							Log.d(getClass(),"Von Assets");
							reader = new JsonReader(new InputStreamReader(new GZIPInputStream(getActivity().getAssets().open("ApiCache/"+filename+".gz.ogg")), "UTF-8"));
						}
						if(reader!=null) {
							Log.d(getClass(),"reader != null");
							// i ends at the entry count, so the skip count below falls in
							// 0..count-1. An empty file makes the modulo divide by zero, which the
							// outer catch absorbs.
							int i = 0;
							// JsonReader only reads forward, so counting needs a full pass; the
							// stream is then closed and opened again to reach the chosen entry.
							reader.beginArray();
							while (reader.hasNext()) {
								i++;
								reader.skipValue();
							}
							reader.close();
							random = (int) (System.currentTimeMillis() % i);
							JsonReader reader1 = null;
							try {
								reader1 = new JsonReader(new InputStreamReader(getActivity().openFileInput(filename), "UTF-8"));
							} catch (IOException e1) {
								Log.d(getClass(),"Von Assets");
								reader1 = new JsonReader(new InputStreamReader(new GZIPInputStream(getActivity().getAssets().open("ApiCache/"+filename+".gz.ogg")), "UTF-8"));
							}
							if(reader1 != null) {
								reader1.beginArray();
								// Skips random entries so that the next value is the chosen one,
								// e.g. random 3 skips entries 0 to 2 and Gson parses entry 3.
								for(int j = 0; j < random; j++) {
									reader1.hasNext();
									reader1.skipValue();
								}
								if(reader1.hasNext())
									StartFragment.this.randomTour = gson.fromJson(reader1, TourOrPoi.class);
								reader1.close();
							}
						}
					}
				}
			} catch (Exception e) {
				// Every failure lands here, whether JSON, I/O or the zero divisor, and is only
				// logged; fields set before the failure keep their values.
				Log.d(getClass(), "JSONException");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; the link text changes only if a sub-category was chosen,
			// and the card only if a tour was parsed.
			if (StartFragment.this.alleTourenRandomText != null)
				StartFragment.this.alleTourenText.setText("Alle "+StartFragment.this.alleTourenRandomText);
			if (StartFragment.this.randomTour != null) {
				StartFragment.this.neuTourTitle.setText(StartFragment.this.randomTour.getTitle());
				final String imageId = StartFragment.this.randomTour.getImageid();
				if (imageId == null) {
					StartFragment.this.neuTourImage.setImageResource(R.drawable.tourdefault);
				} else {
					StartFragment.this.neuTourImage.setTag(imageId);
					StartFragment.this.tourPreviewLoader.showPreview(imageId, StartFragment.this.neuTourImage, true);
				}
				double lengthDouble = StartFragment.this.randomTour.getLength();
				String length;
				if(lengthDouble == 0)
					length = "";
				else
					length = getLengthString(lengthDouble);
				int timeInt = StartFragment.this.randomTour.getTime();
				String time;
				if(timeInt == 0)
					time = "";
				else
					time = getTimeString(timeInt);
				int diff = StartFragment.this.randomTour.getDifficulty();
				String s;
				if(diff>2)
					s = "schwer";
				else if(diff < 2)
					s = "leicht";
				else
					s = "mittel";
				Location tmp = new Location("POI");
				double longitude = StartFragment.this.randomTour.getLongitude();
				double latitude = StartFragment.this.randomTour.getLatitude();
				Location currentLocation = LocationManagement.CURRENT_LOCATION;
				String distance;
				if (longitude != 0 && latitude != 0 && currentLocation != null) {
					tmp.setLongitude(longitude);
					tmp.setLatitude(latitude);
					distance = getRoundedDistanceString(currentLocation, tmp);
				} else {
					distance = "Unbekannt";
				}
				final HashSet<String> ids = StartFragment.this.oaapi.getSaveOfflineSet();
				if (ids.contains(StartFragment.this.randomTour.getId())) {
					distance = distance.concat("\nOffline gespeichert");
				}
				StartFragment.this.neuTourInfo.setText(getTourDetailsString(length, time, s)+"Entfernung: "+distance);
				StartFragment.this.neuesteTour.setVisibility(View.VISIBLE);
			}
			// The section is shown even when no tour was found.
			StartFragment.this.neuesteTourLinearLayout.setVisibility(View.VISIBLE);
			// One task serves both tours when both exist. Each tour is followed by a flag, where
			// true selects the picked tour's views, which is the layout WeatherLoadingTask reads.
			if(StartFragment.this.tour != null && StartFragment.this.randomTour != null)
				new WeatherLoadingTask().executeWrapped(StartFragment.this.randomTour, true, StartFragment.this.tour, false);
			else if (StartFragment.this.tour != null)
				new WeatherLoadingTask().executeWrapped(StartFragment.this.tour, false);
			else if(StartFragment.this.randomTour != null)
				new WeatherLoadingTask().executeWrapped(StartFragment.this.randomTour, true);
		}
	}

	/**
	 * Fetches the current weather for one or two tours in the background; onProgressUpdate writes
	 * the icon and the temperature into the chosen card.
	 */
	private class WeatherLoadingTask extends AsyncTask<Object, Object, Object> {

		@SuppressLint("NewApi")
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				execute(params);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Returning null instead of 1 tells onPostExecute that a step failed.
			Integer integer = null;
			// params come in pairs: tour, whether it is the random tour
			for(int j = 0; j < params.length; j = j + 2) {
				TourOrPoi tour = (TourOrPoi) params[j];
				// The first missing tour, weather record or weather letter stops the whole loop,
				// so with two pairs a failure on the first pair also skips the second.
				if(tour == null)
					return integer;
				final WeatherDay wd = StartFragment.this.ssapi.getWeatherDay(tour.getLatitude(), tour.getLongitude());
				if(wd == null)
					return integer;
				final String currentWeather = wd.getWeatherChar();
				final double temprature = wd.getTemprature();
				if(currentWeather == null)
					return integer;
				// Each publish carries, in order, the letter, the target icon view, the target
				// temperature view and the temperature; onProgressUpdate unpacks them by position.
				boolean rightTour = (Boolean) params[j+1];
				if(rightTour)
					publishProgress(currentWeather, StartFragment.this.neuWeather, StartFragment.this.neuTemprature, temprature);
				else
					publishProgress(currentWeather, StartFragment.this.bevWeather, StartFragment.this.bevTemprature, temprature);
			}
			return Integer.valueOf(1);
		}

		@Override
		protected void onProgressUpdate(Object... update) {

			// Weather
			final ImageView weather = (ImageView) update[1];
			final String weatherChar = (String) update[0];
			// The letters "a" to "z" each select their own drawable; any other value gives the
			// no_weather icon.
			if(weatherChar.equals("a"))
				weather.setImageResource(R.drawable.weather_a);
			else if(weatherChar.equals("b"))
				weather.setImageResource(R.drawable.weather_b);
			else if(weatherChar.equals("c"))
				weather.setImageResource(R.drawable.weather_c);
			else if(weatherChar.equals("d"))
				weather.setImageResource(R.drawable.weather_d);
			else if(weatherChar.equals("e"))
				weather.setImageResource(R.drawable.weather_e);
			else if(weatherChar.equals("f"))
				weather.setImageResource(R.drawable.weather_f);
			else if(weatherChar.equals("g"))
				weather.setImageResource(R.drawable.weather_g);
			else if(weatherChar.equals("h"))
				weather.setImageResource(R.drawable.weather_h);
			else if(weatherChar.equals("i"))
				weather.setImageResource(R.drawable.weather_i);
			else if(weatherChar.equals("j"))
				weather.setImageResource(R.drawable.weather_j);
			else if(weatherChar.equals("k"))
				weather.setImageResource(R.drawable.weather_k);
			else if(weatherChar.equals("l"))
				weather.setImageResource(R.drawable.weather_l);
			else if(weatherChar.equals("m"))
				weather.setImageResource(R.drawable.weather_m);
			else if(weatherChar.equals("n"))
				weather.setImageResource(R.drawable.weather_n);
			else if(weatherChar.equals("o"))
				weather.setImageResource(R.drawable.weather_o);
			else if(weatherChar.equals("p"))
				weather.setImageResource(R.drawable.weather_p);
			else if(weatherChar.equals("q"))
				weather.setImageResource(R.drawable.weather_q);
			else if(weatherChar.equals("r"))
				weather.setImageResource(R.drawable.weather_r);
			else if(weatherChar.equals("s"))
				weather.setImageResource(R.drawable.weather_s);
			else if(weatherChar.equals("t"))
				weather.setImageResource(R.drawable.weather_t);
			else if(weatherChar.equals("u"))
				weather.setImageResource(R.drawable.weather_u);
			else if(weatherChar.equals("v"))
				weather.setImageResource(R.drawable.weather_v);
			else if(weatherChar.equals("w"))
				weather.setImageResource(R.drawable.weather_w);
			else if(weatherChar.equals("x"))
				weather.setImageResource(R.drawable.weather_x);
			else if(weatherChar.equals("y"))
				weather.setImageResource(R.drawable.weather_y);
			else if(weatherChar.equals("z"))
				weather.setImageResource(R.drawable.weather_z);
			else
				weather.setImageResource(R.drawable.no_weather);
			final TextView text = (TextView) update[2];
			final double temprature = (Double) update[3];
			// The cast truncates toward zero, e.g. 7.8 gives 7 and -2.7 gives -2, and then c is
			// appended after a space.
			text.setText(new StringBuilder().append((int) temprature).append(" ").append(c).toString());
		}

		@Override
		protected void onPostExecute(Object result) {
			// On failure both cards are reset, including one that already got weather from an
			// earlier pair.
			if(result == null) {
				StartFragment.this.bevWeather.setImageResource(R.drawable.no_weather);
				StartFragment.this.bevTemprature.setText("");
				StartFragment.this.neuWeather.setImageResource(R.drawable.no_weather);
				StartFragment.this.neuTemprature.setText("");
			}
		}
	}

	/**
	 * Gives callers the task started in onActivityCreated, or null before that point.
	 */
	public EventsLoadingTask getEventsLoadingTask() {
		return this.eventsLoadingTask;
	}

	/**
	 * The background getEvents call only comes before the UI work; its return value is discarded,
	 * and load queries ssapi again on the main thread.
	 */
	private class EventsLoadingTask extends AsyncTask<Void, Void, Void> {

		@SuppressLint("NewApi")
		public void executeWrapped(Void... params) {
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				execute(params);
		}

		@Override
		protected Void doInBackground(Void... params) {
			StartFragment.this.ssapi.getEvents();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// load touches the views, so it is skipped when the fragment has no activity or the
			// activity is finishing.
			if(getActivity() != null && !getActivity().isFinishing())
				loadActivity();
		}
	}

}
