/*
 * Builds tile URLs from a format string whose placeholders receive, in order, a random subdomain
 * index, the zoom, x and y; a malformed result yields null.
 */
package de.ellazo.tileproviders;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class AlpsteinUrlTileProvider extends UrlTileProvider {

    private String mBaseUrl;
    private Random mRandom = new Random();

    public AlpsteinUrlTileProvider(int tileWidth, int tileHeight, final String baseUrl) {
        super(tileWidth, tileHeight);

        mBaseUrl = baseUrl;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {

        URL url = null;
        try {
            // The index is 0, 1 or 2, spreading requests over three hosts.
            int subdomain = mRandom.nextInt(3);

            url = new URL(String.format(mBaseUrl, subdomain, zoom, x, y));
        } catch (MalformedURLException e) {
        }
        return url;
    }
}
