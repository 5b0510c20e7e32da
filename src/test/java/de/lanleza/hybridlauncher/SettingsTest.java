/*
 * Drives the settings screen as a user would. Open starts the launcher and opens Preferences over
 * it, and Tap walks the preference lists by object, title or key, going into sections through each
 * PreferenceScreen's dialog. Edit, the Launch dialog helpers and the picker choices write values,
 * after which Return saves through the menu and Deliver hands the result to the launcher and
 * resumes it. Tests then read the stored preferences and the launcher's layout fields to see each
 * change arrive, while Wait and ChooseLoaded run the looper until lists that fill on another
 * thread have rows.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test begins with Open; those that check the launcher's layout afterwards end with Return or
 * Deliver, so the launcher has handled the result.
 */
@RunWith( RobolectricTestRunner.class )
public class SettingsTest {

	HybridLauncher launcher;
	Preferences prefs;

	/** The settings screen over the home screen, which pauses (it has resumed after the intro). */
	void Open()
	{
		launcher = Launch.FirstStart( true );
		Launch.controller.pause().resume();
		prefs = Launch.Settings( launcher );
		// The last pause matches the settings screen covering the home screen; Deliver resumes the
		// launcher later.
		Launch.controller.pause();
	}

	/** Menu Save on the settings screen, and back to the launcher. */
	void Return()
	{
		prefs.onOptionsItemSelected( Launch.OptionsMenu( prefs ).findItem( 0 ) );
		Deliver();
	}

	/** The settings screen's result goes back to the launcher, which resumes. */
	void Deliver()
	{
		assertTrue( prefs.isFinishing() );
		// Passes back the result code the settings screen set, with no data intent, as the
		// launcher's onActivityResult receives it.
		shadowOf( launcher ).receiveResult( prefs.getIntent(), shadowOf( prefs ).getResultCode(), null );
		Launch.controller.resume();
		Launch.Idle();
	}

	/** Taps the row of p in list; a section opens its own list, which is returned. */
	static ListView Tap( ListView list, Preference p )
	{
		// Rows are matched by identity, so p must be the very object this list's adapter holds.
		for( int i = 0; i < list.getCount(); i++ )
			if( list.getItemAtPosition( i ) == p )
			{
				list.performItemClick( null, i, i );
				Launch.Idle();
				// Only a PreferenceScreen shows a dialog; other rows give null, so a chain of Taps
				// can go deeper only through sections.
				if( !( p instanceof PreferenceScreen ) ) return null;
				Dialog dialog = ( (PreferenceScreen)p ).getDialog();
				assertTrue( dialog.isShowing() );
				return (ListView)dialog.findViewById( android.R.id.list );
			}
		throw new AssertionError( "no row " + p.getTitle() );
	}

	/** Taps the row titled title in list. */
	static ListView Tap( ListView list, int title )
	{
		for( int i = 0; i < list.getCount(); i++ )
		{
			Object row = list.getItemAtPosition( i );
			// Titles are compared as strings in the list's own context, and the first match wins;
			// rows that are not Preference objects are skipped.
			if( row instanceof Preference && list.getContext().getString( title ).equals( String.valueOf( ( (Preference)row ).getTitle() ) ) )
				return Tap( list, (Preference)row );
		}
		throw new AssertionError( "no row " + list.getContext().getString( title ) );
	}

	ListView Tap( ListView list, String key )
	{
		// The key is looked up on the settings activity, which also searches nested screens, and
		// the object found is then tapped in list.
		return Tap( list, prefs.findPreference( key ) );
	}

	/** Types text into the edit preference key of list and presses OK. */
	void Edit( ListView list, String key, String text )
	{
		Tap( list, key );
		// The tap opened the edit dialog; its EditText gets the value, and OK stores it like a
		// typed entry.
		EditTextPreference p = (EditTextPreference)prefs.findPreference( key );
		p.getEditText().setText( text );
		Launch.Button( (AlertDialog)p.getDialog(), DialogInterface.BUTTON_POSITIVE );
	}

	String Text( int res )
	{
		return prefs.getString( res );
	}

	/** Runs the looper until done, giving threads time: the app lists load on a thread. */
	static void Wait( java.util.function.BooleanSupplier done ) throws InterruptedException
	{
		// At most 300 rounds with 10 ms of sleep, roughly three seconds; when time runs out it
		// returns without failing, and the caller's asserts catch it.
		for( int i = 0; i < 300 && !done.getAsBoolean(); i++ )
		{
			Launch.Idle();
			Thread.sleep( 10 );
		}
	}

	/** Taps the row that fits in the list of the dialog on top, once it has loaded. */
	static void ChooseLoaded( java.util.function.Predicate<Object> fits ) throws InterruptedException
	{
		// This dialog's list uses the app's own R.id.list, not android.R.id.list as preference
		// screens do.
		ListView list = (ListView)ShadowDialog.getLatestDialog().findViewById( R.id.list );
		// The rows load on a thread, so an empty list here means it has not loaded yet.
		Wait( () -> list.getCount() > 0 );
		for( int i = 0; i < list.getCount(); i++ )
			if( fits.test( list.getItemAtPosition( i ) ) )
			{
				list.performItemClick( null, i, i );
				Launch.Idle();
				return;
			}
		throw new AssertionError( "no row fits" );
	}

	@Test
	public void EverySectionOpensAndTheLayoutTakesTheChanges()
	{
		Open();
		ListView root = prefs.getListView();
		int[] sections = { R.string.settings_general_title, R.string.settings_appearance_title, R.string.settings_appdrawer_title,
				R.string.settings_layout_title, R.string.settings_layout_default_title };
		for( int section : sections )
		{
			ListView list = Tap( root, section );
			// Every top-level section must open and show more than one row.
			assertTrue( list.getCount() > 1 );
		}
		ListView appearance = Tap( root, R.string.settings_appearance_title );
		// Tapping a checkbox row flips it: the status bar turns off, the lock turns on and item
		// names turn off, which the asserts below read back.
		Tap( appearance, "appearance_show_status_bar" );
		ListView layout = Tap( root, R.string.settings_layout_title );
		// Layout options sit one level deeper, under category screens inside the layout section.
		Tap( Tap( layout, R.string.settings_layout_category_general_title ), "layout_locked" );
		Tap( Tap( layout, R.string.settings_layout_category_item_title ), "layout_item_name_show" );
		assertTrue( Utilities.ReadPreference( Boolean.class, "layout_locked" ) );
		assertFalse( Utilities.ReadPreference( Boolean.class, "appearance_show_status_bar" ) );

		Return();
		assertEquals( Activity.RESULT_OK, shadowOf( prefs ).getResultCode() );
		assertTrue( launcher.layout.locked );
		assertFalse( launcher.layout.item_name_show );
		// Turning the status bar off reaches the launcher window as FLAG_FULLSCREEN once the
		// result has been delivered.
		assertTrue( ( launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
	}

	@Test
	public void PreferenceClassesWriteTheirKeys()
	{
		Open();
		ListView root = prefs.getListView();
		ListView layout = Tap( root, R.string.settings_layout_title );
		ListView general = Tap( layout, R.string.settings_layout_category_general_title );
		Tap( general, "layout_background_color" );
		// hex_set opens a second dialog for a hex value; its OK must close it first, and then the
		// colour dialog's own OK stores ff336699, read back later as 0xff336699.
		AlertDialog color = ShadowAlertDialog.getLatestAlertDialog();
		Launch.Tap( color.findViewById( R.id.hex_set ) );
		( (EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.hex_edit ) ).setText( "ff336699" );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		Launch.Button( color, DialogInterface.BUTTON_POSITIVE );
		// A negative decimal is typed as text and arrives in the layout as the float -1.5.
		Edit( general, "layout_background_parallax", "-1.5" );
		ListView position = Tap( layout, R.string.settings_layout_category_position_title );
		Tap( position, "layout_border_space" );
		// The number 5 with the spinner's third unit is stored as the string 5dp.
		AlertDialog unit = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)unit.findViewById( R.id.number ) ).setText( "5" );
		( (Spinner)unit.findViewById( R.id.unit ) ).setSelection( 2 );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		ListView items = Tap( layout, R.string.settings_layout_category_item_title );
		Edit( items, "layout_item_name_size", "14" );
		Edit( items, "layout_item_name_shadow_offset_x", "-3" );
		ListView appearance = Tap( root, R.string.settings_appearance_title );
		Edit( appearance, "appearance_wallpaper_parallax_suggested_factor_x", "0.25" );
		Tap( appearance, "appearance_long_click_context_menu" );
		// The third entry of the long-press list is kept as index 2 once OK is pressed.
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 2 );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		// Row 0 of the layout section is built straight from the adapter, and its title must be
		// drawn in 0xffeeeeee.
		View note = layout.getAdapter().getView( 0, null, layout );
		assertEquals( 0xffeeeeee, ( (TextView)note.findViewById( android.R.id.title ) ).getCurrentTextColor() );

		Return();
		// Up to Return the edits above were only stored as preferences; these fields show the
		// launcher applied them from the result.
		assertEquals( 0xff336699, launcher.layout.background_color );
		assertEquals( -1.5f, launcher.layout.background_parallax, 0 );
		assertEquals( "5dp", launcher.layout.border_space_s );
		assertEquals( 14, launcher.layout.item_name_size );
		assertEquals( -3, launcher.layout.item_name_shadow_offset_x );
		assertEquals( .25f, Utilities.ReadPreference( Float.class, "appearance_wallpaper_parallax_suggested_factor_x" ), 0 );
		assertEquals( 2, (int)Utilities.ReadPreference( Integer.class, "appearance_long_click_context_menu" ) );
	}

	@Test
	public void HomePickersTakeEveryChoice() throws Exception
	{
		// apps is created before Open, so the directory chooser can list it.
		File apps = new File( Launch.Home(), "apps" );
		apps.mkdirs();
		Open();
		ListView root = prefs.getListView();
		ListView general = Tap( root, R.string.settings_general_title );
		Tap( general, "general_home_directory" );
		// Choosing apps and pressing OK stores its canonical path and puts that path at the end of
		// the summary.
		Launch.Choose( "apps" );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		assertEquals( apps.getCanonicalPath(), Utilities.ReadPreference( String.class, "general_home_directory" ) );
		assertTrue( String.valueOf( prefs.findPreference( "general_home_directory" ).getSummary() ).endsWith( apps.getCanonicalPath() ) );

		Tap( general, "general_home_once" );
		// App rows load on a thread; ChooseLoaded waits for them and picks the launcher's own
		// activity, which is stored as ./# followed by package and class.
		Launch.Choose( Text( R.string.dialog_choose_entry_app ) );
		ChooseLoaded( row -> ( (ResolveInfo)row ).activityInfo.name.equals( HybridLauncher.class.getName() ) );
		assertEquals( "./#" + prefs.getPackageName() + "/" + HybridLauncher.class.getName(), Utilities.ReadPreference( String.class, "general_home_once" ) );

		Tap( general, "general_home_twice" );
		Launch.Choose( Text( R.string.dialog_choose_entry_action ) );
		// An action is stored as ./! followed by the action name, and the summary ends with the
		// action's label.
		Launch.Choose( Text( R.string.action_appdrawer ) );
		assertEquals( "./!appdrawer", Utilities.ReadPreference( String.class, "general_home_twice" ) );
		assertTrue( String.valueOf( prefs.findPreference( "general_home_twice" ).getSummary() ).endsWith( Text( R.string.action_appdrawer ) ) );

		ListView layout = Tap( Tap( root, R.string.settings_layout_title ), R.string.settings_layout_category_general_title );
		Tap( layout, "layout_home" );
		Launch.Choose( Text( R.string.dialog_choose_entry_directory ) );
		// Pressing OK in the directory chooser at once stores the apps folder for layout_home.
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		assertEquals( apps.getCanonicalPath(), Utilities.ReadPreference( String.class, "layout_home" ) );

		ListView default_layout = Tap( Tap( root, R.string.settings_layout_default_title ), R.string.settings_layout_category_general_title );
		Tap( default_layout, "layout_default_home" );
		Launch.Choose( Text( R.string.dialog_choose_entry_activity ) );
		// The activity picker shows an ExpandableListView as the content's first child, with
		// packages as groups and their activities as children.
		ExpandableListView list = (ExpandableListView)( (ViewGroup)ShadowDialog.getLatestDialog().findViewById( android.R.id.content ) ).getChildAt( 0 );
		ExpandableListAdapter packages = list.getExpandableListAdapter();
		// Groups fill on a thread, so this waits for the first one.
		Wait( () -> packages.getGroupCount() > 0 );
		for( int g = 0; g < packages.getGroupCount(); g++ )
			for( int c = 0; c < packages.getChildrenCount( g ); c++ )
				if( ( (ActivityInfo)packages.getChild( g, c ) ).name.equals( ShellExec.class.getName() ) )
				{
					// The group is expanded first, so that the child has a flat list position that
					// can be clicked.
					list.expandGroup( g );
					int row = list.getFlatListPosition( ExpandableListView.getPackedPositionForChild( g, c ) );
					list.performItemClick( null, row, row );
				}
		Launch.Idle();
		assertEquals( "./#" + prefs.getPackageName() + "/" + ShellExec.class.getName(), Utilities.ReadPreference( String.class, "layout_default_home" ) );
		Tap( default_layout, "layout_default_home" );
		// Choosing none removes the key, so reading it gives null.
		Launch.Choose( Text( R.string.dialog_choose_entry_none ) );
		assertNull( Utilities.ReadPreference( String.class, "layout_default_home" ) );

		Return();
		assertEquals( apps.getCanonicalPath(), launcher.layout.home );
	}

	/** Contacts in each home picker: View, Dial or Message, then the contact picker's answer. */
	@Test
	public void EveryHomePickerTakesAContact()
	{
		Open();
		ListView root = prefs.getListView();
		ListView general = Tap( root, R.string.settings_general_title );
		ListView layout = Tap( Tap( root, R.string.settings_layout_title ), R.string.settings_layout_category_general_title );
		ListView default_layout = Tap( Tap( root, R.string.settings_layout_default_title ), R.string.settings_layout_category_general_title );
		ListView[] lists = { general, general, layout, default_layout };
		String[] keys = { "general_home_once", "general_home_twice", "layout_home", "layout_default_home" };
		// Dial is used twice so that all three contact modes are covered and each of the four
		// pickers gets a contact.
		int[] modes = { R.string.dialog_choose_entry_contact_view, R.string.dialog_choose_entry_contact_dial, R.string.dialog_choose_entry_contact_send_message, R.string.dialog_choose_entry_contact_dial };
		String[] actions = { "contact_view", "contact_dial", "contact_message", "contact_dial" };
		// The contact URI only travels back as the picker's result; the test reads no contact data
		// from it.
		Uri contact = Uri.parse( "content://com.android.contacts/contacts/7" );
		for( int i = 0; i < keys.length; i++ )
		{
			Tap( lists[i], keys[i] );
			Launch.Choose( Text( R.string.dialog_choose_entry_submenu_contacts ) );
			Launch.Choose( Text( modes[i] ) );
			ShadowActivity.IntentForResult pick = shadowOf( prefs ).getNextStartedActivityForResult();
			assertEquals( Intent.ACTION_PICK, pick.intent.getAction() );
			// RESULT_OK with the contact URI completes the choice; the stored path must begin with
			// ./! and the action name, followed by a slash.
			shadowOf( prefs ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( contact ) );
			String path = Utilities.ReadPreference( String.class, keys[i] );
			assertTrue( keys[i] + " " + path, path != null && path.startsWith( "./!" + actions[i] + "/" ) );
		}
	}

	@Test
	public void BackgroundFromFileImageOrNone() throws Exception
	{
		Launch.Home().mkdirs();
		new File( Launch.Home(), "wall.png" ).createNewFile();
		Open();
		ListView root = prefs.getListView();
		ListView layout = Tap( Tap( root, R.string.settings_layout_title ), R.string.settings_layout_category_general_title );
		Tap( layout, "layout_background" );
		// The file choice walks into the home folder by its name; the preference keeps only the
		// relative name, and after Return the layout holds it as a full path under the home
		// folder.
		Launch.Choose( Text( R.string.dialog_choose_entry_file ) );
		Launch.Choose( Launch.Home().getName() );
		Launch.Choose( "wall.png" );
		assertEquals( "wall.png", Utilities.ReadPreference( String.class, "layout_background" ) );

		ListView default_layout = Tap( Tap( root, R.string.settings_layout_default_title ), R.string.settings_layout_category_general_title );
		Tap( default_layout, "layout_default_background" );
		Launch.Choose( Text( R.string.dialog_choose_entry_image ) );
		ShadowActivity.IntentForResult pick = shadowOf( prefs ).getNextStartedActivityForResult();
		// The image choice starts a chooser that wraps ACTION_PICK, and a file URI result is
		// stored as its plain path.
		assertEquals( Intent.ACTION_PICK, pick.intent.<Intent>getParcelableExtra( Intent.EXTRA_INTENT ).getAction() );
		shadowOf( prefs ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( Uri.parse( "file:///sdcard/DCIM/beach.jpg" ) ) );
		assertEquals( "/sdcard/DCIM/beach.jpg", Utilities.ReadPreference( String.class, "layout_default_background" ) );
		Tap( default_layout, "layout_default_background" );
		Launch.Choose( Text( R.string.dialog_choose_entry_none ) );
		assertNull( Utilities.ReadPreference( String.class, "layout_default_background" ) );
		// With nothing chosen, the summary ends with the no-action text.
		assertTrue( String.valueOf( prefs.findPreference( "layout_default_background" ).getSummary() ).endsWith( Text( R.string.no_action ) ) );

		Return();
		assertEquals( new File( Launch.Home(), "wall.png" ).getCanonicalPath(), launcher.layout.background );
	}

	/** Restart asks first; reset clears the data, writes the defaults and restarts the launcher. */
	@Test
	public void RestartAndReset()
	{
		Open();
		// A value other than the default, so that the reset can be seen to clear it.
		Utilities.SavePreference( "general_debug", true );
		ListView root = prefs.getListView();
		Tap( root, "others_restart" );
		// Declining the restart leaves the settings screen open.
		Launch.Button( DialogInterface.BUTTON_NEGATIVE );
		assertFalse( prefs.isFinishing() );
		Tap( root, "others_reset" );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		assertFalse( Utilities.ReadPreference( Boolean.class, "general_debug" ) );
		assertEquals( -1, (int)Utilities.ReadPreference( Integer.class, "hybridlauncher_installed_version" ) );
		assertEquals( HybridLauncher.RESULT_RESTART, shadowOf( prefs ).getResultCode() );

		Deliver();
		// On RESULT_RESTART the launcher schedules an alarm that starts HybridLauncher again, then
		// kills its own process and finishes; Robolectric records the kill without carrying it
		// out.
		AlarmManager alarms = (AlarmManager)launcher.getSystemService( Context.ALARM_SERVICE );
		PendingIntent restart = shadowOf( alarms ).getNextScheduledAlarm().operation;
		assertEquals( HybridLauncher.class.getName(), shadowOf( restart ).getSavedIntent().getComponent().getClassName() );
		assertTrue( ShadowProcess.wasKilled( android.os.Process.myPid() ) );
		assertTrue( launcher.isFinishing() );
	}

	/** Intro opens the intro, licence only shows the licence, buy only opens the store. */
	@Test
	public void IntroLicenceAndBuy()
	{
		Open();
		ListView root = prefs.getListView();
		Tap( root, "others_intro" );
		// These starts are read from the application's record of started activities.
		assertEquals( Intro.class.getName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );
		Tap( root, "others_license" );
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( Text( R.string.license_dialog_title ), shadowOf( licence ).getTitle().toString() );
		// The licence dialog keeps only its neutral button visible, and that button closes it.
		assertEquals( View.GONE, licence.getButton( DialogInterface.BUTTON_POSITIVE ).getVisibility() );
		assertEquals( View.GONE, licence.getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() );
		Launch.Button( DialogInterface.BUTTON_NEUTRAL );
		assertFalse( licence.isShowing() );
		assertEquals( 1, (int)Utilities.ReadPreference( Integer.class, "hybridlauncher_installed_version" ) );
		Tap( root, "others_buy" );
		Intent buy = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, buy.getAction() );
		// Buy names a fixed package id, unlike rate in RateAndAbout, which uses this app's own
		// package name.
		assertEquals( "market://details?id=de.lanleza.hybridlauncher", buy.getDataString() );
		assertFalse( prefs.isFinishing() );
	}

	/** Below version 11 the transparent status bar is off and greyed, the orientation option untouched. */
	@Test
	public void TransparentStatusBarNeedsVersion11()
	{
		Open();
		// UpdateAll reads Utilities.version_int; it is static and outlives this test, so it is set
		// back to SDK_INT before the last asserts.
		Utilities.version_int = 10;
		prefs.UpdateAll();
		CheckBoxPreference transparent = (CheckBoxPreference)prefs.findPreference( "appearance_transparent_status_bar" );
		assertFalse( transparent.isEnabled() );
		assertFalse( transparent.isChecked() );
		assertTrue( prefs.findPreference( "general_advanced_orientation" ).isEnabled() );
		Utilities.version_int = android.os.Build.VERSION.SDK_INT;
		prefs.UpdateAll();
		assertTrue( transparent.isEnabled() );
		assertEquals( Text( R.string.settings_appearance_transparent_status_bar_summary ), transparent.getSummary() );
	}

	/** Without a contacts or gallery app the picker says so and nothing is saved. */
	@Test
	public void PickersWithoutTheirApp()
	{
		Open();
		// checkActivities makes a start fail when no activity resolves the intent, as on a device
		// without contacts or gallery apps.
		shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
		ListView general = Tap( prefs.getListView(), R.string.settings_general_title );
		Tap( general, "general_home_twice" );
		Launch.Choose( Text( R.string.dialog_choose_entry_submenu_contacts ) );
		Launch.Choose( Text( R.string.dialog_choose_entry_contact_view ) );
		assertEquals( Text( R.string.contact_chooser_not_found ), ShadowToast.getTextOfLatestToast() );
		assertNull( Utilities.ReadPreference( String.class, "general_home_twice" ) );
		ListView layout = Tap( Tap( prefs.getListView(), R.string.settings_layout_title ), R.string.settings_layout_category_general_title );
		Tap( layout, "layout_background" );
		Launch.Choose( Text( R.string.dialog_choose_entry_image ) );
		assertEquals( Text( R.string.dialog_no_such_activity ), ShadowToast.getTextOfLatestToast() );
		// No pick request is left behind in request_map.
		assertTrue( prefs.request_map.isEmpty() );
	}
	/** The grid turns snapping off; only the paged drawer style offers a page animation. */
	@Test
	public void GridAndDrawerStyleSwitchTheirDependants()
	{
		Open();
		ListView position = Tap( Tap( prefs.getListView(), R.string.settings_layout_title ), R.string.settings_layout_category_position_title );
		// layout_ims starts disabled and becomes enabled once the grid row is tapped.
		assertFalse( prefs.findPreference( "layout_ims" ).isEnabled() );
		Tap( position, "layout_grid" );
		assertTrue( prefs.findPreference( "layout_ims" ).isEnabled() );
		ListView drawer = Tap( prefs.getListView(), R.string.settings_appdrawer_title );
		Tap( drawer, "appdrawer_style" );
		// Style 0 is stored as the string 0, and with it the pager animation row is disabled.
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		Launch.Idle();
		assertFalse( prefs.findPreference( "appdrawer_pager_animation" ).isEnabled() );
		assertEquals( "0", Utilities.ReadPreference( String.class, "appdrawer_style" ) );
	}
	/** Picking an entry of the long-press list takes it and closes the list, as OK does. */
	@Test
	public void LongPressListPickClosesIt()
	{
		Open();
		Tap( Tap( prefs.getListView(), R.string.settings_appearance_title ), "appearance_long_click_context_menu" );
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking an entry alone stores index 1 and closes the dialog; no OK is needed.
		shadowOf( list ).clickOnItem( 1 );
		Launch.Idle();
		assertFalse( list.isShowing() );
		assertEquals( 1, (int)Utilities.ReadPreference( Integer.class, "appearance_long_click_context_menu" ) );
	}
	/** The social row: rate opens this app's store page, About shows the version and build. */
	@Test
	public void RateAndAbout()
	{
		Open();
		ListView root = prefs.getListView();
		View social = null;
		// The social row's view is built from the adapter, so its buttons can be tapped directly.
		for( int i = 0; i < root.getCount(); i++ )
			if( root.getItemAtPosition( i ) instanceof SocialPreference ) social = root.getAdapter().getView( i, null, root );
		Launch.Tap( social.findViewById( R.id.social_rate ) );
		assertEquals( "market://details?id=" + prefs.getPackageName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getDataString() );
		Launch.Tap( social.findViewById( R.id.social_about ) );
		AboutDialog about = (AboutDialog)ShadowDialog.getLatestDialog();
		String info = ( (TextView)about.findViewById( R.id.info_text ) ).getText().toString();
		// The about text in info_text must carry the version and build; the neutral button then
		// closes the dialog.
		assertTrue( info, info.contains( "Version 1.0 (build 1)" ) );
		Launch.Button( about, DialogInterface.BUTTON_NEUTRAL );
		assertFalse( about.isShowing() );
	}
}
