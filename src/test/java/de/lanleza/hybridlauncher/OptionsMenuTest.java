/*
 * Starts the launcher on a home folder that holds an empty notes.txt, takes its options menu and
 * drives each entry through onOptionsItemSelected. It then checks the menu state, the .layout file
 * on disk, the layout fields, dialogs, toasts and started activities. Choose idles the main looper
 * and waits for the layout to load after every selection, because reload, delete and generate all
 * rebuild the layout. LayoutFile reads .layout back as text, or null when there is none, so a test
 * can compare the file with what the launcher shows.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu's entries, each chosen from the menu the launcher built. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class OptionsMenuTest {

	/**
	 * Ids of the options menu's items, looked up on the built menu with findItem.
	 */
	static final int PASTE = 0, CANCEL = 1, GENERATE = 2, ADD = 3, RELOAD = 5, LOCK = 6, DELETE = 7, WALLPAPER = 8, SETTINGS = 9, SYSTEM = 10;

	HybridLauncher launcher;
	Menu menu;
	File home = Launch.Home();

	/**
	 * generate_layout decides whether the first start leaves a .layout file; the menu is taken
	 * after the start, so its items reflect that state.
	 */
	void Start( boolean generate_layout ) throws Exception
	{
		home.mkdirs();
		new File( home, "notes.txt" ).createNewFile();
		launcher = Launch.FirstStart( generate_layout );
		menu = Launch.OptionsMenu( launcher );
	}

	void Choose( int id )
	{
		// The same menu object is kept across choices, so the visibility and checked state tested
		// afterwards are changed in place by the launcher.
		launcher.onOptionsItemSelected( menu.findItem( id ) );
		Launch.Idle();
		Launch.WaitLoaded( launcher );
	}

	String LayoutFile()
	{
		byte[] content = Utilities.ReadFile( new File( home, ".layout" ) );
		// Null stands for an absent file; the text is decoded with the platform's default charset.
		return content == null ? null : new String( content );
	}

	@Test
	public void GenerateLayoutWritesOneForAFolderWithout() throws Exception
	{
		Start( false );
		assertNull( LayoutFile() );
		assertTrue( menu.findItem( GENERATE ).isVisible() );

		// Generating from the menu must write .layout, end the pseudo layout and hide its own
		// entry.
		Choose( GENERATE );

		assertNotNull( LayoutFile() );
		assertFalse( launcher.layout.pseudo );
		assertFalse( menu.findItem( GENERATE ).isVisible() );
	}

	@Test
	public void ReloadReadsTheLayoutFileAgain() throws Exception
	{
		Start( true );
		// Swaps the transparent background colour for an opaque one in the file only, so the new
		// value can reach the layout only by reading the file again.
		Utilities.WriteToFile( new File( home, ".layout" ), LayoutFile().replace( "background_color = 0x00000000", "background_color = 0xFF804020" ) );

		Choose( RELOAD );

		assertEquals( 0xFF804020, launcher.layout.background_color );
		// The one item for notes.txt survives the reload.
		assertEquals( 1, launcher.layout.items.size() );
	}

	@Test
	public void LockFollowsTheLayoutRefusesChangesAndIsSaved() throws Exception
	{
		Start( true );
		MenuItem lock = menu.findItem( LOCK );
		assertFalse( lock.isChecked() );

		Choose( LOCK );
		assertTrue( lock.isChecked() );
		assertEquals( "Unlock", lock.getTitle().toString() );
		// The lock is written into .layout at once, spaced as the file writes it.
		assertTrue( LayoutFile().contains( "locked   = true" ) );
		Launch.Press( Launch.ItemOf( launcher.layout, "notes.txt" ), 600 );
		// While the layout is locked, a long press binds no item, and creating an item adds
		// nothing, so the count stays at the single notes.txt item.
		assertNull( launcher.layout.item_bind );
		launcher.layout.CreateItemFromPath( "./!appdrawer" );
		assertEquals( 1, launcher.layout.items.size() );

		// Reloading reads the locked flag back from the file, and the menu's check mark follows
		// it.
		Choose( RELOAD );
		assertTrue( launcher.layout.locked );
		assertTrue( lock.isChecked() );
		Choose( LOCK );
		assertFalse( lock.isChecked() );
		assertTrue( LayoutFile().contains( "locked   = false" ) );
	}

	@Test
	public void DeleteLayoutAsksDeletesAndReloads() throws Exception
	{
		Start( true );
		Choose( DELETE );
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The negative button keeps the file; the second round confirms with the positive one.
		dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		assertNotNull( LayoutFile() );

		Choose( DELETE );
		( (AlertDialog)ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// The deletion ends in a reload, so the test idles and waits; the folder then shows as a
		// pseudo layout with notes.txt as its only item and generate offered again.
		Launch.Idle();
		Launch.WaitLoaded( launcher );

		assertNull( LayoutFile() );
		assertEquals( "Layout deleted", ShadowToast.getTextOfLatestToast() );
		assertTrue( launcher.layout.pseudo );
		assertTrue( menu.findItem( GENERATE ).isVisible() );
		assertEquals( 1, launcher.layout.items.size() );
	}

	@Test
	public void AddOpensTheAddDialog() throws Exception
	{
		Start( true );
		Choose( ADD );
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
	}

	@Test
	public void PasteShowsAfterCopyOrCutAndCancelAfterCut() throws Exception
	{
		Start( true );
		assertFalse( menu.findItem( PASTE ).isVisible() );
		assertFalse( menu.findItem( CANCEL ).isVisible() );

		// Copy shows only paste; cut also shows cancel, and cancel clears both entries and toasts.
		Launch.Press( Launch.ItemOf( launcher.layout, "notes.txt" ), 600 );
		Launch.PopupEntry( "Copy" );
		assertTrue( menu.findItem( PASTE ).isVisible() );
		assertFalse( menu.findItem( CANCEL ).isVisible() );
		Choose( PASTE );
		assertFalse( menu.findItem( PASTE ).isVisible() );

		Launch.Press( Launch.ItemOf( launcher.layout, "notes.txt" ), 600 );
		Launch.PopupEntry( "Cut" );
		assertTrue( menu.findItem( PASTE ).isVisible() );
		assertTrue( menu.findItem( CANCEL ).isVisible() );
		Choose( CANCEL );
		assertEquals( "Paste canceled", ShadowToast.getTextOfLatestToast() );
		assertFalse( menu.findItem( PASTE ).isVisible() );
		assertFalse( menu.findItem( CANCEL ).isVisible() );
	}

	@Test
	public void WallpaperSettingsAndSystemSettingsStartTheirScreens() throws Exception
	{
		Start( true );
		ShadowActivity shadow = shadowOf( launcher );

		Choose( WALLPAPER );
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		// The wallpaper entry wraps ACTION_SET_WALLPAPER in a chooser, so the inner intent is read
		// from EXTRA_INTENT.
		assertEquals( Intent.ACTION_SET_WALLPAPER, ( (Intent)chooser.getParcelableExtra( Intent.EXTRA_INTENT ) ).getAction() );

		Choose( SETTINGS );
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		// Settings opens Preferences for a result with request code 0, after setting
		// layout_current_layout and copying the layout's grid flag into layout_grid.
		assertEquals( Preferences.class.getName(), settings.intent.getComponent().getClassName() );
		assertEquals( 0, settings.requestCode );
		assertTrue( Utilities.ReadPreference( Boolean.class, "layout_current_layout" ) );
		assertEquals( launcher.layout.grid, Utilities.ReadPreference( Boolean.class, "layout_grid" ) );

		Choose( SYSTEM );
		assertEquals( "android.settings.SETTINGS", shadow.getNextStartedActivity().getAction() );
	}
}
