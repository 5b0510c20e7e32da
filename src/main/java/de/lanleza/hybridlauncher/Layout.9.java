package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import de.lanleza.hybridlauncher_lite.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * ViewGroup that holds the placed items and the full-screen edit dialog for one item. Item edits
 * go into the edit entries first and reach the item only on save.
 */
public class Layout extends ViewGroup {
	HybridLauncher parent=null;
	private Dialog edit_menu=null;
	private Item edit_menu_item=null;
	private boolean edit_menu_shown=false;
	boolean edit_save_discard_dialog=false;
	private EditListEntry
		edit_menu_layout_x=null,
		edit_menu_layout_y=null,
		edit_menu_layout_use_land_coordinates=null,
		edit_menu_layout_x_land=null,
		edit_menu_layout_y_land=null,
		edit_menu_layout_size=null,
		edit_menu_layout_rotation=null;
	private EditTabEntry page_appearance=null;
	private EditListEntry
		edit_menu_appearance_icon=null,
		edit_menu_appearance_name=null,
		edit_menu_appearance_name_size=null,
		edit_menu_appearance_name_color=null,
		edit_menu_appearance_name_shadow_color=null,
		edit_menu_appearance_name_shadow=null,
		edit_menu_appearance_name_shadow_offset_x=null,
		edit_menu_appearance_name_shadow_offset_y=null,
		edit_menu_appearance_name_truncate=null,
		edit_menu_appearance_name_show=null,
		edit_menu_appearance_name_rotate=null;
	private EditListEntry
		edit_menu_general_type=null,
		edit_menu_general_path=null;
	private EditListEntry
		edit_menu_preview_preview_old=null,
		edit_menu_preview_preview_new=null;
	private HashMap<Integer,EditTabEntry> edit_tab_page_map=null;
	private List<EditTabEntry> edit_entries=Collections.synchronizedList(new ArrayList<EditTabEntry>());
	//pos-data
	Workspace workspace;
	boolean locked,loaded_full;
	boolean swap=false;
	boolean ims_grid=true;
	int ims_grid_tiles_x_s=0,
		ims_grid_tiles_y_s=0,
		ims_grid_tiles_x=0,
		ims_grid_tiles_y=0,
		ims_tile_pw=0,
		ims_tile_ph=0,
		ims_tile_pw_h=0,
		ims_tile_ph_h=0;
	boolean grid_relative;
	int grid_width,grid_height,
		grid_pixel_width,grid_pixel_height;
	int item_width_s=0,item_height_s=0,item_width,item_height;
	List<Item> items=Collections.synchronizedList(new ArrayList<Item>());
	//positioning
	static int GetDefaultGridTilesX(int w) {
		// Tile count is the width divided by the pixels for 13 mm, clamped to 4..8. Example: 720
		// px at 100 px per tile gives 7.
		int ret=w/Utilities.MMToPixels(13.0f,50);
		if(ret<4)ret=4;
		else if(ret>8)ret=8;
		return ret;
	}
	static int GetDefaultGridTilesY(int h) {
		// Same for rows, based on 17.94 mm and clamped to 4..10.
		int ret=h/Utilities.MMToPixels(17.94f,50);
		if(ret<4)ret=4;
		else if(ret>10)ret=10;
		return ret;
	}
	void CreateDimensions() {
		if(ims_grid) {
			ims_grid_tiles_x=ims_grid_tiles_x_s;
			ims_grid_tiles_y=ims_grid_tiles_y_s;
			if(ims_grid_tiles_x<=0)ims_grid_tiles_x=GetDefaultGridTilesX(workspace.GetPortraitWidth());
			if(ims_grid_tiles_y<=0)ims_grid_tiles_y=GetDefaultGridTilesY(workspace.GetPortraitHeight());
			ims_tile_pw=workspace.GetPortraitWidth()/ims_grid_tiles_x;
			ims_tile_ph=workspace.GetPortraitHeight()/ims_grid_tiles_y;
			// Tile sizes come from portrait dimensions and are swapped for the other orientation.
			// The tile counts stay portrait-based.
			if(swap) {
				int tmp=ims_tile_pw;
				ims_tile_pw=ims_tile_ph;
				ims_tile_ph=tmp;
			}
			ims_tile_pw_h=ims_tile_pw/2;
			ims_tile_ph_h=ims_tile_ph/2;
		}
		if(grid_relative) {
			// A missing relative grid count is written back into grid_width/grid_height. The ims
			// counts are kept apart from their stored values instead.
			if(grid_width<=0)grid_width=GetDefaultGridTilesX(workspace.GetPortraitWidth());
			if(grid_height<=0)grid_height=GetDefaultGridTilesY(workspace.GetPortraitHeight());
			grid_pixel_width=workspace.GetPortraitWidth()/grid_width;
			grid_pixel_height=workspace.GetPortraitHeight()/grid_height;
		}else {
			grid_pixel_width=grid_width;
			grid_pixel_height=grid_height;
		}
		if(item_width_s<=0)item_width=(int)Utilities.MMToPixels(10.0f);
		if(item_height_s<=0)item_height=(int)Utilities.MMToPixels(10.0f);
		int min=Math.min(item_width,item_height);
		// If one default is zero or negative, the larger is used so the size does not collapse.
		// When neither size is stored, both take the smaller value and the item is square.
		if(item_width<=0||item_height<=0)min=Math.max(item_width,item_height);
		if(item_width_s<=0)item_width=min;
		if(item_height_s<=0)item_height=min;
	}
	//edit menu
	void SaveEditMenuEdits() {
		if(edit_menu_item!=null) {
			SaveEditMenuEdits(edit_menu_item);
			SaveLayout();
		}
	}
	void SaveEditMenuEdits(Item item) {
		item.x_portrait=(Integer)edit_menu_layout_x.value;
		item.y_portrait=(Integer)edit_menu_layout_y.value;
		// With the landscape checkbox off, the landscape coordinates are cleared to null.
		// UpdateEditTabs then shows the portrait values in their place.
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
		// Name fields are written only when the name changed or is null, so reopening and saving
		// leaves name_s untouched.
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
		// A null path keeps the item's current path.
		if(new_path!=null) {
			item.path_s=new_path;
			item.path=new_path;
		}
		item.ResolveAll();
	}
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
	void EditMenuSaveDiscardDialog() {
		// The flag keeps repeated back presses from stacking prompts. It is reset only in this
		// dialog's dismiss listener.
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
	void ItemEditMenu(Item item) {
		// Needs a non-null item and at least one tab page; otherwise no dialog opens.
		if(item!=null&&edit_entries!=null&&edit_entries.size()>=1) {
			edit_menu_item=item;
			View edit_view=Utilities.InflateLayout(R.layout.edit_view);
			edit_menu=new Dialog(Utilities.context,R.style.FullscreenDialog);
			edit_menu.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			// Not cancelable, so back never closes the dialog directly. The key listener turns
			// back into the save/discard prompt.
			edit_menu.setCancelable(false);
			edit_menu.setContentView(edit_view);
			edit_menu.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dismiss listener clears edit_menu_item. Every save path therefore calls
					// SaveEditMenuEdits before dismiss; after dismiss the save does nothing.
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
					// The list's tag holds the page last set by SetEditTab, so positions map to
					// that page's entries.
					EditTabEntry tab=(EditTabEntry)list.getTag();
					EditListEntry ent=tab.Get(position);
					// Click result 3 saves and closes, 2 saves, 1 closes. Any other value leaves
					// the dialog as it is.
					switch(ent.Click()) {
						case 3://save and close
							SaveEditMenuEdits();
							edit_menu.dismiss();
							requestLayout();
						break;
						case 2://save
							SaveEditMenuEdits();
							requestLayout();
						break;
						case 1://close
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
			int key_counter=0;
			edit_tab_page_map=new HashMap<Integer,EditTabEntry>();
			for(final EditTabEntry page:edit_entries) {
				// Tab ids are the decimal page index. SetEditTab parses them back to look up the
				// page.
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
			// Entries are filled from the item before any tab is shown.
			UpdateEditTabs();
			tabs.setCurrentTab(edit_entries.indexOf(page_appearance));
			edit_menu.show();
			edit_menu_shown=true;
		}
	}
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
		// Null landscape values show the portrait position, so switching landscape on starts from
		// where the item sits in portrait.
		edit_menu_layout_x_land.value=edit_menu_item.x_landscape==null?edit_menu_item.x_portrait:edit_menu_item.x_landscape;
		edit_menu_layout_y_land.value=edit_menu_item.y_landscape==null?edit_menu_item.y_portrait:edit_menu_item.y_landscape;
		// Size, rotation and the previews get their own Item objects built from the edited item.
		// Changes there reach the item only through SaveEditMenuEdits.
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
	/**
	 * An id with no page leaves the list unchanged.
	 */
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
	 * pse skips the save so the caller can save once later. Nothing happens until the layout is
	 * fully loaded.
	 */
	void DeleteItemsFromPackageName(String package_name,boolean pse) {
		if(loaded_full) {
			ArrayList<Item> del=new ArrayList<Item>();
			// Iterating a synchronizedList needs the lock held. Matches are collected first and
			// deleted afterwards so the list is not changed while iterating.
			synchronized(items) {
				for(Item i:items) {
					if(Utilities.PackageEquals(package_name,i.activity)) {
						del.add(i);
					}
				}
				for(Item i:del)DeleteItem(i);
				requestLayout();
				// The layout is saved only if something was deleted.
				if(!pse&&del.size()>0)SaveLayout();
			}
		}
	}
	void DeleteItemFromActivityInfo(ActivityInfo ac_info) {
		DeleteItemFromActivityInfo(ac_info,false);
	}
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
	 * Does nothing while locked. With custom coordinates the item is centred on cx/cy; otherwise a
	 * position is calculated.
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
			// Portrait coordinates are taken after the position is set.
			item.CreatePortraitCoordinates();
			AddItem(item, -1, use_custom_coordinates?false:true);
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
			AddItem(item, -1, use_custom_coordinates?false:true);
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
	/**
	 * Returns null while locked.
	 */
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse,boolean for_appdrawer) {
		return CreateItemFromActivityInfo(ac_info,pse,for_appdrawer,false,0,0);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean use_custom_coordinates,int cx,int cy) {
		return CreateItemFromActivityInfo(ac_info,false,use_custom_coordinates,cx,cy);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse,boolean use_custom_coordinates,int cx,int cy) {
		return CreateItemFromActivityInfo(ac_info,pse,false,use_custom_coordinates,cx,cy);
	}
	Item CreateItemFromActivityInfo(ActivityInfo ac_info,boolean pse,boolean for_appdrawer,boolean use_custom_coordinates,int cx,int cy) {
		if(!locked) {
			Item item=new Item(this);
			item.save_me=true;
			item.activity=ac_info;
			item.width=item.GetDefaultWidth();
			item.height=item.GetDefaultHeight();
			item.path=item.path_s=Utilities.UniqueKey(ac_info);
			item.Prepare();
			// App drawer items are placed at the workspace scroll offset and added without a
			// layout request or save.
			if(for_appdrawer) {
				if(!use_custom_coordinates)item.SetPosition(workspace.getScrollX(),workspace.getScrollY());
				AddItem(item, -1);
			}else {
				if(!use_custom_coordinates)CalculateItemPosition(item);
				AddItem(item, -1, use_custom_coordinates?false:true);
				requestLayout();
				if(!pse)SaveLayout();
			}
			// Custom coordinates are applied only after AddItem, for both branches.
			if(use_custom_coordinates)item.SetMiddle(cx,cy);
			item.CreatePortraitCoordinates();
			return item;
		}
		return null;
	}
}
