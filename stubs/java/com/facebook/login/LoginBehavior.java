// Stand-in for the Facebook SDK.
package com.facebook.login;

public enum LoginBehavior {
	/**
	 * The SDK has more values.
	 */
	NATIVE_WITH_FALLBACK
}
