/*
 * Robolectric tests that drive Game only through Game.callOut, its JSON entry point, and check
 * what it hands back to native code, which ShadowGame records as "id value" strings. Each test
 * starts from GameHost.launch, so the billing service is bound and ANDROID_ID set before the
 * activity is built. Answers are compared as exact lists, so one extra or missing answer fails a
 * test. Started screens are read from the activity's shadow, and SDK effects from the log tags the
 * stubs write.
 */
package com.ralvaren.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.ralvaren.danhbai.Game;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<Game> controller;
	private Game game;

	@Before
	public void setUp() {
		controller = GameHost.launch();
		game = controller.get();
	}

	/**
	 * Clears the shared record first so the result holds only this call's answers; the list
	 * returned is the live one, so the next call empties it. call(13, "Hello", "0912") sends
	 * functionName 13 with params ["Hello","0912"].
	 */
	private static List<String> call(int id, String... params) throws Exception {
		ShadowGame.calls.clear();
		Game.callOut(new JSONObject().put("functionName", id).put("params", new JSONArray(params)).toString());
		return ShadowGame.calls;
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void launchKeepsScreenOnAndShowsGlView() {
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}

	@Test
	public void deviceIdThenPushIds() throws Exception {
		// Function 1 answers under id 1 with the ANDROID_ID, then under 202 and 203, neither with
		// the value "null".
		List<String> calls = call(1);
		assertEquals("1 " + Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID), calls.get(0));
		assertEquals(3, calls.size());
		assertTrue(calls.get(1).startsWith("202 ") && calls.get(2).startsWith("203 "));
		assertFalse(calls.contains("202 null") || calls.contains("203 null"));
	}

	@Test
	public void operatorCodesAndCountry() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(game.getApplication().getSystemService(TelephonyManager.class));
		// Each pair is an operator code and the value answered under id 2; an unlisted code or an
		// empty one gives 0.
		String[][] cases = {{"45204", "1"}, {"45201", "3"}, {"45202", "2"}, {"45205", "0"}, {"", "0"}};
		for (String[] c : cases) {
			telephony.setNetworkOperator(c[0]);
			assertEquals(List.of("2 " + c[1]), call(2));
		}
		telephony.setNetworkCountryIso("vn");
		assertEquals(List.of("201 vn"), call(201));
	}

	@Test
	public void openLinkAndSms() throws Exception {
		call(5, "https://example.com/");
		assertEquals("https://example.com/", shadowOf(game).getNextStartedActivity().getDataString());
		call(13, "Hello", "0912");
		Intent sms = shadowOf(game).getNextStartedActivity();
		assertEquals("0912", sms.getStringExtra("address"));
		assertEquals("Hello", sms.getStringExtra("sms_body"));
	}

	@Test
	public void adminPromptOnlyWhenAsked() throws Exception {
		// An empty first param starts nothing; "1" starts the add-device-admin screen for a
		// result, explained by the second param.
		call(6, "", "why");
		assertNull(shadowOf(game).getNextStartedActivity());
		call(6, "1", "why");
		Intent prompt = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
		assertEquals("why", prompt.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
	}

	@Test
	public void deviceInfo() throws Exception {
		// Id 9 answers under 5 with 1 while a network is active and with 0 once the active network
		// is null; id 16 answers twice, under 16 and 17.
		assertEquals(List.of("5 1"), call(9));
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(List.of("5 0"), call(9));
		assertEquals(List.of("10 1"), call(10));
		assertEquals(List.of("15 " + Build.VERSION.RELEASE), call(11));
		assertEquals(List.of("16 com.ralvaren.danhbai", "17 1.0"), call(16));
	}

	@Test
	public void wakeLockFollowsRequest108() throws Exception {
		// Once 108 is "1", the lock follows the activity, released on pause and taken again on
		// resume; "0" releases it at once, and "yes" acts like "0".
		call(108, "1");
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		call(108, "0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		call(108, "1");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		call(108, "yes");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void unansweredAndMalformedCalls() throws Exception {
		for (int id : new int[] {0, 12, 14, 15, 109})
			assertEquals(List.of(), call(id, "x"));
		// A cut-off JSON line and one without a params array are dropped with no answer and no
		// exception, and id 11 still answers afterward.
		Game.callOut("{\"functionName\":11");
		Game.callOut("{\"functionName\":11}");
		assertEquals(List.of(), ShadowGame.calls);
		assertEquals(1, call(11).size());
	}

	@Test
	public void servicePacketUserNameAndDestroy() {
		// sendServicePacket answers under 9 and getUserName under 8, empty before any sign-in;
		// destroying the activity unbinds exactly one service connection.
		game.sendServicePacket("{}");
		assertEquals("", game.getUserName());
		assertEquals(List.of("9 {}", "8 "), ShadowGame.calls);
		controller.destroy();
		assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void purchaseIsSentOnlyWhenPaidAndVerified() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Id 4 sets the SKUs; two InAppHelper log lines must then name a gold_ SKU.
		call(4, "gold_100", "gold_500");
		assertEquals(2, logs("InAppHelper").stream().filter(msg -> msg.contains("gold_")).count());
		// Id 7 takes the base64 public key, whose private half signs the data below, and answers
		// under 4 with an empty value.
		assertEquals(List.of("4 "), call(7, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
		// Id 8 parses its param as a SKU index and lets NumberFormatException through; index 1
		// buys gold_500.
		assertThrows(NumberFormatException.class, () -> call(8, "one"));
		call(8, "1");
		IntentForResult buy = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("gold_500", buy.intent.getStringExtra("sku"));
		String data = "{\"productId\":\"gold_500\",\"purchaseToken\":\"t1\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		Intent paid = new Intent().putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		// A cancelled result, and data with a trailing space that no longer matches the signature,
		// must both send nothing.
		game.onActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
		game.onActivityResult(buy.requestCode, Activity.RESULT_OK, paid.putExtra("INAPP_PURCHASE_DATA", data + " "));
		assertEquals(List.of(), ShadowGame.calls);
		// putExtra replaces the data on the same intent, so data and signature now match and one
		// packet goes out; substring(2) drops its "9 " prefix.
		game.onActivityResult(buy.requestCode, Activity.RESULT_OK, paid.putExtra("INAPP_PURCHASE_DATA", data));
		assertEquals(1, ShadowGame.calls.size());
		assertEquals(data, new JSONObject(ShadowGame.calls.get(0).substring(2)).getString("purchaseData"));
	}

	@Test
	public void facebookAppIdLoginAndLogout() throws Exception {
		call(3, "42");
		assertEquals(List.of("app events activated for 42"), logs("AppEventsLogger"));
		// Id 202 starts sign-in with three read permissions; a cancel answers nothing, and
		// RESULT_OK with a token answers under 0.
		call(202);
		IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(List.of("public_profile", "email", "user_friends"), login.intent.getStringArrayListExtra("permissions"));
		game.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(), ShadowGame.calls);
		game.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
		assertEquals(List.of("0 tok"), ShadowGame.calls);
		assertFalse(logs("52 Fun").contains("tok"));
		call(203);
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void pushTagsNeedAllEight() throws Exception {
		// Eight params become eight tags in this key order; a call with one param tags nothing.
		call(105, "d", "1.0", "store", "u", "0", "7", "100", "4001");
		call(105, "d");
		assertEquals(List.of("tag deviceid=d", "tag version=1.0", "tag publisher=store", "tag username=u", "tag uservip=0",
				"tag userid=7", "tag usergold=100", "tag gameport=4001"), logs("OneSignal"));
	}
}
