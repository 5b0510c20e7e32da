/*
 * Hosts one Layout child that fills the whole container, and paints that layout's background plus
 * a black dimming rectangle underneath all children. SetLayout swaps the child. AnimateAppdrawerIn
 * fades the layout out over 300 ms while the dimming rises to 60 % black, and AnimateAppdrawerOut
 * runs the same steps in reverse. The container animations write bgcolor, and dispatchDraw reads
 * it on every frame. While layout_take_over_touch is set, the container intercepts every touch and
 * hands it to the layout until an UP or CANCEL clears the flag.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class LayoutContainer extends RelativeLayout
{
   //= [opacity 0 (transparent) ; 1 (not transparent)]
   public static final float DARKENING_OPACITY = 0.60f;

   public LayoutContainer(Context context) { super(context); }
   public LayoutContainer(Context context, AttributeSet attrs) { super(context, attrs); }
   public LayoutContainer(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

   Paint paint = new Paint();
   /**
    * ARGB colour of the dimming rectangle; 0 is fully transparent, so nothing is dimmed until one
    * of the drawer animations has run.
    */
   int bgcolor = 0;
   Layout layout = null;

   /**
    * While true, onInterceptTouchEvent claims every event and onTouchEvent forwards it to the
    * layout; the next UP or CANCEL resets it.
    */
   boolean layout_take_over_touch = false;

   /**
    * Resets the dimming to transparent, removes any previous layout child, then registers this
    * container with the new layout and adds it at full size; passing null only removes the old
    * child.
    */
   void SetLayout(Layout l)
   {
      paint.setStyle(Paint.Style.FILL);
      bgcolor = 0;

      if (layout != null)
      {
         removeView(layout);
      }
      layout = l;
      if (layout != null)
      {
         layout.SetContainer(this);
         layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         addView(layout);
      }
   }

   void AnimateAppdrawerIn()
   {
      AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
      anim.setDuration(300L);
      // Without fill-after the layout would snap back to opaque at the end, which is why the end
      // listener hides it instead.
      anim.setFillAfter(false);
      anim.setAnimationListener(new Animation.AnimationListener() {
         @Override public void onAnimationStart(Animation animation) {}
         @Override public void onAnimationEnd(Animation animation) { layout.setVisibility(View.INVISIBLE); }
         @Override public void onAnimationRepeat(Animation animation) {}
      });
      layout.startAnimation(anim);
      // Transforms nothing; it only recomputes bgcolor on each frame, e.g. at interpolatedTime 0.5
      // the alpha is (int)(255 * 0.30) = 76.
      Animation canim = new Animation() {
         protected void applyTransformation (float interpolatedTime, Transformation transformation)
         {
            int alpha = (int)( 0xFF * (0.0f+DARKENING_OPACITY*interpolatedTime) );
            bgcolor = Color.argb(alpha, 0x00, 0x00, 0x00);
         }
         public boolean willChangeTransformationMatrix() { return false; }
         public boolean willChangeBounds() { return false; }
      };
      canim.setDuration(300L);
      canim.setFillAfter(true);
      // Runs on the container itself, so its redraws during the animation let dispatchDraw paint
      // each new bgcolor.
      startAnimation(canim);
   }

   void AnimateAppdrawerOut()
   {
      AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
      anim.setDuration(300L);
      anim.setFillAfter(false);
      anim.setAnimationListener(new Animation.AnimationListener() {
         // Made visible at the start so the fade-in can be seen.
         @Override public void onAnimationStart(Animation animation) { layout.setVisibility(View.VISIBLE); }
         @Override public void onAnimationEnd(Animation animation) {}
         @Override public void onAnimationRepeat(Animation animation) {}
      });
      layout.startAnimation(anim);
      Animation canim = new Animation() {
         protected void applyTransformation (float interpolatedTime, Transformation transformation)
         {
            // Alpha falls from 153 at time 0 to 0 at time 1, passing 76 at time 0.5.
            int alpha = (int)( 0xFF * (DARKENING_OPACITY+(0.0f-DARKENING_OPACITY)*interpolatedTime) );
            bgcolor = Color.argb(alpha, 0x00, 0x00, 0x00);
         }
         public boolean willChangeTransformationMatrix() { return false; }
         public boolean willChangeBounds() { return false; }
      };
      canim.setDuration(300L);
      canim.setFillAfter(true);
      startAnimation(canim);
   }

   @Override
   public void dispatchDraw(Canvas canvas)
   {
      //= background
      if (layout != null) layout.DrawBackground(canvas);

      //= darkening layer if drawer is open
      paint.setColor(bgcolor);
      // Painted before super.dispatchDraw, so the dimming covers the layout's background but lies
      // under the child views.
      canvas.drawRect(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight(), paint);

      super.dispatchDraw(canvas);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event)
   {
      // With the flag set, every event goes to this container's onTouchEvent instead of the
      // children.
      return (layout_take_over_touch)?(true):(super.onInterceptTouchEvent(event));
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      switch(event.getAction())
      {
         //= forward touch events to the layout while it has taken over
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_MOVE:
            if (layout_take_over_touch)
            {
               // DOWN and MOVE are forwarded and consumed only during a takeover; otherwise the
               // default handling applies.
               layout.onTouchEvent(event);
               return true;
            }
            break;

         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
            if (layout_take_over_touch)
            {
               layout.onTouchEvent(event);
            }
            // Cleared on every UP or CANCEL, so a takeover lasts at most until the current gesture
            // ends.
            layout_take_over_touch = false;
            break;
      }
      return super.onTouchEvent(event);
   }
}
