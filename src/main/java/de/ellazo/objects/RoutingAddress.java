/*
 * Adds one flag to an Android Address so planner waypoints can be saved as JSON and restored.
 * convertAddress copies a chosen set of fields, the adapter writes that same set plus the flag,
 * and read rebuilds them, so other Address data, such as postal code, phone or extras, is lost on
 * the way. The flag has no setter; apart from its default of false it is only set while reading.
 */
package de.ellazo.objects;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/**
 * A waypoint of the tour planner. oepnvRouting marks a waypoint whose following leg uses public
 * transport. Stored with GsonAdapter, because Gson cannot reflect the Bundle inside Address.
 */
@JsonAdapter(RoutingAddress.GsonAdapter.class)
public class RoutingAddress extends android.location.Address {
	private boolean oepnvRouting;

	public RoutingAddress(Locale locale) {
		super(locale);
	}

	/**
	 * Copies the position and the name parts the planner shows.
	 */
	public static RoutingAddress convertAddress(android.location.Address address) {
		// Address.getLatitude and getLongitude throw IllegalStateException when no coordinate was
		// set, so only addresses with both can be converted; the copy starts with oepnvRouting
		// false.
		RoutingAddress r = new RoutingAddress(address.getLocale());
		r.setFeatureName(address.getFeatureName());
		r.setThoroughfare(address.getThoroughfare());
		r.setSubThoroughfare(address.getSubThoroughfare());
		r.setLocality(address.getLocality());
		r.setSubLocality(address.getSubLocality());
		r.setAdminArea(address.getAdminArea());
		r.setCountryName(address.getCountryName());
		r.setLatitude(address.getLatitude());
		r.setLongitude(address.getLongitude());
		return r;
	}

	public boolean isOepnvRouting() {
		return oepnvRouting;
	}

	/**
	 * Writes the fields convertAddress copies; null names are left out.
	 */
	static class GsonAdapter extends TypeAdapter<RoutingAddress> {
		@Override
		public void write(JsonWriter out, RoutingAddress a) throws IOException {
			out.beginObject();
			out.name("featureName").value(a.getFeatureName());
			out.name("thoroughfare").value(a.getThoroughfare());
			out.name("subThoroughfare").value(a.getSubThoroughfare());
			out.name("locality").value(a.getLocality());
			out.name("subLocality").value(a.getSubLocality());
			out.name("adminArea").value(a.getAdminArea());
			out.name("countryName").value(a.getCountryName());
			out.name("latitude").value(a.getLatitude());
			out.name("longitude").value(a.getLongitude());
			out.name("oepnvRouting").value(a.oepnvRouting);
			out.endObject();
		}

		@Override
		public RoutingAddress read(JsonReader in) throws IOException {
			// No locale is stored, so a restored address takes the device default, not the locale
			// it was converted with.
			RoutingAddress a = new RoutingAddress(Locale.getDefault());
			in.beginObject();
			while (in.hasNext()) {
				String name = in.nextName();
				// Names may arrive in any order and unknown ones are skipped, so extra keys do not
				// break reading. A name holding JSON null makes nextString throw, so every name
				// present needs a real string.
				if (name.equals("featureName"))
					a.setFeatureName(in.nextString());
				else if (name.equals("thoroughfare"))
					a.setThoroughfare(in.nextString());
				else if (name.equals("subThoroughfare"))
					a.setSubThoroughfare(in.nextString());
				else if (name.equals("locality"))
					a.setLocality(in.nextString());
				else if (name.equals("subLocality"))
					a.setSubLocality(in.nextString());
				else if (name.equals("adminArea"))
					a.setAdminArea(in.nextString());
				else if (name.equals("countryName"))
					a.setCountryName(in.nextString());
				else if (name.equals("latitude"))
					a.setLatitude(in.nextDouble());
				else if (name.equals("longitude"))
					a.setLongitude(in.nextDouble());
				else if (name.equals("oepnvRouting"))
					a.oepnvRouting = in.nextBoolean();
				else
					in.skipValue();
			}
			in.endObject();
			return a;
		}
	}
}
