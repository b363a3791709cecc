// Stand-in for the Facebook SDK: starts a sign-in screen for a result; RESULT_OK with an access_token extra signs in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int REQUEST_CODE = 64206;
	public static final String EXTRA_TOKEN = "access_token";
	private static final LoginManager instance = new LoginManager();
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
			if (resultCode == Activity.RESULT_OK && token != null) {
				AccessToken.setCurrentAccessToken(new AccessToken(token));
				callback.onSuccess(new LoginResult());
			} else if (resultCode == Activity.RESULT_CANCELED) {
				callback.onCancel();
			} else {
				callback.onError(new FacebookException("login failed with result " + resultCode));
			}
		});
	}

	public void setLoginBehavior(LoginBehavior behavior) {
		loginBehavior = behavior;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// A plain intent with the settings as extras, unlike the SDK, which opens its own login
		// activity or the Facebook app.
		Intent intent = new Intent("com.facebook.LOGIN")
				.putStringArrayListExtra("permissions", new ArrayList<>(permissions))
				.putExtra("login_behavior", loginBehavior.name());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		// Only the token is cleared, unlike the SDK.
		AccessToken.setCurrentAccessToken(null);
	}
}
