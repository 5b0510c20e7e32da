package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import de.lanleza.hybridlauncher_lite.R;
import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ViewGroup that also hosts the per-item popup menus and their dialogs; every entry acts on
 * item_bind, the item the popup is currently bound to.
 */
public class Layout extends ViewGroup {

	static final String COPY_OF_FILE_PREFIX = "/copy of ";

	static final String FILE_LAYOUT = ".layout";
	static final String FILE_LAYOUT_TEMP = ".layout_temp";
	static final String FILE_ROOT = "/";

	private static final int LAYOUT_STATUS_NONE = 0;
	private static final int LAYOUT_STATUS_COMMENT = 1;
	private static final int LAYOUT_STATUS_VARIABLE = 2;
	private static final int LAYOUT_STATUS_PRE_VALUE = 3;
	private static final int LAYOUT_STATUS_VALUE = 4;

	private static final int LAYOUT_FILE_MODE_NONE = 0;
	private static final int LAYOUT_FILE_MODE_GENERAL = 1;
	private static final int LAYOUT_FILE_MODE_ITEM = 2;

	static HashMap<String, Callable> PARSE_GENERAL_MAP = new HashMap<String, Callable>();
	static HashMap<String, Callable> PARSE_ITEM_MAP = new HashMap<String, Callable>();

	static final int ITEM_OPERATION_NONE = 0;
	static final int ITEM_OPERATION_COPY = 1;
	static final int ITEM_OPERATION_CUT = 2;

	private static final int ITEM_Z_TOP = -1;

	private static final int REORDER_TOP = -2;
	private static final int REORDER_UP = -1;
	private static final int REORDER_DOWN = 1;
	private static final int REORDER_BOTTOM = 2;

	private static final int POPUP_ENTRIES_APP = 0;
	private static final int POPUP_ENTRIES_FILE = 1;
	private static final int POPUP_ENTRIES_LAYOUT = 2;
	private static final int POPUP_ENTRIES_LAYOUT_LAYER = 3;

	public static final int LONG_PRESS_TIME = 400;
	private static final int HOME_DOUBLE_PRESS_TIME = 500;

	static final String DEFAULT_HOME = null;

	static final boolean DEFAULT_GRID = true;
	static final int DEFAULT_GRID_WIDTH = 0;
	static final int DEFAULT_GRID_HEIGHT = 0;
	static final boolean DEFAULT_GRID_RELATIVE = true;

	static final boolean DEFAULT_QUICK_BAR = false;
	static final int DEFAULT_QUICK_SLOTS = 5;
	static final int DEFAULT_QUICK_HEIGHT = -1;
	static final boolean DEFAULT_QUICK_RELATIVE = true;

	static final boolean DEFAULT_QUICK_ITEM_RELATIVE = true;
	static final int DEFAULT_QUICK_ITEM_WIDTH = 0;
	static final int DEFAULT_QUICK_ITEM_HEIGHT = 60;

	static final boolean DEFAULT_IMS = true;
	static final int DEFAULT_IMS_COLOR_INDICATOR_POSITION = -1439509966;
	static final int DEFAULT_IMS_COLOR_INDICATOR_PRIMARY = -299714057;
	static final int DEFAULT_IMS_COLOR_INDICATOR_SNAPPED = -287888854;
	static final int DEFAULT_IMS_COLOR_INDICATOR_GRID = -285278700;

	/**
	 * Distances are kept as strings with a unit suffix rather than as pixels.
	 */
	static final String DEFAULT_IMS_DIST_SNAP = "2mm";
	static final String DEFAULT_IMS_DIST_FADE_LINE = "30mm";
	static final String DEFAULT_IMS_DIST_SHOW_LINE = "40mm";
	static final boolean DEFAULT_IMS_IGNORE_QUICKBAR = true;
	static final boolean DEFAULT_IMS_GRID = true;
	static final int DEFAULT_IMS_GRID_TILES_X = 0;
	static final int DEFAULT_IMS_GRID_TILES_Y = 0;

	static final boolean DEFAULT_ACTIVE = true;
	static final boolean DEFAULT_USE_START_OFFSETS = false;
	static final int DEFAULT_START_OFFSET_X = 0;
	static final int DEFAULT_START_OFFSET_Y = 0;
	static final int DEFAULT_ORIGIN_X = 0;
	static final int DEFAULT_ORIGIN_Y = 0;
	static final int DEFAULT_OFFSET_X = 0;
	static final int DEFAULT_OFFSET_Y = 0;
	static final String DEFAULT_BORDER_SPACE = "0mm";
	static final boolean DEFAULT_UPDATING = true;
	static final float DEFAULT_BACKGROUND_PARALLAX = 1.0f;
	static final String DEFAULT_BACKGROUND = null;
	static final int DEFAULT_BACKGROUND_COLOR = 0x00000000;
	static final boolean DEFAULT_LOCKED = false;
	static final boolean DEFAULT_SEPARATE_COORDINATES = false;

	static final int GRID_INDICATOR_WIDTH = 16;
	static final int GRID_INDICATOR_HEIGHT = 16;

	private static final int MOVING_INDICATOR_GAP_X = 8;
	private static final int MOVING_INDICATOR_GAP_Y = 8;
	private static final int MOVING_INDICATOR_INSIDE_GAP_X = 8;
	private static final int MOVING_INDICATOR_INSIDE_GAP_Y = 8;

	private static final ImageStringEntry[] edit_menu_appearance_icon_entries;
	private static final ImageStringEntry[] edit_menu_general_path_entries;
	private static final ImageStringEntry[] add_to_desktop_entries;

	/**
	 * Mutable holder so anonymous listeners can set a value through a final reference.
	 */
	public static class StringWrapper {

		String string = null;

		StringWrapper() {}

		StringWrapper(String s) {

			string = s;

		}

	}

	HybridLauncher parent = null;
	Workspace workspace;

	Quickbar quickbar;

	Callable notify_inited = null;
	boolean inited = false;

	String path = null;

	int width;
	int height;

	int origin_x;
	int origin_y;
	int start_x;
	int start_y;

	boolean use_start_offsets;

	int layout_width;
	int layout_height;
	int max_wh;
	int min_wh;

	private static final int DYNAMIC_START_TIME = 1250;
	private static final int DYNAMIC_SCROLL_TIME = 200;

	private boolean dyn_permitted;
	private Timer dyn_timer;
	private TimerTask dyn_timer_task;
	private boolean dyn_timer_running;

	int dynamic_indicator_length;
	int dynamic_indicator_width;
	int dynamic_scroll_border_x;
	int dynamic_scroll_border_y;
	int dynamic_scroll_smooth_border_x;
	int dynamic_scroll_smooth_border_y;
	float dynamic_scroll_speed_x;
	float dynamic_scroll_speed_y;

	int grid_width;
	int grid_height;
	int grid_pixel_width;
	int grid_pixel_height;
	boolean grid_relative;
	boolean quick_bar;
	int quick_slots;
	int quick_used;
	int quick_height;
	int quick_overlay_index;
	boolean quick_relative;
	int quick_pixel_wh;
	int quick_item_width;
	int quick_item_height;
	int quick_item_pixel_width;
	int quick_item_pixel_height;
	boolean quick_item_relative;
	boolean grid;
	boolean active;
	boolean updating;
	boolean locked;
	boolean pseudo;
	boolean move_on_slop;

	boolean item_name_show;
	boolean item_name_rotate;
	boolean item_name_truncate;
	int item_name_color;
	int item_name_shadow_color;
	int item_name_shadow_offset_x;
	int item_name_shadow_offset_y;
	boolean item_name_shadow;
	int item_name_size;

	int item_width;
	int item_height;

	boolean loaded_full;

	float rotation = 0.0f;

	Item item_bind;
	Item operation_item = null;

	/**
	 * 0 is ITEM_OPERATION_NONE; the copy and cut entries set ITEM_OPERATION_COPY and
	 * ITEM_OPERATION_CUT.
	 */
	int operation_mode = 0;

	private int popup_gap_x;
	private int popup_gap_y;
	private int popup_last_view_type = -1;

	private boolean popup_menu;

	private PopupWindow popup = null;
	private AppdrawerView appdrawer = null;

	PopupWindow uni_popup = null;

	private File in = null;
	private File of = null;
	private boolean cut = false;

	private final PopupEntry popup_entry_divider = new PopupEntry();

	private final PopupEntry popup_entry_copy = new PopupEntry(R.string.popup_name_copy, R.drawable.ic_action_copy) {

		@Override
		public void Click() {

			// Copy stores a new Item built from item_bind, so later edits to the bound item do not
			// change what gets pasted; cut below keeps the bound item itself.
			operation_item = new Item(false, item_bind);
			operation_mode = Layout.ITEM_OPERATION_COPY;

			parent.UpdateMenu();

			Utilities.Toast(R.string.item_operation_copy);

			UnbindDismiss();

			// Saved right away so the new operation state is written without waiting for another
			// change.
			SaveLayout();

		}

	};

	private final PopupEntry popup_entry_cut = new PopupEntry(R.string.popup_name_cut, R.drawable.ic_action_cut) {

		@Override
		public void Click() {

			operation_item = item_bind;
			operation_mode = Layout.ITEM_OPERATION_CUT;

			parent.UpdateMenu();

			Utilities.Toast(R.string.item_operation_cut);

			// Unlike copy, cut passes true here.
			UnbindDismiss(true);

			SaveLayout();

		}

	};

	private final PopupEntry popup_entry_delete = new PopupEntry(R.string.popup_name_delete, R.drawable.trash) {

		@Override
		public void Click() {

			// When this preference is off, the item is deleted at once with no confirmation.
			if (Utilities.ReadPreference(Boolean.class, "general_ask_delete")) {

				AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
				ad.setIcon(R.drawable.trash);
				ad.setTitle(R.string.item_delete_title);

				if (item_bind.IsFile()) {

					ad.setMessage(R.string.item_delete_message_file);

				} else
					ad.setMessage(R.string.item_delete_message);

				ad.setPositiveButton(R.string.item_delete_positive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						DeleteItemBind();

					}

				});

				// The neutral choice exists only for file items and calls DeleteItemBind(true)
				// instead of DeleteItemBind().
				if (item_bind.IsFile())
					ad.setNeutralButton(R.string.item_delete_neutral, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								DeleteItemBind(true);

							}

						});

				ad.setNegativeButton(R.string.item_delete_negative, null);

				ad.setIcon(R.drawable.warning);

				ad.show();

			} else
				DeleteItemBind();

		}

	};

	@SuppressWarnings("unused")
	private final PopupEntry popup_entry_rename = new PopupEntry(R.string.popup_name_rename, R.drawable.ic_action_labels) {

		@Override
		public void Click() {}

	};

	private final PopupEntry popup_entry_layout = new PopupEntry(R.string.popup_name_layout, R.drawable.pencil) {

		@Override
		public void Click() {

			DismissPopup();
			ShowPopup(Layout.POPUP_ENTRIES_LAYOUT);

		}

	};

	private final PopupEntry popup_entry_layout_layer = new PopupEntry(R.string.popup_name_layout_layer, R.drawable.ic_action_import_export) {

		@Override
		public void Click() {

			DismissPopup();
			ShowPopup(Layout.POPUP_ENTRIES_LAYOUT_LAYER);

		}

	};

	private final PopupEntry popup_entry_info = new PopupEntry(R.string.popup_name_appinfo, R.drawable.about) {

		@Override
		public void Click() {

			Intent intent;

			String package_name = item_bind.GetPackageName();

			// With no package name nothing happens and the popup stays open.
			if (package_name != null) {

				// ACTION_APPLICATION_DETAILS_SETTINGS first exists in Gingerbread; older releases
				// get the settings details screen by class name instead.
				if (Utilities.version_int >= Build.VERSION_CODES.GINGERBREAD) {

					Uri uri = Uri.fromParts("package", package_name, null);
					intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

				} else {

					intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
					intent.putExtra("com.android.settings.ApplicationPkgName", package_name);
					intent.putExtra("pkg", package_name);

				}

				Utilities.StartActivity(intent);

				UnbindDismiss();

			}

		}

	};

	private final PopupEntry popup_entry_edit = new PopupEntry(R.string.popup_name_edit, R.drawable.settings) {

		@Override
		public void Click() {

			ItemEditMenu(item_bind);

			UnbindDismiss();

		}

	};

	private final PopupEntry popup_entry_layout_back_entry = new PopupEntry(R.string.popup_name_layout_back, R.drawable.ic_action_back) {

		@Override
		public void Click() {

			DismissPopup();
			// popup_last_view_type is set before the argument-less ShowPopup() so the reopened
			// popup reads the new value; -1 is also the field's initial value.
			popup_last_view_type = -1;
			ShowPopup();

		}

	};

	private final PopupEntry popup_entry_layout_size_entry = new PopupEntry(R.string.popup_name_layout_size, R.drawable.ic_action_full_screen) {

		@Override
		public void Click() {

			if (item_bind != null) {

				// The popup sits below the status bar plus a 2 dp gap. For example, a 72 px status
				// bar with 2 dp = 6 px gives 78, so a 1920 px tall layout leaves 1842 px.
				int statusbar = Utilities.GetStatusbarHeight() + Utilities.DpToPx(2.0f);

				int available_height = height - statusbar;

				PopupWindow dialog = new PopupWindow(Utilities.context);
				// -1 is MATCH_PARENT, so the popup spans the full width.
				dialog.setWidth(-1);
				dialog.setHeight(available_height);

				dialog.setTouchable(true);
				dialog.setFocusable(true);
				dialog.setOutsideTouchable(false);

				// The dialog edits this copy; item_bind changes only when button 1 or 2 applies
				// it.
				final Item item = new Item(item_bind, false);

				final ItemSize size = new ItemSize(Utilities.context);
				size.SetItem(item);

				size.SetTitle(R.string.edit_menu_page_layout_size_dialog_title);
				size.SetButtonText(0, R.string.edit_menu_page_layout_size_dialog_negative);
				size.SetButtonText(1, R.string.edit_menu_page_layout_size_dialog_neutral);
				size.SetButtonText(2, R.string.edit_menu_page_layout_size_dialog_positive);

				size.SetCallback(new Callable() {

					@Override
					void Call(int button) {

						// button indices as passed to SetButtonText: 1 resets the size, 2 applies the edited one
						switch (button) {

							case 2:

								// item_bind is checked again because the dialog outlives the click
								// and the field can change meanwhile.
								if (item_bind != null) {

									item_bind.UpdateDimensions(item.width, item.height);

									item_bind.Update();

								}

								UnbindDismiss();

								break;

							case 1:

								if (item_bind != null) {

									item_bind.UpdateDimensions(item_bind.GetDefaultWidth(), item_bind.GetDefaultHeight());

									item_bind.Update();

								}

								UnbindDismiss();

								break;

						}

						// Button 0 reaches only this line: the popup closes and item_bind is left
						// untouched.
						dialog.dismiss();

					}

				});

				// Runs however the popup closes, so the copy's replica state and the layout are
				// refreshed even when nothing was applied.
				dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						item.UpdateReplicaParent();

						requestLayout();

					}

				});

				dialog.setContentView(size);

				dialog.setAnimationStyle(R.style.PopupAnimation);
				// y = statusbar matches the height reduction above, so the bottom edge meets the
				// bottom of the layout.
				dialog.showAtLocation(Layout.this, Gravity.NO_GRAVITY, 0, statusbar);

			}

		}

	};

	private final PopupEntry popup_entry_layout_rotate_entry = new PopupEntry(R.string.popup_name_layout_rotate, R.drawable.ic_action_rotate_right) {

		@Override
		public void Click() {

			if (item_bind != null) {

				AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
				ad.setIcon(R.drawable.ic_action_rotate_right);

				// Rotation is previewed on this copy. Positive copies the copy's rotation to
				// item_bind, neutral sets item_bind's rotation to 0, and negative changes nothing.
				final Item item = new Item(item_bind, false);
				final ItemRotation rotation = new ItemRotation(Utilities.context);
				rotation.SetItem(item);

				ad.setTitle(R.string.edit_menu_page_layout_rotation_dialog_title);
				ad.setView(rotation);
				ad.setPositiveButton(R.string.edit_menu_page_layout_rotation_dialog_positive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (item_bind != null)
							item_bind.rotation = item.rotation;

						UnbindDismiss();

					}

				});
				ad.setNeutralButton(R.string.edit_menu_page_layout_rotation_dialog_neutral, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (item_bind != null)
							item_bind.rotation = 0.0f;

						UnbindDismiss();

					}

				});
				ad.setNegativeButton(R.string.edit_menu_page_layout_rotation_dialog_negative, null);
				// Not cancelable, so only the three buttons close the dialog and the dismiss
				// listener always follows one of them.
				ad.setCancelable(false);

				Dialog dialog = ad.create();

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

						item.UpdateReplicaParent();

						requestLayout();

					}

				});

				dialog.show();

			}

		}

	};

	/**
	 * Shared by every caption dialog, so Click() resets it each time; true keeps the item bound
	 * after the dialog closes.
	 */
	private boolean popup_entry_layout_caption_entry_no_dismiss = false;
	private final PopupEntry popup_entry_layout_caption_entry = new PopupEntry(R.string.popup_name_layout_caption, R.drawable.ic_action_labels) {

		@Override
		public void Click() {

			popup_entry_layout_caption_entry_no_dismiss = false;

			AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
			ad.setIcon(R.drawable.ic_action_labels);

			final String save_text = item_bind.name;
			// Starts as the current name, so closing without positive or neutral leaves the name
			// unchanged by the equals check below.
			final StringWrapper new_name = new StringWrapper(save_text);

			View dialog_view = Utilities.InflateLayout(R.layout.edit_rename);

			final EditText input = (EditText) dialog_view.findViewById(R.id.name);
			Button reset = (Button) dialog_view.findViewById(R.id.reset);
			Button clear = (Button) dialog_view.findViewById(R.id.clear);

			input.setText(save_text);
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

			ad.setTitle(R.string.edit_menu_page_appearance_name_dialog_title);
			ad.setView(dialog_view);
			ad.setPositiveButton(R.string.edit_menu_page_appearance_name_dialog_positive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					new_name.string = input.getText().toString();

				}

			});
			ad.setNeutralButton(R.string.edit_menu_page_appearance_name_dialog_neutral, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// null is a distinct result from "": clear only empties the field, while this
					// sets the name to null before ResolveName().
					new_name.string = null;

				}

			});
			ad.setNegativeButton(R.string.edit_menu_page_appearance_name_dialog_negative, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Cancelling keeps the item bound instead of unbinding on dismiss.
					popup_entry_layout_caption_entry_no_dismiss = true;

				}

			});

			Dialog dialog = ad.create();

			// AlertDialog runs a button's listener before dismissing, so new_name and the
			// no-dismiss flag are already set when this runs.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// A null result is always written, even if the name is already null. An equal
					// non-null result is skipped.
					if (item_bind != null && (new_name.string == null || !new_name.string.equals(item_bind.name))) {

						// name and name_s are both set to the new value before ResolveName().
						item_bind.name = item_bind.name_s = new_name.string;

						item_bind.ResolveName();

					}

					if (!popup_entry_layout_caption_entry_no_dismiss)
						UnbindDismiss();

				}

			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Back key or touch outside lands here instead of in a button listener, and is
					// treated like negative.
					popup_entry_layout_caption_entry_no_dismiss = true;

				}

			});

			dialog.show();

		}

	};

	private final PopupEntry popup_entry_layout_layer_back_entry = new PopupEntry(R.string.popup_name_layout_layer_back, R.drawable.ic_action_back) {

		@Override
		public void Click() {

			DismissPopup();
			// Going back from the layer list sets the layout list as the last view type before
			// reopening.
			popup_last_view_type = Layout.POPUP_ENTRIES_LAYOUT;
			ShowPopup();

		}

	};

	private final PopupEntry popup_entry_layout_layer_top_entry = new PopupEntry(R.string.popup_name_layout_layer_top, R.drawable.ic_action_layer_top) {

		@Override
		public void Click() {

			ReorderItem(item_bind, REORDER_TOP);

		}

	};

	private final PopupEntry popup_entry_layout_layer_up_entry = new PopupEntry(R.string.popup_name_layout_layer_up, R.drawable.ic_action_layer_up) {

		@Override
		public void Click() {

			ReorderItem(item_bind, REORDER_UP);

		}

	};

	private final PopupEntry popup_entry_layout_layer_down_entry = new PopupEntry(R.string.popup_name_layout_layer_down, R.drawable.ic_action_layer_down) {

		@Override
		public void Click() {

			ReorderItem(item_bind, REORDER_DOWN);

		}

	};

	private final PopupEntry popup_entry_layout_layer_bottom_entry = new PopupEntry(R.string.popup_name_layout_layer_bottom, R.drawable.ic_action_layer_bottom) {

		@Override
		public void Click() {

			ReorderItem(item_bind, REORDER_BOTTOM);

		}

	};

	/**
	 * The app list includes the app-info entry. The file list below is otherwise the same.
	 */
	private final PopupEntry[] popup_app_entries = new PopupEntry[] {popup_entry_copy, popup_entry_cut, popup_entry_delete, popup_entry_divider, popup_entry_info,
			popup_entry_layout, popup_entry_edit};

	private final PopupEntry[] popup_file_entries = new PopupEntry[] {popup_entry_copy, popup_entry_cut, popup_entry_delete, popup_entry_divider,
			popup_entry_layout, popup_entry_edit};

	private final PopupEntry[] popup_layout_entries = new PopupEntry[] {popup_entry_layout_back_entry, popup_entry_layout_size_entry,
			popup_entry_layout_rotate_entry, popup_entry_layout_layer, popup_entry_layout_caption_entry};

	private final PopupEntry[] popup_layout_layer_entries = new PopupEntry[] {popup_entry_layout_layer_back_entry, popup_entry_layout_layer_top_entry,
			popup_entry_layout_layer_up_entry, popup_entry_layout_layer_down_entry, popup_entry_layout_layer_bottom_entry};

	private Dialog edit_menu = null;
	private Item edit_menu_item = null;
	private boolean edit_menu_shown = false;
	boolean edit_save_discard_dialog = false;
	private EditTabEntry page_layout = null;
	private EditListEntry edit_menu_layout_category_layout = null;
	private EditListEntry edit_menu_layout_x = null;
	@SuppressWarnings("unused")
	private EditListEntry edit_menu_layout_y = null;
	@SuppressWarnings("unused")
	private EditListEntry edit_menu_layout_use_land_coordinates = null;
	@SuppressWarnings("unused")
	private EditListEntry edit_menu_layout_x_land = null;

}
