/*
 * Shows a weather forecast as expandable groups. Group 5 is an info row that cannot be expanded
 * into forecast rows and shows the date recorded for group 0; every other position is a day header
 * counted from today. The first day header to be drawn loads the weather list from SSApi and picks
 * a station near the coordinates given to the constructor. That station is cached in object for
 * every later header and child row, and child rows read three entries of the matching day from it.
 * Headers must be drawn before their children, because getChildView fills values only once object
 * is set, and the info row shows firstday only after group 0 has been drawn.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.SSApi;
import de.ellazo.objects.WeatherDay;
import de.ellazo.objects.WeatherObject;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MyExpandableWeatherAdapter extends BaseExpandableListAdapter
{

    /**
     * Only the size of each inner list is used, to count child rows; the displayed weather comes
     * from object, not from these strings.
     */
    private ArrayList<ArrayList<String>> children;
    private ArrayList<String> groups;
    private LayoutInflater mInflater;
    /**
     * Singleton API handle, fetched when the adapter is created.
     */
    private SSApi ssapi = SSApi.instance();
    private ViewHolder holder;
    private ViewHolder2 holder2;
    /**
     * Reference point for the station search, built from the constructor's coordinates; the
     * provider name is only a label.
     */
    private Location location;
    /**
     * Loaded lazily from ssapi.getWeather() when a day header is drawn; while that call returns
     * null, later headers try again.
     */
    private ArrayList<WeatherObject> array;
    /**
     * Station chosen once and reused for every header and child row for the adapter's lifetime.
     */
    private WeatherObject object;
    /**
     * Set only when group 0 is drawn and read by the group-5 info row; until then it is null.
     */
    private String firstday;

    public MyExpandableWeatherAdapter(Activity activity, ArrayList<String> groups, ArrayList<ArrayList<String>> children, double latitude, double longitude)
    {
        mInflater = LayoutInflater.from(activity);
        this.groups = groups;
        this.children = children;
        location = new Location("weather");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    public int getGroupCount()
    {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition)
    {
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return children.get(groupPosition).get(childPosition);
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        holder2 = new ViewHolder2();

        View view;

        // A new view is inflated on each call instead of reusing convertView, so the layout
        // matches both the expansion state and the position; group 5 gets the same info layout
        // whether open or closed.
        if (!isExpanded)
        {
            if (groupPosition == 5)
            {
                view = mInflater.inflate(R.layout.weather_info_layout, parent, false);
            }
            else
            {
                view = mInflater.inflate(R.layout.weather_detail_group_zu, parent, false);
            }
        }
        else
        {
            if (groupPosition == 5)
            {
                view = mInflater.inflate(R.layout.weather_info_layout, parent, false);
            }
            else
            {
                view = mInflater.inflate(R.layout.weather_detail_group_auf, parent, false);
            }
        }

        if (groupPosition == 5)
        {
            holder2.info = (TextView) view.findViewById(R.id.weather_info_text);
            view.setTag(holder2);
            holder2.info.setText("Stand: " + firstday);
            view.setClickable(false);
        }
        else
        {
            holder2.day = (TextView) view.findViewById(R.id.weather_detail_group_day);
            holder2.weather = (ImageView) view.findViewById(R.id.weather_detail_group_image);
            view.setTag(holder2);

            // Group n shows today plus n days: group 0 is today and group 2 is the day after
            // tomorrow. The date is formatted as dd.MM.yy in the default locale.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, (groupPosition));

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

            String day = "";
            // Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7, so cases 1 to 6 cover
            // Sunday to Friday and the default branch takes 7.
            int dayNumber = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayNumber)
            {
                case 1:
                {
                    day = "Sonntag, ";
                    break;
                }
                case 2:
                {
                    day = "Montag, ";
                    break;
                }
                case 3:
                {
                    day = "Dienstag, ";
                    break;
                }
                case 4:
                {
                    day = "Mittwoch, ";
                    break;
                }
                case 5:
                {
                    day = "Donnerstag, ";
                    break;
                }
                case 6:
                {
                    day = "Freitag, ";
                    break;
                }
                default:
                {
                    day = "Samstag, ";
                    break;
                }
            }

            holder2.day.setText(day + sdf.format(cal.getTime()));

            // Recomputed every time group 0 is drawn, so the info row follows the current day.
            if (groupPosition == 0)
            {
                firstday = sdf.format(cal.getTime());
            }
            SimpleDateFormat compareSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (array == null)
            {
                Log.d(getClass(), "array == null");
                array = ssapi.getWeather();
            }

            // An empty or null list leaves object unset, so the header gets no icon and the child
            // rows are not filled.
            if (array != null && array.size() != 0)
            {
                if (object == null)
                {
                    Log.d(getClass(), "object == null");
                    // pick the nearest station, stopping early once one lies within 50 km
                    int distance = 0;
                    int count = 0;
                    // A distance of 0 means no candidate yet, and distanceTo gives metres, cut to
                    // int. Example with stations at 120, 80, 40 and 10 km in list order: the best
                    // drops to 80 km, then to 40 km, which is within 50000 m, so the loop breaks
                    // and the 10 km station is never checked. If no station comes within 50 km,
                    // the closest of all is kept.
                    for (int i = 0; i < array.size(); i++)
                    {
                        WeatherObject obj = array.get(i);
                        Location actLoc = new Location("act");
                        actLoc.setLatitude(obj.getLatitude());
                        actLoc.setLongitude(obj.getLongitude());
                        int distanz = (int) location.distanceTo(actLoc);
                        if (distance == 0)
                        {
                            distance = distanz;
                            count = i;
                        }
                        else
                        {
                            if (distanz < distance)
                            {
                                distance = distanz;
                                count = i;
                            }
                        }
                        if (distance <= 50000)
                        {
                            break;
                        }
                    }
                    object = array.get(count);
                }
                // The day number is the group position plus one, so group 0 reads day 1. The
                // header icon comes from the fourth entry of that day and is set only when the day
                // has at least four entries and a non-null weather code.
                if (object.getDay(groupPosition + 1).size() >= 4)
                {
                    String currentWeather = object.getDay(groupPosition + 1).get(3).getWeatherChar();
                    if (currentWeather != null)
                    {
                        holder2.weather.setImageResource(getWeatherId(currentWeather));
                    }
                }
            }

        }

        return view;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {

        // Children of the info group get a blank layout each time. The instanceof check below
        // keeps such blank views, whose tag holds no ViewHolder, from being reused as forecast
        // rows.
        if (groupPosition == 5)
        {
            convertView = mInflater.inflate(R.layout.empty, parent, false);
        }
        else
        {
            Log.d(getClass(), "Child number = " + childPosition);
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder))
            {
                convertView = mInflater.inflate(R.layout.weather_detail_child, parent, false);
                holder = new ViewHolder();
                holder.temprature6 = (TextView) convertView.findViewById(R.id.weather_detail_child_temprature6);
                holder.temprature12 = (TextView) convertView.findViewById(R.id.weather_detail_child_temprature12);
                holder.temprature18 = (TextView) convertView.findViewById(R.id.weather_detail_child_temprature18);
                holder.wind6 = (TextView) convertView.findViewById(R.id.weather_detail_child_wind6);
                holder.wind12 = (TextView) convertView.findViewById(R.id.weather_detail_child_wind12);
                holder.wind18 = (TextView) convertView.findViewById(R.id.weather_detail_child_wind18);
                holder.weather6 = (ImageView) convertView.findViewById(R.id.weather_detail_child_image6);
                holder.weather12 = (ImageView) convertView.findViewById(R.id.weather_detail_child_image12);
                holder.weather18 = (ImageView) convertView.findViewById(R.id.weather_detail_child_image18);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Without a chosen station the row keeps whatever its recycled or freshly inflated
            // views already show. Entries 0, 1 and 2 of the day fill the 6, 12 and 18 columns, and
            // the int casts cut values toward zero: 7.9 shows as 7 and -2.6 as -2.
            if (object != null)
            {

                WeatherDay wd = object.getDay(groupPosition + 1).get(0);
                String currentWeather = wd.getWeatherChar();
                holder.weather6.setImageResource(getWeatherId(currentWeather));
                double d = wd.getTemprature();
                holder.temprature6.setText(String.valueOf((int) d) + " " + (char) 8451);

                d = wd.getWind();
                String s = wd.getWindDirection();
                // Wind speed is shown as a whole number followed by km/h and the direction string
                // as given.
                holder.wind6.setText(String.valueOf((int) d) + " km/h " + s);

                wd = object.getDay(groupPosition + 1).get(1);
                currentWeather = wd.getWeatherChar();
                holder.weather12.setImageResource(getWeatherId(currentWeather));
                d = wd.getTemprature();
                holder.temprature12.setText(String.valueOf((int) d) + " " + (char) 8451);

                d = wd.getWind();
                s = wd.getWindDirection();
                holder.wind12.setText(String.valueOf((int) d) + " km/h " + s);

                wd = object.getDay(groupPosition + 1).get(2);
                currentWeather = wd.getWeatherChar();
                holder.weather18.setImageResource(getWeatherId(currentWeather));
                d = wd.getTemprature();
                holder.temprature18.setText(String.valueOf((int) d) + " " + (char) 8451);

                d = wd.getWind();
                s = wd.getWindDirection();
                holder.wind18.setText(String.valueOf((int) d) + " km/h " + s);
            }
        }
        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Forecast children are display only and cannot be selected.
        return false;
    }

    private static class ViewHolder
    {
        TextView temprature6, temprature12, temprature18;
        TextView wind6, wind12, wind18;
        ImageView weather6, weather12, weather18;
    }

    private static class ViewHolder2
    {
        TextView day;
        TextView info;
        ImageView weather;
    }

    /**
     * Maps a single lowercase letter from a to z to the drawable with the same suffix. Any other
     * string, such as an uppercase letter or a longer code, gets no_weather. The argument must not
     * be null, since equals is called on it.
     */
    private int getWeatherId(String weatherChar)
    {
        int id = 0;
        if (weatherChar.equals("a"))
        {
            id = R.drawable.weather_a;
        }
        else if (weatherChar.equals("b"))
        {
            id = R.drawable.weather_b;
        }
        else if (weatherChar.equals("c"))
        {
            id = R.drawable.weather_c;
        }
        else if (weatherChar.equals("d"))
        {
            id = R.drawable.weather_d;
        }
        else if (weatherChar.equals("e"))
        {
            id = R.drawable.weather_e;
        }
        else if (weatherChar.equals("f"))
        {
            id = R.drawable.weather_f;
        }
        else if (weatherChar.equals("g"))
        {
            id = R.drawable.weather_g;
        }
        else if (weatherChar.equals("h"))
        {
            id = R.drawable.weather_h;
        }
        else if (weatherChar.equals("i"))
        {
            id = R.drawable.weather_i;
        }
        else if (weatherChar.equals("j"))
        {
            id = R.drawable.weather_j;
        }
        else if (weatherChar.equals("k"))
        {
            id = R.drawable.weather_k;
        }
        else if (weatherChar.equals("l"))
        {
            id = R.drawable.weather_l;
        }
        else if (weatherChar.equals("m"))
        {
            id = R.drawable.weather_m;
        }
        else if (weatherChar.equals("n"))
        {
            id = R.drawable.weather_n;
        }
        else if (weatherChar.equals("o"))
        {
            id = R.drawable.weather_o;
        }
        else if (weatherChar.equals("p"))
        {
            id = R.drawable.weather_p;
        }
        else if (weatherChar.equals("q"))
        {
            id = R.drawable.weather_q;
        }
        else if (weatherChar.equals("r"))
        {
            id = R.drawable.weather_r;
        }
        else if (weatherChar.equals("s"))
        {
            id = R.drawable.weather_s;
        }
        else if (weatherChar.equals("t"))
        {
            id = R.drawable.weather_t;
        }
        else if (weatherChar.equals("u"))
        {
            id = R.drawable.weather_u;
        }
        else if (weatherChar.equals("v"))
        {
            id = R.drawable.weather_v;
        }
        else if (weatherChar.equals("w"))
        {
            id = R.drawable.weather_w;
        }
        else if (weatherChar.equals("x"))
        {
            id = R.drawable.weather_x;
        }
        else if (weatherChar.equals("y"))
        {
            id = R.drawable.weather_y;
        }
        else if (weatherChar.equals("z"))
        {
            id = R.drawable.weather_z;
        }
        else
        {
            id = R.drawable.no_weather;
        }
        return id;
    }

}
