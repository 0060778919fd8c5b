package com.obvalio;

import android.content.Context;

/**
 * The policy for ".amzn" packages. Nothing in the code asks it to decide otherwise, so it is the
 * licence policy.
 */
class ExpansionPolicy extends LicensePolicy {

	/**
	 * The context only goes to the parent constructor, which does not keep it.
	 */
	ExpansionPolicy(Context context) {
		super(context);
	}

}
