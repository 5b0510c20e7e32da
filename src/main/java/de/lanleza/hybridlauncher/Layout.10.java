package de.lanleza.hybridlauncher;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Layout extends ViewGroup
	{
	/**
	 * Directories come before files, then names compare case-insensitively: "B/" sorts before
	 * "a.txt", which sorts before "C.txt".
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

	String path = null;
	Item item_bind;
	int layout_width, layout_height;
	int width, height;
	private INotify inotify = null;
	private Callable inotify_call = null;
	private File dont_inotify_file = null;
	int border_space = 0;
	/**
	 * Can be negative when items lie left of or above 0,0.
	 */
	int origin_x, origin_y; // the origin of the desktop
	boolean pseudo, updating, grid, swap = false;
	int grid_pixel_height, grid_pixel_width; // px size of one tile
	HashMap <Integer, HashSet <Integer>> grid_used_map = new HashMap <>(); // <y <x>> map of used grid tiles
	List <Item> items = Collections.synchronizedList(new ArrayList <Item>());
	Quickbar quickbar;
	Workspace workspace;
	List <Item> item_loading_queue = null;

	void CreateItemsFromFileList(final ArrayList <File> fta, final boolean pse, final LoadingTask ltask)
		{
		// Queued items count as used too, so new files don't get tiles already reserved by items
		// still loading.
		CreateGridTileUsedMap(null, true);
		// One tile per file, by the same index as fta, so each job uses the same [from, to) slice
		// of both arrays.
		int[][] tile_pos = GetNextFreeGridTiles(fta.size());
		int fta_length = fta.size();
		// spread the files over the load jobs, the last jobs take one file more
		int files_per_process = fta_length / Utilities.load_threads;
		// Jobs from this index on take one extra file. 10 files on 4 jobs gives 2, 2, 3, 3; 3
		// files on 4 jobs gives 0, 1, 1, 1, and the empty job is skipped below.
		int increment_index = Utilities.load_threads - fta_length % Utilities.load_threads;
		Utilities.CLog("processes: " + Utilities.load_threads + " files to items: " + fta_length);
		int from = 0;
		for (int index = 0; index < Utilities.load_threads; index++)
			{
			int job_count = files_per_process + (index >= increment_index ? 1 : 0);
			int to = from + job_count;
			if (job_count > 0)
				{
				new LoadFileItemRunnable(ltask, from, to, index, fta, tile_pos).run();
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

	boolean CreateItemFromFile(final File file, final boolean pse, final int[] pos, final List <Item> queue)
		{
		// Missing and hidden files never become items; false tells the caller nothing was created.
		if (! file.exists() || file.getName().startsWith(".")) return false;

		final Item item = new Item(this);
		item.save_me = false;
		item.width = item.GetDefaultWidth();
		item.height = item.GetDefaultHeight();
		item.path_s = item.path = Utilities.RelativePath(path, file);
		item.Prepare();
		// Without a tile the item is placed by CalculateItemPosition, otherwise it is centred on
		// the given tile.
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
					AddItem(item, -1);
					if (pos == null) requestLayout();
					}
				});
			}
		else
			{
			// With a queue the caller adds the item later.
			queue.add(item);
			}
		return true;
		}

	void DeleteItemFromFile(final File file)
		{
		DeleteItemFromFile(file, false);
		}

	void DeleteItemFromFile(final File file, final boolean pse)
		{
		// Matches are collected under the lock; the items themselves are removed on the ui thread.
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
		// Saving only happens outside pseudo mode and only when something matched.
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

	void AddItem(final Item item, final int index, final boolean scroll_to)
		{
		// The given index replaces the item's z_position; AddItem(item) keeps the item's own
		// value.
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
				// Scrolls so the item's middle is in the centre of the visible area.
				workspace.SmoothScrollTo(
						item.GetMiddleX() - workspace.GetWidth() / 2,
						item.GetMiddleY() - workspace.GetHeight() / 2);
				}
			}
		}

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
						// If a plain delete fails, it is retried through MediaFile; a failure
						// there is only logged.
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
			// Unbinding happens whether or not the file was deleted.
			UnbindDismiss(true);
			requestLayout();
			}
		}

	void CreateGridTileUsedMap(final Item without)
		{
		CreateGridTileUsedMap(without, false);
		}

	void CreateGridTileUsedMap(final Item without, final boolean with_queue)
		{
		// Locks are taken as grid_used_map, then items, then item_loading_queue; keep this order
		// wherever more than one is held.
		synchronized (grid_used_map)
			{
			grid_used_map.clear();
			synchronized (items)
				{
				for (Item item : items)
					{
					// Quick bar items hold no desktop tile. Passing an item as without lets its
					// own tile count as free while it is moved.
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
		// Nothing free in the visible area, so the whole desktop from the origin is searched.
		if (ret[0] == null)
			{
			ret = GetNextFreeGridTilesInRect(origin_x, origin_y, layout_width, layout_height, 1);
			}
		return ret[0];
		}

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
	 * Tiles are handed out row by row from the tile holding (ux, uy), each one marked used at once
	 * so neither this call nor a later one returns it twice. Entries not filled stay null, so
	 * ret[0] == null means nothing was free. With infinite_height the row loop has no bottom and
	 * ends only once count tiles are found.
	 */
	int[][] GetNextFreeGridTilesInRect(final int ux, final int uy, final int uw, final int uh, final int _count, final boolean infinite_height)
		{
		int count = _count;
		// A count of zero or less returns null instead of an array.
		if (count <= 0) return null;
		int[][] ret = new int[count][];
		ret[0] = null;// in any case, broken return must be defined

		int topx = ux / GetGridPixelWidth();
		int topy = uy / GetGridPixelHeight();

		Utilities.CLog("getting next free grid tile from x,y [" + ux + "][" + uy + "] to width,height [" + uw + "][" + uh + "]");
		// Only logged. With ux = 0, uw = 1000 and a 100 px tile this is (1000 - 100) / 100 = 9, so
		// columns 0..9 are checked; the loops below use the same formula inclusively.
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
				int tx = (
						(uw -
								(ux < 0 ? 0 : GetGridPixelWidth()) + ux -
								GetGridPixelWidth() * topx)) / GetGridPixelWidth();

				int ty = (
						(uh -
								(uy < 0 ? 0 : GetGridPixelHeight()) + uy -
								GetGridPixelHeight() * topy)) / GetGridPixelHeight();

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
						// The row is now in the map with topx used, so searching it again goes
						// through the column branch and picks the next free columns.
						j--; // to search once again this row, if more are to be found
						}
					}
				}
			}
		return ret;
		}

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
	 * The inverted forms are used with negated tiles in swap mode: -GetGridTileRightInvert(-t) is
	 * t * w and -GetGridTileLeftInvert(-t) is (t + 1) * w, so t = -2 with w = 100 gives -200 and
	 * -100.
	 */
	int GetGridTileLeftInvert(final int tx)
		{
		return (int) ((tx - 1.0f) * grid_pixel_width);
		}

	int GetGridTileRightInvert(final int tx)
		{
		return (int) grid_pixel_width * tx;
		}

	int GetGridTileLeft(final int tx)
		{
		return (int) grid_pixel_width * tx;
		}

	int GetGridTileRight(final int tx)
		{
		return (int) ((tx + 1.0f) * grid_pixel_width);
		}

	int GetGridTileTop(final int ty)
		{
		return (int) grid_pixel_height * ty;
		}

	int GetGridTileBottom(final int ty)
		{
		return (int) ((ty + 1.0f) * grid_pixel_height);
		}

	/**
	 * Unlike the edge getters above, the middle uses the swap-aware tile size.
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
	 * Integer division truncates toward zero, so negative coordinates are shifted one tile down:
	 * -50 with a 100 px tile gives tile -1, not 0.
	 */
	int GetGridTileX(final int ux)
		{
		int ret = (int) (ux / grid_pixel_width);
		if (ux < 0) ret--;
		return ret;
		}

	int GetGridTileY(final int uy)
		{
		int ret = (int) (uy / grid_pixel_height);
		if (uy < 0) ret--;
		return ret;
		}

	int[] GetGridTile(final Item item)
		{
		return GetGridTile(item.GetMiddleX(), item.GetMiddleY());
		}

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

	/**
	 * Swap mode exchanges the tile dimensions, matching GetGridTile, which divides x by the tile
	 * height and y by the tile width.
	 */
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
	 * Counts every entry, hidden and already placed ones included, so it is never below the size
	 * of GetFilesToAdd().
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
	 * Returns null, not an empty list, when updating is off, path is null, or the directory is
	 * missing or empty. Listed files are matched against existing item files by UniquePath; hidden
	 * files are never added.
	 */
	ArrayList <File> GetFilesToAdd(List <Item> item_list)
		{
		ArrayList <File> fta = null;

		Utilities.CLog("checking for files", 2);

		if (path == null || ! updating) return null;

		File file = new File(path);
		if (!file.exists()) return null;
		File[] arraycontent = file.listFiles();
		if (arraycontent == null || arraycontent.length == 0) return null;

		Utilities.CLog("listed content: " + arraycontent.length + " entries");

		ArrayList <File> content = new ArrayList <>(Arrays.asList(arraycontent));
		// This order decides which files get the earliest free tiles.
		Collections.sort(content, new FileComparator());

		Utilities.CLog("sorted content");

		Utilities.CLog("checking for existent ones in .layout");
		fta = new ArrayList<>();
		synchronized (item_list)
			{
			HashSet <String> ita = new HashSet <>();
			for (Item i : item_list)
				{
				File ifi = i.GetFile();
				if (ifi.exists())
					{
					String str = Utilities.UniquePath(ifi);
					Utilities.CLog("adding item file to ita [" + str + "]");
					ita.add(str);
					}
				}

			for (File f : content)
				{
				String fstr = Utilities.UniquePath(f);
				boolean found = false;
				found = ita.contains(fstr);
				Utilities.CLog("-- checking listed file [" + fstr + "] -- foiund: " + (found ? "true" : "false"));
				if (!found && f.exists() && !f.getName().startsWith("."))
					{

					Utilities.CLog("file [" + fstr + "] not present in .layout - adding to [list to add]");
					fta.add(f);
					}
				else
					{
					Utilities.CLog("file [" + fstr + "] was already added in .layout");
					}
				}
			}

		return fta;
		}

	void CheckFiles(final ArrayList <File> files)
		{
		CheckFiles(null, files);
		}

	void CheckFiles(final LoadingTask ltask, final ArrayList <File> files)
		{
		// Null or empty input does nothing, dummy removal included.
		if (files != null && files.size() >= 1)
			{
			Utilities.CLog("got " + files.size() + " files to add");
			CreateItemsFromFileList(files, true, ltask);

			// Dummies are collected first and deleted afterwards, because deleting while iterating
			// items would change the list under the loop. DeleteItem locks items again, which Java
			// monitors allow on the same thread.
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
     * A negative scroll grows the desktop to the left or top and moves the origin with it: scrx =
     * -200 adds 200 to the width and subtracts 200 from origin_x.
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

        // The desktop never gets smaller than the visible workspace.
        if (layout_width < workspace.GetWidth()) layout_width = workspace.GetWidth();
        if (layout_height < workspace.GetHeight()) layout_height = workspace.GetHeight();
        }

    void InitDesktop()
		{
		InitDesktop(true);
		}

	void InitDesktop(boolean recalculate)
		{
		CreateQuickBar();
		CreateDimensions();
        if (recalculate) RecalcDesktop();
		InitBackground();
		}

	/**
	 * The desktop is the bounding box of all desktop items, with grid items snapped to the outer
	 * tile edges, and always includes the visible area at 0,0. In normal mode the origin is never
	 * positive.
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
				// The first item sets the bounds instead of being compared with the initial 0.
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
						// Room for the label under the icon plus a 10 px gap.
						set_bottom += (item.text_name.getMeasuredHeight() + 10);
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

		// With origin_x = -300 and bigx = 1080 this is 1380.
		layout_width = bigx - origin_x;
		layout_height = bigy - origin_y;

		if (layout_width < workspace.GetWidth()) layout_width = workspace.GetWidth();
		if (layout_height < workspace.GetHeight()) layout_height = workspace.GetHeight();
		InitWallpaperParallax();
		}

	/**
	 * Watches the nearest existing directory on path, or "/" if none exists. Any previous watcher
	 * is stopped first, so only one callback is active.
	 */
	void RegisterINotify()
		{
		if (updating && path != null)
			{
            // watch the nearest existing directory
            File file = new File(path);
            while (file != null && ! file.exists()) file = file.getParentFile();
            if (file == null) file = new File("/");

			final String watchpath = file.getPath();
			if (inotify != null) { inotify.Stop(inotify_call); inotify = null; }
			inotify_call =
				new Callable ()
					{
					public void Call(final int event, final String abs_path, final String file)
						{
						// Events without a file name skip the create and delete handling.
						if (file != null && ! Utilities.IsEmpty(file))
							{
							if ((event & 0x180) != 0) // IN_CREATE | IN_MOVED_TO
								{
								final File n = new File(abs_path, file);

								boolean duplicate = false;

								// dont_inotify_file suppresses exactly one create event for that
								// file and is then cleared.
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
									// A file that already has an item never gets a second one.
									if (! duplicate)
										{
										CreateItemFromFile(n, pseudo);
										}
									}
								}
							if ((event & 0x240) != 0) // IN_DELETE | IN_MOVED_FROM
								{
								final File n = new File(abs_path, file);
								DeleteItemFromFile(n, pseudo);
								}
							}

						if ((event & 0xc00) != 0) // IN_MOVE_SELF | IN_DELETE_SELF
							{
							// The watched directory moved or went away, so the watch is set up
							// again on the nearest directory that still exists.
							RegisterINotify();
							}
						}
					};
			inotify = INotify.GetAndStartInstance(watchpath, inotify_call);
			}
		}

	void InitWallpaperParallax()
		{
		// Nothing is done until the layout has a positive size.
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

	}
