/*
 * Tests of the launcher's first and later starts: accepting or declining the licence, the intro,
 * the home folder, the layout file written on first start, and the notification kept while the
 * launcher runs. A later start reopens the last folder with only the loading dialog and no intro,
 * and declining the licence finishes the activity.
 */
package de.lanleza.hybridlauncher;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.accessibility.AccessibilityNodeIdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class FirstStartTest {

	@Test
	public void LicenceIntroAndHomeScreen() throws Exception
	{
		File home = Launch.Home();
		home.mkdirs();
		new File( home, "notes.txt" ).createNewFile();
		new File( home, "music" ).mkdir();

		HybridLauncher launcher = Launch.FirstStart( true );

		// After a completed first start, the installed-version preference is 1 and the first-start
		// flag is cleared.
		assertEquals( 1, (int)Utilities.ReadPreference( Integer.class, "hybridlauncher_installed_version" ) );
		assertFalse( Utilities.ReadPreference( Boolean.class, "hybridlauncher_first_start" ) );
		assertTrue( new File( home, ".layout" ).exists() );
		android.view.ViewGroup content = launcher.findViewById( android.R.id.content );
		// The view chain is content, then layout_container, then layout, which holds both the
		// workspace and the quickbar.
		assertSame( launcher.layout_container, content.getChildAt( 0 ) );
		assertSame( launcher.layout, launcher.layout_container.getChildAt( 0 ) );
		assertSame( launcher.layout, launcher.layout.workspace.getParent() );
		assertSame( launcher.layout, launcher.layout.quickbar.getParent() );
		assertEquals( home.getAbsolutePath(), new File( launcher.layout.path ).getAbsolutePath() );
		// The home folder's two entries, notes.txt and music, become the two items.
		assertEquals( 2, launcher.layout.items.size() );
	}

	@Test
	public void NextStartOpensTheLastFolderWithoutLicenceOrIntro() throws Exception
	{
		HybridLauncher launcher = Launch.FirstStart( false );
		ShadowNotificationManager notifications = shadowOf( (NotificationManager)launcher.getSystemService( Context.NOTIFICATION_SERVICE ) );
		// One notification is shown while the launcher runs; pausing removes it, and the next
		// start shows it again.
		assertEquals( 1, notifications.size() );
		File sub = new File( Launch.Home(), "sub" );
		sub.mkdir();
		// Opening sub here is what the next start must bring back.
		launcher.layout.SetAndLoadPath( sub );
		Launch.WaitLoaded( launcher );
		Launch.controller.pause();
		assertEquals( 0, notifications.size() );
		Launch.controller.stop().destroy();

		// Dialogs shown before this point are skipped, so the check below sees only those from the
		// second start.
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf( launcher ).clearNextStartedActivities();
		HybridLauncher next = Launch.Start().get();
		Launch.WaitLoaded( next );
		// only the loading dialog shows, no licence
		for( Dialog d : ShadowDialog.getShownDialogs().subList( shown, ShadowDialog.getShownDialogs().size() ) )
			assertTrue( d instanceof ProgressDialog );
		assertNull( shadowOf( next ).getNextStartedActivity() );
		assertEquals( sub.getAbsolutePath(), new File( next.layout.path ).getAbsolutePath() );
		assertEquals( 1, notifications.size() );
	}

	@Test
	public void DecliningTheLicenceFinishes()
	{
		HybridLauncher launcher = Launch.Start().get();
		Launch.AnswerLicence( DialogInterface.BUTTON_NEGATIVE );
		assertTrue( launcher.isFinishing() );
		assertNull( shadowOf( launcher ).getNextStartedActivity() );
	}

	/** The intro's pager, once in its window, is one that accessibility services can reach. */
	@Test
	public void IntroPagerIsKnownToAccessibility()
	{
		HybridLauncher launcher = Launch.Start().get();
		Launch.AnswerLicence( DialogInterface.BUTTON_POSITIVE );
		// Accepting the licence starts the intro for a result; the intro is built from that very
		// intent.
		Intro intro = Robolectric.buildActivity( Intro.class, shadowOf( launcher ).getNextStartedActivityForResult().intent ).setup().get();
		ViewPager pager = (ViewPager)intro.findViewById( R.id.pager );
		// The accessibility node id manager must map the pager's accessibility id back to the same
		// view.
		assertSame( pager, AccessibilityNodeIdManager.getInstance().findView( pager.getAccessibilityViewId() ) );
	}
}
