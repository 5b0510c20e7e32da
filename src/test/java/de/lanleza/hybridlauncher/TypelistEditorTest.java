/*
 * Installs a fake text viewer, opens the type list editor from the settings screen, and drives its
 * menu and dialogs to add, edit, delete and clear file types. Each type is stored under its name:
 * layout_item_type_<name> holds the app path and layout_item_mime_<name> the mimetype, and
 * Utilities.typelist holds the entries. FillIn works through the type dialog: the name field, then
 * a mimetype chooser, then an app list. The tests check the list count, the stored preferences,
 * and the toasts shown when a name or an app is missing.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.lanleza.hybridlauncher_lite.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class TypelistEditorTest {

	static final ComponentName NOTES = new ComponentName( "com.example.notes", "com.example.notes.Viewer" );
	TypelistEditorActivity editor;

	/** A text viewer is installed; settings ▸ Type list opens the editor. */
	@Before
	public void Open()
	{
		IntentFilter view = new IntentFilter( Intent.ACTION_VIEW );
		view.addCategory( Intent.CATEGORY_DEFAULT );
		// addDataType declares a checked exception; the pattern is fixed, so any failure is
		// rethrown as an AssertionError.
		try { view.addDataType( "text/*" ); } catch( IntentFilter.MalformedMimeTypeException e ) { throw new AssertionError( e ); }
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).addActivityIfNotPresent( NOTES );
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).addIntentFilterForActivity( NOTES, view );
		Preferences prefs = Launch.Settings( Launch.FirstStart( true ) );
		// Tapping the typelist preference starts the editor through an intent, which the next
		// lines take and build into a real activity.
		SettingsTest.Tap( prefs.getListView(), prefs.typelist );
		Intent started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		editor = Robolectric.buildActivity( TypelistEditorActivity.class, started ).setup().get();
		Launch.Idle();
	}

	void Menu( int id )
	{
		// Menu items are looked up by number; these tests use 0 for new, 1 for clear, 2 for help
		// and 3 for close, as their checks show.
		editor.onOptionsItemSelected( Launch.OptionsMenu( editor ).findItem( id ) );
		Launch.Idle();
	}

	/** The type dialog on top: the name, then the app through the app button (a mimetype, then an app). */
	static void FillIn( String name, int mime )
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.name ) ).setText( name );
		Launch.Tap( dialog.findViewById( R.id.app_button ) );
		Launch.Choose( RuntimeEnvironment.getApplication().getString( mime ) );
		// The app list is the first child of the latest dialog's content view; clicking position 0
		// picks the first app, which is NOTES here.
		ListView apps = (ListView)( (ViewGroup)ShadowDialog.getLatestDialog().findViewById( android.R.id.content ) ).getChildAt( 0 );
		apps.performItemClick( null, 0, 0 );
		Launch.Idle();
		// Positive is pressed on the type dialog captured at the start, not on the app chooser
		// above it.
		Launch.Button( dialog, DialogInterface.BUTTON_POSITIVE );
	}

	ListView List()
	{
		return (ListView)editor.findViewById( R.id.list );
	}

	@Test
	public void NewEditDeleteClearAndHelp()
	{
		Menu( 0 );
		FillIn( "txt", R.string.dialog_open_as_text );
		assertEquals( 1, List().getCount() );
		assertEquals( "txt", Utilities.typelist.get( 0 ).name );
		// The stored path has the form "./#" + package + "/" + class, here
		// "./#com.example.notes/com.example.notes.Viewer".
		assertEquals( "./#" + NOTES.getPackageName() + "/" + NOTES.getClassName(), Utilities.ReadPreference( String.class, "layout_item_type_txt" ) );
		assertEquals( "text/*", Utilities.ReadPreference( String.class, "layout_item_mime_txt" ) );

		List().performItemClick( null, 0, 0 );
		// Clicking an entry offers edit as the neutral button and delete as the negative one.
		Launch.Button( DialogInterface.BUTTON_NEUTRAL );
		assertEquals( "txt", ( (EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.name ) ).getText().toString() );
		// Saving the edited type as "log" leaves "txt" stored, so the list grows to two.
		FillIn( "log", R.string.dialog_open_as_text );
		assertEquals( 2, List().getCount() );

		// Position 0 now holds "log", as the null key after the delete shows; "txt" is the one
		// entry left.
		List().performItemClick( null, 0, 0 );
		Launch.Button( DialogInterface.BUTTON_NEGATIVE );
		assertEquals( 1, List().getCount() );
		assertNull( Utilities.ReadPreference( String.class, "layout_item_type_log" ) );

		// Clear, confirmed with positive, removes every type together with its preferences.
		Menu( 1 );
		Launch.Button( DialogInterface.BUTTON_POSITIVE );
		assertEquals( 0, List().getCount() );
		assertNull( Utilities.ReadPreference( String.class, "layout_item_type_txt" ) );

		Menu( 2 );
		assertEquals( editor.getString( R.string.typelist_editor_help_dialog_title ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
		Menu( 3 );
		assertTrue( editor.isFinishing() );
	}
	/** No app, no name, or no app for the mimetype: a toast says why and nothing is saved. */
	@Test
	public void TypesNeedANameAndAnApp()
	{
		Menu( 0 );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.name ) ).setText( "mp3" );
		Launch.Tap( dialog.findViewById( R.id.app_button ) );
		Launch.Choose( editor.getString( R.string.dialog_open_as_audio ) );
		// No installed app handles audio, so the chooser shows a toast and no app is set; saving
		// then gives choose_app_first.
		assertEquals( editor.getString( R.string.no_apps_in_category ), ShadowToast.getTextOfLatestToast() );
		Launch.Button( dialog, DialogInterface.BUTTON_POSITIVE );
		assertEquals( editor.getString( R.string.choose_app_first ), ShadowToast.getTextOfLatestToast() );
		Menu( 0 );
		// An empty name with a valid app is refused with no_type_name; the count of 0 shows
		// neither attempt was saved.
		FillIn( "", R.string.dialog_open_as_text );
		assertEquals( editor.getString( R.string.no_type_name ), ShadowToast.getTextOfLatestToast() );
		assertEquals( 0, List().getCount() );
	}

	/** A type whose app is gone, e.g. uninstalled, opens for editing and is kept until an app is chosen. */
	@Test
	public void EditingATypeWhoseAppIsGone()
	{
		// The type is saved directly with an app that is not installed; UpdateList rebuilds the
		// list so the editor shows it.
		Utilities.SaveType( "odt", "./#com.example.gone/com.example.gone.Viewer", "text/*" );
		editor.UpdateList();
		List().performItemClick( null, 0, 0 );
		Launch.Button( DialogInterface.BUTTON_NEUTRAL );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "odt", ( (EditText)dialog.findViewById( R.id.name ) ).getText().toString() );
		Launch.Button( dialog, DialogInterface.BUTTON_POSITIVE );
		assertEquals( editor.getString( R.string.choose_app_first ), ShadowToast.getTextOfLatestToast() );
		// The failed save leaves the stored path unchanged.
		assertEquals( "./#com.example.gone/com.example.gone.Viewer", Utilities.ReadPreference( String.class, "layout_item_type_odt" ) );
	}
}
