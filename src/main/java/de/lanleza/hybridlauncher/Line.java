/*
 * Holds a coloured line segment's two endpoints and calls an optional callback when Update is
 * requested.
 */
package de.lanleza.hybridlauncher;

import android.graphics.Color;

public class Line
{
   int color = Color.BLACK;
   float x0 = 0.0f, y0 = 0.0f, x1 = 0.0f, y1 = 0.0f;

   //= called when the line is updated
   Callable callback = null;

   public Line() { }

   public Line(float _x0, float _y0, float _x1, float _y1) { Set(_x0,_y0,_x1,_y1); }
   public Line(int _x0, int _y0, int _x1, int _y1) { Set(_x0,_y0,_x1,_y1); }

   public void Set(float _x0, float _y0, float _x1, float _y1) { x0 = _x0; y0 = _y0; x1 = _x1; y1 = _y1; }
   /**
    * The int overload widens each coordinate to float.
    */
   public void Set(int _x0, int _y0, int _x1, int _y1) { x0 = _x0; y0 = _y0; x1 = _x1; y1 = _y1; }

   void Update()
   {
      //= update request by element
      if (callback != null)
      {
         // Passes the line itself, so the callback can read the new endpoints and colour.
         callback.Call(this);
      }
   }
}
