/*
 * Starts the launcher and takes the ongoing notification it posts under id 17589, checking that
 * its content intent opens SocialDialog. For each of three entries it opens a fresh dialog, taps
 * the entry, and checks that the dialog finishes and that the expected activity was started.
 */
package de.lanleza.hybridlauncher;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lanleza.hybridlauncher_lite.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class SocialTest {

	/** The ongoing Lite notification opens SocialDialog: follow, buy, feedback. */
	@Test
	public void LiteNotificationOpensSocialDialog()
	{
		HybridLauncher launcher = Launch.FirstStart( true );
		NotificationManager manager = (NotificationManager)launcher.getSystemService( Context.NOTIFICATION_SERVICE );
		Notification lite = shadowOf( manager ).getNotification( 17589 );
		assertTrue( ( lite.flags & Notification.FLAG_ONGOING_EVENT ) != 0 );
		Intent social = shadowOf( lite.contentIntent ).getSavedIntent();
		assertEquals( SocialDialog.class.getName(), social.getComponent().getClassName() );

		// entries and opened pair up by index; a null in opened marks the mail entry, which starts
		// a chooser whose wrapped intent has the action ACTION_SENDTO.
		int[] entries = { R.id.social_twitter, R.id.social_full, R.id.social_mail };
		String[] opened = { "https://twitter.com/", "market://details?id=de.lanleza.hybridlauncher", null };
		for( int i = 0; i < entries.length; i++ )
		{
			// A new dialog is built on each round because tapping any entry finishes the one
			// before.
			SocialDialog dialog = Robolectric.buildActivity( SocialDialog.class, social ).setup().get();
			Launch.Tap( dialog.findViewById( entries[i] ) );
			assertTrue( dialog.isFinishing() );
			// getNextStartedActivity takes from the application's queue, so each round sees only
			// the activity its own tap started.
			Intent started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
			if( opened[i] != null )
				assertEquals( opened[i], started.getDataString() );
			else
				assertEquals( Intent.ACTION_SENDTO, started.<Intent>getParcelableExtra( Intent.EXTRA_INTENT ).getAction() );
		}
	}
}
