/*
 * Shows a web page, bundled asset, single image or rendered news feed in a WebView, choosing the
 * source by the scheme prefix of the "url" intent extra. onCreate wires the views and settings,
 * then either loads directly or, for feed URLs, runs getHtmlString off the UI thread.
 * getHtmlString pulls the XML through getFromWeb, collects each item into a FeedItem, and builds
 * one HTML page that onPostExecute loads. The back and forward buttons step through the WebView
 * history, and onDestroy tears the WebView down.
 */
package de.ellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.ellazo.objects.FeedItem;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;
import de.ellazo.utils.MyWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebViewActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Wraps a bare image address in an img tag so loadData can show it as a one-element page.
	 */
	private static final String WEBIMAGE_TEMPLATE = "<img src=\"%s\"/>";
	
	private String url;
	private RelativeLayout webViewNavbar;
	private ProgressBar progressLarge;
	private WebView webView;
	private ImageButton buttonBack;
	private ImageButton buttonForward;
	private boolean fullscreen;

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.webviews);
        
        // find views
        url = getIntent().getStringExtra("url");
        webViewNavbar = (RelativeLayout)findViewById(R.id.webViewNavbar);
        progressLarge = (ProgressBar)findViewById(R.id.progressBarLarge);
        webView = (WebView)findViewById(R.id.webView);
        buttonBack = (ImageButton)findViewById(R.id.buttonBackward);
        buttonForward = (ImageButton)findViewById(R.id.buttonForward);
        
        // add clicklistener
        buttonBack.setOnClickListener(this);
        // Both buttons get partly transparent backgrounds; setAlpha takes 0 to 255.
        buttonBack.getBackground().setAlpha(0x66);
        
        buttonForward.setOnClickListener(this);
        buttonForward.getBackground().setAlpha(0x66);
        
        // fullscreen
        fullscreen = this.getIntent().getBooleanExtra("fullscreen", false);
        
        // setup
        webView.setWebViewClient(new MyWebViewClient(this, progressLarge, buttonBack, buttonForward, fullscreen));
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
        
        boolean landscape = this.getIntent().getBooleanExtra("landscape", false);
        if (landscape)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // fullscreen stuff
        if (fullscreen) {
        	webViewNavbar.setVisibility(View.GONE);
        	progressLarge.setVisibility(View.VISIBLE);
        	webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        
        // load url
        if (url.startsWith("file://")) {
        	url = url.substring(0, 7).concat("/android_asset/").concat(url.substring(7));
        	webView.loadUrl(url);
        } else if (url.startsWith("webimage://")){
        	webView.loadData(String.format(WEBIMAGE_TEMPLATE, url.substring(11)),
        			"text/html",
    				"utf-8");
		} else if (url.startsWith("feed://")) {
				// Fetching and parsing run in doInBackground because network calls are not allowed
				// on the UI thread; only onPostExecute touches the WebView.
				new AsyncTask<String, Void, String>(){
					@Override
					protected String doInBackground(String... params) {
						return getHtmlString(params[0]);
					}
					@Override
					protected void onPostExecute(String result){
						// Skips the result when the activity is already closing, so nothing is
						// loaded into a WebView being torn down.
						if (!isFinishing()){
							if (result != null && webView!=null) {
								webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
							} else {
								// A null result covers any failure inside getHtmlString, so the
								// message and hiding the title-bar spinner are the only error
								// handling.
								Toast.makeText(WebViewActivity.this, getString(R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_), Toast.LENGTH_LONG).show();
								WebViewActivity.this.setProgressBarIndeterminateVisibility(false);
							}
						}
					}
				}.execute(new String[]{url});
		} else {
        	webView.loadUrl(url);
        }
    }

	@Override
	public void onClick(View v) {
		// Presses with no history in that direction do nothing.
		if (v == buttonBack && webView.canGoBack())
			webView.goBack();
		else if (v == buttonForward && webView.canGoForward())
			webView.goForward();
	}

	@Override
    public void onDestroy() { 
      super.onDestroy();
      if (webView != null) {
          webView.setVisibility(View.GONE);
          webView.destroy();
      }
    }
	
	/**
	 * Returns a complete HTML page built from the feed, or null if fetching or parsing throws
	 * anywhere.
	 */
	private String getHtmlString(String feedurl) {
		String res = null;
		   try {
			   
			  Log.e(this.getClass(), "FEEDURL: "+feedurl);
			   
			  String url = feedurl.replace("feed://", "http://");
			  XmlPullParserFactory factory  = XmlPullParserFactory.newInstance();
			  factory.setNamespaceAware(true);
			  XmlPullParser xpp = factory.newPullParser();
			  InputStream stringStream = getFromWeb(url);
			  // When getFromWeb returns null, this reader construction throws, and the catch
			  // leaves res null.
			  xpp.setInput(new InputStreamReader(stringStream, "UTF-8"));
			  int eventType=xpp.getEventType();
			  String title = null;
			  String link = null;
			  Date date = null;
			  String description = null;
			  String imageUrl = null;
		     // Tracks whether the parser is inside an item, so channel-level title, link and
		     // description tags are ignored.
		     boolean insideItem = false;
		     ArrayList<FeedItem> feed = new ArrayList<FeedItem>();

		     // export data from xml
		     SimpleDateFormat stringToDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);
		     SimpleDateFormat stringToDateSec = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		     while (eventType != XmlPullParser.END_DOCUMENT){
		    	 if (eventType == XmlPullParser.START_TAG) {
		    		 if (xpp.getName().equals("item"))
		    			 insideItem = true;
		    		 
		    		 else if (insideItem && xpp.getName().equals("title"))
		    			 title = xpp.nextText();
		    		 
		    		 else if (insideItem && xpp.getName().equals("link"))
		    			 link = xpp.nextText();
		    		 
		    		 else if (insideItem && (xpp.getName().equals("date") || xpp.getName().equals("pubDate"))) {
		    			 String dateText = xpp.nextText();
		    			 // The seconds pattern is tried first with a ParsePosition, which returns
		    			 // null instead of throwing. The minutes-only fallback does throw on
		    			 // failure, which aborts the whole feed through the outer catch.
		    			 date = stringToDateSec.parse(dateText, new ParsePosition(0));
		    			 if (date == null)
		    				 date = stringToDate.parse(dateText);
		    		 }
		    		 
		    		 else if (insideItem && xpp.getName().equals("description"))
		    			 description = xpp.nextText();
		    		 
		    		 else if (insideItem && xpp.getName().equals("enclosure")) {
		    			 // Takes the first url attribute of an enclosure, and a later enclosure in
		    			 // the same item overwrites it.
		    			 for (int i=0; i < xpp.getAttributeCount(); i++) {
		    				 if (xpp.getAttributeName(i).equals("url")) {
		    					 imageUrl = xpp.getAttributeValue(i);
		    					 break;
		    				 }
		    			 }
		    		 }
		    	 }
		    	 else if (eventType == XmlPullParser.END_TAG &&
		                 xpp.getName().equals("item") && insideItem){
		    		 // Closing an item stores the collected fields and clears them, so values from
		    		 // one item never carry over to the next.
		    		 insideItem = false;
		    		 // add to feed data
		    		 feed.add(new FeedItem(title, link, date, description, imageUrl));
		    		 title = null;
		    		 link = null;
		    		 date = null;
		    		 description = null;
		    		 imageUrl = null;
		         }
		         eventType = xpp.next();
		     }
		     
		     // date and time formats for output
		     SimpleDateFormat dateToStringShort = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		     // Despite its name, this formatter yields only the time of day for the time part of
		     // the date line.
		     SimpleDateFormat dateToStringLong = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		     
		     // construct html string
		     StringBuffer b = new StringBuffer();
		     b.append("<html><head><META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\"></head><body>");
		     for (FeedItem f : feed) {
		    	 b.append("<h3 style=\"display:inline\">");
		    	 b.append(f.getTitle());
		    	 b.append("</h3><br/>");
		    	 // The date line is written only when a date was parsed; items without one go from
		    	 // title straight to body.
		    	 if (f.getDate() != null)
		    	 b.append(String.format(
		    			 getString(R.string.am__s_um__s_Uhr),
		    			 dateToStringShort.format(f.getDate()),
		    			 dateToStringLong.format(f.getDate())));
				 b.append("<p>");
				 b.append(String.format(Locale.GERMAN, "<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">", f.getImageUrl()));
				 // Description and link are inserted as raw HTML, so markup inside the feed text
				 // is rendered rather than escaped.
				 b.append(String.format(Locale.GERMAN, "<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>", f.getDescription(), f.getLink()));
		    	 Log.e(this.getClass(), f.getDescription());
				 b.append("</p>");
		    	 b.append("<br/><hr><br/>");
		     }
		     b.append("</body></html>");
		     res = b.toString();

		   } catch (Exception e) {
		      e.printStackTrace();
		   }

		   return res;
		  }
	
	
	/**
	 * Returns the response body stream, or null when the request fails or the response has no
	 * entity; the caller reads and closes nothing explicitly.
	 */
	private InputStream getFromWeb(String string) {  
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(string);
        
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();                
            if (entity != null) 		    	
            	return entity.getContent();
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }   	
}
