// Stand-in for the VMw scanner's Bluetooth OBEX SDK (a device). There is no scanner here: the
// device side is the static send(), with which a test or the start hands one capture to the
// connection that is open, and lastOutputName() / lastOutputData(), which show the response image
// that the app handed back with SetOutputData.
package com.crossmatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BioB {
	private static BioB s_oOpen;
	private static int s_iTransactionID;
	private static String s_sOutputName;
	private static byte[] s_oOutputData;
	private static final List<fingerImg[]> s_oFirs = new ArrayList<>();

	private final BioBSdk m_oCallback;
	private final List<Vector<byte[]>> m_oFirVectors = new ArrayList<>();
	private final List<MobileExtBioBData> m_oExtData = new ArrayList<>();

	public BioB(BioBSdk oCallback) {
		m_oCallback = oCallback;
	}

	public int Open() {
		synchronized (BioB.class) {
			s_oOpen = this;
		}
		return 0;
	}

	public int Close() {
		synchronized (BioB.class) {
			if (s_oOpen == this) {
				s_oOpen = null;
			}
		}
		return 0;
	}

	public void RegisterDeviceCallback(int iEvent, Vector<byte[]> vFir, MobileExtBioBData oExtData) {
		if (iEvent == 1) {
			m_oFirVectors.add(vFir);
			m_oExtData.add(oExtData);
		}
	}

	// Gives back, in order, the prints of a FIR that send() delivered.
	public void getImages(byte[] oFir, Vector<fingerImg> vImages) {
		int iIndex = ((oFir[0] & 0xff) << 24) | ((oFir[1] & 0xff) << 16) | ((oFir[2] & 0xff) << 8) | (oFir[3] & 0xff);
		synchronized (s_oFirs) {
			for (fingerImg oImage : s_oFirs.get(iIndex)) {
				vImages.add(oImage);
			}
		}
	}

	public void SetOutputData(byte[] oData, String sName) {
		synchronized (BioB.class) {
			s_oOutputData = oData;
			s_sOutputName = sName;
		}
	}

	// Device side: sends one capture (the prints with their finger positions) to the open connection.
	// Returns false when no connection is open.
	public static boolean send(fingerImg... oPrints) {
		BioB oOpen;
		int iIndex;
		synchronized (BioB.class) {
			oOpen = s_oOpen;
			if (oOpen == null) {
				return false;
			}
			s_iTransactionID++;
		}
		synchronized (s_oFirs) {
			iIndex = s_oFirs.size();
			s_oFirs.add(oPrints);
		}
		byte[] oFir = new byte[] { (byte) (iIndex >>> 24), (byte) (iIndex >>> 16), (byte) (iIndex >>> 8), (byte) iIndex };
		oOpen.m_oCallback.eventCallBack(2);
		for (int i = 0; i < oOpen.m_oFirVectors.size(); i++) {
			oOpen.m_oExtData.get(i).TransactionID = s_iTransactionID;
			oOpen.m_oFirVectors.get(i).add(oFir);
		}
		// transfer completed (4) before the data (1): the app's handler of 4 clears the prints shown
		oOpen.m_oCallback.eventCallBack(4);
		oOpen.m_oCallback.eventCallBack(1);
		return true;
	}

	public static synchronized String lastOutputName() {
		return s_sOutputName;
	}

	public static synchronized byte[] lastOutputData() {
		return s_oOutputData;
	}
}
