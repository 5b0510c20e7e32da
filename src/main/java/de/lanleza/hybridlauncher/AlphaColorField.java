/*
 * Draws a color swatch inside a border: a checkerboard fills the area inset by 2 pixels, and over
 * it a horizontal gradient runs from the fully opaque color on the left to the same color fully
 * transparent on the right. SetColor stores the color, rebuilds the gradient and triggers a
 * redraw. onDraw rebuilds the checkerboard and the gradient whenever the view's size changes. The
 * gradient endpoints come from alpha_bounds, which is shared by both paths.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom canvas used to display a color and its gradation to transparency along the x-axis in whatever layout you place it in.
 */
public class AlphaColorField extends View {

    Paint paint = new Paint();
    int color = 0;
    Rect alpha_bounds = new Rect();
    Shader alpha_shader;
    AlphaPatternDrawable alpha_drawable;

    public AlphaColorField(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public AlphaColorField(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    void Init() {
        // Checker squares are 5 density-independent pixels; at density 2 that is 10 pixels.
        alpha_drawable = new AlphaPatternDrawable((int) (5 * Utilities.density));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // draw border
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(),
                Utilities.color_border_paint);

        // set up bounds
        alpha_bounds.set(2, 2, getMeasuredWidth() - 2, getMeasuredHeight() - 2);

        // draw pattern
        if (!alpha_bounds.equals(alpha_drawable.getBounds())) {
            // Runs only when the size changes, since the gradient's endpoints depend on these
            // bounds.
            alpha_drawable.setBounds(alpha_bounds);
            CreateShader();
        }
        alpha_drawable.draw(canvas);

        // draw alpha shader
        paint.setShader(alpha_shader);
        canvas.drawRect(alpha_bounds, paint);
    }

    void SetColor(final int _color) {
        color = _color;
        CreateShader();
        // Schedules onDraw so the new gradient is painted.
        invalidate();
    }

    void CreateShader() {
        // The input's alpha byte is dropped. For 0x80FF0000, col is 0xFFFF0000 and acol is
        // 0x00FF0000, so the gradient always fades from fully opaque to fully transparent.
        final int r = (color >> 16) & 0xff;
        final int g = (color >> 8) & 0xff;
        final int b = color & 0xff;
        final int col = 0xff000000 | (r << 16) | (g << 8) | b;
        final int acol = (r << 16) | (g << 8) | b;
        alpha_shader = new LinearGradient(alpha_bounds.left, alpha_bounds.top,
                alpha_bounds.right, alpha_bounds.top, col, acol,
                Shader.TileMode.CLAMP);
    }
}
