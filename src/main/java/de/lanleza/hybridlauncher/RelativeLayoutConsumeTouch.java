/*
 * A RelativeLayout that runs its normal touch handling but always reports the event as consumed,
 * so a touch landing on it is not passed back to the views behind it.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutConsumeTouch extends RelativeLayout
{
   public RelativeLayoutConsumeTouch (Context context) { super(context); }
   public RelativeLayoutConsumeTouch (Context context, AttributeSet attrs) { super(context, attrs); }
   public RelativeLayoutConsumeTouch (Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      super.onTouchEvent(event);
      return true;
   }
}
