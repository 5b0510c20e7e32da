/*
 * A text preference whose stored value is an int. The edit field accepts only digits. setText
 * persists the int that Utilities.GetInt derives from the text, called with 0 as its fallback
 * argument, and getText returns the unparsed text.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class EditIntegerPreference extends EditTextPreference {
	public EditIntegerPreference(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		Init();
	}
	public EditIntegerPreference(Context context,AttributeSet attrs) {
		super(context,attrs);
		Init();
	}
	public EditIntegerPreference(Context context) {
		super(context);
		Init();
	}
	
	void Init() {
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	String m_text;
	@Override public String getText() { return m_text; }
	
	@Override public void setText(String text) {
		persistInt(Utilities.GetInt(text,0));
		m_text=text;
	}
	
	@Override protected void onSetInitialValue(boolean restoreValue,Object defaultValue) {
		// When restoring, the persisted int defaults to 0; otherwise the declared default must be
		// a String for this cast.
		setText(restoreValue?Integer.toString(getPersistedInt(0)):(String)defaultValue);
	}
}
