/*
 * Drag target contract: coordinate conversion plus enter, leave, move and drop notifications.
 */
package de.lanleza.hybridlauncher;

public interface DragListener {
	int ConvertX(int x);
	int ConvertY(int y);
	void DragEnter(int x,int y);
	void DragLeave(int x,int y);
	void DragMove(int x,int y);
	boolean DragDrop(int x,int y);
}
