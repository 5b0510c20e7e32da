/*
 * Drives the ShellExec activity under Robolectric with a VIEW intent on a one-line shell script in
 * the launcher's home directory. It then checks the file the script wrote and the end message the
 * script thread logs under the "HybridLauncher" tag. View() sets up each test's script and output
 * file in the fields, and Ended() polls the shadow log because the script runs off the main
 * thread. The tests cover the dialog's default choices, running as root, the result handed back to
 * the launcher, and the mode that skips the dialog.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ShellExecTest {

	/**
	 * View() sets both fields, and each test reads them after calling it; out is the file the
	 * script's echo writes into.
	 */
	File script, out;

	/** With debug on (so the script's end is logged), a script that writes a file, and a VIEW intent on it. */
	Intent View() throws Exception
	{
		// commit() writes synchronously, so the debug flag is stored before the launcher and
		// ShellExec start.
		PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit().putBoolean( "general_debug", true ).commit();
		Launch.FirstStart( true );
		script = new File( Launch.Home(), "hello.sh" );
		out = new File( Launch.Home(), "hello.txt" );
		// The output path is single-quoted so a home path with spaces stays one shell word; the
		// script writes "hello\n", which the dialog test compares byte for byte.
		Files.write( script.toPath(), ( "echo hello > '" + out.getAbsolutePath() + "'\n" ).getBytes() );
		return new Intent( Intent.ACTION_VIEW, Uri.fromFile( script ) );
	}

	/** Waits for the script thread to log its end. */
	static String Ended()
	{
		// 500 tries with a 10 ms sleep each give the script thread about five seconds before the
		// test fails.
		for( int i = 0; i < 500; i++ )
		{
			// The first message starting with "script " is returned; the tests then look in it for
			// "exited with 0" or "failed".
			for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "HybridLauncher" ) )
				if( item.msg.startsWith( "script " ) ) return item.msg;
			// An interrupt is ignored, and the loop just tries again.
			try { Thread.sleep( 10 ); } catch( InterruptedException e ) {}
		}
		throw new AssertionError( "the script did not end" );
	}

	@Test
	public void DialogRunsTheScript() throws Exception
	{
		ShellExec exec = Robolectric.buildActivity( ShellExec.class, View() ).setup().get();
		// The script field is prefilled with the absolute path taken from the intent's file URI.
		assertEquals( script.getAbsolutePath(), ( (EditText)exec.findViewById( R.id.script_edit ) ).getText().toString() );
		assertFalse( ( (CheckBox)exec.findViewById( R.id.root_check ) ).isChecked() );
		assertFalse( ( (CheckBox)exec.findViewById( R.id.remember_check ) ).isChecked() );
		Launch.Tap( exec.findViewById( R.id.start_button ) );
		// Start finishes the activity at once while the script goes on in its own thread, which is
		// why Ended() has to wait.
		assertTrue( exec.isFinishing() );
		// Ended() is called twice, once for the failure message and once for the check; once the
		// line is logged, both calls return it.
		assertTrue( Ended(), Ended().contains( "exited with 0" ) );
		assertEquals( "hello\n", new String( Files.readAllBytes( out.toPath() ) ) );
	}

	/**
	 * True when any directory on the host's PATH holds an executable file of that name, so the
	 * root test can expect success on machines that have su.
	 */
	static boolean OnPath( String name )
	{
		for( String dir : System.getenv( "PATH" ).split( File.pathSeparator ) )
			if( new File( dir, name ).canExecute() ) return true;
		return false;
	}

	/** As root runs through su; where su is missing the run ends in the error path. The launcher gets the choices back. */
	@Test
	public void AsRootWithoutSuFails() throws Exception
	{
		// EXTRA_FROM_HYBRIDLAUNCHER makes the activity return the chosen options as its result,
		// which the last checks read.
		Intent intent = View().putExtra( ShellExec.EXTRA_FROM_HYBRIDLAUNCHER, true );
		ShellExec exec = Robolectric.buildActivity( ShellExec.class, intent ).setup().get();
		( (CheckBox)exec.findViewById( R.id.root_check ) ).setChecked( true );
		( (CheckBox)exec.findViewById( R.id.remember_check ) ).setChecked( true );
		Launch.Tap( exec.findViewById( R.id.start_button ) );
		// With su on the host the script runs and exits 0; without it the run fails and out is
		// never written.
		assertTrue( Ended(), Ended().contains( OnPath( "su" ) ? "exited with 0" : "failed" ) );
		assertEquals( OnPath( "su" ), out.exists() );
		assertEquals( Activity.RESULT_OK, shadowOf( exec ).getResultCode() );
		Intent result = shadowOf( exec ).getResultIntent();
		// The root box comes back as EXTRA_AS_ROOT and the remember box as EXTRA_IMMEDIATELY.
		assertTrue( result.getBooleanExtra( ShellExec.EXTRA_AS_ROOT, false ) );
		assertTrue( result.getBooleanExtra( ShellExec.EXTRA_IMMEDIATELY, false ) );
	}

	/** Immediately runs the script without the dialog. */
	@Test
	public void ImmediatelyRunsAtOnce() throws Exception
	{
		// With EXTRA_IMMEDIATELY set, setup() alone runs the script and finishes, with no tap.
		ShellExec exec = Robolectric.buildActivity( ShellExec.class, View().putExtra( ShellExec.EXTRA_IMMEDIATELY, true ) ).setup().get();
		assertTrue( exec.isFinishing() );
		assertTrue( Ended(), Ended().contains( "exited with 0" ) );
		assertTrue( out.exists() );
	}
}
