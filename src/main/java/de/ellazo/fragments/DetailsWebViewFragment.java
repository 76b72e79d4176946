package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.Routing;
import de.ellazo.WebViewActivity;
import de.ellazo.adapters.DnDListAdapter;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.objects.RoutingResult;
import de.ellazo.outdoor.R;
import de.ellazo.templates.OepnvTemplate;
import de.ellazo.templates.POITemplate;
import de.ellazo.templates.ProfileTemplate;
import de.ellazo.templates.SkiresortTemplate;
import de.ellazo.templates.TemplateBase;
import de.ellazo.templates.TourTemplate;
import de.ellazo.templates.TrackStatisticTemplate;
import de.ellazo.utils.Log;
import de.ellazo.utils.ProgressTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

public class DetailsWebViewFragment extends Fragment implements IDetailsFragment {
	private WebView mWebView = null;
	private WebView mWebViewInfo = null;
	private WebView mWebViewProfil = null;
	private WebView mWebViewGetting = null;
	/**
	 * Created on the first onNewDetailedData call and kept afterwards, so later calls reuse the
	 * same template instance.
	 */
	private TemplateBase populateTemplateTask = null;
	private static final String WEBVIEW_FULLSCREEN_IMAGE_URI = "webimage://http://www.outdooractive.com/img/1024/1024//%s/t";						// full-screen images URI template

	private DetailsTabType mTabType;

	/**
	 * Stores the tab type by enum name under the key that onCreate reads, so the type survives the
	 * fragment being recreated from its arguments.
	 */
	public static DetailsWebViewFragment newInstance(DetailsTabType aTabtype)
	{
		DetailsWebViewFragment fragment = new DetailsWebViewFragment();
		Bundle args = new Bundle();
		
		args.putString("IDetailsFragment-tabtype", aTabtype.name());
		
		fragment.setArguments(args);
		
    	return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Arguments are expected from newInstance; without them valueOf receives null and throws
		// NullPointerException.
		mTabType = DetailsTabType.valueOf(getArguments() != null ? getArguments().getString("IDetailsFragment-tabtype") : null);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		// Inflated without a parent; the root is a ScrollView whose first child later receives the
		// offline save button.
		ScrollView aView = (ScrollView)inflater.inflate(R.layout.detailswebview_layout, null);
		
		// release previously created web views
		if (mWebView != null) {
            // The fields outlive a destroyed view, so web views from an earlier onCreateView are
            // destroyed before the fields are pointed at the new ones.
            mWebView.destroy();
        }
		if (mWebViewInfo != null) {
            mWebViewInfo.destroy();
        }
		if (mWebViewProfil != null) {
            mWebViewProfil.destroy();
        }
		if (mWebViewGetting != null) {
            mWebViewGetting.destroy();
        }
        
        mWebView = (WebView) aView.findViewById(R.id.detailsWebView);
        mWebView.setWebViewClient(new DetailsWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// This view keeps the default WebViewClient and JavaScript setting, unlike the other
		// three.
		mWebViewInfo = (WebView) aView.findViewById(R.id.detailsWebViewKurzinfo);
		
		mWebViewProfil = (WebView) aView.findViewById(R.id.detailsWebViewProfil);
		mWebViewProfil.setWebViewClient(new DetailsWebViewClient());
		mWebViewProfil.getSettings().setJavaScriptEnabled(true);
		 
		mWebViewGetting = (WebView) aView.findViewById(R.id.detailsWebViewRestInfo);
		mWebViewGetting.setWebViewClient(new DetailsWebViewClient());
		mWebViewGetting.getSettings().setJavaScriptEnabled(true);

		// Offline tabs get a save button below the web views, and clicking it requires the parent
		// to be a DetailsTabFragment.
		if(mTabType == DetailsTabType.OFFLINE) {
			Button aBtn = new Button(getActivity());
			
			FrameLayout.LayoutParams aLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			// setMargins takes pixels, so the 15-pixel gap is not scaled for screen density.
			aLayoutParams.setMargins(15, 0, 15, 15);
			
			aBtn.setText(getString(R.string.Offline_speichern));
            aBtn.setLayoutParams(aLayoutParams);
			aBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					((DetailsTabFragment)getParentFragment()).startOfflineSavingNow();
				}
			});
			
			((ViewGroup) aView.getChildAt(0)).addView(aBtn);
		}
		
		return aView;
	}	

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// All four web views are paused together, and onResume resumes them in the same group
		// before reloading data.
		mWebView.onPause();
		mWebViewInfo.onPause();
		mWebViewGetting.onPause();
		mWebViewProfil.onPause();
	}
	
	@Override
	public void onResume() {
		mWebView.onResume();	
		mWebViewInfo.onResume();
		mWebViewGetting.onResume();
		mWebViewProfil.onResume();
		
        // Only these two parent types supply data; under any other parent nothing is loaded here.
        Fragment aParent = getParentFragment();
        DetailedTourOrPoi aDetail = null;
        if(aParent instanceof DetailsTabFragment) {
        	aDetail = ((DetailsTabFragment)aParent).getCurrentObjectData();	
        	
        	// Under a DetailsTabFragment, content is loaded only while the main view has no URL,
        	// so returning to the tab does not render again.
        	if(mWebView.getUrl() == null) {
        		if(aDetail != null)
        			onNewDetailedData(aDetail);
        	}
        } else if(aParent instanceof TrackingTabFragment) {
			// Under a TrackingTabFragment the data is rendered again on every resume.
			aDetail = ((TrackingTabFragment)aParent).getCurrentObjectData();
			if(aDetail != null)
				onNewDetailedData(aDetail);
		}
        
		// super.onResume runs last, after the web views are resumed and any content is queued.
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() 
	{
		// Each web view is destroyed and its field cleared, so the checks in onCreateView do not
		// destroy the same view twice.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		
		if (mWebViewGetting != null) {
			mWebViewGetting.destroy();
			mWebViewGetting = null;
		}
		
		if (mWebViewInfo != null) {
			mWebViewInfo.destroy();
			mWebViewInfo = null;
		}
		 
		if (mWebViewProfil !=null) {
			 mWebViewProfil.destroy();
			 mWebViewProfil = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi aDetail) {
		// Final because the click listener of the recalculate button captures it.
		final Fragment aParent = getParentFragment();

		if (aDetail != null) {
			if (populateTemplateTask == null) {
				// Example for DETAILS: a routingTour gets OepnvTemplate, any other tour
				// TourTemplate, a skiresort SkiresortTemplate, everything else POITemplate. Tab
				// types without a case here, such as OFFLINE, get no template and nothing is
				// populated.
				switch (mTabType) {
				case DETAILS: {
					String aType = aDetail.getType();
					if(DetailedTourOrPoiType.isTour(aType)) {
						if (aType.equals(DetailedTourOrPoiType.routingTour.name())) {
							Log.d(getClass(), "before OEPNVTEMPLATE");
							populateTemplateTask = new OepnvTemplate(aParent.getActivity());
						} else
							populateTemplateTask = new TourTemplate(aParent.getActivity());
					} else if (aType.equals(DetailedTourOrPoiType.skiresort.name()))
						populateTemplateTask = new SkiresortTemplate(aParent.getActivity());
					else
						populateTemplateTask = new POITemplate(aParent.getActivity());
				}
					break;

				case ELEVATIONPROFILE:
					populateTemplateTask = new ProfileTemplate(aParent.getActivity());
					break;
				case TRACK_STATISTIC:
					populateTemplateTask = new TrackStatisticTemplate(aParent.getActivity());
					break;
				default:
					break;
				}
			}
			
			if (populateTemplateTask != null) {
				populateTemplateTask.populateTemplate(aDetail, mWebView, mWebViewInfo, mWebViewProfil, mWebViewGetting);
			}
			
			RoutingContainer aRoutingContainer = aDetail.getRoutingContainer();
			// Applies only to routing tours, and only when the tour_planner_network_selectors
			// resource string contains "OEPNV".
			if(aDetail.getType().equals(DetailedTourOrPoiType.routingTour.name()) && MyApplication.getAppContext().getResources().getString(R.string.tour_planner_network_selectors).contains("OEPNV")) {
				if (aRoutingContainer != null && aRoutingContainer.getItemsSize() < aRoutingContainer.getOepnvItemsSize()) {
					// Publishes this container as the shared instance that CalculateNewRoutingTask
					// reads through RoutingContainer.instance().
					RoutingContainer.initInstance(aRoutingContainer);
					
					Button aBtn = new Button(aParent.getActivity());
					
					FrameLayout.LayoutParams aLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
					aLayoutParams.setMargins(15, 0, 15, 15);
					
					aBtn.setText(getString(R.string.Route_neu_berechnen));
		            aBtn.setLayoutParams(aLayoutParams);
					aBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) 
						{
							// The parent is cast to DetailsTabFragment, and its current data is
							// read at click time, not when the button was created; the main web
							// view is passed as the render target.
							new CalculateNewRoutingTask().executeWrapped(((DetailsTabFragment)aParent).getCurrentObjectData(), mWebView);
						}
					});
					
					FrameLayout aLyt = (FrameLayout)getView();
					aLyt.addView(aBtn);
				}
			}
		}
	}

	/**
	 * Runs in three phases: onPreExecute prepares the base directory and a delayed progress dialog
	 * on the UI thread, doInBackground computes routes and builds HTML off it, and onPostExecute
	 * loads the result and closes the dialog.
	 */
	private class CalculateNewRoutingTask extends AsyncTask<Object, Object, Object> {
        private WebView webView;
        protected File cacheDir;
        /**
         * Stop labels are letters counted from this value: the first stop is A, the second B, and
         * so on.
         */
        private final char startValue = 'A';
        private ProgressDialog progressDialog;
        private ProgressTimer progressTimer;
        
        @SuppressLint("NewApi")
		public void executeWrapped(Object...params ) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        	else
                execute(params);
        }
        
        /**
         * Sets the directory used as the base URL in onPostExecute: an "AlpRegio" folder on
         * external storage when it is mounted, otherwise the app's cache directory.
         */
        private void prepareCacheDir() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
            } else {
                cacheDir=getActivity().getCacheDir();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        
        @Override
        protected void onPreExecute() {
            prepareCacheDir();
            progressTimer = new ProgressTimer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (progressTimer) {
                                if (!progressTimer.isCancelled()) {
                                    progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string._Ihre_Route_wir_berechnet___), true, true, new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                            // Cancelling the dialog finishes the hosting activity
                                            // as well.
                                            arg0.dismiss();
                                            getActivity().finish();
                                        }
                                    });

                                }
                            }
                        }
                    });
                }
            }, 400);
        }
        
        @Override
        protected String doInBackground(Object... params) {
        	// Parameter order must match executeWrapped's call: the detail object first, then the
        	// target WebView.
        	DetailedTourOrPoi aDetail = (DetailedTourOrPoi)params[0];
        	webView = (WebView) params[1];
        	
        	OAApi aOAApi = OAApi.instance(getActivity());
        	
            RoutingContainer aRoutingContainer = RoutingContainer.instance();        	
            // Old results are cleared first, so the container holds only the legs computed below.
            aRoutingContainer.clearResults();
            
            // A leg is flagged for transit routing when its start index is in this list.
            ArrayList<Integer> arrayListIndexOfOepnv = aRoutingContainer.getPositionsOfOepnvItems();
            
            int n;
            // Each consecutive pair of stops is one leg, and any leg without an "OK" status aborts
            // the whole task with null. Leg n is stored under key 2n+1, so legs 0, 1 and 2 use
            // keys 1, 3 and 5.
            for(n = 0; n < aRoutingContainer.getItemsSize(); n++) {	
            	if(n + 1 < aRoutingContainer.getItemsSize()) {
            		RoutingResult aRoutingResult =  Routing.getRoutingGeometry(aRoutingContainer.getItem(n), aRoutingContainer.getItem(n+1), Routing.getSelectedRoutingNetwork(), arrayListIndexOfOepnv.contains(n), n);
            		if (aRoutingResult == null || aRoutingResult.getStatus() == null || !aRoutingResult.getStatus().equals("OK"))
            		{
            			return null;
            		}
            		
            		Log.d(getClass(), "ROUTING_RESULT_STATUS" + aRoutingResult.getStatus());

            		aRoutingContainer.putResult(n + n + 1, aRoutingResult);
            	}
            }
            
            if (aRoutingContainer.isRoundTour()) {
            	// For a round tour, the closing leg from the last stop back to the first is stored
            	// under key -1. The rendering below expects result values in key order, with this
            	// leg first.
            	RoutingResult aRoutingResult =  Routing.getRoutingGeometry(aRoutingContainer.getItem(aRoutingContainer.getItemsSize() - 1), aRoutingContainer.getItem(0), Routing.getSelectedRoutingNetwork(), false, 0);
        		if (aRoutingResult == null || aRoutingResult.getStatus() == null || !aRoutingResult.getStatus().equals("OK"))
        		{
        			return null;
        		}
        		
        		Log.d(getClass(), "ROUTING_RESULT_STATUS" + aRoutingResult.getStatus());
            	
            	aRoutingContainer.putResult(-1, aRoutingResult);
            }

            DetailsTabFragment aTab = (DetailsTabFragment)getParentFragment();
            
            // The recomputed container, distance, duration and geometry are written into the
            // parent's current object, which is then passed to OAApi's addToMerkzettel and cached
            // under its id.
            aTab.getCurrentObjectData().setRoutingContainer(aRoutingContainer);

            double aLength = Routing.getTourDistance(aRoutingContainer);
            double aDuration = Routing.getTourDuration(aRoutingContainer);
        	String aGeometry = Routing.getTourGeometryString(aRoutingContainer);
        	
        	aTab.getCurrentObjectData().setLength(aLength);
        	// The duration is truncated to whole units by the int cast.
        	aTab.getCurrentObjectData().setTime((int)aDuration);
        	aTab.getCurrentObjectData().setGeometry(aGeometry);
        	
			aOAApi.addToMerkzettel(aTab.getCurrentObjectData(), true);
			aOAApi.cacheDetailedGsonToInternalStorage(aTab.getCurrentObjectData().getId(), 0, aTab.getCurrentObjectData());

            Collection<RoutingResult> aItems = aRoutingContainer.getResultValues();
        	Iterator<RoutingResult> aItr = aItems.iterator();
        	
        	Vector<RoutingAddress> aRoutingAddresses = aRoutingContainer.getItems();
        	
        	// The language is fixed, so the asset oepnvRoutingItemTemplate-de.html is always the
        	// one opened; if it cannot be opened the task returns null.
        	String aLang = "de";
        	
			Template aTemplate;
			try {
				aTemplate = new Template(new InputStreamReader(aTab.getActivity().getAssets().open("oepnvRoutingItemTemplate-" + aLang + ".html")));
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}
			
			String aContent = "";
        	
			// skip the result of the closing leg of a round tour
        	if(aRoutingContainer.isRoundTour())
        		aItr.next();
        		
        	// For a round tour n starts at 1 because the closing leg was skipped, so labels and
        	// addresses use n-1. In both cases the first row is A with address 0. Example: three
        	// stops on a round tour give results 1, 3 and -1, so size is 3 and the loop renders A
        	// and B.
        	for(n = aRoutingContainer.isRoundTour() ? 1 : 0; n < aItems.size(); n++) {
				RoutingResult aRoutingResult = aItr.next();
        		// Only the first route and its first leg of each result are rendered.
        		RoutingResult.Route aRoute = aRoutingResult.getRoutes().get(0);
        		RoutingResult.Leg aLeg = aRoute.getLegs().get(0);
	       		ArrayList<RoutingResult.Step> aSteps = aLeg.getSteps();
	       		
	       		if (aRoutingContainer.isRoundTour()) {
					aContent += "<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (n + startValue - 1)) + "<div class=\"l2\" /></td>";
					aContent += "<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(aRoutingAddresses.get(n-1))) + "</td></tr>";
	       		} else {
					aContent += "<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (n + startValue)) + "<div class=\"l2\" /></td>";
					aContent += "<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(aRoutingAddresses.get(n))) + "</td></tr>";
	       		}
	       		
	       		for(RoutingResult.Step aStep : aSteps) {	
	       			String aDrawableString = getTravelModeDrawable(aStep.getTravel_mode());
	       		
					// The "%s" rowspan is a placeholder. Before the next step is appended it is
					// replaced with 4 for transit steps or 2 otherwise, so each replace affects
					// only this newest row.
					aContent += "<tr><td></td><td rowspan=\"%s\" class=\"i1\"><img src=\"file:///android_asset/" + aDrawableString + "\"/></td>";
					
					RoutingResult.Info aMentzInfo = aStep.getMentz_info();
					if(aMentzInfo != null) {
						String aText = "";
						String aProductName = aMentzInfo.getProductName();		
						if(aProductName != null)
							aText = aProductName;
						else
							aText = getProductName(aDrawableString);
						
						// The label is the product name, or one derived from the icon, followed by
						// the localized "bis" text and the quoted destination name. The whole
						// string is HTML-encoded.
						aText = TextUtils.htmlEncode(aText + " " + MyApplication.getAppContext().getResources().getString(R.string.bis) + " \"" + aMentzInfo.getTo().getName() + "\"");
						aContent += "<td colspan=\"3\" class=\"t3\">" + aText + "</td>";
						
						String aDistance = aStep.getDistance().getText();
						if(aDistance != null) {
							// The distance text loses its last character and is parsed as meters.
							// Example: "1234m" gives 1234, which is shown as "1,2 km".
							int aDistanceMeters = Integer.parseInt(aDistance.substring(0, aDistance.length() - 1));		
							aDistance = getRoundedMetersString(aDistanceMeters);
							aContent += "<td class=\"t4\" nowrap>" + aDistance + "</td></tr>";
						}
						
						// Steps whose icon is neither cycling nor walking get a departure row and
						// an arrival row. Single-digit hours and minutes are zero-padded, e.g.
						// hour "7" and minute "5" become "07:05", and a non-empty platform name is
						// appended in parentheses.
						if(!aDrawableString.contains("radfahren") && !aDrawableString.contains("fussgaenger")) {
							aContent = aContent.replace("rowspan=\"%s\"", "rowspan=\"4\"");
						
							String aHour = aStep.getTravel_start().getHour();
							if (Integer.parseInt(aHour) < 10)
								aHour = Integer.toString(0).concat(aHour);
							String aMinutes = aStep.getTravel_start().getMinute();
							if (Integer.parseInt(aMinutes) < 10)
								aMinutes = Integer.toString(0).concat(aMinutes);
							String aStart = aHour + ":" + aMinutes;
							String aPlattform = aMentzInfo.getFrom().getPlatformName();
							if(aPlattform != null && !aPlattform.equals(""))
								aStart += " (" + TextUtils.htmlEncode(aPlattform) + ")";						
							
							aContent += "<tr><td></td><td></td><td class=\"t3\" nowrap>" + MyApplication.getAppContext().getResources().getString(R.string.Abfahrt) + "</td><td class=\"t3\" colspan=\"2\"" + " nowrap>" + aStart + "</td></tr>";
							
							aHour = aStep.getTravel_end().getHour();
							if (Integer.parseInt(aHour) < 10)
								aHour = Integer.toString(0).concat(aHour);

							aMinutes = aStep.getTravel_end().getMinute();
							if (Integer.parseInt(aMinutes) < 10)
								aMinutes = Integer.toString(0).concat(aMinutes);
							
							String aEnd = aHour + ":" + aMinutes;
							aPlattform = aMentzInfo.getTo().getPlatformName();
							if(aPlattform != null && !aPlattform.equals(""))
								aEnd += " (" + TextUtils.htmlEncode(aPlattform) + ")";
							
							aContent += "<tr><td></td><td></td><td class=\"t3\" nowrap>" + MyApplication.getAppContext().getResources().getString(R.string.Ankunft) + "</td><td class=\"t3\" colspan=\"2\"" + " nowrap>" + aEnd + "</td></tr>";
							aContent += "<tr><td>&nbsp;</td></tr>";

							// Assigned for every transit step, so the template keeps the arrival
							// of the last one rendered.
							aTemplate.assign("ankunft", aEnd);
						} else {
							aContent = aContent.replace("rowspan=\"%s\"", "rowspan=\"2\"");
							aContent += "<tr><td>&nbsp;</td></tr>";
						}
	       			} else {
	       				// Steps without Mentz_info are labelled from the selected network:
	       				// "Radfahren" for the three cycling API names, "Fußweg" for all others,
	       				// hikingTourTrail included.
	       				String aMode = Routing.getSelectedRoutingNetwork().getApiName();
	       				String aText = "";
	       				if(aMode.equals("hikingTourTrail"))
		       				aText = "Fußweg";
		       			else if(aMode.equals("cycling") || aMode.equals("longDistanceCyclingTrack") || aMode.equals("transalpMountainbiking")) 
		       				aText = "Radfahren";
	       				else
	       					aText = "Fußweg";
	       				
	       				aContent += "<td colspan=\"3\" class=\"t3\">" + aText + "</td>";
	       				
	       				String aDistance = aStep.getDistance().getText();
	       				if(aDistance != null) {
							int aDistanceMeters = Integer.parseInt(aDistance.substring(0, aDistance.length() - 1));		
							aDistance = getRoundedMetersString(aDistanceMeters);
							aContent += "<td class=\"t4\" nowrap>" + aDistance + "</td></tr>";
	       				}

						aContent = aContent.replace("rowspan=\"%s\"", "rowspan=\"2\"");
						aContent += "<tr><td>&nbsp;</td></tr>";
	       			}
	       		}
        	}
        	
        	if (aRoutingContainer.isRoundTour()) {
				// After the loop n equals the result count. For a round tour this row is the last
				// stop (label n-1, address n-1), followed by the closing leg back to the start.
				aContent += "<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (n + startValue - 1)) + "<div class=\"l2\" /></td>";
				aContent += "<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(aRoutingAddresses.get(n - 1))) + "</td></tr>";
      			
      			// The empty string matches no travel mode, so the icon comes from the selected
      			// routing network.
      			String aDrawableString = getTravelModeDrawable("");

      			aContent += "<tr><td rowspan=\"2\" class=\"i1\"><img src=\"file:///android_asset/" + aDrawableString + "\"/></td>";
      			
      			String aMode = Routing.getSelectedRoutingNetwork().getApiName();
   				String aText = "";
   				if(aMode.equals("hikingTourTrail"))
       				aText = "Fußweg";
       			else if(aMode.equals("cycling") || aMode.equals("longDistanceCyclingTrack") || aMode.equals("transalpMountainbiking")) 
       				aText = "Radfahren";
   				else
   					aText = "Fußweg";
   				
   				aContent += "<td colspan=\"3\" class=\"t3\">" + aText + "</td>";
   				
   				// The closing leg shows only the distance of its first step.
   				RoutingResult aRoutingResult =  aRoutingContainer.getResult(-1);
   				String aDistance = aRoutingResult.getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDistance().getText();
   				if(aDistance != null) {
						int aDistanceMeters = Integer.parseInt(aDistance.substring(0, aDistance.length() - 1));		
						aDistance = getRoundedMetersString(aDistanceMeters);
						aContent += "<td class=\"t4\" nowrap>" + aDistance + "</td></tr>";

						aContent += "<tr><td>&nbsp;</td></tr>";
   				}
			} else {
				// Without a round tour, this row is the final destination: for three results, n is
				// 3, which gives label D and address 3.
				aContent += "<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (n + startValue)) + "<div class=\"l2\" /></td>";
				aContent += "<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(aRoutingAddresses.get(n))) + "</td></tr>";
			}

        	
        	aTemplate.assign("content", aContent);
        	

			double aLengthDouble = aDetail.getLength();
			String aLengthText = null;
			// Lengths of 1000 or more are shown in km to one decimal, e.g. 12345 becomes
			// round(123.45) = 123, then 12.3 km. Shorter lengths are rounded to whole meters, e.g.
			// 523.6 becomes 524 m. If that rounds to 0, lengthAll is not assigned.
			if(aLengthDouble >= 1000) {
				aLengthDouble = Math.round(aLengthDouble/100.0);
				aLengthDouble /= 10;
				aLengthText = (Double.toString(aLengthDouble) + " km");
			} else {
				if(aLengthDouble == 0)
					aLengthText = null;
				else {
					aLengthDouble = Math.round(aLengthDouble);
					int aLengthInt = (int) aLengthDouble;
					if(aLengthInt == 0)
						aLengthText = null;
					else
						aLengthText = (Integer.toString(aLengthInt)) + " m";
				}
			}
			if(aLengthText != null)
				aTemplate.assign("lengthAll", aLengthText);
			
			// The time is treated as minutes. Example: 135 becomes 2 hours plus 15 minutes using
			// the resource strings. With 0 hours only minutes are shown, and a total of 0 leaves
			// durationAll unassigned.
			int aDurationInt = aDetail.getTime();
			int aHours = aDurationInt / 60;
			int aMinutes = aDurationInt % 60;
			String aHoursString = "";
			if(aHours == 0)
				aHoursString = "";
			else if(aHours == 1)
				aHoursString = (Integer.toString(aHours) + aTab.getString(R.string._Stunde_));
			else
				aHoursString = (Integer.toString(aHours) + aTab.getString(R.string._Stunden_));
			
			String aMinutesString = "";
			if(aMinutes == 0)
				aMinutesString = "";
			else
				aMinutesString = (Integer.toString(aMinutes) + aTab.getString(R.string._Minuten));
			
			String aDurationText = null;
			if(aHoursString.equals("") && aMinutesString.equals(""))
				aDurationText = null;
			else
				aDurationText = aHoursString + aMinutesString;
			
			if(aDurationText != null) 
				aTemplate.assign("durationAll", aDurationText);

        	return aTemplate.out();
        }

        @Override
        protected void onPostExecute(Object result) {
        	// Using the cache directory as base URL resolves relative paths there. The itinerary's
        	// icons use absolute android_asset URLs and do not depend on it.
        	webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, (String)result, "text/html", "utf-8", "");
        	
        	// The timer is cancelled under the same lock the delayed task checks, and the dialog
        	// is closed if it was already shown.
        	synchronized (progressTimer) {
                progressTimer.cancel();
                if (progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
        
        /**
         * Matching is by substring and in order, so more specific modes must come first. Example:
         * "COMMUTERTRAIN" also contains "TRAIN" and would get the regional train icon if the TRAIN
         * check came before it. Unmatched modes fall back to the selected network's icon.
         */
        private String getTravelModeDrawable(String travel_mode) {
			String aDrawableString = "";

			if(travel_mode.contains("WALKING") || travel_mode.contains("HIKING")) 
				aDrawableString = "symbol_fussgaenger.png";
			else if(travel_mode.contains("CYCLING") || travel_mode.contains("BIKE")) 
				aDrawableString = "symbol_radfahren.png";						
			else if(travel_mode.contains("UNDERGROUND"))
				aDrawableString = "symbol_ubahn.png";
			else if(travel_mode.contains("COMMUTERTRAIN"))
				aDrawableString = "symbol_sbahn.png";
			else if(travel_mode.contains("BUS"))
				aDrawableString = "symbol_bus.png";
			else if(travel_mode.contains("TRAM"))
				aDrawableString = "symbol_tram.png";
			else if(travel_mode.contains("TRAIN"))
				aDrawableString = "symbol_regionalbahn.png";
			else if(travel_mode.contains("CABLERAILWAY"))
				aDrawableString = "symbol_seilbahn.png";
			else if(travel_mode.contains("SHIP"))
				aDrawableString = "symbol_schiff.png";
			else {
				String aMode = Routing.getSelectedRoutingNetwork().getApiName();
				if(aMode.equals("hikingTourTrail"))
   	                aDrawableString = "symbol_fussgaenger.png";
   	            else if(aMode.equals("cycling") || aMode.equals("longDistanceCyclingTrack") || aMode.equals("transalpMountainbiking")) 
   	                aDrawableString = "symbol_radfahren.png";
   	            else
   	            	aDrawableString = "symbol_fussgaenger.png";
			}
			
			return aDrawableString;
		}
        	
		/**
		 * Maps an icon file name back to a label. The walking icon and any unmatched name give
		 * "Fußweg".
		 */
		private String getProductName(String drawableString) {
			String aName = "";
			if(drawableString.contains("bus"))
				aName = "Bus";
			else if(drawableString.contains("radfahren"))
				aName = "Radfahren";
			else if(drawableString.contains("regionalbahn"))
				aName = "Regionalbahn";
			else if(drawableString.contains("sbahn"))
				aName = "S-Bahn";
			else if(drawableString.contains("schiff"))
				aName = "Schiff";
			else if(drawableString.contains("seilbahn"))
				aName = "Seilbahn";
			else if(drawableString.contains("tram"))
				aName = "Tram";
			else if(drawableString.contains("ubahn"))
				aName = "U-Bahn";
			else
				aName = "Fußweg";
			
			return aName;
		}
		
		/**
		 * Uses integer division, so values are truncated, not rounded, and a comma is the decimal
		 * separator. Examples: 1290 gives "1,2 km", 100 gives "0,1 km", 99 gives "99 m".
		 */
		private String getRoundedMetersString(int aDistanceMeters) {	
			String aDistanceString = "";
			
			if((aDistanceMeters / 100) > 0) {
				int aMeters100 = (aDistanceMeters / 100) % 10;
				aDistanceString = (Integer.toString(aDistanceMeters / 1000) + "," + Integer.toString(aMeters100) + " km");
			} else {
				aDistanceString = (Integer.toString(aDistanceMeters) + " m");
			}
			
			return aDistanceString;
		}
    }
	
	
	/**
	 * Opens fullscreen:// image links in a full-screen WebViewActivity; all other URLs load in the WebView itself.
	 */
	private class DetailsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;

			if (url.startsWith("fullscreen://")) {
				
				Intent intent = new Intent(getActivity(), WebViewActivity.class);

				if (url.length() > 13) {
					String urlISO_withoutfullscreen = url.substring(13);
					if (!urlISO_withoutfullscreen.startsWith("{")) {
						intent.putExtra("url", String.format(WEBVIEW_FULLSCREEN_IMAGE_URI, urlISO_withoutfullscreen));
						intent.putExtra("landscape", true);
						intent.putExtra("fullscreen", true);
						startActivity(intent);
					}
				}
			}

			else
				handled = false;

			return handled;
		}
	}
}
