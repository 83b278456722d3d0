/*
 * Wraps Google Play's in-app billing service (API version 3) for "inapp" items. startSetup binds
 * to the Play Store's billing service and keeps the binder in mService, which the query, consume
 * and buy calls read, so setup must report success before they run. Owned purchases and new
 * purchase results are accepted only when their JSON verifies against the RSA key given to the
 * constructor. A purchase starts in launchPurchaseFlow and ends when the host activity passes its
 * result to handleActivityResult, which reports to the listener saved at launch.
 */
package com.android.vending.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play 应用内计费 (v3) 助手：连接计费服务、查询已拥有商品、发起购买、
 * 处理购买结果并用公钥校验签名 (SHA1withRSA)、消耗商品。
 * 异步操作的结果在主线程回调。
 */
public class DreamIabHelper {

	private static final String TAG = "DreamIabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Response codes from Play are zero or positive, and 0 is the only success. The negative codes
	 * below are produced by this helper for local failures, so they never collide with Play's
	 * codes.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public interface OnDreamSetupFinishedListener {
		void onDreamSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnDreamPurchaseFinishedListener {
		void onDreamPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final PublicKey mSignatureKey;
	/**
	 * Handler on the main looper, so posted callbacks run on the UI thread whichever thread made
	 * the call.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected runs, and set back to null when the connection drops.
	 */
	private IInAppBillingService mService;
	/**
	 * Saved at launch because the purchase result arrives later, in handleActivityResult.
	 */
	private OnDreamPurchaseFinishedListener mPurchaseListener;

	public DreamIabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so the helper holds no reference to the activity that
		// created it.
		mContext = ctx.getApplicationContext();
		mSignatureKey = readKey(base64PublicKey);
	}

	/** 读取公钥 (Base64 的 X.509)；无法读取时为 null，此时任何购买都不通过校验 */
	private static PublicKey readKey(String base64PublicKey) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
		} catch (Exception e) {
			Log.e(TAG, "Public key can't be read: " + e);
			return null;
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnDreamSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				// The binder is adapted here and shared through mService with every later billing
				// call.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Play's own code is passed on unchanged, so an unsupported type reports
					// Play's nonzero code rather than a helper code.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Called directly, on the thread Android uses to deliver the connection, which is
				// the main thread.
				listener.onDreamSetupFinished(new IabResult(response, "Setup: in-app billing v3"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store's service, so another app cannot
		// answer this action.
		intent.setPackage("com.android.vending");
		// When the bind cannot start at all, no connection callback will come, so code 3 is posted
		// here instead.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			mHandler.post(new Runnable() {
				public void run() {
					listener.onDreamSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
				}
			});
		}
	}

	/**
	 * The query itself runs on the calling thread; only the listener call is posted. On an error,
	 * inv may still hold purchases from pages read before the failure.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		int response;
		try {
			response = queryPurchases(inv);
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		} catch (JSONException e) {
			response = IABHELPER_BAD_RESPONSE;
		}
		final IabResult result = new IabResult(response, "Inventory refresh");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Reads owned purchases page by page. A returned continuation token, say "p2", is passed to
	 * the next getPurchases call, and a null token ends the loop. A nonzero RESPONSE_CODE on any
	 * page is returned at once.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are paired by index. A purchase that fails verification is
			// logged and skipped, and the page still counts as a success.
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(dataList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		int response;
		try {
			// Consumption is keyed by the purchase token, not the SKU. The result message names
			// the SKU for logging.
			response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnDreamPurchaseFinishedListener listener, String extraData) {
		mPurchaseListener = listener;
		// Without a bound service the listener is called at once on the caller's thread with code
		// 3, and nothing is launched.
		if (mService == null) {
			listener.onDreamPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
			return;
		}
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			// On success the method returns without calling the listener; the purchase screen's
			// answer comes back through handleActivityResult.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// An empty fill-in Intent and zero flags send the buy intent unchanged.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			response = IABHELPER_SEND_INTENT_FAILED;
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		// Reached for a nonzero RESPONSE_CODE or either exception, and reports no purchase.
		listener.onDreamPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
	}

	/** 处理购买界面的返回结果，返回其响应码 (0 为已校验的成功购买) */
	public int handleActivityResult(int requestCode, int resultCode, Intent data) {
		int response;
		Purchase purchase = null;
		// Cancel is checked before null data, so a canceled result with no Intent reports -1005
		// rather than -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		} else if (data == null) {
			response = IABHELPER_BAD_RESPONSE;
		} else if (resultCode != Activity.RESULT_OK) {
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		} else {
			// A missing RESPONSE_CODE counts as 0, so success then depends only on verifying the
			// data and signature.
			response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				try {
					if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
						purchase = new Purchase(purchaseData);
					} else {
						// A missing data or signature extra also ends here, because verifyPurchase
						// returns false for null input.
						response = IABHELPER_VERIFICATION_FAILED;
					}
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}
		logDebug("Purchase result: " + response);
		// The listener stays set after reporting, so a later result goes to the same listener.
		if (mPurchaseListener != null) {
			mPurchaseListener.onDreamPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
		}
		return response;
	}

	/** 用公钥校验购买数据的签名；公钥无法读取时一律不通过 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Any null input fails verification without an exception.
		if (signedData == null || signature == null || mSignatureKey == null) {
			return false;
		}
		try {
			// The signature is checked as SHA-1 with RSA over the UTF-8 bytes of the exact JSON
			// text, so the JSON must reach this method unaltered.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mSignatureKey);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			// A signature that is not valid Base64 throws, and the catch turns that into false.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		// Silent unless enableDebugLogging(true) was called.
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
