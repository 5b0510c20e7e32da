/*
 * Runs a shell script whose path comes from the launching intent's data URI, either at once or
 * after a dialog where the user can edit the path and the root and remember flags. onCreate reads
 * the path and three boolean extras into fields. It then either runs the script through
 * Utilities.LoadAndExecuteScript or calls InitDialog, whose button does the same. Both paths end
 * in Finish, which hands the final flags back to callers that set the launcher extra.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.lanleza.hybridlauncher_lite.R;

public class ShellExec extends Activity {
    public static final String LOGTAG="ShellExec";
    
    static final String EXTRA_AS_ROOT = "SHELLEXEC_EXTRA_AS_ROOT";
    static final String EXTRA_FROM_HYBRIDLAUNCHER = "SHELLEXEC_EXTRA_FROM_HYBRIDLAUNCHER";
    static final String EXTRA_IMMEDIATELY = "SHELLEXEC_EXTRA_IMMEDIATELY";
    
    private boolean as_root = false;
    private boolean immediately = false;
    private boolean from_hybridlauncher = false;
    
    private String script = null;

    @Override
    public void onCreate(Bundle savedinstance) {
        super.onCreate(savedinstance);
        
        Intent intent = getIntent();
        Uri data = intent.getData();
        
        // With no data URI there is no script, so the activity closes without calling Finish and
        // even a launcher caller gets no RESULT_OK result.
        if (data == null) {
            finish();
            return;
        }
        
        script = data.getPath();
        
        Bundle extras = intent.getExtras();
        // Without extras all three flags stay false, so the dialog is shown and no result is
        // returned.
        if (extras != null) {
            from_hybridlauncher = extras.getBoolean(EXTRA_FROM_HYBRIDLAUNCHER,false);
            as_root = extras.getBoolean(EXTRA_AS_ROOT, false);
            immediately = extras.getBoolean(EXTRA_IMMEDIATELY, false);
        }
        
        if (immediately) {
            Utilities.LoadAndExecuteScript(script,as_root);
            Finish();
        }
        else {
            InitDialog();
        }
    }
    
    void InitDialog() {
        setContentView(R.layout.shell_exec);
        
        final EditText edit = (EditText) findViewById(R.id.script_edit);
        final CheckBox root = (CheckBox) findViewById(R.id.root_check);
        final CheckBox remember = (CheckBox) findViewById(R.id.remember_check);
        final Button execute = (Button) findViewById(R.id.start_button);
        
        edit.setText(script);
        root.setChecked(as_root);
        // The remember box mirrors the immediate flag; once a caller stores it as true, later
        // launches skip this dialog.
        remember.setChecked(immediately);
        
        execute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                as_root = root.isChecked();
                immediately = remember.isChecked();
                // Runs the edited text rather than the original path, and only the two flags, not
                // the text, are passed back in the result.
                Utilities.LoadAndExecuteScript(edit.getText().toString(), as_root);
                Finish();
            }
        });
        
        setTitle(R.string.app_name_shell);
    }
    
    void Finish() {
        if (from_hybridlauncher) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_FROM_HYBRIDLAUNCHER, true);
            resultIntent.putExtra(EXTRA_AS_ROOT, as_root);
            resultIntent.putExtra(EXTRA_IMMEDIATELY, immediately);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }
}
