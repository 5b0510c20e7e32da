/*
 * Draws one dot per ViewPager page, centred in a row, and grows the dots for the current and next
 * page in proportion to the scroll offset. As a page-change listener, it records the page position
 * and offset from onPageScrolled and redraws. DrawDots reads the page count from the pager's
 * adapter on each draw. When cut_at_dot is positive, pages are split into two groups and only the
 * group being viewed is shown.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class DotViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	public DotViewPagerIndicator(Context context) {
		super(context);
	}
	public DotViewPagerIndicator(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	public DotViewPagerIndicator(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	
	private ViewPager view_pager=null;
	void SetViewPager(ViewPager p) { view_pager=p; }
	private int dot_size=0;
	void SetDotSize(int ds) { dot_size=ds; }
	void SetDotSizeDp(float ds) { dot_size=Utilities.DpToPx(ds); }
	private float dot_spacing=3.2f;
	void SetDotSpacing(float ds) { dot_spacing=ds; }
	private float dot_selected_zoom=1.6f;
	void SetDotSelectedZoom(float dsz) { dot_selected_zoom=dsz; }
	private int dot_color=0xcbffffff;
	void SetDotColor(int c) { dot_color=c; }
	private int dot_shadow_color=0x44111111;
	void SetDotShadowColor(int sc) { dot_shadow_color=sc; }
	private int dot_shadow_offset_x=0;
	private int dot_shadow_offset_y=2;
	void SetDotShadowOffset(int x,int y) {
		dot_shadow_offset_x=x;
		dot_shadow_offset_y=y;
	}
	void SetDotShadowOffsetX(int x) { dot_shadow_offset_x=x; }
	void SetDotShadowOffsetY(int y) { dot_shadow_offset_y=y; }
	
	/**
	 * Size of the first group; 0 disables the split.
	 */
	private int cut_at_dot=0;
	void SetCutAtDot(int d) { cut_at_dot=d; }
	
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private int selected_dot=0;
	private float selected_dot_offset=0;
	void DrawDots(Canvas canvas) {
		if( view_pager==null ) return;
		
		int sel_dot=selected_dot;
		int d_count=view_pager.getAdapter().getCount();
		if( d_count<=0 ) return;
		// pages are split into two groups at cut_at_dot, only the current group gets dots
		if( cut_at_dot>0 ) {
			// With cut_at_dot=3 and 7 pages, position 2 with offset 0.7 counts as the second
			// group: d_count=4 and sel_dot=-1, so dot 0 grows by 0.7 through the next-dot branch.
			// The same position with offset 0.3 stays in the first group with 3 dots.
			if( sel_dot>=cut_at_dot-1&&( sel_dot!=cut_at_dot-1||!( selected_dot_offset<0.5f ) ) ) {
				d_count-=cut_at_dot;
				sel_dot-=cut_at_dot;
			} else {
				d_count=cut_at_dot;
			}
		}
		
		int d_size=dot_size;
		// A size of 0 or less falls back to the view height.
		if( d_size<=0 ) d_size=getMeasuredHeight();
		
		// Dots plus gaps of dot_spacing dot widths: 5 dots of 10 px at spacing 3.2 give
		// 50+4*10*3.2=178 px, capped at the view width.
		int w=(int)( d_count*d_size+( d_count-1 )*d_size*dot_spacing );
		if( w>getMeasuredWidth() ) w=getMeasuredWidth();
		int w_off_x=( getMeasuredWidth()-w )/2;
		int cy=getMeasuredHeight()/2;
		for (int i=0; i<d_count; ++i) {
			int cx=w_off_x+(int)( ( i+0.5 )*w/d_count );
			
			float d_zoom=1;
			if( sel_dot==i ) {
				// Zoom shifts from the current dot to the next: offset 0.25 with zoom 1.6 gives
				// 1+0.75*1.6=2.2 here and 1+0.25*1.6=1.4 on the next dot.
				d_zoom+=( 1-selected_dot_offset )*dot_selected_zoom;
			} else if( sel_dot==i-1 ) {
				d_zoom+=selected_dot_offset*dot_selected_zoom;
			}
			float d_size_half=d_size*0.5f*d_zoom;
			
			paint.setColor(dot_shadow_color);
			canvas.drawCircle(dot_shadow_offset_x+cx,dot_shadow_offset_y+cy,d_size_half,paint);
			paint.setColor(dot_color);
			canvas.drawCircle(cx,cy,d_size_half,paint);
		}
	}
	
	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		DrawDots(canvas);
	}
	@Override public void onPageScrollStateChanged(int state) {
		invalidate();
	}
	@Override public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {
		selected_dot=position;
		selected_dot_offset=positionOffset;
		invalidate();
	}
	@Override public void onPageSelected(int position) { }
}
