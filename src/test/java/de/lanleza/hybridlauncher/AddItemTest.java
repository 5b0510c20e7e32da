/*
 * Robolectric tests that add items to the desktop through the add dialog and check each new item
 * twice, once in the live layout and once in the text ItemPopupTest.Saved returns. The dialog is
 * opened from the menu or by a long press on the workspace, and list picks are made through the
 * AdapterView that Loaded finds. Loaded polls the latest dialog until its list has entries,
 * because the list fills on a worker thread. Find walks the view tree depth-first, and Added runs
 * the two checks together.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-to-desktop dialog, from the menu and from a long press on the empty desktop. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AddItemTest {

	/** Waits for the list of the dialog that shows to fill (it loads on a worker thread). */
	static android.widget.AdapterView<?> Loaded()
	{
		// Polls at most 300 rounds of Launch.Wait( 10 ), then fails. The list counts as loaded
		// only with an adapter and at least one entry, since the adapter can be set before the
		// worker has filled it.
		for( int i = 0; i < 300; i++ )
		{
			// Searches only the latest dialog, so the caller must have just opened the dialog
			// whose list it wants.
			android.widget.AdapterView<?> list = Find( ShadowDialog.getLatestDialog().findViewById( android.R.id.content ), android.widget.AdapterView.class );
			if( list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 ) return list;
			Launch.Wait( 10 );
		}
		throw new AssertionError( "list did not load" );
	}

	/** The first view of that class in the tree. */
	static <T> T Find( android.view.View v, Class<T> type )
	{
		// The root view itself is tested first, giving a pre-order search; a leaf that doesn't
		// match ends its branch and yields null.
		if( type.isInstance( v ) ) return type.cast( v );
		if( v instanceof android.view.ViewGroup )
			for( int i = 0; i < ( (android.view.ViewGroup)v ).getChildCount(); i++ )
			{
				T found = Find( ( (android.view.ViewGroup)v ).getChildAt( i ), type );
				if( found != null ) return found;
			}
		return null;
	}

	/** The item added last; its place is a free tile's middle unless given. */
	static Item Added( HybridLauncher launcher, String path )
	{
		// The path is also the assertion message, so a failure names the missing item.
		Item item = Launch.ItemOf( launcher.layout, path );
		assertNotNull( path, item );
		// Being in the live layout is not enough: the path must also appear in the saved text,
		// which proves the add was persisted.
		assertTrue( ItemPopupTest.Saved( launcher ).contains( path ) );
		return item;
	}

	@Test
	public void AppActivityAndActionFromTheMenu() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Layout layout = launcher.layout;
		ItemPopupTest.Menu( launcher, R.string.menu_add );
		Launch.Choose( Utilities.dialog_choose_app.GetName() );
		( (ListView)Loaded() ).performItemClick( null, 0, 0 );
		// An app's path has the form "./#" followed by package, slash, activity class.
		Item app = Added( launcher, "./#com.example.app/com.example.app.Main" );
		// The menu gives no place, so the item takes a free tile's middle; here that is column 1
		// of row 0.
		assertEquals( layout.GetGridTileMiddleX( 1 ), app.GetMiddleX() );
		assertEquals( layout.GetGridTileMiddleY( 0 ), app.GetMiddleY() );

		ItemPopupTest.Menu( launcher, R.string.menu_add );
		Launch.Choose( Utilities.dialog_choose_activity.GetName() );
		ExpandableListView packages = (ExpandableListView)Loaded();
		packages.expandGroup( 0 );
		// Idling lets the expanded group lay out its child rows before the click.
		Launch.Idle();
		// In the flat positions of an expanded ExpandableListView, 0 is group 0's header and 1 is
		// its first child, which matches getChild( 0, 0 ) below.
		packages.performItemClick( null, 1, 0 ); // the first activity of the first package
		Launch.Idle();
		// The expected key is built from the clicked ActivityInfo through Utilities.UniqueKey, so
		// the test doesn't depend on which activity comes first.
		Added( launcher, Utilities.UniqueKey( (android.content.pm.ActivityInfo)packages.getExpandableListAdapter().getChild( 0, 0 ) ) );

		ItemPopupTest.Menu( launcher, R.string.menu_add );
		Launch.Choose( Utilities.dialog_choose_action.GetName() );
		Launch.Choose( launcher.getString( R.string.action_home ) );
		Added( launcher, "./!home" );
	}

	@Test
	public void NewDirectoryAndLinkFromTheFileSystem() throws Exception
	{
		File home = Launch.Home();
		// "music" serves both as a name that is already taken and as the folder the link picker
		// walks into.
		new File( home, "music" ).mkdirs();
		new File( home, "music/song.mp3" ).createNewFile();
		HybridLauncher launcher = ItemTapTest.Start( "" );

		ItemPopupTest.Menu( launcher, R.string.menu_add );
		Launch.Choose( Utilities.dialog_choose_submenu_filesystem.GetName() );
		Launch.Choose( Utilities.dialog_choose_new_directory.GetName() );
		AlertDialog name = (AlertDialog)ShadowDialog.getLatestDialog();
		// Accepting the prefilled name creates a real directory on disk and also adds it as an
		// item.
		Launch.Button( name, DialogInterface.BUTTON_POSITIVE ); // "New folder"
		assertTrue( new File( home, "New folder" ).isDirectory() );
		Added( launcher, "New folder" );

		// a name that is taken or empty makes nothing
		for( String taken : new String[]{ "music", "" } )
		{
			ItemPopupTest.Menu( launcher, R.string.menu_add );
			Launch.Choose( Utilities.dialog_choose_submenu_filesystem.GetName() );
			Launch.Choose( Utilities.dialog_choose_new_directory.GetName() );
			name = (AlertDialog)ShadowDialog.getLatestDialog();
			Find( name.getWindow().getDecorView(), android.widget.EditText.class ).setText( taken );
			Launch.Button( name, DialogInterface.BUTTON_POSITIVE );
			assertEquals( launcher.getString( taken.isEmpty() ? R.string.no_folder_name : R.string.folder_exists ), ShadowToast.getTextOfLatestToast() );
		}
		// Three items after the loop shows that neither refused name added one.
		assertEquals( 3, launcher.layout.items.size() );

		ItemPopupTest.Menu( launcher, R.string.menu_add );
		Launch.Choose( Utilities.dialog_choose_submenu_filesystem.GetName() );
		Launch.Choose( Utilities.dialog_choose_link.GetName() );
		// The link picker is walked by tapping a folder name and then a file name.
		Launch.Choose( "music" );
		Launch.Choose( "song.mp3" );
		Added( launcher, Utilities.UniquePath( new File( home, "music/song.mp3" ) ) );
	}

	@Test
	public void ContactsToViewDialOrMessage() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		ImageStringEntry[] kinds = { Utilities.dialog_choose_contact_view, Utilities.dialog_choose_contact_dial, Utilities.dialog_choose_contact_send_message };
		// Each entry lines up by index with the kind at the same index in kinds.
		String[] actions = { "contact_view", "contact_dial", "contact_message" };
		for( int i = 0; i < 3; i++ )
		{
			ItemPopupTest.Menu( launcher, R.string.menu_add );
			Launch.Choose( Utilities.dialog_choose_submenu_contacts.GetName() );
			Launch.Choose( kinds[i].GetName() );
			// Each contact kind first starts an ACTION_PICK activity for a result, and the item is
			// only added once that result comes back.
			android.content.Intent pick = shadowOf( launcher ).getNextStartedActivityForResult().intent;
			assertEquals( Intent.ACTION_PICK, pick.getAction() );
			// This fakes the contacts picker returning one contact URI.
			shadowOf( launcher ).receiveResult( pick, android.app.Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://com.android.contacts/contacts/7" ) ) );
			Launch.Idle();
			Added( launcher, "./!" + actions[i] + "/content:\\/\\/com.android.contacts\\/contacts\\/7" );
		}
	}

	@Test
	@org.robolectric.annotation.Config( qualifiers = "land" )
	public void AnAppAddedAtThePressedPlaceInLandscapeSavesItsPortraitPlace() throws Exception
	{
		// With separate_coordinates on, the landscape run sets layout.swap.
		HybridLauncher launcher = ItemTapTest.Start( "separate_coordinates = true\n" );
		assertTrue( launcher.layout.swap );
		// Mode 2 goes straight to the add dialog on a long press; mode 0 shows nothing, and mode 3
		// asks first (both are seen in the last test).
		Utilities.SavePreference( "appearance_long_click_context_menu", 2 );
		LongPress( launcher );
		Launch.Choose( Utilities.dialog_choose_app.GetName() );
		( (ListView)Loaded() ).performItemClick( null, 0, 0 );
		Item app = Added( launcher, "./#com.example.app/com.example.app.Main" );
		String saved = ItemPopupTest.Saved( launcher );
		// In landscape the saved x and y are the item's portrait coordinates, written with the key
		// padded to a fixed width.
		assertTrue( saved, saved.contains( "x            = " + app.x_portrait + "\ny            = " + app.y_portrait + "\n" ) );
	}

	/** A long press on the middle of the desktop, held until a dialog shows. */
	static void LongPress( HybridLauncher launcher )
	{
		// Holding stops as soon as the latest dialog is a different one from the dialog remembered
		// here.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		Launch.Hold( launcher, launcher.layout.workspace, () -> ShadowDialog.getLatestDialog() != before );
	}

	@Test
	public void LongPressOnTheDesktopAddsAtThatPlace() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Layout layout = launcher.layout;
		Utilities.SavePreference( "appearance_long_click_context_menu", 0 );
		Launch.Press( launcher, layout.workspace, 1000 );
		// In mode 0 even a long hold opens no dialog.
		assertTrue( ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() );

		Utilities.SavePreference( "appearance_long_click_context_menu", 2 );
		LongPress( launcher ); // the middle: tile 2, 2
		Launch.Choose( Utilities.dialog_choose_app.GetName() );
		( (ListView)Loaded() ).performItemClick( null, 0, 0 );
		Item app = Added( launcher, "./#com.example.app/com.example.app.Main" );
		assertEquals( layout.GetGridTileMiddleX( 2 ), app.GetMiddleX() );
		assertEquals( layout.GetGridTileMiddleY( 2 ), app.GetMiddleY() );
		String saved = ItemPopupTest.Saved( launcher );
		// With no separate coordinates, the saved x is the item's current x.
		assertTrue( saved, saved.contains( "x            = " + app.GetX() + "\n" ) );

		// mode 3 asks first; on a taken tile the item goes to a free one
		Utilities.SavePreference( "appearance_long_click_context_menu", 3 );
		LongPress( launcher );
		Launch.Choose( Utilities.context_menu_add.GetName() );
		Launch.Choose( Utilities.dialog_choose_action.GetName() );
		Launch.Choose( launcher.getString( R.string.action_home ) );
		Item home = Added( launcher, "./!home" );
		// GetGridTile returns an array, so Arrays.equals compares tiles by content; no other item
		// may share the new item's tile.
		for( Item other : layout.items )
			if( other != home ) assertFalse( java.util.Arrays.equals( layout.GetGridTile( other ), layout.GetGridTile( home ) ) );
	}
}
