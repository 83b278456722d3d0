/*
 * Pairs a billing response code with a message. Only code 0 counts as success, so every negative
 * helper code and every nonzero Play code is a failure.
 */
package com.android.vending.utils;

/** 应用内计费操作的结果：响应码与说明 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == DreamIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
