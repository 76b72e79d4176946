package de.ellazo.tracking;

import android.location.Location;

import de.ellazo.LocationManagement;
import de.ellazo.objects.GPXTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Single shared recorder that collects GPS fixes from LocationManagement into track points and
 * keeps recording time and movement time across start, pause and resume. It can only be obtained
 * through instance().
 */
public class TrackRecorder implements LocationManagement.OnNewLocationListener {
	
	public static final String TRACKING_MAPMODE_KEY = "TRACKING_MODE";
	
	private static TrackRecorder unique = null;
	
	private LocationManagement locationManagement;
	
	public enum RecordingStatus{STARTED,PAUSED,STOPPED}
	public RecordingStatus mStatus = RecordingStatus.STOPPED;
	
	private Vector<Location> mTrackPoints;
	
	private float mMaxSpeed = 0;
	private long mStartTimeMillis = 0;
	private int mRecordingTimeInSeconds = 0;
	
	private long mStartTimeMillisMovement = 0;
	private int mMovementTimeInSeconds = 0;
	
	private boolean mIsMoving = false;
	
	/**
	 * Meters. Ascent and descent are summed per interval of points lying within this distance of
	 * the interval's first point.
	 */
	private static final int ASC_DESC_INTERVAL_LENGTH = 50;
	
	private TickerThread mTickerThread;
	
	private ArrayList<TrackRecorderListener> trListeners;
	
	
	public interface TrackRecorderListener{
		public void onTick(int runningTimeInSeconds);
		public void onRecordingStatusChanged(RecordingStatus status);
		public void onNewTrackPoint(Vector<Location> trackPoints,Location newPoint);
	}
	
	
	/**
	 * Calls onTick on every listener once per second with the total recording time. It holds the
	 * recorder's own listener list, so listeners added later also get ticks. An exception from a
	 * listener, or an interrupt during sleep, ends the loop.
	 */
	private class TickerThread extends Thread{
		
		private boolean mRunning = false;
		private List<TrackRecorderListener> mTickListeners;
		
		public TickerThread(List<TrackRecorderListener> tickListeners){
			mRunning = false;
			this.mTickListeners = tickListeners;
		}
		
		/**
		 * The flag must be set before start(), or run() could see false and exit at once.
		 */
		public synchronized void startMe(){
			mRunning = true;
			super.start();
			
		}
		
		/**
		 * Only clears the flag. The thread ends after its current sleep.
		 */
		public synchronized void stopMe(){
			mRunning = false;
		}
		
		@Override
        public void run() {
        	while(mRunning) {
        		try {
        			for(TrackRecorderListener listener:mTickListeners){
        				if (listener != null){
        					listener.onTick(getCurrentRecordingTimeInSeconds());
        				}
        			}
	                Thread.sleep(1000);
        		} catch (Exception e) {
        			break;
        		}
        	}
        }

	}
	
	
	private TrackRecorder(){
		locationManagement = LocationManagement.instance();
		mTrackPoints = new Vector<Location>();
		trListeners = new ArrayList<TrackRecorderListener>();
	}
	
	public static TrackRecorder instance(){
		if(unique == null){
			unique = new TrackRecorder();
		}
		return unique;
	}
	
    /**
     * @return the current recording status
     */
    public RecordingStatus getRecordingStatus() {
    	return mStatus;
    }
    
    /** 
     * starts/resumes the tracking. recording time is not resetted
     * by pause
     */
    public boolean startOrResumeTracking(){
    	//Set OnNewLocationListener if status was STOPPED (means new track)
    	if(mStatus == RecordingStatus.STOPPED)
    		locationManagement.setOnNewLocationListener(this);
    	
    	//Start accurate location tracking
    	boolean isGPSEnabled = locationManagement.enableAccurateTracking(this);
    	
    	//Proceed only if GPS is enabled
    	if(isGPSEnabled){
	        // This starts only the current span. Earlier spans stay in mRecordingTimeInSeconds, so
	        // a resume continues the count: 90 s recorded before a pause plus 30 s since resuming
	        // reads as 120.
	        mStartTimeMillis = System.currentTimeMillis();
	        mStatus = RecordingStatus.STARTED;
	        for(TrackRecorderListener listener:trListeners){
	        	if(listener != null){
	        		listener.onRecordingStatusChanged(mStatus);
	        	}
		     }
	        // The old ticker is stopped before a new one is made, so only the newest thread keeps
	        // ticking.
	        if(mTickerThread != null)
	        	mTickerThread.stopMe();
	        mTickerThread = new TickerThread(trListeners);
	        mTickerThread.startMe();
    	}
        // False means accurate tracking could not be enabled. Status, start time and ticker are
        // then left as they were.
        return isGPSEnabled;
    }
	
    
	/** 
     * pauses the tracking. recording time is not resetted
     * by pause
     */
    public void pauseTracking() {
		//stop receiving gps data
		locationManagement.disableAccurateTracking(this);
    	
    	//stop calculating moving time
    	notMoving();
    	
        // Only a running span is added, so pausing twice or pausing after a stop adds nothing.
        // Each span is truncated to whole seconds, so 2.9 s counts as 2.
        if(mStatus == RecordingStatus.STARTED)
        	mRecordingTimeInSeconds += (int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000);
        mStatus = RecordingStatus.PAUSED;
        for(TrackRecorderListener listener:trListeners){
        	if(listener != null){
        		listener.onRecordingStatusChanged(mStatus);
        	}
        }
        if(mTickerThread != null)
        	mTickerThread.stopMe();
    }
	
    /** 
     * stops the tracking. recording time is not resetted
     * by stop
     */
    public void stopTracking() {
		//stop receiving gps data
		locationManagement.disableAccurateTracking(this);
		// Unlike pause, stop unregisters the location listener. The next startOrResumeTracking
		// registers it again.
		locationManagement.removeOnNewLocationListener(this);
		
		//stop calculating moving time
    	notMoving();
    	
        if(mStatus == RecordingStatus.STARTED)
        	mRecordingTimeInSeconds += (int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000);
        // Track points and time counters are kept. Only initTrackingData resets the counters, and
        // only clearTrackPoints or initTrackingData clear the points.
        mStatus = RecordingStatus.STOPPED;
        for(TrackRecorderListener listener:trListeners){
        	if(listener != null){
        		listener.onRecordingStatusChanged(mStatus);
        	}
        }
        if(mTickerThread != null)
        	mTickerThread.stopMe();
        
    }
    
    /** 
     * @return seconds since startTracking()
     */
    public int getCurrentRecordingTimeInSeconds() {
    	if(mStatus == RecordingStatus.STARTED){
    		return (int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000) + mRecordingTimeInSeconds;
    	}else{
    		return mRecordingTimeInSeconds;
    	}
    	
    }
    
    /** 
     * @return number of seconds the tracker was moving
     */
    public int getCurrentMovementTimeInSeconds(){
    	// A movement span counts only while recording is STARTED and the last fix showed movement.
    	if(mStatus == RecordingStatus.STARTED && mIsMoving){
    		return (int) ((System.currentTimeMillis() - mStartTimeMillisMovement) / 1000) + mMovementTimeInSeconds;	
    	}else{
    		return mMovementTimeInSeconds;
    	}
    }
    
    /** 
     * @return minimum altitude in meters that is registered in trackPoints
     */
    public double getMinAltitude(){
    	// A track without altitudes gives 0. Points without altitude are left out.
    	double minAlt = Double.MAX_VALUE;
    	for(int i=0;i<mTrackPoints.size();i++){
    		if(mTrackPoints.get(i).hasAltitude() && mTrackPoints.get(i).getAltitude()< minAlt){
    			minAlt = mTrackPoints.get(i).getAltitude();
    		}
    	}
    	return minAlt == Double.MAX_VALUE ? 0 : minAlt;
    }
    
    /** 
     * @return maximum altitude in meters that is registered in trackPoints
     */
    public double getMaxAltitude(){
    	double maxAlt = -Double.MAX_VALUE;
    	for(int i=0;i<mTrackPoints.size();i++){
    		if(mTrackPoints.get(i).hasAltitude() && mTrackPoints.get(i).getAltitude() > maxAlt){
    			maxAlt = mTrackPoints.get(i).getAltitude();
    		}
    	}
    	return maxAlt == -Double.MAX_VALUE ? 0 : maxAlt;
    }
    
    /**
     * Returns {ascent, descent} in meters. With fewer than two points both are 0.
     */
    public double[] getAscentAndDescent(){
    	double altitudeAscending = 0;
    	double altitudeDescending = 0;
    	
    	if(mTrackPoints.size() > 1){
    		
    		//Extract intervals (bounded by ASC_DESC_INTERVAL_LENGTH) from track
    		List<List<Location>> rangedLocations = new ArrayList<List<Location>>();
    		
    		//First location is in first interval
    		Location firstLoc = mTrackPoints.get(0);
    		List<Location> firstListElem = new ArrayList<Location>();
    		firstListElem.add(firstLoc); 
    		rangedLocations.add(firstListElem);
    		
    		//Extract intervals
    		for(int i=1;i<mTrackPoints.size();i++){
    			// Points without altitude are skipped entirely, both for the sums and for starting
    			// new intervals. Only the first point is taken regardless of altitude.
    			if(mTrackPoints.get(i).hasAltitude()){
		    		// Distance is measured to the first point of the current interval, not to the
		    		// previous point, so an interval covers at most 50 m around its start.
		    		if(mTrackPoints.get(i).distanceTo(rangedLocations.get(rangedLocations.size()-1).get(0)) < ASC_DESC_INTERVAL_LENGTH ){
		    			rangedLocations.get(rangedLocations.size()-1).add(mTrackPoints.get(i));
		    		}else{
		    			List<Location> newInterval = new ArrayList<Location>();
		    			newInterval.add(mTrackPoints.get(i));
		    			rangedLocations.add(newInterval);
		    		}	
    			}
    		}
    		
    		//Calculate ascent/descent for all intervals
    		for(List<Location> locationRange:rangedLocations){
        		double ascentIntervalLength = 0;
        		double descentIntervalLength = 0;
        		
        		//Calculate ascent/descent for one interval
        		for(int i=0;i<locationRange.size()-1;i++){
        			// Equal altitudes go into descent with a difference of 0, so they change
        			// nothing.
        			if(locationRange.get(i).getAltitude() >= locationRange.get(i+1).getAltitude()){
        				descentIntervalLength += (locationRange.get(i).getAltitude() - locationRange.get(i+1).getAltitude());
        			}else{
        				ascentIntervalLength += (locationRange.get(i+1).getAltitude() - locationRange.get(i).getAltitude());
        			}
        		}
        		
        		//Add interval results to total sum results
        		altitudeAscending += ascentIntervalLength;
        		altitudeDescending += descentIntervalLength;
        	}
    	}
    	
    	//Return values: [0] ascending - [1] descending
    	return new double[] {altitudeAscending,altitudeDescending};
    }

	/** 
     * @return the length of the tracked route in meters
     */
    public double getLengthInMeters() {
    	double length = 0;
    	// Sum of straight segments between consecutive points. It is 0 for no points or a single
    	// point.
    	for(int i=0;i<mTrackPoints.size()-1;i++){
    		length += mTrackPoints.get(i).distanceTo(mTrackPoints.get(i+1));
    	}
        return length;
    }
    
    /** 
     * @return the total average speed in km/h
     */
    public double getTotalAverageSpeedInKmh(){
    	// Meters per second times 3.6 gives km/h: 1800 m in 600 s is 3 m/s, which is 10.8 km/h. A
    	// time of 0 returns 0 instead of dividing.
    	int timeInSeconds = getCurrentRecordingTimeInSeconds();
    	if( timeInSeconds > 0){
	    	return (getLengthInMeters() / getCurrentRecordingTimeInSeconds()) * 3.6;
	    }else{
	    	return 0f;
	    }
    }
    
    /** 
     * @return the net average speed in km/h (based on movement time only)
     */
    public double getAverageSpeedInKmh(){
    	int timeInSeconds = getCurrentMovementTimeInSeconds();
    	if( timeInSeconds > 0){
    		return (getLengthInMeters() / getCurrentMovementTimeInSeconds()) * 3.6;
    	}else{
    		return 0f;
    	}
    }
    
    /** 
     * @return the maximum speed that was registered during tracking in km/h
     */
    public float getMaxSpeedInKmh(){
    	// mMaxSpeed is kept in m/s, the unit Location.getSpeed() reports.
    	return mMaxSpeed * 3.6f;
    }
    
    //Sets mIsMoving to true and saves currentTimeMillis if value was false before
    private void moving(){
    	if(!mIsMoving){
    		mStartTimeMillisMovement = System.currentTimeMillis();
    		// This only runs when the flag is false, so the toggle always sets it to true.
    		mIsMoving =! mIsMoving;
    	}
	}
	
    //Sets mIsMoving to false and saves elapsed time if value was true before
    private void notMoving(){
		if(mIsMoving){
			mMovementTimeInSeconds += (int) ((System.currentTimeMillis() - mStartTimeMillisMovement) / 1000);
			mIsMoving =! mIsMoving;
		}
	}
    
    /** 
     * Register a TrackRecorderListener
     */
    public void addTrackRecorderListener(TrackRecorderListener trListener){
    	//Prevent double registration of one listener object
    	if(!trListeners.contains(trListener))
    		trListeners.add(trListener);
    }
    
    /** 
     * Remove TrackRecorderListener
     */
    public void removeTrackRecorderListener(TrackRecorderListener trListener){
    	trListeners.remove(trListener);
    }
    
    /** 
     * @return last trackpoint or null if empty
     */
    public Location getLastTrackPoint(){
    	if(mTrackPoints.size() > 0)
    		return mTrackPoints.lastElement();
    	else
    		return null;
    }
    
    /** 
     * removes all trackPoints
     */
    public void clearTrackPoints(){
    	mTrackPoints.clear();
    }
    
    /** 
     * initializes tracking data from a existing GPXTrack object
     */
	public void initTrackingData(GPXTrack track) {
		// Replaces all points and counters but leaves mStatus unchanged. The start times are only
		// used again after STARTED sets them afresh.
		mTrackPoints.clear();
		mStartTimeMillis = 0;
		mStartTimeMillisMovement = 0;
		mRecordingTimeInSeconds = track.getRecordingTime();
		mMovementTimeInSeconds = track.getMovementTime();
		// The track's max speed is in km/h and is stored back as m/s.
		mMaxSpeed = track.getMaxSpeed() / 3.6f;
		
		if(track.getGeometry() != null){
			// Geometry is space-separated points, each "lon,lat[,alt[,time]]". An unparsable
			// longitude or latitude throws out of this method and keeps the points read so far.
			String[]  trackpoints = track.getGeometry().split(" ");
			for(int i=0;i<trackpoints.length;i++){
				Location location = new Location("trackpoint_" + i);
				String[] values = trackpoints[i].split(",");
				
				double longitude = Double.parseDouble(values[0]);
				location.setLongitude(longitude);
				
				double latitude = Double.parseDouble(values[1]);
				location.setLatitude(latitude);
	
				if(values.length > 2){
					// Integer.MAX_VALUE leaves the altitude unset, so hasAltitude() is false and
					// ascent/descent skips the point.
					double altitude = Double.parseDouble(values[2]);
					if(altitude != Integer.MAX_VALUE)
						location.setAltitude(altitude);
				}
				if(values.length > 3){
					// If the time is not an integer, it is parsed again as a decimal number. If
					// that also fails, the point has no time.
					try {location.setTime(Long.parseLong(values[3]));} 
					catch(NumberFormatException e) {
						e.printStackTrace();
						try{ location.setTime((long) Double.parseDouble(values[3]) * 1000);}
						catch(Exception ex){ex.printStackTrace();}
					}
				}
				
				mTrackPoints.add(location);
			}
		}
	}

	/**
	 * Fixes are used only while STARTED and only with reported accuracy of 10 m or better. A new
	 * point needs to be more than 1 m from the last one.
	 */
	@Override
	public void onNewGPSLocation(Location location) {
		
		//Only add new location if tracking is started AND min accuracy ok
		if (mStatus == RecordingStatus.STARTED && location.hasAccuracy() && location.getAccuracy() <= 10.0f){
			
			//Add location to trackPoints if it is the first one or far enough from the last one
			if (getLastTrackPoint() == null || location.distanceTo(getLastTrackPoint()) > 1.0f){
				// Max speed is updated only from fixes that report a speed.
				mMaxSpeed = location.hasSpeed() ? (location.getSpeed() > mMaxSpeed ? location.getSpeed() : mMaxSpeed) : mMaxSpeed;
	    		// Movement is inferred from the distance: a fix within 1 m of the last point ends
	    		// the current movement span.
	    		moving();
				mTrackPoints.add(location);
				
				//Notify listeners about the new trackPoint
	            for(TrackRecorderListener trListener:trListeners){
	            	if(trListener != null){
	            		// Listeners receive the live Vector, the same object the recorder keeps
	            		// adding to.
	            		trListener.onNewTrackPoint(mTrackPoints,location);
	            	}
		       }
	        }else{
	        	//No significant movement since the last trackPoint
	        	notMoving();
	        }
		}
	}

	/**
	 * Network fixes are ignored.
	 */
	@Override
	public void onNewNetworkLocation(Location location) {
		//NOT supported here (only accurate gps location is used)
	}
}
