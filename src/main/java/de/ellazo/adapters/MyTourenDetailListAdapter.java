/*
 * Binds a list of tours, points of interest and ski resorts to list rows, picking one of two row
 * layouts per item and filling it with distance, tour details, resort status, weather and images.
 * The sort methods reorder the shared element list in place, record which order is active and
 * which direction the next call will use, and then refresh the list. Only the title order builds
 * the alphabetical section index used for fast scrolling; every other order clears it. A checkbox
 * mode stores each row's checked state on its element through the checked-change callback.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ellazo.LocationManagement;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.comparators.StringAlphabetComparator;
import de.ellazo.comparators.TourOrPoiAlphabetComparator;
import de.ellazo.comparators.TourOrPoiDepthOfSnowComparator;
import de.ellazo.comparators.TourOrPoiDifficultyComparator;
import de.ellazo.comparators.TourOrPoiDistanceComparator;
import de.ellazo.comparators.TourOrPoiLengthComparator;
import de.ellazo.comparators.TourOrPoiRatingComparator;
import de.ellazo.comparators.TourOrPoiTimeComparator;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.Skiresort;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;
import de.ellazo.utils.ListViewPreviewLoader;
import de.ellazo.utils.WeatherLoader;
import de.ellazo.views.PercentageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MyTourenDetailListAdapter extends BaseAdapter implements SectionIndexer,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * Kept so rows can query the offline-saved set through OAApi.
	 */
	private Context context;
	/**
	 * Backing list shared with the caller; sorting and checkbox changes modify these elements and
	 * their order in place.
	 */
	private ArrayList<TourOrPoi> elements;
	/**
	 * Maps each section key to the first position whose title yields that key; rebuilt by
	 * initializeSectionIndexer.
	 */
	private HashMap<String, Integer> indexer;
	/**
	 * Exactly one sortedBy flag is set by each sort method, and initializeSectionIndexer reads
	 * them to decide whether sections apply.
	 */
	private boolean sortedByTitle;
	private boolean sortedByDistance;
	private boolean sortedByTime;
	private boolean sortedByDifficulty;
	private boolean sortedByLength;
	private boolean sortedByRanking;
	/**
	 * Each sortBy...Reverse flag is the direction the next call of that sort will use; the sort
	 * toggles it after sorting, so repeated calls alternate between ascending and descending.
	 */
	private boolean sortByTitleReverse;
	private boolean sortByDistanceReverse;
	private boolean sortByTimeReverse;
	private boolean sortByDifficultyReverse;
	private boolean sortByLengthReverse;
	private boolean sortedByDepthOfSnow;
	/**
	 * When true, getView shows each row's checkbox and binds it to the element's checked state.
	 */
	private boolean mCheckBoxModeEnabled = false;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	private ListViewPreviewLoader lvPreviewLoader;
	private WeatherLoader weatherLoader;
	private int mImageThumbSize;
	private int mFaviconSize;

	/**
	 * Starts as an empty array and becomes null after any non-title sort, so getSections may
	 * return null.
	 */
	private String[] sections = new String[0];

	private boolean deleteModeEnabled = false;

	// Class to reuse Rows to make scroll faster
	private static class ViewHolder
	{
		/**
		 * Either the ski resort layout or the tour/POI layout; only the fields of that layout are
		 * looked up, so the others stay null.
		 */
		int layoutId;
		LinearLayout checkBoxLayout;
		TextView title;
		TextView info;
		TextView distance;
		ImageView catIcon;
		ImageView topIcon;
		ImageView sourceIcon;
		ImageView icon;
		TextView depthOfSnow;
		TextView runwayDistance;
		TextView weatherSnow;
		TextView temprature;
		ImageView weatherSnowIcon;
		ImageView weather;
		PercentageView status;
	}

	/**
	 * Holder of the row currently being bound; getView sets it (by the tag lookup or
	 * createAndBindViewHolder) before setUpItemView reads it, so that order must be kept.
	 */
	private ViewHolder holder;

	/**
	 * ElementList-Constructor
	 * 
	 * @param activity
	 */
	public MyTourenDetailListAdapter(Activity activity, ArrayList<TourOrPoi> elements)
	{
		super();
		this.context = activity;
		this.elements = elements;

		// Get the image loader singleton to asynchronously load and cache images.
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);

		// Set the thumbnail size based on a dimension resource.
		mImageThumbSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

		// Set favicon size
		mFaviconSize = activity.getResources().getDimensionPixelSize(R.dimen.favicon_size);

		// Set up layout inflater from LayoutInflater.from()
		mInflater = LayoutInflater.from(activity);
		sortedByTitle = true;
		sortedByDistance = false;
		sortedByTime = false;
		sortedByDifficulty = false;
		sortedByRanking = false;
		sortedByLength = false;
		sortByTitleReverse = false;
		sortByDistanceReverse = false;
		sortByTimeReverse = false;
		sortByDifficultyReverse = false;
		sortByLengthReverse = false;
		sortedByDepthOfSnow = false;

		// Preview and weather loaders are created per adapter and exposed through getters so the
		// owner can reach them.
		lvPreviewLoader = new ListViewPreviewLoader(activity);
		weatherLoader = new WeatherLoader(activity);
	}

	/**
	 * @param elements
	 *            the elements to set
	 */
	public void setElements(ArrayList<TourOrPoi> elements)
	{
		this.elements = elements;
	}

	public ListViewPreviewLoader getLvPreviewLoader()
	{
		return lvPreviewLoader;
	}

	public WeatherLoader getWeatherLoader()
	{
		return weatherLoader;
	}

	/**
	 * Nulls the section array, which getSections then returns as is.
	 */
	public void resetSectionIndexer()
	{
		sections = null;
	}

	/**
	 * Builds section keys only when title is the active order; if any of distance, time, length,
	 * difficulty or ranking is active the sections become null.
	 */
	public void initializeSectionIndexer()
	{
		indexer = new HashMap<String, Integer>();
		int elementSize = elements.size();
		if (!sortedByDistance && !sortedByTime && !sortedByLength && !sortedByDifficulty && !sortedByRanking)
		{
			if (sortedByTitle)
			{

				// Walks from the last element to the first so a key shared by several titles ends
				// up mapped to its smallest position.
				for (int i = elementSize - 1; i >= 0; i--)
				{
					String element = elements.get(i).getTitle();
					if (element == null || element.length() == 0)
						continue;
					element = element.trim();
					if (element.length() == 0)
						continue;
					// A title starting with a non-letter, non-digit character is keyed by its
					// second character, uppercased; a one-character title keeps its single
					// character.
					if (!Character.isLetterOrDigit(element.charAt(0)) && element.length() >= 2)
						element = element.substring(1, 2).toUpperCase();
					// German umlauts are folded to their base vowel so, for example, "Ödland"
					// files under "O" instead of a separate section.
					if (istUmlaut(element.charAt(0)))
					{
						element = element.replace('Ü', 'U').replace('Ö', 'O').replace('Ä', 'A').replace('ü', 'u')
								.replace('ö', 'o').replace('ä', 'a');
					}
					// A leading number is keyed by its first digit followed by a zero for each
					// further digit, so "123 Gipfel" becomes "100" and "7 Seen" becomes "7".
					if (Character.isDigit(element.charAt(0)))
					{
						StringBuffer temp = new StringBuffer();
						temp.append(element.charAt(0));
						int j = 1;
						while (j < element.length() && Character.isDigit(element.charAt(j)))
						{
							temp.append("0");
							j++;
						}
						indexer.put(temp.toString().toUpperCase(), i);
					}
					else
					{
						element = element.substring(0, 1).toUpperCase();
						indexer.put(element, i);
					}
				}
				// Collects the distinct keys and sorts them with the same reverse flag used for
				// the elements, so section order matches list order.
				Set<String> keySet = indexer.keySet();
				Iterator<String> it = keySet.iterator();
				ArrayList<String> keyList = new ArrayList<String>();
				while (it.hasNext())
				{
					String key = it.next();
					keyList.add(key);
				}
				Collections.sort(keyList, new StringAlphabetComparator(sortByTitleReverse));
				sections = new String[keyList.size()];
				keyList.toArray(sections);
			}
		}
		else
			sections = null;
	}

	/**
	 * Sorts with the current title direction, rebuilds the section index while that direction
	 * still matches the list, and only then toggles the direction for the next call.
	 */
	public void sortByTitle()
	{
		Collections.sort(elements, new TourOrPoiAlphabetComparator(sortByTitleReverse));
		sortedByTitle = true;
		sortedByDistance = false;
		sortedByTime = false;
		sortedByDifficulty = false;
		sortedByRanking = false;
		sortedByLength = false;
		sortByDistanceReverse = false;
		sortByTimeReverse = false;
		sortByDifficultyReverse = false;
		sortByLengthReverse = false;
		sortedByDepthOfSnow = false;

		initializeSectionIndexer();

		// Flip done after initializeSectionIndexer; moving it earlier would sort the sections
		// opposite to the elements.
		sortByTitleReverse = sortByTitleReverse ? false : true;
		notifyDataSetChanged();
	}

	public boolean isSortedByTitle()
	{
		return sortedByTitle;
	}

	/**
	 * Sorts by distance in the current direction, resets the other direction flags so another sort
	 * starts ascending again, and flips the distance direction for the next call.
	 */
	public void sortByDistance()
	{
		Collections.sort(elements, new TourOrPoiDistanceComparator(sortByDistanceReverse));
		sortedByDistance = true;
		sortedByTitle = false;
		sortedByTime = false;
		sortedByDifficulty = false;
		sortedByRanking = false;
		sortedByLength = false;
		sortByTitleReverse = false;
		sortByLengthReverse = false;
		sortByTimeReverse = false;
		sortByDifficultyReverse = false;
		sortedByDepthOfSnow = false;

		sortByDistanceReverse = sortByDistanceReverse ? false : true;
		resetSectionIndexer();
		notifyDataSetChanged();
	}

	/**
	 * Same pattern as sortByDistance, using the time comparator and its own direction flag.
	 */
	public void sortByTime()
	{
		Collections.sort(elements, new TourOrPoiTimeComparator(sortByTimeReverse));
		sortedByTime = true;
		sortedByTitle = false;
		sortedByDistance = false;
		sortedByDifficulty = false;
		sortedByRanking = false;
		sortedByLength = false;
		sortByTitleReverse = false;
		sortByLengthReverse = false;
		sortByDistanceReverse = false;
		sortByDifficultyReverse = false;
		sortedByDepthOfSnow = false;

		sortByTimeReverse = sortByTimeReverse ? false : true;
		resetSectionIndexer();
		notifyDataSetChanged();
	}

	/**
	 * Same pattern as sortByDistance, using the length comparator and its own direction flag.
	 */
	public void sortByLength()
	{
		Collections.sort(elements, new TourOrPoiLengthComparator(sortByLengthReverse));
		sortedByLength = true;
		sortedByTime = false;
		sortedByTitle = false;
		sortedByDistance = false;
		sortedByDifficulty = false;
		sortedByRanking = false;
		sortByTitleReverse = false;
		sortByDistanceReverse = false;
		sortByTimeReverse = false;
		sortByDifficultyReverse = false;
		sortedByDepthOfSnow = false;

		sortByLengthReverse = sortByLengthReverse ? false : true;
		resetSectionIndexer();
		notifyDataSetChanged();
	}

	/**
	 * Same pattern as sortByDistance, using the difficulty comparator and its own direction flag.
	 */
	public void sortByDifficulty()
	{
		Collections.sort(elements, new TourOrPoiDifficultyComparator(sortByDifficultyReverse));
		sortedByLength = false;
		sortedByTime = false;
		sortedByTitle = false;
		sortedByDistance = false;
		sortedByDifficulty = true;
		sortedByRanking = false;
		sortByTitleReverse = false;
		sortByDistanceReverse = false;
		sortByTimeReverse = false;
		sortByLengthReverse = false;
		sortedByDepthOfSnow = false;

		sortByDifficultyReverse = sortByDifficultyReverse ? false : true;
		resetSectionIndexer();
		notifyDataSetChanged();
	}

	/**
	 * Ranking has no direction flag, so repeated calls give the same order; all direction flags
	 * are cleared.
	 */
	public void sortByRanking()
	{
		Collections.sort(elements, new TourOrPoiRatingComparator());
		sortedByLength = false;
		sortedByTime = false;
		sortedByTitle = false;
		sortedByDistance = false;
		sortedByDifficulty = false;
		sortedByRanking = true;
		sortByTitleReverse = false;
		sortByDistanceReverse = false;
		sortByTimeReverse = false;
		sortByLengthReverse = false;
		sortByDifficultyReverse = false;
		sortedByDepthOfSnow = false;
		resetSectionIndexer();
		notifyDataSetChanged();
	}

	/**
	 * Depth-of-snow order also has no direction flag; it clears the section index like the other
	 * non-title orders.
	 */
	public void sortByDepthOfSnow()
	{
		Collections.sort(elements, new TourOrPoiDepthOfSnowComparator());
		sortedByLength = false;
		sortedByTime = false;
		sortedByTitle = false;
		sortedByDistance = false;
		sortedByDifficulty = false;
		sortedByRanking = false;
		sortByTitleReverse = false;
		sortByDistanceReverse = false;
		sortByTimeReverse = false;
		sortByLengthReverse = false;
		sortByDifficultyReverse = false;
		sortedByDepthOfSnow = true;
		resetSectionIndexer();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return elements.size();
	}

	@Override
	public Object getItem(int position)
	{
		return elements.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final TourOrPoi detailItem = elements.get(position);
		final int layoutId = detailItem.getType().equals("skiresort") ? R.layout.skigebiete_list_item
				: R.layout.touren_detail_liste_child;

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null || (holder = (ViewHolder) convertView.getTag()).layoutId != layoutId)
		{
			convertView = mInflater.inflate(layoutId, parent, false);
			createAndBindViewHolder(convertView, detailItem, layoutId);
		}

		setUpItemView(detailItem);

		if (mCheckBoxModeEnabled)
		{
			boolean isChecked = detailItem.isCheckedInListView();
			CheckBox checkBox = (CheckBox) holder.checkBoxLayout.getChildAt(0);
			// The position tag is set before setChecked, so any change callback fired while
			// rebinding a recycled row writes to the element now shown.
			checkBox.setTag(position);
			checkBox.setChecked(isChecked);
			checkBox.setOnCheckedChangeListener(this);
			holder.checkBoxLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.checkBoxLayout.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Looks up the views of the chosen layout and stores the holder as the row's tag; the
	 * checkbox, category, top and source icons are looked up in both layouts.
	 */
	private void createAndBindViewHolder(View convertView, TourOrPoi detailItem, int layoutId)
	{
		holder = new ViewHolder();
		holder.layoutId = layoutId;

		if (detailItem.getType().equals("skiresort"))
		{
			holder.title = (TextView) convertView.findViewById(R.id.listItemTitle);
			holder.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
			holder.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
			holder.depthOfSnow = (TextView) convertView.findViewById(R.id.listItemDepthOfSnow);
			holder.runwayDistance = (TextView) convertView.findViewById(R.id.listItemRunwayDistance);
			holder.weatherSnow = (TextView) convertView.findViewById(R.id.listItemWeather);
			holder.weatherSnowIcon = (ImageView) convertView.findViewById(R.id.listItemWeatherIcon);
			holder.status = (PercentageView) convertView.findViewById(R.id.listItemStatus);
		}
		else
		{
			holder.title = (TextView) convertView.findViewById(R.id.touren_detail_list_text_title);
			holder.info = (TextView) convertView.findViewById(R.id.touren_detail_list_text_info);
			holder.icon = (ImageView) convertView.findViewById(R.id.touren_detail_list_image);
			holder.weather = (ImageView) convertView.findViewById(R.id.touren_detail_list_weather);
			holder.temprature = (TextView) convertView.findViewById(R.id.touren_detail_list_temprature);
		}

		holder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
		holder.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
		holder.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
		holder.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
		convertView.setTag(holder);
	}

	/**
	 * Fills the holder's views: a distance text for every item, then tour details and weather,
	 * resort status and snow, or plain POI info depending on type, followed by the preview,
	 * category, source and top icons.
	 */
	private void setUpItemView(TourOrPoi detailItem)
	{
		holder.title.setText(detailItem.getTitle());

		String distance;
		Location itemLocation = new Location("POI");
		double longitude = detailItem.getLongitude();
		double latitude = detailItem.getLatitude();
		Location myLocation = LocationManagement.CURRENT_LOCATION;
		// A zero in either coordinate, or no current location, gives "Unbekannt" instead of a
		// computed distance.
		if (longitude != 0.0 && latitude != 0.0 && myLocation != null)
		{
			itemLocation.setLongitude(longitude);
			itemLocation.setLatitude(latitude);
			distance = getRoundedDistanceString(myLocation, itemLocation);
		}
		else
		{
			distance = "Unbekannt";
		}

		// Tour-like types get a details line built from length, time and difficulty; a zero length
		// or time is left out of it.
		if (DetailedTourOrPoiType.isTour(detailItem.getType()))
		{
			double lengthDouble = detailItem.getLength();
			String length;
			if (lengthDouble == 0.0)
				length = "";
			else
				length = getLengthString(lengthDouble);

			int timeInt = detailItem.getTime();
			String time;
			if (timeInt == 0)
				time = "";
			else
				time = getTimeString(timeInt);

			int difficultyInt = detailItem.getDifficulty();
			String difficulty = "";
			// Difficulty words appear only for the "tour" type: above 2 is "schwer", below 2
			// "leicht", exactly 2 "mittel".
			if (detailItem.getType().equals("tour"))
			{
				if (difficultyInt > 2)
					difficulty = "schwer";
				else if (difficultyInt < 2)
					difficulty = "leicht";
				else
					difficulty = "mittel";
			}

			String tourDetails = getTourDetailsString(length, time, difficulty);
			if (OAApi.instance(context).isInSaveOfflineSet(detailItem.getId()))
				holder.info.setText(tourDetails + "Entfernung: " + distance + "\nOffline gespeichert");
			else
				holder.info.setText(tourDetails + "Entfernung: " + distance);

			// Weather is skipped only when both coordinates are zero; otherwise the view is tagged
			// with the "lat,lon" key handed to the weather loader.
			if (latitude == 0.0 && longitude == 0.0)
			{
				holder.weather.setImageResource(R.drawable.no_weather);
			}
			else
			{
				String weatherId = String.valueOf(latitude).concat(",").concat(String.valueOf(longitude));
				holder.weather.setTag(weatherId);
				weatherLoader.showPreview(weatherId, holder.weather, holder.temprature);
			}
		}
		else if (detailItem.getType().equals("skiresort"))
		{
			holder.distance.setText(distance);

			// Defaults stand in when the resort or its general or snow data is missing: zero
			// lengths and lifts, snowfall -1 meaning none.
			Skiresort skiresort = detailItem.getSkiresort();
			int lengthTotal = 0;
			int lengthOpen = 0;
			double liftsTotal = 0.0;
			int snowfallTotalTop = -1;
			boolean isOpened = false;
			if (skiresort != null)
			{
				isOpened = skiresort.isOpened();
				Skiresort.General general = skiresort.getGeneral();
				if (general != null)
				{
					lengthTotal = general.getLengthTotal();
					lengthOpen = general.getLengthOpen();
					liftsTotal = general.getLiftsTotal();
				}
				Skiresort.Snow snow = skiresort.getSnow();
				if (snow != null)
				{
					snowfallTotalTop = snow.getSnowfallTotalTop();
				}
			}

			if (lengthTotal != 0)
				holder.runwayDistance.setText(getReadableMetersString(lengthTotal));
			else
				holder.runwayDistance.setText("k.A.");

			if (lengthTotal != 0)
			{
				// Open share of slope length, rounded to whole percent: 30 open of 120 total gives
				// 30 / 1.2 = 25.
				double percent = Math.round(lengthOpen / (lengthTotal / 100.0));
				int percentOpen = (int) percent;
				// A resort reported open whose open share rounds to 0 is shown as "offen" on a
				// grey bar rather than 0 percent.
				if (percentOpen == 0 && isOpened)
				{
					holder.status.setNegativeBackground(PercentageView.getGradientDrawable(Color.rgb(173, 173, 173),
							Color.rgb(127, 127, 127)));
					holder.status.setPercent(0, "offen");
				}
				else
				{
					holder.status.setPercent(percentOpen, null);
					holder.status.setNegativeBackground(PercentageView.getGradientDrawable(Color.rgb(240, 197, 202),
							Color.rgb(223, 200, 204)));
				}
			}
			else
			{
				holder.status.setNegativeBackground(PercentageView.getGradientDrawable(Color.rgb(243, 236, 199),
						Color.rgb(238, 223, 197)));
				holder.status.setPercent(0, "keine Angabe");
			}

			// Snow depth is shown only when a snowfall value exists and the resort has a nonzero
			// lift count.
			if (snowfallTotalTop != -1 && liftsTotal != 0.0)
				holder.depthOfSnow.setText(snowfallTotalTop + " cm");
			else
				holder.depthOfSnow.setText("k.A.");

			if (latitude == 0.0 && longitude == 0.0)
			{
				holder.weatherSnowIcon.setImageResource(R.drawable.no_weather_small);
			}
			else
			{
				String weatherId = String.valueOf(latitude).concat(",").concat(String.valueOf(longitude));
				holder.weatherSnowIcon.setTag(weatherId);
				weatherLoader.showPreview(weatherId, holder.weatherSnowIcon, holder.weatherSnow);
			}
		}
		else
		{
			// Other types show no weather, so tag, image and temperature are cleared to avoid
			// values left from a recycled row.
			holder.weather.setTag(null);
			holder.weather.setImageDrawable(null);
			holder.temprature.setText("");
			if (detailItem.isSavedOffline())
				holder.info.setText("Entfernung: " + distance + "\nOffline gespeichert");
			else
				holder.info.setText("Entfernung: " + distance);
		}

		// Without an image id a default drawable is chosen by whether the type is "tour";
		// otherwise the preview loader fetches it for the tagged view.
		String imageId = detailItem.getImageid();
		boolean tour = detailItem.getType().equals("tour");
		if (imageId == null)
		{
			if (tour)
				holder.icon.setImageResource(R.drawable.tourdefault);
			else
				holder.icon.setImageResource(R.drawable.poidefault);
		}
		else
		{
			holder.icon.setTag(imageId);
			lvPreviewLoader.showPreview(imageId, holder.icon, tour);
		}

		// Category and source icons are loaded from remote image addresses built from the item's
		// icon name and favicon, and hidden (keeping their space) when absent.
		if (detailItem.getIconName() != null)
		{
			holder.catIcon.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(String.format("http://res.oastatic.com/icons/alpstein/%1$s/%1$s.geocontent.png",
					detailItem.getIconName()), holder.catIcon);
		}
		else
		{
			holder.catIcon.setVisibility(View.INVISIBLE);
		}

		if (detailItem.getFavicon() != null)
		{
			holder.sourceIcon.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(String.format("http://www.outdooractive.com/img/%d/%d/%s/%s/t", mFaviconSize,
					mFaviconSize, "", detailItem.getFavicon()), holder.sourceIcon);
		}
		else
		{
			holder.sourceIcon.setVisibility(View.INVISIBLE);
		}

		if (detailItem.isTop())
			holder.topIcon.setVisibility(View.VISIBLE);
		else
			holder.topIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public int getPositionForSection(int section)
	{
		String letter = sections[section];
		return indexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}

	private boolean istUmlaut(char c)
	{
		return c == 'ü' || c == 'ö' || c == 'ä' || c == 'Ü' || c == 'Ö' || c == 'Ä';
	}

	/**
	 * Formats the straight-line distance: 1234 m gives round(12.34) / 10 = "1.2 km", 850.4 m gives
	 * "850 m"; a null location gives "Keine Angabe".
	 */
	private String getRoundedDistanceString(Location l1, Location l2)
	{
		String s;
		if (l1 != null && l2 != null)
		{
			float distance = l1.distanceTo(l2);
			double lengthDouble = distance;
			if (lengthDouble >= 1000.0)
			{
				lengthDouble = Math.round(lengthDouble / 100.0) / 10.0;
				s = Double.toString(lengthDouble) + " km";
			}
			else
			{
				int lengthInt = (int) Math.round(lengthDouble);
				s = Integer.toString(lengthInt) + " m";
			}
		}
		else
		{
			s = "Keine Angabe";
		}
		return s;
	}

	/**
	 * Same formatting as getReadableMetersString(double): values of 1000 and above become
	 * kilometres with one decimal, others whole metres.
	 */
	private String getLengthString(double lengthDouble)
	{
		String length;
		if (lengthDouble >= 1000.0)
		{
			double rounded = Math.round(lengthDouble / 100.0) / 10.0;
			length = Double.toString(rounded) + " km";
		}
		else
		{
			int lengthInt = (int) Math.round(lengthDouble);
			length = Integer.toString(lengthInt) + " m";
		}
		return length;
	}

	/**
	 * Minutes to text: 45 gives "45 min", 120 gives "2 h", 125 gives "2:05 h" with the minutes
	 * zero-padded.
	 */
	private String getTimeString(int timeInt)
	{
		int hoursInt = timeInt / 60;
		int minutesInt = timeInt % 60;
		String time;
		if (hoursInt == 0)
		{
			time = Integer.toString(minutesInt) + " min";
		}
		else
		{
			time = Integer.toString(hoursInt);
			if (minutesInt != 0)
				time = time.concat(":" + (minutesInt < 10 ? "0" : "") + Integer.toString(minutesInt));
			time = time.concat(" h");
		}
		return time;
	}

	/**
	 * Joins the non-empty parts with " | " and ends with a newline if anything was added, e.g.
	 * "5.2 km | 2:05 h | leicht\n"; all empty gives "".
	 */
	private String getTourDetailsString(String length, String time, String difficulty)
	{
		String tourDetails = "";
		if (!length.equals(""))
			tourDetails = tourDetails.concat(length);
		if (!time.equals(""))
		{
			if (length.equals(""))
				tourDetails = tourDetails.concat(time);
			else
				tourDetails = tourDetails.concat(" | " + time);
		}
		if (!difficulty.equals(""))
		{
			if (length.equals("") && time.equals(""))
				tourDetails = tourDetails.concat(difficulty);
			else
				tourDetails = tourDetails.concat(" | " + difficulty);
		}
		if (!tourDetails.equals(""))
			tourDetails = tourDetails.concat("\n");
		return tourDetails;
	}

	public boolean isDeleteModeEnabled()
	{
		return deleteModeEnabled;
	}

	public void setDeleteModeEnabled(boolean deleteModeEnabled)
	{
		this.deleteModeEnabled = deleteModeEnabled;
	}

	/**
	 * Reads the row position from the checkbox tag set in getView and stores the checked state on
	 * that element.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int position = (Integer) buttonView.getTag();
		elements.get(position).setCheckedInListView(isChecked);
	}

	public void setSortByTitleReverse(boolean sort)
	{
		sortByTitleReverse = sort;
	}

	public boolean isCheckBoxModeEnabled()
	{
		return mCheckBoxModeEnabled;
	}

	/**
	 * Turning the mode off clears the checked state of every element, so re-enabling starts with
	 * nothing checked.
	 */
	public void setCheckBoxModeEnabled(boolean savingModeEnabled)
	{
		mCheckBoxModeEnabled = savingModeEnabled;
		if (!savingModeEnabled)
		{
			for (TourOrPoi poi : elements)
			{
				poi.setCheckedInListView(false);
			}
		}
	}

	/**
	 * Null-safe variant that measures between two locations and falls back to the "Keine_Angabe"
	 * string resource from the application context.
	 */
	public static String getReadableMetersString(Location l1, Location l2)
	{
		String readableMetersString;
		if (l1 != null && l2 != null)
		{
			float distance = l1.distanceTo(l2);
			readableMetersString = getReadableMetersString(distance);
		}
		else
		{
			readableMetersString = MyApplication.getAppContext().getString(R.string.Keine_Angabe);
		}
		return readableMetersString;
	}

	/**
	 * Example: 999.4 stays metres as "999 m", while 1049 gives round(10.49) / 10 = "1.0 km".
	 */
	public static String getReadableMetersString(double lengthDouble)
	{
		String length;
		if (lengthDouble >= 1000.0)
		{
			double rounded = Math.round(lengthDouble / 100.0) / 10.0;
			length = Double.toString(rounded) + " km";
		}
		else
		{
			int lengthInt = (int) Math.round(lengthDouble);
			length = Integer.toString(lengthInt) + " m";
		}
		return length;
	}
}
