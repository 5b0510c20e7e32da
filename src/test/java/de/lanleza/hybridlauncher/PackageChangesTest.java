/*
 * Places items for installed apps on a generated desktop and starts the launcher. It then edits
 * the Robolectric package manager and sends the package broadcasts the system would send, checking
 * which items are removed, refreshed or added. launcher is static and set by Start, so Broadcast
 * needs Start to have run; each broadcast is followed by an idle so the receiver has run before
 * the asserts. Items are found by their app path, built from package and class name with the same
 * helper the launcher's paths come from.
 */
package de.lanleza.hybridlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Installed, changed and removed packages, as the system broadcasts them to the running launcher. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class PackageChangesTest {

	static HybridLauncher launcher;

	static String Path( ComponentName app )
	{
		// ItemOf finds an app's item by this path.
		return Utilities.AppPath( app.getPackageName(), app.getClassName() );
	}

	/** The launcher on a desktop with items for the apps. */
	static void Start( ComponentName... apps )
	{
		String[] paths = new String[apps.length];
		// One desktop path per app, in the order given.
		for( int i = 0; i < apps.length; i++ ) paths[i] = Path( apps[i] );
		Launch.Desktop( Launch.Home(), paths );
		launcher = Launch.FirstStart( false );
	}

	static ShadowPackageManager Packages()
	{
		return shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
	}

	static void Broadcast( String action, String pkg, boolean replacing )
	{
		// The package travels as a package: URI, the form the system uses, and EXTRA_REPLACING
		// marks an update in progress.
		launcher.sendBroadcast( new Intent( action, Uri.fromParts( "package", pkg, null ) ).putExtra( Intent.EXTRA_REPLACING, replacing ) );
		Launch.Idle();
	}

	@Test
	public void RemovingAPackageRemovesItsItems()
	{
		ComponentName notes = Launch.InstallApp( "com.example.notes", "Notes" ), mail = Launch.InstallApp( "com.example.mail", "Mail" );
		Start( notes, mail );
		// The package leaves the package manager before the broadcast, as on a real uninstall.
		Packages().removePackage( "com.example.notes" );
		Broadcast( Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", false );
		assertNull( Launch.ItemOf( launcher.layout, Path( notes ) ) );
		assertNotNull( Launch.ItemOf( launcher.layout, Path( mail ) ) );
	}

	@Test
	public void AddingOrChangingAPackageRefreshesLabelsAndIcons()
	{
		ComponentName notes = Launch.InstallApp( "com.example.notes", "Notes" );
		Start( notes );
		Item item = Launch.ItemOf( launcher.layout, Path( notes ) );
		assertEquals( "Notes", item.text_name.getText().toString() );
		// addActivityIfNotPresent hands back the registered info for notes, so setting its label
		// and icon changes what the launcher reads on the next lookup.
		ActivityInfo changed = Packages().addActivityIfNotPresent( notes );
		changed.nonLocalizedLabel = "Jotter";
		changed.icon = android.R.drawable.star_on;
		Broadcast( Intent.ACTION_PACKAGE_CHANGED, "com.example.notes", false );
		assertEquals( "Jotter", item.text_name.getText().toString() );
		Bitmap icon = ( (BitmapDrawable)item.image.getDrawable() ).getBitmap();
		Bitmap star = ( (BitmapDrawable)launcher.getDrawable( android.R.drawable.star_on ) ).getBitmap();
		// The icons are compared by their centre pixel, not as drawable objects.
		assertEquals( star.getPixel( star.getWidth() / 2, star.getHeight() / 2 ), icon.getPixel( icon.getWidth() / 2, icon.getHeight() / 2 ) );
	}

	@Test
	public void AutoAddGivesANewAppAnItem()
	{
		Start();
		// Auto add stays off until this preference is set, which is why the next test sees no item
		// for mail.
		Utilities.SavePreference( "appearance_auto_add_apps", true );
		ComponentName notes = Launch.InstallApp( "com.example.notes", "Notes" );
		Broadcast( Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false );
		assertNotNull( Launch.ItemOf( launcher.layout, Path( notes ) ) );
	}

	@Test
	public void UpdatesAndKnownOrUnwantedAppsAddAndRemoveNothing()
	{
		ComponentName notes = Launch.InstallApp( "com.example.notes", "Notes" );
		Start( notes );
		// Replacing true marks an update, so this removal keeps the item.
		Broadcast( Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", true );
		assertNotNull( Launch.ItemOf( launcher.layout, Path( notes ) ) );
		ComponentName mail = Launch.InstallApp( "com.example.mail", "Mail" );
		Broadcast( Intent.ACTION_PACKAGE_ADDED, "com.example.mail", false );
		assertNull( Launch.ItemOf( launcher.layout, Path( mail ) ) );
		Utilities.SavePreference( "appearance_auto_add_apps", true );
		// With auto add on, an add for an app that already has an item still leaves one item, not
		// two.
		Broadcast( Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false );
		assertEquals( 1, launcher.layout.items.size() );
	}
}
