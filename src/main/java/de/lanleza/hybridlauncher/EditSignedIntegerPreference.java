/*
 * An EditTextPreference that persists its value as an int rather than a string, with a keyboard
 * that accepts signed whole numbers. setText parses the text with Utilities.GetInt, falling back
 * to 0, stores the int and keeps the raw text for getText. onSetInitialValue rebuilds the text
 * from the stored int, or takes the default from XML.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class EditSignedIntegerPreference extends EditTextPreference
{
	public EditSignedIntegerPreference(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
		Init();
	}
	
	public EditSignedIntegerPreference(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		Init();
	}

	public EditSignedIntegerPreference(final Context context)
	{
		super(context);
		Init();
	}
	
	void Init()
	{
		getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * The raw text last set, which can differ from the stored int when parsing falls back to 0.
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
		persistInt(Utilities.GetInt(text, 0));
		m_text = text;
	}	
	
	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) 
	{
		// When restoring, a stored -3 comes back as "-3"; otherwise the default value must be a
		// String.
		setText(restoreValue ? Integer.toString(getPersistedInt(0)) : (String) defaultValue);
	}

}
