/*
 * Feeds one EditTabEntry's list of EditListEntry objects to an Android list view, building each
 * row from the entry's layout resource and wiring its widgets so edits write straight back into
 * entry.value. The tab owns the entries and the per-layout view types, and the adapter only reads
 * them. getView first calls the entry's UpdateView hook, then reuses or inflates a row, stores a
 * ViewHolder in both the row tag and entry.tag, and finally copies the value, enabled state, name
 * and description from the entry into the widgets.
 */
package de.lanleza.hybridlauncher;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class EditListAdapter extends BaseAdapter
{
	/**
	 * Source of both the rows and the view type table; it is set once in the constructor.
	 */
	private EditTabEntry tab;
	
	public EditListAdapter(EditTabEntry t) 
	{
		tab = t;
	}

	@Override 
	public int getItemViewType(int position) 
	{ 
		EditListEntry entry = getItem(position);
	    // The index comes from the ViewType stored for the entry's layout resource, so entries
	    // with the same layout share one recycled row type.
	    return tab.view_types.get(entry.layout_res).GetIndex(); 
	}

	@Override 
	public int getViewTypeCount() 
	{ 
		// One type for each distinct layout resource currently used in the tab.
		return tab.GetViewTypeCount(); 
	}

	@Override
	public int getCount() 
	{
		return tab.entries.size();
	}

	@Override
	public EditListEntry getItem(int position) 
	{
		return tab.entries.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// BaseAdapter's default hasStableIds is false, so plain positions are enough as ids.
		return position;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent)
	{
		final EditListEntry entry = getItem(position);
		
		// A null entry leaves the recycled view as it was.
		if (entry == null)
			return convert_view;
		
		// Subclass hook that runs before the row is filled, and only for rows being shown.
		entry.UpdateView();
		
		ViewHolder holder = null;
		
		if (convert_view != null)
			holder = (ViewHolder) convert_view.getTag();
		
		// A recycled row is kept only if its holder is the one this entry last bound, because the
		// listeners attached below capture a specific entry in their closures; a row built for
		// another entry is inflated afresh.
		if (holder == null || convert_view == null || holder != entry.tag)
		{
			holder = new ViewHolder();
			convert_view = Utilities.InflateLayout(entry.layout_res, parent);
			// Each row layout puts its editable widget under attribute_value, and the entry type
			// decides which class it is cast to.
			final View attribute_value = convert_view.findViewById(R.id.attribute_value);
			
			switch (entry.type)
			{
			case EditListEntry.TYPE_TEXT:
			{	
				final EditText value_edittext = (EditText) attribute_value;
				value_edittext.addTextChangedListener(new TextWatcher() {
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}					
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					// Every edit writes the text into entry.value, including the setText done
					// during binding further down.
					@Override public void afterTextChanged(Editable e) {entry.value = value_edittext.getText().toString();}
	});				
			}
				break;
			case EditListEntry.TYPE_NUMBER:
			{
				final EditText value_edittext = (EditText) attribute_value;
				final Button 	button_add = (Button) convert_view.findViewById(R.id.attribute_add),
							button_sub = (Button) convert_view.findViewById(R.id.attribute_sub);
							
				value_edittext.addTextChangedListener(new TextWatcher() {@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}					
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					// Unparsable text, such as an empty field, is stored as the fallback 0 passed
					// to GetInt.
					@Override public void afterTextChanged(Editable e) {entry.value = Utilities.GetInt(value_edittext.getText().toString(), 0);}
				});
				
				button_add.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						int number = Utilities.GetInt(value_edittext.getText().toString(), 0);
						number++;
						value_edittext.setText(Integer.toString(number));
						entry.value = number;
					}
				});
				
				button_sub.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						int number = Utilities.GetInt(value_edittext.getText().toString(), 0);
						number--;
						// Clamped at zero, so pressing minus on 0 shows 0 again.
						if (number < 0) number = 0; 
						value_edittext.setText(Integer.toString(number));
						entry.value = number;
					}
				});
				
				holder.add = button_add;
				holder.sub = button_sub;
			}
				break;
			case EditListEntry.TYPE_NUMBER_SIGNED:
			{
				final EditText value_edittext = (EditText) attribute_value;
				final Button 	button_add = (Button) convert_view.findViewById(R.id.attribute_add),
							button_sub = (Button) convert_view.findViewById(R.id.attribute_sub);
							
				value_edittext.addTextChangedListener(new TextWatcher() {@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}					
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override public void afterTextChanged(Editable e) {entry.value = Utilities.GetInt(value_edittext.getText().toString(), 0);}
				});

				button_add.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						int number = Utilities.GetInt(value_edittext.getText().toString(), 0);
						number++;
						value_edittext.setText(Integer.toString(number));
						entry.value = number;
					}
				});
					
				button_sub.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						int number = Utilities.GetInt(value_edittext.getText().toString(), 0);
						number--;
						// Unlike the unsigned case there is no lower bound, so 0 goes to -1.
						value_edittext.setText(Integer.toString(number));
						entry.value = number;
					}
				});
						
				holder.add = button_add;
				holder.sub = button_sub;
			}
				break;	
			case EditListEntry.TYPE_CHECKBOX:
			{
				final CheckBox value_checkbox = (CheckBox) attribute_value;
				
				value_checkbox.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The new check state is stored before InternalOnClick runs, so the hook
						// sees the updated value.
						entry.value = value_checkbox.isChecked();
						entry.InternalOnClick();
					}
				});
			}
				break;
			}
			
			// Only the two number types fill add and sub; the binding switch touches those buttons
			// only for those types.
			holder.value = attribute_value;
			holder.name = (TextView) convert_view.findViewById(R.id.attribute_name);
			holder.desc = (TextView) convert_view.findViewById(R.id.attribute_desc);
		}
			
		convert_view.setTag(holder);
		// Marks this holder as bound to this entry, which is the test used above when the row
		// comes back for reuse.
		entry.tag = holder;
		
		if (holder.value != null)
		{
			switch (entry.type)
			{
			case EditListEntry.TYPE_TEXT:
				((EditText) holder.value).setText((String) entry.value);
				((EditText) holder.value).setEnabled(entry.enabled);
				break;
			case EditListEntry.TYPE_NUMBER:
			{
				// A negative stored number is shown as 0, and the setText below fires the
				// TextWatcher, which writes 0 back into the entry.
				int val = (Integer) entry.value;
				if (val < 0)
					val = 0;
				((EditText) holder.value).setText(Integer.toString(val));
				((EditText) holder.value).setEnabled(entry.enabled);
				holder.add.setEnabled(entry.enabled);
				holder.sub.setEnabled(entry.enabled);
			}
				break;
			case EditListEntry.TYPE_NUMBER_SIGNED:
				((EditText) holder.value).setText(Integer.toString((Integer) entry.value));
				((EditText) holder.value).setEnabled(entry.enabled);
				holder.add.setEnabled(entry.enabled);
				holder.sub.setEnabled(entry.enabled);
				break;
			case EditListEntry.TYPE_CHECKBOX:
				((CheckBox) holder.value).setChecked((Boolean) entry.value);
				((CheckBox) holder.value).setEnabled(entry.enabled);
				break;
			// Color and preview rows get no edit listeners in this adapter, and their enabled flag
			// is not applied.
			case EditListEntry.TYPE_COLOR:
				((SingleColorField) holder.value).SetColor((Integer) entry.value);
				break;
			case EditListEntry.TYPE_ITEM_PREVIEW:
			{
				Item item = (Item) entry.value;
				ItemPreview preview = (ItemPreview) holder.value;
				item.RemoveFrom();
				preview.SetItem(item);
			}
				break;
			}
		}
		
		if (holder.name != null)
			holder.name.setText(entry.name);
		
		if (holder.desc != null)
			holder.desc.setText(entry.desc);	
		
		// The entry keeps a reference to the row view it is currently shown in.
		entry.view = convert_view;
		
		return convert_view;
	}
	
	/**
	 * name and desc stay null when a layout lacks those ids, and value holds the attribute_value
	 * widget, whatever its class.
	 */
	protected class ViewHolder //use in tag to avoid to much findview calls
	{
		protected TextView name = null, desc = null;
		protected Button add = null, 
					sub = null;
		protected Object value = null;
	}	
}
