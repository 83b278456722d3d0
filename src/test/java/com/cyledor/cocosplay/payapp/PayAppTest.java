/*
 * Robolectric tests that start the app's launcher activity, drive Google Play and PayPal payments
 * with InAppPay.addPayItem, and read what reached Lua from the bridge's log. They check the result
 * codes the game sees: 1 for a success, 2 for a failed signature, 3 for a cancel and 0 for another
 * Play error.
 */
package com.cyledor.cocosplay.payapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.utils.AppsFlyerInfo;
import com.android.vending.utils.MD5;
import com.appsflyer.AppsFlyerProperties;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.TestConfirmation;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class PayAppTest {

	/**
	 * Takes the activity from the manifest's launcher intent, so the test follows whatever the
	 * manifest starts. Idling the main looper runs the setup and inventory callbacks posted during
	 * startup.
	 */
	private Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Builds a pay item in the lenient JSON that org.json accepts, with unquoted keys and single
	 * quotes. payMode 1 takes the Google Play path and 4 the PayPal path.
	 */
	private static String item(int payMode) {
		return "{payMode:" + payMode + ",price:'4.99',goodmark:'sd.empire.diamond1',uid:'42'"
				+ ",uname:'nick',orderid:'order-7',shortDescription:'Diamonds',currencyCode:'USD'}";
	}

	/** What Lua received last, as {function: argument}; null when Lua got nothing. */
	private static JSONObject lua() throws Exception {
		// The bridge logs each call as the function name, a space and the JSON argument.
		List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG);
		if (calls.isEmpty()) {
			return null;
		}
		// A split limit of 2 keeps spaces inside the JSON. For example, "java_nativePayresult
		// {count:3}" becomes {"java_nativePayresult":{"count":3}}.
		String[] call = calls.get(calls.size() - 1).msg.split(" ", 2);
		return new JSONObject().put(call[0], new JSONObject(call[1]));
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The README's start: the log is printed. */
	@Test
	public void appStarts() throws Exception {
		// Echoes the log to standard output so a run shows the startup log.
		ShadowLog.stream = System.out;
		Activity activity = launch();
		assertEquals("com.cyledor.cocosplay.payapp.AppActivity", activity.getClass().getName());
		// Start order matters: the billing bind comes first and the PayPal service second.
		List<Intent> services = shadowOf(activity.getApplication()).getAllStartedServices();
		assertEquals("com.android.vending.billing.InAppBillingService.BIND", services.get(0).getAction());
		Intent payPal = services.get(1);
		assertEquals(PayPalService.class.getName(), payPal.getComponent().getClassName());
		assertNotNull(payPal.getParcelableExtra("com.paypal.android.sdk.paypalConfiguration"));
		assertTrue(logged("GameAdditional", "Setup successful. Querying inventory."));
		assertTrue(logged("GameAdditional", "查询成功！"));
		// The inventory is empty, so startup consumes nothing.
		assertFalse(logged("GameAdditional", "消耗操作完成"));
		assertNotNull(JPushInterface.builders.get(1));
	}

	@Test
	public void googlePlayPurchaseOpensPlayAndCancelReachesLua() throws Exception {
		Activity activity = launch();
		InAppPay.addPayItem(item(1));
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// A Play buy intent was sent with request code 42, and the started activity belongs to the
		// Play Store package.
		assertEquals(42, request.requestCode);
		assertEquals("com.android.vending", shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());
		// A cancel with no data reaches Lua as count 3 and still names the SKU.
		shadowOf(activity).callOnActivityResult(42, Activity.RESULT_CANCELED, null);
		JSONObject result = lua().getJSONObject("java_nativePayresult");
		assertEquals(3, result.getInt("count"));
		assertEquals("sd.empire.diamond1", result.getString("mark"));
	}

	@Test
	public void googlePlayAnswersMapToLuaCounts() throws Exception {
		Activity activity = launch();
		InAppPay.addPayItem(item(1));
		// Play's RESPONSE_CODE 6 is not a success and reaches Lua as count 0.
		shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals(0, lua().getJSONObject("java_nativePayresult").getInt("count"));

		// a purchase whose signature does not verify is refused, and nothing is consumed
		Intent unverified = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{productId:'sd.empire.diamond1',purchaseToken:'t',developerPayload:'order-7'}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, unverified);
		// Idling flushes any posted consume, so the check below sees whether one happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lua().getJSONObject("java_nativePayresult").getInt("count"));
		assertFalse(logged("GameAdditional", "消耗操作完成"));
	}

	@Test
	public void orderSignIsMd5HexOfTheFourJoined() {
		// The expected value is the hex digest asserted for the joined input "abcd".
		assertEquals("e2fc714c4727ee9395f324cd2e7f331f", MD5.GetMD5Code("a", "b", "c", "d"));
	}

	@Test
	public void payPalPurchaseReachesLua() throws Exception {
		Activity activity = launch();
		InAppPay.addPayItem(item(4));
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
		PayPalPayment payment = started.getParcelableExtra("com.paypal.android.sdk.payment");
		assertNotNull(payment);

		// An approved PayPal confirmation with id PAY-1 reaches Lua as count 1, with the id as
		// data and payMode 4.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
				.putExtra("com.paypal.android.sdk.paymentConfirmation", TestConfirmation.approved(payment, "PAY-1")));
		JSONObject result = lua().getJSONObject("java_nativePayresult");
		assertEquals(1, result.getInt("count"));
		assertEquals("PAY-1", result.getString("data"));
		assertEquals(4, result.getInt("payMode"));

		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals(3, lua().getJSONObject("java_nativePayresult").getInt("count"));
	}

	@Test
	public void payItemWithAFieldMissingStartsNothing() throws Exception {
		Activity activity = launch();
		// Without goodmark, uid and the other fields, no payment screen opens and Lua receives
		// nothing.
		InAppPay.addPayItem("{payMode:4,price:'4.99'}");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(lua());
	}

	@Test
	public void appsFlyerStartsWithTheDevKey() throws Exception {
		launch();
		GameAdditional.initAppsFlyer();
		// The key AppsFlyer stored after initAppsFlyer must be the one in AppsFlyerInfo.
		assertEquals(AppsFlyerInfo.Dev_Key, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
	}

	@Test
	public void luaCallbacksHandOnTheirData() throws Exception {
		launch();
		// Account data and a WeChat pay result are forwarded to their Lua functions with the
		// values given.
		GameAdditional.nativeInsertAccountData("ann", "token-1", "sid-1");
		assertEquals("token-1", lua().getJSONObject("java_nativeInsertAccountData").getString("accesstoken"));
		GameAdditional.wxPayResult(1, "wx-9");
		assertEquals("wx-9", lua().getJSONObject("java_nativePayresult").getString("data"));
	}
}
