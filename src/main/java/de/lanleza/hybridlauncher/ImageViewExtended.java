/*
 * Image view that can draw its drawable through a color filter without leaving that filter on the
 * drawable. The filter is stored on the view, set on the drawable just for one onDraw pass, then
 * removed, so other users of the same drawable are not tinted by this view. Setting or clearing
 * the filter triggers a redraw.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewExtended extends ImageView
{
    ColorFilter safe_color_filter = null;

    public ImageViewExtended(Context context)
    {
        super(context);
    }

    public ImageViewExtended(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ImageViewExtended(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void SetSafeColorFilter(ColorFilter f)
    {
        safe_color_filter = f;
        // Without a redraw the new filter would only appear on the next unrelated draw.
        invalidate();
    }

    public void ClearSafeColorFilter()
    {
        safe_color_filter = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(safe_color_filter == null)
        {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getDrawable();
        if(drawable != null)
            drawable.setColorFilter(safe_color_filter);

        super.onDraw(canvas);

        // Passing null clears any filter on the drawable, including one set elsewhere, so a filter
        // added by other code is not kept while a safe filter is active.
        if(drawable != null)
            drawable.setColorFilter(null);
    }
}
