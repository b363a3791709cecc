// The start: launches Game as Android would, then plays each JSON call of the file named by -Dcalls.
package com.ralvaren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralvaren.danhbai.Game;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	public static ActivityController<Game> launch() {
		ShadowGame.calls.clear();
		Application app = RuntimeEnvironment.getApplication();
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "BillingService"), new BillingService(app));
		// A new random ANDROID_ID is set on each launch, unlike a device, where it stays the same
		// between launches.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				String.format("%016x", new SecureRandom().nextLong()));
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		if (System.getProperty("operator") != null)
			telephony.setNetworkOperator(System.getProperty("operator"));
		if (System.getProperty("country") != null)
			telephony.setNetworkCountryIso(System.getProperty("country"));
		return Robolectric.buildActivity(Game.class).setup();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<Game> controller = launch();
		Game game = controller.get();
		ShadowActivity shadow = shadowOf(game);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			System.out.println("callOut " + line);
			Game.callOut(line);
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
			for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; )
				forResult.add(r);
			for (Intent started; (started = shadow.getNextStartedActivity()) != null; )
				print(started);
			for (ShadowActivity.IntentForResult r : forResult)
				game.onActivityResult(r.requestCode, Activity.RESULT_CANCELED, null);
		}
		controller.destroy();
	}

	private static void print(Intent intent) {
		StringBuilder text = new StringBuilder("started " + intent.getAction() + " data=" + intent.getData()
				+ " type=" + intent.getType());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet())
				text.append(' ').append(key).append('=').append(extras.get(key));
		}
		System.out.println(text);
	}
}
