// Stand-in for the VMw scanner's Bluetooth OBEX SDK (a device): data that comes with a capture.
package com.crossmatch;

public class MobileExtBioBData {
	public int TransactionID;
}
