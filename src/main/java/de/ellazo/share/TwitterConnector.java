package de.ellazo.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.Event;

/**
 * Shares on Twitter through the web intent URL, which the Twitter app or a browser opens. The
 * tweet is the title (at most 60 chars) and the link.
 */
public class TwitterConnector {

	private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

	private Activity activity;

	public TwitterConnector(Activity activity) {
		this.activity = activity;
	}

	public void postEventOnWall(Event event) {
		tweet(event.getTitle(), event.getURL());
	}

	public void postTourOrPoiOnWall(DetailedTourOrPoi tourOrPoi) {
		tweet(tourOrPoi.getTitle(), String.format(ShareUtils.LINK_TO_TOUR, tourOrPoi.getId()));
	}

	public void postAppOnWall() {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL
				+ Uri.encode(String.format(ShareUtils.getShareAppMessageStringTwitter(), String.format(ShareUtils.LINK_TO_APP, activity.getPackageName()))))));
	}

	private void tweet(String title, String link) {
		if (title.length() > 60)
			title = title.substring(0, 60);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + Uri.encode(title + " " + link))));
	}
}
