// Stand-in for the Facebook SDK: keeps the application id.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static String applicationId;

	public static void sdkInitialize(Context context) {
		// Only logs, unlike the SDK's initialization.
		Log.i("FacebookSdk", "initialized for " + context.getPackageName());
	}

	public static void setApplicationId(String id) {
		applicationId = id;
	}

	public static String getApplicationId() {
		return applicationId;
	}
}
