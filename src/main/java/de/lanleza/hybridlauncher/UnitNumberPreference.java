/*
 * Stores a dimension preference as a number followed by a two-letter lowercase unit id, edited in
 * a dialog with a number field and a unit spinner. onSetInitialValue passes the stored string to
 * Load, which splits it into text_value and number_unit. The dialog's positive button updates both
 * fields, and Save joins them back into one string. Parse turns such a string into pixels.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import de.lanleza.hybridlauncher_lite.R;

public class UnitNumberPreference extends EditTextPreference {

	/**
	 * Current unit and number text. Load fills both, and Save writes them back together.
	 */
	Unit number_unit = Unit.NA;
	String text_value = "";

	public enum Unit {
		NA, PX, MM, DP, SP;

		/**
		 * Lowercase enum name, so DP gives "dp". Every id has two characters, which Load and Parse
		 * rely on when they cut off the last two characters.
		 */
		public String GetID() {
			return this.name().toLowerCase();
		}

		public static Unit GetUnit(int u) {
			return values()[u];
		}

		/**
		 * Trims and uppercases before the lookup, so " dp" maps to DP. A name that matches no
		 * constant yields null instead of throwing.
		 */
		public static Unit GetUnit(String u) {
			u = u.trim();
			u = u.toUpperCase();
			Unit unit = null;
			try {
				unit = valueOf(u);
			} catch (Exception e) {
			}
			return unit;
		}
	}

	public UnitNumberPreference(Context context) {
		super(context);
		Init();
	}

	public UnitNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public UnitNumberPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	void Init() {
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	public void onClick() {
		AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
		ad.setTitle(R.string.unit_number_preference_title);
		View content = Utilities.InflateLayout(getContext(),
				R.layout.unit_number_preference);
		final EditText number = (EditText) content.findViewById(R.id.number);
		number.setText(text_value);
		final Spinner unit = (Spinner) content.findViewById(R.id.unit);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getContext(), R.array.unit_number_preference_titles,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unit.setAdapter(adapter);
		// Spinner position p stands for the Unit with ordinal p + 1, skipping NA. NA (ordinal 0)
		// is clamped so it shows position 0, while DP (ordinal 3) shows position 2.
		int sel = number_unit.ordinal();
		if (sel < 1) sel = 1;
		unit.setSelection(sel - 1);
		ad.setPositiveButton(R.string.unit_number_preference_positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						text_value = number.getText().toString();
						// For an ArrayAdapter the item id equals the position, so adding 1
						// restores the ordinal: position 2 gives DP.
						number_unit = Unit
								.GetUnit((int) unit.getSelectedItemId() + 1);
						Save();
					}
				});
		ad.setNegativeButton(R.string.unit_number_preference_negative, null);
		ad.setView(content);
		ad.show();
	}

	/**
	 * Needs at least two characters. For example, "12dp" gives text_value "12" and unit DP.
	 */
	void Load(String text) {
		int l = text.length();
		text_value = text.substring(0, l - 2);
		number_unit = Unit.GetUnit(text.substring(l - 2, l));
	}

	void Save() {
		persistString(text_value + number_unit.GetID());
	}

	@Override
	protected void onSetInitialValue(boolean restore_value,
			Object default_value) {
		String text;
		// With no stored value, the fallback "0na" loads as number "0" with unit NA.
		if (restore_value)
			text = getPersistedString("0na");
		else
			text = (String) default_value;
		Load(text);
	}

	/**
	 * Converts a stored string to pixels using the shared display metrics. For example, "2mm" is
	 * passed to applyDimension as millimetres, while PX and NA return the parsed number unchanged.
	 * Throws NumberFormatException when the part before the unit is not a float.
	 */
	static float Parse(String text) throws NumberFormatException {
		int l = text.length();
		String v = text.substring(0, l - 2);
		Unit u = Unit.GetUnit(text.substring(l - 2, l));
		float ret = Float.parseFloat(v);
		switch (u) {
		case MM:
			ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, ret,
					Utilities.display_metrics);
			break;
		case DP:
			ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ret,
					Utilities.display_metrics);
			break;
		case SP:
			ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, ret,
					Utilities.display_metrics);
			break;
		default:
		}
		return ret;
	}

}
