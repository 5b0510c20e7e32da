/*
 * Lets the user view and edit the typelist, whose named entries each map a type name to an app and
 * a MIME string. The list's adapter reads the shared static Utilities.typelist directly. Every
 * change goes through a Utilities save or delete call and then UpdateList, which rebuilds that
 * list before telling the adapter to redraw. The options menu adds an entry, clears all after a
 * confirmation, shows help or closes; tapping a row offers delete, edit or close.
 */
package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class TypelistEditorActivity extends Activity {
    
    /**
     * Item ids used both when adding the menu items and in the switch of onOptionsItemSelected, so
     * each must stay unique.
     */
    private static final int MENU_NEW = 0;
    private static final int MENU_CLEAR = 1;
    private static final int MENU_HELP = 2;
    private static final int MENU_BACK = 3;

    private ListView list = null;
    
    private Menu menu = null;
    private MenuItem menu_new = null;
    private MenuItem menu_clear = null;
    private MenuItem menu_help = null;
    private MenuItem menu_back = null;
    
    private TypelistAdapter adapter = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.Initialize(this);
        Init();
    }
    
    void Init() {
        // Menu references are cleared here and filled again only when onCreateOptionsMenu builds
        // the menu.
        menu = null;
        menu_new = null;
        menu_clear = null;
        menu_help = null;
        menu_back = null;
        
        setContentView(R.layout.typelist_editor);
        
        // The adapter must exist before UpdateList runs at the end of Init, since that calls
        // notifyDataSetChanged on it.
        adapter = new TypelistAdapter(R.layout.typelist_editor_type_list_row);
        
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Type type = adapter.getItem(position);
                // getItem gives null while the shared list is not loaded, so a tap then does
                // nothing.
                if (type != null) EditType(type);
            }
        });
        
        UpdateList();
    }
    
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        menu = m;
        
        menu_new = menu.add(0, MENU_NEW, 0, R.string.typelist_editor_menu_new).setIcon(R.drawable.ic_action_new);
        menu_clear = menu.add(0, MENU_CLEAR, 0, R.string.typelist_editor_menu_clear).setIcon(R.drawable.ic_action_discard);
        menu_help = menu.add(0, MENU_HELP, 0, R.string.typelist_editor_menu_help).setIcon(R.drawable.ic_action_help);
        menu_back = menu.add(0, MENU_BACK, 0, R.string.typelist_editor_menu_back).setIcon(R.drawable.ic_action_back);
        
        // setShowAsAction exists only from Honeycomb on, which is why the lint check is
        // suppressed; older versions keep all four items in the plain menu. New and clear go to
        // the action bar when it has room, while help and back stay in the overflow.
        if (Utilities.version_int >= Build.VERSION_CODES.HONEYCOMB) {
            menu_new.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu_clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu_help.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu_back.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id, known or not, is reported as handled by returning true.
        switch (item.getItemId()) {
            case MENU_NEW:
                NewType();
                break;
            case MENU_CLEAR:
                // Clearing removes every entry, so it asks first; the negative button has no
                // listener and only closes the dialog.
                final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.typelist_editor_clear_dialog_title);
                ad.setMessage(R.string.typelist_editor_clear_dialog_message);
                ad.setIcon(R.drawable.ic_action_discard);
                ad.setPositiveButton(R.string.typelist_editor_clear_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        ClearTypelist();
                    }
                });
                ad.setNegativeButton(R.string.typelist_editor_clear_dialog_negative, null);
                ad.show();
                break;
            case MENU_HELP:
                ShowHelp();
                break;
            case MENU_BACK:
                finish();
                break;
        }
        return true;
    }
    
    /**
     * Offers three choices for one entry: delete at once with no further prompt, edit in a second
     * dialog, or close.
     */
    void EditType(final Type type) {
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.typelist_editor_click_dialog_title);
        ad.setMessage(R.string.typelist_editor_click_dialog_message);
        ad.setIcon(R.drawable.pencil);
        ad.setNegativeButton(R.string.typelist_editor_click_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                DeleteFromTypelist(type.name);
            }
        });
        ad.setNeutralButton(R.string.typelist_editor_click_dialog_neutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                // The edit form is built only when the neutral button is pressed. It is prefilled
                // with the entry's name and, if its app is still found, its app and MIME.
                final View view = Utilities.InflateLayout(TypelistEditorActivity.this, R.layout.typelist_editor_dialog);
                
                final EditText name = (EditText) view.findViewById(R.id.name);
                final AppButton app = (AppButton) view.findViewById(R.id.app_button);
                name.setText(type.name);
                // An app that cannot be found, e.g. after it was uninstalled, leaves the button unset.
                final ActivityInfo info = Utilities.FindApplication(type.package_name,type.activity_name);
                if (info != null) app.UpdateApp(info,type.mime);

                final AlertDialog.Builder ad2 = new AlertDialog.Builder(TypelistEditorActivity.this);
                
                ad2.setTitle(R.string.typelist_editor_edit_dialog_title);
                ad2.setIcon(R.drawable.pencil);

                ad2.setPositiveButton(R.string.typelist_editor_edit_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Without a chosen app nothing is saved and a toast is shown; the dialog
                        // still closes, since alert dialog buttons dismiss it.
                        if (app.ab_info == null)
                            Utilities.Toast(TypelistEditorActivity.this,R.string.choose_app_first);
                        else
                            SaveToTypelist(name.getText().toString(), app.GetUniqueKey(), app.ab_mime);
                    }
                });
                
                ad2.setNegativeButton(R.string.typelist_editor_edit_dialog_negative, null);
                
                AlertDialog d = ad2.create();
                d.setView(view);
                d.show();
            }
        });
        ad.setPositiveButton(R.string.typelist_editor_click_dialog_positive, null);
        ad.show();
    }
    
    /**
     * Uses the same form as the edit dialog, but empty; saving follows the same rule that an app
     * must be chosen first, and SaveToTypelist checks the name.
     */
    void NewType() {
        final View view = Utilities.InflateLayout(this, R.layout.typelist_editor_dialog);
        final EditText name = (EditText) view.findViewById(R.id.name);
        final AppButton app = (AppButton) view.findViewById(R.id.app_button);
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.typelist_editor_new_dialog_title);
        ad.setIcon(R.drawable.ic_action_new);
        ad.setPositiveButton(R.string.typelist_editor_new_dialog_positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int w) {
                if (app.ab_info == null)
                    Utilities.Toast(TypelistEditorActivity.this,R.string.choose_app_first);
                else
                    SaveToTypelist(name.getText().toString(), app.GetUniqueKey(), app.ab_mime);
            }
            
        });
        ad.setNegativeButton(R.string.typelist_editor_new_dialog_negative, null);
        AlertDialog dialog = ad.create();
        dialog.setView(view);
        dialog.show();
    }
    
    void DeleteFromTypelist(String type) {
        Utilities.DeleteType(type);
        UpdateList();
    }
    
    /**
     * A null or empty name is refused with a toast and nothing is stored; otherwise the entry is
     * saved through Utilities and the list refreshed.
     */
    void SaveToTypelist(String type, String app, String mime) {
        if (type == null || Utilities.IsEmpty(type))
            Utilities.Toast(this, R.string.no_type_name);
        else {
            Utilities.SaveType(type, app, mime);
            UpdateList();
        }
    }
    
    void ClearTypelist() {
        Utilities.DeleteAllTypes();
        UpdateList();
    }
    
    /**
     * The shared list must be rebuilt before the adapter is notified, so that the redraw reads the
     * new entries.
     */
    void UpdateList() {
        Utilities.UpdateTypelist();
        adapter.notifyDataSetChanged();
    }
    
    void ShowHelp() {
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.typelist_editor_help_dialog_title);
        ad.setMessage(R.string.typelist_editor_help_dialog_message);
        ad.setIcon(R.drawable.ic_action_help);
        ad.setNeutralButton(R.string.typelist_editor_help_dialog_neutral, null);
        ad.show();
    }
    
    /**
     * Holds no copy of the data: the count, the items and the rows read Utilities.typelist on each
     * call, so they change only when UpdateTypelist rebuilds that list. A null list reads as zero
     * rows and null items.
     */
    public static class TypelistAdapter extends BaseAdapter {
        int view_id;
        public TypelistAdapter(int vid) {
            view_id = vid;
        }
        @Override
        public int getCount() {
            return (Utilities.typelist == null) ? 0 : Utilities.typelist.size();
        }

        @Override
        public Type getItem(int position) {
            return (Utilities.typelist == null) ? null : Utilities.typelist.get(position);
        }

        @Override
        public long  getItemId(int position) {
            // The id is just the position, so it does not follow an entry once rows are added or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convert_view, ViewGroup parent) {
            if (Utilities.typelist != null) {
                // A fresh row is inflated only when no recycled one is passed in.
                if (convert_view == null) convert_view = Utilities.InflateLayout(view_id);
                final Type type = Utilities.typelist.get(position);
                if (type != null) {
                    final TextView app_name = (TextView) convert_view.findViewById(R.id.app_name);
                    final TextView type_name = (TextView) convert_view.findViewById(R.id.type_name);
                    final TextView package_name = (TextView) convert_view.findViewById(R.id.app_package);
                    final ImageView icon_view = (ImageView) convert_view.findViewById(R.id.app_icon);
                    
                    final ActivityInfo data = Utilities.FindApplication(type.package_name,type.activity_name);
                    
                    // Shown when the app cannot be found, e.g. after it was uninstalled, or its label
                    // or icon cannot be read; a recycled row must not keep another type's data.
                    app_name.setText("");
                    type_name.setText(type.name);
                    package_name.setText(type.package_name);
                    icon_view.setImageDrawable(Utilities.default_activity_icon);
                    
                    // If reading the label or icon throws, fields set before the failure keep
                    // their new values and the rest keep the defaults set above. For example, a
                    // label that reads but an icon that fails shows the label with the default
                    // icon.
                    if (data != null) {
                        try {
                            app_name.setText(Utilities.RetrieveLabel(data));
                            type_name.setText(type.name);
                            // Shows the package of the app that was found instead of the stored
                            // package name.
                            package_name.setText(data.packageName);
                            icon_view.setImageDrawable(Utilities.RetrieveIcon(data));
                        }
                        catch (Exception e) { }
                    }
                }
            }
            return convert_view;
        }
    }
}
