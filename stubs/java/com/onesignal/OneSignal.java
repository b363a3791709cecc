// Stand-in for the OneSignal push SDK: init registers the device with new random ids; tags are logged.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class OneSignal {
	private static String userId;
	private static String pushToken;

	public interface IdsAvailableHandler {
		void idsAvailable(String userId, String registrationId);
	}

	public static class Builder {
		public Builder setAutoPromptLocation(boolean enable) {
			return this;
		}

		public void init() {
			userId = UUID.randomUUID().toString();
			pushToken = UUID.randomUUID().toString().replace("-", "");
		}
	}

	public static Builder startInit(Context context) {
		return new Builder();
	}

	public static void idsAvailable(IdsAvailableHandler handler) {
		// Calls back at once, with null ids before init, unlike the SDK, which waits for
		// registration.
		handler.idsAvailable(userId, pushToken);
	}

	public static void sendTag(String key, String value) {
		Log.i("OneSignal", "tag " + key + "=" + value);
	}
}
