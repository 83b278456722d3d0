/*
 * Stand-in for JPush's Android client, which no registry serves:
 * the notification style that JPushInterface keeps under an id.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
