/*
 * A strip in the launcher's Layout where Items sit in numbered slots, laid out horizontally, or
 * vertically and filled bottom to top when parent.swap is set. Its touch handling tells a drag
 * from a tap using the parent's touch slop, and starts the parent's drag when a bound item may be
 * moved. As a DragListener it tracks a shadow slot while an item hovers and attaches the item at
 * the drop point. Slot state lives in parent.quick_used and each Item's quick_slot; shifting and
 * renumbering keep the numbers in order, and parent.items is locked whenever it is iterated.
 */
package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;

import de.lanleza.hybridlauncher_lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Quickbar extends ViewGroup implements DragListener
{
   /**
    * Supplies orientation, sizes, slot limits, the item list and the drag state.
    */
   Layout parent = null;
   NinePatchDrawable quick_image = null;
   boolean intercept_called = false;

   public Quickbar(Layout _parent)
   {
      super(Utilities.context);
      parent = _parent;
      ReCreate();
   }

   @SuppressLint("NewApi")
   void ReCreate()
   {
      if( parent.swap )
      {
         quick_image = (NinePatchDrawable)(Utilities.res.getDrawable(R.drawable.quick_image_land));
      }
      else
      {
         quick_image = (NinePatchDrawable)(Utilities.res.getDrawable(R.drawable.quick_image));
      }
      // setBackground exists only from Jelly Bean on; older versions need the deprecated setter.
      if (Utilities.version_int < Build.VERSION_CODES.JELLY_BEAN)
      {
         setBackgroundDrawable(quick_image);
      }
      else
      {
         setBackground(quick_image);
      }
   }

   public int GetWidth()
   {
      // Uses the parent's layout values rather than the measured size: a vertical bar is
      // quick_pixel_wh wide, and a horizontal one spans the parent's width.
      return (parent == null)?( getWidth() ):( (parent.swap)?(parent.quick_pixel_wh):(parent.width) );
   }

   public int GetHeight()
   {
      return (parent == null)?( getHeight() ):( (parent.swap)?(parent.height):(parent.quick_pixel_wh) );
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) { }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event)
   { return InterceptTouchEvent(event); }
   /**
    * While the parent is dragging, every event is claimed. Otherwise it returns true once the
    * finger has left the DOWN point by more than touch_slop on either axis, e.g. slop 8, DOWN at
    * (100,40) and MOVE to (105,50): y_diff 10 > 8 starts a drag.
    */
   public boolean InterceptTouchEvent(MotionEvent event)
   {
      intercept_called = true;
      if (!parent.is_dragging)
      {
         final float x = event.getX();
         final float y = event.getY();
         final int action = event.getAction();
         /*
         * Shortcut the most recurring case: the user is in the dragging
         * state and he is moving his finger.  We want to intercept this
         * motion.
         */
         if (action == MotionEvent.ACTION_MOVE && is_being_dragged) { return true; }
         switch (action)
         {
            case MotionEvent.ACTION_MOVE:
            {
               // The int cast truncates, so a distance of 8.9 counts as 8.
               final int x_diff = (int)(Math.abs(x-start_motion_x));
               final int y_diff = (int)(Math.abs(y-start_motion_y));
               if (x_diff > parent.touch_slop || y_diff > parent.touch_slop)
               {
                  last_motion_x = x;
                  last_motion_y = y;
                  is_being_dragged = true;
               }
            }
               break;

            case MotionEvent.ACTION_DOWN:
            {
               last_motion_x = x;
               start_motion_x = x;
               last_motion_y = y;
               start_motion_y = y;
               is_being_dragged = false;
            }
               break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
               is_being_dragged = false;
               break;
         }
         return is_being_dragged;
      }
      return true;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   { return TouchEvent(event); }
   public boolean TouchEvent(MotionEvent event)
   {
      // When this event skipped onInterceptTouchEvent, the same detection is run here so
      // is_being_dragged stays current.
      boolean intercepted = intercept_called; //-- When onTouchEvent is called the onInterceptEvent has been called before as well
      if (intercepted)
      {
         intercept_called = false;
      }
      else
      {
         //= if onInterceptTouchEvent wasn't called
         InterceptTouchEvent(event);
      }

      // Starts at most one drag: both flags are cleared first, and the event's local coordinates
      // are shifted by the bar's left and top into the parent's coordinates.
      if( intercepted && is_being_dragged && parent.item_bind != null && parent.move_on_slop )
      {
         is_being_dragged = false;
         parent.move_on_slop = false;

         parent.StartDragging( getLeft()+(int)event.getX(), getTop()+(int)event.getY() );
      }

      final int action = event.getAction();
      final float x = event.getX();
      final float y = event.getY();
      switch (action)
      {
         case MotionEvent.ACTION_DOWN:
            last_motion_x = x;
            last_motion_y = y;
            break;

         case MotionEvent.ACTION_UP:
            // UP ends the tap, so the parent can drop its bound item.
            parent.UnbindDismiss();
            break;
      }
      // Always consumes the event, so the rest of the gesture keeps arriving here.
      return true;
   }

   public int ConvertX(int x) { return getLeft()+x; }
   public int ConvertY(int y) { return getTop()+y; }

   boolean CanDrop()
   {
      // There is room while used < slots; quick_slots 0 means no limit.
      return (parent.quick_used < parent.quick_slots || parent.quick_slots == 0);
   }


   Bitmap drop_shadow = null;
   int drop_shadow_slot = -1;
   @Override
   public void DragEnter(int item_x, int item_y)
   {
      // A full bar keeps slot -1, which hides the shadow in onDraw.
      drop_shadow = parent.item_bind.GetDropShadow();
      if( CanDrop() )
      {
         drop_shadow_slot = CalculateSlot(item_x, item_y);
      }
      else
      {
         drop_shadow_slot = -1;
      }
   }

   @Override
   public void DragLeave(int item_x, int item_y)
   { DragCleanup(); }

   @Override
   public void DragMove(int item_x, int item_y)
   {
      if( CanDrop() )
      {
         drop_shadow_slot = CalculateSlot(item_x, item_y);
      }
      else
      {
         drop_shadow_slot = -1;
      }
      // Bar items are updated so they can make room around the shadow slot, then the bar is laid
      // out and drawn again.
      UpdateNecessaryItems();
      requestLayout();
      invalidate();
   }

   @Override
   public boolean DragDrop(int item_x, int item_y)
   {
      boolean ret = false;
      // Clears the shadow first, so slot counts no longer include it; Attach then counts the item,
      // and AssignSlot places it at the drop point.
      DragCleanup();
      if( CanDrop() )
      {
         Attach(parent.item_bind, null, null, true);
         AssignSlot(parent.item_bind, item_x, item_y);
         parent.item_bind.AddTo(this);
         ret = true;
      }
      return ret;
   }
   void DragCleanup()
   {
      drop_shadow = null;
      drop_shadow_slot = -1;
      UpdateNecessaryItems();
      requestLayout();
      invalidate();
   }

   void UpdateNecessaryItems()
   {
      synchronized(parent.items)
      {
         for(Item item : parent.items)
         {
            if( item.quick_bar )
            {
               item.Update();
            }
         }
      }
   }
   int GetSlotsUsed()
   { return parent.quick_used + ((drop_shadow_slot>=0)?(1):(0)); }
   int GetItemSlot(Item item)
   {
      // Items at or after the shadow slot move one position on, e.g. with the shadow at 1, slots
      // 0, 1 and 2 show at 0, 2 and 3.
      return (drop_shadow_slot<0)?( item.quick_slot ):((item.quick_slot)+((item.quick_slot>=drop_shadow_slot)?(1):(0)));
   }
   int CalculateSlot(int x, int y)
   {
      // Maps the position proportionally onto the slot count, with the +1 keeping the far edge
      // below the count: width 300, 3 slots, x 299 gives 897/301 = 2. The vertical bar measures
      // from the bottom, so y 0 with height 300 also gives slot 2.
      return (parent.swap)?( (GetHeight()-y)*GetSlotsUsed()/(GetHeight()+1) ):( (x*GetSlotsUsed()/(GetWidth()+1)) );
   }
   void Attach(Item item) { Attach(item,null,null,false); }
   void AttachLoad(Item item) { if( item.quick_bar ) { Attach( item, null, null, true ); } }
   /**
    * A full bar detaches the item instead. Otherwise quick_used is counted up and, outside the
    * load stage, an item with no slot or one beyond the limit is given a new slot; the load stage
    * keeps the stored slot.
    */
   void Attach(Item item, Integer nx, Integer ny, boolean load_stage)
   {
      if(item != null)
      {
         if( !CanDrop() )
         {
            item.Detach();
         }
         else
         {
            parent.quick_used++;
            item.Attach();
            if( !load_stage && (item.quick_slot < 0 || (parent.quick_slots > 0 && item.quick_slot >= parent.quick_slots)) )
            {
               AssignSlot(item, nx, ny);
            }
            item.Update();
         }
      }
   }
   void Detach(Item item)
   {
      // Acts only on items that are on the bar; every item after the removed one moves down one
      // slot.
      if( item != null && item.quick_bar )
      {
         item.Detach();
         parent.quick_used--;
         synchronized(parent.items)
         {
            for(Item i : parent.items)
            {
               if( i.quick_slot > item.quick_slot ) { i.quick_slot--; }
               i.Update();
            }
         }
         item.Update();
      }
   }
   void AssignSlot(Item item, Integer nx, Integer ny)
   {
      // Without coordinates the item takes the last slot, quick_used - 1, so quick_used must
      // already count it. Every other item at or beyond the new slot moves up one: with slots 0, 1
      // and 2 and a new item at 1, the old 1 and 2 become 2 and 3.
      if( nx == null || ny == null )
      {
         item.quick_slot = parent.quick_used-1;
      }
      else
      {
         item.quick_slot = CalculateSlot(nx, ny);
      }
      synchronized(parent.items)
      {
         for(Item i : parent.items)
         {
            if( i != item )
            {
               if( i.quick_slot >= item.quick_slot )
               { i.quick_slot++; i.Update(); }
            }
         }
      }
   }

   void CheckIndices()
   {
      // Renumbers the bar's items 0..n-1 in their current order, closing gaps and duplicates:
      // slots 0, 3, 3, -1 become 0, 1, 2, 3.
      ArrayList<Item> quick_items = new ArrayList<Item>();

      synchronized(parent.items)
      {
         for(Item item : parent.items)
         {
            if( item.quick_bar ) { quick_items.add(item); }
         }
      }

      //= sort indices ascending
      Collections.sort(quick_items, new QuickIndexComparator());

      //= re-map sorted items
      int next_index = 0;
      for(Item item : quick_items)
      {
         item.quick_slot = next_index++;
         item.Update();
      }

      parent.requestLayout();
   }
   private static class QuickIndexComparator implements Comparator<Item>
   {
      @Override
      public int compare(Item o1, Item o2)
      {
         // Negative slots sort after all assigned ones; the rest sort ascending.
         return (o1.quick_slot<0)?( ((o2.quick_slot<0)?(0):(1)) ):( ((o2.quick_slot<0)?(-1):(o1.quick_slot-o2.quick_slot)) );
      }
   }

   int[] GetIndexMiddle(int index)
   {
      // Centre of a slot: half the bar on the cross axis and (index + 0.5)/used along the bar,
      // measured from the bottom when vertical; e.g. width 300, 3 slots, index 1 gives x 150. If
      // parent.quick_bar is off or no slot is used, the coordinate along the bar stays 0.
      int[] ret = {0, 0};
      int used;

      //= centre on the cross axis of the quickbar
      if( parent.swap )
      {
         ret[0] = GetWidth()/2;
      }
      else
      {
         ret[1] = GetHeight()/2;
      }

      used = GetSlotsUsed();
      if( parent.quick_bar && used >= 1 )
      {
         if( parent.swap )
         {
            ret[1] = GetHeight()-(int)( (index+0.5)*GetHeight()/(double)used );
         }
         else
         {
            ret[0] = (int)( (index+0.5)*GetWidth()/(double)used );
         }
      }
      return ret;
   }


   @Override
   public void onDraw(Canvas canvas)
   {
      int drop_shadow_width, drop_shadow_height;
      int[] drop_shadow_index_middle;
      // Drawn only while a usable bitmap and a valid slot exist; subtracting half its size centres
      // it on the slot.
      if( drop_shadow != null && !drop_shadow.isRecycled() && drop_shadow_slot > -1 )
      {
         drop_shadow_width = drop_shadow.getWidth();
         drop_shadow_height = drop_shadow.getHeight();
         drop_shadow_index_middle = GetIndexMiddle(drop_shadow_slot);
         drop_shadow_index_middle[0] -= drop_shadow_width/2;
         drop_shadow_index_middle[1] -= drop_shadow_height/2;
         canvas.drawBitmap(drop_shadow, drop_shadow_index_middle[0], drop_shadow_index_middle[1], null);
      }
      super.onDraw(canvas);
   }



   private float last_motion_x = 0.0f;
   private float last_motion_y = 0.0f;
   private float start_motion_x = 0.0f;
   private float start_motion_y = 0.0f;

   /**
    * Written by the intercept logic and read by TouchEvent to decide when to start the parent's
    * drag.
    */
   boolean is_being_dragged = false;
}
