/*
 * Declares a device-admin receiver that keeps every DeviceAdminReceiver default.
 */
package com.deviceAd;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdminDemo extends DeviceAdminReceiver {
}
