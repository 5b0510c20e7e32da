/*
 * Represents one entry placed on a Layout: either an icon with a caption built from a path,
 * action, activity or file, or an app widget view hosted by widget id. Touch input arrives through
 * the static listeners, which find the item through the view tag and run GeneralDown, GeneralUp
 * and ActionCancel. A press held for the long-click timer binds the item to the layout for
 * dragging and shows its popup. Update marks the item dirty, CalculateLayout turns position, size
 * and rotation into the locations array, and Layout applies it to the views. Copies made by the
 * copy constructor share data with the source but build their own views, and several sections
 * synchronize on the item itself.
 */
package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Item {
	ImageViewExtended image;
	TextView text_name;
	boolean save_me = false;
	/**
	 * True for copies; replicas never react to touch and skip the long-click path in every
	 * listener.
	 */
	boolean replica = false;
	Layout parent;
	/**
	 * The item this one was copied from; CreateWidgetView builds a widget view for a copy only
	 * when replica is true.
	 */
	Item replicated = null;
	/**
	 * Set at the end of the drag expand animation and cleared at the start of the shrink one;
	 * Layout enlarges the image while it is set.
	 */
	boolean expanded = false;
	
	private Timer long_click_timer;
	private TimerTask long_click_timer_task;
	
	/**
	 * Indices 0 to 3 hold left, top, right and bottom of the image or widget view, and indices 4
	 * to 7 hold the caption bounds, all filled by CalculateLayout.
	 */
	int[] locations = new int[12];
	
	/**
	 * Half the diagonal of the view bounds, recomputed in CalculateLayout.
	 */
	double radius = 0.0;
	
	/**
	 * Dirty flag: Update(false) sets it, and CalculateLayout recomputes locations and clears it;
	 * Measure does nothing while it is false.
	 */
	boolean need_update = true;
	
	/**
	 * The ViewGroup that currently holds this item's views; AddTo sets it and RemoveFrom clears
	 * it.
	 */
	ViewGroup view_parent = null;
	
	boolean text_shadow = true;
	boolean text_truncate = true;
	boolean text_show = true;
	boolean text_rotate = true;
	int expand_size = 10;
	
	static final float DEFAULT_ROTATION = 0.0F;
	float rotation = DEFAULT_ROTATION;

	
	ActivityInfo activity = null;
	AppWidgetProviderInfo widget_info = null;
	WidgetHostView widget_view = null;
	View widget_error_view = null;
	View w_view = null;
	/**
	 * Widget touches come through this callback rather than a listener, so the item is taken from
	 * the host view's parent field; error views and replicas are handled elsewhere or ignored.
	 */
	static final Callable intercept_widget_touch_callback = new Callable() {
		@Override
		public void Call(final WidgetHostView widget_view, MotionEvent event) {
			int action = 	event.getAction();
			final Item item = widget_view.parent;
			if (!item.replica) {
				if (item.widget_view != null) {
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						item.GeneralDown(widget_view,event);
						break;
					case MotionEvent.ACTION_UP:
						// ACTION_UP falls through into the cancel case on purpose: GeneralUp still
						// sees the pending long-click task, and only then does ActionCancel clear
						// the press state.
						item.GeneralUp();
					case MotionEvent.ACTION_CANCEL:
						item.ActionCancel();
						break;
					}
				}
			}
		}
	};
	/**
	 * Touch handler for the icon image; it tints the icon while pressed and removes the tint on
	 * lift or cancel.
	 */
	private static final View.OnTouchListener image_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = 	event.getAction(); 
			final ImageViewExtended image = (ImageViewExtended)v;
			final Item item = (Item)image.getTag();
			boolean ret = true;
			if (!item.replica && item.widget_view == null) {
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					image.SetSafeColorFilter(COLOR_FILTER_PRESSED);
					item.GeneralDown(image,event);
					break;
				case MotionEvent.ACTION_UP:
					item.GeneralUp();
				case MotionEvent.ACTION_CANCEL:
					item.ActionCancel();
					image.ClearSafeColorFilter();
					break;
				}
			}
			else ret = false;
			return ret;
		}
	};
	/**
	 * Same flow as the image listener, used for the placeholder view shown when a widget view
	 * could not be created.
	 */
	private static final View.OnTouchListener widget_error_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = 	event.getAction(); 
			final Item item = (Item)v.getTag();
			boolean ret = true;
			if (!item.replica && item.widget_view == null) {
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					item.GeneralDown(item.widget_error_view,event);
					break;
				case MotionEvent.ACTION_UP:
					item.GeneralUp();
				case MotionEvent.ACTION_CANCEL:
					item.ActionCancel();
					break;
				}
			}
			else ret = false;
			return ret;
		}
	};
	/**
	 * Runs when the long-click timer fires. Comparing the task with the item's current task drops
	 * stale firings: a lift or cancel sets that field to null, and a newer press replaces it.
	 */
	private static final Callable long_click_listener = new Callable() {
		@Override
		public void Call(final Item item, final View view, final TimerTask tt) {
			final Layout layout = item.parent;
			if (!item.replica && !layout.locked && item.long_click_timer_task == tt) {
				Utilities.RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A widget that has been receiving the gesture is sent a synthetic cancel
						// copied from its last event, and intercept is set so further touches stop
						// reaching the widget while the item is bound.
						if (view instanceof WidgetHostView) {
							final WidgetHostView whv = (WidgetHostView)view;
							{
								final MotionEvent event = MotionEvent.obtainNoHistory(whv.last_event);
								event.setAction(MotionEvent.ACTION_CANCEL);
								whv.intercept = true;
								whv.dispatchTouchEvent(event);
								event.recycle();
							}
						}
						item.ActionCancel();
						Utilities.vibrator.vibrate(20);
						item.PrepareDropShadow();
						// Whether the item moves as soon as the finger passes the touch slop comes
						// from the general_direct_move preference; GeneralUp resets it to false.
						layout.move_on_slop = Utilities.ReadPreference(Boolean.class,"general_direct_move").booleanValue();
						layout.BindItem(item);
						layout.DismissPopup();
						layout.ShowPopup();
						layout.invalidate();
					}
				});
			}
		}
	};
	/**
	 * File watchers for a custom icon file and for its directory, both using inotify_call; copies
	 * share the same instances.
	 */
	private INotify inotify = null;
	private INotify inotify_dir = null;
	private Callable inotify_call = null;
	
	/**
	 * The resolved icon; Update uses it first and falls back to the activity icon or the default
	 * icon when it is null.
	 */
	private Drawable icon_normal = null;
	int shadow_offset_x;
	int shadow_offset_y;
	int shadow_color;
	int name_color;
	/**
	 * Guide lines through the item's middle; their callbacks rebuild them from the current
	 * position.
	 */
	final Line ims_line_vert = new Line();
	final Line ims_line_horz = new Line();
	
	/**
	 * Desired index in the parent's child order; negative means no preference, and ZComparator
	 * sorts such items last.
	 */
	int z_position = -1;
	
	boolean recalc_x;
	boolean recalc_y;
	
	/**
	 * Portrait coordinates are always kept. Landscape ones are optional and are used only when the
	 * layout keeps separate coordinates; see SetX and SetY for the mapping.
	 */
	int x_portrait;
	int y_portrait;
	Integer x_landscape;
	Integer y_landscape;
	int width;
	int height;
	/**
	 * Size before the item entered the quick bar, or -1 when the item is not attached there.
	 */
	int width_saved;
	int height_saved;
	boolean pressed;
	boolean quick_bar;
	int quick_slot;
	
	String name;
	/**
	 * The stored name source; it may be a plain label or an "./!" or "./#" reference that
	 * ResolveName turns into name.
	 */
	String name_s;
	String icon_path;
	String icon_path_s;
	int text_height;
	
	/**
	 * Guards CreateWidgetView against being entered again while it builds a view.
	 */
	boolean creating_widget_view = false;
	/**
	 * Zero selects the icon-and-caption branches throughout; any other value selects the widget
	 * view branches.
	 */
	int widget_id = 0;
	
	String path;
	String path_s;
	String type;
	
	private TextPaint paint;
	
	private static int PRESS_COLOR_MULTIPLY = -4934476;
	/**
	 * Applied to the icon on touch down and removed on lift or cancel.
	 */
	public static LightingColorFilter COLOR_FILTER_PRESSED = new LightingColorFilter(PRESS_COLOR_MULTIPLY, 0);
	static final int DEFAULT_QUICK_SLOT = -1;
	static final int DEFAULT_NAME_COLOR = -789517;
	static final int DEFAULT_NAME_SHADOW_COLOR = -14540254;
	static final boolean DEFAULT_NAME_SHADOW = true;
	static final boolean DEFAULT_NAME_TRUNCATE = true;
	static final boolean DEFAULT_NAME_SHOW = true;
	static final boolean DEFAULT_NAME_ROTATE = true;
	static final int DEFAULT_NAME_SHADOW_OFFSET_X = 2;
	static final int DEFAULT_NAME_SHADOW_OFFSET_Y = 2;
	static final int DEFAULT_HEIGHT = 0;
	static final int DEFAULT_WIDTH = 0;
	static final int DEFAULT_X = -1;
	static final int DEFAULT_Y = -1;
	static final int DEFAULT_NAME_SIZE = 10;
	static final int DEFAULT_WIDTH_SAVED = -1;
	static final int DEFAULT_HEIGHT_SAVED = -1;
	static final boolean DEFAULT_QUICK_BAR = true;
	
	static final int ITEM_TEXT_GAP = 10;
	private static final float USE_RADIUS_WIDTH_PERCENTAGE = 0.075F;
	static final float ANIMATION_DRAG_SCALE_FACTOR = 1.25F;
	static final int ANIMATION_DRAG_TIME = 150;
	
	private static final int DROP_SHADOW_GLOW_COLOR = -1;
	private static final int DROP_SHADOW_GLOW_RADIUS = 12;
	/**
	 * Extra pixels added to each shadow dimension, three times the blur radius, so 36; half of it,
	 * 18, is used as the offset on each side.
	 */
	private static final int DROP_SHADOW_MARGIN = DROP_SHADOW_GLOW_RADIUS * 3;
	Bitmap drop_shadow_bitmap = null;
	
	private static final int NAME_TRUNCATE_BORDER = 10;
	
	private static final float RADIUS_MULTIPLICATOR = 0.8F;
	
	boolean use_parent_rotation = true;
	
	/**
	 * Scales from 1.25 back to 1 around the centre over 150 ms; expanded is cleared at the start
	 * so the next layout stops adding the enlarged margins.
	 */
	static ScaleAnimation GetDragShrinkAnimation(final Item item) {
		ScaleAnimation ret = new ScaleAnimation(ANIMATION_DRAG_SCALE_FACTOR, 1, ANIMATION_DRAG_SCALE_FACTOR, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.5F);
		ret.setDuration(ANIMATION_DRAG_TIME);
		ret.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				item.expanded = false;
				item.parent.requestLayout();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		return ret;
	}
	
	/**
	 * Scales from 1 to 1.25 around the centre; expanded is set only at the end, so the layout
	 * switches to the enlarged bounds once the animation reaches its final scale.
	 */
	static ScaleAnimation GetDragExpandAnimation(final Item item) {
		ScaleAnimation ret = new ScaleAnimation(1, ANIMATION_DRAG_SCALE_FACTOR, 1, ANIMATION_DRAG_SCALE_FACTOR, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,0.5F);
		ret.setDuration(ANIMATION_DRAG_TIME);
		ret.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				item.expanded = true;
				item.parent.requestLayout();
			}
		});
		return ret;
	}
	
	/**
	 * Copies all state from copy but builds new views through Init, so the source and the copy
	 * never share an ImageView or TextView.
	 */
	Item(Item copy,boolean use_parent_rotation,boolean replica) {
		Utilities.CLog("creating ["+this+"]",3);
		
		this.save_me = copy.save_me;
		this.replica = replica;
		this.replicated = copy;
		this.use_parent_rotation = use_parent_rotation;
		this.parent = copy.parent;
		this.radius = copy.radius;
		this.text_shadow = copy.text_shadow;
		this.text_truncate = copy.text_truncate;
		this.text_show = copy.text_show;
		this.text_rotate = copy.text_rotate;
		this.expand_size = copy.expand_size;
		this.recalc_x = copy.recalc_x;
		this.recalc_y = copy.recalc_y;
		this.x_portrait = copy.x_portrait;
		this.y_portrait = copy.y_portrait;
		this.x_landscape = copy.x_landscape;
		this.y_landscape = copy.y_landscape;
		this.width = copy.width;
		this.height = copy.height;
		this.rotation = copy.rotation;
		this.width_saved = copy.width_saved;
		this.height_saved = copy.height_saved;
		this.pressed = copy.pressed;
		// Copies always start outside the quick bar, whatever the source's setting.
		this.quick_bar = false;
		this.quick_slot = copy.quick_slot;
		this.name = copy.name;
		this.name_s = copy.name_s;
		this.inotify = copy.inotify;
		this.inotify_dir = copy.inotify_dir;
		this.inotify_call = copy.inotify_call;
		this.icon_normal = copy.icon_normal;
		this.icon_path = copy.icon_path;
		this.icon_path_s = copy.icon_path_s;
		this.shadow_offset_x = copy.shadow_offset_x;
		this.shadow_offset_y = copy.shadow_offset_y;
		this.shadow_color = copy.shadow_color;
		this.name_color = copy.name_color;
		this.activity = copy.activity;
		this.text_height = copy.text_height;
		// Widget info and id are carried over only for replicas; other copies keep widget_id at 0
		// and so use the icon branches.
		if (this.replica) {
			this.widget_info = copy.widget_info;
			this.widget_id = copy.widget_id;
		}
		this.path = copy.path;
		this.path_s = copy.path_s;
		this.type = copy.type;
		this.z_position = copy.z_position;
		// The paint is copied into a new TextPaint so changes to one item's paint do not reach the
		// other.
		this.paint = new TextPaint(copy.paint);
		// Init must run before ResolveApplication, since that may post CreateWidgetView, which
		// needs the views and touch handling in place.
		Init();
		ResolveApplication();
	}
	
	Item(final Layout l) {
		this.parent = l;
		this.paint = new TextPaint();
		this.paint.setAntiAlias(true);
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.save_me = false;
		this.radius = 0;
		this.recalc_x = false;
		this.recalc_y = false;
		this.x_portrait = DEFAULT_X;
		this.y_portrait = DEFAULT_Y;
		this.x_landscape = null;
		this.y_landscape = null;
		// path is still null here, so IsWidget is false and the layout's default item size is
		// used.
		this.width = GetDefaultWidth();
		this.height = GetDefaultHeight();
		this.rotation = DEFAULT_ROTATION;
		this.width_saved = DEFAULT_WIDTH_SAVED;
		this.height_saved = DEFAULT_HEIGHT_SAVED;
		this.pressed = false;
		this.quick_bar = false;
		this.quick_slot = DEFAULT_QUICK_SLOT;
		this.icon_path = this.icon_path_s = null;
		this.path = this.path_s = null;
		this.type = null;
		// Caption styling starts from the layout's item name settings.
		this.text_height = parent.item_name_size;
		this.shadow_offset_x = parent.item_name_shadow_offset_x;
		this.shadow_offset_y = parent.item_name_shadow_offset_y;
		this.shadow_color = parent.item_name_shadow_color;
		this.name_color = parent.item_name_color;
		this.text_truncate = parent.item_name_truncate;
		this.text_show = parent.item_name_show;
		this.text_rotate = parent.item_name_rotate;
		this.text_shadow = parent.item_name_shadow;
		Init();
	}
	
	/**
	 * Makes a replica that keeps the source's use_parent_rotation setting.
	 */
	Item(Item copy) {
		this(true,copy);
	}
	
	Item(boolean replica,Item copy) {
		this(copy,copy.use_parent_rotation,replica);
	}
	
	/**
	 * Makes a replica with an explicit use_parent_rotation.
	 */
	Item(Item copy,boolean use_parent_rotation) {
		this(copy,use_parent_rotation,true);
	}
	
	/**
	 * Shared by every constructor: wires the guide-line callbacks, resets the long-click state and
	 * creates fresh views.
	 */
	void Init() {
		ims_line_vert.callback = new Callable() {
			@Override
			public void Call(Line line) {
				UpdateIMSLineVert();
			}
		};
		ims_line_horz.callback = new Callable() {
			@Override
			public void Call(Line line) {
				UpdateIMSLineHorz();
			}
		};
		this.long_click_timer = null;
		this.long_click_timer_task = null;
		this.image = new ImageViewExtended(Utilities.context);
		this.image.setScaleType(ImageView.ScaleType.FIT_XY);
		this.image.setOnTouchListener(image_touch_listener);
		// The static touch listeners recover the item from this tag, so every view that takes
		// touches must carry it.
		this.image.setTag(this);
		this.text_name = new TextView(Utilities.context);
		this.text_name.setSingleLine();
		this.text_name.setTag(this);
	}
	
	/**
	 * If the item is already bound to the layout, a press starts dragging at once; otherwise it
	 * arms the long-click timer.
	 */
	private void GeneralDown(final View view,MotionEvent event) {
		pressed = true;
		if (parent.item_bind == this) {
			final int x = (int)event.getX(); 
			final int y = (int)event.getY(); 
			// The drag start point is made absolute by adding the group offset and the view's
			// layout position to the touch point within the view.
			parent.StartDragging(view_parent.getLeft() + locations[0] + x,view_parent.getTop() +  locations[1] + y,x,y);
			parent.DismissPopup();
		}
		else {
			try {
				// The long press fires after 400 ms. The new task is stored first so
				// long_click_listener can compare it. The timer is made at the first press.
				if (long_click_timer == null) long_click_timer = new Timer();
				long_click_timer.schedule(long_click_timer_task = new TimerTask() {
					@Override
					public void run() {
						// Checked on the UI thread, so a lift that came first has ended the press.
						final TimerTask t = this;
						Utilities.RunOnUiThread(new Runnable() { @Override
							public void run() {
								long_click_listener.Call(Item.this,view,t);
							}});
					}
				}, 400L);
			}
			catch (Exception e) { }
		}
	}
	
	/**
	 * Outcome of a lift: a null task means the long press already fired or the press was
	 * cancelled, so a bound item shows its popup again. A pending task with nothing bound is a tap
	 * and runs Click, and with another item bound it unbinds that item.
	 */
	private void GeneralUp() {
		if (long_click_timer_task == null) {
			if (parent.item_bind == this) {
				parent.ShowPopup();
			}
		}
		else if (parent.item_bind == null) Click();
		else parent.UnbindDismiss();
		// Direct move lasts only for the gesture that set it.
		parent.move_on_slop = false;
	}
	
	/**
	 * Clearing the task makes any long-click firing still queued for this press fail its identity
	 * check.
	 */
	private void ActionCancel() {
		pressed = false;
		long_click_timer_task = null;
	}
	
	/**
	 * Example for the first case: slot 40 by 60 and saved size 100 by 50 give width 100 * 60 / 50
	 * = 120 and height 60. With a slot of 60 by 40, the same saved size gives width 60 and height
	 * 50 * 60 / 100 = 30.
	 */
	void RecalculateAttach() {
		if (quick_bar) {
			// fit into the quick bar slot, keeping the aspect ratio
			if (parent.quick_item_pixel_width < parent.quick_item_pixel_height) {
				width = width_saved * parent.quick_item_pixel_height / height_saved;
				height = parent.quick_item_pixel_height;
			}
			else {
				width = parent.quick_item_pixel_width;
				height = height_saved * parent.quick_item_pixel_width / width_saved;
			}
		}
	}
	
	/**
	 * Stores the free size once, while width_saved and height_saved are still -1, so
	 * RecalculateAttach can scale from it and Detach can restore it.
	 */
	void Attach() {
		quick_bar = true;
		if (width_saved < 0) width_saved = width;
		else Utilities.CLog("IMPORTANT width_saved is not < 0!");
		if (height_saved < 0) height_saved = height;
		else Utilities.CLog("IMPORTANT height_saved is not < 0!");
		RecalculateAttach();
	}
	
	/**
	 * Restores the saved size when one exists, resets the saved values to -1 so the next Attach
	 * stores afresh, and marks the layout dirty.
	 */
	void Detach() {
		quick_bar = false;
		if (width_saved > -1) {
			width = width_saved;
		}
		if (height_saved > -1) {
			height = height_saved;
		}
		width_saved = DEFAULT_WIDTH_SAVED;
		height_saved = DEFAULT_HEIGHT_SAVED;
		Update();
	}
	
	void AnimateStartDrag() {
		if (w_view != null) {
			
		}
		
	}
	
	void AnimateStopDrag() {
		if (w_view != null) {
			
		}
	}
	
	/**
	 * Removes the two launch flags that LaunchWithType reads and stores for this file type and
	 * URI.
	 */
	void RemovePreferenceEntries() {
		final Uri uri = Uri.fromFile(GetFile());
		final String uri_string = uri.toString();
		final String key = "layout_item_type_" + type + "_" + uri_string;
		final String key_as_root = key + "_as_root";
		final String key_immediately = key + "_immediately";
		Utilities.RemovePreference(key_as_root);
		Utilities.RemovePreference(key_immediately);
	}
	
	/**
	 * Items with a widget id do nothing on tap; all others run their path through Utilities.Exec.
	 */
	void Click() {
		long_click_timer_task = null;
		if (widget_id == 0) {
			Utilities.Exec(parent,this.path,this);
		}
	}
	
	/**
	 * Releases the widget id only when a widget view exists, then removes the item from the quick
	 * bar.
	 */
	void OnDelete() {
		if (IsWidget() && widget_view != null) {
			Utilities.DeleteWidgetId(widget_view.getAppWidgetId());
			widget_id = 0;
		}
		parent.quickbar.Detach(this);
	}
	
	/**
	 * Stops both file watchers and the long-click timer; Timer.cancel also ends the timer's
	 * thread, so a later press creates a new Timer.
	 */
	void Unload() {
		if (inotify != null) {
			inotify.Stop(inotify_call);
			inotify = null;
		}
		if (inotify_dir != null) {
			inotify_dir.Stop(inotify_call);
			inotify_dir = null;
		}
		inotify_call = null;
		if (long_click_timer != null) {
			long_click_timer.cancel();
			long_click_timer = null;
		}
	}
	
	void NotifyBound() { }
	
	/**
	 * Lets the widget receive touches again, marks the item to be saved and frees the drag shadow
	 * built by the long press.
	 */
	void NotifyUnbound() { 
		if (widget_view != null) widget_view.intercept = false;
		save_me = true;
		FreeDropShadow();
	}
	
	/**
	 * Opens the item's file in the given activity with a VIEW intent carrying its mimetype. The
	 * run-as-root and immediately flags are read from preferences keyed by type and file URI.
	 */
	void LaunchWithType(final String package_name,final String activity_name, final String mimetype) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		final Uri uri = Uri.fromFile(GetFile());
		final String uri_string = uri.toString();
		final String key = "layout_item_type_" + type + "_" + uri_string;
		final String key_as_root = key + "_as_root";
		final String key_immediately = key + "_immediately";
		intent.setDataAndType(uri, mimetype);
		intent.setClassName(package_name, activity_name);
		intent.putExtra("SHELLEXEC_EXTRA_FROM_HYBRIDLAUNCHER", true);
		intent.putExtra("SHELLEXEC_EXTRA_AS_ROOT", Utilities.ReadPreference(Boolean.class,key_as_root));
		intent.putExtra("SHELLEXEC_EXTRA_IMMEDIATELY", Utilities.ReadPreference(Boolean.class,key_immediately));
		// The result callback stores any flags sent back in the result extras, and returns true
		// only when the package name starts with the prefix tested in the code.
		final boolean success = parent.parent.StartActivityForResult(intent, HybridLauncher.GetNextRequestNumber(), new Callable() {
			@Override
			public boolean Call(int result_code, Intent data) {
				boolean ret = false;
				if (data == null) ret = package_name.startsWith("de.lanleza.hybridlauncher");
				else {
					final Bundle extras = data.getExtras();
					if (extras != null) {
						if (extras.getBoolean("SHELLEXEC_EXTRA_FROM_HYBRIDLAUNCHER",false)) {
							Utilities.SavePreference(key_as_root,extras.getBoolean("SHELLEXEC_EXTRA_AS_ROOT",false));
							Utilities.SavePreference(key_immediately,extras.getBoolean("SHELLEXEC_EXTRA_IMMEDIATELY",false));
						}
					}
					ret = package_name.startsWith("de.lanleza.hybridlauncher"); 
				}
				return ret;
			}
		});
		// A false result from StartActivityForResult means the activity could not be started.
		if (!success) {
			Utilities.Toast(R.string.dialog_no_such_activity);
		}
	}

	/**
	 * Stores the chosen package and activity as the default app for this extension, together with
	 * its mimetype, and makes the extension the item's type.
	 */
	void AssignType(final String package_name,final String activity_name,final String extension, final String mimetype) {
		this.type = extension;
		Utilities.SavePreference("layout_item_type_" + this.type,Utilities.AppPath(package_name, activity_name));
		Utilities.SavePreference("layout_item_mime_" + this.type,mimetype);
	}
	
	/**
	 * Returns false only when GetSuitableApps gives null; otherwise a chooser dialog is shown, and
	 * picking a row launches it and, when the checkbox is ticked, first stores it as the default.
	 */
	boolean DialogOpenWith(final Uri uri,final String mimetype,final String extension) {
		boolean ret = false;
		final List<ResolveInfo> resolved_activities = Utilities.GetSuitableApps(uri, mimetype);
		if (resolved_activities != null) {
			final Dialog dialog_open_with = new Dialog(Utilities.context);
			dialog_open_with.setTitle(R.string.dialog_open_with_title);
			final View v = Utilities.InflateLayout(R.layout.dialog_choose_app);
			final CheckBox as_default = (CheckBox)v.findViewById(R.id.as_default);
			as_default.setChecked(false);
			final ListView list_other = (ListView)v.findViewById(R.id.list);
			final ApplicationAdapter adapter = new ApplicationAdapter(R.layout.dialog_choose_app_list_row);
			adapter.UpdateList(resolved_activities, null);
			list_other.setFastScrollEnabled(true);
			list_other.setAdapter(adapter);
			list_other.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> p,View view, int position, long id) {
					final ResolveInfo data = resolved_activities.get(position);
					if (as_default.isChecked()) {
						AssignType(data.activityInfo.packageName,data.activityInfo.name,extension,mimetype);
					}
					LaunchWithType(data.activityInfo.packageName,data.activityInfo.name,mimetype);
					dialog_open_with.dismiss();
				}
			});
			dialog_open_with.setContentView(v);
			dialog_open_with.show();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Two steps: the user first picks a mimetype for the file's extension, then an app that
	 * handles that mimetype; a toast appears when no app list is found.
	 */
	void OpenWith() {
		final Uri uri = Uri.fromFile(GetFile());
		final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		Utilities.MimetypeDialog(Utilities.context, R.string.dialog_open_as_title,extension,new Callable() {
			@Override
			public void Call(String mimetype) {
				if (!DialogOpenWith(uri,mimetype,extension)) {
					Utilities.Toast(R.string.dialog_no_app);
				}
			}
		});
	}
	
	/**
	 * Example: an item of 80 by 60 centred at (200, 150) is placed at (160, 120).
	 */
	void SetMiddle(int _x,int _y) {
		SetPosition(_x - width / 2,_y - height / 2);
	}
	
	void SetPosition(int _x,int _y) {
		SetX(_x);
		SetY(_y);
		Update();
	}
	
	int GetMiddleX() {
		return GetX() + width / 2;
	}
	
	int GetMiddleY() {
		return GetY() + height / 2;
	}
	
	int GetDefaultWidth() {
		return IsWidget() && widget_info != null ? Utilities.GetWidgetInfoWidth(this.parent,this.widget_info) : parent.item_width;
	}
	
	int GetDefaultHeight() {
		return IsWidget() && widget_info != null ? Utilities.GetWidgetInfoHeight(this.parent,this.widget_info) : parent.item_height;
	}

	/**
	 * The horizontal guide line runs through the item's middle across the whole layout, shifted by
	 * the group's converted origin when the group is a DragListener.
	 */
	void UpdateIMSLineHorz() {
		final DragListener view_parent = this.view_parent instanceof DragListener ? (DragListener)this.view_parent : null;
		float y = GetMiddleY();
		if (view_parent != null) {
			y -= view_parent.ConvertY(0);
		}
		ims_line_horz.Set(0,y,parent.width,y);
	}
	
	void UpdateIMSLineVert() {
		final DragListener view_parent = this.view_parent instanceof DragListener ? (DragListener)this.view_parent : null;
		float x = GetMiddleX();
		if (view_parent != null) {
			x -= view_parent.ConvertX(0);
		}
		ims_line_vert.Set(x,0,x,parent.height);
	}
	
	/**
	 * With swap set, x is stored in the landscape slot when coordinates are separate, or in
	 * y_portrait otherwise, which is where GetX reads it back.
	 */
	void SetX(int x) {
		if (parent.swap) {
			if (parent.separate_coordinates) {
				x_landscape = x;
			}
			else y_portrait = x;
		}
		else x_portrait = x;
	}
	
	/**
	 * With swap set and outside the quick bar, y is stored as -(height + y), the inverse of GetY.
	 * Example: height 100 and y 50 store -150, and GetY returns -(100 - 150) = 50.
	 */
	void SetY(int y) {
		if (parent.swap) {
			int save = y;
			if (!quick_bar) {
				save = -(GetHeight() + y);
			}
			if (parent.separate_coordinates) {
				y_landscape = save;
			}
			else x_portrait = save;
		}
		else y_portrait = y;
	}
	
	/**
	 * Seeds the portrait coordinates from the landscape ones, using the same swapped pairing that
	 * SetX and SetY use.
	 */
	void CreatePortraitCoordinates() {
		if (parent.swap) {
			if (y_landscape != null) x_portrait = y_landscape;
			if (x_landscape != null) y_portrait = x_landscape;
		}
	}
	
	int GetX() {
		return parent.swap ? (parent.separate_coordinates && x_landscape != null ? x_landscape : y_portrait) : x_portrait;
	}
	
	/**
	 * Outside swap mode this is y_portrait. In swap mode the stored value comes from the landscape
	 * slot or x_portrait, and outside the quick bar it is mapped by -(height + value).
	 */
	int GetY() {
		int ret = y_portrait;
		if (parent.swap) {
			if (parent.separate_coordinates && y_landscape != null) {
				ret = y_landscape;
			}
			else ret = x_portrait;
			if (!quick_bar) {
				ret = -(GetHeight() + ret);
			}
		}
		else ret = y_portrait;
		return ret;
	}
	
	int GetWidth() { 
		return width; 
	}
	
	int GetHeight() { 
		return height; 
	}
	
	int GetLeft() { 
		return GetX(); 
	}
	
	int GetRight() { 
		return GetX() + width; 
	}
	
	int GetTop() { 
		return GetY(); 
	}
	
	int GetBottom() { 
		return GetY() + height; 
	}
	
	boolean LoadIcon() {
		return CreateIconNormal();
	}
	
	/**
	 * Always returns true. With no custom icon, the icon comes from the file, the action map or
	 * the default activity icon, and may stay null for other paths; a custom icon that is not
	 * virtual is loaded and watched by INotifyIcon.
	 */
	boolean CreateIconNormal() {
		icon_normal = null;
		if (icon_path == null || Utilities.IsEmpty(icon_path)) {
			if (path != null) {
				final File file = GetFile();
				if (file.exists()) {
					icon_normal = DecideDefaultFileIcon(file);
				}
				else if (path.startsWith("./!")) {
					// Splits the action string on slashes preceded by an even number of
					// backslashes, including none, so an escaped slash stays inside its part; the
					// first part picks the action.
					String[] params = path.substring("./!".length()).split("(?<!\\\\)(?:\\\\\\\\)*(\\/)");
					if (Utilities.ACTION_MAP.containsKey(params[0])) {
						icon_normal = Utilities.ACTION_MAP.get(params[0]).GetIcon(params);
					}
				}
			}
			else icon_normal = Utilities.default_activity_icon;
		}
		// custom icon:
		else if (Utilities.IsVirtualApp(icon_path)) {
			if (icon_path.startsWith("./!")) {
				String[] params = icon_path.substring("./!".length()).split("(?<!\\\\)(?:\\\\\\\\)*(\\/)");
				if (Utilities.ACTION_MAP.containsKey(params[0])) {
					icon_normal = Utilities.ACTION_MAP.get(params[0]).GetIcon(params);
				}
			}
		}
		else INotifyIcon();
		
		return true;
	}
	
	/**
	 * Builds the glow shown while dragging. A widget's drawing cache is taken on the calling
	 * thread, and the glow is drawn on a background thread under the item lock, which
	 * GetDropShadow and FreeDropShadow also hold.
	 */
	void PrepareDropShadow() {
		Bitmap tmp;
		synchronized (this) {
			// A shadow that already exists is reused, so repeated long presses do not rebuild it.
			if (drop_shadow_bitmap != null) return;
			tmp = null;
		}
		if( widget_id != 0 && w_view != null) {
			w_view.setDrawingCacheEnabled(true);
			tmp = w_view.getDrawingCache();
		}
		final Bitmap bitmap = tmp;
		new Thread() {
			@Override
   		 	public void run() {
	    		synchronized (Item.this) {
	    			boolean drawing_cache_enabled = w_view == null ? false : w_view.isDrawingCacheEnabled();
					Bitmap original;
					// Icon items expect the image drawable to be a BitmapDrawable.
					if (widget_id == 0) {
						original = ((BitmapDrawable)image.getDrawable()).getBitmap();
					}
					else {
						if (w_view != null) {
							original = Bitmap.createBitmap(bitmap);
						}
						else return;
					}
					final Bitmap extra = original.extractAlpha();
					// The shadow bitmap is 36 pixels wider and taller than the source, and the
					// alpha mask is drawn 18 pixels in so the outer blur fits. For example, a 96
					// by 96 icon gives a 132 by 132 bitmap.
					drop_shadow_bitmap = Bitmap.createBitmap(
							original .getWidth() + DROP_SHADOW_MARGIN,
							original.getHeight() + DROP_SHADOW_MARGIN,
							Bitmap.Config.ARGB_8888);
					Canvas tmpCanvas = new Canvas(drop_shadow_bitmap);
					Paint ptBlur = new Paint();
					ptBlur.setColor(DROP_SHADOW_GLOW_COLOR);
					ptBlur.setMaskFilter(new BlurMaskFilter(DROP_SHADOW_GLOW_RADIUS,BlurMaskFilter.Blur.OUTER));
					tmpCanvas.drawBitmap(extra,DROP_SHADOW_MARGIN/2,DROP_SHADOW_MARGIN/2,ptBlur);
					// The widget's drawing-cache setting is put back to what it was before the
					// shadow was built.
					if (w_view != null) {
						w_view.setDrawingCacheEnabled(drawing_cache_enabled);
					}
					extra.recycle();
	    		}
    		}
	    }.start();
	}
	
	/**
	 * Recycles and drops the shadow under the same lock as the builder thread.
	 */
	void FreeDropShadow() {
		synchronized (this) {
			if (drop_shadow_bitmap != null) {
				drop_shadow_bitmap.recycle();
				drop_shadow_bitmap = null;
			}
		}
	}
	
	Bitmap GetDropShadow() {
		synchronized (this) {
			return drop_shadow_bitmap;
		}
	}
	
	/**
	 * Only file-like paths get file icons: a missing path or a regular file gets its file type
	 * icon and a directory gets the folder icon; anything else gets the default activity icon.
	 */
	Drawable DecideDefaultFileIcon(final File file) {
		if (SeemsFile()) {
			if (!file.exists()) {
				return LoadFileTypeIcon();
			}
			else if (file.isFile()) {
				return LoadFileTypeIcon();
			}
			else if (file.isDirectory()) {
				return Utilities.folder;
			}
		}
		return Utilities.default_activity_icon;
	}

	/**
	 * Returns null when the file cannot be decoded as a drawable; otherwise a thumbnail is made of
	 * it.
	 */
	Drawable LoadIconFromPath(final String ipath) {
		Drawable ret = Drawable.createFromPath(ipath);
		if (ret != null) {
			ret = Utilities.CreateIconThumbnail(ret);
		}
		return ret;
	}
	
	Rect GetOnScreenRect() {
		final int xsub = parent.workspace.getScrollX() + parent.origin_x;
		final int ysub = parent.workspace.getScrollY() + parent.origin_y;
		return new Rect(locations[1] - ysub,locations[0] - xsub,locations[3] - ysub,locations[2] - xsub);
	}
	
	/**
	 * An empty string counts as no icon. Nothing happens unless the value really changes: null to
	 * null or "a" to "a" is a no-op, while "a" to null stops the watchers and reloads the default
	 * icon.
	 */
	void SetIcon(String new_icon) {
		if (new_icon != null && Utilities.IsEmpty(new_icon)) {
			new_icon = null;
		}
		if ((icon_path != null || new_icon != null) && (icon_path == null || !icon_path.equals(new_icon))) {
			StopInotify();
			icon_path_s = new_icon;
			icon_path = new_icon;
			INotifyIcon();
			LoadIcon();
			Invalidate();
		}
	}
	
	void StopInotify() {
		StopInotify(true);
	}
	
	/**
	 * Passing false keeps the directory watcher, so INotifyIcon can reuse it when the watched
	 * directory stays the same.
	 */
	void StopInotify(boolean over_dir) {
		if (inotify != null) {
			inotify.Stop(inotify_call);
			inotify = null;
		}
		if (over_dir && inotify_dir != null) {
			inotify_dir.Stop(inotify_call);
			inotify_dir = null;
		}
	}
	
	/**
	 * Loads a custom icon file, or the file default when it is missing or fails to decode, and
	 * then watches for changes so the icon reloads.
	 */
	void INotifyIcon() {
		if (icon_path != null && !Utilities.IsEmpty(icon_path) && !Utilities.IsVirtualApp(icon_path)) {
			final File file = Utilities.GetFile(parent.path,icon_path);
			if (file.exists()) {
				final Drawable icon = LoadIconFromPath(Utilities.UniquePath(file));
				if (icon != null) {
					icon_normal = icon;
				}
				else icon_normal = DecideDefaultFileIcon(file);
			}
			else {
				icon_normal = DecideDefaultFileIcon(file);
			}
			Invalidate();
			String parent_file = null;
			if (file != null && file.exists()) {
				parent_file = file.getParent();
			}
			// walk up to the nearest existing ancestor
			File f = file;
			while (f != null && !f.exists()) {
				parent_file = f.getParent();
				f = f.getParentFile();
			}
			// Example: icon /a/b/c.png with only /a existing ends with f = /a and parent_file =
			// "/a", so /a is watched; an existing file watches the file itself and its directory.
			final String watchpath = (f == null ? new File("/") : f).getPath();
			// The directory watcher is replaced only when there is a parent directory and it
			// differs from the one already watched.
			final boolean stop_dir = parent_file == null || (inotify_dir != null && parent_file.equals(inotify_dir.absolute_path)) ? false : true;
			StopInotify(stop_dir);
			inotify_call = new Callable() {
				@Override
				public void Call(int event_mask, String absolute_path,String path) {
					// Watch events whose mask shares bits with this constant reload the icon; this
					// runs INotifyIcon again, which also replaces the watchers.
					if ((event_mask & 0xfcc) != 0) {
						INotifyIcon();
					}
				}
			};
			inotify = INotify.GetAndStartInstance(watchpath,inotify_call);
			if (parent_file != null && stop_dir) {
				inotify_dir = INotify.GetAndStartInstance(parent_file,inotify_call);
			}
			parent.postInvalidate();
		}
	}

	
	Drawable LoadFileTypeIcon() {
		return Utilities.GetFileImage(GetFile());
	}
	
	/**
	 * Widgets take the provider package. A "./#" path takes the text up to the next slash, so
	 * "./#com.x/com.x.Main" gives "com.x", or everything after "./#" when there is no slash.
	 */
	String GetPackageName() {
		String ret = null;
		if (IsVirtualApp()) {
			if (IsWidget() && widget_info != null) {
				ret = widget_info.provider.getPackageName();
			}
			else {
				final int index = path.indexOf("/", "./#".length());
				if (index > -1) {
					ret = path.substring("./#".length(),index);
				}
				else ret = path.substring("./#".length());
			}
		}
		return ret;
	}
	
	/**
	 * The counterpart of GetPackageName: the text after the first slash following "./#", or null
	 * when there is no slash or the path is not virtual.
	 */
	String GetActivityName() {
		String ret = null;
		if (IsVirtualApp()) {
			if (IsWidget() && widget_info != null) {
				ret = widget_info.provider.getClassName();
			}
			else {
				final int index = path.indexOf("/", "./#".length());
				if (index > -1) {
					ret = path.substring(index + 1);
				}
			}
		}
		return ret;
	}
	
	/**
	 * creating_widget_view guards against reentry. Copies made with replica false never build a
	 * widget view here.
	 */
	void CreateWidgetView() {
		// Runs only when no widget view exists yet, and clears the view fields before building.
		if (!creating_widget_view && widget_view == null && IsWidget()) {
			w_view = widget_error_view = widget_view = null;
			if (replicated == null || replica) {
				creating_widget_view = true;
				Utilities.CLog("creating widget view");
				widget_info = Utilities.app_widget_manager.getAppWidgetInfo(widget_id);
				if (widget_info != null) {
					try {
						// The item is registered in the host's map under its id before createView,
						// so the host can link the new view to this item.
						Utilities.widget_host.parent_map.put(widget_id, this);
						widget_view = (WidgetHostView)Utilities.widget_host.createView(Utilities.context,widget_id, widget_info);
					} 
					catch (Exception e) {
						e.printStackTrace();
						// On an exception the views stay null and no error view is installed.
						creating_widget_view = false;
						return;
					}
				}
				// A null provider info or a failed view both lead to the error view, which still
				// takes long presses through its own listener.
				if (widget_view == null) {
					widget_error_view = WidgetHostView.GetErrorView();
					widget_error_view.setOnTouchListener(widget_error_touch_listener);
					w_view = widget_error_view;
				}
				else {
					w_view = widget_view;
				}
				creating_widget_view = false;
				Utilities.CLog("created appwidget view ["+w_view+"] from widget id ["+widget_id+"] with info: "+(widget_info == null ? "null" : widget_info.toString()));
				w_view.setTag(this);
				// Re-adding to the current group makes the new view take the old place in the
				// child order.
				ReAddToParent();
				Update();
				parent.requestLayout();
			}
		}
	}
	
	/**
	 * Removes the current widget or error view but remembers the group, so CreateWidgetView, run
	 * later on the UI thread, re-adds the new view there.
	 */
	void RecreateWidgetView() {
		if (w_view != null) {
			final ViewGroup vp = view_parent;
			if (vp != null) {
				RemoveFrom();
				view_parent = vp;
			}
			final ViewParent p = w_view.getParent();
			if (p != null && p instanceof ViewGroup) {
				((ViewGroup)p).removeView(w_view);
			}
		}
		// Clearing widget_view is what lets CreateWidgetView pass its guard.
		widget_view = null;
		Utilities.RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				CreateWidgetView();
			}
		});
	}
	
	/**
	 * Asks a widget item to rebuild its widget view; UpdateReplicaParent calls it on the item a
	 * copy was made from.
	 */
	void DetachReplica() {
		if (IsWidget()) {
			RecreateWidgetView();
		}
	}
	
	void UpdateReplicaParent() {
		if (IsWidget() && replicated != null) {
			replicated.DetachReplica();
		}
	}

	
	/**
	 * Measures the views at the exact item size while the item is dirty; the caption gets the text
	 * width from GetAvailableTextWidth and an unspecified height.
	 */
	void Measure() {
		if (need_update) {
			synchronized (this) {
				if (widget_id == 0) {
					image.measure(
							View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));
					text_name.measure(
							View.MeasureSpec.makeMeasureSpec(GetAvailableTextWidth(),View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
				}
				else {
					if (w_view != null) {
						w_view.measure(
								View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY), 
								View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));
					}
				}
			}
		}
	}
	
	void Layout() {
		if (widget_id == 0) {
			// half of the extra size added by the drag expand animation
			int expand_width = expanded ? (int)(width * 0.125F) : 0;
			int expand_height = expanded ? (int)(height * 0.125F) : 0;
			// Example: an 80 pixel wide image grows by 10 on each side to 100, which matches the
			// 1.25 drag scale.
			image.layout(locations[0] - expand_width,locations[1] - expand_height,locations[2] + expand_width,locations[3] + expand_height);
			text_name.layout(locations[4],locations[5],locations[6],locations[7]);
		}
		else {
			if (w_view != null) {
				w_view.layout(locations[0],locations[1],locations[2],locations[3]);
			}
		}
	}
	
	/**
	 * Returns the cached locations while the item is clean; otherwise it measures, recomputes
	 * bounds, radius, pivots, rotation and layout params, then clears need_update.
	 */
	@SuppressLint("NewApi") 
	int[] CalculateLayout() {
		int[] ret;
		if (!need_update) {
			ret = locations;
		}
		else {
			// one time measure
			Measure();
			// Quick bar items are centred on their slot's middle. SetPosition calls Update, which
			// sets need_update again, but the flag is cleared at the end of this method.
			if (quick_bar) {
				int[] index_middle = parent.quickbar.GetIndexMiddle(parent.quickbar.GetItemSlot(this));
				index_middle[0] -= GetWidth() / 2;
				index_middle[1] -= GetHeight() / 2;
				SetPosition(index_middle[0], index_middle[1]);
			}
			locations[0] = GetX();
			locations[1] = GetY();
			// A size of zero or less falls back to the default size for the bounds.
			locations[2] = GetX() + (width <= 0 ? GetDefaultWidth() : width);
			locations[3] = GetY() + (height <= 0 ? GetDefaultHeight() : height);
			if (widget_id == 0) {
				// The caption is centred under the icon. Example: width 80 and density 2 give a
				// text width of 80 + 10 * 2 * 2 = 120, so it extends 20 pixels past each side; its
				// top is 10 pixels below the icon.
				int truncate_extra_space = (GetAvailableTextWidth() - width) / 2;
				locations[4] = GetX() - truncate_extra_space;
				locations[5] = GetY() + height + ITEM_TEXT_GAP;
				locations[6] = GetX() + width + truncate_extra_space;
				locations[7] = GetY() + height + ITEM_TEXT_GAP + text_name.getMeasuredHeight();
			}
			{
				// Example: bounds of 100 by 60 give half sides of 50 and 30 and a radius of
				// sqrt(3400), about 58.3.
				float xd = (locations[2] - locations[0]) * 0.5F;
				float yd = (locations[3] - locations[1]) * 0.5F;
				radius = Math.sqrt(xd * xd + yd * yd);
			}
			int px = GetMiddleX();
			int py = GetMiddleY();
			if (widget_id == 0) {
				// Pivots are set to the item's middle relative to each view, so the icon and the
				// rotated caption turn about the same point.
				ViewHelper.setPivotX(image,px - locations[0]);
				ViewHelper.setPivotY(image,py - locations[1]);
				ViewHelper.setRotation(image, rotation);
				if (text_rotate) {
					ViewHelper.setPivotX(text_name,px - locations[4]);
					ViewHelper.setPivotY(text_name,py - locations[5]);
					ViewHelper.setRotation(text_name, rotation);
				}
			}
			else {
				if (w_view != null) {
					ViewHelper.setPivotX(w_view,px - locations[0]);
					ViewHelper.setPivotY(w_view,py - locations[1]);
					ViewHelper.setRotation(w_view, rotation);
				}
			}
			
			synchronized (this) {
				if (widget_id == 0) {
					image.setLayoutParams(new ViewGroup.LayoutParams(locations[2] - locations[0],locations[3] - locations[1]));
					text_name.setLayoutParams(new ViewGroup.LayoutParams(locations[6] - locations[4],locations[7] - locations[5]));
				}
				else {
					if (w_view != null) {
						w_view.setLayoutParams(new ViewGroup.LayoutParams(locations[2] - locations[0],locations[3] - locations[1]));
					}
				}
			}
			
			need_update = false;
			ret = locations;
		}
		return ret;
	}
	
	void Update() {
		Update(false);
	}
	
	void Invalidate() {
		Update(true);
	}

	/**
	 * With invalidate_only true the views are refreshed but need_update is left alone, so
	 * positions and sizes are not recomputed.
	 */
	void Update(boolean invalidate_only) {
		if (widget_id == 0) {
			if(text_truncate) text_name.setEllipsize(TextUtils.TruncateAt.END);
			else text_name.setEllipsize(null);
			// The caption is hidden when there is no name, when names are switched off, or while
			// this item is being dragged.
			if (name == null || !text_show || parent.item_bind == this && parent.is_dragging) {
				text_name.setVisibility(View.INVISIBLE);
				text_name.setText("");
			}
			else {
				text_name.setVisibility(View.VISIBLE);
				text_name.setText(name);
			}
			text_name.setGravity(Gravity.CENTER);
			text_name.setTextSize(text_height);
			text_name.setTextColor(name_color);
			if (text_shadow) {
				text_name.setShadowLayer(2.0F,shadow_offset_x,shadow_offset_y,shadow_color);
			}
			else {
				text_name.setShadowLayer(0,0,0,0);
			}
			// Icon fallback order: the resolved icon, then an activity named by a "./#" icon path,
			// or the item's activity when there is no icon path, then the default activity icon.
			Drawable icon = null;
			if (icon_normal != null) {
				icon = icon_normal;
			}
			else {
				if (icon_path != null) {
					if (icon_path.startsWith("./#")) {
						final ActivityInfo ac_info = Utilities.FindApplication(icon_path);
						if (ac_info != null) {
							icon = Utilities.RetrieveIcon(ac_info);
						}
					}
				}
				else if (activity != null) {
					icon = Utilities.RetrieveIcon(activity);
				}
			}
			if (icon == null) {
				icon = Utilities.default_activity_icon;
			}
			image.setImageDrawable(icon);
			text_name.postInvalidate();
			image.postInvalidate();
		}
		else {
			if (w_view != null) {
				w_view.postInvalidate();
			}
		}
		if (!invalidate_only) {
			need_update = true;
		}
	}

	/**
	 * Keeps the centre in place. Example: going from 80 by 80 to 100 by 100 gives halves of -10,
	 * so the item moves 10 left and 10 up; odd differences round toward zero.
	 */
	void UpdateDimensions(int new_w,int new_h) {
		final int diff_x_half = (width - new_w) / 2;
		final int diff_y_half = (height - new_h) / 2;
		width = new_w;
		height = new_h;
		SetPosition(GetX() + diff_x_half,GetY() + diff_y_half);
	}
	
	/**
	 * The item width plus ten density-scaled pixels on each side; without truncation the width is
	 * tripled so longer names fit.
	 */
	int GetAvailableTextWidth() {
		int ret = (int)(width + ITEM_TEXT_GAP * Utilities.density * 2);
		if (!text_truncate) {
			ret *= 3;
		}
		return ret;
	}
	
	/**
	 * TextView.setTextSize treats the value as scaled pixels.
	 */
	void SetTextHeight(int h) {
		text_height = h;
		text_name.setTextSize(text_height);
	}

	boolean IsFile() {
		return GetFile().exists();
	}
	
	/**
	 * Widget items are those whose path starts with "./@"; a null path is never a widget.
	 */
	boolean IsWidget() {
		return path == null ? false : path.startsWith("./@");
	}
	
	boolean IsVirtualApp() {
		return Utilities.IsVirtualApp(path);
	}
	
	boolean SeemsFile() {
		return !IsVirtualApp();
	}
	
	/**
	 * The path is resolved against the layout's path.
	 */
	File GetFile() {
	  return Utilities.GetFile(parent.path, path);	
	}
	
	void ResolvePath() {
		if (path == null) {
			path = "";
		}
	}
	
	/**
	 * Without a stored name, the name comes from the file name, the action, the activity label or
	 * the raw path. With one, only "./!" and "./#" references are resolved; otherwise name keeps
	 * its value, and only a null name takes name_s, then "".
	 */
	void ResolveName() {
		if (name_s == null) {
			final File file = GetFile();
			if (file.exists()) {
				name = file.getName();
			}
			else if (path.startsWith("./!")) {
				String n = null;
				String[] params = path.substring("./!".length()).split("(?<!\\\\)(?:\\\\\\\\)*(\\/)");
				if (Utilities.ACTION_MAP.containsKey(params[0])) {
					n = Utilities.ACTION_MAP.get(params[0]).GetName(params);
				}
				if (n != null) {
					name = n;
				}
			}
			else if (activity != null) {
				name = Utilities.RetrieveLabel(activity);
			}
			else name = path;
		}
		else {
			if (Utilities.IsVirtualApp(name_s)) {
				if (name_s.startsWith("./!")) {
					String n = null;
					String[] params = name_s.substring("./!".length()).split("(?<!\\\\)(?:\\\\\\\\)*(\\/)");
					if (Utilities.ACTION_MAP.containsKey(params[0])) {
						n = Utilities.ACTION_MAP.get(params[0]).GetName(params);
					}
					if (n != null) {
						name = n;
					}
				}
				else if (name_s.startsWith("./#")) {
					final ActivityInfo ac_info = Utilities.FindApplication(name_s);
					if (ac_info != null) {
						name = Utilities.RetrieveLabel(ac_info);
					}
				}
			}
		}
		// A reference that cannot be resolved leaves name null and so falls back to the raw
		// name_s.
		if (name == null) {
			name = name_s;
		}
		if (name == null) {
			name = "";
		}
	}
	
	/**
	 * Widgets build their view later on the UI thread; paths that are not files are looked up as
	 * applications once, when no activity is known yet.
	 */
	void ResolveApplication() {
		if (IsWidget()) {
			Utilities.RunOnUiThread(new Runnable() {
				@Override
				public void run() {
					CreateWidgetView();
				}
			});
		}
		else if (activity == null && !IsFile()) {
			activity = Utilities.FindApplication(path);
		}
	}

	/**
	 * Number of child views this item adds to a group: image and caption for icon items, one
	 * widget view, or none when the widget view is missing.
	 */
	int GetZViewCount() {
		return widget_id == 0 ? 2 : w_view != null ? 1 : 0;
	}
	
	/**
	 * Turns a position in the layout's item list into a child index by adding up the views of the
	 * earlier items, skipping null entries and quick bar items. Example: an icon and a widget
	 * before index 2 give 2 + 1 = 3.
	 */
	int GetRealIndex(int index) {
		int ret = index;
		if (parent != null && parent.items != null) {
			ret = 0;
			synchronized (parent.items) {
				for (int i = 0;i < index;i++) {
					Item item = parent.items.get(i);
					if (item != null) {
						if (!item.quick_bar) {
							ret += item.GetZViewCount();
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * A negative index appends the image and then the caption; otherwise they go into consecutive
	 * slots, image first.
	 */
	void AddTo(ViewGroup group,int real_index) {
		if (widget_id == 0) {
			if (real_index < 0) {
				group.addView(image,real_index);
				group.addView(text_name,real_index);
			}
			else {
				group.addView(image,real_index);
				group.addView(text_name,real_index + 1);
			}
		}
		else {
			if (w_view != null) {
				group.addView(w_view, real_index);
			}
		}
		view_parent = group;
	}
	
	/**
	 * Does nothing when the views are already in this group. Example with 5 children: z_position 7
	 * appends, 5 is clamped to 4, and 3 stays 3; the result is then turned into a child index. The
	 * quick bar always appends.
	 */
	void AddTo(ViewGroup group) {
		if (group != view_parent) {
			int index = z_position;
			if (group == parent.quickbar || group.getChildCount() < index) {
				index = -1;
			}
			if (index >= group.getChildCount()) {
				index = group.getChildCount() - 1;
			}
			if (index >= 0) {
				index = GetRealIndex(index);
			}
			try {
				AddTo(group,index);
			}
			catch (Exception e) {
				Utilities.CLog("OH NO!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes all of the item's views from the current group and returns that group, or null when
	 * the item was not attached.
	 */
	ViewGroup RemoveFrom() {
		ViewGroup ret = null;
		// remove
		if (view_parent == null) {
			ret = null;
		}
		else {
			try {
				view_parent.removeView(image);
				view_parent.removeView(text_name);
				if (w_view != null) {
					view_parent.removeView(w_view);
				}
			}
			catch (Exception e) { }
			ret = view_parent;
			view_parent = null;
		}
		return ret;
	}
	
	/**
	 * Removes only when group is the current parent, and returns null otherwise.
	 */
	ViewGroup RemoveFrom(ViewGroup group) {
		ViewGroup ret = null;
		if (group == view_parent) {
			ret = RemoveFrom();
		}
		return ret;
	}
	
	/**
	 * RemoveFrom must come first: it clears view_parent, without which AddTo would see the same
	 * group and do nothing.
	 */
	void ReAddToParent() {
		final ViewGroup re_parent = view_parent;
		if (view_parent != null) {
			RemoveFrom();
			AddTo(re_parent);
		}
	}
	
	/**
	 * Runs ResolveAll under the item lock, the same lock that Measure, CalculateLayout and the
	 * drop shadow code use.
	 */
	void Prepare() {
		synchronized (this) {
			ResolveAll();
		}
	}
	
	/**
	 * Order matters: the activity is cleared so it is looked up again, the path is made non-null
	 * first, the name is resolved after the application because it may use the activity label, and
	 * Update runs last to show the results.
	 */
	void ResolveAll() {
		activity = null;
		ResolvePath();
		ResolveApplication();
		ResolveName();
		LoadIcon();
		AssignTypeIfNeccessary();
		Update();
	}
	
	void AssignTypeIfNeccessary() {
		if (type == null && SeemsFile()) {
			type = GetDefaultType();
		}
	}
	
	/**
	 * Null for virtual apps; for files it is the extension of the file URI, so "/x/song.mp3" gives
	 * "mp3".
	 */
	String GetDefaultType() {
		String ret = null;
		if (SeemsFile()) {
			final Uri uri = Uri.fromFile(GetFile());
			ret = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}
		return ret;
	}	
	
	public static class ZComparator implements Comparator<Item> {

		@Override
		public int compare(Item o1, Item o2) {
			// Items with a non-negative z_position come first in ascending order and negative ones
			// after them. Example: -1 against 3 returns 1, so the -1 item sorts later; two
			// negatives are compared by their difference.
			return o1.z_position < 0 && o2.z_position >= 0 ? 1 : o1.z_position >= 0 && o2.z_position < 0 ? -1 : o1.z_position - o2.z_position;
		}
		
	}
	
}
