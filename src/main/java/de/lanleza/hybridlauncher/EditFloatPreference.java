/*
 * A text preference whose stored value is a float. The edit field accepts decimal digits. setText
 * persists the float that Utilities.GetFloat derives from the text, called with 0.0f as its
 * fallback argument, and keeps the raw text for getText.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class EditFloatPreference extends EditTextPreference {
	public EditFloatPreference(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		Init();
	}
	public EditFloatPreference(Context context,AttributeSet attrs) {
		super(context,attrs);
		Init();
	}
	public EditFloatPreference(Context context) {
		super(context);
		Init();
	}
	
	void Init() {
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	String m_text;
	@Override public String getText() { return m_text; }
	
	@Override public void setText(String text) {
		persistFloat(Utilities.GetFloat(text,0.0f));
		m_text=text;
	}
	
	@Override protected void onSetInitialValue(boolean restoreValue,Object defaultValue) {
		// A restored value is shown via Float.toString, so a stored 2 reads back as "2.0"; a
		// non-restored default must be a String.
		setText(restoreValue?Float.toString(getPersistedFloat(0)):(String)defaultValue);
	}
}
