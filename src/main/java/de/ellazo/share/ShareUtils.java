/*
 * Holds the share texts and URL patterns used when posting to Facebook and Twitter, and reports
 * whether each service is set up. supportsTwitter and supportsFacebook read credentials from
 * string resources and return false when a value is empty or the lookup throws. The message and
 * link constants are String.format patterns whose %s slots callers fill. FacebookConnector fills
 * LINK_TO_APP with the package name, LINK_TO_TOUR with a tour id and TOUR_IMAGE_URL with an image
 * id. The two Twitter texts are private and are reached only through
 * getShareAppMessageStringTwitter, which picks one by the winter resource flag.
 */
package de.ellazo.share;

import android.content.Context;

import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;

public class ShareUtils {

    public static final String FACEBOOK_PERMISSION = "publish_stream"; // Permission
                                                                       // for
                                                                       // publishing
                                                                       // to
                                                                       // facebook-wall.

    public static final String LINK_TO_APP = "http://play.google.com/store/apps/details?id=%s"; // Link
                                                                                                // to
                                                                                                // the
                                                                                                // App
                                                                                                // -
                                                                                                // place
                                                                                                // for
                                                                                                // Packagename.

    public static final String SHARE_APP_MSG_OUTDOOR = "Ich habe mir die %s heruntergeladen!\n\nHol sie dir auch! Events, Kurse, Touren, Tools, Equipment. Alles was du für den perfekten Tag in der Natur benötigst.\n\nHier geht's zur App: %s";
    // Message for sharing the App.
    // Place for "Appname: %s" and "Link: %s"

    public static final String SHARE_APP_MSG_WINTER = "Ich habe mir die %s heruntergeladen!\n\nHol sie dir auch! Events, Kurse, Touren, Tools, Equipment. Alles was du für den perfekten Tag im Schnee benötigst.\n\nHier geht's zur App: %s";
    // Message for sharing the App.
    // Place for "Appname: %s" and "Link: %s"

    private static final String SHARE_APP_MSG_TWITTER_WINTER = "EllaZo Wintersport App heruntergeladen! Hol sie dir auch! Events, Kurse, Touren, Equipment. %s";
    // Message for sharing the App. Place for "Link: %s"

    private static final String SHARE_APP_MSG_TWITTER_OUTDOOR = "EllaZo Outdoor App heruntergeladen! Hol sie dir auch! Events, Kurse, Touren, Equipment. %s";
    // Message for sharing the App. Place for "Link: %s"

    public static final String LINK_TO_TOUR = "http://www.outdooractive.com/de/%s/"; // Link
                                                                                     // to
                                                                                     // the
                                                                                     // Tour
                                                                                     // or
                                                                                     // POI
                                                                                     // -
                                                                                     // place
                                                                                     // for
                                                                                     // id.

    public static final String TOUR_IMAGE_URL = "http://www.outdooractive.com/img/100/100//%s/t"; // Image
                                                                                                  // to
                                                                                                  // the
                                                                                                  // Tour
                                                                                                  // or
                                                                                                  // POI
                                                                                                  // -
                                                                                                  // place
                                                                                                  // for
                                                                                                  // imageid.

    /**
     * Returns true if we can share on twitter
     */
    public static boolean supportsTwitter(Context context) {
        // Starts false so that any failure below leaves Twitter sharing off.
        boolean supportsTwitter = false;
        try {

            // A missing resource makes getString throw, and the empty catch below turns that into
            // false as well.
            String consumerKey = context.getString(R.string.twitter_consumer_key);
            String secretKey = context.getString(R.string.twitter_secrect_key);

            // Both values must be non-empty, so a consumer key set with an empty secret still
            // gives false.
            supportsTwitter = consumerKey.length() > 0 && secretKey.length() > 0;
        } catch (Exception ex) {}

        return supportsTwitter;
    }

    /**
     * Returns true if we can share on facebook
     */
    public static boolean supportsFacebook(Context context) {
        // Starts false so that a missing or empty id reports no Facebook support.
        boolean supportsFacebook = false;
        try {

            String facebookId = context.getString(R.string.facebook_id);

            // FacebookConnector builds its Facebook object from this same resource, so a true
            // result here means the connector has an id to use.
            supportsFacebook = facebookId.length() > 0;
        } catch (Exception ex) {}

        return supportsFacebook;
    }

    /**
     * Returns the string for the Share Message on Twitter You have to set: Link
     * to App
     */
    public static String getShareAppMessageStringTwitter() {
        // Returns the unformatted pattern, whose one %s is for the app link. The caller formats
        // it, for example with String.format(result, link). The winter flag is read through
        // MyApplication's context, not through a context passed in.
        return MyApplication.getAppContext().getResources().getBoolean(R.bool.winter) ? ShareUtils.SHARE_APP_MSG_TWITTER_WINTER
                                                                                     : ShareUtils.SHARE_APP_MSG_TWITTER_OUTDOOR;
    }
}
