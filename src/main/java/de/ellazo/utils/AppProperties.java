/*
 * Reads app-wide feature switches and settings from the packaged bool and integer resources
 * through the application context, plus one connectivity check. Each getter follows the same lazy
 * pattern: on its first call it looks up one resource, stores the result in a boxed static field,
 * and later calls return that stored value without touching Resources again. A missing resource is
 * caught and replaced by a default (false for the switches, 1 for the region tree mode, 0 for the
 * preselected item). That default is stored as well, so the lookup is not retried for the life of
 * the process. isNetworkAvailable is the only method that keeps nothing and asks the system on
 * every call.
 */
package de.ellazo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;

public class AppProperties {
	
	/**
	 * Three distinct int values, 1 to 3, that callers compare by value to choose a detail list
	 * case, so each must stay unique.
	 */
	public static final int DETAILLIST_CASE_CATEGORY = 1;
	public static final int DETAILLIST_CASE_TOPTIPPS = 2;
	public static final int DETAILLIST_CASE_MERKZETTEL = 3;
	
	/**
	 * Key string under which an activity mode is passed between components; both sides must use
	 * this exact text.
	 */
	public static final String ACTIVITY_MODE_KEY = "ACTIVITY_MODE";
	
	/**
	 * Region ids are kept as String constants, so callers receive them as text and nothing here
	 * parses them as numbers.
	 */
	public static final String REGION_ID_DE = "1022089";
	public static final String REGION_ID_AT = "1022094";
	public static final String REGION_ID_CH = "1037953";
	public static final String REGION_ID_FR = "1009601";
	public static final String REGION_ID_IT = "1009470";
	public static final String REGION_ID_LI = "1027473";
	
	/**
	 * Boxed types give each setting three states: null means the resource has not been read yet,
	 * and true/false or a number is the cached result.
	 */
	private static Boolean includeOfflineFunctionality = null;
	private static Boolean includeAudioGuide = null;
	private static Boolean startMapAtUserPosition = null;
	private static Integer regionTreeMode = null;
	private static Integer objectListPreselectedItem = null;

	/**
	 * Map layer switches come in per-source groups (summer, winter, OSM, SwissTopo). Each field is
	 * backed by a bool resource of matching name, so adding a switch means adding a field, a
	 * resource and a getter in the same pattern.
	 */
	private static Boolean enableOutdoorActiveSummer = null;
	private static Boolean enableOutdoorActiveSummer_OSM = null;
	private static Boolean enableOutdoorActiveSummer_Topo = null;
	private static Boolean enableOutdoorActiveSummer_CycleWays = null;
	private static Boolean enableOutdoorActiveSummer_HikingWays = null;
	private static Boolean enableOutdoorActiveSummer_Gradient30Degrees = null;
	private static Boolean enableOutdoorActiveSummer_SwissTopo = null;
	
	private static Boolean enableOutdoorActiveWinter = null;
	private static Boolean enableOutdoorActiveWinter_OSM = null;
	private static Boolean enableOutdoorActiveWinter_Gradient30Degrees = null;
	private static Boolean enableOutdoorActiveWinter_Skiresorts = null;
	
	private static Boolean enableOSMSummer = null;
	private static Boolean enableOSMSummer_CycleWays = null;
	private static Boolean enableOSMWinter = null;
	
	private static Boolean enableSwissTopo = null;
	private static Boolean enableSwissTopo_OSM = null;
	
	private static Boolean enableSwissTopoOfflineSaving = null;
	private static Boolean swissTopoOfflineDualDownloadMode = null;

	public static boolean enableOutdoorActiveSummer(){
		// Only the first call reaches this block; after it the field is non-null whether the
		// lookup succeeded or fell back.
		if(enableOutdoorActiveSummer == null){
			try{
				enableOutdoorActiveSummer = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer);
			}catch(Resources.NotFoundException e){
				// A missing resource counts as disabled, and because the false is cached the
				// resource is never looked up again. This group fails silently, while the settings
				// further down also print the stack trace.
				enableOutdoorActiveSummer = false;
			}
		}
		// Unboxing here cannot meet null, because both the try and the catch path assign the
		// field.
		return enableOutdoorActiveSummer;
	}
	
	public static boolean enableOutdoorActiveSummer_OSM(){
		if(enableOutdoorActiveSummer_OSM == null){
			try{
				enableOutdoorActiveSummer_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_OSM);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveSummer_OSM = false;
			}
		}
		return enableOutdoorActiveSummer_OSM;
	}
	
	public static boolean enableOutdoorActiveSummer_Topo(){
		if(enableOutdoorActiveSummer_Topo == null){
			try{
				enableOutdoorActiveSummer_Topo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_Topo);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveSummer_Topo = false;
			}
		}
		return enableOutdoorActiveSummer_Topo;
	}
	
	public static boolean enableOutdoorActiveSummer_CycleWays(){
		if(enableOutdoorActiveSummer_CycleWays == null){
			try{
				enableOutdoorActiveSummer_CycleWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_CycleWays);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveSummer_CycleWays = false;
			}
		}
		return enableOutdoorActiveSummer_CycleWays;
	}
	
	public static boolean enableOutdoorActiveSummer_HikingWays(){
		if(enableOutdoorActiveSummer_HikingWays == null){
			try{
				enableOutdoorActiveSummer_HikingWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_HikingWays);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveSummer_HikingWays = false;
			}
		}
		return enableOutdoorActiveSummer_HikingWays;
	}
	
	public static boolean enableOutdoorActiveSummer_Gradient30Degrees(){
		if(enableOutdoorActiveSummer_Gradient30Degrees == null){
			try{
				enableOutdoorActiveSummer_Gradient30Degrees = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_Gradient30Degrees);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveSummer_Gradient30Degrees = false;
			}
		}
		return enableOutdoorActiveSummer_Gradient30Degrees;
	}
	
	public static boolean enableOutdoorActiveSummer_SwissTopo(){
		if(enableOutdoorActiveSummer_SwissTopo == null){
			try{
				enableOutdoorActiveSummer_SwissTopo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_SwissTopo);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveSummer_SwissTopo = false;
			}
		}
		return enableOutdoorActiveSummer_SwissTopo;
	}
	
	/**
	 * Winter switches use the same lazy read and false fallback as the summer group above.
	 */
	public static boolean enableOutdoorActiveWinter(){
		if(enableOutdoorActiveWinter == null){
			try{
				enableOutdoorActiveWinter = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveWinter = false;
			}
		}
		return enableOutdoorActiveWinter;
	}
	
	public static boolean enableOutdoorActiveWinter_OSM(){
		if(enableOutdoorActiveWinter_OSM == null){
			try{
				enableOutdoorActiveWinter_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_OSM);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveWinter_OSM = false;
			}
		}
		return enableOutdoorActiveWinter_OSM;
	}
	
	public static boolean enableOutdoorActiveWinter_Gradient30Degrees(){
		if(enableOutdoorActiveWinter_Gradient30Degrees == null){
			try{
				enableOutdoorActiveWinter_Gradient30Degrees = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_Gradient30Degrees);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveWinter_Gradient30Degrees = false;
			}
		}
		return enableOutdoorActiveWinter_Gradient30Degrees;
	}
	
	public static boolean enableOutdoorActiveWinter_Skiresorts(){
		if(enableOutdoorActiveWinter_Skiresorts == null){
			try{
				enableOutdoorActiveWinter_Skiresorts = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_Skiresorts);
			}catch(Resources.NotFoundException e){
				enableOutdoorActiveWinter_Skiresorts = false;
			}
		}
		return enableOutdoorActiveWinter_Skiresorts;
	}
	
	/**
	 * OSM switches are independent of the other layer groups; no getter here checks another
	 * switch, so any combining of flags happens in callers.
	 */
	public static boolean enableOSMSummer(){
		if(enableOSMSummer == null){
			try{
				enableOSMSummer = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer);
			}catch(Resources.NotFoundException e){
				enableOSMSummer = false;
			}
		}
		return enableOSMSummer;
	}
	
	public static boolean enableOSMSummer_CycleWays(){
		if(enableOSMSummer_CycleWays == null){
			try{
				enableOSMSummer_CycleWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer_CycleWays);
			}catch(Resources.NotFoundException e){
				enableOSMSummer_CycleWays = false;
			}
		}
		return enableOSMSummer_CycleWays;
	}
	
	public static boolean enableOSMWinter(){
		if(enableOSMWinter == null){
			try{
				enableOSMWinter = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMWinter);
			}catch(Resources.NotFoundException e){
				enableOSMWinter = false;
			}
		}
		return enableOSMWinter;
	}
	
	/**
	 * SwissTopo switches cache and fall back exactly like the other map switches.
	 */
	public static boolean enableSwissTopo(){
		if(enableSwissTopo == null){
			try{
				enableSwissTopo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo);
			}catch(Resources.NotFoundException e){
				enableSwissTopo = false;
			}
		}
		return enableSwissTopo;
	}
	
	public static boolean enableSwissTopo_OSM(){
		if(enableSwissTopo_OSM == null){
			try{
				enableSwissTopo_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo_OSM);
			}catch(Resources.NotFoundException e){
				enableSwissTopo_OSM = false;
			}
		}
		return enableSwissTopo_OSM;
	}
	
	public static boolean enableSwissTopoOfflineSaving(){
		if(enableSwissTopoOfflineSaving == null){
			try{
				enableSwissTopoOfflineSaving = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopoOfflineSaving);
			}catch(Resources.NotFoundException e){
				enableSwissTopoOfflineSaving = false;
			}
		}
		return enableSwissTopoOfflineSaving;
	}	

	/**
	 * From here on, a missing resource still yields a cached default, but the exception is printed
	 * as well, which makes an absent resource visible in the log.
	 */
	public static boolean includeOfflineFunctionality(){
		if(includeOfflineFunctionality == null){
			try{
				includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
			}catch(Resources.NotFoundException e){
				includeOfflineFunctionality = false;
				e.printStackTrace();
			}
		}
		return includeOfflineFunctionality;
	}

	public static boolean includeAudioGuide(){
		if(includeAudioGuide == null){
			try{
				includeAudioGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_audioguide);
			}catch(Resources.NotFoundException e){
				includeAudioGuide = false;
				e.printStackTrace();
			}
		}
		return includeAudioGuide;
	}
	
	public static boolean swissTopoOfflineDualDownloadMode() {
		if(swissTopoOfflineDualDownloadMode == null){
			try{
				swissTopoOfflineDualDownloadMode = MyApplication.getAppContext().getResources().getBoolean(R.bool.SwissTopoOfflineDualDownloadMode);
			}catch(Resources.NotFoundException e){
				swissTopoOfflineDualDownloadMode = false;
				e.printStackTrace();
			}
		}
		return swissTopoOfflineDualDownloadMode;
	}	
	
	public static boolean startMapAtUserPosition(){
		if(startMapAtUserPosition == null){
			try{
				startMapAtUserPosition = MyApplication.getAppContext().getResources().getBoolean(R.bool.start_map_at_user_position);
			}catch(Resources.NotFoundException e){
				startMapAtUserPosition = false;
				e.printStackTrace();
			}
		}
		return startMapAtUserPosition;
	}	

	/**
	 * Get specified RegionTreeMode (1 if not configured)
	 */
	public static int getRegionTreeMode(){
		// The region tree mode defaults to 1 when no integer resource is defined, matching the
		// documented fallback.
		if(regionTreeMode == null){
			try{
				// getInteger reads an int resource, so a resource declared as bool or string under
				// this name would not satisfy the lookup.
				regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree);
			}catch(Resources.NotFoundException e){
				regionTreeMode = 1;
				e.printStackTrace();
			}
		}
		return regionTreeMode;
	}

	public static int getObjectListPreselectedItem(){
		if(objectListPreselectedItem == null){
			try{
				objectListPreselectedItem = MyApplication.getAppContext().getResources().getInteger(R.integer.object_list_preselected_item);
			}catch(Resources.NotFoundException e){
				// Without a configured value the preselected item is 0, so callers get the first
				// position when nothing is set.
				objectListPreselectedItem = 0;
				e.printStackTrace();
			}
		}
		return objectListPreselectedItem;
	}
	
	/** 
     * Check if the network is available.<br>
     * Permission required: <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
     * @return networkAvailable, a boolean which is true if the network is available.
     */
    public static boolean isNetworkAvailable(){
        
    	// Starts as false, so every path that does not find an active, connected network reports
    	// unavailable.
    	boolean networkAvailable = false;
        
        // The ConnectivityManager is fetched on each call and nothing is cached, so the answer
        // reflects the current system state at call time.
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode; the null check below covers that case.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        // isConnectedOrConnecting is also true while a connection is still being set up, so true
        // means a network exists or is coming up, not that a request will succeed right away.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            networkAvailable = true;
        }
        
        // Returns false whenever there is no active network or it is neither connected nor
        // connecting.
        return networkAvailable;
    }
    
}
