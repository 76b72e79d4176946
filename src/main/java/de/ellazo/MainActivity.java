/*
 * Shows a splash layout, waits one second on a background thread, then builds a tabbed main screen
 * on the UI thread with five action-bar tabs backed by a pager. The pager's adapter keeps one
 * stack fragment per tab, and each stack shows child fragments in its fragment_id container. The
 * back key, options menu, search, activity results and incoming intents are handed on to the child
 * fragment currently shown in the current tab. A background task refreshes the category trees and,
 * in winter builds, the ski-resort object ids. GPS state is checked at start and again when
 * leaving from the start tab.
 */
package de.ellazo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.ellazo.fragments.AusruestungStackFragment;
import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.EventFragment;
import de.ellazo.fragments.EventStackFragment;
import de.ellazo.fragments.GMapFragment;
import de.ellazo.fragments.MoreStackFragment;
import de.ellazo.fragments.StartFragment;
import de.ellazo.fragments.TourPlanningFragment;
import de.ellazo.fragments.TourPlanningWayOptionsFragment;
import de.ellazo.fragments.TourenStackFragment;
import de.ellazo.fragments.TrackingTabFragment;
import de.ellazo.objects.CatTree;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends SherlockFragmentActivity {
	
	private ActionBar mBar;
	BetterViewPager mViewPager;
	TabsAdapter mTabsAdapter;
	TextView tabText;
	TextView tabCenter;
	private boolean winter;
	private LinearLayout backgroundLL;
	private OAApi mApi;
	
	/**
	 * Builds the main screen once the splash delay ends. Until it has run, mViewPager,
	 * mTabsAdapter, mBar and backgroundLL are null and winter is false, which is why the back and
	 * menu handlers check for null first.
	 */
	private Runnable initializeApp = new Runnable() {
		@Override
		public void run() {
			
			setContentView(R.layout.main_new);
			mViewPager = (BetterViewPager)findViewById(R.id.view_pager);
			// A boolean resource, so the build's resources pick between the winter and summer
			// backgrounds and tab icons here and in onConfigurationChanged.
			winter = getResources().getBoolean(R.bool.winter);
			
			Log.init(MainActivity.this);
			
			backgroundLL = (LinearLayout)findViewById(R.id.background_layout);
			
			if(winter)backgroundLL.setBackgroundResource(R.drawable.background_winter);
			else backgroundLL.setBackgroundResource(R.drawable.background);
			
			mBar = getSupportActionBar();
			mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gra_header_ellazo));
			mBar.setDisplayShowTitleEnabled(false);
			
			mBar.setLogo(getResources().getDrawable(
							R.drawable.logo_ellazo));
			
			// The order of addTab calls fixes the positions used elsewhere: 0 start, 1 touren, 2
			// events, 3 ausruestung, 4 mehr. frags has exactly five slots, so a sixth tab would
			// index past its end in getItem.
			mTabsAdapter = new TabsAdapter(MainActivity.this, mViewPager);
			mTabsAdapter.addTab(
					mBar.newTab().setIcon(R.drawable.tab_selector_start),
					StartFragment.class, null);
			mTabsAdapter.addTab(
					mBar.newTab().setIcon(R.drawable.tab_selector_touren),
					TourenStackFragment.class, null);
			
			if(winter){
				mTabsAdapter.addTab(
						mBar.newTab().setIcon(
								R.drawable.tab_selector_events_winter),
						EventStackFragment.class, null);
				mTabsAdapter
				.addTab(mBar.newTab().setIcon(
						R.drawable.tab_selector_ausruestung_winter),
						AusruestungStackFragment.class, null);
			}else{
				mTabsAdapter.addTab(
						mBar.newTab().setIcon(
								R.drawable.tab_selector_events),
						EventStackFragment.class, null);
						mTabsAdapter
				.addTab(mBar.newTab().setIcon(
						R.drawable.tab_selector_ausruestung),
						AusruestungStackFragment.class, null);
			}
			
			
			mTabsAdapter.addTab(mBar.newTab().setIcon(
					R.drawable.tab_selector_mehr), MoreStackFragment.class,
					null);
		
			// With five pages, a limit of 4 on each side keeps every tab's fragment alive while
			// any one of them is shown, so each stack keeps its state across tab switches.
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.setSwipeEnabled(false);
			
			//GPS
			LocationManagement locManagement = LocationManagement.instance();
			// The disabled-GPS dialog appears only when the GPS provider is off; otherwise startup
			// continues silently.
			if (!locManagement.isGpsProviderEnabled()) {
				showGPSDisabledDialog();
			} 
			
			// The tree refresh runs off the UI thread, while the tabs are already in place.
			new UpdateTask().executeWrapped();
			
			if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null){
				
				String objectIdentifier = getIntent().getData().toString();
				// The pager adds its pages only at its first layout, so the touren tab is added now.
				mTabsAdapter.instantiateItem(mViewPager, 1);
				// Commits the adapter's pending fragment transaction, so the touren stack is
				// attached before addFragmentToStack works on it.
				mTabsAdapter.finishUpdate(mViewPager);
				
				// getItem returns the cached frags[1], the same instance the instantiateItem call
				// above used, so the tracking view is pushed onto the stack that is on screen.
				if(mTabsAdapter.getItem(1) != null && mTabsAdapter.getItem(1) instanceof TourenStackFragment){
					TourenStackFragment stackFragment = (TourenStackFragment)mTabsAdapter.getItem(1);
					stackFragment.addFragmentToStack(TourenStackFragment.TRACKING, objectIdentifier, true, 0, 0, null, null, false);
					mTabsAdapter.getmViewPager().setCurrentItem(1);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Show Splashscreen
		setContentView(R.layout.splash_layout);
		// Fetched before the delay so UpdateTask, started later from initializeApp, has it ready.
		mApi = OAApi.instance(this);
		
		new Thread(new Runnable() {
			public void run() {
				// An interrupt only shortens the wait; initializeApp is posted either way.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				runOnUiThread(initializeApp);
			}
		}).start();
	}
	
	/**
	 * Not cancelable, so one of the two buttons must be chosen. The positive button opens the
	 * system location settings; the negative one only closes the dialog and shows a toast.
	 */
	private void showGPSDisabledDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("GPS ist deaktiviert. Bitte gestatten Sie der App die Nutzung der Ortungsdienste, um alle Funktionen nutzen zu können.")
				.setCancelable(false)
				.setPositiveButton("GPS Einstellungen",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent gpsSettings = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsSettings);

							}
						});
		adb.setNegativeButton("Abbrechen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Toast.makeText(MainActivity.this,
								"GPS nicht aktiviert. Keine (exakten) Ortungen möglich.",
								Toast.LENGTH_SHORT).show();
					}
				});
		AlertDialog aDialog = adb.create();
		aDialog.show();
	}
	
	/**
	 * Used by onBackPressed when leaving from the start tab. "Nein" finishes the activity; "Ja"
	 * opens the location settings and the activity stays open.
	 */
	private void showGPSEnabledDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("GPS ist noch aktiviert. Wollen Sie diese Einstellung ändern")
				.setCancelable(false)
				.setPositiveButton("Ja",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent gpsSettings = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsSettings);

							}
						});
		adb.setNegativeButton("Nein",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
		AlertDialog aDialog = adb.create();
		aDialog.show();
	}
	
	public TabsAdapter getAdapter(){
		return mTabsAdapter;
	}

	/**
	 * Keeps the action-bar tabs and the pager in step: selecting a tab moves the pager, and
	 * selecting a page selects the tab. Each TabInfo is its tab's tag, and tabs are found by
	 * identity comparison against mTabs.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
		
		public static final String BACKSTACK_ENTRY_ROOT_TAG = "root_tag";

		private final SherlockFragmentActivity mContext;
		private final ActionBar mActionBar;
		private final BetterViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * Makes the event list fill only the first time page 2 is selected.
		 */
		private boolean eventsLoaded = false;
		/**
		 * Stays -1 until the first onPageSelected, so a reselect before that matches no index and
		 * pops nothing.
		 */
		private int mCurrentPage = -1;
		/**
		 * One cached fragment per position, so getItem hands back the same instance on every call;
		 * replaceFragment swaps a slot.
		 */
		public Fragment[] frags;

		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> clazz, Bundle bundle) {
				clss = clazz;
				args = bundle;
			}
		}

		public TabsAdapter(SherlockFragmentActivity activity, BetterViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mActionBar = activity.getSupportActionBar();
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			frags = new Fragment[5];
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			tab.setTag(info);
			tab.setTabListener(this);
			mTabs.add(info);
			mActionBar.addTab(tab);
			// Tells the pager that getCount has grown by one.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Creates the fragment lazily from its class name and args on the first request; later
			// calls return the cached one.
			if(frags[position] == null) {
				TabInfo info = mTabs.get(position);
				frags[position] = Fragment.instantiate(mContext, info.clss.getName(),
				    info.args);
			}
			return frags[position];
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(final int position) {
			mActionBar.setSelectedNavigationItem(position);
			
			// The events stack holds a child tagged "EventFragment"; its list is filled on first
			// display rather than at startup.
			if(position == 2 && !eventsLoaded){
				EventFragment f = (EventFragment)getItem(position).getChildFragmentManager().findFragmentByTag("EventFragment");
				f.fillEventList();
				eventsLoaded = true;
			}
			
			mCurrentPage = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Object tag = tab.getTag();
			// Matching by reference: the tag is the very TabInfo added in addTab. Each selection
			// of tab 0 also calls showFavoriteTours on the start fragment.
			for (int i = 0; i < mTabs.size(); i++) {
				if (mTabs.get(i) == tag) {
					mViewPager.setCurrentItem(i);
					
					if(i == 0 && getItem(i) instanceof StartFragment){
						StartFragment f = (StartFragment)getItem(i);
						f.showFavoriteTours();
					}
				}
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		/**
		 * Tapping the tab of the page already shown pops its child back stack down to and
		 * including the entry named root_tag, returning that tab to its first screen. For example,
		 * with the touren page current (mCurrentPage 1), tapping the touren tab pops frags[1]'s
		 * entries.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Object tag = tab.getTag();
			for (int i = 0; i < mTabs.size(); i++) {
				if (mTabs.get(i) == tag && i == mCurrentPage) {
					frags[i].getChildFragmentManager().popBackStack(BACKSTACK_ENTRY_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					Log.e(getClass(), "PopBackStack");
				}
			}
		}

		public BetterViewPager getmViewPager() {
			return mViewPager;
		}

		/**
		 * After this call, getItem(position) returns the given fragment instead of the one it
		 * created.
		 */
		public void replaceFragment(int position, Fragment fragment){
			frags[position] = fragment;
			notifyDataSetChanged();
		}

	}

	public TabsAdapter getmTabsAdapter() {
		return mTabsAdapter;
	}

	public ActionBar getmBar() {
		return mBar;
	}

	/**
	 * First the child shown in the current tab's fragment_id container gets its own onBackPressed.
	 * Only the TourPlanningFragment case returns at once; the other cases continue into the stack
	 * handling below. That handling pops one child entry, otherwise goes to tab 0, and from an
	 * empty start tab asks about GPS or finishes.
	 */
	public void onBackPressed() {
		if(mViewPager != null){
			Fragment currentFragment = mTabsAdapter.getItem(mViewPager.getCurrentItem());
			if(currentFragment != null){
				Fragment f = currentFragment.getChildFragmentManager().findFragmentById(R.id.fragment_id);
				if(f != null && f instanceof TourPlanningWayOptionsFragment){
					((TourPlanningWayOptionsFragment) f).onBackPressed();
				}else if(f != null && f instanceof TourPlanningFragment){
					((TourPlanningFragment) f).onBackPressed();
					return;
				}else if(f != null && f instanceof GMapFragment){
					((GMapFragment) f).onBackPressed();
				}else if(f != null && f instanceof DetailListTabFragment){
					((DetailListTabFragment) f).onBackPressed();
				}else if(f != null && f instanceof DetailsTabFragment){
					((DetailsTabFragment) f).onBackPressed();
				}else if(f != null && f instanceof TrackingTabFragment){
					((TrackingTabFragment) f).onBackPressed();
				}
			}
		}
		
		// The adapter is null before initializeApp has run, for example during the splash, and
		// back then just closes the activity.
		if(mTabsAdapter == null) {
			finish();
			return;
		}
		int current = mTabsAdapter.mViewPager.getCurrentItem();
		FragmentManager fManager = mTabsAdapter.getItem(current).getChildFragmentManager();
		if (fManager.getBackStackEntryCount() > 0) {
			// Pops synchronously, so the previous child is back before this method returns.
			fManager.popBackStackImmediate();
		} else{
			if (current != 0) {
				mTabsAdapter.mViewPager.setCurrentItem(0);
			}else{
				
				//GPS
				LocationManagement locManagement = LocationManagement.instance();
				if(locManagement.isGpsProviderEnabled())
					showGPSEnabledDialog();
				else
					finish();
			}
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Landscape uses tablebackground_quer for both the layout and the action bar; portrait
		// restores the same choice initializeApp made.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			backgroundLL.setBackgroundResource(R.drawable.tablebackground_quer);
			mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablebackground_quer));
		}else{

			if(winter)backgroundLL.setBackgroundResource(R.drawable.background_winter);
			else backgroundLL.setBackgroundResource(R.drawable.background);
			mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gra_header_ellazo));
		}
		
	}
	
	/**
	 * Search is allowed only on the touren tab while its shown child is a DetailListTabFragment;
	 * everywhere else it returns false and no search starts.
	 */
	public boolean onSearchRequested(){
		int current = mTabsAdapter.mViewPager.getCurrentItem();
		
		if(current == 1){
			if(mTabsAdapter.getItem(current).getChildFragmentManager().findFragmentById(R.id.fragment_id) instanceof DetailListTabFragment){
				return super.onSearchRequested();
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null){
			
			String objectIdentifier = intent.getData().toString();
			
			if(mTabsAdapter != null &&mTabsAdapter.getItem(1) != null && mTabsAdapter.getItem(1) instanceof TourenStackFragment){
				TourenStackFragment stackFragment = (TourenStackFragment)mTabsAdapter.getItem(1);
				stackFragment.addFragmentToStack(TourenStackFragment.TRACKING, objectIdentifier, true, 0, 0, null, null, false);
				mTabsAdapter.getmViewPager().setCurrentItem(1);
			}

		}else if(intent.getStringExtra("objectId") != null && mTabsAdapter != null){
			// A proximity notice's tap opens its object's details on the Touren tab.
			((TourenStackFragment)mTabsAdapter.getItem(1)).addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, intent.getStringExtra("headerText"), false,
					intent.getIntExtra("ACTIVITY_MODE", 10), 0, intent.getStringExtra("objectId"), null, false);
			mTabsAdapter.getmViewPager().setCurrentItem(1);
		}else if((intent.getStringArrayExtra("objectIds") != null || intent.getStringArrayExtra("regions") != null) && mTabsAdapter != null){
			// The ski resorts a search or a country in "Wetter & Schnee" found, as the list of their category on the Touren tab.
			((TourenStackFragment)mTabsAdapter.getItem(1)).addFragmentToStack(TourenStackFragment.TOUREN_DETAIL_LIST, intent.getStringExtra("headerText"), false,
					intent.getIntExtra("ACTIVITY_MODE", DetailListTabFragment.MODE_CATEGORY), 0, CatTree.TreeType.POI.name(), intent.getIntArrayExtra("positions"), false,
					intent.getStringArrayExtra("objectIds"), intent.getStringArrayExtra("regions"));
			mTabsAdapter.getmViewPager().setCurrentItem(1);
		}else if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)){
			
			// Looks up the child by the tag "DetailListTabFragment" in whichever tab is current,
			// which onSearchRequested limits to the touren tab.
			int current = mTabsAdapter.mViewPager.getCurrentItem();
			DetailListTabFragment tab = (DetailListTabFragment)mTabsAdapter.getItem(current).getChildFragmentManager().findFragmentByTag("DetailListTabFragment");
			tab.fromNewIntent(intent);
			
		}
		
	}

	/**
	 * The menu comes from the child shown in the current tab, so it changes with the screen; the
	 * activity's own menu handling still runs afterwards.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if(mViewPager != null){
			Fragment currentFragment = mTabsAdapter.getItem(mViewPager.getCurrentItem());
			if(currentFragment != null){
				Fragment f = currentFragment.getChildFragmentManager().findFragmentById(R.id.fragment_id);
				if(f != null && f instanceof SherlockFragment){
					((SherlockFragment)f).onCreateOptionsMenu(menu, getSupportMenuInflater());
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(mViewPager != null){
			Fragment currentFragment = mTabsAdapter.getItem(mViewPager.getCurrentItem());
			if(currentFragment != null){
				Fragment f = currentFragment.getChildFragmentManager().findFragmentById(R.id.fragment_id);
				if(f != null && f instanceof SherlockFragment){
					((SherlockFragment)f).onPrepareOptionsMenu(menu);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The child fragment's return value is ignored; the result is always that of the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(mViewPager != null){
			Fragment currentFragment = mTabsAdapter.getItem(mViewPager.getCurrentItem());
			if(currentFragment != null){
				Fragment f = currentFragment.getChildFragmentManager().findFragmentById(R.id.fragment_id);
				if(f != null && f instanceof SherlockFragment){
					((SherlockFragment)f).onOptionsItemSelected(item);
				}
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Results reach the shown child only when it is a TrackingTabFragment; for any other screen
	 * they are dropped here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mViewPager != null){
			Fragment currentFragment = mTabsAdapter.getItem(mViewPager.getCurrentItem());
			if(currentFragment != null){
				Fragment f = currentFragment.getChildFragmentManager().findFragmentById(R.id.fragment_id);
				if(f != null && f instanceof TrackingTabFragment){
					((TrackingTabFragment) f).onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	/**
	 * Whole hours wrapped into 0 to 23. For example, 7,200,000 ms gives 2, and 108,000,000 ms (30
	 * hours) gives 30 % 24 = 6.
	 */
	private int millisToHours(long millis) {
		return (int) ((millis / (1000 * 60 * 60)) % 24);
	}
	
	private class UpdateTask extends AsyncTask<Void, Void, Void>{
		
		@SuppressLint("NewApi")
		public void executeWrapped(Void... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else execute(params);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The held tree is cleared and requested again only when the update reports true and
			// the window has focus at that moment.
			if(mApi.updateAndSavePOITree() && hasWindowFocus()){
				mApi.setCatTreePOIs(null);
				mApi.getCatTreePOIs();				
			}
			
			if(mApi.updateAndSaveTourTree() && hasWindowFocus()){
				mApi.setCatTreeTouren(null);
				mApi.getCatTreeTouren();
			}
			
			if(winter){
				// positions[1] and positions[0] give the "Skigebiet" category's place in the POI
				// tree, which getCategoryID turns into the id used in the stamp key.
				int[] positions = mApi.getPositionInTree("Skigebiet", null, CatTree.TreeType.POI);
				String categoryId = mApi.getCategoryID(positions[1], positions[0], CatTree.TreeType.POI);
				long stamp;
				Date stampDate = null;
				
				try{
					stamp = Long.parseLong(mApi.getLastModified("lastmodified-de-" + categoryId));
					stampDate = new Date(stamp);
				}catch(NumberFormatException e){
					stamp = System.currentTimeMillis();
					e.printStackTrace();
				}
				
				Date currentDate = new Date(System.currentTimeMillis());
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				
				// Updates when there is no stamp, when the stamp falls on another calendar day in
				// the default locale, or when it is 6 or more hours old. For example, a stamp at
				// 08:00 with the time now 15:00 on the same day gives 7 hours and an update, while
				// 12:00 gives 4 and none. On the same day the difference stays under 24 hours, so
				// the modulo does not change it.
				if(stampDate == null || !sdf.format(stampDate).equals(sdf.format(currentDate)) || millisToHours((System.currentTimeMillis() - stamp)) >= 6){
					mApi.updateCategoryOids(categoryId, true);
					// The thread returned by getUpdateCatgoryOidsThread gets the lowest priority,
					// so it yields to other work.
					mApi.getUpdateCatgoryOidsThread().setPriority(Thread.MIN_PRIORITY);
				}
			}
			
			return null;
		}
		
		protected void onProgressUpdate(Void... update) {}
		
	}
}
