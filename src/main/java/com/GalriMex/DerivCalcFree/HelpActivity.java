package com.GalriMex.DerivCalcFree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows how to type a function; its layout draws each formula with ImgMath.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
