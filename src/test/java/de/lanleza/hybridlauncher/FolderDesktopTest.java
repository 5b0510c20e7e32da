/*
 * Tests that a folder is shown as a desktop: its files become items on distinct tiles, entries
 * whose files are gone are dropped, and tapping a folder item opens it. They also cover Back,
 * which closes a popup first and does not go above home unless browsing is on, the loading
 * dialog's progress, and items that follow files created or deleted in the folder. StartIn builds
 * the folder tree and then runs a full first start in it.
 */
package de.lanleza.hybridlauncher;

import android.app.ProgressDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A folder is a desktop: opening, tapping a folder, Back, the loading dialog, the folder watch. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class FolderDesktopTest {

	/**
	 * A name ending in "/" makes a folder and any other name makes an empty file; parents are
	 * created first, so "music/song.mp3" also makes music.
	 */
	static HybridLauncher StartIn( File home, String... files ) throws Exception
	{
		home.mkdirs();
		for( String name : files )
		{
			File f = new File( home, name );
			f.getParentFile().mkdirs();
			if( name.endsWith( "/" ) ) f.mkdirs(); else f.createNewFile();
		}
		return Launch.FirstStart( true );
	}

	static String Path( Layout layout )
	{
		// layout.path is made absolute so that it compares equal with File paths built in the
		// tests.
		return new File( layout.path ).getAbsolutePath();
	}

	@Test
	public void OpeningAFolderShowsItsFilesAndDropsGoneOnes() throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		// The layout names gone.txt, which is never created.
		Utilities.WriteToFile( new File( home, ".layout" ), "[general]\ngrid = true\n[item]\nx = 10\ny = 10\npath = \"gone.txt\"\n" );
		HybridLauncher launcher = StartIn( home, "music/", "notes.txt", "photo.png" );

		assertEquals( 3, launcher.layout.items.size() );
		assertNull( Launch.ItemOf( launcher.layout, "gone.txt" ) );
		HashSet<String> tiles = new HashSet<>();
		for( String name : new String[]{ "music", "notes.txt", "photo.png" } )
		{
			int[] tile = launcher.layout.GetGridTile( Launch.ItemOf( launcher.layout, name ) );
			// HashSet.add returns false on a duplicate, so two items sharing a tile fail the test.
			assertTrue( tiles.add( tile[0] + "," + tile[1] ) );
		}
	}

	@Test
	public void TappingAFolderItemOpensIt() throws Exception
	{
		File home = Launch.Home();
		HybridLauncher launcher = StartIn( home, "music/song.mp3", "notes.txt" );

		// A press of 0 is a tap; a folder item opens that folder as the desktop.
		Launch.Press( Launch.ItemOf( launcher.layout, "music" ), 0 );
		Launch.WaitLoaded( launcher );

		assertEquals( new File( home, "music" ).getAbsolutePath(), Path( launcher.layout ) );
		assertEquals( 1, launcher.layout.items.size() );
		assertNotNull( Launch.ItemOf( launcher.layout, "song.mp3" ) );
	}

	@Test
	public void BackGoesUpButNotAboveHomeUnlessBrowsing() throws Exception
	{
		File home = Launch.Home();
		HybridLauncher launcher = StartIn( home, "music/song.mp3" );
		Utilities.SavePreference( "general_browsing", false );
		launcher.layout.SetAndLoadPath( new File( home, "music" ) );
		Launch.WaitLoaded( launcher );

		// A 600 press opens the item's popup.
		Launch.Press( Launch.ItemOf( launcher.layout, "song.mp3" ), 600 );
		android.widget.PopupWindow popup = shadowOf( RuntimeEnvironment.getApplication() ).getLatestPopupWindow();
		assertTrue( popup.isShowing() );
		// The first Back only closes the popup and leaves the folder unchanged.
		Launch.Key( launcher, KeyEvent.KEYCODE_BACK );
		assertFalse( popup.isShowing() );
		assertEquals( new File( home, "music" ).getAbsolutePath(), Path( launcher.layout ) );

		Launch.Key( launcher, KeyEvent.KEYCODE_BACK );
		Launch.WaitLoaded( launcher );
		assertEquals( home.getAbsolutePath(), Path( launcher.layout ) );

		// With browsing off, Back at home stays at home.
		Launch.Key( launcher, KeyEvent.KEYCODE_BACK );
		Launch.WaitLoaded( launcher );
		assertEquals( home.getAbsolutePath(), Path( launcher.layout ) );

		Utilities.SavePreference( "general_browsing", true );
		Launch.Key( launcher, KeyEvent.KEYCODE_BACK );
		Launch.WaitLoaded( launcher );
		// With browsing on, Back goes above home to its parent, and the activity keeps running.
		assertEquals( home.getParentFile().getAbsolutePath(), Path( launcher.layout ) );
		assertFalse( launcher.isFinishing() );
	}

	@Test
	public void LoadingDialogShowsProgressUpTo100AtTheEnd() throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		// The layout lists a.txt and b.txt, while c.txt exists only in the folder.
		Utilities.WriteToFile( new File( home, ".layout" ), "[general]\n[item]\npath = \"a.txt\"\n[item]\npath = \"b.txt\"\n" );
		HybridLauncher launcher = StartIn( home, "a.txt", "b.txt", "c.txt" );
		Utilities.SavePreference( "general_loading_dialog", true );
		List<Runnable> background = new ArrayList<>();
		// Async tasks are captured in a list instead of run, so the test decides when the
		// background work happens.
		ShadowPausedAsyncTask.overrideExecutor( background::add );

		launcher.layout.Reload();
		// The dialog shows at once, before any background work has run.
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		background.remove( 0 ).run();
		List<Integer> shown = new ArrayList<>();
		// Runs the main looper one task at a time and records the progress after each task.
		while( dialog.isShowing() && !ShadowLooper.shadowMainLooper().isIdle() )
		{
			ShadowLooper.shadowMainLooper().runOneTask();
			shown.add( dialog.getProgress() );
		}

		assertFalse( dialog.isShowing() );
		// 100% first shows with the finishing step, the one before the dialog closes
		assertEquals( shown.size() - 2, shown.indexOf( 100 ) );
		assertEquals( 3, launcher.layout.items.size() );
	}

	@Test
	public void FilesComingAndGoingInTheFolderComeAndGoOnTheDesktop() throws Exception
	{
		File home = Launch.Home();
		HybridLauncher launcher = StartIn( home, "notes.txt" );

		File file = new File( home, "new.txt" );
		file.createNewFile();
		// Waits up to 300 rounds of a 10 ms sleep plus an idle, since the change reaches the
		// desktop asynchronously.
		for( int i = 0; i < 300 && Launch.ItemOf( launcher.layout, "new.txt" ) == null; i++ ) { Thread.sleep( 10 ); Launch.Idle(); }
		assertNotNull( Launch.ItemOf( launcher.layout, "new.txt" ) );

		file.delete();
		for( int i = 0; i < 300 && Launch.ItemOf( launcher.layout, "new.txt" ) != null; i++ ) { Thread.sleep( 10 ); Launch.Idle(); }
		assertNull( Launch.ItemOf( launcher.layout, "new.txt" ) );
		// Only notes.txt remains once the new file is gone.
		assertEquals( 1, launcher.layout.items.size() );
	}
}
