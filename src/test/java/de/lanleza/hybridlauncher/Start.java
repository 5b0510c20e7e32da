package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the launcher under Robolectric, its host here, the way the system does: a MAIN/HOME intent
 * to HybridLauncher. It saves what shows (the activity and any dialog on top) to target/start.png
 * and prints which screen or dialog that is. Run it with: mvn -q test -Dtest=Start
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Start {

	@Test
	public void Run() throws Exception
	{
		Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_HOME );
		Activity activity = Robolectric.buildActivity( HybridLauncher.class, intent ).setup().get();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String shows = activity.getClass().getSimpleName();
		if( dialog != null && dialog.isShowing() )
		{
			CharSequence title = dialog instanceof AlertDialog ? Shadows.shadowOf( (AlertDialog)dialog ).getTitle() : null;
			shows += ", dialog: " + ( title != null ? title : dialog.getClass().getSimpleName() );
		}
		Save( activity, dialog, "target/start.png" );
		System.out.println( "Shows: " + shows + ( activity.isFinishing() ? " (finishing)" : "" ) );
	}

	/** Draws the activity's window and the dialog's window over it into one PNG. */
	static void Save( Activity activity, Dialog dialog, String path ) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		int w = Math.max( root.getWidth(), 1 ), h = Math.max( root.getHeight(), 1 );
		Bitmap bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		canvas.drawColor( 0xff202020 );
		root.draw( canvas );
		if( dialog != null && dialog.isShowing() )
		{
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate( ( w - d.getWidth() ) / 2f, ( h - d.getHeight() ) / 2f );
			d.draw( canvas );
			canvas.restore();
		}
		try( FileOutputStream out = new FileOutputStream( path ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
	}
}
