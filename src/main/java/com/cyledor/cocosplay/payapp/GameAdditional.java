/*
 * Bridges the game's Lua scripts to two payment backends, Google Play in-app billing and PayPal,
 * and reports purchases to AppsFlyer. Init stores the activity, sets up the billing helper and
 * starts the PayPal service. addPay then records the order in static fields and starts either a
 * PayPal PaymentActivity (payMode 4) or a Google Play purchase flow. The activity result must be
 * passed to notifyActivityResult, which reads those same fields and reports back to Lua through
 * nativePayresult. Google purchases are consumed after buying, and again at startup for any item
 * still owned.
 */
package com.cyledor.cocosplay.payapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.utils.AppsFlyerInfo;
import com.android.vending.utils.DreamIabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Inventory;
import com.android.vending.utils.MD5;
import com.android.vending.utils.Purchase;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.cyledor.cocosplay.thirdparty.jpush.JpushManager;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending InAppPay means the base constructor also stores each new GameAdditional as InAppPay's
 * instance.
 */
public class GameAdditional extends InAppPay {
	
	private static final String TAG = "GameAdditional";
	private static GameAdditional mGameAdditional = null;
	private static Activity mContext = null;
	
	//支付点内容
	private static String priceMark = null;
	/**
	 * Parsed from the price string in addPay and sent as the AppsFlyer revenue by payAppsFlyer.
	 */
	private static float mPrice = 0.0f;
	private static String userID = null;
	private static String orderID = null;
	private static String nickName = null;
	private static String mShortDescription=null;
	private static String mCurrencyCode =null;
	
	private static boolean judge = false;
	
	/**
	 * Request code given to startActivityForResult for PayPal; notifyActivityResult tells PayPal
	 * and Google apart by mPayMode, not by this code.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	// PayPal 沙盒公钥
	private static final String CONFIG_CLIENT_ID_SANDBOX = "YOUR_PAYPAL_SANDBOX_CLIENT_ID";
	// PayPal 正式服公钥
	private static final String CONFIG_CLIENT_ID_PRODUCTION = "YOUR_PAYPAL_PRODUCTION_CLIENT_ID";	
	// 当前配置的公钥。   此处我们使用正式地址。
	private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_PRODUCTION;
	
	//PayPal 配置信息
	private static PayPalConfiguration config  = new PayPalConfiguration()
	.environment(CONFIG_ENVIRONMENT)
	.clientId(CONFIG_CLIENT_ID_PRODUCTION);
	
	// 判断在PayPal还是在googlePay
	private static int mPayMode = 0;
	

	
	/**
	 * Must run before any other static method here, because they all use mContext, and the Google
	 * path also uses mHelper. The singleton is created only if absent, so calling Init again
	 * replaces the activity and helper but keeps the instance.
	 */
	public static void Init( Activity context ) {
		mContext = context;
		if( mGameAdditional == null ) {
			mGameAdditional = new GameAdditional();
		}
		initGooglePlay();
		InitPaypal();
		JpushManager.setStyleBasic(mContext);
	}
	
	/**
	 * Both device identifiers are logged before the check below.
	 */
	public static void initAppsFlyer(){ 
		//获取设备唯一识别码
		String imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		String androidId = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.e(TAG, "IMEI:"+imei+"=========ANDROID_ID:"+androidId );
		// The identifiers go to AppsFlyer only when both are non-empty; if either is missing,
		// neither is set.
		if( !TextUtils.isEmpty(imei) && !TextUtils.isEmpty(androidId)){
			AppsFlyerLib.getInstance().setImeiData(imei);
			AppsFlyerLib.getInstance().setAndroidIdData(androidId);
		}
		// Tracking starts whether or not the identifiers were set.
		AppsFlyerLib.getInstance().startTracking(mContext.getApplication(), AppsFlyerInfo.Dev_Key);
		Log.e(TAG, "=================初始化================");
		
	}
	
	/**
	 * Takes price, currency and item mark from the last addPay call, so it must run after addPay
	 * for the same order. Both result paths call it before the payment details are parsed.
	 */
	public static void payAppsFlyer() {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put(AFInAppEventParameterName.REVENUE, mPrice);
		eventValue.put(AFInAppEventParameterName.CURRENCY, mCurrencyCode);
		eventValue.put(AFInAppEventParameterName.CONTENT_ID, priceMark);
		AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.PURCHASE, eventValue);
	}
	
	/** 初始化PaPal支付信息**/
	public static void InitPaypal() {
		// 初始化PayPal
		Intent intent = new Intent(mContext, PayPalService.class);
		// The same production configuration is also attached to each PaymentActivity intent in
		// onBuyPressed.
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		mContext.startService(intent);
	}
	
	/**
	 * Creates the instance lazily in the same way Init does; addPayItem in InAppPay reaches addPay
	 * through this.
	 */
	public static GameAdditional getInstance() {
		if( mGameAdditional == null ) {
			mGameAdditional = new GameAdditional();
		}
		return mGameAdditional;
	}
	
	/*=======================Google Play=================================*/
	public static DreamIabHelper mHelper = null;
	
	/**
	 * Holds the most recent purchase handed to the consume callback, whether or not the consume
	 * succeeded.
	 */
	private static Purchase mPurchaseData = null;
	
	/**
	 * Setup runs asynchronously. Once it succeeds, the inventory is queried so that items bought
	 * earlier but never consumed are consumed now.
	 */
	private static void initGooglePlay() {
		// Create the helper, passing it our context and the public key to
        // verify signatures with
		mHelper = new DreamIabHelper(mContext, MD5.base64Encodedpublickey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);
		Log.e(TAG, "Starting setup");
		mHelper.startSetup(new DreamIabHelper.OnDreamSetupFinishedListener() {
			public void onDreamSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					Log.d(TAG, "Setup failed.");
					return;
				} else if (mHelper == null) {
					Log.d(TAG, "Setup failed.");
					return;
				} else {
					// IAB is fully set up. Now, let's get an inventory of
					// stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mQueryFinishedListener);
				}
			}
		});
	}
	
	/**
	 * Checks the eight SKUs in order from gold_1 to gold_8 and consumes only the first one found.
	 * For example, if gold_2 and gold_5 are both owned, only gold_2 is consumed by this query.
	 */
	public static DreamIabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new DreamIabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (mHelper == null || result.isFailure()) {
				return;
			} else {
				Log.d(TAG, "查询成功！");
				Purchase getGold_1Purchase = inv.getPurchase(gold_1);
				Purchase getGold_2Purchase = inv.getPurchase(gold_2);
				Purchase getGold_3Purchase = inv.getPurchase(gold_3);
				Purchase getGold_4Purchase = inv.getPurchase(gold_4);
				Purchase getGold_5Purchase = inv.getPurchase(gold_5);
				Purchase getGold_6Purchase = inv.getPurchase(gold_6);
				Purchase getGold_7Purchase = inv.getPurchase(gold_7);
				Purchase getGold_8Purchase = inv.getPurchase(gold_8);
				// verifyDeveloperPayload returns true, so any owned item passes and the null check
				// alone decides.
				if (getGold_1Purchase != null
						&& verifyDeveloperPayload(getGold_1Purchase)) {
					// 消耗道具
					mHelper.consumeAsync(getGold_1Purchase,
							mConsumeFinishedListener);
					return;
				}

				if (getGold_2Purchase != null
						&& verifyDeveloperPayload(getGold_2Purchase)) {
					mHelper.consumeAsync(getGold_2Purchase,
							mConsumeFinishedListener);
					return;
				}

				if (getGold_3Purchase != null
						&& verifyDeveloperPayload(getGold_3Purchase)) {
					mHelper.consumeAsync(getGold_3Purchase,
							mConsumeFinishedListener);
					return;
				}
				if (getGold_4Purchase != null
						&& verifyDeveloperPayload(getGold_4Purchase)) {
					mHelper.consumeAsync(getGold_4Purchase,
							mConsumeFinishedListener);
					return;
				}

				if (getGold_5Purchase != null
						&& verifyDeveloperPayload(getGold_5Purchase)) {
					mHelper.consumeAsync(getGold_5Purchase,
							mConsumeFinishedListener);
					return;

				}

				if (getGold_6Purchase != null
						&& verifyDeveloperPayload(getGold_6Purchase)) {
					mHelper.consumeAsync(getGold_6Purchase,
							mConsumeFinishedListener);
					return;
				}
				if (getGold_7Purchase != null
						&& verifyDeveloperPayload(getGold_7Purchase)) {
					mHelper.consumeAsync(getGold_7Purchase,
							mConsumeFinishedListener);
					return;
				}
				if (getGold_8Purchase != null
						&& verifyDeveloperPayload(getGold_8Purchase)) {
					mHelper.consumeAsync(getGold_8Purchase,
							mConsumeFinishedListener);
					return;
				}
			}
		}
	};
	
	/**
	 * SKUs that both the inventory check and the purchase callback recognise for consumption.
	 */
	public static String gold_1 = "sd.empire.diamond1";
	public static String gold_2 = "sd.empire.diamond2";
	public static String gold_3 = "sd.empire.diamond3";
	public static String gold_4 = "sd.empire.diamond4";
	public static String gold_5 = "sd.empire.diamond5";
	public static String gold_6 = "sd.empire.diamond6";
	public static String gold_7 = "sd.empire.diamond7";
	public static String gold_8 = "sd.empire.diamond8";
	
	/**
	 * Set by addPay to the goodMark of the current Google order.
	 */
	public static String SKU_gold = "";
	
	/**
	 * Records the purchase but takes no action on either result. The purchase is logged before the
	 * helper null check.
	 */
	public static DreamIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new DreamIabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "消耗操作完成." + "产品为:" + purchase + ", 结果: " + result);
			if (mHelper == null) {
				return;
			} else {
				mPurchaseData = purchase;
				if (result.isSuccess()) {

				} else {

				}
			}
		}

	};
	
	// Callback for when a purchase is finished
	DreamIabHelper.OnDreamPurchaseFinishedListener mPurchaseFinishedListener = new DreamIabHelper.OnDreamPurchaseFinishedListener() {

				// Consumes the purchase only when its SKU equals one of gold_1 to gold_8; any
				// other SKU is left unconsumed.
				@Override
				public void onDreamPurchaseFinished(IabResult result,
						Purchase purchase) {
					Log.d(TAG, "购买操作完成:" + result + ", 购买的产品: " + purchase);
					if (mHelper == null || result.isFailure()) {
						return;
					} else if (purchase.getSku().equals(gold_1)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_2)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_3)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_4)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_5)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_6)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_7)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (purchase.getSku().equals(gold_8)) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				}

			};
			
			/**
			 * Reads the payload but returns true for every purchase.
			 */
			public static boolean verifyDeveloperPayload(Purchase p) {
				p.getDeveloperPayload();
				return true;
			}
			
			/**
			 * Sends Lua a count code for each outcome: 1 for success, 3 for cancel, 2 for failure
			 * or invalid payment, and 0 on the Google path for response code 6 or a JSON build
			 * error.
			 */
			public static void notifyActivityResult(int requestCode, int resultCode, Intent data) {

				if (mPayMode == 4) {
					if (resultCode == Activity.RESULT_OK) {
						payAppsFlyer();
						// 用于异步验证交易ID。需要加入验证才生效
						PaymentConfirmation confirm = data
								.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
						// A null confirmation reports nothing to Lua, even though AppsFlyer was
						// already notified.
						if (confirm != null) {
							try {
								Log.i("paymentExample", confirm.toJSONObject()
										.toString(4));

								JSONObject json = confirm.toJSONObject();
								JSONObject jsonPayment = json.getJSONObject("response");
								Log.d(TAG, jsonPayment.toString());
								// The PayPal payment id from the "response" object is the data
								// sent on success.
								nativePayresult(priceMark, 1, jsonPayment.getString("id"));

							} catch (JSONException e) {
								Log.e("paymentExample",
										"an extremely unlikely failure occurred: ",
										e);
								nativePayresult(priceMark, 2, null);
							}
						}
					} else if (resultCode == Activity.RESULT_CANCELED) {
						Log.i("paymentExample", "The user canceled.");
						nativePayresult(priceMark, 3, null);
					} else if (PaymentActivity.RESULT_EXTRAS_INVALID == resultCode) {
						// 无效支付
						Log.i("paymentExample", "An invalid payment was submitted. Please see the docs.");
						nativePayresult(priceMark, 2, null);
					}
				} else {
					// Checking for google Play 
					int responseCode = mHelper.handleActivityResult(requestCode,
							resultCode, data);
					Log.e(TAG,"GooglePay Result Code: "+ responseCode);
					// Response code 6 is reported with count 0, unlike other errors, which are
					// reported as 2.
					if (responseCode == 6) {
						nativePayresult(priceMark,0, null);
					} else if (responseCode == DreamIabHelper.BILLING_RESPONSE_RESULT_OK) {
						payAppsFlyer();
						
						String purchaseData = data
								.getStringExtra("INAPP_PURCHASE_DATA");
						String dataSignature = data
								.getStringExtra("INAPP_DATA_SIGNATURE");
						String productId = null;
						String purchaseToken = null;
						String developerPayload = null; 
						String sign = null;
						// A missing purchase data extra reports nothing to Lua, although
						// payAppsFlyer has already run.
						if (purchaseData != null) {
							try {
								JSONObject jsonObject = new JSONObject(
										purchaseData);
								productId = jsonObject.getString("productId");
								purchaseToken = jsonObject
										.getString("purchaseToken");
								developerPayload = jsonObject.getString("developerPayload");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// If parsing failed above, productId, purchaseToken and
							// developerPayload are still null here and are passed on as null.
							sign = MD5.GetMD5Code(orderID, developerPayload,userID, purchaseToken);
							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("itemId", productId);
								jsonObj.put("purchaseToken", purchaseToken);
								jsonObj.put("developerPayload", developerPayload);
								jsonObj.put("sign", sign);
								jsonObj.put("orderId", orderID);
								// org.json's put removes the key for a null value, so fields that
								// failed to parse are missing from this JSON rather than set to
								// null.
								nativePayresult(priceMark, 1, jsonObj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
								nativePayresult(priceMark, 0, null);
							}
						}
					} else if (responseCode == DreamIabHelper.IABHELPER_USER_CANCELLED) {
						Log.e(TAG,"GooglePay Result:"+ responseCode);
						nativePayresult(priceMark, 3, null);
					} else {
						Log.e(TAG,"GooglePay Result:"+ responseCode);
						nativePayresult(priceMark, 2, null);
					}
				}
			}
			
		public static void addLogin(String userdata) {
			Log.d(TAG, "addLogin from Android is Invoked=" + userdata);
			
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}

			});
		}
		
		/**
		 * Calls the base addPay first, then replaces every order field. This overwrites any order
		 * still waiting for its activity result.
		 */
		@Override
		public void addPay(String userid, String nick, String goodMark,
	            String price, String orderid, int payMode, String shortDescription, String currencyCode) {
			
			super.addPay(userid, nick, goodMark, price, orderid, payMode, shortDescription, currencyCode);
			priceMark = goodMark;
			// A non-numeric price throws NumberFormatException; addPayItem catches only
			// JSONException, so the exception propagates.
			mPrice = Float.parseFloat(price);
			userID = userid;
			nickName = nick;
			orderID = orderid;
			mShortDescription = shortDescription;
			mCurrencyCode = currencyCode;
			
			// 4 selects PayPal; every other value goes to Google Play.
			mPayMode = payMode;
			
			if (mPayMode == 4) {
				// paypal支付接口
				onBuyPressed(userid, mShortDescription , price ,orderid , mCurrencyCode );				
			} else {
				// googlePay支付接口
				SKU_gold = priceMark;
				Log.d("googlepay","SKU_gold:"+SKU_gold + "   menu:" + orderid);
				// The Google path needs a numeric userid; for example, "10023" becomes 10023,
				// while "u10023" throws.
				int mUserId = Integer.parseInt(userid);
				// The order id is passed as the last argument, and the purchase result returns
				// through notifyActivityResult.
				mHelper.launchPurchaseFlow(mContext, SKU_gold,mUserId , mPurchaseFinishedListener, orderid);				
			}
		}
		
		// cocos2dx 函数本地化处理相关函数
		public static void nativeInsertAccountData(String username,
				String accesstoken, String sid) {
			
			// Sends username, access token and session id to the Lua global
			// java_nativeInsertAccountData as one JSON string.
			JSONObject jsonObj = new JSONObject();
			
			try {
				jsonObj.put("username", username);
				jsonObj.put("accesstoken", accesstoken);
				jsonObj.put("sid", sid);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("java_nativeInsertAccountData", jsonObj.toString());
			
		}

		/**
		 * Packs mark, count, data and the current mPayMode into JSON and calls the Lua global
		 * java_nativePayresult. With a null data, the "data" key is left out.
		 */
		public static void nativePayresult(String mark, int count, String data) {
			
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("mark", mark);
				jsonObj.put("count", count);
				jsonObj.put("data", data);
				jsonObj.put("payMode", mPayMode);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("java_nativePayresult", jsonObj.toString());
			
		}
		
		/**
		 * Reports with the mark of the last addPay, so a result arriving after a newer order
		 * carries the newer mark.
		 */
		public static void wxPayResult(int count, String code) {
			
			nativePayresult(priceMark, count, code);
			
		}
		
		
		/**
		 * Each get throws JSONException when its key is missing, and the empty catch hides it, as
		 * it does for malformed input.
		 */
		public static void submitExtendData(String RoleJson) {
			try {
				JSONObject jsonObj = new JSONObject(RoleJson);
				JSONObject jsonExData = new JSONObject();
				jsonExData.put("roleId", jsonObj.get("roleId"));
				jsonExData.put("roleName", jsonObj.get("roleName"));
				jsonExData.put("roleLevel", jsonObj.get("roleLevel"));
				jsonExData.put("zoneId", jsonObj.get("zoneId"));
				jsonExData.put("zoneName", jsonObj.get("zoneName"));
				jsonExData.put("roleCTime", jsonObj.get("roleCTime"));
			} catch(Exception e) {
				
			}
			
		}
		
		/////////////////////////////////////////////////////// Paypal 方法说明
		
		public static void onBuyPressed(String userid, String shortDescription, String price ,String orderid , String currencyCode ) {
			// BigDecimal keeps the decimal price exact; a non-numeric price throws
			// NumberFormatException before the activity starts.
			PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(price), currencyCode,
					shortDescription, PayPalPayment.PAYMENT_INTENT_SALE);
			Intent intent = new Intent(mContext, PaymentActivity.class);
			// 将PayPal 配置信息传递给 PaymentActivity
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
			intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
			// The outcome comes back through notifyActivityResult, which treats it as PayPal only
			// while mPayMode is still 4.
			mContext.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		}
	
}
