/*
 * Converts TourOrPoi objects to and from JSON for Gson. Keys are read by name in any order and a
 * fixed set of keys is written. Reading starts from a new TourOrPoi and sets only the keys that
 * are present, so missing keys keep the object's defaults, and unknown keys are skipped. Writing
 * emits favicon only when it is set and regions only when the list is non-empty, and reading
 * accepts both omissions.
 */
package de.ellazo.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.ellazo.objects.TourOrPoi;

import java.io.IOException;
import java.util.ArrayList;

public class TourOrPoiGsonAdapter extends TypeAdapter<TourOrPoi>
{

    /**
     * Regions are read and written, so the cached lists keep them for the filter by country.
     */
    private boolean mParseRegions = true;

    public TourOrPoiGsonAdapter()
    {
    }

    @Override
    public TourOrPoi read(JsonReader reader) throws IOException
    {
        TourOrPoi top = new TourOrPoi();
        String name;

        reader.beginObject();
        // Loops until the object's closing brace. Each pass must consume exactly one name and its
        // value, which every branch does, including skipValue for unknown names, or the reader
        // would fall out of step.
        while (reader.peek() != JsonToken.END_OBJECT)
        {
            name = reader.nextName();
            if (name.equals("id"))
            {
                // Gson's nextString also accepts a number token, so an id sent as 5 is read as the
                // string "5".
                top.setId(reader.nextString());
            }
            else if (name.equals("title"))
            {
                top.setTitle(reader.nextString());
            }
            else if (name.equals("type"))
            {
                top.setType(reader.nextString());
            }
            else if (name.equals("categoryid"))
            {
                top.setCategoryid(reader.nextString());
            }
            else if (name.equals("imageid"))
            {
                top.setImageid(reader.nextString());
            }
            else if (name.equals("iconName"))
            {
                top.setIconName(reader.nextString());
            }
            else if (name.equals("favicon"))
            {
                top.setFavicon(reader.nextString());
            }
            else if (name.equals("latitude"))
            {
                top.setLatitude(reader.nextDouble());
            }
            else if (name.equals("longitude"))
            {
                top.setLongitude(reader.nextDouble());
            }
            else if (name.equals("length"))
            {
                top.setLength(reader.nextDouble());
            }
            else if (name.equals("ranking"))
            {
                top.setRanking(reader.nextDouble());
            }
            else if (name.equals("time"))
            {
                // nextInt accepts a number or numeric string only if it is exactly an int; a
                // fractional value such as 2.5 makes it throw NumberFormatException.
                top.setTime(reader.nextInt());
            }
            else if (name.equals("difficulty"))
            {
                top.setDifficulty(reader.nextInt());
            }
            else if (name.equals("top"))
            {
                top.setTop(reader.nextBoolean());
            }
            else if (name.equals("regions") && mParseRegions)
            {
                // When mParseRegions is false the regions key falls through to skipValue. Each
                // array element must be a string, and an empty array gives an empty list rather
                // than leaving regions unset.
                ArrayList<String> regions = new ArrayList<String>();
                reader.beginArray();
                while (reader.peek() != JsonToken.END_ARRAY)
                {
                    regions.add(reader.nextString());
                }
                reader.endArray();
                top.setRegions(regions);
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        return top;
    }

    @Override
    public void write(JsonWriter writer, TourOrPoi tourOrPoi) throws IOException
    {
        // The key order differs from the order read checks, but read matches by name, so written
        // objects read back correctly.
        writer.beginObject();

        writer.name("id");
        // A null string is written as JSON null by JsonWriter.
        writer.value(tourOrPoi.getId());
        writer.name("title");
        writer.value(tourOrPoi.getTitle());
        writer.name("categoryid");
        writer.value(tourOrPoi.getCategoryid());
        writer.name("type");
        writer.value(tourOrPoi.getType());
        writer.name("imageid");
        writer.value(tourOrPoi.getImageid());
        writer.name("iconName");
        writer.value(tourOrPoi.getIconName());
        writer.name("latitude");
        writer.value(tourOrPoi.getLatitude());
        writer.name("longitude");
        writer.value(tourOrPoi.getLongitude());
        writer.name("length");
        writer.value(tourOrPoi.getLength());
        writer.name("ranking");
        writer.value(tourOrPoi.getRanking());
        writer.name("time");
        writer.value(tourOrPoi.getTime());
        writer.name("difficulty");
        writer.value(tourOrPoi.getDifficulty());

        if (tourOrPoi.getFavicon() != null)
        {
            writer.name("favicon");
            writer.value(tourOrPoi.getFavicon());
        }

        writer.name("top");
        writer.value(tourOrPoi.isTop());

        // An empty regions list is left out entirely, so reading the output back leaves regions
        // unset instead of empty.
        if (mParseRegions && tourOrPoi.getRegions() != null && tourOrPoi.getRegions().size() > 0)
        {
            writer.name("regions");
            writer.beginArray();
            for (String region : tourOrPoi.getRegions())
            {
                writer.value(region);
            }
            writer.endArray();
        }

        writer.endObject();
    }
}
