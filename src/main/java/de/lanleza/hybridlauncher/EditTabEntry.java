/*
 * Holds one titled tab of edit entries, the adapter that shows them, and a count of entries for
 * each row layout. Every Add and Remove keeps the entry list, each entry's parent link and the
 * view_types counts in step, then notifies the adapter so the list redraws. The adapter reads
 * view_types for its type count and for each row's type index.
 */
package de.lanleza.hybridlauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class EditTabEntry 
{
	String 	title = "";
	
	List<EditListEntry>	entries;
	EditListAdapter		adapter;
	
	/**
	 * Maps a layout resource id to a ViewType that counts the entries using that layout.
	 */
	LinkedHashMap<Integer, ViewType>	view_types;
	
	EditTabEntry(String t)
	{
		view_types = new LinkedHashMap<Integer, ViewType>();
		// Each single call on the list is synchronized.
		entries = Collections.synchronizedList(new ArrayList<EditListEntry>());
		title = t;
		adapter = new EditListAdapter(this);
	}
	
	EditTabEntry(int t_id)
	{
		this(Utilities.res.getString(t_id));
	}
	
	void Add(EditListEntry entry)
	{
		entries.add(entry);
		entry.SetParent(this);
		AddViewType(entry);
		adapter.notifyDataSetChanged();
	}
	
	void Add(List<EditListEntry> e)
	{
		entries.addAll(e);
		for (EditListEntry entry : e)
		{
			entry.SetParent(this);
			AddViewType(entry);
		}
		adapter.notifyDataSetChanged();
	}
	
	void Remove(EditListEntry entry)
	{
		entries.remove(entry);
		RemoveViewType(entry);
		adapter.notifyDataSetChanged();
	}
	
	void Remove(List<EditListEntry> e)
	{
		entries.removeAll(e);
		for (EditListEntry entry : e)
			RemoveViewType(entry);
		adapter.notifyDataSetChanged();
	}
	
	EditListEntry Get(int index)
	{
		return entries.get(index);
	}
	
	void Update()
	{
		adapter.notifyDataSetChanged();
	}
	
	void AddViewType(EditListEntry entry)
	{
		ViewType type = view_types.get(entry.layout_res);
		if (type == null)
			view_types.put(entry.layout_res, type = new ViewType(this, 0));
		type.count++;
	}
	
	void RemoveViewType(EditListEntry entry)
	{
		ViewType type = view_types.get(entry.layout_res);
		if (type != null)
		{
			type.count--;
			// When the last entry using a layout goes, that layout's type is dropped and
			// GetViewTypeCount shrinks.
			if (type.count == 0)
				view_types.remove(entry.layout_res);
		}
	}

	int GetViewTypeCount()
	{
		return view_types.size();
	}
}
