package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * This ViewPager applies a transition effect, chosen per swipe, to the registered pages on either
 * side of the scroll position.
 */
public class AnimatedViewPager extends ViewPager
{
	///*** CONSTANTS	***///

	// The effect types, when changed: please update all constants
	public static final int	EFFECT_RANDOM				= -1;
	public static final int	EFFECT_STANDARD				= 0;
	public static final int	EFFECT_TABLET				= 1;
	public static final int	EFFECT_CUBE_INNER			= 2;
	public static final int	EFFECT_CUBE_OUTER			= 3;
	public static final int	EFFECT_FLIP_VERTICAL		= 4;
	public static final int	EFFECT_FLIP_HORIZONTAL		= 5;
	public static final int	EFFECT_STACK				= 6;
	public static final int	EFFECT_ZOOM_IN				= 7;
	public static final int	EFFECT_ZOOM_OUT				= 8;
	public static final int	EFFECT_ROTATE_UP			= 9;
	public static final int	EFFECT_ROTATE_DOWN			= 10;
	public static final int	EFFECT_ACCORDION			= 11;
	public static final int	EFFECT_PANE_LEFT			= 12;
	public static final int	EFFECT_PANE_RIGHT			= 13;
	public static final int	EFFECT_PANE_AUTO			= 14;
	public static final int	EFFECT_PANE_INVERSE_AUTO	= 15;
	public static final int	EFFECT_DIASHOW_LEFT			= 16;
	public static final int	EFFECT_DIASHOW_RIGHT		= 17;
	public static final int	EFFECT_DIASHOW_AUTO			= 18;
	/**
	 * EFFECT_RANDOM draws from 0 up to this value, so the highest effect must stay last. An effect
	 * added after it is never picked at random unless that bound moves with it.
	 */
	public static final int	EFFECT_DIASHOW_INVERSE_AUTO	= 19;

	public static final float	ANIM_PANE_SKEW_ANGLE		= 20.0f;
	public static final float	ANIM_DIA_PANE_SKEW_ANGLE	= 20.0f;
	public static final float	ANIM_CUBE_SWEEP_ANGLE		= 65.0f;
	private static final float	EFFECT_ZOOM_MAX_ZOOM		= 0.50f;
	private static final float	EFFECT_ROTATE_MAX_ROTATION	= 15.0f;
	private static final float	EFFECT_SCALE_MAX_SCALE		= 0.50f;

// ENUMS //
	private enum State
	{
		IDLE, GOING_LEFT, GOING_RIGHT
	}

// VARIABLES //
	private HashMap<Integer, View>	view_position_map	= new LinkedHashMap<Integer, View>();
	/**
	 * Starts as null, not IDLE. onPageScrolled then takes the non-IDLE branch until the first zero
	 * offset sets IDLE.
	 */
	private State					state;
	private View					left;
	private View					right;
	private float					rotation;
	private float					translation;
	private boolean					paging_enabled		= true;
	private boolean					fade_enabled		= false;
	private int						transition_effect	= 0;
	private int						use_effect			= 0;
	float							position_offset		= 0;
	int								position_offset_pixels;
	private int						old_page;
	private Matrix					matrix				= new Matrix();
	private Camera					camera				= new Camera();
	private float					down_y				= 0;																						// if the touch event changes y, keep it

	// (Only) next to issues with nested views trying to scroll vertically this methods checks the drag delta from the touch down position seperated on x and y
	// The PagerContainer uses this to disable the listener once the treshold from the primary sensing axis has been reached
	private float					check_drag_down_x	= 0.0f;																						// x position of the first touch down (to calculate touch treshold)
	private float					check_drag_down_y	= 0.0f;																						// y position of the first touch down (to calculate touch treshold)
	private float					slop				= 0.0f;																						// touch treshold
	/**
	 * This is reused for every call to GetOffsetXForRotation, so scroll frames allocate no array.
	 */
	private float[]					tmp_float			= new float[2];

	Random							rnd					= new Random();

// CONSTRUCTOR, INIT //
	public AnimatedViewPager(Context context)
	{
		super(context);
		Init(context);
	}


	public AnimatedViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init(context);
	}


	void Init(Context context)
	{
		// Rotated, scaled and translated pages draw outside their bounds. Without this they would
		// be cut off.
		setClipChildren(false);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		slop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		// The slop never goes below 40 pixels, whatever the device reports.
		if (slop < 40)
			slop = 40;
	}


/**
 * If you catch a scroll event: yes true
 * 
 * @param event
 * @return true if a valid scroll x event was caught - if the scroll is more into y, retun false so its children can try to catch it
 */
// recognize scrolling events (for children) //
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		boolean ret = false;
		if (paging_enabled)
			ret = super.onInterceptTouchEvent(event);
		// The mask strips the pointer index bits, so multi-touch down and move codes still match.
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				check_drag_down_x = event.getX();
				check_drag_down_y = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// diff_y is 0 for moves, because dispatchTouchEvent pins y before this runs. With
				// slop 40, a 30 px sideways move is not intercepted, but a 41 px one is; with paging
				// off, none is.
				float diff_x = check_drag_down_x - event.getX();
				float diff_y = check_drag_down_y - event.getY();
				double diff = Math.sqrt((diff_x * diff_x) + (diff_y * diff_y));
				if (paging_enabled && diff > slop)
				{
					ret = true;
				}
				break;
		}
		return ret;
	}


	// With paging off, a gesture that no child takes does not page either.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return paging_enabled && super.onTouchEvent(event);
	}


/**
 * Set how your pages flip
 * 
 * @param effect
 */
	public void SetTransitionEffect(int effect)
	{
		this.transition_effect = effect;
	}


	public void SetPagingEnabled(boolean enabled)
	{
		this.paging_enabled = enabled;
	}


	public void SetFadeEnabled(boolean enabled)
	{
		this.fade_enabled = enabled;
	}


	public int GetTransitionEffect()
	{
		return transition_effect;
	}


	public boolean GetPagingEnabled()
	{
		return paging_enabled;
	}


	public boolean GetFadeEnabled()
	{
		return fade_enabled;
	}


/**
 * Page flipping with a pane rotating left and right
 * 
 * @param to_right left or right
 */
	private void AnimatePane(boolean to_right)
	{
		// This is 0 at both ends of the scroll, so the pager always comes to rest unrotated. At
		// offset 0.5 it gives (1 - cos π) / 2 × 0.5 × 20 = 10 degrees. Here the whole pager
		// rotates, not the single pages.
		float angle = (float) (1 - Math.cos(2 * Math.PI * this.position_offset)) * 0.5f * this.position_offset;
		angle *= ANIM_PANE_SKEW_ANGLE;
		ViewHelper.setPivotX(this, getMeasuredWidth() * 0.5f);
		ViewHelper.setPivotY(this, getMeasuredHeight() * 0.5f);
		if (to_right)
			angle = -angle;
		ViewHelper.setRotationY(this, angle);
	}


/**
 * Blend pages with a rotation
 * 
 * @param to_right left or right
 */
	private void AnimateDiashow(boolean to_right)
	{
		// rotate
		float angle = (float) (1 - Math.cos(2 * Math.PI * this.position_offset)) * 0.5f * this.position_offset;
		angle *= ANIM_DIA_PANE_SKEW_ANGLE;
		// left
		if (left != null)
		{
			ViewHelper.setPivotX(left, getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(left, getMeasuredHeight() * 0.5f);
			ViewHelper.setRotationY(left, to_right ? -angle : angle);
		}
		// right
		if (right != null)
		{
			ViewHelper.setPivotX(right, getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(right, getMeasuredHeight() * 0.5f);
			ViewHelper.setRotationY(right, to_right ? -angle : angle);
		}
	}


/**
 * Flip two pages like a cube
 * 
 * @param inside if false, a 2nd cube is born, where you have a vortex in you cube ;)
 */
	private void AnimateCube(boolean inside)
	{
		// left
		if (left != null)
		{
			float degrees = ANIM_CUBE_SWEEP_ANGLE * this.position_offset;
			// Each page hinges on the edge it shares with the other. Left goes from 0 to 65
			// degrees as offset goes from 0 to 1, and right goes from -65 to 0.
			ViewHelper.setPivotX(left, getMeasuredWidth());
			ViewHelper.setPivotY(left, getMeasuredHeight() * 0.5f);
			ViewHelper.setRotationY(left, inside ? degrees : -degrees);
		}
		// right
		if (right != null)
		{
			float degrees = -ANIM_CUBE_SWEEP_ANGLE * (1 - this.position_offset);
			ViewHelper.setPivotX(right, 0);
			ViewHelper.setPivotY(right, getMeasuredHeight() * 0.5f);
			ViewHelper.setRotationY(right, inside ? degrees : -degrees);
		}
	}


	/**
	 * Pages rotate around their vertical axis while a translation keeps their outer edge in place
	 */
	protected void AnimateTablet()
	{
		if (this.left != null)
		{
			float rotation = 30.0f * this.position_offset;

			translation = GetOffsetXForRotation(rotation, left.getMeasuredWidth(), left.getMeasuredHeight());
			ViewHelper.setPivotX(this.left, left.getMeasuredWidth() / 2);
			ViewHelper.setPivotY(this.left, left.getMeasuredHeight() / 2);
			ViewHelper.setTranslationX(this.left, translation);
			ViewHelper.setRotationY(this.left, rotation);
		}

		if (this.right != null)
		{
			float rotation = -30.0f * (1 - this.position_offset);

			translation = GetOffsetXForRotation(rotation, right.getMeasuredWidth(), right.getMeasuredHeight());
			ViewHelper.setPivotX(this.right, right.getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(this.right, right.getMeasuredHeight() * 0.5f);
			ViewHelper.setTranslationX(this.right, translation);
			ViewHelper.setRotationY(this.right, rotation);
		}
	}


	/**
	 * Pages flip and squeeze together
	 */
	private void AnimateAccordion()
	{
		if (this.left != null)
		{
			ViewHelper.setPivotX(this.left, left.getMeasuredWidth());
			ViewHelper.setPivotY(this.left, 0);
			// Each page shrinks toward the edge it shares with the other. At offset 0.5 both pages
			// are half width.
			ViewHelper.setScaleX(this.left, 1 - this.position_offset);
		}
		if (this.right != null)
		{
			ViewHelper.setPivotX(this.right, 0);
			ViewHelper.setPivotY(this.right, 0);
			ViewHelper.setScaleX(this.right, this.position_offset);
		}
	}


	/**
	 * Pages zoom in or out
	 * 
	 * @param in if not, it will zoom out and the page doesn't leave the screen but enlarges
	 */
	// zoom current page out/in, next/old page in/out //
	private void AnimateZoom(boolean in)
	{
		// pages scale
		float scale;

		// left
		if (left != null)
		{
			// The 0.5 and 1.5 equal 1 ∓ EFFECT_ZOOM_MAX_ZOOM only while that constant is 0.5. With
			// zoom in, the left page shrinks from 1.0 to 0.5 and the right grows from 0.5 to 1.0.
			if (in)
				scale = 0.5f + (1 - this.position_offset) * EFFECT_ZOOM_MAX_ZOOM;
			else
				scale = 1.5f - (1 - this.position_offset) * EFFECT_ZOOM_MAX_ZOOM;
			ViewHelper.setPivotX(this.left, left.getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(this.left, left.getMeasuredHeight() * 0.5f);
			ViewHelper.setScaleX(this.left, scale);
			ViewHelper.setScaleY(this.left, scale);
		}
		// right
		if (right != null)
		{
			if (in)
				scale = 0.5f + this.position_offset * EFFECT_ZOOM_MAX_ZOOM;
			else
				scale = 1.5f - this.position_offset * EFFECT_ZOOM_MAX_ZOOM;
			ViewHelper.setPivotX(this.right, right.getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(this.right, right.getMeasuredHeight() * 0.5f);
			ViewHelper.setScaleX(this.right, scale);
			ViewHelper.setScaleY(this.right, scale);
		}
	}


/**
 * Pages rotate up or down
 * 
 * @param up if false, the page rotates down
 */
	private void AnimateRotate(boolean up)
	{
		// page go up and down in a rotation while it scrolls
		if (left != null)
		{
			float rotation = EFFECT_ROTATE_MAX_ROTATION * this.position_offset;
			if (!up)
				rotation = -rotation;

			// make sure in a nice swing the top of the page does not laufe at the top
			translation = (float) (getMeasuredHeight() - getMeasuredHeight() * Math.cos(rotation * Math.PI / 180));
			if (up)
				translation = -translation;
			ViewHelper.setPivotX(this.left, left.getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(this.left, up ? 0 : left.getMeasuredHeight());
			ViewHelper.setTranslationY(this.left, translation);
			ViewHelper.setRotation(this.left, rotation);
		}
		if (right != null)
		{
			float rotation = -EFFECT_ROTATE_MAX_ROTATION + EFFECT_ROTATE_MAX_ROTATION * this.position_offset;
			if (!up)
				rotation = -rotation;
			translation = (float) (getMeasuredHeight() - getMeasuredHeight() * Math.cos(rotation * Math.PI / 180));
			if (up)
				translation = -translation;
			ViewHelper.setPivotX(this.right, right.getMeasuredWidth() * 0.5f);
			ViewHelper.setPivotY(this.right, up ? 0 : right.getMeasuredHeight());
			ViewHelper.setTranslationY(this.right, translation);
			ViewHelper.setRotation(this.right, rotation);
		}

	}


/**
 * Flip the pages like a body builder flips his cards
 */
	private void AnimateFlipHorizontal()
	{
		float degrees;

		if (left != null)
		{
			degrees = 180.0f * this.position_offset;

			// Past 90 degrees the page's back would face the viewer, so it is hidden. It is shown
			// again when a reversed swipe brings it back under 90.
			if (degrees > 90.0f)
				this.left.setVisibility(View.INVISIBLE);
			else
			{
				if (left.getVisibility() == View.INVISIBLE)
					left.setVisibility(View.VISIBLE);

				// Cancels the scroll so the page turns in place instead of sliding away.
				translation = this.position_offset_pixels;
				ViewHelper.setPivotX(this.left, left.getMeasuredWidth() * 0.5f);
				ViewHelper.setPivotY(this.left, left.getMeasuredHeight() * 0.5f);
				ViewHelper.setTranslationX(this.left, translation);
				ViewHelper.setRotationY(this.left, degrees);
			}
		}

		if (right != null)
		{
			degrees = -180.0f * (1 - this.position_offset);

			if (degrees < -90.0f)
				this.right.setVisibility(View.INVISIBLE);
			else
			{
				if (right.getVisibility() == View.INVISIBLE)
					right.setVisibility(View.VISIBLE);

				// The right page sits one page width plus margin further on. This pulls it back
				// onto the left page's screen spot. Example: width 1080, margin 0, offset_pixels
				// 540 gives -540 for the right page and +540 for the left.
				translation = -this.getWidth() - this.getPageMargin() + this.position_offset_pixels;
				ViewHelper.setPivotX(this.right, right.getMeasuredWidth() * 0.5f);
				ViewHelper.setPivotY(this.right, right.getMeasuredHeight() * 0.5f);
				ViewHelper.setTranslationX(this.right, translation);
				ViewHelper.setRotationY(this.right, degrees);
			}
		}
	}


	// flip the pages around their horizontal axis //
	private void AnimateFlipVertical()
	{
		float degrees;

		if (left != null)
		{
			degrees = 180.0f * this.position_offset;
			if (degrees > 90.0f)
				this.left.setVisibility(View.INVISIBLE);
			else
			{
				if (left.getVisibility() == View.INVISIBLE)
					left.setVisibility(View.VISIBLE);

				translation = this.position_offset_pixels;
				ViewHelper.setPivotX(this.left, left.getMeasuredWidth() * 0.5f);
				ViewHelper.setPivotY(this.left, left.getMeasuredHeight() * 0.5f);
				ViewHelper.setTranslationX(this.left, translation);
				ViewHelper.setRotationX(this.left, degrees);
			}
		}
		if (right != null)
		{
			degrees = -180.0f * (1 - this.position_offset);
			if (degrees < -90.0f)
				this.right.setVisibility(View.INVISIBLE);
			else
			{
				if (right.getVisibility() == View.INVISIBLE)
					right.setVisibility(View.VISIBLE);

				translation = -this.getWidth() - this.getPageMargin() + this.position_offset_pixels;
				ViewHelper.setPivotX(this.right, right.getMeasuredWidth() * 0.5f);
				ViewHelper.setPivotY(this.right, right.getMeasuredHeight() * 0.5f);
				ViewHelper.setTranslationX(this.right, translation);
				ViewHelper.setRotationX(this.right, degrees);
			}
		}
	}


/**
 * Pages stack on top of one another
 */
	protected void AnimateStack()
	{
		// scale the appearing page up while it stays in place
		if (right != null)
		{
			// The incoming page grows from 0.5 to 1.0 while staying on the screen spot of the
			// leaving page.
			float scale = (1.0f - EFFECT_SCALE_MAX_SCALE) + (EFFECT_SCALE_MAX_SCALE * this.position_offset);
			translation = -this.getWidth() - this.getPageMargin() + this.position_offset_pixels;
			ViewHelper.setScaleX(this.right, scale);
			ViewHelper.setScaleY(this.right, scale);
			ViewHelper.setTranslationX(this.right, translation);
		}
		// keep the leaving page on top
		if (left != null)
			left.bringToFront();
	}


/**
 * Pages fade as they are left or come home
 */
	protected void AnimateFade()
	{
		if (fade_enabled)
		{
			if (this.left != null)
				ViewHelper.setAlpha(this.left, 1 - this.position_offset);
			if (this.right != null)
				ViewHelper.setAlpha(this.right, this.position_offset);
		}
	}


/**
 * Helper to calculate how much translation is needed to keep y position with an exact x pivit if the angle changes
 * 
 * @param degrees angle
 * @param width width of item
 * @param height height of item
 * @return the offset as a float
 */
	protected float GetOffsetXForRotation(float degrees, int width, int height)
	{
		// The Camera rotates about the origin. The pre and post translations move that pivot to
		// the item's centre. The corner (width, height) is then mapped, and its x shift is
		// returned with the sign of degrees.
		matrix.reset();
		// save and restore leave the shared camera unchanged for the next call.
		camera.save();
		camera.rotateY(Math.abs(degrees));
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-width * .5f, -height * .5f);
		matrix.postTranslate(+width * .5f, +height * .5f);
		tmp_float[0] = width;
		tmp_float[1] = height;
		matrix.mapPoints(tmp_float);
		return (degrees > 0.0f ? 1.0f : -1.0f) * (width - tmp_float[0]);
	}


/**
 * Handling touching and other additional things to animate the fading
 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				down_y = event.getY();
				// pick the effect for this swipe
				if (transition_effect == EFFECT_RANDOM)
					use_effect = rnd.nextInt(EFFECT_DIASHOW_INVERSE_AUTO + 1); // + 1 = exclusive-bound
				else
					use_effect = transition_effect;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves reach the pager and its children with y pinned to the down point, so
				// children never see vertical travel. onInterceptTouchEvent then compares only
				// horizontal distance against slop.
				event.setLocation(event.getX(), down_y);
				break;
		}
		return super.dispatchTouchEvent(event);
	}


/**
 * Overridden for a manual hardware layer during scroll - the additional position_offset prevents a glitch after fling
 */
// run transition effect methods depending on user settings //
	@SuppressWarnings("incomplete-switch")
	@Override
	public void onPageScrolled(int position, float offset, int offset_pixels)
	{

		this.position_offset = offset;
		this.position_offset_pixels = offset_pixels;

		// detect what where the user is going to
		if (this.state == State.IDLE && this.position_offset > 0)
		{
			old_page = getCurrentItem();
			// If the scrolled position equals the current item, the next page is coming in
			// (GOING_RIGHT). Otherwise position is the page before it.
			this.state = position == old_page ? State.GOING_RIGHT : State.GOING_LEFT;
		}
		else if (this.state != State.IDLE)
		{
			if (position == old_page)
				this.state = State.GOING_RIGHT;
			else
				this.state = State.GOING_LEFT;
		}

		// hardware layer for current showing page
		left = GetView(position);
		if (left != null)
			EnableHardwareLayer(this.left, true);

		// hardware layer for prev/next showing page
		right = GetView(position + 1);
		if (right != null)
			EnableHardwareLayer(this.right, true);

		// if you're on the edge or mouving in one direction and not coming back
		if (this.state != State.IDLE)
		{
			// Fade runs before every effect, including EFFECT_STANDARD, which has no case below
			// and gets fade only.
			AnimateFade();
			switch (use_effect)
			{
				case EFFECT_TABLET:
					AnimateTablet();
					break;
				case EFFECT_CUBE_INNER:
					AnimateCube(true);
					break;
				case EFFECT_CUBE_OUTER:
					AnimateCube(false);
					break;
				case EFFECT_FLIP_VERTICAL:
					AnimateFlipVertical();
					break;
				case EFFECT_FLIP_HORIZONTAL:
					AnimateFlipHorizontal();
					break;
				case EFFECT_STACK:
					AnimateStack();
					break;
				case EFFECT_ZOOM_IN:
					AnimateZoom(true);
					break;
				case EFFECT_ZOOM_OUT:
					AnimateZoom(false);
					break;
				case EFFECT_ROTATE_UP:
					AnimateRotate(true);
					break;
				case EFFECT_ROTATE_DOWN:
					AnimateRotate(false);
					break;
				case EFFECT_ACCORDION:
					AnimateAccordion();
					break;
				case EFFECT_PANE_LEFT:
					AnimatePane(false);
					break;
				case EFFECT_PANE_RIGHT:
					AnimatePane(true);
					break;
				case EFFECT_PANE_AUTO:
					AnimatePane(this.state == State.GOING_RIGHT);
					break;
				case EFFECT_PANE_INVERSE_AUTO:
					AnimatePane(this.state == State.GOING_LEFT);
					break;
				case EFFECT_DIASHOW_LEFT:
					AnimateDiashow(false);
					break;
				case EFFECT_DIASHOW_RIGHT:
					AnimateDiashow(true);
					break;
				case EFFECT_DIASHOW_AUTO:
					AnimateDiashow(this.state == State.GOING_RIGHT);
					break;
				case EFFECT_DIASHOW_INVERSE_AUTO:
					AnimateDiashow(this.state == State.GOING_LEFT);
					break;
			}
		}

		// if you're on the edge and staying there
		if (this.position_offset == 0)
		{
			// This clears layers on all children, not just left and right, so pages that dropped
			// out of the pair mid-swipe lose theirs too.
			DisableAllHardwareLayer();
			this.state = State.IDLE;
		}

		// keep at last for override possibilities
		super.onPageScrolled(position, offset, offset_pixels);
	}


/**
 * Enable hardware layer for on big screen shown items
 * 
 * @param view the current view to set the hardware to on or off
 * @param enable_hardware if hardware layer should be enabled or not
 */
	@SuppressLint("NewApi")
	private void EnableHardwareLayer(View view, boolean enable_hardware)
	{
		// Layer types need API level 11. Below that, pages animate without a layer.
		if (Utilities.version_int >= Build.VERSION_CODES.HONEYCOMB)
		{
			// save memory
			int layer_type = enable_hardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
			// The layer type is only set on change, so the layer is not rebuilt on every scroll
			// frame.
			if (layer_type != view.getLayerType())
				view.setLayerType(layer_type, null);
		}
	}


/**
 * Disable hardware layer for all children
 */
	@SuppressLint("NewApi")
	private void DisableAllHardwareLayer()
	{
		if (Utilities.version_int >= Build.VERSION_CODES.HONEYCOMB)
		{
			View view;
			for (int i = 0; i < this.getChildCount(); i++)
			{
				view = getChildAt(i);
				if (view.getLayerType() != View.LAYER_TYPE_NONE)
					view.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}
	}


	/**
	 * Only pages registered here take part in the effects.
	 */
	public void SetViewPosition(View view, int position)
	{
		this.view_position_map.put(position, view);
	}


	public View GetView(int position)
	{
		return this.view_position_map.get(position);
	}
}
