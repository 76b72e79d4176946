/*
 * Serves Google Maps tiles from a shared offline SQLite database when possible and otherwise from
 * a wrapped UrlTileProvider, within zoom limits and polygon areas set by a subclass or caller.
 * getTile asks canServeTile whether the tile's centre point, computed by tileToLatLng, passes the
 * zoom range and the positive and negative polygons. If it does, the tile is looked up by a packed
 * key and the provider name and is decrypted when the subclass reports encrypted tiles. When
 * nothing usable is stored, the URL provider is asked instead. After close releases the database,
 * every lookup goes to the URL provider.
 */
package de.ellazo.tileproviders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import de.ellazo.maps.MapLayerType;
import de.ellazo.maps.Polygon;
import de.ellazo.utils.CryptoUtils;
import de.ellazo.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public abstract class AlpsteinTileProviderBase implements TileProvider, Closeable {

    protected static final int TILE_SIZE = 256;
    /**
     * The database is opened read-only, so this provider only reads tiles stored there.
     */
    private static final String DATABASE_PATH = Environment.getExternalStorageDirectory() + File.separator + "AlpRegio" + File.separator + "offline_tiles.sqlite";

    private SQLiteDatabase mDatabase;
    private CryptoUtils mCryptoUtils;
    private UrlTileProvider mUrlTileProvider;

    private Polygon[] mNegativePolygons;
    private Polygon[] mPositivePolygons;
    /**
     * Each range array holds the inclusive minimum zoom at index 0 and the maximum at index 1; the
     * setters create it together with its polygon array.
     */
    private int[] mPositivePolygonsZoomLevelRange;
    private int[] mNegativePolygonsZoomLevelRange;

    public AlpsteinTileProviderBase(UrlTileProvider urlTileProvider) {
        mUrlTileProvider = urlTileProvider;

        if (usesEncryptedTiles()) {
            try {
                // If initialization fails, the error is logged and mCryptoUtils stays null.
                mCryptoUtils = CryptoUtils.getInstance();
            } catch (Exception e) {
                Log.e(getClass(), "Provider uses encrypted tiles but there is a problem initializing the CryptoUtils.");
                e.printStackTrace();
            }
        }

        try {
            // On failure mDatabase stays null, and getTile then serves every allowed tile from the
            // URL provider.
            mDatabase = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            Log.e(getClass(), "Database doesnt exist or cant be opened");
            e.printStackTrace();
        }
    }

    protected abstract boolean usesEncryptedTiles();

    protected abstract int getMinZoom();

    protected abstract int getMaxZoom();

    protected abstract String getTileProviderName();

    protected abstract MapLayerType getMapLayerType();

    public void setNegativePolygons(Polygon[] negativePolygons, int minZoom, int maxZoom) {
        mNegativePolygons = negativePolygons;
        mNegativePolygonsZoomLevelRange = new int[2];
        mNegativePolygonsZoomLevelRange[0] = minZoom;
        mNegativePolygonsZoomLevelRange[1] = maxZoom;
    }

    public void setPositivePolygons(Polygon[] positivePolygons, int minZoom, int maxZoom) {
        mPositivePolygons = positivePolygons;
        mPositivePolygonsZoomLevelRange = new int[2];
        mPositivePolygonsZoomLevelRange[0] = minZoom;
        mPositivePolygonsZoomLevelRange[1] = maxZoom;
    }


    @Override
    public Tile getTile(int x, int y, int z) {
        Tile tile;
        if (canServeTile(x, y, z)) {

            if (mDatabase != null && mDatabase.isOpen()) {

                String tableName = "tiles";
                String[] columnsToReturn = {"tile"};

                long lx = x;
                long ly = y;
                long lz = z;
				// Packs zoom, x and y into one long by shifting z bits twice: for z = 2, x = 1, y
				// = 3 it is ((2 << 2) + 1) << 2 + 3 = 39. Lookups only match rows whose stored
				// keys use this same packing.
				long key = ((((((lz << z) + lx) << z) + ly)));

                // Rows are also filtered by provider name, so several providers can share one
                // tiles table.
                String whereClause = "key = " + key + " and provider = '" + getTileProviderName() + "'";

                Cursor cur = mDatabase.query(tableName, columnsToReturn, whereClause, null, null, null, null);
                if (cur.getCount() != 0) {
                    cur.moveToFirst();
                    byte[] blobData = cur.getBlob(0);

                    if (usesEncryptedTiles()) {
                        // A null result from decryption counts as a missing tile and leads to the
                        // URL fallback below.
                        blobData = mCryptoUtils.decryptData(blobData);
                    }

                    if (blobData != null) {
                        tile = new Tile(TILE_SIZE, TILE_SIZE, blobData);
                        cur.close();
                        return tile;
                    }
                }
                cur.close();
            }

            //if there is no local tile then download it from url
            tile = mUrlTileProvider.getTile(x, y, z);
        } else {
            // NO_TILE marks that no tile exists for this coordinate, so tiles outside the zoom
            // range or permitted area are never fetched from the network.
            tile = NO_TILE;
        }

        return tile;
    }

    private boolean canServeTile(int x, int y, int zoom) {
        boolean canServe = false;

        // The zoom bounds from the subclass are inclusive; outside them no polygon is checked.
        if (zoom >= getMinZoom() && zoom <= getMaxZoom()) {
            canServe = true;
        } else {
            return canServe;
        }

        //check if tile is inside of the provided positive polygons
        if (mPositivePolygons != null && mPositivePolygons.length > 0
                && zoom >= mPositivePolygonsZoomLevelRange[0] && zoom <= mPositivePolygonsZoomLevelRange[1]) {

            // When positive polygons apply at this zoom they decide alone: the tile is served only
            // if its centre lies in one of them, and the negative polygons are not consulted.
            canServe = false;

            for (int idx = 0; idx < mPositivePolygons.length; idx++) {

                LatLng position = tileToLatLng(x, y, zoom);
                if (mPositivePolygons[idx].contains(position)) {
                    canServe = true;
                    return canServe;
                }
            }

            return canServe;
        }

        //check if tile is outside of the provided negative polygons
        if (mNegativePolygons != null && mNegativePolygons.length > 0) {

            // Outside the negative polygons' zoom range, every tile in the provider's range is
            // served.
            if (zoom >= mNegativePolygonsZoomLevelRange[0] && zoom <= mNegativePolygonsZoomLevelRange[1]) {

                for (int idx = 0; idx < mNegativePolygons.length; idx++) {

                    LatLng position = tileToLatLng(x, y, zoom);
                    if (mNegativePolygons[idx].contains(position)) {
                        canServe = false;
                        return canServe;
                    }
                }

            } else {
                return canServe;
            }

            // Reached only when no negative polygon contains the tile centre.
            canServe = true;
        }

        return canServe;
    }

    private LatLng tileToLatLng(int x, int y, int z) {
        double latitude, longitude;

        // Returns the tile centre in Web Mercator tiling with 2^z tiles per axis: at z = 0, tile
        // (0, 0) gives longitude 0.5 * 360 - 180 = 0.
        longitude = ((x + 0.5) / Math.pow(2.0, z) * 360.0 - 180);

        double n = Math.PI - ((2.0 * Math.PI * (y + 0.5)) / Math.pow(2.0, z));

        // Inverse Mercator: with n = 0 for that same tile, the latitude is atan(sinh 0) = 0.
        latitude = Math.toDegrees(Math.atan(Math.sinh(n)));

        return new LatLng(latitude, longitude);
    }

    @Override
    public void close() throws IOException {
        if (mDatabase != null) {
            mDatabase.close();
            // Clearing the field makes later getTile calls fall back to the URL provider and turns
            // a second close into a no-op.
            mDatabase = null;
        }
    }
}
