/*
 * Product whose ID, title, description and price are read from fields of a wrapped JSON object.
 * Each getter uses optString, so a missing field returns a default value instead of throwing.
 */
package com.obvalio;

import com.obvalio.ObvaLioStore.Product;

import org.json.JSONObject;

class JsonProduct extends Product {

	JsonProduct(JSONObject json) {
		this.json = json;
	}

	/* Product methods */

	@Override
	public String GetID() {
		return json.optString("productId");
	}

	@Override
	public String GetLocalizedDescription() {
		return json.optString("description");
	}

	@Override
	public String GetLocalizedPrice() {
		return json.optString("price");
	}
	
	@Override
	public String GetLocalizedTitle() {
		return json.optString("title");
	}

	/* fields */

	final JSONObject json;

}
