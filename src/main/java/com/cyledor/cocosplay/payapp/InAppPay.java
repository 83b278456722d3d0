/*
 * Takes a payment request from the game as a JSON string, reads its eight fields, and hands them
 * to the GameAdditional singleton's addPay. The base addPay does nothing, so all payment work
 * happens in the subclass.
 */
package com.cyledor.cocosplay.payapp;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPay {
	
	private final static String TAG = "InAppPay";
	
	private static  InAppPay mInstance = null;

	
	public static InAppPay getInstance() {
		 if (mInstance == null) {
			 mInstance = new InAppPay();
		 }
		 
		 return mInstance;
	}
	
	/**
	 * Each new object, including a GameAdditional, replaces the stored instance.
	 */
	public InAppPay() {
		mInstance = this;
	}

	/**
	 * Every key is required; a missing one makes getInt or getString throw, so the trace is
	 * printed and no payment starts.
	 */
	public static void addPayItem(String arg) {
		try {
			JSONObject jsonObj = new JSONObject(arg);
			
			
			int 	payMode = jsonObj.getInt("payMode"); 					//计费代码
			String 	price = jsonObj.getString("price");						//商品价格
			String 	goodMark = jsonObj.getString("goodmark");				//商品名称
			String 	userId = jsonObj.getString("uid");						//用户ID
			String 	userName = jsonObj.getString("uname");					//用户昵称
			String 	orderId = jsonObj.getString("orderid");					//订单ID
			String  shortDescription = jsonObj.getString("shortDescription");		//PayPal 商品描述
			String 	currencyCode = jsonObj.getString("currencyCode");		//PayPal 钱币类型, Example : "USD"
			
			GameAdditional.getInstance().addPay(userId, userName, goodMark, price, orderId , payMode, shortDescription , currencyCode);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Intentionally empty here; GameAdditional overrides it and calls it first.
	 */
	public void addPay(String userid, String nick, String goodMark,
            String price, String orderid, int payMode, String shortDescription, String currencyCode) {
	}
}
