/*
 * Configures the shared universal-image-loader singleton once and returns it on every call. The
 * configuration uses an unlimited disc cache and, by default, both memory and disc caching. The
 * cache directory is a fixed subdirectory of external storage when that is mounted, otherwise the
 * app's cache directory. getImageLoaderCacheDir exposes that directory after the first
 * initialization. ImageToLoad turns an id and a square size into a thumbnail URL and a cache
 * filename.
 */
package de.ellazo.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Locale;

public class ImageLoaderManager
{
    /**
     * Format placeholders are filled with the size twice, then an empty segment, then the id.
     */
    public static final String OA_IMAGE_BASE_URL = "http://www.outdooractive.com/img/%d/%d/%s/%s/t";

    private static File mCacheDir = null;

    /**
     * Guards the one-time setup. Later calls reuse the existing configuration even when they pass
     * a different Context.
     */
    private static boolean inited = false;
    
    public static class ImageToLoad
    {
        private String mId = null;
        private int mSize = 0;

        public ImageToLoad(String id, int size)
        {
            mId = id;
            mSize = size;
        }

        public String getUrl()
        {
            if (mId != null) {
                return String.format(Locale.getDefault(), OA_IMAGE_BASE_URL,
                        mSize, mSize, "", mId);
            }
            else {
                return null;
            }
        }

        public String getFilename()
        {
            // Names the cache file after the URL's hash code. The id must be non-null, since
            // getUrl returns null without one.
            return String.valueOf(getUrl().hashCode());
        }        
    }

    
    public static ImageLoader getImageLoaderInstance(Context ctx)
    {
    	if(!inited)
    	{
    		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			mCacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
    		} else {
    			mCacheDir = ctx.getCacheDir();
    		}

    		if (!mCacheDir.exists()) {
    			mCacheDir.mkdirs();
    		}

    		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
    		.discCache(new UnlimitedDiscCache(mCacheDir))
    		.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
    		.cacheInMemory().cacheOnDisc()
    		.build())
    		.build();

    		ImageLoader.getInstance().init(config);
    		inited = true;
    	}
    
        return ImageLoader.getInstance();
    }
    
    /**
     * Returns null until getImageLoaderInstance has run at least once.
     */
    public static File getImageLoaderCacheDir()
    {
        return mCacheDir;
    }

}
