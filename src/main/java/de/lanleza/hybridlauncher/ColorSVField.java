/*
 * Draws the saturation/brightness square for one hue. A vertical white-to-black gradient is
 * multiplied with a horizontal gradient from white to the full-saturation, full-brightness color
 * of that hue. The top-left is therefore white, the right edge the pure hue and the bottom black.
 * SetHue changes only the hue and forces a redraw.
 */
package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorSVField extends View {
	Paint paint=new Paint();
	Shader brightness_shader=null;
	final float[] color={ 1,1,1 };
	
	public ColorSVField(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	public ColorSVField(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	@SuppressLint("DrawAllocation")
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Built once and cached, so it keeps the height measured at the first draw.
		if( brightness_shader==null ) brightness_shader=new LinearGradient(0,0,0,getMeasuredHeight(),0xffffffff,0xff000000,Shader.TileMode.CLAMP);
		
		int rgb=Utilities.HSBToColor(color);
		Shader saturation_shader=new LinearGradient(0,0,getMeasuredWidth(),0,0xffffffff,rgb,Shader.TileMode.CLAMP);
		Shader shader=new ComposeShader(brightness_shader,saturation_shader,PorterDuff.Mode.MULTIPLY);
		
		paint.setShader(shader);
		// The full rect is painted with the border paint, and the gradient is inset 2 px so a 2 px
		// border remains visible.
		canvas.drawRect(0,0,getMeasuredWidth(),getMeasuredHeight(),Utilities.color_border_paint);
		canvas.drawRect(2,2,getMeasuredWidth()-2,getMeasuredHeight()-2,paint);
	}
	
	void SetHue(float hue) {
		color[0]=hue;
		invalidate();
	}
}
