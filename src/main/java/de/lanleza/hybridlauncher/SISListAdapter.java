/*
 * Feeds a list with rows built from three parallel arrays of names, icons and values, all indexed
 * by position. The count follows names alone, so icons and values must be at least as long.
 * getItem returns the name.
 */
package de.lanleza.hybridlauncher;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class SISListAdapter extends BaseAdapter
{
   private String[] names = null;
   private Drawable[] icons = null;
   private String[] values = null;

   int view_id;

   public SISListAdapter(int vid, String[] n, Drawable[] i, String[] v)
   {
      view_id = vid;
      names = n;
      icons = i;
      values = v;
   }

   @Override
   public int getCount()
   { return ((names != null)?(names.length):(0)); }

   @Override
   public String getItem(int position)
   { return ((names != null)?(names[position]):(null)); }

   @Override
   public long getItemId(int position)
   { return position; }

   @Override
   public View getView(int position, View convert_view, ViewGroup parent)
   {
      // A recycled row is reused; a new one is inflated from view_id, which must contain the name,
      // icon and value views.
      if(convert_view == null)
      {
         convert_view = Utilities.InflateLayout(view_id);
      }
      TextView name = (TextView)(convert_view.findViewById(R.id.name));
      ImageView icon = (ImageView)(convert_view.findViewById(R.id.icon));
      TextView value = (TextView)(convert_view.findViewById(R.id.value));

      name.setText(names[position]);
      icon.setImageDrawable(icons[position]);
      value.setText(values[position]);

      return convert_view;
   }
}
