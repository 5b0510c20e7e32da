/*
 * Base list adapter that shows launcher activities with label, package name and icon, and filters
 * them by a search string. UpdateList sets the full list and a label cache; the filter computes
 * the matching sublist off the UI thread, and publishing swaps it into use_list, which getCount,
 * getItem and getView read. Until UpdateList runs, getCount reports zero and getItem returns null.
 */
package de.lanleza.hybridlauncher;

import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationAdapter extends BaseAdapter implements Filterable
{
	protected List<ResolveInfo> list = null;

	/**
	 * Label cache keyed by activity, shared with the caller of UpdateList and filled lazily by the
	 * filter.
	 */
	HashMap<ResolveInfo, String> label_map = null;
	/**
	 * The rows currently shown: the full list after UpdateList, the filter's result after
	 * publishing.
	 */
	List<ResolveInfo> use_list = null;

	int view_id = 0;

	Filter filter = new Filter()
	{
		// Each label is fetched once through RetrieveLabel and kept in label_map for later passes.
		public String GetLabelString(ResolveInfo info)
		{
			String label;

			if(label_map.containsKey(info))
			{
				label = label_map.get(info);
			}
			else
			{
				label = Utilities.RetrieveLabel(info);
				label_map.put(info, label);
			}

			return label;
		}

		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results)
		{
			if(list != null)
			{
				// With no list loaded, performFiltering returns null results, and this check keeps
				// them from being used.
				use_list = (List<ResolveInfo>)results.values;
				notifyDataSetChanged();
			}
		}

		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint)
		{
			if(list == null)
			{
				return null;
			}

			FilterResults results = new FilterResults();

			ArrayList<ResolveInfo> filtered = new ArrayList<ResolveInfo>();				
			String constraint_string = constraint.toString().toLowerCase();

			for(ResolveInfo app : list)
			{
				// Case-insensitive substring match on label or package name; an empty string
				// matches every app.
				if(GetLabelString(app).toLowerCase().contains(constraint_string) || app.activityInfo.packageName.toLowerCase().contains(constraint_string))
				{
					filtered.add(app);
				}
			}

			results.count = filtered.size();
			results.values = filtered;

			return results;
		}
	};

	public ApplicationAdapter(int _view_id)
	{
		view_id = _view_id;
	}

	public void UpdateList(List<ResolveInfo> _list, HashMap<ResolveInfo, String> _label_map)
	{
		use_list = list = _list;
		// A null map is replaced with an empty one so GetLabelString can always read and fill it.
		label_map = (_label_map == null)?(new HashMap<ResolveInfo, String>()):_label_map;

		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter()
	{
		return filter;
	}

	@Override
	public int getCount()
	{
		return (list == null)?0:use_list.size();
	}

	@Override
	public ResolveInfo getItem(int position)
	{
		return (list == null)?null:use_list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so an id changes whenever a new filter result reorders or shrinks the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent)
	{
		if(list == null)
		{
			return convert_view;
		}

		if(convert_view == null)
		{
			convert_view = Utilities.InflateLayout(view_id);
		}

		ResolveInfo data = use_list.get(position);

		if(data != null)
		{
			TextView app_name = (TextView)(convert_view.findViewById(R.id.app_name));
			TextView package_name = (TextView)(convert_view.findViewById(R.id.app_package));
			ImageView icon_view = (ImageView)(convert_view.findViewById(R.id.app_icon));

			// On failure the row is blanked, so a recycled view does not keep another app's data.
			try
			{
				app_name.setText(Utilities.RetrieveLabel(data));
				package_name.setText(data.activityInfo.packageName);
				icon_view.setImageDrawable(Utilities.RetrieveIcon(data));
			}
			catch(Exception e)
			{
				app_name.setText("");
				package_name.setText("");
				icon_view.setImageDrawable(Utilities.default_activity_icon);
			}
		}

		return convert_view;
	}
};
