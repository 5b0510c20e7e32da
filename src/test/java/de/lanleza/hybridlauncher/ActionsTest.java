/*
 * Robolectric tests that drive the launcher's actions the way a user would, with native graphics
 * so views can draw. Each test first builds a launcher through Start or StartScrollable, which
 * sets the shared static launcher and resets the added counter; every helper below reads that
 * shared field. Items are added by long-pressing the desktop and walking the list dialogs, and
 * each new item is read back as the last entry of layout.items. Results are checked through
 * Robolectric shadows: started services and activities, the latest toast, window flags, popup
 * windows and a fake contacts provider.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of Utilities.ACTION_MAP, added through a long press on the desktop › Add › Action and run from their items. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ActionsTest {

	/**
	 * Shared by every helper and rebuilt per test, so helpers must only be called after Start or
	 * StartScrollable.
	 */
	static HybridLauncher launcher;

	/** The launcher on the home folder, whose desktop holds items for the paths. */
	static void Start( String... paths )
	{
		Launch.Desktop( Launch.Home(), paths );
		// Clearing the started activities leaves only what the test itself triggers for
		// getNextStartedActivity to return.
		launcher = Launch.FirstStart( false );
		shadowOf( launcher ).clearNextStartedActivities();
		// Reset so the first added item of each test lands at x = -100 again.
		added = 0;
	}

	/** Taps the item of path. */
	static void Run( String path )
	{
		Item item = Launch.ItemOf( launcher.layout, path );
		assertNotNull( path, item );
		Launch.Press( item, 0 );
	}

	/** Taps the row with the text of name_res in the list dialog showing. */
	static void Choose( int name_res )
	{
		Launch.Choose( launcher.getString( name_res ) );
	}

	/**
	 * Counts items added through AddItem; its value modulo 3 picks the press position.
	 */
	static int added;

	/** A long press on the empty desktop › Add › the entry (Action or Contact). Each new item goes one place further right. */
	static void AddItem( int entry )
	{
		Workspace desktop = launcher.layout.workspace;
		// The down event uses added before it is incremented and the up event uses the same value
		// through the post-increment, so both touches share one x: added 0 gives -100, 1 gives 0,
		// 2 gives 100, and 3 wraps back to -100.
		Launch.Touch( desktop, MotionEvent.ACTION_DOWN, -100 + 100 * ( added % 3 ), 0, 0 );
		// The condition never holds, so the touch stays down across the full 800 before the up
		// event, timed 800 as well, which makes this a long press instead of a tap.
		Launch.Until( () -> false, 800 );
		Launch.Touch( desktop, MotionEvent.ACTION_UP, -100 + 100 * ( added++ % 3 ), 0, 800 );
		Choose( R.string.context_menu_add );
		Choose( entry );
	}

	/** The action chooser. */
	static void AddAction()
	{
		AddItem( R.string.dialog_choose_entry_action );
	}

	static String Added()
	{
		// Relies on the newest item being appended at the end of layout.items.
		return launcher.layout.items.get( launcher.layout.items.size() - 1 ).path;
	}

	static String Toast()
	{
		// Null while no toast has been shown, which the tests use to check that nothing was
		// reported.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void ChooserListsTheActionsInOrder() throws Exception
	{
		Start();
		AddAction();
		ListView list = Launch.Dialog().getListView();
		int[] names = { R.string.action_appdrawer, R.string.action_screen_off, R.string.action_expand_notification_bar, R.string.action_toggle_notification_bar,
				R.string.action_home, R.string.action_set_scroll, R.string.action_smooth_scroll, R.string.action_invoke_menu, R.string.action_directory_up,
				R.string.action_go_to_directory, R.string.action_macro };
		// Comparing the count first makes an extra or missing entry fail even when the listed
		// names all match.
		assertEquals( names.length, list.getAdapter().getCount() );
		for( int i = 0; i < names.length; i++ )
			assertEquals( launcher.getString( names[i] ), list.getAdapter().getItem( i ) );
		Choose( R.string.action_home );
		// Choosing Home needs no further dialog; it adds the item straight away under the path
		// ./!home.
		assertNotNull( Launch.ItemOf( launcher.layout, "./!home" ) );
	}

	/** A far item makes the desktop scrollable. */
	static void StartScrollable()
	{
		Launch.Home().mkdirs();
		// An item at 900, 1400 lies beyond the first screen, giving the desktop room to scroll to
		// the positions the tests use. Unlike Start, this keeps earlier started activities.
		Utilities.WriteToFile( new File( Launch.Home(), ".layout" ), "[general]\n\n[item]\npath = ./!home\nx = 900\ny = 1400\n" );
		launcher = Launch.FirstStart( false );
		added = 0;
	}

	/** The location dialog's "Enter numbers", with x and y. */
	static void Numbers( String x, String y )
	{
		// The negative button switches the location dialog to number entry; the positive one below
		// confirms the typed x and y.
		Launch.Button( DialogInterface.BUTTON_NEGATIVE );
		( (TextView)Launch.Dialog().findViewById( R.id.edit_loc_x ) ).setText( x );
		( (TextView)Launch.Dialog().findViewById( R.id.edit_loc_y ) ).setText( y );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
	}

	/** Draws a frame, as the screen does while a scroll runs (Robolectric draws none by itself). */
	static boolean Frame()
	{
		launcher.getWindow().getDecorView().draw( new Canvas( Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 ) ) );
		// Returns true so it can be chained with && inside an Until condition, drawing a frame on
		// each check.
		return true;
	}

	static boolean ScrolledTo( int x, int y )
	{
		return launcher.layout.workspace.GetScrollX() == x && launcher.layout.workspace.GetScrollY() == y;
	}

	@Test
	public void ScreenOffAsksThePluginAndShowsItsError()
	{
		Start( "./!screen_off" );
		Run( "./!screen_off" );
		// The request goes out as a service intent aimed at the plugin package, with the action
		// name and a request id as extras.
		Intent service = shadowOf( launcher ).getNextStartedService();
		assertEquals( "de.lanleza.hybridlauncher.plugin", service.getPackage() );
		assertEquals( "screen_off", service.getStringExtra( "hbr_ex_pl_action" ) );
		// The id is echoed back so the launcher can match the reply; result 1 is the case that
		// ends in the error toast asserted next.
		Reply( service.getIntExtra( "hbr_ex_pl_id", -1 ), 1 );
		assertEquals( launcher.getString( R.string.error_screen_off ), Toast() );
	}

	/** A device without the actions plugin: no service starts. */
	@Implements( className = "android.app.ContextImpl" )
	public static class NoPlugin extends ShadowContextImpl
	{
		@Implementation
		protected ComponentName startService( Intent service )
		{
			// Returning null is how startService reports that no matching service exists, which
			// the launcher treats as the plugin being missing.
			return null;
		}
	}

	@Test
	@Config( shadows = NoPlugin.class )
	public void ScreenOffWithoutThePluginOffersIt() throws Exception
	{
		Start( "./!screen_off" );
		Run( "./!screen_off" );
		assertEquals( launcher.getString( R.string.dialog_actions_plugin_missing_message ), shadowOf( Launch.Dialog() ).getMessage() );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		// Confirming the dialog opens the plugin's market page.
		assertEquals( Uri.parse( "market://details?id=de.lanleza.hybridlauncher.plugin" ), shadowOf( launcher ).getNextStartedActivity().getData() );
	}

	/** The plugin's reply to request id. */
	static void Reply( int id, int result )
	{
		launcher.sendBroadcast( new Intent( Utilities.ACTION_PLUGIN_RESULT ).putExtra( "hbr_ex_pl_id", id ).putExtra( "hbr_ex_pl_result", result ) );
		// Lets the broadcast reach its receiver before the caller looks at toasts.
		Launch.Idle();
	}

	@Test
	public void PluginRepliesReachOnlyTheirWaitingCallbackOnce()
	{
		Start( "./!screen_off" );
		Run( "./!screen_off" );
		int id = shadowOf( launcher ).getNextStartedService().getIntExtra( "hbr_ex_pl_id", -1 );
		// An id no request is waiting for must be ignored.
		Reply( id + 1, 1 );
		assertNull( Toast() );
		// Result 0 shows nothing, yet still consumes the waiting callback.
		Reply( id, 0 );
		assertNull( Toast() );
		// So a later failure for the same id no longer reaches it and no toast appears.
		Reply( id, 1 );
		assertNull( Toast() );
	}

	@Test
	public void ExpandNotificationBarOrItsError()
	{
		Start( "./!expand_notification_bar" );
		Run( "./!expand_notification_bar" );
		assertNull( Toast() );
		( (ShadowContextImpl)Shadow.extract( launcher.getBaseContext() ) ).removeSystemService( "statusbar" );
		Run( "./!expand_notification_bar" );
		assertEquals( launcher.getString( R.string.error_expanding_status_bar ), Toast() );
	}

	@Test
	public void ToggleNotificationBarHidesAndShowsTheStatusBar()
	{
		Start( "./!toggle_notification_bar" );
		Run( "./!toggle_notification_bar" );
		assertTrue( ( launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
		// Besides the window flag, the toggle also stores the new state in the
		// appearance_show_status_bar preference.
		assertFalse( Utilities.ReadPreference( Boolean.class, "appearance_show_status_bar" ) );
		Run( "./!toggle_notification_bar" );
		assertEquals( 0, launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}

	@Test
	public void InvokeMenuOpensTheOptionsMenu()
	{
		Start( "./!invoke_menu" );
		ShadowWindowManagerImpl windows = Shadow.extract( launcher.getWindowManager() );
		// Counting windows before the run lets the new menu window be found at index before.
		int before = windows.getViews().size();
		Run( "./!invoke_menu" );
		assertEquals( before + 1, windows.getViews().size() );
		assertTrue( Shows( windows.getViews().get( before ), launcher.getString( R.string.menu_settings ) ) );
	}

	/** Whether v or a view inside it shows text. */
	static boolean Shows( View v, String text )
	{
		// contentEquals compares against any CharSequence, so styled text also matches; groups are
		// searched depth-first.
		if( v instanceof TextView ) return text.contentEquals( ( (TextView)v ).getText() );
		if( v instanceof ViewGroup )
			for( int i = 0; i < ( (ViewGroup)v ).getChildCount(); i++ )
				if( Shows( ( (ViewGroup)v ).getChildAt( i ), text ) ) return true;
		return false;
	}

	static boolean In( File dir )
	{
		// Requires the full load to have finished, and compares absolute files so relative and
		// absolute forms of the same folder match.
		return launcher.layout.loaded_full && new File( launcher.layout.path ).getAbsoluteFile().equals( dir.getAbsoluteFile() );
	}

	@Test
	public void GoToDirectoryDirectoryUpAndHome() throws Exception
	{
		File home = Launch.Home(), sub = new File( home, "sub" );
		// The sub folder gets its own desktop holding Directory Up and Home, so both can be run
		// after moving there.
		Launch.Desktop( sub, "./!directory_up", "./!home" );
		Start();
		AddAction();
		Choose( R.string.action_go_to_directory );
		// The folder chooser lists sub by name; the positive button confirms it as the target.
		Launch.Choose( "sub" );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		String go_to = Added();
		Run( go_to );
		// Moving to a folder is not immediate, so Until is given up to 3000 for In to hold.
		assertTrue( Launch.Until( () -> In( sub ), 3000 ) );
		Run( "./!directory_up" );
		assertTrue( Launch.Until( () -> In( home ), 3000 ) );
		Run( go_to );
		assertTrue( Launch.Until( () -> In( sub ), 3000 ) );
		Run( "./!home" );
		assertTrue( Launch.Until( () -> In( home ), 3000 ) );
	}

	@Test
	public void MacroChainsActionsSetUpThroughItsDialogs() throws Exception
	{
		StartScrollable();
		AddAction();
		Choose( R.string.action_macro );
		// In the macro flow, the positive button leads to the next step's chooser and the negative
		// one finishes the macro, so this macro holds Set Scroll to 30, 40 and then Toggle
		// Notification Bar.
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		Choose( R.string.action_set_scroll );
		Numbers( "30", "40" );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		Choose( R.string.action_toggle_notification_bar );
		Launch.Button( DialogInterface.BUTTON_NEGATIVE );
		String macro = Added();
		assertTrue( macro, macro.startsWith( "./!macro/" ) );
		Run( macro );
		// Running the macro applies both steps in order: the scroll position and the fullscreen
		// flag.
		assertTrue( ScrolledTo( 30, 40 ) );
		assertTrue( ( launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
	}

	@Test
	public void SetScrollByPopupOrByNumbers() throws Exception
	{
		StartScrollable();
		AddAction();
		Choose( R.string.action_set_scroll );
		Numbers( "30", "40" );
		AddAction();
		Choose( R.string.action_set_scroll );
		// The positive button here takes the popup route instead of numbers; the popup's assign
		// button later records the scroll current at that moment.
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		launcher.layout.workspace.SetScroll( 200, 300 );
		assertTrue( ScrolledTo( 200, 300 ) );
		// Tapped after scrolling to 200, 300, so the second item is saved as
		// ./!set_scroll/200/300.
		Launch.Tap( shadowOf( RuntimeEnvironment.getApplication() ).getLatestPopupWindow().getContentView().findViewById( R.id.assign ) );
		// Scrolling back to 0, 0 first makes each following run prove it moved the desktop.
		launcher.layout.workspace.SetScroll( 0, 0 );
		Run( "./!set_scroll/30/40" );
		assertTrue( ScrolledTo( 30, 40 ) );
		Run( "./!set_scroll/200/300" );
		assertTrue( ScrolledTo( 200, 300 ) );
	}

	@Test
	public void SmoothScrollWithItsTimeDialog() throws Exception
	{
		StartScrollable();
		AddAction();
		Choose( R.string.action_smooth_scroll );
		Numbers( "100", "200" );
		( (TextView)Launch.Dialog().findViewById( R.id.time ) ).setText( "300" );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		Run( "./!smooth_scroll/100/200/300" );
		// Smooth scrolling only advances as frames are drawn, so each check draws one before
		// testing the position.
		assertTrue( Launch.Until( () -> Frame() && ScrolledTo( 100, 200 ), 2000 ) );
	}

	/** Contact 7 "Ada" with the number 555 123, contact 9 "Bob" without a number; any other contact is missing. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query( Uri uri, String[] columns, String selection, String[] args, String order )
		{
			MatrixCursor cursor = new MatrixCursor( columns );
			String id = uri.getLastPathSegment();
			// Phone queries match on the selection argument, so only contact 7 has a number; other
			// queries match on the last path segment, where 7 and 9 exist and 8 finds an empty
			// cursor.
			if( uri.equals( ContactsContract.CommonDataKinds.Phone.CONTENT_URI ) ? "7".equals( args[0] ) : "7".equals( id ) || "9".equals( id ) )
				cursor.addRow( new Object[] { columns[0].equals( ContactsContract.CommonDataKinds.Phone.NUMBER ) ? "555 123" : columns[0].equals( ContactsContract.Contacts.DISPLAY_NAME ) ? ( "7".equals( id ) ? "Ada" : "Bob" ) : id } );
			return cursor;
		}

		/**
		 * The remaining operations are not needed by these tests and return neutral values.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType( Uri uri ) { return null; }
		@Override public Uri insert( Uri uri, ContentValues values ) { return null; }
		@Override public int delete( Uri uri, String selection, String[] args ) { return 0; }
		@Override public int update( Uri uri, ContentValues values, String selection, String[] args ) { return 0; }
	}

	/** Add › Contact › view, dial or message (mode 0, 1, 2), and the contacts app picks contact. */
	static void AddContact( int mode, Uri contact )
	{
		AddItem( R.string.dialog_choose_entry_submenu_contacts );
		// Mode indexes the three submenu entries: 0 view, 1 dial, 2 send message.
		Choose( new int[] { R.string.dialog_choose_entry_contact_view, R.string.dialog_choose_entry_contact_dial, R.string.dialog_choose_entry_contact_send_message }[mode] );
		ShadowActivity.IntentForResult pick = shadowOf( launcher ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_PICK, pick.intent.getAction() );
		// Feeds the picked contact back as the result of the pick request, as the contacts app
		// would.
		shadowOf( launcher ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( contact ) );
		Launch.Idle();
	}

	@Test
	public void ContactViewDialAndMessage()
	{
		// Registered under the contacts authority so the launcher's contact queries reach the fake
		// provider.
		Robolectric.setupContentProvider( Contacts.class, ContactsContract.AUTHORITY );
		Start();
		Uri ada = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, "7" );
		// The space in 555 123 is encoded as %20 in the tel and smsto URIs.
		Intent[] expected = { new Intent( Intent.ACTION_VIEW, ada ), new Intent( Intent.ACTION_CALL, Uri.parse( "tel:555%20123" ) ),
				new Intent( Intent.ACTION_SENDTO, Uri.parse( "smsto:555%20123" ) ) };
		for( int mode = 0; mode < 3; mode++ )
		{
			AddContact( mode, ada );
			// The item label comes from the contact's display name.
			assertEquals( "Ada", Launch.ItemOf( launcher.layout, Added() ).text_name.getText().toString() );
			Run( Added() );
			Intent started = shadowOf( launcher ).getNextStartedActivity();
			assertEquals( expected[mode].getAction(), started.getAction() );
			assertEquals( expected[mode].getData(), started.getData() );
		}
	}

	@Test
	public void ContactsMissingOrWithoutNumberEndInTheirErrors()
	{
		Robolectric.setupContentProvider( Contacts.class, ContactsContract.AUTHORITY );
		Start();
		AddContact( 1, Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, "9" ) );
		Run( Added() );
		// Bob exists but has no phone row, so dialing ends in the phone-not-found toast.
		assertEquals( launcher.getString( R.string.contact_phone_not_found ), Toast() );
		AddContact( 0, Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, "8" ) );
		// Contact 8 returns no rows, so the item is labelled with the not-found text and running
		// it shows the contact error.
		assertEquals( launcher.getString( R.string.contact_not_found ), Launch.ItemOf( launcher.layout, Added() ).text_name.getText().toString() );
		Run( Added() );
		assertEquals( launcher.getString( R.string.error_contact ), Toast() );
	}
}
