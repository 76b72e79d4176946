package de.ellazo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.SSApi;
import de.ellazo.objects.WeatherDay;
import de.ellazo.outdoor.R;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Loads weather icon and temperature for "lat,lon" keys on one background thread. Results are kept
 * in memory as {drawable id, whole-degree temperature}.
 */
public class WeatherLoader {

	private static final String TAG = "ListViewPreviewLoader";
	// the memory cache
	private HashMap<String, int[]> cache = new HashMap<String, int[]>();

	private File cacheDir;
	private Resources resources;

	private SSApi ssapi;

	// thread for loading the weather
	private PreviewLoaderThread previewLoaderThread = new PreviewLoaderThread();
	// the queue of preview tasks to process
	private Queue queue = new Queue();
	private final int defaultWeather = R.drawable.no_weather;
	/**
	 * Symbol appended after every shown temperature.
	 */
	private final char degreeCelsius = '\u2103';

    public WeatherLoader(Context activity){
		ssapi = SSApi.instance();
		// One below normal priority, so loading yields to the UI thread.
		previewLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		resources = activity.getResources();
        // Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            // External storage is used when mounted, otherwise the app cache dir; either is
            // created if missing.
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "AlpRegio");
		}
        else {
            cacheDir = activity.getCacheDir();
		}
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
		}
	}

	/**
	 * Loads the weather image and temperature of the position specified by the latitude and longitude into ImageView and TextView
	 * @param imageId Latitude and longitude value delimited by a comma
	 */
    public void showPreview(String imageId, ImageView imageView, TextView textView){
		synchronized (cache) {

		//Is the image in the cache?
		if (cache.containsKey(imageId)){
			int[] reference =  cache.get(imageId);
			
			if(reference != null){
				
				int weatherId = reference[0];
				int temperature = reference[1];
				// A drawable id of 0 marks a lookup that returned no data. It is dropped and
				// requested again instead of being shown.
				if (weatherId != 0){
					imageView.setImageResource(weatherId);
                    textView.setText(temperature + " " + degreeCelsius);
				}
				else {
					// No weather has been retrieved -> reload
					cache.remove(imageId);
					queueItem(imageId, imageView, textView);
					
					// Set dummy cloud image
                    imageView.setImageResource(defaultWeather);
                    textView.setText("");
					
				}
			}
		}

        else {
			
			// The weather is not in the cache -> load it in the background
			if(imageView != null && imageId != null){
				
				// A null view or id is ignored without queuing.
				queueItem(imageId, imageView, textView);
				
				// Set dummy cloud image
                imageView.setImageResource(defaultWeather);
                textView.setText("");

			}

		}
		}
	}

    private void queueItem(String imageId, ImageView imageView, TextView textView){

		QueueItem queueItem = new QueueItem(imageId, imageView, textView);
		
		//Add the QueueItem to the queue
		synchronized (queue.queueItems) {
			// This ImageView might have been used for other images, so we clear 
			// the queue of old preview tasks before setting the new preview
			queue.removeTasks(imageView);
			queue.queueItems.offer(queueItem);
			// Wakes the loader thread waiting on this list.
			queue.queueItems.notifyAll();
		}
		
		// Start the the thread (if it is not already running)
		if (previewLoaderThread.getState() == Thread.State.NEW)
			previewLoaderThread.start();
	}

	/**
	 * Retrieves the actual weather data
	 * @param imageId Latitude and longitude value delimited by a comma
	 * @return Values that represent the current weather
	 */
    private WeatherValues getWeatherValues(String imageId){

		// imageId must be "lat,lon" with numeric parts.
		String[] latLon = imageId.split(",");

		double dLat = Double.valueOf(latLon[0]);
		double dLon = Double.valueOf(latLon[1]);
		
		// Lookups use whole degrees: "48.14,11.58" becomes 48, 12.
		int lat = (int)Math.round(dLat);
		int lon = (int)Math.round(dLon);

		WeatherDay wd = ssapi.getWeatherDay(lat, lon);

		WeatherValues wv = new WeatherValues();
		// Check if weather data is available
		if(wd != null){

			String currentWeather = wd.getWeatherChar();
            int weatherId = this.getWeatherId(currentWeather);
            double temperature = wd.getTemprature();
			wv.weatherId = weatherId;
			wv.temperature = temperature;
		}
		else{
			// 0 is the "no data" marker that makes showPreview retry.
			wv.weatherId = 0;
			wv.temperature = 0;
		}

		return wv;
	}

	/**
	 * Interrupt the thread in order to stop its further execution
	 */
	public void stopThread(){

		// The loop ends either while waiting for work or at the end of an iteration.
		previewLoaderThread.interrupt();
	}

	/**
	 * Delete all files from the cache directory
	 */
	public void deleteSDCache(){
		File[] cachedWeather = cacheDir.listFiles();

		for (File i : cachedWeather){
			i.delete();
		}
	}

	/**
	 * Clear the weather cache (RAM)
	 */
	public void clearCache(){

		synchronized (cache) { cache.clear(); }
	}

	/**
	 * This class holds the image id together with the referenced ImageView and TextView.
	 */
	private class QueueItem{

		public String imageId;
		public ImageView imageView;
		public TextView textView;

		public QueueItem(String id, ImageView i, TextView t){

			imageId = id;
			imageView = i;
			textView = t;
		}
	}

	/**
	 * This class holds values one can retrieve from the weather service
	 */
	class WeatherValues{
		private int weatherId;
		private double temperature;
	}

	private class Queue{

		private LinkedList<QueueItem> queueItems = new LinkedList<QueueItem>();

		/**
		 * Removes all tasks from the queue that was meant for the given imageView.
		 * 
		 * @param imageView
		 *            View for which stale tasks should be removed
		 */
		public void removeTasks(ImageView imageView){

			try{

				int j = 0;
				while (j < queueItems.size()) {

					// Views are matched by reference. The index only advances when nothing was
					// removed, so adjacent matches are not skipped.
					if (queueItems.get(j).imageView == imageView)
						queueItems.remove(j);
					else
						j++;
				}

			}
			catch (Exception ex) {

			}
		}
	}

	/**
	 * Background thread that takes QueueItems from the queue, retrieves
	 * the weather for them and updates the views on the UI thread. This
	 * way a single thread is reused for all tasks. By calling removeTasks(),
	 * outstanding tasks for a view can be cancelled.
	 */
	private class PreviewLoaderThread extends Thread{

		@Override
		public void run(){

			try{

				while (true){

					// Do we have any work left in the queue to process?
					if (queue.queueItems.size() == 0) {

						// wait() releases the lock until queueItem() offers an item and calls
						// notifyAll.
						synchronized (queue.queueItems) {

							// Wait until something is added to queue
							queue.queueItems.wait();
						}
					}

					if (queue.queueItems.size() != 0){

						QueueItem queueItem;

						synchronized (queue.queueItems) {

							try{

								// Retrieve the first item in queue (for which
								// we need to get the preview)
								queueItem = queue.queueItems.poll();
							}
							catch (NoSuchElementException nsee){
								continue;
							}
						}

						if (queueItem != null){ // Null check as a safe fallback

                            final String imageId = queueItem.imageId;

							//Null-pointer exceptions due to wrong coordinates
							if (imageId == null)
								continue;

                            final WeatherValues wv = getWeatherValues(imageId);

							// The int cast truncates toward zero: 3.7 becomes 3, -2.6 becomes -2.
							final int[] cachedValues = new int[2];
							cachedValues[0] = wv.weatherId;
							cachedValues[1] = (int) wv.temperature;
							
                            // Stored even when the id is 0, so the next showPreview sees the
                            // failure and requeues.
                            synchronized (cache) { cache.put(queueItem.imageId, cachedValues); }
                            // The view's tag must still equal imageId. If the view was reused for
                            // another key meanwhile, the result is only cached, not shown.
                            if (((String) queueItem.imageView.getTag()) != null && ((String) queueItem.imageView.getTag()).equals(queueItem.imageId)){

								// The view's context must be an Activity; view updates are posted
								// to its UI thread.
								Activity a = (Activity) queueItem.imageView.getContext();
								a.runOnUiThread(new Runnable(){
                                    public void run(){

										if (wv.weatherId != 0){

											queueItem.imageView.setImageResource(wv.weatherId);
											queueItem.textView.setText((int)wv.temperature + " " + degreeCelsius);
										}
										else{
											queueItem.imageView.setImageResource(defaultWeather);
											queueItem.textView.setText("");
										}
									}
								});

							}
						}

                    }
                    // Stop the thread execution
                    if (Thread.interrupted()){
                        return;
					}

				}
			}
			catch (InterruptedException e){

				// Allow thread to exit
			}
		}
	}

    /**
     * Maps the codes "a" to "z" to drawables. Null or any other value yields the default image,
     * never 0.
     */
    private int getWeatherId(String day) {

        // Set "No weather" image
        int weatherId = defaultWeather;

        if (day != null){
            if (day.equals("a"))
                weatherId = R.drawable.weather_a;
            else if (day.equals("b"))
                weatherId = R.drawable.weather_b;
            else if (day.equals("c"))
                weatherId = R.drawable.weather_c;
            else if (day.equals("d"))
                weatherId = R.drawable.weather_d;
            else if (day.equals("e"))
                weatherId = R.drawable.weather_e;
            else if (day.equals("f"))
                weatherId = R.drawable.weather_f;
            else if (day.equals("g"))
                weatherId = R.drawable.weather_g;
            else if (day.equals("h"))
                weatherId = R.drawable.weather_h;
            else if (day.equals("i"))
                weatherId = R.drawable.weather_i;
            else if (day.equals("j"))
                weatherId = R.drawable.weather_j;
            else if (day.equals("k"))
                weatherId = R.drawable.weather_k;
            else if (day.equals("l"))
                weatherId = R.drawable.weather_l;
            else if (day.equals("m"))
                weatherId = R.drawable.weather_m;
            else if (day.equals("n"))
                weatherId = R.drawable.weather_n;
            else if (day.equals("o"))
                weatherId = R.drawable.weather_o;
            else if (day.equals("p"))
                weatherId = R.drawable.weather_p;
            else if (day.equals("q"))
                weatherId = R.drawable.weather_q;
            else if (day.equals("r"))
                weatherId = R.drawable.weather_r;
            else if (day.equals("s"))
                weatherId = R.drawable.weather_s;
            else if (day.equals("t"))
                weatherId = R.drawable.weather_t;
            else if (day.equals("u"))
                weatherId = R.drawable.weather_u;
            else if (day.equals("v"))
                weatherId = R.drawable.weather_v;
            else if (day.equals("w"))
                weatherId = R.drawable.weather_w;
            else if (day.equals("x"))
                weatherId = R.drawable.weather_x;
            else if (day.equals("y"))
                weatherId = R.drawable.weather_y;
            else if (day.equals("z"))
                weatherId = R.drawable.weather_z;

        }
        return weatherId;
    }

}
