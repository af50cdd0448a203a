package com.onyx.android.sdk.device;

/**
 * Stand-in for the device factory of an e-ink device vendor's SDK, which no package registry
 * serves. Only the touch type the code compares with is kept; the stand-in device reports None.
 */
public interface IDeviceFactory {
	enum TouchType { None }
}
