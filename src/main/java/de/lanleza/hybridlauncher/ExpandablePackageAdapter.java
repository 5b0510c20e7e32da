/*
 * Shows packages as groups, with each package's activities as children, in an expandable list, and
 * filters them by text on package label or name. UpdateList installs the full list and resets
 * use_list to it. The filter builds a narrowed list on Filter's worker thread, and publishResults
 * swaps it into use_list on the UI thread. All group and child lookups read use_list, and a null
 * list makes the adapter report no groups. Labels found while filtering are cached in label_map,
 * which is the caller's own map, not a copy.
 */
package de.lanleza.hybridlauncher;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandablePackageAdapter extends  BaseExpandableListAdapter implements Filterable
{
    private List<PackageInfo> list = null;
    List<PackageInfo> use_list = null; //for filtering
    /**
     * Maps each package to its display label; GetLabelString fills it on demand.
     */
    HashMap<PackageInfo, String> label_map = null;
    
    /**
     * Layout resources for the group rows and the child rows.
     */
    int view_id_group, view_id_child;
        
    public ExpandablePackageAdapter(int group_view, int child_view)
    {
    	view_id_group = group_view;
    	view_id_child = child_view;
    }
    
    public void UpdateList(List<PackageInfo> lst, HashMap<PackageInfo, String> lmap)
    {
        list = lst;
        use_list = lst;
        // A null map is replaced by an empty one, so the filter can always write into it.
        label_map = lmap != null ? lmap : new HashMap<PackageInfo, String>();
        notifyDataSetChanged();
    }

    Filter filter = new Filter() 
    {
    	// Utilities.RetrieveLabel is called once per package, and later lookups are served from
    	// the cache.
    	public String GetLabelString(PackageInfo in)
    	{
        	String label = null;
        	if (label_map.containsKey(in))
    			label = label_map.get(in);
else
{    			
    			label = Utilities.RetrieveLabel(in);
    			label_map.put(in, label);
}    			
        	return label;
    	}
    	
		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) 
		{
			// Results are ignored until a list has been installed.
			if (list != null)
			{
            	// A result without values restores the full list.
            	if(results.values == null)
            		use_list = list;
            	else 
            		use_list = (List<PackageInfo>) results.values;
            	notifyDataSetChanged();
			}
		}
		
		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) 
		{
			Filter.FilterResults results = null;
			
			if (list != null)
			{
				results = new Filter.FilterResults();
				
				// Both sides are lowercased, so "cam" matches the label "Camera".
				final String constraint_string = constraint.toString().toLowerCase();
				List<PackageInfo> filtered;
				
				// An empty constraint hands back the full list object itself rather than a copy.
				if (constraint.equals(""))
				{
					filtered = list;
				}
				else
				{
					filtered = new ArrayList<PackageInfo>();
			        // A package matches on either its label or its package name.
			        for (final PackageInfo pack : list)
			            if (GetLabelString(pack).toLowerCase().contains(constraint_string) 
			            	|| pack.packageName.toLowerCase().contains(constraint_string)) 
			            	filtered.add(pack);
				}
				    
				results.count = filtered.size();
				results.values = filtered;
				
			}
		    
		    return results;
		}
		
	};
	
	@Override
	public Filter getFilter() 
	{
		return filter;
	}
  
	@Override
	public boolean hasStableIds() 
	{
		// Ids come from each group's index in the full list and from child positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int group_position, int child_position) 
	{
		return true;
	}

	@Override
	public PackageInfo getGroup(int group_position) 
	{
		return (list == null) ? null : use_list.get(group_position);
	}

	@Override
	public int getGroupCount() 
	{
		return (list == null) ? 0 : use_list.size();
	}

	@Override
	public long getGroupId(int group_position) 
	{
		// The package's place in the unfiltered list, so expanded and selected groups stay with
		// their packages while filtering.
		return list.indexOf(getGroup(group_position));
	}

	@Override
	public ActivityInfo getChild(int group_position, int child_position) 
	{
		// Child positions index the package's activities array.
		return (list == null) ? null : use_list.get(group_position).activities[child_position];
	}

	@Override
	public long getChildId(int group_position, int child_position) 
	{
		return child_position;
	}

	@Override
	public int getChildrenCount(int group_position) 
	{
		return (list == null) ? 0 : use_list.get(group_position).activities.length;
	}
	
	 @Override
	    public View getGroupView(int group_position, boolean is_expanded, View convert_view, ViewGroup parent) 
	    {
	        if (list == null)
	            return convert_view;
	        
	        final PackageInfo pack = getGroup(group_position);
	        
	        if (convert_view == null)
	            convert_view = Utilities.InflateLayout(view_id_group, parent);
	            
	        final TextView  app_name = (TextView) convert_view.findViewById(R.id.app_name);
	        final TextView  package_name = (TextView) convert_view.findViewById(R.id.app_package);
	        final ImageView icon_view = (ImageView) convert_view.findViewById(R.id.app_icon);
	     	        
	        // The label is fetched again here rather than read from label_map.
	        app_name.setText(Utilities.RetrieveLabel(pack));
	        package_name.setText(pack.packageName);
	        icon_view.setImageDrawable(Utilities.RetrieveIcon(pack));
	        
	        return convert_view;
	    }

	    @Override
	    public View getChildView(int group_position, int child_position, boolean is_last_child, View convert_view, ViewGroup parent) 
	    {
	        if (list == null)
	            return convert_view;
	        
	        final ActivityInfo ac_info = getChild(group_position, child_position);
	        
	        if (convert_view == null)
	            convert_view = Utilities.InflateLayout(view_id_child);
	            
	        final TextView  app_name = (TextView) convert_view.findViewById(R.id.app_name);
	        final TextView  activity_name = (TextView) convert_view.findViewById(R.id.app_package);
	        final ImageView icon_view = (ImageView) convert_view.findViewById(R.id.app_icon);
	                
	        app_name.setText(Utilities.RetrieveLabel(ac_info));
	        activity_name.setText(ac_info.name);
	        icon_view.setImageDrawable(Utilities.RetrieveIcon(ac_info));
	        
	        return convert_view;
	    }

}
