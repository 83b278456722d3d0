package com.paypal.android.sdk.payments;

/** Builds PayPal's answer for a payment; its constructor is package-private. */
public class TestConfirmation {

	public static PaymentConfirmation approved(PayPalPayment payment, String paymentId) {
		// The payment id becomes the proof of payment's id, which Lua receives as data.
		return new PaymentConfirmation("live", payment,
				new ProofOfPayment("approved", paymentId, "2026-12-12T00:00:00Z", "sale", null));
	}
}
