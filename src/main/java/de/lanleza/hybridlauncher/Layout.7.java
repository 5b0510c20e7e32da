package de.lanleza.hybridlauncher;

import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Layout extends ViewGroup {
	Workspace workspace;
	boolean active;
	boolean updating;
	
	String path = null;
	
	int start_x;
	int start_y;
	int origin_x;
	int origin_y;
	boolean use_start_offsets;
	
	String home = null;
	String background = null;
	String background_s = null;
	float background_parallax = 1.0f;
	int background_color = 0x00000000;
	
	boolean separate_coordinates = false;
	
	boolean locked;
	boolean grid, grid_relative;
	int grid_width, grid_height;
	String border_space_s = null;
	int border_space = 0;
	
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
	int ims_color_indicator_position = 0xaa32d232;
	int ims_color_indicator_snapped = 0xeed72a2a;
	int ims_color_indicator_primary = 0xee22b9f7;
	int ims_color_indicator_grid = 0xeefefe14;
	
	String touch_slop_s = "";

	int item_width_s = 0;
	int item_height_s = 0;
	int item_width, item_height;
	int item_name_size;
	int item_name_color;
	int item_name_shadow_color;
	boolean item_name_shadow;
	int item_name_shadow_offset_x = 0;
	int item_name_shadow_offset_y = 0;
	boolean item_name_truncate;
	boolean item_name_show;
	boolean item_name_rotate;
	
	boolean quick_bar;
	boolean quick_relative;
	int quick_height;
	int quick_slots;
	boolean quick_item_relative;
	int quick_item_width, quick_item_height;

	static HashMap<String, Callable> PARSE_GENERAL_MAP = new HashMap<String, Callable>();
	static HashMap<String, Callable> PARSE_ITEM_MAP = new HashMap<String, Callable>();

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

	boolean SetPath(String p) {
		return p == null || Utilities.IsEmpty(p) ? false : SetPath(new File(p));
	}

	boolean SetPath(File file) {
		boolean ret = false;
		this.path = "/";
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
		return new File(path, ".layout");
	}

	byte[] LoadLayoutFile() {
		byte ret[] = null;
		if(path != null && new File(path).exists()) {
			File layout_file = new File(path, ".layout");
			if(layout_file.exists() && layout_file.canRead() && layout_file.isFile())
				ret = Utilities.ReadFile(layout_file);
		} else Utilities.Toast("error: could not load layout!");
		return ret;
	}

	ArrayList<int[]> LoadLayoutGeneral(LoadingTask _task) {
		if(_task.content == null) {
			PseudoLayout();
			return null;
		}
		ArrayList<int[]> ret = null;
		byte[] parsed_content = null;
		try {
			try {
				_task.obin = new ObjectInputStream(new ByteArrayInputStream(_task.content));
				_task.binary = _task.obin.readUTF().equals("");
				_task.obin.close();
			} catch(EOFException e) {}
			try {
				_task.obin = new ObjectInputStream(new ByteArrayInputStream(_task.content));
			} catch(EOFException e) {}
			parsed_content = new byte[_task.content.length];
			try {
				_task.obin.readFully(parsed_content);
				_task.obin.close();
			} catch(EOFException e) {}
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
		else ret = ParseLayout(_task.content, 1, true);
		return ret;
	}

	ArrayList<int[]> ParseBinaryLayoutGeneral(ObjectInputStream instream, byte[] content) {
		try {
			if(instream.readUTF().equals(""))
				;
			else return null;
			locked = instream.readBoolean();
			active = instream.readBoolean();
			updating = instream.readBoolean();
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
			item_width_s = instream.readInt();
			item_height_s = instream.readInt();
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
		ArrayList<int[]> ret = new ArrayList<int[]>();
		List<Integer> indices = Utilities.KPM.IndicesOf(content, Utilities.BINARY_ITEM_MAGIC_ARRAY, 0);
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
				instream.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	int ProcessParsedMode(byte[] content, int mode_start, int mode_end) {
		String mode_s = new String(content, mode_start, mode_end - mode_start);
		int ret = 1;
		if(mode_s.equals("item"))
			ret = 2;
		return ret;
	}

	void ProcessParsedLine(byte[] content, int exclusive_mode, Item item, int key_start, int key_end, int value_start, int value_end) {
		String key = new String(content, key_start, key_end - key_start), value = null;
		if(value_start != value_end)
			value = new String(content, value_start, value_end - value_start);
		HashMap<String, Callable> map = null;
		if(exclusive_mode == 1) map = PARSE_GENERAL_MAP;
		else if(exclusive_mode == 2) map = PARSE_ITEM_MAP;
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
}
