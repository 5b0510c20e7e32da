package de.lanleza.hybridlauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * This Drawable can be used to draw a pattern that can be used to show transparency. The
 * pattern is made up from two colors: white and gray.
 */
public class AlphaPatternDrawable extends Drawable {
    private int rectangle_size;

    private final Paint paint = new Paint();
    private final Paint paint_white = new Paint();
    private final Paint paint_gray = new Paint();

    private int count_rects_x;
    private int count_rects_y;

    private Bitmap bitmap;

    static final int WHITE_COLOR = 0xffededed;
    static final int GRAY_COLOR = 0xffbebebe;

    /**
     * @param _rectangle_size size of one square of the pattern in pixels
     */
    public AlphaPatternDrawable(final int _rectangle_size) {
        this.rectangle_size = _rectangle_size;
        paint_white.setColor(WHITE_COLOR);
        paint_gray.setColor(GRAY_COLOR);
    }

    @Override
    public void draw(final Canvas canvas) {
        // no pattern exists while the bounds are empty
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);

        final int height = bounds.height();
        final int width = bounds.width();
        // Counts are the whole squares that fit. The inclusive loops in GenPattern add one more
        // row and column to cover any remainder.
        count_rects_x = (int) Math.ceil((width / rectangle_size));
        count_rects_y = (int) Math.ceil((height / rectangle_size));

        GenPattern();
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(final int alpha) {
        // not supported
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // not supported
    }

    private void GenPattern() {
        int color_toggler = 1;
        // Bitmap.createBitmap throws on zero or negative sizes. Until the bounds are non-empty,
        // the bitmap stays null or keeps its previous pattern.
        if (getBounds().width() <= 0 || getBounds().height() <= 0) {
            // bounds are not yet set to a sufficient size. return.
            return;
        }
        // The pattern is rendered once per bounds change; draw only copies this bitmap.
        bitmap = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Rect rect = new Rect();

        boolean white = true;
        // For example, width 23 with 5 px squares gives a count of 4. j then runs 0..4 and draws
        // five squares; the last one, 20..25, is clipped at 23.
        for (int i = 0; i <= count_rects_y; i++) {
            // Each row starts with the opposite color of the row above, giving a checkerboard.
            white = (color_toggler == 1);
            for (int j = 0; j <= count_rects_x; j++) {
                rect.top = i * rectangle_size;
                rect.left = j * rectangle_size;
                rect.bottom = rect.top + rectangle_size;
                rect.right = rect.left + rectangle_size;
                canvas.drawRect(rect, white ? paint_white : paint_gray);
                white = !white;
            }
            color_toggler = 1 - color_toggler;
        }

    }
}
