package de.lanleza.hybridlauncher;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.lanleza.hybridlauncher_lite.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class SocialTest {

	static Intent Started()
	{
		return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
	}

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

		int[] entries = { R.id.social_twitter, R.id.social_full, R.id.social_mail };
		String[] opened = { "https://twitter.com/", "market://details?id=de.lanleza.hybridlauncher", null };
		for( int i = 0; i < entries.length; i++ )
		{
			SocialDialog dialog = Robolectric.buildActivity( SocialDialog.class, social ).setup().get();
			Launch.Tap( dialog.findViewById( entries[i] ) );
			assertTrue( dialog.isFinishing() );
			Intent started = Started();
			if( opened[i] != null )
				assertEquals( opened[i], started.getDataString() );
			else
				assertEquals( Intent.ACTION_SENDTO, started.<Intent>getParcelableExtra( Intent.EXTRA_INTENT ).getAction() );
		}
	}

	/** Settings ▸ About shows the version and build; the rate entry opens this app's store page. */
	@Test
	public void AboutShowsVersionAndBuild()
	{
		HybridLauncher launcher = Launch.FirstStart( true );
		launcher.onOptionsItemSelected( Launch.MenuItem( launcher, 9 ) );
		Preferences prefs = Robolectric.buildActivity( Preferences.class, shadowOf( launcher ).getNextStartedActivityForResult().intent ).setup().get();
		ListView root = prefs.getListView();
		View social = null;
		for( int i = 0; i < root.getCount(); i++ )
			if( root.getItemAtPosition( i ) instanceof SocialPreference ) social = root.getAdapter().getView( i, null, root );
		Launch.Tap( social.findViewById( R.id.social_rate ) );
		assertEquals( "market://details?id=" + prefs.getPackageName(), Started().getDataString() );
		Launch.Tap( social.findViewById( R.id.social_about ) );
		AboutDialog about = (AboutDialog)ShadowDialog.getLatestDialog();
		String info = ( (TextView)about.findViewById( R.id.info_text ) ).getText().toString();
		assertTrue( info, info.contains( "Version 1.0 (build 1)" ) );
		about.getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		Launch.Idle();
		assertFalse( about.isShowing() );
	}
}
