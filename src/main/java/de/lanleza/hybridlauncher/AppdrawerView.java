/*
 * Builds the app drawer: a search bar over either one scrolling grid or a pager of fixed-size grid
 * pages, listing launcher activities that are loaded off the UI thread after the first layout
 * pass. Create assembles the views and waits for layout, StartLoading fetches the app list, and
 * UpdateViewSearch hands the list and current query to the active adapter's filter. Icon touches
 * go through one shared static listener: a press starts a timer, a release before it fires
 * launches the app, and a timer that fires first turns the icon into a dragged item on the layout
 * and closes the drawer. SaveState and RestoreState keep the pager page across dismissals.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppdrawerView extends LinearLayout
{
	public static final int TYPE_VERTICAL_SCROLL = 0;
	public static final int TYPE_HORIZONTAL_PAGER = 1;

	/**
	 * Shared by every icon in every drawer; the handler finds its drawer and app through the
	 * DataHolder stored as the icon's tag, so getView must set that tag before a touch can arrive.
	 */
	private static final View.OnTouchListener image_touch_listener;
	private static final Callable long_click_listener;

	static
	{
		image_touch_listener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				int action = event.getAction();

				ImageViewExtended icon_view = (ImageViewExtended)view;
				DataHolder data_holder = (DataHolder)(icon_view.getTag());
				AppdrawerView appdrawer_view = data_holder.appdrawer_view;

				// Masking strips the pointer index bits before the action is compared.
				switch(action & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
					{
						icon_view.SetSafeColorFilter(Item.COLOR_FILTER_PRESSED);
						appdrawer_view.GeneralDown(icon_view, event);

						break;
					}

					case MotionEvent.ACTION_CANCEL:
					{
						appdrawer_view.ActionCancel();
						icon_view.ClearSafeColorFilter();

						break;
					}

					// A release launches only while the long-press task is still pending, so
					// ActionCancel must come after GeneralUp or the launch check would always see
					// null.
					case MotionEvent.ACTION_UP:
					{
						appdrawer_view.GeneralUp(icon_view);
						appdrawer_view.ActionCancel();
						icon_view.ClearSafeColorFilter();

						break;
					}
				}

				// Returning true for every action keeps the rest of the gesture coming to this
				// icon.
				return true;
			}
		};

		// Runs when the long-press timer fires with no release or cancel in between.
		long_click_listener = new Callable()
		{
			@Override
			public void Call(final View _view, final TimerTask task)
			{
				final ImageViewExtended view = (ImageViewExtended)_view;
				final DataHolder data_holder = (DataHolder)(view.getTag());
				final ResolveInfo data = data_holder.data;
				final AppdrawerView appdrawer_view = data_holder.appdrawer_view;
				final Layout layout = appdrawer_view.layout;

				// Runs on the UI thread, posted there by the Timer, so a release that came first has
				// already cleared the task.
				if(layout.locked == false)
				{
					// The identity check rejects a stale timer: ActionCancel only clears the field
					// and never cancels the Timer, so an older task can still fire after a newer
					// press started.
					if(appdrawer_view.long_click_timer_task == task)
					{
						Utilities.RunOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// A widget host view may already be tracking the gesture, so it is
								// sent a synthetic ACTION_CANCEL copied from its last event to end
								// that gesture.
								if(_view instanceof WidgetHostView)
								{
									WidgetHostView whv = (WidgetHostView)_view;

									MotionEvent event = MotionEvent.obtainNoHistory(whv.last_event);
									event.setAction(MotionEvent.ACTION_CANCEL);
									whv.intercept = true;
									whv.dispatchTouchEvent(event);
									event.recycle();
								}

								// Clearing the task here turns the later release into a no-op in
								// GeneralUp, so the app is not launched after a drag begins.
								appdrawer_view.ActionCancel();
								Utilities.vibrator.vibrate(20L);

								Item item = layout.CreateItemFromActivityInfo(data.activityInfo, false, true);
								item.Update();
								item.PrepareDropShadow();
								layout.BindItem(item);

								if(layout.container != null)
								{
									layout.container.layout_take_over_touch = true;
								}

								// The drag starts under the finger: the offsets of the item's
								// parent and of the icon view plus the last touch position in this
								// drawer, as copied by dispatchTouchEvent.
								layout.StartDragging(item.view_parent.getLeft() + view.getLeft() + (int)(appdrawer_view.last_event.getX()), item.view_parent.getTop() + view.getTop() + (int)(appdrawer_view.last_event.getY()), true);
								layout.DismissAppdrawer();
								layout.invalidate();
							}
						});
					}
				}
			}
		};
	}

	/**
	 * The grid or pager root built by Create; it stays null until Create succeeds, which
	 * RestoreState checks.
	 */
	private View view = null;
	private ProgressBar loading = null;
	private EditText search = null;

	Layout layout = null;
	int type = TYPE_HORIZONTAL_PAGER;

	/**
	 * A copy of the last event passed to dispatchTouchEvent, because the framework recycles the
	 * original once it is dispatched.
	 */
	private MotionEvent last_event = null;
	private Timer long_click_timer = new Timer();
	private TimerTask long_click_timer_task;

	/**
	 * Page index saved by SaveState for the pager type; previous_state_type records which type
	 * saved it, so a type change in Create never restores a value from the other layout.
	 */
	Object previous_state = null;
	int previous_state_type = -1;

	/**
	 * Defaults only; Create overwrites all three from preferences.
	 */
	int column_width_dp = 80;
	int column_height_dp = 88;
	int item_text_size_dp = 16;

	public AppdrawerView()
	{
		super(Utilities.context);
		setOrientation(VERTICAL);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The previous copy is recycled first, so only one copy is held at a time.
		if(last_event != null)
		{
			last_event.recycle();
		}

		last_event = MotionEvent.obtain(event);
		return super.dispatchTouchEvent(event);
	}

	private void GeneralDown(final ImageViewExtended view, MotionEvent event)
	{
		try
		{
			// The new task is stored in long_click_timer_task before schedule runs, so the field
			// is set even if scheduling throws. The task runs on the Timer's thread and only posts
			// to the UI thread, where all drawer state is touched.
			long_click_timer.schedule(long_click_timer_task = new TimerTask()
				{
					@Override
					public void run()
					{
						final TimerTask task = this;
						Utilities.RunOnUiThread(new Runnable() { @Override public void run() { long_click_listener.Call(view, task); } });
					}
				}, Layout.LONG_PRESS_TIME);
		}
		catch(Exception ex)
		{
			// Scheduling failures are ignored
		}
	}

	private void GeneralUp(ImageViewExtended view)
	{
		// Non-null means the long press has not fired and no cancel came, so this is a tap: launch
		// the app keyed by its activity and close the drawer.
		if(long_click_timer_task != null)
		{
			ResolveInfo data = ((DataHolder)(view.getTag())).data;
			Utilities.Exec(layout, Utilities.UniqueKey(data.activityInfo));

			layout.DismissAppdrawer();
		}
	}

	void ActionCancel()
	{
		long_click_timer_task = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true claims every gesture that reaches the drawer background, so its parents
		// do not handle it.
		super.onTouchEvent(event);

		return true;
	}

	void SetLayout(Layout new_layout)
	{
		layout = new_layout;
	}

	private View CreateTypeVerticalScroll()
	{
		GridView grid = new GridView(getContext());
		grid.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		grid.setGravity(Gravity.CENTER);
		grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		grid.setFastScrollEnabled(true);

		AppdrawerGridAdapter adapter = new AppdrawerGridAdapter(R.layout.appdrawer_item, this);
		grid.setAdapter(adapter);
		// The column count depends on screen size and the layout swap flag; see
		// GetGridViewColumns.
		grid.setNumColumns(GetGridViewColumns(layout, column_width_dp));
		grid.setColumnWidth(Utilities.DpToPx(column_width_dp));

		return grid;
	}

	private View CreateTypeHorizontalPager()
	{
		// Inflate layout
		View view = Utilities.InflateLayout(getContext(), R.layout.appdrawer_horizontal_pager, this);

		// Pager
		AnimatedViewPager pager = (AnimatedViewPager)(view.findViewById(R.id.pager));
		// The preference is read as a string and passed to GetInt with 0 as the fallback effect.
		int anim = Utilities.GetInt(Utilities.ReadPreference(String.class, "appdrawer_pager_animation"), 0);
		pager.SetTransitionEffect(anim);
		pager.SetFadeEnabled(true);

		// Pager indicator
		DotViewPagerIndicator pager_indicator = (DotViewPagerIndicator)(view.findViewById(R.id.pager_indicator));

		// Apply pager_adapter
		PagerAdapter pager_adapter = new AppdrawerPagerAdapter(getContext(), this, pager);
		pager.setAdapter(pager_adapter);
		// The indicator follows page changes as the pager's change listener, and SetViewPager
		// gives it the pager to read.
		pager.setOnPageChangeListener(pager_indicator);

		// Apply indicator
		pager_indicator.SetViewPager(pager);
		pager_indicator.SetDotSizeDp(5.f);

		return view;
	}

	void Create(String type_value)
	{
		// The current type is the fallback passed to GetInt when the string does not parse.
		Create(Utilities.GetInt(type_value, type));
	}

	@SuppressWarnings("deprecation")
	void Create(int new_type)
	{
		// Retrieve settings
		item_text_size_dp = Utilities.ReadPreference(Integer.class, "appdrawer_text_size");
		// Row height grows with the label size: a text size of 16 gives rows of 94 dp.
		column_height_dp = 78 + item_text_size_dp;
		column_width_dp = Utilities.ReadPreference(Integer.class, "appdrawer_item_width");

		// Housekeeping
		removeAllViews();
		type = new_type;

		// Create the basis view
		switch(type)
		{
			case TYPE_VERTICAL_SCROLL:
			{
				view = CreateTypeVerticalScroll();
				break;
			}

			case TYPE_HORIZONTAL_PAGER:
			{
				view = CreateTypeHorizontalPager();
				break;
			}

			default:
			{
				return;
			}
		}

		// Status bar fix

		int[] view_pos = new int[2];
		// If the drawer's top on screen lies above the top of the visible window frame, e.g. 0
		// against 72, it gets 72 pixels of top padding so the search bar is not covered.
		getLocationOnScreen(view_pos);

		Rect rect = new Rect();
		Window window = Utilities.reference_activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		if(view_pos[1] < rect.top)
		{
			setPadding(0, rect.top - view_pos[1], 0, 0);
		}

		// Search bar

		View search_bar = Utilities.InflateLayout(getContext(), R.layout.search_and_clear_edittext, this);

		final ImageButton clear = (ImageButton)(search_bar.findViewById(R.id.clear));
		search = (EditText)(search_bar.findViewById(R.id.search));

		clear.setVisibility(GONE);

		clear.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					search.setText("");
				}
			});

		search.addTextChangedListener(
			new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count)
				{
					// Each edit refilters the current list; passing null keeps the loaded app
					// list.
					UpdateViewSearch(view, null, text);
					
					if(Utilities.IsEmpty(text.toString()))
					{
						clear.setVisibility(GONE);
					}
					else
					{
						clear.setVisibility(VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable e)
				{
				}
			});

		// Load animation

		Utilities.InflateLayout(getContext(), R.layout.divider_horizontal, this);

		RelativeLayout rel_layout = new RelativeLayout(getContext());
		rel_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		loading.setLayoutParams(params);
		loading.setIndeterminate(true);

		rel_layout.addView(view);
		rel_layout.addView(loading);

		// Add everything
		addView(search_bar);
		addView(rel_layout);

		// Load applications when finished
		view.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.VISIBLE);

		// Loading waits for the first layout pass because pager pages are sized from
		// pager.getHeight() and CreateAdapters builds no pages at height 0; the listener removes
		// itself so loading runs once per Create.
		getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					StartLoading();
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});

		requestLayout();
	}

	void StartLoading()
	{
		new Thread()
		{
			@Override 
			public void run() 
			{
				// Fetched on this worker thread; views are only touched inside the runnable posted
				// below.
				final Utilities.Tuple<List<ResolveInfo>, HashMap<ResolveInfo, String>> tuple = Utilities.GetLauncherActivities();

				final AlphaAnimation animation_fade_in = new AlphaAnimation(0.0f , 1.0f);
				animation_fade_in.setDuration(400);
				animation_fade_in.setFillAfter(true);
				animation_fade_in.setAnimationListener(
					new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							// The content was set INVISIBLE in Create, so it must become visible
							// as the fade starts.
							view.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

				final AlphaAnimation animation_fade_out = new AlphaAnimation(1.0f , 0.0f);
				animation_fade_out.setDuration(400);
				// setFillAfter keeps the spinner transparent until onAnimationEnd hides it.
				animation_fade_out.setFillAfter(true);
				animation_fade_out.setAnimationListener(
					new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

				Utilities.RunOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Applies any query typed while loading, so the first list shown is
							// already filtered.
							UpdateViewSearch(view, tuple, search.getText());

							view.startAnimation(animation_fade_in);
							loading.startAnimation(animation_fade_out);
						}
					});
			}
		}.start();
	}

	void OnDismiss()
	{
		SaveState();
	}

	void SaveState()
	{
		// For the pager the current page is stored and the case falls through to record the type;
		// for the vertical grid only the type is recorded and previous_state keeps its value.
		switch(type)
		{
			case TYPE_HORIZONTAL_PAGER:
			{
				previous_state = ((AnimatedViewPager)(view.findViewById(R.id.pager))).getCurrentItem();
			}

			case TYPE_VERTICAL_SCROLL:
			{
				previous_state_type = type;
				break;
			}

			default:
			{
				previous_state = null;
				previous_state_type = -1;
			}
		}
	}

	void RestoreState()
	{
		// State applies only under the type it was saved with and once the root view exists.
		if(previous_state != null && previous_state_type == type && view != null)
		{
			switch(type)
			{
				// The pager jumps back to the saved page and falls through to clear
				// previous_state, so only the first rebuild after a dismissal restores it, even
				// though publishResults calls this on every filter pass.
				case TYPE_HORIZONTAL_PAGER:
				{
					((AnimatedViewPager)(view.findViewById(R.id.pager))).setCurrentItem((Integer)previous_state, true);
				}

				case TYPE_VERTICAL_SCROLL:
				{
					previous_state = null;
					break;
				}

				default:
				{
					return;
				}
			}
		}
	}

	/**
	 * A non-null tuple replaces the adapter's full list and label cache before filtering; with
	 * null, the existing list is refiltered by constraint. Filtering is asynchronous, so the views
	 * change only when the filter publishes its results.
	 */
	void UpdateViewSearch(View view, Utilities.Tuple<List<ResolveInfo>, HashMap<ResolveInfo, String>> tuple, CharSequence constraint)
	{
		Filter filter;

		switch(type)
		{
			case TYPE_VERTICAL_SCROLL:
			{
				AppdrawerGridAdapter adapter = (AppdrawerGridAdapter)(((GridView)view).getAdapter());

				if(tuple != null)
				{
					adapter.UpdateList(tuple.GetA(), tuple.GetB());
				}

				filter = adapter.getFilter();
				break;
			}

			case TYPE_HORIZONTAL_PAGER:
			{
				AnimatedViewPager pager = (AnimatedViewPager)(view.findViewById(R.id.pager));
				AppdrawerPagerAdapter adapter = (AppdrawerPagerAdapter)(pager.getAdapter());

				if(tuple != null)
				{
					adapter.UpdateList(tuple.GetA(), tuple.GetB());
				}

				filter = adapter.getFilter();
				break;
			}

			default:
			{
				return;
			}
		}

		filter.filter(constraint);
	}

	static int GetGridViewColumns(Layout layout, int column_width_dp)
	{
		// Width is taken from the screen height when layout.swap is set. Example: 1080 px at
		// density 3 is 360 dp; with 80 dp columns plus 10 dp slack, 360 / 90 gives 4 columns. The
		// result is clamped to 4 through 7.
		int pixels = layout.swap == true ? Utilities.display_metrics.heightPixels:Utilities.display_metrics.widthPixels;
		int dp_width = (int)(pixels / Utilities.display_metrics.density);
		int columns = dp_width / (column_width_dp + 10);

		if(columns < 4)
		{
			columns = 4;
		}
		else if(columns > 7)
		{
			columns = 7;
		}

		return columns;
	}

	/**
	 * Tag set on each icon view, linking it to its drawer and to the activity it launches.
	 */
	static class DataHolder
	{
		AppdrawerView appdrawer_view;
		ResolveInfo data;

		DataHolder(AppdrawerView _appdrawer_view, ResolveInfo _data)
		{
			appdrawer_view = _appdrawer_view;
			data = _data;
		}
	}

	static class AppdrawerGridAdapter extends ApplicationAdapter
	{
		AppdrawerView appdrawer_view = null;

		public AppdrawerGridAdapter(int _view_id, AppdrawerView _appdrawer_view)
		{
			super(_view_id);

			appdrawer_view = _appdrawer_view;
		}

		@Override
		public View getView(int position, View convert_view, ViewGroup parent)
		{
			// Until UpdateList supplies a list, the grid gets back whatever view it passed in.
			if(list == null)
			{
				return convert_view;
			}

			if(convert_view == null)
			{
				convert_view = Utilities.InflateLayout(appdrawer_view.getContext(), view_id, parent);
			}

			ResolveInfo data = use_list.get(position);

			if(data != null)
			{
				TextView app_name = (TextView)(convert_view.findViewById(R.id.app_name));
				ImageViewExtended icon_view = (ImageViewExtended)(convert_view.findViewById(R.id.app_icon));

				app_name.setText(Utilities.RetrieveLabel(data));
				app_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, appdrawer_view.item_text_size_dp);
				icon_view.setImageDrawable(Utilities.RetrieveIcon(data));

				// The tag is replaced on every bind, so a recycled icon always points at the app
				// it currently shows.
				icon_view.setOnTouchListener(AppdrawerView.image_touch_listener);
				icon_view.setTag(new DataHolder(appdrawer_view, data));
			}

			return convert_view;
		}
	};

	/**
	 * Splits the filtered app list into pages, one grid adapter per page, and rebuilds all pages
	 * whenever the list or the filter result changes.
	 */
	static class AppdrawerPagerAdapter extends PagerAdapter implements Filterable
	{
		private Context context = null;
		private AnimatedViewPager pager = null;
		private AppdrawerView appdrawer_view = null;
		private HashMap<ResolveInfo, String> label_map = null;
		private List<AppdrawerGridAdapter> list = null;

		protected List<ResolveInfo> app_list = null;
		protected List<ResolveInfo> use_list = null;

		/**
		 * Publishing rebuilds the pages and sets this adapter on the pager again so the old pages
		 * are dropped, then asks the drawer to restore its saved page.
		 */
		Filter filter = new Filter()
		{
			public String GetLabelString(ResolveInfo info)
			{
				String label;

				if(label_map.containsKey(info))
				{
					label = label_map.get(info);
				}
				else
				{
					label = Utilities.RetrieveLabel(info);
					label_map.put(info, label);
				}

				return label;
			}

			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results)
			{
				if(app_list != null)
				{
					use_list = (List<ResolveInfo>)results.values;

					CreateAdapters();
					pager.setAdapter(AppdrawerPagerAdapter.this);
					appdrawer_view.RestoreState();
				}
			}

			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint)
			{
				if(app_list == null)
				{
					return null;
				}

				Filter.FilterResults results = new Filter.FilterResults();

				ArrayList<ResolveInfo> filtered = new ArrayList<ResolveInfo>();
				String constraint_string = constraint.toString().toLowerCase();

				for(ResolveInfo app : app_list)
				{
					// Case-insensitive substring match on label or package name; an empty query
					// keeps every app. Missing labels are fetched and cached in label_map on the
					// filter's worker thread.
					if(GetLabelString(app).toLowerCase().contains(constraint_string) || app.activityInfo.packageName.toLowerCase().contains(constraint_string))
					{
						filtered.add(app);
					}
				}

				results.count = filtered.size();
				results.values = filtered;

				return results;
			}
		};

		public AppdrawerPagerAdapter(Context _context, AppdrawerView _appdrawer_view, AnimatedViewPager _pager)
		{
			context = _context;
			appdrawer_view = _appdrawer_view;
			pager = _pager;
		}

		@Override
		public Filter getFilter()
		{
			return filter;
		}

		void UpdateList(List<ResolveInfo> _app_list, HashMap<ResolveInfo, String> _label_map)
		{
			// use_list holds the full list until a filter result replaces it.
			use_list = app_list = _app_list;
			label_map = _label_map;

			CreateAdapters();
			pager.setAdapter(this);
		}

		void CreateAdapters()
		{
			list = new ArrayList<AppdrawerGridAdapter>();

			// Example: rows of 282 px in a 1500 px pager give 5 rows; with 4 columns a page holds
			// 20 apps, so 45 apps give 3 pages covering 0–20, 20–40 and 40–45. Math.max keeps at
			// least one row when the pager is shorter than a row.
			int i_height = Utilities.DpToPx(appdrawer_view.column_height_dp);
			int i_count_x = GetGridViewColumns(appdrawer_view.layout, appdrawer_view.column_width_dp);
			int i_count_y = Math.max(1, pager.getHeight() / i_height);

			// At zero height no pages are built and getCount stays 0.
			if(pager.getHeight() > 0)
			{
				int i_count = i_count_x * i_count_y;
				int app_list_size = use_list.size();
				int p_count = (app_list_size / i_count) + ((app_list_size % i_count) == 0 ? 0:1);
				int from = 0;
				int to;

				for(int i = 0; i < p_count; from = to, i++)
				{
					to = from + i_count;

					if(to > app_list_size)
					{
						to = app_list_size;
					}

					AppdrawerGridAdapter adapter = new AppdrawerGridAdapter(R.layout.appdrawer_item, appdrawer_view);

					// Each page adapter gets a subList of use_list for its range and shares the
					// same label cache.
					adapter.UpdateList(use_list.subList(from, to), label_map);
					list.add(adapter);
				}
			}
		}

		@Override
		public int getCount()
		{
			return (list == null)?0:list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the grid itself as the page key, so identity is the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			if(list == null)
			{
				return null;
			}

			AppdrawerGridAdapter adapter = list.get(position);

			// The grid still handles each event it receives but reports it as not consumed.
			GridView grid = new GridView(context)
				{
					@Override
					public boolean onTouchEvent(MotionEvent event)
					{
						super.onTouchEvent(event);
						return false;
					}
				};

			grid.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			grid.setGravity(Gravity.CENTER);
			grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

			grid.setAdapter(adapter);
			// Move events are consumed by this listener before the grid's own handling sees them,
			// so the grid itself never scrolls on a drag.
			grid.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						return event.getAction() == MotionEvent.ACTION_MOVE;
					}
				});

			int item_height = Utilities.DpToPx(appdrawer_view.column_height_dp);
			// Leftover height is spread evenly: a 1500 px pager with 282 px rows holds 5 rows with
			// 90 px left, and 90 / 6 gives 15 px of top padding and spacing between rows.
			int count = pager.getHeight() / item_height;
			int spacing;

			if(count > 0)
			{
				spacing = (pager.getHeight() % item_height) / (count + 1);
			}
			else
			{
				spacing = 0;
			}

			grid.setNumColumns(GetGridViewColumns(appdrawer_view.layout, appdrawer_view.column_width_dp));
			grid.setColumnWidth(Utilities.DpToPx(appdrawer_view.column_width_dp));
			grid.setVerticalSpacing(spacing);
			grid.setPadding(0, spacing, 0, 0);

			container.addView(grid);
			pager.SetViewPosition(grid, position);

			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}
	};
};
