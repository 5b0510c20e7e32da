/*
 * A base class whose overloads all do nothing, used as a callback: callers subclass it, usually
 * anonymously, and override only the overload they need. Any overload left alone returns without
 * effect, and the boolean variant returns false. ColorDialog, for example, reports its result
 * through Call(int,int).
 */
package de.lanleza.hybridlauncher;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.TimerTask;

public class Callable {
	void Call() { }
	void Call(boolean good_enough,boolean dragging) { }
	void Call(View caller,TimerTask timer) { }
	void Call(Item caller,View view,TimerTask timer) { }
	/**
	 * Only overload with a result; it answers false unless overridden.
	 */
	boolean Call(int requestCode,Intent data) { return false; }
	void Call(int requestCode,String pkg_name,String activity_name){ }
	void Call(String pkg_name,String activity_name) { }
	void Call(File file) { }
	void Call(int requestcode,Bundle extras) { }
	void Call(WidgetHostView caller,MotionEvent event) { }
	void Call(int keycode) { }
	void Call(ImageStringEntry caller) { }
	void Call(ActivityInfo caller) { }
	void Call(String caller_str,Layout layout,Item caller_item) { }
	void Call(int widget_id,Intent data,int keycode) { }
	void Call(Line changed_line) { }
	void Call(int resultCode,int keycode) { }
	void Call(String activity) { }
	void Cancel() { }
	void Cancel(int keycode) { }
}
