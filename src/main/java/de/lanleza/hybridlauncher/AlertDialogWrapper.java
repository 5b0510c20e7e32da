package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Convenience class that adds an additional setButton-Method that accepts a string-resource to avoid the hassle of retrieving them manually.
 */
public class AlertDialogWrapper extends AlertDialog{

	public AlertDialogWrapper(Context context, int theme) {
		super(context, theme);		
	}
	
	public AlertDialogWrapper(Context context) {
		super(context);		
	}
	
	/**
	 * Overload taking a string resource id, which is resolved through Utilities.res before passing
	 * the text to the standard setButton.
	 */
	public void setButton(int which, int string, DialogInterface.OnClickListener listener){
		String txt=Utilities.res.getString(string);
		setButton(which, txt, listener);		
	}
}
