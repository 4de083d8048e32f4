// Stand-in for the VMw scanner's Bluetooth OBEX SDK (a device): one print of a capture.
package com.crossmatch;

public class fingerImg {
	private final byte[] m_oImage;
	private final int m_iPos;

	public fingerImg(byte[] oImage, int iPos) {
		m_oImage = oImage;
		m_iPos = iPos;
	}

	// the print's image bytes (a BMP)
	public byte[] getFimg() {
		return m_oImage;
	}

	// the finger position, 1-10
	public int getPos() {
		return m_iPos;
	}
}
