/*
 * Dialog that shows a script path for editing, offers checkboxes for running it as root and for
 * remembering the choice, and then runs it. Pressing the start button copies both checkbox states
 * into the fields, reports them to the optional callback, runs the edited text through
 * Utilities.LoadAndExecuteScript and closes the dialog.
 */
package de.lanleza.hybridlauncher;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.lanleza.hybridlauncher_lite.R;

public class ExecuteDialog extends Dialog
{
	private String path = null;
	boolean dialog_as_root = false,
			   dialog_immediately = false;
	private Callable callback = null;
	
	public ExecuteDialog(Context c, String p, boolean root, boolean from_hyb, Callable call) 
	{
		super(c);
		path = p;
		dialog_as_root = root;
		callback = call;
	}
	
	public ExecuteDialog(String p, boolean root, boolean from_hyb, Callable call)
	{
		// Uses the shared Utilities.context.
		this(Utilities.context, p, root, from_hyb, call);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.shell_exec);
		
		final EditText edit = (EditText) findViewById(R.id.script_edit);
		final CheckBox 	root = (CheckBox) findViewById(R.id.root_check),
				remember = (CheckBox) findViewById(R.id.remember_check);
		Button execute = (Button) findViewById(R.id.start_button);
		
		edit.setText(path);
		root.setChecked(dialog_as_root);
		// The remember box starts unchecked unless dialog_immediately was set before the dialog
		// was created.
		remember.setChecked(dialog_immediately);
		
		execute.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) 
			{
				dialog_as_root = root.isChecked();
				dialog_immediately = remember.isChecked();
				
				// The callback is told the choices before the script runs.
				if (callback != null)
					callback.Call(dialog_as_root, dialog_immediately);
				
				// The text as edited in the dialog is run, not the path passed to the constructor.
				Utilities.LoadAndExecuteScript(edit.getText().toString(), dialog_as_root);
				dismiss();
			}
		});
	}
}
