/*
 * Splits a list of clusterables into ever smaller quadrants of a bounding box until a box's
 * longitude span fits the minimum cluster span, and turns each non-empty box at that level into a
 * cluster node. createClusters sorts the items into four child boxes and recurses into the child
 * holding inViewPoint before the others. It collects the leaf nodes and reports each one to an
 * optional listener as it is made. Each leaf then gives its average position and a MarkerOptions
 * for the map.
 */
package de.ellazo.clustering;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.ellazo.LocationManagement;
import de.ellazo.fragments.GMapFragment;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.tileproviders.MarkerIconFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuadTreeNode {

	/**
	 * Its longitude span is 360000000, so repeated halving gives spans of 180000000, 90000000,
	 * 45000000 and so on.
	 */
	public static final LatLngBoundsE6 WHOLE_WORLD = new LatLngBoundsE6(new LatLngE6((int)-90E6, (int)-180E6), new LatLngE6((int)90E6, (int)180E6));
	
	public interface ClusteringListener {
		public void onClusterGenerated(QuadTreeNode clusterNode);
	}
	
	private LatLngBoundsE6 mBoundingBox = null;
	/**
	 * Filled only when this node is a leaf at cluster level; stays empty on inner nodes.
	 */
	private List<IClusterable> mClusterables;
	
	public QuadTreeNode(LatLngBoundsE6 boundingBox) {
		mBoundingBox = boundingBox;
		mClusterables = new ArrayList<IClusterable>();
	}
	
	/**
	 * Example with clusterSpan 5000000: a span of 5625000 qualifies (5625000 >= 5000000 and
	 * 2812500 <= 5000000). A span of 11250000 does not, because its half, 5625000, is larger than
	 * the cluster span.
	 */
	private boolean reachedClusterLevel(int clusterSpan) {
		
		// cluster level is reached when the longitude span of the bounding box lies between the cluster span and twice the cluster span
	
		return (mBoundingBox.getLngSpan() >= clusterSpan &&
				mBoundingBox.getLngSpan() / 2 <= clusterSpan);
	}
	
	public List<IClusterable> getClusterables() {
		return mClusterables;
	}
	
	/**
	 * Takes the plain arithmetic mean of the items' degrees. With no items, both divisions are 0.0
	 * / 0 and give NaN.
	 */
	public LatLng getClusterCenter() {
		double lat = 0.0, lng = 0.0;
		for (IClusterable p : mClusterables) {
			LatLng position = p.asLatLng();
			lat = lat + position.latitude;
			lng = lng + position.longitude;
		}
		return new LatLng(lat /  mClusterables.size(), lng / mClusterables.size());
	}
	
	public MarkerOptions toMarkerOptions(Context context) {
		
		// create a marker with the average position of its clusterables
		
		MarkerOptions markerOptions = new MarkerOptions();
		LatLng position = getClusterCenter();
		markerOptions.position(position);
		
		// A single item gets its own marker with title, distance and category icon. The cast
		// requires that item to be a TourOrPoi, or a ClassCastException is thrown.
		if (mClusterables.size() == 1) {
			
			TourOrPoi item = (TourOrPoi)mClusterables.get(0);
			markerOptions.title(item.getTitle());
			
            Location tourOrPoiLoc = new Location("tourOrPoi");
            tourOrPoiLoc.setLatitude(position.latitude);
            tourOrPoiLoc.setLongitude(position.longitude);
            // Measures from the last known device location to the cluster center, which for a
            // single item is that item's own position.
            String distanceString = GMapFragment.getRoundedDistanceString(LocationManagement.instance().getLastKnownLocation(), tourOrPoiLoc);
			markerOptions.snippet(context.getString(R.string.Entfernung__).concat(" ".concat(distanceString)));
			markerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(item.getIconName()));
			
			
		} else {
			
			// Several items share one marker labelled with their count.
			markerOptions.icon(MarkerIconFactory.newClusterMarkerIcon(Integer.toString(mClusterables.size())));
			
		}
		
		return markerOptions;
			
	}
	
	/**
	 * Returns the non-empty leaf nodes below this node. Any non-null stopHere returns an empty
	 * list at once, and it is passed unchanged to every recursive call, so only its value at the
	 * first call matters. A leaf removes the items it takes from the list it was handed. Inner
	 * nodes only copy items into new lists, one per quadrant.
	 */
	public List<QuadTreeNode> createClusters(List<IClusterable> clusterables, int minimumClusterSpan, LatLngE6 inViewPoint, ClusteringListener clusteringListener, Object stopHere) {
		
		List<QuadTreeNode> retVal = new ArrayList<QuadTreeNode>();
		
		if (stopHere != null) {
			
			// we have been canceled, bye bye....
			
			return retVal;
			
		} else {
			if (reachedClusterLevel(minimumClusterSpan)) {
				
				// we have reached cluster zoom level, take all positions from our parent that are inside this QuadTreeNode
				
				for (Iterator<IClusterable> iterator = clusterables.iterator(); iterator.hasNext(); ) {
					
					IClusterable clusterable = iterator.next();
					
					// Only items inside this box are taken; the rest stay in the list for the
					// caller.
					if (mBoundingBox.contains(clusterable.asLatLngE6())) {
						mClusterables.add(clusterable);
						iterator.remove();
					}
				}
				
				if (mClusterables.size() > 0) {
					
					// return this instance
					
					retVal.add(this);
					
					// The listener fires as soon as a leaf is done, before later sibling quadrants
					// are visited, so clusters in the in-view quadrant are reported first.
					if (clusteringListener != null) 
						clusteringListener.onClusterGenerated(this);
				}
				
			} else {
				
			// we haven't reached cluster level yet, lets create some kids

				int hMid = (mBoundingBox.northeast.longitude + mBoundingBox.southwest.longitude) / 2;
				// Midpoints are plain averages, so for WHOLE_WORLD both are 0. The sum of two
				// coordinates stays within int range, since 180000000 + 180000000 = 360000000.
				int vMid = (mBoundingBox.northeast.latitude + mBoundingBox.southwest.latitude) / 2;
				
				List<List<IClusterable>> parentPositions = new ArrayList<List<IClusterable>>();
				for (int i = 0; i < 4; i++)
					parentPositions.add(new ArrayList<IClusterable>());
				
				List<LatLngBoundsE6> boundingBoxes = new ArrayList<LatLngBoundsE6>();
				// Children in order: northwest, northeast, southeast, southwest. Neighbouring
				// children share the midline edges.
				boundingBoxes.add(new LatLngBoundsE6(new LatLngE6(vMid, mBoundingBox.southwest.longitude), new LatLngE6(mBoundingBox.northeast.latitude, hMid)));
				boundingBoxes.add(new LatLngBoundsE6(new LatLngE6(vMid, hMid), new LatLngE6(mBoundingBox.northeast.latitude, mBoundingBox.northeast.longitude)));
				boundingBoxes.add(new LatLngBoundsE6(new LatLngE6(mBoundingBox.southwest.latitude, hMid), new LatLngE6(vMid, mBoundingBox.northeast.longitude)));
				boundingBoxes.add(new LatLngBoundsE6(new LatLngE6(mBoundingBox.southwest.latitude, mBoundingBox.southwest.longitude), new LatLngE6(vMid, hMid)));
				
				// for each item, check all bounding boxes
				
				for (Iterator<IClusterable> iterator = clusterables.iterator(); iterator.hasNext(); ) {
					
					IClusterable clusterable = iterator.next();
					LatLngE6 itemPos = clusterable.asLatLngE6();
					
					// An item on a shared midline lies in several children; break gives it only to
					// the first in this order, so no item is counted twice. An item outside all
					// four boxes is not passed on.
					for (int i = 0; i < boundingBoxes.size(); i++) {
						if (boundingBoxes.get(i).contains(itemPos)) {
							parentPositions.get(i).add(clusterable);
							break;
						}
					}
				}
			 
				// go recursion!
				
				int priorityWhere = -1;
				
				// first priority for leafs that contain 'inViewPoint'
				
				for (int i = 0; i < boundingBoxes.size(); i++) {
					
					// At most one child gets priority: the first one in order that both contains
					// inViewPoint and has items.
					if (boundingBoxes.get(i).contains(inViewPoint)) {
						
						if (parentPositions.get(i).size() > 0) {
							
							priorityWhere = i;
							retVal.addAll(new QuadTreeNode(boundingBoxes.get(i)).createClusters(parentPositions.get(i), minimumClusterSpan, inViewPoint, clusteringListener, stopHere));
							break;
						}
					}
				}
				
				// then, recurse into the others
				
				for (int i = 0; i < boundingBoxes.size(); i++) {
					
					// priorityWhere stays -1 when no child qualified, and then every non-empty
					// child is visited in order.
					if (i != priorityWhere) {
						
						if (parentPositions.get(i).size() > 0) {
							
							retVal.addAll(new QuadTreeNode(boundingBoxes.get(i)).createClusters(parentPositions.get(i), minimumClusterSpan, inViewPoint, clusteringListener, stopHere));
						}
					}
				}
			}
		}
		
		return retVal;
	}
}
