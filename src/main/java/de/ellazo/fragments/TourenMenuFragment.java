/*
 * Builds the main menu of the tour tab and turns each button tap into navigation. The winter
 * resource flag picks the layout, and it also decides whether the weather-and-snow button or the
 * equipment button is wired up, so only one of those two fields is ever set. Most taps ask the
 * parent TourenStackFragment to push a screen by its type id. The weather button starts a separate
 * activity, and the equipment button switches the host activity's view pager. The API instance
 * from onCreate is used only to check whether any favourites exist.
 */
package de.ellazo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.ellazo.MainActivity;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.WetterUndSchneeActivity;
import de.ellazo.objects.CatTree;
import de.ellazo.outdoor.R;

public class TourenMenuFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout mBtnTouren;
	private RelativeLayout mBtnFavoriten;
	private RelativeLayout mBtnTourPlanen;
	private RelativeLayout mBtnTourAufzeichnen;
	private RelativeLayout mBtnAusruestung;
	private RelativeLayout mBtnKarte;
	private RelativeLayout mBtnTools;
	private RelativeLayout mBtnFitBerg;
	private RelativeLayout mBtnOffline;
	private RelativeLayout mBtnSkiresort;
	private OAApi mApi;
	private boolean winter;

	public static TourenMenuFragment newInstance() {

		return new TourenMenuFragment();
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// Obtained once per creation; onClick needs it for the favourites check.
		mApi = OAApi.instance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		// Read here, before inflating, because the layout choice depends on it; onClick reads the
		// same flag to pick the fitness title.
		winter = MyApplication.getAppContext().getResources()
				.getBoolean(R.bool.winter);
		LinearLayout ll;
		if (winter) {
			ll = (LinearLayout) inflater.inflate(
					R.layout.touren_menu_layout_winter, null);
		} else {
			ll = (LinearLayout) inflater.inflate(R.layout.touren_menu_layout,
					null);
		}
		
		// Each of the buttons below must exist in both layouts, or setOnClickListener would be
		// called on null.
		mBtnTouren = (RelativeLayout) ll.findViewById(R.id.btn_touren);
		mBtnTouren.setOnClickListener(this);
		
		mBtnTourPlanen = (RelativeLayout) ll.findViewById(R.id.btn_tour_planen);
		mBtnTourPlanen.setOnClickListener(this);
		
		mBtnTourAufzeichnen = (RelativeLayout) ll
				.findViewById(R.id.btn_tour_aufzeichnen);
		mBtnTourAufzeichnen.setOnClickListener(this);
		
		mBtnFavoriten = (RelativeLayout) ll
				.findViewById(R.id.btn_favoriten);
		mBtnFavoriten.setOnClickListener(this);
		
		mBtnKarte = (RelativeLayout) ll.findViewById(R.id.btn_karte);
		mBtnKarte.setOnClickListener(this);
		
		mBtnTools = (RelativeLayout) ll.findViewById(R.id.btn_tools);
		mBtnTools.setOnClickListener(this);
		
		mBtnFitBerg = (RelativeLayout) ll
				.findViewById(R.id.btn_fit_fuer_den_berg);
		mBtnFitBerg.setOnClickListener(this);

		mBtnOffline = (RelativeLayout) ll.findViewById(R.id.btn_offline_inhalte);
		mBtnOffline.setOnClickListener(this);
		
		// The two season layouts differ here: the weather button is looked up only in winter and
		// the equipment button only in summer.
		if (winter) {
			mBtnSkiresort = (RelativeLayout) ll
					.findViewById(R.id.btn_wetter_und_schnee);
			mBtnSkiresort.setOnClickListener(this);
		} else {
			mBtnAusruestung = (RelativeLayout) ll
					.findViewById(R.id.btn_ausruestung);
			mBtnAusruestung.setOnClickListener(this);
		}

		return ll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The cast assumes this menu is a child of TourenStackFragment, which adds it in its
		// onCreate.
		TourenStackFragment sFragment = (TourenStackFragment) this
				.getParentFragment();

		// The unset season button stays null, so comparing v with it never matches a real view,
		// and the same chain works for both seasons.
		if (v == mBtnSkiresort) {
			startActivity(new Intent(getActivity(), WetterUndSchneeActivity.class)
					.putExtra("treeType", CatTree.TreeType.POI.name()).putExtra("headerText", "Wetter & Schnee"));
		} else if (v == mBtnTouren) {
			// Passing touren as true with SUBMENULIST makes the list load the tour category tree
			// rather than the POI tree.
			sFragment.addFragmentToStack(
					TourenStackFragment.TOUREN_EMPFEHLUNGEN_ID,
					"Tourenempfehlungen", true,
					TourenempfehlungenFragment.PopulateListTask.SUBMENULIST, 0, null,
					null, false);

		} else if (v == mBtnTourPlanen) {
			 sFragment.addFragmentToStack(TourenStackFragment.TOURPLANNING,
			 null, false, 0, 0, null, null, false);

		} else if (v == mBtnTourAufzeichnen) {
			// Reuses the recommendations list in TRACKING mode, which shows two fixed entries
			// instead of categories.
			sFragment.addFragmentToStack(TourenStackFragment.TOUREN_EMPFEHLUNGEN_ID,
                    "Track aufzeichnen", false,
                    TourenempfehlungenFragment.PopulateListTask.TRACKING, 0, null,
                    null, false);

		} else if (v == mBtnFavoriten) {
			// Fetches the favourites only to test whether there are any. An empty list shows a
			// dialog instead of pushing an empty detail list.
			if (mApi.recieveMerkzettelListElements(true).size() == 0) {
				showNoFavoritesDialog();
			} else {
				sFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAIL_LIST,
						"Favoriten", false, DetailListTabFragment.MODE_FAVORITES, 0,
						CatTree.TreeType.TOUR.name(), null, false);
			}
		} else if (v == mBtnKarte) {
			sFragment.addFragmentToStack(TourenStackFragment.MAP, "Karte", false,
					0, 0, null, null, false);

		} else if (v == mBtnTools) {
			sFragment.addFragmentToStack(TourenStackFragment.TOOLS, null, false,
					0, 0, null, null, false);
		} else if (v == mBtnFitBerg) {
			String title;
			// Each title must match one of the overview titles that TourenFitnessFragment checks;
			// any other title makes that fragment load a single page instead of its row list.
			if (winter) {
				title = "Fit für den Schnee";
			} else {
				title = "Fit für draußen";
			}
			sFragment.addFragmentToStack(TourenStackFragment.TOUREN_FITNESS_ID,
					title, false, 0, 0, null, null, false);			
		} 
		else if (v == mBtnOffline){
			sFragment.addFragmentToStack(TourenStackFragment.OFFLINESETTINGS,
					null, false, 0, 0, null, null, false);						
		}
		else if (v == mBtnAusruestung) {
			// Switches the host's view pager to page index 3 instead of pushing a fragment; the
			// cast requires the host activity to be MainActivity.
			MainActivity activity = (MainActivity) this.getActivity();
			activity.getmTabsAdapter().getmViewPager().setCurrentItem(3);
		}

	}

	/**
	 * The dialog cannot be cancelled, so the user must press Ok to close it.
	 */
	private void showNoFavoritesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Hinweis")
				.setMessage("Es wurden zur Zeit keine Favoriten ausgewählt")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showNoSkiresortsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Hinweis")
				.setMessage("Es konnten keine Skigebiete geladen werden")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
