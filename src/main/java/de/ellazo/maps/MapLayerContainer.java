/*
 * Builds, once per process, the ordered list of base map layers and keeps the user's choice of
 * active layer and overlay sublayers in SharedPreferences. The constructor adds the outdooractive,
 * OSM and SwissTopo layers only when their AppProperties switches are on, attaches the enabled
 * sublayers to them, always appends the three Google layers last, and then calls init to restore
 * the saved selection. Layers and sublayers are addressed by list position, so the stored index
 * and sublayer keys depend on which switches were on when they were written. Callers obtain the
 * container through instance, and the setters persist each change at once with commit.
 */
package de.ellazo.maps;

import android.content.Context;
import android.content.SharedPreferences;

import de.ellazo.outdoor.R;
import de.ellazo.utils.AppProperties;

import java.util.ArrayList;

public class MapLayerContainer {

	/**
	 * Name of the preferences file that holds the active layer index under PREF_KEY_ACTIVE_LAYER
	 * and one boolean per sublayer under keys built by getSubLayerPreferenceKey.
	 */
	private static final String SHARED_PREFERENCES_KEY 		= "MapLayerContainerPersistent";
	private static final String PREF_KEY_ACTIVE_LAYER 		= "ActiveLayer";
	/** Only one instance is allowed **/
	private static MapLayerContainer unique = null;

	/**
	 * Top-level layers in menu order; the list index is the position every public method takes and
	 * the value stored as the active layer.
	 */
	private ArrayList<MapLayer> mapLayers	= null;
	private SharedPreferences 	sharedPreferences;
	private MapLayerContainer(Context context) {

		// Mode 0 is Context.MODE_PRIVATE.
		this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
		this.mapLayers = new ArrayList<MapLayer>();


		/***************************************************/
		/*****************OutdoorActiveSummer***************/
		/***************************************************/

		if(AppProperties.enableOutdoorActiveSummer()) {
			// Summer outdooractive base layer; enabled overlays are added as sublayers in the
			// order they are checked here, which fixes each sublayer's index and therefore its
			// preference key.
			MapLayer toporamaLayer = new MapLayer(context.getResources().getString(R.string.outdooractive_Sommer), MapLayerType.OUTDOORACTIVE_SUMMER);

			if(AppProperties.enableOutdoorActiveSummer_OSM()) {
				toporamaLayer.addLayer(new MapLayer(context.getResources().getString(R.string.OpenStreetMap), MapLayerType.ALPSTEIN_OSM));
			}

			if(AppProperties.enableOutdoorActiveSummer_CycleWays()) {
				toporamaLayer.addLayer(new MapLayer(context.getResources().getString(R.string.Radwegenetz), MapLayerType.OA_CYCLE_WAYS_LAYER));
			}

			if(AppProperties.enableOutdoorActiveSummer_HikingWays()) {
				toporamaLayer.addLayer(new MapLayer(context.getResources().getString(R.string.Wanderwegenetz), MapLayerType.OA_HIKING_WAYS_LAYER));
			}

			AppProperties.enableOutdoorActiveSummer_Topo();

			if(AppProperties.enableOutdoorActiveSummer_Gradient30Degrees()) {
				toporamaLayer.addLayer(new MapLayer(context.getResources().getString(R.string.Hangneigung___30_), MapLayerType.OA_GRADIENT_DEGREES_LAYER));
			}
			this.mapLayers.add(toporamaLayer);
		}

		/***************************************************/
		/*****************OutdoorActiveWinter***************/
		/***************************************************/

		if(AppProperties.enableOutdoorActiveWinter()) {
			MapLayer ortovoxLayer = new MapLayer(context.getResources().getString(R.string.outdooractive_Winter), MapLayerType.OUTDOORACTIVE_WINTER);

			if(AppProperties.enableOutdoorActiveWinter_OSM()) {
				ortovoxLayer.addLayer(new MapLayer(context.getResources().getString(R.string.OpenStreetMap), MapLayerType.ALPSTEIN_OSM_WINTER));
			}

			if(AppProperties.enableOutdoorActiveWinter_Gradient30Degrees()) {
				ortovoxLayer.addLayer(new MapLayer(context.getResources().getString(R.string.Hangneigung___30_), MapLayerType.OA_GRADIENT_DEGREES_LAYER));
			}

			if(AppProperties.enableOutdoorActiveWinter_Skiresorts()) {
				ortovoxLayer.addLayer(new MapLayer(context.getResources().getString(R.string.Skigebiete), MapLayerType.OA_SKIRESORTS_LAYER));
			}
			this.mapLayers.add(ortovoxLayer);
		}
		/***************************************************/
		/**********************OSMSummer********************/
		/***************************************************/
		if(AppProperties.enableOSMSummer()) {
			MapLayer openStreetMapLayer = new MapLayer(context.getResources().getString(R.string.OpenStreetMap_Sommer), MapLayerType.ALPSTEIN_OSM);

			if(AppProperties.enableOSMSummer_CycleWays()) {
				openStreetMapLayer.addLayer(new MapLayer(context.getResources().getString(R.string.Radwegenetz), MapLayerType.OSM_CYCLE_WAYS_LAYER));
			}
			this.mapLayers.add(openStreetMapLayer);
		}

		/***************************************************/
		/*********************OSMWinter*********************/
		/***************************************************/

		if(AppProperties.enableOSMWinter()) {
			// The OSM winter layer gets no sublayers, so init and setSubLayerSelected find nothing
			// to toggle for it.
			MapLayer openStreetMapLayer = new MapLayer(context.getResources().getString(R.string.OpenStreetMap_Winter), MapLayerType.ALPSTEIN_OSM_WINTER);
			this.mapLayers.add(openStreetMapLayer);
		}



		/***************************************************/
		/*********************SwissTopo*********************/
		/***************************************************/

		if(AppProperties.enableSwissTopo()) {
			MapLayer swissTopoLayer = new MapLayer(context.getResources().getString(R.string.SwissTopo), MapLayerType.SWISSTOPO);
			if(AppProperties.enableSwissTopo_OSM()) {
				swissTopoLayer.addLayer(new MapLayer(context.getResources().getString(R.string.OpenStreetMap), MapLayerType.ALPSTEIN_OSM));

			}
			this.mapLayers.add(swissTopoLayer);
		}


		/***************************************************/
		/********************GoogleLayer********************/
		/***************************************************/

		this.mapLayers.add(new MapLayer(context.getResources().getString(R.string.Google_Maps), MapLayerType.GOOGLE));
		// The Google layers are added unconditionally, so the list is never empty and they always
		// take the last three positions.
		this.mapLayers.add(new MapLayer(context.getResources().getString(R.string.Google_Satellit), MapLayerType.GOOGLE_SATELLITE));
		this.mapLayers.add(new MapLayer(context.getResources().getString(R.string.Google_Gelaende), MapLayerType.GOOGLE_TERRAIN));

		// init has to run after every layer is in the list, because it reaches layers and
		// sublayers by position.
		this.init();

	}

	/**
	 * Returns the single container and creates it on the first call; a context passed on any later
	 * call is ignored.
	 */
	public static MapLayerContainer instance(Context context) {
		if(MapLayerContainer.unique == null)
			MapLayerContainer.unique = new MapLayerContainer(context);
		return MapLayerContainer.unique;
	}

	private void init() {

		// With no saved value, position 0 (the first enabled layer) becomes active, and
		// setLayerSelected writes that index back.
		int activeLayer = this.sharedPreferences.getInt(PREF_KEY_ACTIVE_LAYER, 0);
		this.setLayerSelected(activeLayer);

		MapLayer mapLayer;
		MapLayer subLayer;
		boolean selected;

		for (int i = 0; i < this.mapLayers.size(); i++) {

			mapLayer = this.mapLayers.get(i);

			for (int j = 0; j < mapLayer.getSubLayerCount(); j++) {

				subLayer = mapLayer.getSubLayer(j);
				// Only OSM sublayers default to selected; every other overlay starts off until the
				// user turns it on.
				selected = subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM
						|| subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM_WINTER; 

				// A stored boolean overrides the default; for example, layer 0, sublayer 1 is
				// looked up under the key "01".
				subLayer.setSelected(this.sharedPreferences.getBoolean(this.getSubLayerPreferenceKey(i, j), selected));

				// selected is true only for OSM sublayers, so the OSM-content flag of an
				// outdooractive or SwissTopo base layer is taken from its OSM overlay alone and
				// mirrors whether that overlay is shown.
				if((mapLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_SUMMER ||
						mapLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_WINTER || mapLayer.getLayerType() == MapLayerType.SWISSTOPO ) && (selected)) {
					mapLayer.setContainsOSMContent(subLayer.isSelected());
				}

			}

		}

	}

	/**
	 * Joins the two decimal positions; for example, layer 2 and sublayer 0 give "20".
	 */
	private String getSubLayerPreferenceKey(int layerPosition, int subLayerPosition) {

		return Integer.toString(layerPosition).concat(Integer.toString(subLayerPosition));

	}

	/**
	 * Selects the layer at position and clears all others; if position matches no index, every
	 * layer ends up deselected and the stored index is left unchanged.
	 */
	public void setLayerSelected(int position) {

		for (int i = 0; i < this.mapLayers.size(); i++) {
			if(i == position) {
				this.mapLayers.get(i).setSelected(true);
				// commit writes synchronously, so getSelectedLayer sees the new index as soon as
				// this returns.
				this.sharedPreferences.edit().putInt(PREF_KEY_ACTIVE_LAYER, i).commit();

			} else {
				this.mapLayers.get(i).setSelected(false);
			}
		}
	}

	/**
	 * Toggles the sublayer rather than setting it, and only while its parent is the selected
	 * layer; for an unselected parent nothing changes.
	 */
	public void setSubLayerSelected(int layerPosition, int subLayerPosition) {

		MapLayer mapLayer = this.mapLayers.get(layerPosition);

		if (mapLayer.isSelected()) {
			MapLayer subLayer = mapLayer.getSubLayer(subLayerPosition);
			subLayer.setSelected(!subLayer.isSelected());
			this.sharedPreferences.edit().putBoolean(this.getSubLayerPreferenceKey(layerPosition, subLayerPosition), subLayer.isSelected()).commit();

			// Switching the OSM sublayer updates the parent's OSM-content flag to match, the same
			// rule init applies at startup.
			if(subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM || subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM_WINTER) {
				mapLayer.setContainsOSMContent(subLayer.isSelected());
			}

		}

	}

	public MapLayer getLayer(int position) {
		return this.mapLayers.get(position);
	}

	/**
	 * Resolves the active layer from the stored index rather than from the layers' selected flags;
	 * with nothing stored it returns the first layer.
	 */
	public MapLayer getSelectedLayer() {
		return this.mapLayers.get(this.sharedPreferences.getInt(PREF_KEY_ACTIVE_LAYER, 0));
	}

	public int getLayerCount() {
		return this.mapLayers.size();
	}

	/**
	 * Collects the layers that can be saved offline, each saveable top-level layer followed
	 * directly by its saveable sublayers.
	 */
	public ArrayList<MapLayer> getAllSaveableLayers() {

		ArrayList<MapLayer> toBeSavedLayers = new ArrayList<MapLayer>();
		MapLayer layer;

		for(int i = 0; i < this.mapLayers.size(); i++) {
			layer = this.mapLayers.get(i);

			// SwissTopo is included only when swissTopoOfflineDualDownloadMode is on; the
			// sublayers of a skipped parent are skipped too, even when they are saveable.
			if(layer.isSaveable() && (layer.getLayerType() != MapLayerType.SWISSTOPO || AppProperties.swissTopoOfflineDualDownloadMode())) {
				toBeSavedLayers.add(layer);

				for (int j = 0; j < layer.getSubLayerCount(); j++) {

					MapLayer subLayer = layer.getSubLayer(j);

					if(subLayer.isSaveable()) {
						toBeSavedLayers.add(subLayer);
					}
				}
			}
		}
		return toBeSavedLayers;
	}

}
