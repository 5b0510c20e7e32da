/*
 * Builds an alert dialog for picking an ARGB color, holding the choice as HSB values plus a
 * separate alpha. Touch handlers on the saturation/brightness field, the vertical hue strip and
 * the horizontal alpha strip write into current_hsb or current_alpha. They then call an Update
 * method that moves the matching cursor, recolors the dependent views and refreshes the preview
 * and hex text. A hex-entry sub-dialog replaces the whole color at once. Each way of closing the
 * dialog hands the current color to callback.Call(int,int) with CANCEL, NEGATIVE or POSITIVE.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

public class ColorDialog {
	final TextView hex_view;
	final Button hex_set;
	final SingleColorField old_color,new_color;
	final ColorSVField color_field;
	final Callable callback;
	final ImageColorField color_hue;
	final AlphaColorField color_alpha;
	final ImageView cursor_hue,cursor_alpha,cursor_sv;
	final ViewGroup container;
	final AlertDialog dialog;
	
	/**
	 * Result codes passed as the first argument of callback.Call(int,int); the color is always the
	 * second.
	 */
	static final int CANCEL=0;
	static final int NEGATIVE=1;
	static final int POSITIVE=2;
	
	/**
	 * Hue, saturation and brightness; the touch handlers keep each in 0..1.
	 */
	final float[] current_hsb=new float[3];
	/**
	 * Opacity in 0..1; GetColor scales it to the 0..255 alpha byte.
	 */
	float current_alpha=1.0f;
	
	public ColorDialog(int res_title,int color,Callable call) {
		this(Utilities.res.getString(res_title),color,call);
	}
	public ColorDialog(String title,int color,Callable call) {
		this(Utilities.context,title,color,call);
	}
	public ColorDialog(final Context context,String title,int color,Callable call) {
		// Runs before any view lookup because the SetHue and SetColor calls below read this state.
		SetColorInternally(color);
		callback=call;
		hex_view_prefix=Utilities.res.getString(R.string.color_dialog_hex);
		
		AlertDialog.Builder ad=new AlertDialog.Builder(context);
		final View view=Utilities.InflateLayout(context,R.layout.color_dialog);
		
		color_field=(ColorSVField)view.findViewById(R.id.color_field);
		color_hue=(ImageColorField)view.findViewById(R.id.color_hue);
		color_alpha=(AlphaColorField)view.findViewById(R.id.color_alpha);
		hex_view=(TextView)view.findViewById(R.id.hex_view);
		hex_set=(Button)view.findViewById(R.id.hex_set);
		old_color=(SingleColorField)view.findViewById(R.id.old_color);
		new_color=(SingleColorField)view.findViewById(R.id.new_color);
		cursor_hue=(ImageView)view.findViewById(R.id.cursor_hue);
		cursor_alpha=(ImageView)view.findViewById(R.id.cursor_alpha);
		cursor_sv=(ImageView)view.findViewById(R.id.cursor_sv);
		container=(ViewGroup)view.findViewById(R.id.container);
		
		color_field.SetHue(current_hsb[0]);
		color_alpha.SetColor(GetColor());
		old_color.SetColor(color);
		new_color.SetColor(color);
		
		hex_set.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AlertDialog.Builder ad=new AlertDialog.Builder(context);
				ad.setTitle(R.string.color_dialog_sethex_title);
				View content=Utilities.InflateLayout(context,R.layout.color_dialog_sethex);
				final EditText hex_edit=(EditText)content.findViewById(R.id.hex_edit);
				hex_edit.setText(Utilities.Int2Hex(GetColor()));
				ad.setPositiveButton(R.string.color_dialog_sethex_positive,new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog,int w) {
						int c=GetColor();
						// UpdateAll then re-places all three cursors and recolors everything from
						// the new value.
						SetColorInternally(Utilities.Hex2Int(hex_edit.getText().toString(),c));
						UpdateAll();
						dialog.dismiss();
					}
				});
				ad.setNegativeButton(R.string.color_dialog_sethex_negative,null);
				ad.setView(content);
				ad.show();
			}
		});
		
		color_field.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v,MotionEvent e) {
				// DOWN, MOVE and UP all update, so a single tap picks a value as well as a drag;
				// other actions are not consumed.
				if( e.getAction()==MotionEvent.ACTION_MOVE||e.getAction()==MotionEvent.ACTION_DOWN||e.getAction()==MotionEvent.ACTION_UP ) {
					float x=e.getX();
					float y=e.getY();
					// Clamping keeps saturation and brightness in 0..1 while the finger is dragged
					// outside the field.
					if( x<0 ) x=0; else if( x>color_field.getMeasuredWidth() ) x=color_field.getMeasuredWidth();
					if( y<0 ) y=0; else if( y>color_field.getMeasuredHeight() ) y=color_field.getMeasuredHeight();
					current_hsb[1]=( x )/( color_field.getMeasuredWidth() );
					// Y is inverted so the top edge is full brightness: on a 200 px high field,
					// y=50 gives 1-50/200=0.75.
					current_hsb[2]=1-( y )/( color_field.getMeasuredHeight() );
					UpdateFromSV();
					return true;
				} else return false;
			}
		});
		color_hue.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v,MotionEvent e) {
				boolean rval=false;
				if( e.getAction()==MotionEvent.ACTION_MOVE||e.getAction()==MotionEvent.ACTION_DOWN||e.getAction()==MotionEvent.ACTION_UP ) {
					float y=e.getY();
					if( y<0 ) y=0; else if( y>color_hue.getMeasuredHeight() ) y=color_hue.getMeasuredHeight();
					// The top of the strip is hue 1 and the bottom hue 0; y=0 gives 1.
					current_hsb[0]=1-( y )/( color_hue.getMeasuredHeight() );
					UpdateFromHue();
					rval=true;
				}
				return rval;
			}
		});
		color_alpha.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v,MotionEvent e) {
				boolean rval=false;
				if( e.getAction()==MotionEvent.ACTION_MOVE||e.getAction()==MotionEvent.ACTION_DOWN||e.getAction()==MotionEvent.ACTION_UP ) {
					float x=e.getX();
					if( x<0 ) x=0; else if( x>color_alpha.getMeasuredWidth() ) x=color_alpha.getMeasuredWidth();
					// The left edge is fully opaque: on a 100 px wide strip, x=25 gives alpha 0.75
					// and x=100 gives 0.
					current_alpha=1-( x )/( color_alpha.getMeasuredWidth() );
					UpdateFromAlpha();
					rval=true;
				}
				return rval;
			}
		});
		
		ad.setTitle(title);
		ad.setPositiveButton(R.string.color_dialog_positive,new DialogInterface.OnClickListener() {
			// Every outcome passes the current color, so the caller decides whether to apply it.
			@Override public void onClick(DialogInterface dialog,int w) { callback.Call(POSITIVE,GetColor()); }
		});
		ad.setNegativeButton(R.string.color_dialog_negative,new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog,int w) { callback.Call(NEGATIVE,GetColor()); }
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) { callback.Call(CANCEL,GetColor()); }
		});
		
		dialog=ad.create();
		// Zero spacing lets the inflated layout fill the dialog edge to edge.
		dialog.setView(view,0,0,0,0);
		
		// cursors can only be placed once the views have been measured
		ViewTreeObserver vto=view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				UpdateAll();
				
				// Removed after the first pass so the cursors are placed from measured sizes only
				// once; afterwards the touch handlers and SetColor keep them current.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	public ColorDialog(int color,Callable call) {
		this(Utilities.res.getString(R.string.color_dialog_default_title),color,call);
	}
	
	/**
	 * Saturation and brightness do not change the hue, so the SV field is not redrawn; the alpha
	 * strip is recolored because its base color changed.
	 */
	void UpdateFromSV() {
		MoveCursorSV();
		color_alpha.SetColor(GetColor());
		UpdateGeneral();
	}
	void UpdateFromHue() {
		MoveCursorHue();
		color_field.SetHue(current_hsb[0]);
		color_alpha.SetColor(GetColor());
		UpdateGeneral();
	}
	/**
	 * Alpha does not affect the other fields, so only its cursor, the preview and the hex text
	 * change.
	 */
	void UpdateFromAlpha() {
		MoveCursorAlpha();
		UpdateGeneral();
	}
	/**
	 * Refreshes everything; needed whenever the color changes from outside a touch, such as hex
	 * input or SetColor.
	 */
	void UpdateAll() {
		MoveCursorHue();
		MoveCursorAlpha();
		MoveCursorSV();
		color_field.SetHue(current_hsb[0]);
		color_alpha.SetColor(GetColor());
		UpdateGeneral();
	}
	
	final private String hex_view_prefix;
	void UpdateGeneral() {
		int c=GetColor();
		new_color.SetColor(c);
		hex_view.setText(hex_view_prefix+Utilities.Int2Hex(c));
	}
	
	protected void MoveCursorHue() {
		// Inverse of the hue touch mapping: hue 1 puts the cursor at y=0, the top of the strip.
		float y=color_hue.getMeasuredHeight()-current_hsb[0]*color_hue.getMeasuredHeight();
		RelativeLayout.LayoutParams layout_params=(RelativeLayout.LayoutParams) cursor_hue.getLayoutParams();
		// Margins are relative to the container's content area, so its padding is subtracted, and
		// half the cursor size is removed so the cursor centres on the point.
		layout_params.leftMargin=(int)(color_hue.getLeft()-Math.ceil(cursor_hue.getMeasuredWidth()/2)-container.getPaddingLeft());
		layout_params.topMargin=(int)(color_hue.getTop()+y-Math.ceil(cursor_hue.getMeasuredHeight()/2)-container.getPaddingTop());
		cursor_hue.setLayoutParams(layout_params);
	}
	protected void MoveCursorAlpha() {
		// Inverse of the alpha touch mapping: alpha 1 gives x=0, the left edge.
		float x=color_alpha.getMeasuredWidth()-current_alpha*color_alpha.getMeasuredWidth();
		RelativeLayout.LayoutParams layout_params=(RelativeLayout.LayoutParams) cursor_alpha.getLayoutParams();
		layout_params.leftMargin=(int)(color_alpha.getLeft()+x-Math.ceil(cursor_alpha.getMeasuredWidth()/2)-container.getPaddingLeft());
		layout_params.topMargin=(int)(color_alpha.getTop()-Math.ceil(cursor_alpha.getMeasuredHeight()/2)-container.getPaddingTop());
		cursor_alpha.setLayoutParams(layout_params);
	}
	protected void MoveCursorSV() {
		// Inverse of the field's touch mapping: saturation grows left to right, brightness falls
		// top to bottom.
		float x=current_hsb[1]*color_field.getMeasuredWidth();
		float y=( 1-current_hsb[2] )*color_field.getMeasuredHeight();
		RelativeLayout.LayoutParams layout_params=(RelativeLayout.LayoutParams) cursor_sv.getLayoutParams();
		layout_params.leftMargin=(int)(color_field.getLeft()+x-Math.ceil(cursor_sv.getMeasuredWidth()/2)-container.getPaddingLeft());
		layout_params.topMargin=(int)(color_field.getTop()+y-Math.ceil(cursor_sv.getMeasuredHeight()/2)-container.getPaddingTop());
		cursor_sv.setLayoutParams(layout_params);
	}
	
	private int GetColor() {
		// The cast truncates: alpha 0.5 becomes 127, not 128.
		return Utilities.HSBToColor((int)(current_alpha*255),current_hsb); // int alpha,float[] hsb
	}
	private void SetColorInternally(int color) {
		Utilities.ColorToHSB(color,current_hsb);
		// Alpha comes from the top byte: a color 0x80xxxxxx gives 128/255, about 0.502.
		current_alpha=((color>>24)&255)/255.0f;
	}
	
	/**
	 * Unlike SetColorInternally, this also moves cursors and recolors views, so it relies on the
	 * views having been measured.
	 */
	void SetColor(int color) {
		SetColorInternally(color);
		UpdateAll();
	}
	
	private boolean updating_text=false;
	
	Dialog GetDialog() { return dialog; }
	void Show() { dialog.show(); }
}
