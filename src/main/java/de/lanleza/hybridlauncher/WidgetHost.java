/*
 * Creates a WidgetHostView for each hosted app widget and links it to an Item registered
 * beforehand under the widget id.
 */
package de.lanleza.hybridlauncher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.HashMap;

public class WidgetHost extends AppWidgetHost {

	/**
	 * Maps a widget id to the Item that the next view created for it should belong to.
	 * onCreateView removes the entry once used, so each registration is consumed only once.
	 */
	public HashMap<Integer, Item> parent_map = new HashMap<Integer, Item>();

	public WidgetHost(Context context, int host_id) {
		super(context, host_id);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int widget_id,
			AppWidgetProviderInfo app_widget) {
		WidgetHostView view = new WidgetHostView(context);
		if (parent_map.containsKey(widget_id)) {
			view.SetParent(parent_map.get(widget_id));
			parent_map.remove(widget_id);
		}
		return view;
	}

}
