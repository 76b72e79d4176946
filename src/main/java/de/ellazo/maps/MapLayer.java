/*
 * Describes a selectable map layer with a title, a MapLayerType, an OSM-content flag and a list of
 * sub-layers. Its zoom range comes from the type, and the layered getters widen that range with
 * each selected sub-layer. isSaveable rules out the Google types and allows SWISSTOPO only when
 * AppProperties enables it. toTileOverlayOptions builds options with a new tile provider for the
 * type, or returns null for types handled without one.
 */
package de.ellazo.maps;

import com.google.android.gms.maps.model.TileOverlayOptions;

import de.ellazo.tileproviders.OACycleWaysTileProvider;
import de.ellazo.tileproviders.OAGradientDegreesTileProvider;
import de.ellazo.tileproviders.OAHikingWaysTileProvider;
import de.ellazo.tileproviders.OASkiresortsTileProvider;
import de.ellazo.tileproviders.OATileProvider;
import de.ellazo.tileproviders.OAWinterTileProvider;
import de.ellazo.tileproviders.OSMTileProvider;
import de.ellazo.tileproviders.OSMWinterTileProvider;
import de.ellazo.tileproviders.SwissTopoTileProvider;
import de.ellazo.utils.AppProperties;

import java.util.ArrayList;

public class MapLayer {

	private String mTitle;
	private boolean mSelected;
	private boolean mContainsOSMContent;
	private MapLayerType mLayerType;

	/**
	 * Only these direct sub-layers are consulted by the layered zoom getters, not their own
	 * sub-layers; a position outside the list makes getSubLayer throw.
	 */
	private ArrayList<MapLayer> mSubLayers;

	public MapLayer(String title, MapLayerType layerType) {
		this.mTitle = title;
		this.mLayerType = layerType;
		this.mSubLayers = new ArrayList<MapLayer>();
		this.mSelected = false;
		this.mContainsOSMContent = false;
	}

	protected void setSelected(boolean selected) {
		this.mSelected = selected;
	}

	public boolean isSelected() {
		return this.mSelected;
	}

	public int getMinZoom() {
		return this.mLayerType.getMinZoom();
	}

	public int getMaxZoom() {
		return this.mLayerType.getMaxZoom();
	}

	/**
	 * @return the smallest minimum zoom level in this maplayer and its
	 *         selected sublayers
	 */
	public int getMinZoomLayered() {
		// For example, with an own minimum of 5 and selected sub-layers at 3 and 8, the result is
		// 3; unselected sub-layers are ignored even if lower.
		int min = this.mLayerType.getMinZoom();
		for (MapLayer ml : this.mSubLayers) {
			if (ml.isSelected() == true) {
				if (min > ml.getMinZoom()) {
					min = ml.getMinZoom();
				}
			}
		}
		return min;
	}

	/**
	 * @return the largest maximum zoom level in this maplayer and its selected sublayers
	 */
	public int getMaxZoomLayered() {
		// For example, with an own maximum of 17 and selected sub-layers at 15 and 19, the result
		// is 19.
		int max = this.mLayerType.getMaxZoom();
		for (MapLayer ml : this.mSubLayers) {
			if (ml.isSelected() == true) {
				if (max < ml.getMaxZoom()) {
					max = ml.getMaxZoom();
				}
			}
		}
		return max;
	}

	public String getTitle() {
		return this.mTitle;
	}

	protected void addLayer(MapLayer mapLayer) {
		this.mSubLayers.add(mapLayer);
	}

	public MapLayer getSubLayer(int position) {
		return this.mSubLayers.get(position);
	}

	public int getSubLayerCount() {
		return this.mSubLayers.size();
	}

	public boolean containsOSMContent() {
		return mContainsOSMContent;
	}

	public void setContainsOSMContent(boolean containsOSMContent) {
		this.mContainsOSMContent = containsOSMContent;
	}

	public MapLayerType getLayerType() {
		return mLayerType;
	}

	@Deprecated
	protected void setSubLayerSelected(int layerPosition, boolean value) {
		// A position outside the list throws here before the null check is reached; ml is null
		// only if null was added through addLayer.
		MapLayer ml = mSubLayers.get(layerPosition);
		if (ml != null) {
			ml.setSelected(value);
		}
	}

	public boolean isSaveable() {
		// For example, ALPSTEIN_OSM is saveable, GOOGLE_TERRAIN never is, and SWISSTOPO depends on
		// the AppProperties switch.
		return mLayerType != MapLayerType.GOOGLE
				&& mLayerType != MapLayerType.GOOGLE_SATELLITE
				&& mLayerType != MapLayerType.GOOGLE_TERRAIN
				&& (mLayerType != MapLayerType.SWISSTOPO || AppProperties.enableSwissTopoOfflineSaving());
	}

	/**
	 * Returns TileOverlayOptions for this MapLayer
	 * @return TileOverlayOptions for this MapLayer or null if there are no TileOverlayOptions available
	 */
	public TileOverlayOptions toTileOverlayOptions() {
		TileOverlayOptions tileOverlayOptions = null;
		// Each call creates a new provider instance, so options from separate calls share no
		// provider.
		switch (this.mLayerType) {
		case OUTDOORACTIVE_SUMMER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OATileProvider());
			break;
		case OUTDOORACTIVE_WINTER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OAWinterTileProvider());
			break;
		// The Google types get no tile provider here, so the method returns null for them.
		case GOOGLE:
			break;
		case GOOGLE_SATELLITE:
			break;
		case GOOGLE_TERRAIN:
			break;
		case SWISSTOPO:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new SwissTopoTileProvider());
			break;
		case ALPSTEIN_OSM:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OSMTileProvider());
			break;
		case ALPSTEIN_OSM_WINTER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OSMWinterTileProvider());
			break;
		case OA_CYCLE_WAYS_LAYER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OACycleWaysTileProvider());
			break;
		case OA_HIKING_WAYS_LAYER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OAHikingWaysTileProvider());
			break;
		case OA_GRADIENT_DEGREES_LAYER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OAGradientDegreesTileProvider());
			break;
		case OA_SKIRESORTS_LAYER:
			tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(new OASkiresortsTileProvider());
			break;
		// These two types also have no provider here and yield null.
		case OSM_CYCLE_WAYS_LAYER:
			break;
		case TOPO_LAYER:
			break;
		}
		return tileOverlayOptions;
	}

}
