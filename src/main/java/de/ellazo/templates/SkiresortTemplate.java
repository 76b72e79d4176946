/*
 * Renders a ski resort detail page into a WebView by filling an HTML template from the assets with
 * title, image, description, lift and slope status bars, snow data, a star-like "flock" rating
 * list, family features, contact data and source/author. The HTML is built once and kept in the
 * inherited mGeneratedContent; later calls only reload it. Lift and slope bars are images embedded
 * as Base64 strings produced by inherited helpers. When the primary image is not in the cache
 * directory, a placeholder is shown and an asynchronous load later substitutes the cached filename
 * and reloads the page. Template sub-blocks are parsed before their enclosing block so their
 * output is included.
 */
package de.ellazo.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.Meta;
import de.ellazo.objects.Misc;
import de.ellazo.objects.Properties;
import de.ellazo.objects.Skiresort;
import de.ellazo.objects.Source;
import de.ellazo.utils.ImageLoaderManager;
import de.ellazo.views.PercentageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public class SkiresortTemplate extends TemplateBase {
	
	/**
	 * Asset icons for filled and empty rating slots in the infogramm list.
	 */
	private static final String flockActivePath = "file:///android_asset/flocke_aktiv.png";
	private static final String flockInactivePath = "file:///android_asset/flocke_inaktiv.png";
	
	public SkiresortTemplate(Activity activity) {
		super(activity);
		
	}
	
	/**
	 * Draws a view into a new ARGB_8888 bitmap of the view's current size; the view must already
	 * have a nonzero width and height, since Bitmap.createBitmap rejects zero dimensions.
	 */
	public static Bitmap getViewBitmap(View v) {
		   Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		   Canvas c = new Canvas(b);

		   v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		   v.draw(c);

		   return b;
		 }
	
	@Override
	public void populateTemplate(DetailedTourOrPoi currentObjectData, final WebView webView, WebView webView2, WebView webView3,
			WebView webView4) {
		
		// First call builds and stores the HTML; if the title is null nothing is stored and the
		// next call builds again.
		if (mGeneratedContent == null)
		{
			Template templateTmp = null;
			
			/*
			 * create template instance
			 */
			try{
				String language = "de";
				
				//local copy of the template. Its content will be
				//enriched with data delivered from current road or poi
				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("skiresortTemplate-" + language + ".html")));
			}catch(IOException e){
				e.printStackTrace();
				// Retries the German template; a second failure returns without loading anything.
				try {
					templateTmp = new Template(new InputStreamReader(activity.getAssets().open("skiresortTemplate-de.html")));
				} catch (IOException e1) {
					e1.printStackTrace();
					
					return;
				}
			}
			/*
			 * saveOffline flag?
			 */
			
			HashSet<String> saveOfflineSet =  api.getSaveOfflineSet();
			// Marks the object as saved offline when its id appears in the set kept by the
			// inherited api object; this flag is set before any content check.
			if (saveOfflineSet.contains(currentObjectData.getId())) {
				currentObjectData.setSavedOffline(true);
			}
						
			
			/*------------------------------------ Content ------------------------------------*/
			
			String title = currentObjectData.getTitle();
			
			// only show the template if a detailed element was received
			if (title != null) {
				/*
				 * Skiresort block
				 */
				
				templateTmp.assign("title", TextUtils.htmlEncode(title));
				
				String imageId = currentObjectData.getImageid();
				
				if (imageId == null)
				{
					imageId = "";
				}
				// Uses the inherited thumbnail size, so the cached filename matches thumbnail
				// downloads.
				final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mThumbnailSize);

				templateTmp.assign("imageId", TextUtils.htmlEncode(imageId));
				
				String filename = imgToLoad.getFilename();
				boolean alreadyCached = false;
				
				File f  = new File(cacheDir, filename);
				alreadyCached = f.exists();
				
				
				// A bare filename resolves against the cache-directory base URL used when loading;
				// otherwise the placeholder asset path is used and later replaced.
				if (alreadyCached)
				{
					templateTmp.assign("primaryImage", filename);
				}
				else
				{
					templateTmp.assign("primaryImage", "file:///android_asset/poidefault.png");
				}
				
				
				/*
				 * Long description
				 */
				
				String longText = currentObjectData.getLongText();
				
				if (longText != null)
				{
					// Long text is assigned without HTML encoding, so any markup it contains is
					// rendered.
					templateTmp.assign("longText", longText);
					
					templateTmp.parse("longText");
				}
				
				/*
				 * Skiresorts details
				 */
				
				Skiresort skiresort = currentObjectData.getSkiresort();
				
				if (skiresort != null)
				{
					Skiresort.General general = skiresort.getGeneral();
					if (general != null) {
						int liftsTotal = general.getLiftsTotal();
						int liftsOpen = general.getLiftsOpen();
						int slopesTotal = general.getLengthTotal();
						int slopesOpen = general.getLengthOpen();
						// Percentage uses integer division: 7 of 12 open lifts gives 700/12 = 58,
						// and the label shows "7/12". A zero total takes the else branch, which
						// avoids dividing by zero and draws an empty bar with a text label.
						if (liftsTotal != 0) {
							String base64StringLifte = getPercentageViewAsBase64(280, 50, 24, liftsOpen * 100 / liftsTotal, null);
							templateTmp.assign("BASE64StringLifte", base64StringLifte);
							templateTmp.assign("lifteOffen", ""+liftsOpen+"/"+liftsTotal);
						}
						else {
							String base64StringLifte = getPercentageViewAsBase64(280, 50, PercentageView.getGradientDrawable(Color.rgb(142,223,105),Color.rgb(57, 133, 19)),PercentageView.getGradientDrawable(Color.rgb(243, 236, 199),Color.rgb(238, 223, 197)), 24, 0, "keine Angabe");
							templateTmp.assign("BASE64StringLifte", base64StringLifte);
							templateTmp.assign("lifteOffen", "");
						}
						if (slopesTotal != 0) {
							String base64StringPisten = getPercentageViewAsBase64(280, 50, 24, slopesOpen * 100 / slopesTotal, null);
							templateTmp.assign("BASE64StringPisten", base64StringPisten);
							// Slopes are labelled by percentage rather than a count: 15 of 40
							// gives "37 %".
							templateTmp.assign("pistenOffen", ""+slopesOpen * 100/slopesTotal+" %");
						}
						else {
							String base64StringPisten = getPercentageViewAsBase64(280, 50, PercentageView.getGradientDrawable(Color.rgb(142,223,105),Color.rgb(57, 133, 19)),PercentageView.getGradientDrawable(Color.rgb(243, 236, 199),Color.rgb(238, 223, 197)), 24, 0, "keine Angabe");
							templateTmp.assign("BASE64StringPisten", base64StringPisten);
							templateTmp.assign("pistenOffen", "");
						}
					
						Skiresort.Snow snow = skiresort.getSnow();
						
						if (snow != null)
						{
							int snowTotalBase = snow.getSnowfallTotalBase();
							int snowTotalTop = snow.getSnowfallTotalTop();
							int snowBase = snow.getSnowfallBase();
							int snowTop = snow.getSnowfallTop();
							String snowQualityTop = snow.getSnowQualityTop();
							String lastSnowfall = snow.getLastSnowfall();
							
							// All four snow depths are shown only when both lift and slope totals
							// are nonzero; otherwise each gets the abbreviation placeholder,
							// whatever the snow values are.
							if (liftsTotal != 0 && slopesTotal != 0)
							{
								templateTmp.assign("SnowBottom", ""+snowTotalBase+" cm");
							}
							else
							{
								templateTmp.assign("SnowBottom", "k.A.");
							}

							if (liftsTotal != 0 && slopesTotal != 0)
							{
								templateTmp.assign("SnowTop", ""+snowTotalTop+" cm");
							}
							else
							{
								templateTmp.assign("SnowTop", "k.A.");
							}

							if (liftsTotal != 0 && slopesTotal != 0)
							{
								templateTmp.assign("FreshSnowBottom", ""+snowBase+" cm");
							}
							else
							{
								templateTmp.assign("FreshSnowBottom", "k.A.");
							}
							
							if (liftsTotal != 0 && slopesTotal != 0)
							{
								templateTmp.assign("FreshSnowTop", ""+snowTop+" cm");
							}
							else
							{
								templateTmp.assign("FreshSnowTop", "k.A.");
							}

							if (snowQualityTop == null || snowQualityTop.equals(""))
							{
								templateTmp.assign("SnowCondition", "keine Angabe");
							}
							else
							{
								templateTmp.assign("SnowCondition", TextUtils.htmlEncode(snowQualityTop));
							}

							String newDate = null;

							// Keeps only the first 10 characters, expected as yyyy-MM-dd, and
							// reformats them as dd.MM.yyyy; shorter strings or parse failures
							// leave newDate null.
							if (lastSnowfall != null && lastSnowfall.length() >= 10) {

								lastSnowfall = lastSnowfall.substring(0, 10);
								SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

								Date date1;
								try {
									date1 = sdf1.parse(lastSnowfall);
									newDate = sdf2.format(date1);
								} catch (ParseException e1) {
									e1.printStackTrace();
								}
							}

							if (newDate == null || newDate.equals(""))
							{
								templateTmp.assign("LastSnowFall", "keine Angabe");
							}
							else
							{
								templateTmp.assign("LastSnowFall", newDate);
							}

							// The snow block is parsed only when snow data exists, and only inside
							// the non-null general branch.
							templateTmp.parse("snow");
						}
					}
					Misc misc = skiresort.getMisc();
					if (misc != null) {
						Misc.Infogramm igramm = misc.getInfogramm();
						if (igramm != null) {
							ArrayList<Properties.Property> propList = igramm.getProperty();
							if (propList != null) {
								String html = "";
								for (Properties.Property prop : propList) {
									String tag, name;
									try {
										// Integer.decode also accepts hex or octal prefixes; a
										// non-numeric text throws NumberFormatException, which is
										// logged and that entry skipped.
										int flocks = Integer.decode(prop.getText());
										tag = prop.getTag();
										if (tag.equals("apresski")) {
											name = "<span class=\"s5\"><acronym title=\""+flocks+" von 5 Flocken\">Après ski:</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
										}
										else if (tag.equals("family")) {
											name = "<span class=\"s5\"><acronym title=\""+flocks+" von 5 Flocken\">Familien:</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
										}
										else if (tag.equals("hiking")) {
											name = "<span class=\"s5\"><acronym title=\""+flocks+" von 5 Flocken\">Wanderwege:</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
										}
										else if (tag.equals("nordic")) {
											name = "<span class=\"s5\"><acronym title=\""+flocks+" von 5 Flocken\">Nordic:</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
										}
										else if (tag.equals("ski")) {
											name = "<span class=\"s5\"><acronym title=\""+flocks+" von 5 Flocken\">Ski/Board:</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
										}
										else if (tag.equals("snowpark")) {
											name = "<span class=\"s5\"><acronym title=\""+flocks+" von 5 Flocken\">Snowparks:</acronym></span>&nbsp;<span style=\"margin: 10px;\">";
										}
										else {
											// Unknown tags add no markup.
											continue;
										}
										html = html.concat(name);
										// Always five icons: the first flocks are active, the rest
										// inactive, e.g. 3 gives three active and two inactive;
										// values above 5 show all active, 0 or less all inactive.
										for (int i = 1; i <= 5; i++) {
											if (i <= flocks) {
												html = html.concat("<img width=\"15px\" height=\"15px\" src=\""+flockActivePath+"\" alt=\"\" />");
											}
											else {
												html = html.concat("<img width=\"15px\" height=\"15px\" src=\""+flockInactivePath+"\" alt=\"\" />");
											}
										}
										html = html.concat("</span></br>");
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
								// The block is parsed whenever a property list exists, even if no
								// entry produced markup and html is empty.
								if (html != null)
								{
									templateTmp.assign("infogramm", html);
									templateTmp.parse("infogramm");
								}
							}
						}
						

						String skiText = misc.getSkiText();
						if (skiText != null) {
							templateTmp.assign("skiText", skiText);
							templateTmp.parse("skiText");
						}
						String nordicText = misc.getNordicText();
						if (nordicText != null) {
							templateTmp.assign("nordicText", nordicText);
							templateTmp.parse("nordicText");
						}
						Misc.FamilyClassification fClassification = misc.getFamilyClassification();
						if (fClassification != null) {
							String familyS = "";
							ArrayList<Properties.Property> propsList = fClassification.getProperty();
							if (propsList != null) {
								for (Properties.Property p : propsList) {
									// Only properties whose text is exactly "true" and whose tag
									// matches one of the known names add a line.
									if (p.getText().equals("true")) {
										String tag = p.getTag();
										if (tag.equals("childLearningArea")) {
											familyS = familyS.concat("- Kinderübungsgelände<br />");
										}
										if (tag.equals("childLearningLift")) {
											familyS = familyS.concat("- Kinderteppichlift<br />");
										}
										if (tag.equals("childRestaurant")) {
											familyS = familyS.concat("- Kinderrestaurant<br />");
										}
										if (tag.equals("childsSkiSchool")) {
											familyS = familyS.concat("- Kinderskischule<br />");
										}
										if (tag.equals("kindergarden")) {
											familyS = familyS.concat("- Gästekindergarten<br />");
										}
										if (tag.equals("skiKindergarden")) {
											familyS = familyS.concat("- Skikindergarten<br />");
										}
									}
								}
							}
							// The family block appears only if at least one feature line was
							// added.
							if (!familyS.equals("")) {
								templateTmp.assign("familyClassification", familyS);
								templateTmp.parse("familyClassification");
							}
						}
					}
				}

				
				/*
				 * Contact information
				 */
				
				boolean parseContactBlock = false;
				
				// Indices 0 and 1 form the street line, 2 and 3 the town line; the sub-block is
				// parsed if any of the four parts is non-empty.
				String[] addressArray = getAddressStringArray(currentObjectData);
				
				templateTmp.assign("street", addressArray[0] + " " + addressArray[1]);
				templateTmp.assign("town", addressArray[2] + " " + addressArray[3]);
				
				if (!addressArray[0].equals("") || !addressArray[1].equals("") || !addressArray[2].equals("") || !addressArray[3].equals("") )  {
					templateTmp.parse("contact.address");
					parseContactBlock = true;
				}
				
				// Index 0 is the displayed phone, 1 its link form, 2 the fax; the link alone does
				// not make the phone block show.
				String[] phoneArray = getPhoneStringArray(currentObjectData);
				
				templateTmp.assign("phone", phoneArray[0]);
				templateTmp.assign("phoneLink", phoneArray[1]);
				templateTmp.assign("fax", phoneArray[2]);
				
				if (!phoneArray[0].equals("") || !phoneArray[2].equals("") ){
					templateTmp.parse("contact.phone");
					parseContactBlock = true;
				}
				
				String email = currentObjectData.getEmail();
				
				if (email == null)
				{
					email = "";		
				}

				templateTmp.assign("email", TextUtils.htmlEncode(email));

				String homepage = getHomepageString(currentObjectData);

				templateTmp.assign("homepage", homepage);
				
				// Email or homepage alone is enough to show this sub-block.
				if (!email.equals("") || !homepage.equals("") )  {
					templateTmp.parse("contact.email");
					parseContactBlock = true;
				}
				
				//parse contact block only if address, phone, email etc is set!
				if (parseContactBlock)
				{
					// The enclosing contact block is parsed last and only if some sub-block was
					// parsed, so an object with no contact data shows no contact section.
					templateTmp.parse("contact");
				}
				
				Meta meta = currentObjectData.getMeta();
				
				// Author and source are checked separately; each block appears only when its own
				// value is present.
				if (meta != null)
				{
					String author = meta.getAuthor();

					if (author != null)
					{
						templateTmp.assign("author", TextUtils.htmlEncode(author));
						
						templateTmp.parse("author");
					}
				}
			
				if (meta != null)
				{
					Source source = meta.getSource();

					if (source != null)
					{
						String name = source.getName();
						
						if (name == null)
						{
							name = "";
						}
						
						String url = source.getUrl();
						
						if (url == null)
						{
							url = "";
						}
						
						templateTmp.assign("name", TextUtils.htmlEncode(name));
						templateTmp.assign("url", TextUtils.htmlEncode(url));

						templateTmp.parse("source");
					}
				}
				
				// Stored before loading, so the async image callback and later calls work on this
				// same string.
				mGeneratedContent = templateTmp.out();

				
				webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
				
				// When the image was not yet cached, a finished load replaces the placeholder path
				// in the stored HTML and reloads the WebView.
				if (!alreadyCached)
				{
					ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(), new SimpleImageLoadingListener() {
					     @Override
					     public void onLoadingComplete(String uri, View view, Bitmap arg0) {
					    	 // Plain text replacement of every occurrence of the placeholder path
					    	 // in the stored HTML.
					    	 mGeneratedContent = mGeneratedContent.replace("file:///android_asset/poidefault.png", imgToLoad.getFilename());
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
			// Reuses the stored HTML; unlike the first build, nothing is recomputed from the
			// object.
			webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
			
		}

	}
}
