/*
 * Holds a count for an EditTabEntry and finds its own position among that entry's view_types
 * values.
 */
package de.lanleza.hybridlauncher;

import java.util.ArrayList;
import java.util.List;

class ViewType {

	EditTabEntry parent;
	int count;

	public ViewType(EditTabEntry p) {
		parent = p;
		count = 0;
	}

	public ViewType(EditTabEntry p, int c) {
		parent = p;
		count = c;
	}

	/**
	 * Matches by identity in the map's iteration order. No parent, no map or no match all return
	 * 0, the same value as the first position.
	 */
	public int GetIndex() {
		if (parent != null && parent.view_types != null) {
			List<ViewType> all = new ArrayList<ViewType>(parent.view_types.values());
			for (int i = 0;i < all.size();i++) {
				if (all.get(i) == this) return i;
			}
			return 0;
		}
		return 0;
	}

}
