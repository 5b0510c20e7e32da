/*
 * Settings row that inflates its own layout and, on each bind, wires four clickable rows: a follow
 * action, the store page of the installed package, a feedback mail and an about dialog. None of
 * the handlers closes anything, since the row lives inside a settings screen.
 */
package de.lanleza.hybridlauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.lanleza.hybridlauncher_lite.R;

public class SocialPreference extends Preference {
	
	public SocialPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(context);
	}

	public SocialPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	void Init(Context context) {
		// Must be set before the preference builds its view, and that layout must hold all four
		// row ids looked up in onBindView.
		setLayoutResource(R.layout.preference_layout_social);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		LinearLayout social_twitter = (LinearLayout) view.findViewById(R.id.social_twitter);
		social_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Utilities.StartIntentFollowTwitter();
			}
		});
		
		LinearLayout social_rate = (LinearLayout) view.findViewById(R.id.social_rate);
		social_rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Builds the store link from the running package's own name, so it matches
		        // whichever package is installed.
		        Utilities.StartActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+Utilities.application_context.getPackageName())));
			}
		});
		
		LinearLayout social_mail = (LinearLayout) view.findViewById(R.id.social_mail);
		social_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Utilities.StartIntentFeedbackMail();
			}
		});
		
		LinearLayout social_about = (LinearLayout) view.findViewById(R.id.social_about);
		social_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown with the preference's context, which is the settings screen
				// that hosts the row.
				AboutDialog dialog = new AboutDialog(getContext());
				dialog.show();
			}
		});
	}
}
