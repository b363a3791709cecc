// Stand-in for the Facebook SDK's app events.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		// Only logs; no event is sent.
		Log.i("AppEventsLogger", "app events activated for " + FacebookSdk.getApplicationId());
	}
}
