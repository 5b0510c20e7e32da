/*
 * Describes one editable row of an edit tab: its widget type, row layout, display name and
 * description, current value and enabled flag, plus the holder and view last bound by
 * EditListAdapter. Subclasses hook in through UpdateView, OnClick and InternalOnClick. Click runs
 * OnClick and then InternalOnClick, and when OnClick returns CLICK_UPDATE it asks the parent tab
 * to refresh its list. The parent is set by EditTabEntry when the entry is added.
 */
package de.lanleza.hybridlauncher;

import android.view.View;

public class EditListEntry 
{
	static final int TYPE_NONE = 0;
	static final int TYPE_GENERAL = 1;							
	static final int TYPE_TEXT = 2;						
	static final int TYPE_NUMBER = 3;				
	static final int TYPE_NUMBER_SIGNED = 4;
	static final int TYPE_CHECKBOX = 5;
	static final int TYPE_COLOR = 6;
	static final int TYPE_ITEM_PREVIEW = 7;
	
	/**
	 * Result codes from OnClick; Click acts only on CLICK_UPDATE and hands every code back to its
	 * caller.
	 */
	static final int CLICK_NONE = 0;
	static final int CLICK_DISMISS = 1;
	static final int CLICK_SAVE = 2;
	static final int CLICK_SAVE_DISMISS = 3;
	static final int CLICK_UPDATE = 4;
	
	private EditTabEntry parent = null;
	
	int 	type = TYPE_NONE,
		layout_res = 0;
	
	boolean enabled = true;
	
	String 	name = null,
			name_s = null,
		desc = null,
		desc_s = null;
	
	/**
	 * The class of value must match type for the adapter's casts: String for text, Integer for the
	 * number and color types, Boolean for checkboxes and Item for previews.
	 */
	Object 	value = null,
		tag = null;
	
	View view = null;
	
	private EditListEntry(int _type, int layout, String attribute_name, String attribute_desc, Object attribute_value)
	{
		type 	= _type;
		layout_res 	= layout;
		name 	= attribute_name;
		desc 	= attribute_desc;
		value 	= attribute_value;
		
		// Null texts become empty strings so the adapter can set them on TextViews directly.
		if (name == null)
			name = "";
		if (desc == null)
			desc = "";
		
		// Copies of the initial name and description, kept apart from the editable fields.
		name_s 	= name;
		desc_s 	= desc;
	}
	
	EditListEntry(int _type, int layout, int attribute_name_res, int attribute_desc_res, Object attribute_value)
	{
		// Resource ids are resolved through the shared Utilities.res when the entry is
		// constructed.
		this(_type, layout, Utilities.res.getString(attribute_name_res), Utilities.res.getString(attribute_desc_res), attribute_value);
	}

	void UpdateView() //called when the view is beeing filled (only when visible)
	{
		
	}
	
	int Click()
	{
		int result = OnClick();
		InternalOnClick();
		if (result == CLICK_UPDATE)
			Update();
		return result;
	}
	
	void InternalOnClick()
	{
		
	}
	
	protected int OnClick()
	{
		return CLICK_NONE;
	}
	
	void SetParent(EditTabEntry entry)
	{
		parent = entry;
	}
	
	void Update()
	{
		// An entry not yet added to a tab ignores Update.
		if (parent != null)
			parent.Update();
	}
}
