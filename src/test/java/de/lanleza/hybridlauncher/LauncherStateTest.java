/*
 * Checks what outlives the launcher activity. One test opens a scrolled folder, tears the activity
 * down, starts a new one and compares the folder, the scroll and the wallpaper parallax. The other
 * two end the settings screen with restart or reset through SettingsEnd. SettingsEnd checks the
 * relaunch alarm and the process kill that both share, so the two tests differ only in the
 * first-start flag left behind.
 */
package de.lanleza.hybridlauncher;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the launcher keeps across a pause and a new start, and the settings screen's restart and reset. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class LauncherStateTest {

	/**
	 * Evaluated for each test instance, so every test gets the home folder of its own environment.
	 */
	File home = Launch.Home();

	@Test
	public void PauseKeepsTheFolderAndParallaxForTheNextStart() throws Exception
	{
		new File( home, "music" ).mkdirs();
		// An offset_x of 800 and an item at x 1000 make the music layout open scrolled; the
		// assertion below needs a scroll above zero, or the comparison after the restart would
		// prove nothing.
		Utilities.WriteToFile( new File( home, "music/.layout" ), "[general]\noffset_x = 800\n[item]\nx = 1000\ny = 10\npath = \"./!appdrawer\"\n" );
		ActivityController<HybridLauncher> controller = Launch.Start();
		Launch.AnswerLicence( DialogInterface.BUTTON_POSITIVE );
		Launch.FinishIntro( controller.get(), true );
		Layout layout = controller.get().layout;
		// Switches the shown folder directly instead of tapping an item.
		layout.SetAndLoadPath( new File( home, "music" ) );
		Launch.WaitLoaded( controller.get() );
		float parallax_x = layout.wallpaper_parallax_offset_x;
		int scroll_x = layout.workspace.getScrollX();
		assertTrue( scroll_x > 0 );

		// Full teardown; by the time destroy returns, the parallax offset must already be in
		// preferences.
		controller.pause().stop().destroy();
		assertEquals( parallax_x, Utilities.ReadPreference( Float.class, "general_wallpaper_parallax_offset_x" ), 0f );
		// A new activity built from the same preferences and files; only what was saved can bring
		// back the folder and the scroll.
		HybridLauncher launcher = Launch.Start().get();
		Launch.WaitLoaded( launcher );

		assertEquals( new File( home, "music" ).getAbsolutePath(), new File( launcher.layout.path ).getAbsolutePath() );
		assertEquals( scroll_x, launcher.layout.workspace.getScrollX() );
		assertEquals( parallax_x, launcher.layout.wallpaper_parallax_offset_x, 0f );
	}

	/** Opens the settings from the menu, lets them end with restart or reset, and hands the result back. */
	static HybridLauncher SettingsEnd( boolean reset ) throws Exception
	{
		HybridLauncher launcher = Launch.FirstStart( true );
		// Menu item 9 is the Settings entry, as in Launch.Settings.
		launcher.onOptionsItemSelected( Launch.OptionsMenu( launcher ).findItem( 9 ) );
		ShadowActivity.IntentForResult started = shadowOf( launcher ).getNextStartedActivityForResult();
		Preferences settings = Robolectric.buildActivity( Preferences.class, started.intent ).setup().get();
		// Reset or Restart is called directly on the settings activity, with no button press.
		if( reset ) settings.Reset(); else settings.Restart();
		// Robolectric does not deliver the result between the two activities, so the settings'
		// result code is handed to the launcher by hand, with no data.
		shadowOf( launcher ).receiveResult( started.intent, shadowOf( settings ).getResultCode(), null );

		ShadowAlarmManager alarms = shadowOf( (AlarmManager)RuntimeEnvironment.getApplication().getSystemService( Context.ALARM_SERVICE ) );
		// The relaunch goes through an alarm whose saved intent must name HybridLauncher.
		Intent relaunch = shadowOf( alarms.getNextScheduledAlarm().operation ).getSavedIntent();
		assertEquals( HybridLauncher.class.getName(), relaunch.getComponent().getClassName() );
		assertTrue( ShadowProcess.wasKilled( android.os.Process.myPid() ) );
		assertTrue( launcher.isFinishing() );
		return launcher;
	}

	@Test
	public void SettingsRestartRelaunchesThroughTheAlarm() throws Exception
	{
		SettingsEnd( false );
		// A restart keeps the first start done, so the flag stays false; the reset test below
		// expects it true again.
		assertFalse( Utilities.ReadPreference( Boolean.class, "hybridlauncher_first_start" ) );
	}

	@Test
	public void SettingsResetClearsTheDataAndRestarts() throws Exception
	{
		SettingsEnd( true );
		assertTrue( Utilities.ReadPreference( Boolean.class, "hybridlauncher_first_start" ) );
	}
}
