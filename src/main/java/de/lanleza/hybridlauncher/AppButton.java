/*
 * A button-styled row for picking an app: it shows an icon, label and package name and, when
 * clicked, first asks for a mime type through Utilities.MimetypeDialog. It then lists the apps
 * that Utilities.GetSuitableApps returns for that type in a dialog. Choosing one calls UpdateApp,
 * which saves that activity's info and mime type and refreshes the three views. GetUniqueKey
 * returns null until an app has been chosen.
 */
package de.lanleza.hybridlauncher;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

import java.util.List;

public class AppButton extends RelativeLayout
{
	ImageView	icon;
	TextView	name;
	TextView	pack;

// SAVED INFO //
	ActivityInfo	ab_info	= null;
	String			ab_pack	= null;
	String			ab_name	= null;
	String			ab_mime	= null;

	public AppButton(Context context)
	{
		super(context);
		Init();
	}


	public AppButton(Context context, AttributeSet attrs)
	{
		// Passing buttonStyle as the default style attribute makes a row inflated from XML look
		// like a standard button.
		super(context, attrs, android.R.attr.buttonStyle);
		Init();
	}


	public AppButton(Context context, AttributeSet attrs, int def_style)
	{
		super(context, attrs, def_style);
		Init();
	}


	void Init()
	{
		Utilities.InflateLayout(getContext(), R.layout.typelist_editor_app_button, this, true);
		setClickable(true);

		icon = (ImageView) findViewById(R.id.app_icon);
		name = (TextView) findViewById(R.id.app_name);
		pack = (TextView) findViewById(R.id.app_package);

		// These placeholder texts stay until UpdateApp runs.
		name.setText(Utilities.res.getString(R.string.no_app_set));
		pack.setText(Utilities.res.getString(R.string.app_choose));

		// Blocking descendant focus lets the whole row take focus and clicks as one unit, not the
		// inner views.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// first: select the mime type
				Utilities.MimetypeDialog(getContext(), R.string.app_choose, null, new Callable()
				{
					@Override
					public void Call(final String mimetype)
					{
						// then show suitable list
						final List<ResolveInfo> resolved_activities = Utilities.GetSuitableApps(null, mimetype);
						// A null list shows a toast instead of the dialog.
						if (resolved_activities == null)
							Utilities.Toast(getContext(), R.string.no_apps_in_category);
						else
						{
							// build layout
							final Dialog dialog = new Dialog(getContext());
							dialog.setTitle(R.string.typelist_editor_choose_app_title);
							final ApplicationAdapter adapter = new ApplicationAdapter(R.layout.dialog_choose_app_list_row);
							adapter.UpdateList(resolved_activities, null);
							final ListView list = new ListView(getContext());
							list.setFastScrollEnabled(true);
							list.setAdapter(adapter);
							list.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									// The click position is used as an index into
									// resolved_activities, so the adapter's rows must keep that
									// list's order.
									ResolveInfo data = resolved_activities.get(position);
									UpdateApp(data, mimetype);
									dialog.dismiss();
								}
							});
							dialog.setContentView(list);
							dialog.show();
						}
					}
				});
			}
		});
	}


	void UpdateApp(ResolveInfo data, String mimetype)
	{
		UpdateApp(data.activityInfo, mimetype);
	}


	/**
	 * Overwrites all four saved fields at once and refreshes the icon, label and package text;
	 * data must not be null.
	 */
	void UpdateApp(ActivityInfo data, String mimetype)
	{
		ab_info = data;
		ab_pack = data.packageName;
		ab_name = data.name;
		ab_mime = mimetype;
		icon.setImageDrawable(Utilities.RetrieveIcon(ab_info));
		name.setText(Utilities.RetrieveLabel(ab_info));
		pack.setText(ab_pack);
	}


	String GetUniqueKey()
	{
		// Null until an app has been chosen, so callers must handle the unset case.
		return (ab_info == null) ? null : Utilities.UniqueKey(ab_info);
	}
}
