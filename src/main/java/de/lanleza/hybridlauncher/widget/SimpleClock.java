/*
 * Shows the current time as HH:mm:ss in every instance of this home screen widget and redraws it
 * once per second. Each update builds fresh RemoteViews per instance; when no AlarmManager is
 * stored yet, it also schedules a repeating broadcast. That broadcast comes back through
 * onReceive, which collects all instances of this provider and reruns onUpdate. onDisabled cancels
 * the alarm and clears the stored manager.
 */
package de.lanleza.hybridlauncher.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import de.lanleza.hybridlauncher_lite.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleClock extends AppWidgetProvider {
	private static final String LOGTAG = "SimpleClock";
	private static final String INTENT_SECONDS_UPDATE = "de.lanleza.hybridlauncher.simpleclock.SECONDS_UPDATE";
	private static final int SEC_ALARM_ID = 43;
	private AlarmManager alarm_manager;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager widget_manager, int[] widget_ids) {
		for ( int widget_id : widget_ids ) {	
			widget_manager.updateAppWidget(widget_id, UpdateWidget(context));
		}
		// The null check keeps later updates from rescheduling while the stored manager remains
		// set.
		if ( this.alarm_manager == null ) {
			Log.v( LOGTAG, "initializing clock widget - using AlarmManager.RTC for battery saving in sleep mode" );
			this.alarm_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent sec_intent = new Intent(INTENT_SECONDS_UPDATE);
			PendingIntent sec_pending = PendingIntent.getBroadcast(context, SEC_ALARM_ID, sec_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			long current = System.currentTimeMillis();
			// Integer division drops the milliseconds: for current 12345, 12345/1000 is 12, giving
			// 13000, which is 655 ms away.
			long next_second = 1000+(1000*(current/1000)); // start of the next full second
			Log.v( LOGTAG, "next sec is ["+next_second+"] thats in ["+(next_second-current)+"] millis" );
			// RTC alarms do not wake the device; ticks due while it sleeps are delivered on
			// wake-up.
			this.alarm_manager.setRepeating(AlarmManager.RTC, next_second, 1000, sec_pending);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive handles the standard widget broadcasts; only the seconds tick is handled
		// here.
		if ( intent.getAction().equals(INTENT_SECONDS_UPDATE)) {
			AppWidgetManager widget_manager = AppWidgetManager.getInstance(context);
			this.onUpdate( context, 
					widget_manager, 
					widget_manager.getAppWidgetIds(new ComponentName(context, SimpleClock.class)) 
				);
		}
	}
	
	@Override
	public void onDisabled(Context ctx) {
		super.onDisabled(ctx);
		Log.v( LOGTAG, "disabled clock widget - canceled alarm" );
		if ( this.alarm_manager == null ) {
			this.alarm_manager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);	
		}
		Intent sec_intent = new Intent(INTENT_SECONDS_UPDATE);
		// Same action and request code as in onUpdate, so cancel matches the scheduled alarm.
		PendingIntent sec_pending = PendingIntent.getBroadcast(ctx, SEC_ALARM_ID, sec_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		this.alarm_manager.cancel(sec_pending);
		this.alarm_manager = null;
	}

    RemoteViews UpdateWidget(Context context){
		RemoteViews view = null;
		
		// build the views
		view = new RemoteViews(context.getPackageName(), R.layout.widget_simple_clock);
		
		// HH is the 24-hour clock.
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date();
		view.setTextViewText(R.id.clock_text, df.format(date));

        return view;
    }
}
