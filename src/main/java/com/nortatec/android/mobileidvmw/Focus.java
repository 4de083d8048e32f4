/*
 * Starts the camera's autofocus each time the focus button is pressed. setCamera can supply or
 * replace the camera at any time, and while it is null a press does nothing.
 */
package com.nortatec.android.mobileidvmw;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class Focus {
	private static final String TAG = "cmFaceDetect";
	private Button bFocus = null;
	private Camera mCamera = null;

	public void setCamera(Camera c)
	{
		mCamera = c;
	}

	Focus(Button b) {
		bFocus = b;
		bFocus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				focusButtonPress();
			}

		});
	}

	public void focusButtonPress()
	{
		if (mCamera != null)
		{
			try {
				// The focus result is only logged, and nothing else waits on it or acts on it.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
						Log.v(TAG, "autoFocus " + (success ? "focused" : "not focused"));
					}
				});
			}
			catch (RuntimeException e)
			{
				// the preview is not running (e.g. while a picture is taken)
				Log.e(TAG, "autoFocus exception " + e.getMessage());
			}
		}
	}
}
