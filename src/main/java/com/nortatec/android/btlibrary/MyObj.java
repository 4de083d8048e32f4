/*
 * Mutable holder that lets BT return a flag and an intent through its parameters.
 */
package com.nortatec.android.btlibrary;

import android.content.Intent;

public class MyObj {
	public boolean myboolean = false;
	public int myint = 0;
	public Intent myintent = null;

	public MyObj() {
	}

}
