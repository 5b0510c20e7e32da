/*
 * Robolectric tests, and shared helpers, for the popup that a long press on an item shows. Popup
 * reads the newest PopupWindow that Robolectric recorded and treats a hidden one as none. Entries
 * and Choose read the rows under R.id.tracks and match them by shown text, so they need a popup
 * that is showing. PopupOn, Open, Menu, WaitItem, Saved and Slide are also called from the other
 * item tests to bind an item, open folders, use the options menu, wait for the folder watch and
 * read back the saved .layout. The tests cover the shown entries, copy, cut, paste and cancel
 * between folders, delete, and the size, rotation, layer and caption tools.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Long press an item and use its popup: copy, cut, paste, delete, size, rotation, layer and caption. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ItemPopupTest {

	/** The popup that shows. */
	static PopupWindow Popup()
	{
		// The newest popup may already be dismissed, so a popup that is not showing counts as
		// null.
		PopupWindow popup = shadowOf( RuntimeEnvironment.getApplication() ).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** The names of the popup's entries, "" for a divider. */
	static List<String> Entries()
	{
		// Each child of tracks is one row; a row without a name TextView is a divider.
		ViewGroup tracks = (ViewGroup)Popup().getContentView().findViewById( R.id.tracks );
		List<String> names = new ArrayList<String>();
		for( int i = 0; i < tracks.getChildCount(); i++ )
		{
			TextView name = (TextView)tracks.getChildAt( i ).findViewById( R.id.name );
			names.add( name == null ? "" : name.getText().toString() );
		}
		return names;
	}

	/** Taps the popup entry with that name. */
	static void Choose( HybridLauncher launcher, int name )
	{
		ViewGroup tracks = (ViewGroup)Popup().getContentView().findViewById( R.id.tracks );
		// The index in Entries equals the child index, because both walk tracks in the same order.
		int i = Entries().indexOf( launcher.getString( name ) );
		// The message names the entry that is missing.
		assertTrue( launcher.getString( name ), i >= 0 );
		tracks.getChildAt( i ).performClick();
		Launch.Idle();
	}

	static List<String> Names( HybridLauncher launcher, int... names )
	{
		List<String> ret = new ArrayList<String>();
		// A 0 stands for a divider, to match the "" that Entries gives.
		for( int n : names ) ret.add( n == 0 ? "" : launcher.getString( n ) );
		return ret;
	}

	@Test
	public void LongPressVibratesAndShowsTheListsThatFit() throws Exception
	{
		// Adds an app item at (89, 27) next to the default items.
		HybridLauncher launcher = ItemTapTest.Start( "[item]\nx = 89\ny = 27\npath = ./#com.example.app/com.example.app.Main\n" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		Launch.Hold( launcher, notes.image, () -> Popup() != null );
		// The held item becomes the bound item.
		assertSame( notes, launcher.layout.item_bind );
		// The long press vibrates for 20 ms.
		assertEquals( 20, shadowOf( (Vibrator)launcher.getSystemService( android.content.Context.VIBRATOR_SERVICE ) ).getMilliseconds() );
		// A file item lists Copy, Cut, Delete, a divider, Layout and Edit, without App info.
		assertEquals( Names( launcher, R.string.popup_name_copy, R.string.popup_name_cut, R.string.popup_name_delete, 0, R.string.popup_name_layout, R.string.popup_name_edit ), Entries() );

		// Each submenu opens in place, and its first back entry returns one level up.
		Choose( launcher, R.string.popup_name_layout );
		assertEquals( Names( launcher, R.string.popup_name_layout_back, R.string.popup_name_layout_size, R.string.popup_name_layout_rotate, R.string.popup_name_layout_layer, R.string.popup_name_layout_caption ), Entries() );
		Choose( launcher, R.string.popup_name_layout_layer );
		assertEquals( Names( launcher, R.string.popup_name_layout_layer_back, R.string.popup_name_layout_layer_top, R.string.popup_name_layout_layer_up, R.string.popup_name_layout_layer_down, R.string.popup_name_layout_layer_bottom ), Entries() );
		Choose( launcher, R.string.popup_name_layout_layer_back );
		assertEquals( launcher.getString( R.string.popup_name_layout_back ), Entries().get( 0 ) );
		Choose( launcher, R.string.popup_name_layout_back );
		assertEquals( launcher.getString( R.string.popup_name_copy ), Entries().get( 0 ) );

		// a tap on the desktop lets go; an app item's list also has App info
		Launch.Press( launcher, launcher.layout.workspace, 0 );
		assertNull( launcher.layout.item_bind );
		assertNull( Popup() );
		Launch.Hold( launcher, ItemTapTest.Find( launcher, "./#com.example.app/com.example.app.Main" ).image, () -> Popup() != null );
		// An app item gets App info between the divider and Layout.
		assertEquals( Names( launcher, R.string.popup_name_copy, R.string.popup_name_cut, R.string.popup_name_delete, 0, R.string.popup_name_appinfo, R.string.popup_name_layout, R.string.popup_name_edit ), Entries() );
	}

	/** Chooses the options menu entry with that title, from the menu the launcher built. */
	static void Menu( HybridLauncher launcher, int title )
	{
		// Searches the built menu by title and calls onOptionsItemSelected directly.
		android.view.Menu menu = Launch.OptionsMenu( launcher );
		for( int i = 0; i < menu.size(); i++ )
			if( launcher.getString( title ).equals( menu.getItem( i ).getTitle().toString() ) )
			{
				launcher.onOptionsItemSelected( menu.getItem( i ) );
				Launch.Idle();
				return;
			}
		// Fails the test with the title that was not found.
		throw new AssertionError( "no menu entry " + launcher.getString( title ) );
	}

	/** Long presses the item with that path and chooses a popup entry. */
	static void PopupOn( HybridLauncher launcher, String path, int entry )
	{
		// Holds until the popup shows, then taps the entry.
		Launch.Hold( launcher, ItemTapTest.Find( launcher, path ).image, () -> Popup() != null );
		Choose( launcher, entry );
	}

	/** Taps an item that opens a folder and waits for it to load. */
	static void Open( HybridLauncher launcher, String path )
	{
		// A plain tap, then a wait until the opened folder has loaded.
		Launch.Press( launcher, ItemTapTest.Find( launcher, path ).image, 0 );
		Launch.WaitLoaded( launcher );
	}

	/** Waits for the folder watch to show an item for a new file. */
	static Item WaitItem( HybridLauncher launcher, String path )
	{
		// Polls for up to 3000 ms, because the item shows only once the folder watch reacts; it
		// fails with the path otherwise.
		assertTrue( "no item " + path, Launch.Until( () -> Launch.ItemOf( launcher.layout, path ) != null, 3000 ) );
		return Launch.ItemOf( launcher.layout, path );
	}

	@Test
	public void CutCopyAndPasteIntoAnotherFolder() throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		Utilities.WriteToFile( new File( home, "todo.txt" ), "todo" );
		HybridLauncher launcher = ItemTapTest.Start( "" );

		PopupOn( launcher, "notes.txt", R.string.popup_name_cut );
		// A cut only marks the item and shows a toast; nothing moves until the paste.
		assertEquals( launcher.getString( R.string.item_operation_cut ), ShadowToast.getTextOfLatestToast() );
		Open( launcher, "music" );
		Menu( launcher, R.string.menu_paste );
		WaitItem( launcher, "notes.txt" );
		// The paste into music moved the file, so the source is gone.
		assertFalse( new File( home, "notes.txt" ).exists() );

		// a copy after the cut leaves its source
		Open( launcher, "./!home" );
		PopupOn( launcher, "todo.txt", R.string.popup_name_copy );
		Open( launcher, "music" );
		Menu( launcher, R.string.menu_paste );
		WaitItem( launcher, "todo.txt" );
		// A copy keeps its source.
		assertTrue( new File( home, "todo.txt" ).exists() );

		// the target exists: save as "copy of"
		Open( launcher, "./!home" );
		PopupOn( launcher, "todo.txt", R.string.popup_name_copy );
		Open( launcher, "music" );
		Menu( launcher, R.string.menu_paste );
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_NEGATIVE );
		WaitItem( launcher, "copy of todo.txt" );
	}

	@Test
	public void ReplaceOverwritesAndCancelDropsTheOperation() throws Exception
	{
		File home = Launch.Home();
		new File( home, "music" ).mkdirs();
		// A file of the same name is already in music, with the content "old".
		Utilities.WriteToFile( new File( home, "music/notes.txt" ), "old" );
		HybridLauncher launcher = ItemTapTest.Start( "" );

		PopupOn( launcher, "notes.txt", R.string.popup_name_copy );
		Open( launcher, "music" );
		Menu( launcher, R.string.menu_paste );
		// The positive answer replaces the file, which then holds the source's text.
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_POSITIVE );
		assertEquals( "hello", new String( Utilities.ReadFile( new File( home, "music/notes.txt" ) ) ) );

		Open( launcher, "./!home" );
		PopupOn( launcher, "notes.txt", R.string.popup_name_cut );
		// Cancel in the menu drops the pending cut.
		Menu( launcher, R.string.menu_cancel );
		assertEquals( launcher.getString( R.string.item_operation_canceled ), ShadowToast.getTextOfLatestToast() );
		assertNull( launcher.layout.operation_item );
		Open( launcher, "music" );
		Menu( launcher, R.string.menu_paste );
		// The paste after the cancel leaves notes.txt in the home folder.
		assertTrue( new File( home, "notes.txt" ).exists() );
	}

	/** The text of the folder's .layout as saved. */
	static String Saved( HybridLauncher launcher )
	{
		// Reads the .layout of the folder the launcher currently shows.
		return new String( Utilities.ReadFile( new File( launcher.layout.path, ".layout" ) ) );
	}

	/** Lets go of a seek bar at the place of that progress, as a tap on it does. */
	static void Slide( android.widget.SeekBar bar, int progress )
	{
		// Maps the progress onto the track between the paddings; for example, a width of 300,
		// paddings of 15, a max of 540 and a progress of 270 give 15 + 270 × 270 / 540 = 150.
		float x = bar.getPaddingLeft() + ( bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() ) * progress / (float)bar.getMax();
		long t = android.os.SystemClock.uptimeMillis();
		// Only an up event is sent, at the bar's vertical middle.
		bar.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0 ) );
		Launch.Idle();
	}

	@Test
	public void DeleteAsksThenDeletesTheFileOrOnlyTheItem() throws Exception
	{
		File home = Launch.Home();
		new File( home, "music" ).mkdirs();
		new File( home, "old" ).mkdirs();
		new File( home, "music/song.mp3" ).createNewFile();
		new File( home, "old/letter.txt" ).createNewFile();
		// Adds an app item so that App info can be tried at the end.
		HybridLauncher launcher = ItemTapTest.Start( "[item]\nx = 89\ny = 27\npath = ./#com.example.app/com.example.app.Main\n" );

		PopupOn( launcher, "notes.txt", R.string.popup_name_delete );
		// Deleting a file asks with the file message, and a positive answer deletes the file and
		// its entry.
		assertEquals( launcher.getString( R.string.item_delete_message_file ), shadowOf( Launch.Dialog() ).getMessage().toString() );
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_POSITIVE );
		assertFalse( new File( home, "notes.txt" ).exists() );
		assertFalse( Saved( launcher ).contains( "notes.txt" ) );

		PopupOn( launcher, "music", R.string.popup_name_delete );
		// For a folder, the neutral button removes only the item and keeps the folder's contents.
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_NEUTRAL );
		assertTrue( new File( home, "music/song.mp3" ).exists() );
		assertFalse( Saved( launcher ).contains( "music" ) );

		// without asking, a folder goes with all it holds
		Utilities.SavePreference( "general_ask_delete", false );
		PopupOn( launcher, "old", R.string.popup_name_delete );
		assertFalse( new File( home, "old" ).exists() );

		PopupOn( launcher, "./#com.example.app/com.example.app.Main", R.string.popup_name_appinfo );
		android.content.Intent info = shadowOf( launcher ).getNextStartedActivity();
		assertEquals( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction() );
		assertEquals( "package:com.example.app", info.getDataString() );
		// Choosing App info also unbinds the item.
		assertNull( launcher.layout.item_bind );
	}

	@Test
	public void SizeBarsChainSetNumbersResetAndApply() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		// The default size, for the chain, reset and default checks below.
		int w = notes.width, h = notes.height;
		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_size );
		View size = Popup().getContentView();

		// chained: the height follows the width
		android.widget.SeekBar bar_width = (android.widget.SeekBar)size.findViewById( R.id.bar_width );
		// Sliding the width to 2w with the chain on doubles the height too; for example, 64 by 48
		// shows 128 by 96.
		Slide( bar_width, 2 * w );
		assertEquals( "" + 2 * w, ( (TextView)size.findViewById( R.id.text_width ) ).getText().toString() );
		assertEquals( "" + 2 * h, ( (TextView)size.findViewById( R.id.text_height ) ).getText().toString() );
		// unchained, the numbers dialog sets each side
		size.findViewById( R.id.chain ).performClick();
		size.findViewById( R.id.set ).performClick();
		Launch.Idle();
		AlertDialog set = Launch.Dialog();
		( (android.widget.EditText)set.findViewById( R.id.edit_width ) ).setText( "50" );
		( (android.widget.EditText)set.findViewById( R.id.edit_height ) ).setText( "40" );
		Launch.Button( set, DialogInterface.BUTTON_POSITIVE );
		assertEquals( "40", ( (TextView)size.findViewById( R.id.text_height ) ).getText().toString() );
		size.findViewById( R.id.reset ).performClick();
		assertEquals( "" + h, ( (TextView)size.findViewById( R.id.text_height ) ).getText().toString() );
		// The popup shows changes before they are applied, so the item still has its old width.
		assertEquals( w, notes.width ); // nothing applied yet

		VerticalSeekBar bar_height = (VerticalSeekBar)size.findViewById( R.id.bar_height );
		long t = android.os.SystemClock.uptimeMillis();
		// The vertical bar counts up from its bottom and uses its left and right paddings along
		// its height; for example, a height of 300, paddings of 15 and a max of 540 put 30 at 300
		// − 15 − 270 × 30 / 540 = 270.
		bar_height.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t, android.view.MotionEvent.ACTION_UP, 1, bar_height.getHeight() - bar_height.getPaddingLeft() - ( bar_height.getHeight() - bar_height.getPaddingLeft() - bar_height.getPaddingRight() ) * 30f / bar_height.getMax(), 0 ) );
		// The positive button applies only the height of 30 and closes the popup.
		size.findViewById( R.id.positive ).performClick();
		Launch.Idle();
		assertNull( Popup() );
		assertEquals( 30, notes.height );
		assertEquals( w, notes.width );
		assertTrue( Saved( launcher ).contains( "height       = 30" ) );

		// the popup's Reset goes back to the default size
		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_size );
		// The popup's neutral button restores the default width and height.
		Popup().getContentView().findViewById( R.id.neutral ).performClick();
		Launch.Idle();
		assertEquals( h, notes.height );
		assertEquals( w, notes.width );
	}

	@Test
	public void RotationSnapsUnlessFreeAndAppliesOrResets() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_rotate );
		AlertDialog dialog = Launch.Dialog();
		android.widget.SeekBar bar = (android.widget.SeekBar)dialog.findViewById( R.id.bar_rotation );
		TextView text = (TextView)dialog.findViewById( R.id.text_rotation );

		// The bar holds 4 steps per degree offset by 180, so (180 + 50) × 4 is 50 degrees; without
		// free rotation it snaps to 45.
		Slide( bar, ( 180 + 50 ) * 4 );
		assertEquals( "45.0", text.getText().toString() );
		( (android.widget.CheckBox)dialog.findViewById( R.id.free_rotation ) ).setChecked( true );
		// With free rotation, (180 − 50) × 4 gives about −50.
		Slide( bar, ( 180 - 50 ) * 4 );
		assertEquals( -50f, Float.parseFloat( text.getText().toString() ), 1 );
		dialog.findViewById( R.id.set ).performClick();
		Launch.Idle();
		( (android.widget.EditText)Launch.Dialog().findViewById( R.id.edit_rotation ) ).setText( "100" );
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_POSITIVE );
		// The numbers dialog sets the dialog's value to 100 while the item still has rotation 0.
		assertEquals( "100.0", text.getText().toString() );
		assertEquals( 0f, notes.rotation, 0 );
		// OK applies the rotation to the field and the image, and the value is saved.
		Launch.Button( dialog, DialogInterface.BUTTON_POSITIVE );
		assertEquals( 100f, notes.rotation, 0 );
		assertEquals( 100f, notes.image.getRotation(), 0 );
		assertTrue( Saved( launcher ).contains( "rotation     = 100.0" ) );

		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_rotate );
		// The neutral button resets the rotation to 0.
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_NEUTRAL );
		assertEquals( 0f, notes.rotation, 0 );
	}

	@Test
	public void RotationBeyondAHalfTurnShowsOnTheBar() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_rotate );
		AlertDialog dialog = Launch.Dialog();
		dialog.findViewById( R.id.set ).performClick();
		Launch.Idle();
		( (android.widget.EditText)Launch.Dialog().findViewById( R.id.edit_rotation ) ).setText( "270" );
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_POSITIVE );
		// 270 degrees shows on the bar as −90, at progress (180 − 90) × 4 = 360.
		assertEquals( ( 180 - 90 ) * 4, ( (android.widget.SeekBar)dialog.findViewById( R.id.bar_rotation ) ).getProgress() );
	}

	@Test
	public void LayerOrderAndCaption() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" ), music = ItemTapTest.Find( launcher, "music" );
		ViewGroup workspace = launcher.layout.workspace;

		PopupOn( launcher, "music", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_layer );
		Choose( launcher, R.string.popup_name_layout_layer_top );
		// Top puts music's view after notes' view in the workspace and gives it the higher
		// z_position.
		assertTrue( workspace.indexOfChild( music.image ) > workspace.indexOfChild( notes.image ) );
		assertTrue( music.z_position > notes.z_position );
		// Each of the next moves is checked only against notes' view.
		Choose( launcher, R.string.popup_name_layout_layer_down );
		assertTrue( workspace.indexOfChild( music.image ) < workspace.indexOfChild( notes.image ) );
		Choose( launcher, R.string.popup_name_layout_layer_up );
		assertTrue( workspace.indexOfChild( music.image ) > workspace.indexOfChild( notes.image ) );
		Choose( launcher, R.string.popup_name_layout_layer_bottom );
		assertTrue( workspace.indexOfChild( music.image ) < workspace.indexOfChild( notes.image ) );
		Launch.Press( launcher, workspace, 0 ); // lets go: saved
		// The saved z_position must match music's final value.
		assertTrue( Saved( launcher ).contains( "z_position   = " + music.z_position ) );

		// caption: rename, then back to the default name
		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_caption );
		( (android.widget.EditText)Launch.Dialog().findViewById( R.id.name ) ).setText( "Shopping" );
		// The new caption shows at once and is saved.
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_POSITIVE );
		assertEquals( "Shopping", notes.text_name.getText().toString() );
		assertTrue( Saved( launcher ).contains( "Shopping" ) );
		PopupOn( launcher, "notes.txt", R.string.popup_name_layout );
		Choose( launcher, R.string.popup_name_layout_caption );
		// The neutral button returns to the default name and removes the caption from the saved
		// text.
		Launch.Button( Launch.Dialog(), DialogInterface.BUTTON_NEUTRAL );
		assertEquals( "notes.txt", notes.text_name.getText().toString() );
		assertFalse( Saved( launcher ).contains( "Shopping" ) );
	}
}
