/*
 * Edits an item's width and height through a horizontal and a vertical seek bar, text labels and a
 * numeric dialog, with a chain toggle that keeps the aspect ratio while chained. SetItem must come
 * first: it records the starting size for reset, computes the ratio and fills the controls. Every
 * edit path ends in UpdateValues, which writes the size to the item, calls item.Update, refreshes
 * both bars and labels from the item and redraws the preview. Three buttons pass NEGATIVE, NEUTRAL
 * or POSITIVE to a Callable set by the caller, so the host decides what each button does. The bar
 * ranges are recomputed from the view's width whenever its size changes.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class ItemSize extends RelativeLayout {
	/**
	 * Codes passed to the callback; SetButtonText also uses them to pick a button.
	 */
	static final int NEGATIVE = 0;
	static final int NEUTRAL  = 1;
	static final int POSITIVE = 2;
	static final int GAP      = 12;
	/**
	 * Width divided by height; it is read only while aspect_ok is true, and CalcAspect sets that
	 * only when both sides are positive.
	 */
	private double aspect;
	private boolean chained   = true, aspect_ok = false;
	/**
	 * One-shot flags that are set just before a field's text is changed in code. The field's
	 * watcher then skips that one change instead of recomputing the other field, which would
	 * bounce edits back and forth.
	 */
	private boolean no_update_width_text = false, no_update_height_text = false;
	private Callable callback = null;
	private int start_width = 0, start_height = 0;
	private SeekBar bar_width;
	private VerticalSeekBar bar_height;
	private TextView text_width, text_height, title;
	private Button set, reset, negative, positive, neutral;
	private ImageButton chain;
	private ItemPreview preview;
	private LinearLayout edit_bar, bottom_bar, title_bar;
	private Item item;
	
	public ItemSize(Context context) {
		super(context);
		Init();
	}
	public ItemSize(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	public ItemSize(Context context, AttributeSet attrs, int def_style) {
		super(context, attrs, def_style);
		Init();
	}
	private void Init() {
		Utilities.InflateLayout(getContext(), R.layout.item_size, this, true);
		edit_bar     = (LinearLayout) findViewById(R.id.edit_bar);
		bottom_bar   = (LinearLayout) findViewById(R.id.bottom_bar);
		title_bar    = (LinearLayout) findViewById(R.id.title_bar);
		title        = (TextView)     findViewById(R.id.title);
		preview      = (ItemPreview)  findViewById(R.id.preview);
		bar_width    = (SeekBar)      findViewById(R.id.bar_width);
		bar_height   = (VerticalSeekBar) findViewById(R.id.bar_height);
		chain        = (ImageButton)  findViewById(R.id.chain);
		text_width   = (TextView)     findViewById(R.id.text_width);
		text_height  = (TextView)     findViewById(R.id.text_height);
		set          = (Button)       findViewById(R.id.set);
		reset        = (Button)       findViewById(R.id.reset);
		negative     = (Button)       findViewById(R.id.negative);
		neutral      = (Button)       findViewById(R.id.neutral);
		positive     = (Button)       findViewById(R.id.positive);
		preview.SetCrop(false);
		preview.SetItemCenter(false);
		// Offsets the preview by GAP from the top and left; Update also subtracts GAP twice when
		// sizing the bars.
		RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)preview.getLayoutParams();
		layout_params.leftMargin = GAP;
		layout_params.topMargin  = GAP;
		preview.setLayoutParams(layout_params);
		set.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
    			AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
    			ad.setTitle(R.string.item_size_set_title);
    			View content = Utilities.InflateLayout(getContext(),R.layout.item_size_set);
    			final EditText edit_width  = (EditText) content.findViewById(R.id.edit_width);
    			final EditText edit_height = (EditText) content.findViewById(R.id.edit_height);
    			Button def   = (Button) content.findViewById(R.id.def);
    			Button reset = (Button) content.findViewById(R.id.reset);
    			edit_width .setText(Integer.toString(item.width));
    			edit_height.setText(Integer.toString(item.height));
    			def.setOnClickListener(new OnClickListener() { @Override
    				public void onClick(View v) {
    					// Both flags are raised because both fields change at once; the parent's
    					// default size is applied as given, without aspect recalculation.
    					if( item.parent != null ) {
    						no_update_width_text  = true;
    						no_update_height_text = true;
    						edit_width .setText(Integer.toString(item.parent.item_width));
    						edit_height.setText(Integer.toString(item.parent.item_height));
    					}
    				}});
    			reset.setOnClickListener(new OnClickListener() { @Override
    				public void onClick(View v) {
						no_update_width_text  = true;
						no_update_height_text = true;
    					edit_width.setText(Integer.toString(start_width));
    					edit_height.setText(Integer.toString(start_height));
    				}});
    			// In the dialog, typing in one field recomputes the other from the ratio when
    			// chained, or refreshes the ratio from both fields when not chained.
    			edit_width.addTextChangedListener(new TextWatcher() { @Override
    				public void afterTextChanged(Editable editable) {
    					if(no_update_width_text) {
							no_update_width_text = false;
    					} else {
    						UpdateInDialog(edit_width, edit_height, edit_width);
    					}
    				}
    				@Override
    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override
    				public void onTextChanged(CharSequence s, int start, int before, int count) {}});
    			edit_height.addTextChangedListener(new TextWatcher() { @Override
    				public void afterTextChanged(Editable editable) {
    					if(no_update_height_text) {
							no_update_height_text = false;
    					} else {
    						UpdateInDialog(edit_width, edit_height, edit_height);
    					}
    				}
    				@Override
    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override
    				public void onTextChanged(CharSequence s, int start, int before, int count) {}});
    			// Only the positive button applies the typed size to the item.
    			ad.setPositiveButton(R.string.item_size_set_positive, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					UpdateFromText(edit_width.getText().toString(),edit_height.getText().toString());
    					dialog.dismiss();
    				}
    			});
    			ad.setNegativeButton(R.string.item_size_set_negative, null);
    			ad.setView(content);
    			ad.show();
			}});
		reset.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				UpdateValues(start_width,start_height);
			}});
		negative.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				if( callback != null ) callback.Call(NEGATIVE);
			}});
		neutral.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				if( callback != null ) callback.Call(NEUTRAL);
			}});
		positive.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				if( callback != null ) callback.Call(POSITIVE);
			}});
		chain.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				// UpdateChain recomputes the ratio from the item's current size, so chaining again
				// locks in whatever ratio the item has at that moment.
				chained = !chained;
				UpdateChain();
			}});
		SeekBar.OnSeekBarChangeListener seek_bar_listener = new SeekBar.OnSeekBarChangeListener() { @Override
				public void onStopTrackingTouch(SeekBar seek_bar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seek_bar) {}
				@Override
				public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
	    			// Both bars share this listener; the bar argument tells UpdateFromSeekBar
	    			// which dimension the user moved.
	    			if(from_user) UpdateFromSeekBar(seek_bar);
				}};
		bar_width .setOnSeekBarChangeListener(seek_bar_listener);
		bar_height.setOnSeekBarChangeListener(seek_bar_listener);
		UpdateChain();
	}
	void SetCallback(Callable call) {
		callback = call;
	}
	void SetTitle(int text) {
		SetTitle(Utilities.res.getString(text));
	}
	void SetTitle(String text) {
		title.setText(text);
	}
	void SetButtonText(int button, int text) {
		SetButtonText(button, Utilities.res.getString(text));
	}
	void SetButtonText(int button, String text) {
		// Any code other than the three constants is ignored.
		switch( button ) {
			case NEGATIVE:  negative.setText(text); break;
			case NEUTRAL:   neutral .setText(text); break;
			case POSITIVE:  positive.setText(text); break;
		}
	}
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		preview.Update();
	}
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		Update(w,h);
		invalidate();
	}
	void UpdateChain() {
		if( chained ) {
			chain.setImageResource(R.drawable.chain_closed);
		} else {
			chain.setImageResource(R.drawable.chain_open);
		}
		if( item != null )
			CalcAspect(item.width, item.height);
		invalidate();
	}
	void Update(int w, int h) {
		// Both bars get the same maximum: the view width minus the vertical bar's width and two
		// gaps. For a 720-pixel view and a 48-pixel vertical bar, this is 720 - 48 - 24 = 648.
		int max = w - bar_height.getWidth() - GAP * 2;
		bar_width.setMax(max);
		bar_height.setMax(max);
		UpdateFromItem();
	}
	void UpdateFromText(String width, String height) {
		int w = Utilities.GetInt(width);
		int h = Utilities.GetInt(height);
		// When unchained, the typed pair defines the new ratio; when chained, the earlier ratio is
		// kept even if the typed pair differs from it.
		if( !chained ) CalcAspect(w,h);
		UpdateValues(w,h);
	}
	void UpdateInDialog(EditText ew, EditText eh, EditText used) {
		int w = Utilities.GetInt(ew.getText().toString(), 1);
		int h = Utilities.GetInt(eh.getText().toString(), 1);
		if( chained ) {
			if( used == ew ) {
				// The derived side is truncated: with an aspect of 1.5, a width of 100 gives a
				// height of 66.
				if( aspect_ok ) h = (int)(w / aspect);
			} else if( used == eh ) {
				if( aspect_ok ) w = (int)(h * aspect);
			}
		} else {
			CalcAspect(w,h);
		}
		// Only the other field is written back, with its flag raised so its watcher ignores the
		// change; the field being typed in is never rewritten under the cursor.
		if( used == ew ) {
			no_update_height_text = true;
			eh.setText(Integer.toString(h));
		} else if( used == eh ) {
			no_update_width_text = true;
			ew.setText(Integer.toString(w));
		}
	}
	void UpdateFromSeekBar(SeekBar bar) {
		int w = bar_width.getProgress();
		int h = bar_height.getProgress();
		// Same rule as in the dialog: with an aspect of 1.5, dragging width to 300 sets height to
		// 200, and dragging height to 200 sets width to 300.
		if( chained ) {
			if( bar == bar_width ) {
				if( aspect_ok ) h = (int)(w / aspect);
			} else {
				if( aspect_ok ) w = (int)(h * aspect);
			}
		} else {
			CalcAspect(w,h);
		}
		UpdateValues(w,h);
	}
	void CalcAspect(double w, double h) {
		// With a zero or negative side, the division still runs on doubles and can give infinity
		// or NaN, but aspect_ok is then false, so the chained paths leave the other side
		// unchanged.
		aspect_ok = (h > 0) & (w > 0);
		aspect = w / h;
	}
	void UpdateValues(int w, int h) {
		item.width = w;
		item.height= h;
		// item.Update runs before the controls are refreshed, and UpdateFromItem reads the size
		// back from the item instead of using w and h.
		item.Update();
		UpdateFromItem();
		preview.Update();
	}
	void UpdateFromItem() {
		if( item != null ) {
			// SeekBar clamps progress to its range, so a size larger than the bar maximum pins the
			// thumb at the end while the labels still show the exact value.
			bar_width.setProgress(item.width);
			bar_height.SetProgressAndThumb(item.height);
			text_width.setText(Integer.toString(item.width));
			text_height.setText(Integer.toString(item.height));
		}
	}
	void SetItem(Item new_item) {
		item = new_item;
		start_width = item.width;
		start_height = item.height;
		item.RemoveFrom();
		preview.SetItem(item);
		// The chain state carries over between items; only the ratio is recomputed from the new
		// item's size.
		CalcAspect(item.width, item.height);
		UpdateFromItem();
	}
}
