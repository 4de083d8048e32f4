// Stand-in for the VMw scanner's Bluetooth OBEX SDK (a device): the callback the app implements.
package com.crossmatch;

public interface BioBSdk {
	// 1: image data received, 2: transfer started, 4: transfer completed
	void eventCallBack(int BioBEvent);
}
