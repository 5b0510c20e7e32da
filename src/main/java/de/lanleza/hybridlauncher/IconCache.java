/*
 * Caches icon drawables by string key in a size-bounded LRU cache whose capacity is given in KiB.
 * Only bitmap drawables count toward that capacity, by their pixel byte size. Lookups return null
 * for missing keys, and the two store methods keep either a thumbnail made by
 * Utilities.CreateIconThumbnail or the drawable unchanged.
 */
package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCacheEx;

public class IconCache
{
    int size = 0;
    private LruCacheEx<String, Drawable> lru_cache = null;

    /**
     * Capacity is counted in the units sizeOf returns, which are KiB.
     */
    IconCache( int size_kib )
    {
        size = size_kib;
        lru_cache = new LruCacheEx<String, Drawable>( size )
        {
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf( String key, Drawable drawable )
            {
                // Bitmap bytes divided by 1024 with integer division: a 48x48 ARGB_8888 bitmap has
                // 9216 bytes and counts 9, one under 1024 bytes counts 0, and non-bitmap drawables
                // always count 0. Before HONEYCOMB_MR1 the bytes are computed as row bytes times
                // height.
                return (drawable instanceof BitmapDrawable ?
                        ( Utilities.version_int >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
                                ( (BitmapDrawable)drawable ).getBitmap().getByteCount() :
                                Utilities.version_int < Build.VERSION_CODES.HONEYCOMB_MR1 ? ( (BitmapDrawable)drawable ).getBitmap().getRowBytes() * ( (BitmapDrawable)drawable ).getBitmap().getHeight() : 0 ) : 0 ) / 1024;
            }
        };
    }

    Drawable GetIcon( String icon )
    {
        Drawable ret = null;
        // The hasEntry check makes a missing key return null.
        if( lru_cache.hasEntry( icon ) )
        {
            ret = lru_cache.get( icon );
        }
        return ret;
    }

    Drawable CreateIcon( String icon, Drawable add )
    {
        return lru_cache.put( icon, Utilities.CreateIconThumbnail( add ), false );
    }

    Drawable CreateIconRaw( String icon, Drawable add )
    {
        return lru_cache.put( icon, add, false );
    }
}
