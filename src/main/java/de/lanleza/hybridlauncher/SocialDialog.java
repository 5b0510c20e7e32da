/*
 * Shows a small activity with three rows, each of which starts one outside action through
 * Utilities and then closes the activity: a follow action, the store page of a fixed package id,
 * and a feedback mail.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import de.lanleza.hybridlauncher_lite.R;

public class SocialDialog extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utilities is set up with this activity before any click handler, each of which calls its
		// static helpers, can run.
		Utilities.Initialize(this);
		setContentView(R.layout.social_dialog);
		
		LinearLayout social_twitter = (LinearLayout) findViewById(R.id.social_twitter);
		social_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Utilities.StartIntentFollowTwitter();
				finish();
			}
		});
		
		LinearLayout social_full = (LinearLayout) findViewById(R.id.social_full);
		social_full.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Utilities.StartActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=de.lanleza.hybridlauncher")));
				finish();
			}
		});

		LinearLayout social_mail = (LinearLayout) findViewById(R.id.social_mail);
		social_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Utilities.StartIntentFeedbackMail();
				finish();
			}
		});
	}
}
