/*
 * Robolectric tests for the full-screen edit menu that an item's popup opens through Edit. Open
 * stores that dialog in the shared edit field, which Row, Click and Field then read, so each test
 * calls Open first. Row switches the TabHost to a page and finds a row by its title in the
 * EditTabEntry tagged on the list. Click sends an item click for that row, and Answer fills and
 * presses the newest AlertDialog. The tests check that changes reach the item only after Save is
 * confirmed, that Discard and Back ask before closing, and that the icon and target choosers fill
 * their fields.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen edit menu of an item: its tabs, their dialogs, save, discard, and Back. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ItemEditMenuTest {

	/**
	 * Set at the start of each test; Row needs it to resolve row titles.
	 */
	HybridLauncher launcher;
	/**
	 * The edit menu from the latest Open; a later Open replaces it.
	 */
	Dialog edit;

	/** Long presses the item and chooses Edit. */
	void Open( String path )
	{
		ItemPopupTest.PopupOn( launcher, path, R.string.popup_name_edit );
		// The newest dialog is the edit menu that Edit just opened.
		edit = ShadowDialog.getLatestDialog();
		assertTrue( edit.isShowing() );
	}

	/**
	 * Tab indexes in TabHost order, passed to Row as the page; the menu opens on APPEARANCE, as
	 * EditEachTabThenSave checks.
	 */
	static final int LAYOUT = 0, APPEARANCE = 1, GENERAL = 2, PREVIEW = 3;

	/** Shows the tab of the page (as a tap on it does; Robolectric's TabHost draws no tab row), then returns the row with that title, laid out on screen. */
	EditListEntry Row( int page, int title )
	{
		( (TabHost)edit.findViewById( android.R.id.tabhost ) ).setCurrentTab( page );
		// After the tab switch the list holds that page's rows, and its tag carries the page's
		// entries.
		ListView list = (ListView)edit.findViewById( R.id.list );
		EditTabEntry tab = (EditTabEntry)list.getTag();
		// A linear search by shown title, which skips rows with the category layout, so only a
		// real value row can match.
		for( int i = 0; i < tab.entries.size(); i++ )
			if( tab.Get( i ).name.equals( launcher.getString( title ) ) && tab.Get( i ).layout_res != R.layout.edit_list_row_category )
			{
				// Scrolls the row into view, and the idle lays it out, so Field and Click can use
				// row.view.
				list.setSelection( i );
				Launch.Idle();
				return tab.Get( i );
			}
		// Fails the test with the title that was not found.
		throw new AssertionError( "no row " + launcher.getString( title ) );
	}

	void Click( EditListEntry row )
	{
		ListView list = (ListView)edit.findViewById( R.id.list );
		// The row's index in its tab's entries serves as both the position and the id of the
		// click.
		int i = ( (EditTabEntry)list.getTag() ).entries.indexOf( row );
		// Sends the click through the list with the row's own view, as a tap on the row would.
		list.performItemClick( row.view, i, i );
		Launch.Idle();
	}

	static EditText Field( EditListEntry row )
	{
		// Reads row.view, so Row must have laid the row out first.
		return (EditText)row.view.findViewById( R.id.attribute_value );
	}

	/** Answers the dialog that shows with a button, after typing text into its field (when not null). */
	static void Answer( int field, String text, int button )
	{
		// Takes the newest dialog, which is the one the previous click opened.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// A null text skips typing, and Answer( 0, null, ... ) just presses a button on a confirm
		// dialog.
		if( text != null ) ( (EditText)dialog.findViewById( field ) ).setText( text );
		Launch.Button( dialog, button );
	}

	@Test
	public void EditEachTabThenSave() throws Exception
	{
		launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		// The default size is kept so that the position check after the resize can use it.
		int w = notes.width, h = notes.height;
		Open( "notes.txt" );
		TabHost tabs = (TabHost)edit.findViewById( android.R.id.tabhost );
		// The menu opens on the Appearance tab.
		assertEquals( APPEARANCE, tabs.getCurrentTab() );

		// Typing into the row fields stages the values in the menu only.
		Field( Row( LAYOUT, R.string.edit_menu_page_layout_x_title ) ).setText( "169" );
		Field( Row( LAYOUT, R.string.edit_menu_page_layout_y_title ) ).setText( "27" );
		// Ticks the landscape coordinates row before its x is typed.
		Click( Row( LAYOUT, R.string.edit_menu_page_layout_use_land_coordinates_title ) );
		Field( Row( LAYOUT, R.string.edit_menu_page_layout_x_land_title ) ).setText( "5" );
		// The size row opens a popup; one click on chain unchains the sides, and set opens a
		// numbers dialog on top of the popup.
		Click( Row( LAYOUT, R.string.edit_menu_page_layout_size_title ) );
		android.view.View size = ItemPopupTest.Popup().getContentView();
		size.findViewById( R.id.chain ).performClick();
		size.findViewById( R.id.set ).performClick();
		Launch.Idle();
		( (EditText)ShadowDialog.getLatestDialog().findViewById( R.id.edit_height ) ).setText( "40" );
		Answer( R.id.edit_width, "50", DialogInterface.BUTTON_POSITIVE );
		// The size popup's positive button stages 50 by 40 in the menu.
		size.findViewById( R.id.positive ).performClick();
		Click( Row( LAYOUT, R.string.edit_menu_page_layout_rotation_title ) );
		AlertDialog rotation = (AlertDialog)ShadowDialog.getLatestDialog();
		// set opens a numbers dialog over the rotation dialog; after 30 is answered, the rotation
		// dialog is still open and its own OK stages the value.
		rotation.findViewById( R.id.set ).performClick();
		Launch.Idle();
		Answer( R.id.edit_rotation, "30", DialogInterface.BUTTON_POSITIVE );
		Launch.Button( rotation, DialogInterface.BUTTON_POSITIVE );

		Click( Row( APPEARANCE, R.string.edit_menu_page_appearance_name_title ) );
		Answer( R.id.name, "Shopping", DialogInterface.BUTTON_POSITIVE );
		Field( Row( APPEARANCE, R.string.edit_menu_page_appearance_name_size_title ) ).setText( "14" );
		Click( Row( APPEARANCE, R.string.edit_menu_page_appearance_name_color_title ) );
		AlertDialog colour = (AlertDialog)ShadowDialog.getLatestDialog();
		colour.findViewById( R.id.hex_set ).performClick();
		Launch.Idle();
		// The hex text is later checked as the colour int 0xff00ff00.
		Answer( R.id.hex_edit, "FF00FF00", DialogInterface.BUTTON_POSITIVE );
		Launch.Button( colour, DialogInterface.BUTTON_POSITIVE );
		// After this single click on the shadow row and the save, text_shadow must be false.
		Click( Row( APPEARANCE, R.string.edit_menu_page_appearance_name_shadow_title ) );

		Click( Row( GENERAL, R.string.edit_menu_page_general_type_title ) );
		Answer( R.id.name, "md", DialogInterface.BUTTON_POSITIVE );

		// The preview tab's new item already shows the staged name while the real item keeps its
		// old one.
		assertEquals( "Shopping", ( (Item)Row( PREVIEW, R.string.edit_menu_page_preview_preview_new_title ).value ).text_name.getText().toString() );
		assertEquals( "notes.txt", notes.name ); // nothing saved yet

		// Save asks first; a positive answer applies the changes and closes the menu.
		edit.findViewById( R.id.save ).performClick();
		Launch.Idle();
		Answer( 0, null, DialogInterface.BUTTON_POSITIVE );
		assertFalse( edit.isShowing() );
		assertEquals( "Shopping", notes.text_name.getText().toString() );
		// For example, with w = 64 the new x is 169 + (64 − 50) / 2 = 176, and with h = 48 the new
		// y is 27 + (48 − 40) / 2 = 31.
		assertEquals( 169 + ( w - 50 ) / 2, notes.GetX() ); // a new size keeps the middle
		assertEquals( 27 + ( h - 40 ) / 2, notes.GetY() );
		assertEquals( 30f, notes.rotation, 0 );
		assertEquals( 5, (int)notes.x_landscape );
		assertEquals( 50, notes.width );
		assertEquals( 40, notes.height );
		assertEquals( 14, notes.text_height );
		assertEquals( 0xff00ff00, notes.text_name.getCurrentTextColor() );
		assertFalse( notes.text_shadow );
		assertEquals( "md", notes.type );
		String saved = ItemPopupTest.Saved( launcher );
		// The saved .layout must carry the new name, the new x and the rotation as a float.
		assertTrue( saved, saved.contains( "Shopping" ) && saved.contains( "x            = " + notes.GetX() ) && saved.contains( "rotation     = 30.0" ) );
	}

	@Test
	public void DiscardAndBackAskFirst() throws Exception
	{
		launcher = ItemTapTest.Start( "" );
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		Open( "notes.txt" );
		Click( Row( APPEARANCE, R.string.edit_menu_page_appearance_name_title ) );
		Answer( R.id.name, "Shopping", DialogInterface.BUTTON_POSITIVE );
		// Discard asks first; a negative answer keeps the menu open with the staged name.
		edit.findViewById( R.id.discard ).performClick();
		Launch.Idle();
		Answer( 0, null, DialogInterface.BUTTON_NEGATIVE ); // not yet
		assertTrue( edit.isShowing() );
		edit.findViewById( R.id.discard ).performClick();
		Launch.Idle();
		// A positive answer closes the menu and leaves the item's name as it was.
		Answer( 0, null, DialogInterface.BUTTON_POSITIVE );
		assertFalse( edit.isShowing() );
		assertEquals( "notes.txt", notes.text_name.getText().toString() );

		// Back asks whether to save; its Discard closes without saving
		Open( "notes.txt" );
		Click( Row( APPEARANCE, R.string.edit_menu_page_appearance_name_title ) );
		Answer( R.id.name, "Shopping", DialogInterface.BUTTON_POSITIVE );
		// A full key press, down then up, is sent as Back.
		edit.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		edit.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
		Launch.Idle();
		AlertDialog ask = (AlertDialog)ShadowDialog.getLatestDialog();
		// Back opens the save or discard question, identified by its title.
		assertEquals( launcher.getString( R.string.edit_menu_save_discard_title ), shadowOf( ask ).getTitle().toString() );
		// The neutral button is Discard.
		Launch.Button( ask, DialogInterface.BUTTON_NEUTRAL );
		assertFalse( edit.isShowing() );
		assertEquals( "notes.txt", notes.name );
	}

	@Test
	public void IconAndTargetFromTheirChoosers() throws Exception
	{
		launcher = ItemTapTest.Start( "" );
		// An 8 by 8 PNG under the home folder gives the gallery result a real file to point to.
		File picture = new File( Launch.Home(), "pics/star.png" );
		picture.getParentFile().mkdirs();
		try( java.io.FileOutputStream out = new java.io.FileOutputStream( picture ) )
		{
			android.graphics.Bitmap.createBitmap( 8, 8, android.graphics.Bitmap.Config.ARGB_8888 ).compress( android.graphics.Bitmap.CompressFormat.PNG, 100, out );
		}
		Item notes = ItemTapTest.Find( launcher, "notes.txt" );
		Open( "notes.txt" );

		// icon: an image from the gallery, stored relative to the folder
		Click( Row( APPEARANCE, R.string.edit_menu_page_appearance_icon_title ) );
		AlertDialog icon = (AlertDialog)ShadowDialog.getLatestDialog();
		// choose offers sources; Launch.Choose picks the image entry, and the launcher then starts
		// a chooser for a result.
		icon.findViewById( R.id.choose ).performClick();
		Launch.Idle();
		Launch.Choose( Utilities.dialog_choose_image.GetName() );
		Intent pick = shadowOf( launcher ).getNextStartedActivityForResult().intent;
		assertEquals( Intent.ACTION_CHOOSER, pick.getAction() );
		// Answers the chooser with a file URI, as a gallery would.
		shadowOf( launcher ).receiveResult( pick, android.app.Activity.RESULT_OK, new Intent().setData( Uri.fromFile( picture ) ) );
		Launch.Idle();
		// The field holds the path relative to the folder, not the absolute one.
		assertEquals( "pics/star.png", ( (EditText)icon.findViewById( R.id.name ) ).getText().toString() );
		Launch.Button( icon, DialogInterface.BUTTON_POSITIVE );

		// target: an app from the app list; Reset puts the old target back, OK keeps the app
		Click( Row( GENERAL, R.string.edit_menu_page_general_path_title ) );
		AlertDialog target = (AlertDialog)ShadowDialog.getLatestDialog();
		EditText path = (EditText)target.findViewById( R.id.name );
		// choose opens the app list, and the first entry is clicked.
		target.findViewById( R.id.choose ).performClick();
		Launch.Idle();
		Launch.Choose( Utilities.dialog_choose_app.GetName() );
		( (ListView)AddItemTest.Loaded() ).performItemClick( null, 0, 0 );
		Launch.Idle();
		// An app target is written as ./#package/activity.
		assertEquals( "./#com.example.app/com.example.app.Main", path.getText().toString() );
		// Reset brings the old target back, so the app target is typed again before OK.
		target.findViewById( R.id.reset ).performClick();
		assertEquals( "notes.txt", path.getText().toString() );
		path.setText( "./#com.example.app/com.example.app.Main" );
		Launch.Button( target, DialogInterface.BUTTON_POSITIVE );

		edit.findViewById( R.id.save ).performClick();
		Launch.Idle();
		Answer( 0, null, DialogInterface.BUTTON_POSITIVE );
		assertEquals( "pics/star.png", notes.icon_path );
		// The item's drawable is no longer the default activity icon.
		assertNotSame( Utilities.default_activity_icon, notes.image.getDrawable() );
		Launch.Press( launcher, notes.image, 0 );
		// A tap now starts the chosen app.
		assertEquals( ItemTapTest.APP, shadowOf( launcher ).getNextStartedActivity().getComponent() );
	}
}
