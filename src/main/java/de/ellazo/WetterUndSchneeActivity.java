/*
 * Shows a ski screen with two pages in a view flipper: the user's saved favourites and a page of
 * country buttons with a search bar. On creation it loads the favourites from the api and reads
 * the tree type, header, mode and tree positions from the launching intent. It then starts
 * UpdateTask, which refreshes the ski-resort category data when its stored timestamp is stale and
 * afterwards reloads the favourites into the list. Country buttons and search hits both hand off
 * to MainActivity, and searches run in SearchTask. Long-pressing a favourite removes it after
 * confirmation and refreshes the adapter.
 */
package de.ellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.ellazo.adapters.MyTourenDetailListAdapter;
import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.objects.CatTree;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;
import de.ellazo.utils.ProgressTimer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

public class WetterUndSchneeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
	
	private MyTourenDetailListAdapter	adapter;
	private ListView				listView;

	private OAApi					api;
	private ViewFlipper flipper;
	
	private LinearLayout keineFavoriten;
	private RelativeLayout btnDeutschland;
	private RelativeLayout btnItalien;
	private RelativeLayout btnFrankreich;
	private RelativeLayout btnLiechtenstein;
	private RelativeLayout btnOesterreich;
	private RelativeLayout btnSchweiz;
	private Button btnFavoriten;
	private Button btnSkigebiete;
	
	private EditText searchbar; 

	private String headerText;
	private TextView skiresortHeader;
	
	/**
	 * Tree coordinates of the ski-resort category: index 1 is passed as the parent position and
	 * index 0 as the position, both to getCategoryID and to UpdateTask. The same array is
	 * forwarded to MainActivity.
	 */
	private int[] positions;
	
	/**
	 * Read from the intent with DetailListTabFragment.MODE_CATEGORY as the default, and only
	 * forwarded to MainActivity by the country buttons.
	 */
	private int activityMode;
	/**
	 * Stays null when the intent carries no "treeType" extra, and is passed on as is to
	 * getCategoryID.
	 */
	private CatTree.TreeType treeType;

	/**
	 * Static, so the list is shared beyond this instance; onCreate, UpdateTask and the long-click
	 * handler replace or shrink it, and updateAdapter pushes it into the adapter.
	 */
	public static ArrayList<TourOrPoi> detailArrayList;
	
	/**
	 * Selects which width updateListSectioner applies next; it flips on every call.
	 */
	private boolean FLAG_THUMB_PLUS = false;

	@Override
	public void onCreate(Bundle instanceState)
	{
		super.onCreate(instanceState);
		setContentView(R.layout.wetter_und_schnee);

		api = OAApi.instance(this);
		
		skiresortHeader = (TextView) findViewById(R.id.tab_title);
		searchbar = (EditText)findViewById(R.id.skiresortSearchbar);
		searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action starts a search. Returning false in every case leaves the
				// editor's own handling of the key in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						// The trimmed query is URL-encoded as UTF-8 before it is sent. The
						// encoding exception can only occur if UTF-8 is unsupported, and then no
						// search starts.
						String anfrage = URLEncoder.encode(v.getText()
								.toString().trim(), "UTF-8");
						String categoryId = api.getCategoryID(positions[1], positions[0],
								treeType);
						new SearchTask().execute(new String[] { anfrage, categoryId });
					} catch (UnsupportedEncodingException e) {
						Log.e(getClass(), "Encode error");
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		
		flipper = (ViewFlipper) findViewById(R.id.schnee_flipper);
		keineFavoriten = (LinearLayout) findViewById(R.id.schnee_keine_favoriten_layout);
		btnFavoriten = (Button) findViewById(R.id.schnee_btn_favoriten);
		btnFavoriten.setOnClickListener(this);
		// The favourites page is shown first, so its tab starts disabled, and onClick keeps the
		// selected tab disabled so that a repeated tap does nothing.
		btnFavoriten.setEnabled(false);
		btnSkigebiete = (Button) findViewById(R.id.schnee_btn_skigebiete);
		btnSkigebiete.setOnClickListener(this);
		
		btnDeutschland = (RelativeLayout) findViewById(R.id.skiresortBtnDeutschland);
		btnDeutschland.setOnClickListener(this);
		btnItalien = (RelativeLayout) findViewById(R.id.skiresortBtnItalien);
		btnItalien.setOnClickListener(this);
		btnFrankreich = (RelativeLayout) findViewById(R.id.skiresortBtnFrankreich);
		btnFrankreich.setOnClickListener(this);
		btnLiechtenstein = (RelativeLayout) findViewById(R.id.skiresortBtnLiechtenstein);
		btnLiechtenstein.setOnClickListener(this);
		btnOesterreich = (RelativeLayout) findViewById(R.id.skiresortBtnOesterreich);
		btnOesterreich.setOnClickListener(this);
		btnSchweiz = (RelativeLayout) findViewById(R.id.skiresortBtnSchweiz);
		btnSchweiz.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.skigebiete_favoriten_listview);

		detailArrayList = new ArrayList<TourOrPoi>();
		// lade alle eintraege aus dem merkzettel
		detailArrayList = api.recieveMerkzettelListElements(true);
		
		// An empty or missing list shows the "no favourites" hint; UpdateTask later hides it again
		// if favourites arrive.
		if (detailArrayList == null || detailArrayList.size() == 0) {
			keineFavoriten.setVisibility(View.VISIBLE);
		}

		adapter = new MyTourenDetailListAdapter(this, detailArrayList);

		LayoutInflater inflater = LayoutInflater.from(this);
		TextView topSpace = (TextView) inflater.inflate(
				R.layout.child_top_space, null);
		// Header and footer are spacers added as non-selectable rows. The header shifts every
		// adapter row down by one, which onItemLongClick compensates for.
		listView.addHeaderView(topSpace, null, false);

		TextView bottomSpace = (TextView) inflater.inflate(
				R.layout.child_bottom_space, null);
		listView.addFooterView(bottomSpace, null, false);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		String treeTypeName = getIntent().getStringExtra("treeType");
		if (treeTypeName != null) {
			treeType = CatTree.TreeType.valueOf(treeTypeName);
		}
		headerText = getIntent().getStringExtra("headerText");

		activityMode = getIntent().getIntExtra("ACTIVITY_MODE", DetailListTabFragment.MODE_CATEGORY);
		
		positions = getIntent().getIntArrayExtra("positions");
		// Without positions in the intent, the position of the "Skigebiet" node in the POI tree is
		// looked up instead.
		if (positions == null) {
			positions = api.getPositionInTree("Skigebiet", null,
					CatTree.TreeType.POI);
		}
		
		skiresortHeader.setText(headerText);
		
		// Arguments go in the order parentPos, pos, treeType, matching the casts in
		// UpdateTask.doInBackground.
		new UpdateTask().executeWrapped(positions[1],
				positions[0], treeType);
		
	}
	

	@Override
	public void onClick(View v) {
		
		// Index 0 of the flipper is the favourites page and index 1 is the ski-resort page. Each
		// branch highlights the chosen tab in orange and resets the other to white.
		if (v == btnFavoriten) {
			flipper.setDisplayedChild(0);
			
			btnFavoriten.setBackgroundResource(R.drawable.button_detailseite_orange);
			btnFavoriten.setTextColor(getResources().getColor(R.color.weiss));
			btnFavoriten.setEnabled(false);
			
			btnSkigebiete.setBackgroundResource(R.drawable.button_white);
			btnSkigebiete.setTextColor(getResources().getColor(R.color.orange));
			btnSkigebiete.setEnabled(true);
			
		} else if (v == btnSkigebiete) {
			flipper.setDisplayedChild(1);
			
			btnSkigebiete.setBackgroundResource(R.drawable.button_detailseite_orange);
			btnSkigebiete.setTextColor(getResources().getColor(R.color.weiss));
			btnSkigebiete.setEnabled(false);
			
			btnFavoriten.setBackgroundResource(R.drawable.button_white);
			btnFavoriten.setTextColor(getResources().getColor(R.color.orange));
			btnFavoriten.setEnabled(true);
			
		} else {
			// Only the eight views set up in onCreate use this listener, so this branch is reached
			// by the six country layouts. Each one fills the single region id and adds the country
			// name to the header.
			Intent intent = new Intent(this, MainActivity.class);
			String[] regions = new String[1];
			
			intent.putExtra("ACTIVITY_MODE", activityMode);
			String header = "Skigebiete - ";
			
			// Deutschland clicked
			if (v == btnDeutschland) {
				regions[0] = "1022089";
				header += "Deutschland";
			}
			// Italien clicked
			if (v == btnItalien) {
				regions[0] = "1009470";
				header += "Italien";
			}
			// Frankreich clicked
			if (v == btnFrankreich) {
				regions[0] = "1009601";
				header += "Frankreich";
			}
			// Liechtenstein clicked
			if (v == btnLiechtenstein) {
				regions[0] = "1027473";
				header += "Liechtenstein";
				Log.e(getClass(), regions[0]);
			}
			// Oesterreich clicked
			if (v == btnOesterreich) {
				regions[0] = "1022094";
				header += "Österreich";
			}
			// Schweiz clicked
			if (v == btnSchweiz) {
				regions[0] = "1037953";
				header += "Schweiz";
			}
			// MainActivity (singleTask) shows the country's ski resorts on its Touren tab.
			startActivity(intent.putExtra("regions", regions).putExtra("positions", positions).putExtra("headerText", header));
		}
	}

	private class UpdateTask extends AsyncTask<Object, Object, Object>
	{
		private ProgressDialog	progressDialog;
		private ProgressTimer progressTimer;

		@SuppressLint({ "NewApi", "NewApi" })
		protected void executeWrapped(Object... params)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			}
			else
				execute(params);
		}

		@Override
		protected void onPreExecute()
		{
			// The dialog is scheduled 400 ms ahead, so short updates finish without one. The
			// posted runnable and onPostExecute both lock the timer, so once onPostExecute has
			// cancelled it, the isCancelled check skips a dialog that was still pending.
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							synchronized(progressTimer) {
								if(progressTimer.isCancelled()) {
									return;
								}
								
								progressDialog = ProgressDialog.show(WetterUndSchneeActivity.this, "",
										" Skigebiete werden aktualisiert ... ", true, true, new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												// Cancelling only closes the dialog; the update
												// keeps running and onPostExecute still reloads the
												// list.
												dialog.dismiss();
											}
										});
							}
						}
					});
				}
				

			}, 400L);

		}

		@Override
		protected Object doInBackground(Object... params)
		{
			int parentPos = (Integer) params[0];
			int pos = (Integer) params[1];
			CatTree.TreeType treeType = (CatTree.TreeType) params[2]; 
			// The timestamp is stored under "lastmodified-de-" plus the category id.
			String categoryId = api.getCategoryID(parentPos, pos, treeType);
			Date stampDate = null;
			long stamp;
			try {
				stamp = Long.parseLong(
						api.getLastModified("lastmodified-" + "de"
								+ "-" + categoryId));
				stampDate = new Date(stamp);
			} catch (NumberFormatException e) {
				stamp = System.currentTimeMillis();
				e.printStackTrace();
			}
			Date currentDate = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			
			// aktualisieren, wenn kein Zeitstempel vorliegt, er nicht von heute ist
			// oder seit der letzten Aktualisierung mindestens 6 Stunden vergangen sind

			if (stampDate == null
					|| !sdf.format(stampDate).equals(
							sdf.format(currentDate))
					|| millisToHours(System.currentTimeMillis() - stamp) >= 6)
			{
				Log.e(getClass(), "Updating skiresorts");
				// If an update thread is already running, this task raises its priority and waits
				// for it instead of starting a second update. Otherwise it updates the category
				// synchronously on this background thread.
				if (api.getUpdateCatgoryOidsThread() != null
						&& api.getUpdateCatgoryOidsThread().isAlive())
				{
					api.getUpdateCatgoryOidsThread().setPriority(
							Thread.MAX_PRIORITY);
					try
					{
						api.getUpdateCatgoryOidsThread().join();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					api.updateCategoryOids(categoryId, false);
				}
				Log.e(getClass(), "Updating done");
			}
			return null;
		}

		private int millisToHours(long millis)
		{
			// Returns whole hours modulo 24. For example, 27,000,000 ms (7.5 h) gives 7, and
			// 93,600,000 ms (26 h) gives 2. The separate date comparison in doInBackground catches
			// stamps from an earlier day.
			return (int) (millis / (1000 * 60 * 60) % 24);
		}

		@Override	
		protected void onPostExecute(Object result)
		{
			synchronized(progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			
			// The favourites are reloaded after the update, and a null result is replaced by an
			// empty list so that the size check and the adapter get a list.
			detailArrayList = api.recieveMerkzettelListElements(true);
			if (detailArrayList == null) {
				detailArrayList = new ArrayList<TourOrPoi>();
			}
			
			if (detailArrayList.size() == 0) {
				keineFavoriten.setVisibility(View.VISIBLE);
			} else {
				keineFavoriten.setVisibility(View.GONE);
			}
			updateAdapter();
		}
	}
	
	private class SearchTask extends AsyncTask<String, Object, String[]> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;
		
		@Override
		protected void onPreExecute() {
			// Same delayed-dialog scheme as UpdateTask, except that cancelling the dialog also
			// cancels this task. Per AsyncTask, a cancelled task skips onPostExecute, so no
			// navigation or "no result" dialog follows.
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask()
			{
			
				@Override
				public void run() {
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							synchronized(progressTimer) {
								if(progressTimer.isCancelled()) {
									return;
								}
								
								progressDialog = ProgressDialog.show(WetterUndSchneeActivity.this, "",
										" Wird geladen ... ", true, true, new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												dialog.dismiss();
												SearchTask.this.cancel(false);
											}
										});
							}
						}
					});
				}
				
			}, 400L);

		}
		
		@Override
		protected String[] doInBackground(String... params) {
			try {
				// params[0] is the encoded query and params[1] the category id from the editor
				// listener.
				ArrayList<String> ids = OAApi.instance(
						WetterUndSchneeActivity.this).searchOnWeb(
						params[0], params[1], 10);
				Log.e(getClass(), "Searchresult: size = " + ids.size());
				// An empty hit list yields null, just like any exception caught below. Both lead
				// to the "Kein Ergebnis" dialog.
				if (ids.size() > 0) {
					String[] ss = new String[ids.size()];
					ids.toArray(ss);
					return ss;
				} else {
					return null;
				}
			} catch (Exception e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			synchronized(progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			// Null or empty results show a dialog that only the Ok button can close; otherwise the
			// hit ids go to MainActivity.
			if (result == null || result.length == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WetterUndSchneeActivity.this);

				builder.setTitle("Kein Ergebnis");
				builder.setMessage("Die Suche war leider erfolglos");

				builder.setCancelable(false).setPositiveButton(
						"Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// MainActivity (singleTask) shows the hits as the ski-resort category's list on its Touren tab.
				startActivity(new Intent(WetterUndSchneeActivity.this, MainActivity.class).putExtra("objectIds", result)
						.putExtra("positions", positions).putExtra("headerText", headerText));
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long arg3) {
		// DO NOTHING
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v,
			final int position, long arg3) {

		// Adapter positions count the header row as 0, so position 1 is element 0 of the list.
		final TourOrPoi currentToP = detailArrayList.get(position - 1);
		final int pos = position - 1;
		
		AlertDialog.Builder adb = new AlertDialog.Builder(WetterUndSchneeActivity.this);
		adb.setMessage("Wollen Sie das Objekt von den Favoriten entfernen?")
				.setCancelable(false)
				.setPositiveButton("Ja",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// The object is removed from the api's stored favourites and from
								// the local list. The list must then be pushed back into the
								// adapter, which updateAdapter does.
								api.removeFromMerkzettel(
										currentToP, true);
								detailArrayList.remove(pos);
								updateAdapter();
								Toast.makeText(
										WetterUndSchneeActivity.this,
										"Das Objekt wurde von den Favoriten entfernt.",
										Toast.LENGTH_SHORT).show();
								
								// The hint only turns visible here; it is hidden again when
								// UpdateTask finds favourites.
								if (detailArrayList.size() == 0) {
									keineFavoriten.setVisibility(View.VISIBLE);
								}
							}
						})
				.setNegativeButton("Nein",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		AlertDialog aDialog = adb.create();
		aDialog.show();
		
		// Returning true consumes the long press.
		return true;

	}
	
	public void updateListSectioner() {
		RelativeLayout.LayoutParams l = null;
		// The width alternates between the list's current width minus one pixel and MATCH_PARENT.
		// Each call therefore sets different layout params, which makes the list lay itself out
		// again.
		if (!FLAG_THUMB_PLUS)
			l = new RelativeLayout.LayoutParams(listView.getWidth() - 1,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		else
			l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		// Only the bottom, left and right margins of the current params are carried over to the
		// new ones.
		l.bottomMargin = ((RelativeLayout.LayoutParams) listView
				.getLayoutParams()).bottomMargin;
		l.leftMargin = ((RelativeLayout.LayoutParams) listView
				.getLayoutParams()).leftMargin;
		l.rightMargin = ((RelativeLayout.LayoutParams) listView
				.getLayoutParams()).rightMargin;
		listView.setLayoutParams(l);
		FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
	}

	
	public void updateAdapter()
	{
		// The steps run in this order: the adapter takes the new list, its section indexer is
		// rebuilt from it, and the list is redrawn. The width toggle then makes the list lay
		// itself out again.
		adapter.setElements(detailArrayList);
		adapter.initializeSectionIndexer();
		adapter.notifyDataSetChanged();
		updateListSectioner();
	}

}
