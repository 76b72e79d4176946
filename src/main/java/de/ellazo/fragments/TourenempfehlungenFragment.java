/*
 * Shows a list that drills down through a category tree, plus a fixed two-entry list for tracking.
 * The mode in thisCase comes from the arguments or from the saved state. onResume clears the row
 * data and starts a PopulateListTask, which reads the tour or POI tree off the UI thread and
 * publishes row names one at a time into elements, the vector the adapter displays. Top-level rows
 * also record their category index in rowCats. A category with exactly one subcategory is listed
 * under that subcategory's name and recorded in droppedCats. onItemClick uses these vectors to
 * push either a detail list or a second-level instance of this fragment through the parent
 * TourenStackFragment.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.OAApi;
import de.ellazo.adapters.MyTourenListAdapter;
import de.ellazo.objects.CatTree;
import de.ellazo.outdoor.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourenempfehlungenFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * CASE is one of the PopulateListTask modes. position is read only in SUBSUBMENULIST mode,
	 * where it holds the category index plus one.
	 */
	static TourenempfehlungenFragment newInstance(String headerText,
			boolean touren, int tCASE, int position) {
		TourenempfehlungenFragment f = new TourenempfehlungenFragment();
		Bundle args = new Bundle();
		args.putString("headerText", headerText);
		args.putBoolean("touren", touren);
		args.putInt("CASE", tCASE);
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}

	private TextView tabTitle;
	private ListView listView;
	/**
	 * Indexes of top-level categories that have a single subcategory; tapping one of these skips
	 * the second level.
	 */
	private Vector<Integer> droppedCats;
	// category index of each row in the SUBMENULIST
	private Vector<Integer> rowCats;
	private OAApi api;
	private boolean touren;
	private String headerText;
	private int thisCase;
	// stores the clicked position for the SUBSUBMENU
	private int parentPosition;

	private MyTourenListAdapter mListAdapter;
	private Vector<String> elements;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		api = OAApi.instance(getActivity());
		droppedCats = new Vector<Integer>();
		rowCats = new Vector<Integer>();
		elements = new Vector<String>();
		// The saved state wins over the arguments, so a mode switch made in onPostExecute survives
		// re-creation.
		if (instanceState == null) {
			touren = getArguments().getBoolean("touren", false);
			headerText = getArguments().getString("headerText");
			// Falls back to SUBMENULIST when no mode was passed.
			thisCase = getArguments().getInt("CASE", PopulateListTask.SUBMENULIST);
		} else {
			touren = instanceState.getBoolean("touren");
			headerText = instanceState.getString("headerText");
			thisCase = instanceState.getInt("CASE");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("touren", touren);
		outState.putString("headerText", headerText);
		outState.putInt("CASE", thisCase);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.touren_liste_layout, null);

		listView = (ListView) ll
				.findViewById(R.id.tourenempfehlungen_listview);
		tabTitle = (TextView) ll.findViewById(R.id.tab_title);

		TextView top_space = (TextView) inflater.inflate(
				R.layout.child_top_space, null);
	
		// Header and footer cannot be selected. The header shifts adapter positions by one, which
		// is why onItemClick subtracts 1.
		listView.addHeaderView(top_space, null, false);
		TextView bottom_space = (TextView) inflater.inflate(
				R.layout.child_bottom_space, null);
	
		listView.addFooterView(bottom_space, null, false);

		// set the list adapter and corresponding elements list
		mListAdapter = new MyTourenListAdapter(this.getActivity(), elements);
		// The adapter shares the elements vector, so rows added by the task appear after each
		// notifyDataSetChanged.
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

		return ll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Both vectors are cleared before every reload so that resuming does not duplicate rows;
		// the task then refills them.
		elements.removeAllElements();
		rowCats.removeAllElements();
		if (thisCase == PopulateListTask.SUBMENULIST) {
			new PopulateListTask().executeWrapped(PopulateListTask.SUBMENULIST,
					touren);
		} else if (thisCase == PopulateListTask.SUBSUBMENULIST) {
			// This is the category index plus one, as passed by the parent list, so subtracting 1
			// gives the category index. Example: position 1 loads the subcategories of
			// category 0.
			parentPosition = this.getArguments().getInt("position", 0);

			new PopulateListTask().executeWrapped(PopulateListTask.SUBSUBMENULIST,
					parentPosition - 1, touren);
			
		} else if (thisCase == PopulateListTask.TRACKING) {
			new PopulateListTask().executeWrapped(PopulateListTask.TRACKING,
					touren);
			// Only TRACKING sets the title here; the other modes set it in onPostExecute once
			// loading ends.
			tabTitle.setText(headerText);
		}

		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	
		// position counts the header row, so it is one more than the row's index in elements.
		String text = (String) parent.getAdapter().getItem(position);	
		TourenStackFragment sFragment = (TourenStackFragment) this
				.getParentFragment();

		if (thisCase == PopulateListTask.SUBMENULIST) {
			// Example: tapping the first data row gives position 1, so rowCats index 0 is read.
			// The category index stored there can be larger than 0 when earlier categories had no
			// subcategories and were left out.
			int catIndex = rowCats.get(position - 1);
			if (droppedCats.contains(catIndex)) {
				// A dropped category's row already names its single subcategory, so the detail
				// list opens directly at subcategory 0 of that category.
				int[] positions = { 0, catIndex };
				sFragment.addFragmentToStack(
						TourenStackFragment.TOUREN_DETAIL_LIST, text, false,
						DetailListTabFragment.MODE_CATEGORY, 0, 
						CatTree.TreeType.TOUR.name(),positions, false);
			} else {
				// Passes catIndex + 1 so that the new instance's onResume, which subtracts 1,
				// loads this category's subcategories.
				sFragment.addFragmentToStack(
						TourenStackFragment.TOUREN_EMPFEHLUNGEN_ID, text,
						touren, PopulateListTask.SUBSUBMENULIST,
						catIndex + 1, null, null, false);
			}
		} else if (thisCase == PopulateListTask.SUBSUBMENULIST) {
			// Holds the subcategory index and then the parent category index. For example,
			// position 2 under parentPosition 3 gives {1, 2}.
			int[] positions = { position - 1, parentPosition - 1 };
			sFragment.addFragmentToStack(
					TourenStackFragment.TOUREN_DETAIL_LIST, text, false,
					DetailListTabFragment.MODE_CATEGORY, 0, CatTree.TreeType.TOUR.name(),
					positions, false);
		} else if (thisCase == PopulateListTask.TRACKING) {		
			// Tracking rows are told apart by their text, which must match the strings the task
			// publishes.
			TextView tView = (TextView) view
					.findViewById(R.id.child_layout_text);
			if ((tView.getText() != null & tView.getText().equals("Track aufzeichnen")))
				sFragment.addFragmentToStack(TourenStackFragment.TRACKING, null, false,
						0, 0, null, null, false);
			else if ((tView.getText() != null & tView.getText().equals("Meine Tracks"))){			
				sFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAIL_LIST,
						tView.getText().toString(), false, DetailListTabFragment.MODE_TRACKS,
						0, CatTree.TreeType.TOUR.name(), null, false);												
			}
			
		}
	}

	/**
	 * Each instance runs one list load. The mode and its parameters arrive as untyped params whose
	 * layout depends on the first value.
	 */
	public class PopulateListTask extends AsyncTask<Object, Object, Object> {
		private int currentCase = 0;
		/**
		 * These constants also serve as the fragment's mode values stored in thisCase.
		 */
		public static final int SUBMENULIST = 1;
		public static final int SUBSUBMENULIST = 2;
		public static final int TRACKING = 3;

		@SuppressLint("NewApi")
		public void executeWrapped(Object... params) {
			// From API 11 on, the thread pool executor is chosen explicitly so that loads can run
			// in parallel rather than on the default serial executor.
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params[0] is the mode. SUBMENULIST and TRACKING then take touren; SUBSUBMENULIST
			// takes the category index and then touren.
			currentCase = (Integer) params[0];
			switch (currentCase) {
			// get submenu entries
			case SUBMENULIST:
				boolean smTouren = (Boolean) params[1];
				try {
					JSONObject catTree;
					JSONArray mainCategoryList;

					if (smTouren) {
						catTree = api.getCatTreeTouren();
					} else {
						catTree = api.getCatTreePOIs();
					}

					// The tree nests an array under the key category at each level.
					mainCategoryList = catTree.getJSONArray("category");
					for (int i = 0; i < mainCategoryList.length(); i++) {
						try {
							JSONArray subCatList = mainCategoryList
									.getJSONObject(i).getJSONArray("category");
							// Categories with no subcategories are left out, which is why rowCats
							// is needed to map rows back to category indexes.
							if (subCatList.length() != 0) {
								String toPublish;
								// A single subcategory is shown in place of its parent, and the
								// parent is marked as dropped. droppedCats is written on this
								// background thread and read later in onItemClick.
								if (subCatList.length() == 1) {
									toPublish = subCatList
											.getJSONObject(0)
											.getString("name");
									droppedCats.add(i);
								} else {
									toPublish = mainCategoryList
											.getJSONObject(i)
											.getString("name");
								}
								// The name and the index are sent together so that
								// onProgressUpdate keeps elements and rowCats aligned.
								publishProgress(toPublish, i);
							}

						} catch (JSONException e) {
							// A malformed category is skipped so that the rest of the list still
							// loads.
							continue;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SUBSUBMENULIST:
				int ssmPos = (Integer) params[1];
				boolean ssmTouren = (Boolean) params[2];

				try {
					JSONObject catTree;
					JSONArray mainCategoryList;
					if (ssmTouren) {
						catTree = api.getCatTreeTouren();
					} else {
						catTree = api.getCatTreePOIs();
					}
					mainCategoryList = catTree.getJSONArray("category");
					// An index outside the array throws JSONException, which is caught below and
					// leaves the list empty.
					JSONArray subCatlist = mainCategoryList.getJSONObject(
							ssmPos).getJSONArray("category");
					for (int i = 0; i < subCatlist.length(); i++) {
						publishProgress(subCatlist.getJSONObject(i).getString(
								"name"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case TRACKING:
				publishProgress("Track aufzeichnen");
				publishProgress("Meine Tracks");
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// Runs on the UI thread, so the shared vectors are appended only here. A second value
			// marks a top-level row.
			elements.add((String) update[0]);
			if (update.length > 1) {
				rowCats.add((Integer) update[1]);
			}
			mListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object o) {
			// When the top list has exactly one entry the title is not set. Instead the list is
			// cleared and refilled with the subcategories of that entry's category.
			if (currentCase != SUBMENULIST || elements.size() != 1) {
				mListAdapter.notifyDataSetChanged();
				tabTitle.setText(headerText);
			}
			// if we dropped an element we open the corresponding list
			// directly.
			if (currentCase == SUBMENULIST && elements.size() == 1) {
				// Example: if only category 4 had subcategories, cat is 4 and parentPosition
				// becomes 5, and the new task loads the subcategories of category 4.
				int cat = rowCats.get(0);
				elements.removeAllElements();
				rowCats.removeAllElements();
				mListAdapter.notifyDataSetChanged();
				thisCase = SUBSUBMENULIST;
				parentPosition = cat + 1;
				// Written into the arguments because onResume reads position from there, so a
				// later resume reloads this second level.
				getArguments().putInt("position", parentPosition);
				new PopulateListTask().executeWrapped(SUBSUBMENULIST, cat, touren);
			}
		}
	}
}
