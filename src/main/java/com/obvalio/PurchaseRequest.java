package com.obvalio;

import com.obvalio.ObvaLioStore.Request;

/**
 * The request of one product ID. A purchased or restored one reports its purchase data as the
 * receipt, a failed or canceled one its error text. Subclasses do their work in run().
 */
class PurchaseRequest extends Request implements Runnable {

	PurchaseRequest(String productId) {
		this.productId = productId;
	}

	void setResult(int state, String receiptOrError) {
		// Failed and canceled states carry text in error and a null receipt. Other states carry
		// the receipt; for example PURCHASED with purchase data leaves error null.
		final boolean failed = (state == KD_STORE_FAILED) || (state == KD_STORE_CANCELED);
		this.state = state;
		this.receipt = failed ? null : receiptOrError;
		this.error = failed ? receiptOrError : null;
	}

	/* Request methods */

	@Override
	public String GetLocalizedError() {
		return error;
	}

	@Override
	public String GetProductID() {
		return productId;
	}

	@Override
	public String GetReceipt() {
		return receipt;
	}

	@Override
	public int GetState() {
		return state;
	}

	/* callbacks */

	@Override
	public void run() {
	}

	/* fields */

	final String productId;
	/**
	 * Starts as PURCHASING until setResult. It is volatile because the result is set on one thread
	 * and read on another.
	 */
	volatile int state = KD_STORE_PURCHASING;
	volatile String receipt;
	volatile String error;

}
