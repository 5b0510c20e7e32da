package de.lanleza.hybridlauncher;
import android.view.ViewGroup;
import java.util.HashMap;

public class Layout extends ViewGroup
{
	/**
	 * Maps a general layout attribute name to the handler that parses its raw text into a field of
	 * the given Layout. Filled once by the static block below and shared by every instance.
	 */
	static HashMap<String,Callable> PARSE_GENERAL_MAP=new HashMap<String,Callable>();
	/**
	 * Same for per-item attributes. These handlers write into the given Item and never read the
	 * Layout argument.
	 */
	static HashMap<String,Callable> PARSE_ITEM_MAP=new HashMap<String,Callable>();
	
	
	String path=null;
	String home=null;
	/**
	 * Holds what Utilities.QueryPath returns for background_s, while background_s keeps the text
	 * as it was read.
	 */
	String background=null;
	String background_s=null;
	float background_parallax=1.0f;
	/**
	 * Android ARGB colour. The zero alpha byte means fully transparent until background_color is
	 * parsed.
	 */
	int background_color=0x00000000;
	boolean separate_coordinates=false;
	float rotation=0;
	int width,height;
	int item_width,item_height;
	int grid_width,grid_height;
	String border_space_s=null;
	int border_space=0;
	boolean ims=true;
	boolean ims_ignore_quickbar=true;
	boolean ims_grid=true;
	String ims_dist_snap_s=null;
	String ims_dist_show_line_s=null;
	String ims_dist_fade_line_s=null;
	/**
	 * These pixel-free defaults only hold until the matching ims_dist_* attribute is parsed.
	 * GetUnitNumber then overwrites them, with a preference and then a literal as fallbacks.
	 */
	int ims_dist_snap=10;
	int ims_dist_show_line=800;
	int ims_dist_fade_line=600;
	/**
	 * Despite the _s suffix, these are plain ints parsed with ParseInteger, not kept strings.
	 */
	int ims_grid_tiles_x_s=0,ims_grid_tiles_y_s=0;
	int ims_color_indicator_position=0xAA32D232;
	int ims_color_indicator_snapped=0xEED72A2A;
	int ims_color_indicator_primary=0xEE22B9F7;
	int ims_color_indicator_grid=0xEEFEFE14;
	
	/**
	 * No initialisers, so all of these start false until parsed.
	 */
	boolean locked,active,grid,grid_relative,updating;
	
    int item_width_s=0,item_height_s=0;
	int item_name_size;
	int item_name_color;
	int item_name_shadow_color;
	boolean item_name_shadow, item_name_truncate,item_name_show,item_name_rotate;
	int item_name_shadow_offset_x,item_name_shadow_offset_y;
	boolean use_start_offsets=false,quick_bar,quick_relative;
	int start_x,start_y,quick_height,quick_slots;
	boolean quick_item_relative;
	int  quick_item_width,quick_item_height;
	
	Workspace workspace;
	
	/**
	 * Runs once at class load. Every handler keeps no state and writes only through its arguments,
	 * so the same instances serve all layouts. Putting an existing key again would replace its
	 * handler.
	 */
	static
	{
		// Each general handler passes a fallback as the second argument, mostly read from a
		// layout_default_* preference. The raw value may be null, as the item handlers below test
		// for.
		PARSE_GENERAL_MAP.put("locked", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.locked=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_locked"));
			}
		});
		PARSE_GENERAL_MAP.put("active", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Unlike its neighbours, active falls back to a fixed true rather than a
				// preference.
				l.active=Utilities.ParseBool(value,true);
			}
		});
		PARSE_GENERAL_MAP.put("updating", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.updating=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_updating"));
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
				l.background_color=Utilities.ParseInteger(value,0);
			}
		});
		PARSE_GENERAL_MAP.put("background", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.background_s=Utilities.ParseString(value);
				// Resolution goes through the layout itself, so it uses whatever layout state is
				// set when this attribute is parsed.
				l.background=Utilities.QueryPath(l,l.background_s);
			}
		});
		PARSE_GENERAL_MAP.put("background_parallax", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.background_parallax=Utilities.GetFloat(value,(Float) Utilities.ReadPreference(Float.class,"layout_default_background_parallax"));
			}
		});
		PARSE_GENERAL_MAP.put("offset_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Dereferences l.workspace, so workspace must be assigned before any offset_x or
				// offset_y attribute is parsed. The value goes to the workspace scroll, not to a
				// Layout field.
				l.workspace.SetTemporaryScrollX(Utilities.ParseInteger(value,0));
			}
		});
		PARSE_GENERAL_MAP.put("offset_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.workspace.SetTemporaryScrollY(Utilities.ParseInteger(value,0));
			}
		});
		PARSE_GENERAL_MAP.put("use_start_offsets", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.use_start_offsets=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_use_start_offsets"));
			}
		});
		PARSE_GENERAL_MAP.put("start_offset_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.start_x=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_start_offset_x"));
			}
		});
		PARSE_GENERAL_MAP.put("start_offset_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.start_y=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_start_offset_y"));
			}
		});
		PARSE_GENERAL_MAP.put("border_space", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// The raw text is kept in border_space_s and only the converted number goes into
				// border_space. GetUnitNumber gets the preference default and then "0mm" as a last
				// fallback.
				String s=l.border_space_s=Utilities.ParseString(value);				
				l.border_space=Utilities.GetUnitNumber(s, (String) Utilities.ReadPreference(String.class,"layout_default_border_space"),"0mm");
			}
		});
		PARSE_GENERAL_MAP.put("grid", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i) 
			{
				l.grid=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_grid"));
			}
		});
		PARSE_GENERAL_MAP.put("grid_relative", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.grid_relative=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_grid_relative"));
			}
		});
		PARSE_GENERAL_MAP.put("grid_width", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.grid_width=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_grid_width"));
			}
		});
		PARSE_GENERAL_MAP.put("grid_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.grid_height=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_grid_height"));
			}
		});
		PARSE_GENERAL_MAP.put("ims", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_ims"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_ignore_quickbar", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_ignore_quickbar=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_ims_ignore_quickbar"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_dist_snap", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Same pattern as border_space: the raw string is kept and the number derived from
				// it with preference then literal fallbacks. The literals here are "2mm", "40mm"
				// and "30mm" for the three distances.
				l.ims_dist_snap_s=Utilities.ParseString(value);
				l.ims_dist_snap=Utilities.GetUnitNumber(l.ims_dist_snap_s, (String) Utilities.ReadPreference(String.class,"layout_default_ims_dist_snap"),"2mm");
			}
		});
		PARSE_GENERAL_MAP.put("ims_dist_show_line", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_dist_show_line_s=Utilities.ParseString(value);
				l.ims_dist_show_line=Utilities.GetUnitNumber(l.ims_dist_show_line_s, (String) Utilities.ReadPreference(String.class,"layout_default_ims_dist_show_line"),"40mm");
			}
		});
		PARSE_GENERAL_MAP.put("ims_dist_fade_line", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_dist_fade_line_s=Utilities.ParseString(value);
				l.ims_dist_fade_line=Utilities.GetUnitNumber(l.ims_dist_fade_line_s, (String) Utilities.ReadPreference(String.class,"layout_default_ims_dist_fade_line"),"30mm");				
			}
		});
		PARSE_GENERAL_MAP.put("ims_grid", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_grid=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_ims_grid"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_grid_tiles_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_grid_tiles_x_s=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_ims_grid_tiles_x"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_grid_tiles_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
				{l.ims_grid_tiles_y_s=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_ims_grid_tiles_y"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_position", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_position=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_position"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_snapped", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_snapped=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_snapped"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_primary", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_primary=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_primary"));
			}
		});
		PARSE_GENERAL_MAP.put("ims_color_indicator_grid", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.ims_color_indicator_grid=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_ims_color_indicator_grid"));
			}
		});
		PARSE_GENERAL_MAP.put("separate_coordinates", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.separate_coordinates=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_separate_coordinates"));
			}
		});
		PARSE_GENERAL_MAP.put("item_width", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Both item_width_s and item_width receive the same parsed number here. Later
				// changes to one do not affect the other, since they are separate ints.
				l.item_width_s=l.item_width=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_width"));
			}
		});
		PARSE_GENERAL_MAP.put("item_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_height_s=l.item_height=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_height"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_size", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_size=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_name_size"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_color", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_color=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_name_color"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow_color", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow_color=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_name_shadow_color"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_item_name_shadow"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow_offset_x", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow_offset_x=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_name_shadow_offset_x"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_shadow_offset_y", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_shadow_offset_y=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_item_name_shadow_offset_y"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_truncate", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_truncate=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_item_name_truncate"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_show", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_show=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_item_name_show"));
			}
		});
		PARSE_GENERAL_MAP.put("item_name_rotate", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.item_name_rotate=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_item_name_rotate"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_bar", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_bar=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_quick_bar"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_relative", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_relative=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_quick_relative"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_height=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_quick_height"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_slots", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_slots=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_quick_slots"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_item_relative", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_item_relative=Utilities.ParseBool(value,(Boolean) Utilities.ReadPreference(Boolean.class,"layout_default_quick_item_relative"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_item_width", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_item_width=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_quick_item_width"));
			}
		});
		PARSE_GENERAL_MAP.put("quick_item_height", new Callable(){
			@Override
			public void Call(String value, Layout l, Item i)
			{
				l.quick_item_height=Utilities.ParseInteger(value,(Integer) Utilities.ReadPreference(Integer.class,"layout_default_quick_item_height"));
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
				// An absent x gives -1 together with recalc_x true. recalc_x depends only on value
				// being null, so a present value that ParseInteger turns into -1 leaves recalc_x
				// false.
				i.x_portrait=Utilities.ParseInteger(value,-1);
				i.recalc_x=(value==null);
			}
			
		});
		PARSE_ITEM_MAP.put("y", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.y_portrait=Utilities.ParseInteger(value,-1);
				i.recalc_y=(value==null);
			}
			
		});
		PARSE_ITEM_MAP.put("x_land", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Boxed so that an absent landscape coordinate stays null, distinct from a parsed
				// -1. A present but unparseable value yields Integer -1, not null.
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
				// Width and height default to 0 here, while the _saved variants below default to
				// -1.
				i.width=Utilities.ParseInteger(value,0);				
			}
			
		});
		PARSE_ITEM_MAP.put("height", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.height=Utilities.ParseInteger(value,0);				
			}
			
		});
		PARSE_ITEM_MAP.put("rotation", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.rotation=Utilities.GetFloat(value,0.0f);				
			}
			
		});
		PARSE_ITEM_MAP.put("z_position", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.z_position=Utilities.ParseInteger(value,-1);				
			}
			
		});
		PARSE_ITEM_MAP.put("width_saved", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.width_saved=Utilities.ParseInteger(value,-1);				
			}
			
		});
		PARSE_ITEM_MAP.put("height_saved", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.height_saved=Utilities.ParseInteger(value,-1);				
			}
			
		});
		PARSE_ITEM_MAP.put("quick_bar", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// An item counts as in the quick bar unless the attribute says otherwise.
				i.quick_bar=Utilities.ParseBool(value,true);				
			}
			
		});
		PARSE_ITEM_MAP.put("quick_slot", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.quick_slot=Utilities.ParseInteger(value,-1);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_size", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// The attribute key text_size writes the field text_height. In this block several
				// keys differ from their field names, such as text_color to name_color and
				// text_shadow_offset_x to shadow_offset_x. Renaming either side needs both kept in
				// step.
				i.text_height=Utilities.ParseInteger(value,10);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_color", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// Defaults are ARGB with full alpha. The text colour and the shadow colour get
				// different fallbacks.
				i.name_color=Utilities.ParseInteger(value,0xFFF3F3F3);				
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
				i.shadow_offset_x=Utilities.ParseInteger(value,2);				
			}
		});
		PARSE_ITEM_MAP.put("text_shadow_offset_y", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.shadow_offset_y=Utilities.ParseInteger(value,2);				
			}
			
		});
		PARSE_ITEM_MAP.put("text_shadow_color", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				i.shadow_color=Utilities.ParseInteger(value,0xFF222222);				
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
				i.name_s=Utilities.ParseString(value);
			}
		});
		PARSE_ITEM_MAP.put("icon", new Callable(){

			@Override
			public void Call(String value, Layout l, Item i)
			{
				// icon_path and icon_path_s start as the same string, and later reassigning one
				// leaves the other as parsed. path and path_s below follow the same pattern.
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
				// 0 is the fallback when widget_id is absent.
				i.widget_id=Utilities.ParseInteger(value,0);
			}
			
		});
	}
	
	/**
	 * A static final array shares one set of entries across all layouts. Its elements can still be
	 * replaced, so a change here is seen everywhere.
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
	
	private static final ImageStringEntry[] edit_menu_general_path_entries=new ImageStringEntry[]
    		{
    			Utilities.dialog_choose_app,
    			Utilities.dialog_choose_action,
    			Utilities.dialog_choose_activity,
    			Utilities.dialog_choose_submenu_contacts
    		};
	
	private static final ImageStringEntry[] add_to_desktop_entries=new ImageStringEntry[]
    		{
    			Utilities.dialog_choose_app,
    			Utilities.dialog_choose_widget,
    			Utilities.dialog_choose_action,
    			Utilities.dialog_choose_submenu_filesystem,
    			Utilities.dialog_choose_submenu_contacts,
    			Utilities.dialog_choose_activity
    		};
	
}
