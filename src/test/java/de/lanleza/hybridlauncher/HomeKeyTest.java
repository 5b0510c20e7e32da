/*
 * Tests of the home key, which reaches the running launcher as a new home intent. A press first
 * closes what is open, such as the drawer or an item's popup; otherwise one press runs
 * general_home_once, or the layout's own home when it has one, and two quick presses run
 * general_home_twice. A start brought to the front is not a press. Start accepts the licence and
 * finishes the intro by hand, and the tests then save the home preferences themselves.
 */
package de.lanleza.hybridlauncher;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home key: it closes what is open first, else runs the one-press or the two-press path. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class HomeKeyTest {

	ActivityController<HybridLauncher> controller;
	HybridLauncher launcher;
	/**
	 * An instance field, so each test has its own home File.
	 */
	File home = Launch.Home();

	void Start( String layout ) throws Exception
	{
		new File( home, "music" ).mkdirs();
		new File( home, "notes.txt" ).createNewFile();
		if( layout != null ) Utilities.WriteToFile( new File( home, ".layout" ), layout );
		controller = Launch.Start();
		Launch.AnswerLicence( DialogInterface.BUTTON_POSITIVE );
		launcher = controller.get();
		Launch.FinishIntro( launcher, true );
	}

	/** A press of the home key while the launcher runs; "wait" lets the double-press time pass. */
	void Home( boolean wait )
	{
		// The second argument to idleMainLooper decides the press pattern: 600 lets the
		// double-press time run out, while 0 runs only tasks already due, leaving room for a
		// second press.
		controller.newIntent( Launch.HomeIntent() );
		ShadowLooper.idleMainLooper( wait ? 600 : 0, TimeUnit.MILLISECONDS );
	}

	@Test
	public void OnePressRunsHomeOnceAndTwoPressesRunHomeTwice() throws Exception
	{
		Start( null );
		Utilities.SavePreference( "general_home_once", new File( home, "music" ).getAbsolutePath() );
		Utilities.SavePreference( "general_home_twice", "./!appdrawer" );

		Home( false );
		// Two presses without a wait between them count as one double press, which runs
		// general_home_twice and opens the drawer while the folder stays at home.
		Home( true );
		assertNotNull( Launch.Drawer( launcher ) );
		assertTrue( launcher.layout.path.endsWith( "HybridLauncher" ) );

		// A single press with the drawer open only closes it.
		Home( true );
		assertNull( Launch.Drawer( launcher ) );
		assertTrue( launcher.layout.path.endsWith( "HybridLauncher" ) );

		// With nothing open, a single press runs general_home_once and opens music.
		Home( true );
		Launch.WaitLoaded( launcher );
		assertTrue( launcher.layout.path.endsWith( "music" ) );
	}

	@Test
	public void TheLayoutsHomePathComesBeforeHomeOnce() throws Exception
	{
		// The layout's own home entry wins over general_home_once, so the drawer never opens.
		Start( "[general]\nhome = \"music\"\n" );
		Utilities.SavePreference( "general_home_once", "./!appdrawer" );

		Home( true );
		Launch.WaitLoaded( launcher );

		assertNull( Launch.Drawer( launcher ) );
		assertTrue( launcher.layout.path.endsWith( "music" ) );
	}

	@Test
	public void HomeAndBackCloseThePopupAndTheDrawerFirst() throws Exception
	{
		Start( null );
		Utilities.SavePreference( "general_home_once", "./!appdrawer" );
		String path = launcher.layout.path;

		Home( true );
		assertNotNull( Launch.Drawer( launcher ) );
		Launch.Key( launcher, KeyEvent.KEYCODE_BACK );
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		assertNull( Launch.Drawer( launcher ) );
		assertEquals( path, launcher.layout.path );

		Launch.Press( Launch.ItemOf( launcher.layout, "notes.txt" ), 600 );
		// item_bind is set while an item's popup is open, and a home press clears it.
		assertNotNull( launcher.layout.item_bind );
		Home( true );
		assertNull( launcher.layout.item_bind );
		assertNull( Launch.Drawer( launcher ) );

		Launch.Press( Launch.ItemOf( launcher.layout, "notes.txt" ), 600 );
		Launch.PopupEntry( "Edit" );
		// With an edit pending, home raises the "Unsaved changes" question rather than running a
		// home action.
		Home( true );
		android.app.AlertDialog ask = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals( "Unsaved changes", shadowOf( ask ).getTitle().toString() );
		assertTrue( ask.isShowing() );
		assertNull( Launch.Drawer( launcher ) );
	}

	@Test
	public void ABroughtToFrontStartIsNoHomePress() throws Exception
	{
		Start( null );
		Utilities.SavePreference( "general_home_once", "./!appdrawer" );

		// With FLAG_ACTIVITY_BROUGHT_TO_FRONT the intent is not taken as a press, so
		// general_home_once does not run.
		controller.newIntent( Launch.HomeIntent().addFlags( Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) );
		ShadowLooper.idleMainLooper( 600, TimeUnit.MILLISECONDS );

		assertNull( Launch.Drawer( launcher ) );
	}
}
