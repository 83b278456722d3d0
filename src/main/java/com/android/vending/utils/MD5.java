/*
 * Builds an order signature as the lowercase hex MD5 of the four strings joined with no separator.
 * For example, ("a","b","c","d") hashes "abcd". Java concatenation writes a null argument as
 * "null".
 */
package com.android.vending.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	// Google Play 公钥 (Base64)
	public static final String base64Encodedpublickey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

	/** 订单签名：四个参数依次拼接后的 MD5 (小写十六进制)，由游戏服务器校验 */
	public static String GetMD5Code(String orderId, String developerPayload, String userId, String purchaseToken) {
		try {
			// MD5 is an algorithm every Java platform must provide, so the catch below is not
			// expected to run.
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((orderId + developerPayload + userId + purchaseToken).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255, and %02x pads each byte to two digits, so 0x0a becomes
				// "0a" and the result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
