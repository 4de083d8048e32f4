/*
 * Receives the camera shutter event and only logs it at debug level under the cmFaceDetect tag.
 */
package com.nortatec.android.mobileidvmw;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

class Shutter implements Camera.ShutterCallback {
    private static final String TAG = "cmFaceDetect";
    private final Context context;
    public Shutter(Context c) {
        context = c;
    }
    
    @Override
    public void onShutter() {
    	Log.d(TAG,"onShutter");
    }
} // End class
