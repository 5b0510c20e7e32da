/*
 * Robolectric tests that drag a bound item across the launcher window and check where it lands.
 * Drag drives every test: it long presses until the item popup shows, then sends a new down event,
 * four evenly spaced moves and an up event to the activity. Before letting go it can hold still at
 * the target, so the edge scrolling has time to run. Each test starts a launcher from a layout
 * text through ItemTapTest.Start, finds items by path and drags one. It then checks the item's
 * position, its parent view, its quick bar fields or the saved .layout text.
 */
package de.lanleza.hybridlauncher;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drag and drop of a bound item: grid, IMS lines, quick bar, a refused drop, the edges. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ItemDragTest {

	/** Long presses the item, then presses it again and drags it to (x, y) of the window, holding there ms before letting go. */
	static void Drag( HybridLauncher launcher, Item item, int x, int y, long hold ) throws Exception
	{
		// Waiting for the popup makes sure the long press has finished before the second press
		// below starts the drag.
		Launch.Hold( launcher, item.image, () -> ItemPopupTest.Popup() != null );
		int[] at = new int[2];
		item.image.getLocationInWindow( at );
		// The press starts at the item's middle in window coordinates; for example, an item at
		// (40, 100) of 64 by 64 starts at (72, 132).
		float sx = at[0] + item.width / 2f, sy = at[1] + item.height / 2f;
		// Every event shares this down time, and the event times step forward, so the events read
		// as one gesture.
		long t = SystemClock.uptimeMillis();
		launcher.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, sx, sy, 0 ) );
		// The four steps cover the way in equal quarters; for sx = 72 and x = 200 the moves go to
		// 104, 136, 168 and 200, so the last one is exactly on the target.
		for( int i = 1; i <= 4; i++ )
			launcher.dispatchTouchEvent( MotionEvent.obtain( t, t + i * 20, MotionEvent.ACTION_MOVE, sx + ( x - sx ) * i / 4, sy + ( y - sy ) * i / 4, 0 ) );
		// Runs the posted work of the moves before the optional hold or the release.
		Launch.Idle();
		if( hold > 0 )
		{
			Launch.Wait( hold );
			// Twenty moves at the same point, each followed by 250 ms of main looper time, let
			// about 5 seconds pass while the finger stays put.
			for( int i = 0; i < 20; i++ )
			{
				launcher.dispatchTouchEvent( MotionEvent.obtain( t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0 ) );
				org.robolectric.shadows.ShadowLooper.idleMainLooper( 250, java.util.concurrent.TimeUnit.MILLISECONDS );
			}
			// Robolectric draws no frames by itself; the layout scrolls at the edge while it draws.
			View root = launcher.getWindow().getDecorView();
			root.draw( new android.graphics.Canvas( android.graphics.Bitmap.createBitmap( root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888 ) ) );
		}
		// The release comes at the target, at a later event time than every move.
		launcher.dispatchTouchEvent( MotionEvent.obtain( t, t + 200, MotionEvent.ACTION_UP, x, y, 0 ) );
		// Lets the drop finish before the caller checks the result.
		Launch.Idle();
	}

	@Test
	public void DragToAFreeTileAndSave() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		Layout layout = launcher.layout;
		// Drops at (200, 300) without holding.
		Drag( launcher, notes, 200, 300, 0 );
		// The middle must equal the middle of grid tile 2 on both axes, so the drop snaps to the
		// grid instead of keeping the raw point.
		assertEquals( layout.GetGridTileMiddleX( 2 ), notes.GetMiddleX() );
		assertEquals( layout.GetGridTileMiddleY( 2 ), notes.GetMiddleY() );
		assertSame( layout.workspace, notes.view_parent );
		// The saved text is read after this tap, and it must carry the snapped x and y in the
		// file's padded key format.
		Launch.Press( launcher, layout.workspace, 0 ); // lets go: saved
		String saved = ItemPopupTest.Saved( launcher );
		assertTrue( saved, saved.contains( "x            = " + notes.GetX() + "\n" ) );
		assertTrue( saved, saved.contains( "y            = " + notes.GetY() + "\n" ) );
	}

	@Test
	public void ARefusedDropPutsTheItemBack() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" ), music = ItemTapTest.Find( launcher, "music" );
		int x = notes.GetX(), y = notes.GetY();
		// Drops 10 pixels below the middle of the music item; the item must keep its old x, y and
		// parent.
		Drag( launcher, notes, music.GetMiddleX(), music.GetMiddleY() + 10, 0 );
		assertEquals( x, notes.GetX() );
		assertEquals( y, notes.GetY() );
		assertSame( launcher.layout.workspace, notes.view_parent );
	}

	@Test
	public void WithoutGridTheImsLinesSnap() throws Exception
	{
		// grid = false turns off snapping to tiles, and the extra item puts ./!home at x = 100,
		// which gives it an IMS line that another item can snap to.
		HybridLauncher launcher = ItemTapTest.Start( "grid = false\n[item]\nx = 100\ny = 40\npath = ./!home\n" );
		Item home = ItemTapTest.Find( launcher, "./!home" ), notes = ItemTapTest.Find( launcher, "notes.txt" );
		// Dropping 5 pixels right of home's middle must pull the middle onto home's line, while
		// the y of 330 stays as dropped.
		Drag( launcher, notes, home.GetMiddleX() + 5, 330, 0 );
		assertEquals( home.GetMiddleX(), notes.GetMiddleX() );
		assertEquals( 330, notes.GetMiddleY() );
	}

	@Test
	public void TheNearestImsLineSnapsNotTheLast() throws Exception
	{
		// home at x = 100 and appdrawer at x = 104 give two lines close together, and appdrawer
		// has the higher z_position, 9 against 0.
		HybridLauncher launcher = ItemTapTest.Start( "grid = false\n[item]\nx = 100\ny = 40\nz_position = 0\npath = ./!home\n[item]\nx = 104\ny = 200\nz_position = 9\npath = ./!appdrawer\n" );
		Item home = ItemTapTest.Find( launcher, "./!home" ), notes = ItemTapTest.Find( launcher, "notes.txt" );
		// A drop 1 pixel right of home's middle is nearer to home's line, so home must win
		// although appdrawer has the higher z_position.
		Drag( launcher, notes, home.GetMiddleX() + 1, 330, 0 );
		assertEquals( home.GetMiddleX(), notes.GetMiddleX() );
	}

	@Test
	public void IntoAndOutOfTheQuickBar() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "quick_bar = true\n" );
		Layout layout = launcher.layout;
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		// Half the quick bar's height above the layout's bottom puts the drop inside the bar.
		Drag( launcher, notes, 100, layout.height - layout.quickbar.getHeight() / 2, 0 );
		assertTrue( notes.quick_bar );
		assertSame( layout.quickbar, notes.view_parent );
		// The bar was empty, so the item takes slot 0.
		assertEquals( 0, notes.quick_slot );
		Launch.Press( launcher, layout.workspace, 0 );
		assertTrue( ItemPopupTest.Saved( launcher ).contains( "quick_bar  = true" ) );

		// Dragging out to (200, 150) on the desktop must empty the bar again.
		Drag( launcher, notes, 200, 150, 0 );
		assertFalse( notes.quick_bar );
		assertSame( layout.workspace, notes.view_parent );
		assertEquals( 0, layout.quick_used );
	}

	@Test
	public void AnItemThatTheFullQuickBarRefusesBackGoesToTheDesktop() throws Exception
	{
		// Two slots, both filled by home and appdrawer.
		HybridLauncher launcher = ItemTapTest.Start( "quick_bar = true\nquick_slots = 2\n[item]\nquick_bar = true\nquick_slot = 0\npath = ./!home\n"
			+ "[item]\nquick_bar = true\nquick_slot = 1\npath = ./!appdrawer\n" );
		// The settings open, the slot count drops to 1 and the result comes back as OK, so the bar
		// now has one slot for two quick bar items.
		Preferences prefs = Launch.Settings( launcher ); // one slot less
		Utilities.SavePreference( "layout_quick_slots", 1 );
		shadowOf( launcher ).receiveResult( prefs.getIntent(), android.app.Activity.RESULT_OK, null );
		Launch.Idle();
		Item home = ItemTapTest.Find( launcher, "./!home" ), music = ItemTapTest.Find( launcher, "music" );
		// The drop on the music item is refused, and home cannot go back into the full bar, so it
		// must end on the workspace.
		Drag( launcher, home, music.GetMiddleX(), music.GetMiddleY() + 10, 0 );
		assertFalse( home.quick_bar );
		assertSame( launcher.layout.workspace, home.view_parent );
	}

	@Test
	public void DraggingToAnEdgeScrollsAndGrowsTheDesktop() throws Exception
	{
		HybridLauncher launcher = ItemTapTest.Start( "" );
		Layout layout = launcher.layout;
		// The layout height is recorded before the drag so that the growth can be checked.
		int height = layout.layout_height;
		// Drops 5 pixels above the bottom edge and holds for 1300 ms, so the workspace scrolls and
		// the layout grows before the release.
		Drag( launcher, ItemTapTest.Find( launcher, "notes.txt" ), 150, layout.height - 5, 1300 );
		assertTrue( layout.workspace.getScrollY() > 0 );
		assertTrue( layout.layout_height > height );
	}
}
