package de.lanleza.hybridlauncher;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.ViewGroup;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Layout extends ViewGroup {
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
	
	private HashMap<Integer, EditTabEntry> edit_tab_page_map = null;

	/**
	 * Synchronized wrapper: single calls are locked, but iterating needs a manual synchronized
	 * block on this list, or a concurrent change can throw ConcurrentModificationException.
	 */
	private List<EditTabEntry> edit_entries = Collections.synchronizedList(new ArrayList<EditTabEntry>());

	/**
	 * A BitmapDrawable with no bitmap, which draws nothing.
	 */
	private Drawable empty_drawable = new BitmapDrawable();
	
	String touch_slop_s = "4mm";
	/**
	 * Pixel value of the size string above; it stays 0 until that string is converted.
	 */
	int touch_slop = 0;
	
	NinePatchDrawable dynamic_indicator_top = null;
	NinePatchDrawable dynamic_indicator_bottom = null;
	NinePatchDrawable dynamic_indicator_left = null;
	NinePatchDrawable dynamic_indicator_right = null;		
	Rect dynamic_indicator_top_bounds = new Rect();
	Rect dynamic_indicator_bottom_bounds = new Rect();
	Rect dynamic_indicator_left_bounds = new Rect();
	Rect dynamic_indicator_right_bounds = new Rect();
	
	boolean home_once = false;
	boolean swap = false;
	
	String home = null;

	String background = null;
	String background_s = null;
	float background_parallax = 1.f;
	
	int background_color = 0;

	/**
	 * Starts at 1x1, unlike the zero-sized bounds below, so its width and height are not zero
	 * before an image is set.
	 */
	private Rect background_image_intrinsics = new Rect(0,0,1,1); 
	private Rect background_image_bounds = new Rect(0,0,0,0);
	private Bitmap background_image = null;
	
	private INotify inotify = null;
	private Callable inotify_call = null;

	private File dont_inotify_file = null;
		
	boolean separate_coordinates = false;
	boolean use_add_item_position = false;
	int add_item_position_x = 0;
	int add_item_position_y = 0;
	float rotation = 0.f;

	boolean wallpaper_parallax = true;
	float wallpaper_parallax_offset_x = 0.f;
	float wallpaper_parallax_offset_y = 0.f;
	float wallpaper_parallax_suggested_factor_x = 0.5f;
	float wallpaper_parallax_suggested_factor_y = 0.5f;

	private boolean notify_load = false;
	private boolean loading = false;
	private boolean notify_save = false;
	private boolean saving = false;

	int item_relative_down_x = 0;
	int item_relative_down_y = 0;
	
	String border_space_s = null;
	int border_space = 0;
	
	HashMap<Integer,HashSet<Integer>> grid_used_map = new HashMap<Integer,HashSet<Integer>>();	
	Drawable grid_indicator = null;
	Rect edge_bounds = new Rect();
	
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
	/**
	 * Packed ARGB colours. A high alpha byte sets the sign bit, so these ints come out negative.
	 */
	int ims_color_indicator_position = -1439509966;
	int ims_color_indicator_snapped = -287888854;
	int ims_color_indicator_primary = -299714057;
	int ims_color_indicator_grid = -285278700;
	int ims_tile_pw = 0;
	int ims_tile_ph = 0;
	int ims_tile_pw_h = 0;
	int ims_tile_ph_h = 0;
	
	int item_width_s = 0;
	int item_height_s = 0;

	/**
	 * Same locking rule as edit_entries: hold the list's lock while iterating.
	 */
	List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
	List<Item> item_loading_queue = null;

	/**
	 * -1 matches none of the Configuration orientation constants, so it marks that no orientation
	 * has been recorded yet.
	 */
	private int old_orientation = -1;
	
	float dynamic_direction_x = 0;
	float dynamic_direction_y = 0;
	
	int dynamic_item_left = 0;
	int dynamic_item_top = 0;
	int dynamic_item_right = 0;
	int dynamic_item_bottom = 0;

	int dragging_item_middle_x = 0;
	int dragging_item_middle_y = 0;
	
	/**
	 * Constructing a Timer starts its background thread. Scheduled tasks run on that thread, not
	 * the UI thread, until the Timer is cancelled.
	 */
	private Timer dynamic_timer = new Timer();
	private TimerTask dynamic_timer_task = null;
	boolean dynamic_permitted = false;

	DragListener dragging_last_hit = null;
	boolean is_dragging = false;
	Rect w_hit = new Rect();
	Rect q_hit = new Rect();
	int drag_relative_x = 0;
	int drag_relative_y = 0;

	ViewGroup dragging_old_parent = null;
	int dragging_old_x = 0;
	int dragging_old_y = 0;

	int dragging_multiple_next_grid_width = 0;
	int dragging_multiple_next_grid_height = 0;

	boolean initial_item_drag = false;
	
	/**
	 * Plain ArrayList with no locking of its own, unlike items and edit_entries.
	 */
	final ArrayList<Line> ims_lines = new ArrayList<Line>();
	
	LayoutContainer container = null;

	
}
