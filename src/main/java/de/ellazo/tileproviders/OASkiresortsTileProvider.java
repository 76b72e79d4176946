/*
 * Serves tiles for the OA_SKIRESORTS_LAYER layer type. The constructor hands BASE_URL to an
 * AlpsteinUrlTileProvider, and each override reads from the single LAYER_TYPE constant.
 */
package de.ellazo.tileproviders;

import de.ellazo.maps.MapLayerType;

public class OASkiresortsTileProvider extends AlpsteinTileProviderBase {

    private static final MapLayerType LAYER_TYPE = MapLayerType.OA_SKIRESORTS_LAYER;
    /**
     * The template holds four integer format slots, one in the host name and three in the path.
     */
    private static final String BASE_URL = "http://s%d.outdooractive.com/portal/skilayer/%d/%d/%d.png";

    public OASkiresortsTileProvider() {
        super(new AlpsteinUrlTileProvider(TILE_SIZE, TILE_SIZE, BASE_URL));
    }

    @Override
    protected String getTileProviderName() {
        return LAYER_TYPE.name();
    }

    @Override
    protected boolean usesEncryptedTiles() {
        return LAYER_TYPE.usesEncryptedTiles();
    }

    @Override
    protected MapLayerType getMapLayerType() {
        return LAYER_TYPE;
    }

    /**
     * The zoom bounds are taken from the enum value, so they are defined in one place.
     */
    @Override
    protected int getMinZoom() {
        return LAYER_TYPE.getMinZoom();
    }

    @Override
    protected int getMaxZoom() {
        return LAYER_TYPE.getMaxZoom();
    }

}
