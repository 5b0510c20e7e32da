package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileDialog {
    private File current_path;
    private StringImageId[] file_list;
    String extension = null;
    String title = null;
    Context context = null;
    TextView textview_title = null;
    ImageListAdapter adapter = null;
    boolean select_directory, select_files;
    Callable callback;
    private static final String PARENT_DIR = "..";

    /**
     * Constructor for a FileDialog that shows only files which have the specified
     * extension ("*files only*") or any file if "*extension == null*"
     * @param c context for the dialogs to show on
     * @param path path where to show the files in ('null' -> home dir)
     * @param ext extension to filter the specified folder for ('null' -> all)
     * @param call will be called on ok or cancel pressed
     */
    public FileDialog(Context c, File path, String ext, Callable call) {
        extension = ext;
        Init(c, call, path);
    }

    /**
     * Constructor for a FileDialog that allows to select files and/or directories
     * from the given layer
     * @param c context for the dialogs to show on
     * @param path path where to work at ('null' -> home dir)
     * @param sel_dir allow selection of directories
     * @param sel_files allow selection of files
     * @param call will be called on ok or cancel pressed
     */
    public FileDialog(Context c, File path, boolean sel_dir /*allow selecting dirs*/, boolean sel_files /*allow selecting files*/, Callable call) {
        select_directory = sel_dir;
        // Files stay selectable unless directory selection is on, so a plain dialog always offers
        // files and "false, false" still gives a file-only dialog.
        select_files = sel_dir ? sel_files : true;
        Init(c, call, path);
    }

    /**
     * Constructor for a FileDialog that allows to select files and/or directories
     * from the given layer
     * @param c context for the dialogs to show on
     * @param path path where to work at ('null' -> home dir)
     * @param sel_dir allow selection of directories
     * @param call will be called on ok or cancel pressed
     */
    public FileDialog(Context c, File path, boolean sel_dir /*allow selecting dirs*/, Callable call) {
        this(c, path, sel_dir, false /*allow selecting files*/, call);
    }

    /**
     * Constructor for a FileDialog that only allows to select files from the given layer
     * @param c context for the dialogs to show on
     * @param path path where to work at ('null' -> home dir)
     * @param call will be called on ok or cancel pressed
     */
    public FileDialog(Context c, File path /*null=home*/, Callable call) {
        this(c, path, false, call);
    }

    /**
     * Constructor for a FileDialog that only allows to select files from the current home dir
     * @param c context for the dialogs to show on
     * @param call will be called on ok or cancel pressed
     */
    public FileDialog(Context c, Callable call) {
        this(c, null, call);
    }

    // private for init stuff. since all constructors do basically the same
    private void Init(Context c, Callable call, File path) {
        context = c;
        callback = call;
        LoadFileList(path);
    }
    
    /**
     * set the dialog title
     * @param t title to display
     */
    public void SetTitle(String t) {
    	title = t;
    }
    
    /**
     * set the dialog title
     * @param res_id resource-id of title
     */
    public void SetTitle(int res_id) {
    	title = Utilities.res.getString(res_id);
    }
    
    /**
     * shows the FileChooser dialog. You have to call it every time you want to show the dialog.
     * callback will be called on OK or Cancel.
     */
    public void Show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (select_directory) {
            // Only in directory mode does OK return the directory currently being shown.
            builder.setPositiveButton(R.string.file_dialog_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.Call(current_path);
                }
            });
        }
        builder.setNegativeButton(R.string.file_dialog_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.Cancel();
            }
        });

        textview_title = new TextView(context);
        textview_title.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setCustomTitle(textview_title);
        adapter = new ImageListAdapter(R.layout.filedialog_choose_list_row);
        // The builder needs a listener to show the list, but clicks are handled by the list view
        // listener set below, so directory clicks keep the dialog open.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        final AlertDialog dialog = builder.create();

        // this is how you override the selection handlers
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // since we're going to use a custom adapter, we need to decide what the folder/parent icons
                // will be by ourself. we already stored the list of StringImageIds in the local file_list
                // member, so we just look up there if there was a [..]- or [directory]-item clicked or not.
                File chosen_file = GetChosenFile(file_list[position].name);
                // Clicking a directory browses into it and keeps the dialog open; only a file
                // closes it and is handed to the callback.
                if (chosen_file.isDirectory()) {
                    LoadFileList(chosen_file);
                    UpdateAdapter();
                }
                else {
                    dialog.cancel();
                    dialog.dismiss();
                    callback.Call(chosen_file);
                }
            }
        });
        dialog.getListView().setFastScrollEnabled(true); // we can scroll a lot
        dialog.show();
        // The title view and adapter only exist once Show has built them, so UpdateAdapter must
        // not run before this point.
        UpdateAdapter();
    }

    // must be called when underlying data of adapter changes.
    void UpdateAdapter() {
    	String curr_title = Utilities.res.getString(R.string.file_dialog_default_file_title);
        if (select_directory) {
            if (select_files)
            	curr_title = Utilities.res.getString(R.string.file_dialog_default_file_or_directory_title);
            else
            	curr_title = Utilities.res.getString(R.string.file_dialog_default_directory_title);
        }
        // An explicit title from SetTitle replaces the mode-based default.
        if (title != null)
        	curr_title = title;

        // An empty list means no parent and no visible entries; the user is told and the callback
        // gets Cancel.
        if (file_list == null || file_list.length < 1) {
            Utilities.Toast(R.string.dialog_could_not_show_files);
            callback.Cancel();
        } else {
            String[] names = new String[file_list.length];
            int i_names = 0, images[] = new int[file_list.length];
            for (StringImageId siid: file_list) {
                names[i_names] = siid.name;
                images[i_names++] = siid.image_id;
            }
            textview_title.setText(Html.fromHtml("<font color=#f4f4f4 face=sans><big><b>" + curr_title + "</b></big></font><br/><font color=e2e2e2 face=sans>" + this.current_path + "<font/>"));
            adapter.UpdateList(names, images);
        }
    }

    private void LoadFileList(File path) {
        // A null or missing path falls back to the home directory, so current_path is set once
        // LoadFileList returns.
        this.current_path = (path == null || !path.exists()) ? Utilities.GetHomeDirectory() : path;
        List<StringImageId> list = new ArrayList<StringImageId>();

        if (current_path.exists()) {
            // The filesystem root has no parent, so no ".." entry is offered there.
            if (current_path.getParentFile() != null)
                list.add(new StringImageId(PARENT_DIR, StringImageId.PARENT));

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Unreadable entries are left out so a click never leads to a file or folder
                    // that cannot be opened.
                    if (!sel.canRead())
                        return false;
                    // In directory-only mode, files are hidden whatever the extension.
                    if (select_directory) {
                        if (!select_files)
                            return sel.isDirectory();
                    }
                    // The lowercased name is compared against the extension as given, so only a
                    // lowercase extension can match. Directories always pass, so the user can
                    // still browse into them.
                    boolean endsWith = extension != null ? filename.toLowerCase().endsWith(extension) : true;
                    return endsWith || sel.isDirectory();
                }
            };
            File[] files = null;
            // listFiles can return null or throw, for example on I/O errors; both leave the
            // directory showing no entries.
            try { files = current_path.listFiles(filter); } catch (Exception e) {}
            if (files != null)
            	for (File f: files)
            		if (f.isDirectory())
            			list.add(new StringImageId(f.getName(), StringImageId.DIRECTORY));
            		else
            			list.add(new StringImageId(f.getName(), StringImageId.FILE, f));
        }

        // Sorting puts ".." first, then directories, then files, each group by name ignoring case.
        Collections.sort(list, new StringImageIdComparator());
        file_list = list.toArray(new StringImageId[0]);
    }

    private File GetChosenFile(String file_chosen) {
        // listFiles never returns a ".." entry, so this name can only come from the parent item.
        if (file_chosen.equals(PARENT_DIR))
            return current_path.getParentFile();
        else 
            return new File(current_path, file_chosen);
    }

    class StringImageId {
    	static final int PARENT = 0;
    	static final int DIRECTORY = 1;
        static final int FILE = 2;
        String name = null;
        int type = FILE; // default val
        int image_id = 0;

        /**
         * The file is only read for FILE entries to pick an icon; parent and directory entries
         * pass null.
         */
        StringImageId(String n, int t, File file) {
            this.name = n;
            this.type = t;
            switch (type) {
            case PARENT:
                this.image_id = R.drawable.folder_parent;
                break;
            case DIRECTORY:
                this.image_id = R.drawable.folder;
                break;
            default:
                this.image_id = Utilities.GetFileImageId(file);
                break;
            }
        }

        StringImageId(String n, int t) {
            this(n, t, null);
        }
    }

    public class StringImageIdComparator implements Comparator<StringImageId> {
        public int compare(StringImageId o1, StringImageId o2) {
            // Types order as PARENT(0) < DIRECTORY(1) < FILE(2); names only decide within the same
            // type.
            return o1.type == o2.type ? o1.name.compareToIgnoreCase(o2.name) : 
                               o1.type < o2.type ? -1 : 1;
        }
    }
}
