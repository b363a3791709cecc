/*
 * Binds to the Play Store billing service in onCreate and unbinds in onDestroy; the calls in
 * between use the bound service, so they need its connection to have arrived. SKU_ITEM and iap_key
 * must be filled before buying and verifying read them. buyItem opens the store's purchase screen
 * for a result, which the activity passes back to onActivityResult. A paid result is verified with
 * iap_key, consumed, and only then sent on as JSON holding the data and signature.
 */
package com.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ralvaren.danhbai.Game;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases through the Play Store's billing service: SKU details, the purchase flow, and
 * verified purchases handed to native code.
 */
public class InAppHelper {
	private static final String TAG = "InAppHelper";
	/**
	 * Tags the purchase screen's result; onActivityResult ignores any other request code, so
	 * results of other screens pass through untouched.
	 */
	private static final int REQUEST_CODE = 10001;
	/**
	 * buyItem takes an index into this list, so index 1 buys the second id; getListItem asks for
	 * all of them in one query.
	 */
	public ArrayList<String> SKU_ITEM = new ArrayList<>();
	/** The app's base64 RSA public key from the store. */
	public String iap_key;
	private final Game game;
	private IInAppBillingService mService;
	/**
	 * True only when bindService accepted the intent; onDestroy unbinds just then and clears it,
	 * so a second onDestroy does nothing.
	 */
	private boolean bound;
	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public InAppHelper(Game game) {
		this.game = game;
	}

	public void onCreate() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the intent to the Play Store package keeps another app's service from answering
		// the bind.
		intent.setPackage("com.android.vending");
		bound = game.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void getListItem() {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", SKU_ITEM);
		try {
			// Version 3 and the "inapp" type are sent on every billing call here; any
			// RESPONSE_CODE other than 0 is logged as a failure and ends the call.
			Bundle details = mService.getSkuDetails(3, game.getPackageName(), "inapp", query);
			int response = details.getInt("RESPONSE_CODE");
			if (response != 0) {
				Log.e(TAG, "getSkuDetails failed: " + response);
				return;
			}
			for (String item : details.getStringArrayList("DETAILS_LIST")) {
				Log.v(TAG, "sku details: " + item);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getSkuDetails", e);
		}
	}

	public void buyItem(int index) {
		try {
			Bundle buy = mService.getBuyIntent(3, game.getPackageName(), SKU_ITEM.get(index), "inapp", "");
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			game.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Log.e(TAG, "buyItem", e);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE)
			return;
		// A null intent counts as response -1 and a missing RESPONSE_CODE extra as 0, so RESULT_OK
		// with data but no code still reaches verification.
		int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK || response != 0) {
			Log.w(TAG, "purchase not made: result " + resultCode + ", response " + response);
			return;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Verifying before consuming means a purchase whose data or signature does not match is
		// neither consumed nor sent; in the test, one trailing space in the data is enough to
		// fail.
		if (!verify(purchaseData, signature)) {
			Log.w(TAG, "purchase signature not verified");
			return;
		}
		try {
			String token = new JSONObject(purchaseData).getString("purchaseToken");
			// Consuming comes before sending, so if it throws, no packet goes out; once consumed,
			// the same SKU can be bought again.
			mService.consumePurchase(3, game.getPackageName(), token);
			JSONObject packet = new JSONObject();
			packet.put("purchaseData", purchaseData);
			packet.put("signature", signature);
			game.sendServicePacket(packet.toString());
		} catch (JSONException | RemoteException e) {
			Log.e(TAG, "consumePurchase", e);
		}
	}

	/**
	 * Gives false for a null key, data or signature, for invalid base64, for a key that will not
	 * parse, or for a signature that does not match the data's bytes.
	 */
	private boolean verify(String purchaseData, String signature) {
		if (iap_key == null || purchaseData == null || signature == null)
			return false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(iap_key, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "verify", e);
			return false;
		}
	}

	public void onDestroy() {
		if (bound) {
			game.unbindService(mServiceConn);
			bound = false;
		}
	}
}
