/*
 * Settings screen of the launcher, built on the legacy PreferenceActivity and its preference XML.
 * onCreate inflates the screen, looks up each preference by key, fills summaries and enabled
 * states from stored values through UpdateAll, and only then attaches the listeners in
 * CreateListeners. Most pickers work in two stages: an ImageStringDialog picks a source, then a
 * chooser hands its result to a Callable. The Callable's overloads turn an ActivityInfo, File or
 * Intent result into a string, save it with Utilities.SavePreference and refresh the summary.
 * Activity results go through request_map, and the screen closes with a result code that tells the
 * caller how to continue.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.util.HashMap;

/**
 * Uses the legacy PreferenceActivity API, so lookups go through findPreference by the keys
 * declared in R.layout.preferences; a key renamed in the XML leaves the matching field null here.
 */
public class Preferences extends PreferenceActivity {
    /* constants */
    static final int                     REQUEST_PICK_IMAGE = 420;
    
    /**
     * Item id of the single options-menu entry; onOptionsItemSelected matches on it.
     */
    private static final int             SAVE               = 0;

    /**
     * Source choices offered by the three home-key pickers and the default-home picker. The array
     * order is only the display order. Each position callback looks the entry up and compares it
     * by identity with the Utilities constants, so reordering entries does not change which
     * chooser opens.
     */
    private static final ImageStringEntry[] home_key_entries       = { Utilities.dialog_choose_app,
                                                                        Utilities.dialog_choose_activity,
                                                                        Utilities.dialog_choose_action,
                                                                        Utilities.dialog_choose_submenu_contacts,
                                                                        Utilities.dialog_choose_directory,
                                                                        Utilities.dialog_choose_none };
    /**
     * Source choices for both background pickers. Unlike the home pickers they offer no app,
     * activity or contact, because a background is stored as a path.
     */
    private static final ImageStringEntry[] background_entries     = { Utilities.dialog_choose_file,
                                                                        Utilities.dialog_choose_image,
                                                                        Utilities.dialog_choose_none };

    /* members */
    Context                              context;
    /**
     * Same object as this activity, kept so the anonymous listeners can pass the activity where
     * their own this would mean the listener.
     */
    Preferences                          this_preferences;
    /**
     * Pending activity-result callbacks, keyed by request code. StartActivityForResult fills it
     * and onActivityResult drains it. Both background pickers register under REQUEST_PICK_IMAGE,
     * so the map holds at most one entry for that code, and a newer registration replaces an older
     * one.
     */
    HashMap<Integer, Callable>           request_map        = new HashMap<>();

    /* preferences */
    ListPreference                       general_language;
    /**
     * Its entry titles and values are swapped between a basic and an extended list by
     * UpdateGeneralOrientation.
     */
    ListPreference                       general_orientation;
    /**
     * Plain Preference with no stored widget value; its key is written by hand from the FileDialog
     * callback in CreateListeners.
     */
    Preference                           general_home_directory;
    /**
     * Controls which orientation list general_orientation offers; forced off and disabled below
     * Gingerbread.
     */
    android.preference.CheckBoxPreference general_advanced_orientation;
    /**
     * Action for a single home-key press; holds either a UniqueKey of an activity or a path
     * string, or null when none is chosen.
     */
    Preference                           general_home_once;
    /**
     * Same as general_home_once but saved under its own key, for the second press.
     */
    Preference                           general_home_twice;
    /**
     * Disabled and unchecked below Honeycomb by UpdateAppearanceTransparentStatusBar.
     */
    CheckBoxPreference                   appearance_transparent_status_bar;
    /**
     * Its value decides whether appdrawer_pager_animation is usable; see
     * UpdateAppdrawerPagerAnimation.
     */
    ListPreference                       appdrawer_style;
    ListPreference                       appdrawer_pager_animation;
    /**
     * Home action of the current layout, shown through PathPrefixIndicator in the summary.
     */
    Preference                           layout_home;
    /**
     * Background of the current layout; the listener stores a path relative to the layout when it
     * can.
     */
    Preference                           layout_background;
    /**
     * Checkbox whose state disables layout_ims while it is on.
     */
    Preference                           layout_grid;
    /**
     * Has no listener of its own; only its enabled state is driven, by the grid checkbox.
     */
    Preference                           layout_ims;
    /**
     * Default counterparts of the layout_* preferences; they are handled the same way but save
     * under the layout_default_* keys.
     */
    Preference                           layout_default_home;
    Preference                           layout_default_background;
    Preference                           layout_default_grid;
    Preference                           layout_default_ims;
    /**
     * Opens the typelist editor activity; it stores no value itself.
     */
    Preference                           typelist;
    Preference                           others_buy;
    Preference                           others_intro;
    Preference                           others_license;
    Preference                           others_reset;
    Preference                           others_restart;
    
    /* create */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call has to come first; addPreferencesFromResource and every
        // findPreference below depend on the activity being set up.
        super.onCreate(savedInstanceState);
        // Inflates the preference hierarchy. Every findPreference call below returns null for its
        // key unless this line has already run.
        addPreferencesFromResource(R.layout.preferences);
        // Runs before UpdateAll, whose summary code reads Utilities.res and Utilities.version_int.
        Utilities.Initialize(this);
        context = this;
        this_preferences = this;

        // The casts assume the XML declares these keys as ListPreference or CheckBoxPreference; a
        // different type there throws ClassCastException here.
        general_language = (ListPreference)findPreference("general_language");
        general_advanced_orientation = (CheckBoxPreference)findPreference("general_advanced_orientation");
        general_orientation = (ListPreference)findPreference("general_orientation");
        general_home_directory = findPreference("general_home_directory");
        general_home_once = findPreference("general_home_once");
        general_home_twice = findPreference("general_home_twice");
        appearance_transparent_status_bar = (CheckBoxPreference)findPreference("appearance_transparent_status_bar");
        appdrawer_style = (ListPreference)findPreference("appdrawer_style");
        appdrawer_pager_animation = (ListPreference)findPreference("appdrawer_pager_animation");
        layout_home = findPreference("layout_home");
        layout_background = findPreference("layout_background");
        layout_grid = findPreference("layout_grid");
        layout_ims = findPreference("layout_ims");
        layout_default_home = findPreference("layout_default_home");
        layout_default_background = findPreference("layout_default_background");
        layout_default_grid = findPreference("layout_default_grid");
        layout_default_ims = findPreference("layout_default_ims");

        /* others */
        typelist = findPreference("typelist");
        // The buy entry's enabled state, title and summary are set in code here, so these three
        // lines override whatever the XML declares for it.
        others_buy = findPreference("others_buy");
        others_buy.setEnabled(true);
        others_buy.setTitle(R.string.settings_others_buy_title);
        others_buy.setSummary(R.string.settings_others_buy_summary);

        // These four entries are action buttons; their clicks are wired in CreateListeners and
        // they hold no stored value.
        others_intro = findPreference("others_intro");
        others_license = findPreference("others_license");
        others_reset = findPreference("others_reset");
        others_restart = findPreference("others_restart");

        /* update preferences */
        UpdateAll();
        
        /* listeners */
        CreateListeners();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, SAVE, 0, R.string.menu_save).setIcon(R.drawable.ic_action_save);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* switch through options */
        switch(item.getItemId()) {
            case SAVE:
                End();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            End();
        return super.onKeyDown(keyCode, event);
    }

    
    /* update */
    void UpdateAll() {
        // Advanced orientation is set up first: the orientation list is then built from the stored
        // flag, and UpdateGeneralOrientation itself ignores that flag below Gingerbread.
        UpdateGeneralAdvancedOrientation();
        // The stored flag, not the checkbox state, chooses which orientation list is offered.
        UpdateGeneralOrientation(Utilities.ReadPreference(Boolean.class, "general_advanced_orientation"));
        // The summary shows the home directory that Utilities currently resolves, passed through
        // UniquePath so it matches the form the picker saves.
        UpdateGeneralHomeDirectory(Utilities.UniquePath(Utilities.GetHomeDirectory()));
        UpdateGeneralHomeOnce(Utilities.ReadPreference(String.class, "general_home_once"));
        UpdateGeneralHomeTwice(Utilities.ReadPreference(String.class, "general_home_twice"));
        UpdateAppearanceTransparentStatusBar();
        // Takes the drawer style value, not the pager animation's own value, because the style
        // decides whether the animation option applies.
        UpdateAppdrawerPagerAnimation(Utilities.ReadPreference(String.class, "appdrawer_style"));
        UpdateLayoutHome(Utilities.ReadPreference(String.class, "layout_home"));
        UpdateLayoutBackground(Utilities.ReadPreference(String.class, "layout_background"));
        UpdateLayoutEnableGrid(Utilities.ReadPreference(Boolean.class, "layout_grid"));
        UpdateLayoutDefaultHome(Utilities.ReadPreference(String.class, "layout_default_home"));
        UpdateLayoutDefaultBackground(Utilities.ReadPreference(String.class, "layout_default_background"));
        UpdateLayoutDefaultEnableGrid(Utilities.ReadPreference(Boolean.class, "layout_default_grid"));
        // Asks the PreferenceActivity list to redraw, so the changed summaries and enabled states
        // appear at once; each picker callback does the same after it saves.
        onContentChanged();
    }
    
    /**
     * Below Gingerbread the option is turned off and unchecked, and the legacy summary explains
     * why. On newer versions it is only enabled, and its checked state stays as stored.
     */
    void UpdateGeneralAdvancedOrientation() {
        if (Utilities.version_int < Build.VERSION_CODES.GINGERBREAD) {
            general_advanced_orientation.setEnabled(false);
            general_advanced_orientation.setChecked(false);
            general_advanced_orientation.setSummary(R.string.settings_general_advanced_orientation_legacy);
        } else {
            general_advanced_orientation.setEnabled(true);
            general_advanced_orientation.setSummary(R.string.settings_general_advanced_orientation_summary);
        }
    }
    
    /**
     * Chooses between the basic and extended orientation arrays. Example: a stored advanced flag
     * of true on a pre-Gingerbread device is reset to false at the next line, so the basic titles
     * and values are shown.
     */
    void UpdateGeneralOrientation(boolean advanced) {
        if (Utilities.version_int < Build.VERSION_CODES.GINGERBREAD) {
            advanced = false;
        }
        // Titles and values come from matching array pairs and must be switched together, or the
        // list would show titles that do not fit the stored values.
        if (advanced) {
            general_orientation.setEntries(R.array.settings_general_orientation_more_titles);
            general_orientation.setEntryValues(R.array.settings_general_orientation_more_values);
        } else {
            general_orientation.setEntries(R.array.settings_general_orientation_titles);
            general_orientation.setEntryValues(R.array.settings_general_orientation_values);
        }
    }
    
    /**
     * Summary is the resource text, two spaces, then the path, for example the summary text
     * followed by "  /sdcard".
     */
    void UpdateGeneralHomeDirectory(String pathname) {
        general_home_directory.setSummary(Utilities.res.getString(R.string.settings_general_home_directory_summary) + "  " + pathname);
    }
    
    /**
     * PathPrefixIndicator formats the stored value for display, whether it is an activity key, a
     * path or null.
     */
    void UpdateGeneralHomeOnce(String pathname) {
        general_home_once.setSummary(Utilities.res.getString(R.string.settings_general_home_once_summary) + "  " + Utilities.PathPrefixIndicator(pathname));
    }
    
    void UpdateGeneralHomeTwice(String pathname) {
        general_home_twice.setSummary(Utilities.res.getString(R.string.settings_general_home_twice_summary) + "  " + Utilities.PathPrefixIndicator(pathname));
    }
    
    /**
     * Mirrors UpdateGeneralAdvancedOrientation with Honeycomb as the cutoff, and on old versions
     * shows the same legacy summary string as the orientation option.
     */
    void UpdateAppearanceTransparentStatusBar() {
        if (Utilities.version_int < Build.VERSION_CODES.HONEYCOMB) {
            appearance_transparent_status_bar.setEnabled(false);
            appearance_transparent_status_bar.setChecked(false);
            appearance_transparent_status_bar.setSummary(R.string.settings_general_advanced_orientation_legacy);
        } else {
            appearance_transparent_status_bar.setEnabled(true);
            appearance_transparent_status_bar.setSummary(R.string.settings_appearance_transparent_status_bar_summary);
        }
    }
    
    /**
     * The pager animation option is enabled only when the drawer style parses to 1 through GetInt,
     * with 0 as the fallback. Example: a style value of "1" enables it with the enabled summary;
     * "0" disables it with the disabled summary.
     */
    void UpdateAppdrawerPagerAnimation(String value) {
        if (Utilities.GetInt(value, 0) == 1) {
            appdrawer_pager_animation.setEnabled(true);
            appdrawer_pager_animation.setSummary(R.string.settings_appdrawer_pager_animation_enabled_summary);
        } else {
            appdrawer_pager_animation.setEnabled(false);
            appdrawer_pager_animation.setSummary(R.string.settings_appdrawer_pager_animation_disabled_summary);
        }
    }
    
    /**
     * A null path means no background is set, and the summary then shows the no_action text. Any
     * other path is appended as stored, without PathPrefixIndicator.
     */
    void UpdateLayoutBackground(String pathname) {
        String sum = Utilities.res.getString(R.string.settings_layout_background_summary) + "  ";
        if (pathname == null)
            sum += Utilities.res.getString(R.string.no_action);
        else
            sum += pathname;
        layout_background.setSummary(sum);
    }
    
    /**
     * Same summary format as the home-key entries: resource text, two spaces, then the value
     * formatted by PathPrefixIndicator.
     */
    void UpdateLayoutHome(String pathname) {
        layout_home.setSummary(
                Utilities.res.getString(R.string.settings_layout_home_summary) +
                "  " +
                Utilities.PathPrefixIndicator(pathname)
        );
    }
    
    /**
     * Grid and layout_ims exclude each other in the UI. Example: enable true disables layout_ims,
     * and unchecking the grid enables it again.
     */
    void UpdateLayoutEnableGrid(boolean enable) {
        layout_ims.setEnabled(!enable);
    }
    
    /**
     * Same summary logic as UpdateLayoutBackground, applied to the default-background entry.
     */
    void UpdateLayoutDefaultBackground(String pathname) {
        String sum = Utilities.res.getString(R.string.settings_layout_background_summary) + "  ";
        if (pathname == null)
            sum += Utilities.res.getString(R.string.no_action);
        else
            sum += pathname;
        layout_default_background.setSummary(sum);
    }
    
    /**
     * Same summary logic as UpdateLayoutHome, applied to the default-home entry.
     */
    void UpdateLayoutDefaultHome(String pathname) {
        layout_default_home.setSummary(
                Utilities.res.getString(R.string.settings_layout_home_summary) +
                "  " +
                Utilities.PathPrefixIndicator(pathname)
        );
    }
    
    /**
     * Same rule as UpdateLayoutEnableGrid, applied to the default layout entries.
     */
    void UpdateLayoutDefaultEnableGrid(boolean enable) {
        layout_default_ims.setEnabled(!enable);
    }

    /* listeners */
    void CreateListeners() {
        // Change listeners that return true let the framework persist the new value after the
        // callback returns. Code inside them must therefore use new_value, not the preference's
        // stored value.
        general_language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object new_value) {
                // The locale is reapplied only when the chosen language differs from the current
                // value, so picking the same entry again does nothing.
                if (!((ListPreference)preference).getValue().equals(new_value))
                    Utilities.UpdateLocale((String)new_value);
                return true;
            }
        });
        
        // Rebuilds the orientation list as soon as the checkbox toggles, before the new flag is
        // saved.
        general_advanced_orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object new_value) {
                // Checkbox preferences report their new state as a Boolean, so the cast holds for
                // this key.
                UpdateGeneralOrientation((Boolean)new_value);
                return true;
            }
        });
        
        // Applies a new orientation immediately, and only when the value really changed.
        general_orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object new_value) {
                // this_preferences supplies the activity; inside this anonymous class, this would
                // be the listener.
                if (!((ListPreference)preference).getValue().equals(new_value))
                    Utilities.UpdateOrientation(this_preferences, (String)new_value);
                return true;
            }
        });
        
        // Click listener instead of change listener: the value comes from a FileDialog, so the key
        // is saved by hand and the listener returns true to mark the click handled.
        general_home_directory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog starts at the directory Utilities currently resolves as home and
                // reports the picked folder through Call(File).
                FileDialog dialog = new FileDialog(context, Utilities.GetHomeDirectory(), true, new Callable() {
                    @Override
                    public void Call(File file) {
                        // The same UniquePath form is saved and displayed, so the summary matches
                        // what UpdateAll shows on the next launch.
                        String pathname = Utilities.UniquePath(file);
                        Utilities.SavePreference("general_home_directory", pathname);
                        UpdateGeneralHomeDirectory(pathname);
                        onContentChanged();
                    }
                });
                dialog.Show();
                return true;
            }
        });
        
        // Two-stage picker: the first dialog picks a source from home_key_entries, and the chooser
        // for that source then calls back into callback.
        general_home_once.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shared sink for every source. An activity becomes a UniqueKey string, and
                // path-like results, including null for none, are saved as given. It is final so
                // the inner position callback can pass it on.
                final Callable callback = new Callable() {
                    @Override
                    public void Call(ActivityInfo ac_info) {
                        String n = Utilities.UniqueKey(ac_info);
                        Utilities.SavePreference("general_home_once", n);
                        UpdateGeneralHomeOnce(n);
                        onContentChanged();
                    }
                    
                    // Receives results that are already strings, such as a directory or an action,
                    // and the explicit null from the none entry.
                    @Override
                    public void Call(String path) {
                        Utilities.SavePreference("general_home_once", path);
                        UpdateGeneralHomeOnce(path);
                        onContentChanged();
                    }
                };
                // Opens the source list; the chosen position arrives in Call(int) below.
                Utilities.ImageStringDialog(
                        context,
                        R.string.settings_general_home_once_dialog_title,
                        home_key_entries,
                        new Callable() {
                            @Override
                            public void Call(final int position) {
                                // Ignores positions outside the array, such as a negative value,
                                // instead of indexing out of bounds.
                                if (position<0  ||  position>=home_key_entries.length)
                                    return;
                                
                                // Dispatch compares entries by identity with the shared Utilities
                                // constants, so it works only while home_key_entries holds those
                                // same objects.
                                ImageStringEntry entry = home_key_entries[position];
                                if (entry==Utilities.dialog_choose_app) {
                                    Utilities.DialogChooseApp(context, callback);
                                } else if(entry==Utilities.dialog_choose_activity) {
                                    Utilities.DialogChooseActivity(context, callback);
                                } else if(entry==Utilities.dialog_choose_action) {
                                    Utilities.DialogChooseAction(context, null, callback);
                                } else if(entry==Utilities.dialog_choose_submenu_contacts) {
                                    ContactsSubmenu(R.string.settings_general_home_once_dialog_title, callback);
                                } else if(entry==Utilities.dialog_choose_directory) {
                                    Utilities.DialogChooseDirectory(context, callback);
                                } else if(entry==Utilities.dialog_choose_none) {
                                    // The cast picks the Call(String) overload, so null clears the
                                    // key instead of going to the ActivityInfo overload.
                                    callback.Call((String)null);
                                }
                            }
                        }
                    );
                return true;
            }
        });
        
        // Same flow as general_home_once, but saved under general_home_twice and refreshing that
        // summary.
        general_home_twice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Mirrors the single-press callback; only the key, the summary updater and the
                // dialog title differ.
                final Callable callback = new Callable() {
                    @Override
                    public void Call(ActivityInfo ac_info) {
                        String n = Utilities.UniqueKey(ac_info);
                        Utilities.SavePreference("general_home_twice", n);
                        UpdateGeneralHomeTwice(n);
                        onContentChanged();
                    }
                    
                    @Override
                    public void Call(String path) {
                        Utilities.SavePreference("general_home_twice", path);
                        UpdateGeneralHomeTwice(path);
                        onContentChanged();
                    }
                };
                // Same source list as the single-press picker, with its own dialog title passed on
                // to the contacts submenu.
                Utilities.ImageStringDialog(
                        context,
                        R.string.settings_general_home_twice_dialog_title,
                        home_key_entries,
                        new Callable() {
                            @Override
                            public void Call(final int position) {
                                if (position<0  ||  position>=home_key_entries.length)
                                    return;
                                
                                ImageStringEntry entry = home_key_entries[position];
                                if (entry==Utilities.dialog_choose_app) {
                                    Utilities.DialogChooseApp(context, callback);
                                } else if(entry==Utilities.dialog_choose_activity) {
                                    Utilities.DialogChooseActivity(context, callback);
                                } else if(entry==Utilities.dialog_choose_action) {
                                    Utilities.DialogChooseAction(context, null, callback);
                                } else if(entry==Utilities.dialog_choose_submenu_contacts) {
                                    ContactsSubmenu(R.string.settings_general_home_twice_dialog_title, callback);
                                } else if(entry==Utilities.dialog_choose_directory) {
                                    Utilities.DialogChooseDirectory(context, callback);
                                } else if(entry==Utilities.dialog_choose_none) {
                                    callback.Call((String)null);
                                }
                            }
                        }
                    );
                return true;
            }
        });
        
        // Refreshes the pager animation option as soon as the drawer style changes, using the new
        // value, which is not yet saved.
        appdrawer_style.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object new_value) {
                // The cast assumes the list reports string values, which ListPreference does.
                UpdateAppdrawerPagerAnimation((String)new_value);
                return true;
            }
        });
        
        /* layout */
        layout_background.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Background picker for the current layout; a file dialog, a system image picker and a
            // none entry all end in Call(String).
            public boolean onPreferenceClick(Preference preference) {
                // The three overloads form a chain: Call(int, Intent) and Call(File) both reduce
                // their input to a path and pass it to Call(String), which saves it and refreshes
                // the summary.
                final Callable callback = new Callable() {
                    @Override
                    public void Call(String path) {
                        // Makes the path relative to the current layout's path only when a path
                        // was chosen and a launcher instance with a layout exists. Otherwise the
                        // absolute path, or null, is saved.
                        if (path!=null  &&  Utilities.reference_hybridlauncher!=null  &&  Utilities.reference_hybridlauncher.layout!=null)
                            path = Utilities.RelativePath(Utilities.reference_hybridlauncher.layout.path, path); // try to use relative paths
                        Utilities.SavePreference("layout_background", path);
                        UpdateLayoutBackground(path);
                        onContentChanged();
                    }
                    
                    // Called by onActivityResult. The result code is not checked; a result with no
                    // data saves nothing, and any data is turned into a path with UriToPath.
                    @Override
                    public boolean Call(int result, Intent data) {
                        // Without this check, data.getData() would throw on a result that carries
                        // no intent.
                        if (data!=null)
                            Call(Utilities.UriToPath(data.getData()));
                        return true;
                    }
                    
                    // Called by the FileDialog; a null or missing file leaves the stored
                    // background unchanged.
                    @Override
                    public void Call(File file) {
                        if (file!=null  &&  file.exists())
                            Call(Utilities.UniquePath(file));
                    }
                };
                // Source list for the background; the chosen position arrives in Call(int) below.
                Utilities.ImageStringDialog(
                        context,
                        R.string.settings_layout_background_dialog_title,
                        background_entries,
                        new Callable() {
                            @Override
                            public void Call(final int position) {
                                if (position<0  ||  position>=background_entries.length)
                                    return;
                                
                                ImageStringEntry entry = background_entries[position];
                                // Each branch ends up in callback: the file dialog through
                                // Call(File), the image picker through Call(int, Intent) via
                                // request_map, and none through Call(String).
                                if (entry==Utilities.dialog_choose_file) {
                                    // Browsing starts at the external storage root.
                                    FileDialog dialog = new FileDialog(context, Environment.getExternalStorageDirectory(), callback);
                                    dialog.Show();
                                } else if (entry==Utilities.dialog_choose_image) {
                                    // ACTION_PICK with an image MIME type asks any installed
                                    // gallery-style app for one image; wrapping it in a chooser
                                    // lets the user pick which app.
                                    Intent pick = new Intent(Intent.ACTION_PICK);
                                    pick.setType("image/*");
                                    // The helper registers callback under REQUEST_PICK_IMAGE
                                    // before launching. It returns false, and a toast follows,
                                    // when no activity can handle the chooser intent.
                                    boolean success = StartActivityForResult(Intent.createChooser(pick, Utilities.res.getString(R.string.dialog_choose_image)), REQUEST_PICK_IMAGE, callback);
                                    if (!success)
                                        Utilities.Toast(R.string.dialog_no_such_activity);
                                } else if(entry==Utilities.dialog_choose_none) {
                                    // Clears the background; the null path also skips the
                                    // relative-path step.
                                    callback.Call((String)null);
                                }
                            }
                        }
                    );
                return true;
            }
        });

        // Same two-stage picker as general_home_once, but it saves under layout_home and refreshes
        // the layout home summary.
        layout_home.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An activity becomes a UniqueKey; a path or null is saved as given.
                final Callable callback = new Callable() {
                    @Override
                    public void Call(ActivityInfo ac_info) {
                        String n = Utilities.UniqueKey(ac_info);
                        Utilities.SavePreference("layout_home", n);
                        UpdateLayoutHome(n);
                        onContentChanged();
                    }
                    
                    @Override
                    public void Call(String path) {
                        Utilities.SavePreference("layout_home", path);
                        UpdateLayoutHome(path);
                        onContentChanged();
                    }
                };
                Utilities.ImageStringDialog(
                        context,
                        R.string.settings_layout_home_dialog_title,
                        home_key_entries,
                        new Callable() {
                            @Override
                            public void Call(final int position) {
                                if (position<0  ||  position>=home_key_entries.length)
                                    return;
                                
                                ImageStringEntry entry = home_key_entries[position];
                                if (entry==Utilities.dialog_choose_app) {
                                    Utilities.DialogChooseApp(context, callback);
                                } else if(entry==Utilities.dialog_choose_activity) {
                                    Utilities.DialogChooseActivity(context, callback);
                                } else if(entry==Utilities.dialog_choose_action) {
                                    Utilities.DialogChooseAction(context, null, callback);
                                } else if(entry==Utilities.dialog_choose_submenu_contacts) {
                                    ContactsSubmenu(R.string.settings_layout_home_dialog_title, callback);
                                } else if(entry==Utilities.dialog_choose_directory) {
                                    Utilities.DialogChooseDirectory(context, callback);
                                } else if(entry==Utilities.dialog_choose_none) {
                                    callback.Call((String)null);
                                }
                            }
                        }
                    );
                return true;
            }
        });

        // Updates layout_ims as soon as the grid checkbox changes, before the new value is
        // persisted.
        layout_grid.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object new_value) {
                UpdateLayoutEnableGrid((Boolean)new_value);
                return true;
            }
        });
        
        // Default-background picker, same flow as layout_background, except that Call(String)
        // saves the path as given with no relative-path step.
        layout_default_background.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Same three-overload chain as the layout background callback: Intent and File
                // results become a path that Call(String) saves.
                final Callable callback = new Callable() {
                    @Override
                    public void Call(String path) {
                        // Saved unchanged; there is no layout here to make the path relative to.
                        Utilities.SavePreference("layout_default_background", path);
                        UpdateLayoutDefaultBackground(path);
                        onContentChanged();
                    }
                    
                    // Ignores the result code; a result without data saves nothing.
                    @Override
                    public boolean Call(int result, Intent data) {
                        if (data!=null)
                            Call(Utilities.UriToPath(data.getData()));
                        return true;
                    }
                    
                    @Override
                    public void Call(File file) {
                        if (file!=null  &&  file.exists())
                            Call(Utilities.UniquePath(file));
                    }
                };
                // Same source list and title as the layout background picker; only the callback
                // differs.
                Utilities.ImageStringDialog(
                        context,
                        R.string.settings_layout_background_dialog_title,
                        background_entries,
                        new Callable() {
                            @Override
                            public void Call(final int position) {
                                if (position<0  ||  position>=background_entries.length)
                                    return;
                                
                                ImageStringEntry entry = background_entries[position];
                                if (entry==Utilities.dialog_choose_file) {
                                    FileDialog dialog = new FileDialog(context, Environment.getExternalStorageDirectory(), callback);
                                    dialog.Show();
                                } else if (entry==Utilities.dialog_choose_image) {
                                    Intent pick = new Intent(Intent.ACTION_PICK);
                                    pick.setType("image/*");
                                    boolean success = StartActivityForResult(Intent.createChooser(pick, Utilities.res.getString(R.string.dialog_choose_image)), REQUEST_PICK_IMAGE, callback);
                                    if (!success)
                                        Utilities.Toast(R.string.dialog_no_such_activity);
                                } else if(entry==Utilities.dialog_choose_none) {
                                    callback.Call((String)null);
                                }
                            }
                        }
                );
                
                return true;
            }
        });
        
        // Default-home picker: same flow as layout_home, saved under layout_default_home.
        layout_default_home.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Callable callback = new Callable() {
                    @Override
                    public void Call(ActivityInfo ac_info) {
                        String n = Utilities.UniqueKey(ac_info);
                        Utilities.SavePreference("layout_default_home", n);
                        UpdateLayoutDefaultHome(n);
                        onContentChanged();
                    }
                    
                    @Override
                    public void Call(String path) {
                        Utilities.SavePreference("layout_default_home", path);
                        UpdateLayoutDefaultHome(path);
                        onContentChanged();
                    }
                };
                Utilities.ImageStringDialog(
                        context,
                        R.string.settings_layout_home_dialog_title,
                        home_key_entries,
                        new Callable() {
                            @Override
                            public void Call(final int position) {
                                if (position<0  ||  position>=home_key_entries.length)
                                    return;
                                
                                ImageStringEntry entry = home_key_entries[position];
                                if (entry==Utilities.dialog_choose_app) {
                                    Utilities.DialogChooseApp(context, callback);
                                } else if(entry==Utilities.dialog_choose_activity) {
                                    Utilities.DialogChooseActivity(context, callback);
                                } else if(entry==Utilities.dialog_choose_action) {
                                    Utilities.DialogChooseAction(context, null, callback);
                                } else if(entry==Utilities.dialog_choose_submenu_contacts) {
                                    ContactsSubmenu(R.string.settings_layout_home_dialog_title, callback);
                                } else if(entry==Utilities.dialog_choose_directory) {
                                    Utilities.DialogChooseDirectory(context, callback);
                                } else if(entry==Utilities.dialog_choose_none) {
                                    callback.Call((String)null);
                                }
                            }
                        }
                    );
                return true;
            }
        });
        
        // Keeps layout_default_ims disabled while the default grid checkbox is on.
        layout_default_grid.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object new_value) {
                UpdateLayoutDefaultEnableGrid((Boolean)new_value);
                return true;
            }
        });

        /* types */
        typelist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the typelist editor as a separate activity; nothing is saved here.
                Utilities.StartActivity(new Intent(Preferences.this, TypelistEditorActivity.class));
                return true;
            }
        });
        
        /* others */
        others_buy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the app's store details page with ACTION_VIEW on a market URI, through the
                // Utilities launcher helper.
                Utilities.StartActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=de.lanleza.hybridlauncher")
                        )
                );
                return true;
            }
        });

        // Shows the intro screen again.
        others_intro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Preferences.this, Intro.class);
                Utilities.StartActivity(intent);
                return true;
            }
        });

        // Opens the license view with this activity as its context.
        others_license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utilities.ShowLICENSE(Preferences.this, null, true);
                return true;
            }
        });

        // Reset is destructive, so it sits behind a confirmation dialog; the positive button
        // clears the data and closes the screen.
        others_reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Built on context, which is this activity, so the dialog is attached to the
                // settings window.
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle(R.string.settings_others_reset_reset_title);
                ad.setMessage(R.string.settings_others_reset_reset_message);
                // Reset clears the app data and restores the defaults before the restart result is
                // set.
                ad.setPositiveButton(
                        R.string.settings_others_reset_reset_positive,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int w) {
                                Reset();
                                Restart();
                            }
                        }
                );
                // A null listener just dismisses the dialog, so cancelling changes nothing.
                ad.setNegativeButton(
                        R.string.settings_others_reset_reset_negative,
                        null
                );
                ad.setIcon(R.drawable.warning);
                ad.show();
                return true;
            }
        });

        // Asks for confirmation, then closes the screen with RESULT_RESTART.
        others_restart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                RestartDialog(R.string.restart_title, R.string.restart_message);
                return true;
            }
        });
    }

    /**
     * Only delegates to the superclass and adds no handling of its own.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Routes a result to the Callable registered for its request code. Codes with no entry,
     * including unknown ones, go straight to the superclass call.
     */
    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        // The map is keyed by boxed Integer, so the int request code is autoboxed for both the
        // lookup and the removal.
        Callable call = request_map.get(request_code);
        if (call!=null) {
            call.Call(result_code, data);
            // Removing after the call makes each registered callback fire at most once.
            request_map.remove(request_code);
        }
        // Runs for every result, whether or not a callback was found.
        super.onActivityResult(request_code, result_code, data);
    }
    
    /**
     * Returns true when the activity was launched and false when no activity handles the intent.
     * The callback gets the result later through onActivityResult.
     */
    boolean StartActivityForResult(Intent intent, int request_code, Callable call) {
        // Registered before launching, so the entry is already in the map if a result arrives
        // right after the launch.
        request_map.put(request_code, call);
        try {
            startActivityForResult(intent, request_code);
            return true;
        } catch(ActivityNotFoundException e) {
            // A failed launch leaves no stale callback behind for this request code.
            request_map.remove(request_code);
            return false;
        }
    }

    
    /* actions */
    void Reset() {
        // Clears the stored data first, then restores the defaults, so the defaults are not wiped
        // by the clear.
        Utilities.ClearApplicationData();
        Utilities.SetPreferencesDefaults();
        // Tells the caller to do a hard restart after the data has been cleared.
        setResult(HybridLauncher.RESULT_HARD_RESTART);
        finish();
    }

    /**
     * The caller tells the exit paths apart by result code: RESULT_OK here, RESULT_CLOSE_ALL in
     * ExitAll, RESULT_RESTART in Restart and RESULT_HARD_RESTART in Reset. Keep these codes
     * distinct.
     */
    void End() {
        // Normal exit through the save menu item or the back key; the preferences are already
        // saved by then.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Closes the screen with the code that tells the caller to close as well.
     */
    void ExitAll() {
        setResult(HybridLauncher.RESULT_CLOSE_ALL);
        finish();
    }
    
    /** The contacts submenu of the home pickers: view, dial or send message, then the contact. */
    void ContactsSubmenu(int title_id, final Callable callback) {
        // Built on each call, so the dialog position matches these three entries and not the outer
        // home_key_entries.
        final ImageStringEntry[] sub_entries = new ImageStringEntry[] {Utilities.dialog_choose_contact_view, Utilities.dialog_choose_contact_dial, Utilities.dialog_choose_contact_send_message};
        Utilities.ImageStringDialog(context,
                title_id,
                sub_entries,
                new Callable() {
                    @Override
                    public void Call(int position) {
                        // Positions outside the three entries are ignored.
                        if(position<0  ||  position>=sub_entries.length)
                            return;
                        
                        /* contact action: 0 view, 1 dial, 2 send message */
                        ImageStringEntry sub_entry = sub_entries[position];
                        if(sub_entry==Utilities.dialog_choose_contact_view) {
                            Utilities.DialogChooseContact(context, 0, callback);
                        } else if(sub_entry==Utilities.dialog_choose_contact_dial) {
                            Utilities.DialogChooseContact(context, 1, callback);
                        } else if(sub_entry==Utilities.dialog_choose_contact_send_message) {
                            Utilities.DialogChooseContact(context, 2, callback);
                        }
                    }
                }
        );
    }

    /**
     * Generic confirm-then-restart dialog; the caller supplies the title and message resources,
     * and the buttons use fixed restart texts.
     */
    void RestartDialog(final int title_id, final int message_id) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(title_id);
        ad.setMessage(message_id);
        // Only the positive button restarts; the negative one has no listener and just dismisses.
        ad.setPositiveButton(
                R.string.restart_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int w) {
                        Restart();
                    }
                }
        );
        ad.setNegativeButton(
                R.string.restart_negative,
                null
        );
        ad.setIcon(R.drawable.warning);
        ad.show();
    }
    
    /**
     * Closes the screen with the code that tells the caller to restart.
     */
    void Restart() {
        setResult(HybridLauncher.RESULT_RESTART);
        finish();
    }
}
