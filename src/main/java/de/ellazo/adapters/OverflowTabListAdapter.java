/*
 * Lists the tab types for an overflow menu, one row per tab type, each with a title string and an
 * icon chosen by a switch on the type. Rows are recycled through a holder kept in the view's tag.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.fragments.IDetailListFragment.DetailListTabType;
import de.ellazo.outdoor.R;

import java.util.List;

public class OverflowTabListAdapter extends BaseAdapter
{
    /**
     * Kept by reference rather than copied, so changes to the caller's list appear after
     * notifyDataSetChanged.
     */
    private List<DetailListTabType> mOverflowTabs;
    private LayoutInflater mInflater;
    private ViewHolder holder;

    public OverflowTabListAdapter(Activity activity, List<DetailListTabType> overflowTabs)
    {
        mOverflowTabs = overflowTabs;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount()
    {
        return mOverflowTabs.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mOverflowTabs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DetailListTabType tabType = mOverflowTabs.get(position);
        if (convertView == null)
        {
            // Inflated without a parent, so the layout parameters of the item's root element are
            // not applied.
            convertView = mInflater.inflate(R.layout.overflow_tab_list_item, null);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.overflowListItemTitle);
            holder.indicator = (ImageView) convertView.findViewById(R.id.overflowListItemIcon);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // A type with no case keeps the title and icon the view already has; for a recycled view
        // these belong to the row it showed before.
        switch (tabType)
        {
            case ALPHABET:
                holder.title.setText(R.string.Alphabet);
                // The icon is set as the view's background, not as its image source.
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_abc);
                break;
            case MAP:
                holder.title.setText(R.string.Karte);
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_karte);
                break;
            case DISTANCE:
                holder.title.setText(R.string.Entfernung);
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_entfernung);
                break;
            case DURATION:
                holder.title.setText(R.string.Dauer);
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_dauer);
                break;
            case RANKING:
                holder.title.setText(R.string.Qualitaet);
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_rank);
                break;
            case LENGTH:
                holder.title.setText(R.string.Strecke);
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_length);
                break;
            case DIFFICULTY:
                holder.title.setText(R.string.Schwierigkeit);
                holder.indicator.setBackgroundResource(R.drawable.ic_tab_difficulty);
                break;
            default:
                break;
        }

        return convertView;
    }

    private static class ViewHolder
    {
        TextView title;
        ImageView indicator;
    }

}
