/*
 * Pager that moves the wallpaper sideways as pages scroll, mapping the position across all pages
 * to a horizontal offset from 0 at the first page to 1 at the last. Offsets are sent with the
 * window token captured on attach, and no offset is sent before a token is held.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class IntroViewPager extends ViewPager
{
    IBinder token = null;

    public IntroViewPager(Context context)
    {
        super(context);
    }

    public IntroViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        token = getWindowToken();
        // Starts the wallpaper at its left edge, matching the first page.
        Utilities.wallpaper_manager.setWallpaperOffsets(token, 0, 0);
    }

    @Override
    public void onPageScrolled(int page, float page_offset, int page_offset_pixels)
    {
        if(token != null)
        {
            // c is the number of gaps between pages. With 4 pages c is 3, and halfway from page 1
            // to page 2 gives 1/3 + 0.5/3 = 0.5.
            float c = getAdapter().getCount() - 1;
            float x = page / c + page_offset / c;
            Utilities.wallpaper_manager.setWallpaperOffsets(token, x, 0);
        }
        super.onPageScrolled(page, page_offset, page_offset_pixels);
    }
}
