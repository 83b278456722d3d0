/*
 * Stand-in for JPush's Android client, which no registry serves:
 * it keeps each registered notification builder under its id.
 */
package cn.jpush.android.api;

import java.util.HashMap;
import java.util.Map;

public class JPushInterface {

	public static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

	public static void setPushNotificationBuilder(Integer notificationBuilderId, BasicPushNotificationBuilder builder) {
		builders.put(notificationBuilderId, builder);
	}
}
