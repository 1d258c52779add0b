/*
 * Shows a single TextView built from the app-name resource and StreamData's static version string,
 * with no layout file.
 */
package com.RenroZa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + " v" + StreamData.versionName);
		setContentView(text);
	}
}
