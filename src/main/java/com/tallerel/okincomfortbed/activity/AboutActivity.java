/*
 * Fills the about line from the about_text string, passing it the app name and the versionName the
 * package manager reports for this package. If the package can't be found, the error is only
 * logged and the text stays as the layout has it.
 */
package com.tallerel.okincomfortbed.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.tallerel.okincomfortbed.R;

/**
 * Shows the app's name and the version from the manifest.
 */
public class AboutActivity extends Activity {
	public static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			String version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about)).setText(getString(
					R.string.about_text, getString(R.string.app_name), version));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}
}
