package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import de.lanleza.hybridlauncher_lite.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utilities {
	/* runtime state, set by Initialize */
	static Context context;
	static Context application_context;
	static Activity reference_activity;
	static HybridLauncher reference_hybridlauncher;
	static Resources res;
	static PackageManager package_manager;
	static ContentResolver content_resolver;
	static DisplayMetrics display_metrics;
	static float density;
	static int version_int;
	static int load_threads = 1;
	static boolean debug = false;
	static Vibrator vibrator;
	static WallpaperManager wallpaper_manager;
	static NotificationManager notification_manager;
	static Typeface roboto_thin;
	static Typeface roboto_light;

	private static SharedPreferences shared_preferences;

	/**
	 * Built-in preference defaults. A layout_X key has the same default as its layout_default_X
	 * key. Keys with a null default are absent. The installed version starts at -1, which no real
	 * version code has, so the license is shown on the first start.
	 */
	private static final HashMap<String, Object> PREFERENCE_DEFAULTS = new HashMap<String, Object>();

	/** Marks the start of every item in a binary layout file. Never change it. */
	static final byte[] BINARY_ITEM_MAGIC_ARRAY = { (byte) 0xF7, 'H', 'L', '-', 'I', 'T', 'E', 'M', (byte) 0x9C, 0x00 };

	/** Fills the frame behind colour swatches. */
	static final Paint color_border_paint = new Paint();

	static {
		color_border_paint.setColor(0xff6e6e6e);
		Object[] d = {
			"appdrawer_item_width", 80,
			"appdrawer_pager_animation", "0",
			"appdrawer_style", "1",
			"appdrawer_text_size", 16,
			"appearance_default_orientation_landscape", false,
			"appearance_long_click_context_menu", 3,
			"appearance_scroll_to_added_items", true,
			"appearance_show_status_bar", true,
			"appearance_touch_slop", "4mm",
			"appearance_transparent_status_bar", false,
			"appearance_wallpaper_parallax", true,
			"appearance_wallpaper_parallax_suggested_factor_x", .5f,
			"appearance_wallpaper_parallax_suggested_factor_y", .5f,
			"general_advanced_orientation", false,
			"general_ask_delete", true,
			"general_binary_format", false,
			"general_browsing", true,
			"general_debug", false,
			"general_direct_move", false,
			"general_loading_dialog", true,
			"general_secure_actions", false,
			"general_wallpaper_parallax_offset_x", 0f,
			"general_wallpaper_parallax_offset_y", 0f,
			"generate_default_layout", true,
			"generate_default_layout_grid", 0,
			"hybridlauncher_first_start", true,
			"hybridlauncher_installed_version", -1,
			"layout_current_layout", false,
			"layout_default_background_color", Layout.DEFAULT_BACKGROUND_COLOR,
			"layout_default_background_parallax", Layout.DEFAULT_BACKGROUND_PARALLAX,
			"layout_default_border_space", Layout.DEFAULT_BORDER_SPACE,
			"layout_default_grid", Layout.DEFAULT_GRID,
			"layout_default_grid_height", Layout.DEFAULT_GRID_HEIGHT,
			"layout_default_grid_relative", Layout.DEFAULT_GRID_RELATIVE,
			"layout_default_grid_width", Layout.DEFAULT_GRID_WIDTH,
			"layout_default_ims", Layout.DEFAULT_IMS,
			"layout_default_ims_color_indicator_grid", Layout.DEFAULT_IMS_COLOR_INDICATOR_GRID,
			"layout_default_ims_color_indicator_position", Layout.DEFAULT_IMS_COLOR_INDICATOR_POSITION,
			"layout_default_ims_color_indicator_primary", Layout.DEFAULT_IMS_COLOR_INDICATOR_PRIMARY,
			"layout_default_ims_color_indicator_snapped", Layout.DEFAULT_IMS_COLOR_INDICATOR_SNAPPED,
			"layout_default_ims_dist_fade_line", Layout.DEFAULT_IMS_DIST_FADE_LINE,
			"layout_default_ims_dist_show_line", Layout.DEFAULT_IMS_DIST_SHOW_LINE,
			"layout_default_ims_dist_snap", Layout.DEFAULT_IMS_DIST_SNAP,
			"layout_default_ims_grid", Layout.DEFAULT_IMS_GRID,
			"layout_default_ims_grid_tiles_x", Layout.DEFAULT_IMS_GRID_TILES_X,
			"layout_default_ims_grid_tiles_y", Layout.DEFAULT_IMS_GRID_TILES_Y,
			"layout_default_ims_ignore_quickbar", Layout.DEFAULT_IMS_IGNORE_QUICKBAR,
			"layout_default_item_height", Item.DEFAULT_HEIGHT,
			"layout_default_item_name_color", Item.DEFAULT_NAME_COLOR,
			"layout_default_item_name_rotate", Item.DEFAULT_NAME_ROTATE,
			"layout_default_item_name_shadow", Item.DEFAULT_NAME_SHADOW,
			"layout_default_item_name_shadow_color", Item.DEFAULT_NAME_SHADOW_COLOR,
			"layout_default_item_name_shadow_offset_x", Item.DEFAULT_NAME_SHADOW_OFFSET_X,
			"layout_default_item_name_shadow_offset_y", Item.DEFAULT_NAME_SHADOW_OFFSET_Y,
			"layout_default_item_name_show", Item.DEFAULT_NAME_SHOW,
			"layout_default_item_name_size", Item.DEFAULT_NAME_SIZE,
			"layout_default_item_name_truncate", Item.DEFAULT_NAME_TRUNCATE,
			"layout_default_item_width", Item.DEFAULT_WIDTH,
			"layout_default_locked", Layout.DEFAULT_LOCKED,
			"layout_default_origin_x", Layout.DEFAULT_ORIGIN_X,
			"layout_default_origin_y", Layout.DEFAULT_ORIGIN_Y,
			"layout_default_quick_bar", Layout.DEFAULT_QUICK_BAR,
			"layout_default_quick_height", Layout.DEFAULT_QUICK_HEIGHT,
			"layout_default_quick_item_height", Layout.DEFAULT_QUICK_ITEM_HEIGHT,
			"layout_default_quick_item_relative", Layout.DEFAULT_QUICK_ITEM_RELATIVE,
			"layout_default_quick_item_width", Layout.DEFAULT_QUICK_ITEM_WIDTH,
			"layout_default_quick_relative", Layout.DEFAULT_QUICK_RELATIVE,
			"layout_default_quick_slots", Layout.DEFAULT_QUICK_SLOTS,
			"layout_default_separate_coordinates", Layout.DEFAULT_SEPARATE_COORDINATES,
			"layout_default_start_offset_x", Layout.DEFAULT_START_OFFSET_X,
			"layout_default_start_offset_y", Layout.DEFAULT_START_OFFSET_Y,
			"layout_default_updating", Layout.DEFAULT_UPDATING,
			"layout_default_use_start_offsets", Layout.DEFAULT_USE_START_OFFSETS,
		};
		for (int i = 0; i < d.length; i += 2) {
			String key = (String) d[i];
			PREFERENCE_DEFAULTS.put(key, d[i + 1]);
			if (key.startsWith("layout_default_"))
				PREFERENCE_DEFAULTS.put("layout_" + key.substring(15), d[i + 1]);
		}
	}

	static void Initialize(Context c) {
		Initialize(c, false);
	}

	/**
	 * launcher is true only for HybridLauncher. Other activities take over context and
	 * reference_activity only while no launcher is alive, because the launcher keeps using them
	 * for its dialogs after those activities finish.
	 */
	static void Initialize(Context c, boolean launcher) {
		if (launcher || reference_hybridlauncher == null || reference_hybridlauncher.isFinishing()) {
			context = c;
			reference_activity = (c instanceof Activity) ? (Activity) c : null;
		}
		if (launcher) {
			reference_hybridlauncher = (HybridLauncher) c;
			widget_host = new WidgetHost(c, 1024);
			app_widget_manager = AppWidgetManager.getInstance(c);
		}
		application_context = c.getApplicationContext();
		res = c.getResources();
		package_manager = c.getPackageManager();
		content_resolver = c.getContentResolver();
		display_metrics = res.getDisplayMetrics();
		density = display_metrics.density;
		version_int = Build.VERSION.SDK_INT;
		load_threads = Math.max(1, Runtime.getRuntime().availableProcessors());
		vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		wallpaper_manager = WallpaperManager.getInstance(c);
		notification_manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		roboto_thin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
		roboto_light = Typeface.create("sans-serif-light", Typeface.NORMAL);
		default_activity_icon = CreateIconThumbnail(package_manager.getDefaultActivityIcon());
		folder = res.getDrawable(R.drawable.folder);
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(application_context);
		SetPreferencesDefaults();
	}

	/* logging, threads, UI helpers */

	static void CLog(String msg) {
		CLog(msg, 0);
	}

	/** Logs only in debug mode. n is the number of calling frames appended below the message. */
	static void CLog(String msg, int n) {
		if (!debug)
			return;
		StringBuilder b = new StringBuilder(String.valueOf(msg));
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is this method and stack[1] the logging method, so its callers start at 2
		for (int i = 2; i < stack.length && i < 2 + n; i++)
			b.append("\n\tat ").append(stack[i]);
		Log.d("HybridLauncher", b.toString());
	}

	/** Runs r at once on the UI thread, otherwise posts it to the main looper. */
	static void RunOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	static void Toast(int string_res) {
		Toast(context, string_res);
	}

	static void Toast(String text) {
		ShowToast(context, text);
	}

	static void Toast(Context c, int string_res) {
		ShowToast(c, c.getString(string_res));
	}

	/** Callable from any thread, the toast itself is shown on the UI thread. */
	private static void ShowToast(final Context c, final CharSequence text) {
		RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows dialog_no_such_activity instead of failing when nothing can handle the intent. */
	static boolean StartActivity(Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast(R.string.dialog_no_such_activity);
			return false;
		}
	}

	static View InflateLayout(int layout_res) {
		return InflateLayout(context, layout_res, null, false);
	}

	/** parent only supplies the layout parameters; the view is not attached. */
	static View InflateLayout(int layout_res, ViewGroup parent) {
		return InflateLayout(context, layout_res, parent, false);
	}

	static View InflateLayout(Context c, int layout_res) {
		return InflateLayout(c, layout_res, null, false);
	}

	/** parent only supplies the layout parameters; the view is not attached. */
	static View InflateLayout(Context c, int layout_res, ViewGroup parent) {
		return InflateLayout(c, layout_res, parent, false);
	}

	static View InflateLayout(Context c, int layout_res, ViewGroup root, boolean attach) {
		return LayoutInflater.from(c).inflate(layout_res, root, attach);
	}

	/* preference store (the default shared preferences, which the settings screen writes too) */

	/**
	 * Returns the stored value, else the built-in default, else false, 0 or 0f; only String may
	 * give null. A value stored with another type is converted when possible.
	 */
	static <T> T ReadPreference(Class<T> type, String key) {
		Object value = ConvertPreference(type, StoredPreference(type, key));
		if (value == null)
			value = ConvertPreference(type, PREFERENCE_DEFAULTS.get(key));
		if (value == null) {
			if (type == Boolean.class)
				value = Boolean.FALSE;
			else if (type == Integer.class)
				value = Integer.valueOf(0);
			else if (type == Float.class)
				value = Float.valueOf(0f);
		}
		return type.cast(value);
	}

	/** The stored value, read by its type where it was stored as that type: getAll() copies every preference. */
	private static Object StoredPreference(Class<?> type, String key) {
		if (shared_preferences == null || !shared_preferences.contains(key))
			return null;
		try {
			if (type == Boolean.class)
				return shared_preferences.getBoolean(key, false);
			if (type == Integer.class)
				return shared_preferences.getInt(key, 0);
			if (type == Float.class)
				return shared_preferences.getFloat(key, 0f);
			if (type == String.class)
				return shared_preferences.getString(key, null);
		} catch (ClassCastException e) {
			// stored as another type: ConvertPreference reads it
		}
		return shared_preferences.getAll().get(key);
	}

	/** Returns null when value is null or cannot be read as type. */
	private static Object ConvertPreference(Class<?> type, Object value) {
		if (value == null || type.isInstance(value))
			return value;
		String s = value.toString().trim();
		try {
			if (type == Boolean.class)
				return s.equalsIgnoreCase("true") ? Boolean.TRUE : s.equalsIgnoreCase("false") ? Boolean.FALSE : null;
			if (type == Integer.class)
				return Integer.valueOf(s);
			if (type == Float.class)
				return Float.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
		return value.toString();
	}

	static void SavePreference(String key, boolean value) {
		shared_preferences.edit().putBoolean(key, value).apply();
	}

	static void SavePreference(String key, int value) {
		shared_preferences.edit().putInt(key, value).apply();
	}

	static void SavePreference(String key, float value) {
		shared_preferences.edit().putFloat(key, value).apply();
	}

	/** null removes the key, so it reads back as its default. */
	static void SavePreference(String key, String value) {
		if (value == null)
			RemovePreference(key);
		else
			shared_preferences.edit().putString(key, value).apply();
	}

	static void RemovePreference(String key) {
		shared_preferences.edit().remove(key).apply();
	}

	/** Writes all pending edits to disk before returning. */
	static void CommitPreferenceEdits() {
		shared_preferences.edit().commit();
	}

	/**
	 * Writes the built-in default of every key that has no value yet (after ClearApplicationData
	 * that is every key). general_language and general_orientation take the first entry of their
	 * value lists.
	 */
	static void SetPreferencesDefaults() {
		HashMap<String, Object> defaults = new HashMap<String, Object>(PREFERENCE_DEFAULTS);
		defaults.put("general_language", res.getStringArray(R.array.settings_general_language_values)[0]);
		defaults.put("general_orientation", res.getStringArray(R.array.settings_general_orientation_values)[0]);
		SharedPreferences.Editor editor = shared_preferences.edit();
		boolean changed = false;
		for (Map.Entry<String, Object> e : defaults.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			if (shared_preferences.contains(key))
				continue;
			changed = true;
			if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else if (value instanceof Float)
				editor.putFloat(key, (Float) value);
			else
				editor.putString(key, (String) value);
		}
		if (changed)
			editor.commit();
	}

	static File GetSharedPreferencesDir() {
		return new File(application_context.getApplicationInfo().dataDir, "shared_prefs");
	}

	/**
	 * Clears all preferences (in memory too) and deletes the app's files except lib. The process
	 * keeps running; layouts on external storage and widget ids stay.
	 */
	static void ClearApplicationData() {
		shared_preferences.edit().clear().commit();
		File[] files = new File(application_context.getApplicationInfo().dataDir).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.getName().equals("lib") || f.getName().equals("shared_prefs"))
				continue;
			if (f.isDirectory())
				DeleteDir(f);
			else
				f.delete();
		}
	}

	/* layout-file values: raw text, null when the key has no value */

	/** "true" or "false" in any case; anything else gives def. */
	static boolean ParseBool(String value, boolean def) {
		if (value == null)
			return def;
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return def;
	}

	/** Decimal, or hex after 0x as Int2Hex0x writes it (0xAA32D232 included). */
	static int ParseInteger(String value, int def) {
		if (value == null)
			return def;
		value = value.trim();
		try {
			if (value.startsWith("0x") || value.startsWith("0X"))
				return (int) Long.parseLong(value.substring(2), 16);
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Drops one pair of surrounding double quotes, if any. */
	static String ParseString(String value) {
		if (value == null)
			return null;
		value = value.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			return value.substring(1, value.length() - 1);
		return value;
	}

	/* numbers and units */

	/** Throws NumberFormatException for text that is no integer. */
	static int GetInt(String s) {
		return Integer.parseInt(s.trim());
	}

	static int GetInt(String s, int def) {
		if (s == null)
			return def;
		try {
			return GetInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static float GetFloat(String s, float def) {
		if (s == null)
			return def;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** null, empty or only whitespace. */
	static boolean IsEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Pixels of a unit string such as "4mm", "12dp", "10sp" or "48px"; def_px if it does not parse. */
	static int GetUnitNumber(String s, int def_px) {
		try {
			return (int) UnitNumberPreference.Parse(s);
		} catch (RuntimeException e) {
			// null, too short, no number or an unknown unit
			return def_px;
		}
	}

	static int GetUnitNumber(String s, String def_unit_string) {
		return GetUnitNumber(s, GetUnitNumber(def_unit_string, 0));
	}

	/** The first of s, fallback and last_fallback that parses; 0 if none does. */
	static int GetUnitNumber(String s, String fallback, String last_fallback) {
		return GetUnitNumber(s, GetUnitNumber(fallback, last_fallback));
	}

	/** Never less than min_px, so a device with bogus dpi cannot yield 0. */
	static int MMToPixels(float mm, int min_px) {
		return Math.max(min_px, MMToPixels(mm));
	}

	static int MMToPixels(float mm) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, display_metrics));
	}

	static int DpToPx(float dp) {
		return Math.round(dp * density);
	}

	/** Rounds value down to a multiple, or up when the remainder is at least threshold of it. */
	static int RoundToMultiple(int value, float threshold, int multiple) {
		if (multiple <= 0)
			return value;
		int count = value / multiple;
		if ((value % multiple) >= threshold * multiple)
			count++;
		return count * multiple;
	}

	/* colours: ARGB ints; hue, saturation and brightness all in 0..1 */

	/** Eight hex digits AARRGGBB. */
	static String Int2Hex(int v) {
		return String.format("%08X", v);
	}

	static String Int2Hex0x(int v) {
		return "0x" + Int2Hex(v);
	}

	/** Eight digits are ARGB, six are opaque RGB; an optional # or 0x is skipped. */
	static int Hex2Int(String s, int def) {
		s = s.trim();
		if (s.startsWith("#"))
			s = s.substring(1);
		else if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		if (s.length() != 6 && s.length() != 8)
			return def;
		try {
			int v = (int) Long.parseLong(s, 16);
			return s.length() == 6 ? v | 0xFF000000 : v;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int HSBToColor(int alpha, float[] hsb) {
		return Color.HSVToColor(alpha, new float[] { hsb[0] * 360f, hsb[1], hsb[2] });
	}

	static int HSBToColor(float[] hsb) {
		return HSBToColor(255, hsb);
	}

	/** Fills hsb_out; alpha is ignored. */
	static void ColorToHSB(int color, float[] hsb_out) {
		Color.colorToHSV(color, hsb_out);
		hsb_out[0] /= 360f;
	}

	/* binary layout files */

	static boolean Equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	static class KMP {
		/** Every offset of pattern in data at or after from, ascending (Knuth-Morris-Pratt). */
		static List<Integer> IndicesOf(byte[] data, byte[] pattern, int from) {
			List<Integer> ret = new ArrayList<Integer>();
			// fail[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix
			int[] fail = new int[pattern.length];
			for (int i = 1, k = 0; i < pattern.length; i++) {
				while (k > 0 && pattern[i] != pattern[k])
					k = fail[k - 1];
				if (pattern[i] == pattern[k])
					k++;
				fail[i] = k;
			}
			for (int i = Math.max(0, from), k = 0; i < data.length; i++) {
				while (k > 0 && data[i] != pattern[k])
					k = fail[k - 1];
				if (data[i] == pattern[k])
					k++;
				if (k == pattern.length) {
					ret.add(i - k + 1);
					k = fail[k - 1];
				}
			}
			return ret;
		}
	}

	static class Tuple<A, B> {
		private final A a;
		private final B b;

		Tuple(A a, B b) {
			this.a = a;
			this.b = b;
		}

		A GetA() {
			return a;
		}

		B GetB() {
			return b;
		}
	}

	/* files and paths: "./#pkg/activity" is an app, "./!action/param/..." an action, "./@" a widget,
	 * anything else a file or directory, absolute or relative to the layout's folder */

	static Drawable folder;

	/** The canonical path; the absolute path when the canonical one cannot be read. */
	static String UniquePath(File f) {
		try {
			return f.getCanonicalPath();
		}
		catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	static boolean SameFile(File a, File b) {
		return a != null && b != null && UniquePath(a).equals(UniquePath(b));
	}

	/** Never null; a relative path is taken relative to base_dir. */
	static File GetFile(String base_dir, String path) {
		if (path == null) path = "";
		final File f = new File(path);
		return f.isAbsolute() || base_dir == null ? f : new File(base_dir, path);
	}

	static String RelativePath(String base_dir, String path) {
		return path == null ? null : RelativePath(base_dir, GetFile(base_dir, path));
	}

	/** The path below base_dir without a leading "./", otherwise the absolute path. */
	static String RelativePath(String base_dir, File file) {
		if (file == null) return null;
		final String p = UniquePath(file);
		if (base_dir != null) {
			final String b = UniquePath(new File(base_dir)) + "/";
			if (p.startsWith(b)) return p.substring(b.length());
		}
		return p;
	}

	static String QueryPath(Layout layout, String path) {
		return path == null ? null : UniquePath(GetFile(layout == null ? null : layout.path, path));
	}

	/** file: URIs give their path, content: URIs the media DATA column, anything else null. */
	static String UriToPath(Uri uri) {
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getPath();
		return QueryColumn(uri, MediaStore.MediaColumns.DATA, null, null);
	}

	/** The folder of general_home_directory, else HybridLauncher on external storage; created if missing. */
	static File GetHomeDirectory() {
		final String p = ReadPreference(String.class, "general_home_directory");
		final File f = IsEmpty(p) ? new File(Environment.getExternalStorageDirectory(), "HybridLauncher") : new File(p);
		if (!f.exists()) f.mkdirs();
		return f;
	}

	static byte[] ReadFile(File f) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final InputStream in = new FileInputStream(f);
			try {
				CopyStream(in, out);
			}
			finally {
				in.close();
			}
			return out.toByteArray();
		}
		catch (IOException e) {
			return null;
		}
	}

	/** Writes to name + "_temp" first and renames it over f, so a failed write leaves f intact. */
	static boolean WriteToFile(File f, byte[] content) {
		if (content == null) return false;
		final File tmp = new File(f.getParentFile(), f.getName() + "_temp");
		try {
			final OutputStream out = new FileOutputStream(tmp);
			try {
				out.write(content);
			}
			finally {
				out.close();
			}
			return tmp.renameTo(f);
		}
		catch (IOException e) {
			tmp.delete();
			return false;
		}
	}

	static boolean WriteToFile(File f, String content) {
		return content != null && WriteToFile(f, content.getBytes(Charset.forName("UTF-8")));
	}

	static void CopyFile(File from, File to) throws IOException {
		final InputStream in = new FileInputStream(from);
		try {
			final OutputStream out = new FileOutputStream(to);
			try {
				CopyStream(in, out);
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}

	/** Copies into to, which may exist already; a copy into the source itself is refused. */
	static void CopyDirectory(File from, File to) throws IOException {
		if ((UniquePath(to) + "/").startsWith(UniquePath(from) + "/")) throw new IOException("copy into itself: " + to);
		final File[] files = from.listFiles();
		if (files == null || !to.isDirectory() && !to.mkdirs()) throw new IOException("cannot copy " + from);
		for (File f : files) {
			if (f.isDirectory()) CopyDirectory(f, new File(to, f.getName()));
			else CopyFile(f, new File(to, f.getName()));
		}
	}

	/** Deletes a directory tree; a link to a directory is removed, not what it points to. */
	static boolean DeleteDir(File dir) {
		final String base = UniquePath(dir) + "/";
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && UniquePath(f).equals(base + f.getName())) DeleteDir(f);
				else f.delete();
			}
		}
		return dir.delete();
	}

	private static void CopyStream(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	private static final String[] FILE_IMAGE_TYPES = { "3gp", "7z", "aac", "ac3", "avi", "bin", "bmp", "bz2", "css", "divx",
		"doc", "gif", "gz", "html", "ico", "ini", "java", "jpg", "js", "mkv", "mov", "mp3", "mp4", "mpeg", "ogg", "pdf", "php",
		"png", "ppt", "rar", "tar", "tiff", "torrent", "ttf", "txt", "url", "vob", "wav", "wma", "wmv", "xls", "xml", "xsl",
		"xz", "zip" };
	private static final int[] FILE_IMAGES = { R.drawable.file_3gp, R.drawable.file_7z, R.drawable.file_aac,
		R.drawable.file_ac3, R.drawable.file_avi, R.drawable.file_bin, R.drawable.file_bmp, R.drawable.file_bz2,
		R.drawable.file_css, R.drawable.file_divx, R.drawable.file_doc, R.drawable.file_gif, R.drawable.file_gz,
		R.drawable.file_html, R.drawable.file_ico, R.drawable.file_ini, R.drawable.file_java, R.drawable.file_jpg,
		R.drawable.file_js, R.drawable.file_mkv, R.drawable.file_mov, R.drawable.file_mp3, R.drawable.file_mp4,
		R.drawable.file_mpeg, R.drawable.file_ogg, R.drawable.file_pdf, R.drawable.file_php, R.drawable.file_png,
		R.drawable.file_ppt, R.drawable.file_rar, R.drawable.file_tar, R.drawable.file_tiff, R.drawable.file_torrent,
		R.drawable.file_ttf, R.drawable.file_txt, R.drawable.file_url, R.drawable.file_vob, R.drawable.file_wav,
		R.drawable.file_wma, R.drawable.file_wmv, R.drawable.file_xls, R.drawable.file_xml, R.drawable.file_xsl,
		R.drawable.file_xz, R.drawable.file_zip };

	/** The icon of a file by its lower-cased extension, folder for a directory, file_blank otherwise. */
	static int GetFileImageId(File f) {
		if (f == null) return R.drawable.file_blank;
		if (f.isDirectory()) return R.drawable.folder;
		final String name = f.getName();
		final int i = Arrays.asList(FILE_IMAGE_TYPES).indexOf(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		return name.indexOf('.') < 0 || i < 0 ? R.drawable.file_blank : FILE_IMAGES[i];
	}

	static Drawable GetFileImage(File f) {
		return f != null && f.isDirectory() ? folder : res.getDrawable(GetFileImageId(f));
	}

	/* file types: "layout_item_type_<type>" holds the app path, "layout_item_mime_<type>" the mimetype */

	static List<Type> typelist = null;

	/** Only String values are types; the Boolean per-file keys share the prefix. Sorted by name. */
	static void UpdateTypelist() {
		final ArrayList<Type> list = new ArrayList<Type>();
		for (Map.Entry<String, ?> e : shared_preferences.getAll().entrySet())
			if (e.getKey().startsWith("layout_item_type_") && e.getValue() instanceof String)
				list.add(new Type(e.getKey().substring("layout_item_type_".length()), (String) e.getValue()));
		Collections.sort(list, new Comparator<Type>() {
			@Override
			public int compare(Type a, Type b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		typelist = list;
	}

	static void SaveType(String type, String app, String mime) {
		SavePreference("layout_item_type_" + type, app);
		SavePreference("layout_item_mime_" + type, mime);
	}

	static void DeleteType(String type) {
		RemovePreference("layout_item_type_" + type);
		RemovePreference("layout_item_mime_" + type);
	}

	static void DeleteAllTypes() {
		for (String key : shared_preferences.getAll().keySet())
			if (key.startsWith("layout_item_type_") || key.startsWith("layout_item_mime_"))
				RemovePreference(key);
	}

	/** The apps that view uri (or any data when null) as mimetype; null, not empty, when none does. */
	static List<ResolveInfo> GetSuitableApps(Uri uri, String mimetype) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		if (uri == null) intent.setType(mimetype);
		else intent.setDataAndType(uri, mimetype);
		final List<ResolveInfo> ret = package_manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return ret == null || ret.isEmpty() ? null : ret;
	}

	/** Offers the mimetype of the extension (when known) and the general kinds; the pick goes to callback.Call(String). */
	static void MimetypeDialog(Context c, int title_res, String extension, final Callable callback) {
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> mimes = new ArrayList<String>();
		final String automatic = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		if (automatic != null) {
			names.add(res.getString(R.string.dialog_open_as_automatic) + " (" + automatic + ")");
			mimes.add(automatic);
		}
		final int[] kinds = { R.string.dialog_open_as_text, R.string.dialog_open_as_image, R.string.dialog_open_as_audio, R.string.dialog_open_as_video, R.string.dialog_open_as_other };
		final String[] kind_mimes = { "text/*", "image/*", "audio/*", "video/*", "*/*" };
		for (int i = 0; i < kinds.length; i++) {
			names.add(res.getString(kinds[i]));
			mimes.add(kind_mimes[i]);
		}
		new AlertDialog.Builder(c).setTitle(title_res).setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.Call(mimes.get(which));
			}
		}).show();
	}

	/* layout generation and scripts */

	private static final String[] DEFAULT_LAYOUT_BOOLEANS = { "locked", "updating", "use_start_offsets", "grid_relative", "ims",
		"ims_ignore_quickbar", "ims_grid", "separate_coordinates", "item_name_shadow", "item_name_truncate", "item_name_show",
		"item_name_rotate", "quick_bar", "quick_relative", "quick_item_relative" };
	private static final String[] DEFAULT_LAYOUT_INTEGERS = { "start_offset_x", "start_offset_y", "grid_width", "grid_height",
		"ims_grid_tiles_x", "ims_grid_tiles_y", "item_width", "item_height", "item_name_size", "item_name_shadow_offset_x",
		"item_name_shadow_offset_y", "quick_height", "quick_slots", "quick_item_width", "quick_item_height" };
	private static final String[] DEFAULT_LAYOUT_COLORS = { "background_color", "ims_color_indicator_position",
		"ims_color_indicator_snapped", "ims_color_indicator_primary", "ims_color_indicator_grid", "item_name_color",
		"item_name_shadow_color" };
	private static final String[] DEFAULT_LAYOUT_STRINGS = { "home", "background", "border_space", "ims_dist_snap",
		"ims_dist_show_line", "ims_dist_fade_line" };

	/**
	 * Writes a [general] section from the layout_default_* settings in the text format that
	 * Layout.ParseLayout reads. Grid option 0 of the intro places items on the grid, any other
	 * freely. Without force nothing is written unless generate_default_layout is set.
	 */
	static void CreateDefaultLayout(Layout layout, File layout_file, boolean force) {
		if (!force && !ReadPreference(Boolean.class, "generate_default_layout")) return;
		final StringBuilder b = new StringBuilder("[general]");
		b.append("\ngrid = ").append(ReadPreference(Integer.class, "generate_default_layout_grid") == 0);
		for (String key : DEFAULT_LAYOUT_BOOLEANS)
			b.append('\n').append(key).append(" = ").append(ReadPreference(Boolean.class, "layout_default_" + key));
		for (String key : DEFAULT_LAYOUT_INTEGERS)
			b.append('\n').append(key).append(" = ").append(ReadPreference(Integer.class, "layout_default_" + key));
		for (String key : DEFAULT_LAYOUT_COLORS)
			b.append('\n').append(key).append(" = ").append(Int2Hex0x(ReadPreference(Integer.class, "layout_default_" + key)));
		for (String key : DEFAULT_LAYOUT_STRINGS) {
			final String value = ReadPreference(String.class, "layout_default_" + key);
			if (value != null) b.append('\n').append(key).append(" = ").append(value);
		}
		b.append("\nbackground_parallax = ").append(ReadPreference(Float.class, "layout_default_background_parallax")).append('\n');
		WriteToFile(layout_file, b.toString());
	}

	/** Feeds the script file to sh (su when as_root) on a worker thread; failures are only logged. */
	static void LoadAndExecuteScript(final String script_path, final boolean as_root) {
		new Thread() {
			@Override
			public void run() {
				final byte[] script = script_path == null ? null : ReadFile(new File(script_path));
				if (script == null) {
					CLog("cannot read script " + script_path);
					return;
				}
				try {
					final Process p = new ProcessBuilder(as_root ? "su" : "sh").redirectErrorStream(true).start();
					final OutputStream in = p.getOutputStream();
					in.write(script);
					in.write("\nexit\n".getBytes());
					in.close();
					final ByteArrayOutputStream output = new ByteArrayOutputStream();
					CopyStream(p.getInputStream(), output);
					CLog("script " + script_path + " exited with " + p.waitFor() + ": " + output);
				}
				catch (Exception e) {
					CLog("script " + script_path + " failed: " + e);
				}
			}
		}.start();
	}

	/* apps */

	static Drawable default_activity_icon;

	static boolean IsVirtualApp(String path) {
		return path != null && (path.startsWith("./#") || path.startsWith("./!") || path.startsWith("./@"));
	}

	/** The text for a path in summaries: a prefix and the app, action or path name; no_action for null. */
	static String PathPrefixIndicator(String path) {
		if (IsEmpty(path)) return res.getString(R.string.no_action);
		if (path.startsWith("./#")) {
			final ActivityInfo info = FindApplication(path);
			return res.getString(R.string.prefix_app) + ": " + (info == null ? path : RetrieveLabel(info));
		}
		if (path.startsWith("./@")) return res.getString(R.string.prefix_widget);
		if (path.startsWith("./!")) {
			final String[] params = SplitParams(path);
			final UniAction action = ACTION_MAP.get(params[0]);
			return action == null ? res.getString(R.string.prefix_action) + ": " + path : action.GetIndicator(params);
		}
		return res.getString(R.string.prefix_goto) + ": " + path;
	}

	static String AppPath(String package_name, String activity_name) {
		return "./#" + package_name + "/" + activity_name;
	}

	static String UniqueKey(ActivityInfo info) {
		return AppPath(info.packageName, info.name);
	}

	/** null for anything that is not the path of an installed app. */
	static ActivityInfo FindApplication(String app_path) {
		if (app_path == null || !app_path.startsWith("./#")) return null;
		final int slash = app_path.indexOf('/', 3);
		return slash < 0 ? FindApplication(app_path.substring(3), null) : FindApplication(app_path.substring(3, slash), app_path.substring(slash + 1));
	}

	/** Without an activity name, the launch activity of the package. null when not installed. */
	static ActivityInfo FindApplication(String package_name, String activity_name) {
		try {
			if (activity_name == null) {
				final Intent launch = package_manager.getLaunchIntentForPackage(package_name);
				return launch == null ? null : package_manager.getActivityInfo(launch.getComponent(), 0);
			}
			return package_manager.getActivityInfo(new ComponentName(package_name, activity_name), 0);
		}
		catch (Exception e) {
			return null;
		}
	}

	static boolean PackageEquals(String package_name, ActivityInfo info) {
		return info != null && info.packageName.equals(package_name);
	}

	static boolean Equals(ActivityInfo a, ActivityInfo b) {
		return a != null && b != null && a.packageName.equals(b.packageName) && a.name.equals(b.name);
	}

	static String RetrieveLabel(ActivityInfo i) {
		return i == null ? "" : i.loadLabel(package_manager).toString();
	}

	static String RetrieveLabel(ResolveInfo i) {
		return i == null ? "" : i.loadLabel(package_manager).toString();
	}

	static String RetrieveLabel(PackageInfo i) {
		return i == null ? "" : i.applicationInfo == null ? i.packageName : i.applicationInfo.loadLabel(package_manager).toString();
	}

	static Drawable RetrieveIcon(ActivityInfo i) {
		return i == null ? default_activity_icon : BitmapIcon(i.loadIcon(package_manager));
	}

	static Drawable RetrieveIcon(ResolveInfo i) {
		return i == null ? default_activity_icon : BitmapIcon(i.loadIcon(package_manager));
	}

	static Drawable RetrieveIcon(PackageInfo i) {
		return i == null || i.applicationInfo == null ? default_activity_icon : BitmapIcon(i.applicationInfo.loadIcon(package_manager));
	}

	/** Items cast their icon to BitmapDrawable (Item.PrepareDropShadow), so other drawables are drawn into one. */
	private static Drawable BitmapIcon(Drawable d) {
		return d == null ? default_activity_icon : d instanceof BitmapDrawable ? d : CreateIconThumbnail(d);
	}

	/** A BitmapDrawable of d, scaled down to at most 64 dp, keeping the aspect ratio. */
	static Drawable CreateIconThumbnail(Drawable d) {
		if (d == null) return null;
		final int max = (int) (64 * (density > 0 ? density : 1));
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0) w = h = max;
		if (d instanceof BitmapDrawable && w <= max && h <= max) return d;
		final float scale = Math.min(1f, Math.min((float) max / w, (float) max / h));
		w = Math.max(1, Math.round(w * scale));
		h = Math.max(1, Math.round(h * scale));
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Rect bounds = d.copyBounds();
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bitmap));
		d.setBounds(bounds);
		return new BitmapDrawable(res, bitmap);
	}

	/** The launchable activities sorted by label, and their labels. */
	static Tuple<List<ResolveInfo>, HashMap<ResolveInfo, String>> GetLauncherActivities() {
		final Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> list = new ArrayList<ResolveInfo>(package_manager.queryIntentActivities(main, 0));
		final HashMap<ResolveInfo, String> labels = new HashMap<ResolveInfo, String>();
		for (ResolveInfo info : list)
			labels.put(info, RetrieveLabel(info));
		Collections.sort(list, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				return labels.get(a).compareToIgnoreCase(labels.get(b));
			}
		});
		return new Tuple<List<ResolveInfo>, HashMap<ResolveInfo, String>>(list, labels);
	}

	/* running a path */

	static boolean Exec(Layout layout, String path) {
		return Exec(layout, path, null, false);
	}

	static boolean Exec(Layout layout, String path, Item item) {
		return Exec(layout, path, item, false);
	}

	/**
	 * Runs an action, launches an app, opens a directory as the desktop, or opens a file with the
	 * app assigned to its type (else asks for one). Returns whether something ran. Without a
	 * layout only actions and apps can run.
	 */
	static boolean Exec(Layout layout, String path, Item item, boolean from_outside) {
		if (IsEmpty(path) || path.startsWith("./@")) return false;
		if (path.startsWith("./!")) {
			final String[] params = SplitParams(path);
			final UniAction action = ACTION_MAP.get(params[0]);
			if (action == null || from_outside && !action.IsSecure()) return false;
			action.Execute(layout, params, from_outside);
			return true;
		}
		if (path.startsWith("./#")) {
			final ActivityInfo info = FindApplication(path);
			if (info == null) {
				Toast(R.string.dialog_no_such_activity);
				return false;
			}
			Intent intent = ReadPreference(Boolean.class, "general_alternative_launching") ? package_manager.getLaunchIntentForPackage(info.packageName) : null;
			if (intent == null) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName(info.packageName, info.name);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			return StartActivity(intent);
		}
		if (layout == null) return false;
		final File file = GetFile(layout.path, path);
		if (file.isDirectory()) return layout.SetAndLoadPath(file);
		if (!file.isFile()) return false;
		if (item == null) {
			item = new Item(layout);
			item.path = path;
		}
		item.AssignTypeIfNeccessary();
		final String app = item.type == null ? null : ReadPreference(String.class, "layout_item_type_" + item.type);
		if (app == null) item.OpenWith();
		else {
			final Type type = new Type(item.type, app);
			item.LaunchWithType(type.package_name, type.activity_name, type.mime);
		}
		return true;
	}

	/** The parameters of an action path ("./!" stripped), split on slashes not escaped by backslashes. */
	private static String[] SplitParams(String path) {
		return path.substring("./!".length()).split("(?<!\\\\)(?:\\\\\\\\)*(\\/)");
	}

	/** Escapes a parameter of an action path: backslashes and slashes get a backslash. */
	private static String Escape(String s) {
		return s.replace("\\", "\\\\").replace("/", "\\/");
	}

	private static String Unescape(String s) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
			b.append(c);
		}
		return b.toString();
	}

	/* actions: ACTION_MAP maps the first parameter of "./!" paths to the action */

	static final HashMap<String, UniAction> ACTION_MAP = new HashMap<String, UniAction>();

	/** Plugin protocol: the service is started with ACTION_PLUGIN, the reply is broadcast with ACTION_PLUGIN_RESULT. */
	private static final String PLUGIN_PACKAGE = "de.lanleza.hybridlauncher.plugin";
	private static final String ACTION_PLUGIN = "de.lanleza.hybridlauncher.plugin.EXECUTE";
	static final String ACTION_PLUGIN_RESULT = "de.lanleza.hybridlauncher.plugin.RESULT";

	/**
	 * An action named R.string.action_<id> with the icon R.drawable.action_<id>. It registers
	 * itself in ACTION_MAP; the chooser lists actions in the order they were created.
	 */
	static abstract class BasicAction extends UniAction {
		private final String id;
		private final int name_res;
		private final int icon_res;
		private final int position;
		private ImageStringEntry entry = null;

		BasicAction(String action_id, int name, int icon) {
			id = action_id;
			name_res = name;
			icon_res = icon;
			position = ACTION_MAP.size();
			ACTION_MAP.put(id, this);
		}

		@Override
		public String GetName(String[] params) { return res.getString(name_res); }
		@Override
		public String GetAction() { return id; }
		@Override
		public Drawable GetIcon(String[] params) { return res.getDrawable(icon_res); }
		@Override
		public int GetPosition() { return position; }
		@Override
		public boolean IsAction() { return true; }

		@Override
		public ImageStringEntry GetImageStringEntry() {
			if (entry == null) entry = new ImageStringEntry(name_res, icon_res);
			return entry;
		}

		/** Actions without parameters report their path at once. */
		@Override
		public void SetPath(Context context, Layout layout, Callable callback) {
			callback.Call("./!" + id);
		}
	}

	/**
	 * "./!contact_view|contact_dial|contact_message/<contact uri, slashes escaped>", as
	 * DialogChooseContact builds it. Not offered among the actions.
	 */
	static class ContactAction extends UniAction {
		private final String id;
		private final int mode;
		private final int prefix_res;

		ContactAction(String action_id, int contact_mode, int prefix) {
			id = action_id;
			mode = contact_mode;
			prefix_res = prefix;
			ACTION_MAP.put(id, this);
		}

		@Override
		public String GetAction() { return id; }
		@Override
		public boolean IsAction() { return false; }
		@Override
		public String GetPrefix() { return res.getString(prefix_res); }

		@Override
		public ImageStringEntry GetImageStringEntry() {
			return mode == 0 ? dialog_choose_contact_view : mode == 1 ? dialog_choose_contact_dial : dialog_choose_contact_send_message;
		}

		@Override
		public Drawable GetIcon(String[] params) {
			return res.getDrawable(GetImageStringEntry().GetImageId());
		}

		@Override
		public String GetName(String[] params) {
			if (params.length < 2) return res.getString(R.string.contact_not_provided);
			final String name = QueryColumn(Uri.parse(Unescape(params[1])), ContactsContract.Contacts.DISPLAY_NAME, null, null);
			return name == null ? res.getString(R.string.contact_not_found) : IsEmpty(name) ? res.getString(R.string.contact_unknown) : name;
		}

		@Override
		public void SetPath(Context context, Layout layout, Callable callback) {
			DialogChooseContact(context, mode, callback);
		}

		@Override
		protected void Execute(Layout layout, String[] params) {
			final Uri contact = params.length < 2 ? null : Uri.parse(Unescape(params[1]));
			final String contact_id = contact == null ? null : QueryColumn(contact, ContactsContract.Contacts._ID, null, null);
			if (contact_id == null) Toast(R.string.error_contact);
			else if (mode == 0) StartActivity(new Intent(Intent.ACTION_VIEW, contact));
			else {
				final String number = QueryColumn(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contact_id });
				if (IsEmpty(number)) Toast(R.string.contact_phone_not_found);
				else if (mode == 1) StartActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
				else StartActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
			}
		}
	}

	/** The first row's column ("" for a null value), null when there is no row or the query fails. */
	private static String QueryColumn(Uri uri, String column, String selection, String[] selection_args) {
		Cursor cursor = null;
		try {
			cursor = content_resolver.query(uri, new String[] { column }, selection, selection_args, null);
			if (cursor == null || !cursor.moveToFirst()) return null;
			final String ret = cursor.getString(0);
			return ret == null ? "" : ret;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (cursor != null) cursor.close();
		}
	}

	private static HybridLauncher Launcher(Layout layout) {
		return layout != null && layout.parent != null ? layout.parent : reference_hybridlauncher;
	}

	static {
		new BasicAction("appdrawer", R.string.action_appdrawer, R.drawable.action_appdrawer) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				if (layout != null) layout.InvokeAppdrawer();
			}
		};
		new BasicAction("screen_off", R.string.action_screen_off, R.drawable.action_screen_off) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				StartPlugin(layout, "screen_off", R.string.error_screen_off);
			}
		};
		new BasicAction("expand_notification_bar", R.string.action_expand_notification_bar, R.drawable.action_expand_notification_bar) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				try {
					final Object status_bar = context.getSystemService("statusbar");
					status_bar.getClass().getMethod("expandNotificationsPanel").invoke(status_bar);
				}
				catch (Exception e) {
					Toast(R.string.error_expanding_status_bar);
				}
			}
		};
		new BasicAction("toggle_notification_bar", R.string.action_toggle_notification_bar, R.drawable.action_toggle_notification_bar) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				final HybridLauncher launcher = Launcher(layout);
				if (launcher != null) launcher.ToggleNotificationBar();
			}
		};
		new BasicAction("home", R.string.action_home, R.drawable.action_home) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				if (layout != null) layout.SetAndLoadPath(GetHomeDirectory());
			}
		};
		new BasicAction("set_scroll", R.string.action_set_scroll, R.drawable.action_set_scroll) {
			@Override
			public void SetPath(Context c, Layout layout, final Callable callback) {
				ChooseLocation(c, layout, new Callable() {
					@Override
					public void Call(String location) {
						callback.Call("./!set_scroll/" + location);
					}
				});
			}
			@Override
			protected void Execute(Layout layout, String[] params) {
				if (layout != null && params.length > 2) {
					layout.workspace.SetScrollX(GetInt(params[1], layout.workspace.GetScrollX()));
					layout.workspace.SetScrollY(GetInt(params[2], layout.workspace.GetScrollY()));
				}
			}
		};
		new BasicAction("smooth_scroll", R.string.action_smooth_scroll, R.drawable.action_smooth_scroll) {
			@Override
			public void SetPath(final Context c, Layout layout, final Callable callback) {
				ChooseLocation(c, layout, new Callable() {
					@Override
					public void Call(final String location) {
						final View view = InflateLayout(c, R.layout.dialog_choose_time);
						((TextView) view.findViewById(R.id.message)).setText(R.string.action_smooth_scroll_dialog_time_message);
						Ask(c, R.string.action_smooth_scroll_dialog_time_title, 0, view, R.string.action_smooth_scroll_dialog_time_positive, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String time = ((TextView) view.findViewById(R.id.time)).getText().toString();
								callback.Call("./!smooth_scroll/" + location + "/" + GetInt(time, -1));
							}
						}, R.string.action_smooth_scroll_dialog_time_negative, null);
					}
				});
			}
			/** A negative time is the workspace's default duration. */
			@Override
			protected void Execute(Layout layout, String[] params) {
				if (layout != null && params.length > 2)
					layout.workspace.SmoothScrollTo(GetInt(params[1], layout.workspace.GetScrollX()), GetInt(params[2], layout.workspace.GetScrollY()), params.length > 3 ? GetInt(params[3], -1) : -1);
			}
		};
		new BasicAction("invoke_menu", R.string.action_invoke_menu, R.drawable.action_invoke_menu) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				final HybridLauncher launcher = Launcher(layout);
				if (launcher != null) launcher.openOptionsMenu();
			}
		};
		new BasicAction("directory_up", R.string.action_directory_up, R.drawable.action_directory_up) {
			@Override
			protected void Execute(Layout layout, String[] params) {
				if (layout != null) layout.LoadParentDirectory(true);
			}
		};
		new BasicAction("go_to_directory", R.string.action_go_to_directory, R.drawable.action_go_to_directory) {
			@Override
			public String GetName(String[] params) {
				return params.length > 1 ? new File(Unescape(params[1])).getName() : super.GetName(params);
			}
			@Override
			public void SetPath(Context c, Layout layout, final Callable callback) {
				DialogChooseDirectory(c, new Callable() {
					@Override
					public void Call(String directory) {
						callback.Call("./!go_to_directory/" + Escape(directory));
					}
				});
			}
			@Override
			protected void Execute(Layout layout, String[] params) {
				if (layout != null && params.length > 1) layout.SetAndLoadPath(GetFile(layout.path, Unescape(params[1])));
			}
		};
		new BasicAction("macro", R.string.action_macro, R.drawable.action_macro) {
			@Override
			public void SetPath(final Context c, final Layout layout, final Callable callback) {
				Ask(c, R.string.action_macro_intro_dialog_title, R.string.action_macro_intro_dialog_message, null, R.string.action_macro_intro_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChainMacro(c, layout, "./!macro", callback);
					}
				}, R.string.action_macro_intro_dialog_negative, null);
			}
			/** Runs the chained paths one after another. */
			@Override
			protected void Execute(Layout layout, String[] params) {
				for (int i = 1; i < params.length; i++)
					Exec(layout, Unescape(params[i]));
			}
		};
		new ContactAction("contact_view", 0, R.string.prefix_contact_view);
		new ContactAction("contact_dial", 1, R.string.prefix_contact_dial);
		new ContactAction("contact_message", 2, R.string.prefix_contact_message);
	}

	/** Adds one chosen action to the macro path, then asks whether another one follows. */
	private static void ChainMacro(final Context c, final Layout layout, final String macro, final Callable callback) {
		DialogChooseAction(c, layout, new Callable() {
			@Override
			public void Call(String path) {
				final String chained = macro + "/" + Escape(path);
				Ask(c, R.string.action_macro_dialog_next_title, R.string.action_macro_dialog_next_message, null, R.string.action_macro_dialog_next_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChainMacro(c, layout, chained, callback);
					}
				}, R.string.action_macro_dialog_next_negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.Call(chained);
					}
				});
			}
		});
	}

	/**
	 * Asks for a scroll location, reported as "x/y" through callback.Call(String): positive scrolls
	 * the desktop and assigns its position in a popup, negative enters numbers. Without a layout only
	 * numbers.
	 */
	private static void ChooseLocation(final Context c, final Layout layout, final Callable callback) {
		final DialogInterface.OnClickListener directly = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final View view = InflateLayout(c, R.layout.action_choose_location_directly);
				((TextView) view.findViewById(R.id.hint)).setText(R.string.action_choose_location_directly_dialog_hint);
				Ask(c, R.string.action_choose_location_directly_dialog_title, 0, view, R.string.action_choose_location_directly_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String x = ((TextView) view.findViewById(R.id.edit_loc_x)).getText().toString();
						final String y = ((TextView) view.findViewById(R.id.edit_loc_y)).getText().toString();
						callback.Call(GetInt(x, 0) + "/" + GetInt(y, 0));
					}
				}, R.string.action_choose_location_directly_dialog_negative, null);
			}
		};
		if (layout == null || layout.workspace == null) {
			directly.onClick(null, 0);
			return;
		}
		Ask(c, R.string.action_choose_location_dialog_title, R.string.action_choose_location_dialog_message, null, R.string.action_choose_location_dialog_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final View view = InflateLayout(R.layout.action_choose_location_popup);
				final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.findViewById(R.id.assign).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						callback.Call(layout.workspace.GetScrollX() + "/" + layout.workspace.GetScrollY());
					}
				});
				view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
				popup.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				Toast(R.string.action_choose_location_hint);
			}
		}, R.string.action_choose_location_dialog_negative, directly);
	}

	/** A dialog with a title, a message (0 for none) or a view (null for none) and two buttons. */
	private static void Ask(Context c, int title, int message, View view, int positive, DialogInterface.OnClickListener on_positive, int negative, DialogInterface.OnClickListener on_negative) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(c).setTitle(title).setView(view);
		if (message != 0) builder.setMessage(message);
		builder.setPositiveButton(positive, on_positive).setNegativeButton(negative, on_negative).show();
	}

	/**
	 * Starts the actions plugin's service for action; its reply (hbr_ex_pl_result, 0 = done) comes
	 * back through HybridLauncher.service_receiver, a failure shows error_res. Without the plugin it
	 * offers to install it.
	 */
	private static void StartPlugin(Layout layout, String action, final int error_res) {
		final HybridLauncher launcher = Launcher(layout);
		final int request = HybridLauncher.GetNextRequestNumber();
		final Intent intent = new Intent(ACTION_PLUGIN).setPackage(PLUGIN_PACKAGE);
		intent.putExtra("hbr_ex_pl_id", request);
		intent.putExtra("hbr_ex_pl_action", action);
		if (launcher == null || !launcher.StartService(intent, request, new Callable() {
			@Override
			public void Call(int result) {
				if (result != 0) Toast(error_res);
			}
		})) {
			Ask(context, R.string.dialog_actions_plugin_missing_title, R.string.dialog_actions_plugin_missing_message, null, R.string.dialog_actions_plugin_missing_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLUGIN_PACKAGE)));
				}
			}, R.string.dialog_actions_plugin_missing_negative, null);
		}
	}

	/* package changes */

	/**
	 * Removed packages lose their items; added or changed ones refresh the items that show them,
	 * and with appearance_auto_add_apps new launcher activities get an item. The constructor only
	 * keeps the launcher (it runs before Initialize).
	 */
	static class ApplicationsIntentReceiver extends BroadcastReceiver {
		private final HybridLauncher launcher;

		ApplicationsIntentReceiver(HybridLauncher hybrid_launcher) {
			launcher = hybrid_launcher;
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			final Layout layout = launcher.layout;
			final String package_name = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
			final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (layout == null || package_name == null) return;
			if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				if (!replacing) layout.DeleteItemsFromPackageName(package_name);
			}
			else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
				final String prefix = "./#" + package_name + "/";
				final ArrayList<Item> refresh = new ArrayList<Item>();
				synchronized (layout.items) {
					for (Item i : layout.items)
						if (i.path != null && i.path.startsWith(prefix) || i.icon_path != null && i.icon_path.startsWith(prefix))
							refresh.add(i);
				}
				for (Item i : refresh)
					i.Prepare();
				layout.invalidate();
				if (!replacing && layout.loaded_full && ReadPreference(Boolean.class, "appearance_auto_add_apps")) {
					final Intent main = new Intent(Intent.ACTION_MAIN);
					main.addCategory(Intent.CATEGORY_LAUNCHER);
					main.setPackage(package_name);
					for (ResolveInfo info : package_manager.queryIntentActivities(main, 0))
						if (!layout.ItemExists(UniqueKey(info.activityInfo)))
							layout.CreateItemFromActivityInfo(info.activityInfo);
				}
			}
		}
	}

	/* social */

	/* No account and no address are set: the site opens, and the user addresses the mail. */
	private static final String TWITTER_URL = "https://twitter.com/";
	private static final String FEEDBACK_MAIL = "";

	static void StartIntentFollowTwitter() {
		StartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL)));
	}

	static void StartIntentFeedbackMail() {
		final Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_MAIL));
		mail.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
		StartActivity(Intent.createChooser(mail, res.getString(R.string.send_feedback_with)));
	}

	/**
	 * Choice entries. Other classes' static initialisers read them and every consumer compares them
	 * by identity, so they are built once here and never replaced.
	 */
	static final ImageStringEntry dialog_choose_app;
	static final ImageStringEntry dialog_choose_activity;
	static final ImageStringEntry dialog_choose_action;
	static final ImageStringEntry dialog_choose_widget;
	static final ImageStringEntry dialog_choose_file;
	static final ImageStringEntry dialog_choose_image;
	static final ImageStringEntry dialog_choose_default;
	static final ImageStringEntry dialog_choose_directory;
	static final ImageStringEntry dialog_choose_link;
	static final ImageStringEntry dialog_choose_new_directory;
	static final ImageStringEntry dialog_choose_none;
	static final ImageStringEntry dialog_choose_submenu_contacts;
	static final ImageStringEntry dialog_choose_submenu_filesystem;
	static final ImageStringEntry dialog_choose_contact_view;
	static final ImageStringEntry dialog_choose_contact_dial;
	static final ImageStringEntry dialog_choose_contact_send_message;
	static final ImageStringEntry context_menu_add;
	static final ImageStringEntry context_menu_menu;

	static {
		dialog_choose_app = new ImageStringEntry(R.string.dialog_choose_entry_app, R.drawable.dialog_choose_app);
		dialog_choose_activity = new ImageStringEntry(R.string.dialog_choose_entry_activity, R.drawable.dialog_choose_activity);
		dialog_choose_action = new ImageStringEntry(R.string.dialog_choose_entry_action, R.drawable.dialog_choose_action);
		dialog_choose_widget = new ImageStringEntry(R.string.dialog_choose_entry_widget, R.drawable.dialog_choose_widget);
		dialog_choose_file = new ImageStringEntry(R.string.dialog_choose_entry_file, R.drawable.file_blank);
		dialog_choose_image = new ImageStringEntry(R.string.dialog_choose_entry_image, R.drawable.dialog_choose_image);
		dialog_choose_default = new ImageStringEntry(R.string.dialog_choose_entry_default, R.drawable.dialog_choose_default);
		dialog_choose_directory = new ImageStringEntry(R.string.dialog_choose_entry_directory, R.drawable.dialog_choose_directory);
		dialog_choose_link = new ImageStringEntry(R.string.dialog_choose_entry_link, R.drawable.dialog_choose_link);
		dialog_choose_new_directory = new ImageStringEntry(R.string.dialog_choose_entry_new_directory, R.drawable.folder_default);
		dialog_choose_none = new ImageStringEntry(R.string.dialog_choose_entry_none, R.drawable.dialog_choose_none);
		dialog_choose_submenu_contacts = new ImageStringEntry(R.string.dialog_choose_entry_submenu_contacts, R.drawable.ic_contact_picture);
		dialog_choose_submenu_filesystem = new ImageStringEntry(R.string.dialog_choose_entry_submenu_filesystem, R.drawable.folder);
		dialog_choose_contact_view = new ImageStringEntry(R.string.dialog_choose_entry_contact_view, R.drawable.dialog_choose_contact_view);
		dialog_choose_contact_dial = new ImageStringEntry(R.string.dialog_choose_entry_contact_dial, R.drawable.dialog_choose_contact_dial);
		dialog_choose_contact_send_message = new ImageStringEntry(R.string.dialog_choose_entry_contact_send_message, R.drawable.dialog_choose_contact_send_message);
		context_menu_add = new ImageStringEntry(R.string.context_menu_add, R.drawable.context_menu_add);
		context_menu_menu = new ImageStringEntry(R.string.context_menu_menu, R.drawable.settings);
	}

	/** Set in Initialize; the host lives as long as the process. */
	static WidgetHost widget_host;
	static AppWidgetManager app_widget_manager;

	/** One drawer, reused so that it keeps its page between openings. */
	private static AppdrawerView appdrawer_view = null;

	static void ImageStringDialog(Context c, int title_res, ImageStringEntry[] entries, Callable callback)
	{
		ImageStringDialog(c, title_res, entries, false, callback);
	}

	/**
	 * A list of the entries; a click closes it and hands the entry's index to callback.Call(int).
	 * A context menu (context_menu true) is shown without a title.
	 */
	static void ImageStringDialog(Context c, int title_res, ImageStringEntry[] entries, boolean context_menu, final Callable callback)
	{
		String[] names = new String[entries.length];
		Drawable[] icons = new Drawable[entries.length];
		String[] values = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			names[i] = entries[i].GetName();
			icons[i] = res.getDrawable(entries[i].GetImageId());
			values[i] = "";
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(c);
		if (!context_menu)
			ad.setTitle(title_res);
		ad.setAdapter(new SISListAdapter(R.layout.sis_list_row, names, icons, values), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callback.Call(which);
			}
		});
		ad.show();
	}

	/**
	 * Starts intent for a result through the activity c (settings or launcher). If it cannot be
	 * started, call.Cancel() runs once.
	 */
	private static boolean StartActivityForResult(Context c, Intent intent, int request, Callable call)
	{
		if (c instanceof Preferences) {
			if (((Preferences) c).StartActivityForResult(intent, request, call))
				return true;
			call.Cancel();
			return false;
		}
		HybridLauncher launcher = c instanceof HybridLauncher ? (HybridLauncher) c : reference_hybridlauncher;
		if (launcher == null) {
			call.Cancel();
			return false;
		}
		// HybridLauncher calls Cancel itself when no activity is found.
		return launcher.StartActivityForResult(intent, request, call);
	}

	/** Launchable apps, loaded off the UI thread; the pick goes to callback.Call(ActivityInfo). */
	static void DialogChooseApp(Context c, final Callable callback)
	{
		final Dialog dialog = new Dialog(c);
		dialog.setTitle(R.string.dialog_loading_installed_apps);
		View v = InflateLayout(c, R.layout.dialog_choose_app);
		v.findViewById(R.id.as_default).setVisibility(View.GONE);
		ListView list = (ListView) v.findViewById(R.id.list);
		final ApplicationAdapter adapter = new ApplicationAdapter(R.layout.dialog_choose_app_list_row);
		list.setFastScrollEnabled(true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View view, int position, long id) {
				ResolveInfo info = adapter.getItem(position);
				dialog.dismiss();
				if (info != null)
					callback.Call(info.activityInfo);
			}
		});
		dialog.setContentView(v);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				final Tuple<List<ResolveInfo>, HashMap<ResolveInfo, String>> apps = GetLauncherActivities();
				RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (apps.GetA().isEmpty()) {
							dialog.dismiss();
							Toast(R.string.dialog_no_installed_apps);
							return;
						}
						dialog.setTitle(R.string.dialog_choose_app);
						adapter.UpdateList(apps.GetA(), apps.GetB());
					}
				});
			}
		}.start();
	}

	/**
	 * Exported activities of every package, grouped by package and sorted by label; the pick goes
	 * to callback.Call(ActivityInfo).
	 */
	static void DialogChooseActivity(Context c, final Callable callback)
	{
		final Dialog dialog = new Dialog(c);
		dialog.setTitle(R.string.dialog_loading_installed_apps);
		final ExpandableListView list = new ExpandableListView(c);
		final ExpandablePackageAdapter adapter = new ExpandablePackageAdapter(R.layout.dialog_choose_app_expandable_list_row, R.layout.dialog_choose_app_list_row);
		list.setFastScrollEnabled(true);
		list.setAdapter(adapter);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView p, View v, int group, int child, long id) {
				dialog.dismiss();
				callback.Call(adapter.getChild(group, child));
				return true;
			}
		});
		dialog.setContentView(list);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				final List<PackageInfo> packages = new ArrayList<PackageInfo>();
				final HashMap<PackageInfo, String> labels = new HashMap<PackageInfo, String>();
				for (PackageInfo p : package_manager.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
					if (p.activities == null)
						continue;
					List<ActivityInfo> exported = new ArrayList<ActivityInfo>();
					for (ActivityInfo a : p.activities)
						if (a.exported)
							exported.add(a);
					if (exported.isEmpty())
						continue;
					p.activities = exported.toArray(new ActivityInfo[exported.size()]);
					labels.put(p, RetrieveLabel(p));
					packages.add(p);
				}
				Collections.sort(packages, new Comparator<PackageInfo>() {
					@Override
					public int compare(PackageInfo a, PackageInfo b) {
						return labels.get(a).compareToIgnoreCase(labels.get(b));
					}
				});
				RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (packages.isEmpty()) {
							dialog.dismiss();
							Toast(R.string.dialog_no_installed_apps);
							return;
						}
						dialog.setTitle(R.string.dialog_choose_activity);
						adapter.UpdateList(packages, labels);
					}
				});
			}
		}.start();
	}

	/**
	 * The actions of ACTION_MAP offered for choice, in position order. The chosen action collects
	 * its parameters and reports its path through callback.Call(String). layout may be null.
	 */
	static void DialogChooseAction(final Context c, final Layout layout, final Callable callback)
	{
		final HashMap<ImageStringEntry, UniAction> actions = new HashMap<ImageStringEntry, UniAction>();
		for (UniAction a : ACTION_MAP.values())
			if (a.IsAction())
				actions.put(a.GetImageStringEntry(), a);
		final ImageStringEntry[] entries = actions.keySet().toArray(new ImageStringEntry[actions.size()]);
		Arrays.sort(entries, new UniAction.PositionComparator(actions));
		ImageStringDialog(c, R.string.dialog_choose_action, entries, new Callable() {
			@Override
			public void Call(int position) {
				if (position >= 0 && position < entries.length)
					actions.get(entries[position]).SetPath(c, layout, callback);
			}
		});
	}

	/**
	 * Picks a contact with the system picker and reports the contact path for mode (0 view, 1 dial,
	 * 2 send message) through callback.Call(String).
	 */
	static void DialogChooseContact(Context c, final int mode, final Callable callback)
	{
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		StartActivityForResult(c, pick, HybridLauncher.REQUEST_PICK_CONTACT, new Callable() {
			@Override
			public boolean Call(int result, Intent data) {
				if (result == Activity.RESULT_OK && data != null && data.getData() != null)
					callback.Call(ContactPath(mode, data.getData()));
				return false;
			}
			@Override
			public void Cancel() {
				Toast(R.string.contact_chooser_not_found);
			}
		});
	}

	/** Picks a directory, starting at the home directory, and reports callback.Call(UniquePath). */
	static void DialogChooseDirectory(Context c, final Callable callback)
	{
		new FileDialog(c, GetHomeDirectory(), true, new Callable() {
			@Override
			public void Call(File dir) {
				callback.Call(UniquePath(dir));
			}
			@Override
			public void Cancel() {
				callback.Cancel();
			}
		}).Show();
	}

	/**
	 * The system's widget picker for widget_id. Its result goes to
	 * callback.Call(result, data, widget_id); if it cannot start, callback.Cancel(widget_id).
	 */
	static void DialogChooseWidget(Context c, final int widget_id, final Callable callback)
	{
		Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
		StartActivityForResult(c, pick, HybridLauncher.GetNextRequestNumber(), new Callable() {
			@Override
			public boolean Call(int result, Intent data) {
				callback.Call(result, data, widget_id);
				// A configuration activity may follow, so the next resume is skipped.
				return result == Activity.RESULT_OK;
			}
			@Override
			public void Cancel() {
				callback.Cancel(widget_id);
			}
		});
	}

	static int AllocateWidgetId()
	{
		return widget_host.allocateAppWidgetId();
	}

	static void DeleteWidgetId(int widget_id)
	{
		widget_host.deleteAppWidgetId(widget_id);
	}

	/**
	 * Runs the configure activity of the picked widget, if its provider has one, and reports
	 * callback.Call(result, widget_id); without one the widget counts as configured.
	 */
	static void ConfigureWidget(Intent data, final Callable callback)
	{
		final int widget_id = data == null ? AppWidgetManager.INVALID_APPWIDGET_ID : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		AppWidgetProviderInfo info = app_widget_manager.getAppWidgetInfo(widget_id);
		if (info == null) {
			callback.Call(Activity.RESULT_CANCELED, widget_id);
			return;
		}
		if (info.configure == null) {
			callback.Call(Activity.RESULT_OK, widget_id);
			return;
		}
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configure.setComponent(info.configure);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
		StartActivityForResult(context, configure, HybridLauncher.GetNextRequestNumber(), new Callable() {
			@Override
			public boolean Call(int result, Intent d) {
				callback.Call(result, widget_id);
				return false;
			}
			@Override
			public void Cancel() {
				callback.Call(Activity.RESULT_CANCELED, widget_id);
			}
		});
	}

	/** The provider's minimum width in px, rounded up to whole tiles when the layout uses a grid. */
	static int GetWidgetInfoWidth(Layout layout, AppWidgetProviderInfo info)
	{
		return RoundUpToGrid(info.minWidth, layout != null && layout.grid ? layout.GetGridPixelWidth() : 0);
	}

	static int GetWidgetInfoHeight(Layout layout, AppWidgetProviderInfo info)
	{
		return RoundUpToGrid(info.minHeight, layout != null && layout.grid ? layout.GetGridPixelHeight() : 0);
	}

	private static int RoundUpToGrid(int px, int tile)
	{
		return tile > 0 ? (px + tile - 1) / tile * tile : px;
	}

	/**
	 * The licence dialog; it cannot be cancelled. With view_only false accepting calls
	 * callback.Call() and declining callback.Cancel(); with view_only true it only shows the text.
	 */
	static void ShowLICENSE(Context activity, final Callable callback, boolean view_only)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(R.string.license_dialog_title);
		ad.setMessage(R.string.license_dialog_message);
		ad.setCancelable(false);
		if (view_only)
			ad.setNeutralButton(R.string.license_dialog_neutral, null);
		else {
			ad.setPositiveButton(R.string.license_dialog_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) callback.Call();
				}
			});
			ad.setNegativeButton(R.string.license_dialog_negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) callback.Cancel();
				}
			});
		}
		ad.show();
	}

	/** The app drawer for layout, set to the appdrawer_style setting. */
	static AppdrawerView GetAppdrawer(Layout layout)
	{
		if (appdrawer_view == null || appdrawer_view.getContext() != context)
			appdrawer_view = new AppdrawerView();
		else if (appdrawer_view.getParent() != null)
			((ViewGroup) appdrawer_view.getParent()).removeView(appdrawer_view);
		appdrawer_view.SetLayout(layout);
		appdrawer_view.Create(ReadPreference(String.class, "appdrawer_style"));
		return appdrawer_view;
	}

	static void HideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) reference_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(reference_activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/** The height the status bar covers at the top of the launcher window; 0 when it is hidden. */
	static int GetStatusbarHeight()
	{
		Rect frame = new Rect();
		reference_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	static void SetTransparentStatusBar(Activity a, boolean transparent)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
		if (transparent)
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	/** value is an ActivityInfo.SCREEN_ORIENTATION_* number; anything else means unspecified. */
	static void UpdateOrientation(Activity a, String value)
	{
		a.setRequestedOrientation(GetInt(value, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	/**
	 * Sets the app's locale and saves it as general_language. language is a code such as "de" or
	 * "pt_BR"; an empty value (the first of settings_general_language_values) means the system
	 * language.
	 */
	static void UpdateLocale(String language)
	{
		Locale locale = Resources.getSystem().getConfiguration().locale;
		if (!IsEmpty(language)) {
			String[] parts = language.split("[_-]");
			locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
		Locale.setDefault(locale);
		for (Resources r : new Resources[] { res, context.getResources(), application_context.getResources() }) {
			Configuration config = new Configuration(r.getConfiguration());
			config.locale = locale;
			r.updateConfiguration(config, r.getDisplayMetrics());
		}
		SavePreference("general_language", language);
	}

	/** The path of a picked contact, run by the contact actions of ACTION_MAP. */
	private static String ContactPath(int mode, Uri contact)
	{
		String[] actions = { "contact_view", "contact_dial", "contact_message" };
		return "./!" + actions[mode] + "/" + Escape(contact.toString());
	}

}
