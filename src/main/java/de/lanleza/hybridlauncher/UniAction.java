/*
 * Abstract base for launcher actions: subclasses give a name, icon, list entry and path setup, and
 * carry out the work in the protected Execute. The public Execute refuses calls marked as from
 * outside unless the secure actions preference is on. PositionComparator orders list entries by
 * their actions' positions, with 1024 as the default.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.lanleza.hybridlauncher_lite.R;

import java.util.Comparator;
import java.util.HashMap;

public abstract class UniAction {
	public abstract String GetName(String[] params);
	public abstract String GetAction();
	public abstract Drawable GetIcon(String[] params);
	public abstract void SetPath(Context context, Layout layout,Callable callback);
	public abstract ImageStringEntry GetImageStringEntry();
	
	public boolean IsSecure() {
		return Utilities.ReadPreference(Boolean.class,"general_secure_actions");
	}

	public int GetPosition() { return 1024; }
	public abstract boolean IsAction();
	
	public String GetPrefix() {
		return Utilities.res.getString(R.string.prefix_action);
	}
	
	public String GetIndicator(String[] params) {
		// Builds the prefix from resources, then a colon and a space, then the subclass's name for
		// these params.
		return GetPrefix() + ": " + GetName(params);
	}
	
	public boolean PreSplit() { return true; }
	
	// only runs Execute if not called from outside or if IsSecure()
	public void Execute(Layout layout,final String[] params,final boolean from_outside) {
		if (from_outside && !IsSecure())
			return;
		
		Execute(layout,params);
	}

	abstract protected void Execute(Layout layout,final String[] params);
	
	public static class PositionComparator implements Comparator<ImageStringEntry> {
		HashMap<ImageStringEntry,UniAction> map = null;
		public PositionComparator(HashMap<ImageStringEntry,UniAction> entries) { map = entries; }
		
		@Override
		public int compare(ImageStringEntry o1, ImageStringEntry o2) {
			// Both entries must be keys of the map, or get returns null; smaller positions sort
			// first.
			return map.get(o1).GetPosition() - map.get(o2).GetPosition();
		}
	}
}
