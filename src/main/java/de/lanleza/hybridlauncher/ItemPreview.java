/*
 * Container that shows one Item, letting the item compute and apply its own layout while this view
 * only chooses its own height and where the item sits. Each setter stores its flag and requests
 * layout, so measuring runs again and applies the new placement. Setting a new item detaches the
 * previous one first.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ItemPreview extends ViewGroup
{
    /**
     * Margin in pixels kept above and below the item when cropping, and the top offset when the
     * item is centered only horizontally.
     */
    static final int GAP = 12;

    private Item item;
    private boolean center = true;
    private boolean center_vertical = false;
    private boolean crop = true;

    public ItemPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ItemPreview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if(item != null)
        {
            // The item's layout is computed first because the cropped height depends on it.
            int[] occupied = item.CalculateLayout();
            item.Layout();

            if(crop)
                setMeasuredDimension(width, occupied[7] - occupied[1] + GAP * 2);
            else
                setMeasuredDimension(width, width);
        }

        // Placement uses the width and height measured by super, not the cropped height set above,
        // so vertical centering refers to the space the parent offered.
        if(item != null)
        {
            if(center)
            {
                if(center_vertical)
                    item.SetPosition((int) (0.5 * width - 0.5 * item.width), (int) (0.5 * height - 0.5 * item.height));
                else
                    item.SetPosition((int) (0.5 * width - 0.5 * item.width), GAP);
            }
            else
                item.SetPosition(0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if(item != null)
        {
            // This view places no children itself; the item recalculates and lays out its own
            // views on every layout pass.
            item.CalculateLayout();
            item.Layout();
        }
    }

    void Update()
    {
        requestLayout();
    }

    void SetItem(Item i)
    {
        // A null item is ignored and the current item stays in place.
        if(i != null)
        {
            if(item != null)
                item.RemoveFrom(this);

            item = i;
            item.AddTo(this, -1);

            Update();
        }
    }

    void SetItemCenter(boolean c)
    {
        center = c;
        Update();
    }

    void SetItemCenterVertical(boolean cv)
    {
        center_vertical = cv;
        Update();
    }

    boolean GetItemCenterVertical()
    {
        return center_vertical;
    }

    boolean GetItemCenter()
    {
        return center;
    }

    void SetCrop(boolean c)
    {
        crop = c;
        Update();
    }

    boolean GetCrop()
    {
        return crop;
    }
}
