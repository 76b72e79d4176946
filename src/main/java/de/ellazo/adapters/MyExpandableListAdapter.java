/*
 * Feeds an expandable list with events grouped under string headers. Groups and children are
 * parallel lists indexed by group position, so children.get(i) holds the events shown under
 * groups.get(i). Group rows are inflated fresh with an open or closed layout. Child rows reuse
 * recycled views through a holder and show the title, the next start date and a thumbnail. A
 * winter flag, read once from resources in the constructor, switches both the date source and the
 * thumbnail getter for every child row, and thumbnails go through a preview loader that the
 * adapter owns and exposes to callers.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.MyApplication;
import de.ellazo.SSApi;
import de.ellazo.objects.Event;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ListViewPreviewLoader;

import java.util.ArrayList;

public class MyExpandableListAdapter extends BaseExpandableListAdapter
{

    /**
     * The outer list needs one entry per group in groups, because getChildrenCount, getChild and
     * getChildView index it directly by group position.
     */
    private ArrayList<ArrayList<Event>> children;
    private ArrayList<String> groups;
    private LayoutInflater mInflater;
    private SSApi ssapi;
    /**
     * Scratch holder that each getChildView call reassigns; it carries no state from one row to
     * the next.
     */
    private ViewHolder holder;
    private ViewHolder2 holder2;
    private ListViewPreviewLoader lvPreviewLoader;
    private boolean winter;

    public MyExpandableListAdapter(Activity activity, ArrayList<String> groups, ArrayList<ArrayList<Event>> children)
    {
        this.groups = groups;
        this.children = children;
        ssapi = SSApi.instance();
        mInflater = LayoutInflater.from(activity);
        lvPreviewLoader = new ListViewPreviewLoader(activity, true);

        // Fixed for the adapter's lifetime, so every child row uses the same date and thumbnail
        // source.
        winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);
    }

    public ListViewPreviewLoader getLvPreviewLoader()
    {
        return lvPreviewLoader;
    }

    public void addChildItem(Event singleE, int groupPosition)
    {
        // Only existing groups receive the item. A position past the last group is ignored
        // without error.
        if (groupPosition < children.size())
        {
            children.get(groupPosition).add(singleE);
        }
    }

    public Event getChild(int groupPosition, int childPosition)
    {
        return children.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are the child positions themselves, so they are unique only within one group.
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final Event event = children.get(groupPosition).get(childPosition);
        // The layout is chosen from isLastChild only when a view is newly inflated; a recycled
        // view keeps the layout it was built with and only has its title, date and image
        // rewritten.
        if (convertView == null)
        {
            if (isLastChild)
            {
                convertView = mInflater.inflate(R.layout.event_child_unten_layout, parent, false);
            }
            else
            {
                convertView = mInflater.inflate(R.layout.event_child_mitte_layout, parent, false);
            }
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.event_child_titel);
            holder.date = (TextView) convertView.findViewById(R.id.event_child_date);
            holder.image = (ImageView) convertView.findViewById(R.id.event_child_image);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(event.getTitle());

        // In winter the placeholder text is shown when the winter date is null or empty; otherwise
        // the raw date passes through ssapi.changeDate before display.
        if (winter)
        {
            String date = event.getNextStartDayWinter();
            if (date == null || date.equals(""))
            {
                holder.date.setText("aktuell kein Termin vorhanden");
            }
            else
            {
                date = ssapi.changeDate(date);
                holder.date.setText(date);
            }
        }
        else
        {
            // Outside winter the placeholder appears when getStartDays is null or the next date
            // is null or empty.
            if (event.getStartDays() != null)
            {
                String date = event.getNextStartDay();
                if (date != null && !date.equals(""))
                {
                    date = ssapi.changeDate(date);
                    holder.date.setText(date);
                }
                else
                {
                    holder.date.setText("aktuell kein Termin vorhanden");
                }
            }
            else
            {
                holder.date.setText("aktuell kein Termin vorhanden");
            }
        }
        // Only a null URL falls back to the bundled default image; an empty string is still handed
        // to the loader.
        String imageUrl;
        if (winter)
        {
            imageUrl = event.getThumbnail();
        }
        else
        {
            imageUrl = event.getThumbnailURL();
        }
        if (imageUrl == null)
        {
            holder.image.setImageResource(R.drawable.tourdefault);
        }
        else
        {
            // The URL is stored as the view's tag before the loader is asked to fill it, so the
            // view records which image it last requested.
            holder.image.setTag(imageUrl);
            lvPreviewLoader.showPreview(imageUrl, holder.image, true);
        }
        return convertView;
    }

    public int getChildrenCount(int groupPosition)
    {
        return children.get(groupPosition).size();
    }

    public String getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    public int getGroupCount()
    {
        return groups.size();
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpansed, View convertView, ViewGroup parent)
    {

        String group = groups.get(groupPosition);
        // A new view is inflated on every call and convertView is ignored, so the header layout
        // always matches the current expansion state.
        holder2 = new ViewHolder2();

        View view;
        if (!isExpansed)
        {
            view = mInflater.inflate(R.layout.event_group_zu, parent, false);
        }
        else
        {
            view = mInflater.inflate(R.layout.event_group_auf, parent, false);
        }

        holder2.title = (TextView) view.findViewById(R.id.event_group_text);
        view.setTag(holder2);

        holder2.title.setText(group);

        return view;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    private static class ViewHolder
    {
        TextView title, date;
        ImageView image;
    }

    private static class ViewHolder2
    {
        TextView title;
    }

}
