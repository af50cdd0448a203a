package com.onyx.android.sdk.device;

import android.content.Context;

/**
 * Stand-in for the device information class of an e-ink device vendor's SDK, which no package
 * registry serves. It always describes a generic device: no e-ink screen, no touch type, no
 * front light. So the code takes its generic-device paths, and the status-bar call does nothing.
 */
public class DeviceInfo {
	public static final DeviceInfo currentDevice = new DeviceInfo();

	public static DeviceInfo singleton() {
		return currentDevice;
	}

	public DeviceInfo getDeviceController() {
		return this;
	}

	public boolean isEInkScreen() {
		return false;
	}

	public IDeviceFactory.TouchType getTouchType(Context context) {
		return IDeviceFactory.TouchType.None;
	}

	public boolean hasFrontLight(Context context) {
		return false;
	}

	public void showSystemStatusBar(Context context) {
	}
}
