/*
 * Shows one folder's desktop as a ViewGroup holding a Workspace and a Quickbar, and keeps the
 * folder's .layout file in step with its items. LoadLayout runs a LoadingTask that resets state,
 * reads the file as binary or text, applies the general settings, queues parsed items and new file
 * items, then adds the queue and sets loaded_full, which SaveLayoutReal requires before it writes.
 * The loading and saving flags postpone whichever request arrives second. A bound item drives the
 * popup menus, dragging with edge scrolling, grid tile placement and the edit dialog. An INotify
 * watcher adds and removes file items as files change.
 */
package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("WeakerAccess")
public class Layout extends ViewGroup {

	/**
	 * Inserted between a folder path and a file name when a pasted file must not replace an
	 * existing one. PasteOperationItem repeats it until the name is free, so a.txt becomes "copy
	 * of a.txt", then "copy of copy of a.txt".
	 */
	static final String COPY_OF_FILE_PREFIX = "/copy of ";

	/**
	 * Name of the layout file kept inside each shown folder; LoadLayoutFile reads it and
	 * SaveLayoutReal writes it. Its leading dot makes CreateItemFromFile and GetFilesToAdd skip
	 * it, so the file never appears as an item itself.
	 */
	static final String FILE_LAYOUT = ".layout";
	static final String FILE_LAYOUT_TEMP = ".layout_temp";
	static final String FILE_ROOT = "/";

	/**
	 * States of the text parser in ParseLayout: NONE at a line start, COMMENT after a leading '#',
	 * VARIABLE while reading a key, PRE_VALUE after '=' until the first non-blank, and VALUE while
	 * reading the value. A newline always returns to NONE.
	 */
	private static final int LAYOUT_STATUS_NONE = 0;
	private static final int LAYOUT_STATUS_COMMENT = 1;
	private static final int LAYOUT_STATUS_VARIABLE = 2;
	private static final int LAYOUT_STATUS_PRE_VALUE = 3;
	private static final int LAYOUT_STATUS_VALUE = 4;

	/**
	 * Section kinds of the text format. ParseLayout handles only lines whose section matches the
	 * requested mode, so one pass reads the [general] lines and later passes read single [item]
	 * sections; NONE is handed to ProcessParsedLine to drop a line.
	 */
	private static final int LAYOUT_FILE_MODE_NONE = 0;
	private static final int LAYOUT_FILE_MODE_GENERAL = 1;
	private static final int LAYOUT_FILE_MODE_ITEM = 2;

	/**
	 * Key tables for the text format: each key maps to a Callable that parses the raw value into
	 * the Layout (general keys) or into the Item being built (item keys). The static blocks below
	 * fill them, and ProcessParsedLine ignores keys not found here.
	 */
	static HashMap<String, Callable> PARSE_GENERAL_MAP = new HashMap<String, Callable>();
	static HashMap<String, Callable> PARSE_ITEM_MAP = new HashMap<String, Callable>();

	/**
	 * Values of operation_mode for the one-item clipboard. PasteOperationItem treats CUT as COPY
	 * followed by deleting the source file or folder.
	 */
	static final int ITEM_OPERATION_NONE = 0;
	static final int ITEM_OPERATION_COPY = 1;
	static final int ITEM_OPERATION_CUT = 2;

	/**
	 * z_position value meaning topmost. ReorderItem reads it as the last index, and the item
	 * parser's fallback for z_position is this same -1.
	 */
	private static final int ITEM_Z_TOP = -1;

	/**
	 * Moves for ReorderItem, used by the layer popup entries: TOP and BOTTOM jump to an end of the
	 * z order, UP and DOWN swap with the neighbour one step away.
	 */
	private static final int REORDER_TOP = -2;
	private static final int REORDER_UP = -1;
	private static final int REORDER_DOWN = 1;
	private static final int REORDER_BOTTOM = 2;

	/**
	 * Popup entry sets chosen by ShowPopupEntries. popup_last_view_type remembers the last set, so
	 * reopening the popup after a drag shows the same one; -1 there means choose by item kind.
	 */
	private static final int POPUP_ENTRIES_APP = 0;
	private static final int POPUP_ENTRIES_FILE = 1;
	private static final int POPUP_ENTRIES_LAYOUT = 2;
	private static final int POPUP_ENTRIES_LAYOUT_LAYER = 3;

	public static final int LONG_PRESS_TIME = 400;
	/**
	 * Window in milliseconds within which a second home press counts as a double press; see
	 * HomeKey.
	 */
	private static final int HOME_DOUBLE_PRESS_TIME = 500;

	/**
	 * DEFAULT_BORDER_SPACE and the DEFAULT_IMS_DIST_* strings are the last fallbacks handed to
	 * GetUnitNumber, DEFAULT_BACKGROUND_COLOR and DEFAULT_OFFSET_* are parse fallbacks for their
	 * keys, and the DEFAULT_IMS_COLOR_* values seed the color fields; most other settings come
	 * from layout_default_* preferences instead.
	 */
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
	 * Distances written with a unit. GetUnitNumber turns them into pixels, while the *_s fields
	 * keep the text form so it can be saved unchanged.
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

	/**
	 * Size in pixels of each corner marker DrawGrid paints; DrawGrid shifts each marker back by 8
	 * so the 16 by 16 square is centred on the tile corner.
	 */
	static final int GRID_INDICATOR_WIDTH = 16;
	static final int GRID_INDICATOR_HEIGHT = 16;

	private static final int MOVING_INDICATOR_GAP_X = 8;
	private static final int MOVING_INDICATOR_GAP_Y = 8;
	private static final int MOVING_INDICATOR_INSIDE_GAP_X = 8;
	private static final int MOVING_INDICATOR_INSIDE_GAP_Y = 8;

	/**
	 * Mutable holder for a string. Anonymous listeners can only capture final locals, so the
	 * caption dialog's buttons write their result into string and its dismiss listener reads it
	 * back.
	 */
	public static class StringWrapper {

		String string = null;

		StringWrapper() {}

		StringWrapper(String s) {

			string = s;

		}

	}

	/**
	 * Launcher activity this view belongs to. Init takes Utilities.reference_hybridlauncher when
	 * none was passed and throws NoParentException if that is null too.
	 */
	HybridLauncher parent = null;
	/**
	 * Scrolling area for desktop items and the bar for pinned items; both are children of this
	 * view, and ReLayout places them side by side.
	 */
	Workspace workspace;

	Quickbar quickbar;

	/**
	 * Callback run once the first size change has set the view up; NotifyInited calls it at once
	 * when inited is already true. Only one waiting callback is kept.
	 */
	Callable notify_inited = null;
	boolean inited = false;

	/**
	 * Absolute path of the shown folder, set by SetPath; the .layout file, the background and
	 * relative item paths are resolved against it.
	 */
	String path = null;

	int width;
	int height;

	/**
	 * origin_x and origin_y give the desktop's top-left corner in workspace coordinates, and
	 * layout_width and layout_height its size; RecalcDesktop computes them from the items and
	 * ExpandDesktop grows them during edge scrolling. start_x and start_y are the scroll Resume
	 * restores when use_start_offsets is set.
	 */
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

	/**
	 * Edge scroll geometry: the item must come within dynamic_scroll_border_* of an edge to scroll
	 * along that axis, the smooth border is the wider zone that adds movement on the other axis,
	 * and the speed is the pixel step per unit of direction. InitDependantValues sets most of
	 * these from the view size.
	 */
	int dynamic_indicator_length;
	int dynamic_indicator_width;
	int dynamic_scroll_border_x;
	int dynamic_scroll_border_y;
	int dynamic_scroll_smooth_border_x;
	int dynamic_scroll_smooth_border_y;
	float dynamic_scroll_speed_x;
	float dynamic_scroll_speed_y;

	/**
	 * grid_width and grid_height hold tile counts when grid_relative is set and tile pixels
	 * otherwise; CreateDimensions turns them into grid_pixel_width and grid_pixel_height.
	 * quick_height and the quick item sizes are percentages when their relative flag is set and
	 * pixels otherwise, and CreateQuickBar derives the *_pixel_* values.
	 */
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
	/**
	 * locked stops the Create* methods from adding items. pseudo is true while no .layout file
	 * backs this view; SaveLayoutReal clears it after a successful write, and several callers skip
	 * saving while it is set.
	 */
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

	/**
	 * Set by ProcessLoadedItems at the end of a load and cleared by ResetVariables. SaveLayoutReal
	 * writes nothing while it is false, so a half-loaded desktop never overwrites the file.
	 */
	boolean loaded_full;

	float rotation = 0.0f;

	/**
	 * Item that the popup menu, dragging and edit actions work on; BindItem and UnbindItem manage
	 * it.
	 */
	Item item_bind;
	/**
	 * Clipboard item waiting for PasteOperationItem. Copy stores a new Item built from the bound
	 * one, cut stores the bound item itself.
	 */
	Item operation_item = null;

	/**
	 * The copy and cut entries set ITEM_OPERATION_COPY and ITEM_OPERATION_CUT.
	 */
	int operation_mode = ITEM_OPERATION_NONE;

	private int popup_gap_x;
	private int popup_gap_y;
	private int popup_last_view_type = -1;

	/**
	 * True while the item popup shows; the back and home keys close it before anything else.
	 */
	private boolean popup_menu;

	private PopupWindow popup = null;
	private AppdrawerView appdrawer = null;

	PopupWindow uni_popup = null;

	/**
	 * Source, destination and move flag of a file paste. They are fields because the overwrite
	 * dialogs' listeners run later, and the rename listener replaces of before CopyCut reads it.
	 */
	private File in = null;
	private File of = null;
	private boolean cut = false;

	/**
	 * Entry with no name or icon, which ShowPopupEntries draws as a divider row.
	 */
	private final PopupEntry popup_entry_divider = new PopupEntry();

	private final PopupEntry popup_entry_copy = new PopupEntry(R.string.popup_name_copy, R.drawable.ic_action_copy) {

		@Override
		public void Click() {

			// Copy gives the clipboard a separate Item built from the bound one, so the desktop
			// item itself stays untouched.
			operation_item = new Item(false, item_bind);
			// A file item's path is relative to this folder; paste may happen in another one.
			if (item_bind.IsFile()) operation_item.path = Utilities.UniquePath(item_bind.GetFile());
			operation_mode = Layout.ITEM_OPERATION_COPY;

			// The activity refreshes its menu now that the clipboard holds an item.
			parent.UpdateMenu();

			Utilities.Toast(R.string.item_operation_copy);

			// UnbindDismiss without delete closes the popup and keeps the item on the desktop.
			UnbindDismiss();

			SaveLayout();

		}

	};

	private final PopupEntry popup_entry_cut = new PopupEntry(R.string.popup_name_cut, R.drawable.ic_action_cut) {

		@Override
		public void Click() {

			// Cut puts the bound item object itself on the clipboard, not a copy.
			operation_item = item_bind;
			if (item_bind.IsFile()) operation_item.path = Utilities.UniquePath(item_bind.GetFile());
			operation_mode = Layout.ITEM_OPERATION_CUT;

			parent.UpdateMenu();

			Utilities.Toast(R.string.item_operation_cut);

			// UnbindDismiss(true) removes the item from this layout through DeleteItem; the object
			// lives on in operation_item until it is pasted or the clipboard is cancelled.
			UnbindDismiss(true);

			SaveLayout();

		}

	};

	private final PopupEntry popup_entry_delete = new PopupEntry(R.string.popup_name_delete, R.drawable.trash) {

		@Override
		public void Click() {

			// With the general_ask_delete preference set the user confirms first; otherwise the
			// item goes at once, together with its file or folder if it is a file item.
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

				// Only file items get the neutral button, which removes the desktop item but keeps
				// the file on disk.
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

			// The popup is rebuilt with the layout entries; DismissPopup clears popup first,
			// because ShowPopup does nothing while a popup exists.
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

			// Only items with a package name open the app details; for any other item the click
			// does nothing and the popup stays.
			String package_name = item_bind.GetPackageName();

			if (package_name != null) {

				// The application details settings action is used from Gingerbread on; older
				// systems get the settings app's InstalledAppDetails activity by class name, with
				// the package under both extra names.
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

			// The full edit dialog opens and the popup closes with the item unbound; ItemEditMenu
			// keeps its own reference in edit_menu_item.
			ItemEditMenu(item_bind);

			UnbindDismiss();

		}

	};

	private final PopupEntry popup_entry_layout_back_entry = new PopupEntry(R.string.popup_name_layout_back, R.drawable.ic_action_back) {

		@Override
		public void Click() {

			// Back to the first set: -1 makes ShowPopup choose the file or app entries again from
			// the item kind.
			DismissPopup();
			popup_last_view_type = -1;
			ShowPopup();

		}

	};

	private final PopupEntry popup_entry_layout_size_entry = new PopupEntry(R.string.popup_name_layout_size, R.drawable.ic_action_full_screen) {

		@Override
		public void Click() {

			if (item_bind != null) {

				// The size popup starts just under the status bar plus 2dp and fills the rest of
				// the view's height; a 1920 pixel view with a 70 pixel offset gives a 1850 pixel
				// popup.
				int statusbar = Utilities.GetStatusbarHeight() + Utilities.DpToPx(2.0f);

				int available_height = height - statusbar;

				PopupWindow dialog = new PopupWindow(Utilities.context);
				dialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				dialog.setHeight(available_height);

				dialog.setTouchable(true);
				dialog.setFocusable(true);
				dialog.setOutsideTouchable(false);

				// The dialog edits this copy; item_bind changes only when NEUTRAL or POSITIVE
				// applies it.
				final Item item = new Item(item_bind, false);

				final ItemSize size = new ItemSize(Utilities.context);
				size.SetItem(item);

				size.SetTitle(R.string.edit_menu_page_layout_size_dialog_title);
				size.SetButtonText(ItemSize.NEGATIVE, R.string.edit_menu_page_layout_size_dialog_negative);
				size.SetButtonText(ItemSize.NEUTRAL, R.string.edit_menu_page_layout_size_dialog_neutral);
				size.SetButtonText(ItemSize.POSITIVE, R.string.edit_menu_page_layout_size_dialog_positive);

				size.SetCallback(new Callable() {

					@Override
					void Call(int button) {

						// NEUTRAL resets the size, POSITIVE applies the edited one
						switch (button) {

							case ItemSize.POSITIVE:

								if (item_bind != null) {

									// Applies the size edited on the copy to the real item.
									item_bind.UpdateDimensions(item.width, item.height);

									item_bind.Update();

								}

								UnbindDismiss();

								break;

							case ItemSize.NEUTRAL:

								if (item_bind != null) {

									item_bind.UpdateDimensions(item_bind.GetDefaultWidth(), item_bind.GetDefaultHeight());

									item_bind.Update();

								}

								UnbindDismiss();

								break;

						}

						// NEGATIVE reaches only this line: the popup closes and item_bind is left
						// untouched.
						dialog.dismiss();

					}

				});

				dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						// Whatever closed the popup, the copy's UpdateReplicaParent runs and a new
						// layout pass is requested.
						item.UpdateReplicaParent();

						requestLayout();

					}

				});

				dialog.setContentView(size);

				dialog.setAnimationStyle(R.style.PopupAnimation);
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

				// As with the size, the rotation dialog edits a copy: POSITIVE copies its rotation
				// to item_bind, NEUTRAL sets 0, and NEGATIVE leaves the item as it was.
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
				// Not cancelable, so the dialog closes only through a button.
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

	private boolean popup_entry_layout_caption_entry_no_dismiss = false;
	private final PopupEntry popup_entry_layout_caption_entry = new PopupEntry(R.string.popup_name_layout_caption, R.drawable.ic_action_labels) {

		@Override
		public void Click() {

			// Reset on each open; NEGATIVE and cancelling set it so the dismiss listener keeps the
			// popup and the binding.
			popup_entry_layout_caption_entry_no_dismiss = false;

			AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
			ad.setIcon(R.drawable.ic_action_labels);

			final String save_text = item_bind.name;
			// new_name starts as the current name, so closing with NEGATIVE or by cancelling
			// leaves a value the dismiss listener sees as unchanged, as long as the name is not
			// null.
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

					// POSITIVE stores the edited text; an empty field stores an empty name, not
					// null.
					new_name.string = input.getText().toString();

				}

			});
			ad.setNeutralButton(R.string.edit_menu_page_appearance_name_dialog_neutral, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// NEUTRAL stores null, which the dismiss listener writes to the item before
					// ResolveName runs.
					new_name.string = null;

				}

			});
			ad.setNegativeButton(R.string.edit_menu_page_appearance_name_dialog_negative, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					popup_entry_layout_caption_entry_no_dismiss = true;

				}

			});

			Dialog dialog = ad.create();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					if (item_bind != null && (new_name.string == null || !new_name.string.equals(item_bind.name))) {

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
			// Back from the layer entries returns to the layout entries, not to the first set.
			popup_last_view_type = Layout.POPUP_ENTRIES_LAYOUT;
			ShowPopup();

		}

	};

	private final PopupEntry popup_entry_layout_layer_top_entry = new PopupEntry(R.string.popup_name_layout_layer_top, R.drawable.ic_action_layer_top) {

		@Override
		public void Click() {

			// Layer entries reorder without closing the popup, so several steps can be taken in a
			// row; ReorderItem saves each step unless pseudo is set.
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
	 * Entry sets per popup kind, in row order. The file set lacks the app info entry that the app
	 * set has.
	 */
	private final PopupEntry[] popup_app_entries = new PopupEntry[] {popup_entry_copy, popup_entry_cut, popup_entry_delete, popup_entry_divider, popup_entry_info,
			popup_entry_layout, popup_entry_edit};

	private final PopupEntry[] popup_file_entries = new PopupEntry[] {popup_entry_copy, popup_entry_cut, popup_entry_delete, popup_entry_divider,
			popup_entry_layout, popup_entry_edit};

	private final PopupEntry[] popup_layout_entries = new PopupEntry[] {popup_entry_layout_back_entry, popup_entry_layout_size_entry,
			popup_entry_layout_rotate_entry, popup_entry_layout_layer, popup_entry_layout_caption_entry};

	private final PopupEntry[] popup_layout_layer_entries = new PopupEntry[] {popup_entry_layout_layer_back_entry, popup_entry_layout_layer_top_entry,
			popup_entry_layout_layer_up_entry, popup_entry_layout_layer_down_entry, popup_entry_layout_layer_bottom_entry};

	/**
	 * State of the full edit dialog: edit_menu is the dialog, edit_menu_item the item it edits,
	 * edit_menu_shown lets HomeKey route to the save prompt, and edit_save_discard_dialog keeps
	 * that prompt from opening twice.
	 */
	private Dialog edit_menu = null;
	private Item edit_menu_item = null;
	private boolean edit_menu_shown = false;
	boolean edit_save_discard_dialog = false;
	/**
	 * Tab pages and their rows. CreateEditListEntries builds them once per Layout, UpdateEditTabs
	 * loads an item's values into them, and SaveEditMenuEdits writes them back.
	 */
	private EditTabEntry page_layout = null;
	private EditListEntry edit_menu_layout_category_layout = null;
	private EditListEntry edit_menu_layout_x = null;
	@SuppressWarnings("unused")
	private EditListEntry edit_menu_layout_y = null;
	@SuppressWarnings("unused")
	private EditListEntry edit_menu_layout_use_land_coordinates = null;
	@SuppressWarnings("unused")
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
	 * Maps a tab index, also used as the tab's string id, to its page, for SetEditTab.
	 */
	private HashMap<Integer, EditTabEntry> edit_tab_page_map = null;

	private List<EditTabEntry> edit_entries = Collections.synchronizedList(new ArrayList<EditTabEntry>());

	private Drawable empty_drawable = new BitmapDrawable();
	
	/**
	 * Distance a finger must move before a press turns into a drag. The text comes from the
	 * appearance_touch_slop preference, and ResetVariables converts it, using 4mm when that yields
	 * 0 or less.
	 */
	String touch_slop_s = "4mm";
	int touch_slop = 0;
	
	/**
	 * Nine-patch edge markers shown during edge scrolling; InitDependantValues loads them and
	 * DrawDynamicIndicators sizes each by the scroll direction.
	 */
	NinePatchDrawable dynamic_indicator_top = null;
	NinePatchDrawable dynamic_indicator_bottom = null;
	NinePatchDrawable dynamic_indicator_left = null;
	NinePatchDrawable dynamic_indicator_right = null;		
	Rect dynamic_indicator_top_bounds = new Rect();
	Rect dynamic_indicator_bottom_bounds = new Rect();
	Rect dynamic_indicator_left_bounds = new Rect();
	Rect dynamic_indicator_right_bounds = new Rect();
	
	/**
	 * home_once is set by the first home press and cleared by the second or by the delayed check
	 * in HomeKey. swap is true when the view's orientation is the opposite of the default set in
	 * preferences; grid and quickbar code then exchange the axes.
	 */
	boolean home_once = false;
	boolean swap = false;
	
	/**
	 * Per-folder command for a single home press; HomeKeyOnce runs it in place of the
	 * general_home_once preference.
	 */
	String home = null;

	/**
	 * background_s is the value as written in the layout file and background the resolved path
	 * that InitBackground decodes. background_parallax scales how far the visible part of the
	 * image moves with scrolling; a negative value shows the whole image.
	 */
	String background = null;
	String background_s = null;
	float background_parallax = 1.f;
	
	int background_color = 0;

	/**
	 * Source rectangle within background_image picked by UpdateWallpaperParallax, and the target
	 * rectangle over the whole view set in InitDependantValues.
	 */
	private Rect background_image_intrinsics = new Rect(0,0,1,1); 
	private Rect background_image_bounds = new Rect(0,0,0,0);
	private Bitmap background_image = null;
	
	/**
	 * Directory watcher and its callback, set up by RegisterINotify and stopped in finalize.
	 */
	private INotify inotify = null;
	private Callable inotify_call = null;

	/**
	 * A file this view creates itself. The watcher skips the next create event for it once, so
	 * only the code that made the file adds its item.
	 */
	private File dont_inotify_file = null;
		
	boolean separate_coordinates = false;
	/**
	 * One-shot position for DialogAddItem: when set, the next created item is centred on
	 * add_item_position_x and add_item_position_y, and each callback clears the flag after use.
	 */
	boolean use_add_item_position = false;
	int add_item_position_x = 0;
	int add_item_position_y = 0;

	/**
	 * wallpaper_parallax turns on moving the system wallpaper with the scroll; the offsets are the
	 * last values sent, and the suggested factors damp the movement on small desktops in
	 * ClampParallax.
	 */
	boolean wallpaper_parallax = true;
	float wallpaper_parallax_offset_x = 0.f;
	float wallpaper_parallax_offset_y = 0.f;
	float wallpaper_parallax_suggested_factor_x = 0.5f;
	float wallpaper_parallax_suggested_factor_y = 0.5f;

	/**
	 * Guards against overlapping file access: loading spans LoadLayout to onPostExecute, saving
	 * spans SaveLayoutReal. A request that arrives meanwhile sets its notify_* flag and runs when
	 * the current operation ends.
	 */
	private boolean notify_load = false;
	private boolean loading = false;
	private boolean notify_save = false;
	private boolean saving = false;

	int item_relative_down_x = 0;
	int item_relative_down_y = 0;
	
	/**
	 * Extra margin, as text and in pixels, that RecalcDesktop adds around items when the grid is
	 * off.
	 */
	String border_space_s = null;
	int border_space = 0;
	
	/**
	 * Occupied grid tiles: tile row mapped to the set of used columns. CreateGridTileUsedMap
	 * rebuilds it from item middles, and each tile GetNextFreeGridTilesInRect hands out is added,
	 * so later searches skip it. Access synchronizes on the map.
	 */
	HashMap<Integer,HashSet<Integer>> grid_used_map = new HashMap<Integer,HashSet<Integer>>();	
	Drawable grid_indicator = null;
	Rect edge_bounds = new Rect();
	
	/**
	 * Settings of the free-placement guides (IMS) drawn when the grid is off: snap and line
	 * distances as text and pixels, guide tile counts as stored (_s) and as computed by
	 * CreateDimensions, the colors, and tile sizes with their halves.
	 */
	boolean ims = true;
	boolean ims_ignore_quickbar = true;
	String ims_dist_snap_s = null;
	String ims_dist_show_line_s = null;
	String ims_dist_fade_line_s = null;
	int ims_dist_snap = 10;
	int ims_dist_show_line = 800;
	int ims_dist_fade_line = 600;
	boolean ims_grid = true;
	int ims_grid_tiles_x_s = 0;
	int ims_grid_tiles_y_s = 0;
	int ims_grid_tiles_x = 0;
	int ims_grid_tiles_y = 0;
	android.graphics.Paint ims_paint = new android.graphics.Paint();
	int ims_color_indicator_position = DEFAULT_IMS_COLOR_INDICATOR_POSITION;
	int ims_color_indicator_snapped = DEFAULT_IMS_COLOR_INDICATOR_SNAPPED;
	int ims_color_indicator_primary = DEFAULT_IMS_COLOR_INDICATOR_PRIMARY;
	int ims_color_indicator_grid = DEFAULT_IMS_COLOR_INDICATOR_GRID;
	int ims_tile_pw = 0;
	int ims_tile_ph = 0;
	int ims_tile_pw_h = 0;
	int ims_tile_ph_h = 0;
	
	/**
	 * Item size as stored; 0 or less means automatic. CreateDimensions then derives item_width and
	 * item_height, while these _s values are what gets saved.
	 */
	int item_width_s = 0;
	int item_height_s = 0;

	/**
	 * All items of this desktop, workspace and quickbar alike. The list is synchronized and loops
	 * over it hold its lock; ResetVariables replaces it with a new list.
	 */
	List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
	/**
	 * Non-null only during a load: EnqueueProcessItem collects parsed and file items here,
	 * onPostExecute adds them in z order, and End clears it.
	 */
	List<Item> item_loading_queue = null;

	/**
	 * Last seen configuration orientation, -1 until the first change arrives.
	 */
	private int old_orientation = -1;
	
	/**
	 * Current edge scroll direction per axis, from -1 to 1, and the clamped item edges it was
	 * computed from; DrawDynamicIndicators reads both.
	 */
	float dynamic_direction_x = 0;
	float dynamic_direction_y = 0;
	
	int dynamic_item_left = 0;
	int dynamic_item_top = 0;
	int dynamic_item_right = 0;
	int dynamic_item_bottom = 0;

	/**
	 * Item middle at the last touch event, used to end a drag at the same spot when the item is
	 * unbound.
	 */
	int dragging_item_middle_x = 0;
	int dragging_item_middle_y = 0;
	
	/**
	 * Timer for the edge scroll delay. dynamic_timer_task is the pending task, and
	 * dynamic_permitted becomes true once the delay has passed while the item stayed near an edge.
	 */
	private Timer dynamic_timer = new Timer();
	private TimerTask dynamic_timer_task = null;
	boolean dynamic_permitted = false;

	/**
	 * dragging_last_hit is the DragListener under the finger at the last move, for enter and leave
	 * calls; drag_relative_* is the grab point's offset from the item middle; dragging_old_*
	 * record where the item was, so a refused drop can put it back.
	 */
	DragListener dragging_last_hit = null;
	boolean is_dragging = false;
	Rect w_hit = new Rect();
	Rect q_hit = new Rect();
	int drag_relative_x = 0;
	int drag_relative_y = 0;

	ViewGroup dragging_old_parent = null;
	int dragging_old_x = 0;
	int dragging_old_y = 0;

	/**
	 * A dragged widget's size in grid tiles, computed when its drag starts; 0 for other items.
	 */
	int dragging_multiple_next_grid_width = 0;
	int dragging_multiple_next_grid_height = 0;

	/**
	 * Set when a drag places a new item; StopDragging then creates its portrait coordinates.
	 */
	boolean initial_item_drag = false;
	
	/**
	 * Guide lines drawn by DrawIMS; onTouchEvent empties the list at each event.
	 */
	final ArrayList<Line> ims_lines = new ArrayList<Line>();
	
	/**
	 * Optional parent that hosts the appdrawer and, when set, takes over drawing the background.
	 */
	LayoutContainer container = null;

	static
	{
		// Handlers for [general] keys. Most pass a layout_default_* preference as the fallback, so
		// a missing or unparsable value takes the user's default; "active" falls back to true and
		// "background_color" to DEFAULT_BACKGROUND_COLOR.
		PARSE_GENERAL_MAP.put("locked", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.locked=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_locked"));
			}
		});
		PARSE_GENERAL_MAP.put("active", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.active=Utilities.ParseBool(value,true);
			}
		});
		PARSE_GENERAL_MAP.put("updating", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.updating=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_updating"));
			}
		});
		PARSE_GENERAL_MAP.put("home", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.home=Utilities.ParseString(value);
			}
		});
		PARSE_GENERAL_MAP.put("background_color", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.background_color=Utilities.ParseInteger(value,DEFAULT_BACKGROUND_COLOR);
			}
		});
		// The raw value is kept for saving and resolved with QueryPath for use; InitBackground
		// decodes the resolved form.
		PARSE_GENERAL_MAP.put("background", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.background_s=Utilities.ParseString(value);
				l.background=Utilities.QueryPath(l,l.background_s);
			}
		});
		PARSE_GENERAL_MAP.put("background_parallax", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.background_parallax=Utilities.GetFloat(value,Utilities.ReadPreference(Float.class,"layout_default_background_parallax"));
			}
		});
		// The saved scroll is held by the workspace as a temporary value; onPostExecute applies it
		// with ApplyTemporaryScroll once the items have sized the desktop.
		PARSE_GENERAL_MAP.put("offset_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.workspace.SetTemporaryScrollX(Utilities.ParseInteger(value,DEFAULT_OFFSET_X));
			}
		});
		PARSE_GENERAL_MAP.put("offset_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.workspace.SetTemporaryScrollY(Utilities.ParseInteger(value,DEFAULT_OFFSET_Y));
			}
		});
		PARSE_GENERAL_MAP.put("use_start_offsets", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.use_start_offsets=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_use_start_offsets"));
			}
		});
		PARSE_GENERAL_MAP.put("start_offset_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.start_x=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_start_offset_x"));
			}
		});
		PARSE_GENERAL_MAP.put("start_offset_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.start_y=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_start_offset_y"));
			}
		});
		PARSE_GENERAL_MAP.put("border_space", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// The raw text is kept in border_space_s and only the converted number goes into
				// border_space. GetUnitNumber gets the preference default and then
				// DEFAULT_BORDER_SPACE as a last fallback.
				l.border_space_s=Utilities.ParseString(value);				
				l.border_space=Utilities.GetUnitNumber(l.border_space_s, Utilities.ReadPreference(String.class,"layout_default_border_space"),DEFAULT_BORDER_SPACE);
			}
		});
		PARSE_GENERAL_MAP.put("grid", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i) 
			{
				l.grid=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_grid"));
			}
		});
		PARSE_GENERAL_MAP.put("grid_relative", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.grid_relative=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_grid_relative"));
			}
		});
		PARSE_GENERAL_MAP.put("grid_width", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.grid_width=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_grid_width"));
			}
		});
		PARSE_GENERAL_MAP.put("grid_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.grid_height=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_grid_height"));
			}
		});
		PARSE_GENERAL_MAP.put("ims", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_ims"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_ignore_quickbar", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_ignore_quickbar=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_ims_ignore_quickbar"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_dist_snap", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Same pattern as border_space: the raw string is kept and the number derived from
				// it with preference then constant fallbacks, the DEFAULT_IMS_DIST_* values for the
				// three distances.
				l.ims_dist_snap_s=Utilities.ParseString(value);
				l.ims_dist_snap=Utilities.GetUnitNumber(l.ims_dist_snap_s, Utilities.ReadPreference(String.class,"layout_default_ims_dist_snap"),DEFAULT_IMS_DIST_SNAP);
			}
		});
		PARSE_GENERAL_MAP.put("ims_dist_show_line", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_dist_show_line_s=Utilities.ParseString(value);
				l.ims_dist_show_line=Utilities.GetUnitNumber(l.ims_dist_show_line_s, Utilities.ReadPreference(String.class,"layout_default_ims_dist_show_line"),DEFAULT_IMS_DIST_SHOW_LINE);
			}
		});
		PARSE_GENERAL_MAP.put("ims_dist_fade_line", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_dist_fade_line_s=Utilities.ParseString(value);
				l.ims_dist_fade_line=Utilities.GetUnitNumber(l.ims_dist_fade_line_s, Utilities.ReadPreference(String.class,"layout_default_ims_dist_fade_line"),DEFAULT_IMS_DIST_FADE_LINE);				
			}
		});
		PARSE_GENERAL_MAP.put("ims_grid", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_grid=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_ims_grid"));
			}
		});
		// Only the stored count is set here; CreateDimensions computes ims_grid_tiles_x from it
		// and replaces 0 or less by a count derived from the width.
		PARSE_GENERAL_MAP.put("ims_grid_tiles_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_grid_tiles_x_s=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_ims_grid_tiles_x"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_grid_tiles_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
				{l.ims_grid_tiles_y_s=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_ims_grid_tiles_y"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_position", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_position=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_position"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_snapped", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_snapped=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_snapped"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_primary", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_primary=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_primary"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_grid", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_grid=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_grid"));
			}
		});
		PARSE_GENERAL_MAP.put("separate_coordinates", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.separate_coordinates=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_separate_coordinates"));
			}
		});
		// Sets both the stored and the effective width; CreateDimensions replaces the effective
		// one when the stored value is 0 or less.
		PARSE_GENERAL_MAP.put("item_width", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_width_s=l.item_width=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_width"));
			}
		});
		PARSE_GENERAL_MAP.put("item_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_height_s=l.item_height=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_height"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_size", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_size=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_name_size"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_color", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_color=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_name_color"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow_color", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow_color=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_name_shadow_color"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_item_name_shadow"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow_offset_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow_offset_x=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_name_shadow_offset_x"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow_offset_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow_offset_y=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_item_name_shadow_offset_y"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_truncate", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_truncate=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_item_name_truncate"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_show", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_show=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_item_name_show"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_rotate", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_rotate=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_item_name_rotate"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_bar", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_bar=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_quick_bar"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_relative", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_relative=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_quick_relative"));
			}
		});
		// A percentage of the view when quick_relative is set, pixels otherwise; a negative value
		// makes CreateQuickBar pick a default height.
		PARSE_GENERAL_MAP.put("quick_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_height=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_quick_height"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_slots", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_slots=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_quick_slots"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_item_relative", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_item_relative=Utilities.ParseBool(value,Utilities.ReadPreference(Boolean.class,"layout_default_quick_item_relative"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_item_width", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_item_width=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_quick_item_width"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_item_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_item_height=Utilities.ParseInteger(value,Utilities.ReadPreference(Integer.class,"layout_default_quick_item_height"));
			}
		});
	}
	//Item attributes parse
	static
	{
		PARSE_ITEM_MAP.put("x", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// A missing value, null when nothing follows '=', sets recalc_x, and
				// EnqueueProcessItem then puts the item on a free tile unless it sits in the quick
				// bar.
				i.x_portrait=Utilities.ParseInteger(value,Item.DEFAULT_X);
				i.recalc_x=(value==null);
			}
			
		});
		PARSE_ITEM_MAP.put("y", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.y_portrait=Utilities.ParseInteger(value,Item.DEFAULT_Y);
				i.recalc_y=(value==null);
			}
			
		});
		PARSE_ITEM_MAP.put("x_land", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Landscape coordinates are optional: a missing value leaves null, meaning the
				// item has none, and a value that does not parse takes ParseInteger's fallback of
				// -1.
				i.x_landscape=(value==null)?null:Integer.valueOf(Utilities.ParseInteger(value,-1));
			}
			
		});
		PARSE_ITEM_MAP.put("y_land", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.y_landscape=(value==null)?null:Integer.valueOf(Utilities.ParseInteger(value,-1));
			}
			
		});
		PARSE_ITEM_MAP.put("width", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Item.DEFAULT_WIDTH is the fallback here; EnqueueProcessItem later replaces any
				// negative width by GetDefaultWidth.
				i.width=Utilities.ParseInteger(value,Item.DEFAULT_WIDTH);				
			}
			
		});
		PARSE_ITEM_MAP.put("height", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.height=Utilities.ParseInteger(value,Item.DEFAULT_HEIGHT);				
			}
			
		});
		PARSE_ITEM_MAP.put("rotation", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.rotation=Utilities.GetFloat(value,Item.DEFAULT_ROTATION);				
			}
			
		});
		PARSE_ITEM_MAP.put("z_position", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Fallback -1, the value of ITEM_Z_TOP; ProcessItemLoadingQueue sorts by z and
				// renumbers afterwards.
				i.z_position=Utilities.ParseInteger(value,-1);				
			}
			
		});
		PARSE_ITEM_MAP.put("width_saved", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.width_saved=Utilities.ParseInteger(value,Item.DEFAULT_WIDTH_SAVED);				
			}
			
		});
		PARSE_ITEM_MAP.put("height_saved", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.height_saved=Utilities.ParseInteger(value,Item.DEFAULT_HEIGHT_SAVED);				
			}
			
		});
		PARSE_ITEM_MAP.put("quick_bar", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.quick_bar=Utilities.ParseBool(value,true);				
			}
			
		});
		PARSE_ITEM_MAP.put("quick_slot", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.quick_slot=Utilities.ParseInteger(value,Item.DEFAULT_QUICK_SLOT);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_size", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Read from the key text_size, which is also the key SaveLayoutReal writes for
				// text_height.
				i.text_height=Utilities.ParseInteger(value,Item.DEFAULT_NAME_SIZE);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_color", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.name_color=Utilities.ParseInteger(value,Item.DEFAULT_NAME_COLOR);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_shadow", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.text_shadow=Utilities.ParseBool(value,true);
			}
			
		});
		PARSE_ITEM_MAP.put("text_shadow_offset_x", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.shadow_offset_x=Utilities.ParseInteger(value,Item.DEFAULT_NAME_SHADOW_OFFSET_X);				
			}
		});
		PARSE_ITEM_MAP.put("text_shadow_offset_y", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.shadow_offset_y=Utilities.ParseInteger(value,Item.DEFAULT_NAME_SHADOW_OFFSET_Y);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_shadow_color", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.shadow_color=Utilities.ParseInteger(value,Item.DEFAULT_NAME_SHADOW_COLOR);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_truncate", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.text_truncate=Utilities.ParseBool(value,true);
			}
			
		});
		PARSE_ITEM_MAP.put("text_show", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.text_show=Utilities.ParseBool(value,true);
			}
			
		});
		PARSE_ITEM_MAP.put("text_rotate", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.text_rotate=Utilities.ParseBool(value,true);
			}
			
		});
		PARSE_ITEM_MAP.put("name", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Only name_s, the stored name, is set here.
				i.name_s=Utilities.ParseString(value);
			}
		});
		PARSE_ITEM_MAP.put("icon", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// icon_path and its stored copy start out equal, as do path and path_s below.
				i.icon_path=i.icon_path_s=Utilities.ParseString(value);
			}
			
		});
		PARSE_ITEM_MAP.put("type", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.type=Utilities.ParseString(value);
			}
			
		});
		PARSE_ITEM_MAP.put("path", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.path=i.path_s=Utilities.ParseString(value);
			}
			
		});
		PARSE_ITEM_MAP.put("widget_id", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// A missing widget id falls back to 0.
				i.widget_id=Utilities.ParseInteger(value,0);
			}
			
		});
	}
	
	/**
	 * Choices of the icon picker in dialog order. The click handler matches entries by identity,
	 * so reordering this array changes only the display.
	 */
	private static final ImageStringEntry[] edit_menu_appearance_icon_entries=new ImageStringEntry[]
    		{
    			Utilities.dialog_choose_default,
    			Utilities.dialog_choose_app,
    			Utilities.dialog_choose_action,
    			Utilities.dialog_choose_contact_view,
    			Utilities.dialog_choose_image,
    			Utilities.dialog_choose_file,
    			Utilities.dialog_choose_activity
    			
    		};
	
	/**
	 * Choices for an item's target path; the contacts entry opens a second dialog.
	 */
	private static final ImageStringEntry[] edit_menu_general_path_entries=new ImageStringEntry[]
    		{
    			Utilities.dialog_choose_app,
    			Utilities.dialog_choose_action,
    			Utilities.dialog_choose_activity,
    			Utilities.dialog_choose_submenu_contacts
    		};
	
	/**
	 * Choices of DialogAddItem's first dialog; the filesystem and contacts entries open a second
	 * dialog.
	 */
	private static final ImageStringEntry[] add_to_desktop_entries=new ImageStringEntry[]
    		{
    			Utilities.dialog_choose_app,
    			Utilities.dialog_choose_widget,
    			Utilities.dialog_choose_action,
    			Utilities.dialog_choose_submenu_filesystem,
    			Utilities.dialog_choose_submenu_contacts,
    			Utilities.dialog_choose_activity
    		};

	/**
	 * Thrown by Init when no HybridLauncher instance can serve as parent.
	 */
	public static class NoParentException extends Exception{
		public NoParentException() {
			super();
		}
		public NoParentException(String e) {
			super(e);
		}
	}

	/**
	 * Every constructor runs Init, which needs a HybridLauncher either passed in or found through
	 * Utilities.
	 */
	Layout() throws NoParentException {
		super(Utilities.context);
		Init();
	}
	Layout(Context c) throws NoParentException {
		super(c);
		Init();
	}
	Layout(Context c, AttributeSet attr) throws NoParentException {
		super(c, attr);
		Init();
	}
	Layout(Context c, AttributeSet attr, int defStyle) throws NoParentException {
		super(c, attr, defStyle);
		Init();
	}
	Layout(HybridLauncher parent) throws NoParentException {
		super(Utilities.context);
		this.parent = parent;
		Init();
	}
	
	/**
	 * Builds the fixed parts: resolves the parent, inflates the workspace, creates the quickbar,
	 * sets up the guide paint, grid marker and edit rows; ResetVariables then adds both children
	 * and loads the preference defaults.
	 */
	void Init() throws NoParentException {
		if (parent == null) {
			if (Utilities.reference_hybridlauncher == null) throw new NoParentException("No running instance of HybridLauncher could be resolved as parent!");
			parent = Utilities.reference_hybridlauncher;
		}
		
		workspace = (Workspace) Utilities.InflateLayout(R.layout.workspace);
		workspace.SetParent(this);
		quickbar = new Quickbar(this);
		
		setBackgroundColor(0);
		// ViewGroups skip onDraw unless this flag is cleared, and onDraw paints the background,
		// grid markers, guides and edge indicators.
		setWillNotDraw(false);
		
		// The popup keeps 2mm from the item and the screen edges; each edge scroll step moves
		// 0.7mm, converted to pixels, per unit of direction.
		popup_gap_x =
		popup_gap_y = Utilities.MMToPixels(2f, 20);
		dynamic_scroll_speed_x =
		dynamic_scroll_speed_y = Utilities.MMToPixels(0.7f, 1);
		
		ims_paint.setAntiAlias(true);
		ims_paint.setStrokeWidth(1);
		ims_paint.setStyle(Paint.Style.FILL);
		
		grid_indicator = Utilities.res.getDrawable(R.drawable.grid_indicator);
		
		CreateEditListEntries();
		ResetVariables();
	}

	/**
	 * Values that depend on the view size, recomputed in onSizeChanged. The smooth border is 35%
	 * of the smaller side: for 1080 by 1920 that is min(378, 672) = 378 pixels, and an edge
	 * indicator is at most twice that, 756 pixels.
	 */
	void InitDependantValues() {
		dynamic_scroll_border_x =
		dynamic_scroll_border_y = Utilities.MMToPixels(3f, 20);
		dynamic_scroll_smooth_border_x =
		dynamic_scroll_smooth_border_y = (int)Math.min(width * 0.35, height * 0.35);
		dynamic_indicator_width = Utilities.MMToPixels(0.75f, 4);
		dynamic_indicator_length = dynamic_scroll_smooth_border_x * 2;
		dynamic_indicator_left   = (NinePatchDrawable) Utilities.res.getDrawable(R.drawable.dynamic_indicator_left);
		dynamic_indicator_right  = (NinePatchDrawable) Utilities.res.getDrawable(R.drawable.dynamic_indicator_right);
		dynamic_indicator_top    = (NinePatchDrawable) Utilities.res.getDrawable(R.drawable.dynamic_indicator_top);
		dynamic_indicator_bottom = (NinePatchDrawable) Utilities.res.getDrawable(R.drawable.dynamic_indicator_bottom);
		
		// The background always covers the whole view; only its source rectangle moves.
		background_image_bounds.set(0, 0, width, height);
	}
	
	/**
	 * Returns the view to a blank desktop before a load: closes the popup, rebuilds the child list
	 * with only workspace and quickbar, clears drag and scroll state, reloads every setting from
	 * the layout_default_* preferences, unloads all items and starts a new list.
	 * LoadingTask.onPreExecute calls it under the items lock.
	 */
	void ResetVariables() {
		DismissPopup();
		removeAllViews();
		workspace.removeAllViews();
		quickbar.removeAllViews();
		addView(workspace);
		addView(quickbar);

		dont_inotify_file = null;
		
		// Keeps the activity's lock menu in line with the default lock state.
		locked = Utilities.ReadPreference(Boolean.class, "layout_default_locked");
		parent.UpdateMenuLock(locked);
		active = true;
		loaded_full = false;
		pseudo = true;
		dragging_last_hit = null;
		is_dragging = false;
		drag_relative_x = 0;
		drag_relative_y = 0;
		dragging_old_parent = null;
		dragging_old_x = 0;
		dragging_old_y = 0;
		dragging_multiple_next_grid_width = 0;
		dragging_multiple_next_grid_height = 0;
		
		StopDragDynamicScroll();
		
		// Appearance
		touch_slop_s = Utilities.ReadPreference(String.class, "appearance_touch_slop");
		touch_slop = Utilities.GetUnitNumber(touch_slop_s, 0);
		if (touch_slop <= 0) {
			// Fall back to 4mm when the preference yields no usable value
			touch_slop = Utilities.MMToPixels(4f, 1);
		}
		
		// Consistent
		updating = Utilities.ReadPreference(Boolean.class, "layout_default_updating");
		home = Utilities.ReadPreference(String.class, "layout_default_home");
		background_color = Utilities.ReadPreference(Integer.class, "layout_default_background_color");
		// Both forms start as the preference text; only the general parser and
		// UpdateFromPreferences resolve it through QueryPath.
		background =
		background_s = Utilities.ReadPreference(String.class, "layout_default_background");
		background_parallax = Utilities.ReadPreference(Float.class, "layout_default_background_parallax");
		use_start_offsets = Utilities.ReadPreference(Boolean.class, "layout_default_use_start_offsets");
		start_x = Utilities.ReadPreference(Integer.class, "layout_default_start_offset_x");
		start_y = Utilities.ReadPreference(Integer.class, "layout_default_start_offset_y");
		origin_x = Utilities.ReadPreference(Integer.class, "layout_default_origin_x");
		origin_y = Utilities.ReadPreference(Integer.class, "layout_default_origin_y");
		wallpaper_parallax_offset_x = Utilities.ReadPreference(Float.class, "general_wallpaper_parallax_offset_x");
		wallpaper_parallax_offset_y = Utilities.ReadPreference(Float.class, "general_wallpaper_parallax_offset_y");
		
		// Systems
		border_space_s = Utilities.ReadPreference(String.class, "layout_default_border_space");
		border_space = Utilities.GetUnitNumber(border_space_s, DEFAULT_BORDER_SPACE);
		grid = Utilities.ReadPreference(Boolean.class, "layout_default_grid");
		grid_relative = Utilities.ReadPreference(Boolean.class, "layout_default_grid_relative");
		grid_width = Utilities.ReadPreference(Integer.class, "layout_default_grid_width");
		grid_height = Utilities.ReadPreference(Integer.class, "layout_default_grid_height");
		grid_pixel_width = 0;
		grid_pixel_height = 0;
		ims = Utilities.ReadPreference(Boolean.class, "layout_default_ims");
		ims_ignore_quickbar = Utilities.ReadPreference(Boolean.class, "layout_default_ims_ignore_quickbar");
		ims_dist_snap_s = Utilities.ReadPreference(String.class, "layout_default_ims_dist_snap");
		ims_dist_show_line_s = Utilities.ReadPreference(String.class, "layout_default_ims_dist_show_line");
		ims_dist_fade_line_s = Utilities.ReadPreference(String.class, "layout_default_ims_dist_fade_line");
		ims_grid = Utilities.ReadPreference(Boolean.class, "layout_default_ims_grid");
		ims_grid_tiles_x_s = Utilities.ReadPreference(Integer.class, "layout_default_ims_grid_tiles_x");
		ims_grid_tiles_y_s = Utilities.ReadPreference(Integer.class, "layout_default_ims_grid_tiles_y");
		ims_color_indicator_position = Utilities.ReadPreference(Integer.class, "layout_default_ims_color_indicator_position");
		ims_color_indicator_snapped  = Utilities.ReadPreference(Integer.class, "layout_default_ims_color_indicator_snapped");
		ims_color_indicator_primary  = Utilities.ReadPreference(Integer.class, "layout_default_ims_color_indicator_primary");
		ims_color_indicator_grid     = Utilities.ReadPreference(Integer.class, "layout_default_ims_color_indicator_grid");
		
		// Pixels from the unit strings, with the DEFAULT_IMS_DIST_* text as fallback.
		ims_dist_snap = Utilities.GetUnitNumber(ims_dist_snap_s, DEFAULT_IMS_DIST_SNAP);
		ims_dist_show_line = Utilities.GetUnitNumber(ims_dist_show_line_s, DEFAULT_IMS_DIST_SHOW_LINE);
		ims_dist_fade_line = Utilities.GetUnitNumber(ims_dist_fade_line_s, DEFAULT_IMS_DIST_FADE_LINE);
		
		quick_bar = Utilities.ReadPreference(Boolean.class, "layout_default_quick_bar");
		quick_relative = Utilities.ReadPreference(Boolean.class, "layout_default_quick_relative");
		quick_height = Utilities.ReadPreference(Integer.class, "layout_default_quick_height");
		// Pixel values start at 0 and are computed by CreateQuickBar once the view size is known.
		quick_pixel_wh = 0;
		quick_slots = Utilities.ReadPreference(Integer.class, "layout_default_quick_slots");
		quick_item_relative = Utilities.ReadPreference(Boolean.class, "layout_default_quick_item_relative");
		quick_item_width = Utilities.ReadPreference(Integer.class, "layout_default_quick_item_width");
		quick_item_height = Utilities.ReadPreference(Integer.class, "layout_default_quick_item_height");
		quick_item_pixel_width = 0;
		quick_item_pixel_height = 0;
		quick_used = 0;
		quick_overlay_index = -1;
		
		// Item
		separate_coordinates = Utilities.ReadPreference(Boolean.class, "layout_default_separate_coordinates");
		item_width_s = item_width = Utilities.ReadPreference(Integer.class, "layout_default_item_width");
		item_height_s = item_height = Utilities.ReadPreference(Integer.class, "layout_default_item_height");
		item_name_size = Utilities.ReadPreference(Integer.class, "layout_default_item_name_size");
		item_name_color = Utilities.ReadPreference(Integer.class, "layout_default_item_name_color");
		item_name_shadow_color = Utilities.ReadPreference(Integer.class, "layout_default_item_name_shadow_color");
		item_name_shadow = Utilities.ReadPreference(Boolean.class, "layout_default_item_name_shadow");
		item_name_shadow_offset_x = Utilities.ReadPreference(Integer.class, "layout_default_item_name_shadow_offset_x");
		item_name_shadow_offset_y = Utilities.ReadPreference(Integer.class, "layout_default_item_name_shadow_offset_y");
		item_name_truncate = Utilities.ReadPreference(Boolean.class, "layout_default_item_name_truncate");
		item_name_show = Utilities.ReadPreference(Boolean.class, "layout_default_item_name_show");
		item_name_rotate = Utilities.ReadPreference(Boolean.class, "layout_default_item_name_rotate");

		// Release remaining ressources
		synchronized(items) {
			for (Item i : items) i.Unload();
		}
		items = Collections.synchronizedList(new ArrayList<Item>());
		// Unbinding after the replacement also stops any drag still going on the old bound item.
		UnbindItem();

		popup_menu = false;
		move_on_slop = false;
	}
	
	/**
	 * Runs c now if the first size change has already happened; otherwise stores it for
	 * onSizeChanged, replacing any earlier waiting callback.
	 */
	void NotifyInited(Callable c) {
		if (inited) c.Call();
		else notify_inited = c;
	}

    /**
     * Builds every edit entry, groups them under four tabs and appends the tabs to edit_entries.
     * Here the first EditListEntry argument, the row type, always pairs with the row layout;
     * category rows use TYPE_GENERAL. The last argument is the initial value and fixes its type.
     * Checkbox rows cast it to Boolean and color rows to int, so a null there throws on unboxing.
     * Checkbox rows flip their value and return CLICK_UPDATE. Rows that open a dialog return
     * CLICK_NONE and write the value from the dialog's buttons.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    void CreateEditListEntries() {

        // init

        page_layout = new EditTabEntry(R.string.edit_menu_page_layout);
        page_appearance = new EditTabEntry(R.string.edit_menu_page_appearance);
        page_general = new EditTabEntry(R.string.edit_menu_page_general);
        page_preview = new EditTabEntry(R.string.edit_menu_page_preview);

        // layout

        edit_menu_layout_category_layout = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_category, R.string.edit_menu_page_layout_category_layout, R.string.empty, null);

        edit_menu_layout_x = new EditListEntry(EditListEntry.TYPE_NUMBER_SIGNED, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_x_title, R.string.edit_menu_page_layout_x_description, 0);
        edit_menu_layout_y = new EditListEntry(EditListEntry.TYPE_NUMBER_SIGNED, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_y_title, R.string.edit_menu_page_layout_y_description, 0);
        // Checking this row enables the landscape rows; InternalOnClick sets their enabled state
        // from the new value and refreshes them.
        edit_menu_layout_use_land_coordinates = new EditListEntry(EditListEntry.TYPE_CHECKBOX, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_layout_use_land_coordinates_title, R.string.edit_menu_page_layout_use_land_coordinates_description, false) {
            @Override
            void InternalOnClick() {
                Layout.this.edit_menu_layout_x_land.enabled = (Boolean) value;
                Layout.this.edit_menu_layout_y_land.enabled = (Boolean) value;
                Layout.this.edit_menu_layout_x_land.Update();
                Layout.this.edit_menu_layout_y_land.Update();
            }
            @Override
            protected int OnClick() {
                value = !((Boolean) value);
                return CLICK_UPDATE;
            }
        };

        edit_menu_layout_x_land = new EditListEntry(EditListEntry.TYPE_NUMBER_SIGNED, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_x_land_title, R.string.edit_menu_page_layout_x_land_description, 0);
        edit_menu_layout_y_land = new EditListEntry(EditListEntry.TYPE_NUMBER_SIGNED, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_layout_y_land_title, R.string.edit_menu_page_layout_y_land_description, 0);

        edit_menu_layout_category_size_rotation = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_category, R.string.edit_menu_page_layout_category_size_rotation, R.string.empty, null);
        // Its value is a scratch copy of the item made by UpdateEditTabs; the size dialog edits
        // that copy, and SaveEditMenuEdits later copies its width and height to the real item.
        edit_menu_layout_size = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_general, R.string.edit_menu_page_layout_size_title, R.string.edit_menu_page_layout_size_description, null) {
            @Override
            protected int OnClick() {
                Item item = (Item) value;
                if (item != null) {

                    // Pending edits are written into the item before its size is read, so sw and
                    // sh capture the size the user sees, and NEGATIVE restores exactly that.
                    Layout.this.SaveEditMenuEdits(item);
                    int sw = item.width, sh = item.height;

                    int statusbar = Utilities.GetStatusbarHeight() + Utilities.DpToPx(2f);
                    PopupWindow dialog = new PopupWindow(Utilities.context);
                    dialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.setHeight(Layout.this.height - statusbar);
                    dialog.setTouchable(true);
                    dialog.setFocusable(true);
                    dialog.setOutsideTouchable(false);

                    final EditListEntry o = this;
                    ItemSize size = new ItemSize(Utilities.context);
                    size.SetItem(item);
                    size.SetTitle(R.string.edit_menu_page_layout_size_dialog_title);
                    size.SetButtonText(ItemSize.NEGATIVE, R.string.edit_menu_page_layout_size_dialog_negative);
                    size.SetButtonText(ItemSize.NEUTRAL, R.string.edit_menu_page_layout_size_dialog_neutral);
                    size.SetButtonText(ItemSize.POSITIVE, R.string.edit_menu_page_layout_size_dialog_positive);
                    size.SetCallback(new Callable() {
                        @Override
                        void Call(int button) {
                            // NEGATIVE restores the size captured at opening, NEUTRAL resets to
                            // the item's defaults, and POSITIVE has no case, so it keeps whatever
                            // size the item has when pressed. Every button dismisses the popup.
                            switch (button) {
                                case ItemSize.NEGATIVE:
                                    Item item = (Item) o.value;
                                    if (item != null) {
                                        item.UpdateDimensions(sw, sh);
                                        item.Update();
                                    }
                                    break;
                                case ItemSize.NEUTRAL:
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
                    // Anchored to the row's view and shown just under the status bar.
                    dialog.showAtLocation(view, Gravity.NO_GRAVITY, 0, statusbar);
                }
                return CLICK_NONE;
            }
        };
        // Like the size row, it edits the scratch Item held in its value. POSITIVE has no
        // listener, so the angle set in the dialog stays; NEUTRAL sets 0 and NEGATIVE restores the
        // angle saved when the dialog opened.
        edit_menu_layout_rotation = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_general, R.string.edit_menu_page_layout_rotation_title, R.string.edit_menu_page_layout_rotation_description, null) {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_rotate_right);
                final Item item = (Item) value;
                if (item != null) {

                    Layout.this.SaveEditMenuEdits(item);
                    final float srot = item.rotation;

                    final EditListEntry o = this;
                    final ItemRotation rotation = new ItemRotation(Utilities.context);
                    rotation.SetItem(item);
                    ad.setTitle(R.string.edit_menu_page_layout_rotation_dialog_title);
                    ad.setView(rotation);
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
                    ad.setCancelable(false);
                    ad.show();
                }
                return CLICK_NONE;
            }
        };

        // appearance

        edit_menu_appearance_category_general = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_category, R.string.edit_menu_page_appearance_category_general, R.string.empty, null);

        // Its value is the icon path text; null and an empty string both show an empty field. The
        // dialog writes the value only from its buttons.
        edit_menu_appearance_icon = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_general, R.string.edit_menu_page_appearance_icon_title, R.string.edit_menu_page_appearance_icon_description, "") {
            @Override
            protected int OnClick() {
                AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
                ad.setIcon(R.drawable.ic_action_picture);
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
                        // One callback for all pickers: an activity gives its unique key, a path
                        // is used as given, and a picked image's URI or a chosen file becomes a
                        // path relative to this folder.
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
                                        // The picked image comes back through the launcher's
                                        // activity result handling with this callback; false means
                                        // no app could handle the pick.
                                        boolean success = Layout.this.parent.StartActivityForResult(Intent.createChooser(pick, Utilities.res.getString(R.string.dialog_choose_image)), HybridLauncher.REQUEST_PICK_IMAGE, callback);
                                        if (!success) Utilities.Toast(R.string.dialog_no_such_activity);
                                    } else if (entry == Utilities.dialog_choose_file) {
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
                ad.setPositiveButton(R.string.edit_menu_page_appearance_icon_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        // POSITIVE stores the text, NEUTRAL stores null, NEGATIVE keeps the old
                        // value; each one refreshes the row.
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
                return CLICK_NONE;
            }
        };

        edit_menu_appearance_category_text = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_category, R.string.edit_menu_page_appearance_category_text, R.string.empty, null);

        edit_menu_appearance_name = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_general, R.string.edit_menu_page_appearance_name_title, R.string.edit_menu_page_appearance_name_description, "") {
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
                return CLICK_NONE;
            }

            // Row description: the fixed text plus the current name, or the default-name text when
            // the value is null; virtual app paths are shown with their prefix indicator.
            @Override
            public void UpdateView() {
                String str = (String) value;
                if (str == null) str = Utilities.res.getString(R.string.edit_menu_page_appearance_name_default);
                if (Utilities.IsVirtualApp(str)) str = Utilities.PathPrefixIndicator(str);
                desc = desc_s + "  " + str;
            }
        };
        edit_menu_appearance_name_size = new EditListEntry(EditListEntry.TYPE_NUMBER, R.layout.edit_list_row_number, R.string.edit_menu_page_appearance_name_size_title, R.string.edit_menu_page_appearance_name_size_description, Item.DEFAULT_NAME_SIZE);
        edit_menu_appearance_name_color = new EditListEntry(EditListEntry.TYPE_COLOR, R.layout.edit_list_row_color, R.string.edit_menu_page_appearance_name_color_title, R.string.edit_menu_page_appearance_name_color_description, Item.DEFAULT_NAME_COLOR) {
            @Override
            protected int OnClick() {
                final EditListEntry o = this;
                ColorDialog dialog = new ColorDialog(R.string.edit_menu_page_appearance_name_color_dialog_title, (int) value, new Callable() {
                    @Override
                    public void Call(int result, int color) {
                        // Only POSITIVE stores the chosen color. Every result refreshes the row,
                        // so any other result leaves the old color showing.
                        if (result == ColorDialog.POSITIVE) o.value = color;
                        o.Update();
                    }
                });
                dialog.Show();
                return CLICK_NONE;
            }
        };
        edit_menu_appearance_name_shadow_color = new EditListEntry(EditListEntry.TYPE_COLOR, R.layout.edit_list_row_color, R.string.edit_menu_page_appearance_name_shadow_color_title, R.string.edit_menu_page_appearance_name_shadow_color_description, Item.DEFAULT_NAME_SHADOW_COLOR) {
            @Override
            protected int OnClick() {
                final EditListEntry o = this;
                ColorDialog dialog = new ColorDialog(R.string.edit_menu_page_appearance_name_shadow_color_dialog_title, (int) value, new Callable() {
                    @Override
                    public void Call(int result, int color) {
                        if (result == ColorDialog.POSITIVE) o.value = color;
                        o.Update();
                    }
                });
                dialog.Show();
                return CLICK_NONE;
            }
        };
        edit_menu_appearance_name_shadow = new EditListEntry(EditListEntry.TYPE_CHECKBOX, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_shadow_title, R.string.edit_menu_page_appearance_name_shadow_description, true) {
            @Override
            protected int OnClick() {
                value = !((Boolean) value);
                return CLICK_UPDATE;
            }
        };
        edit_menu_appearance_name_shadow_offset_x = new EditListEntry(EditListEntry.TYPE_NUMBER_SIGNED, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_appearance_name_shadow_offset_x_title, R.string.edit_menu_page_appearance_name_shadow_offset_x_description, Item.DEFAULT_NAME_SHADOW_OFFSET_X);
        edit_menu_appearance_name_shadow_offset_y = new EditListEntry(EditListEntry.TYPE_NUMBER_SIGNED, R.layout.edit_list_row_number_signed, R.string.edit_menu_page_appearance_name_shadow_offset_y_title, R.string.edit_menu_page_appearance_name_shadow_offset_y_description, Item.DEFAULT_NAME_SHADOW_OFFSET_Y);
        edit_menu_appearance_name_truncate = new EditListEntry(EditListEntry.TYPE_CHECKBOX, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_truncate_title, R.string.edit_menu_page_appearance_name_truncate_description, true) {
            @Override
            protected int OnClick() {
                value = !((boolean) value);
                return CLICK_UPDATE;
            }
        };
        edit_menu_appearance_name_show = new EditListEntry(EditListEntry.TYPE_CHECKBOX, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_show_title, R.string.edit_menu_page_appearance_name_show_description, true) {
            @Override
            protected int OnClick() {
                value = !((boolean) value);
                return CLICK_UPDATE;
            }
        };
        edit_menu_appearance_name_rotate = new EditListEntry(EditListEntry.TYPE_CHECKBOX, R.layout.edit_list_row_checkbox, R.string.edit_menu_page_appearance_name_rotate_title, R.string.edit_menu_page_appearance_name_rotate_description, true) {
            @Override
            protected int OnClick() {
                value = !((boolean) value);
                return CLICK_UPDATE;
            }
        };

        // general

        edit_menu_general_category_general = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_category, R.string.edit_menu_page_general_category_general, R.string.empty, null);

        // Picks the item type by name from Utilities.typelist. The list shows each type's name
        // with the icon and label of its handling activity, or its path and the default icon when
        // that activity is not found.
        edit_menu_general_type = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_general, R.string.edit_menu_page_general_type_title, R.string.edit_menu_page_general_type_description, "") {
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
                        Utilities.UpdateTypelist();
                        int c = 0, count = Utilities.typelist.size();
                        // With no types known only a toast appears and no list is shown.
                        if (count < 1) Utilities.Toast(R.string.dialog_no_types);
                        else {
                            Drawable def = Utilities.default_activity_icon, icon;
                            final String[] names = new String[count], values = new String[count];
                            Drawable[] icons = new Drawable[count];
                            ActivityInfo ac_info;
                            String label;
                            for (Type type : Utilities.typelist) {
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
                return CLICK_NONE;
            }
        };
        // Edits the target path as text; the choose button fills it from an app, activity, action
        // or contact picker.
        edit_menu_general_path = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_general, R.string.edit_menu_page_general_path_title, R.string.edit_menu_page_general_path_description, "") {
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
                        if (Layout.this.edit_menu_item.type == null && Layout.this.edit_menu_item.SeemsFile()) {
                            Uri uri = Uri.fromFile(Layout.this.edit_menu_item.GetFile());
                            input.setText(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                        } else input.setText(save_text);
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
                        };
                        Utilities.ImageStringDialog(Utilities.context, R.string.edit_menu_page_general_path_dialog_choose_title, edit_menu_general_path_entries, new Callable() {
                            @Override
                            public void Call(int position) {
                                if (position >= 0 && position < edit_menu_general_path_entries.length) {
                                    ImageStringEntry entry = edit_menu_general_path_entries[position];
                                    if (entry == Utilities.dialog_choose_app)
                                        Utilities.DialogChooseApp(Utilities.context, callback);
                                    else if (entry == Utilities.dialog_choose_activity)
                                        Utilities.DialogChooseActivity(Utilities.context, callback);
                                    else if (entry == Utilities.dialog_choose_action)
                                        Utilities.DialogChooseAction(Utilities.context, null, callback);
                                    else if (entry == Utilities.dialog_choose_submenu_contacts) {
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
                return CLICK_NONE;
            }

            @Override
            public void UpdateView() {
                String str = (String) value;
                if (str == null) str = Utilities.res.getString(R.string.edit_menu_page_general_path_default);
                if (Utilities.IsVirtualApp(str)) str = Utilities.PathPrefixIndicator(str);
                desc = desc_s + "  " + str;
            }
        };

        // preview

        edit_menu_preview_category_preview = new EditListEntry(EditListEntry.TYPE_GENERAL, R.layout.edit_list_row_category, R.string.edit_menu_page_preview_category_preview, R.string.empty, null);
        edit_menu_preview_preview_old = new EditListEntry(EditListEntry.TYPE_ITEM_PREVIEW, R.layout.edit_list_row_item_preview, R.string.edit_menu_page_preview_preview_old_title, R.string.empty, null);
        // Each refresh rebuilds the new preview from the current row values: SaveEditMenuEdits
        // writes them into this scratch copy, so the preview shows unsaved edits while the real
        // item stays unchanged.
        edit_menu_preview_preview_new = new EditListEntry(EditListEntry.TYPE_ITEM_PREVIEW, R.layout.edit_list_row_item_preview, R.string.edit_menu_page_preview_preview_new_title, R.string.empty, null) {
            @Override
            public void UpdateView() {
                Item item = (Item) value;
                if (item == null) item = new Item(Layout.this);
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

	/**
	 * Children are left unmeasured while loading. Otherwise each child is measured exactly at the
	 * size it reports, and an open appdrawer at the full view size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!loading)
		{
			workspace.measure(MeasureSpec.makeMeasureSpec(
					workspace.GetWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(workspace.GetHeight(),
							MeasureSpec.EXACTLY));
			quickbar.measure(MeasureSpec.makeMeasureSpec(quickbar.GetWidth(),
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(quickbar.GetHeight(),
							MeasureSpec.EXACTLY));
			if (appdrawer != null)
				appdrawer.measure(
						MeasureSpec.makeMeasureSpec(width,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height,
								MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Skipped while loading. Each item first recomputes and applies its own layout, the workspace
	 * scroll is set again through SetScroll, then ReLayout places both children and they are
	 * redrawn.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!loading)
		{
			synchronized (items)
			{
				for (Item item : items)
				{
					item.CalculateLayout();
					item.Layout();
				}
			}
			workspace.SetScroll(workspace.GetScrollX(),
					workspace.GetScrollY());
			ReLayout(r - l, b - t);
			workspace.invalidate();
			quickbar.invalidate();
			if (appdrawer != null)
				appdrawer.layout(0, 0, width, height);
		}
	}

	/**
	 * Splits the view between workspace and quickbar: normally the bar is a strip quick_pixel_wh
	 * high at the bottom, with swap a strip that wide at the right. Example: 1080 by 1920 with 288
	 * gives the quickbar (0, 1632, 1080, 1920) and the workspace (0, 0, 1080, 1632).
	 */
	void ReLayout(int w, int h)
	{
		if (swap)
		{
			quickbar.layout(w - quick_pixel_wh, 0, w, h);
			workspace.layout(0, 0, w - quick_pixel_wh, h);
		}
		else
		{
			quickbar.layout(0, h - quick_pixel_wh, w, h);
			workspace.layout(0, 0, w, h - quick_pixel_wh);
		}
	}

	/**
	 * Closes an open appdrawer when the orientation differs from the last one seen. The first call
	 * only records the orientation, so it never closes the drawer.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (old_orientation == -1)
			old_orientation = newConfig.orientation;

		if (appdrawer != null
				&& old_orientation != newConfig.orientation)
			// Orientation changed: dismiss the appdrawer
			DismissAppdrawer();
		old_orientation = newConfig.orientation;
	}

	/**
	 * Recomputes everything that depends on size. The workspace scroll is read first and put back
	 * at the end, after desktop, items and quickbar were rebuilt. InitDesktop runs only after the
	 * first call; the first call fires notify_inited instead, and inited is set last.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Utilities.CLog("size change: w [" + w + "] h [" + h + "]");
		int wsx = workspace.getScrollX();
		int wsy = workspace.getScrollY();

		width = w;
		height = h;
		min_wh = Math.min(width, height);

		// Default orientation detection
		if (Utilities
				.ReadPreference(Boolean.class,
						"appearance_default_orientation_landscape"))
			swap = width > height ? false : true;
		else
			swap = width > height ? true : false;

		ReLayout(w, h);
		InitDependantValues();
		if (inited)
			InitDesktop();
		UpdateWallpaperParallax(true);
		for (Item item : items)
		{
			item.RecalculateAttach();
			item.Update();
		}
		quickbar.ReCreate();
		requestLayout();

		if (!inited && notify_inited != null)
			notify_inited.Call();

		workspace.SetScroll(wsx, wsy);
		inited = true;
	}

	/**
	 * Handles key events; back dismisses the appdrawer or the popup, or goes
	 * up one directory
	 */
	void KeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keycode = event.getKeyCode();

		switch (action)
		{
		case KeyEvent.ACTION_DOWN:
			switch (keycode)
			{
				// Only key-down of back is handled, and the order decides what back closes first:
				// the appdrawer, then an open popup, and only then the folder goes up a level.
				case KeyEvent.KEYCODE_BACK:
					if (this.appdrawer != null)
						DismissAppdrawer();
					else if (this.item_bind != null && this.popup_menu)
						UnbindDismiss();
					else LoadParentDirectory(true);
					break;
			}
			break;
		}

		return;
	}

	/**
	 * Goes one directory back up unless we already reached the top or
	 * the user did not allow to go up more from his home directory
	 *
	 * @param check_if_browsing_allowed If true, checks if the user allowed to go up further
	 */
	void LoadParentDirectory(boolean check_if_browsing_allowed)
	{
		// A missing path counts as the root. At the root getParentFile is null, so f becomes the
		// root too, SameFile is true and the home folder is loaded instead.
		if (path == null)
			path = FILE_ROOT;

		File p = new File(path), f = p.getParentFile();
		if (f == null)
			f = new File(FILE_ROOT);

		File home_dir = Utilities.GetHomeDirectory();
		boolean no_back = false;
		String home = Utilities.UniquePath(home_dir);

		// Example with browsing off and home /x/home: from /x/home/a the parent /x/home starts
		// with home and is loaded; from /x/home the parent /x does not, so home is loaded again.
		if (Utilities.SameFile(f, p))
			no_back = true;
		else
		{
			String file = Utilities.UniquePath(f);
			if (check_if_browsing_allowed && !Utilities.ReadPreference(
					Boolean.class, "general_browsing")
					&& !file.startsWith(home))
				no_back = true;
			else
				SetAndLoadPath(f);
		}

		if (no_back)
			SetAndLoadPath(home_dir);
	}

	/**
	 * Also invalidates, so every layout request redraws the grid, guides and indicators drawn in
	 * onDraw.
	 */
	@Override
	public void requestLayout()
	{
		super.requestLayout();
		invalidate();
	}

	@Override
	public void onFocusChanged(boolean hasWindowFocus, int nextFocus,
							   Rect previouslyFocusedRect)
	{
		super.onFocusChanged(hasWindowFocus, nextFocus, previouslyFocusedRect);
	}

	/**
	 * Works only after a full load: rereads the parallax preferences, adds items for new files and
	 * drops dummies, reprocesses the items, recreates widget views, rebuilds parallax and
	 * background, applies the start scroll, and reruns onSizeChanged with the unchanged size to
	 * rebuild size-dependent values. It saves unless no layout file backs the view.
	 */
	void Resume()
	{
		if (loaded_full)
		{
			Utilities.CLog("proc settings");
			wallpaper_parallax = Utilities
					.ReadPreference(Boolean.class,
							"appearance_wallpaper_parallax");
			wallpaper_parallax_suggested_factor_x = Utilities
					.ReadPreference(Float.class,
							"appearance_wallpaper_parallax_suggested_factor_x");
			wallpaper_parallax_suggested_factor_y = Utilities
					.ReadPreference(Float.class,
							"appearance_wallpaper_parallax_suggested_factor_y");
			CheckFiles();
			ProcessLoadedItems();

			// Scan widgets for changed layout
			synchronized (items)
			{
				for (Item item : items)
				{
					item.RecreateWidgetView();
				}
			}

			InitWallpaperParallax();
			InitBackground();
			if (use_start_offsets)
				workspace.SetScroll(start_x, start_y);
			onSizeChanged(width, height, width, height);

			if (!pseudo)
				SaveLayout();
		}
		requestLayout();
	}

	/**
	 * Stops the directory watcher when the object is collected; RegisterINotify also stops any
	 * earlier watcher itself.
	 */
	@Override
	public void finalize()
	{
		if (inotify != null)
		{
			inotify.Stop(inotify_call);
			inotify = null;
			inotify_call = null;
		}
	}

	/**
	 * Intercepts every touch while dragging, so moves reach onTouchEvent here even over children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return is_dragging;
	}

	/**
	 * Handles touches only with a bound item. x and y become the item middle by removing the grab
	 * offset. ACTION_UP ends edge scrolling and the drag; ACTION_MOVE moves the item, updates edge
	 * scrolling and passes the point on to the drop target. Other actions are consumed unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction(), x = (int) ev.getX(), y = (int) ev.getY();
		if (item_bind == null)
			return false;
		x -= drag_relative_x;
		y -= drag_relative_y;
		dragging_item_middle_x = x;
		dragging_item_middle_y = y;
		// The guide line list starts empty on every event.
		ims_lines.clear();
		switch (action)
		{
		case MotionEvent.ACTION_UP:
			StopDragDynamicScroll();
			StopDragging(x, y);
			item_bind.Update();
			break;
		case MotionEvent.ACTION_MOVE:
			item_bind.SetMiddle(x, y);
			item_bind.Update();
			DragDynamicScroll(x, y);
			MoveDragging(x, y);
			item_bind.Update();
			requestLayout();
			break;
		}
		return true;
	}

	/**
	 * Grabs the item at its middle.
	 */
	boolean StartDragging(int x, int y)
	{
		return StartDragging(x, y, false);
	}

	boolean StartDragging(int x, int y, boolean initial_item_drag)
	{
		return StartDragging(x, y, item_bind.GetWidth() / 2, item_bind.GetHeight() / 2,
				initial_item_drag);
	}

	boolean StartDragging(int x, int y, int drag_relative_x,
			int drag_relative_y)
	{
		return StartDragging(x, y, drag_relative_x, drag_relative_y, false);
	}

	/**
	 * Begins a drag unless one is running. drag_relative_* becomes the grab point's offset from
	 * the middle: a 100 pixel wide item grabbed 20 pixels from its left gives 20 - 50 = -30, and a
	 * touch at x 500 puts its middle at 530. The item leaves its parent, quickbar included, and
	 * joins this view so it follows the finger over both children.
	 */
	boolean StartDragging(int x, int y, int drag_relative_x,
			int drag_relative_y, boolean initial_item_drag)
	{
		if (!is_dragging)
		{
			this.initial_item_drag = initial_item_drag;
			DismissPopup();
			this.drag_relative_x = drag_relative_x - item_bind.GetWidth() / 2;
			this.drag_relative_y = drag_relative_y - item_bind.GetHeight() / 2;
			is_dragging = true;
			this.dragging_old_x = item_bind.GetX();
			this.dragging_old_y = item_bind.GetY();
			if (item_bind.IsWidget())
			{
				// A widget's size in tiles: its pixel size rounded by Utilities.RoundToMultiple
				// against the tile size, then divided by that size.
				this.dragging_multiple_next_grid_width = Utilities
						.RoundToMultiple(item_bind.GetWidth(), .66f, GetGridPixelWidth())
						/ GetGridPixelWidth();
				this.dragging_multiple_next_grid_height = Utilities
						.RoundToMultiple(item_bind.GetHeight(), .66f,
								GetGridPixelHeight())
						/ GetGridPixelHeight();
			}
			else
				this.dragging_multiple_next_grid_width = this.dragging_multiple_next_grid_height = 0;
			x -= this.drag_relative_x;
			y -= this.drag_relative_y;
			item_bind.SetMiddle(x, y);
			item_bind.Update();
			quickbar.Detach(item_bind);
			this.dragging_old_parent = item_bind.RemoveFrom();
			item_bind.AddTo(this, -1);
			MoveDragging(x, y);
			item_bind.AnimateStartDrag();
			requestLayout();
			return true;
		}
		return false;
	}

	boolean MoveDragging(int x, int y)
	{
		return MoveDragging(x, y, false);
	}

	/**
	 * Feeds the drag point to the target under it: the quickbar when its hit rectangle holds the
	 * point, else the workspace, also for points outside both. A new target first gets DragEnter
	 * after the old one gets DragLeave. With drop set, returns the target's DragDrop result and
	 * forgets the target; otherwise returns true.
	 */
	boolean MoveDragging(int x, int y, boolean drop)
	{
		if (!is_dragging)
			return false;
		boolean dropped = true;
		workspace.getHitRect(w_hit);
		quickbar.getHitRect(q_hit);
		DragListener choice = null;
		if (q_hit.contains(x, y))
			choice = quickbar;
		else if (w_hit.contains(x, y))
			choice = workspace;
		else
			choice = workspace;
		int hit_x = choice.ConvertX(x);
		int hit_y = choice.ConvertY(y);
		if (choice != dragging_last_hit)
		{
			if (dragging_last_hit != null)
			{
				int rx = dragging_last_hit.ConvertX(x), ry = dragging_last_hit
						.ConvertY(y);
				dragging_last_hit.DragLeave(rx, ry);
			}
			choice.DragEnter(hit_x, hit_y);
		}
		choice.DragMove(hit_x, hit_y);
		if (drop)
		{
			dropped = choice.DragDrop(hit_x, hit_y);
			dragging_last_hit = null;
		}
		else
			dragging_last_hit = choice;
		return dropped;
	}

	/**
	 * Ends a drag: the item leaves this view and is dropped at x, y. If the target refuses it, an
	 * item from the quickbar is offered back there and, failing that, goes to the workspace at its
	 * scroll position; any other item returns to its old parent and place. The drag state is reset
	 * and the popup shown again.
	 */
	void StopDragging(int x, int y)
	{
		if (is_dragging)
		{
			item_bind.RemoveFrom();
			if (!MoveDragging(x, y, true))
			{
				if (dragging_old_parent == quickbar)
				{
					if (!quickbar.DragDrop(dragging_old_x, dragging_old_y))
					{
						// Quickbar refused the item: put it back at the
						// workspace's current scroll position
						item_bind.SetPosition(workspace.getScrollX(),
								workspace.getScrollY());
						item_bind.AddTo(workspace);
					}
				}
				else
				{
					item_bind.SetPosition(dragging_old_x, dragging_old_y);
					item_bind.AddTo(this.dragging_old_parent);
				}
			}
			if (initial_item_drag)
			{
				item_bind.CreatePortraitCoordinates();
				this.initial_item_drag = false;
			}
			item_bind.AnimateStopDrag();
			item_bind.Update();
			is_dragging = false;
			dragging_old_parent = null;
			dragging_old_x = dragging_old_y = 0;
			dragging_multiple_next_grid_width = dragging_multiple_next_grid_height = 0;
			dragging_item_middle_x = dragging_item_middle_y = 0;
			ShowPopup();
			requestLayout();
		}
	}

	/**
	 * Turns the item position into a scroll direction per axis, from -1 to 1. The item rectangle
	 * is shrunk by the scroll border and clamped to the view, and an axis scrolls once its edge
	 * enters the border. Example: width 1080, border 60, shrunk right edge 1060 gives 1 - 20/60 =
	 * 0.67; a left edge at 15 gives 15/60 - 1 = -0.75.
	 */
	void DragDynamicScroll(int x, int y)
	{
		if (!workspace.CanScroll())
			return;

		int half_width = item_bind.GetWidth() / 2, half_height = item_bind.GetHeight() / 2;
		dynamic_item_left = x - half_width + dynamic_scroll_border_x;
		dynamic_item_top = y - half_height + dynamic_scroll_border_y;
		dynamic_item_right = x + half_width - dynamic_scroll_border_x;
		dynamic_item_bottom = y + half_height - dynamic_scroll_border_y;

		dynamic_item_left = dynamic_item_left < 0 ? 0 : dynamic_item_left;
		dynamic_item_top = dynamic_item_top < 0 ? 0 : dynamic_item_top;
		dynamic_item_right = dynamic_item_right > width ? width
				: dynamic_item_right;
		dynamic_item_bottom = dynamic_item_bottom > height ? height
				: dynamic_item_bottom;

		float direction_x = 0, direction_y = 0;
		int move_rightmost = width - dynamic_scroll_border_x, move_bottommost = height
				- dynamic_scroll_border_y;
		if (dynamic_item_right > move_rightmost)
			direction_x = 1
					- (float) (width - dynamic_item_right)
							/ dynamic_scroll_border_x;
		else if (dynamic_item_left < dynamic_scroll_border_x)
			direction_x = (float) dynamic_item_left / dynamic_scroll_border_x - 1;
		if (dynamic_item_bottom > move_bottommost)
			direction_y = 1
					- (float) (height - dynamic_item_bottom)
							/ dynamic_scroll_border_y;
		else if (dynamic_item_top < dynamic_scroll_border_y)
			direction_y = (float) dynamic_item_top / dynamic_scroll_border_y - 1;

		// Cross-axis term: while scrolling vertically, an item within a side's smooth border also
		// moves sideways, scaled by the vertical strength; per axis the larger magnitude wins.
		float dir_x_2 = Math.abs(direction_y)
				* GetSmoothScrollMul(dynamic_item_left, dynamic_item_right,
						dynamic_scroll_smooth_border_x, width);
		float dir_y_2 = Math.abs(direction_x)
				* GetSmoothScrollMul(dynamic_item_top, dynamic_item_bottom,
						dynamic_scroll_smooth_border_y, height);
		if (direction_x > 0)
			direction_x = Math.max(direction_x, dir_x_2);
		else if (direction_x < 0)
			direction_x = Math.min(direction_x, dir_x_2);
		else
			direction_x = dir_x_2;
		if (direction_y > 0)
			direction_y = Math.max(direction_y, dir_y_2);
		else if (direction_y < 0)
			direction_y = Math.min(direction_y, dir_y_2);
		else
			direction_y = dir_y_2;
		// No direction stops scrolling and resets the delay, so leaving the edge and coming back
		// waits the full start time again.
		if (direction_x == 0 && direction_y == 0)
			StopDragDynamicScroll();
		else
			StartDragDynamicScroll(direction_x, direction_y);
	}

	/**
	 * Gives -1 to 0 when the low edge is inside the border at the start, 0 to 1 when the high edge
	 * is inside the border at the end, else 0. Example: size 1080, border 378: the end zone starts
	 * at 702, and a high edge at 900 gives (900 - 702) / 378 = 0.52.
	 */
	float GetSmoothScrollMul(int pos_low, int pos_max, int size_border,
			int size_max)
	{
		int smooth = size_max - size_border;
		return pos_low < size_border ? (float) pos_low / size_border - 1
				: pos_max > smooth ? (float) (pos_max - smooth) / size_border
						: 0;
	}

	/**
	 * Stores the direction and, unless scrolling is already allowed or a delay is pending,
	 * schedules a task after DYNAMIC_START_TIME ms. The Timer runs it on its own thread, so it
	 * posts PermitDynamicScroll to the UI thread, passing itself to identify the request.
	 */
	void StartDragDynamicScroll(final float direction_x,
			final float direction_y)
	{
		if (!workspace.CanScroll())
			return;

		dynamic_direction_x = direction_x;
		dynamic_direction_y = direction_y;

		if (!dynamic_permitted && dynamic_timer_task == null)
			try
			{
				dynamic_timer.schedule(dynamic_timer_task = new TimerTask()
				{
					@Override
					public void run()
					{
						final TimerTask caller = this;
						Utilities.RunOnUiThread(new Runnable() { @Override public void run() { PermitDynamicScroll(caller); } });
					}
				}, DYNAMIC_START_TIME);
			}
			catch (Exception e)
			{
			}
	}

	/**
	 * Stops edge scrolling. The pending task is not cancelled; clearing dynamic_timer_task makes
	 * it stale, and PermitDynamicScroll ignores a caller that is no longer the current task.
	 */
	void StopDragDynamicScroll()
	{
		dynamic_timer_task = null;
		dynamic_permitted = false;
		dynamic_direction_x = dynamic_direction_y = 0;
		dynamic_item_left = dynamic_item_top = dynamic_item_right = dynamic_item_bottom = 0;
	}

	/**
	 * Runs when the delay has passed. It gives up if the request is stale, no item is bound, or
	 * the workspace can't scroll; otherwise it allows scrolling, vibrates for 20 ms, recomputes
	 * the direction from the item's middle and takes the first step.
	 */
	void PermitDynamicScroll(TimerTask caller)
	{
		if (dynamic_timer_task != caller || item_bind == null || !workspace.CanScroll())
			return;

		dynamic_timer_task = null;
		dynamic_permitted = true;
		Utilities.vibrator.vibrate(20);

		DragDynamicScroll(item_bind.GetMiddleX(), item_bind.GetMiddleY());
		DynamicScroll();
	}

	/**
	 * One step: direction times speed, truncated to whole pixels, scrolled over 200 ms, with the
	 * desktop grown by the same amount. Example: direction 0.5 and speed 10 move 5 pixels. A step
	 * of 0 on both axes does nothing.
	 */
	void DynamicScroll()
	{
		if (!dynamic_permitted || !workspace.CanScroll())
			return;

		int move_x = (int) (dynamic_direction_x * dynamic_scroll_speed_x), move_y = (int) (dynamic_direction_y * dynamic_scroll_speed_y);

		if (move_x == 0 && move_y == 0)
			return;

		workspace.SmoothScrollBy(move_x, move_y, DYNAMIC_SCROLL_TIME);
		ExpandDesktop(move_x, move_y);
	}

	/**
	 * Lets the workspace ask for the next step; DynamicScroll does nothing until scrolling has
	 * been permitted.
	 */
	void NotifyWorkspaceScrolling()
	{
		DynamicScroll();
	}

	/**
	 * Checks whether an item with the given unique path is bound to this view
	 */
	boolean ItemExists(String unique_path)
	{
		// The match is exact string equality with each item's path.
		if (unique_path == null)
			return false;
		synchronized (items)
		{
			for (Item item : items)
			{
				if (unique_path.equals(item.path))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reload the workspace
	 */
	void Reload()
	{
		LoadLayout();
	}

	/**
	 * Invokes the appdrawer view and adds it to this layout or its container.
	 */
	void InvokeAppdrawer()
	{
		// Opens the appdrawer only when none is shown: it fades in and shrinks from 1.5 times to
		// full size in 300 ms. It goes into the container if one is set, else into this view,
		// after being removed there, since a view can have only one parent.
		if (appdrawer == null)
		{
			AlphaAnimation animation_fade_in = new AlphaAnimation(0.0f, 1.0f);
			animation_fade_in.setDuration(300);
			animation_fade_in.setFillAfter(true);
			ScaleAnimation animation_zoom_in = new ScaleAnimation(1.5f, 1.0f,
					1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation_zoom_in.setDuration(300);
			animation_zoom_in.setFillAfter(true);
			AnimationSet animation = new AnimationSet(true);
			animation.addAnimation(animation_fade_in);
			animation.addAnimation(animation_zoom_in);

			appdrawer = Utilities.GetAppdrawer(this);
			try
			{
				ViewGroup view = container == null ? this : container;
				view.removeView(appdrawer);
				view.addView(appdrawer, -1);
			}
			catch (Exception e)
			{
			}
			appdrawer.startAnimation(animation);
			if (container != null)
				container.AnimateAppdrawerIn();
		}
	}

	/**
	 * Dismisses the appdrawer/cardtray view, if existing.
	 */
	void DismissAppdrawer()
	{
		// The field is cleared right after the animation starts, so a new drawer can open while
		// the old one animates out; the listener removes the saved reference from the same parent
		// when the reverse animation ends.
		if (appdrawer != null)
		{
			final AppdrawerView appdrawer_to_remove = this.appdrawer;
			appdrawer_to_remove.OnDismiss();
			AlphaAnimation animation_fade_out = new AlphaAnimation(1.0f, 0.0f);
			animation_fade_out.setDuration(300);
			animation_fade_out.setFillAfter(true);
			ScaleAnimation animation_zoom_out = new ScaleAnimation(1.0f, 1.5f,
					1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation_zoom_out.setDuration(300);
			animation_zoom_out.setFillAfter(true);
			AnimationSet animation = new AnimationSet(true);
			animation.addAnimation(animation_fade_out);
			animation.addAnimation(animation_zoom_out);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					(container == null ? Layout.this : container)
							.removeView(appdrawer_to_remove);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			if (container != null)
				container.AnimateAppdrawerOut();
			appdrawer.startAnimation(animation);
			appdrawer = null;
			Utilities.HideKeyboard();
		}
	}

	/**
	 * Handles the home key: closes open views first, otherwise tells a
	 * single press from a double press within 500 ms
	 */
	void HomeKey()
	{
		// Each press first closes what is open, in order: appdrawer, popup, edit dialog. Only with
		// nothing open does it count presses: the first sets home_once and posts a check after 500
		// ms; a second press before then clears the flag and runs HomeKeyTwice, so the posted
		// check finds it false and does nothing.
		if (appdrawer != null)
			DismissAppdrawer();
		else if (popup_menu)
			UnbindDismiss();
		else if (edit_menu_shown)
			EditMenuSaveDiscardDialog();
		else if (home_once)
		{
			home_once = false;
			HomeKeyTwice();
		}
		else
		{
			home_once = true;
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (home_once)
						HomeKeyOnce();
					home_once = false;
				}
			}, HOME_DOUBLE_PRESS_TIME);
		}
	}

	/**
	 * The folder's own home command wins; without one the general_home_once preference runs, if
	 * set.
	 */
	void HomeKeyOnce() {
		if(this.home == null) {
			String s = Utilities.ReadPreference(String.class, "general_home_once");
			if(s != null && !Utilities.IsEmpty(s))
				Utilities.Exec(this, s);
		} else
			Utilities.Exec(this, this.home);
	}
	
	void HomeKeyTwice() {
		String s = Utilities.ReadPreference(String.class, "general_home_twice");
		if(s != null && !Utilities.IsEmpty(s))
			Utilities.Exec(this, s);
	}
	
	/**
	 * Loads only when SetPath accepted the path.
	 */
	boolean SetAndLoadPath(String p) {
		boolean ret = SetPath(p);
		if(ret)
			LoadLayout();
		return ret;
	}
	
	boolean SetAndLoadPath(File p) {
		boolean ret = SetPath(p);
		if(ret)
			LoadLayout();
		return ret;
	}

	/**
	 * Null or empty text is refused.
	 */
	boolean SetPath(String p) {
		return p == null || Utilities.IsEmpty(p) ? false : SetPath(new File(p));
	}

	/**
	 * A missing directory is created first. The path is taken only if it then is a directory other
	 * than the shared preferences folder; on refusal path keeps its old value, or the root if it
	 * had none.
	 */
	boolean SetPath(File file) {
		boolean ret = false;
		if(path == null) this.path = FILE_ROOT;
		if(file != null) {
			if(!file.exists())
				file.mkdirs();
			if(file.isDirectory() && !Utilities.SameFile(file, Utilities.GetSharedPreferencesDir())) {
				path = Utilities.UniquePath(file);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Copies the current settings to the layout_* preferences, using text forms where they exist;
	 * UpdateFromPreferences reads the same keys back.
	 */
	void SaveToPreferences() {
		Utilities.CLog("saving to prefs");
		Utilities.SavePreference("appearance_touch_slop", touch_slop_s);
		
		Utilities.SavePreference("layout_locked", locked);
		Utilities.SavePreference("layout_updating", updating);
		Utilities.SavePreference("layout_home", home);
		Utilities.SavePreference("layout_background_color", background_color);
		Utilities.SavePreference("layout_background", background_s);
		Utilities.SavePreference("layout_background_parallax", background_parallax);
		Utilities.SavePreference("layout_use_start_offsets", use_start_offsets);
		Utilities.SavePreference("layout_start_offset_x", start_x);
		Utilities.SavePreference("layout_start_offset_y", start_y);
		Utilities.SavePreference("layout_origin_x", origin_x);
		Utilities.SavePreference("layout_origin_y", origin_y);
		Utilities.SavePreference("layout_border_space", border_space_s);
		Utilities.SavePreference("layout_grid", grid);
		Utilities.SavePreference("layout_grid_relative", grid_relative);
		Utilities.SavePreference("layout_grid_width", grid_width);
		Utilities.SavePreference("layout_grid_height", grid_height);
		Utilities.SavePreference("layout_ims", ims);
		Utilities.SavePreference("layout_ims_ignore_quickbar", ims_ignore_quickbar);
		Utilities.SavePreference("layout_ims_dist_snap", ims_dist_snap_s);
		Utilities.SavePreference("layout_ims_dist_show_line", ims_dist_show_line_s);
		Utilities.SavePreference("layout_ims_dist_fade_line", ims_dist_fade_line_s);
		Utilities.SavePreference("layout_ims_grid", ims_grid);
		Utilities.SavePreference("layout_ims_grid_tiles_x", ims_grid_tiles_x_s);
		Utilities.SavePreference("layout_ims_grid_tiles_y", ims_grid_tiles_y_s);
		Utilities.SavePreference("layout_ims_color_indicator_position", ims_color_indicator_position);
		Utilities.SavePreference("layout_ims_color_indicator_snapped", ims_color_indicator_snapped);
		Utilities.SavePreference("layout_ims_color_indicator_primary", ims_color_indicator_primary);
		Utilities.SavePreference("layout_ims_color_indicator_grid", ims_color_indicator_grid);
		Utilities.SavePreference("layout_separate_coordinates", separate_coordinates);
		Utilities.SavePreference("layout_quick_bar", quick_bar);
		Utilities.SavePreference("layout_quick_relative", quick_relative);
		Utilities.SavePreference("layout_quick_height", quick_height);
		Utilities.SavePreference("layout_quick_slots", quick_slots);
		Utilities.SavePreference("layout_quick_item_relative", quick_item_relative);
		Utilities.SavePreference("layout_quick_item_width", quick_item_width);
		Utilities.SavePreference("layout_quick_item_height", quick_item_height);
		
		Utilities.SavePreference("layout_item_width", item_width_s);
		Utilities.SavePreference("layout_item_height", item_height_s);
		Utilities.SavePreference("layout_item_name_size", item_name_size);
		Utilities.SavePreference("layout_item_name_color", item_name_color);
		Utilities.SavePreference("layout_item_name_shadow_color", item_name_shadow_color);
		Utilities.SavePreference("layout_item_name_shadow", item_name_shadow);
		Utilities.SavePreference("layout_item_name_shadow_offset_x", item_name_shadow_offset_x);
		Utilities.SavePreference("layout_item_name_shadow_offset_y", item_name_shadow_offset_y);
		Utilities.SavePreference("layout_item_name_truncate", item_name_truncate);
		Utilities.SavePreference("layout_item_name_show", item_name_show);
		Utilities.SavePreference("layout_item_name_rotate", item_name_rotate);
	}
	
	/**
	 * Reads the layout_* keys written by SaveToPreferences, resolves the background path and unit
	 * distances, and ends with InitDesktop so sizes, grid and desktop bounds follow the new
	 * values.
	 */
	void UpdateFromPreferences() {
		Utilities.CLog("getting from prefs");
		locked = Utilities.ReadPreference(Boolean.class, "layout_locked");
		updating = Utilities.ReadPreference(Boolean.class, "layout_updating");
		home = Utilities.ReadPreference(String.class, "layout_home");
		background_color = Utilities.ReadPreference(Integer.class, "layout_background_color");
		background = background_s = Utilities.ReadPreference(String.class, "layout_background");
		background_parallax = Utilities.ReadPreference(Float.class, "layout_background_parallax");
		if(background_s != null)
			this.background = Utilities.QueryPath(this, background_s);
		use_start_offsets = Utilities.ReadPreference(Boolean.class, "layout_use_start_offsets");
		start_x = Utilities.ReadPreference(Integer.class, "layout_start_offset_x");
		start_y = Utilities.ReadPreference(Integer.class, "layout_start_offset_y");
		origin_x = Utilities.ReadPreference(Integer.class, "layout_origin_x");
		origin_y = Utilities.ReadPreference(Integer.class, "layout_origin_y");
		border_space_s = Utilities.ReadPreference(String.class, "layout_border_space");
		// Fallback chain for the distance: the stored text, then the default preference, then an
		// empty string.
		border_space = Utilities.GetUnitNumber(border_space_s, Utilities.ReadPreference(String.class, "layout_default_border_space"), "");
		grid = Utilities.ReadPreference(Boolean.class, "layout_grid");
		grid_relative = Utilities.ReadPreference(Boolean.class, "layout_grid_relative");
		grid_width = Utilities.ReadPreference(Integer.class, "layout_grid_width");
		grid_height = Utilities.ReadPreference(Integer.class, "layout_grid_height");
		ims = Utilities.ReadPreference(Boolean.class, "layout_ims");
		ims_ignore_quickbar = Utilities.ReadPreference(Boolean.class, "layout_ims_ignore_quickbar");
		ims_dist_snap_s = Utilities.ReadPreference(String.class, "layout_ims_dist_snap");
		ims_dist_show_line_s = Utilities.ReadPreference(String.class, "layout_ims_dist_show_line");
		ims_dist_fade_line_s = Utilities.ReadPreference(String.class, "layout_ims_dist_fade_line");
		ims_grid = Utilities.ReadPreference(Boolean.class, "layout_ims_grid");
		ims_grid_tiles_x_s = Utilities.ReadPreference(Integer.class, "layout_ims_grid_tiles_x");
		ims_grid_tiles_y_s = Utilities.ReadPreference(Integer.class, "layout_ims_grid_tiles_y");
		ims_color_indicator_position = Utilities.ReadPreference(Integer.class, "layout_ims_color_indicator_position");
		ims_color_indicator_snapped = Utilities.ReadPreference(Integer.class, "layout_ims_color_indicator_snapped");
		ims_color_indicator_primary = Utilities.ReadPreference(Integer.class, "layout_ims_color_indicator_primary");
		ims_color_indicator_grid = Utilities.ReadPreference(Integer.class, "layout_ims_color_indicator_grid");
		this.ims_dist_snap = Utilities.GetUnitNumber(this.ims_dist_snap_s, Utilities.ReadPreference(String.class, "layout_default_ims_dist_snap"), "");
		this.ims_dist_show_line = Utilities.GetUnitNumber(this.ims_dist_show_line_s, Utilities.ReadPreference(String.class, "layout_default_ims_dist_show_line"), "");
		this.ims_dist_fade_line = Utilities.GetUnitNumber(this.ims_dist_fade_line_s, Utilities.ReadPreference(String.class, "layout_default_ims_dist_fade_line"), "");
		separate_coordinates = Utilities.ReadPreference(Boolean.class, "layout_separate_coordinates");
		item_width_s = item_width = Utilities.ReadPreference(Integer.class, "layout_item_width");
		item_height_s = item_height = Utilities.ReadPreference(Integer.class, "layout_item_height");
		item_name_size = Utilities.ReadPreference(Integer.class, "layout_item_name_size");
		item_name_color = Utilities.ReadPreference(Integer.class, "layout_item_name_color");
		item_name_shadow_color = Utilities.ReadPreference(Integer.class, "layout_item_name_shadow_color");
		item_name_shadow = Utilities.ReadPreference(Boolean.class, "layout_item_name_shadow");
		item_name_shadow_offset_x = Utilities.ReadPreference(Integer.class, "layout_item_name_shadow_offset_x");
		item_name_shadow_offset_y = Utilities.ReadPreference(Integer.class, "layout_item_name_shadow_offset_y");
		item_name_truncate = Utilities.ReadPreference(Boolean.class, "layout_item_name_truncate");
		item_name_show = Utilities.ReadPreference(Boolean.class, "layout_item_name_show");
		item_name_rotate = Utilities.ReadPreference(Boolean.class, "layout_item_name_rotate");
		
		quick_bar = Utilities.ReadPreference(Boolean.class, "layout_quick_bar");
		quick_relative = Utilities.ReadPreference(Boolean.class, "layout_quick_relative");
		quick_height = Utilities.ReadPreference(Integer.class, "layout_quick_height");
		quick_slots = Utilities.ReadPreference(Integer.class, "layout_quick_slots");
		quick_item_relative = Utilities.ReadPreference(Boolean.class, "layout_quick_item_relative");
		quick_item_width = Utilities.ReadPreference(Integer.class, "layout_quick_item_width");
		quick_item_height = Utilities.ReadPreference(Integer.class, "layout_quick_item_height");

		InitDesktop();
	}

	static File GetLayoutFile(File path) {
		return new File(path, FILE_LAYOUT);
	}

	/**
	 * Returns the raw bytes of .layout, or null when the folder or file is missing or unreadable;
	 * only a missing folder shows a toast. Null content makes LoadLayoutGeneral fall back to
	 * PseudoLayout.
	 */
	byte[] LoadLayoutFile() {
		byte ret[] = null;
		if(path != null && new File(path).exists()) {
			File layout_file = new File(path, FILE_LAYOUT);
			if(layout_file.exists() && layout_file.canRead() && layout_file.isFile())
				ret = Utilities.ReadFile(layout_file);
		} else Utilities.Toast("error: could not load layout!");
		return ret;
	}

	/**
	 * Decides the format, applies the general settings and returns the item sections as offset and
	 * length pairs. A binary file starts with an empty UTF string written by ObjectOutputStream;
	 * text fails the stream header check, and the outer catch then sets binary to false.
	 */
	ArrayList<int[]> LoadLayoutGeneral(LoadingTask _task) {
		if(_task.content == null) {
			PseudoLayout();
			return null;
		}
		ArrayList<int[]> ret = null;
		byte[] parsed_content = null;
		try {
			// First pass: the format test. An EOFException here means the content ended early and
			// leaves binary false.
			try {
				_task.obin = new ObjectInputStream(new ByteArrayInputStream(_task.content));
				_task.binary = _task.obin.readUTF().equals("");
				_task.obin.close();
			} catch(EOFException e) {}
			try {
				_task.obin = new ObjectInputStream(new ByteArrayInputStream(_task.content));
			} catch(EOFException e) {}
			// Second pass copies the stream's data bytes. The buffer is as long as the whole
			// content, so this read ends with an EOFException that is swallowed; the item offsets
			// are later searched in this buffer.
			parsed_content = new byte[_task.content.length];
			try {
				_task.obin.readFully(parsed_content);
				_task.obin.close();
			} catch(EOFException e) {}
			// Third stream, at the start again, for ParseBinaryLayoutGeneral; LoadItemRunnable
			// then keeps reading items from this same stream.
			try {
				_task.obin = new ObjectInputStream(new ByteArrayInputStream(_task.content));
			} catch(EOFException e) {}
		} catch(Exception e) {
			e.printStackTrace();
			_task.binary = false;
		}
		// fall back to the text format if the content is not a binary layout
		if(_task.binary)
			ret = ParseBinaryLayoutGeneral(_task.obin, parsed_content);
		else ret = ParseLayout(_task.content, LAYOUT_FILE_MODE_GENERAL, true);
		return ret;
	}

	/**
	 * Reads the general block field by field in exactly the order SaveLayoutReal writes it, so any
	 * change on one side needs the same change on the other. A read error stops the block there,
	 * leaving later fields as they were, but the offsets are still computed.
	 */
	ArrayList<int[]> ParseBinaryLayoutGeneral(ObjectInputStream instream, byte[] content) {
		try {
			if(instream.readUTF().equals(""))
				;
			else return null;
			locked = instream.readBoolean();
			active = instream.readBoolean();
			updating = instream.readBoolean();
			// Optional strings are preceded by a presence flag.
			if(instream.readBoolean())
				home = instream.readUTF();
			background_color = instream.readInt();
			if(instream.readBoolean()) {
				background_s = instream.readUTF();
				this.background = Utilities.QueryPath(this, background_s);
			}
			background_parallax = instream.readFloat();
			workspace.SetTemporaryScrollX(instream.readInt());
			workspace.SetTemporaryScrollY(instream.readInt());
			use_start_offsets = instream.readBoolean();
			start_x = instream.readInt();
			start_y = instream.readInt();
			origin_x = instream.readInt();
			origin_y = instream.readInt();
			border_space_s = instream.readUTF();
			border_space = Utilities.GetUnitNumber(border_space_s, Utilities.ReadPreference(String.class, "layout_default_border_space"), "");
			grid = instream.readBoolean();
			grid_relative = instream.readBoolean();
			grid_width = instream.readInt();
			grid_height = instream.readInt();
			ims = instream.readBoolean();
			ims_ignore_quickbar = instream.readBoolean();
			ims_dist_snap_s = instream.readUTF();
			ims_dist_show_line_s = instream.readUTF();
			ims_dist_fade_line_s = instream.readUTF();
			ims_dist_snap = Utilities.GetUnitNumber(ims_dist_snap_s, Utilities.ReadPreference(String.class, "layout_default_ims_dist_snap"), "");
			ims_dist_show_line = Utilities.GetUnitNumber(ims_dist_show_line_s, Utilities.ReadPreference(String.class, "layout_default_ims_dist_show_line"), "");
			ims_dist_fade_line = Utilities.GetUnitNumber(ims_dist_fade_line_s, Utilities.ReadPreference(String.class, "layout_default_ims_dist_fade_line"), "");
			ims_grid = instream.readBoolean();
			ims_grid_tiles_x_s = instream.readInt();
			ims_grid_tiles_y_s = instream.readInt();
			ims_color_indicator_position = instream.readInt();
			ims_color_indicator_snapped = instream.readInt();
			ims_color_indicator_primary = instream.readInt();
			ims_color_indicator_grid = instream.readInt();
			separate_coordinates = instream.readBoolean();
			item_width_s = item_width = instream.readInt();
			item_height_s = item_height = instream.readInt();
			item_name_size = instream.readInt();
			item_name_color = instream.readInt();
			item_name_shadow_color = instream.readInt();
			item_name_shadow = instream.readBoolean();
			item_name_shadow_offset_x = instream.readInt();
			item_name_shadow_offset_y = instream.readInt();
			item_name_truncate = instream.readBoolean();
			item_name_show = instream.readBoolean();
			item_name_rotate = instream.readBoolean();
			quick_bar = instream.readBoolean();
			quick_relative = instream.readBoolean();
			quick_height = instream.readInt();
			quick_slots = instream.readInt();
			quick_item_relative = instream.readBoolean();
			quick_item_width = instream.readInt();
			quick_item_height = instream.readInt();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Each occurrence of the item magic starts a section running to the next one, the last one
		// to the end. Example: magic at 10, 80 and 150 in 200 bytes gives [10, 70], [80, 70] and
		// [150, 50].
		ArrayList<int[]> ret = new ArrayList<int[]>();
		List<Integer> indices = Utilities.KMP.IndicesOf(content, Utilities.BINARY_ITEM_MAGIC_ARRAY, 0);
		if(indices.size() >= 1) {
			int at_i, at_next = indices.get(0);
			for(int i = 0; i + 1 < indices.size(); ++i) {
				at_i = indices.get(i);
				at_next = indices.get(i + 1);
				ret.add(new int[]{
					at_i,
					at_next - at_i
				});
			}
			ret.add(new int[] {
				at_next,
				content.length - at_next
			});
		}
		return ret;
	}

	/**
	 * Reads the next item from the stream, so items come in file order and each call depends on
	 * the ones before it. Nothing is created when the magic bytes don't match, and a read error
	 * drops the item.
	 */
	void ParseBinaryLayoutItem(ObjectInputStream instream) {
		try {
			byte magic[] = new byte[Utilities.BINARY_ITEM_MAGIC_ARRAY.length];
			instream.readFully(magic, 0, Utilities.BINARY_ITEM_MAGIC_ARRAY.length);
			if(Utilities.Equals(magic, Utilities.BINARY_ITEM_MAGIC_ARRAY)) {
				Item item = new Item(this);
				item.save_me = true;
				item.x_portrait = instream.readInt();
				item.y_portrait = instream.readInt();
				if(instream.readBoolean())
					item.x_landscape = instream.readInt();
				else item.x_landscape = null;
				if(instream.readBoolean())
					item.y_landscape = instream.readInt();
				else item.y_landscape = null;
				item.width = instream.readInt();
				item.height = instream.readInt();
				item.rotation = instream.readFloat();
				item.z_position = instream.readInt();
				item.width_saved = instream.readInt();
				item.height_saved = instream.readInt();
				item.quick_bar = instream.readBoolean();
				item.quick_slot = instream.readInt();
				item.text_height = instream.readInt();
				item.name_color = instream.readInt();
				item.text_shadow = instream.readBoolean();
				item.shadow_offset_x = instream.readInt();
				item.shadow_offset_y = instream.readInt();
				item.shadow_color = instream.readInt();
				item.text_truncate = instream.readBoolean();
				item.text_show = instream.readBoolean();
				item.text_rotate = instream.readBoolean();
				if(instream.readBoolean())
					item.name_s = instream.readUTF();
				if(instream.readBoolean())
					item.path = item.path_s = instream.readUTF();
				if(instream.readBoolean())
					item.type = instream.readUTF();
				if(instream.readBoolean())
					item.icon_path = item.icon_path_s = instream.readUTF();
				if(instream.readBoolean())
					item.widget_id = instream.readInt();
				if(item != null)
					EnqueueProcessItem(item);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any section name other than "item" counts as general.
	 */
	int ProcessParsedMode(byte[] content, int mode_start, int mode_end) {
		String mode_s = new String(content, mode_start, mode_end - mode_start);
		int ret = LAYOUT_FILE_MODE_GENERAL;
		if(mode_s.equals("item"))
			ret = LAYOUT_FILE_MODE_ITEM;
		return ret;
	}

	/**
	 * Key and value are slices of the content, and value is null when its slice is empty. The line
	 * goes to the table of exclusive_mode; NONE drops it, and unknown keys are skipped.
	 */
	void ProcessParsedLine(byte[] content, int exclusive_mode, Item item, int key_start, int key_end, int value_start, int value_end) {
		String key = new String(content, key_start, key_end - key_start), value = null;
		if(value_start != value_end)
			value = new String(content, value_start, value_end - value_start);
		HashMap<String, Callable> map = null;
		if(exclusive_mode == LAYOUT_FILE_MODE_GENERAL) map = PARSE_GENERAL_MAP;
		else if(exclusive_mode == LAYOUT_FILE_MODE_ITEM) map = PARSE_ITEM_MAP;
		else return;
		if(map.containsKey(key))
			map.get(key).Call(value, this, item);
	}

	void ParseLayout(byte[] content, int exclusive_mode) {
		ParseLayout(content, exclusive_mode, false);
	}

	ArrayList<int[]> ParseLayout(byte[] content, int exclusive_mode, boolean count_item_sections) {
		return ParseLayout(content, exclusive_mode, count_item_sections, 0, content.length);
	}

	/**
	 * Byte-wise parser for the text format over the range cfrom to cfrom + clength. Lines are "key
	 * = value", sections "[name]", and '#' at a line start comments the line. Blanks are skipped,
	 * so a value keeps inner blanks but loses leading and trailing ones. In item mode each [item]
	 * section creates an Item, queued at the next section or the end; with count_item_sections
	 * set, each item section's start and length is returned.
	 */
	ArrayList<int[]> ParseLayout(final byte[] content, final int exclusive_mode, final boolean count_item_sections, final int cfrom, final int clength)
	{
		ArrayList<int[]> item_offsets = null;
		if (count_item_sections) item_offsets = new ArrayList<int[]>();
		int item_start = 0;
		Item i = null;
		int section_mode = LAYOUT_FILE_MODE_NONE;
		int status = LAYOUT_STATUS_NONE;
		int variable_start = 0;
		int variable_end = 0;
		int value_start = 0;
		int value_end = 0;
		for (int j = cfrom; j < cfrom + clength; j++)
			switch (content[j])
			{
				case '#':
					if (status == LAYOUT_STATUS_NONE) status = LAYOUT_STATUS_COMMENT;
					break;
				case '\n':
					// A line counts once it has '='; a line ending right after '=' yields a null
					// value.
					if (status == LAYOUT_STATUS_VALUE || status == LAYOUT_STATUS_PRE_VALUE) ProcessParsedLine(content, section_mode == exclusive_mode ? section_mode : LAYOUT_FILE_MODE_NONE, i, variable_start, variable_end, value_start, value_end);
					status = LAYOUT_STATUS_NONE;
					break;
				case '=':
					// '=' inside a value is not special; it stays in the value because later
					// characters extend value_end past it.
					if (status != LAYOUT_STATUS_COMMENT && status != LAYOUT_STATUS_PRE_VALUE && status != LAYOUT_STATUS_VALUE) { status = LAYOUT_STATUS_PRE_VALUE; value_end = value_start; }
					break;
				case '[':
					if (status == LAYOUT_STATUS_NONE)
					{
						// The index bumped here is overwritten when the section name's first
						// letter sets variable_start.
						variable_start++;
						// Reaching a new section closes the previous item section. Example:
						// "[general]" at 0, "[item]" at 20 and at 31 give [20, 11], and the end
						// adds the last section from 31.
						if (count_item_sections && section_mode == LAYOUT_FILE_MODE_ITEM)
						{
							item_offsets.add(new int[] {item_start, j - item_start});
						}
						item_start = j;
					}
					break;
				case ']':
					if (status != LAYOUT_STATUS_COMMENT && status != LAYOUT_STATUS_PRE_VALUE && status != LAYOUT_STATUS_VALUE)
					{
						status = LAYOUT_STATUS_NONE;
						// The section name is the key-like run read before ']', such as "item".
						section_mode = ProcessParsedMode(content, variable_start, variable_end);
						if (section_mode == LAYOUT_FILE_MODE_ITEM)
						{
							if (exclusive_mode == LAYOUT_FILE_MODE_ITEM)
							{
								// Only item mode builds Items; the previous one is queued before
								// the next starts. New items get save_me, so SaveLayoutReal writes
								// them back.
								if (i != null) EnqueueProcessItem(i);
								i = new Item(this);
								i.save_me = true;
							}
						}
					}
					break;
				case ' ':
				case '\t':
					break;
				default:
					if (status == LAYOUT_STATUS_NONE)
					{
						status = LAYOUT_STATUS_VARIABLE;
						variable_start = j;
					}
					else if (status == LAYOUT_STATUS_PRE_VALUE)
					{
						status = LAYOUT_STATUS_VALUE;
						value_start = j;
						value_end = j + 1;
					}
					if (status == LAYOUT_STATUS_VARIABLE) variable_end = j + 1;
					else if (status == LAYOUT_STATUS_VALUE) value_end = j + 1;
			}
		// The last item section runs to the end of the range.
		if (count_item_sections && section_mode == LAYOUT_FILE_MODE_ITEM)
		{
			item_offsets.add(new int[] {item_start, cfrom + clength - item_start});
		}
		// A last line without a newline is processed here.
		if (status == LAYOUT_STATUS_VALUE || status == LAYOUT_STATUS_PRE_VALUE) ProcessParsedLine(content, section_mode == exclusive_mode ? section_mode : LAYOUT_FILE_MODE_NONE, i, variable_start, variable_end, value_start, value_end);
		if (i != null) EnqueueProcessItem(i);
		return item_offsets;
	}
	
	/**
	 * Works only during a load. Prepares the item, drops it when it seems to be a file that no
	 * longer exists, fills negative sizes with defaults, puts items lacking x or y on a free tile
	 * unless they belong in the quickbar, and attaches quickbar items while the bar is on.
	 */
	void EnqueueProcessItem(Item item)
	{
		if (item_loading_queue != null)
		{
			Utilities.CLog("processing fresh loaded item [" + item + "]");
			item.Prepare();
			if (item.SeemsFile() && !item.IsFile()) return; // its file is gone
			if (item.width < 0) item.width = item.GetDefaultWidth();
			if (item.height < 0) item.height = item.GetDefaultHeight();
			if ((item.recalc_x || item.recalc_y) && !item.quick_bar) CalculateItemPosition(item);
			if (quick_bar && item.quick_bar) quickbar.AttachLoad(item);
			item_loading_queue.add(item);
		}
	}
	
	/**
	 * Adds the queued items in z order; SortByZ renumbers them 0, 1, 2 and AddItem keeps those
	 * numbers.
	 */
	void ProcessItemLoadingQueue()
	{
		if (item_loading_queue != null)
		{
			Utilities.CLog("loading z order");
			SortByZ(item_loading_queue);
			for (Item i : item_loading_queue) AddItem(i);
		}
	}
	
	/**
	 * Holding the items lock keeps the list unchanged while it is written; a postponed load is
	 * posted to the UI thread instead of running inside the lock.
	 */
	void SaveLayout() {
		synchronized (items) {
			Utilities.CLog("called SaveLayout()", 3);
			notify_save = false;
			if (loading || saving) {
				//we're loading or saving -> keep calm and notify us after the current process has finished
				notify_save = true;
				Utilities.CLog("already loading or saving - notifying next time");
			} else {
				//we're saving now | indicate we're saving from now
				Utilities.CLog("saving now");
				saving = true;
				SaveLayoutReal();
				//save complete | indicate we've finished this process
				saving = false;
				//a load asked for meanwhile runs now, on the ui thread
				if (notify_load) Utilities.RunOnUiThread(new Runnable()
				{
					public void run()
					{
						LoadLayout();
					}
				});
			}
		}
	}
	
	/**
	 * Writes the layout to .layout in the binary or text format chosen by general_binary_format.
	 * Returns false without writing before a full load, without a path, or when the folder is
	 * gone. Only items with save_me are written, and a successful write clears pseudo.
	 */
	boolean SaveLayoutReal()
	{
		synchronized (items)
		{
			Utilities.CLog("---------------- saving layout to file ----------------");
			String topath = path;
			if (!loaded_full) return false; //never save if layout is not properly loaded
			if (topath == null) return false;
			File loc = new File(topath);
			if (!loc.exists()) return false;
			Utilities.CLog("saving is still up");
			
			File file = new File(topath, FILE_LAYOUT);
			if (Utilities.ReadPreference(Boolean.class, "general_binary_format"))
			{
				byte[] content = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try
				{
					ObjectOutputStream out = new ObjectOutputStream(bos);
					// The empty UTF string marks the binary format for LoadLayoutGeneral.
					out.writeUTF("");
					out.writeBoolean(locked);
					out.writeBoolean(active);
					out.writeBoolean(updating);
					if (home != null)
					{
						out.writeBoolean(true);
						out.writeUTF(home);
					}
					else out.writeBoolean(false);
					out.writeInt(background_color);
					if (background_s != null)
					{
						out.writeBoolean(true);
						out.writeUTF(background_s);
					}
					else out.writeBoolean(false);
					out.writeFloat(background_parallax);
					// The current scroll is saved as the offset restored after the next load.
					out.writeInt(workspace.getScrollX());
					out.writeInt(workspace.getScrollY());
					out.writeBoolean(use_start_offsets);
					out.writeInt(start_x);
					out.writeInt(start_y);
					out.writeInt(origin_x);
					out.writeInt(origin_y);
					out.writeUTF(border_space_s == null ? "" : border_space_s);
					out.writeBoolean(grid);
					out.writeBoolean(grid_relative);
					out.writeInt(grid_width);
					out.writeInt(grid_height);
					out.writeBoolean(ims);
					out.writeBoolean(ims_ignore_quickbar);
					out.writeUTF(ims_dist_snap_s == null ? "" : ims_dist_snap_s);
					out.writeUTF(ims_dist_show_line_s == null ? "" : ims_dist_show_line_s);
					out.writeUTF(ims_dist_fade_line_s == null ? "" : ims_dist_fade_line_s);
					out.writeBoolean(ims_grid);
					out.writeInt(ims_grid_tiles_x_s);
					out.writeInt(ims_grid_tiles_y_s);
					out.writeInt(ims_color_indicator_position);
					out.writeInt(ims_color_indicator_snapped);
					out.writeInt(ims_color_indicator_primary);
					out.writeInt(ims_color_indicator_grid);
					out.writeBoolean(separate_coordinates);
					out.writeInt(item_width_s);
					out.writeInt(item_height_s);
					out.writeInt(item_name_size);
					out.writeInt(item_name_color);
					out.writeInt(item_name_shadow_color);
					out.writeBoolean(item_name_shadow);
					out.writeInt(item_name_shadow_offset_x);
					out.writeInt(item_name_shadow_offset_y);
					out.writeBoolean(item_name_truncate);
					out.writeBoolean(item_name_show);
					out.writeBoolean(item_name_rotate);
					out.writeBoolean(quick_bar);
					out.writeBoolean(quick_relative);
					out.writeInt(quick_height);
					out.writeInt(quick_slots);
					out.writeBoolean(quick_item_relative);
					out.writeInt(quick_item_width);
					out.writeInt(quick_item_height);
					for (Item i : items)
					{
						if (i.save_me)
						{
							// Each item starts with the magic bytes that ParseBinaryLayoutGeneral
							// searches for to split the items.
							out.write(Utilities.BINARY_ITEM_MAGIC_ARRAY);
							out.writeInt(i.x_portrait);
							out.writeInt(i.y_portrait);
							if (i.x_landscape != null)
							{
								out.writeBoolean(true);
								out.writeInt(i.x_landscape);
							}
							else out.writeBoolean(false);
							if (i.y_landscape != null)
							{
								out.writeBoolean(true);
								out.writeInt(i.y_landscape);
							}
							else out.writeBoolean(false);
							out.writeInt(i.width);
							out.writeInt(i.height);
							out.writeFloat(i.rotation);
							out.writeInt(i.z_position);
							out.writeInt(i.width_saved);
							out.writeInt(i.height_saved);
							out.writeBoolean(i.quick_bar);
							out.writeInt(i.quick_slot);
							out.writeInt(i.text_height);
							out.writeInt(i.name_color);
							out.writeBoolean(i.text_shadow);
							out.writeInt(i.shadow_offset_x);
							out.writeInt(i.shadow_offset_y);
							out.writeInt(i.shadow_color);
							out.writeBoolean(i.text_truncate);
							out.writeBoolean(i.text_show);
							out.writeBoolean(i.text_rotate);
							if (i.name_s != null)
							{
								out.writeBoolean(true);
								out.writeUTF(i.name_s);
							}
							else out.writeBoolean(false);
							if (i.path_s != null)
							{
								out.writeBoolean(true);
								out.writeUTF(i.path_s);
							}
							else out.writeBoolean(false);
							// The type is stored only when it differs from the item's default, the
							// icon only when not empty.
							if (i.type != null && !i.type.equals(i.GetDefaultType()))
							{
								out.writeBoolean(true);
								out.writeUTF(i.type);
							}
							else out.writeBoolean(false);
							if (i.icon_path_s != null && !Utilities.IsEmpty(i.icon_path_s))
							{
								out.writeBoolean(true);
								out.writeUTF(i.icon_path_s);
							}
							else out.writeBoolean(false);
							// widget_id is written only for real widgets.
							if (i.widget_id != AppWidgetManager.INVALID_APPWIDGET_ID)
							{
								out.writeBoolean(true);
								out.writeInt(i.widget_id);
							}
							else out.writeBoolean(false);
						}
					}
					out.flush();
					content = bos.toByteArray();
					out.close();
					bos.close();
				} catch (Exception e) {e.printStackTrace();}
				Utilities.CLog("finished building binary string");
				if (!Utilities.WriteToFile(file, content)) return false;
			}
			else
			{
				// Text format: "[general]" then one "[item]" section per item, padded with blanks
				// the parser skips. Colors go out in hex through Int2Hex0x.
				StringBuffer buffer = new StringBuffer();
				buffer.append("[general]");
				buffer.append("\nlocked   = "); buffer.append(locked);
				buffer.append("\nactive   = "); buffer.append(active);
				buffer.append("\nupdating = "); buffer.append(updating); buffer.append("\n");
				if (home != null) {buffer.append("\nhome = "); buffer.append(home);}
				buffer.append("\nbackground_color = "); buffer.append(Utilities.Int2Hex0x(background_color));
				if (background_s != null) {buffer.append("\nbackground = "); buffer.append(background_s);}
				buffer.append("\nbackground_parallax = "); buffer.append(background_parallax);
				buffer.append("\n");
				buffer.append("\noffset_x          = "); buffer.append(workspace.getScrollX());
				buffer.append("\noffset_y          = "); buffer.append(workspace.getScrollY());
				buffer.append("\nuse_start_offsets = "); buffer.append(use_start_offsets);
				buffer.append("\nstart_offset_x    = "); buffer.append(start_x);
				buffer.append("\nstart_offset_y    = "); buffer.append(start_y);
				buffer.append("\norigin_x          = "); buffer.append(origin_x);
				buffer.append("\norigin_y          = "); buffer.append(origin_y);
				buffer.append("\n"); buffer.append("\nborder_space  = "); buffer.append(border_space_s);
				buffer.append("\n"); buffer.append("\ngrid          = "); buffer.append(grid);
				buffer.append("\ngrid_relative = "); buffer.append(grid_relative);
				buffer.append("\ngrid_width    = "); buffer.append(grid_width);
				buffer.append("\ngrid_height   = "); buffer.append(grid_height);
				buffer.append("\n"); buffer.append("\nims                          = "); buffer.append(ims);
				buffer.append("\nims_ignore_quickbar          = "); buffer.append(ims_ignore_quickbar);
				buffer.append("\nims_dist_snap                = "); buffer.append(ims_dist_snap_s);
				buffer.append("\nims_dist_show_line           = "); buffer.append(ims_dist_show_line_s);
				buffer.append("\nims_dist_fade_line           = "); buffer.append(ims_dist_fade_line_s);
				buffer.append("\nims_grid                     = "); buffer.append(ims_grid);
				buffer.append("\nims_grid_tiles_x             = "); buffer.append(ims_grid_tiles_x_s);
				buffer.append("\nims_grid_tiles_y             = "); buffer.append(ims_grid_tiles_y_s);
				buffer.append("\nims_color_indicator_position = "); buffer.append(Utilities.Int2Hex0x(ims_color_indicator_position));
				buffer.append("\nims_color_indicator_snapped  = "); buffer.append(Utilities.Int2Hex0x(ims_color_indicator_snapped));
				buffer.append("\nims_color_indicator_primary  = "); buffer.append(Utilities.Int2Hex0x(ims_color_indicator_primary));
				buffer.append("\nims_color_indicator_grid     = "); buffer.append(Utilities.Int2Hex0x(ims_color_indicator_grid));
				buffer.append("\n"); buffer.append("\nseparate_coordinates      = "); buffer.append(separate_coordinates);
				buffer.append("\nitem_width                = "); buffer.append(item_width_s);
				buffer.append("\nitem_height               = "); buffer.append(item_height_s);
				buffer.append("\nitem_name_size            = "); buffer.append(item_name_size);
				buffer.append("\nitem_name_color           = "); buffer.append(Utilities.Int2Hex0x(item_name_color));
				buffer.append("\nitem_name_shadow_color    = "); buffer.append(Utilities.Int2Hex0x(item_name_shadow_color));
				buffer.append("\nitem_name_shadow          = "); buffer.append(item_name_shadow);
				buffer.append("\nitem_name_shadow_offset_x = "); buffer.append(item_name_shadow_offset_x);
				buffer.append("\nitem_name_shadow_offset_y = "); buffer.append(item_name_shadow_offset_y);
				buffer.append("\nitem_name_truncate        = "); buffer.append(item_name_truncate);
				buffer.append("\nitem_name_show            = "); buffer.append(item_name_show);
				buffer.append("\nitem_name_rotate          = "); buffer.append(item_name_rotate);
				buffer.append("\n"); buffer.append("\nquick_bar           = "); buffer.append(quick_bar);
				buffer.append("\nquick_relative      = "); buffer.append(quick_relative);
				buffer.append("\nquick_height        = "); buffer.append(quick_height);
				buffer.append("\nquick_slots         = "); buffer.append(quick_slots);
				buffer.append("\nquick_item_relative = "); buffer.append(quick_item_relative);
				buffer.append("\nquick_item_width    = "); buffer.append(quick_item_width);
				buffer.append("\nquick_item_height   = "); buffer.append(quick_item_height);
				for (Item i : items)
				{
					if (i.save_me)
					{
						buffer.append("\n\n[item]");
						buffer.append("\nx            = "); buffer.append(i.x_portrait);
						buffer.append("\ny            = "); buffer.append(i.y_portrait);
						if (i.x_landscape != null)
						{
							buffer.append("\nx_land       = "); buffer.append(i.x_landscape);
						}
						if (i.y_landscape != null)
						{
							buffer.append("\ny_land       = "); buffer.append(i.y_landscape);
						}
						buffer.append("\nwidth        = "); buffer.append(i.width);
						buffer.append("\nheight       = "); buffer.append(i.height);
						buffer.append("\nrotation     = "); buffer.append(i.rotation);
						buffer.append("\nz_position   = "); buffer.append(i.z_position);
						buffer.append("\nwidth_saved  = "); buffer.append(i.width_saved);
						buffer.append("\nheight_saved = "); buffer.append(i.height_saved);
						buffer.append("\n"); buffer.append("\nquick_bar  = "); buffer.append(i.quick_bar);
						buffer.append("\nquick_slot = "); buffer.append(i.quick_slot);
						buffer.append("\n"); buffer.append("\ntext_size            = "); buffer.append(i.text_height);
						buffer.append("\ntext_color           = "); buffer.append(Utilities.Int2Hex0x(i.name_color));
						buffer.append("\ntext_shadow          = "); buffer.append(i.text_shadow);
						buffer.append("\ntext_shadow_offset_x = "); buffer.append(i.shadow_offset_x);
						buffer.append("\ntext_shadow_offset_y = "); buffer.append(i.shadow_offset_y);
						buffer.append("\ntext_shadow_color    = "); buffer.append(Utilities.Int2Hex0x(i.shadow_color));
						buffer.append("\ntext_truncate        = "); buffer.append(i.text_truncate);
						buffer.append("\ntext_show            = "); buffer.append(i.text_show);
						buffer.append("\ntext_rotate          = "); buffer.append(i.text_rotate);
						buffer.append("\n\n");
						if (i.name_s != null){buffer.append("name = \""); buffer.append(i.name_s); buffer.append("\"\n");}
						if (i.path_s != null){buffer.append("path = \""); buffer.append(i.path_s); buffer.append("\"\n");}
						if (i.type != null && !i.type.equals(i.GetDefaultType())){buffer.append("type = \""); buffer.append(i.type); buffer.append("\"\n");}
						if (i.icon_path_s != null && !Utilities.IsEmpty(i.icon_path_s)){buffer.append("icon = \""); buffer.append(i.icon_path_s); buffer.append("\"\n");}
						if (i.widget_id != AppWidgetManager.INVALID_APPWIDGET_ID){buffer.append("widget_id = "); buffer.append(i.widget_id); buffer.append("\n");}
					}
				}
				Utilities.CLog("finished building string");
				if (!Utilities.WriteToFile(file, buffer.toString())) return false;
			}
		}
		Utilities.CLog("---------------- success ----------------");
		pseudo = false;
		return true;
	}
	
	/**
	 * Sets up an empty desktop when no file could be read; pseudo stays true until a save writes a
	 * file.
	 */
	void PseudoLayout()
	{
		InitDesktop();
		pseudo = true;
	}
	
	/**
	 * Starts an asynchronous load, or postpones it while a load or save runs; loading stays true
	 * until onPostExecute.
	 */
	void LoadLayout() {
		Utilities.CLog("loading", 3);
		notify_load = false;
		if (loading || saving) {
			//we're loading or saving -> keep calm and notify us after the current process has finished
			Utilities.CLog("already loading or saving - notifying next time");
			notify_load = true;
		} else {
			//we're loading now | indicate we're loading from now
			loading = true;
			Utilities.CLog("---------------- loading layout ----------------");
			new LoadingTask().execute();
		}
	}
	
	void SortByZ(List<Item> list)
	{
		SortByZ(list, true);
	}
	/**
	 * Sorts by Item.ZComparator while holding the list's lock; with reorganize, the z values
	 * become the positions 0, 1, 2 and so on, closing any gaps.
	 */
	void SortByZ(List<Item> list, boolean reorganize)
	{
		synchronized (list)
		{
			Collections.sort(list, new Item.ZComparator());
			if (reorganize)
			{
				int z = 0;
				for (Item i : list)
				{
					i.z_position = z;
					z += 1;
				}
			}
		}
	}
	
	/**
	 * Final load steps: checks the quickbar indices, computes the desktop bounds, starts the
	 * folder watcher, then marks the load complete, which SaveLayoutReal requires.
	 */
	void ProcessLoadedItems()
	{
		Utilities.CLog("processing items - checking quick bar indices");
		quickbar.CheckIndices();
		Utilities.CLog("processing items - creating desktop");
		RecalcDesktop();
		Utilities.CLog("processing items - checking values");
		RegisterINotify();
		Utilities.CLog("processing items - finished processing items");
		loaded_full = true;
	}
	
	/**
	 * Default bar height as a percentage of parent_size for about 15mm, at least 10. Example: if
	 * 15mm were 250 pixels and the larger side 1920, 25000 / 1920 gives 13.
	 */
	static int GetDefaultQuickbarHeight(int parent_size)
	{
		final int default_height = Utilities.MMToPixels(15.0f, 20);
		int new_height = (int) ((default_height * 100.0) / parent_size);
		if (new_height < 10) new_height = 10;
		return new_height;
	}
	
	/**
	 * Turns the stored bar settings into pixels. Relative: the bar is quick_height percent of the
	 * height, or of the width with swap, and item sizes are percentages of the bar; height 1920
	 * and 15 give 288. Absolute: the values are pixels, with a 15mm bar when the height is
	 * negative. With swap the bar stands upright, so the item width comes from its height.
	 */
	void CreateQuickBar()
	{
		if (quick_bar)
		{
			if (quick_relative)
			{
				if (quick_height < 0) quick_height = GetDefaultQuickbarHeight(height > width ? height : width);
				if (swap)
				{
					quick_pixel_wh = (int) (width * quick_height * 0.01);
					quick_item_pixel_width = (int) (quickbar.GetHeight() * quick_item_width * 0.01);
					quick_item_pixel_height = (int) (quickbar.GetWidth() * quick_item_height * 0.01);
				}
				else
				{
					quick_pixel_wh = (int) (height * quick_height * 0.01);
					quick_item_pixel_width = (int) (quickbar.GetWidth() * quick_item_width * 0.01);
					quick_item_pixel_height = (int) (quickbar.GetHeight() * quick_item_height * 0.01);
				}
				
			}
			else
			{
				if (quick_height < 0)
				{
					quick_height = Utilities.MMToPixels(15.0f, 20);
				}
				quick_pixel_wh = quick_height;
				quick_item_pixel_width = quick_item_width;
				quick_item_pixel_height = quick_item_height;
			}
		}
	}

	//positioning
	static int GetDefaultGridTilesX(int w) {
		// Default column count: one per 13mm of width, kept between 4 and 8. Example: if 13mm were
		// 200 pixels, 1080 / 200 gives 5.
		int ret=w/Utilities.MMToPixels(13.0f,50);
		if(ret<4)ret=4;
		else if(ret>8)ret=8;
		return ret;
	}
	static int GetDefaultGridTilesY(int h) {
		// Default row count: one per 17.94mm of height, kept between 4 and 10.
		int ret=h/Utilities.MMToPixels(17.94f,50);
		if(ret<4)ret=4;
		else if(ret>10)ret=10;
		return ret;
	}
	/**
	 * Derives tile and item sizes from the portrait workspace size; with swap the guide tile sides
	 * are exchanged. The relative grid divides by the tile counts, filling counts of 0 or less
	 * with defaults: 1080 / 5 = 216 pixels. Stored item sizes of 0 or less take the smaller of
	 * 10mm and the other side: stored width 120 with a 10mm height of 160 gives 120 by 120.
	 */
	void CreateDimensions() {
		if(ims_grid) {
			ims_grid_tiles_x=ims_grid_tiles_x_s;
			ims_grid_tiles_y=ims_grid_tiles_y_s;
			if(ims_grid_tiles_x<=0)ims_grid_tiles_x=GetDefaultGridTilesX(workspace.GetPortraitWidth());
			if(ims_grid_tiles_y<=0)ims_grid_tiles_y=GetDefaultGridTilesY(workspace.GetPortraitHeight());
			ims_tile_pw=workspace.GetPortraitWidth()/ims_grid_tiles_x;
			ims_tile_ph=workspace.GetPortraitHeight()/ims_grid_tiles_y;
			if(swap) {
				int tmp=ims_tile_pw;
				ims_tile_pw=ims_tile_ph;
				ims_tile_ph=tmp;
			}
			ims_tile_pw_h=ims_tile_pw/2;
			ims_tile_ph_h=ims_tile_ph/2;
		}
		if(grid_relative) {
			if(grid_width<=0)grid_width=GetDefaultGridTilesX(workspace.GetPortraitWidth());
			if(grid_height<=0)grid_height=GetDefaultGridTilesY(workspace.GetPortraitHeight());
			grid_pixel_width=workspace.GetPortraitWidth()/grid_width;
			grid_pixel_height=workspace.GetPortraitHeight()/grid_height;
		}else {
			grid_pixel_width=grid_width;
			grid_pixel_height=grid_height;
		}
		if(item_width_s<=0)item_width=Utilities.MMToPixels(10.0f);
		if(item_height_s<=0)item_height=Utilities.MMToPixels(10.0f);
		int min=Math.min(item_width,item_height);
		if(item_width<=0||item_height<=0)min=Math.max(item_width,item_height);
		if(item_width_s<=0)item_width=min;
		if(item_height_s<=0)item_height=min;
	}
	//edit menu
	void SaveEditMenuEdits() {
		// Only with an edit dialog open: writes the rows into its item, then saves the layout.
		if(edit_menu_item!=null) {
			SaveEditMenuEdits(edit_menu_item);
			SaveLayout();
		}
	}
	/**
	 * Copies every edit row into item. Landscape coordinates are set only when their row is
	 * checked and cleared otherwise. Size and rotation come from the scratch Items the dialogs
	 * changed; a null path row keeps the old path. ResolveAll runs last so derived state follows
	 * the new values.
	 */
	void SaveEditMenuEdits(Item item) {
		item.x_portrait=(Integer)edit_menu_layout_x.value;
		item.y_portrait=(Integer)edit_menu_layout_y.value;
		if((Boolean)edit_menu_layout_use_land_coordinates.value) {
			item.x_landscape=(Integer)edit_menu_layout_x_land.value;
			item.y_landscape=(Integer)edit_menu_layout_y_land.value;
		}else {
			item.x_landscape=null;
			item.y_landscape=null;
		}
		Item sz=(Item)edit_menu_layout_size.value;
		item.UpdateDimensions(sz.width, sz.height);
		item.rotation=((Item)edit_menu_layout_rotation.value).rotation;
		item.SetIcon((String)edit_menu_appearance_icon.value);
		String new_name=(String)edit_menu_appearance_name.value;
		// A null name is always written, a text only when it differs.
		if(new_name==null||!new_name.equals(item.name)) {
			item.name_s=new_name;
			item.name=new_name;
		}
		item.SetTextHeight((Integer)edit_menu_appearance_name_size.value);
		item.name_color=(Integer)edit_menu_appearance_name_color.value;
		item.shadow_color=(Integer)edit_menu_appearance_name_shadow_color.value;
		item.text_shadow=(Boolean)edit_menu_appearance_name_shadow.value;
		item.shadow_offset_x=(Integer)edit_menu_appearance_name_shadow_offset_x.value;
		item.shadow_offset_y=(Integer)edit_menu_appearance_name_shadow_offset_y.value;
		item.text_truncate=(Boolean)edit_menu_appearance_name_truncate.value;
		item.text_show=(Boolean)edit_menu_appearance_name_show.value;
		item.text_rotate=(Boolean)edit_menu_appearance_name_rotate.value;
		item.type=(String)edit_menu_general_type.value;
		String new_path=(String)edit_menu_general_path.value;
		if(new_path!=null) {
			item.path_s=new_path;
			item.path=new_path;
		}
		item.ResolveAll();
	}
	/**
	 * Asks before dropping edits; confirming closes the edit dialog without saving.
	 */
	@SuppressLint("NewApi")
	void EditMenuDiscardDialog() {
		AlertDialog.Builder ad=new AlertDialog.Builder(Utilities.context);
		ad.setTitle(R.string.edit_menu_discard_title);
		ad.setMessage(R.string.edit_menu_discard_message);
		ad.setIcon(R.drawable.warning);
		ad.setPositiveButton(R.string.edit_menu_discard_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				edit_menu.dismiss();
			}
		});
		ad.setNegativeButton(R.string.edit_menu_discard_negative,null);
		ad.show();
	}
	/**
	 * Saves the rows into the item and the layout file, then closes.
	 */
	void EditMenuSaveDialog() {
		AlertDialog.Builder ad=new AlertDialog.Builder(Utilities.context);
		ad.setTitle(R.string.edit_menu_save_title);
		ad.setMessage(R.string.edit_menu_save_message);
		ad.setPositiveButton(R.string.edit_menu_save_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				SaveEditMenuEdits();
				edit_menu.dismiss();
				requestLayout();
			}
		});
		ad.setNegativeButton(R.string.edit_menu_save_negative,null);
		ad.setIcon(R.drawable.ic_action_save);
		ad.show();
	}
	/**
	 * Back or home while editing lands here. The flag stops a second prompt from stacking and
	 * clears when the prompt closes. POSITIVE saves and closes, NEUTRAL closes without saving,
	 * NEGATIVE returns to editing.
	 */
	void EditMenuSaveDiscardDialog() {
		if(!edit_save_discard_dialog) {
			edit_save_discard_dialog=true;
			AlertDialog.Builder ad=new AlertDialog.Builder(Utilities.context);
			ad.setTitle(R.string.edit_menu_save_discard_title);
			ad.setMessage(R.string.edit_menu_save_discard_message);
			ad.setPositiveButton(R.string.edit_menu_save_discard_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int w) {
					SaveEditMenuEdits();
					edit_menu.dismiss();
					requestLayout();
				}
			});
			ad.setNeutralButton(R.string.edit_menu_save_discard_neutral, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int w) {
					edit_menu.dismiss();
				}
			});
			ad.setNegativeButton(R.string.edit_menu_save_discard_negative,null);
			ad.setIcon(R.drawable.ic_action_save);
			Dialog dialog=ad.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					edit_save_discard_dialog=false;
				}
			});
			dialog.show();
		}
	}
	/**
	 * Opens the full-screen edit dialog for item. It can't be cancelled; back opens the save
	 * prompt. All tabs share one ListView, and a tab change swaps in that page's adapter. Row
	 * values are loaded from the item before the dialog shows, opening on the appearance tab.
	 */
	void ItemEditMenu(Item item) {
		if(item!=null&&edit_entries!=null&&edit_entries.size()>=1) {
			edit_menu_item=item;
			View edit_view=Utilities.InflateLayout(R.layout.edit_view);
			edit_menu=new Dialog(Utilities.context,R.style.FullscreenDialog);
			edit_menu.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			edit_menu.setCancelable(false);
			edit_menu.setContentView(edit_view);
			edit_menu.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing by any path detaches the item's replica and clears the edit state
					// that HomeKey checks.
					if(edit_menu_item!=null)edit_menu_item.DetachReplica();
					edit_menu_shown=false;
					edit_menu_item=null;
				}
			});
			edit_menu.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
					boolean ret=false;
					if(keycode==KeyEvent.KEYCODE_BACK) {
						ret=true;
						EditMenuSaveDiscardDialog();
					}
					return ret;
				}
			});
			Button discard=(Button)edit_view.findViewById(R.id.discard),save=(Button)edit_view.findViewById(R.id.save);
			final ListView list=(ListView)edit_view.findViewById(R.id.list);
			TabHost tabs=(TabHost)edit_view.findViewById(android.R.id.tabhost);
			discard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditMenuDiscardDialog();
				}
			});
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditMenuSaveDialog();
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EditTabEntry tab=(EditTabEntry)list.getTag();
					EditListEntry ent=tab.Get(position);
					// CLICK_SAVE_DISMISS saves and closes, CLICK_SAVE saves, CLICK_DISMISS closes.
					// Any other value leaves the dialog as it is.
					switch(ent.Click()) {
						case EditListEntry.CLICK_SAVE_DISMISS:
							SaveEditMenuEdits();
							edit_menu.dismiss();
							requestLayout();
						break;
						case EditListEntry.CLICK_SAVE:
							SaveEditMenuEdits();
							requestLayout();
						break;
						case EditListEntry.CLICK_DISMISS:
							edit_menu.dismiss();
						break;
					}
				}
			});
			tabs.setup();
			tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tab_id) {
					SetEditTab(tab_id,edit_tab_page_map,list);
				}
			});
			// Tab ids are page indices as strings, which SetEditTab turns back into keys of
			// edit_tab_page_map.
			int key_counter=0;
			edit_tab_page_map=new HashMap<Integer,EditTabEntry>();
			for(final EditTabEntry page:edit_entries) {
				edit_tab_page_map.put(key_counter, page);
				tabs.addTab(tabs.newTabSpec(Integer.toString(key_counter)).setIndicator(page.title).setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tab_id) {
						SetEditTab(tab_id,edit_tab_page_map,list);
						return list;
					}
				}));
				key_counter++;
			}
			UpdateEditTabs();
			tabs.setCurrentTab(edit_entries.indexOf(page_appearance));
			edit_menu.show();
			edit_menu_shown=true;
		}
	}
	/**
	 * Loads the item's values into the rows. Size, rotation and both previews get their own
	 * copies, so the dialogs edit copies and the real item changes only on save. When the item has
	 * no landscape coordinates, those rows are disabled and start from the portrait ones.
	 */
	void UpdateEditTabs() {
		edit_menu_layout_x.value=edit_menu_item.x_portrait;
		edit_menu_layout_y.value=edit_menu_item.y_portrait;
		edit_menu_layout_x_land.value=edit_menu_item.x_landscape;
		edit_menu_layout_y_land.value=edit_menu_item.y_landscape;
		if(edit_menu_item.x_landscape==null&&edit_menu_item.y_landscape==null) {
			edit_menu_layout_x_land.enabled=false;
			edit_menu_layout_y_land.enabled=false;
			edit_menu_layout_use_land_coordinates.value=false;
		}else {
			edit_menu_layout_x_land.enabled=true;
			edit_menu_layout_y_land.enabled=true;
			edit_menu_layout_use_land_coordinates.value=true;
		}
		// These overwrite the raw landscape values set above.
		edit_menu_layout_x_land.value=edit_menu_item.x_landscape==null?edit_menu_item.x_portrait:edit_menu_item.x_landscape;
		edit_menu_layout_y_land.value=edit_menu_item.y_landscape==null?edit_menu_item.y_portrait:edit_menu_item.y_landscape;
		edit_menu_layout_size.value=new Item(edit_menu_item,false);
		edit_menu_layout_rotation.value=new Item(edit_menu_item,false);
		edit_menu_appearance_icon.value=edit_menu_item.icon_path;
		edit_menu_appearance_name.value=edit_menu_item.name;
		edit_menu_appearance_name_size.value=edit_menu_item.text_height;
		edit_menu_appearance_name_color.value=edit_menu_item.name_color;
		edit_menu_appearance_name_shadow_color.value=edit_menu_item.shadow_color;
		edit_menu_appearance_name_shadow.value=edit_menu_item.text_shadow;
		edit_menu_appearance_name_shadow_offset_x.value=edit_menu_item.shadow_offset_x;
		edit_menu_appearance_name_shadow_offset_y.value=edit_menu_item.shadow_offset_y;
		edit_menu_appearance_name_truncate.value=edit_menu_item.text_truncate;
		edit_menu_appearance_name_show.value=edit_menu_item.text_show;
		edit_menu_appearance_name_rotate.value=edit_menu_item.text_rotate;
		edit_menu_general_type.value=edit_menu_item.type;
		edit_menu_general_path.value=edit_menu_item.path;
		edit_menu_preview_preview_old.value=new Item(edit_menu_item,false);
		edit_menu_preview_preview_new.value=new Item(edit_menu_item,false);
		for(EditTabEntry page:edit_entries)page.Update();
	}
	void SetEditTab(int tab_id,HashMap<Integer,EditTabEntry> map,ListView list) {
		EditTabEntry page=map.get(tab_id);
		if(page!=null) {
			list.setAdapter(page.adapter);
			list.setTag(page);
		}
	}
	void SetEditTab(String tab_id,HashMap<Integer,EditTabEntry> map,ListView list) {
		SetEditTab(Utilities.GetInt(tab_id),map,list);
	}
	void DeleteItemsFromPackageName(String package_name) {
		DeleteItemsFromPackageName(package_name,false);
	}
	/**
	 * Removes every item whose activity belongs to package_name, only after a full load. Matches
	 * are collected first and deleted after the loop, since removing from a list while iterating
	 * it fails. Saves when something was removed, unless pse.
	 */
	void DeleteItemsFromPackageName(String package_name,boolean pse) {
		if(loaded_full) {
			ArrayList<Item> del=new ArrayList<Item>();
			synchronized(items) {
				for(Item i:items) {
					if(Utilities.PackageEquals(package_name,i.activity)) {
						del.add(i);
					}
				}
				for(Item i:del)DeleteItem(i);
				requestLayout();
				if(!pse&&del.size()>0)SaveLayout();
			}
		}
	}
	void DeleteItemFromActivityInfo(ActivityInfo ac_info) {
		DeleteItemFromActivityInfo(ac_info,false);
	}
	/**
	 * Same steps, matching the exact activity instead of the package.
	 */
	void DeleteItemFromActivityInfo(ActivityInfo ac_info,boolean pse) {
		if(loaded_full) {
			ArrayList<Item> del=new ArrayList<Item>();
			synchronized(items) {
				for(Item i:items) {
					if(Utilities.Equals(i.activity,ac_info)) {
						del.add(i);
					}
				}
				for(Item i:del)DeleteItem(i);
				requestLayout();
				if(!pse&&del.size()>0)SaveLayout();
			}
		}
	}
	void CreateWidget(int widget_id) {
		CreateWidget(widget_id,false);
	}
	void CreateWidget(int widget_id,boolean pse) {
		CreateWidget(widget_id,pse, false, 0, 0);
	}
	void CreateWidget(int widget_id,boolean use_custom_coordinates,int cx,int cy) {
		CreateWidget(widget_id,false,use_custom_coordinates,cx,cy);
	}
	/**
	 * Adds a widget item unless the desktop is locked. Its path is the fixed marker "./@" and its
	 * size the widget default; it goes at the given middle or on a free tile, on top, with
	 * scrolling to it only when placed automatically. Saves unless pse.
	 */
	void CreateWidget(int widget_id,boolean pse,boolean use_custom_coordinates,int cx,int cy) {
		if(!locked) {
			Item item=new Item(this);
			item.save_me=true;
			item.path="./@";
			item.path_s=item.path;
			item.widget_id=widget_id;
			item.widget_info=Utilities.app_widget_manager.getAppWidgetInfo(widget_id);
			item.width=item.GetDefaultWidth();
			item.height=item.GetDefaultHeight();
			item.Prepare();
			if(use_custom_coordinates)item.SetMiddle(cx,cy);
			else CalculateItemPosition(item);
			item.CreatePortraitCoordinates();
			AddItem(item, ITEM_Z_TOP, use_custom_coordinates?false:true);
			Utilities.Toast(R.string.widget_add_successfull);
			postInvalidate();
			if(!pse)SaveLayout();
		}
	}
	void CreateItemFromPath(String apppath) {
		CreateItemFromPath(apppath,false);
	}
	void CreateItemFromPath(String apppath,boolean pse) {
		CreateItemFromPath(apppath,pse,false,0,0);
	}
	void CreateItemFromPath(String apppath,boolean use_custom_coordinates,int cx,int cy) {
		CreateItemFromPath(apppath,false,use_custom_coordinates,cx,cy);
	}
	/**
	 * Same steps for an item with any target path.
	 */
	void CreateItemFromPath(String apppath,boolean pse,boolean use_custom_coordinates,int cx,int cy) {
		if(!locked) {
			Item item=new Item(this);
			item.save_me=true;
			item.width=item.GetDefaultWidth();
			item.height=item.GetDefaultHeight();
			item.path=apppath;
			item.path_s=item.path;
			item.Prepare();
			if(use_custom_coordinates)item.SetMiddle(cx,cy);
			else CalculateItemPosition(item);
			item.CreatePortraitCoordinates();
			AddItem(item, ITEM_Z_TOP, use_custom_coordinates?false:true);
			requestLayout();
			if(!pse)SaveLayout();
		}
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info) {
		return CreateItemFromActivityInfo(ac_info,false);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse) {
		return CreateItemFromActivityInfo(ac_info,pse,false);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse,boolean for_appdrawer) {
		return CreateItemFromActivityInfo(ac_info,pse,for_appdrawer,false,0,0);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean use_custom_coordinates,int cx,int cy) {
		return CreateItemFromActivityInfo(ac_info,false,use_custom_coordinates,cx,cy);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse,boolean use_custom_coordinates,int cx,int cy) {
		return CreateItemFromActivityInfo(ac_info,pse,false,use_custom_coordinates,cx,cy);
	}
	/**
	 * Creates an app item unless locked, returning null then. For the appdrawer it goes at the
	 * workspace's scroll position or the given middle, with no scroll, layout request or save.
	 * Otherwise it is placed and saved like the other Create methods.
	 */
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse,boolean for_appdrawer,boolean use_custom_coordinates,int cx,int cy) {
		if(!locked) {
			Item item=new Item(this);
			item.save_me=true;
			item.activity=ac_info;
			item.width=item.GetDefaultWidth();
			item.height=item.GetDefaultHeight();
			item.path=item.path_s=Utilities.UniqueKey(ac_info);
			item.Prepare();
			if(for_appdrawer) {
				if(!use_custom_coordinates)item.SetPosition(workspace.getScrollX(),workspace.getScrollY());
				AddItem(item, ITEM_Z_TOP);
			}else {
				if(!use_custom_coordinates)CalculateItemPosition(item);
				else item.SetMiddle(cx,cy); // before the save as well
				item.CreatePortraitCoordinates();
				AddItem(item, ITEM_Z_TOP, use_custom_coordinates?false:true);
				requestLayout();
				if(!pse)SaveLayout();
			}
			// Custom coordinates are applied after AddItem, for both branches.
			if(use_custom_coordinates)item.SetMiddle(cx,cy);
			item.CreatePortraitCoordinates();
			return item;
		}
		return null;
	}

	/**
	 * Folders first, then names ignoring case: folder "b", file "A.txt" and folder "a" sort as
	 * "a", "b", "A.txt".
	 */
	public static class FileComparator implements Comparator<File>
		{
		public int compare(final File lhs, final File rhs)
			{
			if (lhs.isDirectory() && (! rhs.isDirectory())) return -1;
			if ((! lhs.isDirectory()) && rhs.isDirectory()) return 1;
			return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		}

	/**
	 * Creates an item for each file on free tiles. The used-tile map includes the loading queue,
	 * so new items avoid queued ones. The jobs run one after another on the calling thread.
	 */
	void CreateItemsFromFileList(final ArrayList <File> files, final boolean pse, final LoadingTask ltask)
		{
		CreateGridTileUsedMap(null, true);
		// One tile per file, by the same index as files, so each job uses the same [from, to) slice
		// of both arrays.
		int[][] tile_pos = GetNextFreeGridTiles(files.size());
		int file_count = files.size();
		// spread the files over the load jobs, the last jobs take one file more
		int files_per_process = file_count / Utilities.load_threads;
		// Example with 10 files and 4 jobs: 2 per job and increment_index 4 - 2 = 2, so the jobs
		// get 2, 2, 3 and 3, covering [0,2), [2,4), [4,7) and [7,10). With 3 files they get 0, 1,
		// 1, 1, and the empty first job is skipped.
		int increment_index = Utilities.load_threads - file_count % Utilities.load_threads;
		Utilities.CLog("processes: " + Utilities.load_threads + " files to items: " + file_count);
		int from = 0;
		for (int index = 0; index < Utilities.load_threads; index++)
			{
			int job_count = files_per_process + (index >= increment_index ? 1 : 0);
			int to = from + job_count;
			if (job_count > 0)
				{
				new LoadFileItemRunnable(ltask, from, to, index, files, tile_pos).run();
				}
			from += job_count;
			}
		Utilities.CLog("waiting for file processing threads to finish");
		}

	boolean CreateItemFromFile(final File file)
		{
		return CreateItemFromFile(file, false);
		}

	boolean CreateItemFromFile(final File file, final boolean pse)
		{
		return CreateItemFromFile(file, pse, null);
		}

	boolean CreateItemFromFile(final File file, final boolean pse, final int[] pos)
		{
		return CreateItemFromFile(file, pse, pos, null);
		}

	/**
	 * Makes an item for a file in this folder, returning false for missing or hidden (dot) files.
	 * Its path is stored relative to path. save_me is false, and SaveLayoutReal writes only items
	 * with save_me set. Without pos it takes a free tile; with pos it is centred on that tile.
	 */
	boolean CreateItemFromFile(final File file, final boolean pse, final int[] pos, final List <Item> queue)
		{
		if (! file.exists() || file.getName().startsWith(".")) return false;

		final Item item = new Item(this);
		item.save_me = false;
		item.width = item.GetDefaultWidth();
		item.height = item.GetDefaultHeight();
		item.path_s = item.path = Utilities.RelativePath(path, file);
		item.Prepare();
		if (pos == null)
			{
			CalculateItemPosition(item);
			}
		else
			{
			item.SetMiddle(GetGridTileMiddleX(pos[0]), GetGridTileMiddleY(pos[1]));
			}
		item.CreatePortraitCoordinates();

		// without a queue the item is added directly on the ui thread
		if (queue == null)
			{
			Utilities.RunOnUiThread(new Runnable()
				{
				public void run()
					{
					AddItem(item, ITEM_Z_TOP);
					if (pos == null) requestLayout();
					}
				});
			}
		else
			{
			queue.add(item);
			}
		return true;
		}

	void DeleteItemFromFile(final File file)
		{
		DeleteItemFromFile(file, false);
		}

	/**
	 * Collects the items for file under the lock, then deletes them on the UI thread, where view
	 * changes must happen.
	 */
	void DeleteItemFromFile(final File file, final boolean pse)
		{
		final ArrayList <Item> del = new ArrayList <>();
		synchronized (items)
			{
			for (Item i : items)
				{
				if (Utilities.SameFile(i.GetFile(), file)) del.add(i);
				}
			}
		Utilities.RunOnUiThread(new Runnable()
			{
			public void run()
				{
				for (Item i : del)
					{
					DeleteItem(i);
					}
				requestLayout();
				}
			});
		if (! pse && del.size() > 0) SaveLayout();
		}

	void AddItem(final Item item)
		{
		AddItem(item, item.z_position, false);
		}

	void AddItem(final Item item, final int index)
		{
		AddItem(item, index, false);
		}

	/**
	 * Registers item with z index and attaches it to the quickbar or the workspace. When asked and
	 * allowed by the preference, the workspace scrolls to centre it: middle (1500, 800) in a 1080
	 * by 1632 view scrolls to (960, -16).
	 */
	void AddItem(final Item item, final int index, final boolean scroll_to)
		{
		item.z_position = index;
		synchronized (items)
			{
			items.add(item);
			}
		if (item.quick_bar)
			{
			item.AddTo(quickbar);
			}
		else
			{
			item.AddTo(workspace);
			if (scroll_to && Utilities.ReadPreference(Boolean.class, "appearance_scroll_to_added_items").booleanValue())
				{
				workspace.SmoothScrollTo(
						item.GetMiddleX() - workspace.GetWidth() / 2,
						item.GetMiddleY() - workspace.GetHeight() / 2);
				}
			}
		}

	/**
	 * Detaches and unloads item, removes its preference entries, runs OnDelete, drops it from the
	 * list and renumbers the remaining z values.
	 */
	void DeleteItem(final Item item)
		{
		synchronized (items)
			{
			item.RemoveFrom();
			quickbar.Detach(item);
			item.Unload();
			item.RemovePreferenceEntries();
			item.OnDelete();
			items.remove(item);
			SortByZ(items);
			}
		}

	void DeleteItemBind()
		{
		DeleteItemBind(false);
		}

	/**
	 * Deletes the bound item, by default together with its file or folder. When File.delete fails
	 * a MediaFile over the content resolver tries again, and a failure there is only logged.
	 * UnbindDismiss(true) then removes the item.
	 */
	void DeleteItemBind(final boolean dont_delete_file)
		{
		if (item_bind != null)
			{
			if (! dont_delete_file)
				{
				if (item_bind.IsFile())
					{
					File file = item_bind.GetFile();
					if (file.isDirectory())
						{
						Utilities.DeleteDir(file);
						}
					else
						{
						if (! file.delete())
							{
							MediaFile mf = new MediaFile(Utilities.content_resolver, file);
							Utilities.CLog("WARNING deleting FILE with MEDIAFILE!");
							try
								{
								mf.delete();
								}
							catch (IOException e)
								{
								e.printStackTrace();
								Utilities.CLog("FATAL not able to delete FILE with MEDIAFILE!");
								}
							}
						}
					}
				}
			UnbindDismiss(true);
			requestLayout();
			}
		}

	void CreateGridTileUsedMap(final Item without)
		{
		CreateGridTileUsedMap(without, false);
		}

	/**
	 * Rebuilds the used-tile map from each workspace item's middle, skipping without and quickbar
	 * items, and from the loading queue when with_queue is set. Locks the map, then the list, then
	 * the queue, in that order.
	 */
	void CreateGridTileUsedMap(final Item without, final boolean with_queue)
		{
		synchronized (grid_used_map)
			{
			grid_used_map.clear();
			synchronized (items)
				{
				for (Item item : items)
					{
					if (item != without && ! item.quick_bar)
						{
						UseGridOnUsedMap(GetGridTile(item));
						}
					}
				if (with_queue && item_loading_queue != null)
					{
					synchronized (item_loading_queue)
						{
						for (Item item : item_loading_queue)
							{
							if (item != without && ! item.quick_bar) UseGridOnUsedMap(GetGridTile(item));
							}
						}
					}
				}

			// for debug
			Utilities.CLog("created grid tile used map:");
			for (Integer key : grid_used_map.keySet())
				{
				HashSet <Integer> value = grid_used_map.get(key);
				for (Integer v : value)
					{
					Utilities.CLog("used tile [" + v + "][" + key + "]");
					}
				}
			}
		}

	int[] GetNextFreeGridTile()
		{
		// first look inside the visible part of the workspace, then in the whole desktop
		int[][] ret = GetNextFreeGridTilesInRect(
				workspace.getScrollX(),
				workspace.getScrollY(),
				workspace.GetWidth(),
				workspace.GetHeight(), 1);
		if (ret[0] == null)
			{
			ret = GetNextFreeGridTilesInRect(origin_x, origin_y, layout_width, layout_height, 1);
			}
		return ret[0];
		}

	/**
	 * Finds count free tiles from the desktop origin downward, with no lower limit.
	 */
	int[][] GetNextFreeGridTiles(final int count)
		{
		int[][] ret = GetNextFreeGridTilesInRect(origin_x, origin_y, layout_width, layout_height, count, true);
		if (ret != null)
			for (int[] pos : ret)
				if (pos == null) pos = new int[]{0, 0};
		return ret;
		}

	int[][] GetNextFreeGridTilesInRect(final int ux, final int uy, final int uw, final int uh, final int count)
		{
		return GetNextFreeGridTilesInRect(ux, uy, uw, uh, count, false);
		}

	/**
	 * Scans a rectangle's tiles row by row, left to right, marking each returned tile as used so a
	 * later call or the next count skips it. A row missing from the map is wholly free: its first
	 * column is taken and the row scanned again. Entries not filled stay null; ret[0] is null when
	 * no free tile was found.
	 */
	int[][] GetNextFreeGridTilesInRect(final int ux, final int uy, final int uw, final int uh, final int count, final boolean infinite_height)
		{
		if (count <= 0) return null;
		int[][] ret = new int[count][];
		ret[0] = null;// in any case, broken return must be defined

		int topx = ux / GetGridPixelWidth();
		int topy = uy / GetGridPixelHeight();

		Utilities.CLog("getting next free grid tile from x,y [" + ux + "][" + uy + "] to width,height [" + uw + "][" + uh + "]");
		int ttx = (((uw -
				(ux < 0 ? 0 : GetGridPixelWidth())) + ux
				- GetGridPixelWidth() * topx)) / GetGridPixelWidth();
		int tty = (((uh -
				(uy < 0 ? 0 : GetGridPixelHeight())) + uy
				- GetGridPixelHeight() * topy)) / GetGridPixelHeight();
		Utilities.CLog("checking in from tile x,y [" + topx + "][" + topy + "] to x1,y1 [" + (topx + ttx) + "][" + (topy + tty) + "]");

		synchronized (grid_used_map)
			{
			for (int cnt = 0; cnt < count; cnt++)
				{
				// Columns beyond topx that the rectangle covers. Example: ux 0, uw 1080, tiles of
				// 216: topx 0 and (1080 - 216) / 216 = 4, so columns 0 to 4 are checked.
				int tx = (
						(uw -
								(ux < 0 ? 0 : GetGridPixelWidth()) + ux -
								GetGridPixelWidth() * topx)) / GetGridPixelWidth();

				int ty = (
						(uh -
								(uy < 0 ? 0 : GetGridPixelHeight()) + uy -
								GetGridPixelHeight() * topy)) / GetGridPixelHeight();

				// With infinite_height the row loop has no end condition and stops only by
				// returning.
				for (int j = topy; infinite_height || j < topy + ty + 1; j++)
					{
					if (grid_used_map.containsKey(j))
						{
						HashSet <Integer> subset = grid_used_map.get(j);
						for (int i = topx; i < topx + tx + 1; i++)
							{
							if (! subset.contains(i))
								{
								// one found
								ret[cnt] = new int[]{i, j};
								UseGridOnUsedMap(ret[cnt]);
								if (cnt >= count - 1)
									{
									return ret;
									}
								// if more are to be found, go on with the next one
								cnt++;
								}
							}
						}
					else
						{
						ret[cnt] = new int[]{topx, j};
						UseGridOnUsedMap(ret[cnt]);
						if (cnt >= count - 1)
							{
							return ret;
							}
						// if more are to be found, go on with the next one
						cnt++;
						j--; // to search once again this row, if more are to be found
						}
					}
				}
			}
		return ret;
		}

	/**
	 * tile_pos is {column, row}; the row is the map key.
	 */
	void UseGridOnUsedMap(final int[] tile_pos)
		{
		synchronized (grid_used_map)
			{
			if (grid_used_map.containsKey(tile_pos[1]))
				{
				HashSet <Integer> subset = grid_used_map.get(tile_pos[1]);
				subset.add(tile_pos[0]);
				}
			else
				{
				HashSet <Integer> subset = new HashSet <>();
				subset.add(tile_pos[0]);
				grid_used_map.put(tile_pos[1], subset);
				}
			}
		}

	boolean IsGridTileFree(final int[] tile_pos)
		{
		synchronized (grid_used_map)
			{
			return ! (grid_used_map.containsKey(tile_pos[1]) &&
					grid_used_map.get(tile_pos[1]).contains(tile_pos[0]));
			}
		}

	/**
	 * Tile edges in pixels from grid_pixel_width: Left is width * tx and Right (tx + 1) * width,
	 * so tile 2 of 216 spans 432 to 648. The Invert pair returns (tx - 1) * width and tx * width,
	 * for the mirrored axis RecalcDesktop uses under swap.
	 */
	int GetGridTileLeftInvert(final int tx)
		{
		return (int) ((tx - 1.0f) * grid_pixel_width);
		}

	int GetGridTileRightInvert(final int tx)
		{
		return grid_pixel_width * tx;
		}

	int GetGridTileLeft(final int tx)
		{
		return grid_pixel_width * tx;
		}

	int GetGridTileRight(final int tx)
		{
		return (int) ((tx + 1.0f) * grid_pixel_width);
		}

	int GetGridTileTop(final int ty)
		{
		return grid_pixel_height * ty;
		}

	int GetGridTileBottom(final int ty)
		{
		return (int) ((ty + 1.0f) * grid_pixel_height);
		}

	/**
	 * Middles use the swap-aware tile sizes: tile 2 of 216 pixels has its middle at 540.
	 */
	int GetGridTileMiddleX(final int tx)
		{
		return (int) ((tx + 0.5f) * GetGridPixelWidth());
		}

	int GetGridTileMiddleY(final int ty)
		{
		return (int) ((ty + 0.5f) * GetGridPixelHeight());
		}

	/**
	 * Java division truncates toward zero, so a negative coordinate is moved one tile down: -10
	 * with 216 pixel tiles gives -1 rather than 0.
	 */
	int GetGridTileX(final int ux)
		{
		int ret = ux / grid_pixel_width;
		if (ux < 0) ret--;
		return ret;
		}

	int GetGridTileY(final int uy)
		{
		int ret = uy / grid_pixel_height;
		if (uy < 0) ret--;
		return ret;
		}

	int[] GetGridTile(final Item item)
		{
		return GetGridTile(item.GetMiddleX(), item.GetMiddleY());
		}

	/**
	 * With swap both the coordinates and the tile sizes exchange axes, matching GetGridPixelWidth
	 * and GetGridPixelHeight.
	 */
	int[] GetGridTile(final int ux, final int uy)
		{
		int[] ret = new int[2];
		if (swap)
			{
			ret[0] = GetGridTileY(ux);
			ret[1] = GetGridTileX(uy);
			}
		else
			{
			ret[0] = GetGridTileX(ux);
			ret[1] = GetGridTileY(uy);
			}

		return ret;
		}

	int GetGridPixelWidth()
		{
		return swap ? grid_pixel_height : grid_pixel_width;
		}

	int GetGridPixelHeight()
		{
		return swap ? grid_pixel_width : grid_pixel_height;
		}

	void CheckFiles()
		{
		CheckFiles(GetFilesToAdd());
		}

	/**
	 * Counts every entry of the folder, hidden and already listed ones too; the count only serves
	 * to split the loading progress.
	 */
	int GetFilesToAddCount()
		{
		if (path == null || ! updating) return 0;
		File file = new File(path);
		if (! file.exists()) return 0;
		File[] arraycontent = file.listFiles();
		if (arraycontent == null || arraycontent.length == 0) return 0;
		return arraycontent.length;
		}

	ArrayList <File> GetFilesToAdd()
		{
		return GetFilesToAdd(items);
		}

	/**
	 * Lists the folder's entries that no item in item_list stands for, skipping hidden names.
	 * Returns null when updating is off or the folder is missing or empty. Entries are sorted with
	 * FileComparator, so new items take tiles folders first, then by name.
	 */
	ArrayList <File> GetFilesToAdd(List <Item> item_list)
		{
		ArrayList <File> files_to_add = null;

		Utilities.CLog("checking for files", 2);

		if (path == null || ! updating) return null;

		File file = new File(path);
		if (!file.exists()) return null;
		File[] arraycontent = file.listFiles();
		if (arraycontent == null || arraycontent.length == 0) return null;

		Utilities.CLog("listed content: " + arraycontent.length + " entries");

		ArrayList <File> content = new ArrayList <>(Arrays.asList(arraycontent));
		Collections.sort(content, new FileComparator());

		Utilities.CLog("sorted content");

		Utilities.CLog("checking for existent ones in .layout");
		files_to_add = new ArrayList<>();
		synchronized (item_list)
			{
			// Unique paths of the items whose files exist, for one set lookup per entry.
			HashSet <String> item_paths = new HashSet <>();
			for (Item i : item_list)
				{
				File item_file = i.GetFile();
				if (item_file.exists())
					{
					String str = Utilities.UniquePath(item_file);
					Utilities.CLog("adding item file to ita [" + str + "]");
					item_paths.add(str);
					}
				}

			for (File f : content)
				{
				String fstr = Utilities.UniquePath(f);
				boolean found = false;
				found = item_paths.contains(fstr);
				Utilities.CLog("-- checking listed file [" + fstr + "] -- foiund: " + (found ? "true" : "false"));
				if (!found && f.exists() && !f.getName().startsWith("."))
					{

					Utilities.CLog("file [" + fstr + "] not present in .layout - adding to [list to add]");
					files_to_add.add(f);
					}
				else
					{
					Utilities.CLog("file [" + fstr + "] was already added in .layout");
					}
				}
			}

		return files_to_add;
		}

	void CheckFiles(final ArrayList <File> files)
		{
		CheckFiles(null, files);
		}

	/**
	 * Adds items for the given files, then deletes items that seem to be files whose files are
	 * gone. Does nothing when files is null or empty.
	 */
	void CheckFiles(final LoadingTask ltask, final ArrayList <File> files)
		{
		if (files != null && files.size() >= 1)
			{
			Utilities.CLog("got " + files.size() + " files to add");
			CreateItemsFromFileList(files, true, ltask);

			synchronized (items)
				{
				Utilities.CLog("checking for nonexistent ones (dummies)");
				ArrayList <Item> del = new ArrayList <>();
				for (Item i : items)
					{
					if (i.SeemsFile() && ! i.IsFile()) del.add(i);
					}

				Utilities.CLog("found and removing " + del.size() + " dummies");
				for (Item i : del)
					{
					DeleteItem(i);
					}
				}

			Utilities.CLog("finished item check");
			}
		}

    /**
     * Grows the desktop by a scroll step. A negative step also moves the origin back: scrx -20
     * makes origin_x 20 smaller and layout_width 20 larger. The size never drops below the
     * workspace's.
     */
    void ExpandDesktop(int scrx, int scry)
        {
        if (scrx < 0)
            {
            layout_width -= scrx;
            origin_x += scrx;
            }
        else
            {
            layout_width += scrx;
            }

        if (scry < 0)
            {
            layout_height -= scry;
            origin_y += scry;
            }
        else
            {
            layout_height += scry;
            }

        if (layout_width < workspace.GetWidth()) layout_width = workspace.GetWidth();
        if (layout_height < workspace.GetHeight()) layout_height = workspace.GetHeight();
        }

    void InitDesktop()
		{
		InitDesktop(true);
		}

	/**
	 * Computes the quickbar and grid sizes, then, when asked, the desktop bounds, then decodes the
	 * background.
	 */
	void InitDesktop(boolean recalculate)
		{
		CreateQuickBar();
		CreateDimensions();
        if (recalculate) RecalcDesktop();
		InitBackground();
		}

	/**
	 * Computes the desktop origin and size from the workspace items. With the grid on item middles
	 * count and the box widens to whole tile edges; with it off item bounds count, plus the label
	 * and border_space. The box always holds the origin point and at least a workspace size.
	 * Example without grid: items from x -200 to 1500 give origin_x -200 and layout_width 1700.
	 */
	void RecalcDesktop()
		{
		int bigx = 0;
		int bigy = 0;
		int smallx = 0;
		int smally = 0;
		boolean first_bigx = true;
		boolean first_bigy = true;
		boolean first_smallx = true;
		boolean first_smally = true;
		synchronized (items)
			{
			for (Item item : items)
				{
				if (item.quick_bar) continue;

				item.Measure();

				int set_bottom;
				int set_right;
				int set_left;
				int set_top;
				if (grid)
					{
					set_left = set_right = item.GetMiddleX();
					}
				else
					{
					set_left = item.GetLeft();
					set_right = item.GetRight();
					if (border_space > 0)
						{
						set_left -= border_space;
						set_right += border_space;
						}
					}
				if (set_right > bigx || first_bigx) bigx = set_right;
				if (set_left < smallx || first_smallx) smallx = set_left;
				first_smallx = first_bigx = false;
				if (grid)
					{
					set_top = set_bottom = item.GetMiddleY();
					}
				else
					{
					set_top = item.GetTop();
					set_bottom = item.GetBottom();
					if (item.text_show)
						{
						// Room for the label under the icon plus the gap above it.
						set_bottom += (item.text_name.getMeasuredHeight() + Item.ITEM_TEXT_GAP);
						}
					if (border_space > 0)
						{
						set_top -= border_space;
						set_bottom += border_space;
						}
					}
				if (set_bottom > bigy || first_bigy) bigy = set_bottom;
				if (set_top < smally || first_smally) smally = set_top;
				first_smally = first_bigy = false;
				}

			// Under swap the y axis is mirrored, so the upper and lower bounds come from the
			// inverted edges of negated tile indices.
			if (grid)
				{
				if (swap)
					{
					int[] small_tile = GetGridTile(smallx, smally);
					smallx = GetGridTileTop(small_tile[0]);
					smally = -GetGridTileRightInvert(-small_tile[1]);
					int[] big_tile = GetGridTile(bigx, bigy);
					bigx = GetGridTileBottom(big_tile[0]);
					bigy = -GetGridTileLeftInvert(-big_tile[1]);
					}
				else
					{
					int[] small_tile = GetGridTile(smallx, smally);
					smallx = GetGridTileLeft(small_tile[0]);
					smally = GetGridTileTop(small_tile[1]);
					int[] big_tile = GetGridTile(bigx, bigy);
					bigx = GetGridTileRight(big_tile[0]);
					bigy = GetGridTileBottom(big_tile[1]);
					}
				}
			}

		// Under swap the desktop reaches upward from 0, so smally is at most minus the workspace
		// height and bigy at least 0.
		if (swap)
			{
			if (smallx > 0) smallx = 0;
			if (smally > -workspace.GetHeight()) smally = -workspace.GetHeight();
			if (bigx < workspace.GetWidth()) bigx = workspace.GetWidth();
			if (bigy < 0) bigy = 0;
			}
		else
			{
			if (smallx > 0) smallx = 0;
			if (smally > 0) smally = 0;
			if (bigx < workspace.GetWidth()) bigx = workspace.GetWidth();
			if (bigy < workspace.GetHeight()) bigy = workspace.GetHeight();
			}

		origin_x = smallx;
		origin_y = smally;

		layout_width = bigx - origin_x;
		layout_height = bigy - origin_y;

		if (layout_width < workspace.GetWidth()) layout_width = workspace.GetWidth();
		if (layout_height < workspace.GetHeight()) layout_height = workspace.GetHeight();
		InitWallpaperParallax();
		}

	/**
	 * Watches the folder when updating is on, replacing any earlier watcher. A created or moved-in
	 * file becomes an item unless it is dont_inotify_file, skipped once, or already has an item; a
	 * deleted or moved-out file loses its items. When the watched folder itself moves or is
	 * deleted, registration runs again on the nearest existing parent.
	 */
	void RegisterINotify()
		{
		if (updating && path != null)
			{
            // watch the nearest existing directory
            File file = new File(path);
            while (file != null && ! file.exists()) file = file.getParentFile();
            if (file == null) file = new File(FILE_ROOT);

			final String watchpath = file.getPath();
			if (inotify != null) { inotify.Stop(inotify_call); inotify = null; }
			inotify_call =
				new Callable ()
					{
					public void Call(final int event, final String abs_path, final String file)
						{
						if (file != null && ! Utilities.IsEmpty(file))
							{
							if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0)
								{
								final File n = new File(abs_path, file);

								boolean duplicate = false;

								if (dont_inotify_file != null && Utilities.SameFile(dont_inotify_file, n))
									{
									dont_inotify_file = null;
									}
								else
									{
									synchronized (items)
										{
										for (Item i : items)
											{
											if (Utilities.SameFile(i.GetFile(), n))
												{
												duplicate = true;
												break;
												}
											}
										}
									if (! duplicate)
										{
										CreateItemFromFile(n, pseudo);
										}
									}
								}
							if ((event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0)
								{
								final File n = new File(abs_path, file);
								DeleteItemFromFile(n, pseudo);
								}
							}

						if ((event & (FileObserver.MOVE_SELF | FileObserver.DELETE_SELF)) != 0)
							{
							RegisterINotify();
							}
						}
					};
			inotify = INotify.GetAndStartInstance(watchpath, inotify_call);
			}
		}

	/**
	 * Needs a desktop size; then applies the wallpaper offsets without redrawing.
	 */
	void InitWallpaperParallax()
		{
		if (layout_width <= 0 || layout_height <= 0) return;

		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) Utilities.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);

        int smaller, bigger;
        if (metrics.widthPixels < metrics.heightPixels)
        	{
        	smaller = metrics.widthPixels;
        	bigger = metrics.heightPixels;
        	}
        else
        	{
        	smaller = metrics.heightPixels;
        	bigger = metrics.widthPixels;
        	}

        Math.max((int) (2.0f * smaller), bigger);
        UpdateWallpaperParallax(false);
		}

	/** @param ui_thread whether or not this is called from UI thread */
	void UpdateWallpaperParallax(boolean ui_thread)
	{
		// Scroll measured from the desktop origin, clamped by the workspace.
		int wsx = workspace.ClampX(workspace.getScrollX()) - origin_x,
			wsy = workspace.ClampY(workspace.getScrollY()) - origin_y;
		
		if (wallpaper_parallax == false)
		{
			wallpaper_parallax_offset_x = 0f;
			wallpaper_parallax_offset_y = 0f;
		}
		else
		{
			// Offsets run from 0 at the desktop's start to 1 at its far end. Example: layout 1620,
			// workspace 1080, scroll 540 gives 540 / 540 = 1.0, which ClampParallax pulls toward
			// the centre.
			if (layout_width <= workspace.GetWidth())
				wallpaper_parallax_offset_x = .5f; // center wallpaper
			else {
				wallpaper_parallax_offset_x = (float)wsx / (layout_width - workspace.GetWidth());
				wallpaper_parallax_offset_x = ClampParallax(wallpaper_parallax_offset_x, layout_width, workspace.GetWidth(), wallpaper_parallax_suggested_factor_x); }
			
			if (layout_height <= workspace.GetHeight())
				wallpaper_parallax_offset_y = .5f;
			else {
				wallpaper_parallax_offset_y = (float)wsy / (layout_height - workspace.GetHeight());
				wallpaper_parallax_offset_y = ClampParallax(wallpaper_parallax_offset_y, layout_height, workspace.GetHeight(), wallpaper_parallax_suggested_factor_y); }
		}
		
		// Without a window token the view is not attached, and the offsets are only stored.
		IBinder windowToken = getWindowToken();
		
		if (windowToken != null)
			Utilities.wallpaper_manager.setWallpaperOffsets(windowToken, wallpaper_parallax_offset_x, wallpaper_parallax_offset_y);
		
		// The background section follows the scroll too: background_parallax scales the distance
		// from the centre, clamped to 0 to 1. Example: factor 0.5 and position 1.0 give 0.5 + 0.5
		// * 0.5 = 0.75.
		if (background_image != null) {
			if (background_parallax >= 0f) {
				double dox, doy;
				if (layout_width <= workspace.GetWidth())
					dox = .5;
				else
					dox = (double)wsx / (layout_width - workspace.GetWidth());
				
				if (layout_height <= workspace.GetHeight())
					doy = .5;
				else
					doy = (double)wsy / (layout_height - workspace.GetHeight());

				dox = Math.max(-.5,  Math.min(.5, background_parallax * (dox - .5D))) + .5D;
				doy = Math.max(-.5,  Math.min(.5, background_parallax * (doy - .5D))) + .5D;

				// The section's share of the image is the workspace's share of the desktop; the
				// height also counts the quickbar.
				double bxf = (float)workspace.GetWidth() / layout_width;
				double byf = (float)workspace.GetHeight() / (layout_height + quickbar.GetHeight());
				int w = (int)(background_image.getWidth() * bxf);
				int h = (int)(background_image.getHeight() * byf);
				
				double da = (double)width / height;
				
				// keep the visible section at the aspect ratio of the layout
				if ((double)w / h != da) {
					if (layout_width >= layout_height)
						h = (int)(1D / da * w);
					else
						w = (int)(h * da);
				}
				
				// The leftover image is split by the position: 2000 pixels wide with a 1000 pixel
				// section at 0.75 starts at x 750.
				int ix = (int)((background_image.getWidth() - w) * dox);
				int iy = (int)((background_image.getHeight() - h) * doy); 
				
				background_image_intrinsics.set(ix, iy, ix + w, iy + h);
			}
			else {
				background_image_intrinsics.set(0, 0, background_image.getWidth(), background_image.getHeight());
			}
			
			// Redraws only on the UI thread; other callers leave it to a later pass.
			if (ui_thread) {
				workspace.invalidate();
				quickbar.invalidate();
				if (container != null)
					container.invalidate();
			}
		}
	}
	
	/**
	 * Damps the offset on desktops less than twice the display size, with ratio = layout / display
	 * - 1. Example: layout 1620 and display 1080 give 0.5; with factor 0.5 an offset of 1.0
	 * becomes 0.5 + 0.5 * 0.5 * 0.5 = 0.625. A ratio of 1 or more leaves it unchanged.
	 */
	float ClampParallax(float parallax, float layout_size, float display_size, float suggested_parallax_factor)
	{
		float layout_to_workspace_size_ratio = (layout_size / display_size - 1f);
		if (layout_to_workspace_size_ratio < 1f)
			parallax = 0.5f + (parallax - 0.5f) * suggested_parallax_factor * layout_to_workspace_size_ratio;
		return parallax;
	}
	
	/**
	 * Frees the old bitmap, then decodes the background file resolved against path. Errors and
	 * running out of memory leave no image and show a toast.
	 */
	void InitBackground()
	{
		if (background_image != null) {
			background_image.recycle();
			background_image = null;
		}
		if (background != null) {
			try {
				File loc = Utilities.GetFile(path, background);
				if (loc.isFile() && loc.exists())
					background_image = BitmapFactory.decodeFile(loc.getAbsolutePath());
				Utilities.CLog("bg_image decoded!");
			}
			catch (Exception | OutOfMemoryError e) {
				background_image = null;
				Utilities.CLog("out of memory: " + Utilities.res.getString(R.string.out_of_memory_background));
				Utilities.Toast(R.string.out_of_memory_background);
			}
		}
	}
 	
 	/**
 	 * Offers the add-to-desktop choices; each picker reports back to one callback that creates the
 	 * item. A widget id is allocated first; the callback frees it on cancel or failure, configures
 	 * the widget on success and then creates it. use_add_item_position applies to one creation and
 	 * is cleared after it.
 	 */
 	void DialogAddItem()
 	{
 		final Callable callback = new Callable() {
			@Override public void Call(ActivityInfo ac_info)
			{
				CreateItemFromActivityInfo(ac_info, use_add_item_position, add_item_position_x, add_item_position_y);
				use_add_item_position = false;
			}
			@Override public void Call(String path)
			{
				CreateItemFromPath(path, use_add_item_position, add_item_position_x, add_item_position_y);
				use_add_item_position = false;
			}
			@Override public void Cancel(int widget_id) { Utilities.DeleteWidgetId(widget_id); }
			// After the widget pick, RESULT_OK moves on to configuration, which reports back
			// through Call(result, widget_id).
			@Override public void Call(int result, Intent data, int widget_id)
			{
				switch (result) {
				case Activity.RESULT_OK:
					Utilities.ConfigureWidget(data, this);
					break;
				default:
					Utilities.DeleteWidgetId(widget_id);
					break;
				}
			}
			@Override public void Call(int result, int widget_id)
			{
				if (result == Activity.RESULT_OK) {
					CreateWidget(widget_id, use_add_item_position, add_item_position_x, add_item_position_y);
					use_add_item_position = false;
				}
				else
					Utilities.DeleteWidgetId(widget_id);
			}
			// A chosen file becomes a path item.
			@Override public void Call(File file) { Call(Utilities.UniquePath(file)); }
 		};
 		
 		Utilities.ImageStringDialog(Utilities.context, R.string.dialog_add_to_desktop,
 				add_to_desktop_entries, new Callable() { @Override
					public void Call(int selected_item)
					{
						if (selected_item < 0 || selected_item >= add_to_desktop_entries.length)
							return;
						ImageStringEntry entry = add_to_desktop_entries[selected_item];
						if (entry == Utilities.dialog_choose_app)
							Utilities.DialogChooseApp(Utilities.context, callback);
						else if (entry == Utilities.dialog_choose_activity)
							Utilities.DialogChooseActivity(Utilities.context, callback);
						else if (entry == Utilities.dialog_choose_widget)
							Utilities.DialogChooseWidget(Utilities.context, Utilities.AllocateWidgetId(), callback);
						else if (entry == Utilities.dialog_choose_action)
							Utilities.DialogChooseAction(Utilities.context, Layout.this, callback);
						else if (entry == Utilities.dialog_choose_submenu_filesystem)
						{
							final ImageStringEntry[] sub_entries = new ImageStringEntry[] {
									Utilities.dialog_choose_new_directory,
									Utilities.dialog_choose_link };
							
							Utilities.ImageStringDialog(Utilities.context, R.string.dialog_add_to_desktop,
									sub_entries, new Callable() { @Override
										public void Call(int selected_sub_item)
										{
											if (selected_sub_item < 0 || selected_sub_item >= sub_entries.length)
												return;
											ImageStringEntry sub_entry = sub_entries[selected_sub_item];
											
											if (sub_entry == Utilities.dialog_choose_new_directory) {
												final EditText text = new EditText(Utilities.context);
												MarginLayoutParams lp = new MarginLayoutParams(
														MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
												lp.setMargins(24, 0, 24, 0);
												text.setLayoutParams(lp);
												text.setTransformationMethod(new SingleLineTransformationMethod());
												text.setInputType(InputType.TYPE_CLASS_TEXT);
												text.setText("New folder");
												AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
												ad.setTitle(R.string.dialog_choose_entry_new_directory_dialog_title);
												ad.setIcon(R.drawable.ic_action_new);
												ad.setPositiveButton(R.string.dialog_choose_entry_new_directory_dialog_positive,
														new DialogInterface.OnClickListener() {
															@Override public void onClick(DialogInterface dialog, int which)
															{
																String name = text.getText().toString();
																if (name == null
																		|| Utilities.IsEmpty(name)) {
																	Utilities.Toast(R.string.no_folder_name);
																	return;
																}
																
																try {
																	final File path = new File(Layout.this.path, name);
																	
																	if (path.exists())
																		Utilities.Toast(R.string.folder_exists);
																	else {
																		// Marks the folder so the watcher's create event
																		// adds no second item; the callback adds it as a
																		// path item relative to this folder.
																		Layout.this.dont_inotify_file = path;
																		if (path.mkdir())
																			callback.Call(Utilities.RelativePath(Layout.this.path, path));
																	}
																} catch (Exception e) {}
															}
														});
												ad.setNegativeButton(R.string.dialog_choose_entry_new_directory_dialog_negative, null);
												
												AlertDialog dialog = ad.create();
												dialog.setView(text);
												dialog.show();
											}
											else if (sub_entry == Utilities.dialog_choose_link) {
												// File picker for linking an existing file, starting
												// in this folder; the choice arrives in Call(File).
												FileDialog dialog = new FileDialog(Utilities.context, new File(path), true, true, callback);
												dialog.Show();
											}
										}});
						}
						else if (entry == Utilities.dialog_choose_submenu_contacts)
						{
							final ImageStringEntry[] sub_entries = new ImageStringEntry[] {
									Utilities.dialog_choose_contact_view,
									Utilities.dialog_choose_contact_dial,
									Utilities.dialog_choose_contact_send_message };
							
							Utilities.ImageStringDialog(Utilities.context, R.string.dialog_add_to_desktop,
									sub_entries, new Callable() { @Override
										public void Call(int selected_sub_item)
										{
											if (selected_sub_item < 0 || selected_sub_item >= sub_entries.length)
												return;
											ImageStringEntry sub_entry = sub_entries[selected_sub_item];
											
											// 0: view, 1: dial, 2: send message
											if (sub_entry == Utilities.dialog_choose_contact_view)
												Utilities.DialogChooseContact(Utilities.context, 0, callback);
											else if (sub_entry == Utilities.dialog_choose_contact_dial)
												Utilities.DialogChooseContact(Utilities.context, 1, callback);
											else if (sub_entry == Utilities.dialog_choose_contact_send_message)
												Utilities.DialogChooseContact(Utilities.context, 2, callback);
										}});
						}
					}});
 	}
 	
 	/**
 	 * REORDER_BOTTOM moves to z 0, REORDER_DOWN one lower, REORDER_UP one higher, REORDER_TOP to
 	 * the top. A z_position of ITEM_Z_TOP counts as the top. Returns false for a null item or an
 	 * unknown type, and then saves nothing.
 	 */
 	boolean ReorderItem(Item item, int reorder_type)
 	{
 		// Example with A, B, C, D at z 0 to 3: TOP on B sets B to 3 and moves C and D down, giving
 		// A, C, D, B; BOTTOM on C sets C to 0 and raises A and B; UP on B swaps it with C.
 		if (item != null)
 		{
	 		synchronized (items) {
				List<Item> affected = new ArrayList<Item>();
				int listsize = items.size();
				int z_previous = item.z_position == ITEM_Z_TOP ? listsize - 1 : item.z_position;
				switch (reorder_type) {
				case REORDER_BOTTOM: // to z position 0
					item.z_position = 0;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position <= z_previous) i.z_position++;
					break;
				case REORDER_DOWN: // one z position lower
					if (z_previous <= 0)
						item.z_position = 0;
					else
						item.z_position = z_previous - 1;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position == item.z_position) i.z_position = z_previous;
					break;
				case REORDER_UP: // one z position higher
					if (z_previous >= listsize - 1)
						item.z_position = listsize - 1;
					else
						item.z_position = z_previous + 1;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position == item.z_position) i.z_position = z_previous;
					break;
				case REORDER_TOP: // to the highest z position
					item.z_position = listsize - 1;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position >= z_previous) i.z_position--;
					break;
				default:
					return false;
				}
				// Only the moved item is re-added to its parent, after items is sorted; then all z
				// values are renumbered.
				affected.add(item);
				SortByZ(affected, false);
				Utilities.CLog("resorting items by z position");
				SortByZ(items, false);
				for (Item i : affected) i.ReAddToParent();
				SortByZ(items);
	 		}
			if (!pseudo) SaveLayout();
			requestLayout();
			return true;
 		}
 		return false;
 	}
 	
 	/**
 	 * Puts item on the first free tile, visible area first, with the item itself not counted; with
 	 * no free tile it goes to the workspace's scroll position.
 	 */
 	void CalculateItemPosition(Item item)
 	{
 		CreateGridTileUsedMap(item);
 		int tile_pos[] = GetNextFreeGridTile();
 		if (tile_pos == null)
 			item.SetPosition(workspace.getScrollX(), workspace.getScrollY());
 		else
 			item.SetMiddle(
 					GetGridTileMiddleX(tile_pos[0]),
 					GetGridTileMiddleY(tile_pos[1]));
 	}
 	
 	/**
 	 * Empties the clipboard, refreshes the menu and saves.
 	 */
 	void CancelOperationItem()
 	{
 		operation_item = null;
 		operation_mode = ITEM_OPERATION_NONE;
 		parent.UpdateMenu();
 		requestLayout();
 		Utilities.Toast(R.string.item_operation_canceled);
 		SaveLayout();
 	}
 	
 	/**
 	 * Pastes the clipboard item here; CUT falls through to COPY with cut set. A file item copies
 	 * its file into this folder, and on a name clash a dialog asks: overwrite keeps the name, the
 	 * other button prefixes "copy of " until the name is free, and the copy runs once the dialog
 	 * closes. A file already in this folder is not copied. Non-file items are added on top.
 	 */
 	void PasteOperationItem()
 	{
 		if (operation_item != null)
 		{
 			CalculateItemPosition(operation_item);
 			operation_item.parent = this;
 			cut = false;
 			switch (operation_mode) {
 			case ITEM_OPERATION_CUT:
 				cut = true;
 			case ITEM_OPERATION_COPY:
 				if (operation_item.IsFile()) {
 					in = operation_item.GetFile();
 					of = new File(path, in.getName());
 					if (Utilities.SameFile(in, of)) break;
 					if (of.exists()) {
	 					if (of.isDirectory())
	 					{
	 						AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
	 						ad.setTitle(R.string.overwrite_dir_title);
	 						ad.setMessage(R.string.overwrite_dir_message);
	 						ad.setIcon(R.drawable.warning);
	 						ad.setPositiveButton(R.string.overwrite_dir_positive, null);
	 						ad.setNegativeButton(R.string.overwrite_dir_negative, new DialogInterface.OnClickListener() {
	 							@Override public void onClick(DialogInterface dialog, int which)
	 							{
	 								while (of.exists()) {
	 									of = new File(Utilities.UniquePath(of.getParentFile()) + COPY_OF_FILE_PREFIX + of.getName());
	 								}
	 							}
	 						});
	 						ad.setCancelable(false);
	 						
	 						Dialog dialog = ad.create();
	 						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override public void onDismiss(DialogInterface dialog) { CopyCut(cut, in, of); } });
	 						dialog.show();
	 					}
	 					else {
	 						AlertDialog.Builder ad = new AlertDialog.Builder(Utilities.context);
	 						ad.setTitle(R.string.overwrite_file_title);
	 						ad.setMessage(R.string.overwrite_file_message);
	 						ad.setIcon(R.drawable.warning);
	 						ad.setPositiveButton(R.string.overwrite_file_positive, null);
	 						ad.setNegativeButton(R.string.overwrite_file_negative, new DialogInterface.OnClickListener() {
	 							@Override public void onClick(DialogInterface dialog, int which)
	 							{
	 								while (of.exists()) {
	 									of = new File(Utilities.UniquePath(of.getParentFile()) + COPY_OF_FILE_PREFIX + of.getName());
	 								}
	 							}
	 						});
	 						ad.setCancelable(false);
	 						
	 						Dialog dialog = ad.create();
	 						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override public void onDismiss(DialogInterface dialog) { CopyCut(cut, in, of); } });
	 						dialog.show();
	 					}
 					} else
 						CopyCut(cut, in, of);
 				} else {
 					// Items that are not files are added directly on top.
 					AddItem(operation_item, ITEM_Z_TOP); }
 				break;
 			default:
 				break;
 			}
 			// The clipboard is cleared right away, before any overwrite dialog closes; the dialog
 			// works from in, of and cut.
 			operation_item = null;
 			operation_mode = ITEM_OPERATION_NONE;
 			parent.UpdateMenu();
 			requestLayout();
 			Utilities.Toast(R.string.item_operation_pasted);
 			SaveLayout();
 		}
 	}
 	
 	/**
 	 * An existing target file is deleted first; folders go through CopyDirectory. With cut the
 	 * source is deleted after the copy. IO errors end the operation silently.
 	 */
 	void CopyCut(boolean cut, File in, File of)
 	{
		if (of.exists() && of.isFile())
			of.delete();
		try {
			if (in.isDirectory()) Utilities.CopyDirectory(in, of);
			else Utilities.CopyFile(in, of);
			if (cut)
			{
				if (in.isDirectory()) Utilities.DeleteDir(in);
				else in.delete();
			}
		}
		catch (IOException e) {}
 	}

 	/**
 	 * The used-tile map is built without the newly bound item, so its own tile counts as free
 	 * while it is moved.
 	 */
 	void BindItem(Item item)
 	{
 		UnbindItem();
		item_bind = item;
		CreateGridTileUsedMap(item_bind);
		item_bind.NotifyBound();
 	}
 	
 	/**
 	 * Ends any drag at the last middle and resets the popup set before notifying the item.
 	 */
 	void UnbindItem()
 	{
		if (item_bind != null) {
			StopDragDynamicScroll();
			StopDragging(dragging_item_middle_x, dragging_item_middle_y);
			ims_lines.clear();
			item_bind.Update();
			popup_last_view_type = -1;
			item_bind.NotifyUnbound();
			item_bind = null;
		}
 	}
 	
 	void UnbindDismiss()
 	{
 		UnbindDismiss(false);
 	}
 	
 	/**
 	 * Closes the popup and, with an item bound, optionally deletes it, recomputes the desktop,
 	 * unbinds and saves, all under the items lock. A layout pass is requested in every case.
 	 */
 	void UnbindDismiss(boolean delete)
 	{
 		DismissPopup();
		if (item_bind != null) {
			synchronized (items) {
				if (delete) DeleteItem(item_bind);
				RecalcDesktop();
				item_bind.Update();
				UnbindItem();
				SaveLayout();
			}
		}
		requestLayout();
 	}

	/**
	 * Builds the popup view for one set; unknown types get the app entries. Keys in the popup go
	 * to KeyEvent, so back closes it.
	 */
	View ShowPopupEntries(int type)
	{
		View popup_view = Utilities.InflateLayout(R.layout.popup_view);
		ViewGroup tracks = (ViewGroup)popup_view.findViewById(R.id.tracks);
		popup_view.setOnKeyListener(new OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) { KeyEvent(event); return true; } });
		
		popup_last_view_type = type;
		final PopupEntry[] popup_entries;
		
		switch (type) { 
		case POPUP_ENTRIES_FILE:
			popup_entries = popup_file_entries;
			break;
		case POPUP_ENTRIES_LAYOUT:
			popup_entries = popup_layout_entries;
			break;
		case POPUP_ENTRIES_LAYOUT_LAYER:
			popup_entries = popup_layout_layer_entries;
			break;
		default:
			popup_entries = popup_app_entries;
			break;
		}
		
		for (final PopupEntry entry : popup_entries) {
			String name = entry.GetName();
			Drawable icon = entry.GetIcon();
			View item_row;
			if (name != null && icon != null) {
				LinearLayout itr = (LinearLayout)Utilities.InflateLayout(R.layout.popup_item_row);
				ImageView icon_view = (ImageView)itr.findViewById(R.id.icon);
				TextView name_view = (TextView)itr.findViewById(R.id.name);
				
				icon_view.setImageDrawable(icon);
				name_view.setText(name);
				
				itr.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { entry.Click(); } });
				
				itr.setFocusable(false);
				itr.setClickable(true);
				item_row = itr; }
			else {
				// entries without name or icon are dividers
				View itr = Utilities.InflateLayout(R.layout.popup_divider_row);
				itr.setFocusable(false);
				itr.setClickable(false);
				item_row = itr; 
			}
			tracks.addView(item_row);
		}
		
		return popup_view;
	}

    void ShowPopup()
    {
        if (item_bind != null && popup == null)
        {
            int type = popup_last_view_type;
            if (popup_last_view_type == -1)
            {
                // With no remembered view type, items that seem to be files get the file entries
                // and all others the app entries.
                if (item_bind.SeemsFile()) type = POPUP_ENTRIES_FILE;
                else type = POPUP_ENTRIES_APP;
            }

            ShowPopup(type);
        }
    }

    /**
     * Shows the popup beside the bound item when none is open. Touches outside it are dispatched
     * to this view, so the drag or the desktop still receives them.
     */
    void ShowPopup(int type)
    {
        if (item_bind != null && popup == null)
        {
            popup = new PopupWindow(Utilities.context);

            popup.setBackgroundDrawable(empty_drawable);

            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setTouchable(true);
            popup.setFocusable(false);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean consumed = false;
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    {
                        dispatchTouchEvent(event);
                        consumed = true;
                    }

                    return consumed;
                }
            });

            final View popup_view = ShowPopupEntries(type);
            popup.setContentView(popup_view);

            int pw, ph, px, py, sx, sy, imx, imy, ix, iy, iw, ih;

            popup_view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measured without bounds to get its natural size, which may then be cut to fit.
            popup_view.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));
            pw = popup_view.getMeasuredWidth();
            ph = popup_view.getMeasuredHeight();

            sx = item_bind.view_parent.getScrollX();
            sy = item_bind.view_parent.getScrollY();

            // Under swap the popup goes left or right of the item, on the side with more room,
            // centred vertically on it; py is then mirrored to height - py.
            if (swap)
            {
                int il = item_bind.GetLeft();
                int ir = item_bind.GetRight();
                item_bind.GetBottom();

                int left_space = il - sx;
                int right_space = width - il + sx;

                if (left_space < right_space)
                {
                    px = ir - sx + popup_gap_x;
                } else
                {
                    px = il - sx - popup_gap_x - pw;
                }

                if (px < popup_gap_x) px = popup_gap_x;
                else if (width - px - pw < popup_gap_x)
                {
                    px = width - pw - popup_gap_x;
                }

                if (popup_gap_y * 2 + ph > height)
                {
                    py = popup_gap_y;
                    ph = height - popup_gap_y * 2;
                } else
                {
                    imy = item_bind.GetMiddleY() - sy;
                    py = imy - ph / 2;

                    if (py < popup_gap_y) py = popup_gap_y;
                    else if (height - py - ph < popup_gap_y)
                            py = height - ph - popup_gap_y;

                    py = height - py;
                }
            } else
            {
                // Otherwise it goes below or above the item, on the side with more room, with its
                // height cut to that space; the item height counts its label and a 10 pixel
                // margin.
                ix = item_bind.GetX();
                iy = item_bind.GetY();
                iw = item_bind.width;
                ih = item_bind.height;

                // A quickbar item's y is in bar coordinates, so the workspace height is added.
                if (item_bind.view_parent == quickbar) iy += workspace.GetHeight();

                int item_full_height = ih + 2 * 5 + item_bind.text_name.getMeasuredHeight();

                int above_space = iy - sy;
                int below_space = height - iy - item_full_height + sy;

                if (above_space < below_space)
                {
                    int tmp_h = below_space - popup_gap_y * 2;
                    py = iy - sy + item_full_height + popup_gap_y;
                    if (ph > tmp_h) ph = tmp_h;
                } else
                {
                    int tmp_h = above_space - popup_gap_y * 2;
                    if (ph > tmp_h)
                    {
                        ph = tmp_h;
                        py = popup_gap_y;
                    } else py = iy - sy - popup_gap_y - ph;
                }

                // Centred on the item and kept popup_gap_x from the edges: middle 1000 and width
                // 400 in a 1080 view give 800, which overflows, so px becomes 1080 - 400 - gap.
                imx = ix + iw / 2 - sx;

                px = imx - pw / 2;
                if (px < popup_gap_x) px = popup_gap_x;
                else if (width - px - pw < popup_gap_x)
                {
                    px = width - pw - popup_gap_x;
                }

                // Vertically it also stays clear of the quickbar.
                if (py < popup_gap_y) py = popup_gap_y;
                else if (height - py - ph < popup_gap_y + quickbar.GetHeight())
                {
                    py = height - ph - popup_gap_y - quickbar.GetHeight();
                }
            }

            int[] view_pos = new int[2];
            getLocationOnScreen(view_pos);

            popup.setAnimationStyle(R.style.PopupAnimation);

            popup.setWidth(pw);
            popup.setHeight(ph);

            // px and py are relative to this layout, so the layout's screen position is added.
            // With no gravity they are plain offsets.
            popup.showAtLocation(this, Gravity.NO_GRAVITY, view_pos[0] + px, view_pos[1] + py);
            popup_menu = true;
        }
    }

    /**
     * Works with or without a popup; postInvalidate allows calls from threads other than the UI
     * thread.
     */
    void DismissPopup()
    {
        popup_menu = false;
        if (popup != null) popup.dismiss();
        popup = null;

        postInvalidate();
    }

    void SetContainer(LayoutContainer layout_container)
    {
        container = layout_container;
    }

    /**
     * With a container set, the background is left to it. Grid markers take priority over IMS
     * guides, and edge indicators come last.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if (container == null)
        {
            DrawBackground(canvas);
        }

        if (grid) DrawGrid(canvas);
        else if (ims) DrawIMS(canvas);

        super.onDraw(canvas);

        DrawDynamicIndicators(canvas);
    }

    /**
     * Markers at tile corners, only while an item is bound. off_x aligns them with the scroll:
     * scroll 500 with 216 pixel tiles gives -68, so markers sit at -68, 148 and 364. For a
     * negative scroll Java's remainder is negative, so one more tile is subtracted.
     */
    void DrawGrid(Canvas canvas)
    {
        if (item_bind != null && grid)
        {
            int gpw = GetGridPixelWidth();
            if (gpw == 0) return;
            int gph = GetGridPixelHeight();

            int sx = workspace.getScrollX();
            int sy = workspace.getScrollY();

            int cntx = workspace.GetWidth() / gpw + 1;
            int cnty = workspace.GetHeight() / gph + 1;

            int off_x = -(sx % gpw);
            int off_y = -(sy % gph);

            if (sx < 0) off_x -= gpw;
            if (sy < 0) off_y -= gph;

            for (int i = 0; i < cntx; i++)
            {
                for (int j = 0; j < cnty; j++)
                {
                    int ix = i * gpw + off_x - 8;
                    int iy = j * gph + off_y - 8;
                    edge_bounds.set(ix, iy, ix + GRID_INDICATOR_WIDTH, iy + GRID_INDICATOR_HEIGHT);
                    grid_indicator.setBounds(edge_bounds);
                    grid_indicator.draw(canvas);
                }
            }
        }
    }

    /**
     * With the grid off and an item bound: guide lines through tile centres, two more than the
     * tile count so the scroll offset leaves no gap, then the drag guide lines, each updated
     * before drawing.
     */
    void DrawIMS(Canvas canvas)
    {
        if (item_bind != null && !grid)
        {
            if (ims_grid)
            {
                int sx = workspace.getScrollX();
                int sy = workspace.getScrollY();

                int off_x = -(sx % ims_tile_pw);
                int off_y = -(sy % ims_tile_ph);

                if (sx < 0) off_x -= ims_tile_pw;
                if (sy < 0) off_y -= ims_tile_ph;

                ims_paint.setColor(ims_color_indicator_grid);

                for (int i = 0; i < ims_grid_tiles_x + 2; i++)
                {
                    float x = ims_tile_pw_h + off_x + ims_tile_pw * i;
                    canvas.drawLine(x, 0, x, height, ims_paint);
                }

                for (int j = 0; j < ims_grid_tiles_y + 2; j++)
                {
                    float y = ims_tile_ph_h + off_y + ims_tile_ph * j;
                    canvas.drawLine(0, y, width, y, ims_paint);
                }
            }

            for (Line line : ims_lines)
            {
                line.Update();

                ims_paint.setColor(line.color);
                canvas.drawLine(line.x0, line.y0, line.x1, line.y1, ims_paint);
            }
        }
    }

    /**
     * Fills with the background color, then draws the chosen image section stretched over the
     * view.
     */
    void DrawBackground(Canvas canvas)
    {
        canvas.drawColor(background_color);

        if (background_image != null) canvas.drawBitmap(background_image, background_image_intrinsics, background_image_bounds, null);
    }

    /**
     * Draws a bar at each edge the item scrolls toward, the full length times the direction: 756
     * at 0.5 gives 378. It is centred on the item's edge on that side, or on its middle when that
     * axis does not scroll.
     */
    void DrawDynamicIndicators(Canvas canvas)
    {
        if (workspace.CanScroll())
        {
            float abs_dir_x = Math.abs(dynamic_direction_x);
            float abs_dir_y = Math.abs(dynamic_direction_y);

            int dynamic_indicator_lr_length = (int) (dynamic_indicator_length * abs_dir_x);
            int dynamic_indicator_tb_length = (int) (dynamic_indicator_length * abs_dir_y);

            int dynamic_indicator_tb_left;
            if (dynamic_direction_x < 0) dynamic_indicator_tb_left = dynamic_item_left - dynamic_indicator_tb_length / 2;
            else if (dynamic_direction_x > 0) dynamic_indicator_tb_left = dynamic_item_right - dynamic_indicator_tb_length / 2;
            else dynamic_indicator_tb_left = dragging_item_middle_x - dynamic_indicator_tb_length / 2;
            int dynamic_indicator_tb_right = dynamic_indicator_tb_left + dynamic_indicator_tb_length;

            int dynamic_indicator_lr_top;
            if (dynamic_direction_y < 0) dynamic_indicator_lr_top = dynamic_item_top - dynamic_indicator_lr_length / 2;
            else if (dynamic_direction_y > 0) dynamic_indicator_lr_top = dynamic_item_bottom - dynamic_indicator_lr_length / 2;
            else dynamic_indicator_lr_top = dragging_item_middle_y - dynamic_indicator_lr_length / 2;
            int dynamic_indicator_lr_bottom = dynamic_indicator_lr_top + dynamic_indicator_lr_length;

            if (dynamic_direction_x < 0)
            {
                dynamic_indicator_left_bounds.set(0, dynamic_indicator_lr_top, dynamic_indicator_width, dynamic_indicator_lr_bottom);
                dynamic_indicator_left.setBounds(dynamic_indicator_left_bounds);
                dynamic_indicator_left.draw(canvas);
            } else if (dynamic_direction_x > 0)
            {
                dynamic_indicator_right_bounds.set(width - dynamic_indicator_width, dynamic_indicator_lr_top, width, dynamic_indicator_lr_bottom);
                dynamic_indicator_right.setBounds(dynamic_indicator_right_bounds);
                dynamic_indicator_right.draw(canvas);
            }

            if (dynamic_direction_y < 0)
            {
                dynamic_indicator_top_bounds.set(dynamic_indicator_tb_left, 0, dynamic_indicator_tb_right, dynamic_indicator_width);
                dynamic_indicator_top.setBounds(dynamic_indicator_top_bounds);
                dynamic_indicator_top.draw(canvas);
            } else if (dynamic_direction_y > 0)
            {
                dynamic_indicator_bottom_bounds.set(dynamic_indicator_tb_left, height - dynamic_indicator_width, dynamic_indicator_tb_right, height);
                dynamic_indicator_bottom.setBounds(dynamic_indicator_bottom_bounds);
                dynamic_indicator_bottom.draw(canvas);
            }
        }
    }

    /**
     * Parses item sections t_from to t_to of t_jobs and adds progress per item. Text sections are
     * parsed from their offsets; binary items are read in turn from the shared stream, so the jobs
     * must run in order.
     */
    public static class LoadItemRunnable implements Runnable
    {
        Layout layout;
        LoadingTask task;
        int t_from, t_to, t_process;
        ArrayList<int[]> t_jobs;

        public LoadItemRunnable(Layout l, LoadingTask ltask, int from_index, int to_index, int process_index, ArrayList<int[]> job_list)
        {
            layout = l;
            task = ltask;
            t_from = from_index;
            t_to = to_index;
            t_process = process_index;
            t_jobs = job_list;
        }

        @Override
        public void run()
        {
            Utilities.CLog("process [" + t_process + "] inited");
            int i = t_from;
            while (i < t_to)
            {
                // each job holds the item's offset and length within the layout content
                int[] got = t_jobs.get(i);

                Utilities.CLog("process [" + t_process + "] parsing item " + i + " from content offset " + got[0] + " and length: " + got[1]);
                if (task.binary) layout.ParseBinaryLayoutItem(task.obin);
                else layout.ParseLayout(task.content, LAYOUT_FILE_MODE_ITEM, false, got[0], got[1]);

                synchronized (task.progress_lock)
                {
                    task.IncrementProgress(task.increment_per_item);
                    i++;
                }
            }
        }
    }

    /**
     * Creates items for files t_from to t_to, each on its tile from t_pos; during a load they go
     * into item_loading_queue, otherwise straight to the desktop on the UI thread.
     */
    public class LoadFileItemRunnable implements Runnable
    {
        ArrayList<File> t_jobs;
        int t_from, t_to, t_process;
        int[][] t_pos;
        LoadingTask task;

        public LoadFileItemRunnable(LoadingTask ltask, int from_index, int to_index, int process_index, ArrayList<File> job_list, int[][] job_pos)
        {
            task = ltask;
            t_from = from_index;
            t_to = to_index;
            t_process = process_index;
            t_jobs = job_list;
            t_pos = job_pos;
        }

        @Override
        public void run()
        {
            Utilities.CLog("process [" + t_process + "] inited - doing count: " + (t_to - t_from));
            File file;
            for (int i = t_from; i < t_to; i++)
            {
                file = t_jobs.get(i);

                Utilities.CLog("process [" + t_process + "] creating file item " + i);
                CreateItemFromFile(file, true, t_pos[i], item_loading_queue);

                if (task != null) synchronized (task.progress_lock)
                {
                    task.IncrementProgress(task.increment_per_file);
                }
            }
        }
    }

    /**
     * AsyncTask for a load: onPreExecute and onPostExecute run on the UI thread, doInBackground on
     * a worker thread. progress runs from 0 to 1, and progress_lock guards the increments.
     */
    private class LoadingTask extends AsyncTask<Object, Double, Boolean>
    {
        ProgressDialog loading_dialog = null;
        Object progress_lock = new Object();

        boolean binary = false;
        byte[] content = null;
        ObjectInputStream obin = null;

        double progress = 0.0d, increment_per_item = 0d, increment_per_file = 0d;

        /**
         * Only with the general_loading_dialog preference. The key listener consumes every key, so
         * back can't close the dialog.
         */
        @SuppressLint("NewApi")
        void ShowDialog()
        {
            if (Utilities.ReadPreference(Boolean.class, "general_loading_dialog"))
            {
                DismissDialog();

                loading_dialog = new ProgressDialog(Utilities.context);
                loading_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                loading_dialog.setMessage(Utilities.res.getString(R.string.loading_dialog_message));
                loading_dialog.setCancelable(false);
                loading_dialog.setIndeterminate(false);
                loading_dialog.setMax(100);
                loading_dialog.setProgress(0);
                loading_dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event)
                    {
                        return true;
                    }
                });

                if (Utilities.version_int >= Build.VERSION_CODES.HONEYCOMB)
                {
                    loading_dialog.setProgressNumberFormat(null);
                    loading_dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                }

                loading_dialog.show();
            }
        }

        /**
         * Progress from 0 to 1 scaled to the dialog's maximum of 100: 0.35 shows 35.
         */
        void UpdateDialog(double progress)
        {
            if (loading_dialog != null)
            {
                loading_dialog.setProgress((int) (loading_dialog.getMax() * progress));
            }
        }

        void DismissDialog()
        {
            if (loading_dialog != null)
            {
                try
                {
                    loading_dialog.dismiss();
                    loading_dialog = null;
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Clears the desktop and opens the queue before the background work starts.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ShowDialog();

            synchronized (items)
            {
                ResetVariables();
            }

            item_loading_queue = Collections.synchronizedList(new ArrayList<Item>());
        }

        /**
         * Refreshes the menu, closes the dialog and ends queueing.
         */
        void End()
        {
            parent.UpdateMenu();
            DismissDialog();

            item_loading_queue = null;
        }

        @Override
        protected void onCancelled()
        {
            End();
        }

        /**
         * Progress budget: 0.05 after the general block, 0.1 after desktop setup, 0.2 after
         * counting files, then 0.8 shared by items and files. Example: 6 items and 3 new files
         * give balance 2, so 2/3 of 0.8 = 0.533 goes to items, 0.089 each, and 0.089 per file.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            {
                content = LoadLayoutFile();

                Utilities.CLog("loading layout general and getting items offsets in content");
                ArrayList<int[]> item_offsets = LoadLayoutGeneral(this);

                PublishProgress(0.05d);

                Utilities.CLog("processing layout general");
                // InitDesktop without RecalcDesktop, since no items have been added yet.
                InitDesktop(false);

                PublishProgress(0.1d);

                int files_to_add_count = GetFilesToAddCount();

                PublishProgress(0.2d);

                // A file was read, so the desktop is backed by it.
                if (content != null) pseudo = false;

                double item_total_progress = 0.8d;

                int c = item_offsets == null ? 0 : item_offsets.size();
                double increment_item_file_balance = c / (files_to_add_count < 1 ? 1 : files_to_add_count);

                if (item_offsets != null && c > 0)
                {
                    increment_item_file_balance /= 1d + increment_item_file_balance;
                    double progress_item_pool = increment_item_file_balance * item_total_progress;
                    increment_per_item = progress_item_pool / c;
                    if (files_to_add_count < 1) files_to_add_count = 1;
                    increment_per_file = (item_total_progress - progress_item_pool) / files_to_add_count;

                    // split the items evenly over the load processes, the last ones take the remainder
                    int i, q = c / Utilities.load_threads, r = c % Utilities.load_threads, processes = Utilities.load_threads - r, from = 0, to;

                    Utilities.CLog("processes: " + Utilities.load_threads + " items: " + c);

                    // Example with 10 items and 4 jobs: q 2, r 2, processes 2, so the jobs get 2,
                    // 2, 3 and 3. c is reused as the job size, and each job runs at once on this
                    // thread.
                    for (i = 0; i < Utilities.load_threads; i++)
                    {
                        c = q + (i >= processes ? 1 : 0);
                        to = from + c;
                        if (c > 0)
                        {
                            new LoadItemRunnable(Layout.this, this, from, to, i, item_offsets).run();
                        }
                        from += c;
                    }

                    Utilities.CLog("waiting for item processing threads to finish");
                } else
                {
                    // Without items, all of the 0.8 goes to the files.
                    increment_per_item = 0d;
                    increment_per_file = item_total_progress / files_to_add_count;
                }
            }

            {
                Utilities.CLog("checking items");
                // New files are checked against the queued items, since items is still empty
                // during a load.
                CheckFiles(this, GetFilesToAdd(item_loading_queue));

                PublishProgress(1.0d);
            }

            return true;
        }

        void PublishProgress(double prog)
        {
            progress = prog;
            publishProgress(progress);
        }

        void IncrementProgress(double by)
        {
            progress += by;
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Double... values)
        {
            super.onProgressUpdate(values);
            UpdateDialog(values[0]);
        }

        /**
         * Finishes on the UI thread: adds the queue, runs ProcessLoadedItems, which sets
         * loaded_full, applies the saved scroll and clears loading before running a postponed save
         * or load, so that save is not refused or postponed again.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            parent.UpdateMenuLock(locked);
            Utilities.CLog("adding items from item_loading_queue");
            ProcessItemLoadingQueue();
            Utilities.CLog("processing items");
            ProcessLoadedItems();
            // The saved scroll is applied once the items have sized the desktop.
            workspace.ApplyTemporaryScroll();
            loading = false;
            Utilities.CLog("---------------- loading finished ----------------");
            UpdateWallpaperParallax(true);
            requestLayout();
            End();

            try
            {
                // The stream is closed only now, after every item has been read from it.
                if (obin != null) obin.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // A save or load asked for while this one ran runs now.
            if (notify_save) SaveLayout();
            if (notify_load) LoadLayout();
        }
    }

}
