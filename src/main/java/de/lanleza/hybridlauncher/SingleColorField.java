/*
 * Draws a color swatch: an optional border, then a checkerboard alpha pattern inside it, then the
 * color painted over the pattern so that translucent colors let it show through. The border size
 * and color come from constructor arguments or from XML attributes. SetColor changes the painted
 * color and requests a redraw.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SingleColorField extends View {
    
    private static final String FLUXNETZNS_BORDER_SIZE = "border_size";
    private static final String FLUXNETZNS_BORDER_COLOR = "border_color";
    
    AlphaPatternDrawable alpha_drawable = null;
    
    Paint paint = new Paint();
    
    int color = 0;
    
    Rect alpha_bounds = new Rect();

    public SingleColorField(Context context, int bs, int bc) {
        super(context);
        alpha_drawable = new AlphaPatternDrawable((int) (5 * Utilities.density));
        border_size = bs;
        border_color = bc;
    }

    public SingleColorField(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public SingleColorField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }
    
    /**
     * These initializers run before any constructor body, so the values the constructors set are
     * not overwritten; -1 selects the default border.
     */
    int border_size = -1;
    int border_color = 0;
    
    void Init(AttributeSet attrs) {
    	alpha_drawable = new AlphaPatternDrawable((int) (5 * Utilities.density));
    	
        border_size = attrs.getAttributeIntValue("http://vendor.example", FLUXNETZNS_BORDER_SIZE, -1);
        border_color = attrs.getAttributeIntValue("http://vendor.example", FLUXNETZNS_BORDER_COLOR, 0xff6e6e6e);
    }
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int border = border_size;
        
        // Size -1 fills the view with the shared border paint and insets everything by 2 px, so
        // for a 100x40 view the pattern covers 2,2 to 98,38. A size of 0 draws no border, and the
        // pattern fills the whole view.
        if (border_size == -1) {
        	border = 2;
        	canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), Utilities.color_border_paint);
        }
        else if (border_size > 0) {
        	paint.setColor(border_color);
        	canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        }
        
        alpha_bounds.set(border, border, getMeasuredWidth()-border, getMeasuredHeight()-border);
        
        // The pattern's bounds are reset only when the view size or border changed, not on every
        // draw.
        if (!alpha_bounds.equals(alpha_drawable.getBounds()))
            alpha_drawable.setBounds(alpha_bounds);
        
        alpha_drawable.draw(canvas);
        
        paint.setColor(color);
        canvas.drawRect(alpha_bounds, paint);
    }
    
    void SetColor(int _color) {
        color = _color;
        invalidate();
    }
}
