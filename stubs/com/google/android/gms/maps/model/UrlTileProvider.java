// Stand-in for the Google Maps Android API v2 (no renderer): downloads the tile at the URL the subclass gives.
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

	private final int mWidth;
	private final int mHeight;

	public UrlTileProvider(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public abstract URL getTileUrl(int x, int y, int zoom);

	@Override
	public final Tile getTile(int x, int y, int zoom) {
		URL url = getTileUrl(x, y, zoom);
		if (url == null) {
			return NO_TILE;
		}
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return new Tile(mWidth, mHeight, out.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}
}
