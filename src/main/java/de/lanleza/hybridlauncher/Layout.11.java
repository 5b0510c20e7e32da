package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Layout extends ViewGroup {

	private static final ImageStringEntry[] add_to_desktop_entries;
	
	HybridLauncher parent = null;
	String path = null;
	Workspace workspace;
	Quickbar quickbar;
	boolean pseudo;
	int width, height;
	int layout_width, layout_height;
	int origin_x, origin_y;
	Item operation_item = null;
	int operation_mode = 0;
	private int popup_last_view_type = -1;
	private File in = null, of = null;
	private boolean cut = false;
	
	/**
	 * Differs from popup_file_entries only by the info entry.
	 */
	private final PopupEntry[] popup_app_entries = new PopupEntry[] {
			popup_entry_copy,
			popup_entry_cut,
			popup_entry_delete,
			popup_entry_divider,
			popup_entry_info,
			popup_entry_layout,
			popup_entry_edit,
	};
	
	private final PopupEntry[] popup_file_entries = new PopupEntry[] {
			popup_entry_copy,
			popup_entry_cut,
			popup_entry_delete,
			popup_entry_divider,
			popup_entry_layout,
			popup_entry_edit,
	};
	
	private final PopupEntry[] popup_layout_entries = new PopupEntry[] {
			popup_entry_layout_back_entry,
			popup_entry_layout_size_entry,
			popup_entry_layout_rotate_entry,
			popup_entry_layout_layer,
			popup_entry_layout_caption_entry,
	};
	
	private final PopupEntry[] popup_layout_layer_entries = new PopupEntry[] {
			popup_entry_layout_layer_back_entry,
			popup_entry_layout_layer_top_entry,
			popup_entry_layout_layer_up_entry,
			popup_entry_layout_layer_down_entry,
			popup_entry_layout_layer_bottom_entry,
	};
	
 	String background = null;
 	float background_parallax = 1f;
 	private Rect background_image_intrinsics = new Rect(0,  0,  1, 1);
 	private Bitmap background_image = null;
 	private File dont_inotify_file = null;
 	boolean use_add_item_position = false;
 	int add_item_position_x = 0,
 		add_item_position_y = 0;
 	
 	boolean wallpaper_parallax = true;
 	
	float wallpaper_parallax_offset_x  = 0f,
		  wallpaper_parallax_offset_y  = 0f,
		  wallpaper_parallax_suggested_factor_x = .5f,
		  wallpaper_parallax_suggested_factor_y = .5f;
	
	/**
	 * Iterating a synchronizedList needs an explicit synchronized(items) block, as ReorderItem and
	 * UnbindDismiss do.
	 */
	List<Item> items = Collections.synchronizedList(new ArrayList<>());
	int dragging_item_middle_x = 0,
		dragging_item_middle_y = 0;
	LayoutContainer container = null;
	
	/** @param ui_thread whether or not this is called from UI thread */
	void UpdateWallpaperParallax(boolean ui_thread)
	{
		int wsx = workspace.ClampX(workspace.getScrollX()) - origin_x,
			wsy = workspace.ClampY(workspace.getScrollY()) - origin_y;
		
		if (wallpaper_parallax == false)
		{
			wallpaper_parallax_offset_x = 0f;
			wallpaper_parallax_offset_y = 0f;
		}
		else
		{
			// A layout no wider than the workspace has no scroll range, so it is centred instead
			// of dividing by zero or a negative span.
			if (layout_width <= workspace.GetWidth())
				wallpaper_parallax_offset_x = .5f; // center wallpaper
			else {
				// Scroll progress from 0 to 1. For layout 2000, workspace 1000 and wsx 500, the
				// offset is 0.5.
				wallpaper_parallax_offset_x = (float)wsx / (layout_width - workspace.GetWidth());
				wallpaper_parallax_offset_x = ClampParallax(wallpaper_parallax_offset_x, layout_width, workspace.GetWidth(), wallpaper_parallax_suggested_factor_x); }
			
			if (layout_height <= workspace.GetHeight())
				wallpaper_parallax_offset_y = .5f;
			else {
				wallpaper_parallax_offset_y = (float)wsy / (layout_height - workspace.GetHeight());
				wallpaper_parallax_offset_y = ClampParallax(wallpaper_parallax_offset_y, layout_height, workspace.GetHeight(), wallpaper_parallax_suggested_factor_y); }
		}
		
		// The window token is null until the view is attached, so wallpaper offsets are only sent
		// once attached.
		IBinder windowToken = getWindowToken();
		
		if (windowToken != null)
			Utilities.wallpaper_manager.setWallpaperOffsets(windowToken, wallpaper_parallax_offset_x, wallpaper_parallax_offset_y);
		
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

				// Scales the distance from the centre by background_parallax and clamps the result
				// to 0..1. For parallax 2 and dox 0.8: 2 * 0.3 = 0.6, clamped to 0.5, giving 1.0.
				dox = Math.max(-.5,  Math.min(.5, background_parallax * (dox - .5D))) + .5D;
				doy = Math.max(-.5,  Math.min(.5, background_parallax * (doy - .5D))) + .5D;

				// The visible fraction of the layout; the height also counts the quickbar. For
				// workspace 1000, layout 3000 and an image 1500 wide, w = 500.
				double bxf = (float)workspace.GetWidth() / layout_width;
				double byf = (float)workspace.GetHeight() / (layout_height + quickbar.GetHeight());
				int w = (int)(background_image.getWidth() * bxf);
				int h = (int)(background_image.getHeight() * byf);
				
				double da = (double)width / height;
				
				// keep the visible section at the aspect ratio of the layout
				if ((double)w / h != da) {
					// Landscape or square layouts keep w and derive h; portrait layouts keep h and
					// derive w.
					if (layout_width >= layout_height)
						h = (int)(1D / da * w);
					else
						w = (int)(h * da);
				}
				
				// Places the visible window within the image's spare width. For image 1500, w 500
				// and dox 0.5, ix = 500.
				int ix = (int)((background_image.getWidth() - w) * dox);
				int iy = (int)((background_image.getHeight() - h) * doy); 
				
				background_image_intrinsics.set(ix, iy, ix + w, iy + h);
			}
			else {
				background_image_intrinsics.set(0, 0, background_image.getWidth(), background_image.getHeight());
			}
			
			// invalidate() must run on the UI thread, so callers from other threads get no redraw
			// here.
			if (ui_thread) {
				workspace.invalidate();
				quickbar.invalidate();
				if (container != null)
					container.invalidate();
			}
		}
	}
	
	/**
	 * Pulls the offset toward the centre when the layout is less than twice the display size. For
	 * layout 1500 and display 1000 the ratio is 0.5; with factor 0.5, an offset of 1.0 becomes 0.5
	 * + 0.5 * 0.25 = 0.625. At a ratio of 1 or more the offset is returned unchanged.
	 */
	float ClampParallax(float parallax, float layout_size, float display_size, float suggested_parallax_factor)
	{
		float layout_to_workspace_size_ratio = ((float)layout_size / display_size - 1f);
		if (layout_to_workspace_size_ratio < 1f)
			parallax = 0.5f + (parallax - 0.5f) * suggested_parallax_factor * layout_to_workspace_size_ratio;
		return parallax;
	}
	
	void InitBackground()
	{
		// Frees the previous bitmap before loading a new one.
		if (background_image != null) {
			background_image.recycle();
			background_image = null;
		}
		if (background != null) {
			try {
				File loc = Utilities.GetFile(path, background);
				// decodeFile returns null for undecodable files, leaving background_image null.
				if (loc.isFile() && loc.exists())
					background_image = BitmapFactory.decodeFile(loc.getAbsolutePath());
				Utilities.CLog("bg_image decoded!");
			}
			catch (Exception e) {
				background_image = null;
				Utilities.CLog("out of memory: " + Utilities.res.getString(R.string.out_of_memory_background));
				Utilities.Toast(R.string.out_of_memory_background);
			}
		}
	}
 	
 	void DialogAddItem()
 	{
 		// Each add path clears use_add_item_position, so a stored position applies to one item
 		// only.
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
			@Override public void Call(int result, Intent data, int widget_id)
			{
				switch (result) {
				case Activity.RESULT_OK:
					// On success, configuration reports back to this callback through Call(result,
					// widget_id).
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
			// Chosen files go through Call(String) as a unique path.
			@Override public void Call(File file) { Call(Utilities.UniquePath(file)); }
 		};
 		
 		Utilities.ImageStringDialog(Utilities.context, R.string.dialog_add_to_desktop,
 				add_to_desktop_entries, new Callable() { @Override
					public void Call(int selected_item)
					{
						// Indexes outside the entry array are ignored.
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
																
																// Any failure creating the folder is silently
																// dropped.
																try {
																	final File path = new File(Layout.this.path, name);
																	
																	if (path.exists())
																		Utilities.Toast(R.string.folder_exists);
																	else {
																		// Set before mkdir so it is already in place when
																		// the directory appears.
																		Layout.this.dont_inotify_file = path;
																		path.mkdir();
																		// Passes the path relative to this layout's
																		// directory.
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
 	 * reorder_type 2 moves to z 0, 1 moves one lower, -1 one higher, -2 to the top. A z_position
 	 * of -1 counts as the top. Returns false for a null item or an unknown type, and then saves
 	 * nothing.
 	 */
 	boolean ReorderItem(Item item, int reorder_type)
 	{
 		if (item != null)
 		{
	 		synchronized (items) {
				List<Item> affected = new ArrayList<Item>();
				int listsize = items.size();
				int z_previous = item.z_position == -1 ? listsize - 1 : item.z_position;
				switch (reorder_type) {
				case 2: // to z position 0
					item.z_position = 0;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position <= z_previous) i.z_position++;
					break;
				case 1: // one z position lower
					if (item.z_position <= 0)
						item.z_position = 0;
					else
						item.z_position--;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position == item.z_position) i.z_position = z_previous;
					break;
				case -1: // one z position higher
					if (item.z_position >= listsize - 1)
						item.z_position = listsize - 1;
					else
						item.z_position++;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position == item.z_position) i.z_position = z_previous;
					break;
				case -2: // to the highest z position
					item.z_position = listsize - 1;
					if (item.z_position != z_previous)
						for (Item i : items) if (item != i && i.z_position >= z_previous) i.z_position--;
					break;
				default:
					return false;
				}
				affected.add(item);
				SortByZ(affected, false);
				Utilities.CLog("resorting items by z position");
				SortByZ(items, false);
				// Re-adding the moved item's view makes drawing order follow the new z order.
				for (Item i : affected) i.ReAddToParent();
				SortByZ(items);
	 		}
			// Pseudo layouts are never saved.
			if (!pseudo) SaveLayout();
			requestLayout();
			return true;
 		}
 		return false;
 	}
 	
 	/**
 	 * If no grid tile is free, the item is placed at the current scroll position.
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
 	
 	void CancelOperationItem()
 	{
 		operation_item = null;
 		operation_mode = 0;
 		parent.UpdateMenu();
 		requestLayout();
 		Utilities.Toast(R.string.item_operation_canceled);
 		SaveLayout();
 	}
 	
 	void PasteOperationItem()
 	{
 		if (operation_item != null)
 		{
 			final Item oi = operation_item;
 			CalculateItemPosition(oi);
 			oi.parent = this;
 			switch (operation_mode) {
 			// Falls through into copy on purpose; cut only adds deleting the source after copying.
 			case 2: // cut
 				cut = true;
 			case 1: // copy
 				if (oi.IsFile()) {
 					in = oi.GetFile();
 					of = new File(path, in.getName());
 					// Pasting onto the same file copies nothing, but the operation is still
 					// cleared below.
 					if (Utilities.SameFile(in, of)) break;
 					// Listeners run later, so in and of are fields. setCancelable(false) forces a
 					// button. The positive button keeps the target name (overwrite). Both buttons
 					// end in CopyCut from the dismiss listener, which reads the possibly renamed
 					// of.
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
	 									// Prefixes the name until it is free: "a.txt" becomes
	 									// "copy of a.txt", then "copy of copy of a.txt".
	 									of = new File(Utilities.UniquePath(of.getParentFile()) + "/copy of " + of.getName());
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
	 									of = new File(Utilities.UniquePath(of.getParentFile()) + "/copy of " + of.getName());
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
 					// Items that are not files are added directly at z -1.
 					AddItem(oi, -1); }
 				break;
 			default:
 				break;
 			}
 			// The operation is cleared right after any dialog is shown, before the user has chosen
 			// and the copy has run.
 			operation_item = null;
 			operation_mode = 0;
 			parent.UpdateMenu();
 			requestLayout();
 			Utilities.Toast(R.string.item_operation_pasted);
 			SaveLayout();
 		}
 	}
 	
 	/**
 	 * An existing target file is deleted first; an existing target directory is kept. The source
 	 * is removed only when copying threw no IOException. An IOException is swallowed and leaves a
 	 * cut source in place.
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
 	
 	Item item_bind;
 	/**
 	 * Unbinds any previous item first, so at most one item is bound.
 	 */
 	void BindItem(Item item)
 	{
 		UnbindItem();
		item_bind = item;
		CreateGridTileUsedMap(item_bind);
		item_bind.NotifyBound();
 	}
 	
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
 	
 	void UnbindDismiss(boolean delete)
 	{
 		DismissPopup();
		if (item_bind != null) {
			synchronized (items) {
				// Deletion and the desktop recalculation happen under the items lock.
				if (delete) DeleteItem(item_bind);
				RecalcDesktop();
				item_bind.Update();
				UnbindItem();
				SaveLayout();
			}
		}
		requestLayout();
 	}

	final ArrayList<Line> ims_lines = new ArrayList<Line>();
	
	/**
	 * type 1 is file, 2 layout, 3 layer; any other value gives the app entries. The key listener
	 * consumes every key.
	 */
	View ShowPopupEntries(int type)
	{
		View popup_view = Utilities.InflateLayout(R.layout.popup_view);
		ViewGroup tracks = (ViewGroup)popup_view.findViewById(R.id.tracks);
		popup_view.setOnKeyListener(new OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) { KeyEvent(event); return true; } });
		
		// Reset to -1 when the item is unbound.
		popup_last_view_type = type;
		final PopupEntry[] popup_entries;
		
		switch (type) { 
		case 1:
			popup_entries = popup_file_entries;
			break;
		case 2:
			popup_entries = popup_layout_entries;
			break;
		case 3:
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
	
}
