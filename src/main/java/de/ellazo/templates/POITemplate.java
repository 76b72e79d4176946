/*
 * Renders a point of interest's detail page into a WebView from a jtpl asset template.
 * populateTemplate fills in the title, distance, image, address, contact data, description,
 * source, opening hours and fees. Each optional block is parsed only when it has content. The
 * result is kept in mGeneratedContent, so later calls just reload it. If the thumbnail is not yet
 * in the cache directory, a default image is shown first and swapped for the downloaded one once
 * the image loader finishes.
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
import de.ellazo.objects.Meta;
import de.ellazo.objects.Source;
import de.ellazo.utils.ImageLoaderManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import net.sourceforge.jtpl.Template;

public class POITemplate extends TemplateBase {

	public POITemplate(Activity activity) {
		super(activity);
	}

	@Override
	public void populateTemplate(final DetailedTourOrPoi currentObjectData, final WebView webView, WebView mapWebView, WebView guideView, WebView mhtHelperView) {

		if (mGeneratedContent == null) {
	
			Template templateTmp = null;
			String language = "de";
			
			try { // try to load correct template for current locale
				
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("poiTemplate-" + language + ".html")));
				
			} catch (IOException e) {
	
				e.printStackTrace();
				try {
					
					templateTmp = new Template(new InputStreamReader(activity.getAssets().open("poiTemplate-de.html")));
					
				} catch (IOException e1) {
					
					e1.printStackTrace();
					return;
				}
			}
	
			// The object is marked as saved offline when its id is in the API's set. The flag is
			// never cleared here.
			HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
			if (saveOfflineSet.contains(currentObjectData.getId())) {
				currentObjectData.setSavedOffline(true);
			}
	
			String title = currentObjectData.getTitle();
	
			// Without a title nothing is rendered and mGeneratedContent stays null, so the page is
			// built on a later call.
			if (title != null) {
				
				templateTmp.assign("title", TextUtils.htmlEncode(title));
				
				String distance = getDistanceString(currentObjectData);
	
				templateTmp.assign("distance", distance);
	
				String imageId = currentObjectData.getImageid();
				
				if (imageId == null) {
					// A missing image id becomes an empty one, so ImageToLoad still yields a file
					// name and a URL.
					imageId = "";
				}
	
				final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mThumbnailSize);
	
				final String filename = imgToLoad.getFilename();
				File f = new File(cacheDir, filename);
				
				boolean alreadyCached = false;
				
				// The file name is relative. Because the page's base URL is cacheDir, the HTML
				// finds the cached image by name alone.
				if (f.exists()) {
					alreadyCached = true; // No need to redefine the filename
				}
				
				if ( alreadyCached ) {
					templateTmp.assign("primaryImage", filename);
				} else {
					templateTmp.assign("primaryImage", "file:///android_asset/poidefault.png");
				}
				// ---
	
				templateTmp.parse("block1");
	
				// ---
	
				String[] addressArray = getAddressStringArray(currentObjectData);
	
				// Address parts 0 and 1 form the street line, and parts 2 and 3 form the town
				// line. block2 is shown unless all four parts are empty.
				templateTmp.assign("street", TextUtils.htmlEncode(addressArray[0] + " " + addressArray[1]));
				templateTmp.assign("town", TextUtils.htmlEncode(addressArray[2] + " " + addressArray[3]));
	
				if (!(addressArray[0].equals("") && addressArray[1].equals("") && addressArray[2].equals("") && addressArray[3].equals(""))) {
					templateTmp.parse("block2");
				}
	
				// ---
	
				String[] phoneArray = getPhoneStringArray(currentObjectData);
	
				// Index 0 is the displayed number, 1 the link target and 2 the fax. block3 appears
				// when either a number or a fax exists.
				templateTmp.assign("phone", phoneArray[0]);
				templateTmp.assign("phoneLink", TextUtils.htmlEncode(phoneArray[1]));
				templateTmp.assign("fax", TextUtils.htmlEncode(phoneArray[2]));
	
				if (!(phoneArray[0].equals("") && phoneArray[2].equals(""))) {
					templateTmp.parse("block3");
				}
	
				// ---
	
				String email = currentObjectData.getEmail();
				if (email == null) email = "";
	
				templateTmp.assign("email", TextUtils.htmlEncode(email));
	
				String homepage = getHomepageString(currentObjectData);
	
				templateTmp.assign("homepage", homepage);
	
				// block4 appears when either an email address or a homepage is present.
				if (!(email.equals("") && homepage.equals(""))) {
					templateTmp.parse("block4");
				}
	
				// ---
	
				String longText = currentObjectData.getLongText();
	
				if (longText != null) {
					templateTmp.assign("description", longText);
					templateTmp.parse("block5");
				}
	
				// ---
	
				Meta meta = currentObjectData.getMeta();
	
				// The source block needs both a meta object and its source. A missing name or URL
				// becomes an empty string.
				if (meta != null) {
					Source src = meta.getSource();
					if(src != null) {
						String sourceTitle = src.getName();
						if (sourceTitle == null) sourceTitle = "";
						
						String sourceUrl = src.getUrl();
						if (sourceUrl == null) sourceUrl = "";
						
						templateTmp.assign("source", TextUtils.htmlEncode(sourceTitle));
						templateTmp.assign("sourceLink", TextUtils.htmlEncode(sourceUrl));
						templateTmp.parse("block6");
					}
				}
	
				// ---
	
				String businessHours = currentObjectData.getBusinessHours();
				if (businessHours == null) businessHours = "";
				
				templateTmp.assign("businessHours", businessHours);
	
				if (!businessHours.equals("")) {
					templateTmp.parse("block7");
				}
	
				// ---
	
				String fees = currentObjectData.getFees();
				if (fees == null) fees = "";
				
				templateTmp.assign("fees", fees);
	
				if (!fees.equals("")) {
					templateTmp.parse("block8");
				}
	
				// ---
	
				mGeneratedContent = templateTmp.out();
				webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
				RelativeLayout rl = (RelativeLayout) webView.getParent();
				rl.setVisibility(View.VISIBLE);
				
				if ( !alreadyCached ) {
					
					// Download the image, then reload the page with it in place of the default image
					ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Every placeholder path in the cached HTML is replaced. Later reloads
							// from the else branch therefore show the downloaded image too.
							mGeneratedContent = mGeneratedContent.replace("file:///android_asset/poidefault.png",imgToLoad.getFilename());
		
							if (webView != null) {
									
								try {
									// The cache is cleared with includeDiskFiles set to false
									// before the page is loaded again.
									webView.clearCache(false);
									webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		} else {
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
			RelativeLayout rl = (RelativeLayout) webView.getParent();
			rl.setVisibility(View.VISIBLE);
		}
	}
}
