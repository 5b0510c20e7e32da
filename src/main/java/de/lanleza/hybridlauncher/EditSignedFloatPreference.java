/*
 * An EditTextPreference that persists its value as a float rather than a string, with a keyboard
 * that accepts signed decimals. setText parses the text with Utilities.GetFloat, falling back to
 * 0.0, stores the float and keeps the raw text for getText. onSetInitialValue rebuilds the text
 * from the stored float, or takes the default from XML.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class EditSignedFloatPreference extends EditTextPreference
{
	public EditSignedFloatPreference(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
		Init();
	}
		
	public EditSignedFloatPreference(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		Init();
	}
	
	public EditSignedFloatPreference(final Context context)
	{
		super(context);
		Init();
	}
	
	void Init()
	{
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}
	
	/**
	 * The raw text last set, which can differ from the stored float: text that fails to parse is
	 * kept here while the fallback 0.0 is persisted.
	 */
	String m_text;
	@Override
	public String getText() 
	{
		return m_text;
	}

	@Override
	public void setText(String text) 
	{
		persistFloat(Utilities.GetFloat(text, 0.0f));
		m_text = text;
	}	
	
	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) 
	{
		// When restoring, a stored 1.5 comes back as "1.5"; otherwise the default value must be a
		// String.
		setText(restoreValue ? Float.toString(getPersistedFloat(0.0f)) : (String) defaultValue);
	}	
}
