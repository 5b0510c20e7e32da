package de.lanleza.hybridlauncher;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		assertEquals( 1, (int)Utilities.ReadPreference( Integer.class, "hybridlauncher_installed_version" ) );
		assertFalse( Utilities.ReadPreference( Boolean.class, "hybridlauncher_first_start" ) );
		assertTrue( new File( home, ".layout" ).exists() );
		android.view.ViewGroup content = launcher.findViewById( android.R.id.content );
		assertSame( launcher.layout_container, content.getChildAt( 0 ) );
		assertSame( launcher.layout, launcher.layout_container.getChildAt( 0 ) );
		assertSame( launcher.layout, launcher.layout.workspace.getParent() );
		assertSame( launcher.layout, launcher.layout.quickbar.getParent() );
		assertEquals( home.getAbsolutePath(), new File( launcher.layout.path ).getAbsolutePath() );
		assertEquals( 2, launcher.layout.items.size() );
	}

	@Test
	public void DecliningTheLicenceFinishes()
	{
		HybridLauncher launcher = Launch.Start().get();
		Launch.AnswerLicence( DialogInterface.BUTTON_NEGATIVE );
		assertTrue( launcher.isFinishing() );
		assertNull( shadowOf( launcher ).getNextStartedActivity() );
	}
}
