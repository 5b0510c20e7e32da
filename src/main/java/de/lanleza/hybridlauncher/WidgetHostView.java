/*
 * Hosts one app widget view for an Item. Each touch is recorded and reported to Item's static
 * callback before normal dispatch, and intercept decides whether the widget's own touch handling
 * runs. Each remote update refreshes the Item and asks the Item's parent to lay out again.
 */
package de.lanleza.hybridlauncher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import de.lanleza.hybridlauncher_lite.R;

public class WidgetHostView extends AppWidgetHostView {

	Item parent = null;
	/**
	 * When true, onTouchEvent still consumes touches but skips the widget's own handling.
	 */
	boolean intercept = false;
	/**
	 * Set at the start of every dispatchTouchEvent call, before the callback runs.
	 */
	MotionEvent last_event = null;

	public WidgetHostView(Context context, int in_anim, int out_anim) {
		super(context, in_anim, out_anim);
	}

	public WidgetHostView(Context context, int in_anim, int out_anim,Item item) {
		super(context, in_anim, out_anim);
		parent=item;
	}

	public WidgetHostView(Context context) {
		this(context, R.anim.popup_show, R.anim.popup_hide);
	}

	public WidgetHostView(Context context,Item item) {
		this(context, R.anim.popup_show, R.anim.popup_hide,item);
	}

	public void SetParent(Item item) {
		parent = item;
	}

	static View GetErrorView() {
		return Utilities.InflateLayout(R.layout.widget_error);
	}

	@Override
	protected View getErrorView() {
		return GetErrorView();
	}

	@Override
	protected void prepareView(View view) {
		// clears margins and padding of the hosted view
		ViewGroup.LayoutParams requested = view.getLayoutParams();
		// A view with no layout params gets MATCH_PARENT in both directions, so it fills the host.
		if (requested == null)
			requested = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		if (requested instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) requested;
			mlp.setMargins(0, 0, 0, 0);
		}
		view.setLayoutParams(requested);
		view.setPadding(0,0,0,0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		last_event = event;
		// The callback runs only for views tied to an Item, and before child views receive the
		// event.
		if (parent != null) {
			Item.intercept_widget_touch_callback.Call(this, event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Replica items return false, so the touch is not consumed here. Otherwise every touch is
		// consumed, even when intercept skips the widget's handling.
		if (parent != null && parent.replica) return false;
		if (!intercept) super.onTouchEvent(event);
		return true;
	}

	@Override
	public void updateAppWidget(RemoteViews remote_views) {
		super.updateAppWidget(remote_views);
		// An update can change the widget's content, so the Item refreshes and its parent is laid
		// out again.
		if (parent != null) {
			parent.Update();
			parent.parent.requestLayout();
		}
	}

}
