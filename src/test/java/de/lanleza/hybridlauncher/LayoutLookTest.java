/*
 * Runs the launcher with native graphics on a home folder whose layout file each test writes, then
 * draws the whole window into a bitmap and checks single pixels and view sizes. Start puts the
 * caller's general keys in front of one item for an empty notes.txt, so every layout has an item
 * that can be pressed. Screen renders the decor view so that the background colour, the background
 * image, the grid markers and the quick bar can be read back as colours and bounds.
 */
package de.lanleza.hybridlauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The layout's look: background colour and image, grid markers and quick bar, as its file sets them. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class LayoutLookTest {

	File home = Launch.Home();

	HybridLauncher Start( String general ) throws Exception
	{
		home.mkdirs();
		new File( home, "notes.txt" ).createNewFile();
		// The item section places notes.txt at x 20, y 20 after the caller's general keys; the
		// notes.txt created just above gives that path a file to point to.
		Utilities.WriteToFile( new File( home, ".layout" ), "[general]\n" + general + "\n[item]\nx = 20\ny = 20\npath = \"notes.txt\"\n" );
		return Launch.FirstStart( true );
	}

	static Bitmap Screen( HybridLauncher launcher )
	{
		View root = launcher.getWindow().getDecorView();
		// ARGB_8888 keeps full alpha and colour, so getPixel can be compared exactly with the
		// colours the layout file names.
		Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		return bitmap;
	}

	@Test
	public void BackgroundColourAndNoQuickBar() throws Exception
	{
		HybridLauncher launcher = Start( "background_color = 0xFF336699\nquick_bar = false\ngrid = true" );
		Bitmap screen = Screen( launcher );

		assertEquals( 0xFF336699, screen.getPixel( 200, 400 ) );
		// With quick_bar false the quick bar view still exists, but it has zero height.
		assertEquals( 0, launcher.layout.quickbar.getHeight() );
	}

	@Test
	public void BackgroundImageGridMarkersAndQuickBar() throws Exception
	{
		home.mkdirs();
		Bitmap red = Bitmap.createBitmap( 8, 8, Bitmap.Config.ARGB_8888 );
		red.eraseColor( 0xFFCC2222 );
		// Writes an 8 by 8 solid red PNG at full quality, which the layout below names as its
		// background.
		try( FileOutputStream out = new FileOutputStream( new File( home, "bg.png" ) ) ) { red.compress( Bitmap.CompressFormat.PNG, 100, out ); }
		HybridLauncher launcher = Start( "background = bg.png\nbackground_color = 0xFF336699\nquick_bar = true\nquick_height = 20\ngrid = true" );
		Layout layout = launcher.layout;

		// background_color is set as well, so red here shows that the image is drawn over the
		// colour.
		assertEquals( 0xFFCC2222, Screen( launcher ).getPixel( 200, 200 ) );
		int height = layout.quickbar.getHeight();
		// quick_height 20 yields a fifth of the layout height, with one pixel allowed for
		// rounding: an 800 pixel layout gives 160.
		assertEquals( layout.getHeight() / 5, height, 1 );
		assertEquals( layout.getHeight(), layout.quickbar.getBottom() );

		int x = layout.GetGridPixelWidth(), y = layout.GetGridPixelHeight();
		assertTrue( x > 0 && y > 0 );
		// This is the pixel at one grid cell's offset before any press; holding notes.txt for 600
		// ms must change it, which is how the grid markers show up.
		int plain = Screen( launcher ).getPixel( x, y );
		Launch.Press( Launch.ItemOf( layout, "notes.txt" ), 600 );
		assertNotEquals( plain, Screen( launcher ).getPixel( x, y ) );
	}
}
