package de.lanleza.hybridlauncher;

import android.appwidget.AppWidgetManager;
import android.view.ViewGroup;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Layout extends ViewGroup {
	
	Workspace workspace;
	Quickbar quickbar;
	String path = null;
	boolean swap = false;
	
	String home = null;
	
	//background
	String background_s = null;
	float background_parallax = 1.0f;
	int background_color = 0x00000000;
	
	//scroller/origin
	int origin_x;
	int origin_y;
	boolean use_start_offsets;
	int start_x;
	int start_y;
	
	//size of desktop
	int width;
	int height;
	
	boolean separate_coordinates = false;
	
	//default item width, height
	int item_width_s = 0;
	int item_height_s = 0;
	
	//default item text attributes
	int item_name_size;
	int item_name_color;
	int item_name_shadow_color;
	boolean item_name_shadow;
	int item_name_shadow_offset_x;
	int item_name_shadow_offset_y;
	boolean item_name_truncate;
	boolean item_name_show;
	boolean item_name_rotate;
	
	//border space
	String border_space_s = null;
	
	//grid size
	boolean grid;
	boolean grid_relative;
	int grid_width;
	int grid_height;
	
	boolean ims = true;
	boolean ims_ignore_quickbar = true;
	String ims_dist_snap_s = null;
	String ims_dist_show_line_s = null;
	String ims_dist_fade_line_s = null;
	boolean ims_grid = true;
	int ims_grid_tiles_x_s = 0;
	int ims_grid_tiles_y_s = 0;
	int ims_color_indicator_position = 0xaa32d232;
	int ims_color_indicator_snapped = 0xeed72a2a;
	int ims_color_indicator_primary = 0xee22b9f7;
	int ims_color_indicator_grid = 0xeefefe14;
	
	//runtime variables
	boolean active;
	boolean updating;
	boolean locked;
	boolean loaded_full;
	boolean pseudo;
	
	boolean quick_bar;
	boolean quick_relative;
	int quick_height;
	int quick_pixel_wh;
	int quick_slots;
	boolean quick_item_relative;
	int quick_item_width;
	int quick_item_height;
	int quick_item_pixel_width;
	int quick_item_pixel_height;
	
	private boolean notify_load = false;
	private boolean loading = false;
	private boolean notify_save = false;
	private boolean saving = false;
	
	List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
	List<Item> item_loading_queue = null;
	
	ArrayList<int[]> ParseLayout(final byte[] content, final int exclusive_mode, final boolean count_item_sections, final int cfrom, final int clength)
	{
		ArrayList<int[]> item_offsets = null;
		if (count_item_sections) item_offsets = new ArrayList<int[]>();
		final int MODE_IGNORE		= 0;
		final int MODE_COMMENT		= 1;
		final int MODE_VARIABLE		= 2;
		final int MODE_EQUALS		= 3;
		final int MODE_VALUE		= 4;
		int item_start = 0;
		Item i = null;
		//section mode 2 marks an item section
		int parsed_variable_mode = MODE_IGNORE;
		int status = MODE_IGNORE;
		int variable_start = 0;
		int variable_end = 0;
		int value_start = 0;
		int value_end = 0;
		for (int j = cfrom; j < cfrom + clength; j++)
			switch (content[j])
			{
				case '#':
					if (status == MODE_IGNORE) status = MODE_COMMENT;
					break;
				case '\n':
					if (status == MODE_VALUE || status == MODE_EQUALS) ProcessParsedLine(content, parsed_variable_mode == exclusive_mode ? parsed_variable_mode : MODE_IGNORE, i, variable_start, variable_end, value_start, value_end);
					status = MODE_IGNORE;
					break;
				case '=':
					if (status != MODE_COMMENT && status != MODE_EQUALS && status != MODE_VALUE) status = MODE_EQUALS;
					break;
				case '[':
					if (status == MODE_IGNORE)
					{
						variable_start++;
						if (count_item_sections && parsed_variable_mode == MODE_VARIABLE)
						{
							item_offsets.add(new int[] {item_start, j - item_start});
						}
						item_start = j;
					}
					break;
				case ']':
					if (status != MODE_COMMENT && status != MODE_EQUALS && status != MODE_VALUE)
					{
						status = MODE_IGNORE;
						parsed_variable_mode = ProcessParsedMode(content, variable_start, variable_end);
						if (parsed_variable_mode == MODE_VARIABLE)
						{
							if (exclusive_mode == MODE_VARIABLE)
							{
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
					if (status == MODE_IGNORE)
					{
						status = MODE_VARIABLE;
						variable_start = j;
					}
					else if (status == MODE_EQUALS)
					{
						status = MODE_VALUE;
						value_start = j;
						value_end = j + 1;
					}
					if (status == MODE_VARIABLE) variable_end = j + 1;
					else if (status == MODE_VALUE) value_end = j + 1;
			}
		if (count_item_sections && parsed_variable_mode == MODE_VARIABLE)
		{
			item_offsets.add(new int[] {item_start, content.length - item_start});
		}
		if (status == MODE_VALUE || status == MODE_EQUALS) ProcessParsedLine(content, parsed_variable_mode == exclusive_mode ? parsed_variable_mode : MODE_IGNORE, i, variable_start, variable_end, value_start, value_end);
		if (i != null) EnqueueProcessItem(i);
		return item_offsets;
	}
	
	void EnqueueProcessItem(Item item)
	{
		if (item_loading_queue != null)
		{
			Utilities.CLog("processing fresh loaded item [" + item + "]");
			item.Prepare();
			if (item.width < 0) item.width = item.GetDefaultWidth();
			if (item.height < 0) item.height = item.GetDefaultHeight();
			if ((item.recalc_x || item.recalc_y) && !item.quick_bar) CalculateItemPosition(item);
			if (quick_bar && item.quick_bar) quickbar.AttachLoad(item);
			item_loading_queue.add(item);
		}
	}
	
	void ProcessItemLoadingQueue()
	{
		if (item_loading_queue != null)
		{
			Utilities.CLog("loading z order");
			SortByZ(item_loading_queue);
			for (Item i : item_loading_queue) AddItem(i);
		}
	}
	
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
			}
		}
	}
	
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
			
			File file = new File(topath, ".layout");
			if (Utilities.ReadPreference(Boolean.class, "general_binary_format"))
			{
				byte[] content = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try
				{
					ObjectOutputStream out = new ObjectOutputStream(bos);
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
					out.writeInt(workspace.getScrollX());
					out.writeInt(workspace.getScrollY());
					out.writeBoolean(use_start_offsets);
					out.writeInt(start_x);
					out.writeInt(start_y);
					out.writeInt(origin_x);
					out.writeInt(origin_y);
					out.writeUTF(border_space_s);
					out.writeBoolean(grid);
					out.writeBoolean(grid_relative);
					out.writeInt(grid_width);
					out.writeInt(grid_height);
					out.writeBoolean(ims);
					out.writeBoolean(ims_ignore_quickbar);
					out.writeUTF(ims_dist_snap_s);
					out.writeUTF(ims_dist_show_line_s);
					out.writeUTF(ims_dist_fade_line_s);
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
							if (i.type != null && i.type != i.GetDefaultType())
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
						buffer.append(""); buffer.append(i.x_portrait);
						buffer.append(""); buffer.append(i.y_portrait);
						if (i.x_landscape != null)
						{
							buffer.append("\nx_land       = "); buffer.append(i.x_landscape);
						}
						if (i.y_landscape != null)
						{
							buffer.append("\ny_land       = "); buffer.append(i.y_landscape);
						}
						buffer.append(""); buffer.append(i.width);
						buffer.append("\nheight       = "); buffer.append(i.height);
						buffer.append("\nrotation     = "); buffer.append(i.rotation);
						buffer.append("\nz_position   = "); buffer.append(i.z_position);
						buffer.append(""); buffer.append(i.width_saved);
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
						if (i.type != null && i.type != i.GetDefaultType()){buffer.append("type = \""); buffer.append(i.type); buffer.append("\"\n");}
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
	
	void PseudoLayout()
	{
		InitDesktop();
		pseudo = true;
	}
	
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
			LoadingTask loading_task = new LoadingTask();
			loading_task.execute();
		}
	}
	
	void SortByZ(List<Item> list)
	{
		SortByZ(list, true);
	}
	void SortByZ(List<Item> list, boolean reorganize)
	{
		synchronized (list)
		{
			Collections.sort(list, new Item.ZComparator());
			if (reorganize)
			{
				int b = 0;
				for (Item i : list)
				{
					i.z_position = b;
					b += 1;
				}
			}
		}
	}
	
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
	
	static int GetDefaultQuickbarHeight(int parent_size)
	{
		final int default_height = Utilities.MMToPixels(15.0f, 20);
		int new_height = (int) ((default_height * 100.0) / parent_size);
		if (new_height < 10) new_height = 10;
		return new_height;
	}
	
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
}
