/*
 * Adds the SimpleClock widget through the launcher's menu, using a shadow widget manager and host,
 * then configures, resizes and deletes it. Further tests check that a cancelled pick or setup
 * releases the allocated id, and that the clock shows the time and sets a repeating alarm. Host
 * records the ids passed to deleteAppWidgetId in a static list that Install clears. AddWidget
 * answers the system picker by hand, Widget finds the layout item for an id, and Popup
 * long-presses a view to reach its popup menu.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;

import de.lanleza.hybridlauncher.widget.SimpleClock;
import de.lanleza.hybridlauncher_lite.R;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadows setting puts Host in place of the default AppWidgetHost shadow for every test in
 * this class.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = WidgetTest.Host.class )
public class WidgetTest {

	/** Released ids are recorded, since Robolectric keeps no widget service. */
	@Implements( AppWidgetHost.class )
	public static class Host extends ShadowAppWidgetHost {
		/**
		 * The list is static and shared across tests; Install clears it, so a test reading it must
		 * call Install first.
		 */
		static final List<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId( int id )
		{
			deleted.add( id );
		}
	}

	/**
	 * The component the picker answers with: SimpleClock in the lite package.
	 */
	static final ComponentName CLOCK = new ComponentName( "de.lanleza.hybridlauncher_lite", SimpleClock.class.getName() );

	static Context App()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The clock provider is installed, with a configure activity of its own. */
	static AppWidgetProviderInfo Install()
	{
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = CLOCK;
		info.providerInfo = new ActivityInfo();
		info.providerInfo.applicationInfo = App().getApplicationInfo();
		info.providerInfo.packageName = App().getPackageName();
		info.providerInfo.name = CLOCK.getClassName();
		// These minimum sizes feed GetWidgetInfoWidth, which gives the widget's first width.
		info.minWidth = 200;
		info.minHeight = 100;
		info.initialLayout = R.layout.widget_simple_clock;
		// With a configure activity, the launcher starts setup after binding; the second test sets
		// this same object's field to null to reach the path without setup.
		info.configure = new ComponentName( App(), "de.lanleza.hybridlauncher.ClockSetup" );
		shadowOf( AppWidgetManager.getInstance( App() ) ).addInstalledProvider( info );
		Host.deleted.clear();
		return info;
	}

	/** Menu Add ▸ Widget; the system's picker answers by binding the id to the clock. */
	static void AddWidget( HybridLauncher launcher, int id, int answer )
	{
		( (ShadowAppWidgetHost)Shadow.extract( Utilities.widget_host ) ).setAppWidgetIdToAllocate( id );
		// Menu item 3 opens the add chooser, where the widget entry is picked; the id preset on
		// the host is carried by the pick intent.
		launcher.onOptionsItemSelected( Launch.OptionsMenu( launcher ).findItem( 3 ) );
		Launch.Choose( App().getString( R.string.dialog_choose_entry_widget ) );
		ShadowActivity.IntentForResult pick = shadowOf( launcher ).getNextStartedActivityForResult();
		assertEquals( AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction() );
		assertEquals( id, pick.intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 ) );
		// Only an OK answer binds the id to the clock; a cancelled pick leaves it unbound.
		if( answer == Activity.RESULT_OK ) shadowOf( AppWidgetManager.getInstance( App() ) ).bindAppWidgetId( id, CLOCK );
		// receiveResult would find the request of an earlier, equal pick intent
		launcher.onActivityResult( pick.requestCode, answer, new Intent().putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, id ) );
		Launch.Idle();
	}

	static Item Widget( HybridLauncher launcher, int id )
	{
		// A linear scan over the layout's items; null means no item has that id, which the tests
		// use to confirm removal.
		for( Item item : launcher.layout.items )
			if( item.widget_id == id ) return item;
		return null;
	}

	/** A long press on view, then the popup entries named entries. */
	static void Popup( View view, String... entries )
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, 10, 10, 0 ) );
		// The real sleep lets the long-press delay pass before the up event, so the popup opens
		// instead of a tap.
		try { Thread.sleep( 600 ); } catch( InterruptedException e ) {}
		Launch.Idle();
		view.dispatchTouchEvent( MotionEvent.obtain( now, now + 600, MotionEvent.ACTION_UP, 10, 10, 0 ) );
		Launch.Idle();
		for( String entry : entries )
			Launch.PopupEntry( entry );
	}

	@Test
	public void AddConfigurePlaceResizeAndDelete()
	{
		AppWidgetProviderInfo info = Install();
		HybridLauncher launcher = Launch.FirstStart( true );
		AddWidget( launcher, 42, Activity.RESULT_OK );
		// After an OK pick, the launcher starts the provider's configure activity for a result.
		ShadowActivity.IntentForResult configure = shadowOf( launcher ).getNextStartedActivityForResult();
		assertEquals( info.configure, configure.intent.getComponent() );
		shadowOf( launcher ).receiveResult( configure.intent, Activity.RESULT_OK, null );
		Launch.Idle();
		Item widget = Widget( launcher, 42 );
		// The item's view is the launcher's WidgetHostView, and its parent field points back to
		// the item.
		assertTrue( widget.widget_view instanceof WidgetHostView );
		assertEquals( widget, widget.widget_view.parent );
		assertEquals( Utilities.GetWidgetInfoWidth( launcher.layout, info ), widget.width );

		// Layout, then size, opens an ItemSize view as the content of a popup window.
		Popup( widget.widget_view, App().getString( R.string.popup_name_layout ), App().getString( R.string.popup_name_layout_size ) );
		ItemSize size = (ItemSize)shadowOf( RuntimeEnvironment.getApplication() ).getLatestPopupWindow().getContentView();
		Launch.Tap( size.findViewById( R.id.chain ) );
		Launch.Tap( size.findViewById( R.id.set ) );
		AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)set.findViewById( R.id.edit_width ) ).setText( "300" );
		( (EditText)set.findViewById( R.id.edit_height ) ).setText( "150" );
		// The width and height are confirmed in the dialog and then in the popup before the item's
		// size is checked.
		Launch.Button( set, DialogInterface.BUTTON_POSITIVE );
		Launch.Tap( size.findViewById( R.id.positive ) );
		assertEquals( 300, widget.width );
		assertEquals( 150, widget.height );

		Popup( widget.widget_view, App().getString( R.string.popup_name_delete ) );
		// Delete asks for confirmation; positive removes the item and passes id 42 to the host's
		// deleteAppWidgetId.
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		assertEquals( null, Widget( launcher, 42 ) );
		assertEquals( 42, (int)Host.deleted.get( 0 ) );
	}
	/** A cancelled pick or setup releases the id; a provider without setup is placed at once. */
	@Test
	public void CancelReleasesTheIdAndNoSetupPlacesAtOnce()
	{
		AppWidgetProviderInfo info = Install();
		HybridLauncher launcher = Launch.FirstStart( true );
		// Id 7 is released after the cancelled pick; id 8 binds, but its setup is cancelled,
		// releasing it too, so deleted reads [7, 8].
		AddWidget( launcher, 7, Activity.RESULT_CANCELED );
		AddWidget( launcher, 8, Activity.RESULT_OK );
		ShadowActivity.IntentForResult configure = shadowOf( launcher ).getNextStartedActivityForResult();
		shadowOf( launcher ).receiveResult( configure.intent, Activity.RESULT_CANCELED, null );
		Launch.Idle();
		assertEquals( java.util.Arrays.asList( 7, 8 ), Host.deleted );
		assertEquals( null, Widget( launcher, 7 ) );
		assertEquals( null, Widget( launcher, 8 ) );

		info.configure = null;
		// With no configure activity, an OK pick places the widget at once, and no activity is
		// started for a result.
		AddWidget( launcher, 9, Activity.RESULT_OK );
		assertEquals( null, shadowOf( launcher ).getNextStartedActivityForResult() );
		assertTrue( Widget( launcher, 9 ).widget_view instanceof WidgetHostView );
	}

	/** The clock shows the time when the system updates it, sets its alarm, and the alarm's broadcast updates it again. */
	@Test
	public void ClockShowsTheTimeAndTicks()
	{
		Launch.FirstStart( true );
		AppWidgetManager manager = AppWidgetManager.getInstance( App() );
		// createWidget allocates an id for the provider and gives back a view built from its
		// layout, which getViewFor returns.
		int id = shadowOf( manager ).createWidget( SimpleClock.class, R.layout.widget_simple_clock );
		TextView clock = shadowOf( manager ).getViewFor( id ).findViewById( R.id.clock_text );
		// The text must be two-digit hours, minutes and seconds joined by colons.
		assertTrue( clock.getText().toString(), clock.getText().toString().matches( "\\d\\d:\\d\\d:\\d\\d" ) );

		AlarmManager alarms = (AlarmManager)App().getSystemService( Context.ALARM_SERVICE );
		ShadowAlarmManager.ScheduledAlarm tick = shadowOf( alarms ).peekNextScheduledAlarm();
		// The alarm uses wall-clock RTC, repeats every 1000 ms, and first fires on a whole second.
		assertEquals( AlarmManager.RTC, tick.type );
		assertEquals( 1000, tick.interval );
		assertEquals( 0, tick.triggerAtTime % 1000 );
		// Clearing the text first shows that the alarm's broadcast wrote it, not the earlier
		// update.
		clock.setText( "" );
		shadowOf( alarms ).fireAlarm( tick );
		Launch.Idle();
		assertTrue( clock.getText().toString(), clock.getText().toString().matches( "\\d\\d:\\d\\d:\\d\\d" ) );
	}
}
