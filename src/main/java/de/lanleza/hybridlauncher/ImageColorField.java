package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageColorField extends ImageView
{
    public ImageColorField( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public ImageColorField( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    /**
     * The border paint fills the whole view, then the drawable is inset 2px on each side. A 40x40
     * view shows the color at 2..38, leaving a 2px frame.
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
        Drawable draw = getDrawable();

        // draw the border.
        canvas.drawRect( 0, 0, getMeasuredWidth(), getMeasuredHeight(), Utilities.color_border_paint );

        // draw the scaled color again (with a 2px offset), so that the border around the box forms
        draw.setBounds( 2, 2, getMeasuredWidth() - 2, getMeasuredHeight() - 2 );
        draw.draw( canvas );
    }
}
