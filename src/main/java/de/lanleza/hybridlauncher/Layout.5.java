package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import de.lanleza.hybridlauncher_lite.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ViewGroup that also builds the tabbed edit menu for an item: four tabs of category rows and
 * editable entries, kept in edit_entries.
 */
@SuppressWarnings("WeakerAccess")
public class Layout extends ViewGroup {

    // list items
    private static final ImageStringEntry[] edit_menu_appearance_icon_entries;
    private static final ImageStringEntry[] edit_menu_general_path_entries;

    HybridLauncher parent = null;
    int width, height;
    /**
     * Icon choices from images and files are stored relative to this directory, and the file
     * chooser opens in it.
     */
    String path = null;
    /**
     * The path dialog's reset reads this item's type and file, so it must be set before that
     * button is pressed.
     */
    Item item_bind;

    private EditTabEntry page_layout = null;
        private EditListEntry edit_menu_layout_category_layout = null;
            private EditListEntry edit_menu_layout_x = null;
            private EditListEntry edit_menu_layout_y = null;
            private EditListEntry edit_menu_layout_use_land_coordinates = null;
            private EditListEntry edit_menu_layout_x_land = null;
            private EditListEntry edit_menu_layout_y_land = null;
        private EditListEntry edit_menu_layout_category_size_rotation = null;
            private EditListEntry edit_menu_layout_size = null;
            private EditListEntry edit_menu_layout_rotation = null;
    private EditTabEntry page_appearance = null;
        private EditListEntry edit_menu_appearance_category_general = null;
            private EditListEntry edit_menu_appearance_icon = null;
        private EditListEntry edit_menu_appearance_category_text = null;
            private EditListEntry edit_menu_appearance_name = null;
            private EditListEntry edit_menu_appearance_name_size = null;
            private EditListEntry edit_menu_appearance_name_color = null;
            private EditListEntry edit_menu_appearance_name_shadow_color = null;
            private EditListEntry edit_menu_appearance_name_shadow = null;
            private EditListEntry edit_menu_appearance_name_shadow_offset_x = null;
            private EditListEntry edit_menu_appearance_name_shadow_offset_y = null;
            private EditListEntry edit_menu_appearance_name_truncate = null;
            private EditListEntry edit_menu_appearance_name_show = null;
            private EditListEntry edit_menu_appearance_name_rotate = null;
    private EditTabEntry page_general = null;
        private EditListEntry edit_menu_general_category_general = null;
            private EditListEntry edit_menu_general_type = null;
            private EditListEntry edit_menu_general_path = null;
    private EditTabEntry page_preview = null;
        private EditListEntry edit_menu_preview_category_preview = null;
            private EditListEntry edit_menu_preview_preview_old = null;
            private EditListEntry edit_menu_preview_preview_new = null;

    /**
     * Tabs are appended in the order layout, appearance, general, preview. Each call of
     * CreateEditListEntries builds new entries and appends four more tabs without clearing the
     * list.
     */
    private List<EditTabEntry> edit_entries = Collections.synchronizedList(new ArrayList<>());

    /**
     * Inside the rotation entry's OnClick the local ItemRotation named rotation hides this field.
     */
    float rotation = 0f;

    /**
     * Builds every edit entry, groups them under four tabs and appends the tabs to edit_entries.
     * Here the first EditListEntry argument always pairs with the row layout: 1 with category and
     * general rows, 3 with number, 4 with signed number, 5 with checkbox, 6 with color, 7 with
     * item preview. The last argument is the initial value and fixes its type. Checkbox rows cast
     * it to Boolean and color rows to int, so a null there throws on unboxing. Checkbox rows flip
     * their value and return 4. Rows that open a dialog return 0 and write the value from the
     * dialog's buttons.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    void CreateEditListEntries() {

        // init

        page_layout = new EditTabEntry(R.string.edit_menu_page_layout);
        page_appearance = new EditTabEntry(R.string.edit_menu_page_appearance);
        page_general = new EditTabEntry(R.string.edit_menu_page_general);
        page_preview = new EditTabEntry(R.string.edit_menu_page_preview);

        // layout

        edit_menu_layout_category_layout = new EditListEntry(1, R.layout.edit_list_row_category, R.string.edit_menu_page_layout_category_layout, R.string.empty, null);

        edit_menu_layout_x = new EditListEntry(4, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_x_title, R.string.edit_menu_page_layout_x_description, 0);
        edit_menu_layout_y = new EditListEntry(4, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_y_title, R.string.edit_menu_page_layout_y_description, 0);
        // OnClick only flips the value. Enabling the land rows happens in InternalOnClick. Those
        // rows are created further down in this method, so InternalOnClick must not run before
        // x_land and y_land below exist.
        edit_menu_layout_use_land_coordinates = new EditListEntry(5, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_layout_use_land_coordinates_title, R.string.edit_menu_page_layout_use_land_coordinates_description, false) {
            @Override
            void InternalOnClick() {
                // The land rows follow the checkbox: enabled while it is true, disabled while
                // false. Both are refreshed so the change shows at once.
                Layout.this.edit_menu_layout_x_land.enabled = (Boolean) value;
                Layout.this.edit_menu_layout_y_land.enabled = (Boolean) value;
                Layout.this.edit_menu_layout_x_land.Update();
                Layout.this.edit_menu_layout_y_land.Update();
            }
            @Override
            protected int OnClick() {
                value = !((Boolean) value);
                return 4;
            }
        };

        edit_menu_layout_x_land = new EditListEntry(4, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_x_land_title, R.string.edit_menu_page_layout_x_land_description, 0);
        edit_menu_layout_y_land = new EditListEntry(4, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_y_land_title, R.string.edit_menu_page_layout_y_land_description, 0);

        edit_menu_layout_category_size_rotation = new EditListEntry(1, R.layout.edit_list_row_category, R.string.edit_menu_page_layout_category_size_rotation, R.string.empty, null);
        edit_menu_layout_size = new EditListEntry(1, R.layout.edit_list_row_general, R.string.edit_menu_page_layout_size_title, R.string.edit_menu_page_layout_size_description, null) {
            @Override
            protected int OnClick() {
                Item item = (Item) value;
                if (item != null) {

                    // Pending edits are written into the item before its size is read, so sw and
                    // sh capture the size the user sees, and button 0 restores exactly that.
                    Layout.this.SaveEditMenuEdits(item);
                    int sw = item.width, sh = item.height;

                    // The popup starts this many pixels below the top and is that much shorter
                    // than the layout, so it fills the rest of the screen. Example: a status bar
                    // of 63 px plus DpToPx(2f) of 5 px gives 68, so a 1920 px high layout gets a
                    // 1852 px popup drawn at y = 68.
                    int statusbar = Utilities.GetStatusbarHeight() + Utilities.DpToPx(2f);
                    PopupWindow dialog = new PopupWindow(Utilities.context);
                    // Outside touches do not close the popup, so it normally ends through one of
                    // the ItemSize buttons, each of which dismisses it.
                    dialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.setHeight(Layout.this.height - statusbar);
                    dialog.setTouchable(true);
                    dialog.setFocusable(true);
                    dialog.setOutsideTouchable(false);

                    final EditListEntry o = this;
                    ItemSize size = new ItemSize(Utilities.context);
                    size.SetItem(item);
                    size.SetTitle(R.string.edit_menu_page_layout_size_dialog_title);
                    size.SetButtonText(0, R.string.edit_menu_page_layout_size_dialog_negative);
                    size.SetButtonText(1, R.string.edit_menu_page_layout_size_dialog_neutral);
                    size.SetButtonText(2, R.string.edit_menu_page_layout_size_dialog_positive);
                    size.SetCallback(new Callable() {
                        @Override
                        void Call(int button) {
                            // Button 0 restores the size captured at opening, button 1 resets to
                            // the item's defaults, and button 2 has no case, so it keeps whatever
                            // size the item has when pressed. Every button dismisses the popup.
                            switch (button) {
                                case 0:
                                    // The item is read again from the entry rather than taken from
                                    // the enclosing call, so a button acts on whatever item the
                                    // entry holds at that moment. A null value only dismisses.
                                    Item item = (Item) o.value;
                                    if (item != null) {
                                        item.UpdateDimensions(sw, sh);
                                        item.Update();
                                    }
                                    break;
                                case 1:
                                    Item item2 = (Item) o.value;
                                    if (item2 != null) {
                                        item2.UpdateDimensions(item2.GetDefaultWidth(), item2.GetDefaultHeight());
                                        item2.Update();
                                    }
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(size);
                    dialog.setAnimationStyle(R.style.PopupAnimation);
                    dialog.showAtLocation(view, Gravity.NO_GRAVITY, 0, statusbar);
                }
                return 0;
            }
        };
        edit_menu_layout_rotation = new EditListEntry(1, R.layout.edit_list_row_general, R.string.edit_menu_page_layout_rotation_title, R.string.edit_menu_page_layout_rotation_description, null) {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_rotate_right);
                final Item item = (Item) value;
                if (item != null) {

                    // As with size, edits are saved first so srot holds the rotation shown when
                    // the dialog opens. The negative button puts that value back.
                    Layout.this.SaveEditMenuEdits(item);
                    final float srot = item.rotation;

                    final EditListEntry o = this;
                    final ItemRotation rotation = new ItemRotation(Utilities.context);
                    rotation.SetItem(item);
                    ad.setTitle(R.string.edit_menu_page_layout_rotation_dialog_title);
                    ad.setView(rotation);
                    // The positive button has no listener, so it keeps whatever rotation the item
                    // holds when the dialog closes.
                    ad.setPositiveButton(R.string.edit_menu_page_layout_rotation_dialog_positive, null);
                    ad.setNeutralButton(R.string.edit_menu_page_layout_rotation_dialog_neutral, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int w) {
                            Item item = (Item) o.value;
                            if (item != null) item.rotation = 0f;
                        }
                    });
                    ad.setNegativeButton(R.string.edit_menu_page_layout_rotation_dialog_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int w) {
                            Item item = (Item) o.value;
                            if (item != null) item.rotation = srot;
                        }
                    });
                    // With cancel disabled the dialog can only end through a button, so back or an
                    // outside tap cannot skip the negative button's restore.
                    ad.setCancelable(false);
                    ad.show();
                }
                return 0;
            }
        };

        // appearance

        edit_menu_appearance_category_general = new EditListEntry(1, R.layout.edit_list_row_category, R.string.edit_menu_page_appearance_category_general, R.string.empty, null);

        edit_menu_appearance_icon = new EditListEntry(1, R.layout.edit_list_row_general, R.string.edit_menu_page_appearance_icon_title, R.string.edit_menu_page_appearance_icon_description, "") {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_picture);
                // A null value opens with an empty field. Reset restores the text as it was when
                // the dialog opened, not the original value.
                String s = value == null ? "" : (String) value;

                final View dialog_view = Utilities.InflateLayout(R.layout.edit_choose_icon);

                final EditText input = (EditText) dialog_view.findViewById(R.id.name);
                final Button choose = (Button) dialog_view.findViewById(R.id.choose);
                final Button reset = (Button) dialog_view.findViewById(R.id.reset);

                input.setText(s);

                final String save_text = s;
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText(save_text);
                    }
                });

                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Callable callback = new Callable() {
                            @Override
                            public void Call(ActivityInfo ac_info) {
                                input.setText(Utilities.UniqueKey(ac_info));
                            }
                            @Override
                            public void Call(String path) {
                                input.setText(path);
                            }
                            @Override
                            public boolean Call(int result, Intent data) {
                                // A null result intent leaves the field unchanged. Picked images
                                // and chosen files are stored relative to Layout.this.path, not as
                                // absolute paths.
                                if (data != null) input.setText(Utilities.RelativePath(Layout.this.path, Utilities.UriToPath(data.getData())));
                                return true;
                            }
                            @Override
                            public void Call(File file) {
                                input.setText(Utilities.RelativePath(Layout.this.path, file));
                            }
                        };
                        Utilities.ImageStringDialog(Utilities.context, R.string.edit_menu_page_appearance_icon_dialog_choose_title, edit_menu_appearance_icon_entries, new Callable() {
                            @Override
                            public void Call(int position) {
                                // Positions outside the array are ignored.
                                if (position >= 0 && position < edit_menu_appearance_icon_entries.length) {
                                    ImageStringEntry entry = edit_menu_appearance_icon_entries[position];
                                    if (entry == Utilities.dialog_choose_app)
                                        Utilities.DialogChooseApp(Utilities.context, callback);
                                    else if (entry == Utilities.dialog_choose_activity)
                                        Utilities.DialogChooseActivity(Utilities.context, callback);
                                    else if (entry == Utilities.dialog_choose_action)
                                        Utilities.DialogChooseAction(Utilities.context, null, callback);
                                    else if (entry == Utilities.dialog_choose_contact_view)
                                        Utilities.DialogChooseContact(Utilities.context, 0, callback);
                                    else if (entry == Utilities.dialog_choose_image) {
                                        Intent pick = new Intent(Intent.ACTION_PICK);
                                        pick.setType("image/*");
                                        boolean success = Layout.this.parent.StartActivityForResult(Intent.createChooser(pick, Utilities.res.getString(R.string.dialog_choose_image)), 420, callback);
                                        // If no activity can handle the pick intent, only a toast
                                        // is shown and the field keeps its text.
                                        if (!success) Utilities.Toast(R.string.dialog_no_such_activity);
                                    } else if (entry == Utilities.dialog_choose_file) {
                                        // new File(Layout.this.path) throws NullPointerException
                                        // when path is null, so path must be set before the file
                                        // choice is used.
                                        FileDialog dialog = new FileDialog(Utilities.context, new File(Layout.this.path), callback);
                                        dialog.Show();
                                    } else if (entry == Utilities.dialog_choose_default)
                                        input.setText("");
                                }
                            }
                        });
                    }
                });

                final EditListEntry o = this;
                ad.setTitle(R.string.edit_menu_page_appearance_icon_dialog_title);
                ad.setView(dialog_view);
                // Positive stores the field text, which may be empty, for example after the
                // default choice cleared it. Neutral stores null. Negative keeps the old value and
                // only refreshes the row. So both "" and null are possible values.
                ad.setPositiveButton(R.string.edit_menu_page_appearance_icon_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.value = input.getText().toString();
                        o.Update();
                    }
                });
                ad.setNeutralButton(R.string.edit_menu_page_appearance_icon_dialog_neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.value = null;
                        o.Update();
                    }
                });
                ad.setNegativeButton(R.string.edit_menu_page_appearance_icon_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.Update();
                    }
                });
                ad.setCancelable(false);
                ad.show();
                return 0;
            }
        };

        edit_menu_appearance_category_text = new EditListEntry(1, R.layout.edit_list_row_category, R.string.edit_menu_page_appearance_category_text, R.string.empty, null);

        edit_menu_appearance_name = new EditListEntry(1, R.layout.edit_list_row_general, R.string.edit_menu_page_appearance_name_title, R.string.edit_menu_page_appearance_name_description, "") {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_labels);
                String s = value == null ? "" : (String) value;

                final View dialog_view = Utilities.InflateLayout(R.layout.edit_rename);

                final EditText input = (EditText) dialog_view.findViewById(R.id.name);
                final Button reset = (Button) dialog_view.findViewById(R.id.reset);
                final Button clear = (Button) dialog_view.findViewById(R.id.clear);

                input.setText(s);

                final String save_text = s;
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText(save_text);
                    }
                });
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText("");
                    }
                });

                final EditListEntry o = this;
                ad.setTitle(R.string.edit_menu_page_appearance_name_dialog_title);
                ad.setView(dialog_view);
                ad.setPositiveButton(R.string.edit_menu_page_appearance_name_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.value = input.getText().toString();
                        o.Update();
                    }
                });
                ad.setNeutralButton(R.string.edit_menu_page_appearance_name_dialog_neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.value = null;
                        o.Update();
                    }
                });
                ad.setNegativeButton(R.string.edit_menu_page_appearance_name_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.Update();
                    }
                });
                ad.setCancelable(false);
                ad.show();
                return 0;
            }

            // A null value shows the default name string, and virtual-app strings are shown
            // through PathPrefixIndicator. The row text is desc_s, two spaces, then the value.
            // Example: "Name" and "Mail" give "Name  Mail".
            @Override
            public void UpdateView() {
                String str = (String) value;
                if (str == null) str = Utilities.res.getString(R.string.edit_menu_page_appearance_name_default);
                if (Utilities.IsVirtualApp(str)) str = Utilities.PathPrefixIndicator(str);
                desc = desc_s + "  " + str;
            }
        };
        edit_menu_appearance_name_size = new EditListEntry(3, R.layout.edit_list_row_number, R.string.edit_menu_page_appearance_name_size_title, R.string.edit_menu_page_appearance_name_size_description, 10);
        edit_menu_appearance_name_color = new EditListEntry(6, R.layout.edit_list_row_color, R.string.edit_menu_page_appearance_name_color_title, R.string.edit_menu_page_appearance_name_color_description, 0xfff3f3f3) {
            @Override
            protected int OnClick() {
                final EditListEntry o = this;
                // (int) value unboxes, so value must hold a non-null Integer here.
                ColorDialog dialog = new ColorDialog(R.string.edit_menu_page_appearance_name_color_dialog_title, (int) value, new Callable() {
                    @Override
                    public void Call(int result, int color) {
                        // Only result 2 stores the chosen color. Every result refreshes the row,
                        // so any other result leaves the old color showing.
                        if (result == 2) o.value = color;
                        o.Update();
                    }
                });
                dialog.Show();
                return 0;
            }
        };
        edit_menu_appearance_name_shadow_color = new EditListEntry(6, R.layout.edit_list_row_color, R.string.edit_menu_page_appearance_name_shadow_color_title, R.string.edit_menu_page_appearance_name_shadow_color_description, 0xff222222) {
            @Override
            protected int OnClick() {
                final EditListEntry o = this;
                ColorDialog dialog = new ColorDialog(R.string.edit_menu_page_appearance_name_shadow_color_dialog_title, (int) value, new Callable() {
                    @Override
                    public void Call(int result, int color) {
                        if (result == 2) o.value = color;
                        o.Update();
                    }
                });
                dialog.Show();
                return 0;
            }
        };
        // Both (Boolean) and (boolean) casts in these checkbox rows unbox the same way and need a
        // non-null value.
        edit_menu_appearance_name_shadow = new EditListEntry(5, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_shadow_title, R.string.edit_menu_page_appearance_name_shadow_description, true) {
            @Override
            protected int OnClick() {
                value = !((Boolean) value);
                return 4;
            }
        };
        edit_menu_appearance_name_shadow_offset_x = new EditListEntry(4, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_appearance_name_shadow_offset_x_title, R.string.edit_menu_page_appearance_name_shadow_offset_x_description, 2);
        edit_menu_appearance_name_shadow_offset_y = new EditListEntry(4, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_appearance_name_shadow_offset_y_title, R.string.edit_menu_page_appearance_name_shadow_offset_y_description, 2);
        edit_menu_appearance_name_truncate = new EditListEntry(5, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_truncate_title, R.string.edit_menu_page_appearance_name_truncate_description, true) {
            @Override
            protected int OnClick() {
                value = !((boolean) value);
                return 4;
            }
        };
        edit_menu_appearance_name_show = new EditListEntry(5, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_show_title, R.string.edit_menu_page_appearance_name_show_description, true) {
            @Override
            protected int OnClick() {
                value = !((boolean) value);
                return 4;
            }
        };
        edit_menu_appearance_name_rotate = new EditListEntry(5, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_rotate_title, R.string.edit_menu_page_appearance_name_rotate_description, true) {
            @Override
            protected int OnClick() {
                value = !((boolean) value);
                return 4;
            }
        };

        // general

        edit_menu_general_category_general = new EditListEntry(1, R.layout.edit_list_row_category, R.string.edit_menu_page_general_category_general, R.string.empty, null);

        edit_menu_general_type = new EditListEntry(1, R.layout.edit_list_row_general, R.string.edit_menu_page_general_type_title, R.string.edit_menu_page_general_type_description, "") {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_event);
                String s = value == null ? "" : (String) value;

                final View dialog_view = Utilities.InflateLayout(R.layout.edit_choose_type);

                final EditText input = (EditText) dialog_view.findViewById(R.id.name);
                final Button choose = (Button) dialog_view.findViewById(R.id.choose);
                final Button reset = (Button) dialog_view.findViewById(R.id.reset);

                input.setText(s);

                final String save_text = s;
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText(save_text);
                    }
                });

                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(Utilities.context);
                        dialog.setTitle(R.string.edit_menu_page_general_type_dialog_choose_title);
                        ListView list = new ListView(Utilities.context);
                        // The type list is refreshed before its size is read, and all three arrays
                        // are sized from that one read. With no types only a toast shows and no
                        // dialog opens.
                        Utilities.UpdateTypelist();
                        int c = 0, count = Utilities.typelist.size();
                        if (count < 1) Utilities.Toast(R.string.dialog_no_types);
                        else {
                            Drawable def = Utilities.default_activity_icon, icon;
                            final String[] names = new String[count], values = new String[count];
                            Drawable[] icons = new Drawable[count];
                            ActivityInfo ac_info;
                            String label;
                            for (Type type : Utilities.typelist) {
                                // Without a matching installed activity the row shows the type's
                                // path and the default activity icon. Otherwise it shows that
                                // activity's label and icon.
                                label = type.path;
                                icon = def;
                                ac_info = Utilities.FindApplication(type.package_name, type.activity_name);
                                if (ac_info != null) {
                                    label = Utilities.RetrieveLabel(ac_info);
                                    icon = Utilities.RetrieveIcon(ac_info);
                                }
                                names[c] = type.name;
                                icons[c] = icon;
                                values[c] = label;
                                c++;
                            }
                            list.setAdapter(new SISListAdapter(R.layout.sis_list_row, names, icons, values));
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> p, View view, int position, long id) {
                                    // The chosen type's name, not its label, goes into the field.
                                    input.setText(names[position]);
                                    dialog.dismiss();
                                }
                            });
                            dialog.setContentView(list);
                            dialog.show();
                        }
                    }
                });

                final EditListEntry o = this;
                ad.setTitle(R.string.edit_menu_page_general_type_dialog_title);
                ad.setView(dialog_view);
                // This dialog has no neutral button, so the type can be set to "" but never back
                // to null here.
                ad.setPositiveButton(R.string.edit_menu_page_general_type_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.value = input.getText().toString();
                        o.Update();
                    }
                });
                ad.setNegativeButton(R.string.edit_menu_page_general_type_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.Update();
                    }
                });
                ad.setCancelable(false);
                ad.show();
                return 0;
            }
        };
        edit_menu_general_path = new EditListEntry(1, R.layout.edit_list_row_general, R.string.edit_menu_page_general_path_title, R.string.edit_menu_page_general_path_description, "") {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_send_now);
                String s = value == null ? "" : (String) value;

                final View dialog_view = Utilities.InflateLayout(R.layout.edit_choose_path);

                final EditText input = (EditText) dialog_view.findViewById(R.id.name);
                final Button choose = (Button) dialog_view.findViewById(R.id.choose);
                final Button reset = (Button) dialog_view.findViewById(R.id.reset);

                input.setText(s);

                final String save_text = s;
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Layout.this.item_bind.type == null && Layout.this.item_bind.SeemsFile()) {
                            Uri uri = Uri.fromFile(Layout.this.item_bind.GetFile());
                            input.setText(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                        } else input.setText(save_text);
                    }
                });

                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This callback handles only activity and string results, so choices that
                        // report a file or an activity result have no effect on the path.
                        final Callable callback = new Callable() {
                            @Override
                            public void Call(ActivityInfo ac_info) {
                                input.setText(Utilities.UniqueKey(ac_info));
                            }
                            @Override
                            public void Call(String path) {
                                input.setText(path);
                            }
                        };
                        Utilities.ImageStringDialog(Utilities.context, R.string.edit_menu_page_general_path_dialog_choose_title, edit_menu_general_path_entries, new Callable() {
                            @Override
                            public void Call(int position) {
                                if (position >= 0 && position < edit_menu_general_path_entries.length) {
                                    ImageStringEntry entry = edit_menu_general_path_entries[position];
                                    // Only app, activity, action and the contacts submenu are
                                    // handled. Any other entry in the array does nothing.
                                    if (entry == Utilities.dialog_choose_app)
                                        Utilities.DialogChooseApp(Utilities.context, callback);
                                    else if (entry == Utilities.dialog_choose_activity)
                                        Utilities.DialogChooseActivity(Utilities.context, callback);
                                    else if (entry == Utilities.dialog_choose_action)
                                        Utilities.DialogChooseAction(Utilities.context, null, callback);
                                    else if (entry == Utilities.dialog_choose_submenu_contacts) {
                                        // The submenu maps view, dial and send message to modes 0,
                                        // 1 and 2 of DialogChooseContact. The icon entry uses mode
                                        // 0 for its contact choice. Positions outside sub_entries
                                        // are ignored.
                                        final ImageStringEntry[] sub_entries = {Utilities.dialog_choose_contact_view, Utilities.dialog_choose_contact_dial, Utilities.dialog_choose_contact_send_message};
                                        Utilities.ImageStringDialog(Utilities.context, R.string.edit_menu_page_general_path_dialog_choose_title, sub_entries, new Callable() {
                                            @Override
                                            public void Call(int position) {
                                                if (position >= 0 && position < sub_entries.length) {
                                                    ImageStringEntry sub_entry = sub_entries[position];
                                                    if (sub_entry == Utilities.dialog_choose_contact_view)
                                                        Utilities.DialogChooseContact(Utilities.context, 0, callback);
                                                    else if (sub_entry == Utilities.dialog_choose_contact_dial)
                                                        Utilities.DialogChooseContact(Utilities.context, 1, callback);
                                                    else if (sub_entry == Utilities.dialog_choose_contact_send_message)
                                                        Utilities.DialogChooseContact(Utilities.context, 2, callback);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });

                final EditListEntry o = this;
                ad.setTitle(R.string.edit_menu_page_general_path_dialog_title);
                ad.setView(dialog_view);
                // Like the type dialog there is no neutral button, so the path can become "" but
                // not null from here.
                ad.setPositiveButton(R.string.edit_menu_page_general_path_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.value = input.getText().toString();
                        o.Update();
                    }
                });
                ad.setNegativeButton(R.string.edit_menu_page_general_path_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        o.Update();
                    }
                });
                ad.setCancelable(false);
                ad.show();
                return 0;
            }

            // Same display rule as the name row, with the path default string used for null.
            @Override
            public void UpdateView() {
                String str = (String) value;
                if (str == null) str = Utilities.res.getString(R.string.edit_menu_page_general_path_default);
                if (Utilities.IsVirtualApp(str)) str = Utilities.PathPrefixIndicator(str);
                desc = desc_s + "  " + str;
            }
        };

        // preview

        edit_menu_preview_category_preview = new EditListEntry(1, R.layout.edit_list_row_category, R.string.edit_menu_page_preview_category_preview, R.string.empty, null);
        edit_menu_preview_preview_old = new EditListEntry(7, R.layout.edit_list_row_item_preview, R.string.edit_menu_page_preview_preview_old_title, R.string.empty, null);
            // Captured so the preview row can construct its Item for this Layout.
            final Layout layout = this;
        edit_menu_preview_preview_new = new EditListEntry(7, R.layout.edit_list_row_item_preview, R.string.edit_menu_page_preview_preview_new_title, R.string.empty, null) {
            @Override
            public void UpdateView() {
                // The preview creates an Item only when it holds none. On each refresh it writes
                // the current edits into that item and keeps it, so later refreshes reuse the same
                // object.
                Item item = (Item) value;
                if (item == null) item = new Item(layout);
                Layout.this.SaveEditMenuEdits(item);
                value = item;
            }
        };

        // add to structure

        page_layout.Add(edit_menu_layout_category_layout);
        page_layout.Add(edit_menu_layout_x);
        page_layout.Add(edit_menu_layout_y);
        page_layout.Add(edit_menu_layout_use_land_coordinates);
        page_layout.Add(edit_menu_layout_x_land);
        page_layout.Add(edit_menu_layout_y_land);

        page_layout.Add(edit_menu_layout_category_size_rotation);
        page_layout.Add(edit_menu_layout_size);
        page_layout.Add(edit_menu_layout_rotation);

        page_appearance.Add(edit_menu_appearance_category_general);
        page_appearance.Add(edit_menu_appearance_icon);

        page_appearance.Add(edit_menu_appearance_category_text);
        page_appearance.Add(edit_menu_appearance_name);
        page_appearance.Add(edit_menu_appearance_name_size);
        page_appearance.Add(edit_menu_appearance_name_color);
        page_appearance.Add(edit_menu_appearance_name_shadow_color);
        page_appearance.Add(edit_menu_appearance_name_shadow);
        page_appearance.Add(edit_menu_appearance_name_shadow_offset_x);
        page_appearance.Add(edit_menu_appearance_name_shadow_offset_y);
        page_appearance.Add(edit_menu_appearance_name_truncate);
        page_appearance.Add(edit_menu_appearance_name_show);
        page_appearance.Add(edit_menu_appearance_name_rotate);

        page_general.Add(edit_menu_general_category_general);
        page_general.Add(edit_menu_general_type);
        page_general.Add(edit_menu_general_path);

        page_preview.Add(edit_menu_preview_category_preview);
        page_preview.Add(edit_menu_preview_preview_old);
        page_preview.Add(edit_menu_preview_preview_new);

        edit_entries.add(page_layout);
        edit_entries.add(page_appearance);
        edit_entries.add(page_general);
        edit_entries.add(page_preview);
    }
}
