/*
 * Hosts a Cocos2d-x game in an Android activity and bridges it to platform services. Native code
 * calls the static callOut with a JSON string holding an integer "functionName" and a "params"
 * array. callOut dispatches on that id to billing, Facebook, OneSignal, device admin,
 * connectivity, memory and telephony helpers, and answers through the native nativeCallIn under
 * its own reply ids. The static paths reach the activity through m_Instance, which onCreate sets,
 * so callOut depends on onCreate having run. A wake lock taken in onCreate is released in onPause,
 * reacquired in onResume, and discarded when native code turns screen-on off.
 */
package com.ralvaren.danhbai;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.deviceAd.DeviceAdminDemo;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.iap.InAppHelper;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game extends Cocos2dxActivity {
	private static final String TAG = "52 Fun";
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set in onCreate; callOut and the static helpers read activity state and call nativeCallIn
	 * through it.
	 */
	public static Game m_Instance;
	private String deviceId;
	/**
	 * Static so callOut can reach it; created in onCreate, given SKUs by function 4 and a key by
	 * function 7.
	 */
	private static InAppHelper inAppHelper;
	private DevicePolicyManager mDPM;
	private ComponentName mAdminName;

	public OneSignal oneSignal;
	/**
	 * Filled asynchronously by the OneSignal ids callback and null until then, so function 1 can
	 * send null to native code if it arrives first.
	 */
	private String onesignal_playerid;
	private String onesignal_tokenid;

	// Service connection to In app billing service of google play store

	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;
	
	// Facebook
	public static CallbackManager callbackManager;


	static {
		// Loaded in the static initializer so nativeCallIn is bound before any instance exists.
		System.loadLibrary("cocos2dcpp");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		// Assigned before the billing helper is built and before anything can reach callOut, since
		// both rely on m_Instance.
		m_Instance = this;
		// The screen stays on in the foreground from launch until native code sends request 108 with
		// anything other than "1".
		setScreenLock(true);
		inAppHelper = new InAppHelper(m_Instance);
		inAppHelper.onCreate();

		// OneSignal Initialization
		oneSignal.startInit(this).setAutoPromptLocation(true).init();

		// Facebook init
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		// Created once here; onActivityResult forwards results to it, and function 202 registers
		// its login callback on it.
		callbackManager = CallbackManager.Factory.create();

		// get Player ID of Onesignal
		oneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
					@Override
					public void idsAvailable(String userId,
											 String registrationId) {
						String str = "OneSignal UserID:\n" + userId + "\n\n";

						Log.v(TAG, "************* ONESIGNAL  ***********: " + registrationId);
						Log.v(TAG, "************* ONESIGNAL  ***********: " + userId);

						if (registrationId != null)
							str += "Google Registration Id:\n" + registrationId;
						else

							str += "Google Registration Id:\nCould not subscribe for push";
						// Kept for function 1, which sends the player id under 202 and the
						// registration id under 203.
						onesignal_playerid = userId;
						onesignal_tokenid = registrationId;
					}
				});
	}

	/**
	 * Does nothing unless admin is true; otherwise, only when DeviceAdminDemo is not already an
	 * active administrator, opens the system prompt to activate it with msg as the explanation.
	 * The result comes back to onActivityResult with request code 0.
	 */
	protected void adminPM(boolean admin, String msg) {
		if (!admin)
			return;
		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAdminName = new ComponentName(getApplicationContext(),
				DeviceAdminDemo.class);
		if (!mDPM.isAdminActive(mAdminName)) {
			Intent intent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, msg);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * The lock is created lazily and not reference-counted, so repeated acquires make a single
	 * hold that one release frees. Turning it off also nulls the field, which stops onResume from
	 * reacquiring it until setScreenLock(true) creates a new one.
	 */
	protected void setScreenLock(boolean bLock) {
		// set/reset screen lock
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen on at full brightness; ON_AFTER_RELEASE keeps it on
			// briefly after release.
			mWakeLock = pm
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK
									| PowerManager.ON_AFTER_RELEASE,
							TAG);
			mWakeLock.setReferenceCounted(false);
		}

		if (bLock) {
			mWakeLock.acquire();
		} else {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	public String getUserName() {
		// Only signals native code under id 8; the returned value is always empty.
		nativeCallIn(8, "");

		return "";
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The chooser asks for 5-6-5 colour, no alpha, 16-bit depth and an 8-bit stencil buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	/**
	 * Runs on the caller's thread; only function 0 posts to the UI thread. For example
	 * {"functionName":9,"params":[]} produces nativeCallIn(5, "1") when a network is connected. A
	 * JSONException from bad JSON, a missing key or too few params is printed and the call ends
	 * with no reply.
	 */
	public static void callOut(String lpstrIn) {


		try {
			JSONObject json = new JSONObject(lpstrIn);
			int functionId = json.getInt("functionName");
			final JSONArray jsonParamArr = json.getJSONArray("params");

			Log.v(TAG, "************* zooooooooooooo  ***********: " + functionId);

			if (functionId == 0) {
				m_Instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
			//get device id , register one signal id
			else if (functionId == 1) {
				// Three replies in fixed order: the device id under 1, the OneSignal player id
				// under 202, then the push registration id under 203.
				m_Instance.nativeCallIn(1, getDeviceId_2());
				m_Instance.nativeCallIn(202, m_Instance.onesignal_playerid);
				m_Instance.nativeCallIn(203, m_Instance.onesignal_tokenid);
			}
			// get Network
			else if (functionId == 2) {
				m_Instance.nativeCallIn(2, getTypeSmsProvider());
			}
			// set Facebook app id and activate app events
			else if (functionId == 3) {
				String param1 = jsonParamArr.getString(0);
				FacebookSdk.setApplicationId(param1);
				AppEventsLogger.activateApp(m_Instance);
			}
			// add sku codes for inApp
			else if (functionId == 4) {
				//----------------------------------------
				for (int i = 0; i < jsonParamArr.length(); i++) {

					String item = jsonParamArr.getString(i);
					// Each param is added to SKU_ITEM before getListItem runs once for the whole
					// batch.
					inAppHelper.SKU_ITEM.add(item);
				}
				inAppHelper.getListItem();
				//-----------------------------------------
			}
			// open link
			else if (functionId == 5) {
				String openUrl = jsonParamArr.getString(0);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
				m_Instance.startActivity(myIntent);
			} else if (functionId == 6) {
				String strShowDPM = jsonParamArr.getString(0);
				// Any non-empty first param enables the admin request; an empty string skips it.
				boolean bShow = (strShowDPM.length() > 0);

				String strMsgAdmin = jsonParamArr.getString(1);
				m_Instance.adminPM(bShow, strMsgAdmin);
			} else if (functionId == 7) {
				inAppHelper.iap_key = jsonParamArr.getString(0);
				Log.v("cocos2d-x", "=============>" + inAppHelper.iap_key);
				// Acknowledges under id 4 once the key is stored.
				m_Instance.nativeCallIn(4, "");

			} else if (functionId == 8) {
				String sku = jsonParamArr.getString(0);
				// The param must be a numeric string; for example "2" becomes buyItem(2).
				int sku_IAP = Integer.parseInt(sku);
				if (inAppHelper != null) {
					inAppHelper.buyItem(sku_IAP);
				}
			}
			//check kiem tra co mang ?co : rt 1 , khong : rt 0

			else if (functionId == 9) {
				// Replies under id 5 with "1" when connected and "0" otherwise.
				if (hasConnection(m_Instance)) {
					m_Instance.nativeCallIn(5, "1");
				} else {
					m_Instance.nativeCallIn(5, "0");
				}
			}

			//check kiem tra luong ram (neu ramsize > 700 MB : rt 1 , nho hon rt 0)
			else if (functionId == 10) {
				// Replies under id 10 with "1" when total RAM exceeds 700 MB and "0" otherwise.
				if (getMemoryInfo(m_Instance)) {
					m_Instance.nativeCallIn(10, "1");
				} else {
					m_Instance.nativeCallIn(10, "0");
				}

			}

			// android version
			else if (functionId == 11) {
				String release = Build.VERSION.RELEASE;
				System.out.println("ANDROID version : " + release);
				// The release string is sent under reply id 15, not 11.
				m_Instance.nativeCallIn(15, release);
			}

			else if (functionId == 12) {
			}

			// sms 
			else if (functionId == 13) {
				// Params are [message, phone number]; sendSms reads them in that order.
				m_Instance.sendSms(jsonParamArr);
			}

			else if (functionId == 14) {

			}

			else if (functionId == 15) {
				String item = jsonParamArr.getString(0);

			}
			//lay phien ban app
			else if (functionId == 16) {
				String packageCPP = m_Instance.getPackageName();
				try {
					PackageInfo pInfo = m_Instance.getPackageManager().getPackageInfo(packageCPP, 0);
					String strVersion = pInfo.versionName;
					System.out.println("Package Name : " + packageCPP);
					System.out.println("Version : " + strVersion);
					// Package name goes under 16, then version name under 17; a lookup failure
					// sends neither.
					m_Instance.nativeCallIn(16, packageCPP);
					m_Instance.nativeCallIn(17, strVersion);


				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			//register one signal tag
			else if (functionId == 105) {
				// All eight positional params are read before any tag is sent, so fewer than eight
				// throws and no tag goes out.
				String deviceid = jsonParamArr.getString(0);
				String version = jsonParamArr.getString(1);
				String publisher = jsonParamArr.getString(2);
				String username = jsonParamArr.getString(3);
				String uservip = jsonParamArr.getString(4);
				String userid = jsonParamArr.getString(5);
				String usergold = jsonParamArr.getString(6);
				String gameport = jsonParamArr.getString(7);
				// sending a gameplay tag
				m_Instance.oneSignal.sendTag("deviceid", deviceid);
				m_Instance.oneSignal.sendTag("version", version);
				m_Instance.oneSignal.sendTag("publisher", publisher);
				m_Instance.oneSignal.sendTag("username", username);
				m_Instance.oneSignal.sendTag("uservip", uservip);
				m_Instance.oneSignal.sendTag("userid", userid);
				m_Instance.oneSignal.sendTag("usergold", usergold);
				m_Instance.oneSignal.sendTag("gameport", gameport);
			} else if (functionId == 108) {
				String strLock = jsonParamArr.getString(0);
				// Only the exact string "1" keeps the screen on; anything else, including an empty
				// string, releases and discards the lock.
				if (strLock.equals("1")) {
					m_Instance.setScreenLock(true);
				} else {
					m_Instance.setScreenLock(false);
				}

			} else if (functionId == 109) {


			}
			else if (functionId == 201) {


				// Replies under id 201 with the network country ISO code, which can be empty when
				// no network is registered.
				m_Instance.nativeCallIn(201, getCountryByCarrier());
			}

			//----- Facebook login & logout
			else if (functionId == 202) {

				// Each login request registers a new callback. Success sends the current access
				// token to native code under id 0, while cancel and error only log.
				LoginManager.getInstance().registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							final String userToken = AccessToken.getCurrentAccessToken().getToken();

							Log.d(TAG, "Login FB success!");

							m_Instance.nativeCallIn(0, userToken);
						}

						@Override
						public void onCancel() {
							Log.d(TAG, "Login FB cancel!");

						}

						@Override
						public void onError(FacebookException e) {
							Log.d(TAG, "Login FB error!");
							Log.e(TAG, "exception", e);
						}
					});

				LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

				// The outcome returns through onActivityResult, which hands it to callbackManager.
				LoginManager.getInstance().logInWithReadPermissions(m_Instance,
					Arrays.asList("public_profile", "email", "user_friends"));

			} else if (functionId == 203) {
				LoginManager.getInstance().logOut();
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	//===============check_kiem tra co mang ?co : rt 1 , khong : rt 0================================//
	public static boolean hasConnection(Context context) {
		// Checks Wi-Fi, then mobile, then the active network, returning true as soon as one
		// reports connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}

		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}

		return false;
	}

	//=======================check_kiem tra luong ram (neu ramsize > 700 MB : rt 1 , nho hon rt 0)==========================//

	public static boolean getMemoryInfo(Context context) {
		// Reads only the first line of /proc/meminfo, keeps its last run of digits and treats it
		// as kilobytes. For example "MemTotal: 1843200 kB" gives 1843200 / 1024 = 1800 MB, so
		// true. An I/O failure returns false.
		boolean ram = true;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();


			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();


			long totRam = Long.parseLong(value) / 1024;
			System.out.println("Ram : " + Long.toString(totRam));
			if (totRam > 700) {
				ram = true;
			} else {
				ram = false;
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			ram = false;
		}
		return ram;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the lock while paused but keeps the object so onResume can take it again.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A null lock means screen-on was turned off through setScreenLock(false), so nothing is
		// reacquired.
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onDestroy() {
		if (mService != null) {
			unbindService(mServiceConn);
		}
		// The billing helper does its own teardown before the activity is destroyed.
		if(inAppHelper != null)
		{
			inAppHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to both the Facebook callback manager and the billing helper,
		// including the device-admin prompt's request code 0.
		super.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling
		callbackManager.onActivityResult(requestCode, resultCode, data);


		if (inAppHelper != null) {

			inAppHelper.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Entry point into the cocos2dcpp library; the id tells native code which reply the string
	 * carries.
	 */
	public native void nativeCallIn(int functionId, String lpstrIn);
	//============================================SMS======================== 
	//==================send sms

	public void sendSms(final JSONArray jsonParamArr) {

		String phoneNumber = "";
		String message = "";
		try {
			// Param 1 is the number and param 0 the body. The intent opens an SMS composer
			// prefilled with both, so the message is not sent from here. A failure to start it is
			// printed and ignored.
			phoneNumber = jsonParamArr.getString(1);
			message = jsonParamArr.getString(0);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("address", phoneNumber);
				intent.putExtra("sms_body", message);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * tra ve id thiet bi
	 */
	public static String getDeviceId_2() {
		TelephonyManager tManager = (TelephonyManager) m_Instance.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		Log.v(TAG, "************* EMEI ID ***********" + tManager.getDeviceId());
		// Only logged; the stored and returned id is ANDROID_ID, assigned two steps later.
		m_Instance.deviceId = tManager.getDeviceId();
		String android_id = Settings.Secure
				.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.v(TAG, "************* ANDROID ID ***********" + android_id);
		m_Instance.deviceId = android_id;
		return m_Instance.deviceId;
	}

	/**
	 * Maps the network operator's MCC MNC to a provider code
	 */
	private static String getTypeSmsProvider() {
		TelephonyManager tMgr = (TelephonyManager) m_Instance.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Compares the operator's MCC+MNC string, ignoring case, against three codes that return
		// "1", "3" or "2". Any other value, including an empty string, returns "0".
		String mNetworkCode = tMgr.getNetworkOperator();

		if (mNetworkCode.equalsIgnoreCase("45204")) {
			return "1";
		} else if (mNetworkCode.equalsIgnoreCase("45201")) {
			return "3";
		} else if (mNetworkCode.equalsIgnoreCase("45202")) {
			return "2";
		}

		return "0";
	}

	private static String getCountryByCarrier() {
		TelephonyManager tMgr = (TelephonyManager) m_Instance.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode=tMgr.getNetworkCountryIso();
		return countryCode;
	}

	/**
	 * Forwards the JSON unchanged to native code under id 9.
	 */
	public void sendServicePacket(String json) {
		m_Instance.nativeCallIn(9, json);
	}

}
