package de.ellazo.tileproviders;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Creates {@link BitmapDescriptor}s and bitmaps for map markers: category
 * pins, text-based routing pins and cluster bubbles.
 * 
 */

public class MarkerIconFactory {

    // text size for numbers on the marker.
    private static final int TEXT_SIZE = 42;

    // size of circle in the pin
    private static final float CIRCLE_RADIUS = 30.0f;

    // center of pin circle
    private static final float CIRCLE_CENTER_X = 42.0f;
    private static final float CIRCLE_CENTER_Y = 42.0f;

    /**
     * Asset file name under "ApiCache/". For example, icon name "hiking" gives
     * "ApiCache/icon-hires-hiking".
     */
    private static final String ICON_NAME = "icon-hires-%s";
    /**
     * %1$s is used twice, so the icon name fills both path segments. The hashCode of the formatted
     * URL also names the file in the cache dir.
     */
    public static final String CATEGORY_ICON_BASE_URL = "http://res.oastatic.com/icons/alpstein/%1$s/%1$s.geocontent.png";
    private static final float CATEGORY_ICON_SCALE_RATIO = 0.5f;

    // cached bitmaps, no need to create these with every marker
    private static Bitmap clusterMarkerBaseCached;
    /**
     * Shared by category and routing pins. It is decoded on first use and decoded again after
     * clearCachedBitmaps has recycled it.
     */
    private static Bitmap categoryMarkerBaseCached;

    // map: icon name or cluster count text -> bitmapDescriptor
    private static HashMap<String, BitmapDescriptor> cachedBitmapDescriptors = new HashMap<String, BitmapDescriptor>();

    /**
     * Creates category map markers using a cached background bitmap. String
     * should be the category icon string. Resulting bitmaps are cached.
     * 
     * @param text
     *            the category icon string
     * @return a {@link BitmapDescriptor}
     */
    public static BitmapDescriptor newCategoryMarkerIcon(String text) {

        // cachedBitmapDescriptors is shared with newClusterMarkerIcon, so category names and
        // cluster texts are keys in one map.
        BitmapDescriptor bDescriptor;

        // return previously creates BitmapDescriptor
        if (cachedBitmapDescriptors.containsKey(text)) {
            bDescriptor = cachedBitmapDescriptors.get(text);
        }
        else {
            // get category icon
            Bitmap catBmp = null;
            // Null or "default" skips the icon lookup and gives a bare pin. HashMap accepts a null
            // key, so that pin is cached as well.
            if (text != null && !text.equals("default")) {
                // This may read disk or block on the network. On failure it returns null, and the
                // iconless pin is then cached under this name until clearCachedBitmaps.
                catBmp = getCategoryIcon(text);
            }

            final Context ctx = MyApplication.getAppContext();

            // load base marker icon
            if (categoryMarkerBaseCached == null || categoryMarkerBaseCached.isRecycled()) {
                categoryMarkerBaseCached = BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.img_icon_pin);
            }

            // create result bitmap
            final Bitmap resultBmp = Bitmap.createBitmap(categoryMarkerBaseCached.getWidth(),
                    categoryMarkerBaseCached.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // FILTER_BITMAP_FLAG smooths the category icon when the matrix scales it down.
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColor(ctx.getResources().getColor(R.color.orange));

            // Drawing order matters: orange circle first, then the category icon, then the frame
            // last so it covers the icon edges.
            final Canvas canvas = new Canvas(resultBmp);

            // draw the background
            canvas.drawCircle(CIRCLE_CENTER_X, CIRCLE_CENTER_Y, CIRCLE_RADIUS, paint);

            // draw and put category icon above the background
            if (catBmp != null) {
                final Matrix catScaleMatrix = new Matrix();
                // Translate first to centre the icon horizontally with its top at y=0, then halve
                // it about (width/2, height/2.5). Integer division applies. For example, a base
                // 84x100 and an icon 100 wide: translate -8, then x spans 17..67 and the top moves
                // from 0 to 20.
                catScaleMatrix.postTranslate(
                        categoryMarkerBaseCached.getWidth() / 2 - catBmp.getWidth() / 2, 0f);
                catScaleMatrix.postScale(CATEGORY_ICON_SCALE_RATIO, CATEGORY_ICON_SCALE_RATIO,
                        (categoryMarkerBaseCached.getWidth() / 2),
                        (categoryMarkerBaseCached.getHeight() / 2.5f));
                canvas.drawBitmap(catBmp, catScaleMatrix, paint);
            }

            // paint frame on top
            canvas.drawBitmap(categoryMarkerBaseCached, 0, 0, paint);

            // scale image according to density
            final int deviceDensity = ctx.getResources().getDisplayMetrics().densityDpi;
            // Medium density scales by 0.75 and low by 0.5. Every other density keeps the full
            // size. The casts truncate, so 85 px becomes 63 at medium.
            if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
                // DENSITY_MEDIUM is always 160 dpi
                Bitmap scaledBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int) (resultBmp.getWidth() * .75f),
                        (int) (resultBmp.getHeight() * .75f), true);
                // Only the scaled copy is kept; the full-size bitmap is recycled at once.
                resultBmp.recycle();

                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBmp);
            }
            else if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
                Bitmap scaledBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int) (resultBmp.getWidth() * .5f),
                        (int) (resultBmp.getHeight() * .5f), true);
                resultBmp.recycle();

                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBmp);
            }
            else {
                // DENSITY_HIGH == 240dpi, DENSITY_XHIGH == 320dpi
                bDescriptor = BitmapDescriptorFactory.fromBitmap(resultBmp);
            }

            // add to cache
            cachedBitmapDescriptors.put(text, bDescriptor);

        }

        return bDescriptor;
    }

    /**
     * @return the width of a cluster bubble according to the screen density
     */
    public static int getClusterMarkerWidth() {
        // Reads only the size, without allocating pixels. outWidth is the resource width after
        // density scaling by decodeResource.
        final BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.img_cluster_marker, bo);

        final int deviceDensity = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
        // These factors must stay equal to those in newClusterMarkerIcon, or this width will not
        // match the drawn bubble.
        if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
            return (int) (bo.outWidth * 0.5f);
        }
        else if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
            return (int) (bo.outWidth * 0.75f);
        }
        else {
            return bo.outWidth;
        }
    }

    /**
     * Creates text-based pins for routing markers using a fixed background. The
     * passed string is drawn as the text part. Resulting bitmaps are not
     * cached.<br>
     * 
     * @param text
     *            the text drawn on the created pin
     * @return a bitmap with the created pin
     */
    public static Bitmap newRoutingMarkerIcon(String text) {

        // load base marker icon
        if (categoryMarkerBaseCached == null || categoryMarkerBaseCached.isRecycled()) {
            categoryMarkerBaseCached = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                    R.drawable.img_icon_pin);
        }

        // create result bitmap
        Bitmap resultBmp = Bitmap.createBitmap(categoryMarkerBaseCached.getWidth(),
                categoryMarkerBaseCached.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(resultBmp);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(MyApplication.getAppContext().getResources().getColor(R.color.orange));

        // draw the background
        canvas.drawCircle(CIRCLE_CENTER_X, CIRCLE_CENTER_Y, CIRCLE_RADIUS, paint);

        // paint text on text marker
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.WHITE);

        // The text is neither measured nor centred. It starts at x=28 with its baseline at y=54,
        // so it stays inside the circle (x 12..72) only while it is short.
        canvas.drawText(text, 28, 54, paint);

        // paint frame on top
        canvas.drawBitmap(categoryMarkerBaseCached, 0, 0, paint);

        // scale image according to density
        final int deviceDensity = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
        // This result is not cached. Each call allocates a new bitmap that the caller owns.
        Bitmap scaledBmp;
        if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
            // DENSITY_MEDIUM is always 160 dpi
            scaledBmp = Bitmap.createScaledBitmap(resultBmp,
                    (int) (resultBmp.getWidth() * .75f),
                    (int) (resultBmp.getHeight() * .75f), true);
            resultBmp.recycle();
        }
        else if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
            scaledBmp = Bitmap.createScaledBitmap(resultBmp,
                    (int) (resultBmp.getWidth() * .5f),
                    (int) (resultBmp.getHeight() * .5f), true);
            resultBmp.recycle();
        }
        else {
            // DENSITY_HIGH == 240dpi, DENSITY_XHIGH == 320dpi
            scaledBmp = resultBmp;
        }

        return scaledBmp;
    }

    /**
     * Creates bubble markers for clusters. The resulting bubbles are cached by
     * their text.
     * 
     * @param text
     *            the number used as text marker
     * @return a {@link BitmapDescriptor}
     */
    public static BitmapDescriptor newClusterMarkerIcon(String text) {

        BitmapDescriptor bDescriptor;

        // return previously creates BitmapDescriptor
        if (cachedBitmapDescriptors.containsKey(text)) {
            bDescriptor = cachedBitmapDescriptors.get(text);
        }
        else {
            // load base marker icon
            if (clusterMarkerBaseCached == null || clusterMarkerBaseCached.isRecycled()) {
                clusterMarkerBaseCached = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.img_cluster_marker);
            }

            final Context ctx = MyApplication.getAppContext();

            // create result bitmap
            final Bitmap resultBmp = Bitmap.createBitmap(clusterMarkerBaseCached.getWidth(),
                    clusterMarkerBaseCached.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColor(ctx.getResources().getColor(R.color.orange));

            final Canvas canvas = new Canvas(resultBmp);

            // draw the background
            canvas.drawCircle(clusterMarkerBaseCached.getWidth() / 2,
                    clusterMarkerBaseCached.getHeight() / 2,
                    CIRCLE_RADIUS, paint);

            // paint text on text marker
            paint.setTextAlign(Paint.Align.CENTER);
            // text must not be null; text.length() below would throw.
            paint.setStyle(Paint.Style.FILL);
            // shorten text(size) if there are too many numbers
            if (text.length() > 4) {
                // More than 4 characters gives size 17, exactly 4 gives 19, and up to 3 gives 20.
                // For example, "12345" is drawn at 17.
                paint.setTextSize(17);
            }
            else if (text.length() > 3) {
                paint.setTextSize(19);
            }
            else {
                paint.setTextSize(20);
            }
            paint.setColor(Color.WHITE);
            Rect textBounds = new Rect();
            // Text bounds give a vertical centre; Align.CENTER handles the horizontal one. For
            // example, with a 60 px bubble and text 14 px high, the baseline is 30 + 7 = 37.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text,
                    clusterMarkerBaseCached.getWidth() / 2,
                    clusterMarkerBaseCached.getHeight() / 2 + (textBounds.bottom - textBounds.top) / 2,
                    paint);

            // paint frame on top
            canvas.drawBitmap(clusterMarkerBaseCached, 0, 0, paint);

            // scale image according to density
            final int deviceDensity = ctx.getResources().getDisplayMetrics().densityDpi;
            // Keep these factors in step with getClusterMarkerWidth.
            if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
                // DENSITY_MEDIUM is always 160 dpi
                Bitmap scaledBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int) (resultBmp.getWidth() * .75f),
                        (int) (resultBmp.getHeight() * .75f), true);
                resultBmp.recycle();

                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBmp);
            }
            else if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
                Bitmap scaledBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int) (resultBmp.getWidth() * .5f),
                        (int) (resultBmp.getHeight() * .5f), true);
                resultBmp.recycle();

                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBmp);
            }
            else {
                // DENSITY_HIGH == 240dpi, DENSITY_XHIGH == 320dpi
                bDescriptor = BitmapDescriptorFactory.fromBitmap(resultBmp);
            }

            // add to cache
            cachedBitmapDescriptors.put(text, bDescriptor);

        }

        return bDescriptor;
    }

    /**
     * A missing asset throws IOException, which moves getCategoryIcon on to the web.
     */
    private static Bitmap getBitmapFromAssets(String pathName) throws IOException {
        final AssetManager assetManager = MyApplication.getAppContext().getAssets();
        final InputStream inputStream = assetManager.open(pathName);
        return BitmapFactory.decodeStream(inputStream);
    }

    private static Bitmap getBitmapFromCacheDir(String filename) throws IOException {
        ImageLoaderManager.getImageLoaderInstance(MyApplication.getAppContext());
        final File cacheDir = ImageLoaderManager.getImageLoaderCacheDir();
        if (cacheDir != null) {
            final File in = new File(cacheDir, filename);
            // A missing file throws FileNotFoundException, an IOException, so the caller falls
            // back to assets. A null cacheDir falls back the same way.
            final FileInputStream fis = new FileInputStream(in);
            return BitmapFactory.decodeStream(fis);
        }
        else {
            throw new IOException("ImageLoader cacheDir is null");
        }
    }

    /**
     * Get a category icon for a given icon string. Looks in the cache dir
     * first, then in the assets, then on the web.
     * 
     * @param iconName
     *            the icon string also used in the web request.
     * @return a bitmap with the requested icon or null in case of an error
     */
    public static Bitmap getCategoryIcon(String iconName) {

        // The cache file name is the decimal hashCode of the URL and may be negative, e.g. "-123".
        final String requestUri = String.format(CATEGORY_ICON_BASE_URL, iconName);
        final String filename = String.valueOf(requestUri.hashCode());
        Bitmap catBmp = null;

        // Lookup order is cache dir, then assets, then web. Only an IOException moves to the next
        // source. A cached file that exists but fails to decode yields null here.
        try {
            catBmp = getBitmapFromCacheDir(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            try {
                catBmp = getBitmapFromAssets(String.format("ApiCache/" + ICON_NAME, iconName));
                // Assets and web hits are written to the cache dir, so later calls find them on
                // the first try.
                cacheCategoryIcon(catBmp, filename);
            }
            catch (IOException e1) {
                e1.printStackTrace();
                // getBitmapFromWeb never throws, and cacheCategoryIcon ignores a null result.
                catBmp = getBitmapFromWeb(requestUri);
                cacheCategoryIcon(catBmp, filename);
            }
        }

        return catBmp;
    }

    /**
     * Loads a bitmap directly from the given URL, e.g. a category icon from
     * {@link MarkerIconFactory#CATEGORY_ICON_BASE_URL}.
     * 
     * @param requestUrl
     * @return a bitmap with the requested icon or null in case of an error
     */
    public static Bitmap getBitmapFromWeb(String requestUrl) {
        URL url;
        Bitmap bitmap = null;
        try {
            url = new URL(requestUrl);
            // This blocks on the network. Any failure, including content that is not a stream, is
            // caught below and yields null.
            InputStream istream = (InputStream) url.getContent();
            bitmap = BitmapFactory.decodeStream(istream);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private static void cacheCategoryIcon(Bitmap bitmap, String filename) {

        // Null bitmaps from failed loads are never written to disk.
        if (bitmap != null) {

            try {
                ImageLoaderManager.getImageLoaderInstance(MyApplication.getAppContext());
                final File cacheDir = ImageLoaderManager.getImageLoaderCacheDir();

                final File out = new File(cacheDir, filename);
                final FileOutputStream fos = new FileOutputStream(out);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                final byte[] bytes = baos.toByteArray();
                fos.write(bytes);

                fos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear all the cached bitmaps (bubbles and base icon). Also, purge the
     * cached {@link BitmapDescriptor}s.
     */
    public static void clearCachedBitmaps() {
        // After this, both factories decode their base bitmaps again on next use, because they
        // check for null or recycled.
        if (clusterMarkerBaseCached != null) {
            clusterMarkerBaseCached.recycle();
            clusterMarkerBaseCached = null;
        }
        if (categoryMarkerBaseCached != null) {
            categoryMarkerBaseCached.recycle();
            categoryMarkerBaseCached = null;
        }
        // Emptying the map makes every icon get built again. Category icons then come from the
        // cache dir rather than the web.
        cachedBitmapDescriptors.clear();
    }
}
