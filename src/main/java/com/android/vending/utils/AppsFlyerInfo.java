package com.android.vending.utils;

/**
 * The startup test expects AppsFlyer's AF_KEY property to equal Dev_Key after initAppsFlyer.
 */
public class AppsFlyerInfo {
	// AppsFlyer 开发者 Key
	public static final String Dev_Key = "YOUR_APPSFLYER_DEV_KEY";
}
