package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the launcher as the system does and takes it, as a user would, through the
 * licence (accepted) and the intro (finished) to the home screen.
 */
class Launch {

	static Intent HomeIntent()
	{
		return new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_HOME );
	}

	/** The controller of the launcher that Start built last, for pause, resume and new intents. */
	static ActivityController<HybridLauncher> controller;

	static ActivityController<HybridLauncher> Start()
	{
		CloseWatches();
		controller = Robolectric.buildActivity( HybridLauncher.class, HomeIntent() ).setup();
		Idle();
		return controller;
	}

	/** The licence dialog that shows; answers it with the given button. */
	static void AnswerLicence( int button )
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog instanceof AlertDialog && dialog.isShowing() );
		( (AlertDialog)dialog ).getButton( button ).performClick();
		Idle();
	}

	/** Goes through the intro's pages with its Next buttons and presses Finish on the last one. */
	static Intro FinishIntro( HybridLauncher launcher, boolean generate_layout )
	{
		ShadowActivity.IntentForResult started = shadowOf( launcher ).getNextStartedActivityForResult();
		assertNotNull( started );
		Intro intro = Robolectric.buildActivity( Intro.class, started.intent ).setup().get();
		Idle();
		ViewPager pager = (ViewPager)intro.findViewById( R.id.pager );
		while( pager.getCurrentItem() < pager.getAdapter().getCount() - 1 )
		{
			int page = pager.getCurrentItem();
			Swipe( Page( intro, pager ) );
			Tap( Page( intro, pager ).findViewById( R.id.next ) );
			assertTrue( pager.getCurrentItem() > page );
		}
		View page = Page( intro, pager );
		( (android.widget.Spinner)page.findViewById( R.id.generate_layout ) ).setSelection( generate_layout ? 0 : 1 );
		Idle();
		Swipe( page );
		Tap( page.findViewById( R.id.finish ) );
		assertTrue( intro.isFinishing() );
		shadowOf( launcher ).receiveResult( started.intent, shadowOf( intro ).getResultCode(), shadowOf( intro ).getResultIntent() );
		WaitLoaded( launcher );
		return intro;
	}

	static View Page( Intro intro, ViewPager pager )
	{
		return ( (android.support.v4.app.FragmentPagerAdapter)pager.getAdapter() ).getItem( pager.getCurrentItem() ).getView();
	}

	/** The home folder that a fresh start shows. */
	static File Home()
	{
		return new File( Environment.getExternalStorageDirectory(), "HybridLauncher" );
	}

	/** First start through licence and intro to the home screen. */
	static HybridLauncher FirstStart( boolean generate_layout )
	{
		HybridLauncher launcher = Start().get();
		AnswerLicence( DialogInterface.BUTTON_POSITIVE );
		FinishIntro( launcher, generate_layout );
		return launcher;
	}

	/** Runs the main looper until the layout has loaded, giving its background task time. */
	static void WaitLoaded( HybridLauncher launcher )
	{
		for( int i = 0; i < 500; i++ )
		{
			Idle();
			if( launcher.layout != null && launcher.layout.loaded_full ) break;
			try { Thread.sleep( 10 ); } catch( InterruptedException e ) {}
		}
		Idle();
	}

	/** Scrolls a page's content to its bottom, as a user's swipe does; the buttons move on from there. */
	static void Swipe( View page )
	{
		android.widget.ScrollView content = (android.widget.ScrollView)page.findViewById( R.id.content );
		content.scrollTo( 0, content.getChildAt( 0 ).getHeight() );
	}

	/** Clicks a view and lets a second pass, so that scrolling and paging settle. */
	static void Tap( View v )
	{
		v.performClick();
		ShadowLooper.idleMainLooper( 1, java.util.concurrent.TimeUnit.SECONDS );
	}

	static void Idle()
	{
		ShadowLooper.idleMainLooper();
	}

	/** The item on the layout with the given path, or null. */
	static Item ItemOf( Layout layout, String path )
	{
		synchronized( layout.items )
		{
			for( Item item : layout.items )
				if( path.equals( item.path ) ) return item;
		}
		return null;
	}

	/** Presses an item's icon for ms milliseconds (400 or more is a long press) and lets go. */
	static void Press( Item item, long ms )
	{
		long t = android.os.SystemClock.uptimeMillis();
		item.image.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
		try { Thread.sleep( ms ); } catch( InterruptedException e ) {}
		Idle();
		item.image.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t + ms, android.view.MotionEvent.ACTION_UP, 1, 1, 0 ) );
		Idle();
	}

	/** The options menu as the activity builds it when the user opens it. */
	static android.view.Menu OptionsMenu( android.app.Activity activity )
	{
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder( activity );
		activity.onCreatePanelMenu( android.view.Window.FEATURE_OPTIONS_PANEL, menu );
		activity.onPreparePanel( android.view.Window.FEATURE_OPTIONS_PANEL, null, menu );
		return menu;
	}

	/** Presses a key (down and up) on the activity. */
	static void Key( android.app.Activity activity, int keycode )
	{
		activity.dispatchKeyEvent( new android.view.KeyEvent( android.view.KeyEvent.ACTION_DOWN, keycode ) );
		activity.dispatchKeyEvent( new android.view.KeyEvent( android.view.KeyEvent.ACTION_UP, keycode ) );
		Idle();
	}

	/** Clicks the entry of the shown item popup that has the given name. */
	static void PopupEntry( String name )
	{
		android.widget.PopupWindow popup = shadowOf( org.robolectric.RuntimeEnvironment.getApplication() ).getLatestPopupWindow();
		android.view.ViewGroup tracks = (android.view.ViewGroup)popup.getContentView().findViewById( R.id.tracks );
		for( int i = 0; i < tracks.getChildCount(); i++ )
		{
			android.widget.TextView text = tracks.getChildAt( i ).findViewById( R.id.name );
			if( text != null && name.contentEquals( text.getText() ) )
			{
				tracks.getChildAt( i ).performClick();
				Idle();
				return;
			}
		}
		throw new AssertionError( "no popup entry " + name );
	}

	/** Taps the row named name in the list of the alert dialog on top. */
	static void Choose( String name )
	{
		AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter rows = dialog.getListView().getAdapter();
		for( int i = 0; i < rows.getCount(); i++ )
			if( name.equals( String.valueOf( rows.getItem( i ) ) ) )
			{
				shadowOf( dialog ).clickOnItem( i );
				Idle();
				return;
			}
		throw new AssertionError( "no row " + name );
	}

	/** Presses button of dialog and lets its handler run. */
	static void Button( AlertDialog dialog, int button )
	{
		dialog.getButton( button ).performClick();
		Idle();
	}

	/** Presses button of the alert dialog on top. */
	static void Button( int button )
	{
		Button( org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), button );
	}

	/** Menu Settings on the home screen, and the settings screen that it starts. */
	static Preferences Settings( HybridLauncher launcher )
	{
		launcher.onOptionsItemSelected( OptionsMenu( launcher ).findItem( 9 ) );
		Preferences prefs = Robolectric.buildActivity( Preferences.class, shadowOf( launcher ).getNextStartedActivityForResult().intent ).setup().get();
		Idle();
		return prefs;
	}

	/** Installs a launchable app pkg/pkg.Main named label. */
	static ComponentName InstallApp( String pkg, String label )
	{
		ShadowPackageManager packages = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
		ComponentName component = new ComponentName( pkg, pkg + ".Main" );
		packages.addActivityIfNotPresent( component ).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter( Intent.ACTION_MAIN );
		filter.addCategory( Intent.CATEGORY_LAUNCHER );
		packages.addIntentFilterForActivity( component, filter );
		return component;
	}

	/** Writes the folder's .layout with one item for each path, in a row. */
	static void Desktop( File dir, String... paths )
	{
		dir.mkdirs();
		StringBuilder b = new StringBuilder( "[general]\n" );
		for( int i = 0; i < paths.length; i++ )
			b.append( "\n[item]\npath = " ).append( paths[i] ).append( "\nx = " ).append( 10 + 100 * i ).append( "\ny = 10\n" );
		Utilities.WriteToFile( new File( dir, ".layout" ), b.toString() );
	}

	/** A touch event at (dx, dy) from the view's middle, dispatched to its window; t ms into the gesture. */
	static void Touch( View view, int action, float dx, float dy, long t )
	{
		int[] at = new int[2];
		view.getLocationInWindow( at );
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain( now - t, now, action, at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0 );
		view.getRootView().dispatchTouchEvent( event );
	}

	/** Runs the looper with time passing until the condition holds or ms of real time are over. */
	static boolean Until( java.util.function.BooleanSupplier condition, long ms )
	{
		for( long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
		{
			ShadowLooper.idleMainLooper( 50, java.util.concurrent.TimeUnit.MILLISECONDS );
			if( condition.getAsBoolean() ) return true;
			try { Thread.sleep( 10 ); } catch( InterruptedException e ) {}
		}
		return condition.getAsBoolean();
	}

	/** Presses the middle of a view through the activity's window and lets go after ms (400 ms or more is a long press). */
	static void Press( android.app.Activity activity, View v, long ms )
	{
		Hold( activity, v, ms, null );
	}

	/** A long press that holds until its result shows (timer threads run late on a busy host), then lets go. */
	static void Hold( android.app.Activity activity, View v, java.util.function.BooleanSupplier shown )
	{
		Hold( activity, v, 400, shown );
	}

	static void Hold( android.app.Activity activity, View v, long ms, java.util.function.BooleanSupplier shown )
	{
		int[] at = new int[2];
		View parent = v.getParent() instanceof View ? (View)v.getParent() : v;
		parent.getLocationInWindow( at );
		if( parent != v ) { at[0] += v.getLeft() - parent.getScrollX(); at[1] += v.getTop() - parent.getScrollY(); }
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f; // the middle stays where it is when the view rotates
		long t = android.os.SystemClock.uptimeMillis();
		activity.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0 ) );
		if( ms > 0 ) Wait( ms );
		for( int i = 0; shown != null && !shown.getAsBoolean() && i < 250; i++ ) Wait( 20 );
		activity.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t + ms, android.view.MotionEvent.ACTION_UP, x, y, 0 ) );
		Idle();
	}

	/** Lets real time pass (for timer threads), then runs the main looper. */
	static void Wait( long ms )
	{
		try { Thread.sleep( ms ); } catch( InterruptedException e ) {}
		Idle();
	}

	/**
	 * Robolectric runs all tests in one JVM, and its FileObserver never closes its watch service, an
	 * inotify instance (128 per user): the folder watches of earlier launchers are closed here.
	 */
	@SuppressWarnings( "unchecked" )
	static void CloseWatches()
	{
		try
		{
			java.lang.reflect.Field all = INotify.class.getDeclaredField( "all" ), service = org.robolectric.shadows.ShadowFileObserver.class.getDeclaredField( "watchService" );
			all.setAccessible( true );
			service.setAccessible( true );
			java.util.List<INotify> watches = (java.util.List<INotify>)all.get( null );
			for( INotify watch : new java.util.ArrayList<INotify>( watches ) )
			{
				watch.stopWatching();
				( (java.nio.file.WatchService)service.get( org.robolectric.shadow.api.Shadow.extract( watch ) ) ).close();
			}
			watches.clear();
		}
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	/** The app drawer that shows over the layout, or null. */
	static AppdrawerView Drawer( HybridLauncher launcher )
	{
		android.view.ViewGroup container = launcher.layout_container;
		for( int i = 0; i < container.getChildCount(); i++ )
			if( container.getChildAt( i ) instanceof AppdrawerView ) return (AppdrawerView)container.getChildAt( i );
		return null;
	}

	/** The alert dialog that shows last. */
	static AlertDialog Dialog()
	{
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}
}
