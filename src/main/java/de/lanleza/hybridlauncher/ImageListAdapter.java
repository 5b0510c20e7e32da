/*
 * Feeds a list view with rows that pair a text label with an image resource, both taken from two
 * parallel arrays at the same position. Each row comes from the layout resource given to the
 * constructor, which must contain views with the ids name and icon. UpdateList replaces both
 * arrays and notifies observers so the list redraws.
 */
package de.lanleza.hybridlauncher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class ImageListAdapter extends BaseAdapter
{
    private String[] string_list = null;
    private int[] image_ids = null;

    int view_id;

    public ImageListAdapter(int vid)
    {
        view_id = vid;
        string_list = null;
        image_ids = null;
    }

    public ImageListAdapter(int vid, String[] list, int[] img_ids)
    {
        view_id = vid;
        string_list = list;
        image_ids = img_ids;
    }

    public void UpdateList(String[] lst, int[] img_ids)
    {
        string_list = lst;
        image_ids = img_ids;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so an adapter made with the one-argument constructor shows
        // no rows until UpdateList supplies arrays.
        return string_list == null ? 0 : string_list.length;
    }

    @Override
    public String getItem(int position)
    {
        return string_list == null ? null : string_list[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
            convertView = Utilities.InflateLayout(view_id);

        TextView name = (TextView) convertView.findViewById(R.id.name);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

        name.setText(string_list[position]);
        // image_ids is indexed by the same position as string_list, so it needs at least as many
        // entries; getCount looks only at the string array.
        icon.setImageResource(image_ids[position]);

        return convertView;
    }
}
