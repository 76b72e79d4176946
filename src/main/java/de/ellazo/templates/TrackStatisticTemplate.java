/*
 * Fills a German-language HTML asset template with statistics of a recorded GPS track and shows
 * the result in the top web view. populateTemplate acts only on GPXTrack objects. It loads the
 * asset with the jtpl Template engine and assigns title, distance, an optional modification time,
 * durations, length, speeds and altitudes. It then renders the template into mGeneratedContent and
 * loads that string into the top view, with the cache directory as base URL. The middle, content
 * and bottom views are not used.
 */
package de.ellazo.templates;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.GPXTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public class TrackStatisticTemplate extends TemplateBase {

    public TrackStatisticTemplate(Activity activity) {
        super(activity);
    }

    @Override
    public void populateTemplate(DetailedTourOrPoi currentObjectData, WebView top, WebView middle, WebView content,
                                 WebView bottom) {

        Template templateTmp = null;
        GPXTrack gpxTrack;
        String assetKey, language;

        // Any other DetailedTourOrPoi leaves the views and mGeneratedContent untouched.
        if (currentObjectData instanceof GPXTrack) {
            gpxTrack = (GPXTrack) currentObjectData;
        } else {
            return;
        }

        // get default language
        language = "de";

        // try to load a suitable .html file
        try {
            // With the fixed language the asset read is gpxTrackStatisticTemplate-de.html; if it
            // is missing, only the stack trace is printed before returning.
            assetKey = "gpxTrackStatisticTemplate-" + language + ".html";
            templateTmp = new Template(new InputStreamReader(activity.getAssets().open(assetKey)));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // A DecimalFormat built this way uses the default locale, so the decimal separator may be
        // a comma; 12.34 becomes "12.3" and 5.0 becomes "5".
        DecimalFormat decFrm = new DecimalFormat("#.#");

        // Fill up the whole template
        String title = currentObjectData.getTitle();
        // Without a title nothing is assigned or rendered, so the views keep their previous
        // content.
        if (title != null) {
            templateTmp.assign("title", title);

            String distance = getDistanceString(currentObjectData);
            templateTmp.assign("distance", distance);

            // parse and assign last modification of file
            long lastTrackModified = (long) (gpxTrack.getGpsTimestamp() * 1000); //msec saved as Sec
            // A zero timestamp skips lastModifiedBlock, which is then left out of the output; the
            // block is parsed only after its variable has been assigned.
            if (lastTrackModified != 0) {
                SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                templateTmp.assign("lastModified", dFormat.format(new Date(lastTrackModified)));
                templateTmp.parse("lastModifiedBlock");
            }

            int timeInSeconds;
            int seconds, minutes, hours;

            timeInSeconds = gpxTrack.getRecordingTime(); //in seconds
            // Splits seconds into hours, minutes and seconds without zero padding: 3725 gives 1, 2
            // and 5, shown as "1 : 2 : 5".
            seconds = timeInSeconds % 60;
            minutes = timeInSeconds / 60 % 60;
            hours = timeInSeconds / 3600;
            templateTmp.assign("time", String.format("%d : %d : %d", hours, minutes, seconds));

            // time on move
            timeInSeconds = gpxTrack.getMovementTime();
            seconds = timeInSeconds % 60;
            minutes = timeInSeconds / 60 % 60;
            hours = timeInSeconds / 3600;
            templateTmp.assign("timeOnMove", String.format("%d : %d : %d", hours, minutes, seconds));

            double lengthDouble = currentObjectData.getLength();
            String length = "";
            // The threshold is checked before rounding: 1234.5 m becomes round(12.345) / 10 = 1.2
            // km, while 999.6 m stays in the metre branch and prints as "1000 m".
            if (lengthDouble >= 1000) { // if distance more then 1km, show as km else m
                lengthDouble = (double) Math.round(lengthDouble / 100) / 10;
                length = Double.toString(lengthDouble) + " km";
            } else {
                int lengthInt = (int) ((double) Math.round(lengthDouble));
                length = Integer.toString(lengthInt) + " m";
            }
            templateTmp.assign("length", length);

            templateTmp.assign("speed", decFrm.format(gpxTrack.getTotalAverageSpeed()));
            // Sixty divided by the average speed and the speed divided by sixty are derived
            // values; an average of 12 gives "5" and "0.2".
            templateTmp.assign("timePerLength", decFrm.format(1.0 / gpxTrack.getTotalAverageSpeed() * 60.0));
            templateTmp.assign("lengthPerTime", decFrm.format(gpxTrack.getTotalAverageSpeed() / 60.0));

            // speed on move
            templateTmp.assign("speedOnMove", decFrm.format(gpxTrack.getAverageSpeed()));
            templateTmp.assign("timePerLengthOnMove", decFrm.format(1.0 / gpxTrack.getAverageSpeed() * 60.0));
            templateTmp.assign("lengthPerTimeOnMove", decFrm.format(gpxTrack.getAverageSpeed() / 60.0));
            templateTmp.assign("maxSpeed", decFrm.format(gpxTrack.getMaxSpeed()));


            // height
            double minHeightVal = gpxTrack.getMinAltitude();
            // The cast truncates toward zero, so 512.9 is shown as "512".
            String minHeightStr = Integer.toString((int) minHeightVal);
            templateTmp.assign("minHeight", minHeightStr);

            double maxHeightVal = gpxTrack.getMaxAltitude();
            String maxHeighStr = Integer.toString((int) maxHeightVal);
            templateTmp.assign("maxHeight", maxHeighStr);

            templateTmp.assign("ascent", Integer.toString(gpxTrack.getAscent()));
            templateTmp.assign("descent", Integer.toString(gpxTrack.getDescent()));

            // out() returns the rendered text, including every block parsed above; it is stored so
            // that getGeneratedContent can return it.
            mGeneratedContent = templateTmp.out();

            if (top != null) {
                // Using the cache directory as base URL lets relative resource paths in the HTML
                // resolve against it.
                top.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
                        mGeneratedContent, "text/html", "utf-8", "");
                // Make layout of webview visible
                RelativeLayout rl = (RelativeLayout) top.getParent();
                // The parent of top must be a RelativeLayout for this cast to succeed; the layout
                // is made visible only after the content is loaded.
                rl.setVisibility(View.VISIBLE);
            }
        }
    }

}
