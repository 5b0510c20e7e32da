/*
 * Settings row that recolors the standard title and summary text views with colors read from its
 * XML attributes. The colors are applied again on every bind, since rows can be rebuilt.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TextViewPreference extends Preference {
	
	private static final String FLUXNETZNS_TITLE_COLOR = "title_color";
	private static final String FLUXNETZNS_SUMMARY_COLOR = "summary_color";
	
	/**
	 * Light gray defaults, used when the XML sets no color; Init passes these as its fallbacks,
	 * which works because the initializers run before the constructor body.
	 */
	int title_color = 0xffeeeeee;
	int summary_color = 0xffeeeeee;
	
	public TextViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}

	public TextViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}
	
	void Init(AttributeSet attrs) {
		title_color = attrs.getAttributeUnsignedIntValue("http://vendor.example", FLUXNETZNS_TITLE_COLOR, title_color);
		summary_color = attrs.getAttributeUnsignedIntValue("http://vendor.example", FLUXNETZNS_SUMMARY_COLOR, summary_color);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		final TextView title   = (TextView) view.findViewById(android.R.id.title);
		final TextView summary = (TextView) view.findViewById(android.R.id.summary);
		
		title.setTextColor(title_color);
		summary.setTextColor(summary_color);
	}
}
