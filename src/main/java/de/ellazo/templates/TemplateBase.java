package de.ellazo.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import de.ellazo.LocationManagement;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.fragments.GMapFragment;
import de.ellazo.objects.Address;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.views.PercentageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The base class for Templates.
 */
public abstract class TemplateBase {

    /**
     * Marker string that is never used in this class.
     */
    public static final String splitContentTag = "blabla";
    protected Activity activity;
    protected OAApi api;
    protected int mThumbnailSize;
    protected String mGeneratedContent;
    protected File cacheDir;
    /**
     * HTML hexadecimal character reference for the telephone symbol. It is 7 characters long, and
     * getPhoneStringArray relies on that length plus one space.
     */
    private static final String utf8phoneIcon = "&#x260E";

    /**
     * The constructor resolves the API instance and thumbnail size and ensures the cache directory
     * exists before any subclass fills a template.
     */
    public TemplateBase(Activity activity) {
        this.activity = activity;
        api = OAApi.instance(activity);
        mThumbnailSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        prepareCacheDir();
    }

    /**
     * Uses the "AlpRegio" folder on external storage when it is mounted, otherwise the app's cache
     * dir. Subclasses use this directory as the WebView base URL.
     */
    private void prepareCacheDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //is SD-Card writable
            cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
        }
        else {
            cacheDir = activity.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Implementations may return without touching any of the views.
     */
    public abstract void populateTemplate(DetailedTourOrPoi currentObjectData, WebView top, WebView middle, WebView content, WebView bottom);

    /**
     * Stays null until a subclass has produced output in populateTemplate.
     */
    public String getGeneratedContent() {
        return mGeneratedContent;
    }

    /**
     * Parses the given data out of a {@link DetailedTourOrPoi} and stores it in a string array.
     * The array has the following format: [0] = Street;  [1] = Housenumber;  [2] = Zipcode;  [3] = Town
     *
     * @param currentObjectData
     * @return A String array where the data is stored.
     */
    protected static String[] getAddressStringArray(DetailedTourOrPoi currentObjectData) {
        // Always returns four non-null entries. A missing address yields four empty strings.
        String street = "", housenumber = "", zipcode = "", town = "";
        Address address = currentObjectData.getAddress();

        if (address != null) {
            street = address.getStreet();
            if (street == null) {
                street = "";
            }
            // A house number is kept only when there is a street, so it never appears on its own.
            if (street.equals("")) {
                housenumber = "";
            } else {
                housenumber = address.getHousenumber();
                if (housenumber == null) {
                    housenumber = "";
                }
            }

            zipcode = address.getZipcode();
            if (zipcode == null) {
                zipcode = "";
            }

            town = address.getTown();
            if (town == null) {
                town = "";
            }
        }
        return new String[]{street, housenumber, zipcode, town};
    }

    /**
     * Parses the given data out of a {@link DetailedTourOrPoi} and stores it in a string array.
     * The array has the following format: [0] = Phone;  [1] = FixedPhoneLinks;  [2] = Fax
     *
     * @param currentObjectData
     * @return A String array where the data is stored.
     */
    protected static String[] getPhoneStringArray(DetailedTourOrPoi currentObjectData) {
        // A phone of null or "/" counts as no number, and phone, link and fax are then empty. The
        // link keeps only digits, and '+' becomes "00", e.g. "+49 (89) 12-3" gives "00498912" +
        // "3".
        String phone;
        StringBuffer phoneLink = new StringBuffer("");

        // Parse the phone number to get a phone-link for call button
        phone = currentObjectData.getPhone();
        if (phone != null && !phone.equals("/")) {
            for (int i = 0; i < phone.length(); i++) {
                if (phone.charAt(i) == '+') {
                    phoneLink.append("00");
                }
                if (Character.isDigit(phone.charAt(i))) {
                    phoneLink.append(phone.charAt(i));
                }
            }

            // The display text is "&#x260E" plus a space plus the phone, so the original number
            // starts at index 8.
            phone = utf8phoneIcon + " " + phone;
        } else
            phone = "";

        // fax nummer
        String fax = currentObjectData.getFax();
        if (fax != null && !fax.equals("/")) {
            // A fax starting with "/" carries only an extension. The prefix is taken from the
            // phone up to its first '/', e.g. phone "089/123" and fax "/45" give "Fax: 089/45".
            if (phone != null && fax.startsWith("/") && phone.contains("/")) {
                fax = phone.substring(8, phone.indexOf('/')) + fax;
            }
            fax = "Fax: " + fax;
        } else
            fax = "";

        return new String[]{phone, phoneLink.toString(), fax};
    }

    /**
     * Parses and returns homepage.
     *
     * @param currentObjectData
     * @return
     */
    protected static String getHomepageString(DetailedTourOrPoi currentObjectData) {
        String url = currentObjectData.getHomepage();
        if (url != null) {
            if (!url.contains("http://") && !url.contains("https://")) {
                url = "http://" + url;
            }
        } else
            url = "";

        return url;
    }


    /**
     * This method creates a percentage view and converts it to base64 encoding.
     *
     * @param width
     * @param height
     * @param textSize
     * @param percent
     * @return
     */
    protected String getPercentageViewAsBase64(int width, int height, int textSize, int percent, String text) {

        // Renders the view offscreen: measure at exact size, lay out at the origin, then capture
        // the drawing cache as a bitmap.
        PercentageView view = new PercentageView(activity);
        view.setTextSize(textSize);
        view.setPercent(percent, text);


        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. Base64.DEFAULT inserts line
        // breaks into the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteFormat = baos.toByteArray();

        return Base64.encodeToString(byteFormat, Base64.DEFAULT);
    }


    /**
     * Overloaded function for background drawables and default size/background values.
     *
     * @param width             Drawable width
     * @param height            Drawable height
     * @param posDrawableColor  Color drawable to be applied at the top to reflect positive percentage
     * @param negDrawableColor  Color drawable to be applied at the top to reflect negative percentage
     * @param textSize
     * @param percent
     * @param text
     * @return The final base64-encoded percentageView
     */
    protected String getPercentageViewAsBase64(int width, int height, Drawable posDrawableColor, Drawable negDrawableColor,
                                                   int textSize, int percent, String text) {

        // If either size is 0, both sizes and both backgrounds are replaced by the defaults of 70
        // x 280 px and white, discarding the given drawables.
        if (width == 0 || height == 0) {
            width = 70;
            height = 280;
            posDrawableColor = new ColorDrawable(Color.WHITE);
            negDrawableColor = new ColorDrawable(Color.WHITE);
        }

        PercentageView view = new PercentageView(activity);
        view.setTextSize(textSize);
        view.setPositiveBackground(posDrawableColor);
        view.setNegativeBackground(negDrawableColor);
        view.setPercent(percent, text);


        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteFormat = baos.toByteArray();

        return Base64.encodeToString(byteFormat, Base64.DEFAULT);
    }


    /**
     * Creates a GradientDrawable with the given colors
     *
     * @param colorTop    ColorInt for the top value
     * @param colorBottom ColorInt for the bottom value
     * @return GradientDrawable
     */
    protected GradientDrawable getGradientDrawable(int colorTop, int colorBottom) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorTop, colorBottom});
    }


    /**
     * Gets a string of the distance from current location to POI with location service data.
     * Also, if POI is offline available string "saved offline" will appear also.
     *
     * @param currentObjectData
     * @return
     */
    public static String getDistanceString(DetailedTourOrPoi currentObjectData) {
        String distance;
        double lat = currentObjectData.getLatitude();
        double lon = currentObjectData.getLongitude();
        Location poi = null;

        // A coordinate of exactly 0.0 counts as missing, and the distance helper then receives a
        // null POI.
        if (lat != 0.0 && lon != 0.0) {
            poi = new Location("POI");
            poi.setLatitude(lat);
            poi.setLongitude(lon);
        }

        distance = GMapFragment.getRoundedDistanceString(LocationManagement.CURRENT_LOCATION, poi); // see if location service is active

        //if already stored offline
        if (currentObjectData.isSavedOffline()) {
            // The "<br>" is used because the string is placed into HTML templates.
            distance = distance.concat("<br>" + MyApplication.getAppContext().getString(R.string.Offline_gespeichert));
        }

        return distance;
    }


}
