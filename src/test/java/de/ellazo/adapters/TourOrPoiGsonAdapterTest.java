/*
 * Serializes a one-element list holding a fully set tour through Gson with TourOrPoiGsonAdapter
 * registered, reads it back and checks that the object is equal and that every field survives.
 */
package de.ellazo.adapters;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.ellazo.objects.TourOrPoi;

public class TourOrPoiGsonAdapterTest {

	@Test
	public void cachedCategoryListKeepsItsObjects() {
		TourOrPoi t = new TourOrPoi();
		t.setId("1001");
		t.setTitle("Almweg");
		t.setType("tour");
		t.setCategoryid("11");
		t.setImageid("501");
		t.setLatitude(47.51);
		t.setLongitude(10.3);
		t.setLength(3000);
		t.setTime(90);
		t.setDifficulty(1);
		t.setRanking(80);
		t.setTop(true);
		ArrayList<TourOrPoi> list = new ArrayList<TourOrPoi>();
		list.add(t);
		// Registering the adapter for the element type makes Gson use it for each list element in
		// both directions.
		Gson gson = new GsonBuilder().registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter()).create();
		// An anonymous TypeToken subclass keeps the generic element type that erasure would drop,
		// so fromJson builds TourOrPoi objects instead of maps.
		Type type = new TypeToken<ArrayList<TourOrPoi>>() {}.getType();
		ArrayList<TourOrPoi> back = gson.fromJson(gson.toJson(list, type), type);
		TourOrPoi r = back.get(0);
		assertEquals(t, r);
		// Values print with Java's default formatting: length and ranking as doubles, hence 3000.0
		// and 80.0, while time and difficulty print as ints.
		assertEquals("Almweg|tour|11|501|47.51|10.3|3000.0|90|1|80.0|true", r.getTitle() + "|" + r.getType() + "|" + r.getCategoryid() + "|"
				+ r.getImageid() + "|" + r.getLatitude() + "|" + r.getLongitude() + "|" + r.getLength() + "|" + r.getTime() + "|"
				+ r.getDifficulty() + "|" + r.getRanking() + "|" + r.isTop());
	}
}
