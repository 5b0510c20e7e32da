/*
 * Checks, under Robolectric, what a tap does on each kind of layout item. Start writes a home
 * folder holding a music subfolder, notes.txt and the caller's layout lines, and registers two
 * fake activities with the shadow package manager. It then runs the first start and drains the
 * activities started so far, so each test sees only what its own presses start. The tests press an
 * item's view through Launch.Press and read the intents, dialogs, toasts and preferences that
 * result. A file's type is kept in preferences keyed by its extension, so an untyped file asks for
 * a type and an app, and a typed one goes straight to its app.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping an item: apps start, folders open, actions run, files open with their type's app, widgets ignore it. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ItemTapTest {

	/**
	 * The only activity given a MAIN/LAUNCHER filter; an item whose path names it in the
	 * "./#package/class" form starts it with ACTION_MAIN.
	 */
	static final ComponentName APP = new ComponentName( "com.example.app", "com.example.app.Main" );
	/**
	 * Answers ACTION_VIEW for text/plain and nothing else, so it is the one app that fits
	 * notes.txt and the open-with list in the untyped test has exactly one row.
	 */
	static final ComponentName VIEWER = new ComponentName( "com.example.viewer", "com.example.viewer.View" );

	/** Home holds music/ (whose layout has a "home" action), notes.txt, and the given layout lines; two apps are installed. */
	static HybridLauncher Start( String layout )
	{
		File home = Launch.Home();
		new File( home, "music" ).mkdirs();
		Utilities.WriteToFile( new File( home, "notes.txt" ), "hello" );
		// The general section is written first so the caller's [item] sections follow it; with an
		// empty string the tests still find notes.txt and music by their paths.
		Utilities.WriteToFile( new File( home, ".layout" ), "[general]\ngrid = true\n" + layout );
		// The music folder's own layout holds a single "./!home" action, which the first test taps
		// to get from music back to home.
		Utilities.WriteToFile( new File( home, "music/.layout" ), "[general]\n[item]\nx = 89\ny = 27\npath = ./!home\n" );
		ShadowPackageManager pm = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
		IntentFilter launcher_filter = new IntentFilter( Intent.ACTION_MAIN );
		launcher_filter.addCategory( Intent.CATEGORY_LAUNCHER );
		// The activity is registered before its filter is attached to it; the viewer below follows
		// the same order.
		pm.addActivityIfNotPresent( APP );
		pm.addIntentFilterForActivity( APP, launcher_filter );
		IntentFilter view_filter = new IntentFilter( Intent.ACTION_VIEW );
		view_filter.addCategory( Intent.CATEGORY_DEFAULT );
		// addDataType throws a checked exception for a malformed MIME type, which is rethrown
		// unchecked so Start needs no throws clause.
		try { view_filter.addDataType( "text/plain" ); } catch( IntentFilter.MalformedMimeTypeException e ) { throw new RuntimeException( e ); }
		pm.addActivityIfNotPresent( VIEWER );
		pm.addIntentFilterForActivity( VIEWER, view_filter );
		HybridLauncher launcher = Launch.FirstStart( false );
		while( shadowOf( launcher ).getNextStartedActivity() != null );
		return launcher;
	}

	/**
	 * Wraps Launch.ItemOf so that a missing item fails with its path instead of a
	 * NullPointerException at the caller.
	 */
	static Item Find( HybridLauncher launcher, String path )
	{
		Item item = Launch.ItemOf( launcher.layout, path );
		if( item == null ) throw new AssertionError( "no item " + path );
		return item;
	}

	@Test
	public void AppStartsFolderOpensActionRunsWidgetIgnores() throws Exception
	{
		// Two items: the app at 89,27 and a widget item "./@" with widget_id 5 at 169,27.
		HybridLauncher launcher = Start( "[item]\nx = 89\ny = 27\npath = ./#com.example.app/com.example.app.Main\n[item]\nx = 169\ny = 27\npath = ./@\nwidget_id = 5\n" );
		String home = launcher.layout.path;

		// A press of 0 ms is a plain tap, with down and up at once, well below the 400 ms of a
		// long press.
		Launch.Press( launcher, Find( launcher, "./#com.example.app/com.example.app.Main" ).image, 0 );
		Intent started = shadowOf( launcher ).getNextStartedActivity();
		assertEquals( APP, started.getComponent() );
		assertEquals( Intent.ACTION_MAIN, started.getAction() );

		// The widget is pressed on its widget view; nothing may start and the shown folder must
		// stay home.
		Launch.Press( launcher, Find( launcher, "./@" ).w_view, 0 );
		assertNull( shadowOf( launcher ).getNextStartedActivity() );
		assertEquals( home, launcher.layout.path );

		// Opening a folder loads its layout in the background, so WaitLoaded must run before the
		// path is compared.
		Launch.Press( launcher, Find( launcher, "music" ).image, 0 );
		Launch.WaitLoaded( launcher );
		// Compared as File objects, which drop a trailing separator, so the string form of
		// layout.path does not matter.
		assertEquals( new File( home, "music" ), new File( launcher.layout.path ) );

		// The "./!home" action comes from music/.layout, so it only exists after the folder change
		// above.
		Launch.Press( launcher, Find( launcher, "./!home" ).image, 0 );
		Launch.WaitLoaded( launcher );
		assertEquals( new File( home ), new File( launcher.layout.path ) );
	}

	@Test
	public void TypedFileStartsItsAppWithTheType()
	{
		HybridLauncher launcher = Start( "" );
		// Types are stored per extension: the app's item path and, on the next line, the MIME
		// type, both under the "txt" key.
		Utilities.SavePreference( "layout_item_type_txt", "./#com.example.viewer/com.example.viewer.View" );
		Utilities.SavePreference( "layout_item_mime_txt", "text/plain" );
		Item notes = Find( launcher, "notes.txt" );

		Launch.Press( launcher, notes.image, 0 );
		// The app is started for a result so that its reply can be handed back below.
		ShadowActivity.IntentForResult started = shadowOf( launcher ).getNextStartedActivityForResult();
		assertEquals( VIEWER, started.intent.getComponent() );
		assertEquals( Intent.ACTION_VIEW, started.intent.getAction() );
		assertEquals( "text/plain", started.intent.getType() );
		// The data is the file URI of the tapped item's file.
		assertEquals( Uri.fromFile( notes.GetFile() ), started.intent.getData() );

		// the app's reply, marked as the launcher's, is remembered for this file
		Intent reply = new Intent().putExtra( "SHELLEXEC_EXTRA_FROM_HYBRIDLAUNCHER", true ).putExtra( "SHELLEXEC_EXTRA_AS_ROOT", true );
		// The reply is delivered with RESULT_OK by hand, carrying the two extras the launcher
		// reads.
		shadowOf( launcher ).receiveResult( started.intent, android.app.Activity.RESULT_OK, reply );
		// The key is "layout_item_type_txt_" plus the file's URI plus "_as_root", so the
		// remembered flag belongs to this one file, not to every .txt file.
		assertTrue( Utilities.ReadPreference( Boolean.class, "layout_item_type_txt_" + Uri.fromFile( notes.GetFile() ) + "_as_root" ) );
	}

	@Test
	public void UntypedFileAsksTypeAndAppAndAssignsAsDefault() throws Exception
	{
		HybridLauncher launcher = Start( "" );
		Item notes = Find( launcher, "notes.txt" );

		Launch.Press( launcher, notes.image, 0 );
		// With no type stored for txt, the tap shows the "open as" list first.
		AlertDialog as = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals( launcher.getString( R.string.dialog_open_as_title ), shadowOf( as ).getTitle().toString() );
		shadowOf( as ).clickOnItem( 0 ); // automatic: text/plain

		// The dialog after the type choice lists the fitting apps, with an "as default" checkbox.
		Dialog with = ShadowDialog.getLatestDialog();
		( (CheckBox)with.findViewById( R.id.as_default ) ).setChecked( true );
		ListView apps = (ListView)with.findViewById( R.id.list );
		assertEquals( 1, apps.getAdapter().getCount() );
		// Clicks row 0 with no row view; the list's click listener only needs the position.
		apps.performItemClick( null, 0, 0 );
		// Idle lets the click handler dismiss the dialog and start the app before the checks.
		Launch.Idle();
		assertFalse( with.isShowing() );
		Intent started = shadowOf( launcher ).getNextStartedActivityForResult().intent;
		assertEquals( VIEWER, started.getComponent() );
		assertEquals( "text/plain", started.getType() );
		// With the checkbox set, the choice is stored under the extension key, the same key
		// TypedFileStartsItsAppWithTheType fills by hand.
		assertEquals( "./#com.example.viewer/com.example.viewer.View", Utilities.ReadPreference( String.class, "layout_item_type_txt" ) );

		// now typed: the next tap goes straight to the app
		Launch.Press( launcher, notes.image, 0 );
		assertEquals( VIEWER, shadowOf( launcher ).getNextStartedActivityForResult().intent.getComponent() );
	}

	@Test
	public void NoFittingAppOrAMissingAppIsToldNotStarted()
	{
		// A component that Start never registers, so the launcher cannot resolve it.
		HybridLauncher launcher = Start( "[item]\nx = 89\ny = 27\npath = ./#com.example.gone/com.example.gone.Main\n" );
		Launch.Press( launcher, Find( launcher, "./#com.example.gone/com.example.gone.Main" ).image, 0 );
		// A missing app is reported by a toast instead of an activity start.
		assertEquals( launcher.getString( R.string.dialog_no_such_activity ), ShadowToast.getTextOfLatestToast() );

		Launch.Press( launcher, Find( launcher, "notes.txt" ).image, 0 );
		AlertDialog as = (AlertDialog)ShadowDialog.getLatestDialog();
		// The row is counted from the end of the list, so the test does not depend on how many
		// types come before it.
		shadowOf( as ).clickOnItem( as.getListView().getCount() - 2 ); // video: no app fits
		Launch.Idle();
		assertEquals( launcher.getString( R.string.dialog_no_app ), ShadowToast.getTextOfLatestToast() );
		// After the "no app" toast, no activity may have been started.
		assertNull( shadowOf( launcher ).getNextStartedActivity() );
	}
}
