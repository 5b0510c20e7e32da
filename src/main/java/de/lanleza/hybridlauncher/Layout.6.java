package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Layout extends ViewGroup
{
	/*
	 * Callable to notify the Layout's owner that the Layout finished its
	 * initialisation
	 */
	Callable notify_inited = null;

	boolean inited = false;

	/*
	 * Path to the Layout's current directory
	 */
	String path = null;

	/*
	 * Workspace and Quickbar instances to display and interact with items
	 */
	Workspace workspace;
	Quickbar quickbar;

	/*
	 * The card tray (appdrawer) view, or null if not invoked right now.
	 */
	private AppdrawerView appdrawer = null;

	/*
	 * Whether the edit menu is shown right now.
	 */
	private boolean edit_menu_shown = false;

	/*
	 * Optional container for this layout, or null
	 */
	LayoutContainer container;
	/*
	 * Remembers, if the home key was pressed once.
	 */
	boolean home_once = false;

	/*
	 * Files reading inotify (linux extension) for the correct loaded directory
	 */
	private INotify inotify = null;
	private Callable inotify_call = null;

	private boolean loading = false; // states that this view is loading at the
										// moment

	/*
	 * List of all item currently bound to this view.
	 */
	List<Item> items = Collections.synchronizedList(new ArrayList<Item>());

	/*
	 * Data about an item being dragged
	 */
	Item item_bind;
	boolean is_dragging;
	/**
	 * Reused on every move event instead of allocated each time.
	 */
	Rect w_hit = new Rect(), q_hit = new Rect();

	/*
	 * Drag & drop
	 */
	int drag_relative_x, drag_relative_y;
	int dragging_multiple_next_grid_width, dragging_multiple_next_grid_height;
	DragListener dragging_last_hit;
	ViewGroup dragging_old_parent;
	int dragging_old_x, dragging_old_y;
	int dragging_item_middle_x, dragging_item_middle_y;

	/*
	 * Whether the current drag places the item initially; portrait
	 * coordinates are created for it when the drag stops
	 */
	boolean initial_item_drag;

	final ArrayList<Line> ims_lines = new ArrayList<Line>();
	int dynamic_item_left, dynamic_item_top, dynamic_item_right,
			dynamic_item_bottom;

	/*
	 * For dynamic scrolling
	 */
	int dynamic_scroll_border_x, dynamic_scroll_border_y;
	int dynamic_scroll_smooth_border_x, dynamic_scroll_smooth_border_y;
	float dynamic_scroll_speed_x, dynamic_scroll_speed_y;
	float dynamic_direction_x = 0, dynamic_direction_y = 0;
	private TimerTask dynamic_timer_task = null;
	private Timer dynamic_timer = new Timer();
	boolean dynamic_permitted = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are neither measured nor laid out while loading.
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

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!loading)
		{
			// The list must be locked manually while iterating it.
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
	 * With swap, the quickbar is a quick_pixel_wh wide strip on the right; otherwise a strip of
	 * that height at the bottom. Example: 1080x1920 and 200 gives a workspace of 1080x1720.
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

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The first call only records the orientation, so it never dismisses the appdrawer.
		if (old_orientation == -1)
			old_orientation = newConfig.orientation;

		if (appdrawer != null
				&& old_orientation != newConfig.orientation)
			// Orientation changed: dismiss the appdrawer
			DismissAppdrawer();
		old_orientation = newConfig.orientation;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Utilities.CLog("size change: w [" + w + "] h [" + h + "]");
		// Scroll is saved first and restored last, since relayout and recreation may move it.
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
		// Skipped on the first size change; inited is only set at the end.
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

		// The owner is notified once, on the first size change.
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
				// Back closes the appdrawer first, then the popup, and only then goes up a
				// directory.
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
		if (path == null)
			path = "/";

		File p = new File(path), f = p.getParentFile();
		// At the root there is no parent; "/" then equals the current path and home is loaded
		// instead.
		if (f == null)
			f = new File("/");

		File home_dir = Utilities.GetHomeDirectory();
		boolean no_back = false;
		String home = Utilities.UniquePath(home_dir);

		if (Utilities.SameFile(f, p))
			no_back = true;
		else
		{
			String file = Utilities.UniquePath(f);
			// When browsing is not allowed, only parents whose unique path starts with the home
			// path are loaded; otherwise home is loaded.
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

	@Override
	public void requestLayout()
	{
		// A layout pass alone may not redraw, so a redraw is requested as well.
		super.requestLayout();
		invalidate();
	}

	@Override
	public void onFocusChanged(boolean hasWindowFocus, int nextFocus,
							   Rect previouslyFocusedRect)
	{
		super.onFocusChanged(hasWindowFocus, nextFocus, previouslyFocusedRect);
	}

	void Resume()
	{
		// Settings and items are reprocessed only after a full load; the layout is requested
		// either way.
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
			// Same sizes are passed so the values derived from size, the items and the quickbar
			// are rebuilt.
			onSizeChanged(width, height, width, height);

			if (!pseudo)
				SaveLayout();
		}
		requestLayout();
	}

	@Override
	public void finalize()
	{
		// Stops the directory watch so its callback stays no longer registered.
		if (inotify != null)
		{
			inotify.Stop(inotify_call);
			inotify = null;
			inotify_call = null;
		}
	}

	/**
	 * While dragging, all touches go to this layout instead of its children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return is_dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Touch coordinates are shifted by the grab offset so x and y are the item's middle, not
		// the finger.
		int event = ev.getAction(), x = (int) ev.getX(), y = (int) ev.getY();
		// Touches pass through when no item is bound.
		if (item_bind == null)
			return false;
		x -= drag_relative_x;
		y -= drag_relative_y;
		dragging_item_middle_x = x;
		dragging_item_middle_y = y;
		ims_lines.clear();
		switch (event)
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

	boolean StartDragging(int x, int y, int drag_relative_x,
			int drag_relative_y, boolean initial_item_drag)
	{
		if (!is_dragging)
		{
			this.initial_item_drag = initial_item_drag;
			DismissPopup();
			// The grab offset is stored relative to the item's centre. Example: grabbing a 100x80
			// item at (10, 20) gives (-40, -20); the overloads without an offset grab at the
			// centre, giving (0, 0).
			this.drag_relative_x = drag_relative_x - item_bind.GetWidth() / 2;
			this.drag_relative_y = drag_relative_y - item_bind.GetHeight() / 2;
			is_dragging = true;
			this.dragging_old_x = item_bind.GetX();
			this.dragging_old_y = item_bind.GetY();
			if (item_bind.IsWidget())
			{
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
			// The item is detached and reparented to this layout on top, so it is drawn above the
			// workspace and quickbar while moving; the old parent is kept to restore it if the
			// drop fails.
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

	boolean MoveDragging(int x, int y, boolean drop)
	{
		if (!is_dragging)
			return false;
		boolean dropped = true;
		workspace.getHitRect(w_hit);
		quickbar.getHitRect(q_hit);
		DragListener choice = null;
		// The quickbar is tested first; points outside both areas count as the workspace.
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
				// The left listener gets coordinates in its own space, not the new one's.
				int rx = dragging_last_hit.ConvertX(x), ry = dragging_last_hit
						.ConvertY(y);
				dragging_last_hit.DragLeave(rx, ry);
			}
			choice.DragEnter(hit_x, hit_y);
		}
		choice.DragMove(hit_x, hit_y);
		// A drop ends the hover, so the next drag starts with DragEnter again; without a drop the
		// result is always true.
		if (drop)
		{
			dropped = choice.DragDrop(hit_x, hit_y);
			dragging_last_hit = null;
		}
		else
			dragging_last_hit = choice;
		return dropped;
	}

	void StopDragging(int x, int y)
	{
		if (is_dragging)
		{
			// The item is taken off this layout before the drop so the target can add it.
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
						item_bind.AddTo(this.dragging_old_parent);
					}
				}
				else
				{
					item_bind.SetPosition(dragging_old_x, dragging_old_y);
					item_bind.AddTo(this.dragging_old_parent);
				}
			}
			// Portrait coordinates are created only after the item has its final place.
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

	void DragDynamicScroll(int x, int y)
	{
		if (!workspace.CanScroll())
			return;

		// The item's box is shrunk by the scroll border on each side, then clamped to the screen,
		// so an edge only enters the border zone once the item pokes that far past it.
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
		// Direction runs from -1 to 1 with how deep the edge sits in the border. Example: width
		// 1000, border 50, right edge 980 gives 1 - 20/50 = 0.6; left edge 20 gives 20/50 - 1 =
		// -0.6.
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

		// Cross term: an item pressed against the top or bottom edge also scrolls sideways when it
		// is near a side, weighted by the vertical depth (and the other way round).
		float dir_x_2 = Math.abs(direction_y)
				* GetSmoothScrollMul(dynamic_item_left, dynamic_item_right,
						dynamic_scroll_smooth_border_x, width);
		float dir_y_2 = Math.abs(direction_x)
				* GetSmoothScrollMul(dynamic_item_top, dynamic_item_bottom,
						dynamic_scroll_smooth_border_y, height);
		// Keep whichever value reaches further in the main direction's sign; with no main
		// direction the cross term alone decides.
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
		if (direction_x == 0 && direction_y == 0)
			StopDragDynamicScroll();
		else
			StartDragDynamicScroll(direction_x, direction_y);
	}

	/**
	 * Returns -1..0 when pos_low lies within size_border of 0, 0..1 when pos_max lies within it of
	 * size_max, else 0. Example: size_max 1000, border 100, pos_max 950 gives (950 - 900) / 100 =
	 * 0.5.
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
	 * Directions are updated on every call, but scrolling only starts after a single 1250 ms
	 * delay; while that task is pending or scrolling is already permitted, no new task is
	 * scheduled.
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
						PermitDynamicScroll(this);
					}
				}, 1250);
			}
			catch (Exception e)
			{
			}
	}

	/**
	 * The pending task is not cancelled; clearing the reference makes PermitDynamicScroll ignore
	 * it when it fires.
	 */
	void StopDragDynamicScroll()
	{
		dynamic_timer_task = null;
		dynamic_permitted = false;
		dynamic_direction_x = dynamic_direction_y = 0;
		dynamic_item_left = dynamic_item_top = dynamic_item_right = dynamic_item_bottom = 0;
	}

	void PermitDynamicScroll(TimerTask caller)
	{
		// Only the most recently scheduled task may permit scrolling, and only while an item is
		// still bound.
		if (dynamic_timer_task != caller || item_bind == null || !workspace.CanScroll())
			return;

		dynamic_timer_task = null;
		dynamic_permitted = true;
		Utilities.vibrator.vibrate(20);

		// Recompute the direction from the item's current middle, since the finger may have moved
		// during the delay.
		DragDynamicScroll(item_bind.GetMiddleX(), item_bind.GetMiddleY());
		DynamicScroll();
	}

	void DynamicScroll()
	{
		if (!dynamic_permitted || !workspace.CanScroll())
			return;

		// Truncation to int: a product below 1 in both axes yields no move and ends the scroll
		// chain.
		int move_x = (int) (dynamic_direction_x * dynamic_scroll_speed_x), move_y = (int) (dynamic_direction_y * dynamic_scroll_speed_y);

		if (move_x == 0 && move_y == 0)
			return;

		workspace.SmoothScrollBy(move_x, move_y, 200);
		ExpandDesktop(move_x, move_y);
	}

	/**
	 * Each workspace scroll step triggers the next one, so scrolling continues while permitted and
	 * the direction is nonzero.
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

	/*
	 * Stores, if we are in the screen, where the user is able to modify the
	 * desktop
	 */
	private boolean popup_menu;

	/**
	 * Reload the workspace
	 */
	void Reload()
	{
		LoadLayout();
	}

	/*
	 * Last known orientation, -1 until the first configuration change
	 */
	private int old_orientation = -1;

	/**
	 * Invokes the appdrawer view and adds it to this layout or its container.
	 */
	void InvokeAppdrawer()
	{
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
				// The view is removed first so adding it again to the same parent does not fail.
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
		if (appdrawer != null)
		{
			// The field is cleared at once, so the delayed removal uses this captured reference.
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
		if (appdrawer != null)
			DismissAppdrawer();
		else if (popup_menu)
			UnbindDismiss();
		else if (edit_menu_shown)
			EditMenuSaveDiscardDialog();
		else if (home_once)
		{
			// A second press within 500 ms clears the flag, so the delayed check no longer calls
			// HomeKeyOnce.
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
			}, 500);
		}
	}

	/*
	 * Size-data. Should be retrieved initially and on onSizeChanged()
	 */
	int width, height, min_wh;
	int quick_pixel_wh;

	/*
	 * Mode, which defines whether the quickbar is displayed beside or
	 * under the workspace.
	 */
	boolean swap = false;

	/*
	 * Whether wallpaper parallax scrolling is enabled.
	 */
	boolean wallpaper_parallax = true;

	/*
	 * If this flag is set, the layout is not saved on Resume().
	 */
	boolean pseudo;

	/*
	 * Suggested parallax scrolling factors, settable per default.
	 */
	float wallpaper_parallax_suggested_factor_x = .5f, wallpaper_parallax_suggested_factor_y = .5f;

	/*
	 * Starting scroll coordinates, used if use_start_offsets is set
	 */
	boolean use_start_offsets;
	int start_x, start_y;

	/*
	 * Whether the current screen was loaded fully; only then Resume()
	 * reprocesses settings and items.
	 */
	boolean loaded_full = false;
}
