/*
 * A settings entry that stores one int color. A click opens a ColorDialog seeded with the current
 * color, and only a POSITIVE result saves and persists it. The swatch found in the bound row view,
 * once bound, follows each saved color.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import de.lanleza.hybridlauncher_lite.R;

public class ColorPreference extends Preference {
	public ColorPreference(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	public ColorPreference(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	public ColorPreference(Context context) {
		super(context);
	}
	
	int color=0;
	ColorDialog dialog=null;
	SingleColorField cfield=null;
	@Override public void onClick() {
		dialog=new ColorDialog(getContext(),(String)getTitle(),color,new Callable() {
			// NEGATIVE and CANCEL fall through, so the stored and persisted color stay unchanged.
			@Override public void Call(int resultCode,int c) {
				switch( resultCode ) {
				case ColorDialog.POSITIVE:
					SaveColor(c);
					break;
				}
			}
		});
		dialog.Show();
	}
	void SaveColor(int c) { 
		color=c;
		if( cfield!=null ) cfield.SetColor(color);
		persistInt(color);
	}
	void SetDialogColor() {
		if( dialog!=null ) dialog.SetColor(color);
		if( cfield!=null ) cfield.SetColor(color);
	}
	@Override protected void onSetInitialValue(boolean restoreValue,Object defaultValue) {
		// When restoring, the persisted int is read with 0 as its default; otherwise the declared
		// default must be an Integer for this cast.
		SaveColor(restoreValue?getPersistedInt(0):(Integer)defaultValue);
		SetDialogColor();
	}
	@Override protected void onBindView(View view) {
		super.onBindView(view);
		cfield=(SingleColorField)view.findViewById(R.id.color_field);
		cfield.SetColor(color);
	}
}
