package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically, 0 at the bottom. The SeekBar itself lays out
 * horizontally with width and height swapped; onDraw rotates it into place.
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener = null;

	public VerticalSeekBar(Context context) {
		super(context);
	}
	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VerticalSeekBar(Context context, AttributeSet attrs, int def_style) {
		super(context, attrs, def_style);
	}
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}
	/**
	 * setProgress places the thumb along getWidth(), the thin side, so the thumb is placed again
	 * along the height.
	 */
	public void SetProgressAndThumb(int progress) {
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		invalidate();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null) listener.onStartTrackingTouch(this);
			SetProgressFromUser(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			SetProgressFromUser(event.getY());
			break;
		// ACTION_UP falls through on purpose, so tracking also ends after the last position.
		case MotionEvent.ACTION_UP:
			SetProgressFromUser(event.getY());
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (listener != null) listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}
	/**
	 * Maps y to progress along the track as drawn (the horizontal paddings lie along the height
	 * once rotated). The platform's from-user path is hidden, so the listener is silenced for
	 * setProgress and then told of the change with from_user true.
	 */
	private void SetProgressFromUser(float y) {
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		int max = getMax();
		int progress = length > 0 ? Math.round(max * (getHeight() - y - getPaddingLeft()) / length) : 0;
		progress = Math.max(0, Math.min(max, progress));
		if (progress == getProgress()) return;
		super.setOnSeekBarChangeListener(null);
		SetProgressAndThumb(progress);
		super.setOnSeekBarChangeListener(listener);
		if (listener != null) listener.onProgressChanged(this, getProgress(), true);
	}
}
