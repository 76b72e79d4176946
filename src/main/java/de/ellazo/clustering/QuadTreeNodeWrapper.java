/*
 * Presents one clusterable as a finished cluster node with no bounding box, so it can be handled
 * like a leaf produced by QuadTreeNode.
 */
package de.ellazo.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

// wraps a single clusterable as a cluster node

public class QuadTreeNodeWrapper extends QuadTreeNode {

	public QuadTreeNodeWrapper(IClusterable clusterable) {
		super(null);
		
		getClusterables().add(clusterable);
	}
	
	/**
	 * Returns the item's own position directly instead of averaging.
	 */
	public LatLng getClusterCenter() {
		return getClusterables().get(0).asLatLng();
	}

	
	/**
	 * Returns null rather than a list, so callers must not iterate the result of clustering on
	 * this node.
	 */
	public List<QuadTreeNode> createClusters(List<IClusterable> clusterables, int minimumClusterSpan, LatLngE6 inViewPoint, ClusteringListener clusteringListener, Object stopHere) {
		return null;
	}
}
