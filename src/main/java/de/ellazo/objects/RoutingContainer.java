/*
 * Keeps the planner's waypoints and leg routes in step through one shared instance. Items change
 * through addItem, setItem and removeItem, which drop the touched legs and renumber the rest;
 * checkResults then lists the keys still to route, and putResult fills them. Changes made straight
 * on the Vector from getItems skip this bookkeeping and leave keys on the wrong legs.
 */
package de.ellazo.objects;

import de.ellazo.Routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * State of the tour planner: the waypoints, the route of each leg and the way options. The leg
 * from item i to item i+1 has the key 2*i+1, the closing leg of a round tour the key -1. Changing
 * an item drops the legs that touch it and moves the keys of the legs behind it, so only those
 * legs need routing again.
 */
public class RoutingContainer {
	/**
	 * Created on the first instance() call; initInstance replaces it, so references taken earlier
	 * keep the old container, and passing null lets the next call start an empty one.
	 */
	private static RoutingContainer instance;

	private Vector<RoutingAddress> items = new Vector<RoutingAddress>();
	private TreeMap<Integer, RoutingResult> results = new TreeMap<Integer, RoutingResult>();
	private HashMap<Integer, ArrayList<Boolean>> options = new HashMap<Integer, ArrayList<Boolean>>();
	private int costf;
	private int speed; // km/h, 0 = default of the network
	private boolean roundTour;
	private boolean tourSaved;
	private String objectId;

	public static RoutingContainer instance() {
		if (instance == null)
			instance = new RoutingContainer();
		return instance;
	}

	/**
	 * Makes a stored container the one the planner edits.
	 */
	public static void initInstance(RoutingContainer container) {
		instance = container;
	}

	public void addItem(RoutingAddress item) {
		addItem(items.size(), item);
	}

	public void addItem(int index, RoutingAddress item) {
		// Example with A, B, C and legs 1 and 3: inserting X at 1 moves key 3 (B to C) to 5, then
		// drops key 1, since A now leads to X, leaving key 3 (X to B) to route. A bad index makes
		// Vector throw before any leg changes.
		items.add(index, item);
		moveResults(index, 1);
		results.remove(2 * index - 1);
		// At either end the closing leg gets a new endpoint; for index 0 the line above has
		// already removed key -1.
		if (index == 0 || index == items.size() - 1)
			results.remove(-1);
	}

	public void setItem(int index, RoutingAddress item) {
		items.set(index, item);
		results.remove(2 * index - 1);
		results.remove(2 * index + 1);
		if (index == 0 || index == items.size() - 1)
			results.remove(-1);
	}

	public RoutingAddress removeItem(int index) {
		RoutingAddress item = items.remove(index);
		results.remove(2 * index - 1);
		results.remove(2 * index + 1);
		// With A, B, C, D and legs 1, 3, 5, removing B drops 1 and 3, then moves 5 to 3, so key 1
		// (A to C) is left to route. items.size() below is already reduced, so it matches a
		// removed last item.
		moveResults(index + 1, -1);
		if (index == 0 || index == items.size())
			results.remove(-1);
		return item;
	}

	public void removeItemFromMap(int index) {
		removeItem(index);
	}

	/**
	 * Moves the keys of the legs that start at item from or later by delta items.
	 */
	private void moveResults(int from, int delta) {
		// Moved entries collect in a separate map, so shifting key 3 to 5 cannot overwrite a key 5
		// still waiting to move; key -1 lies below every threshold and never moves.
		TreeMap<Integer, RoutingResult> moved = new TreeMap<Integer, RoutingResult>();
		for (Iterator<Map.Entry<Integer, RoutingResult>> it = results.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, RoutingResult> e = it.next();
			if (e.getKey() >= 2 * from + 1) {
				moved.put(e.getKey() + 2 * delta, e.getValue());
				it.remove();
			}
		}
		results.putAll(moved);
	}

	public RoutingAddress getItem(int index) {
		return items.get(index);
	}

	public Vector<RoutingAddress> getItems() {
		return items;
	}

	public int getItemsSize() {
		return items.size();
	}

	/**
	 * The items as the planner list shows them, each with its public transport flag.
	 */
	public Vector<RoutingAddress> getOepnvItems() {
		return items;
	}

	/**
	 * The items plus one row for each public transport leg, whose options it holds (see getOption).
	 */
	public int getOepnvItemsSize() {
		// Example: three items with the middle one flagged give 3 + 1 = 4 rows.
		return items.size() + getPositionsOfOepnvItems().size();
	}

	/**
	 * Ascending indexes of the items whose following leg uses public transport.
	 */
	public ArrayList<Integer> getPositionsOfOepnvItems() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isOepnvRouting())
				positions.add(i);
		return positions;
	}

	/**
	 * Public transport options of a leg: [bikeTakeAlong, includedMeans], or null.
	 */
	public ArrayList<Boolean> getOption(int index) {
		return options.get(index);
	}

	public void clearOptions() {
		options.clear();
	}

	public void putResult(Integer key, RoutingResult result) {
		results.put(key, result);
	}

	public RoutingResult getResult(int key) {
		return results.get(key);
	}

	public int getResultSize() {
		return results.size();
	}

	/**
	 * The legs in key order, so the closing leg of a round tour comes first.
	 */
	public Collection<RoutingResult> getResultValues() {
		return results.values();
	}

	public void clearResults() {
		results.clear();
	}

	/**
	 * The keys of the legs that have no route yet.
	 */
	public ArrayList<Integer> checkResults() {
		ArrayList<Integer> missing = new ArrayList<Integer>();
		// With n items the expected keys are 1, 3, up to 2n - 3. Three items in a round tour with
		// only leg 1 stored give [3, -1], and fewer than two items give an empty list.
		for (int i = 0; i + 1 < items.size(); i++)
			if (!results.containsKey(2 * i + 1))
				missing.add(2 * i + 1);
		if (roundTour && items.size() > 1 && !results.containsKey(-1))
			missing.add(-1);
		return missing;
	}

	public int getCostf() {
		return costf;
	}

	public void setCostf(int costf) {
		this.costf = costf;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public boolean isRoundTour() {
		return roundTour;
	}

	public void setRoundTour(boolean roundTour) {
		this.roundTour = roundTour;
	}

	public void setTourSaved(boolean tourSaved) {
		this.tourSaved = tourSaved;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * Empties the planner: no items, routes, options or id, default way options.
	 */
	public void clear() {
		items.clear();
		results.clear();
		options.clear();
		// A new container keeps costf at 0 until clear runs, since only here is it set to
		// Routing.NETWORK.
		costf = Routing.NETWORK;
		speed = 0;
		roundTour = false;
		tourSaved = false;
		objectId = null;
	}
}
