/*
 * Edits an item's rotation angle through a seek bar, a text label and a numeric dialog, and shows
 * the result in a centered, uncropped preview. SetItem must be called before any control is used,
 * because the listeners write to item without checking it. SetItem also records the angle that
 * reset returns to. Every edit path ends in UpdateValues, which stores the angle on the item,
 * pushes it back into the bar and label, and redraws the preview. Without free rotation, seek-bar
 * input is snapped to 22.5-degree steps.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class ItemRotation extends RelativeLayout {
	static final int GAP          = 12;
	/**
	 * Rotation at the time SetItem was called, reduced modulo 360; both reset buttons restore it.
	 */
	private float start_rotation  = 0;
	private SeekBar bar_rotation;
	private TextView text_rotation;
	private Button set, reset;
	private CheckBox free_rotation;
	private ItemPreview preview;
	private LinearLayout edit_bar;
	private Item item;
	
	public ItemRotation(Context context) {
		super(context);
		Init();
	}
	public ItemRotation(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	public ItemRotation(Context context, AttributeSet attrs, int def_style) {
		super(context, attrs, def_style);
		Init();
	}
	private void Init() {
		Utilities.InflateLayout(getContext(), R.layout.item_rotation, this, true);
		edit_bar     = (LinearLayout) findViewById(R.id.edit_bar);
		preview      = (ItemPreview)  findViewById(R.id.preview);
		bar_rotation = (SeekBar)      findViewById(R.id.bar_rotation);
		text_rotation= (TextView)     findViewById(R.id.text_rotation);
		free_rotation= (CheckBox)     findViewById(R.id.free_rotation);
		set          = (Button)       findViewById(R.id.set);
		reset        = (Button)       findViewById(R.id.reset);
		preview.SetCrop(false);
		preview.SetItemCenter(true);
		preview.SetItemCenterVertical(true);
		set.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
    			// The dialog starts from the item's current angle and changes nothing on the item
    			// until the positive button is pressed.
    			AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
    			ad.setTitle(R.string.item_rotation_set_title);
    			View content = Utilities.InflateLayout(getContext(),R.layout.item_rotation_set);
    			final EditText edit_rotation = (EditText) content.findViewById(R.id.edit_rotation);
    			Button def   = (Button) content.findViewById(R.id.def);
    			Button reset = (Button) content.findViewById(R.id.reset);
    			edit_rotation.setText(Float.toString(item.rotation));
    			def.setOnClickListener(new OnClickListener() { @Override
    				public void onClick(View v) {
    					// Fills in 0 only when the item has a parent; otherwise the field is left
    					// as it is.
    					if( item.parent != null ) edit_rotation.setText(Float.toString(0.f));
    				}});
    			reset.setOnClickListener(new OnClickListener() { @Override
    				public void onClick(View v) {
    					edit_rotation.setText(Float.toString(start_rotation));
    				}});
    			ad.setPositiveButton(R.string.item_rotation_set_positive, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					UpdateFromText(edit_rotation.getText().toString());
    					dialog.dismiss();
    				}
    			});
    			ad.setNegativeButton(R.string.item_rotation_set_negative, null);
    			ad.setView(content);
    			ad.show();
			}});
		reset.setOnClickListener(new OnClickListener() { @Override
			public void onClick(View v) {
				UpdateValues(start_rotation);
			}});
		// 1440 units cover the bar's span of -180 to 180 degrees, so one unit is a quarter degree.
		bar_rotation.setMax(1440);
		bar_rotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override
			public void onStopTrackingTouch(SeekBar seek_bar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seek_bar) {}
			@Override
			public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
    			// Only user drags are handled here; the setProgress calls below and in
    			// UpdateFromItem arrive with from_user false, so they do not re-enter this path.
    			if(from_user) {
    				int prog = UpdateFromSeekBar();
    				if(!free_rotation.isChecked()) {
    					bar_rotation.setProgress(prog);
    				}
    			}
			}});
	}
	@Override
	protected void onMeasure(int w, int h) {
		super.onMeasure(w,h);
	}
	void UpdateFromText(String text) {
		UpdateValues(Utilities.GetFloat(text, item.rotation));
	}
	/**
	 * Converts the bar position to degrees, snaps it, applies it and returns the snapped position
	 * so the listener can move the thumb there. For example, progress 920 gives 50 degrees, which
	 * snaps to 45 and returns 900.
	 */
	int UpdateFromSeekBar() {
		float deg = ConvertToDegree(bar_rotation.getProgress());
		deg = CalculateDegree(deg);
		UpdateValues(deg);
		return ConvertToProgress(deg);
	}
	float CalculateDegree(float degrees) {
		// without free rotation, snap to steps of 22.5 degrees
		if( !free_rotation.isChecked()) {
    		// The cast truncates toward zero, so negative angles also snap toward zero: -50 gives
    		// -2.22, then -2 steps, which is -45.
    		int steps = (int)((degrees/180) * 8);
    		degrees = steps * 22.5f;
		}
		return degrees;
	}
	int ConvertToProgress(float degrees) {
		return (int)((180 + degrees) * 4);
	}
	float ConvertToDegree(int progress) {
		return progress * .25f - 180;
	}
	/**
	 * item must already be set, because unlike UpdateFromItem this method does not check it for
	 * null; the raw angle is stored, not its remainder.
	 */
	void UpdateValues(float degrees) {
		item.rotation = degrees;
		UpdateFromItem();
		preview.Update();
	}
	void UpdateFromItem() {
		if( item != null ) {
			// Java's % keeps the sign, so -450 becomes -90 and the label can show any value
			// strictly between -360 and 360.
			float degrees = (item.rotation % 360);
			// The bar spans -180 to 180, so 270 shows there as the same angle, -90.
			bar_rotation.setProgress(ConvertToProgress(degrees > 180 ? degrees - 360 : (degrees < -180 ? degrees + 360 : degrees)));
			text_rotation.setText(Float.toString(degrees));
		}
	}
	void SetItem(Item new_item) {
		item = new_item;
		// Reduced modulo 360, so an item stored at 400 degrees resets to 40.
		start_rotation = item.rotation % 360;
		item.RemoveFrom();
		preview.SetItem(item);
		UpdateFromItem();
		requestLayout();
	}
}
