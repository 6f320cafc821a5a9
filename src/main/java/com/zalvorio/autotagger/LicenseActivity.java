/*
 * Shows a titled text page with an up arrow that closes it. The title and text come from two hooks
 * that subclasses override, as AboutUsActivity does.
 */
package com.zalvorio.autotagger;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The third-party libraries the app uses and their licences.
 */
public class LicenseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(screenTitle());
		((TextView) findViewById(R.id.licenseText)).setText(screenText());
	}

	/**
	 * A string resource id that onCreate passes to the toolbar.
	 */
	protected int screenTitle() {
		return R.string.license_title;
	}

	/**
	 * Read once in onCreate; the text does not change later.
	 */
	protected CharSequence screenText() {
		return getText(R.string.license_text);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
