/*
 * Static helpers for tile downloads: converting a latitude and longitude to a tile at a zoom
 * level, and measuring free external storage.
 */
package de.ellazo.saveoffline;

import android.os.Environment;
import android.os.StatFs;

public class Util {
	
	public static TileInfo getMapTileFromCoordinates(double aLat, double aLon, int aZoom) {
		int xtile = (int)Math.floor((aLon + 180.0) / 360.0 * (1 <<aZoom));
		// Web Mercator tile formula: latitude 0 and longitude 0 at zoom 10 give x = floor(0.5 *
		// 1024) = 512 and y = floor((1 - 0) / 2 * 1024) = 512.
		int ytile = (int)Math.floor((1.0 - Math.log(Math.tan(Math.PI*aLat / 180.0) + 1.0 / Math.cos(Math.PI * aLat / 180.0))/ Math.PI)/2.0 * (1<<aZoom));
		return new TileInfo(xtile, ytile, aZoom, null);
	}
	
	public static float bytesAvailableOnSdCard() {
		float real;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
    		// The long cast keeps blocks times block size from overflowing int.
    		real = statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
        } else {
        	real = 0;
        }
        
		return real;
	}	
	
}
