package com.nortatec.android.mobileidvmw;

/**
 * Finger labels by finger position (0 and 11-15, the non-finger positions, read "Unknown").
 */

public class FingerPos {

	public String[] fPos = new String[16];									// Label for each finger position.

	public FingerPos() {
		for (int i = 0; i < fPos.length; i++) {
			fPos[i] = Common.getFingerLabel(i);
		}
	}
}
