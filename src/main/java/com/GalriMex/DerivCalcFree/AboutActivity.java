package com.GalriMex.DerivCalcFree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the about text and the version that MApp read from the package.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView)findViewById(R.id.textView1)).setText(getString(R.string.about_ver, MApp.strVer));
	}
}
