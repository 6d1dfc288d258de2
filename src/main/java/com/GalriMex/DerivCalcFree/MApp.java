/*
 * Application subclass that creates one shared MathCore at startup and stores the package version
 * name in a static string.
 */
package com.GalriMex.DerivCalcFree;

import android.app.Application;
import android.content.pm.PackageManager;

import com.GalriMex.DerivCalcFree.FracNum.MathCore;

public class MApp extends Application {
	
	public static String strVer = "";
	public MathCore fracCore;
	@Override
	public void onCreate() {
		super.onCreate();
		fracCore=new MathCore(getApplicationContext());
		// Получаем версию приложения
		try {
		    // If the package lookup fails, strVer keeps its empty default.
		    strVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    
		}
	}
	
	
}
