package com.zalvorio.autotagger;

import com.zalvorio.autotagger.util.UtilBasic;

/**
 * App name and version, on the same plain text screen as the licences.
 */
public class AboutUsActivity extends LicenseActivity {

	@Override
	protected int screenTitle() {
		return R.string.about_title;
	}

	@Override
	protected CharSequence screenText() {
		return getString(R.string.about_text, getString(R.string.app_name), UtilBasic.getAppVersion(this));
	}
}
