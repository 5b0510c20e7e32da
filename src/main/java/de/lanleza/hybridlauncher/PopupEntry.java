/*
 * A popup menu entry with a name and an icon loaded from resources; Click does nothing here.
 */
package de.lanleza.hybridlauncher;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.lanleza.hybridlauncher_lite.R;

public class PopupEntry
{
   Drawable icon = null;
   String name = null;

   //= default constructor does nothing
   PopupEntry() { }

   PopupEntry(int name_res_id, int icon_res_id)
   {
      // Falls back to an empty name, then the pencil icon, then an empty bitmap, so this
      // constructor never leaves either field null; the no-argument constructor leaves both null.
      icon = Utilities.res.getDrawable(icon_res_id);
      //= can't actually happen unless android is broken...
      name = Utilities.res.getString(name_res_id);
      if (name == null) { name = ""; }
      if (icon == null)
      {
         icon = Utilities.res.getDrawable(R.drawable.pencil);
      }
      if (icon == null)
      {
         icon = new BitmapDrawable();
      }
   }

   String GetName() { return name; }
   Drawable GetIcon() { return icon; }
   public void Click() { }
}
