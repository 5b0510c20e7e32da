/*
 * Tests of the app drawer, opened by tapping a "./!appdrawer" desktop item. They cover the
 * vertical grid and the paged style with its tablet transition and dot indicator, search, tapping
 * to launch, dragging a new item out, and the page kept across reopening. Start installs n fake
 * apps and keeps the started launcher in a static field that the other helpers read. Open saves
 * the style preferences before Reopen taps the item, so the drawer reads them when it opens. Apps
 * returns the visible grid: either the drawer's direct content or the pager page that is scrolled
 * into view.
 */
package de.lanleza.hybridlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.nineoldandroids.view.ViewHelper;

import de.lanleza.hybridlauncher_lite.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app drawer, opened from an item with the appdrawer action. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AppdrawerTest {

	/**
	 * Set by Start and read by Reopen and the tests; each test calls Start, directly or through
	 * Open, before touching it.
	 */
	static HybridLauncher launcher;

	/** n apps "App 00", "App 01" ... and a desktop with the drawer item. */
	static void Start( int n )
	{
		for( int i = 0; i < n; i++ )
			Launch.InstallApp( String.format( "com.example.app%02d", i ), String.format( "App %02d", i ) );
		Launch.Desktop( Launch.Home(), "./!appdrawer" );
		launcher = Launch.FirstStart( false );
		// Clears activities started during startup, so later getNextStartedActivity calls see only
		// what the test itself caused.
		shadowOf( launcher ).clearNextStartedActivities();
	}

	/** 30 apps; the drawer opened in the style (0 grid, 1 pages with the tablet transition) and loaded. */
	static AppdrawerView Open( String style )
	{
		Start( 30 );
		Utilities.SavePreference( "appdrawer_style", style );
		Utilities.SavePreference( "appdrawer_pager_animation", "" + AnimatedViewPager.EFFECT_TABLET );
		return Reopen();
	}

	/** Taps the drawer item and waits for the apps. */
	static AppdrawerView Reopen()
	{
		Launch.Press( Launch.ItemOf( launcher.layout, "./!appdrawer" ), 0 );
		AppdrawerView drawer = Launch.Drawer( launcher );
		assertNotNull( drawer );
		// The apps load asynchronously, so this waits for a non-empty grid, up to 5000 units of
		// Launch.Until.
		assertTrue( Launch.Until( () -> Apps( drawer ) != null && Apps( drawer ).getAdapter().getCount() > 0, 5000 ) );
		return drawer;
	}

	/** The grid of the vertical style, or the grid of the current page. */
	static GridView Apps( AppdrawerView drawer )
	{
		// In the vertical style, the first child of the drawer's second child is the GridView
		// itself.
		View content = ( (ViewGroup)drawer.getChildAt( 1 ) ).getChildAt( 0 );
		if( content instanceof GridView ) return (GridView)content;
		AnimatedViewPager pager = drawer.findViewById( R.id.pager );
		for( int i = 0; i < pager.getChildCount(); i++ )
			if( pager.getChildAt( i ).getLeft() == pager.getScrollX() ) return (GridView)pager.getChildAt( i );
		return null;
	}

	@Test
	public void VerticalGridHoldsAllApps()
	{
		AppdrawerView drawer = Open( "0" );
		GridView grid = Apps( drawer );
		assertNull( drawer.findViewById( R.id.pager ) );
		// 30 installed apps plus the launcher give 31.
		assertEquals( 31, grid.getAdapter().getCount() ); // and the launcher itself
		assertEquals( "App 00", Utilities.RetrieveLabel( (ResolveInfo)grid.getAdapter().getItem( 0 ) ) );
	}

	/** The icon of the n-th app shown. */
	static View Icon( AppdrawerView drawer, int n )
	{
		return Apps( drawer ).getChildAt( n ).findViewById( R.id.app_icon );
	}

	/** A finger moving by dx over the pager, in steps; lifted or held. */
	static void Swipe( View pager, float dx, boolean lift )
	{
		Launch.Touch( pager, MotionEvent.ACTION_DOWN, 0, 0, 0 );
		for( int i = 1; i <= 10; i++ )
		{
			// Ten moves, each a tenth of dx further, with event times 20 to 200; the up comes at
			// 220.
			Launch.Touch( pager, MotionEvent.ACTION_MOVE, dx * i / 10, 0, 20 * i );
			// A condition that is never true turns Until into a plain wait that keeps the main
			// looper running.
			Launch.Until( () -> false, 20 );
		}
		if( lift ) Launch.Touch( pager, MotionEvent.ACTION_UP, dx, 0, 220 );
		Launch.Until( () -> false, 300 );
	}

	/** The dots the indicator draws: runs of painted pixels across its middle. */
	static int Dots( View indicator )
	{
		Bitmap bitmap = Bitmap.createBitmap( indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888 );
		indicator.draw( new Canvas( bitmap ) );
		int runs = 0;
		for( int x = 1; x < bitmap.getWidth(); x++ )
			if( bitmap.getPixel( x, bitmap.getHeight() / 2 ) != 0 && bitmap.getPixel( x - 1, bitmap.getHeight() / 2 ) == 0 ) runs++;
		return runs;
	}

	@Test
	public void PagesWithTransitionAndDots() throws Exception
	{
		AppdrawerView drawer = Open( "1" );
		AnimatedViewPager pager = drawer.findViewById( R.id.pager );
		DotViewPagerIndicator dots = drawer.findViewById( R.id.pager_indicator );
		int per_page = Apps( drawer ).getAdapter().getCount();
		// Ceiling division using the first page's count: with 20 per page, ( 31 + 19 ) / 20 gives
		// 2 pages.
		assertEquals( ( 31 + per_page - 1 ) / per_page, pager.getAdapter().getCount() );
		assertTrue( pager.getAdapter().getCount() > 1 );
		assertEquals( pager.getAdapter().getCount(), Dots( dots ) );
		View first = Apps( drawer );
		Swipe( pager, -100, false );
		// Held mid-drag and not lifted, the first page is rotated by the tablet effect.
		assertTrue( ViewHelper.getRotationY( first ) > 0 );
	}

	@Test
	public void SearchFiltersByLabelOrPackageAndClearResets()
	{
		AppdrawerView drawer = Open( "0" );
		EditText search = drawer.findViewById( R.id.search );
		View clear = drawer.findViewById( R.id.clear );
		search.setText( "app 07" );
		// "app 07" matches the label "App 07" despite the different case, so one app remains.
		assertTrue( Launch.Until( () -> Apps( drawer ).getAdapter().getCount() == 1, 3000 ) );
		assertEquals( View.VISIBLE, clear.getVisibility() );
		search.setText( "example.app1" );
		// Matching on the package name keeps com.example.app10 to app19, which is 10 apps.
		assertTrue( Launch.Until( () -> Apps( drawer ).getAdapter().getCount() == 10, 3000 ) );
		Launch.Tap( clear );
		assertEquals( "", search.getText().toString() );
		assertTrue( Launch.Until( () -> Apps( drawer ).getAdapter().getCount() == 31, 3000 ) );
		assertEquals( View.GONE, clear.getVisibility() );
	}

	@Test
	public void TapStartsTheAppAndCloses()
	{
		AppdrawerView drawer = Open( "0" );
		// A down and an up 50 apart on the third icon make a tap, which starts app02.
		Launch.Touch( Icon( drawer, 2 ), MotionEvent.ACTION_DOWN, 0, 0, 0 );
		Launch.Touch( Icon( drawer, 2 ), MotionEvent.ACTION_UP, 0, 0, 50 );
		Intent started = shadowOf( launcher ).getNextStartedActivity();
		assertEquals( new ComponentName( "com.example.app02", "com.example.app02.Main" ), started.getComponent() );
		assertTrue( Launch.Until( () -> Launch.Drawer( launcher ) == null, 2000 ) );
	}

	@Test
	public void LongPressDragsANewItemOntoTheDesktop()
	{
		AppdrawerView drawer = Open( "0" );
		View icon = Icon( drawer, 3 );
		// A down with no up becomes a long press; the new item is first parented to the layout
		// while it is dragged.
		Launch.Touch( icon, MotionEvent.ACTION_DOWN, 0, 0, 0 );
		String path = "./#com.example.app03/com.example.app03.Main";
		assertTrue( Launch.Until( () -> Launch.ItemOf( launcher.layout, path ) != null, 2000 ) );
		assertTrue( Launch.Until( () -> Launch.Drawer( launcher ) == null, 2000 ) );
		Item item = Launch.ItemOf( launcher.layout, path );
		assertSame( launcher.layout, item.view_parent );
		Launch.Touch( launcher.layout, MotionEvent.ACTION_MOVE, 0, 0, 600 );
		Launch.Touch( launcher.layout, MotionEvent.ACTION_UP, 0, 0, 700 );
		Launch.Idle();
		// Lifting the finger drops the item into the workspace.
		assertSame( launcher.layout.workspace, item.view_parent );
		// The long press starts no activity.
		assertNull( shadowOf( launcher ).getNextStartedActivity() );
	}

	@Test
	public void ClosedItReopensOnItsPage()
	{
		AppdrawerView drawer = Open( "1" );
		AnimatedViewPager pager = drawer.findViewById( R.id.pager );
		// A lifted swipe of 280 to the left moves the pager to page 1.
		Swipe( pager, -280, true );
		assertEquals( 1, pager.getCurrentItem() );
		Launch.Key( launcher, KeyEvent.KEYCODE_BACK );
		assertTrue( Launch.Until( () -> Launch.Drawer( launcher ) == null, 2000 ) );
		// Back closes the drawer and leaves the desktop at home.
		assertEquals( Launch.Home().getAbsolutePath(), new java.io.File( launcher.layout.path ).getAbsolutePath() );
		drawer = Reopen();
		AnimatedViewPager reopened = drawer.findViewById( R.id.pager );
		assertTrue( Launch.Until( () -> reopened.getCurrentItem() == 1, 2000 ) );
	}

	@Test
	public void PagingOffKeepsThePage()
	{
		AppdrawerView drawer = Open( "1" );
		AnimatedViewPager pager = drawer.findViewById( R.id.pager );
		// With paging off, the same swipe leaves the pager on page 0.
		pager.SetPagingEnabled( false );
		Swipe( pager, -280, true );
		assertEquals( 0, pager.getCurrentItem() );
	}

	@Test
	public void PagesShorterThanARowStillHoldOneRow()
	{
		Start( 5 );
		Utilities.SavePreference( "appdrawer_style", "1" );
		// The huge text size fits only one row of 4 per page; six entries then need 2 pages.
		Utilities.SavePreference( "appdrawer_text_size", 400 );
		AppdrawerView drawer = Reopen();
		AnimatedViewPager pager = drawer.findViewById( R.id.pager );
		assertEquals( 4, Apps( drawer ).getAdapter().getCount() ); // one row of 4
		assertEquals( 2, pager.getAdapter().getCount() ); // the 5 apps and the launcher
	}
}
