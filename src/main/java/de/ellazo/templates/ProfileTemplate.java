/*
 * Renders an elevation-profile page for a tour or point of interest into a WebView by filling an
 * HTML template from the app assets with the title, distance, length, duration, ascent/descent and
 * a profile image. The finished HTML is kept in the inherited mGeneratedContent, so only the first
 * call builds it and later calls just reload it. The profile image is shown from the cache
 * directory if its file already exists; otherwise a bundled placeholder is shown, and an
 * asynchronous download later swaps in the real image and reloads the page.
 */
package de.ellazo.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.ElevationProfile;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sourceforge.jtpl.Template;

public class ProfileTemplate extends TemplateBase {
	
	/**
	 * Target pixel width for the profile image, read from a dimension resource; it is passed to
	 * ImageToLoad, which derives the image URL and cache filename.
	 */
	private int mProfileImageSize;

	public ProfileTemplate(Activity activity) {
		super(activity);

		mProfileImageSize = activity.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
	}

	@Override
	public void populateTemplate( DetailedTourOrPoi currentObjectData,
			final WebView webView, WebView webView2, WebView webView3, WebView webView4) {
		
		// Content is built once per instance; if the title was null nothing is stored, so the next
		// call tries to build again.
		if (mGeneratedContent == null)
		{
			final ElevationProfile elevationProfile = currentObjectData.getElevationProfile();
			
			Template templateTmp = null;
			
			/*
			 * create template instance
			 */
			try{
				String language = "de";
				
				//local copy of the template. Its content will be
				//enriched with data delivered from current road or poi
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("elevationProfileTemplate-" + language + ".html")));
			}catch(IOException e){
				e.printStackTrace();
				// Retries with the German template asset; if that also fails the method returns
				// without touching the WebView.
				try {
					templateTmp = new Template(new InputStreamReader(activity.getAssets().open("elevationProfileTemplate-de.html")));
				} catch (IOException e1) {
					e1.printStackTrace();
					
					return;
				}
			}
			
						
			/*------------------------------------ Content ------------------------------------*/
			
			String title = currentObjectData.getTitle();
			
			// only show the template if a detailed element was received
			if (title != null) {
				/*
				 * Profile block
				 */
			
				templateTmp.assign("title", TextUtils.htmlEncode(title));
				
				// Assigned without HTML encoding, so getDistanceString's result goes into the page
				// as it is.
				String distance = getDistanceString(currentObjectData);
				templateTmp.assign("distance", distance);
				
				/*
				 * block1
				 */
				templateTmp.parse("block1");
				
				
				/*
				 * block 2
				 */
				
				double lengthDouble = currentObjectData.getLength();
				String length;
				
				// Lengths of 1000 or more are shown in km with one decimal: 12345 gives
				// round(123.45)=123, then 12.3, shown as "12.3 km". Shorter lengths are rounded to
				// whole metres, e.g. 420.6 gives "421 m".
				if (lengthDouble >= 1000) {
					lengthDouble = Math.round(lengthDouble/100);
					lengthDouble = lengthDouble/10;
					length = Double.toString(lengthDouble) + " km";
				}
				else if (lengthDouble == 0)
				{
					// A zero length leaves block2 unparsed, so the length row does not appear.
					length = null;
				}
				else {
					lengthDouble = Math.round(lengthDouble);
					int lengthInt = (int)lengthDouble;
					length = Integer.toString(lengthInt) + " m";
				}
				
				if (length != null)
				{
					templateTmp.assign("length", length);
					
					templateTmp.parse("block2");
				}
					
				/*
				 * block 3
				 */
				
				int timeInt = currentObjectData.getTime();
				
				// The time value is treated as minutes: 135 gives 2 hours and 15 minutes, joined
				// from the localized unit strings with no separator added here.
				int hoursInt = timeInt/60;
				int minutesInt = timeInt%60;
				
				String hours;
				if (hoursInt == 0)
				{
					hours = "";
				}
				else if (hoursInt == 1)
				{
					hours = Integer.toString(hoursInt) + activity.getString(R.string._Stunde_);
				}
				else
				{
					hours = Integer.toString(hoursInt) + activity.getString(R.string._Stunden_);
				}
				
				String minutes;
				if (minutesInt == 0)
				{
					minutes = "";
				}
				else
				{
					minutes = Integer.toString(minutesInt) + activity.getString(R.string._Minuten);
				}
				
				String time;
				
				// When both parts are empty (time 0) block3 is skipped.
				if (hours.equals("") && minutes.equals(""))
				{
					time = null;
				}
				else
				{
					time = hours + minutes;
				}
				
				if (time != null)
				{
					templateTmp.assign("time", time);
					
					templateTmp.parse("block3");
				}
				
				/*
				 * block 4
				 */
				
				int ascentInt = currentObjectData.getAscent();
				int descentInt = currentObjectData.getDescent();
				
				String ascent = Integer.toString(ascentInt);
				String descent = Integer.toString(descentInt);
				
				// The row is hidden only when both ascent and descent are zero; one nonzero value
				// shows both numbers.
				if (ascentInt == 0 && descentInt == 0)
				{
					ascent = null; descent = null;
				}
				
				if (ascent != null && descent != null)
				{
					templateTmp.assign("ascent", ascent);
					templateTmp.assign("descent", descent);

					templateTmp.parse("block4");
				}
				
				/*
				 * block 5
				 */
				
				String imageId = elevationProfile.getId();
				
				// A null id becomes empty so ImageToLoad and htmlEncode get a non-null string.
				if (imageId == null)
				{
					imageId = "";
				}
				final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mProfileImageSize);
				
				templateTmp.assign("imageId", TextUtils.htmlEncode(imageId));
				
				String filename = imgToLoad.getFilename();
				boolean alreadyCached = false;
				
				// The cached file decides the initial markup: the real image at width 300, or the
				// asset placeholder at width 80.
				File f  = new File(cacheDir, filename);
				alreadyCached = f.exists();
				
				
				if (alreadyCached)
				{
					templateTmp.assign("profileImage", filename);
					templateTmp.assign("imageWidth", Integer.toString(300));
				}
				else
				{
					templateTmp.assign("profileImage", "file:///android_asset/tourdefault.png");
					templateTmp.assign("imageWidth", Integer.toString(80));
				}
				
				templateTmp.parse("block5");			
				
				mGeneratedContent = templateTmp.out();
				
				// The base URL points at the cache directory, so the bare filename assigned as
				// profileImage resolves to the cached file.
				webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
				
				// The WebView's parent must be a RelativeLayout; it is made visible only once
				// content has been loaded.
				final RelativeLayout rl = (RelativeLayout) webView.getParent();
				rl.setVisibility(View.VISIBLE);
				
				if (!alreadyCached)
				{
					// Only when the image was not cached: after the download finishes, the stored
					// HTML is patched and reloaded.
					ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(), new SimpleImageLoadingListener() {
					     @Override
					     public void onLoadingComplete(String uri, View view, Bitmap arg0) {
					    	 // Replaces the placeholder asset path with the cache filename and
					    	 // rewrites the width attribute, so a later cached reload also shows
					    	 // the real image.
					    	 mGeneratedContent = mGeneratedContent.replace("file:///android_asset/tourdefault.png", imgToLoad.getFilename()).replace("width=", "width=300");
					    	 if (webView != null) {
					    		 try
										{
											
											webView.clearCache(false);
											webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
						 }
					   }
					});
				}
			}
		}
		else
		{
			// Reuses the HTML built on an earlier call, without re-reading the object data.
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
			
			final RelativeLayout rl = (RelativeLayout) webView.getParent();
			rl.setVisibility(View.VISIBLE);
		}	
	}

}
