/*
 * A scrollable ViewGroup that serves as the launcher's item surface, panning over a region defined
 * by its Layout parent (origin plus layout size) and clamping every scroll to it. Touch dragging,
 * flings and animated scrolls all run through one Scroller. As a drag target it works out where a
 * dragged item would land: a grid tile middle, a point snapped to other items' middle lines or a
 * snapping grid, or the raw point. It then draws a rotated drop-shadow bitmap at that spot.
 * InterceptTouchEvent decides when a gesture turns into a scroll, while TouchEvent scrolls,
 * flings, starts an item drag or schedules a timer-based long press that opens an add or menu
 * dialog. Much of the state lives in the shared parent, whose swap flag exchanges width and height
 * and shifts the logical scroll Y.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import de.lanleza.hybridlauncher_lite.R;

import java.util.Timer;
import java.util.TimerTask;

public class Workspace extends ViewGroup implements DragListener
{
	Layout parent = null;
	/**
	 * One Timer serves every long press. The field below holds the most recently scheduled task,
	 * and LongClick acts only if the firing task is still that one, so setting it to null cancels
	 * a pending long press without cancelling the Timer.
	 */
	private Timer long_click_timer = new Timer();
	private TimerTask long_click_timer_task = null;
	
	/**
	 * Delay in milliseconds between ACTION_DOWN and the long-click handler.
	 */
	static final int LONG_PRESS_TIME = 650;
	static final float MAX_SCROLL_FACTOR = .5f;

	private Scroller scroller;
	private VelocityTracker velocity_tracker;

	/**
	 * The start values keep the ACTION_DOWN point for slop checks and the long-click add position;
	 * the last values track the previous point for per-move scroll deltas.
	 */
	private float
		last_motion_x,
		start_motion_x,
		last_motion_y,
		start_motion_y;

	private int
		minimum_velocity, maximum_velocity;

	/**
	 * Shadow bitmap and its centre; a null bitmap means onDraw paints no shadow.
	 */
	Bitmap drop_shadow = null;
	int drop_shadow_x = 0, drop_shadow_y = 0;
	
	/**
	 * True once the finger passed touch slop, or a scroll animation was still running at
	 * ACTION_DOWN; from then on the gesture counts as a scroll.
	 */
	private boolean is_being_dragged = false;
	
	/**
	 * Stored by the two setters and applied together by ApplyTemporaryScroll, so both axes change
	 * in a single scrollTo.
	 */
	int temporary_scroll_x = 0, temporary_scroll_y = 0;
	
	public Workspace(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		Init();
	}

	public Workspace(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		Init();
	}

	/**
	 * With parent.swap the parent's width and height are exchanged, and the quick bar size is
	 * taken off the portrait height; e.g. a swapped 1920x1080 parent with quick_pixel_wh 200 gives
	 * 1080 by 1720.
	 */
	public int GetPortraitWidth() { return parent == null ? getWidth() : (parent.swap ? parent.height : parent.width); }
	public int GetPortraitHeight() { return parent == null ? getHeight() : ((parent.swap ? parent.width : parent.height) - parent.quick_pixel_wh); }

	/**
	 * Visible area in the current orientation: the quick bar comes off the width when swapped and
	 * off the height otherwise; e.g. 1920x1080 swapped with 200 gives 1720x1080.
	 */
	public int GetWidth() { return parent == null ? getWidth() : (parent.swap ? (parent.width - parent.quick_pixel_wh) : parent.width); }
	public int GetHeight() { return parent == null ? getHeight() : (parent.swap ? parent.height : (parent.height - parent.quick_pixel_wh)); }

	/**
	 * Left empty, so this ViewGroup positions no children during a layout pass.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	void Init()
	{
		// A ViewGroup skips onDraw by default; this turns it back on so the drop shadow can be
		// painted.
		setWillNotDraw(false);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

		scroller = new Scroller(Utilities.context);
		ViewConfiguration configuration = ViewConfiguration.get(Utilities.context);
		// Fling thresholds in pixels per second, scaled for screen density; TouchEvent uses them
		// when the finger lifts.
		minimum_velocity = configuration.getScaledMinimumFlingVelocity();
		maximum_velocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	void SetParent(Layout p) { parent = p; }

	/**
	 * Adds this view's left edge and horizontal scroll to a local x; e.g. left 0, scroll 500, x
	 * 100 gives 600.
	 */
	@Override
	public int ConvertX(int x) { return getLeft() + getScrollX() + x; }

	@Override
	public int ConvertY(int y) { return getTop() + getScrollY() + y; }

	/**
	 * Without a grid every drop is accepted; with a grid only a free tile under (x, y) accepts it.
	 */
	boolean CanDrop(int x, int y)
	{
		if (!parent.grid)
			return true;

		if (parent.dragging_multiple_next_grid_width > 0 && parent.dragging_multiple_next_grid_height > 0)
		{
			int[] tile_pos = parent.GetGridTile(x, y);
			return parent.IsGridTileFree(tile_pos);
		}
		else
		{
			int[] tile_pos = parent.GetGridTile(x, y);
			return parent.IsGridTileFree(tile_pos);
		}
	}
	
	@Override
	public void DragEnter(int item_x, int item_y)
	{
		// Only the bitmap is fetched here; its position is set by each DragMove.
		drop_shadow = parent.item_bind.GetDropShadow();
	}

	@Override
	public void DragLeave(int item_x, int item_y)
	{
		// Clearing the shadow and redrawing removes it from the screen.
		DragCleanup();
		invalidate();
	}

	@Override
	public void DragMove(int item_x, int item_y)
	{
		int[] pos = GetDropPositionMiddle(item_x, item_y);
		drop_shadow_x = pos[0];
		drop_shadow_y = pos[1];
		invalidate();
	}
	
	@Override
	public boolean DragDrop(int item_x, int item_y)
	{
		boolean ret = false;
		// Cleanup comes first so the shadow disappears whether or not the drop succeeds; an
		// occupied grid tile returns false and the item is not added.
		DragCleanup();
		if (CanDrop(item_x, item_y))
		{
			int[] pos = GetDropPositionMiddle(item_x, item_y);
			parent.item_bind.SetMiddle(pos[0], pos[1]);
			parent.item_bind.AddTo(this);
			ret = true;
		}
		return ret;
	}
	
	void DragCleanup()
	{
		drop_shadow = null;
		drop_shadow_x = 0;
		drop_shadow_y = 0;
	}
	
	/**
	 * Returns the centre the dragged item would take. The grid, snapping (ims) and free modes each
	 * compute it differently, and a refused drop falls back to the item's old position.
	 */
	int[] GetDropPositionMiddle(int item_x, int item_y)
	{
		int[] ret = new int[2];
		ret[0] = 0;
		ret[1] = 0;
		
		if (CanDrop(item_x, item_y))
		{
			if (parent.grid)
			{
				if (parent.dragging_multiple_next_grid_width > 0 && parent.dragging_multiple_next_grid_height > 0)
				{
					// Multi-tile items are placed from the bound item's current middle, not the
					// finger. With an even tile count the middle lies on a tile border, so it
					// moves half a tile toward the side the middle is on; e.g. tile width 100,
					// tile middle 150 and mx 170 with width 2 gives 200, while mx exactly 150
					// moves it to 100.
					int mx = ConvertX(parent.item_bind.GetMiddleX()), my = ConvertY(parent.item_bind.GetMiddleY());
					int[] tile_middle = parent.GetGridTile(mx, my);
					int tmx = parent.GetGridTileMiddleX(tile_middle[0]), tmy = parent.GetGridTileMiddleY(tile_middle[1]);
					
					if (parent.dragging_multiple_next_grid_width % 2 == 0)
						tmx += (mx - tmx > 0 ? 1 : -1) * parent.GetGridPixelWidth() / 2;
					if (parent.dragging_multiple_next_grid_height % 2 == 0)
						tmy += (my - tmy > 0 ? 1 : -1) * parent.GetGridPixelHeight() / 2;
					
					ret[0] = tmx;
					ret[1] = tmy;
				}
				else
				{
					// Single-tile items snap to the middle of the tile under the finger.
					int[] tile_pos = parent.GetGridTile(item_x, item_y);
					ret[0] = parent.GetGridTileMiddleX(tile_pos[0]);
					ret[1] = parent.GetGridTileMiddleY(tile_pos[1]);
				}
			}
			else if (parent.ims)
			{
				// Items are read and their line colours written while parent.items is locked.
				synchronized (parent.items)
				{
					// The left-plus-scroll offset that ConvertX adds; it is taken off again before
					// SetMiddle.
					int cx0 = ConvertX(0), cy0 = ConvertY(0);
					
					Item ib = parent.item_bind;
					int mx = item_x, my = item_y, new_x = mx, new_y = my, a, b, snap_x = 0, snap_y = 0, imx, imy, alpha, line_x, line_y, tile_off_x, tile_off_y, sx, sy;
					float fade;
					boolean line_vert_snapped = false, line_horz_snapped = false;
					int min_dist_x = -1, min_dist_y = -1;

					// For each other item the nearest middle line within ims_dist_snap becomes the
					// snap target, and a snapped item's own line is hidden (colour 0). Farther
					// lines show at full alpha up to ims_dist_fade_line, fade linearly up to
					// ims_dist_show_line and vanish beyond it. A show distance of 0 keeps every
					// unsnapped line at full colour.
					for (Item item : parent.items)
					{
						if (item == ib) continue;
						// Quick-bar items are left out of snapping and line drawing when
						// ims_ignore_quickbar is set.
						if (parent.ims_ignore_quickbar && item.quick_bar) continue;
						
						imx = item.GetMiddleX();
						imy = item.GetMiddleY();
						
						a = Math.abs(mx - imx);
						b = Math.abs(my - imy);

						if (a <= parent.ims_dist_snap)
						{ if (min_dist_x < 0 || a < min_dist_x) { line_vert_snapped = true; snap_x = imx; min_dist_x = a; } item.ims_line_vert.color = 0; }
						else if (parent.ims_dist_show_line != 0)
						{
							if (a > parent.ims_dist_fade_line)
							{
								if (a <= parent.ims_dist_show_line)
								{
									// Takes the alpha byte; the compound multiply truncates, e.g.
									// show 200, fade 100 and distance 150 give a factor of 0.5, so
									// alpha 255 becomes 127.
									alpha = parent.ims_color_indicator_primary >>> 24;
									if (parent.ims_dist_fade_line < parent.ims_dist_show_line)
									{
										fade = (float)(parent.ims_dist_show_line - a) / (float)(parent.ims_dist_show_line - parent.ims_dist_fade_line);
										if (fade < 0)
											alpha = 0;
										else if (fade < 1.0f)
											alpha *= fade;
									}
									// Puts the faded alpha back onto the RGB of the primary
									// indicator colour.
									item.ims_line_vert.color = (alpha << 24) | (parent.ims_color_indicator_primary & ~(0xff << 24));
								}
								else
									item.ims_line_vert.color = 0;
							}
							else
								item.ims_line_vert.color = parent.ims_color_indicator_primary;
						}
						else
							item.ims_line_vert.color = parent.ims_color_indicator_primary;
							
						// Only lines whose alpha byte is non-zero are queued in parent.ims_lines
						// for drawing.
						if ((item.ims_line_vert.color & (0xff << 24)) != 0)
							parent.ims_lines.add(item.ims_line_vert);
	
						// Same test on the vertical distance, for the horizontal line.
						if (b <= parent.ims_dist_snap)
						{ if (min_dist_y < 0 || b < min_dist_y) { line_horz_snapped = true; snap_y = imy; min_dist_y = b; } item.ims_line_horz.color = 0; }
						else if (parent.ims_dist_show_line != 0)
						{
							if (b > parent.ims_dist_fade_line)
							{
								if (b <= parent.ims_dist_show_line)
								{
									alpha = parent.ims_color_indicator_primary >>> 24;
									if (parent.ims_dist_fade_line < parent.ims_dist_show_line)
									{
										fade = (float)(parent.ims_dist_show_line - b) / (float)(parent.ims_dist_show_line - parent.ims_dist_fade_line);
										if (fade < 0)
											alpha = 0;
										else if (fade < 1.0f)
											alpha *= fade;
									}
									item.ims_line_horz.color = (alpha << 24) | (parent.ims_color_indicator_primary & ~(0xff << 24));
								}
								else
									item.ims_line_horz.color = 0;
							}
							else
								item.ims_line_horz.color = parent.ims_color_indicator_primary;
						}
						else
							item.ims_line_horz.color = parent.ims_color_indicator_primary;

						if ((item.ims_line_horz.color & (0xff << 24)) != 0)
							parent.ims_lines.add(item.ims_line_horz);
					}
					
					// Grid snap lines sit half a tile in and then every tile width, starting at
					// the tile holding the scroll offset. They replace an item snap only when
					// strictly closer.
					if (parent.ims_grid)
					{
						sx = getScrollX(); sy = getScrollY();
						tile_off_x = sx / parent.ims_tile_pw;
						tile_off_y = sy / parent.ims_tile_ph;
						
						// Integer division truncates toward zero, so a negative scroll is stepped
						// down one tile to round down; e.g. sx -50 with tile 100 gives -1, and the
						// first line lands at 50 - 100 = -50.
						if (sx < 0) tile_off_x--;
						if (sy < 0) tile_off_y--;

						// One extra line covers a partial tile at the far edge.
						for (int i=0; i<parent.ims_grid_tiles_x + 1; i++)
						{
							line_x = parent.ims_tile_pw_h + (i + tile_off_x) * parent.ims_tile_pw;
							a = Math.abs(mx - line_x);

							if (a <= parent.ims_dist_snap && (min_dist_x < 0 || a < min_dist_x))
							{ line_vert_snapped = true; snap_x = line_x; min_dist_x = a; }
						}
						
						for (int j=0; j<parent.ims_grid_tiles_y + 1; j++)
						{
							line_y = parent.ims_tile_ph_h + (j + tile_off_y) * parent.ims_tile_ph;
							b = Math.abs(my - line_y);

							if (b <= parent.ims_dist_snap && (min_dist_y < 0 || b < min_dist_y))
							{ line_horz_snapped = true; snap_y = line_y; min_dist_y = b; }
						}
					}
					
					// The dragged item's own lines use the snapped colour when they snap and the
					// position colour otherwise, and are always queued after the other items'
					// lines.
					if (line_vert_snapped)
					{ new_x = snap_x; ib.ims_line_vert.color = parent.ims_color_indicator_snapped; }
					else ib.ims_line_vert.color = parent.ims_color_indicator_position;

					if (line_horz_snapped)
					{ new_y = snap_y; ib.ims_line_horz.color = parent.ims_color_indicator_snapped; }
					else ib.ims_line_horz.color = parent.ims_color_indicator_position;
					
					// Moves the bound item itself, so each DragMove repositions it live, not just
					// the shadow.
					ib.SetMiddle(new_x-cx0, new_y-cy0);
					
					parent.ims_lines.add(ib.ims_line_vert); parent.ims_lines.add(ib.ims_line_horz);
					
					ret[0] = new_x;
					ret[1] = new_y;
				}
			}
			else
			{
				// Free placement keeps the point unchanged.
				ret[0] = item_x;
				ret[1] = item_y;
			}
		}
		else
		{
			//put the dragged item back to the middle of its former position
			ret[0] = parent.dragging_old_x + parent.item_bind.GetWidth() / 2;
			ret[1] = parent.dragging_old_y + parent.item_bind.GetHeight() / 2;
		}
		
		return ret;
	}

	@Override
	protected int computeHorizontalScrollRange() { return GetWidth() > parent.layout_width ? GetWidth() : parent.layout_width; }
	@Override
	protected int computeHorizontalScrollOffset() { return getScrollX() - parent.origin_x; }
	@Override
	protected int computeVerticalScrollRange() { return GetHeight() > parent.layout_height ? GetHeight() : parent.layout_height; }
	@Override
	protected int computeVerticalScrollOffset() { return getScrollY() - parent.origin_y; }
	
	@Override
	public void computeScroll()
	{
		// Runs during drawing; once the Scroller has finished it does nothing, otherwise
		// postInvalidate below asks for the next frame.
		if (!scroller.computeScrollOffset()) return;

		int old_x = getScrollX();
		int old_y = getScrollY();

		int x = scroller.getCurrX();
		int y = scroller.getCurrY();

		// Goes through the overridden scrollTo, which subtracts the swap offset that GetScrollY
		// added when the animation started, then clamps.
		scrollTo(x, y);
		
		if (old_x != getScrollX() || old_y != getScrollY())
			onScrollChanged(getScrollX(), getScrollY(), old_x, old_y);
		
		parent.NotifyWorkspaceScrolling();

		postInvalidate();
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// GetScrollY adds the same height back, so the logical value round-trips; e.g. height 1080
		// and raw scroll 0 read as 1080, and scrollTo(x, 1080) sets raw 0 again.
		if (parent.swap)
			y -= GetHeight(); //additional offset, so that 0 scroll y is a total of 1 workspace height
		
		x = ClampX(x);
		y = ClampY(y);
		
		if (x != getScrollX() || y != getScrollY())
			super.scrollTo(x, y);
	
		// The wallpaper parallax is refreshed on every call, even when the position did not
		// change.
		parent.UpdateWallpaperParallax(true);
	}
	
	@Override
	public void scrollBy(int x, int y)
	{
		// Uses the logical getters so the swap offset cancels out inside scrollTo.
		scrollTo(GetScrollX() + x, GetScrollY() + y);
	}

	public int GetScrollX()
	{
		return getScrollX();
	}
	public int GetScrollY()
	{
		int ret = getScrollY();
		if (parent.swap) ret += GetHeight();
		return ret;
	}

	public void SetTemporaryScrollX(int x)
	{
		temporary_scroll_x = x;
	}

	public void SetTemporaryScrollY(int y)
	{
		temporary_scroll_y = y;
	}

	public void ApplyTemporaryScroll()
	{
		SetScroll(temporary_scroll_x, temporary_scroll_y);
	}

	public void SetScroll(int x, int y)
	{
		scrollTo(x, y);
	}

	public void SetScrollX(int x)
	{
		scrollTo(x, GetScrollY());
	}

	public void SetScrollY(int y)
	{
		scrollTo(GetScrollX(), y);
	}
	
	boolean CanScroll() { return true; }
	
	public final void SmoothScrollBy(int dx, int dy, int time) {
		// A negative time selects the 250 ms default.
		if (time < 0)
			time = 250;
		final int t = time;
		
		// When idle a new animation starts from the logical position. When one is running, its
		// target and duration are extended instead, so calls add up; e.g. a run heading to 500
		// plus dx 100 now ends at 600.
		if (scroller.isFinished()) {
			scroller.startScroll(GetScrollX(), GetScrollY(), dx, dy, time);
			Utilities.RunOnUiThread(new Runnable() {
				public void run() {
					awakenScrollBars(t);
				}				
			});
			postInvalidate();
		} else {
			//if already animating, we don't want to jump back to source
			scroller.setFinalX(scroller.getFinalX() + dx);
			scroller.setFinalY(scroller.getFinalY() + dy);
			scroller.extendDuration(time);
		}
	}

	public final void SmoothScrollTo(int x, int y)
	{
		SmoothScrollTo(x, y, -1);
	}

	public final void SmoothScrollTo(int x, int y, int time) {
		SmoothScrollTo(x, y, false, time);
	}
	
	/**
	 * Targets are not clamped unless pre_clamp is set; without it scrollTo clamps each frame,
	 * holding the view at the edge while the animation runs on.
	 */
	public final void SmoothScrollTo(int x, int y, boolean pre_clamp, int time)
	{
		if (pre_clamp)
		{
			x = ClampX(x);
			y = ClampY(y);
		}
		
		SmoothScrollBy(x - GetScrollX(), y - GetScrollY(), time);
	}

	/**
	 * Callers pass negated finger velocities, because content moves against the finger. With swap
	 * the Y bounds are shifted by one view height to match the logical scroll frame.
	 */
	public void fling(int velocity_x, int velocity_y)
	{
		if (parent.swap) {
			scroller.fling(GetScrollX(), GetScrollY(), velocity_x, velocity_y, parent.origin_x, parent.origin_x + parent.layout_width, parent.origin_y + GetHeight(), parent.origin_y + parent.layout_height + GetHeight());
		} else {
			scroller.fling(GetScrollX(), GetScrollY(), velocity_x, velocity_y, parent.origin_x, parent.origin_x + parent.layout_width, parent.origin_y, parent.origin_y + parent.layout_height);
		}
		awakenScrollBars(scroller.getDuration());
		invalidate();
	}
	
	/**
	 * Keeps the visible window inside origin_x to origin_x + layout_width, checking the left bound
	 * first; e.g. origin 0, layout 3000 and width 1000 clamp 2500 to 2000 and -10 to 0.
	 */
	int ClampX(int x)
	{
		if (x < parent.origin_x)
			x = parent.origin_x;
		else
		{
			int right_edge = GetWidth() + x;
			if (right_edge > parent.origin_x + parent.layout_width)
				x = parent.origin_x + parent.layout_width - GetWidth();
		}
		
		return x;
	}

	int ClampY(int y)
	{
		if (y < parent.origin_y)
			y = parent.origin_y;
		else
		{
			int bottom_edge = GetHeight() + y;
			if (bottom_edge > parent.origin_y + parent.layout_height)
				y = parent.origin_y + parent.layout_height - GetHeight();
		}
		
		return y;
	}
	
    /**
     * Set by InterceptTouchEvent and cleared by TouchEvent; when TouchEvent finds it unset, it
     * runs the interception logic itself so the drag state stays current.
     */
    boolean intercept_called = false;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return InterceptTouchEvent(ev); }
    
    public boolean InterceptTouchEvent(MotionEvent ev) {
    	intercept_called = true;
    	
		// While the parent drags an item, every event is claimed here.
		if (parent.is_dragging)
			return true;

		int action = ev.getAction();

		if ((action == MotionEvent.ACTION_MOVE) && (is_being_dragged)) {
			return true;
		}

		if (!CanScroll()) {
			is_being_dragged = false;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// Slop is measured from the down point. The last point is reset when the scroll
			// begins, so the first scroll delta does not jump.
			final int x_diff = (int) Math.abs(x - start_motion_x);
			final int y_diff = (int) Math.abs(y - start_motion_y);
			if (x_diff > parent.touch_slop || y_diff > parent.touch_slop) {
				last_motion_x = x;
				last_motion_y = y;
				is_being_dragged = true;
			}
			
			break;
		case MotionEvent.ACTION_DOWN:
			last_motion_x = x;
			start_motion_x = x;
			last_motion_y = y;
			start_motion_y = y;
			// Touching during a fling or animation counts straight away as a scroll, which catches
			// the moving content.
			is_being_dragged = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Clearing the task makes any pending long click a no-op.
			long_click_timer_task = null;
			is_being_dragged = false;
			break;
		}

		return is_being_dragged;
	}
	
	void LongClick(TimerTask task)
	{
		final int mode = Utilities.ReadPreference(Integer.class, "appearance_long_click_context_menu");
		// Runs on the UI thread, posted there by the Timer, so the touch events cannot change the
		// fields while they are checked. Mode 0 disables the long click, and it also fails if the
		// finger started scrolling or an item is bound.
		if (long_click_timer_task == task && !is_being_dragged && parent.item_bind == null && mode != 0)
		{
			// A short vibration confirms the long press.
			Utilities.vibrator.vibrate(20);
			
			Utilities.RunOnUiThread(new Runnable() {
				@Override
				public void run() {
					parent.use_add_item_position = true;
					// The add position is the down point in content coordinates, the touch point
					// plus the current scroll.
					parent.add_item_position_x = (int)start_motion_x + Workspace.this.getScrollX();
					parent.add_item_position_y = (int)start_motion_y + Workspace.this.getScrollY();
					
					if (parent.grid)
					{
						parent.CreateGridTileUsedMap(null); // items added or moved since the last map count as well
						int[] tile = parent.GetGridTile(parent.add_item_position_x, parent.add_item_position_y);
						// An occupied tile sets use_add_item_position to false, so the pressed
						// point is not used as the add position.
						if (parent.IsGridTileFree(tile))
						{
							parent.add_item_position_x = parent.GetGridTileMiddleX(tile[0]);
							parent.add_item_position_y = parent.GetGridTileMiddleY(tile[1]);
						} else
							parent.use_add_item_position = false;
					}
					
					// Mode 1 opens the options menu, 2 the add-item dialog, and 3 a chooser
					// offering both; the callback ignores indexes outside the entry array, such as
					// a negative one.
					switch (mode)
					{
						case 1:
							parent.parent.openOptionsMenu();
							break;
						case 2:
							parent.DialogAddItem();
							break;
						case 3:
							Utilities.ImageStringDialog(Utilities.context, R.string.dialog_choose_action, context_menu_entries, true, new Callable(){
								@Override
								public void Call(int index) {
									if (index >= 0 && index < context_menu_entries.length)
									{
										ImageStringEntry e = context_menu_entries[index];
										if (e == Utilities.context_menu_add)
											parent.DialogAddItem();
										else if (e == Utilities.context_menu_menu)
											parent.parent.openOptionsMenu();
									}
								}
							});
							break;
					}
				}
			});
			
			// Clearing the task keeps the same press from firing twice.
			long_click_timer_task = null;
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) { return TouchEvent(ev); }
    
    /**
     * Chooser order; the callback matches entries by identity, not by index.
     */
    private final static ImageStringEntry[] context_menu_entries = new ImageStringEntry[] {
    	Utilities.context_menu_add,
    	Utilities.context_menu_menu
    };

    public boolean TouchEvent(MotionEvent ev) {
    	boolean intercepted = intercept_called;
    	if (intercepted)
    		intercept_called = false;
    	else
    		InterceptTouchEvent(ev);
    	
    	// A scroll that begins on a bound item marked move_on_slop becomes an item drag at the
    	// touch point in parent coordinates. Clearing move_on_slop lets this happen only once.
    	if (intercepted && is_being_dragged && parent.item_bind != null && parent.move_on_slop)
    	{
    		is_being_dragged = false;
    		parent.move_on_slop = false;
    		parent.StartDragging(getLeft() + (int)ev.getX(), getTop() + (int)ev.getY());
    	}
    	else
    	{
			if (!parent.is_dragging) {
				// Created lazily and recycled on ACTION_UP.
				if (velocity_tracker == null) {
					velocity_tracker = VelocityTracker.obtain();
				}
				velocity_tracker.addMovement(ev);
			}
    	}

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			
			// The task runs on the Timer thread and posts back to the UI thread, passing itself so
			// LongClick can compare it with the current task; a failed schedule is ignored and
			// leaves no long click.
			try { long_click_timer.schedule(long_click_timer_task = new TimerTask(){ public void run(){ final TimerTask t = this; Utilities.RunOnUiThread(new Runnable(){ public void run(){ LongClick(t); } }); } } , LONG_PRESS_TIME); } catch (Exception ex) { }

			last_motion_x = x;
			last_motion_y = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (is_being_dragged) {
				// Delta is previous minus current, so a finger moving right gives a negative delta
				// and scrolls toward the origin. It is limited to the distance left; e.g. origin
				// 0, scroll 30 and delta -50 become -30, and at the origin it becomes 0.
				int delta_x = (int) (last_motion_x - x);
				int delta_y = (int) (last_motion_y - y);
				last_motion_x = x;
				last_motion_y = y;

				if (delta_x < 0) {
					int available_to_scroll = parent.origin_x - getScrollX();
					if (available_to_scroll < 0) {
						if (available_to_scroll >= delta_x)
							delta_x = available_to_scroll;
					} else
						delta_x = 0;
				} else if (delta_x > 0) {
					// A positive delta is limited to the room before the right edge; e.g. origin
					// 0, layout 3000, width 1000 and scroll 1990 allow at most 10.
					int available_to_scroll = parent.origin_x
							+ parent.layout_width - GetWidth()
							- getScrollX();
					if (available_to_scroll > 0) {
						if (available_to_scroll < delta_x)
							delta_x = available_to_scroll;
					} else
						delta_x = 0;
				}

				if (delta_y < 0) {
					int available_to_scroll = parent.origin_y
							- getScrollY();
					if (available_to_scroll < 0) {
						if (available_to_scroll >= delta_y)
							delta_y = available_to_scroll;
					} else
						delta_y = 0;
				} else if (delta_y > 0) {
					// The vertical limit here leaves out the view height, but scrollBy still
					// passes through ClampY.
					int available_to_scroll = parent.origin_y
							+ parent.layout_height - getScrollY();
					if (available_to_scroll > 0) {
						if (available_to_scroll < delta_y)
							delta_y = available_to_scroll;
					} else
						delta_y = 0;
				}

				if (delta_y != 0 || delta_x != 0)
					scrollBy(delta_x, delta_y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (velocity_tracker != null) {
				// Velocity in pixels per second, capped at the maximum. A fling needs the summed
				// speed above the minimum and a move beyond slop; a release that never became a
				// scroll dismisses the bound item.
				velocity_tracker.computeCurrentVelocity(1000, maximum_velocity);
				int initial_x_velocity = (int) velocity_tracker.getXVelocity();
				int initial_y_velocity = (int) velocity_tracker.getYVelocity();

				final int x_diff = (int) Math.abs(x - start_motion_x);
				final int y_diff = (int) Math.abs(y - start_motion_y);

				if ((Math.abs(initial_x_velocity) + Math.abs(initial_y_velocity)) > minimum_velocity && (x_diff > parent.touch_slop || y_diff > parent.touch_slop))
					fling(-initial_x_velocity, -initial_y_velocity);
				else if (!is_being_dragged)
					parent.UnbindDismiss();

				velocity_tracker.recycle();
				velocity_tracker = null;

				long_click_timer_task = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel only drops the pending long click.
			long_click_timer_task = null;
			break;
		}

    	return true;
    }
    
	@Override
	public void onDraw(Canvas canvas)
	{
		// The shadow is centred on drop_shadow_x/y and rotated about its own centre by the bound
		// item's rotation. Outside grid mode it is painted only when it sits exactly on the old
		// drag position.
		if (drop_shadow != null && !drop_shadow.isRecycled())
		{
			int drop_shadow_width = drop_shadow.getWidth(), drop_shadow_height = drop_shadow.getHeight();
			int dpx = drop_shadow_x - drop_shadow_width / 2, dpy = drop_shadow_y - drop_shadow_height / 2;
			matrix.reset();
			matrix.postRotate(parent.item_bind.rotation, drop_shadow_width / 2, drop_shadow_height / 2);
			matrix.postTranslate(dpx, dpy);
			
			if (parent.grid || (drop_shadow_x == parent.dragging_old_x && drop_shadow_y == parent.dragging_old_y))
				canvas.drawBitmap(drop_shadow, matrix, null);
		}

		// Children are drawn after onDraw, so the shadow appears beneath them.
		super.onDraw(canvas);
	}
	
	Rect edge_bounds = new Rect();
	/**
	 * Reused for every shadow draw, so no Matrix is created per frame.
	 */
	Matrix matrix = new Matrix();
}
