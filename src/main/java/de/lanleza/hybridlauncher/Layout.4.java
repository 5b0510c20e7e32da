package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.lanleza.hybridlauncher_lite.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Layout extends ViewGroup {
	boolean inited = false;
	Callable notify_inited = null;
	
	/**
	 * Thrown by Init when neither a parent was passed nor a running HybridLauncher is registered.
	 */
	public static class NoParentException extends Exception{
		public NoParentException() {
			super();
		}
		public NoParentException(String e) {
			super(e);
		}
	}
	HybridLauncher parent = null;
	String touch_slop_s = "4mm";
	int touch_slop = 0;
	NinePatchDrawable dynamic_indicator_top = null, dynamic_indicator_bottom = null, dynamic_indicator_left = null, dynamic_indicator_right = null;
	int width, height, origin_x, origin_y, start_x, start_y, border_space = 0,
		grid_width, grid_height, grid_pixel_width, grid_pixel_height,
		ims_dist_snap = 10, ims_dist_show_line = 800, ims_dist_fade_line = 600,
		ims_color_indicator_position = 0xaa32d232, ims_color_indicator_snapped = 0xeed72a2a, ims_color_indicator_primary = 0xee22b9f7,
		quick_slots, quick_height, quick_pixel_wh, quick_used, quick_overlay_index,
		quick_item_width, quick_item_height, quick_item_pixel_width, quick_item_pixel_height,
		ims_color_indicator_grid = 0xeefefe14, item_width, item_height, item_name_color,
		item_name_size, item_name_shadow_color, item_name_shadow_offset_x, item_name_shadow_offset_y,
		dynamic_scroll_border_x, dynamic_scroll_border_y, dynamic_scroll_smooth_border_x, dynamic_scroll_smooth_border_y,
		dynamic_indicator_length, dynamic_indicator_width;
	float wallpaper_parallax_offset_x = 0f, wallpaper_parallax_offset_y = 0f, dynamic_scroll_speed_x, dynamic_scroll_speed_y;
	String border_space_s = null, ims_dist_fade_line_s = null, ims_dist_show_line_s = null, ims_dist_snap_s = null;
	String home = null, background = null, background_s = null;
	float background_parallax = 1f;
	int background_color = 0;
	private Rect background_image_bounds = new Rect(0, 0, 0, 0);
	boolean grid, grid_relative, quick_bar, quick_relative, quick_item_relative, item_name_show,
		loaded_full, move_on_slop, updating, use_start_offsets, locked, ims = true, ims_ignore_quickbar = true, ims_grid = true,
		separate_coordinates = false, item_name_truncate, item_name_shadow, item_name_rotate, pseudo, active;
	Drawable grid_indicator = null;
	Paint ims_paint = new Paint();
	/**
	 * Shared between threads; callers iterating it must hold its lock.
	 */
	List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
	DragListener dragging_last_hit = null;
	boolean is_dragging = false;
	int
		drag_relative_x = 0,
		drag_relative_y = 0,
		dragging_old_x = 0,
		dragging_old_y = 0,
		ims_grid_tiles_x_s = 0,
		ims_grid_tiles_y_s = 0,
		item_width_s = 0,
		item_height_s = 0,
		dragging_multiple_next_grid_width = 0,
		dragging_multiple_next_grid_height = 0;
	ViewGroup dragging_old_parent = null;
	private int
		popup_gap_x,
		popup_gap_y;
	private boolean popup_menu;
	
	private File dont_inotify_file = null;
	Quickbar quickbar;
	Workspace workspace;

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
		// With the parent given here, Init does not fall back to the global instance.
		this.parent = parent;
		Init();
	}
	
	/**
	 * The parent must be known before ResetVariables, which calls parent.UpdateMenuLock. The
	 * workspace and quickbar must exist before it too, because it removes and re-adds them.
	 */
	void Init() throws NoParentException {
		if (parent == null) {
			// Every constructor goes through Init, so a Layout is never built without a parent.
			if (Utilities.reference_hybridlauncher == null) throw new NoParentException("No running instance of HybridLauncher could be resolved as parent!");
			parent = Utilities.reference_hybridlauncher;
		}
		
		workspace = (Workspace) Utilities.InflateLayout(R.layout.workspace);
		workspace.SetParent(this);
		quickbar = new Quickbar(this);
		
		setBackgroundColor(0);
		// A ViewGroup skips its own onDraw by default; this turns drawing back on.
		setWillNotDraw(false);
		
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
	 * Needs width and height to be set already. With 1080x1920, the smooth border is min(378, 672)
	 * = 378 on both axes, and the indicator length is 756.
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
		
		background_image_bounds.set(0, 0, width, height);
	}
	
	/**
	 * Puts the layout back to the preference defaults and drops every child view and item. The
	 * workspace is added before the quickbar, so the quickbar draws on top of it.
	 */
	void ResetVariables() {
		DismissPopup();
		removeAllViews();
		workspace.removeAllViews();
		quickbar.removeAllViews();
		addView(workspace);
		addView(quickbar);

		dont_inotify_file = null;
		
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
		// Both fields start from the same preference string.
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
		border_space = Utilities.GetUnitNumber(border_space_s, "0mm");
		grid = Utilities.ReadPreference(Boolean.class, "layout_default_grid");
		grid_relative = Utilities.ReadPreference(Boolean.class, "layout_default_grid_relative");
		grid_width = Utilities.ReadPreference(Integer.class, "layout_default_grid_width");
		grid_height = Utilities.ReadPreference(Integer.class, "layout_default_grid_height");
		// Pixel sizes are cleared on every reset rather than derived here.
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
		
		// These overwrite the field initialisers (10, 800, 600) on every reset.
		ims_dist_snap = Utilities.GetUnitNumber(ims_dist_snap_s, "2mm");
		ims_dist_show_line = Utilities.GetUnitNumber(ims_dist_show_line_s, "40mm");
		ims_dist_fade_line = Utilities.GetUnitNumber(ims_dist_fade_line_s, "30mm");
		
		quick_bar = Utilities.ReadPreference(Boolean.class, "layout_default_quick_bar");
		quick_relative = Utilities.ReadPreference(Boolean.class, "layout_default_quick_relative");
		quick_height = Utilities.ReadPreference(Integer.class, "layout_default_quick_height");
		quick_pixel_wh = 0;
		quick_slots = Utilities.ReadPreference(Integer.class, "layout_default_quick_slots");
		quick_item_relative = Utilities.ReadPreference(Boolean.class, "layout_default_quick_item_relative");
		quick_item_width = Utilities.ReadPreference(Integer.class, "layout_default_quick_item_width");
		quick_item_height = Utilities.ReadPreference(Integer.class, "layout_default_quick_item_height");
		quick_item_pixel_width = 0;
		quick_item_pixel_height = 0;
		quick_used = 0;
		// -1 lies outside any list index.
		quick_overlay_index = -1;
		
		// Item
		separate_coordinates = Utilities.ReadPreference(Boolean.class, "layout_default_separate_coordinates");
		// The _s copies keep the size as read from preferences.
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
			// Iterating a synchronized list is not atomic, so the lock on the list itself is held
			// for the whole loop; each item is unloaded before the list is dropped so its
			// resources are released.
			for (Item i : items) i.Unload();
		}
		// A fresh list replaces the old one instead of clearing it, so any code still holding the
		// old reference keeps seeing the unloaded items.
		items = Collections.synchronizedList(new ArrayList<Item>());
		UnbindItem();

		popup_menu = false;
		move_on_slop = false;
	}
	
	/**
	 * Runs the callback at once if initialisation has finished, otherwise keeps it; only one
	 * pending callback is stored, and a second call before then replaces the first.
	 */
	void NotifyInited(Callable c) {
		if (inited) c.Call();
		else notify_inited = c;
	}

}
