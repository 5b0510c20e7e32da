/*
 * Sends new intents with an exec_path extra to a launcher that is already running and checks what
 * each path does. An app path starts that activity, and a folder name loads that folder as the
 * layout. The toggle action takes effect once general_secure_actions is set, and an unknown app
 * path only shows a toast.
 */
package de.lanleza.hybridlauncher;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paths that other apps hand the running launcher with the extra exec_path. */
@RunWith( RobolectricTestRunner.class )
public class OutsideTest {

	static Intent Exec( String path )
	{
		// Each intent is ACTION_MAIN; the controller's newIntent hands it over the way a running
		// activity receives one.
		return new Intent( Intent.ACTION_MAIN ).putExtra( "exec_path", path );
	}

	@Test
	public void ExecPathRunsThePath()
	{
		ComponentName notes = Launch.InstallApp( "com.example.notes", "Notes" );
		new File( Launch.Home(), "music" ).mkdirs();
		HybridLauncher launcher = Launch.FirstStart( false );
		// Clears the activities started during start-up, so the next one read is the one that
		// exec_path started.
		shadowOf( launcher ).clearNextStartedActivities();
		Launch.controller.newIntent( Exec( Utilities.AppPath( notes.getPackageName(), notes.getClassName() ) ) );
		assertEquals( notes, shadowOf( launcher ).getNextStartedActivity().getComponent() );
		Launch.controller.newIntent( Exec( "music" ) );
		// A folder loads later, so this polls for up to 3000 ms for a full load of a path ending
		// in music.
		assertTrue( Launch.Until( () -> launcher.layout.loaded_full && launcher.layout.path.endsWith( "music" ), 3000 ) );
	}

	@Test
	public void ActionsFromOutsideRunOnlyWithSecureActions()
	{
		HybridLauncher launcher = Launch.FirstStart( false );
		shadowOf( launcher ).clearNextStartedActivities();
		Launch.controller.newIntent( Exec( "./!toggle_notification_bar" ) );
		// Without secure actions the toggle has no effect, and the status bar stays shown.
		assertTrue( launcher.show_status_bar );
		Utilities.SavePreference( "general_secure_actions", true );
		Launch.controller.newIntent( Exec( "./!toggle_notification_bar" ) );
		assertFalse( launcher.show_status_bar );
		Launch.controller.newIntent( Exec( "./!no_such_action" ) );
		Launch.controller.newIntent( Exec( "./#no.such.app/Main" ) );
		// An unknown action changes nothing visible; an unknown app path shows the
		// no-such-activity toast and starts nothing.
		assertEquals( launcher.getString( de.lanleza.hybridlauncher_lite.R.string.dialog_no_such_activity ), org.robolectric.shadows.ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( launcher ).getNextStartedActivity() );
	}
}
