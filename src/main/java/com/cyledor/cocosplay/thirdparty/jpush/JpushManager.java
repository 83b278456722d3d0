/*
 * Registers a basic notification style under id 1. Notifications in this style close when tapped
 * and use the default sound and vibration.
 */
package com.cyledor.cocosplay.thirdparty.jpush;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

public class JpushManager {

	public static final int STYLE_BASIC = 1;

	// 设置通知栏样式 - 基础样式
	public static void setStyleBasic(Context context) {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		JPushInterface.setPushNotificationBuilder(STYLE_BASIC, builder);
	}
}
