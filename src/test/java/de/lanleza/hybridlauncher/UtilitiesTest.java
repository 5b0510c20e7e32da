/*
 * Checks Utilities' parsers and helpers, with the launcher started before each test. The covered
 * areas are unit strings to pixels, colour text and HSB conversion, and lenient parsers that fall
 * back to a default. Also checked are typed preference reads, the path grammar that separates
 * virtual entries from files, and a KMP search for a byte marker. Most checks pair good input with
 * bad input that returns the given default.
 */
package de.lanleza.hybridlauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that the jobs rest on, with Utilities set up by the launcher's own start. */
@RunWith( RobolectricTestRunner.class )
public class UtilitiesTest {

	@Before
	public void SetUp()
	{
		Launch.Start();
	}

	@Test
	public void UnitStringsToPixels()
	{
		// The suffix picks the conversion: mm through MMToPixels, dp through DpToPx, and px taken
		// as is; an unknown suffix such as "xx", or null, gives the default 7.
		assertEquals( Utilities.MMToPixels( 4 ), Utilities.GetUnitNumber( "4mm", 0 ) );
		assertEquals( Utilities.DpToPx( 12 ), Utilities.GetUnitNumber( "12dp", 0 ) );
		assertEquals( 48, Utilities.GetUnitNumber( "48px", 0 ) );
		assertEquals( 7, Utilities.GetUnitNumber( "4xx", 7 ) );
		assertEquals( 7, Utilities.GetUnitNumber( null, 7 ) );
		// The fallback may itself be a unit string; each string is tried in turn, so "bad" falls
		// to "48px", and "" and "mm" fall to "20px", giving 20.
		assertEquals( 48, Utilities.GetUnitNumber( "bad", "48px" ) );
		assertEquals( 20, Utilities.GetUnitNumber( "", "mm", "20px" ) );
	}

	@Test
	public void HexAndHsbRoundTrips()
	{
		// This alpha is not opaque, so the round trips must keep all eight hex digits.
		int color = 0xAA32D232;
		assertEquals( color, Utilities.Hex2Int( Utilities.Int2Hex( color ), 0 ) );
		assertEquals( color, Utilities.ParseInteger( Utilities.Int2Hex0x( color ), 0 ) );
		// Six digits after "#" get alpha FF; five digits, or a non-hex "G", give the default.
		assertEquals( 0xFF123456, Utilities.Hex2Int( "#123456", 0 ) );
		assertEquals( 5, Utilities.Hex2Int( "12345", 5 ) );
		assertEquals( 5, Utilities.Hex2Int( "GG123456", 5 ) );
		float[] hsb = new float[3];
		Utilities.ColorToHSB( 0xFF22B9F7, hsb );
		// Hue comes out as a fraction between 0 and 1.
		assertTrue( hsb[0] >= 0 && hsb[0] <= 1 );
		assertEquals( 0xFF22B9F7, Utilities.HSBToColor( hsb ) );
		// The two-argument form takes alpha separately: 0x80 with the same hsb gives 0x8022B9F7.
		assertEquals( 0x8022B9F7, Utilities.HSBToColor( 0x80, hsb ) );
	}

	@Test
	public void LayoutValueParsersOnBadInput()
	{
		// "yes" counts as true, and case and surrounding spaces are ignored; null gives the
		// default.
		assertTrue( Utilities.ParseBool( "yes", true ) );
		assertFalse( Utilities.ParseBool( " FALSE ", true ) );
		assertFalse( Utilities.ParseBool( null, false ) );
		// A trailing letter makes the whole number fail, while a leading space is allowed.
		assertEquals( 5, Utilities.ParseInteger( "12a", 5 ) );
		assertEquals( -3, Utilities.ParseInteger( " -3", 5 ) );
		assertEquals( "a b", Utilities.ParseString( "\"a b\"" ) );
		assertNull( Utilities.ParseString( null ) );
		assertEquals( 3, Utilities.GetInt( "x", 3 ) );
		assertEquals( 1.5f, Utilities.GetFloat( "1.5", 0 ), 0 );
		// A comma decimal is not read, so the default 2 comes back.
		assertEquals( 2f, Utilities.GetFloat( "1,5", 2 ), 0 );
		try
		{
			// Without a default, GetInt throws NumberFormatException.
			Utilities.GetInt( "x" );
			fail();
		}
		catch( NumberFormatException e ) {}
	}

	@Test
	public void ReadPreferenceTypedDefaults()
	{
		// Missing keys read as the type's zero value, and as null for String.
		assertFalse( Utilities.ReadPreference( Boolean.class, "no_such_key" ) );
		assertEquals( 0, (int)Utilities.ReadPreference( Integer.class, "no_such_key" ) );
		assertEquals( 0f, Utilities.ReadPreference( Float.class, "no_such_key" ), 0 );
		assertNull( Utilities.ReadPreference( String.class, "no_such_key" ) );
		// a fresh install: the licence and the intro are due
		assertTrue( Utilities.ReadPreference( Boolean.class, "hybridlauncher_first_start" ) );
		assertTrue( Utilities.ReadPreference( Integer.class, "hybridlauncher_installed_version" ) != 1 );
		// a value stored as text, as the settings screen's text fields do, reads as its type
		Utilities.SavePreference( "layout_default_quick_slots", "7" );
		assertEquals( 7, (int)Utilities.ReadPreference( Integer.class, "layout_default_quick_slots" ) );
	}

	@Test
	public void PathGrammar()
	{
		// "./" followed by "#" (package/class), "!" or "@" marks a virtual entry; file paths and
		// bare words do not.
		assertTrue( Utilities.IsVirtualApp( "./#de.lanleza.hybridlauncher_lite/de.lanleza.hybridlauncher.HybridLauncher" ) );
		assertTrue( Utilities.IsVirtualApp( "./!home" ) );
		assertTrue( Utilities.IsVirtualApp( "./@12" ) );
		assertFalse( Utilities.IsVirtualApp( "/sdcard/notes.txt" ) );
		assertFalse( Utilities.IsVirtualApp( "music" ) );
		// FindApplication resolves only the "./#" form naming an installed activity, here the
		// launcher itself; an unknown app, other virtual kinds, files and null give null.
		assertNotNull( Utilities.FindApplication( "./#de.lanleza.hybridlauncher_lite/de.lanleza.hybridlauncher.HybridLauncher" ) );
		assertNull( Utilities.FindApplication( "./#no.such.app/Main" ) );
		assertNull( Utilities.FindApplication( "./!home" ) );
		assertNull( Utilities.FindApplication( "./@12" ) );
		assertNull( Utilities.FindApplication( "/sdcard/notes.txt" ) );
		assertNull( Utilities.FindApplication( (String)null ) );
	}

	@Test
	public void KpmFindsTheItemMarker()
	{
		byte[] marker = Utilities.BINARY_ITEM_MAGIC_ARRAY;
		// The layout is 3 zero bytes, the marker, 4 zero bytes, then the marker again, so the
		// matches sit at 3 and at 3 + marker.length + 4.
		byte[] data = new byte[3 + marker.length + 4 + marker.length];
		System.arraycopy( marker, 0, data, 3, marker.length );
		System.arraycopy( marker, 0, data, 3 + marker.length + 4, marker.length );
		assertEquals( Arrays.asList( 3, 3 + marker.length + 4 ), Utilities.KMP.IndicesOf( data, marker, 0 ) );
		// The third argument is the start index; starting at 4 skips the match at 3.
		assertEquals( Arrays.asList( 3 + marker.length + 4 ), Utilities.KMP.IndicesOf( data, marker, 4 ) );
		// Overlapping matches are all reported: [1,1] in four 1s is found at 0, 1 and 2.
		assertEquals( Arrays.asList( 0, 1, 2 ), Utilities.KMP.IndicesOf( new byte[] { 1, 1, 1, 1 }, new byte[] { 1, 1 }, 0 ) );
		assertTrue( Utilities.KMP.IndicesOf( new byte[] { 1, 2 }, marker, 0 ).isEmpty() );
	}
}
