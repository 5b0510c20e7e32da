/*
 * Checks that layout files read back what was written. RoundTrip loads a text layout covering the
 * general settings and three items, has Resume save it as text or binary according to a
 * preference, reloads the file and compares the Saved fingerprint from before and after. The other
 * tests cover an empty value that must read as null and still save in binary. They also cover a
 * lock save and a folder change asked for while a background load is pending, with AsyncTask work
 * collected in a list so that the test runs each task by hand.
 */
package de.lanleza.hybridlauncher;

import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Layout files: the text and the binary format, and loads and saves asked for during a load. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class LayoutFileTest {

	/**
	 * The items cover portrait and landscape places, rotation, a quoted name with a space, a
	 * custom icon and type; the third has only saved sizes and a quick-bar slot, with no x or y.
	 */
	static final String LAYOUT = "[general]\nlocked = true\nhome = \"./!appdrawer\"\nbackground = bg.png\nbackground_color = 0xFF336699"
		+ "\ngrid = true\ngrid_width = 3\ngrid_height = 5\nims = true\nims_dist_snap = 3mm\nquick_bar = true\nquick_slots = 4\nquick_height = 20"
		+ "\nitem_width = 70\nitem_height = 80"
		+ "\n[item]\nx = 40\ny = 50\nx_land = 7\ny_land = 8\nwidth = 90\nheight = 100\nrotation = 22.5\nz_position = 0\nquick_bar = false"
		+ "\nname = \"My notes\"\npath = \"notes.txt\"\ntype = \"txt\"\nicon = \"bg.png\""
		+ "\n[item]\nx = 200\ny = 300\nwidth = 60\nheight = 60\nz_position = 1\nquick_bar = false\npath = \"music\""
		+ "\n[item]\nwidth_saved = 64\nheight_saved = 48\nz_position = 2\nquick_bar = true\nquick_slot = 1\npath = \"./!appdrawer\"\n";

	/** What a layout file keeps: the general settings and, by path, each item's. */
	static String Saved( Layout l )
	{
		// Sorted by path, so the fingerprint does not depend on the order of the items list.
		TreeMap<String, String> items = new TreeMap<>();
		// Locks the items list, as Launch.ItemOf does, because a background load fills it.
		synchronized( l.items )
		{
			for( Item i : l.items )
				items.put( i.path, i.x_portrait + "," + i.y_portrait + " " + i.x_landscape + "," + i.y_landscape + " " + i.width + "x" + i.height
					+ " " + i.width_saved + "x" + i.height_saved + " " + i.name_s + " " + i.rotation + " " + i.z_position + " " + i.icon_path_s
					+ " " + i.type + " " + i.quick_bar + i.quick_slot );
		}
		// Some fields are joined with no separator; only equality of the whole string matters.
		return l.locked + " " + l.home + " " + l.background_s + " " + Integer.toHexString( l.background_color ) + " " + l.grid + l.grid_width + "x" + l.grid_height
			+ " " + l.ims + l.ims_dist_snap_s + " " + l.quick_bar + l.quick_slots + "/" + l.quick_height + " " + l.item_width + "x" + l.item_height + " " + items;
	}

	/** The launcher reads LAYOUT, saves it in its own format on resume, and loads that back. */
	static void RoundTrip( boolean binary ) throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		// The file and the folder that two of the items point to exist before the start.
		new File( home, "notes.txt" ).createNewFile();
		new File( home, "music" ).mkdir();
		Utilities.WriteToFile( new File( home, ".layout" ), LAYOUT );
		HybridLauncher launcher = Launch.FirstStart( true );
		String loaded = Saved( launcher.layout );
		// One item for each of the three [item] sections in LAYOUT.
		assertEquals( 3, launcher.layout.items.size() );

		// This preference picks the format that Resume writes.
		Utilities.SavePreference( "general_binary_format", binary );
		launcher.layout.Resume();
		byte[] written = Utilities.ReadFile( new File( home, ".layout" ) );
		// The first two bytes tell the formats apart: binary must start with them and text must
		// not.
		assertEquals( binary, written[0] == (byte)0xAC && written[1] == (byte)0xED );
		// A text save writes an offset_x key, although LAYOUT has none.
		assertTrue( binary || new String( written ).contains( "offset_x" ) );
		// Reload reads back the file just written, not LAYOUT.
		launcher.layout.Reload();
		Launch.WaitLoaded( launcher );

		assertEquals( loaded, Saved( launcher.layout ) );
	}

	@Test
	public void TextLayoutLoadsBackWhatWasSaved() throws Exception
	{
		RoundTrip( false );
	}

	@Test
	public void BinaryLayoutLoadsBackWhatWasSaved() throws Exception
	{
		RoundTrip( true );
	}

	/** An empty value, after another line's value too, reads as none, and none is saved in binary too. */
	@Test
	public void AnEmptySnapDistanceIsSavedInBinaryToo() throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		// A key with nothing after "=", following another line's value.
		Utilities.WriteToFile( new File( home, ".layout" ), "[general]\ngrid = true\nims_dist_snap =\n" );
		HybridLauncher launcher = Launch.FirstStart( true );
		// The empty value must read as null, not as an empty string.
		assertNull( launcher.layout.ims_dist_snap_s );
		Utilities.SavePreference( "general_binary_format", true );
		launcher.layout.Resume();
		byte[] written = Utilities.ReadFile( new File( home, ".layout" ) );
		// A binary save must still be written when the snap distance is null.
		assertTrue( written[0] == (byte)0xAC && written[1] == (byte)0xED );
	}

	@Test
	public void ASaveOrLoadAskedForDuringALoadRunsAfterIt() throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		new File( home, "notes.txt" ).createNewFile();
		HybridLauncher launcher = Launch.FirstStart( true );
		Menu menu = Launch.OptionsMenu( launcher );
		List<Runnable> background = new ArrayList<>();
		// AsyncTasks no longer run on their own; each background.remove(0).run() runs the oldest
		// queued task.
		ShadowPausedAsyncTask.overrideExecutor( background::add );

		launcher.onOptionsItemSelected( menu.findItem( 5 ) ); // Layout > Reload
		// Only the reload's background part runs, so its completion still waits on the main looper
		// when Lock is chosen.
		background.remove( 0 ).run();
		launcher.onOptionsItemSelected( menu.findItem( 6 ) ); // Layout > Lock, saved
		Launch.Idle();
		assertTrue( launcher.layout.locked );
		// The text format pads keys, so the match includes the spaces before "=".
		assertTrue( new String( Utilities.ReadFile( new File( home, ".layout" ) ) ).contains( "locked   = true" ) );

		launcher.layout.Reload();
		background.remove( 0 ).run();
		// Back asks for the parent folder while the second reload is still unfinished; that
		// folder's load becomes the next queued task.
		Launch.Key( launcher, KeyEvent.KEYCODE_BACK ); // up to the parent folder
		background.remove( 0 ).run();
		Launch.Idle();
		// The launcher ends in home's parent, where the home folder shows as an item named after
		// it.
		assertEquals( home.getParentFile().getAbsolutePath(), new File( launcher.layout.path ).getAbsolutePath() );
		assertTrue( Launch.ItemOf( launcher.layout, home.getName() ) != null );
	}
}
