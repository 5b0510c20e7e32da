/*
 * Builds the app's about dialog with a title, an icon and a neutral button that only dismisses it,
 * then inflates the about layout as its content. The info text is an HTML string resource whose
 * version and build placeholders are replaced with values from the package manager. Web and email
 * addresses in it are then made clickable. The no-argument constructor takes its context from
 * Utilities, so that context must already be set.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class AboutDialog extends AlertDialog {
	
	/**
	 * Placeholders that must appear in the about_info string resource for the version name and
	 * build code to be filled in.
	 */
	public final static String KEY_VERSION="#!#VERSION#!#";
	public final static String KEY_BUILD="#!#BUILD#!#";
	
	public AboutDialog(){
		this(Utilities.context);
	}
	
	public AboutDialog(Context context){
		super(context);	
		setTitle(R.string.about_title);
		setIcon(R.drawable.about);
		
		setButton(AlertDialog.BUTTON_NEUTRAL, Utilities.res.getString(R.string.about_neutral), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AboutDialog.this.dismiss();
			}
		});
		
		View content=Utilities.InflateLayout(getContext(), R.layout.about);
		TextView info=(TextView)content.findViewById(R.id.info_text);
		TextView legal=(TextView)content.findViewById(R.id.legal_text);
		
		String info_text=Utilities.res.getString(R.string.about_info);
        // Fallbacks shown if the package lookup throws, so the dialog still opens with "error" and
        // -1.
        String version="error"; 
        int build=-1;      
        try {
            PackageInfo pInfo = Utilities.package_manager.getPackageInfo(context.getPackageName(), 0);
            version=pInfo.versionName;
            build=pInfo.versionCode;
        } catch (Exception e) {}     
        
        info_text=info_text.replace(KEY_VERSION, version);
        info_text=info_text.replace(KEY_BUILD, Integer.toString(build));
        info.setText(Html.fromHtml(info_text));
		legal.setText(Utilities.res.getString(R.string.about_legal));
		// The HTML is parsed first so the placeholders are replaced in the raw markup; links get a
		// fixed opaque blue color.
		info.setLinkTextColor(0xff2487e0);
		Linkify.addLinks(info, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		setView(content);
	}
}
